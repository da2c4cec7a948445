/*
 * Hosts a screen with home and me tabs that swap fragments in one content container, plus a
 * WebView set up with JavaScript and DOM storage. In initViewsAndEvents the layout is inflated,
 * views are looked up and listeners attached, in that order, and home is marked selected. When the
 * launching intent carries extras, they are passed whole as the arguments of a WebViewFragment.
 * Tapping a tab replaces the container's fragment with a new instance and moves the selected
 * state.
 */
package com.cydedex.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.support.widget.itemview.RadioItemView;
import com.cydedex.ui.fragment.MeBusinessFragment;
import com.cydedex.ui.fragment.WebViewFragment;
import com.cydedex.ui.service.meshareservice.AlarmNotificationReceiver;
import com.cydedex.ui.service.remote.CydedexServiceReceiver;
import com.cydedex.ui.service.remote.OldCydedexReceiver;

public class BusinessMainActivity extends BaseActivity implements View.OnClickListener, androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback,
SharedPreferences.OnSharedPreferenceChangeListener {
	private RadioItemView homeItem, meItem;
	private View[] tabViews;
	private ProgressBar progressBar;
	private WebView webView;

	private int currentTab = -1;

	private CydedexServiceReceiver remoteServiceA = null;
	private OldCydedexReceiver remoteServiceB = null;

	private AlarmNotificationReceiver cydedexServiceConnection = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		// The layout must be set before initView looks up its views.
		setContentView(R.layout.activity_mainbusiness);
		initView();
		setListeners();
		Fragment fragment;
		homeItem.setSelected(true);
		// Every extra in the intent, not only the url, becomes the fragment's arguments.
		Bundle b = getIntent().getExtras();
		if (null != b) {
			String url = b.getString("url");
			b.putString("url", url);
			Log.d("alex", "here in initview and events busnesins" + url);
			fragment = new WebViewFragment();
			fragment.setArguments(b);
			FragmentTransaction bTransaction = getSupportFragmentManager().beginTransaction();
			// Without extras the container stays empty until a tab is tapped, even though home is
			// shown as selected.
			bTransaction.replace(R.id.main_activity_content1, fragment).commit();
			Log.d("alex", String.valueOf(url));
		}

	}

	private void initView() {
		homeItem = (RadioItemView) findViewById(R.id.riv_home);
		meItem = (RadioItemView) findViewById(R.id.riv_me);

		// 初始化web loading进度条
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);

		// 初始化webview 
		webView = (WebView) findViewById(R.id.webviewid);

		// These settings apply to the WebView found in the activity's own layout.
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		tabViews = new View[] { homeItem, meItem };

	}

	private void setListeners() {
		homeItem.setOnClickListener(this);
		meItem.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		Fragment fragment;

		switch (v.getId()) {
		case R.id.riv_home: //第一个 webview
			// Each tap builds a fresh fragment without arguments, so a url passed in the launching
			// intent is not reused here, and tapping the current tab still replaces it.
			fragment = new WebViewFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.main_activity_content1, fragment);
			transaction.commit();
			homeItem.setSelected(true);
			meItem.setSelected(false);

			break;

		case R.id.riv_me: //第二个 me fragment

			fragment = new MeBusinessFragment();
			FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
			tran.replace(R.id.main_activity_content1, fragment);
			tran.commit();
			// Selection is set on both items so that one tab at a time shows as selected.
			homeItem.setSelected(false);
			meItem.setSelected(true);

			break;

		}

	}

}
