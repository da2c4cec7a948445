package com.cydedex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.jsbridge.JsBridge;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.WebActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * From the Disc tab's cloud page, the camera's subscribe page buys a monthly plan at the
 * store. The billing stand-in leaves the purchase unpaid: the app reports the failed order and the
 * cloud starts no plan. Only a paying store that the test sets makes the purchase that the cloud
 * confirms.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPlanTest {
    @After
    public void unpaidStore() {
        BillingClient.setStore(null);
    }

    @Test
    public void unpaidPurchaseFailsTheOrderAndStartsNoPlan() throws Exception {
        WebView subscribe = buyMonthlyPlan();

        assertEquals("javascript:paid(false)", shadowOf(subscribe).getLastLoadedUrl());
        assertEquals(-1, orderStatus());
        assertEquals(0, planStatus());
    }

    @Test
    public void paidPurchaseIsConfirmedAndTheCameraHasAPlan() throws Exception {
        BillingClient.setStore(product -> true);
        WebView subscribe = buyMonthlyPlan();

        assertEquals("javascript:paid(true)", shadowOf(subscribe).getLastLoadedUrl());
        assertEquals(1, orderStatus());
        assertEquals(4, planStatus());
        // back on the cloud page, the camera shows its plan
        AppHost.current().finish();
        MainActivity main = AppHost.runUntil(MainActivity.class, 5000);
        assertTrue(WebSteps.page(WebSteps.webView(main)).contains("plan active"));
    }

    /**
     * A purchase that the store made while its order never reached the cloud (the app stopped
     * before it asked): the next start reports it, the cloud confirms it, and the app offers the
     * restored service on the Disc tab.
     */
    @Test
    public void startRestoresAPurchaseTheCloudNeverSaw() throws Exception {
        LiveSteps.accountWithCamera();
        token = LiveSteps.post("/user/user_login", "email", LiveSteps.EMAIL,
                "password", CryptoUtil.md5(LiveSteps.PASSWORD)).getString("token");
        JSONObject order = AccountSteps.post("/cloud/order_create", "token", token,
                "physical_id", LiveSteps.CAMERA, "product_id", "cloud_30day_monthly");
        orderId = order.getString("order_id");
        BillingClient.setStore(product -> true);
        storePurchase("cloud_30day_monthly", order.getString("account_id"), orderId);
        assertEquals(0, planStatus());

        MainActivity main = LiveSteps.login();
        AppHost.run(2000);
        AccountSteps.confirm();
        AppHost.run(1500);

        assertEquals(4, planStatus());
        assertTrue(WebSteps.page(WebSteps.webView(main)).contains("plan active"));
    }

    /** The user buys the product at the store for the order (a flow of an earlier run of the app). */
    private static void storePurchase(String product, String account, String profile) throws Exception {
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((r, p) -> {
        }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        AppHost.run(200);
        List<SkuDetails> found = new ArrayList<>();
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(product))
                .setType(BillingClient.SkuType.SUBS).build(), (r, list) -> found.addAll(list));
        AppHost.run(200);
        client.launchBillingFlow(null, BillingFlowParams.newBuilder().setSkuDetails(found.get(0))
                .setObfuscatedAccountId(account).setObfuscatedProfileId(profile).build());
        AppHost.run(200);
        client.endConnection();
    }

    private String orderId;
    private String token;

    /** Signed in with a camera: Disc tab, the cloud page's Subscribe link, the monthly plan's button. */
    private WebView buyMonthlyPlan() throws Exception {
        LiveSteps.accountWithCamera();
        MainActivity main = LiveSteps.login();
        AccountSteps.click(main, R.id.riv_discovery);
        AppHost.run(1500);
        WebView cloud = WebSteps.webView(main);
        String page = WebSteps.page(cloud);
        assertTrue(page, page.contains("no plan"));
        WebSteps.tapLink(cloud, WebSteps.find(page, "href=\"([^\"]*androidsubscribe[^\"]*)\""));

        WebActivity web = AppHost.runUntil(WebActivity.class, 5000);
        AppHost.run(1000);
        WebView subscribe = WebSteps.webView(web);
        page = WebSteps.page(subscribe);
        String device = WebSteps.find(page, "data-device=\"([^\"]*)\"");
        String product = WebSteps.find(page, "data-product=\"([^\"]*)\"");
        assertEquals(LiveSteps.CAMERA, device);
        // the button's script: an order at the cloud, then the app's bridge pays for it
        token = WebSteps.param(subscribe, "token");
        JSONObject order = AccountSteps.post("/cloud/order_create", "token", token,
                "physical_id", device, "product_id", product);
        orderId = order.getString("order_id");
        ((JsBridge) WebSteps.bridge(subscribe, "NativeAPI")).payment(new JSONObject().put("order_id", orderId)
                .put("prd_id", product).put("account_id", order.getString("account_id")).put("profile_id", orderId)
                .put("is_up", 0).put("callback", "paid").toString());
        AppHost.run(3000);
        return subscribe;
    }

    /** The order's status at the cloud: 1 paid, -1 not paid. */
    private int orderStatus() throws Exception {
        return AccountSteps.post("/cloud/gpa_charge", "token", token, "order_id", orderId)
                .getInt("status");
    }

    /** The camera's cloud plan status at the cloud: 0 none, 4 a store subscription running. */
    private int planStatus() throws Exception {
        JSONObject reply = AccountSteps.call("/device/storage_list", "token", token);
        return reply.getJSONArray("data").getJSONObject(0).getInt("status");
    }
}
