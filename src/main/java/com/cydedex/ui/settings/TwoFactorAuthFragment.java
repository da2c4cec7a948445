/*
 * Shows a two-factor switch and the account's security email. Turning the switch on without a
 * security email opens AuthSettingActivity for a result; with an email, turning it on saves at
 * once and turning it off asks for confirmation first. Saves go through
 * LoginManager.updateUserInfo with a new UserInfo that sets only enable_2fa, and a success updates
 * the tip and the cached login info. onResume and onActivityResult force the switch off whenever
 * the cached login has no security email.
 */
package com.cydedex.ui.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.LoadingSwitch;

/**
 * 双重认证界面
 */
public class TwoFactorAuthFragment extends BaseFragment2 implements View.OnClickListener
{

	private LoadingSwitch loadingSwitch;
	private View mRl_b;
	private TextView mTv_email;
	private TextView mTv_tip;
	/**
	 * Empty means no security email; onSwitchChanged uses it to choose between opening the setup
	 * screen and saving.
	 */
	private String securityEmail = "";

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitleRes(R.string.txt_2_factor_authentication);
	}

	@Override
	protected void initViews() {
		loadingSwitch = findView(R.id.mLoadingSwitch);
		mRl_b = findView(R.id.mRl_b);
		mTv_email = findView(R.id.mTv_email);
		mTv_tip = findView(R.id.mTv_tip);
		mRl_b.setOnClickListener(this);
		securityEmail = LoginManager.getLoginInfoLazy().user.security_email;
		String enable_2fa = LoginManager.getLoginInfoLazy().user.enable_2fa;
		Log.e("aaa", "双重认证开关   " + enable_2fa);
		// Only the exact string "1" turns the switch on; any other value leaves its state
		// untouched and shows the tip.
		if (enable_2fa.equals("1")) {
			loadingSwitch.setSwitchState(1);
			mTv_tip.setVisibility(View.GONE);
		} else {
			mTv_tip.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(securityEmail)) {
			mRl_b.setVisibility(View.VISIBLE);
			mTv_email.setText(securityEmail);
		}
		loadingSwitch.setOnCheckedChangedListener(checkedChangedListener);
	}

	LoadingSwitch.OnCheckedChangedListener checkedChangedListener = (view, state) -> {
		onSwitchChanged(view, state);
	};

	/**
	 * One-shot guard: set just before a programmatic toggle so the callback that toggle causes is
	 * skipped once, then reset.
	 */
	private boolean whenSwitchChanged = false;

	private void onSwitchChanged(View view, int state) {
		if (whenSwitchChanged) {
			whenSwitchChanged = false;
			return;
		}

		// With no email, only switching on does anything, by opening the setup screen; switching
		// off here saves nothing.
		if (TextUtils.isEmpty(securityEmail)) {
			if (state == 1) {
				Intent intent = new Intent(getContext(), AuthSettingActivity.class);
				startActivityForResult(intent, 0x42);
			}
		} else {
			Log.e("aaa", state + "");
			final UserInfo userInfo = new UserInfo();
			// The switch state becomes the string form, for example 0 gives "0".
			userInfo.enable_2fa = state + "";
			// Turning off needs confirmation. The positive button saves;
			// any other button flips the switch back through the guard above.
			if (state == 0) {
				//检查是否关闭?
				DialogHelper.createTitledTextDialog(getActivity(), getResources().getString(R.string.txt_2_factor_keep), getResources().getString(R.string.cancel), getResources().getString(R.string.txt_2_factor_disable),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									saveUserInfo(userInfo);
								} else {
									whenSwitchChanged = true;
									loadingSwitch.toggle();
								}
							}
						}
				);
				return;
			}
			// Switching on with an email on file saves without a dialog.
			saveUserInfo(userInfo);
		}

	}

	private void updateUserInfoLazy(UserInfo userInfo, int result) {
		// Only a successful result changes anything: the tip is shown when the saved value is "0",
		// and the cached login is updated so later reads agree. On failure the switch stays where
		// the user moved it.
		if (ResponseUtils.isSuccess(result)) {
			Log.e("aaa", "用户设置   " + userInfo.enable_2fa);
			mTv_tip.setVisibility(userInfo.enable_2fa.contentEquals("0") ? View.VISIBLE : View.GONE);
			LoginManager.getLoginInfo().user.enable_2fa = userInfo.enable_2fa;
		}
	}

	public void saveUserInfo(final UserInfo userInfo){
		LoginManager.updateUserInfo(userInfo, (result) -> {
			updateUserInfoLazy(userInfo, result);
		});
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.setting_fragment_auth, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("aaa", requestCode + "" + "  " + resultCode);
		// An email returned by the setup screen in the "data" extra is shown and kept for the next
		// switch change; the request code is not checked.
		if (data != null) {
			String email = data.getStringExtra("data");
			if (!TextUtils.isEmpty(email)) {
				mRl_b.setVisibility(View.VISIBLE);
				mTv_email.setText(email);
				securityEmail = email;
			}
		}
		// This check reads the cached login, not the returned extra, so the switch is forced off
		// whenever the cache still has no security email.
		if (TextUtils.isEmpty(LoginManager.getLoginInfo().user.security_email)) {
			Log.e("aaa", "开关关闭=========================");
			loadingSwitch.setSwitchState(0);
		}
	}

	@Override
	public void onClick(View view) {
		// With a security email on file the row opens AuthLeadActivity; otherwise it opens the
		// setup screen for a result, the same as switching on.
		if (!TextUtils.isEmpty(LoginManager.getLoginInfo().user.security_email)) {
			Intent intent = new Intent(getContext(), AuthLeadActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(getContext(), AuthSettingActivity.class);
			startActivityForResult(intent, 0x42);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume, including the return from either auth screen, so the switch,
		// row and stored email follow the cached login.
		String security_email= LoginManager.getLoginInfo().user.security_email;
		if (TextUtils.isEmpty(security_email)) {
			Log.e("aaa", "开关关闭=========================");
			loadingSwitch.setSwitchState(0);
		}else {
			mRl_b.setVisibility(View.VISIBLE);
			mTv_email.setText(security_email);
			securityEmail = security_email;
		}
	}
}
