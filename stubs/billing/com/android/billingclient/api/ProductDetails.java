// Stand-in for Google Play Billing's ProductDetails (billingclient is not served): the store's record of one product;
// the billing stand-in sells nothing, so it offers none.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class ProductDetails {
    private final String productId;
    private final String productType;
    private final List<SubscriptionOfferDetails> offers = new ArrayList<>();

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    /**
     * This stub always returns an empty list, because nothing adds offers; the library fills it
     * with the store's subscription offers.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    public static class SubscriptionOfferDetails {
        private final String offerId;
        private final String offerToken;
        private final List<String> offerTags;

        SubscriptionOfferDetails(String offerId, String offerToken, List<String> offerTags) {
            this.offerId = offerId;
            this.offerToken = offerToken;
            this.offerTags = offerTags;
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public List<String> getOfferTags() {
            return offerTags;
        }
    }
}
