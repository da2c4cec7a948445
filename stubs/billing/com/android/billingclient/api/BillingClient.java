// Stand-in for Google Play Billing's BillingClient (billingclient is not served). It answers as a store on which this
// user has bought nothing and buys nothing: it connects, every purchase query returns no purchases, product queries
// return the asked products with no offer, and a purchase flow ends as cancelled by the user. No purchase is ever
// confirmed. Only a Store that a test sets pays: the store then keeps the purchases it made, which are all that
// purchase queries find and all that the cloud stand-in can confirm (as the store's server API).
// Callbacks arrive on the main thread, as from the real client.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /** The user at the store's pay sheet: whether they pay for the product. */
    public interface Store {
        boolean pays(String productId);
    }

    /** No store is set here: every flow is left unpaid. */
    private static Store store;
    private static final List<Purchase> bought = new ArrayList<>();

    /** Sets the store (null: unpaid); a new store holds no purchases. */
    public static synchronized void setStore(Store s) {
        store = s;
        bought.clear();
    }

    /** The purchases the store made, as its server side reports them. */
    public static synchronized List<Purchase> purchases() {
        return new ArrayList<>(bought);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        return result(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK
                : BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
    }

    /** This user owns what the store made for them (with no store set, nothing). */
    public void queryPurchasesAsync(String productType, final PurchasesResponseListener listener) {
        final BillingResult res = ready ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        final List<Purchase> owned = ready && SkuType.SUBS.equals(productType) ? purchases() : new ArrayList<Purchase>();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(res, owned);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> list = new ArrayList<>();
        if (ready) {
            for (String sku : params.skus) {
                list.add(new SkuDetails(sku, params.type));
            }
        }
        final BillingResult res = ready ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(res, list);
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> list = new ArrayList<>();
        if (ready) {
            for (QueryProductDetailsParams.Product p : params.products) {
                list.add(new ProductDetails(p.productId, p.productType));
            }
        }
        final BillingResult res = ready ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(res, list);
            }
        });
    }

    /**
     * The flow opens and the user leaves it: the listener hears USER_CANCELED with no purchases.
     * Only where a set store pays does it hear OK with the new purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        final Purchase purchase = buy(params);
        if (purchase != null && purchasesUpdatedListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<Purchase> list = new ArrayList<>();
                    list.add(purchase);
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), list);
                }
            });
        } else if (purchasesUpdatedListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(
                            result(BillingResponseCode.USER_CANCELED, "cancelled"), null);
                }
            });
        }
        return result(BillingResponseCode.OK, "");
    }

    private static synchronized Purchase buy(BillingFlowParams params) {
        String product = params.skuDetails != null ? params.skuDetails.getSku()
                : params.productDetailsParams.isEmpty() ? null
                : params.productDetailsParams.get(0).productDetails.getProductId();
        if (store == null || product == null || !store.pays(product)) {
            return null;
        }
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            json.put("orderId", "GPA." + UUID.randomUUID());
            json.put("productId", product);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("acknowledged", false);
            json.put("autoRenewing", true);
            json.put("obfuscatedAccountId", params.obfuscatedAccountId);
            json.put("obfuscatedProfileId", params.obfuscatedProfileId);
            Purchase p = new Purchase(json.toString());
            bought.add(p);
            return p;
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /** A purchase the store made is acknowledged; anything else is not owned. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final int code = acknowledge(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result(code, ""));
            }
        });
    }

    private static synchronized boolean acknowledge(String token) {
        for (int i = 0; i < bought.size(); i++) {
            if (bought.get(i).getPurchaseToken().equals(token)) {
                try {
                    org.json.JSONObject json = new org.json.JSONObject(bought.get(i).getOriginalJson());
                    json.put("acknowledged", true);
                    bought.set(i, new Purchase(json.toString()));
                    return true;
                } catch (org.json.JSONException e) {
                    return false;
                }
            }
        }
        return false;
    }
}
