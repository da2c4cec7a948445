/*
 * Keeps the signed-in account as one static LoginInfo and sends the account, verification,
 * registration, scene-mode and schedule HTTP requests. Each login entry point builds an
 * HttpRequest and registers a LoginCallback in pendingRequests under an email or phone key. A
 * second login for the same key while one is in flight only adds a listener to that callback. On
 * success the callback fills loginInfo from the response, writes it to the "mLoginInfo" preference
 * and broadcasts success; on code 1300 from a non-silent request it tears down networking and
 * reopens StartActivity. Most requests after login carry the token from loginInfo and return false
 * unsent when isTokenValid fails.
 */
package com.cydedex.session;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cydedex.AppConfig;
import com.cydedex.InstallationId;
import com.cydedex.CydedexApp;
import com.cydedex.api.HttpCallbacks.ItemCallback;
import com.cydedex.api.HttpCallbacks.ParcelableListCallback;
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.data.LoginInfo;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.UserInfo;
import com.cydedex.data.sceneschedule.ScheduleInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformSession;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ApiUrls.HostType;
import com.cydedex.http.FileDownloader;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestManager;
import com.cydedex.http.RequestManager.HttpResultListener;
import com.cydedex.http.RequestThreadPool;
import com.cydedex.http.ResponseCallback;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.social.SocialUser;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.login.StartActivity;
import com.cydedex.ui.service.NotificationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录管理器
 * 协调本地存储、HTTP 会话、旧平台登录及账户信息管理。
 */
public class LoginManager
{
	/**
	 * The shared in-memory session, null when nothing is loaded. LoginCallback replaces it on a
	 * successful login, loadLoginInfo and getLoginInfoLazy fill it from storage, and the
	 * logoutRemote response sets it back to null.
	 */
	private static LoginInfo loginInfo = null;

	/**
	 * Starts at 1 and is overwritten only when fetchCloudStatus parses a cloud_status value, so
	 * getCloudStatus returns 1 until then.
	 */
	static int cloudStatus = 1;

	/**
	 * The last password handed to a login method; the public login wrappers md5-hash it before it
	 * lands here. getSavedPassword prefers it over the stored preference.
	 */
	private static String password = "";

	public interface CloudStatusListener
	{
		void onRecv(int status);
	}

	public interface PhoneVerifyIdListener
	{
		/**
		 * verifyId is the empty string when the request failed or the response carried no
		 * verify_id.
		 */
		void onPhoneVerifyId(int ret, String verifyId);
	}

	public interface ResultListener
	{
		void onResult(int ret);
	}

	public interface ModeStatusListener
	{
		void onStatusResult(int ret, int status);
	}

	public interface LoginResultListener
	{
		/**
		 * Registration paths call this with a null resJsonObj when they report a failure or skip
		 * the follow-up login.
		 */
		void onLoginResult(int ret, JSONObject resJsonObj);
	}

	public interface VerifyIdListener
	{
		void onVerifyId(int ret, String verifyId);
	}

	/** 正在进行的登录请求，避免重复发起 */
	private static final HashMap<String, LoginCallback> pendingRequests = new HashMap<>();

	/**
	 * Returns the live map itself, not a copy, so callers see entries as they are added and
	 * removed. The wildcard value type stops callers from putting entries, but they can still
	 * remove or clear them.
	 */
	public static HashMap<String, ?> getPendingRequests()
	{
		return pendingRequests;
	}


	/**
	 * 登录回调封装（支持多监听者合并）
	 */
	static class LoginCallback implements HttpResultListener
	{
		/**
		 * Same key the callback is stored under in pendingRequests; onHttpResult removes it first,
		 * so any later login for this account sends a fresh request.
		 */
		final String key;
		final boolean remember;
		/**
		 * Passed into the LoginInfo built from a successful response; the shown login paths use
		 * constructors that leave it null.
		 */
		final SocialUser socialUser;
		/**
		 * The listener of the caller that started the request; it is notified before any listener
		 * merged in later.
		 */
		LoginResultListener listener = null;
		/**
		 * Listeners from callers that asked for the same key while this request was in flight,
		 * created on the first addCallback.
		 */
		ArrayList<LoginResultListener> pendingListeners = null;
		/**
		 * When true, a code 1300 reply is only passed to the listeners, without the teardown and
		 * restart of the login screen.
		 */
		boolean silent = false;

		public LoginCallback(String key, boolean remember, LoginResultListener listener)
		{
			this(key, remember, null, listener);
		}

		public LoginCallback(boolean silent, String key, boolean remember, LoginResultListener listener)
		{
			// Delegates to the four-argument constructor with no social user, then marks the
			// request silent; the phone-with-verify and email-password logins use this form.
			this(key, remember, null, listener);

			this.silent = silent;
		}

		public LoginCallback(String key, boolean remember, SocialUser socialUser, LoginResultListener listener)
		{
			this.key = key;
			this.remember = remember;
			this.socialUser = socialUser;
			this.listener = listener;
		}

		/**
		 * A null listener is ignored, so the list stays null until a real listener arrives; all
		 * listeners are later called in the order they were added.
		 */
		public void addCallback(LoginResultListener listener)
		{
			if (null != listener)
			{
				if (null == pendingListeners)
				{
					pendingListeners = new ArrayList<>();
				}

				pendingListeners.add(listener);
			}
		}

		@Override
		public void onHttpResult(int ret, JSONObject jsonObj)
		{
			try
			{
				// Removing the key before any handling means a listener can start a new login for
				// the same account from inside its callback without being merged into this
				// finished one.
				pendingRequests.remove(key);
				if (!ResponseUtils.isSuccess(ret))
				{
					if(ResponseUtils.isCode1300(ret))
					{
						// Credential-expired path: release the request manager, stop downloads,
						// detach and disconnect both server engines, clear the stored login, then
						// reopen the start screen.
						if(!silent) {
							RequestManager.release();
							FileDownloader.stopAll();
							ServerEngine.getInstance().clearObservers();
							ServerEngine.getInstance().disconnect();
							ServerEngine.release();
							// The old-platform engine is released only when getInstanceOrAcquire
							// returns an instance.
							if(null != OldPlatformServerEngine.getInstanceOrAcquire()) {
								OldPlatformServerEngine.getInstanceOrAcquire().clearObservers();
								OldPlatformServerEngine.getInstanceOrAcquire().disconnect();
								OldPlatformServerEngine.release();
							}
							clearCachedLogin();

							Log.e("aaa", "-----------  凭据过期");
							Intent startIntent = new Intent(CydedexApp.getAppContext(), StartActivity.class);
							// FLAG_ACTIVITY_NEW_TASK is required because the activity is started
							// from the application context rather than from an Activity.
							startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							CydedexApp.getAppContext().startActivity(startIntent);
						}
					}
					else if(ResponseUtils.isCode100000003(ret))
					{
						// Code 100000003 does not end the session; it broadcasts
						// invalidPasswordAction with the server's error text under
						// "extra_show_toast_info" for whatever screen is listening.
						Intent it = new Intent(AppConfig.invalidPasswordAction);
						it.putExtra("extra_show_toast_info", ResponseUtils.getErrorMessage(ret));
						CydedexApp.getInstance().sendBroadcast(it);
					}
				}
				else
				{
					try {
						loginInfo = new LoginInfo(socialUser);
						loginInfo.fromJsonObj(jsonObj);
						if (null != loginInfo)
						{
							// The raw response JSON is stored first; saveLoginInfoAsync below
							// later overwrites the same preference with loginInfo.toString() on a
							// pool thread.
							CommonPrefs.getPrefs().putString("mLoginInfo", jsonObj.toString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}finally {

						// The finally block runs even if parsing threw, so the token is still
						// marked valid and every preference key below is written from whatever
						// fields loginInfo holds at this point.
						loginInfo.mIsTokenValid = true;

						//记录登录状态
						CommonPrefs.putBoolean("key_is_log_out", false);
						CommonPrefs.putString("key_dev_upgrade_ignore", "");
						// key_is_log_out and the user id go to CommonPrefs, while the scene-mode
						// and upgrade values below go to UserPrefs.
						CommonPrefs.putString("key_user_id", loginInfo.userId());

						UserPrefs.putInt("key_current_scene_mode", loginInfo.sceneMode);
						UserPrefs.putString("key_current_scene_mode_name", loginInfo.sceneModeName);
						UserPrefs.putBoolean("key_force_upgrade",loginInfo.forceUpgrade);
						UserPrefs.putString("key_srv_maint",loginInfo.srv_maint);
						UserPrefs.putLong("key_urgent_time",loginInfo.urgent_time);
						UserPrefs.putInt("key_scene_mode_schedule",loginInfo.mode_schedule);

						// The new-activity flag is raised only when the version is strictly newer:
						// stored 100 and received 120 stores 120 and sets the flag; received 100
						// changes nothing. The flag is never cleared here.
						if(loginInfo.propaganda_ver > UserPrefs.getLong("key_new_activity_time", 0L)) {  //设置最新活动状态
							UserPrefs.putLong("key_new_activity_time",loginInfo.propaganda_ver);
							UserPrefs.putBoolean("key_new_activity", true);
						}

						saveLoginInfoAsync(null);

						TransferState.enabled = false;

						// The success broadcast is sent only after the preference writes above and
						// after the asynchronous save has been queued.
						CydedexApp.getInstance().sendBroadcast(new Intent(AppConfig.loginSuccessAction));
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Listeners receive the raw ret and response on success and failure alike, the
				// first caller's listener first and then the merged ones.
				if (null != listener)
				{
					listener.onLoginResult(ret, jsonObj);
				}

				if (null != pendingListeners)
				{
					for (LoginResultListener listener : pendingListeners)
					{
						listener.onLoginResult(ret, jsonObj);
					}
				}
			}
		}
	}


	/**
	 * Completes changePassword: on success with a non-empty password it stores that value, already
	 * md5-hashed by changePassword, in loginInfo.user.password and queues a save. It then hands
	 * the listener the response's "new_token" value as the verify id, or an empty string when the
	 * response has none.
	 */
	static class PasswordChangeCallback implements HttpResultListener
	{
		VerifyIdListener listener;
		String password;

		public PasswordChangeCallback(VerifyIdListener listener, String password)
		{
			this.listener = null;
			this.password = null;
			this.listener = listener;
			this.password = password;
		}

		public void onHttpResult(int ret, JSONObject jsonObj)
		{
			String verifyId = "";
			try
			{
				// A failed change leaves the cached password untouched.
				if (ResponseUtils.isSuccess(ret) && !TextUtils.isEmpty(password))
				{
					loginInfo.user.password = password;
					saveLoginInfoAsync(null);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (listener != null)
				{
					// new_token is read whenever present, whether or not ret indicates success.
					if (jsonObj.has("new_token"))
					{
						try
						{
							verifyId = jsonObj.getString("new_token");
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					listener.onVerifyId(ret, verifyId);
				}
			}
		}
	}


	/**
	 * Completes updateUserInfo by copying into the cached user only the fields that pass the same
	 * filters used when sending them, non-empty strings and non-negative numbers. Fields left
	 * empty or negative keep their cached values.
	 */
	static class UserInfoUpdateCallback implements HttpResultListener
	{

		ResultListener listener = null;
		UserInfo userInfo = null;

		public UserInfoUpdateCallback(ResultListener listener, UserInfo userInfo)
		{
			this.listener = null;
			this.userInfo = null;
			this.listener = listener;
			this.userInfo = userInfo;
		}

		public void onHttpResult(int ret, JSONObject jsonObj)
		{
			try
			{
				if (ResponseUtils.isSuccess(ret) && userInfo != null)
				{
					if (!TextUtils.isEmpty(userInfo.nickname))
						loginInfo.user.nickname = userInfo.nickname;
					if (!TextUtils.isEmpty(userInfo.photoid))
						loginInfo.user.photoid = userInfo.photoid;
					if (userInfo.showdevice >= 0)
						loginInfo.user.showdevice = userInfo.showdevice;
					if (userInfo.gender >= 0)
						loginInfo.user.gender = userInfo.gender;
					if (!TextUtils.isEmpty(userInfo.location_level1))
						loginInfo.user.location_level1 = userInfo.location_level1;
					if (!TextUtils.isEmpty(userInfo.location_level2))
						loginInfo.user.location_level2 = userInfo.location_level2;
					if (!TextUtils.isEmpty(userInfo.location_level3))
						loginInfo.user.location_level3 = userInfo.location_level3;
					if (!TextUtils.isEmpty(userInfo.about))
						loginInfo.user.about = userInfo.about;

					// The merged user is saved asynchronously and then posted to
					// PermissionResultPoster subscribers with event code 5.
					saveLoginInfoAsync(null);

					PermissionResultPoster.postResult(new EventMessage(5, loginInfo.user));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (listener != null)
					listener.onResult(ret);
			}
		}
	}


	/**
	 * 将登录信息写入本地缓存
	 *
	 * @param listener LoginCompleteListener
	 */
	public static void saveLoginInfoAsync(final LoginCompleteListener listener)
	{
		// Does nothing while loginInfo is null, and the listener is then never called.
		if (null != loginInfo) {
			// The "LOGIN_INFO2" name is passed along, but saveLoginInfo writes the data to the
			// "mLoginInfo" preference entry.
			saveLoginInfo("LOGIN_INFO2", loginInfo.toString(), listener);
		}
	}

	public interface LoginCompleteListener
	{
		/**
		 * Called from RequestThreadPool's onResult after the preference write or read has been
		 * processed.
		 */
		void onComplete();
	}

	public static boolean requestContactEmailVerify(String email, final PhoneVerifyIdListener listener)
	{
		// An empty email returns false without sending; otherwise the result is whatever
		// sendRequest returns.
		if(TextUtils.isEmpty(email)) {
			return false;
		}
		else
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.modifyEmailPath);
			httpRequest.addParam("contact_email", email);
			// getToken yields null when the token is not valid, and that null is passed as the
			// token parameter.
			httpRequest.addParam("token", getToken());
			return RequestManager.sendRequest(httpRequest, new HttpResultListener()
			{
				public void onHttpResult(int ret, JSONObject jsonObj)
				{
					String verifyId = "";
					if(ResponseUtils.isSuccess(ret)) {
						try {
							// This endpoint nests verify_id inside a "data" object; on failure or
							// a missing field the listener gets an empty id.
							if(jsonObj.has("data")) {
								JSONObject data = jsonObj.getJSONObject("data");
								if(data.has("verify_id")) {
									verifyId = data.getString("verify_id");
								}
							}
						}catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

					if(listener != null)
						listener.onPhoneVerifyId(ret, verifyId);
				}
			});
		}
	}

	/**
	 * 请求邮箱的验证ID
	 *
	 * @param email String
	 * @param listener PhoneVerifyIdListener
	 * @return boolean
	 */
	public static boolean requestEmailVerifyId(String email, final PhoneVerifyIdListener listener)
	{
		// Unlike the contact-email request, this one sends no token, adds platform, language and
		// cid, and reads verify_id from the top level of the response.
		if(TextUtils.isEmpty(email)) {
			return false;
		}
		else
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.sendVerificationPath);
			httpRequest.addParam("email", email);
			httpRequest.addIntParam("platform", AppConfig.brandCode);
			httpRequest.addParam("language", CydedexApp.getLanguageCode());
			httpRequest.addIntParam("cid", AppConfig.platformCode);
			return RequestManager.sendRequest(httpRequest, new HttpResultListener()
			{
				public void onHttpResult(int ret, JSONObject jsonObj)
				{
					String verifyId = "";
					if(ResponseUtils.isSuccess(ret)) {
						try {
							if(jsonObj.has("verify_id")) {
								verifyId = jsonObj.getString("verify_id");
							}
						}catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

					if(listener != null)
						listener.onPhoneVerifyId(ret, verifyId);
				}
			});
		}
	}


	/**
	 * 邮箱密码登录
	 */
	protected static boolean loginByEmailPassword(String httpPath, final String email, final String password, String verify_id, String verify_code, final boolean remember, final LoginResultListener listener)
	{
		// Returns false unsent when email or password is empty; otherwise true when merged into a
		// pending request, or sendRequest's result.
		boolean ret = false;
		if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password))
		{
			// Shares the "email=..." key format with loginWithCertificate, so refresh and password
			// logins for one address merge into a single pending request.
			String key = buildEmailKey(email);
			if (pendingRequests.containsKey(key))
			{
				LoginCallback httpRes = pendingRequests.get(key);
				httpRes.addCallback(listener);
				ret = true;
			}
			else
			{
				// The password is persisted for getSavedPassword before the request goes out, even
				// if the login later fails.
				CommonPrefs.putString("key_user_pwd", password);
				HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_ACCESS, httpPath);
				httpRequest.addParam("email", email);
				httpRequest.addParam("password", password);
				Log.e("aaa", "登陆信息1   " + email);
				httpRequest.addParam("client", "0");
				httpRequest.addParam("language", CydedexApp.getLanguageCode());
				httpRequest.addIntParam("platform", AppConfig.brandCode);
				httpRequest.addIntParam("cid", AppConfig.platformCode);
				// Raw offset in seconds, ignoring daylight saving: UTC+8 gives 28800000 ms / 1000
				// = 28800.
				httpRequest.addIntParam("offset_second", TimeZone.getDefault().getRawOffset()/1000);
				httpRequest.addParam("client_version", CydedexApp.getVersionName());
				httpRequest.addParam("client_uuid", CacheFileUtils.getDeviceId());

				// Verification fields are added only when non-empty, so null or "" from a plain
				// login sends neither.
				if(!TextUtils.isEmpty(verify_id))
					httpRequest.addParam("verify_id", verify_id);

				if(!TextUtils.isEmpty(verify_code))
					httpRequest.addParam("verify_code", verify_code);

				httpRequest.addParam("app_info", buildAppInfo());

		        // This request is silent, so a code 1300 reply on the password path does not tear
		        // down the session or reopen the start screen.
		        final LoginCallback request = new LoginCallback(true, key, remember, listener);
				// Registered before sending so any login for the same key made while the request
				// is queued attaches to it.
				pendingRequests.put(key, request);
				ret = RequestManager.sendRequest(httpRequest, request);
			}
		}
		return ret;
	}

	/**
	 * Reads the stored login rather than the in-memory one, so it works before loginInfo is
	 * loaded; returns null for accounts that are not Cydedex users.
	 */
	public static String getPhoneNumber()
	{
		LoginInfo loginInfo = readStoredLoginInfo();
		if (null != loginInfo && loginInfo.isCydedexUser()) {
			return loginInfo.phoneNumber();
		}
		else {
			return null;
		}
	}

	private static String buildEmailKey(String email)
	{
		return "email=" + email;
	}

	/**
	 * Country code and number joined by a hyphen: "1" and "5550100" give "phone=1-5550100".
	 */
	private static String buildPhoneKey(String countryCode, String phone)
	{
		return "phone=" + countryCode + "-" + phone;
	}

	/**
	 * Same flow as requestContactEmailVerify but sends the address as security_email; verify_id is
	 * read from the nested "data" object.
	 */
	public static boolean requestSecurityEmailVerify(String email, final PhoneVerifyIdListener listener)
	{
		if(TextUtils.isEmpty(email)) {
			return false;
		}
		else
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.modifyEmailPath);
			httpRequest.addParam("security_email", email);
			httpRequest.addParam("token", getToken());
			return RequestManager.sendRequest(httpRequest, new HttpResultListener()
			{
				public void onHttpResult(int ret, JSONObject jsonObj)
				{
					Log.e("aaa",  "json   "+ jsonObj.toString());

					String verifyId = "";
					if(ResponseUtils.isSuccess(ret)) {
						try {
							if(jsonObj.has("data")) {
								JSONObject data = jsonObj.getJSONObject("data");
								if(data.has("verify_id")) {
									verifyId = data.getString("verify_id");
								}
							}
						}catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

					if(listener != null)
						listener.onPhoneVerifyId(ret, verifyId);
				}
			});
		}
	}


	/**
	 * Not gated on token validity; empty role or home type is left out, so with both empty only
	 * the token is sent.
	 */
	public static boolean setUserRole(String User_role,String Own_Home_Type, HttpResultListener mHttpResultListener){
		HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.propertySetPath);
		httpRequest.addParam("token", getToken());
		if (!TextUtils.isEmpty(User_role)) {
			httpRequest.addParam("user_role", User_role);
		}
		if (!TextUtils.isEmpty(Own_Home_Type)) {
			httpRequest.addParam("own_home_type", Own_Home_Type);
		}
		return RequestManager.sendRequest(httpRequest, mHttpResultListener);
	}



	/**
	 * 请求获取手机验证码
	 *
	 * @param phoneCountryCode String
	 * @param phoneNumber String
	 * @param verifyType int
	 * @param listener HttpResultListener
	 */
	public static boolean requestPhoneVerifyCode(String phoneCountryCode, String phoneNumber, int verifyType, final HttpResultListener listener)
	{
		// No argument checks; the values are sent as given together with language, platform and
		// cid.
		HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.forgetPasswdPath);
		httpRequest.addParam("phone_region", phoneCountryCode);
		httpRequest.addParam("phone_number", phoneNumber);
		httpRequest.addIntParam("verify_type", verifyType);
		httpRequest.addParam("language", CydedexApp.getLanguageCode());
		httpRequest.addIntParam("platform", AppConfig.brandCode);
		httpRequest.addIntParam("cid", AppConfig.platformCode);
		return RequestManager.sendRequest(httpRequest, listener);
	}

	public static String getTimeZoneVersion()
	{
		// Null when signed out, otherwise the time zone version stored in loginInfo.
		if (isLoggedIn()) {
			return loginInfo.mTimeZoneVersion;
		} else {
			return null;
		}
	}

	/**
	 * Only checks the credentials: it neither touches pendingRequests nor changes loginInfo, and
	 * sends the password exactly as given.
	 */
	public static boolean checkEmailLogin(String email, String password, HttpResultListener listener)
	{
		HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.emailLoginCheckPath);
		httpRequest.addParam("email", email);
		httpRequest.addParam("password", password);
		httpRequest.addIntParam("cid", AppConfig.platformCode);
		httpRequest.addIntParam("platform", AppConfig.brandCode);
		httpRequest.addParam("client", "0");
		httpRequest.addParam("client_version", CydedexApp.getVersionName());
		httpRequest.addParam("client_uuid", CacheFileUtils.getDeviceId());
		return RequestManager.sendRequest(httpRequest, listener);
	}

	public static String getUserId()
	{
		if (isLoggedIn()) {
			return loginInfo.userId();
		}
		else {
			return null;
		}
	}

	/**
	 * 判断是否处于登陆状态
	 *
	 * @return boolean
	 */
	public static boolean isLoggedIn()
	{
		// Signed in here means a loaded LoginInfo with a non-empty user id; whether the token
		// still works is checked separately by isTokenValid.
		return loginInfo != null && !TextUtils.isEmpty(loginInfo.userId());
	}

	public static String getCurrentEmail()
	{
		if (isLoggedIn()) {
			return loginInfo.email();
		}
		else {
			return null;
		}
	}

	public static String getContactEmail()
	{
		if (isLoggedIn()) {
			return loginInfo.contactEmail();
		}
		else {
			return null;
		}
	}


	/**
	 * 获取用户的登录信息
	 *
	 * @return LoginInfo 实例
	 */
	public static LoginInfo getLoginInfo()
	{
		// Returns null when loginInfo exists but has an empty user id; getLoginInfoLazy returns it
		// in that case too.
		return isLoggedIn() ? loginInfo : null;
	}

	/**
	 * 获取用户信息
	 *
	 * @return UserInfo
	 */
	public static UserInfo getUserInfo()
	{
		return isLoggedIn() ? loginInfo.user : null;
	}

	/**
	 * 获取用户密码
	 *
	 * @return String 用户密码
	 */
	public static String getPassword()
	{
		return isLoggedIn() ? loginInfo.user.password : null;
	}


	/**
	 * 获取登录名（邮箱、手机号或第三方账号）
	 */
	public static String getLoginName() {
		// Picks the first usable name: the email, then the formatted phone number when both region
		// and number are set, then the social account's user id, else null.
		if (isLoggedIn()) {
			if (!TextUtils.isEmpty(getCurrentEmail())) {
				return getCurrentEmail();
			} else if (!TextUtils.isEmpty(getLoginInfo().phoneRegion()) && !TextUtils.isEmpty(getLoginInfo().phoneNumber())){
				return getLoginInfo().formatPhoneNum();
			} else if (null != getLoginInfo().mSocialInfo && !TextUtils.isEmpty(getLoginInfo().mSocialInfo.getUserId())) {
				return getLoginInfo().mSocialInfo.getUserId();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public static String getAccountEmail()
	{
		// Like getPhoneNumber, this reads the stored login, so it can return an email while signed
		// out.
		LoginInfo loginInfo = readStoredLoginInfo();
		if (null != loginInfo && loginInfo.isCydedexUser()) {
			return loginInfo.email();
		}
		else {
			return null;
		}
	}

	/**
	 * 判断邮箱登陆状态
	 *
	 * @return boolean
	 */
	public static boolean isCydedexUser()
	{
		if(isLoggedIn())
			return loginInfo.isCydedexUser();
		else
			return false;
	}

	/**
	 * Token是否有效
	 *
	 * @return boolean
	 */
	public static boolean isTokenValid()
	{
		// All three must hold: a signed-in user, the valid flag set on login success and cleared
		// by invalidateToken and logout, and a non-empty token id.
		return isLoggedIn() && loginInfo.mIsTokenValid && !TextUtils.isEmpty(loginInfo.mTokenID);
	}

	/**
	 * 获取Token
	 *
	 * @return String
	 */
	public static String getToken()
	{
		// Most request methods pass this straight through, so an invalid session sends a null
		// token rather than failing locally.
		return isTokenValid() ? loginInfo.mTokenID : null;
	}


	/**
	 * 通过邮箱账号登陆
	 *
	 * @param email String
	 * @param password String
	 * @param remember boolean
	 * @param listener LoginResultListener
	 * @return boolean
	 */
	protected static boolean loginByEmail(final String email, final String password, final boolean remember, final LoginResultListener listener)
	{
		// The password is recorded before delegating, even when the login is then merged into a
		// pending request.
		LoginManager.password = password;
		// loginWithCertificate uses a stored login certificate when one exists and otherwise falls
		// back to the password login.
		return loginWithCertificate(ApiUrls.refreshLoginPath, email, password, remember, listener);
	}

	/**
	 * 通过手机账号登陆
	 *
	 * @param countryCode String
	 * @param phone String
	 * @param password String
	 * @param remember boolean
	 * @param listener LoginResultListener
	 * @return boolean
	 */
	private static boolean loginByPhone(final String countryCode, final String phone, final String password, final boolean remember, final LoginResultListener listener)
	{
		// Returns false unsent when country code, phone or password is empty.
		if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password))
		{
			String key = buildPhoneKey(countryCode, phone);
			// A login already in flight for this phone key takes the listener, and true is
			// returned.
			if (attachPendingCallback(key, listener))
			{
				return true;
			}
			else
			{
				LoginInfo storedInfo = readStoredLoginInfo();
				String refreshToken;
				// With a stored login certificate the login goes to the refresh endpoint with the
				// certificate instead of the phone and password.
				if(storedInfo != null && !TextUtils.isEmpty(storedInfo.login_cert)){
					refreshToken = storedInfo.login_cert;

					HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_ACCESS, ApiUrls.refreshLoginPath);
					if(!TextUtils.isEmpty(refreshToken)){
						httpRequest.addParam("login_cert", refreshToken);
					}
					httpRequest.addParam("client_uuid", CacheFileUtils.getDeviceId());
					httpRequest.addParam("client_version", CydedexApp.getVersionName());
					httpRequest.addParam("language", CydedexApp.getLanguageCode());

					// Not silent, so a code 1300 reply on a refresh login triggers the full
					// teardown and return to the start screen.
					LoginCallback request = new LoginCallback(key, remember, listener);
					pendingRequests.put(key, request);
					RequestManager.sendRequest(httpRequest, request);
					// This branch returns true whatever sendRequest returns.
					return true;
				}else{

					// Without a certificate the phone and password are sent to the login-name
					// endpoint, and the password is recorded in memory and in preferences.
					LoginManager.password = password;
					CommonPrefs.putString("key_user_pwd", password);
					HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_ACCESS, ApiUrls.userLoginNamePath);
					httpRequest.addParam("phone_region", countryCode);
					httpRequest.addParam("phone_number", phone);
					httpRequest.addParam("password", password);
					httpRequest.addParam("client", "0");
					httpRequest.addParam("language", CydedexApp.getLanguageCode());
					httpRequest.addIntParam("platform", AppConfig.brandCode);
					httpRequest.addIntParam("cid", AppConfig.platformCode);
					httpRequest.addIntParam("offset_second", TimeZone.getDefault().getRawOffset()/1000);
					// Gateway IP and MAC are added only below Android 9 (API 28) and only while on
					// Wi-Fi.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P && SystemUtils.isWifiNetwork(CydedexApp.getContext())) {
						httpRequest.addParam("gateway_ip", SystemUtils.getGatewayIp(CydedexApp.getContext()));
						httpRequest.addParam("gateway_mac", SystemUtils.getGatewayMac(CydedexApp.getContext()));
					}

                    httpRequest.addParam("app_version", "5.0");
					httpRequest.addParam("app_info", buildAppInfo());

					LoginCallback request = new LoginCallback(key, remember, listener);
					pendingRequests.put(key, request);
					return RequestManager.sendRequest(httpRequest, request);
				}



			}
		}
		else
		{
			// 参数缺失
			return false;
		}
	}

	/**
	 * Returns the object as built so far if a put throws, so fields after the failing one are
	 * absent; SYS_SDK is the string form of the SDK level.
	 */
	private static String buildAppInfo(){
		JSONObject appInfo = new JSONObject();
		try {
			appInfo.put("version_code", AppUtils.getPackageInfo().versionCode);
			appInfo.put("version_name", AppUtils.getPackageInfo().versionName);
			appInfo.put("MODEL", Build.MODEL);
			appInfo.put("SYS_SDK", Build.VERSION.SDK);
			appInfo.put("SYS_RELEASE", Build.VERSION.RELEASE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return appInfo.toString();
	}


	/**
	 * 通过手机账号及验证码登陆
	 *
	 * @param countryCode String
	 * @param phone String
	 * @param password String
	 * @param remember boolean
	 * @param listener LoginResultListener
	 * @return boolean
	 */
	private static boolean loginByPhoneWithVerify(final String countryCode, final String phone, final String password, final String verifyid, final String verifycode, final boolean remember, final LoginResultListener listener)
	{
		// Unlike loginByPhone it never tries a stored certificate: it always sends the password
		// with any non-empty verify fields, and the request is silent.
		if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password))
		{
			String key = buildPhoneKey(countryCode, phone);
			// Even a verify-code login merges into an in-flight plain login for the same phone
			// key, and this call's verify code is then not sent.
			if (attachPendingCallback(key, listener))
			{
				return true;
			}
			else
			{
				LoginManager.password = password;

				CommonPrefs.putString("key_user_pwd", password);
				HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_ACCESS, ApiUrls.userLoginNamePath);
				httpRequest.addParam("phone_region", countryCode);
				httpRequest.addParam("phone_number", phone);
				httpRequest.addParam("password", password);
				httpRequest.addParam("client", "0");
				httpRequest.addParam("language", CydedexApp.getLanguageCode());
				httpRequest.addIntParam("platform", AppConfig.brandCode);
				httpRequest.addIntParam("cid", AppConfig.platformCode);
				httpRequest.addIntParam("offset_second", TimeZone.getDefault().getRawOffset()/1000);
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P && SystemUtils.isWifiNetwork(CydedexApp.getContext())) {
					httpRequest.addParam("gateway_ip", SystemUtils.getGatewayIp(CydedexApp.getContext()));
					httpRequest.addParam("gateway_mac", SystemUtils.getGatewayMac(CydedexApp.getContext()));
				}
				httpRequest.addParam("client_uuid", CacheFileUtils.getDeviceId());
				httpRequest.addParam("client_version", CydedexApp.getVersionName());
				if(!TextUtils.isEmpty(verifyid))
					httpRequest.addParam("verify_id", verifyid);
				if(!TextUtils.isEmpty(verifycode))
					httpRequest.addParam("verify_code", verifycode);

                httpRequest.addParam("app_version", "5.0");
				httpRequest.addParam("app_info", buildAppInfo());

				final LoginCallback request = new LoginCallback(true, key, remember, listener);
				pendingRequests.put(key, request);
				return RequestManager.sendRequest(httpRequest, request);
			}
		}
		else
		{
			// 参数缺失
			return false;
		}
	}

	/**
	 * 根据手机号判断该用户是否被注册
	 *
	 * @param countryCode String
	 * @param phone String
	 * @param callback ModeStatusListener
	 * @return boolean
	 */
	public static boolean checkPhoneRegistered(String countryCode, String phone, final ModeStatusListener callback)
	{
		// Returns false unsent when either part of the number is empty.
		if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(phone))
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.checkRegisterPath);
			httpRequest.addParam("phone_region", countryCode);
			httpRequest.addParam("phone_number", phone);
			return RequestManager.sendRequest(httpRequest, new HttpResultListener()
			{
				public void onHttpResult(int ret, JSONObject jsonObj)
				{
					boolean isOk = ResponseUtils.isSuccess(ret);
					// The status reported to the callback stays -1 on failure or when the response
					// has no status field.
					int resStatus = -1;
					if (isOk)
					{
						try {
							if (jsonObj.has("status")) {
								resStatus = jsonObj.getInt("status");
							}
						}catch (JSONException ex) {
							ex.printStackTrace();
						}
					}
					if (null != callback) {
						callback.onStatusResult(ret, resStatus);
					}
				}
			});
		}
		else
		{
			//参数缺失
			return false;
		}
	}

	public static boolean loginWithEmail(String email, String password, LoginResultListener listener)
	{
        // The new platform receives the md5 of the password, while the old-platform login below
        // gets the password as passed in; the returned value reflects only the new-platform call.
        boolean result = loginByEmail(email, CryptoUtil.md5(password), true, listener);
		// The old-platform login is made only in non-global builds, without a listener.
		if(!AppConfig.isCydedexGlobalBuild())
		{
			// 兼容先前平台登录
			OldPlatformSession.loginWithEncryptedAccount(email, password, null);
		}
		return result;
	}

	public static boolean loginWithPhoneNumber(final String countryCode, final String phone, String password, LoginResultListener listener)
	{
		// Unlike the email wrappers, phone logins also log in to the old platform in every build.
		boolean result = loginByPhone(countryCode, phone, CryptoUtil.md5(password), true, listener);

		// 兼容先前平台登录
		OldPlatformSession.loginWithEncryptedPhone(countryCode, phone, password, null);

		return result;
	}

	public static boolean loginWithPhoneAndVerify(String countryCode, String phone, String password, String verifyid, String verifycode, LoginResultListener listener)
	{
		// Both this and the old-platform call run even if the first returns false because an
		// argument is empty.
		boolean result = loginByPhoneWithVerify(countryCode, phone, CryptoUtil.md5(password), verifyid, verifycode, true, listener);

		// 兼容先前平台登录
		OldPlatformSession.loginWithEncryptedPhone(countryCode, phone, password, null);

		return result;
	}

	public static boolean loginWithEmailVerify(String email, String password, String verifyid, String verifycode, LoginResultListener listener)
	{
		// Goes straight to the password endpoint with the verify fields, never the certificate
		// path, and asks to remember the login.
		boolean result = loginByEmailAndPassword(email, CryptoUtil.md5(password), verifyid, verifycode, true, listener);

		if(!AppConfig.isCydedexGlobalBuild())
		{
			// 兼容先前平台登录
			OldPlatformSession.loginWithEncryptedAccount(email, password, null);
		}

		return result;
	}

	/**
	 * 自动登录
	 *
	 * @return boolean
	 */
	public static boolean autoLogin(final LoginResultListener listener)
	{
		// Returns false when nothing is stored or when an exception is thrown, in which case the
		// old-platform reLogin may not have run.
		boolean retVal = false;

		try
		{
			// Reads the stored login, not the in-memory field, which this local shadows.
			LoginInfo loginInfo = readStoredLoginInfo();
			if (null != loginInfo)
			{
				retVal = loginWithInfo(loginInfo, true, listener);
			}

			// The old-platform reLogin runs in non-global builds even when no stored login was
			// found.
			if(!AppConfig.isCydedexGlobalBuild())
			{
				Logger.logInfo("--COMPATIBLE_WITH_OLD_PLATFORMS--");
				OldPlatformSession.reLogin(null);
			}
		}
		catch (Exception ex)
		{
			Logger.logInfo("Auto login platform error.");
			retVal = false;
		}
		return retVal;
	}

	public static boolean reLogin(LoginResultListener listener)
	{
		boolean retVal = false;

		if (isLoggedIn())
		{
			// Reuses the in-memory login and passes false into the remember argument of the login
			// call.
			retVal = loginWithInfo(loginInfo, false, listener);
		}

		return retVal;
	}

	public static boolean bindPushToken(String token, HttpResultListener listener)
	{
		// Like the other token-gated calls, returns false without sending when isTokenValid fails.
		if(isTokenValid()) {
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_ACCESS, ApiUrls.unbindDeviceTokenPath);
			httpRequest.addParam("token", getToken());
			httpRequest.addParam("device_token", token);
			return RequestManager.sendRequest(httpRequest, listener);
		}
		else {
			return false;
		}
	}

	public static boolean registerPushToken(String token, HttpResultListener listener)
	{
		if(isTokenValid()) {
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_ACCESS, ApiUrls.bindDeviceTokenPath);
			httpRequest.addParam("token", getToken());
			httpRequest.addParam("device_token", token);
			// The installation id from the app context is sent as the uuid alongside the push
			// token.
			httpRequest.addParam("uuid", InstallationId.getInstallationId(CydedexApp.getContext()));
			return RequestManager.sendRequest(httpRequest, listener);
		}
		else {
			return false;
		}
	}

	/**
	 * Not gated on token validity, so an invalid session sends a null token.
	 */
	public static boolean submitId(String id, HttpResultListener listener)
	{
		HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_ACCESS, ApiUrls.accessIdPath);
		httpRequest.addParam("token", getToken());
		httpRequest.addParam("id", id);
		return RequestManager.sendRequest(httpRequest, listener);
	}

	public static boolean fetchAccountDetails(HttpResultListener callback) {
		if(isTokenValid())
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.userConfigGetPath);
			httpRequest.addParam("token", getToken());
			return RequestManager.sendRequest(httpRequest, callback);
		}
		else
			return false;
	}

	public static boolean setAiNotification(String ai_notification, HttpResultListener listener) {
		if(isTokenValid())
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.userConfigSetPath);
			httpRequest.addParam("token", getToken());
			httpRequest.addParam("ai_notification", ai_notification);
			return RequestManager.sendRequest(httpRequest, listener);
		}
		else
			return false;
	}


	public static boolean createMode(String modeName, HttpResultListener listener)
	{
		if(isTokenValid())
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.modeAddPath);
			httpRequest.addParam("token", getToken());
			httpRequest.addParam("mode_name", modeName);
			return RequestManager.sendRequest(httpRequest, listener);
		}
		else
		{
			return false;
		}
	}

	public static boolean updateMode(int modeType, String modeName, String list, HttpResultListener listener)
	{
		if(isTokenValid())
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.deviceModeSetsPath);
			httpRequest.addParam("token", getToken());
			httpRequest.addIntParam("mode_type", modeType);
			// Empty name and list are left out, so only the fields given are sent with mode_type.
			if(!TextUtils.isEmpty(modeName)) {
				httpRequest.addParam("mode_name", modeName);
			}
			if(!TextUtils.isEmpty(list)) {
				httpRequest.addParam("list", list);
			}
			return RequestManager.sendRequest(httpRequest, listener);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Token-gated; sends only the token and the mode type.
	 */
	public static boolean fetchModeByType(int modeType, HttpResultListener listener)
	{
		if(isTokenValid())
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.modeDelPath);
			httpRequest.addParam("token", getToken());
			httpRequest.addIntParam("mode_type", modeType);
			return RequestManager.sendRequest(httpRequest, listener);
		}
		else
		{
			return false;
		}
	}

	public static boolean fetchSceneModeList(HttpResultListener callback)
	{
		if(isTokenValid())		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.modeGetPath);
			httpRequest.addParam("token", getToken());
			return RequestManager.sendRequest(httpRequest, new HttpResultListener()
			{
				@Override
				public void onHttpResult(int ret, JSONObject jsonObj)
				{
					if(ResponseUtils.isSuccess(ret))
					{
						try {
							// The "data" array is cached under key_scene_mode_list before the
							// caller's callback runs; a missing array is logged and the callback
							// still receives the result.
							UserPrefs.putString("key_scene_mode_list", jsonObj.getJSONArray("data").toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// The callback is invoked on failure as well, with the unmodified ret and
					// response.
					if(null != callback)
					{
						callback.onHttpResult(ret, jsonObj);
					}
				}
			});
		}
		else
		{
			return false;
		}
	}

	public static boolean fetchModeList(final ItemCallback<ModeInfo> listener)
	{
		if(isTokenValid())
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.modeGetPath);
			httpRequest.addParam("token", getToken());
			// ParcelableListCallback turns the response into ModeInfo items for the item callback.
			return RequestManager.sendRequest(httpRequest, new ParcelableListCallback<>(ModeInfo.class, listener));
		}
		else
		{
			return false;
		}
	}

	public static boolean addSchedule(int index, String stime, String etime, int item, HttpResultListener listener)
	{
		if(isTokenValid())
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.modeScheduleAddPath);
			httpRequest.addParam("token", getToken());
			httpRequest.addIntParam("mode", index);
			httpRequest.addParam("start_time", stime);
			// end_time is optional and left out when empty; start_time and repeat_day are always
			// sent.
			if(!TextUtils.isEmpty(etime)) {
				httpRequest.addParam("end_time", etime);
			}
			httpRequest.addIntParam("repeat_day", item);
			return RequestManager.sendRequest(httpRequest, listener);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Removes the pushed messages with the given comma-separated ids from the account.
	 */
	public static boolean removeById(String ids, HttpResultListener listener)
	{
		// Token-gated; ids is forwarded unchanged as one string.
		if (isTokenValid())
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.deletePushMessagePath);
			httpRequest.addParam("token", getToken());
			httpRequest.addParam("ids", ids);
			return RequestManager.sendRequest(httpRequest, listener);
		}
		return false;
	}

	public static boolean deleteSchedules(String ids, HttpResultListener listener){
	// Token-gated; ids is forwarded unchanged as one string.
	if (isTokenValid())
	{
		HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.modeScheduleDelPath);
		httpRequest.addParam("token", getToken());
		httpRequest.addParam("ids", ids);
		return RequestManager.sendRequest(httpRequest, listener);
	}
	else
	{
		return false;
	}
}

	public static boolean fetchSchedules(int index, final ItemCallback<ScheduleInfo> listener)
	{
		if(isTokenValid())
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.modeScheduleGetPath);
			httpRequest.addParam("token", getToken());
			// Passing -1 leaves out the mode filter; any other index is sent as the mode.
			if(-1 != index)
			{
				httpRequest.addIntParam("mode", index);
			}
			return RequestManager.sendRequest(httpRequest, new ParcelableListCallback<>(ScheduleInfo.class, listener));
		}
		else
		{
			return false;
		}
	}



	public static boolean updateSchedule(int index, String stime, String etime, int item, int delete, HttpResultListener listener)
	{
		if(isTokenValid())
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.modeScheduleSetPath);
			httpRequest.addParam("token", getToken());
			// Empty start or end times are left out; the value of delete is sent as the id field.
			httpRequest.addIntParam("mode", index);
			if(!TextUtils.isEmpty(stime))
				httpRequest.addParam("start_time", stime);
			if(!TextUtils.isEmpty(etime))
				httpRequest.addParam("end_time", etime);
			httpRequest.addIntParam("repeat_day", item);
			httpRequest.addIntParam("id", delete);
			return RequestManager.sendRequest(httpRequest, listener);
		}
		else
		{
			return false;
		}
	}

	public static boolean verifyPhoneCode(String verifyid, String verifycode, final ResultListener callback)
	{
		// No argument checks; the verify id and code are sent together with the current token,
		// which may be null.
		HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.verifyEmailPath);
		httpRequest.addParam("verify_id", verifyid);
		httpRequest.addParam("verify_code", verifycode);
		httpRequest.addParam("token", getToken());
		return RequestManager.sendRequest(httpRequest, new HttpResultListener()
		{
			public void onHttpResult(int ret, JSONObject jsonObj)
			{
				Logger.logInfo("--verify--result:" + ret);
				if (callback != null)
					callback.onResult(ret);
			}
		});
	}

	public static boolean verifyEmailCode(String verifyid, String verifycode, final ResultListener callback)
	{
		// Both values must be non-empty, and unlike verifyPhoneCode no token is sent.
		if(!TextUtils.isEmpty(verifyid) && !TextUtils.isEmpty(verifycode)) {
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.checkVerificationPath);
			httpRequest.addParam("verify_id", verifyid);
			httpRequest.addParam("verify_code", verifycode);
			return RequestManager.sendRequest(httpRequest, new HttpResultListener()
			{
				public void onHttpResult(int ret, JSONObject jsonObj)
				{
					Logger.logInfo("--verify--result:" + ret);
					if (callback != null)
						callback.onResult(ret);
				}
			});
		}
		else
		{
			return false;
		}
	}


	protected static boolean loginByEmailAndPassword(final String email, final String password, String verify_id, String verify_code, final boolean remember, final LoginResultListener listener)
	{
		LoginManager.password = password;
		// Always goes to the login-name endpoint with whatever verify fields were given.
		return loginByEmailPassword(ApiUrls.userLoginNamePath, email, password, verify_id, verify_code, remember, listener);
	}


	protected static boolean loginWithCertificate(String httpPath, final String email, final String password,final boolean remember, final LoginResultListener listener)
	{
		boolean ret = false;
		if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password))
		{
			String key = buildEmailKey(email);
			// The pending check comes before the certificate lookup, so a merged call never reads
			// storage.
			if (attachPendingCallback(key, listener))
			{
				return true;
			}
			else
			{
				HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_ACCESS, httpPath);
				String refreshToken ;
				LoginInfo storedInfo = readStoredLoginInfo();
				if(storedInfo != null && !TextUtils.isEmpty(storedInfo.login_cert)){
					refreshToken = storedInfo.login_cert;
					httpRequest.addParam("login_cert", refreshToken);
				}
				else
				{
					// No stored certificate: falls back to the password login without verify
					// fields, which then runs its own pending check and sends a silent request.
					return loginByEmailPassword(ApiUrls.userLoginNamePath, email, password, null, null, remember, listener);
				}
				httpRequest.addParam("client_uuid", CacheFileUtils.getDeviceId());
				httpRequest.addParam("client_version", CydedexApp.getVersionName());
				httpRequest.addParam("language", CydedexApp.getLanguageCode());

                // A certificate refresh is not silent, unlike the password fallback above.
                LoginCallback request = new LoginCallback(key, remember, listener);
				pendingRequests.put(key, request);
				ret = RequestManager.sendRequest(httpRequest, request);
			}
		}
		return ret;
	}

	private static boolean attachPendingCallback(String key, LoginResultListener listener)
	{
		// Returns true even for a null listener, which addCallback ignores; the caller then gets
		// no result for that call.
		if (pendingRequests.containsKey(key))
		{
			LoginCallback httpRes = pendingRequests.get(key);
			httpRes.addCallback(listener);
			return true;
		}
		return false;
	}

	/**
	 * 根据登录信息登录
	 *
	 * @param loginInfo LoginInfo
	 * @return boolean
	 */
	private static boolean loginWithInfo(LoginInfo loginInfo, boolean needNotifyResult, LoginResultListener listener)
	{
		if(CydedexApp.debugMode && loginInfo != null){
			// Debug builds only: userT is whether the stored account JSON contains one host
			// fragment, debugT is whether the debug-mode preference is off.
			final boolean userT = loginInfo.toJsonObj().toString().contains("-app.vendor.example");
			final boolean debugT = !CommonPrefs.getBoolean("key_is_mode_debug", false);
			// True exactly when userT and debugT differ: both true or both false continue, while
			// one true and one false clears the stored login and returns to the start screen.
			if((!userT || !debugT) && (userT || debugT)){
				// 账号所属环境与当前调试设置不一致时返回登录页
				returnToLogin();
				return false;
			}

			// A second mismatch check compares the current access host against the debug setting
			// in the same way.
			if((debugT && ApiUrls.accessHost.contains("-app.vendor-cn.example")) ||
					(!debugT && ApiUrls.accessHost.contains("-app.vendor.example"))){
				// 接口地址与当前调试设置不一致时返回登录页
				returnToLogin();
				return false;
			}
		}

		// Accounts that are not Cydedex users are not re-logged in here and return false.
		if (loginInfo != null && loginInfo.isCydedexUser())
		{
			// The email is preferred, then the user name, and the phone login is used only when
			// both are empty.
			String userName = loginInfo.email();
			if (TextUtils.isEmpty(userName))
				userName = loginInfo.userName();
			if (TextUtils.isEmpty(userName))
				return loginByPhone(loginInfo.phoneRegion(), loginInfo.phoneNumber(), loginInfo.password(), needNotifyResult, listener);
			else
				return loginByEmail(userName, loginInfo.password(), needNotifyResult, listener);
		}
		else
		{
			return false;
		}
	}


	/**
	 * 获取当前邮箱账号
	 */
	public static String getSavedAccount()
	{
		// Returns "" when no account has been saved.
		return UserPrefs.getString("key_user_account", "");
	}

	/**
	 * 获取当前邮箱密码
	 *
	 * @return String
	 */
	public static String getSavedPassword()
	{
		// Prefers the password held in memory from the last login call and falls back to the
		// stored "key_user_pwd", or "" when neither is set.
		if (!TextUtils.isEmpty(password))
		{
			return password;
		}
		else
		{
			return CommonPrefs.getPrefs().getString("key_user_pwd", "");
		}
	}

	/**
	 * 手机号注册
	 *
	 * @param countryCode String
	 * @param phoneNumber String
	 * @param verifyId String
	 * @param verifyCode String
	 * @param password String
	 * @param remember boolean
	 * @param listener LoginResultListener
	 * @return boolean
	 */
	public static boolean registerByPhoneFull(String countryCode, final String phoneNumber, String verifyId, String verifyCode, final String password, String firstName, String lastName, String birthDay, int gender, String area, String place, String city, String country, String zipCode, final boolean remember, final LoginResultListener listener)
	{
		// Returns false unsent when country code or phone is empty; gender and country are always
		// sent, while the other profile fields are sent only when non-empty.
		if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(phoneNumber))
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.registerPath);
			httpRequest.addParam("phone_region", countryCode);
			httpRequest.addParam("phone_number", phoneNumber);
			httpRequest.addParam("verify_id", verifyId);
			httpRequest.addParam("verify_code", verifyCode);
			// Only the md5 is sent, but the closure keeps the plain password, because
			// loginWithPhoneNumber hashes it again itself.
			httpRequest.addParam("password", CryptoUtil.md5(password));
			if(!TextUtils.isEmpty(firstName))
				httpRequest.addParam("firstname", firstName);
			if(!TextUtils.isEmpty(lastName))
				httpRequest.addParam("lastname", lastName);
			if(!TextUtils.isEmpty(birthDay))
				httpRequest.addParam("birthday", birthDay);
			httpRequest.addIntParam("gender", gender);
			httpRequest.addParam("country", area);
			if(!TextUtils.isEmpty(place))
				httpRequest.addParam("location_level1", place);
			if(!TextUtils.isEmpty(city))
				httpRequest.addParam("location_level2", city);
			if(!TextUtils.isEmpty(country))
				httpRequest.addParam("location_level3", country);
			if(!TextUtils.isEmpty(zipCode))
				httpRequest.addParam("zip_code", zipCode);
			httpRequest.addParam("clienttype", "0");
			httpRequest.addIntParam("platform", AppConfig.brandCode);
			httpRequest.addParam("language", CydedexApp.getLanguageCode());
			httpRequest.addIntParam("version", 2);
			return RequestManager.sendRequest(httpRequest, new ResultCallbackWrapper(new ResultListener() {
				@Override
				public void onResult(int ret) {
					// With success and remember, the follow-up login's result reaches the
					// listener; otherwise the listener gets the registration code and a null
					// response.
					if (ResponseUtils.isSuccess(ret) && remember) {
						loginWithPhoneNumber(countryCode, phoneNumber, password, listener);
					}else{
						if(listener != null){
							listener.onLoginResult(ret, null);
						}
					}
				}
			}));
		}
		else
		{
			return false;
		}
	}

	/**
	 * 邮箱注册
	 *
	 * @param email String
	 * @param password String
	 * @param verifyId String
	 * @param verifyCode String
	 * @param remember boolean
	 * @param notice int
	 * @param listener LoginResultListener
	 * @return boolean
	 */
	public static boolean registerByEmail(final String email, final String password, String verifyId, String verifyCode, String firstName, String lastName, String birthDay, int gender, String country, String place, String city, String district, String zipCode, final boolean remember, int notice, final LoginResultListener listener)
	{
		// Returns false unsent when email or password is empty; gender is sent only when positive,
		// and other optional fields only when non-empty.
		if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password))
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.registerPath);
			httpRequest.addParam("email", email);
			httpRequest.addParam("password", CryptoUtil.md5(password));
			httpRequest.addIntParam("cid", AppConfig.platformCode);
			httpRequest.addParam("verify_id", verifyId);
			httpRequest.addParam("verify_code", verifyCode);
			if(!TextUtils.isEmpty(firstName))
				httpRequest.addParam("firstname", firstName);
			if(!TextUtils.isEmpty(lastName))
				httpRequest.addParam("lastname", lastName);
			if(!TextUtils.isEmpty(birthDay))
				httpRequest.addParam("birthday", birthDay);
			if(gender > 0)
				httpRequest.addIntParam("gender", gender);
			if(!TextUtils.isEmpty(country))
				httpRequest.addParam("country", country);
			if(!TextUtils.isEmpty(place))
				httpRequest.addParam("location_level1", place);
			if(!TextUtils.isEmpty(city))
				httpRequest.addParam("location_level2", city);
			if(!TextUtils.isEmpty(district))
				httpRequest.addParam("location_level3", district);
			if(!TextUtils.isEmpty(zipCode))
				httpRequest.addParam("zip_code", zipCode);
			httpRequest.addParam("client_version", CydedexApp.getVersionName());
			httpRequest.addParam("client_uuid", CacheFileUtils.getDeviceId());
			httpRequest.addParam("client", "0");
			httpRequest.addIntParam("platform", AppConfig.brandCode);
			httpRequest.addIntParam("keep_informed", notice);
			httpRequest.addParam("language", CydedexApp.getLanguageCode());
			return RequestManager.sendRequest(httpRequest, new ResultCallbackWrapper(new ResultListener() {
				@Override
				public void onResult(int ret) {
					// 注册成功或返回 100000012 时，若需记住则直接登录
					if ((!ResponseUtils.isSuccess(ret) && ret != 100000012) || !remember) {
						if(listener != null){
							listener.onLoginResult(ret, null);
						}
					}else{
						// Empty verify strings make the login omit both verify fields.
						loginWithEmailVerify(email, password, "", "", listener);
					}
				}
			}));
		}
		else
		{
			return false;
		}
	}


	/**
	 * 手机号注册（短信验证码）
	 *
	 * @param countryCode String
	 * @param phone String
	 * @param password String
	 * @param verifyCode String
	 * @param remember boolean
	 * @param listener LoginResultListener
	 * @return boolean
	 */
	public static boolean registerByPhone(String countryCode, final String phone, final String password, String verifyCode, final boolean remember, final LoginResultListener listener)
	{
		// Returns false unsent when country code or phone is empty; the app key comes from
		// manifest meta-data "key_sdk_sms_app", and the number goes as phone_num.
		if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(phone))
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.addByPhonePath);
			httpRequest.addParam("appkey", CydedexApp.getMetaDataString("key_sdk_sms_app"));
			httpRequest.addParam("phone_region", countryCode);
			httpRequest.addParam("phone_num", phone);
			httpRequest.addParam("verify_code", verifyCode);
			httpRequest.addParam("password", CryptoUtil.md5(password));
			httpRequest.addParam("clienttype", "0");
			httpRequest.addIntParam("version", 2);
			return RequestManager.sendRequest(httpRequest, new ResultCallbackWrapper(new ResultListener() {
				@Override
				public void onResult(int ret) {
					if (ResponseUtils.isSuccess(ret) && remember) {
						loginWithPhoneNumber(countryCode, phone, password, listener);
					}else{
						if(listener != null){
							listener.onLoginResult(ret, null);
						}
					}
				}
			}));
		}
		else
		{
			return false;
		}
	}



	/**
	 * 基础请求监听器回调包装
	 */
	static class ResultCallbackWrapper implements HttpResultListener
	{
		/**
		 * Keeps only the result code; the response JSON is dropped before the listener sees it.
		 */
		ResultListener listener = null;

		public ResultCallbackWrapper(ResultListener listener)
		{
			this.listener = listener;
		}

		@Override
		public void onHttpResult(int ret, JSONObject jsonObj)
		{
			if(null != this.listener)
			{
				this.listener.onResult(ret);
			}
		}
	}

	/**
	 * 通过手机重设密码
	 *
	 * @param verifyid String
	 * @param countryCode String
	 * @param phone String
	 * @param verifycode String
	 * @param password String
	 * @param callback ResultListener
	 * @return boolean
	 */
	public static boolean resetPasswordByPhone(String verifyid, String countryCode, String phone, String verifycode, String password, ResultListener callback)
	{
		// Also requires country code and phone to be non-empty; the request carries the verify id,
		// code and the md5 of the new password.
		if (!TextUtils.isEmpty(verifyid) && !TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(phone))
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.resetPasswdPath);
			httpRequest.addParam("verify_id", verifyid);
			httpRequest.addParam("verify_code", verifycode);
			httpRequest.addParam("password", CryptoUtil.md5(password));
			return RequestManager.sendRequest(httpRequest, new ResultCallbackWrapper(callback));
		}
		else
		{
			return false;
		}
	}

	public static boolean resetPasswordByEmail(String email, String verifyid, String verifycode, String password, ResultListener callback)
	{
		// Requires email, verify id and password to be non-empty; only the md5 of the new password
		// is sent.
		if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(verifyid) && !TextUtils.isEmpty(password))
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.resetPasswdAltPath);
			httpRequest.addParam("email", email);
			httpRequest.addParam("verify_code", verifycode);
			httpRequest.addParam("verify_id", verifyid);
			httpRequest.addParam("password", CryptoUtil.md5(password));
			return RequestManager.sendRequest(httpRequest, new ResultCallbackWrapper(callback));
		}
		else
		{
			return false;
		}
	}

	public static boolean fetchAccountBasic(HttpResultListener callback) {
		// Token-gated; sends only the token.
		if(isTokenValid()) {
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_ACCESS, ApiUrls.urgentFlagClearPath);
			httpRequest.addParam("token", getToken());
			return RequestManager.sendRequest(httpRequest, callback);
		}
		else
			return false;
	}

	public static boolean fetchAccountInfo(HttpResultListener callback) {
		if(!isTokenValid())
			return false;
		else {
			boolean ret = false;
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.startupInfoPath);
			httpRequest.addParam("token", getToken());
			httpRequest.addIntParam("platform", AppConfig.brandCode);
			ret = RequestManager.sendRequest(httpRequest, new HttpResultListener()
			{
				public void onHttpResult(int ret, JSONObject jsonObj)
				{
					// The callback is invoked without a null check, so callers must pass one.
					callback.onHttpResult(ret, jsonObj);
				}
			});
			return ret;
		}
	}


	public static int getCloudStatus()
	{
		// 1 until fetchCloudStatus first stores a parsed value.
		return cloudStatus;
	}


	public static void fetchCloudStatus(final CloudStatusListener callback) {
		// Sends nothing when the token is invalid, and the callback is then never called.
		if(isTokenValid())
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/cloud/cloud_status");
			httpRequest.addParam("token", getToken());
			RequestManager.sendRequest(httpRequest, new HttpResultListener() {
				@Override
				public void onHttpResult(int ret, JSONObject jsonObj)
				{
					try
					{
						// Parsed whatever ret is; a response without data.cloud_status leaves
						// cloudStatus unchanged and skips the callback.
						cloudStatus = jsonObj.getJSONObject("data").getInt("cloud_status");
						Log.e("aaa", "当前用户状态   "+cloudStatus);
						if(callback != null)
							callback.onRecv(cloudStatus);
					}
					catch (JSONException e)
					{

					}
				}
			});
		}
	}

	/**
	 * 更新用户默认场景模式
	 * @param mode -1，不更新
	 * @param mode_schedule -1, 不更新，场景调度开关
	 * @param callback ResultListener
	 */
	public static boolean updateModeSchedule(final int mode, final int mode_schedule, final ResultListener callback)
	{
		// -1 for either argument means that field is not sent, so with both -1 only the token goes
		// out.
		if(!isTokenValid())
			return false;
		else
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.userConfigSetPath);
			httpRequest.addParam("token", getToken());
			if(mode != -1)
				httpRequest.addIntParam("mode", mode);
			if(mode_schedule != -1)
				httpRequest.addIntParam("mode_schedule", mode_schedule);
			return RequestManager.sendRequest(httpRequest, new HttpResultListener() {
				@Override
				public void onHttpResult(int ret, JSONObject jsonObj)
				{
					if(ResponseUtils.isSuccess(ret))
					{
						// On success only the fields that were sent are mirrored into the same
						// UserPrefs keys the login writes; mode 2 with schedule -1 updates only
						// key_current_scene_mode to 2.
						if(mode != -1) {
							Logger.logInfoWithTag("Modeinfo", "KEY_CURRENT_SCENE_MODE  mode :" + mode);
							UserPrefs.putInt("key_current_scene_mode", mode);
						}
						if(mode_schedule != -1)
							UserPrefs.putInt("key_scene_mode_schedule", mode_schedule);
					}

					if(null != callback)
						callback.onResult(ret);
				}
			});
		}
	}

	public static boolean updateUserInfo(final UserInfo userInfo, final ResultListener listener)
	{
		boolean ret = false;

		// Gated on being signed in rather than on token validity; userInfo is dereferenced and
		// must not be null.
		if(!isLoggedIn())
			return ret;
		else
		{
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.modifyProfilePath);
			httpRequest.addParam("token", getToken());

			if(!TextUtils.isEmpty(userInfo.nickname))
				httpRequest.addParam("nick_name", userInfo.nickname);
			if(!TextUtils.isEmpty(userInfo.photoid))
				httpRequest.addParam("photoid", userInfo.photoid);
			// Numbers are sent as strings only when non-negative, and the same filters decide
			// which fields the callback merges into the cache.
			if(userInfo.showdevice >= 0)
				httpRequest.addParam("show_device", String.valueOf(userInfo.showdevice));
			if(userInfo.gender >= 0)
				httpRequest.addParam("gender", String.valueOf(userInfo.gender));
			if(!TextUtils.isEmpty(userInfo.location_level1))
				httpRequest.addParam("location_level1", userInfo.location_level1);
			if(!TextUtils.isEmpty(userInfo.location_level2))
				httpRequest.addParam("location_level2", userInfo.location_level2);
			if(!TextUtils.isEmpty(userInfo.location_level3))
				httpRequest.addParam("location_level3", userInfo.location_level3);
			if(!TextUtils.isEmpty(userInfo.about))
				httpRequest.addParam("about", userInfo.about);
			if(!TextUtils.isEmpty(userInfo.enable_2fa))
				httpRequest.addParam("enable_2fa", userInfo.enable_2fa);

			ret = RequestManager.sendRequest(httpRequest, new UserInfoUpdateCallback(listener, userInfo));
			return ret;
		}
	}

	/**
	 * Gated on being signed in; the token comes from getToken and is null if it is no longer
	 * valid.
	 */
	public static boolean updateProfile(String first_name, String last_name, String birth_day, int gender, String country, String city, String huoland, String beijing, String zip_code, boolean eula, int notice, final HttpResultListener listener)
	{
		if(!isLoggedIn()) {
			Log.e("aaa", "===================  IsLoginInfoValid" );
			 return false;
         }
		else {
			boolean ret = false;
			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.modifyProfilePath);
			httpRequest.addParam("token", getToken());

			if (!TextUtils.isEmpty(first_name))
				httpRequest.addParam("firstname", first_name);
			if (!TextUtils.isEmpty(last_name))
				httpRequest.addParam("lastname", last_name);
			if (!TextUtils.isEmpty(birth_day))
				httpRequest.addParam("birthday", birth_day);
			// Gender is sent only when positive here, while updateUserInfo accepts zero.
			if (gender > 0)
				httpRequest.addIntParam("gender", gender);
			if (!TextUtils.isEmpty(country))
				httpRequest.addParam("country", country);
			// city, huoland and beijing are sent as location_level1, 2 and 3 respectively.
			if (!TextUtils.isEmpty(city)) {
				httpRequest.addParam("location_level1", city);
			}
			if (!TextUtils.isEmpty(huoland)) {
				httpRequest.addParam("location_level2", huoland);
			}
			if (!TextUtils.isEmpty(beijing)) {
				httpRequest.addParam("location_level3", beijing);
			}
			if (!TextUtils.isEmpty(zip_code))
				httpRequest.addParam("zip_code", zip_code);
			httpRequest.addParam("client", "0");
			httpRequest.addIntParam("platform", AppConfig.brandCode);
			httpRequest.addIntParam("account_type", 0);
			httpRequest.addIntParam("keep_informed", notice);
			httpRequest.addParam("language", CydedexApp.getLanguageCode());
			ret = RequestManager.sendRequest(httpRequest, listener);
			return ret;
		}
	}

	public static boolean changePassword(String oldpwd, String newpwd, final VerifyIdListener listener)
	{
		boolean ret = false;
		// Returns false unsent when signed out or when either password is empty.
		if(!isLoggedIn())
			return ret;
		else if(TextUtils.isEmpty(oldpwd))
			return ret;
		else if(TextUtils.isEmpty(newpwd))
			return ret;
		else
		{
			// Both passwords are sent as md5, and the hashed new one is what
			// PasswordChangeCallback stores in the cached user.
			newpwd = CryptoUtil.md5(newpwd);

			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.modifyPasswdPath);
			// Reads mTokenID directly, so the id is sent even if the valid flag has been cleared.
			httpRequest.addParam("token", loginInfo.mTokenID);
			httpRequest.addParam("password", newpwd);
			httpRequest.addParam("oldpassword", CryptoUtil.md5(oldpwd));
			ret = RequestManager.sendRequest(httpRequest, new PasswordChangeCallback(listener, newpwd));
			return ret;
		}
	}

	public static boolean resetPassword(String email, String pwd, final ResultListener listener)
	{
		boolean ret = false;
		// Requires a signed-in user plus non-empty email and password; the password is sent as md5
		// with the raw token id.
		if(isLoggedIn() && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(pwd)) {
			pwd = CryptoUtil.md5(pwd);

			HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.modifyAccountPath);
			httpRequest.addParam("token", loginInfo.mTokenID);
			httpRequest.addParam("email", email);
			httpRequest.addParam("password", pwd);
			ret = RequestManager.sendRequest(httpRequest, new HttpResultListener() {
				@Override
				public void onHttpResult(int ret, JSONObject jsonObject) {
					if(listener != null){
						listener.onResult(ret);
					}
				}
			});
			return ret;
		}
		return false;
	}


	/**
	 * No checks and no token; only the verify id and code are sent.
	 */
	public static boolean activateAccount(String verifyid, String verifycode, final HttpResultListener listener)
	{
		HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.activateEmailPath);
		httpRequest.addParam("verify_id", verifyid);
		httpRequest.addParam("verify_code", verifycode);
		return RequestManager.sendRequest(httpRequest, listener);
	}

	public static boolean logoutRemote(final ResultListener callback)
	{
		// Stored login is cleared before the request; loginInfo itself must still be non-null here
		// because its token and certificate are read next.
		clearCachedLogin();

		HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_ACCESS, ApiUrls.userLogoutPath);
		httpRequest.addParam("token", loginInfo.mTokenID);
		httpRequest.addParam("login_cert", loginInfo.login_cert);
		RequestManager.sendRequest(httpRequest, new HttpResultListener()
		{
			public void onHttpResult(int ret, JSONObject jobj)
			{
				// The response handler blanks the token and password and writes loginInfo back to
				// "mLoginInfo", so after the reply the entry holds this signed-out copy rather
				// than being empty.
				loginInfo.mTokenID = "";
				loginInfo.mIsTokenValid = false;
				loginInfo.user.password = "";
				CommonPrefs.getPrefs().putString("mLoginInfo", loginInfo.toString());

				Intent intent = new Intent(AppConfig.logoutSuccessAction);
				CydedexApp.getInstance().sendBroadcast(intent);

				// loginInfo becomes null only after the logout broadcast, and the callback gets
				// ret whatever the server answered.
				loginInfo = null;
				if (callback != null)
					callback.onResult(ret);
			}
		});

		// 兼容先前平台登出
		OldPlatformSession.logout(null);

		// Returns true in every case, whatever sendRequest returned.
		return true;
	}

	/**
	 * 使当前登录凭据失效并保存
	 */
	public static void invalidateToken(Context context)
	{
		// Prefers the in-memory login and falls back to storage; the context argument is not read.
		LoginInfo info = loginInfo;
		if (null == info) {
			info = readStoredLoginInfo();
		}
		if (null != info) {
			info.mIsTokenValid = false;
			info.mTokenID = "";
			// The blanked copy is written asynchronously through saveLoginInfo.
			saveLoginInfo("LOGIN_INFO2", info.toString(), null);
		}
	}

	/**
	 * 清除本地缓存的登录信息
	 */
	public static boolean clearCachedLogin() {
		// The preference entry is emptied and the old-platform login removed; the returned value
		// is only the result of deleting the internal file "LOGIN_INFO2".
		CommonPrefs.getPrefs().putString("mLoginInfo", "");
		OldPlatformSession.removeStoredLogin();
		return CacheFileUtils.deleteInternalFile("LOGIN_INFO2");
	}

	public static void clearPendingRequests()
	{
		// Dropped requests still run their callbacks and notify their listeners when replies
		// arrive, but new logins for those keys send fresh requests.
		if (null != pendingRequests) {
			pendingRequests.clear();
		}
	}

	public static LoginInfo getLoginInfoLazy()
	{
		// Loads from storage on first use without checking the user id, so it can return a login
		// that isLoggedIn rejects.
		if(null == loginInfo)
			loginInfo = readStoredLoginInfo();
		return loginInfo;
	}


	/**
	 * 读取本地缓存的登录信息
	 */
	private static LoginInfo readStoredLoginInfo() {
		LoginInfo loginInfo = null;
		// A synchronous preference read on the calling thread.
		loginInfo = loadLoginInfoFromPrefs("LOGIN_INFO2");
		return loginInfo;
	}

	/**
	 * 获取当前用户联系方式激活状态
	 */
	public static int getContactStatus() {
		// Returns 0 when signed out.
		if (isLoggedIn())
			return loginInfo.contactStatus();
		else
			return 0;
	}

	static class ContactVerifyCallback implements HttpResultListener
	{
		VerifyIdListener listener = null;

		public ContactVerifyCallback(VerifyIdListener listener)
		{
			this.listener = null;
			this.listener = listener;
		}

		public void onHttpResult(int ret, JSONObject jsonObj)
		{
			if (null != listener) {
				String verifyId = "";
				Logger.logInfoWithTag("", "jsonObj:"+ jsonObj.toString());
				// verify_id is read from the nested "data" object whatever ret is; the listener
				// gets "" when it is missing.
				if(jsonObj.has("data")) {
					try {
						JSONObject data = jsonObj.getJSONObject("data");
						Logger.logInfoWithTag("", "jsonObj:"+ data.toString());
						if(data.has("verify_id")) {
							verifyId = data.getString("verify_id");
							Logger.logInfoWithTag("", "jsonObj:"+ verifyId);
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				listener.onVerifyId(ret, verifyId);
			}
		}
	}

	/**
	 * 请求邮箱验证码
	 */
	public static boolean sendEmailVerifyCode(String email, VerifyIdListener listener)
	{
		// Returns false unsent when the email is empty.
		if (TextUtils.isEmpty(email)) {
			return false;
		}

		HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.forgetPasswdPath);
		httpRequest.addParam("email", email);
		httpRequest.addParam("language", CydedexApp.getLanguageCode());
		httpRequest.addIntParam("platform", AppConfig.brandCode);
		httpRequest.addIntParam("cid", AppConfig.platformCode);
		return RequestManager.sendRequest(httpRequest, new ContactVerifyCallback(listener));
	}

	/**
	 * 异步加载本地缓存的登录信息
	 */
	public static boolean loadLoginInfo(final LoginCompleteListener listener)
	{
		// Only queues a load when nobody is signed in and returns false otherwise, so the listener
		// is called only when true is returned.
		if (!isLoggedIn())
		{
			RequestThreadPool.submit(0, null, new ResponseCallback() {

				@Override
				public LoginInfo process(int fileSize, Object object) {
					// The stored read runs in process on the pool, and loginInfo is assigned later
					// in onResult.
					return readStoredLoginInfo();
				}

				@Override
				public void onResult(Object object) {
					LoginInfo info = (LoginInfo)object;
					// A null result leaves loginInfo as it was, and the listener is still called.
					if (info != null) {
						loginInfo = info;
					}

					if (null != listener)
					{
						listener.onComplete();
					}
				}
			});
			return true;
		}
		else
		{
			return false;
		}
	}

	private static LoginInfo loadLoginInfoFromPrefs(String filename) {
		LoginInfo loginInfo = null;
		// The filename argument is not read; the login always comes from "mLoginInfo", and an
		// empty entry yields null.
		String loginInfoStr = CommonPrefs.getPrefs().getString("mLoginInfo", "");
		if (! TextUtils.isEmpty(loginInfoStr)) {
			loginInfo = LoginInfo.createFromString(loginInfoStr);
		}

		return loginInfo;
	}

	/**
	 * 保存登录信息到本地缓存
	 * @param filename
	 * @param data
	 */
	private static void saveLoginInfo(String filename, String data, final LoginCompleteListener listener) {
		// Null data queues nothing and never calls the listener; empty data is queued but not
		// written, and the listener is still called.
		if (data != null) {
			RequestThreadPool.submit(0, data, new ResponseCallback() {

				@Override
				public Object process(int fileSize, Object object) {
					String data = (String)object;
					if (!TextUtils.isEmpty(data)) {
						CommonPrefs.getPrefs().putString("mLoginInfo", data);
					}
					return null;
				}

				@Override
				public void onResult(Object object) {
					if (null != listener)
					{
						listener.onComplete();
					}
				}
			});
		}
	}


	public static void returnToLogin() {
		// Cancels all notifications and clears the stored login, but leaves loginInfo in memory
		// and the server engines untouched, unlike the code 1300 teardown.
		NotificationHelper.getInstance().cancelAllNotifications(CydedexApp.getAppContext());
		clearCachedLogin();

		Context appContext = CydedexApp.getAppContext();

		Intent startIntent = new Intent(appContext, StartActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
		// context.
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		appContext.startActivity(startIntent);
	}
}
