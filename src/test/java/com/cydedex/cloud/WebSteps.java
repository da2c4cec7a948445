package com.cydedex.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cloud.CloudServer;

/**
 * Steps of the web page tests. Robolectric's WebView runs no page: a page is read from the cloud
 * stand-in (which serves the web hosts' pages), and what its links and scripts do is done as the
 * WebView would do it: a tapped link goes through the app's WebViewClient, a script's call goes to
 * the bridge object that the app registered.
 */
public final class WebSteps {
    private WebSteps() {
    }

    /** The web view that shows on the activity. */
    public static WebView webView(Activity activity) {
        return (WebView) AccountSteps.find(activity, R.id.web_client);
    }

    /** The web view of the activity whose page's address holds the text (pages of a pager side by side). */
    static WebView webView(Activity activity, String urlPart) {
        WebView found = webView(activity.getWindow().getDecorView(), urlPart);
        if (found == null) {
            throw new AssertionError("no page " + urlPart + " on " + activity);
        }
        return found;
    }

    private static WebView webView(android.view.View view, String urlPart) {
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            return url != null && url.contains(urlPart) ? (WebView) view : null;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((android.view.ViewGroup) view).getChildAt(i), urlPart);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page that the web view loaded, as the web host (the cloud stand-in) serves it. */
    public static String page(WebView view) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        if (url == null) {
            throw new AssertionError("the web view loaded no page");
        }
        Uri u = Uri.parse(url);
        try (InputStream in = new URL("http://127.0.0.1:" + CloudServer.DEFAULT_PORT + u.getEncodedPath() + "?"
                + u.getEncodedQuery()).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }

    /** The value of the first match of the pattern's group 1 in the page, or fails. */
    public static String find(String page, String regex) {
        Matcher m = Pattern.compile(regex).matcher(page);
        if (!m.find()) {
            throw new AssertionError("no " + regex + " in " + page);
        }
        return m.group(1).replace("&amp;", "&");
    }

    /** A tap on a link of the page: the app's WebViewClient may take it, else the view loads it. */
    @SuppressWarnings("deprecation")
    static void tapLink(WebView view, String href) throws Exception {
        String url = Uri.parse(shadowOf(view).getLastLoadedUrl()).buildUpon().build().toString();
        url = url.substring(0, url.lastIndexOf('/') + 1) + href;
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
        AppHost.run(500);
    }

    /** The object that the app registered for the page's scripts under the name. */
    static Object bridge(WebView view, String name) {
        Object bridge = shadowOf(view).getJavascriptInterface(name);
        if (bridge == null) {
            throw new AssertionError("no bridge " + name);
        }
        return bridge;
    }

    /** A query parameter of the web view's page. */
    static String param(WebView view, String name) {
        return Uri.parse(shadowOf(view).getLastLoadedUrl()).getQueryParameter(name);
    }
}
