// Stand-in for the Google Play billing client (not served here): one in-app product with a price text.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku, type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return sku;
    }

    public String getPrice() {
        switch (sku) {
            case "tim": return "22.000 ₫";
            case "tim1": return "49.000 ₫";
            case "tim2": return "89.000 ₫";
            default: return "10.000 ₫";
        }
    }
}
