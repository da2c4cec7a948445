// Stand-in for Google Play Billing's BillingClientStateListener (billingclient is not served): callback of BillingClient.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
