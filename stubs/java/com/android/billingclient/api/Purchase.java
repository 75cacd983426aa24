// Stand-in for the Google Play billing client (not served here): a purchase (only a test shadow makes one).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

public final class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0, PURCHASED = 1, PENDING = 2;
    }

    private final String sku, token;
    private final int state;

    public Purchase(String sku, String purchaseToken, int purchaseState) {
        this.sku = sku;
        this.token = purchaseToken;
        this.state = purchaseState;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    public String getPurchaseToken() {
        return token;
    }

    public int getPurchaseState() {
        return state;
    }
}
