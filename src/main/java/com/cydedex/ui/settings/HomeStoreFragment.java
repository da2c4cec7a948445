/*
 * Shows a web store page in a WebView that runs JavaScript and has DOM storage on, with a progress
 * bar shown while a page loads and hidden when it finishes. Each page start and finish also runs a
 * script that hides the page element with id w-livechat. The back key walks the WebView history
 * before handing back to the host activity. The preference, click and data callbacks are empty.
 */
package com.cydedex.ui.settings;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import com.cydedex.R;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.ui.service.NotificationHelper;

/**
 * 商店页，关联 fragment_home_store
 */
public class HomeStoreFragment extends BaseFragment2 implements View.OnClickListener,
													SharedPreferences.OnSharedPreferenceChangeListener, ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Set in createView, where the WebView is configured and loaded, and found again in initViews;
	 * the key listener checks it for null before use.
	 */
	private WebView webView;
	/**
	 * Assigned only in initViews, while the progress and page callbacks set its visibility, so
	 * those callbacks depend on initViews having run.
	 */
	private ProgressBar progressBar;

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

	}

	@Override
	protected void initViews() {
		// Cancels notifications through NotificationHelper each time the store screen binds its
		// views.
		NotificationHelper.getInstance().cancelAllNotifications(getContext());

		webView = findView(R.id.webview);
		progressBar = findView(R.id.progressBar1);

	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		// attachToRoot is false so the fragment host, not the inflater, attaches the view to the
		// container.
		View view = inflater.inflate(R.layout.fragment_home_store, container, false) ;
		webView = view.findViewById(R.id.webview);
		//返回WebSettings类型，用于配置WebView。
		WebSettings webSettings = webView.getSettings();
		//WebView 启用了javascript脚本执行.
		webSettings.setJavaScriptEnabled(true);
		//WebView 启用了本地存储接口
		webSettings.setDomStorageEnabled(true);

		webView.setWebViewClient(new WebViewClient());
		// Any progress below 100 shows the bar; for example 40 gives VISIBLE and 100 gives GONE.
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				/**
				 * Tells the host application the current progress of loading a page.
				 * 告诉宿主应用程序当前的加载页面的进展。
				 * Param: view – The WebView that initiated the callback.
				 * newProgress – Current page loading progress, represented by an integer from 0 to 100.
				 */
				if (newProgress == 100){
					progressBar.setVisibility(View.GONE);
				}else {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});

		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
				// Runs script inside the page that sets the display of the element with id
				// w-livechat to none; it runs at both start and finish so the element is hidden
				// once the loaded page contains it.
				webView.loadUrl("javascript:(function() { document.getElementById('w-livechat').style.display='none';})()");
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
				webView.loadUrl("javascript:(function() { document.getElementById('w-livechat').style.display='none';})()");
			}
		});

		// Loading starts inside createView, so the progress and page callbacks can fire as soon as
		// the view is in place.
		webView.loadUrl("https://www.shop.example");

		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back first walks the web history, then leaves the screen. Only back key
				// events are consumed; other keys reach the page.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if ((keyCode == KeyEvent.KEYCODE_BACK)&&(webView != null)) {
						if (webView.canGoBack()){
							webView.goBack();// 返回前一个页面
						}else {
							// With no web history left, the back press goes to the activity so the
							// screen closes in the usual way.
							getActivity().onBackPressed();
						}
						return true;
					}
				}
				// A back key event that is not ACTION_DOWN, such as its release, also returns true
				// here; every other key returns false and goes on to the page.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		return view;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
	}

	@Override
	public void onClick(View v) {
	}


}
