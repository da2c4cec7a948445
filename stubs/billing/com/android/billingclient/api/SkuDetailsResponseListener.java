// Stand-in for Google Play Billing's SkuDetailsResponseListener (billingclient is not served): callback of BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
