/*
 * Signs a user in with a third-party account, where the extra_login_type extra picks Facebook (1)
 * or Google (2) when submit is tapped. For Facebook, the registered callback requests the Graph
 * "me" profile, builds a SocialUser from the access token and profile fields, shows a progress
 * dialog and passes the user to PushManager.socialLogin. loginCallback then closes the dialog and
 * routes by result code: success moves on, and a forced-offline result offers a retry with the
 * stored socialUser. Every activity result finishes this screen.
 */
package com.cydedex.ui.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.cydedex.R;
import com.cydedex.library.base.AccountHelper;
import com.cydedex.library.base.AnimationConfig;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.manager.PushManager;
import com.cydedex.result.ResultCodes;
import com.cydedex.social.SocialPlatform;
import com.cydedex.social.SocialUser;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.facebook.FacebookLoginCallback;
import com.cydedex.ui.login.facebook.FacebookLoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyLoginActivity extends BaseActivity implements View.OnClickListener{

	private ImageView backgroundImage;		//第三方界面背景图
	private LoadingBtn submitButton;

	private View signUpView;
	private TextView newLabel;

	/**
	 * loginType value for Facebook; Google is matched against the literal 2 in onClick.
	 */
	private final int           loginTypeFacebook = 1;

	private final  int          requestCodeFirst    = 1000;
	private final  int          requestCodeSecond   = 1001;
	/**
	 * Request code for the Google sign-in intent; its result arrives in onActivityResult.
	 */
	private final  int          requestCodeGoogleSignIn   = 1002;

	// 进度框
	private Dialog              progressDialog  = null;

	/**
	 * Read from the extra with the field's default 0, which matches neither branch in onClick, so
	 * submit then does nothing.
	 */
	private int                 loginType;

	private SocialUser          socialUser = null;

	GoogleApiClient googleApiClient;

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		// 获取登录方式
		loginType = getIntFromExtra("extra_login_type", loginType);

		PushManager.init();
		setContentView(R.layout.login_activity_third_party);
		setTitle(R.string.user_authorization);

		// 初始化界面元素
		backgroundImage = (ImageView) findViewById(R.id.iv_bg_create_account_third_party);
		submitButton = (LoadingBtn) findViewById(R.id.login_btn_submit);

		// 注册按钮
		signUpView = findViewById(R.id.tv_sign_up_for_cydedex);
		newLabel = (TextView) findViewById(R.id.tv_new);


		submitButton.setOnClickListener(this);
		signUpView.setOnClickListener(this);
		initState();
		// Registered during setup so the Facebook login result is delivered to this activity.
		registerFacebookCallback();
	}

	private void initState(){
	}

	/**
	 * 设置第三方登录按钮监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_btn_submit:
				if (loginType == loginTypeFacebook){
					FacebookLoginManager.getInstance().login(this);
				}else if(loginType == 2){
					startGoogleSignIn();
				}
				break;
			case R.id.tv_sign_up_for_cydedex:
				// Uses request code 1; when that activity returns, onActivityResult finishes this
				// screen.
				readyGoForResult(EmailRegisterActivity.class, 1);
				break;
			default:
				break;
		}
	}

	/**
	 * 其他登录方式登录后回调
	 */
	final PushManager.SocialLoginCallback   loginCallback   = new PushManager.SocialLoginCallback() {
		@Override
		public void onResult(int result, JSONObject data) {
			// The dialog is closed first, whatever the result code.
			dismissProgressDialog();
			System.out.println("11111111111111111sdsasd>result="+result+"  "+data.toString());
			Log.e("aaa","result="+result+"  "+data.toString());
			if (ResultCodes.isSuccess(result)) {
				Log.e("aaa","登录=========================000");
				// email stays null if the nested "data" object or its "email" is missing, or if
				// parsing throws. The finally block still navigates, so success always leaves this
				// screen: MainActivity when an email is found, otherwise
				// CreateAccountForThirdLoginActivity.
				String email = null;
				try {
					if (data.has("data")) {
						JSONObject json = data.getJSONObject("data");
						if (json != null && json.has("email")) {
							email = json.getString("email");
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}finally {
					if(!TextUtils.isEmpty(email)){
						//如果绑定了email则直接登录账号
						readyGoThenKill(MainActivity.class);
					}else {
						//如果没有绑定邮箱，则打开绑定邮箱页面
						readyGoThenKill(CreateAccountForThirdLoginActivity.class);
					}
				}
			} else if (ResultCodes.isForceOffline(result)) {
				confirmForceOffline();
			} else if (ResultCodes.isNotSupported(result)){
				ResourceHelper.showToast(R.string.txt_this_feature_no_supported);
			} else {
				ResourceHelper.showMessage(ResultCodes.getErrorMessage(result));
			}
		}
	};

	private void loginWithSocialUser(SocialUser user) {
		// Saved so the forced-offline dialog can retry with the same user.
		socialUser = user;
		PushManager.socialLogin(user, loginCallback);
	}

	/**
	 * 设置强制下线的对话框
	 */
	private void confirmForceOffline() {
		// The positive button retries the login with the saved socialUser; any other button logs
		// out through AccountHelper.
		PushManager.handleForceOffline(this);
		DialogUtils.showConfirmDialog(this, R.string.title_dlg_force_offline, R.string.cancel, R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					loginWithSocialUser(socialUser);
				} else {
					AccountHelper.logout(getApplicationContext());
				}
			}
		});
	}

	private void registerFacebookCallback() {
		FacebookLoginManager.getInstance().registerCallback(this, new FacebookLoginCallback(){
			@Override
			public void onSuccess(LoginResult result) {
				System.out.println("aaaaaaassssszzzzzzzzz0>");
				requestFacebookProfile(result);
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
			}
		});
	}

	private void handleFacebookProfile(AccessToken token, JSONObject object) {
		if (object == null) {
			return;
		}

		// optString gives "" for missing fields, and lastName is only logged. The 100x100 picture
		// URI is used only when a current Profile exists; otherwise the icon is null.
		String email = object.optString("email");
		String firstName = object.optString("first_name");
		String lastName = object.optString("last_name");
		String uerHeadImg = null;
		if (Profile.getCurrentProfile() != null) {
			uerHeadImg = Profile.getCurrentProfile().getProfilePictureUri(100, 100).toString();
		}

		SocialUser user = new SocialUser(SocialPlatform.FACEBOOK);
		// The user id and token come from the access token, not from the Graph response.
		user.setUserId(token.getUserId());
		user.setAccessToken(token.getToken());
		user.setUserName(firstName);
		user.setUserIcon(uerHeadImg);

		Log.e("aaa","Step01  --  ID  是   "+ token.getUserId());
		Log.e("aaa","Step01  --  Token    "+ (TextUtils.isEmpty(token.getToken()) ? "" : "***"));
		Log.e("aaa","Step01  --  名字是   "+ firstName);
		Log.e("aaa","Step01  --  姓氏是   "+ lastName);
		Log.e("aaa","Step01  --  头像是   "+ uerHeadImg);

		// Stored so dismissProgressDialog in loginCallback can close it.
		progressDialog = DialogUtils.showProgressDialog(this, R.string.dlg_start_wait_login);

		loginWithSocialUser(user);
	}

	//启动Google登录
	private void startGoogleSignIn(){
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
		startActivityForResult(signInIntent, requestCodeGoogleSignIn);

	}

	/**
	 * Facebook登录后获取用户信息
	 */
	public void requestFacebookProfile(final LoginResult loginResult) {
		GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, GraphResponse response) {
				// On a Graph error nothing happens: no dialog is shown and no login starts.
				if (response.getError() == null) {
					handleFacebookProfile(loginResult.getAccessToken(), object);
				}
			}
		});
		Bundle parameters = new Bundle();
		// Of these fields, handleFacebookProfile reads email, first_name and last_name.
		parameters.putString("fields", "id,first_name,last_name,email,gender,birthday");
		request.setParameters(parameters);
		request.executeAsync();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Finishes on every request and result code, including Google sign-in and email
		// registration.
		finish();
	}
	protected void dismissProgressDialog() {
		// Set to null after dismissing, so a second call does nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected AnimationConfig.TransitionMode getOverridePendingTransitionMode() {
		// Uses a fade transition for this activity.
		return AnimationConfig.TransitionMode.FADE;
	}

}
