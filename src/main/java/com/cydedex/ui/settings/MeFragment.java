/*
 * Builds the account tab: a header with nickname, login name and photo, a list of rows that open
 * profile, contacts, gallery, settings and web pages, a message icon and red badges for unread
 * items. Build flags from AppConfig and boolean resources hide rows, first in initViews and then
 * in initData, which relies on the row fields initViews found. Unread state lives in user
 * preferences, and this fragment listens to them and to posted EventMessage codes to refresh
 * badges, header and photo. Logout asks for confirmation, then stops requests, server engines and
 * push subscription before a remote logout sends the user to the start screen.
 */
package com.cydedex.ui.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.data.custom.CustomItem;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.facedetect.dredge.FaceRecognitionFragment;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.FileDownloader;
import com.cydedex.http.RequestLoader;
import com.cydedex.http.RequestManager;
import com.cydedex.immersionbar.ImmersionBar;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.session.LoginManager;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.BitmapCache;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.ImageDownloader;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.event.EventSharingFragment;
import com.cydedex.ui.friends.ContactListFragment;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.BrowserLauncher;
import com.cydedex.ui.login.StartActivity;
import com.cydedex.ui.service.NotificationHelper;
import com.cydedex.ui.service.meshareservice.AlarmNotificationReceiver;
import com.cydedex.ui.settings.gallery.GalleryFragment;
import com.cydedex.ui.settings.userinfos.ProfileFragment;
import com.cydedex.netdisk.model.TransferState;

/**
 * 我 tab 页，关联 fragment_me
 */
public class MeFragment extends BaseFragment2 implements View.OnClickListener,
													SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Kept so initData can hand the root to updateRelyView of the contacts and help rows.
	 */
	private ViewGroup rootView;
	private View userItem;
	private ImageView userPhotoView;
	private TextView userNameText;
	private TextView accountInfoText;
	private TextTextItemView customServiceItem;
	private TextTextItemView contactsItem;
	private TextTextItemView faceRecognitionItem;
	private TextTextItemView cloudMemoryItem;
	private TextTextItemView sharingItem;
	private TextTextItemView galleryItem;
	private TextTextItemView settingsItem;
	private TextTextItemView vouchersItem;
	private TextTextItemView payManaItem;
	private TextTextItemView integrationItem;
	private TextTextItemView helpItem;
	private TextTextItemView logoutItem;
	private ImageView msgIcon;
	/**
	 * Visible while no contact email is stored for the login.
	 */
	private ImageView redSpot;
	/**
	 * Created by performLogout and dismissed in the remote logout callback.
	 */
	private Dialog progressDialog;

	/**
	 * Registered in initViews for two notification-click actions, then unregistered and cleared in
	 * onDestroyView.
	 */
	private AlarmNotificationReceiver messageReceiver;

	@Override
	protected boolean isRetainable() {
		return true;
	}

	@Override
	protected boolean isOverlay() {
		return false;
	}

	@Override
	protected boolean isBackEnabled() {
		return false;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		// Inflated with a null parent, so the root layout params of fragment_me are not tied to
		// the container.
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_me, null);
		return rootView;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// In customized builds the visibility of six rows comes from the home_action entries of
		// the app's custom item config.
		if (AppConfig.isCustomizedBuild()) {     //根据自定义的功能项，选择显示
			customServiceItem.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.home_action.assistent));
			contactsItem.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.home_action.contacts));
			galleryItem.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.home_action.gallery));
			settingsItem.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.home_action.system_setting));
			helpItem.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.home_action.help_feedback));
			sharingItem.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.home_action.share));
		}
		// Runs after the customized block, so the no-assistant flag hides the service row even
		// when the config shows it.
		if (AppConfig.isNoAssistantBuild()) {
			customServiceItem.setVisibility(View.GONE);
		}
		contactsItem.updateRelyView(rootView);
		helpItem.updateRelyView(rootView);

		// Both levels can be null, so each is checked; registering lets onSharedPreferenceChanged
		// react to badge and counter changes, and onDestroyView removes it again.
		if (UserPrefs.getPrefs() != null) {
			SharedPreferences prefs = UserPrefs.getPrefs().getSharedPreferences();
			if (prefs != null)
				prefs.registerOnSharedPreferenceChangeListener(this);
		}

		// The listener sees only later changes, so the badges are drawn once from the current
		// prefs here.
		updateRedSpots();
	}

	@Override
	protected void initViews() {
		ImmersionBar.setStatusBarView(getActivity(), getStatusBarView());
		setTitleRes(R.string.title_home_me);

		userItem = findView(R.id.item_user);
		userPhotoView = findView(R.id.iv_user_photo);
		userNameText = findView(R.id.tv_user_name);
		accountInfoText = findView(R.id.tv_account_info);
		customServiceItem = findView(R.id.item_custom_service);
		contactsItem = findView(R.id.item_contacts);
		faceRecognitionItem = findView(R.id.item_face_recognition);
		cloudMemoryItem = findView(R.id.item_cloud_memory);
		sharingItem = findView(R.id.item_sharing);
		galleryItem = findView(R.id.item_gallery);
		// Gallery is hidden in lite, transfer, basic or compact builds; for customized builds
		// initData later sets its visibility again from the config.
		if (AppConfig.isLiteBuild() || AppConfig.isTransferBuild() || AppConfig.isBasicBuild() || AppConfig.isCompactBuild()) {
			galleryItem.setVisibility(View.GONE);
		}
		settingsItem = findView(R.id.item_settings);

		vouchersItem = findView(R.id.item_vouchers);
		if (AppConfig.isLiteBuild()) {
			vouchersItem.setVisibility(View.GONE);
		}
		payManaItem = findView(R.id.item_pay_mana);
		integrationItem = findView(R.id.item_intergration);
		helpItem = findView(R.id.item_help);
		if (AppConfig.isLiteBuild()) {
			helpItem.setVisibility(View.GONE);
		}
		logoutItem = findView(R.id.item_logout);
		msgIcon = findView(R.id.mIv_msg);
		// The no-gallery and tutorial builds each hide both the gallery and the custom service
		// rows.
		if (AppConfig.isNoGalleryBuild()) {
			galleryItem.setVisibility(View.GONE);
			customServiceItem.setVisibility(View.GONE);
		}
		if (AppConfig.isTutorialBuild()) {
			galleryItem.setVisibility(View.GONE);
			customServiceItem.setVisibility(View.GONE);
			// The tutorial row gets its listener only in tutorial builds, so elsewhere tapping it
			// does nothing.
			findView(R.id.item_tutorial).setOnClickListener(this);
		}

		if (AppConfig.isCompactBuild() || AppConfig.isBasicBuild()) {
			integrationItem.setVisibility(View.GONE);
		}

		int unreadCount = UserPrefs.getPrefs().getInt("key_unread_msg_number", 0);
		// The icon depends only on whether the stored count is above zero: 3 gives
		// icon_msg_coming, while 0 or a missing key gives icon_msg_empty.
		msgIcon.setImageResource(unreadCount > 0 ? R.drawable.icon_msg_coming : R.drawable.icon_msg_empty);


		redSpot = findView(R.id.red_spot);
		// INVISIBLE rather than GONE keeps the spot's space in the layout when an email exists.
		redSpot.setVisibility(TextUtils.isEmpty(LoginManager.getContactEmail()) ? View.VISIBLE : View.INVISIBLE);

		// These two rows are driven by boolean resources rather than by build flags.
		boolean showFaceRecognition = AppUtils.getBooleanRes(R.bool.show_face_recognition_entrance);
		faceRecognitionItem.setVisibility(showFaceRecognition ? View.VISIBLE : View.GONE);
		boolean showCloudMemory = AppUtils.getBooleanRes(R.bool.show_cloud_memory_entrance);
		cloudMemoryItem.setVisibility(showCloudMemory ? View.VISIBLE : View.GONE);

		// The rows and the message icon share this fragment as listener; onClick tells them apart
		// by id.
		customServiceItem.setOnClickListener(this);
		userItem.setOnClickListener(this);
		contactsItem.setOnClickListener(this);
		faceRecognitionItem.setOnClickListener(this);
		galleryItem.setOnClickListener(this);
		settingsItem.setOnClickListener(this);
		vouchersItem.setOnClickListener(this);
		payManaItem.setOnClickListener(this);
		integrationItem.setOnClickListener(this);
		helpItem.setOnClickListener(this);
		logoutItem.setOnClickListener(this);
		sharingItem.setOnClickListener(this);
		msgIcon.setOnClickListener(this);
		cloudMemoryItem.setOnClickListener(this);

		messageReceiver = new AlarmNotificationReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AppConfig.notificationClickAction);
		intentFilter.addAction("notification_live_click");
		// Registration errors are swallowed, so the screen still opens if the receiver cannot be
		// added; unregistering is guarded the same way.
		try {
			getContext().registerReceiver(messageReceiver, intentFilter);
		} catch (Exception e) {

		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.item_custom_service: {
				// Clearing this flag makes onSharedPreferenceChanged hide the badges on both the
				// service and contacts rows.
				UserPrefs.putBoolean("has_unread_message", false);
				if (AppConfig.isLiveChatPageBuild()) {
					BrowserLauncher.openLiveChatPage(context);
				} else {
					BrowserLauncher.openLiveChat(context);
				}
				break;
			}
			case R.id.mIv_msg: {
				openPublicMessages(getContext());
				// Resetting the count to 0 after opening the page makes the preference listener
				// switch the icon to the empty image.
				UserPrefs.getPrefs().putInt("key_unread_msg_number",0);
				break;
			}
			case R.id.item_user: {
				StandardActivity.startFragment(getActivity(),ProfileFragment.class);
				break;
			}
			case R.id.item_contacts: {
				StandardActivity.startFragment(getActivity(),ContactListFragment.class);
				break;
			}
			case R.id.item_face_recognition: {
				StandardActivity.startFragment(getActivity(),FaceRecognitionFragment.class);
				break;
			}
			case R.id.item_cloud_memory: {
				BrowserLauncher.openCloudMemory(context);
				break;
			}
			case R.id.item_sharing: {
				StandardActivity.startFragment(getActivity(),EventSharingFragment.class);
				break;
			}
            case R.id.item_gallery: {
				StandardActivity.startFragment(getActivity(), GalleryFragment.class);
				break;
			}
			case R.id.item_settings: {
				StandardActivity.startFragment(getActivity(),SettingsFragment.class);
				break;
			}
			case R.id.item_vouchers: {
				BrowserLauncher.openVouchers(context);
				break;
			}
			case R.id.item_pay_mana: {
				BrowserLauncher.openPaymentManagement(context);
				break;
			}
			case R.id.item_intergration: {       //集成
				StandardActivity.startFragment(getActivity(), IntegrationFragment.class);
				break;
			}
			case R.id.item_help: {       //帮助中心
				if (AppConfig.isLiteBuild()) {
					// Lite builds already hide this row; returning here keeps a tap from opening
					// the help center anyway.
					return;
				}
				BrowserLauncher.openHelpCenter(context);
				break;
			}
			case R.id.item_logout: {
				DialogHelper.createResourceDialogWithButtons(getActivity(), R.string.dlg_more_logoutmessage, R.string.cancel,
								R.string.dlg_more_logoutsure, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Only the positive button logs out; cancel just closes
										// the dialog.
										if (which == DialogInterface.BUTTON_POSITIVE) {
											performLogout();
										}
									}
								});
				break;
			}
			case R.id.item_tutorial: {
				BrowserLauncher.openTutorialVideo(context);
				break;
			}
		}
	}

	/**
	 * Last step of performLogout. The remote logout callback runs whatever the result code is: it
	 * dismisses the loading dialog, clears the cached login, opens StartActivity and finishes the
	 * host activity.
	 */
	private void logout() {
		NotificationHelper.getInstance().cancelAllNotifications(getContext());

		LoginManager.logoutRemote(new LoginManager.ResultListener() {
			@Override
			public void onResult(int result) {
				if (null != progressDialog) {
					progressDialog.dismiss();
				}

				LoginManager.clearCachedLogin();

				startActivity(new Intent(getContext(), StartActivity.class));
				finishActivity();
			}
		});
	}

	/**
	 * Static so other screens can open the public message page with any Context; it starts
	 * WebActivity hosting BrowserFragment with the message title, the notification URL from
	 * ApiUrls and business type 9.
	 */
	public static void openPublicMessages(Context context) {
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra("extra_fragment", BrowserFragment.class);
		intent.putExtra("load_title", context.getString(R.string.txt_public_msg));
		intent.putExtra("load_url", ApiUrls.getNotificationUrl());
		intent.putExtra("business_type", 9);
		context.startActivity(intent);
	}

	/**
	 * Order matters: flag a first data refresh for the next login, show the loading dialog, reset
	 * the permission flag, stop requests and downloads, drop both server engines, unbind push, and
	 * only then log out remotely so the dialog exists when the callback dismisses it.
	 */
	private void performLogout() {
		UserPrefs.putBoolean("key_frist_refresh_data", true);

		progressDialog = DialogHelper.createLoadingDialog(getContext(), R.string.txt_logging_out);

		UserPrefs.getPrefs().putBoolean("hasrequestpermission",false);

		RequestManager.release();
		FileDownloader.stopAll();
		RequestLoader.cancelAll();

		ServerEngine.getInstance().disconnect();
		ServerEngine.getInstance().clearObservers();
		// The old-platform engine is touched only when getInstanceOrAcquire returns an instance;
		// its observers are cleared before disconnecting, the reverse of the order used above.
		if (OldPlatformServerEngine.getInstanceOrAcquire() != null) {
			OldPlatformServerEngine.getInstanceOrAcquire().clearObservers();
			OldPlatformServerEngine.getInstanceOrAcquire().disconnect();
		}

		if (CydedexApp.getInstance().isFcmSupported()) {
			// The token request is asynchronous and logout() below does not wait for it, so the
			// push unbind may finish after the screen has changed.
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(Task<String> task) {
					String token;
					try {
						// getResult throws when the task failed, and then the push step is
						// skipped.
						token = task.getResult();
					} catch (Exception e) {
						return;
					}

					if (!TextUtils.isEmpty(token)) {

						Logger.logInfoWithTag("FCMIDService", "FCM token received");
						String loggedUserId = LoginManager.getUserId();
						if (!TextUtils.isEmpty(loggedUserId)) {
							// Drops the topic named after the user id so this device stops getting
							// that topic once the user is logged out.
							FirebaseMessaging.getInstance().unsubscribeFromTopic(loggedUserId);
						}
						LoginManager.bindPushToken(token, (result, json) -> {});
					}
				}
			});
		}

		logout();
	}


	/**
	 * Only for Cydedex users. A photo id stored in prefs overwrites the caller's user.photoid. A
	 * cached bitmap is shown at once, then the photo is always downloaded again in the background.
	 */
	private void saveLoadedPhoto(UserInfo user) {
		// Non-Cydedex users get no photo. The stored photo id is written into the passed UserInfo,
		// and the cache key is the photo URL built with the token.
		if (LoginManager.isCydedexUser()) {
			String photoid = UserPrefs.getString("key_user_profile", "");
			if (!TextUtils.isEmpty(photoid))
				user.photoid = photoid;
			// Without any photo id nothing is shown and nothing is downloaded.
			if (TextUtils.isEmpty(user.photoid)) return;
			final UserInfo info = user;
			final Bitmap cachedBitmap = BitmapCache.getInstance().getBitmap(UrlUtils.buildUrlWithToken(user.photoid));
			if (null != cachedBitmap && null != getActivity()) {
				runOnUi(new Runnable() {
					@Override
					public void run() {
						// The Runnable can run after the view is gone, so it checks isViewAlive
						// first and also skips a recycled bitmap.
						if (!isViewAlive() || null == cachedBitmap) {
							return;
						}
						if (!cachedBitmap.isRecycled()) {
							userPhotoView.setImageBitmap(cachedBitmap);
							BitmapCache.getInstance().putBitmap(UrlUtils.buildUrlWithToken(info.photoid), cachedBitmap);
						}
					}
				});
			}
			// Each call starts a new thread, and onStart plus event 6 both call this, so each
			// visible start downloads the photo again.
			new Thread(new Runnable() {

				@Override
				public void run() {
					final Bitmap bitmap = ImageDownloader.downloadBitmap(UrlUtils.buildUrlWithToken(info.photoid));
					if (null != bitmap && null != getActivity()) {
						runOnUi(new Runnable() {
							@Override
							public void run() {
								if (isViewAlive()) {
									userPhotoView.setImageBitmap(bitmap);
								}
								// The fresh bitmap is cached even when the view is gone, so the
								// next call can show it from the cache at once.
								BitmapCache.getInstance().putBitmap(UrlUtils.buildUrlWithToken(info.photoid), bitmap);
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * One preference flag drives the badges on both the service and the contacts rows.
	 */
	private void updateRedSpots() {
		if (UserPrefs.getBoolean("has_unread_message", false)) {
			customServiceItem.showRedSpot(true);
			contactsItem.showRedSpot(true);
		} else {
			customServiceItem.showRedSpot(false);
			contactsItem.showRedSpot(false);
		}
	}

	private void showUserInfo(UserInfo userInfo) {
		userNameText.setText(userInfo.nickname);
		// The second line shows the login name from LoginManager, not a field of the passed
		// UserInfo.
		accountInfoText.setText(LoginManager.getLoginName());
	}

	@Override
	protected void handleEvent(EventMessage event) {
		// Code 422 carries an int: 0 is only logged and any other value logs out without the
		// confirm dialog. 5 refreshes the header text, 6 the photo, 309 sets the contacts badge
		// from a Boolean and 214 turns on the service badge.
		switch (event.what) {
			case 422:
				int flag = (int)event.obj;
				if (flag == 0) {
					Logger.logInfo("flag:0");
				}else {
					Logger.logInfo("flag:1");
					performLogout();
				}
				break;
			case 5:
				showUserInfo(LoginManager.getUserInfo());
				break;

			case 6:
				saveLoadedPhoto(LoginManager.getUserInfo());
				break;

			case 309: {
				Boolean unconfirmed = (Boolean) event.obj;
				contactsItem.showRedSpot(unconfirmed);
				break;
			}
			case 214:
				customServiceItem.showRedSpot(true);
				break;

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Transfer builds turn TransferState on each time this tab resumes.
		if (AppConfig.isTransferBuild()) {
			TransferState.enabled = true;
		}

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only these two keys are handled; changes to any other key are ignored.
		if (key.equals("has_unread_message"))
			updateRedSpots();
		else if (key.equals("key_unread_msg_number")) {
			int unreadCount = UserPrefs.getPrefs().getInt("key_unread_msg_number", 0);
			msgIcon.setImageResource(unreadCount > 0 ? R.drawable.icon_msg_coming : R.drawable.icon_msg_empty);
		}
	}

	boolean pendingFlag = false;
	@Override
	public void onStart() {
		super.onStart();

		// The header and photo are refreshed every time the tab starts, which picks up profile
		// edits made on other screens.
		UserInfo user = LoginManager.getUserInfo();
		showUserInfo(user);
		saveLoadedPhoto(user);
	}

	@Override
	public void onDestroyView() {
		// Mirrors the registration done in initData.
		if (UserPrefs.getPrefs() != null) {
			SharedPreferences prefs = UserPrefs.getPrefs().getSharedPreferences();
			if (prefs != null)
				prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
		if (messageReceiver != null) {
			try {
				getContext().unregisterReceiver(messageReceiver);
			} catch (Exception e) {

			}
			// Nulling the receiver means a second pass here does not try to unregister it again.
			messageReceiver = null;
		}
		super.onDestroyView();
	}
}
