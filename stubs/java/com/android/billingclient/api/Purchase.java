// Stand-in for the Google Play billing client (not served here): a purchase (only a test shadow makes one).
package com.android.billingclient.api;

public final class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String token;
    private final int state;

    public Purchase(String purchaseToken, int purchaseState) {
        this.token = purchaseToken;
        this.state = purchaseState;
    }

    public String getPurchaseToken() {
        return token;
    }

    public int getPurchaseState() {
        return state;
    }
}
