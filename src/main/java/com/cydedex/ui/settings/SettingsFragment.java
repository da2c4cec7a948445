/*
 * Builds the system settings screen: rows open sub-pages, the Play Store page or a cache-clearing
 * flow, and a switch stores the gyroscope preference. Cache work goes through a Handler. Message 2
 * starts a background size calculation whose result fills the clear-cache row. Message 1 is sent
 * only after the user confirms a dialog; it clears cached files in the background and then sends
 * message 2 again, so the shown size refreshes. initViews looks up every row and queues the first
 * size calculation, initData fills the title and version, and pending messages are dropped on
 * destroy.
 */
package com.cydedex.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.n.preference.PlayerPrefs;
import com.cydedex.session.MediaDao;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.settings.userinfos.ImageLoadFragment;
import com.cydedex.ui.settings.userinfos.MsgPushFragment;
import com.cydedex.ui.settings.userinfos.ProfileFragment;
import com.cydedex.ui.settings.userinfos.ResetPasswordFragment;

/**
 * 系统设置界面
 *
 */
public class SettingsFragment extends BaseFragment2
		implements View.OnClickListener
{

	private TextTextItemView					accountInfoItem;
	private TextTextItemView					passwordItem;
	private TextTextItemView					msgPushItem;
	private TextTextItemView					authManagerItem;
	private TextTextItemView					notificationItem;
	private TextTextItemView					playMgrItem;
	private TextTextItemView					gyroItem;
	private TextTextItemView					imageLoadItem;
	private TextTextItemView					clearCacheItem;
	private TextTextItemView					updateItem;
	private TextTextItemView					aboutItem;

	private LoadingSwitch						gyroSwitch;

	/**
	 * Created without a looper argument, so it is bound to the looper of the thread that
	 * constructs the fragment. A what of 1 clears the cache, 2 recomputes its size, and any other
	 * value is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what)
			{
			case 1:
				new ClearCacheTask().execute();
				break;

			case 2:
				new CacheSizeTask().execute();
				break;
			}
		};
	};

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.item_account_info:
			startPage(ProfileFragment.class);
			break;
		case R.id.item_password:
			startPage(ResetPasswordFragment.class);
			break;
		case R.id.item_msg_push:
			startPage(MsgPushFragment.class);
			break;
		case R.id.item_auth_manager:
			startPage(TwoFactorAuthFragment.class);
			break;
		case R.id.item_notification_manager:
			startPage(NotificationManageFragment.class);
			break;
		case R.id.item_image_load:
			startPage(ImageLoadFragment.class);
			break;
		case R.id.item_clear_cache:
			clearCache();
			break;
		case R.id.item_play_mgr:
			startPage(PlayManageFragment.class);
			break;
		case R.id.item_update:
			openAppStore(getActivity());
			break;
		case R.id.item_about:
			startPage(AboutFragment.class);
			break;
		}
	}

	/**
	 * A null context does nothing. It first asks the Play Store app for this package's page. If
	 * that throws, for example when no activity handles the intent, the same page opens as a web
	 * URL instead. FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
	 */
	public static void openAppStore(Context context) {
		if (context == null) {
			return;
		}

		try
		{
			final String pkgName = context.getPackageName();

			if (pkgName != null)
			{
				Uri uri = Uri.parse("market://details?id=" + pkgName);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);

				intent.setPackage("com.android.vending");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * 清空缓存
	 */
	private void clearCache() {
		DialogHelper.createTitledResourceDialog(getContext(), R.string.setting_clear_cache_content,
								R.string.cancel, R.string.ok, false, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Only the positive button sends message 1; any other
										// button leaves the cache untouched.
										if (which == DialogInterface.BUTTON_POSITIVE) {
											handler.sendEmptyMessage(1);
										}
									}
								});
	}

	@Override
	protected void initData(Bundle savedInstanceState)
	{
		setTitle(R.string.txt_system_settings);
		// Depends on initViews having already assigned updateItem; called before it, this line
		// would throw a NullPointerException.
		updateItem.setValueText(CydedexApp.getVersionName());
	}

	@Override
	protected void initViews()
	{
		accountInfoItem = findView(R.id.item_account_info);
		passwordItem = findView(R.id.item_password);
		msgPushItem = findView(R.id.item_msg_push);
		notificationItem = findView(R.id.item_notification_manager);
		authManagerItem = findView(R.id.item_auth_manager);
		playMgrItem = findView(R.id.item_play_mgr);
		imageLoadItem = findView(R.id.item_image_load);
		clearCacheItem = findView(R.id.item_clear_cache);
		updateItem = findView(R.id.item_update);
		aboutItem = findView(R.id.item_about);
		gyroItem = findView(R.id.item_gyro);

		gyroSwitch = gyroItem.getLoadingSwitchView();
		// The switch state is an int: 1 when the stored "use_gyroscope" flag is true, 0 otherwise,
		// with true assumed when nothing is stored.
		gyroSwitch.setState(PlayerPrefs.getBoolean("use_gyroscope", true) ? 1 : 0);
		gyroSwitch.setOnCheckedChangedListener(gyroListener);

		accountInfoItem.setOnClickListener(this);
		passwordItem.setOnClickListener(this);
		msgPushItem.setOnClickListener(this);
		notificationItem.setOnClickListener(this);
		authManagerItem.setOnClickListener(this);
		playMgrItem.setOnClickListener(this);
		imageLoadItem.setOnClickListener(this);
		clearCacheItem.setOnClickListener(this);
		updateItem.setOnClickListener(this);
		aboutItem.setOnClickListener(this);

		// Queues the first size calculation, so the clear-cache row shows a size as soon as the
		// screen opens.
		handler.sendEmptyMessage(2);
	}

	LoadingSwitch.OnCheckedChangedListener gyroListener = new LoadingSwitch.OnCheckedChangedListener() {

		@Override
		public void onCheckedChanged(View v, int checked) {
			if (v == gyroSwitch) {
				// Maps the int state back to the boolean preference: 1 stores true and any other
				// value stores false.
				PlayerPrefs.setBoolean("use_gyroscope", checked == 1 ? true : false);
			}
		}

	};

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container)
	{
		return inflater.inflate(R.layout.fragment_user_setting, null);
	}

	/**
	 * 执行清除缓存文件操作
	 */
	private class ClearCacheTask extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... params) {
			CacheFileUtils.clearCache();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread after the files are deleted, so the recomputed size reflects
			// the emptied cache. MediaDao.clearAll is then called only when an instance exists.
			handler.sendEmptyMessage(2);

			MediaDao dao = MediaDao.getInstance();
			if (dao != null) {
				dao.clearAll();
			}
		}
	}

	/**
	 * 计算缓存文件大小
	 */
	private class CacheSizeTask extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			clearCacheItem.setValueText(R.string.setting_clear_cache_calculate);
		}

		@Override
		protected String doInBackground(String... params) {
			return  CacheFileUtils.getCacheSize();
		}

		@Override
		protected void onPostExecute(String result) {
			// A null or empty size string replaces the placeholder with "0B".
			if (!TextUtils.isEmpty(result)) {
				clearCacheItem.setValueText(result);
			}
			else {
				clearCacheItem.setValueText("0B");
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (handler != null) {
			// Passing null removes every pending message and callback, so a queued clear or size
			// task cannot start after the fragment is gone.
			handler.removeCallbacksAndMessages(null);
		}
	}
}
