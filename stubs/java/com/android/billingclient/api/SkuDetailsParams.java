// Stand-in for the Google Play billing client (not served here).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
    private final List<String> skus = new ArrayList<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skus;
    }

    public static final class Builder {
        private final SkuDetailsParams p = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            p.skus.clear();
            p.skus.addAll(skus);
            return this;
        }

        /** Only in-app skus are sold here, so the type changes nothing. */
        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return p;
        }
    }
}
