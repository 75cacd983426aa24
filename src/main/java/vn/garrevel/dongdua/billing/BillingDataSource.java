/*
 * Keeps one Play Billing client per process and connects it when the instance is built. Once setup
 * succeeds, it caches the SkuDetails of the in-app skus, keyed by sku. launchBillingFlow needs
 * both that cache and a ready client; otherwise it fails the listener at once. A started flow's
 * listener waits in purchaseListener until onPurchasesUpdated takes it, so a second launch before
 * the answer replaces the first listener. consume frees a token so the sku can be bought again.
 */
package vn.garrevel.dongdua.billing;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns the Play Billing connection for the TIM products (consumable in-app skus). One purchase
 * runs at a time; its listener gets the paid Purchase, or null and a message when unpaid.
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = "BillingDataSource";
    /**
     * Volatile, so the double-checked creation in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile BillingDataSource sInstance;

    public interface PurchaseListener {
        void onPurchaseResult(Purchase purchase, String message);
    }

    private final BillingClient billingClient;
    private final List<String> inappSkus;
    /**
     * Filled asynchronously by onBillingSetupFinished and empty until the first successful sku
     * query; launchBillingFlow treats a missing entry as not ready.
     */
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    /**
     * Non-null only between a launch that started and the next onPurchasesUpdated.
     */
    private PurchaseListener purchaseListener;

    private BillingDataSource(Application application, String[] inappSkus) {
        // A null sku array becomes an empty list, which makes onBillingSetupFinished skip the sku
        // query.
        this.inappSkus = inappSkus == null ? Arrays.<String>asList() : Arrays.asList(inappSkus);
        billingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
    }

    /**
     * Only in-app skus are sold; subscription and auto-consume lists are accepted but unused.
     */
    public static BillingDataSource getInstance(Application application, String[] inappSkus,
                                                String[] subscriptionSkus, String[] autoConsumeSkus) {
        // The outer check avoids the lock once an instance exists. The inner check stops two
        // threads that both saw null from building two clients. Arguments passed to later calls
        // are ignored.
        if (sInstance == null) {
            synchronized (BillingDataSource.class) {
                if (sInstance == null) sInstance = new BillingDataSource(application, inappSkus);
            }
        }
        return sInstance;
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // After a failed setup, or with no skus, nothing is queried. Launches then report the
        // package as not ready until a later connection succeeds.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || inappSkus.isEmpty()) return;
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(inappSkus)
                .setType(BillingClient.SkuType.INAPP).build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult r, List<SkuDetails> list) {
                // Entries are keyed by sku, so a query repeated after reconnecting overwrites
                // entries instead of adding new ones.
                if (list != null) for (SkuDetails d : list) skuDetails.put(d.getSku(), d);
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.i(TAG, "billing service disconnected");
    }

    public void launchBillingFlow(Activity activity, String sku, PurchaseListener listener) {
        SkuDetails details = skuDetails.get(sku);
        // A missing sku and a client that is not ready both fail at once. A reconnect starts only
        // in the second case, and the cache is refilled when that setup finishes.
        if (details == null || !billingClient.isReady()) {
            if (!billingClient.isReady()) billingClient.startConnection(this);
            listener.onPurchaseResult(null, "Gói " + sku + " hiện chưa sẵn sàng, vui lòng thử lại sau");
            return;
        }
        // Stored before launching because the answer comes back through onPurchasesUpdated, not
        // from this call.
        purchaseListener = listener;
        BillingResult result = billingClient.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSkuDetails(details).build());
        // If the flow never started, the stored listener is cleared so a later stray update cannot
        // answer it a second time.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            purchaseListener = null;
            listener.onPurchaseResult(null, result.getDebugMessage());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // The listener is taken and cleared before any check. Each launch therefore gets at most
        // one answer, and updates with no waiting launch are dropped.
        PurchaseListener listener = purchaseListener;
        purchaseListener = null;
        if (listener == null) return;
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Only the first PURCHASED entry is reported. An empty list, or one holding only
            // pending purchases, gives the waiting message instead.
            for (Purchase p : purchases)
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    listener.onPurchaseResult(p, null);
                    return;
                }
            listener.onPurchaseResult(null, "Giao dịch đang chờ xử lý");
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            listener.onPurchaseResult(null, "Bạn đã hủy giao dịch");
        } else {
            listener.onPurchaseResult(null, result.getDebugMessage());
        }
    }

    /**
     * TIM is consumable: once the backend has credited a purchase, its token is consumed so the
     * sku can be bought again.
     */
    public void consume(String purchaseToken) {
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult r, String token) {
                        Log.i(TAG, "consume " + token + ": " + r.getResponseCode());
                    }
                });
    }
}
