// Stand-in for Google Play Billing's PurchasesResponseListener (billingclient is not served): callback of BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
