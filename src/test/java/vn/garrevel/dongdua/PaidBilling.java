package vn.garrevel.dongdua;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test side only: makes the billing stand-in answer paid, as Google Play would after a payment. */
@Implements(BillingClient.class)
public class PaidBilling {
    @Implementation
    protected Purchase purchaseFor(SkuDetails sku) {
        return new Purchase("paid-" + sku.getSku() + "-" + System.nanoTime(), Purchase.PurchaseState.PURCHASED);
    }
}
