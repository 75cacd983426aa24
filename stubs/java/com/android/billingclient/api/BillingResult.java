// Stand-in for the Google Play billing client (not served here): a result code and message.
package com.android.billingclient.api;

public final class BillingResult {
    private final int code;
    private final String message;

    private BillingResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static BillingResult of(int code, String message) {
        return new BillingResult(code, message);
    }

    public int getResponseCode() {
        return code;
    }

    public String getDebugMessage() {
        return message;
    }
}
