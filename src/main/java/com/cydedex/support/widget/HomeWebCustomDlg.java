/*
 * Shows a web page in a dialog with a transparent window background and a close button, sized to
 * four fifths of the screen width. The constructor builds the dialog and web view once, and show()
 * displays the dialog and only then loads the URL. Page script reaches the inner bridge through
 * the "NativeAPI" name. The bridge's close, jump and open methods dismiss the shared dialog before
 * any forwarding, so the page can close the dialog itself.
 */
package com.cydedex.support.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.cydedex.R;
import com.cydedex.jsbridge.JsBridge;
import com.cydedex.support.util.DisplayUtils;

public class HomeWebCustomDlg implements View.OnClickListener{
    private Context mContext;
    private View mRootView;
    private Dialog mDialog;
    private WebView mWebView;
    private View mBtnClose;
    private String mUrl;

    public HomeWebCustomDlg(Context context, String url, boolean isOutsideClickable) {
        this.mContext = context;
        this.mUrl = url;
        initView(context, isOutsideClickable);
    }

    /**
     * Fixes the container width and gives the web view a 3:4 portrait box, e.g. a 1080 px screen
     * gives a container 864 px wide and a web view 864 x 1152; the container height wraps around
     * it and the close button.
     */
    private void initView(Context context, boolean isOutsideClickable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        mRootView = LayoutInflater.from(context).inflate(R.layout.dlg_home_web_custom, null);
        View viewContainer = mRootView.findViewById(R.id.dlg_container);
        int scrreenWidth = DisplayUtils.getScreenWidth(mContext);
        int viewContainerWidth = scrreenWidth * 4 / 5;
        int coverHeight = viewContainerWidth * 4 / 3;

        LinearLayout.LayoutParams coverParams = (LinearLayout.LayoutParams) viewContainer.getLayoutParams();
        coverParams.width = viewContainerWidth;
        coverParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        viewContainer.setLayoutParams(coverParams);

        mBtnClose = mRootView.findViewById(R.id.iv_close);
        mBtnClose.setOnClickListener(this);

        mWebView = (WebView) mRootView.findViewById(R.id.web_view);
        FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
        webParams.width = viewContainerWidth;
        webParams.height = coverHeight;
        mWebView.setLayoutParams(webParams);

        builder.setView(mRootView);
        // The builder flag is overridden on the created dialog just below, so both back-key
        // cancelling and outside touches follow isOutsideClickable.
        builder.setCancelable(false);
        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(isOutsideClickable);
        mDialog.setCancelable(isOutsideClickable);
        // A transparent window lets only the layout's own background show around the rounded or
        // padded container.
        mDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

        final WebSettings webSettings = mWebView.getSettings();
        mWebView.setBackgroundColor(0x0);
        webSettings.setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient());
        // The dialog itself is passed as the bridge's object argument, and the bridge is attached
        // before any page loads so script sees it from the start.
        mWebView.addJavascriptInterface(new NativeAPIJavascriptImpl(mContext, mWebView, mUrl, this), "NativeAPI");
    }

    /**
     * A null or empty URL leaves the web view blank; otherwise old content is cleared first so a
     * reshown dialog does not flash the previous page.
     */
    private void startLoading() {
        if (!TextUtils.isEmpty(mUrl)) {
            mWebView.clearView();
            mWebView.loadUrl(mUrl);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_close) {
            mDialog.dismiss();
        }
    }

    /**
     * Loading starts after the dialog is shown and again on every call; the dialog is returned so
     * callers can attach listeners.
     */
    public Dialog show() {
        if (mDialog != null) {
            mDialog.show();
            startLoading();
        }
        return mDialog;
    }

    /**
     * Non-static inner class so its overrides can dismiss the enclosing mDialog.
     */
    public class NativeAPIJavascriptImpl extends JsBridge {

        public NativeAPIJavascriptImpl(Context context, WebView webView, String webUrl, Object object) {
            super(context, webView, webUrl, object);
        }

        @Override
        public void do_payment(String servername) {

        }

        @Override
        public void do_payment(String accountName, String accountPassword, String serverId, String serverName, String level, int rmb, String serverUrl, String roleid, String rolename) {

        }

        @JavascriptInterface
        @Override
        public void close() {
            mDialog.dismiss();
        }

        @JavascriptInterface
        @Override
        public void jump(String url) {
            // Dismissing first closes the dialog before the inherited navigation runs.
            mDialog.dismiss();
            super.jump(url);
        }

        @JavascriptInterface
        @Override
        public void open(String url) {
            mDialog.dismiss();
            super.open(url);
        }

        @JavascriptInterface
        @Override
        public void jump(String url, String refresh) {
            mDialog.dismiss();
            super.jump(url, refresh);
        }
    }
}
