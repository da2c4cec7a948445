// Stand-in for Google Play Billing's PurchasesUpdatedListener (billingclient is not served): callback of BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
