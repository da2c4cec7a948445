/*
 * Shows a prompt with the email passed in by intent, and on Next logs in with that email and
 * password through LoginManager. On success it stores the account email in UserPrefs, asks for the
 * user's enable_2fa flag to be set to "1", and opens RegisterAuthOkActivity. The back arrow only
 * closes this screen. Cancel skips two-factor setup through navigateToMain, which opens the guide
 * or the main screen. email and password are read once in initViewsAndEvents and then used by the
 * click handler.
 */
package com.cydedex.ui.login.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.LoginManager;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;

import org.json.JSONObject;

public class RegisterAuthActivity extends BaseActivity implements View.OnClickListener {

    private TextView    tipView;
    private String      email;
    private String      password;


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ba);
        String prefix = getResources().getString(R.string.txt_2_factor_pre) + " ";
        // The intent must carry a non-null "email" extra, because setSpan below calls
        // email.length() and would throw a NullPointerException on null.
        email = getIntent().getStringExtra("email");
        password = getIntent().getStringExtra("password");
        String end = " " + getResources().getString(R.string.txt_2_factor_end);


        LoadingBtn cancel = findViewById(R.id.cancel);
        tipView = findViewById(R.id.mTv_tip);

        SpannableString spannableString = new SpannableString(prefix + email + end);

        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_accent)),
                prefix.length(), prefix.length() + email.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipView.setText(spannableString);
        cancel.setTextColor(getResources().getColor(R.color.color_accent));
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.mIv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.mIv_back:
                finish();
                break;
            case R.id.cancel:
                navigateToMain();
                break;
            case R.id.next:
               
                // The result arrives in the callback. On any failure nothing happens, and the user
                // stays on this screen and can tap Next again.
                LoginManager.loginWithEmailVerify(email, password, "", "", new LoginManager.LoginResultListener() {
                    @Override
                    public void onLoginResult(int error_code, JSONObject info) {
                        Log.e("aaa", "登陆结果3   " + error_code + "   " + info.toString());
                        // The code needs both a success code and a non-null cached login info
                        // before it touches prefs or the cached user.
                        if (ResponseUtils.isSuccess(error_code) && LoginManager.getLoginInfoLazy() != null) {
                            // Clears the stored profile and records this email as the current
                            // account.
                            UserPrefs.putString("key_user_profile", "");
                            UserPrefs.putString("key_user_account", email);
                            // Only enable_2fa is set on this UserInfo, so it is the only field the
                            // update carries beyond the class defaults.
                            UserInfo userInfo = new UserInfo();
                            userInfo.enable_2fa = "1";
                            // This update is asynchronous. The next screen opens without waiting
                            // for it. The callback sets the cached enable_2fa and security_email
                            // only when the update succeeds.
                            LoginManager.updateUserInfo(userInfo, new LoginManager.ResultListener() {
                                @Override
                                public void onResult(int error_code) {
                                    Log.e("aaa", "修改enable_2fa = 1");
                                    if (ResponseUtils.isSuccess(error_code)) {
                                        LoginManager.getLoginInfo().user.enable_2fa = "1";
                                        LoginManager.getLoginInfo().user.security_email = email;
                                    }
                                }
                            });
                            // finish() removes this screen, so pressing back on the confirmation
                            // screen does not return here.
                            startActivity(new Intent(RegisterAuthActivity.this, RegisterAuthOkActivity.class));
                            finish();

                        }
                    }
                });

        }
    }

    /**
     * Posts EventMessage(321), then reports RESULT_OK to whatever started this activity. The guide
     * opens only when shouldShowAppGuide() is true and isBrandThrowBuild() is false; in every
     * other case the main activity opens. This screen then closes.
     */
    protected void navigateToMain() {
        PermissionResultPoster.postResult(new EventMessage(321));
        setResult(RESULT_OK);

        if (AppConfig.shouldShowAppGuide() && !AppConfig.isBrandThrowBuild()) {
            startActivity(new Intent(mContext, IntroduceActivity.class));
        } else {
            startActivity(new Intent(mContext, MainActivity.class));
        }
        finish();
    }
}
