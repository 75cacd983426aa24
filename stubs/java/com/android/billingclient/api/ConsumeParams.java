// Stand-in for the Google Play billing client (not served here).
package com.android.billingclient.api;

public final class ConsumeParams {
    private String token;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return token;
    }

    public static final class Builder {
        private final ConsumeParams p = new ConsumeParams();

        public Builder setPurchaseToken(String token) {
            p.token = token;
            return this;
        }

        /**
         * Unlike the Play library, build accepts a missing purchase token.
         */
        public ConsumeParams build() {
            return p;
        }
    }
}
