/*
 * Shows the web-disk home page in a WebView and connects its scripts to native features:
 * subscription billing, file download, album upload, sharing, token refresh and backup settings.
 * Page requests arrive through the "NativeAPI" bridge's webAction, which parses a JSON payload and
 * remembers the page's callback name. Results are sent back later by loading a script URL built
 * from that name. For billing, webAction leads either to querySkuAndLaunch or to
 * queryActivePurchases, then querySkuDetails, then launchBillingFlow; outcomes return through
 * onPurchasesUpdated, which checks the order with the server and may poll every 10 seconds using
 * the shared pollTimer and searchCount. The two WebView clients switch between the page and an
 * error view through pageLoadSuccess, and event-bus messages drive an upload progress label.
 */
package com.cydedex.browser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.common.internal.ImmutableList;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.DeviceOrderApi;
import com.cydedex.jsbridge.JsBridge;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.disk.ui.album.AlbumActivity;
import com.cydedex.disk.ui.album.ShareLoadingDialog;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.cloud.transfer.ShareFileManager;
import com.cydedex.media.MediaUtils;
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.upload.ShareManager;
import com.cydedex.upload.UploadController;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.actionsheet.ActionListSheet;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class BrowserFragment2 extends BaseFragment2 implements EasyPermissions.PermissionCallbacks {

    /**
     * Used as the log tag by the WebView client callbacks.
     */
    private final String emptyText = "";
    /**
     * Assigned in initBillingClient from getActivity() and handed to the BillingClient builder.
     */
    Activity activity;
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout errorView;
    private TextView uploadStatusText;

    /**
     * Shared by animateProgress and startLoadingProgress; each call replaces the reference with a
     * new animator.
     */
    private ValueAnimator progressAnimator;
    /**
     * Last value written by either animator. startLoadingProgress starts from it, so if the slow
     * animation reached 600 the finishing animation runs from 600 to 1000 instead of jumping back
     * to 0.
     */
    private int progress = 0;

    /**
     * Pages that finished loading successfully. Entries compare equal by URL, so a URL is pushed
     * only once; loadPage empties the stack.
     */
    private final Stack<HistoryEntry> history = new Stack<>();

    private TextView titleText = null;
    private String homeUrl = null;
    /**
     * Written by webAction from the payment JSON and read from billing listeners, server callbacks
     * and the Timer thread; volatile makes each write visible to those other threads.
     */
    private volatile String orderId;
    private volatile String token;
    /**
     * Name of the page function that receives billing outcomes. It is replaced on every payment
     * request, so polling or late results always go to the most recent request's callback.
     */
    private String jsCallback;
    private boolean tokenRefreshPending = false;

    /**
     * 支付
     */
    private BillingClient billingClient;
    /**
     * Reset to true in onPageStarted and set to false by the error callbacks; onPageFinished reads
     * it to choose between showing the page and showing the error view.
     */
    private boolean pageLoadSuccess = true;
    /**
     * Last account and profile ids sent by the page; launchOfferFlow reads these fields rather
     * than taking them as parameters.
     */
    String accountId = "";
    String profileId = "";
    String logTag = "";

    /**
     * Set by the "upload" action. onResume passes the folder id to this page function on every
     * resume while it is set, which answers the page after AlbumActivity returns.
     */
    String uploadCallback;
    String uploadFolderId;

    /**
     * Drives repeated order checks; started from verifyPurchaseWithServer or checkPurchaseStatus
     * and cancelled on success, give-up or a new billing request.
     */
    private Timer pollTimer;
    /**
     * Number of pending order responses seen so far; the timer is started only when it is 0, and
     * reaching 7 stops polling.
     */
    private int searchCount = 0;

    private boolean initialized;

    /**
     * Mirrors the billing connection state: true after a successful setup, false after a failed
     * setup or a disconnect. initBillingClient skips building a new client while it is true.
     */
    public boolean billingReady = false;

    /**
     * Filled by queryActivePurchases with purchased subscriptions whose SKU list contains the
     * requested SKU. launchBillingFlow allows an upgrade or downgrade only when it holds exactly
     * one such purchase.
     */
    private List<Purchase> heldPurchases = new LinkedList<>();

    /**
     * A URL that contains any of these entries is opened in an external app instead of inside the
     * WebView.
     */
    private static final String[] LOGIN_URLS = {
            "account.example/user/login",
            ""};

    /**
     * Time of the last auto-login started by "getToken"; a new login is started only when at least
     * 10 minutes have passed since then. It starts at 0, so the first request always refreshes.
     */
    long lastTokenRequestTime = 0;

    /**
     * Progress from two event sources is added together. Event 425 sets uploadDone and
     * uploadTotal, event 426 sets the offset pair, and the label shows the sums, e.g. 3/10 plus
     * 2/5 gives "5/15 uploading".
     */
    int uploadDone = 0;
    int uploadTotal = 0;
    int uploadOffsetDone = 0;
    int uploadOffsetTotal = 0;

    private final int valueOne = 1;
    private final int valueTwo = 2;

    /**
     * One loading dialog shared across share requests; it is set back to null when a share
     * finishes so the next request builds a new one.
     */
    ShareLoadingDialog shareDialog;

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Starts a subscription purchase for one offer of a ProductDetails. A negative index, which
     * findOfferIndex returns when no offer matched, shows a toast and stops before the purchase
     * screen opens.
     */
    public void launchOfferFlow(Activity activity, ProductDetails productDetails, int offerIndex) {
        Log.e(logTag, offerIndex + "");
        int selectedOfferIndex = offerIndex;
        if (selectedOfferIndex < 0) {
            Toast.makeText(activity, "selectedOfferIndex < 0", Toast.LENGTH_SHORT).show();
            Log.e(logTag, "");
            return;
        } else {
            Log.e(logTag, "");
        }
        // The index must be a valid position in this same offer list; findOfferIndex counts
        // positions over exactly this list, including skipped entries.
        String offerToken = productDetails.getSubscriptionOfferDetails().get(selectedOfferIndex).getOfferToken();
        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                // for a list of offers that are available to the user
                                .setOfferToken(offerToken)
                                .build()
                );

        // The account and profile ids come from the fields stored by the last payment request, not
        // from this call's arguments.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(accountId)
                .setObfuscatedProfileId(profileId)
                .build();

        // The outcome is not read here; it arrives through the PurchasesUpdatedListener registered
        // in initBillingClient.
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    private void querySkuAndLaunch(String productId, String offerTokentmp) {
        // Stops polling left over from an earlier order, because those polls would answer through
        // jsCallback, which now belongs to this request.
        if (pollTimer != null)
            pollTimer.cancel();
        /**
         * 开始查询商品信息
         */
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(productId)
                                                .setProductType("subs")
                                                .build()))
                        .build();

        // Queries one subscription product and launches the offer whose tag matches offerTokentmp.
        // The listener takes the first returned product, so the query is expected to return at
        // least one product for this id.
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                                new ProductDetailsResponseListener() {
                                    @Override
                                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                                        ProductDetails prodInfo = productDetailsList.get(0);
                                        int index = findOfferIndex(prodInfo, offerTokentmp);
                                        // getActivity() is read when the asynchronous response
                                        // arrives, not when the query was made.
                                        launchOfferFlow(getActivity(), prodInfo, index);
                                    }
                                });
    }

    /**
     * update product
     */
    private void queryActivePurchases(String orderId, String sku, String accountId, String profileId, int upgrade,
                                      String token, String heldSku) {
        if (pollTimer != null)
            pollTimer.cancel();

        Log.e(logTag, "begin  queryPurchasesAsync:" + (billingClient == null));
        // Lists the user's current subscriptions. When the query succeeds, heldPurchases is
        // rebuilt from purchases that are in PURCHASED state and name heldSku. When it fails,
        // heldPurchases keeps its previous contents. In both cases the chain continues to
        // querySkuDetails.
        billingClient.queryPurchasesAsync("subs", new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == 0) {
                    Log.e(logTag, "queryPurchasesAsync Purchase size:" + purchases.size());

                    if (heldPurchases.size() >= 0) {
                        heldPurchases.clear();
                    }
                    for (Purchase purchase : purchases) {
                        Log.e(logTag, "purchase sku:" + purchase.getSkus() + " state:" + purchase.getPurchaseState()
                                + "  isAutoRenewing:" + purchase.isAutoRenewing() + "" + heldSku);
                        for (String purchaseSku : purchase.getSkus()) {
                            if (purchaseSku.equals(heldSku) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                heldPurchases.add(purchase);
                            }
                        }
                    }
                }
                Log.e(logTag, "end  queryPurchasesAsync");
                // Runs on every response so the purchase flow still proceeds. launchBillingFlow
                // then decides from heldPurchases whether an upgrade or downgrade is possible.
                querySkuDetails(orderId, sku, accountId, profileId, upgrade, token, heldSku);

            }
        });
    }

    /**
     * type true polls verifyPurchaseWithServer and false polls checkPurchaseStatus.
     * java.util.Timer runs the task on its own background thread, first after 10 seconds and then
     * every 10 seconds until pollTimer is cancelled.
     */
    private void startPollTimer(final boolean type) {
        /**
         * 创建一个定时器。
         */
        TimerTask searchTask = new TimerTask() {
            @Override
            public void run() {
                if (type)
                    verifyPurchaseWithServer();
                else
                    checkPurchaseStatus();
            }
        };
        pollTimer = new Timer();
        /**
         * 使用 timer 发送定时的信息。
         */
        pollTimer.schedule(searchTask, 10 * 1000, 10 * 1000);
    }

    /**
     * Finishing animation run from onPageFinished. It goes linearly from the current progress to
     * 1000, the bar maximum set in onPageStarted, within 500 ms, and hides the bar when it ends.
     */
    private void startLoadingProgress() {
        progressAnimator = ValueAnimator.ofInt(progress, 1000);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.setDuration(500);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Saves the value so a later animation can continue from it.
                progress = (Integer) animation.getAnimatedValue();
                progressBar.setProgress(progress);
                progressBar.postInvalidate();
            }
        });
        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        progressAnimator.start();
    }

    /**
     * Finds the MediaStore content URI of a downloaded file by matching only its display name,
     * which is the text after the last '/' (for example "a.jpg" from "/storage/x/a.jpg"). It
     * searches the image table or the video table and returns null when no row matches.
     */
    @SuppressLint("Range")
    public static Uri findMediaStoreUri(Context context, boolean isImage, String path) {
        Uri contentUri;
        if (isImage) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        Cursor cursor = context.getContentResolver()
                .query(contentUri, null, "_display_name= ?", new String[]{path.substring(path.lastIndexOf("/") + 1)}, null);
        // The first matching row wins, so two files with the same name in different folders
        // resolve to whichever row the query returns first.
        Uri uri = cursor.moveToFirst() ? ContentUris.withAppendedId(contentUri, cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID)))
                : null;
        cursor.close();
        return uri;
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    protected void initViews() {
        // Looks up the page, the progress bar, the error view and the upload status label; every
        // later UI callback depends on these fields being set here.
        webView = (WebView) findView(R.id.web_client);
        progressBar = (ProgressBar) findView(R.id.view_loading);
        errorView = (LinearLayout) findView(R.id.ll_errorview);
        uploadStatusText = (TextView) findView(R.id.mDragTv);

        // Tapping the error view retries the home URL only when a network is available; loadPage
        // also clears the history stack.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemUtils.isNetworkAvailable(getContext())) {
                    loadPage(homeUrl);
                } else {
                    AppUtils.showCenteredToast("Network error");
                }
            }
        });

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        try {
            // Remote debugging follows a stored preference. The NoSuchMethodError catch covers
            // WebView builds that lack this static method.
            WebView.setWebContentsDebuggingEnabled(CommonPrefs.getBoolean("", false));
        } catch (NoSuchMethodError e) {
            Log.e("aaa", "Webview do not have setWebContentsDebuggingEnabled method.");
        }
        WebSettings settings = webView.getSettings();

        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // Pages normally bypass the cache. If the device is offline when the view is set up,
        // cached copies are allowed instead. This is checked only once, here.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            settings.setMediaPlaybackRequiresUserGesture(false);

        if (!SystemUtils.isNetworkAvailable(context)) {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        settings.setSupportZoom(false);

        settings.setAllowFileAccessFromFileURLs(true);

        String ua = (WebSettings.getDefaultUserAgent(context));

        String user = LoginManager.getLoginName();

        String appinfo = "";

        // Logged-in users get a prefix of the form "User/name/region/versionName/versionCode"
        // placed directly before the default user agent, e.g. "User/u1/EU/2.1/21" followed by the
        // standard string.
        if (!TextUtils.isEmpty(user)) {
            appinfo = "User/" + user + "/" + ApiUrls.getRegionName() + "/" + CydedexApp.getVersionName() + "/"
                    + CydedexApp.getVersionCode();
        }

        appinfo += "";

        settings.setUserAgentString(appinfo + ua);

        webView.setWebChromeClient(new BrowserChromeClient());
        webView.setWebViewClient(new BrowserWebViewClient());
        // Page scripts reach the bridge as window.NativeAPI. It receives homeUrl as it is at this
        // moment; onCreate builds that value.
        webView.addJavascriptInterface(new NetDiskJsBridge(context, webView, homeUrl, this), "NativeAPI");

        Log.d("aaa", "mUrl:" + homeUrl);

        // Starts the billing connection; a second call returns early once billingReady is true.
        initBillingClient();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The home URL carries the login token read at creation time, so a later token change
        // reaches the page through the getToken bridge action rather than through this URL.
        homeUrl = ApiUrls.getHostUrl(ApiUrls.HostType.HOST_TYPE_WEB_DISK) + "/?token=" + LoginManager.getToken();

    }

    @Override
    public void onDestroyView() {
        // The WebView is destroyed with the view hierarchy and the field is nulled; callbacks that
        // check webView != null then do nothing.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Pauses the WebView while the fragment is hidden and resumes it when the fragment is
        // shown again.
        if (hidden) {
            webView.onPause();
        } else {
            webView.onResume();
        }
    }

    /**
     * Handles the overflow sheet shown for menu item 3: button 0 reloads the page, button 1 opens
     * the current URL in an external app, and other indices are ignored.
     */
    private ActionListSheet.ActionSheetListener actionSheetListener = new ActionListSheet.ActionSheetListener() {
        @Override
        public void onDismiss(boolean isCancel) {
        }

        @Override
        public void onOtherButtonClick(int index) {
            switch (index) {
            case 0:
                webView.reload();
                break;

            case 1:
                openUrlInBrowser(webView.getUrl());
                break;
            default:
                break;
            }
        }
    };

    /**
     * Sends the URL to whatever app handles ACTION_VIEW for it.
     */
    private void openUrlInBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu ids: 3 opens the refresh/open-in-browser sheet, 10 goes back, 11 goes forward, and
        // 9 shows an informational dialog. Handled items return true; anything else goes to the
        // superclass.
        switch (item.getItemId()) {
        case 3:
            ActionListSheet.createBuilder(getContext(), getSheetFragmentManager()).setCancelableOnTouchOutside(true)
                    .setOtherButtonTitles(getResources().getString(R.string.browser_refresh),
                            getResources().getString(R.string.browser_open_in_browser))
                    .setCancelButtonTitle("Cancel").setListener(actionSheetListener).show();
            break;
        case 10:
            Log.e(logTag, "--MENU_ITEM_BACK--" + "url:" + webView.getUrl());

            // navigateBack runs only when the WebView has a previous page.
            if (webView != null && webView.canGoBack()) {
                if (webView.getUrl().contains("paymentmanagement"))
                    navigateBack();
                else
                    navigateBack();
            }
            break;
        case 11:
            Log.e(logTag, "--MENU_ITEM_FORWARD--" + "url:" + webView.getUrl());
            // Forward navigation is also guarded by the WebView's own history.
            if (webView != null && webView.canGoForward()) {
                webView.goForward();
            }
            break;

        case 9:
            DialogHelper.createResourceDialogFull(context, R.string.txt_title_discovery_live_demo,
                    R.string.dlg_txt_discovery_security_tip, 0, R.string.ok, true, null);
            return true;

        default:
            Log.e(logTag, "--else--" + "url:" + webView.getUrl());
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_browser_netdisk, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays the pending upload callback each time the fragment resumes, which covers
        // returning from AlbumActivity.
        callUploadCallback();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 matches onShowFileChooser. parseResult yields null when the picker was
        // cancelled. The callback is then cleared so each chooser request is answered exactly
        // once.
        if (requestCode == 2 && filePathCallback != null) {
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;
        }
    }

    public void callUploadCallback() {
        if (TextUtils.isEmpty(uploadCallback)) {
            return;
        }
        // The folder id is inserted unquoted between the parentheses, so it reaches the page
        // function as a raw script expression.
        String callStr = "" + uploadCallback + "(" + uploadFolderId + ")";
        webView.loadUrl(callStr);
    }

    @Override
    protected boolean useEventBus() {
        // Turns on event-bus delivery, which routes upload-progress and reload messages to
        // onEventReceived.
        return true;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When a refresh is pending, the value after "tokenid=" (two or more word characters) is
        // replaced with the current token, e.g. "tokenid=ab12" becomes "tokenid=" plus the new
        // token; other parts of the URL are kept.
        if (tokenRefreshPending && homeUrl.contains("tokenid")) {
            homeUrl = homeUrl.replaceAll("tokenid=\\w{2,}", "tokenid=" + LoginManager.getToken());
            tokenRefreshPending = false;
        }

        // Keeps the WebView paused while the fragment is not visible to the user; the null check
        // covers calls before the view exists or after it is destroyed.
        if (webView != null) {
            if (!isVisibleToUser)
                webView.onPause();
            else
                webView.onResume();
        }
    }

    /**
     * Drives the page/error view switch and the progress bar, and diverts some URLs to other apps.
     */
    class BrowserWebViewClient extends WebViewClient {

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // Rebuilds the options menu so back and forward reflect the new history.
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.e(emptyText, "onPageFinished =" + "isLoadSuccess:" + pageLoadSuccess);
            // For a successful load: refresh the menu, turn on image loading, finish the progress
            // animation, show the page, hide the URL label and record the page in history. A
            // failed load shows the error view instead.
            if (pageLoadSuccess) {
                getActivity().invalidateOptionsMenu();
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
                startLoadingProgress();
                setWebViewVisible(true);
                if (titleText != null) {
                    titleText.setVisibility(View.GONE);
                }
                String title = view.getTitle();
                // Titles longer than 20 characters are cut to 18 plus "...", so a 25-character
                // title becomes 21 characters.
                if (title != null && title.length() > 20) {
                    title = title.substring(0, 18) + "...";
                }
                HistoryEntry oldEntry = new HistoryEntry(url, title);
                // contains relies on HistoryEntry.equals comparing URLs, so revisiting a URL keeps
                // its first entry and title.
                if (url != null && !history.contains(oldEntry)) {
                    history.push(oldEntry);
                }
            } else {
                webView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.e(emptyText, "onPageStarted url=" + url);
            // Each new load starts out successful, so an earlier failure does not hide this page.
            // The page stays hidden until progress reaches 75 or loading finishes.
            pageLoadSuccess = true;
            setWebViewVisible(false);
            errorView.setVisibility(View.GONE);
            // Both animations count up to 1000, so the maximum has to be set before they start.
            progressBar.setMax(1000);
            animateProgress(progressBar);
            if (titleText != null) {
                titleText.setText(url);
                titleText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.e(emptyText, "onReceivedError =" + "errorCode:" + errorCode);
            // The older error callback acts only below API 23. Newer devices use the
            // WebResourceRequest overload, which can restrict itself to main-frame failures.
            if (Build.VERSION.SDK_INT < 23) {
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                pageLoadSuccess = false;
            }
        }

        @Override
        @TargetApi(23)
        public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            Log.e(emptyText, "onReceivedHttpError" + " url = " + webResourceRequest.getUrl());
            // Only the exact home URL is checked; HTTP errors from any other request, including
            // the same page with a different query, are ignored.
            if (!webResourceRequest.getUrl().toString().equals(homeUrl)) {
                return;
            }
            int code = webResourceResponse.getStatusCode();
            Log.e(emptyText, "onReceivedHttpError" + " code = " + code);
            // Only 404 and 500 switch to the error view; other error statuses leave the page
            // visible.
            if (404 == code || 500 == code) {
                errorView.setVisibility(View.VISIBLE);
                BrowserFragment2.this.webView.setVisibility(View.GONE);
                pageLoadSuccess = false;
            }
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate problem cancels the load without asking the user.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Log.e(emptyText, "shouldOverrideUrlLoading" + " url:" + url);
            if (url != null && url.startsWith("")) {
                final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                context.startActivity(intent);
                return true;
            } else {
                // A URL containing any LOGIN_URLS entry goes to an external app, and returning
                // true stops the WebView from loading it; returning false lets the WebView load
                // other URLs itself.
                for (String loginUrl : LOGIN_URLS) {
                    if (url != null && url.contains(loginUrl)) {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        startActivity(intent);
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            // Failed images or scripts do not replace the page; only a failure of the top-level
            // document shows the error view.
            if (webResourceRequest.isForMainFrame()) {
                Log.e("", "onReceivedError =" + "M:");
                errorView.setVisibility(View.VISIBLE);
                BrowserFragment2.this.webView.setVisibility(View.GONE);
                pageLoadSuccess = false;
            }
        }

    }

    /**
     * Shows the page's alert, confirm and prompt calls as native dialogs and reports load progress
     * and titles. Each dialog handler returns true, so the page waits until result is confirmed or
     * cancelled from the dialog.
     */
    class BrowserChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            DialogHelper.createTextDialogWithListener(getActivity(), message.replace("", "\n"), R.string.ok, false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            DialogHelper.createMessageDialog(context, message.replace("", "\n"), R.string.no, R.string.yes, false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The negative button cancels; any other button confirms.
                            if (which == DialogInterface.BUTTON_NEGATIVE)
                                result.cancel();
                            else
                                result.confirm();
                        }
                    });
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            final EditText input = new EditText(context);
            DialogHelper.createEditTextDialog(context, input, message, defaultValue, R.string.ok, R.string.cancel, true,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button returns the typed text. Other buttons and
                            // dismissing the dialog both cancel, so the page's prompt() call
                            // finishes in every case.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                result.confirm(input.getText().toString());
                            } else
                                result.cancel();
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    });
            return true;
        }

        @Override
        public boolean onJsTimeout() {
            // Makes the page visible so it is not left hidden while a script runs long.
            setWebViewVisible(true);
            return false;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Shows the page once it is at least 75% loaded, before onPageFinished arrives.
            if (75 <= newProgress) {
                setWebViewVisible(true);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Log.e(emptyText, "onReceivedTitle" + ":" + title);
            if (!TextUtils.isEmpty(title)) {
                // Below API 23 there is no onReceivedHttpError. Instead, a title containing "404",
                // "500" or "Error" is treated as a failed load.
                if (Build.VERSION.SDK_INT < 23) {
                    if (title.contains("404") || title.contains("500") || title.contains("Error")) {
                        errorView.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                        pageLoadSuccess = false;
                    }
                }
                try {
                    // Brand builds keep their own title. Any exception from setting the title is
                    // ignored so it cannot break page handling.
                    if (!AppConfig.isBrandThrowBuild()) {
                        setTitleText(title);
                    }
                } catch (Exception e) {

                }
            }
        }

        @TargetApi(21)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback< Uri[] > filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // Only one chooser request can be pending. An older one is answered with null so it is
            // finished rather than left waiting.
            if (BrowserFragment2.this.filePathCallback != null) {
                BrowserFragment2.this.filePathCallback.onReceiveValue(null);
                BrowserFragment2.this.filePathCallback = null;
            }

            BrowserFragment2.this.filePathCallback = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Only images are offered. The picked result comes back in onActivityResult under
            // request code 2.
            intent.setType("image/*");

            try {
                startActivityForResult(intent, 2);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // If no app can pick files, the callback is cleared and false is returned so the
                // WebView treats the chooser as not shown.
                BrowserFragment2.this.filePathCallback = null;
                AppUtils.showShortToast("Cannot Open File Chooser");
                return false;
            }
            return true;
        }
    }

    /**
     * A history record. Two records are equal when their URLs are equal, and a record also equals
     * a String holding the same URL.
     */
    class HistoryEntry {
        public String title;
        public String url;

        public HistoryEntry(String url, String title) {
            this.url = url;
            this.title = title;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof HistoryEntry) {
                // Calls equals on this record's url, so url must be non-null. onPageFinished
                // pushes only non-null URLs.
                return url.equals(((HistoryEntry) o).url);
            }
            if (o instanceof String) {
                return o.equals(url);
            }
            return false;
        }
    }

    /**
     * Does nothing unless both the WebView and the progress bar exist, which makes it harmless
     * before initViews or after onDestroyView.
     */
    private void setWebViewVisible(boolean visible) {
        if (webView != null && progressBar != null) {
            webView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Empties the history and blanks the current content before loading, so the retry and reload
     * paths start fresh.
     */
    private void loadPage(String url) {
        history.clear();
        webView.clearView();
        webView.loadUrl(url);
    }

    /**
     * Slow progress shown while a page loads: it decelerates from 0 to 800 over 10 seconds and
     * never reaches the maximum, leaving the last fifth to startLoadingProgress when the page
     * finishes.
     */
    private void animateProgress(final ProgressBar progressBar) {
        progressAnimator = ValueAnimator.ofInt(0, 800);
        progressAnimator.setDuration(10000);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Integer) animation.getAnimatedValue();
                progressBar.setProgress(progress);
                progressBar.postInvalidate();
            }
        });
        progressAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                BrowserFragment2.this.progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        progressAnimator.start();
    }

    /**
     * Calls the page's billing callback. The response is inserted unquoted, so "2" arrives as the
     * number 2, the same value the user-cancel branch of onPurchasesUpdated sends.
     */
    private void callJs(String response) {
        String callStr = "" + jsCallback + "(" + response + ")";
        Log.e("aaa", "" + callStr);
        webView.loadUrl(callStr);
    }

    /**
     * Builds purchase parameters from legacy SkuDetails. is_up 0 buys a new subscription. 1 and 2
     * replace the held purchase with mode 2 or 1. Any other value replaces it with mode 4. A
     * replacement requires exactly one held purchase that is PURCHASED and auto-renewing.
     */
    private void launchBillingFlow(SkuDetails skuDetails, String accountID, String profileId, int is_up, String token, String heldSku) {
        Log.e(logTag, is_up + "  skuDetails:" + skuDetails.toString());
        Log.e(logTag, "token from server received");

        // Stops before any purchase screen if the device's billing service does not report
        // subscription support.
        int responseCode = billingClient.isFeatureSupported("subscriptions").getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(logTag, "code:" + responseCode);
            Toast.makeText(context, "not support billclient feature", Toast.LENGTH_SHORT).show();
            return;
        }
        BillingFlowParams billingFlowParams = null;
        if (is_up == 0) {//begin to buy a  subscribe
            Log.e(logTag, "is_up==0 begin to buy a  subscribe ");
            billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setObfuscatedAccountId(accountID)
                    .setObfuscatedProfileId(profileId)
                    .build();

        } else if (is_up == 1 || is_up == 2) {//upgrade
            //subscription upgrade/downgrade
            int mode = 2;
            // is_up 1 keeps mode 2; is_up 2 switches it to 1.
            if (is_up != 1)
                mode = 1;
            // With nothing to replace, the page is told the request was cancelled.
            if (heldPurchases.size() == 0) {
                AppUtils.showShortToast("no subscribe to be upgrade.");
                callJs("2"); // cancel
                return;
            }
            Log.e(logTag, "heldSubscriptions size:" + heldPurchases.size());
            Log.e(logTag, "is_up==1 begin to upgrade a  subscribe");
            Log.e(logTag, "getPurchaseState:" + heldPurchases.get(0).getPurchaseState() +
                    " isautorenew:" + heldPurchases.get(0).isAutoRenewing());
            // If there are two or more held purchases, or the single one is not auto-renewing, a
            // toast is shown and the method returns without calling the page back.
            if (heldPurchases.size() == 1
                    && heldPurchases.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && heldPurchases.get(0).isAutoRenewing()) {
                Log.e(logTag, " upgrade ProrationMode:IMMEDIATE_AND_CHARGE_PRORATED_PRICE");

                // Account and profile ids are attached only when both are non-empty; otherwise the
                // replacement is built without them.
                if (!accountID.isEmpty() && !profileId.isEmpty()) {
                    billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .setObfuscatedAccountId(accountID)
                            .setObfuscatedProfileId(profileId)
                            .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldPurchaseToken(heldPurchases.get(0).getPurchaseToken())
                                    .setReplaceProrationMode(mode)
                                    .build())
                            .build();
                } else {
                    billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldPurchaseToken(heldPurchases.get(0).getPurchaseToken())
                                    .setReplaceProrationMode(mode)
                                    .build())
                            .build();

                }
            } else {
                Log.e(logTag, "no old purchase token or too more  size:" + heldPurchases.size());
                Toast.makeText(context, "this sku cannot be upgrade", Toast.LENGTH_SHORT).show();
                return;
            }

        } else {//downgrade
            // The same single-purchase rule applies to this branch, which uses replacement mode 4.
            if (heldPurchases.size() == 0) {
                AppUtils.showShortToast("no subscribe to be downgrade.");
                callJs("2");
                return;
            }
            Log.e(logTag, "heldSubscriptions size:" + heldPurchases.size());
            if (heldPurchases.size() == 1
                    && heldPurchases.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && heldPurchases.get(0).isAutoRenewing()) {
                Log.e(logTag, "is_up==-1 begin to downgrade a  subscribe");
                if (!accountID.isEmpty() && !profileId.isEmpty()) {
                    billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .setObfuscatedAccountId(accountID)
                            .setObfuscatedProfileId(profileId)
                            .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldPurchaseToken(heldPurchases.get(0).getPurchaseToken())
                                    .setReplaceProrationMode(4)
                                    .build())
                            .build();
                } else {
                    billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldPurchaseToken(heldPurchases.get(0).getPurchaseToken())
                                    .setReplaceProrationMode(4)
                                    .build())
                            .build();

                }
            } else {
                Toast.makeText(context, "this subscribe cannot be downgrade", Toast.LENGTH_SHORT).show();
                return;
            }

        }

        if (billingFlowParams != null) {
            // The purchase outcome arrives later through onPurchasesUpdated; only the launch
            // response code is logged here.
            BillingResult billingResult = billingClient.launchBillingFlow(getActivity(), billingFlowParams);
            int response = billingResult.getResponseCode();
            Log.e(logTag, "responseCode:" + response);
        } else {
            Log.e(logTag, "billingFlowParams is  null :");
            callJs("2");
        }
    }


    /**
     * synchronized so that outcomes from the billing listener are handled one at a time. OK with
     * purchases goes to handlePurchase. OK with a null list falls back to a server check. Other
     * codes report failure to the server and, in some cases, to the page.
     */
    private synchronized void onPurchasesUpdated(
            BillingResult billingResult,
            List< Purchase > purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases == null) {
                // With no purchase objects, the server is asked about the stored order instead.
                verifyPurchaseWithServer();
                return;
            }
            Log.e(logTag, "onPurchasesUpdated ok purchases size:" + purchases.size());
            for (Purchase purchase : purchases) {
                Log.e(logTag, "onPurchasesUpdated getOriginalJson:" + purchase.getOriginalJson());
                handlePurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.e(logTag, "onPurchasesUpdated ITEM_ALREADY_OWNED");
            // An already-owned item is reported to the server as a failure. The page hears about
            // it only through reportPayFailure's callback.
            reportPayFailure(billingResult.getResponseCode());
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.e(logTag, "onPurchasesUpdated USER_CANCELED:");
            String callStr = "" + jsCallback + "(2)";
            // The page is told the user cancelled, and the server is also told. If that server
            // call succeeds, the page gets a second call with false.
            webView.loadUrl(callStr);//put cancel
            reportPayFailure(billingResult.getResponseCode());
        } else {
            AppUtils.showCenteredToast("errors in purchase:" + billingResult.getResponseCode());
            reportPayFailure(billingResult.getResponseCode());
            // Other errors give the page the value 1 after the failure report is started.
            String callStr = "" + jsCallback + "(1)";
            webView.loadUrl(callStr);
        }
    }


    /**
     * Creates and connects the BillingClient with pending purchases enabled and this fragment's
     * update listener. billingReady follows the setup result and any later disconnect.
     */
    private void initBillingClient() {
        activity = getActivity();
        if (billingReady) {
            Log.e(logTag, "---init--bBillingClientReady------" + billingReady);
            return;
        }
        Log.e("aaa", "");
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List< Purchase > purchases) {
                String debugMsg1 = billingResult.getDebugMessage();
                Log.e(logTag, "onPurchasesUpdated getDebugMessage:" + debugMsg1);
                Log.e(logTag, "onPurchasesUpdated code:" + billingResult.getResponseCode()
                        + " mOrderId:" + orderId);
                // Passes the result to the fragment's synchronized handler of the same name.
                BrowserFragment2.this.onPurchasesUpdated(billingResult, purchases);
                Log.e(logTag, "*****subscribe end*****");
            }

        };
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.e(logTag, "BillingClient startConnection successful!");
                    billingReady = true;
                } else {
                    Log.e(logTag, "BillingClient startConnection not ok!");
                    billingReady = false;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e(logTag, "---onBillingServiceDisconnected--");
                billingReady = false;
            }
        });
    }


    /**
     * Acts only on completed purchases. An unacknowledged purchase is acknowledged, and then the
     * order status is checked with the server without waiting for the acknowledgement, which is
     * asynchronous.
     */
    private void handlePurchase(Purchase purchase) {
        Log.e(logTag, "getPurchaseState:" + purchase.getPurchaseState());
        //handlePurchases only when state purchase
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            //determine whether the purchase is  acknowledged
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(
                        acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                Log.e(logTag, "acknowledgePurchase responcode:" + billingResult.getResponseCode());
                            }
                        });
            }
            //every time update ui  should check purchase status.
            checkPurchaseStatus();
        }

    }

    /**
     * Returns the position, within getSubscriptionOfferDetails, of the first offer carrying a tag
     * equal to offerTokentmp, or -1. Offers with an empty id are skipped but still counted, e.g.
     * [no id, tags ["x"], tags ["promo"]] searched for "promo" gives 2.
     */
    public int findOfferIndex(ProductDetails productDetails, String offerTokentmp) {

        Log.e(logTag, productDetails.getProductId() + "");
        List< ProductDetails.SubscriptionOfferDetails > offerDetails = productDetails.getSubscriptionOfferDetails();
        if (offerDetails != null && !offerDetails.isEmpty()) {
            int selectedOfferIndex = 0;
            for (ProductDetails.SubscriptionOfferDetails offerDetail : offerDetails) {
                if (TextUtils.isEmpty(offerDetail.getOfferId())) {
                    // skipped entries still take a slot in the offer list
                    selectedOfferIndex++;
                    continue;
                }
                Log.e(logTag, offerDetail.getOfferId() + "");
                // Gather a list of all offer tags for this offer
                List< String > offerTags = offerDetail.getOfferTags();
                for (String tokentmp : offerTags) {
                    Log.e(logTag, offerTokentmp + "");
                    // if any matches our search, return this offer's index
                    if (tokentmp.contentEquals(offerTokentmp)) {
                        Log.e(logTag, offerTokentmp + "");
                        return selectedOfferIndex;
                    }
                }
                selectedOfferIndex++;
            }
        }
        // A null or empty offer list, or no matching tag, gives -1; launchOfferFlow then stops.
        return -1;
    }

    /**
     * The file chooser callback waiting for a result; onShowFileChooser sets it and
     * onActivityResult answers and clears it.
     */
    private ValueCallback< Uri[] > filePathCallback;

    private void querySkuDetails(String orderId, String sku, String accountId, String profileId, int upgrade,
                                 String token, String heldSku) {

        ArrayList< String > skuList = new ArrayList<>();
        skuList.add(sku);
        Log.e(logTag, "begin  querySkuDetailsAsync skuList:"
                + skuList.toString());
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("subs");
        // Queries the single SKU as a subscription and starts launchBillingFlow for each result. A
        // failed query is only logged, so the page gets no callback in that case.
        billingClient.querySkuDetailsAsync(
                params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List< SkuDetails > skuDetailsList) {
                        // Process the result.
                        Log.e(logTag, "onSkuDetailsResponse skuDetailsList :" + skuDetailsList.toString()
                                + " billingResult   " + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                Log.e(logTag, "use sku to subscribe");
                                launchBillingFlow(skuDetails, accountId, profileId, upgrade, token, heldSku);
                            }
                        } else {
                            Log.e(logTag, "onSkuDetailsResponse fail responcode:" + billingResult.getResponseCode());
                        }
                        Log.e(logTag, "end  querySkuDetailsAsync");

                    }
                });
    }


    /**
     * Bridge object that page scripts call. webAction dispatches on the action name; close
     * finishes the page; the payment and callPhone overrides do nothing here.
     */
    public class NetDiskJsBridge extends JsBridge {
        public NetDiskJsBridge(Context context, WebView webView, String url, Object call) {
            super(context, webView, url, call);
        }

        @Override
        public void do_payment(final String orderId, String productId, final String accountId,
                               final String profileId, String title, int amount, String price, String countryCode, String token) {

        }

        @JavascriptInterface
        public void callPhone(String number) {

        }

        @Override
        @JavascriptInterface
        public void close() {
            // Finishes the hosting page when the page script asks to close.
            BrowserFragment2.this.finishPage();
        }

        @Override
        public void do_payment(String payment) {

        }

        @Override
        public void webAction(String action, String json, String callback) {
            Log.e("aaa", "action:" + action + "  content:" + json + "   callback:" + callback);
            // Missing JSON keys or malformed payloads throw inside the switch and are only logged,
            // so the page receives no reply for that request.
            try {
                switch (action) {
                case "payment":
                    /**
                     * 支付
                     */
                    String proration_mode = "";
                    String offer = "";

                    Log.e("aaa", "" + json + "   " + callback);
                    // orderId, accountId, profileId and token overwrite the fragment fields only
                    // when their keys are present. A request without a key leaves the earlier
                    // field value in place while the local value is empty.
                    JSONObject jsonObject = new JSONObject(json);
                    String orderId = "";
                    if (jsonObject.has("order_id")) {
                        orderId = jsonObject.getString("order_id");
                        BrowserFragment2.this.orderId = orderId;
                        Log.e("aaa", "" + orderId);

                    }

                    String productId = jsonObject.has("product_id") ? jsonObject.getString("product_id") : "";

                    String sku = jsonObject.has("") ? jsonObject.getString("") : productId;
                    String accountId = "";
                    String profileId = "";
                    String token = "";
                    if (jsonObject.has("account_id")) {
                        accountId = jsonObject.getString("account_id");
                        BrowserFragment2.this.accountId = accountId;
                    }
                    if (jsonObject.has("profile_id")) {
                        profileId = jsonObject.getString("profile_id");
                        BrowserFragment2.this.profileId = profileId;
                    }

                    int upgrade = jsonObject.has("") ? jsonObject.getInt("") : 0;
                    if (jsonObject.has("token")) {
                        token = jsonObject.getString("token");
                        BrowserFragment2.this.token = token;
                    }


                    if (jsonObject.has("")) {
                        proration_mode = jsonObject.getString("");
                    }

                    if (jsonObject.has("offer")) {
                        offer = jsonObject.getString("offer");
                    }


                    // Set before the asynchronous billing chain starts, so every later outcome for
                    // this order is sent to this request's callback.
                    jsCallback = callback;

                    // A request with an offer goes straight to the ProductDetails flow. Without
                    // one, the held-purchase query runs first and receives proration_mode as the
                    // SKU to look for.
                    if (TextUtils.isEmpty(offer))// offer is null, use the way upgrade or downgrade.
                    {

                        Log.e("aaa", "");
                        queryActivePurchases(orderId, sku, accountId, profileId, upgrade, token, proration_mode);
                    } else {
                        Log.e("aaa", "");
                        querySkuAndLaunch(sku, offer);
                    }
                    break;
                case "download":
                    /**
                     * 下载文件
                     */
                    JSONObject object = new JSONObject(json);
                    // Both url and name are required keys; downloadFile also returns silently when
                    // either is empty.
                    String url = object.getString("url");
                    String fileName = object.getString("name");

                    Log.e("aaa", "" + json);

                    downloadFile(url, fileName);

                    break;
                case "downloadList":
                    /**
                     * 下载文件列表
                     */
                    JSONArray jsonArray = new JSONArray(json);

                    ArrayList< DownloadItem > downloadItemList = new ArrayList<>();
                    /**
                     * 遍历数组
                     */
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jobject = jsonArray.getJSONObject(i);
                        Log.e("aaa", "" + jobject.toString());
                        DownloadItem downloadItem = new DownloadItem(jobject.getString("url"), jobject.getString("name"));
                        downloadItemList.add(downloadItem);

                    }
                    downloadFiles(downloadItemList);
                    break;
                case "upload":

                    jsonObject = new JSONObject(json);
                    // On API 33 and later, both media permissions are required. Request codes 123,
                    // 124 and 125 cover both missing, images missing and videos missing. Older
                    // versions check storage write permission under code 125.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        boolean pic = EasyPermissions.hasPermissions(BrowserFragment2.this.getContext(), android.Manifest.permission.READ_MEDIA_IMAGES);
                        boolean video = EasyPermissions.hasPermissions(BrowserFragment2.this.getContext(), android.Manifest.permission.READ_MEDIA_VIDEO);
                        if (!pic && !video) {
                            String[] perms = {android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO};
                            EasyPermissions.requestPermissions(BrowserFragment2.this, "Allow Home Vista to access photos and videos on this device?",
                                    123, perms);
                            // The action is dropped after requesting permission;
                            // onPermissionsGranted only logs, so the page has to send the request
                            // again.
                            return;
                        }
                        if (!pic) {
                            EasyPermissions.requestPermissions(BrowserFragment2.this, "Allow Home Vista to access photos on this device?",
                                    124, android.Manifest.permission.READ_MEDIA_IMAGES);
                            return;
                        }
                        if (!video) {
                            EasyPermissions.requestPermissions(BrowserFragment2.this, "Allow Home Vista to access videos on this device?",
                                    125, android.Manifest.permission.READ_MEDIA_VIDEO);
                            return;
                        }
                    } else {
                        boolean pic = EasyPermissions.hasPermissions(BrowserFragment2.this.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (!pic) {

                            EasyPermissions.requestPermissions(BrowserFragment2.this, "Allow Home Vista to access photos on this device?",
                                    125, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            return;
                        }
                    }


                    // The folder id is kept for the upload callback that onResume replays once
                    // AlbumActivity returns.
                    String folderId = jsonObject.getString("folder_id");

                    uploadCallback = callback;
                    uploadFolderId = folderId;

                    Intent albumIntent = new Intent(BrowserFragment2.this.getContext(), AlbumActivity.class);
                    albumIntent.putExtra("folder_id", folderId);
                    BrowserFragment2.this.startActivity(albumIntent);

                    Log.e("aaa", "" + action + "  " + json + "   " + folderId);
                    break;
                case "systemConfig":

                    jsonObject = new JSONObject(json);
                    // Copies the three page settings into TransferState: auto_save to uploading,
                    // back_up to paused, only_wifi to cancelled. This happens before the
                    // permission gate, so the settings stick even when the upload does not start.
                    TransferState.uploading = jsonObject.getBoolean("auto_save");
                    TransferState.paused = jsonObject.getBoolean("back_up");
                    TransferState.cancelled = jsonObject.getBoolean("only_wifi");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        boolean pic = EasyPermissions.hasPermissions(BrowserFragment2.this.getContext(), android.Manifest.permission.READ_MEDIA_IMAGES);
                        boolean video = EasyPermissions.hasPermissions(BrowserFragment2.this.getContext(), android.Manifest.permission.READ_MEDIA_VIDEO);
                        if (!pic && !video) {
                            String[] perms = {android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO};
                            EasyPermissions.requestPermissions(BrowserFragment2.this, "Allow Home Vista to access photos and videos on this device?",
                                    123, perms);
                            return;
                        }
                        if (!pic) {
                            EasyPermissions.requestPermissions(BrowserFragment2.this, "Allow Home Vista to access photos on this device?",
                                    124, android.Manifest.permission.READ_MEDIA_IMAGES);
                            return;
                        }
                        if (!video) {
                            EasyPermissions.requestPermissions(BrowserFragment2.this, "Allow Home Vista to access videos on this device?",
                                    125, android.Manifest.permission.READ_MEDIA_VIDEO);
                            return;
                        }
                    } else {
                        boolean pic = EasyPermissions.hasPermissions(BrowserFragment2.this.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (!pic) {

                            EasyPermissions.requestPermissions(BrowserFragment2.this, "Allow Home Vista to access photos on this device?",
                                    125, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            return;
                        }
                    }

                    Log.e("aaa", "" + TransferState.paused);
                    // Uploading starts only after the permission gate passes, using the back_up
                    // value.
                    UploadController.getInstance().startUpload(TransferState.paused);

                    break;
                case "getToken":
                    Log.e("aaa", "请求token============================================== 000");
                    // Runs on the UI thread, where the WebView has to be called. The page receives
                    // the current token at once. An auto-login starts only when 10 minutes have
                    // passed since the last one, e.g. requests at 0 and 11 minutes refresh but one
                    // at 5 minutes does not.
                    BrowserFragment2.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The token is wrapped in single quotes so it reaches the page
                            // function as a string.
                            String callStr = "" + callback + "('" + LoginManager.getToken() + "')";
                            Log.e("aaa", "更新token   " + callback);
                            BrowserFragment2.this.webView.loadUrl(callStr);

                            long t = System.currentTimeMillis();
                            int dt = 10 * 60 * 1000;
                            if (t - lastTokenRequestTime < dt) {
                                Log.e("aaa", "请求token============================================== 001");
                                return;
                            }
                            lastTokenRequestTime = t;

                            Log.e("aaa", "请求token============================================== 002");
                            // After the login finishes, the page gets the new token and event 419
                            // is posted with the home URL.
                            LoginManager.autoLogin((code, response) -> {
                                BrowserFragment2.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String callStr = "" + callback + "('" + LoginManager.getToken() + "')";
                                        BrowserFragment2.this.webView.loadUrl(callStr);
                                    }
                                });
                                PermissionResultPoster.postResult(new EventMessage(419, BrowserFragment2.this.homeUrl));
                            });
                        }
                    });
                    break;
                case "share":
                    // syncing is cleared when a share starts, set by the dialog's cancel button,
                    // and cleared again once downloads finish.
                    TransferState.syncing = false;

                    JSONArray shareArray = new JSONArray(json);
                    /**
                     * 遍历数组
                     */
                    Log.e("aaa", "share   " + json);

                    ArrayList< ShareManager.ShareInfo > shareInfos = new ArrayList<>();

                    for (int i = 0; i < shareArray.length(); i++) {
                        JSONObject jobject = shareArray.getJSONObject(i);
                        Log.e("aaa", "" + jobject.toString());
                        // Each element needs url, name and a numeric size; the list goes to
                        // ShareManager, which calls back with the downloaded files.
                        ShareManager.ShareInfo shareInfo = new ShareManager.ShareInfo(jobject.getString("url"),
                                jobject.getString("name"), jobject.getLong("size"));
                        shareInfos.add(shareInfo);
                        Log.e("aaa", "" + shareInfo.toString());
                    }
                    if (shareDialog == null) {
                        shareDialog = new ShareLoadingDialog(BrowserFragment2.this.getContext(),
                                new ShareLoadingDialog.CancelCallback() {
                                    @Override
                                    public void onCancel() {
                                        TransferState.syncing = true;
                                    }
                                });
                    }
                    shareDialog.show();
                    ShareManager.withQueue(shareInfos)
                            .shareAll(
                                    shareInfos,
                                    downloadFiles -> {
                                        // The dialog is closed and released before anything else,
                                        // including when no files were downloaded.
                                        if (shareDialog != null) {
                                            shareDialog.dismiss();
                                            shareDialog = null;
                                        }
                                        if (downloadFiles.isEmpty()) {
                                            return;
                                        }
                                        ArrayList< Uri > downloadFilesUriList = new ArrayList<>();
                                        boolean allImage = true;
                                        for (File file : downloadFiles) {
                                            boolean isImage = MediaUtils.isImageFile(file.getName());
                                            downloadFilesUriList.add(findMediaStoreUri(BrowserFragment2.this.getContext(), isImage, file.getAbsolutePath()));
                                            if (!isImage) {
                                                allImage = false;
                                            }
                                        }

                                        TransferState.syncing = false;
                                        // If every file is an image, all MediaStore URIs go out in
                                        // one multi-share. Otherwise only the first file is
                                        // shared, so [a.jpg, b.mp4] shares just a.jpg as an image.
                                        if (allImage) {
                                            Intent share = new Intent();
                                            share.setAction(Intent.ACTION_SEND_MULTIPLE);//action
                                            share.putParcelableArrayListExtra(
                                                    Intent.EXTRA_STREAM, downloadFilesUriList);//data
                                            share.setType("image/*");//type
                                            BrowserFragment2.this.startActivity(Intent.createChooser(share, "Share"));
                                        } else {
                                            File file = downloadFiles.get(0);
                                            boolean isImage = MediaUtils.isImageFile(file.getName());
                                            Uri uri = findMediaStoreUri(BrowserFragment2.this.getContext(), isImage, file.getAbsolutePath());
                                            if (uri == null) {
                                                // A file not found in MediaStore is shared through
                                                // FileProvider; this authority must match the
                                                // provider declared by the app.
                                                uri = FileProvider.getUriForFile(BrowserFragment2.this.getContext(), "com.cydedex.provider", file);
                                            }
                                            shareFile(isImage, uri);
                                        }
                                    });
                    break;

                default:
                    break;
                }
            } catch (Exception e) {
                Log.e("aaa", "webAction:  " + e.toString());
            }

        }
    }

    /**
     * Shows a tip dialog with the number of files, then hands the whole list to ShareFileManager.
     */
    public void downloadFiles(ArrayList< DownloadItem > downloadItemList) {
        DownloadTipDialog dialog = new DownloadTipDialog(getContext(), downloadItemList.size());
        dialog.show();
        ShareFileManager.getInstance().downloadFiles(downloadItemList);
    }

    /**
     * One url/name pair parsed from a "downloadList" request.
     */
    public class DownloadItem {
        public String url;
        public String name;

        public DownloadItem(String url, String name) {
            this.url = url;
            this.name = name;
        }
    }

    /**
     * 下载单个文件
     */
    public void downloadFile(String url, String name) {
        // An empty url or name returns before any dialog is shown or download started.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (TextUtils.isEmpty(name)) {
            return;
        }
        DownloadTipDialog dialog = new DownloadTipDialog(getContext(), 1);
        dialog.show();
        Log.e("aaa", "");
        ShareFileManager.getInstance().downloadByUrl(url, name);
    }

    /**
     * A null URI is ignored. The MIME type is image or video depending on the flag, and read
     * permission on the URI is granted to the receiving app.
     */
    public void shareFile(boolean isImage, Uri uri) {
        if (uri == null) {
            return;
        }
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);//action
        share_intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (isImage) {
            share_intent.setType("image/*");//type
        } else {
            share_intent.setType("video/*");//type
        }
        share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share_intent, "Share!"));
    }

    /**
     * Granted and denied results are only logged; no action waiting on the permission is retried.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List< String > perms) {
        for (String str : perms) Log.e("aaa", "" + str);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List< String > perms) {
        for (String str : perms) Log.e("aaa", "" + str);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        int length = permissions.length;
        for (int i = 0; i < length; i++) {
            String permission = permissions[i];
            Log.e("aaa", "权限的结果  onRequestPermissionsResult" + permission);
        }

        // Passes the raw result to EasyPermissions, which calls the granted or denied callback
        // above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    /**
     * Binds the stored order and token on the server. A negative status means pending: the first
     * one starts 10-second polling. After the seventh pending response, about 60 seconds in,
     * polling stops and failure code 100 is reported. Status 1 stops polling and answers the page
     * with true.
     */
    private void verifyPurchaseWithServer() {
        DeviceOrderApi.bindOrder(orderId, 4, token, new DeviceOrderApi.OrderStatusCallback() {
            @Override
            public void onOrderStatus(int result, int orderStatus, String orderId) {
                if (ResponseUtils.isSuccess(result)) {
                    if (orderStatus < 0) {
                        if (searchCount == 0) {
                            startPollTimer(true);
                        }
                        searchCount++;
                        Log.e(logTag, "---searchCount" + ":" + searchCount);
                        // The counter is reset only when giving up, so a later order starts
                        // polling only if this one ended that way.
                        if (searchCount > 6) {
                            if (pollTimer != null)
                                pollTimer.cancel();
                            Log.e(logTag, "---google pay retry fail" + " :" + searchCount);
                            searchCount = 0;
                            reportPayFailure(100);
                        }
                    } else if (orderStatus == 1) {
                        if (pollTimer != null)
                            pollTimer.cancel();

                        String callStr = "" + jsCallback + "(true)";
                        Log.e("aaa", "" + callStr);
                        try {
                            // The server callback may arrive when the WebView is gone, so the page
                            // call is wrapped to keep an exception from escaping.
                            webView.loadUrl(callStr);
                        } catch (Exception e) {
                            Log.e("aaa", "" + e.toString());

                        }
                        Log.e(logTag, "---google pay success !");
                    }
                }
            }
        });
    }


    /**
     * Same polling rules as verifyPurchaseWithServer, but it only queries the order, and any
     * non-negative status counts as success and answers the page with true.
     */
    private void checkPurchaseStatus() {
        DeviceOrderApi.queryOrder(orderId, new DeviceOrderApi.OrderStatusCallback() {
            @Override
            public void onOrderStatus(int result, int orderStatus, String orderId) {
                Log.e(logTag, "onResult " + " result:" + result + "  status:" + orderStatus + "  orderid:" + orderId);
                if (ResponseUtils.isSuccess(result)) {
                    if (orderStatus < 0) {
                        if (searchCount == 0) {
                            startPollTimer(false);
                        }
                        searchCount++;
                        Log.e(logTag, "---searchCount" + ":" + searchCount);
                        if (searchCount > 6) {
                            if (pollTimer != null)
                                pollTimer.cancel();
                            Log.e(logTag, "---google pay retry fail" + " :" + searchCount);
                            searchCount = 0;
                            reportPayFailure(100);//report the unknown failed
                        }
                    } else {
                        if (pollTimer != null)
                            pollTimer.cancel();

                        String callStr = "" + jsCallback + "(true)";
                        Log.e("aaa", "" + callStr);
                        try {
                            webView.loadUrl(callStr);
                        } catch (Exception e) {
                            Log.e(logTag, "exception  " + e.toString());
                        }
                        Log.e(logTag, "---google pay success !");
                    }
                }
            }
        });
    }

    /**
     * Reports the failure code for the stored order. The page gets false only after the server
     * accepts the report; if the report fails, it is only logged.
     */
    private void reportPayFailure(int result) {
        DeviceOrderApi.cancelOrder(orderId, result, new DeviceOrderApi.OrderResultCallback() {
            @Override
            public void onOrderResult(int result, String orderId) {
                if (ResponseUtils.isSuccess(result)) {
                    Log.e(logTag, "");
                    String callStr = "" + jsCallback + "(false)";
                    Log.e("aaa", "" + callStr);
                    webView.loadUrl(callStr);  //  pay failuer
                } else {
                    Log.e(logTag, "sendPayFail2Server fail");
                }
            }
        });
    }


    /**
     * Loads the home page once it has been built; an empty homeUrl leaves the WebView blank.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        if (!TextUtils.isEmpty(homeUrl)) {
            loadPage(homeUrl);
        }

    }

    @Override
    protected void onEventReceived(EventMessage eventMessage) {
        super.onEventReceived(eventMessage);
        // 425 and 426 update the two halves of the upload count, 427 hides the label, and 428
        // reloads the home page with any exception ignored.
        switch (eventMessage.what) {
        case 425: {
            uploadDone = eventMessage.arg1;
            uploadTotal = eventMessage.arg2;
            int p = uploadDone + uploadOffsetDone;
            int t = uploadTotal + uploadOffsetTotal;
            Log.e("aaa", "----eventMsg.obj----" + eventMessage.arg1 + "   " + eventMessage.arg2);

            // While the summed done count is below the summed total, the label shows it, e.g. 3/10
            // and 2/5 give "5/15 uploading". At 15/15 the label is hidden.
            if (p < t) {
                uploadStatusText.setVisibility(View.VISIBLE);
                uploadStatusText.setText(p + "/" + t + " uploading");
            } else {
                uploadStatusText.setText("Upload success");
                uploadStatusText.setVisibility(View.GONE);
            }
        }
        break;
        case 426: {
            uploadOffsetDone = eventMessage.arg1;
            uploadOffsetTotal = eventMessage.arg2;
            int p = uploadDone + uploadOffsetDone;
            int t = uploadTotal + uploadOffsetTotal;
            Log.e("aaa", "----eventMsg.obj----" + eventMessage.arg1 + "   " + eventMessage.arg2);

            // Same rule as event 425, applied after the offset counts change.
            if (p < t) {
                uploadStatusText.setVisibility(View.VISIBLE);
                uploadStatusText.setText(p + "/" + t + " uploading");
            } else {
                uploadStatusText.setText("Upload success");
                uploadStatusText.setVisibility(View.GONE);
            }
        }
        break;
        case 427: {
            uploadStatusText.setVisibility(View.GONE);
        }
        break;

        case 428:
            try {
                // Reloading the home page also clears the history stack through loadPage.
                loadPage(homeUrl);
            } catch (Exception e) {

            }
            break;
        default:
            break;
        }
    }

}
