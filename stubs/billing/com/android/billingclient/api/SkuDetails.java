// Stand-in for Google Play Billing's SkuDetails (billingclient is not served): the store's record of one product.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "SkuDetails{" + sku + ", " + type + "}";
    }
}
