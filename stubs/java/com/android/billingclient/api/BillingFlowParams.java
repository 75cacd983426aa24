// Stand-in for the Google Play billing client (not served here).
package com.android.billingclient.api;

public final class BillingFlowParams {
    private SkuDetails sku;

    public static Builder newBuilder() {
        return new Builder();
    }

    SkuDetails getSkuDetails() {
        return sku;
    }

    public static final class Builder {
        private final BillingFlowParams p = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails sku) {
            p.sku = sku;
            return this;
        }

        /**
         * This stub hands back the builder's single instance, so later setSkuDetails calls change
         * params already built; Play Billing builds a new object.
         */
        public BillingFlowParams build() {
            return p;
        }
    }
}
