// Stand-in for the Google Play billing client (not served here): connects, lists skus, every purchase ends unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Unlike the Play library, whose build throws unless pending purchases were enabled, this
         * call does nothing and build never checks it.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private final Set<String> owned = new HashSet<>();
    private boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener l) {
        // Setup always succeeds, on the main looper, and onBillingServiceDisconnected is never
        // called; the Play client can report a failed setup or a disconnect.
        main.post(() -> {
            ready = true;
            l.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> list = new ArrayList<>();
        // Every requested sku gets a details entry, where the Play client returns only products it
        // knows.
        for (String sku : params.getSkusList()) list.add(new SkuDetails(sku));
        main.post(() -> l.onSkuDetailsResponse(result(), ready ? list : null));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result();
        Purchase p = purchaseFor(params.getSkuDetails());
        if (p != null) owned.add(p.getPurchaseToken());
        main.post(() -> listener.onPurchasesUpdated(p != null ? BillingResult.of(BillingResponseCode.OK, "")
                        : BillingResult.of(BillingResponseCode.BILLING_UNAVAILABLE, "Thanh toán không khả dụng"),
                p != null ? Collections.singletonList(p) : null));
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    /** The one spot that decides a purchase flow: always unpaid (null). Only a test shadow may return a Purchase. */
    protected Purchase purchaseFor(SkuDetails sku) {
        return null;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        String token = params.getPurchaseToken();
        int code = !ready ? BillingResponseCode.SERVICE_DISCONNECTED
                : owned.remove(token) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> l.onConsumeResponse(BillingResult.of(code, ""), token));
    }

    private BillingResult result() {
        return BillingResult.of(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, "");
    }
}
