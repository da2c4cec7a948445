/*
 * Drives the sign-in screen: a social panel with login and register buttons, two slide-in panels
 * offering phone or email flows, and an intro video that restarts on every resume. Clicks arrive
 * in onClick, which either animates between panels, starts a social login, or launches a login or
 * register activity for a result. A social login reuses one SocialLoginHelper per platform, and
 * the account it yields is passed to AccountManager with the shared StartCallbackListener. Results
 * come back through onActivityResult, which either continues the social flow or closes this screen
 * once a child login or registration succeeds.
 */
package com.cydedex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.cydedex.CydedexApp;
import com.cydedex.ActivityTracker;
import com.cydedex.R;
import com.cydedex.request.AccountManager;
import com.cydedex.request.LoginCallback;
import com.cydedex.social.SocialAccount;
import com.cydedex.social.SocialLoginHelper;
import com.cydedex.social.SocialPlatform;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.NetworkUtils;
import com.cydedex.support.util.ToastUtils;

/**
 * 登录注册Activity
 */
public class StartActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Shown only while the login or register panel is open; switchPanel toggles it.
	 */
	private ImageView expandArrow;

	private View socialLoginPanel;
	private Button loginButton;
	private Button registerButton;
	private ImageView facebookButton;
	private ImageView googlePlusButton;

	private View loginPanel;
	private LinearLayout phoneLoginLayout;
	private LinearLayout emailLoginLayout;
	private ImageView loginBackButton;

	private View registerPanel;
	private LinearLayout phoneRegisterLayout;
	private LinearLayout emailRegisterLayout;
	private ImageView registerBackButton;

	private Animation slideInAnimation;
	private Animation slideOutAnimation;
	private final int animationDelay = 200;

	boolean videoEnabled = true;
	boolean useDefaultVideo = true;

	/**
	 * Non-null only while a loading dialog is up, so dismissLoadingDialog can tell whether one
	 * needs closing.
	 */
	private Dialog loadingDialog = null;

	/**
	 * Kept across calls so onActivityResult can continue the same flow; released and cleared in
	 * onDestroy.
	 */
	private SocialLoginHelper socialLoginHelper = null;

	private void switchPanel(int clickViewId) {
		View from = null, to = null;
		// Reads the social panel's visibility before the switch: leaving the social panel hides
		// the arrow, returning to it shows the arrow again.
		expandArrow.setVisibility(socialLoginPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		switch (clickViewId) {
		case R.id.start_login:
			from = socialLoginPanel;
			to = loginPanel;
			break;
		case R.id.start_register:
			from = socialLoginPanel;
			to = registerPanel;
			break;
		case R.id.start_login_back:
			from = loginPanel;
			to = socialLoginPanel;
			break;
		case R.id.start_register_back:
			from = registerPanel;
			to = socialLoginPanel;
			break;
		}
		// Both panels animate at once, one sliding out and one sliding in; the visibility changes
		// take effect as the animations start.
		from.startAnimation(slideOutAnimation);
		to.startAnimation(slideInAnimation);
		from.setVisibility(View.GONE);
		to.setVisibility(View.VISIBLE);
	}

	private void startSocialLogin(SocialPlatform plat) {
		// A new helper is built only when none exists or the platform changed, e.g. Facebook then
		// Google creates a second helper that replaces the first.
		if (socialLoginHelper == null || socialLoginHelper.getPlatform() != plat) {
			socialLoginHelper = new SocialLoginHelper(plat, new SocialLoginListener(this));
		}
		socialLoginHelper.login();
	}

	SocialAccount	socialLoginState										= null;

	/**
	 * One callback instance is shared by every social login request made from this screen.
	 */
	final LoginCallback	callback	= new StartCallbackListener(this);

	final void setSocialLoginState(SocialAccount account) {
		socialLoginState = account;
		// The account is kept in socialLoginState before the request is sent, so it is available
		// while the callback runs.
		AccountManager.socialLogin(account, callback);
	}

	private void loginWithFacebook() {
		loadingDialog = DialogUtils.showLoadingDialog(this, R.string.incoming_app_account);
		startSocialLogin(SocialPlatform.FACEBOOK);
	}

	private void loginWithGoogle() {
		startSocialLogin(SocialPlatform.GOOGLEPLUS);
	}

	final void showConfirmDialog() {
		// Login state is reset before the confirmation dialog appears; the dialog's answer is
		// handled by PermissionDialogListener.
		AccountManager.resetLoginState(this);
		DialogUtils.showDialog(this, R.string.tips_brithday_confirm, R.string.dialog_cancel, R.string.already_over_13,
				new PermissionDialogListener(this));
	}

	protected void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			// Clearing the field makes a second call a no-op.
			loadingDialog = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request 1000, an OK result with a non-empty "authAccount" extra continues the helper
		// with that email; any other outcome closes the dialog and shows an auth-failure toast.
		if (requestCode == 1000) {
			if (socialLoginHelper != null && resultCode == RESULT_OK) {
				loadingDialog = DialogUtils.showLoadingDialog(this, R.string.incoming_app_account);
				String email = data.getStringExtra("authAccount");
				if (!TextUtils.isEmpty(email)) {
					socialLoginHelper.onAccountSelected(email);
				}
				else {
					dismissLoadingDialog();
					ToastUtils.showToast(this, R.string.social_auth_failed);
				}
			}
			else {
				dismissLoadingDialog();
				ToastUtils.showToast(this, R.string.social_auth_failed);
			}
		}
		else if (requestCode == 1001) {
			// For request 1001, an OK result makes the helper retry its login; otherwise the user
			// sees a generic failure toast.
			if (socialLoginHelper != null && resultCode == RESULT_OK) {
				socialLoginHelper.login();
			}
			else {
				dismissLoadingDialog();
				ToastUtils.showTextToast(this, CydedexApp.getResString(R.string.failed));
			}
		}
		else if (resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first slides an open login or register panel back to the social panel; the activity
		// closes only when the social panel is already showing.
		if (socialLoginPanel.getVisibility() != View.VISIBLE) {
			if (registerPanel.getVisibility() == View.VISIBLE) {
				switchPanel(R.id.start_register_back);
			}

			if (loginPanel.getVisibility() == View.VISIBLE) {
				switchPanel(R.id.start_login_back);
			}
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.start_login:
		case R.id.start_register:
		case R.id.start_login_back:
		case R.id.start_register_back:
			switchPanel(view.getId());
			break;
		case R.id.facebook:
			loginWithFacebook();
			break;
		case R.id.google_plus:
			loginWithGoogle();
			break;
		case R.id.phone_login:
			startActivityForResult(new Intent(this, PhoneLoginActivity.class), 1);
			break;
		case R.id.email_login:
			startActivityForResult(new Intent(this, LoginActivity.class), 1);
			break;
		case R.id.phone_register:
			startActivityForResult(new Intent(this, PhoneRegisterActivity.class), 2);
			break;
		case R.id.email_register:
			startActivityForResult(new Intent(this, RegisterActivity.class), 2);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and before the layout is set.
		ActivityTracker.track();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		// A missing network only triggers a warning toast; setup continues either way.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			ToastUtils.showToast(this, R.string.network_off);
		}

		expandArrow = (ImageView) findViewById(R.id.expand_arrow);

		// Child views are looked up inside their own panel rather than the whole window.
		socialLoginPanel = findViewById(R.id.first_panel);
		loginButton = (Button) socialLoginPanel.findViewById(R.id.start_login);
		registerButton = (Button) socialLoginPanel.findViewById(R.id.start_register);
		facebookButton = (ImageView) socialLoginPanel.findViewById(R.id.facebook);
		googlePlusButton = (ImageView) socialLoginPanel.findViewById(R.id.google_plus);

		loginPanel = findViewById(R.id.login_panel);
		phoneLoginLayout = (LinearLayout) loginPanel.findViewById(R.id.phone_login);
		emailLoginLayout = (LinearLayout) loginPanel.findViewById(R.id.email_login);
		loginBackButton = (ImageView) loginPanel.findViewById(R.id.start_login_back);

		registerPanel = findViewById(R.id.register_panel);
		phoneRegisterLayout = (LinearLayout) registerPanel.findViewById(R.id.phone_register);
		emailRegisterLayout = (LinearLayout) registerPanel.findViewById(R.id.email_register);
		registerBackButton = (ImageView) registerPanel.findViewById(R.id.start_register_back);

		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		googlePlusButton.setOnClickListener(this);
		phoneLoginLayout.setOnClickListener(this);
		emailLoginLayout.setOnClickListener(this);
		loginBackButton.setOnClickListener(this);
		phoneRegisterLayout.setOnClickListener(this);
		emailRegisterLayout.setOnClickListener(this);
		registerBackButton.setOnClickListener(this);

		slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in);
		slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out);
	}

	@Override
	protected void onDestroy() {
		if (socialLoginHelper != null) {
			socialLoginHelper.release();
			socialLoginHelper = null;
		}

		super.onDestroy();
	}

	final void playIntroVideo() {
		// When videoEnabled is false the method does nothing; useDefaultVideo picks between the
		// two raw resources, each addressed by an android.resource URI built from the package name
		// and resource id.
		if (videoEnabled) {
			VideoView videoView = (VideoView) findViewById(R.id.start_intro_video);

			Uri videoUri;
			if (useDefaultVideo) {
				videoUri = Uri.parse("android.resource://" + getPackageName() + "/"
						+ R.raw.intro_video);
			}
			else {
				videoUri = Uri.parse("android.resource://" + getPackageName() + "/"
						+ R.raw.intro_presents);
			}

			videoView.setVideoURI(videoUri);
			videoView.start();

			// The completion listener is handed the view and URI; errors go to a separate
			// listener.
			videoView.setOnCompletionListener(new VideoCompletionListener(this, videoView,
					videoUri));

			videoView.setOnErrorListener(new VideoErrorListener(this));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The video starts again on every resume, not just on first launch.
		playIntroVideo();
	}
}
