/*
 * Shows a web page titled "Revenue". inflateLayout builds the view, turns on JavaScript and DOM
 * storage for its WebView, and loads the URL from the "url" extra of the host activity's intent.
 * The click, preference and business-mode callbacks are empty.
 */
package com.cydedex.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.cydedex.R;
import com.cydedex.library.activity.BaseFragment2;

public class WebViewFragment extends BaseFragment2 implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    public WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void initViews()
    {
        progressBar = (ProgressBar) findView(R.id.progressBar1);
        setTitle("Revenue");
    }


    @Override
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_web_mroms, container, false);
        webView=root.findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);



        // The host activity's intent must carry extras: getExtras() returns null without them, and
        // getString would then throw NullPointerException.
        String url = getActivity().getIntent().getExtras().getString("url");

        // Without a "url" extra nothing is loaded and the WebView stays empty.
        if (url != null) {
            Log.d("robin","url is in webmroms  "+url);
            webView.loadUrl(url);

        }
        return root;
    }

    @Override
    protected void applyBusinessMode(Bundle businessMode) {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
