/*
 * Shows web pages for subscriptions and account tasks in a WebView and connects those pages to
 * Google Play Billing. onCreate reads the start URL and a business type from the arguments.
 * initViews sets up the WebView with PageChromeClient, PageWebViewClient and a PaymentJsBridge
 * exposed as "NativeAPI", and initData then loads the URL. A subscription page start connects the
 * BillingClient, and the page's do_payment call runs held-purchase and product queries before a
 * billing flow is launched. Results go through handlePurchaseResult to acknowledgement and
 * Timer-driven server order checks, and outcomes return to the page by calling the JS function
 * named in callbackName.
 */
package com.cydedex.ui.smartz.subscribe;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import androidx.fragment.app.Fragment;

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
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ResponseUtils;
import com.cydedex.immersionbar.ImmersionBar;
import com.cydedex.immersionbar.OnKeyboardChangeListener;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.actionsheet.ActionListSheet;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.fragment.BrowserLauncher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * web browser
 */
public class GooglePayWebFragment extends BaseFragment2{
    /**
     * Log tag passed to Logger for the WebView lifecycle and navigation messages below.
     */
    private final String webViewTag ="Webview";
    /**
     * Set from getActivity() in initBillingClient; it is the Activity the BillingClient is built
     * with and the one launchBillingFlow passes when launching the purchase screen.
     */
    private Activity activity;
    /**
     * Timer created by startPolling for repeated server order checks. It is cancelled when a new
     * query starts, when a check succeeds, after too many retries and in onDestroy.
     */
    private Timer pollTimer;

    /** web browser */
    private WebView webView ;
    /** loading progress bar */
    private ProgressBar progressBar;
    /** header line view */
    private View headLine;
    /** error node */
    private LinearLayout errorView;
    /** toolbar title */
    private TextView titleView;
    /** Google Play billing client */
    private BillingClient billingClient;
    /** current order id */
    private volatile String orderId;
    /** JS callback function name of the page */
    private String callbackName;
    /** loading progress */
    private int progress = 0;
    /** animator object*/
    private ValueAnimator progressAnimator;
    /** historical records*/
    private final Stack<HistoryEntry> historyStack = new Stack<HistoryEntry>();
    /** url text shown while loading */
    private TextView urlTextView = null;
    /** browser path */
    private String url = null;
    /** refresh data*/
    private boolean needsReload = false;

    //Update token
    private volatile String token;
    /**
     * Read from the "business_type" argument in onCreate, default 0. It picks titles, toolbar
     * visibility, menu items, navigation-click behavior and which URLs the WebView keeps loading
     * itself.
     */
    private int businessType = 0;
    /**
     * Reset to true in onPageStarted and set to false by the error callbacks; onPageFinished then
     * chooses between the page and errorView by this flag.
     */
    private boolean loadSuccess = true;
    String accountId = "";
    String profileId = "";
    private final int  upgradeMode=1;
    private final int  downgradeMode =2;
    private ValueCallback <Uri> filePathCallback;
    /**
     * Holds the WebView's pending file-chooser callback between onShowFileChooser and
     * onActivityResult with request code 2; it is set back to null once answered so it is used
     * only once.
     */
    private ValueCallback <Uri[]> fileChooserCallback;
    /**
     * Substrings matched with contains() in shouldOverrideUrlLoading; a URL containing any of them
     * is handed to an outside ACTION_VIEW activity instead of loading in this WebView.
     */
    private static final String[] allowedUrls = new String[]{"user.cloudcam.example/user/login", "www.vendorstore.example/zplayer"};
    /** JS function name, optionally dotted (e.g. obj.fn) */
    private static final Pattern JS_FUNCTION_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    /**
     * Returns the name unchanged only when it is a dotted JS identifier, otherwise null. For
     * example "app.onPaid" passes, while "alert(1)" fails on the parentheses and gives null. The
     * callback name is pasted into "javascript:" URLs, so only bare names are kept.
     */
    private static String toJsFunctionName(String name) {
        return name != null && JS_FUNCTION_NAME.matcher(name).matches() ? name : null;
    }
    /** Menu Click */
    private ActionListSheet.ActionSheetListener actionSheetListener = new ActionListSheet.ActionSheetListener() {
        // Positions follow the order of the sheet titles built for menu item 3 in
        // onOptionsItemSelected: 0 is refresh and 1 is open in the system browser.
        @Override
        public void onOtherButtonClick(int position) {
            if (position == 0) {
                webView.reload();
            } else if (position == 1) {
                openInSystemBrowser(webView.getUrl());
            }
        }
        @Override
        public void onDismiss(boolean it) { }
    };

    private boolean pending = false;
    /**
     * Written by the BillingClientStateListener in initBillingClient. initBillingClient returns
     * early when it is true, and both do_payment forms refuse to start a purchase while it is
     * false.
     */
    public boolean billingReady =false;

    /**
     * Shared by verifyOrder and confirmPayment. A value of 0 means the next pending result starts
     * the poll timer, and the count goes back to 0 once it passes 6.
     */
    private int retryCount = 0;
    /**
     * Rebuilt by queryHeldPurchases on each OK response with the purchased subscriptions that
     * contain the old product id. launchBillingFlow uses its first entry as the subscription to
     * replace on an upgrade or downgrade.
     */
    private List<Purchase> heldPurchases = new LinkedList<>();

    /**
     * Shows the page's alert, confirm and prompt as native dialogs and handles progress-based
     * visibility, title updates and image picking for file inputs.
     */
    class PageChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true tells the WebView the app handles the alert. The page's script stays
            // blocked until result.confirm() runs in the button listener, and literal backslash-n
            // sequences in the message become real line breaks.
            DialogHelper.createTextDialogWithListener(getActivity(), message.replace("\\n", "\n"), R.string.ok, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            DialogHelper.createMessageDialog(hostActivity, message.replace("\\n", "\n"), R.string.no, R.string.yes, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button answers the page's confirm() with false through
                    // cancel(); any other button answers true.
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        result.cancel();
                    } else {
                        result.confirm();
                    }
                }
            });
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            // The EditText is created here so the click listener can read what was typed. The
            // positive button returns that text to prompt(), and any other button or a dismissal
            // returns a cancel.
            final EditText input = new EditText(hostActivity);
            DialogHelper.createEditTextDialog(hostActivity, input, message,
                    defaultValue, R.string.ok, R.string.cancel, true,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                result.confirm(input.getText().toString());
                            } else {
                                result.cancel();
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    });
            return true;
        }

        @Override
        public boolean onJsTimeout() {
            // Shows the WebView when a script runs too long. Returning false leaves the timeout
            // handling to the WebView's default behavior.
            setWebVisible(true);
            return false;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The page is shown once loading reaches 75 percent, before onPageFinished, after
            // onPageStarted hid it.
            if (75 <= newProgress) {
                setWebVisible(true);
            }

            super.onProgressChanged(view, newProgress);
        }

        /**
         * Get titles from content
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Logger.logInfoWithTag(webViewTag, "onReceivedTitle:" + title);
            if (!TextUtils.isEmpty(title)) {
                // Below API 23 the title is the only error signal used here, because
                // onReceivedHttpError exists only from API 23. A title containing "404", "500" or
                // "Error" switches to errorView.
                if(  android.os.Build.VERSION.SDK_INT<23) {
                    if (title.contains("404") || title.contains("500") || title.contains("Error")) {
                        errorView.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                        loadSuccess = false;
                    }
                }
                // Brand builds keep the title set in initViews. Any exception thrown while setting
                // the title is ignored.
                try {
                    if (!AppConfig.isBrandThrowBuild()) {
                        setTitleText(title);
                    }
                }catch (Exception e){}
            }
        }

        /**
         * 5.0 html <input type="file" Open file selection
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

            // Before a new pick starts, any earlier pending callback is answered with null so the
            // WebView is not left waiting on it.
            if (GooglePayWebFragment.this.fileChooserCallback != null) {
                GooglePayWebFragment.this.fileChooserCallback.onReceiveValue(null);
                GooglePayWebFragment.this.fileChooserCallback = null;
            }

            GooglePayWebFragment.this.fileChooserCallback = filePathCallback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            try {
                // Request code 2 matches the fileChooserCallback branch in onActivityResult.
                startActivityForResult(intent, 2);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
                fileChooserCallback = null;
                AppUtils.showShortToast("Cannot Open File Chooser");
                // When no activity can pick content, the stored callback is dropped and false is
                // returned, telling the WebView the chooser did not open.
                return false;
            }

            return true;
        }
    }

    /**
     * Handles page start, finish and errors, SSL failures, history changes and URL routing for the
     * WebView.
     */
    class PageWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(final WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            Logger.logInfoWithTag(webViewTag, "onPageStarted url="+url);
            // A page whose URL contains one of these subscription markers connects billing.
            // initBillingClient returns at once if it is already ready, so repeated page starts do
            // not reconnect.
            if(url.contains("androidsubscribe") ||url.contains("subscribe-plan-android") ||url.contains("subscribe-plan-maxc-android")) {
                initBillingClient();
            }
            // Each load starts as a success, hides the page until it shows enough progress and
            // clears any earlier error view.
            loadSuccess = true;
            setWebVisible(false);
            errorView.setVisibility(View.GONE);
            // Max 1000 lets animateProgress run to 800 while loading and showProgressAnimation
            // finish at 1000.
            progressBar.setMax(1000);
            animateProgress(progressBar);
            if (null != urlTextView) {
                urlTextView.setText(url);
                urlTextView.setVisibility(View.VISIBLE);
            }

            // For business type 10 the title follows the page, so billing history and payment
            // management each get their own string.
            if(businessType ==10){
                if(url.contains("billinghistory")){
                    setTitleRes(R.string.txt_pay_mana_his);
                }else if(url.contains("paymentmanagement")){
                    setTitleRes(R.string.txt_pay_mana);
                }
            }
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.logInfoWithTag(webViewTag, "onReceivedError =errorCode:" + errorCode);
            // On API 23 and above the request-based overload below handles errors, so this older
            // callback only acts on earlier releases.
            if(  android.os.Build.VERSION.SDK_INT>=23) {
                return;
            }
            errorView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            loadSuccess = false;
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures replace the page with errorView; failures of images or
            // scripts are ignored.
            if(request.isForMainFrame()) {
                Logger.logInfoWithTag(webViewTag, "onReceivedError =M:");
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadSuccess = false;
            }
        }
        @Override
        @TargetApi(23)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Logger.logInfoWithTag(webViewTag, "onReceivedHttpError url = " + request.getUrl());
            // Compares the request with the fragment's start URL field, not the current page, so
            // HTTP errors on other requests and later pages are ignored.
            if (!request.getUrl().toString().equals(url)) {
                return;
            }
            int code = errorResponse.getStatusCode();
            Logger.logInfoWithTag(webViewTag, "onReceivedHttpError code = " + code);
            // Only status 404 or 500 switches to errorView; other HTTP errors leave the page
            // shown.
            if (404 == code || 500 == code) {
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadSuccess = false;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error cancels the request, so a page with a certificate problem does not
            // load.
            handler.cancel();
        }

        @Override
        public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
            super.doUpdateVisitedHistory(webView, url, isReload);
            // Invalidating the menu makes onPrepareOptionsMenu recompute the back and forward
            // items from the new history.
            getActivity().invalidateOptionsMenu();
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.logInfoWithTag(webViewTag, "onPageFinished =isLoadSuccess:" + loadSuccess);

            // On success the progress bar finishes, the page is shown, the URL label is hidden and
            // the page is recorded in historyStack; otherwise errorView replaces it.
            if (loadSuccess) {
                getActivity().invalidateOptionsMenu();

                Logger.logInfoCaller();
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }

                // Animates from the current progress value to the 1000 maximum and hides the bar
                // when done.
                showProgressAnimation();
                setWebVisible(true);
                if (null != urlTextView) {
                    urlTextView.setVisibility(View.GONE);
                }

                String title = view.getTitle();
                // Titles over 20 characters are cut to 18 plus "...". For example, a 25-character
                // title becomes 21 characters.
                if (title != null && title.length() > 20) {
                    title = title.substring(0, 18) + "...";
                }

                HistoryEntry entry = new HistoryEntry(url, title);
                // HistoryEntry.equals compares URLs only, so revisiting the same URL with a
                // different title does not push a second entry.
                if (url != null && !historyStack.contains(entry)) {
                    historyStack.push(entry);
                }
            } else {
                webView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
            // Business type 7 hides the toolbar and shows headLine on the bundle's root routes
            // (subscribe, manage, explore and the bare "#/"), and does the reverse on any other
            // route. The check reads webView.getUrl(), which includes the hash route.
            if(businessType == 7){
                if(webView.getUrl().equals(ApiUrls.getBundleUrl()+"#/subscribe") || webView.getUrl().equals(ApiUrls.getBundleUrl()+"#/manage") || webView.getUrl().equals(ApiUrls.getBundleUrl()+"#/explore") || webView.getUrl().equals(ApiUrls.getBundleUrl()+"#/")) {
                      getToolbar().setVisibility(View.GONE);
                      headLine.setVisibility(View.VISIBLE);
                }else{
                      getToolbar().setVisibility(View.VISIBLE);
                      headLine.setVisibility(View.GONE);
                }

            }

        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String loadedUrl) {
            Logger.logInfoWithTag(webViewTag, "shouldOverrideUrlLoading url:" +loadedUrl );

            // Returning true stops the WebView from loading the URL itself; false lets it load in
            // place.
            boolean shouldOpenNewWindow = false;
            // tel: links open the dialer through the host activity and are never loaded in the
            // page.
            if (loadedUrl != null && loadedUrl.startsWith("tel:")) {
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(loadedUrl));
                hostActivity.startActivity(dialIntent);
                shouldOpenNewWindow = true;
            } else {
                // A URL containing any allowedUrls entry opens in an outside activity, and the
                // method returns at once without the business-type checks.
                for (String allowedUrl : allowedUrls) {
                    if (loadedUrl != null && loadedUrl.contains(allowedUrl)) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(loadedUrl));
                        startActivity(i);
                        return true;
                    }
                }
                // For business type 5 only these exact URLs stay in the WebView. Any other URL,
                // even with a different query, is opened by BrowserLauncher instead.
                if (businessType == 5) {
                    if (!loadedUrl.equals(ApiUrls.getCloudUrl())
                            && !loadedUrl.equals(ApiUrls.getDiscoveryUrl())
                            && !loadedUrl.equals(AppConfig.storeUrl)
                            && !loadedUrl.equals("https://www.vendorstore.example/store")
                            && !loadedUrl.equals(ApiUrls.getPropagandaUrl())
                            && !loadedUrl.equals(ApiUrls.getDealsUrl())) {
                        // open other pages in the browser
                        BrowserLauncher.openWebUrl(hostActivity, loadedUrl);
                        shouldOpenNewWindow = true;
                    }
                }
            }

            return shouldOpenNewWindow;
        }
    }

    /**
     * One page visit on historyStack. The title is used to restore the toolbar title when going
     * back.
     */
    class HistoryEntry {
        public String url;
        public String title;
        public HistoryEntry(String url, String title) {
            this.url = url;
            this.title = title;
        }

        /**
         * Equality uses only the URL, and an entry also equals a String holding its URL, so
         * historyStack.contains works with either form.
         */
        @Override
        public boolean equals(Object o) {
            if (o ==this) {
                return true;
            } else if (o instanceof HistoryEntry) {
                HistoryEntry other = (HistoryEntry) o;
                // Calls url.equals, so the entry's url must not be null; onPageFinished only
                // pushes entries with a non-null URL.
                return url.equals(other.url);
            } else if (o instanceof String) {
                String other = (String) o;
                return other.equals(url);
            }

            return false;
        }
    }

    public class PaymentJsBridge extends JsBridge {

        public PaymentJsBridge(Context context, WebView webView, String domain, Object function) {
            super(context, webView, domain, function);
        }

        @JavascriptInterface
        public void callPhone(String phoneNo){
            // Delegates to callPhone3, which moves the work onto the UI thread.
            callPhone3(phoneNo);
        }
        @Override
        @JavascriptInterface
        public void close() {
            // Lets the page close itself through the fragment's closePage.
            GooglePayWebFragment.this.closePage();
        }
        /**
         * Starts a Google Play subscription purchase requested by the page.
         */
        @Override
        public void do_payment(String payType, final String orderId, final String prd_id, String account_id, final String profile_id, final int flag_upgrade_downgrade, final String token, final String old_prd_id, String callback) {
            Logger.logInfoWithTag("GooglePay", "*****subscribe begin*****");
            Logger.logInfoWithTag("GooglePay", "order id:"+orderId+ " prd_id:"+prd_id+ " account_id:"+account_id+ " profile_id:"+profile_id+ "is_up:"+flag_upgrade_downgrade+"  callback:"+callback);
            // A callback that fails the identifier check becomes null here.
            callbackName = toJsFunctionName(callback);
            GooglePayWebFragment.this.orderId = orderId;
            GooglePayWebFragment.this.token = token;
            // Billing connects asynchronously after a subscription page starts, so a call made too
            // early gets only the toast.
            if(billingReady) {
                queryHeldPurchases(orderId,prd_id,account_id,profile_id,flag_upgrade_downgrade,token,old_prd_id);
            }else{
                Toast.makeText(hostActivity, "bBillingClient not Ready", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void do_payment(String sparamsString) {
            Log.e("aaa", "*****subscribe do_payment*****2");
            if(billingReady) {
                try {
                    JSONObject res = new JSONObject(sparamsString);
                    String orderId = "";
                    // Order id, account id, profile id and token are copied into fields.
                    // verifyOrder, confirmPayment and reportPayFailure read the order id and
                    // token, and launchOfferFlow reads the account and profile ids.
                    if(res.has("order_id")) {
                        orderId = res.getString("order_id");
                        GooglePayWebFragment.this.orderId = orderId;
                    }
                    String  prd_id="" ;
                    if(res.has("prd_id")) {
                         prd_id = res.getString("prd_id");
                    }
                    String  account_id="" ;
                    if(res.has("account_id")) {
                        account_id = res.getString("account_id");
                        GooglePayWebFragment.this.accountId = account_id;
                    }
                    String  profile_id="" ;
                    if(res.has("profile_id")) {
                        profile_id = res.getString("profile_id");
                        GooglePayWebFragment.this.profileId = profile_id;
                    }
                    int  is_up= 0;
                    if(res.has("is_up")) {
                         is_up = res.getInt("is_up");
                    }
                    String  token="" ;
                    if(res.has("token")) {
                         token = res.getString("token");
                        GooglePayWebFragment.this.token = token;
                    }
                    String  old_prd_id="" ;
                    // The "sku_id" key holds the currently held product, which queryHeldPurchases
                    // matches purchases against for upgrades and downgrades.
                    if(res.has("sku_id")) {
                        old_prd_id = res.getString("sku_id");
                    }
                    String offer = "";
                    if (res.has("offer")) {
                        offer = res.getString("offer");
                    }

                    if (res.has("callback")) {
                        callbackName = toJsFunctionName(res.getString("callback"));
                    }
                    // A non-empty "offer" picks the ProductDetails offer flow by tag. For example
                    // {"prd_id":"p","offer":"trial"} calls querySubscriptionOffer("p","trial"),
                    // and the is_up and sku_id values are not used on that path.
                    if (TextUtils.isEmpty(offer)) {
                        queryHeldPurchases(orderId, prd_id, account_id, profile_id, is_up, token, old_prd_id);
                    }else{
                        querySubscriptionOffer(prd_id, offer);
                    }
                } catch (Exception e) {
                }
            }else{
                Toast.makeText(hostActivity, "bBillingClient not Ready", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * process Purchase Updates
     * @param responseCode responseCode
     * @param purchases List<Purchase>
     */
    private synchronized void  handlePurchaseResult(BillingResult responseCode, List<Purchase> purchases) {
        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // An OK result with no purchase list falls back to the server order check by orderId
            // and token.
            if (purchases == null) {
                verifyOrder();
            }else {
                Logger.logInfoWithTag("GooglePay", "onPurchasesUpdated ok purchases size:" + purchases.size());
                // Each returned purchase is acknowledged if needed and then confirmed with the
                // server through confirmPayment.
                for (Purchase purchase : purchases) {
                    Logger.logInfoWithTag("GooglePay", "onPurchasesUpdated getOriginalJson:" + purchase.getOriginalJson());
                    acknowledgePurchase(purchase);
                }
            }
        } else if (responseCode.getResponseCode()== BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An already-owned result is reported to the server as a failure; reportPayFailure
            // calls the page with false if the server accepts it.
            Logger.logInfoWithTag("GooglePay", "onPurchasesUpdated ITEM_ALREADY_OWNED");
            reportPayFailure(responseCode.getResponseCode());
        }else if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancel first calls the page with 2 and then reports the failure, so the page may
            // also get false afterwards.
            Logger.logInfoWithTag("GooglePay", "onPurchasesUpdated USER_CANCELED:" );
            String javascriptCom = "javascript:" + this.callbackName + "(2)";
            webView.loadUrl(javascriptCom);
            reportPayFailure(responseCode.getResponseCode());
        }else{
            // Any other response code is shown in a toast, reported to the server, and passed to
            // the page as 1.
            AppUtils.showCenteredToast("errors in purchase:"+responseCode.getResponseCode());
            reportPayFailure(responseCode.getResponseCode());
            String javascriptCom = "javascript:" + this.callbackName + "(1)";
            webView.loadUrl(javascriptCom);
        }
    }


    /**
     * Cancels any running order poll, then asks Play for the subscription's ProductDetails. The
     * first returned product is passed to findOfferIndex with the offer tag, and the resulting
     * index goes to launchOfferFlow on the current activity.
     */
    private void querySubscriptionOffer(String productId, final String tag){
        Timer timer = this.pollTimer;
        if (timer != null) {
            timer.cancel();
        }
        // A single-product query, so the answer is read from index 0 of the returned list.
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(
                        ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productId)
                                        .setProductType(BillingClient.SkuType.SUBS)
                                        .build()))
                .build();
        billingClient
                .queryProductDetailsAsync(
                        params,
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                                // The response code is not checked before the first element is
                                // read.
                                ProductDetails productDetails = productDetailsList.get(0);
                                int selectedIndex = findOfferIndex(productDetails, tag);
                                Activity activity = getActivity();
                                launchOfferFlow(activity, productDetails, selectedIndex);
                            }
                        });
    }

    /**
     * Cancels the running order poll, then lists the user's owned subscriptions to find the one
     * being replaced. The callback always continues to querySkuDetailsAndSubscribe, whatever the
     * response code.
     */
    private void queryHeldPurchases(String orderId,String prd_id,String account_id,String profile_id,int flag_upgrade_downgrade,String token,String old_prd_id) {
        Timer timer = this.pollTimer;
        if (timer != null) {
            timer.cancel();
        }
        Logger.logInfoWithTag("GooglePay", "begin  queryPurchasesAsync:");
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result,
                                             List<Purchase> purchasesList) {
                        // heldPurchases is rebuilt only on OK; on any other code it keeps whatever
                        // the previous query left in it.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Logger.logInfoWithTag("GooglePay", "queryPurchasesAsync Purchase size:" + purchasesList.size());
                            // The size test is always true, so every OK response clears the list
                            // before refilling it.
                            if (heldPurchases.size()>=0){
                                heldPurchases.clear();
                            }
                            for (Purchase purchase : purchasesList) {
                                Logger.logInfoWithTag("GooglePay", "purchase sku:" + purchase.getSkus() + " state:" + purchase.getPurchaseState() + "  isAutoRenewing:" + purchase.isAutoRenewing() + " oldSku:" + old_prd_id + " token:" + purchase.getPurchaseToken());
                                // A purchase can cover more than one product. It is kept when any
                                // of them equals old_prd_id and it is in the PURCHASED state, and
                                // it is added once for each matching product. With an empty
                                // old_prd_id nothing matches and the list stays empty.
                                for (String sku : purchase.getSkus()) { //有可能订阅两个sku. 这里筛选是否包含老用户的sku
                                    if (sku.equals(old_prd_id) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        heldPurchases.add(purchase);
                                    }
                                }

                            }
                        }
                        Logger.logInfoWithTag("GooglePay", "end  queryPurchasesAsync");
                        // Runs after both success and failure, so a failed query still goes on to
                        // the product lookup with an empty or earlier held list.
                        querySkuDetailsAndSubscribe(orderId,prd_id,account_id,profile_id,flag_upgrade_downgrade,token,old_prd_id);
                    }
                }
        );
    }

    /**
     * Schedules repeated server checks on a new Timer: the first runs 10 seconds after scheduling,
     * then one every 10 seconds. Each tick calls verifyOrder when isOrder is true, else
     * confirmPayment, and those callbacks count retries and cancel the timer. Ticks run on the
     * Timer's thread, not the UI thread.
     */
    private void startPolling(boolean isOrder){
        TimerTask  poll = new TimerTask() {
            @Override
            public void run() {
                if(isOrder){
                    verifyOrder();
                }else {
                    confirmPayment();
                }
            }
        };
        this.pollTimer = new Timer();
        // Trace: the first pending result makes retryCount 1 and schedules this timer. Ticks at 10
        // to 60 seconds raise it to 7, which passes the limit of 6, so the timer stops about a
        // minute after the first check.
        this.pollTimer.schedule(poll, 10000, 10000);
    }

    /**
     * Finishes the bar after a successful load: a linear 500 ms run from the current progress to
     * 1000. The bar is shown at the start and hidden at the end.
     */
    private void showProgressAnimation() {
        // Replaces the reference to the loading animator started by animateProgress; both write
        // the same progress field.
        progressAnimator = ValueAnimator.ofInt(progress, 1000);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.setDuration(500);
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
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        progressAnimator.start();
    }

    /** Plays the video a page asks for (JsBridge player "video") over the page. */
    public void showAlarmVideo(final Fragment player) {
        // The request may come from the JS bridge off the main thread, so the player fragment is
        // started on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startFragment(player);
            }
        });
    }

    /**
     * Only "load_title" and "load_url" are put in the arguments. onCreate reads "load_url" and
     * "business_type", so fragments made here get business type 0.
     */
    public static GooglePayWebFragment newInstance(String title, String url) {
        GooglePayWebFragment fragment = new GooglePayWebFragment();
        Bundle args = new Bundle();
        args.putString("load_title", title);
        args.putString("load_url", url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hands the URL to whatever activity handles ACTION_VIEW, used by the "open in browser" choice
     * of the action sheet.
     */
    private void openInSystemBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        startActivity(intent);
    }
    /**
     * When attached, posts event 308 and brings MainActivity forward with CLEAR_TOP, which removes
     * the activities stacked above it.
     */
    private void navigateToMain() {
        if (getActivity() != null) {
            PermissionResultPoster.postResult(new EventMessage(308));
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Runs even when getActivity() was null, so the host is finished on both paths.
        finishActivity();
    }


    /**
     * Only PURCHASED purchases go on; pending ones are logged and left alone. Google Play requires
     * new purchases to be acknowledged.
     */
    private void acknowledgePurchase(Purchase purchase) {
        Logger.logInfoWithTag("GooglePay","getPurchaseState:" + purchase.getPurchaseState());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Already acknowledged purchases skip the request. The acknowledge result is only
            // logged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Logger.logInfoWithTag("GooglePay","acknowledgePurchase responcode:" +billingResult.getResponseCode());
                    }
                });
            }
            // The server check starts at once, without waiting for the acknowledge response above.
            confirmPayment();
        }
    }
    /**
     * Start the connection, involving two listeners, after the connection is established
     */
    private void initBillingClient() {
        // The activity is stored before the readiness check so launchBillingFlow uses the current
        // host.
        activity =getActivity();
        // An already connected client is kept; the early return stops a second client and
        // connection from being made.
        if(billingReady) {
            Logger.logInfoWithTag("GooglePay", "---init--bBillingClientReady------" + billingReady);
            return;
        }

        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult,
                                           List<Purchase> purchases) {
                Logger.logInfoWithTag("GooglePay", "onPurchasesUpdated getDebugMessage:" +billingResult.getDebugMessage());
                Logger.logInfoWithTag("GooglePay", "onPurchasesUpdated code:" +billingResult.getResponseCode()+" mOrderId:"+orderId);
                handlePurchaseResult(billingResult,purchases);
                Logger.logInfoWithTag("GooglePay", "*****subscribe end*****");
            }
        };
        // Purchase results from any flow launched on this client arrive in
        // purchasesUpdatedListener. enablePendingPurchases lets the library return purchases that
        // are still pending.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // The connection is asynchronous, and billingReady changes only in these callbacks. After
        // a disconnect the flag is false, so the next subscription page start builds a new client.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResponseCode) {
                if (billingResponseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    Logger.logInfoWithTag("GooglePay", "BillingClient startConnection successful!");
                    billingReady = true;
                }else{
                    Logger.logInfoWithTag("GooglePay", "BillingClient startConnection not ok!");
                    billingReady = false;
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Logger.logInfoWithTag("GooglePay", "---onBillingServiceDisconnected--");
                billingReady = false;
            }
        });
    }
    /**
     * go for pay
     */
    private void querySkuDetailsAndSubscribe(final String orderId,String prd_id,final String account_id,final String profile_id,final int is_up,final String token,final String old_prd_id) {
         // A single-product subscription query; each returned SkuDetails launches a purchase flow
         // with the request's ids and mode.
         List<String> skuList = new ArrayList<> ();
         skuList.add(prd_id);

        Logger.logInfoWithTag( "GooglePay", "begin  querySkuDetailsAsync skuList:"+ skuList.toString());
        SkuDetailsParams.Builder params =SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        Logger.logInfoWithTag( "GooglePay","onSkuDetailsResponse skuDetailsList :"+skuDetailsList.toString()+" billingResult   "+billingResult.getResponseCode());
                            // On a failure the code is only logged, so the page gets no callback
                            // on this path.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                        Logger.logInfoWithTag("GooglePay","use sku to subscribe");
                                        launchBillingFlow(skuDetails,account_id,profile_id,is_up,token,old_prd_id);
                                }
                            }else{
                            Logger.logInfoWithTag( "GooglePay","onSkuDetailsResponse fail responcode:"+billingResult.getResponseCode());
                        }
                        Logger.logInfoWithTag( "GooglePay","end  querySkuDetailsAsync");
                    }
                });
    }

    private void verifyOrder() {
        // Asks the server about the stored order using the stored token. A negative state means
        // still pending and starts or continues polling, and state 1 means success; any other
        // state does nothing.
        DeviceOrderApi.confirmOrder(orderId, 4, token, new DeviceOrderApi.OrderStatusCallback() {
            @Override
            public void onOrderStatus(int result, int state, String orderId) {
                if (ResponseUtils.isSuccess(result)) {
                    // The first pending answer starts the 10-second poll, and each answer, first
                    // or polled, counts once. retryCount is shared with confirmPayment.
                    if (state < 0) {
                        if (retryCount == 0) {
                            startPolling(true);
                        }
                        retryCount++;
                        Logger.logInfoWithTag("GooglePay","---searchCount:" + retryCount);
                        // Once more than 6 pending answers have been seen, polling stops, the
                        // counter resets and the order is reported failed with code 100.
                        if (retryCount > 6) {
                            if (pollTimer!= null) {
                                pollTimer.cancel();
                            }
                            Logger.logInfoWithTag("GooglePay","---google pay retry fail :" + retryCount);
                            retryCount = 0;
                            reportPayFailure(100);
                        }
                    } else if (state == 1) {
                        // On success the poll stops and the page's callback receives true.
                        if (pollTimer!= null) {
                            pollTimer.cancel();
                        }
                        String javascriptCom = "javascript:" + callbackName + "(true)";
                        webView.loadUrl(javascriptCom);
                        Logger.logInfoWithTag("GooglePay","---google pay success !");
                    }
                }
            }
        });
    }


    private void reportPayFailure(final int failureCode) {
        // Marks the order failed on the server with the given code. Only when the server accepts
        // does the page get callbackName(false); if the server call fails, the page is not told.
        DeviceOrderApi.markOrderFailed(orderId, failureCode, new DeviceOrderApi.OrderResultCallback() {
            @Override
            public void onOrderResult(int result, String orderId) {
                // The result code is checked with ResponseUtils.isSuccess.
                if (ResponseUtils.isSuccess(result)) {
                    Logger.logInfoWithTag("GooglePay", "sendPayFail2Server ok");
                    String javascriptCom = "javascript:" + callbackName + "(false)";
                    webView.loadUrl(javascriptCom);
                } else {
                    Logger.logInfoWithTag("GooglePay", "sendPayFail2Server fail");
                }
            }
        });

    }
    private void confirmPayment() {
        // Checks the stored order's status after a purchase is confirmed. Negative states poll
        // with the same 6-retry limit as verifyOrder, and any other state counts as success.
        DeviceOrderApi.queryOrderStatus(orderId, new DeviceOrderApi.OrderStatusCallback() {
            @Override
            public void onOrderStatus(int result, int state, String orderId) {
                Log.e("GooglePay", "onResult  result:"+result+"  status:"+state+"  orderid:"+orderId);
                if (ResponseUtils.isSuccess(result)) {
                    // Polling started here passes false, so the timer keeps calling confirmPayment
                    // rather than verifyOrder.
                    if (state < 0) {
                        if ( retryCount == 0) {
                            startPolling(false);
                        }
                        retryCount ++;
                        Logger.logInfoWithTag("GooglePay","---searchCount:" + retryCount);
                        if (retryCount  > 6) {
                            if (pollTimer!= null) {
                                pollTimer.cancel();
                            }
                            Logger.logInfoWithTag("GooglePay","---google pay retry fail :" + retryCount);
                            retryCount =0;
                            reportPayFailure(100);
                        }
                    } else {
                        // Any state from 0 up counts as success here, where verifyOrder needs
                        // exactly 1.
                        if (pollTimer!= null) {
                            pollTimer.cancel();
                        }
                        String javascriptCom = "javascript:" + callbackName + "(true)";
                        webView.loadUrl(javascriptCom);
                        // Smartz builds also post event 428 after a successful payment.
                        if(AppConfig.isSmartzBuild()) {
                            PermissionResultPoster.postResult(new EventMessage(428));
                        }
                        Logger.logInfoWithTag("GooglePay","---google pay success !");
                    }
                }
            }
        });
    }
    /**
     * Does nothing until initViews has assigned both views, because client callbacks can arrive
     * before then.
     */
    private void setWebVisible(boolean visible) {
        if (null != webView && null != progressBar) {
            webView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds a javascript: URL calling the page's callback. For example, callbackName "onPay" with
     * param "2" loads "javascript:onPay(2)".
     */
    private void callJsCallback(String param) {
        String javascriptCom = "javascript:" + callbackName + "(" + param + ")";
        webView.loadUrl(javascriptCom);
    }

    /**
     * Clears historyStack and the displayed content before loading, so back-navigation titles
     * start over from this page.
     */
    private void loadUrlClearHistory(String loadUrl) {
        historyStack.clear();
        webView.clearView();
        webView.loadUrl(loadUrl);
    }
    private void animateProgress(final ProgressBar progressBar) {
        // Runs the bar from 0 to 800 of the 1000 maximum over 10 seconds, slowing down, so it
        // never looks finished before showProgressAnimation completes it.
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
                GooglePayWebFragment.this.progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        progressAnimator.start();
    }
    /**
     * Builds BillingFlowParams from is_up: 0 buys a new subscription, 1 or 2 upgrades, and any
     * other value downgrades. An upgrade or downgrade needs exactly one held purchase that is
     * PURCHASED and auto-renewing. The launch result is only logged, and the real outcome comes
     * back through the purchases listener to handlePurchaseResult.
     */
    private void launchBillingFlow(SkuDetails skuDetails,String account_id,String profile_id,int is_up,String token,String old_prd_id) {
        BillingFlowParams billingFlowParams =null;
        Logger.logInfoWithTag("GooglePay","is_up:"+is_up+"  skuDetails:"+skuDetails.toString());
        Logger.logInfoWithTag("GooglePay","token from server:"+(TextUtils.isEmpty(token) ? "<empty>" : "<hidden>"));
        // Subscriptions must be supported on the device; otherwise the method shows a toast and
        // returns without notifying the page.
        final int iresponseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        if (iresponseCode != BillingClient.BillingResponseCode.OK) {
            Logger.logInfoWithTag("GooglePay", "code:" + iresponseCode);
            Toast.makeText(hostActivity, "not support billclient feature", Toast.LENGTH_SHORT).show();
            return;
        }
        // A new purchase always sets the account and profile ids, even when they are empty
        // strings.
        if ( is_up == 0){
             Logger.logInfoWithTag("GooglePay","is_up==0 begin to buy a  subscribe ");
             billingFlowParams = BillingFlowParams
                    .newBuilder()
                    .setSkuDetails(skuDetails)
                    .setObfuscatedAccountId(account_id)
                    .setObfuscatedProfileId(profile_id)
                    .build();
        }else if(is_up ==1 || is_up ==2){

            // proration mode 2 for is_up 1, mode 1 for is_up 2
            int prorationMode = is_up ==1 ? 2 : 1;
            // With no held subscription to replace, the page is told 2 and no flow starts.
            if (heldPurchases.size() == 0) {
                AppUtils.showShortToast("no subscribe to be upgrade.");
                callJsCallback("2");
                return;
            }
            Logger.logInfoWithTag("GooglePay","heldSubscriptions size:"+heldPurchases.size());
            Logger.logInfoWithTag("GooglePay","is_up==1 begin to upgrade a  subscribe, OldSkuPurchaseToken:"+heldPurchases.get(0).getPurchaseToken());
            Logger.logInfoWithTag("GooglePay","getPurchaseState:"+heldPurchases.get(0).getPurchaseState()+" isautorenew:"+heldPurchases.get(0).isAutoRenewing());
            // Only a single held, purchased, auto-renewing subscription can be replaced. Two
            // matching purchases or a non-renewing one shows a toast and returns with no callback
            // to the page.
            if (heldPurchases.size() == 1 &&heldPurchases.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED && heldPurchases.get(0).isAutoRenewing() ) {
                Logger.logInfoWithTag("GooglePay"," upgrade ProrationMode:IMMEDIATE_AND_CHARGE_PRORATED_PRICE");
                if ((!account_id.isEmpty()) && (!profile_id.isEmpty())) {
                    billingFlowParams = BillingFlowParams
                            .newBuilder()
                            .setSkuDetails(skuDetails)
                            .setObfuscatedAccountId(account_id)
                            .setObfuscatedProfileId(profile_id)
                            .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(heldPurchases.get(0).getPurchaseToken())
                                .setReplaceProrationMode(prorationMode)
                                .build())
                            .build();
                } else {
                    billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldPurchaseToken(heldPurchases.get(0).getPurchaseToken())
                                    .setReplaceProrationMode(prorationMode)
                                    .build())
                            .build();
                }
            }else{
                // In this case the page gets no JS callback.
                Logger.logInfoWithTag("GooglePay","no old purchase token or too more  size:"+heldPurchases.size());
                Toast.makeText(hostActivity, "this sku cannot be upgrade", Toast.LENGTH_SHORT).show();
                return;
            }
        }else{
            // The downgrade path uses the same held-purchase rules but a fixed replacement mode of
            // 4.
            if (heldPurchases.size() == 0) {
                AppUtils.showShortToast("no subscribe to be downgrade.");
                callJsCallback("2");
                return;
            }
            Logger.logInfoWithTag("GooglePay", "heldSubscriptions size:" + heldPurchases.size());
            // The token of the held purchase is what Play uses to identify the subscription being
            // replaced.
            if (heldPurchases.size() == 1 && (heldPurchases.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) && (heldPurchases.get(0).isAutoRenewing())) {
                Logger.logInfoWithTag("GooglePay", "is_up==-1 begin to downgrade a  subscribe, old purchase token:" + heldPurchases.get(0).getPurchaseToken());
                if ((!account_id.isEmpty()) && (!profile_id.isEmpty())) {
                    billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .setObfuscatedAccountId(account_id)
                            .setObfuscatedProfileId(profile_id)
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
                // Ineligible downgrades return after the toast without calling the page.
                Toast.makeText(hostActivity, "this subscribe cannot be downgrade", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        int responseCode = 0;
        if(billingFlowParams !=null) {
            // Uses the activity field set in initBillingClient.
            responseCode = billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
            Logger.logInfoWithTag("GooglePay","responseCode:"+responseCode);
        }else{
            Logger.logInfoWithTag("GooglePay","billingFlowParams is  null :");
            callJsCallback("2");
        }
    }

    // 继续订阅选项
    public void launchOfferFlow(Activity activity, ProductDetails productDetails, int selectedOfferIndex) {
        Log.e("GooglePay", "订阅套餐  " + selectedOfferIndex);
        // A negative index means no offer matched the tag; this case only shows a toast, with no
        // flow and no page callback.
        if (selectedOfferIndex >= 0) {
            Log.e("GooglePay", "继续订阅  ");
            // The offer token comes from the ProductDetails offer list at the chosen index and
            // picks the offer Play will sell.
            String offerToken = productDetails.getSubscriptionOfferDetails()
                    .get(selectedOfferIndex)
                    .getOfferToken();

            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .setOfferToken(offerToken)
                                    .build()
                    );
            // Uses the account and profile ids stored by the JSON form of do_payment, so they are
            // empty strings unless that request carried them.
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setObfuscatedAccountId(accountId)
                    .setObfuscatedProfileId(profileId)
                    .build();
            billingClient.launchBillingFlow(activity, billingFlowParams);
        }else {
            // The user and the page both see no purchase in this case.
            Toast.makeText(activity, "selectedOfferIndex < 0", Toast.LENGTH_SHORT).show();
            Log.e("GooglePay", "中断订阅  ");
        }
    }

    // 找到订阅套餐的offer
    public int findOfferIndex(ProductDetails productDetails, String tag) {
        // Scans the subscription offers and returns the index of the first offer carrying a tag
        // equal to the given tag, or -1 when there are no offers or none match. Offers with an
        // empty offer id are skipped.
        int selectedIndex = -1;
        Log.e("GooglePay", "套餐:" + productDetails.getProductId());
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        // A product with no offer list, or an empty one, gives -1 at once.
        if (offers == null || offers.isEmpty()) {
            return selectedIndex;
        }

        int index = 0;
        // The outer loop stops at the first offer with a matching tag, so a later offer with the
        // same tag is never chosen.
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            if (TextUtils.isEmpty(offer.getOfferId())) {
                continue;
            }
            Log.e("GooglePay", "   优惠:" + offer.getOfferId());
            // contentEquals compares the full text, so "trial" does not match "trial-2".
            for (String join : offer.getOfferTags()) {
                Log.e("GooglePay", "        标签:" + tag);
                if (join.contentEquals(tag)) {
                    Log.e("GooglePay", "        选中   " + tag);
                    selectedIndex = index;
                    break;
                }
            }

            // Leaves the offer loop as soon as the inner tag loop has found a match.
            if (selectedIndex >= 0) {
                break;
            }

            index++;
        }

        return selectedIndex;
    }
    void  callPhone3(String phonenum){
            // Runs on the UI thread because the bridge method that calls it runs off the main
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String[] permissions;
                    // On API 23 and above, a missing CALL_PHONE permission triggers a runtime
                    // request with code 101 and returns; with it granted, the dialer opens for the
                    // number.
                    if( Build.VERSION.SDK_INT>=23) {
                        permissions = new String[]{Manifest.permission.CALL_PHONE};
                        for (String str : permissions) {
                            if(hostActivity.checkSelfPermission(str)!= PackageManager.PERMISSION_GRANTED)
                            {
                                //申请权限
                                hostActivity.requestPermissions(permissions,101);
                                return;
                            }else
                            {
                                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                                phoneIntent.setData(Uri.parse("tel:"+phonenum));
                                startActivity(phoneIntent);
                            }
                        }
                    }
                }
            });
    }
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflates the browser layout; initViews then finds the WebView, progress bar, header line
        // and error view in it.
        return inflater.inflate(R.layout.fragment_browser_a, container, false);
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    protected void initViews() {

        // Runs after onCreate has set url and businessType. It builds the views and WebView
        // settings that initData's first load needs.
        titleView =(TextView) findView(R.id.common_toolbar_title);
        ImmersionBar immersionBar = this.immersionBar;
        if (null != immersionBar) {
            immersionBar.keyboardEnable(true, 16).setOnKeyboardListener(new OnKeyboardChangeListener() {
                @Override
                public void onKeyboardChanged(boolean isPopup, int keyboardHeight) {
                }
            }).init();
        }
        // Brand builds use fixed titles for every business type except 5: the support title for 8
        // and the cloud title otherwise.
        if(AppConfig.isBrandThrowBuild() && (businessType!= 5)){
            Logger.logInfoWithTag("casey", "---mBusinessType--"+businessType);
            if(businessType == 8){
                setTitleRes(R.string.title_cloud_hubbell_sopport);
            }else{
                setTitleRes(R.string.title_cloud_hubbell);
            }

        }
        // Business types 9, 10, 20 and 21 each get their own fixed title; type 10 is later refined
        // by URL in onPageStarted.
        if( businessType == 9){
            setTitleRes(R.string.txt_public_msg);
        }
        if( businessType == 10){
            setTitleRes(R.string.txt_pay_mana);
        }
        if( businessType == 20){
            setTitleRes(R.string.help);
        }
        if( businessType == 21){
            setTitleText("Tutorial Video");
        }
        // These views must be assigned before any WebView client callback, because those callbacks
        // use errorView and progressBar directly.
        webView = (WebView)findView(R.id.web_client);
        progressBar = (ProgressBar)findView(R.id.view_loading);
        headLine = findView(R.id.head_line);
        errorView = (LinearLayout)findView(R.id.ll_errorview);
        // Tapping the error view reloads the start URL with cleared history, but only when the
        // network is available.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Offline, a toast is shown and the page stays on the error view.
                if (SystemUtils.isNetworkAvailable(getContext())) {
                    loadUrlClearHistory(url);
                } else {
                    AppUtils.showCenteredToast("Network error");
                }

            }
        });
        // Only business types 1, 3, 4, 5 and 7 get a custom navigation click. Types 1 and 4 finish
        // the activity, while 3, 5 and 7 step back in the WebView and leave the fragment when
        // there is no history.
        if ((businessType ==1) || (businessType ==3)||(businessType ==4)|| (businessType ==5)||(businessType ==7)) {
            getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logInfo("onclick mBusinessType:"+businessType);
                    // Type 6 never reaches this listener, because the outer condition excludes it.
                    if ((businessType ==1)||(businessType ==4)) {
                        finishActivity();
                    }else if((businessType ==3)||(businessType ==5)||(businessType ==6)||(businessType ==7)){
                        if (webView != null) {
                            if(webView.canGoBack()){
                                webView.goBack();
                            }else{
                                navigateBack();
                            }
                        }
                    }
                }
            });
        }
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        try {
            // Remote debugging of WebView contents follows the "key_is_webview_debug" preference.
            // NoSuchMethodError is caught for WebView builds that lack the method.
            WebView.setWebContentsDebuggingEnabled(CommonPrefs.getBoolean("key_is_webview_debug", false));
        } catch (NoSuchMethodError e) {
            Logger.logInfo("Webview do not have setWebContentsDebuggingEnabled method.");
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Pages always load from the network, except that an offline start switches to cached
        // content first.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if(android.os.Build.VERSION.SDK_INT>=17) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        // LOAD_CACHE_ELSE_NETWORK lets a page loaded earlier still appear when there is no
        // connection at view creation.
        if (!SystemUtils.isNetworkAvailable(hostActivity)) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // Pages need DOM storage and databases turned on.
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
       webSettings.setSupportZoom(false);

        webSettings.setAllowFileAccessFromFileURLs(true);
        // A logged-in user's agent string is
        // "User/name/region/versionName/versionCode/[region,versionName,versionCode]/GooglePay/PFV4/"
        // followed by the default agent. For example, name u1, region eu, version 2.1 and code 30
        // give "User/u1/eu/2.1/30/[eu,2.1,30]/GooglePay/PFV4/Mozilla...".
        String defaultUserAgent = WebSettings.getDefaultUserAgent(hostActivity);
        String userAgent = "";
        String userName = LoginManager.getLoginName();
        if (!TextUtils.isEmpty(userName)) {
            StringBuilder uaStringBuilder = new StringBuilder("User/");
            uaStringBuilder.append(userName).append("/").append(ApiUrls.getRegionName()).append("/").append(CydedexApp.getVersionName()).append("/").append(CydedexApp.getVersionCode()).append("/")
                    .append("[");
            uaStringBuilder.append(ApiUrls.getRegionName()).append(",").append(CydedexApp.getVersionName()).append(",").append(CydedexApp.getVersionCode()).append("]");
            uaStringBuilder.append("/GooglePay");
            userAgent = uaStringBuilder.toString();
        }
        // Without a login name the agent is just "/PFV4/" followed by the default agent.
        userAgent +="/PFV4/";
        webSettings.setUserAgentString(userAgent+defaultUserAgent);

        // Both clients are set before any load, so the first page already gets the custom dialogs,
        // routing and error handling.
        webView.setWebChromeClient(new PageChromeClient());
        webView.setWebViewClient(new PageWebViewClient());
        // The start URL is given to the bridge as its domain and this fragment as its function
        // object, under the JavaScript name "NativeAPI".
        webView.addJavascriptInterface(new PaymentJsBridge(hostActivity, webView, url, this), "NativeAPI");
            Log.d("GooglePay","mUrl:" +url);
         // A start URL that is already a subscription page connects billing here, before any page
         // event. onPageStarted repeats the check for pages reached later.
         if(( url!=null)&&(url.contains("androidsubscribe")  || url.contains("clips-service-androidsubscribe") ||  url.contains("subscribe-plan-android") ||this.url.contains("subscribe-plan-maxc-android"))){
            initBillingClient();
         }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 returns a single Uri, or null when the pick is cancelled or gives no
        // data.
        if (requestCode == 1) {
            if (filePathCallback == null) {
                return;
            }
            // A cancelled pick still answers the callback, so the page's file input is released.
            Uri result = data != null && resultCode == Activity.RESULT_OK ? data.getData() : null;
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
        } else if (requestCode == 2) {
            ValueCallback<Uri[]> callback = this.fileChooserCallback;
            if (callback == null) {
                return;
            }
            // Request code 2 is answered with FileChooserParams.parseResult, which turns the
            // result and intent into a Uri array.
            if (Build.VERSION.SDK_INT >= 21) {
                callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                this.fileChooserCallback = null;
            }
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Runs after initViews, so the WebView and its clients already exist when the first URL
        // loads.
        Logger.logInfoCaller();

        // An empty or null start URL loads nothing, leaving the WebView blank.
        if (!TextUtils.isEmpty(url)) {
            loadUrlClearHistory(url);
        }

        // Business type 5 hides the toolbar entirely; type 7 hides it and uses the white headLine
        // as the status-bar area instead.
        if (businessType == 5) {
            getToolbar().setVisibility(View.GONE);
        }else if(businessType == 7){
            // onPageFinished toggles the toolbar again for type 7 depending on the route.
            getToolbar().setVisibility(View.GONE);
            headLine.setBackgroundColor( getActivity().getResources().getColor(R.color.white));
            immersionBar.statusBarColor(R.color.white).init();
            ImmersionBar.setStatusBarView(getActivity(), headLine);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When an earlier event flagged a reload and the URL carries a tokenid, its value is
        // swapped for the current login token. Only the string changes here; onResume does the
        // reload for business type 5.
        super.setUserVisibleHint(isVisibleToUser);
        // The pattern needs at least two word characters after "tokenid=". For example
        // "a?tokenid=ab12&x=1" becomes "a?tokenid=" plus the current token plus "&x=1".
        if (needsReload && url.contains("tokenid")) {
            url = url.replaceAll("tokenid=\\w{2,}", "tokenid=" + LoginManager.getToken());
            needsReload = false;
        }
        // Pausing the WebView while the fragment is not visible stops its timers and media; it
        // resumes when visible again.
        if (null != webView) {
            if (!isVisibleToUser) {
                webView.onPause();
            } else {
                webView.onResume();
            }
        }
    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    public void onDestroyView() {
        Logger.logInfoCaller();
        // The WebView is destroyed with the view and set to null; setWebVisible and
        // setUserVisibleHint check for null before using it.
        if (null != webView) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Returning true means this fragment handled back; false lets the host handle it. The URL
        // checks below run in order, and several call navigateBack without returning, so later
        // checks and the normal history step still run.
        Logger.logInfoWithTag("Webview","--onBackPressed--"+webView.getUrl());
        // Before any page has loaded, business type 3 goes back to MainActivity, and the host
        // still handles back.
        if (webView.getUrl() == null) {
            if (businessType == 3) {
                navigateToMain();
            }
            return false;
        }
        // On the support success page, back is given to the page's historyBack() script on API 19
        // and above, and the event is consumed.
        if( webView.getUrl().contains("application/user/support/success.html")) {
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                webView.evaluateJavascript("javascript:historyBack()", value -> {});
                return true;
            }
        }
        // No return follows, so the checks below still run for this URL.
        if( webView.getUrl().contains("pay-failure.html")) {
            navigateBack();
        }
        // The page's historyBack() decides: a JSON result of "true" finishes the activity,
        // anything else leaves the user on the page. The method itself keeps going to the checks
        // below.
        if( webView.getUrl().contains("/application/cloud/clips-service-androidsubscribe.html") ) {
            webView.evaluateJavascript("javascript:historyBack()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.e("aaa", "===============  historyBackb  " + value);
                    // evaluateJavascript returns the script result as JSON text, so a boolean true
                    // arrives as the string "true".
                    if (value.contentEquals("true")) {
                        Log.e("aaa", "回去");
                        finishActivity();
                    } else {
                        Log.e("aaa", "停止");
                    }
                }
            });
        }
        // URLs carrying both "is_trial" and "switchable" get the same page-decided back handling.
        if( webView.getUrl().contains("is_trial") && webView.getUrl().contains("switchable")) {
            Log.e("aaa", "=============== aaa");
                webView.evaluateJavascript("javascript:historyBack()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.e("---", "===============  historyBackc  " + value);
                        if (value.contentEquals("true")) {
                            Log.e("aaa", "回去a");
                            finishActivity();
                        } else {
                            Log.e("aaa", "停止a");
                        }
                    }
                });
        }
        // These detail and device-selection pages leave the fragment through navigateBack and
        // still fall through to the normal logic below.
        if( webView.getUrl().contains("application/cloud/clips-service-order-detail.html")) {
            Log.e("aaa", "--------------------- 000");
            navigateBack();
        }
        if( webView.getUrl().contains("application/cloud/select-devices-android.html")) {
            Log.e("aaa", "--------------------- 001");
            navigateBack();
        }
        if( webView.getUrl().contains("application/cloud/androiddetail.html")) {
            Log.e("aaa", "--------------------- 002");
            navigateBack();
        }
        // The support index page leaves and reports back as unhandled.
        if( webView.getUrl().contains("application/user/support/index.html")) {
           navigateBack();
          return false;
        }


        // Payment management pages leave and consume the event.
        if( webView.getUrl().contains("paymentmanagement") ) {
            navigateBack();
            return true;
        }


        // normal logic process
        try {
            // The normal case steps back in the WebView, pops the history entry for the page being
            // left, and restores the title of the new top entry when it has one.
            if (webView != null) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    // Pops before peeking, so after going back the top of the stack is the page
                    // now shown.
                    if (!historyStack.isEmpty()) {
                        historyStack.pop();
                    }
                    // An empty stack or a top entry without a title leaves the current toolbar
                    // title unchanged.
                    if (historyStack.isEmpty() || TextUtils.isEmpty(historyStack.peek().title)) {
                    } else {
                        setTitleText(historyStack.peek().title);
                    }
                    return true;
                }else if (businessType == 3) {
                    navigateToMain();
                }
            }
        }catch (Exception e){
            // Any exception during the history step is treated as handled, so back does nothing in
            // that case.
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Item ids match those added in onCreateOptionsMenu: 3 is the settings sheet, 10 back, 11
        // forward and 9 the discovery tip dialog.
        switch (menuItem.getItemId()) {
            // Opens an action sheet whose button order matches actionSheetListener's positions:
            // refresh first, then open in browser.
            case 3:
                ActionListSheet.createBuilder(getContext(), getSheetFragmentManager())
                        .setCancelableOnTouchOutside(true)
                        .setOtherButtonTitles(getResources().getString(R.string.browser_refresh),
                                getResources().getString(R.string.browser_open_in_browser))
                        .setCancelButtonTitle("Cancel")
                        .setListener(actionSheetListener).show();
                return true;
            // Acts only when the WebView has history, and then leaves the fragment with
            // navigateBack instead of stepping back in the page.
            case 10://MENU_ITEM_BACK
                Logger.logInfo("--MENU_ITEM_BACK--url:"+webView.getUrl());
                if (webView != null && webView.canGoBack()) {
                    if (webView.getUrl().contains("paymentmanagement")) {
                        navigateBack();
                    }else{
                        navigateBack();
                    }
                }
                return true;
            // Steps forward only when the WebView has forward history.
            case 11://MENU_ITEM_FORWARD

                Logger.logInfo("--MENU_ITEM_FORWARD--url:"+webView.getUrl());
                if (webView != null && webView.canGoForward()) {
                    webView.goForward();
                }
                return true;
            // Shows a full dialog with the discovery security tip; the dialog has no listener.
            case 9:
                DialogHelper.createResourceDialogFull(hostActivity,R.string.txt_title_discovery_live_demo,R.string.dlg_txt_discovery_security_tip,0,R.string.ok,true,null);
                return true;
            default:
                Logger.logInfo("--else--url:"+webView.getUrl());
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding the fragment pauses the WebView and showing it resumes it, matching
        // setUserVisibleHint.
        super.onHiddenChanged(hidden);
        Logger.logInfo("------onHiddenChanged--------------"+hidden);
        if (hidden) {
            webView.onPause();
        } else {
            webView.onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // All resume reloads apply only to business type 5.
        if (businessType == 5) {
            // Without a pending reload, the cloud page is reloaded on every resume while online.
            if(!needsReload) {
                if (url.equals(ApiUrls.getCloudUrl())) {
                    if (SystemUtils.isNetworkAvailable(getContext())) {
                        loadUrlClearHistory(url);
                    }
                }
            }
            // A pending reload on a tokenid URL swaps in the current token, reloads and clears the
            // flag. Without tokenid in the URL the flag stays set.
            if (needsReload) {
                if (url.contains("tokenid")) {
                    url = url.replaceAll("tokenid=\\w{2,}", "tokenid=" + LoginManager.getToken());
                    loadUrlClearHistory(url);
                    needsReload = false;
                }
            }
            // Runs after the token step, so a URL just refreshed there may be reloaded again if it
            // is the discovery page.
            if(!needsReload) {
                if (url.equals(ApiUrls.getDiscoveryUrl())) {
                    if (SystemUtils.isNetworkAvailable(getContext())) {
                        Logger.logInfo("mBusinessType: "+" mUrl: "+url);
                        loadUrlClearHistory(url);
                    }
                }
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any server polling, so timer ticks do not run after the fragment is gone.
        if(pollTimer!=null) {
            pollTimer.cancel();
        }

        // The billing connection is closed only when the client reports ready; billingClient is
        // cleared only inside this branch.
        if(billingClient !=null && billingClient.isReady()) {
            billingClient.endConnection();
            Logger.logInfoWithTag("GooglePay", "-----endConnection-----");
            billingClient = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onEvent(EventMessage eventMessage) {
        super.onEvent(eventMessage);

        // Event 419 only sets needsReload; setUserVisibleHint and onResume act on it later.
        switch (eventMessage.what) {
            case 419:
                needsReload = true;
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's menu callbacks would not run.
        setHasOptionsMenu(true);
        // url and businessType are read before the views exist, because initViews and initData
        // depend on both.
        url = stringFromArguments("load_url");
        // A missing "business_type" argument gives 0, which gets no custom navigation click and
        // hides every menu item.
        businessType = intFromArguments("business_type", 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Adds the items with ids 10 (back), 11 (forward), 3 (settings sheet) and 9 (discovery
        // tip); any exception while adding them is swallowed.
        try {
            menu.add(0, 10, 0, "BACK").setIcon(R.drawable.web_browser_close_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, 11, 0, "FORWARD").setIcon(R.drawable.menu_icon_forward).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, 3, 0, getString(R.string.delete)).setIcon(R.drawable.menu_icon_device_setting_general).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0,9,0,getString(R.string.txt_title_discovery_private)).setIcon(R.drawable.menu_icon_discovery).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } catch (Exception e) {
        }

        // The superclass is called after the items are added, so its own items come after these.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Items are found by id and may be null when adding them failed; every use below checks
        // for null.
        MenuItem setting = menu.findItem(3);
        MenuItem back = menu.findItem(10);
        MenuItem forward = menu.findItem(11);
        MenuItem discovery = menu.findItem(9);

        //false the default
        if (back != null)
            back.setVisible(false);
        if (forward != null)
            forward.setVisible(false);
        if (discovery != null)
            discovery.setVisible(false);

        // Back, forward and discovery are hidden first, and the branches below show only what the
        // business type allows.
        Logger.logInfo("--mBusinessType--"+businessType);

        // For types 1, 3, 4 and 5, back shows only when the WebView has history, and the toolbar
        // uses the back navigation icon either way. Reads webView, so it relies on the view still
        // existing.
        if ((businessType ==1) || (businessType ==3)||(businessType ==4)|| (businessType ==5)) {
            if (webView.canGoBack()) {
                if (back != null) {
                    back.setVisible(true);
                }
                getToolbar().setNavigationIcon(R.drawable.menu_icon_back);
            } else {
                if (back != null) {
                    back.setVisible(false);
                }
                getToolbar().setNavigationIcon(R.drawable.menu_icon_back);
            }
            // Only type 1 gets the forward item, when there is forward history, and the settings
            // sheet.
            if ((businessType ==1)) {
                if (webView.canGoForward()) {
                    if (forward != null) {
                        forward.setVisible(true);
                    }
                } else {
                    if (forward != null) {
                        forward.setVisible(false);
                    }
                }
                if (setting != null) {
                    setting.setVisible(true);
                }
            }else{
                if (setting != null) {
                    setting.setVisible(false);
                }
            }
        }else if ( businessType ==2){
            // Type 2 shows only the discovery tip item; all other types hide every item.
            if (discovery != null) {
                discovery.setVisible(true);
            }
            if (setting != null) {
                setting.setVisible(false);
            }
            if (back != null) {
                back.setVisible(false);
            }
            if (forward != null) {
                forward.setVisible(false);
            }
        }else{
            if (setting != null) {
                setting.setVisible(false);
            }
            if (back != null) {
                back.setVisible(false);
            }
            if (forward != null) {
                forward.setVisible(false);
            }
        }
    }
}
