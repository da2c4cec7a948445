// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (billingclient is not served): callback of BillingClient.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
