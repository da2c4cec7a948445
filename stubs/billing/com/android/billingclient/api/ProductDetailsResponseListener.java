// Stand-in for Google Play Billing's ProductDetailsResponseListener (billingclient is not served): callback of BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
