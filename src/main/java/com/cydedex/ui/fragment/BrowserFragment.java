package com.cydedex.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cydedex.R;
import com.cydedex.ui.smartz.subscribe.GooglePayWebFragment;

/**
 * The app's web page: loads the "load_url" argument under the "load_title" title; "business_type"
 * tells which page it is (the menu and title follow it). The page, its bridge and its payments are
 * those of GooglePayWebFragment.
 */
public class BrowserFragment extends GooglePayWebFragment {

    public static BrowserFragment newInstance(String title, String url, int businessType) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString("load_title", title);
        args.putString("load_url", url);
        args.putInt("business_type", businessType);
        fragment.setArguments(args);
        return fragment;
    }

    // Subclasses build their page through inflateLayout, which ends in the browser's layout.
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflateLayout(inflater, container);
    }

    @Override
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        return super.createView(inflater, container);
    }

    public WebView getWebView() {
        return (WebView) findView(R.id.web_client);
    }
}
