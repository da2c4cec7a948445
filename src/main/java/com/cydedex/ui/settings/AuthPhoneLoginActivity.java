/*
 * Verification-code step for login by phone number: the typed code goes with country code, number,
 * password and verify_id through LoginManager.loginWithPhoneAndVerify. Filling every CodeView cell
 * submits immediately, while verify_submit requests a fresh code and restarts a 60-second
 * CountDownTimer. There is no flag for the countdown; the label text in resendText is the shared
 * state that the timer writes and the TextWatcher reads. On success it opens the guide or a home
 * screen and finishes.
 */
package com.cydedex.ui.settings;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.AppConfig;
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.data.UserInfo;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.session.LoginManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;
import com.cydedex.ui.smartz.HomeTabActivity;
import com.cydedex.ui.smartz.vertify.CodeView;

import org.json.JSONObject;

/**
 * 验证码界面，用户在登录的时候可能会弹出这个界面，通过电话号码登录
 */
public class AuthPhoneLoginActivity extends BaseActivity implements View.OnClickListener {
    private TextView        resendText;
    private CountDownTimer  countDownTimer;
    private String          verifyId;
    /**
     * Read from the "phonecode" and "phonenumb" extras and sent unchanged with every request.
     */
    private String          phoneCode, phoneNumber;
    private String          password;
    private String          securityEmail;
    private InputEditTextView verifyCodeInput;
    private TextView emailTextView;
    private LoadingBtn submitButton;
    private CodeView codeView;

    private String loginPrefix = "";
    private String loginSuffix = "";

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String vcString = verifyCodeInput.getEditText().getText().toString().trim();
            // The countdown label serves as the state here: typing enables the button only after
            // onFinish has written exactly "0s". A label such as "12s" keeps it disabled.
            if (!TextUtils.isEmpty(vcString) && "0s".contentEquals(resendText.getText())) {
                submitButton.setEnabled(true);
            }
        }
    };

    private void submitVerifyCode(String verifyCode) {
        // Uses the current verifyId field, which resendVerifyCode may have replaced after a 401
        // reply.
        loginWithVerifyCode(verifyId, verifyCode);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_secretemail_login);
        loginPrefix = getResources().getString(R.string.txt_2_factor_loginpre) + " ";
        loginSuffix = getResources().getString(R.string.txt_2_factor_loginend);
        setTitle(getResources().getString(R.string.txt_2_factor_authentication));
        phoneCode = getStringFromExtra("phonecode");
        phoneNumber = getStringFromExtra("phonenumb");
        password = getStringFromExtra("password");
        verifyId = getStringFromExtra("verify_id");
        securityEmail = getStringFromExtra("security_email");
        // The placeholder keeps maskEmail from failing, since it needs an '@'. Masking leaves it
        // unchanged.
        if (TextUtils.isEmpty(securityEmail)) {
            securityEmail = "***@***.com";
        }
        resendText = (TextView) findViewById(R.id.bt_resend);


        verifyCodeInput = (InputEditTextView) findViewById(R.id.it_verify_code);
        verifyCodeInput.setTypeface(Typeface.SANS_SERIF);
        verifyCodeInput.addTextChangedListener(textWatcher);
        submitButton = (LoadingBtn) findViewById(R.id.verify_submit);
        submitButton.setOnClickListener(this);
        // Starts disabled; it is enabled by onFinish, or by the watcher once the label reads "0s".
        submitButton.setEnabled(false);
        emailTextView = (TextView) findViewById(R.id.mTvEmail);
        String bigStr = maskEmail(securityEmail);
        SpannableString emailStr = new SpannableString(loginPrefix + bigStr + loginSuffix);
        // Colours only the masked address, from the end of the prefix to the end of the address.
        // For example, an 8-character prefix and an 11-character address give the range 8 to 19.
        emailStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_accent)), loginPrefix.length(),
                loginPrefix.length() + bigStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置颜色
        emailTextView.setText(emailStr);
        codeView = (CodeView) findViewById(R.id.mCodeView);
        codeView.setOnAllFilledListener(code -> submitVerifyCode(code));
        //倒计时60s
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Floored whole seconds, so 4500 ms left shows "4s". These labels are what the
                // watcher compares against "0s".
                resendText.setText((millisUntilFinished / 1000) + "s");
            }

            @Override
            public void onFinish() {
                resendText.setText("0s");
                // Writing "0s" here is what later lets the text watcher enable the button again.
                submitButton.setEnabled(true);
            }
        }.start();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mIv_back:
                finish();
                break;
            case R.id.verify_submit:
                // This button asks for a new code and restarts the countdown from 60 s. Disabling
                // it blocks a second request until the countdown ends.
                submitButton.setEnabled(false);
                resendVerifyCode();
                if (countDownTimer != null) {
                    // start() restarts from 60 s; the ticks then replace the "0s" label.
                    countDownTimer.start();
                }
                break;
        }


    }

    private void resendVerifyCode() {
        Log.e("aaa", "发送验证码   003");

        // Empty verify id and code ask LoginManager to send a new code, not to finish login.
        LoginManager.loginWithPhoneAndVerify(phoneCode, phoneNumber, password, "", "", new LoginManager.LoginResultListener() {
            @Override
            public void onLoginResult(int errorCode, JSONObject data) {
                // Only a 401 reply counts as a code sent, and only then is verify_id read. Any
                // other code shows its error and keeps the old id.
                if (errorCode != 401) {
                    showToast(ResponseUtils.getErrorMessage(errorCode));
                    return;
                }
                showToast(getResources().getString(R.string.tip_people_add_friend_has_post));
                try {
                    // A missing key or null data is swallowed, so verifyId keeps its previous
                    // value.
                    verifyId = data.getString("verify_id");
                } catch (Exception e) {
                }
            }
        });


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            // Cancelling stops ticks after destroy so the callbacks no longer reach this
            // activity's views.
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }


    /**
     * 屏蔽电子邮件
     */
    public String maskEmail(String email) {
        // Keeps the first character before the first '@' and stars the rest, so a 5-character
        // local part becomes one letter and four stars. An input without text after an '@' throws
        // ArrayIndexOutOfBoundsException at index 1.
        String[] firstAndSecond = email.split("@");
        String localPart = firstAndSecond[0];
        String domain = firstAndSecond[1];
        StringBuilder sb = new StringBuilder(localPart);
        for (int i = 0; i < localPart.length(); i++) {
            //如果不是第一个字符则修改为*号
            if (i != 0) {
                char ch = '*';
                sb.setCharAt(i, ch);
            }
        }
        return sb.toString() + "@" + domain;
    }


    private void loginWithVerifyCode(String verifyId, String verifyCode) {
        if (TextUtils.isEmpty(verifyId) || TextUtils.isEmpty(verifyCode)) {
            // Either value empty: a toast is shown and no request is made.
            AppUtils.showShortToast("param cannot be empty");
        } else {
            LoginManager.loginWithPhoneAndVerify(phoneCode, phoneNumber, password, verifyId, verifyCode,
                    new LoginManager.LoginResultListener() {
                        @Override
                        public void onLoginResult(final int errorCode, JSONObject data) {

                            Log.e("aaa", "登陆结果2   " + errorCode + "   " + data.toString());

                            if (ResponseUtils.isSuccess(errorCode)) {
                                // Success also needs LoginManager to hold login info; if it does
                                // not, the generic message for -1 is shown.
                                if (LoginManager.getLoginInfoLazy() != null) {
                                    boolean mIsRunGuideAgain = AppConfig.shouldShowAppGuide();
                                    if (AppConfig.isSmartzBuild()) {
                                        // Smartz builds turn transfers off, clear the per-username
                                        // "key_user_frist" flag, open the guide or
                                        // HomeTabActivity, then fetch cloud status.
                                        TransferState.enabled = false;
                                        UserInfo userInfo = LoginManager.getLoginInfoLazy().user;
                                        if (null != userInfo && !TextUtils.isEmpty(userInfo.username)) {
                                            String isFrist = "key_user_frist" + userInfo.username;
                                            UserPrefs.getPrefs().putBoolean(isFrist, false);
                                        }
                                        if (mIsRunGuideAgain) {
                                            startActivity(new Intent(AuthPhoneLoginActivity.this, IntroduceActivity.class));
                                        } else {
                                            startActivity(new Intent(AuthPhoneLoginActivity.this, HomeTabActivity.class));
                                        }
                                        LoginManager.fetchCloudStatus(null);
                                    } else {
                                        // Other builds open the guide only when it is requested
                                        // and the build is not brand-throw, else MainActivity.
                                        if (mIsRunGuideAgain && !AppConfig.isBrandThrowBuild()) {
                                            startActivity(new Intent(AuthPhoneLoginActivity.this, IntroduceActivity.class));
                                        } else {
                                            startActivity(new Intent(AuthPhoneLoginActivity.this, MainActivity.class));
                                        }
                                    }
                                    // Finishing keeps Back from returning to the code screen after
                                    // login.
                                    finish();
                                } else {
                                    showToast(ResponseUtils.getErrorMessage(-1));
                                }
                            } else {
                                showToast(ResponseUtils.getErrorMessage(errorCode));
                            }
                        }
                    });
        }

    }
}
