/*
 * Second step of account-and-password login: it shows the masked security e-mail and sends
 * account, password, verify_id and the typed code through LoginManager.loginWithEmailVerify.
 * Filling every CodeView cell submits the code at once. The verify_submit button instead asks for
 * a fresh code and is locked by a 60-second CountDownTimer. The countingDown flag is shared by the
 * timer, the TextWatcher and the click handler, so the button is enabled only after a countdown
 * ends. On success it routes to the intro guide or a home screen and finishes.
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
 * Verification code screen shown after a user logs in with account and password.
 * The user enters the code that was sent to the security e-mail.
 *
 * @see AuthPhoneLoginActivity
 */
public class AuthLoginActivity extends BaseActivity implements View.OnClickListener {
    private TextView        resendText;
    private CountDownTimer  countDownTimer;
    /**
     * Starts true because the timer is started in initViewsAndEvents. onFinish clears it, and each
     * new code request sets it again.
     */
    private boolean         countingDown = true;
    /**
     * Comes from the launching intent and is replaced whenever resendVerifyCode gets a new
     * "verify_id" back.
     */
    private String          verifyId;
    private String          account;
    private String          password;
    private String          securityEmail;
    private InputEditTextView verifyCodeInput;
    private TextView emailTextView;
    private LoadingBtn submitButton;
    private CodeView codeView;

    /**
     * These wrap the masked address. The prefix length is the colour span's start, so it must
     * include the trailing space added in initViewsAndEvents.
     */
    String loginPrefix = "";
    String loginSuffix = "";

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Enables the button only when the field holds non-blank text and no countdown is
            // running. It never disables it, so clearing the field leaves the button as it was.
            String vcString = verifyCodeInput.getEditText().getText().toString().trim();
            if (!TextUtils.isEmpty(vcString) && !countingDown) {
                submitButton.setEnabled(true);
            }
        }
    };

    /**
     * Reads the verifyId field at call time, so a code typed after a resend is paired with the id
     * that resend returned.
     */
    private void submitVerifyCode(String verifyCode) {
		loginWithVerifyCode(verifyId, verifyCode);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_secretemail_login);
        loginPrefix = getResources().getString(R.string.txt_2_factor_loginpre) + " ";
        loginSuffix = getResources().getString(R.string.txt_2_factor_loginend);
        setTitle(getResources().getString(R.string.txt_2_factor_authentication));
        account = getStringFromExtra("account");
        password = getStringFromExtra("password");
        verifyId = getStringFromExtra("verify_id");
        securityEmail = getStringFromExtra("security_email");
        // The placeholder keeps maskEmail working, since it needs an '@'. It masks to itself
        // because its local part is already stars.
        if (TextUtils.isEmpty(securityEmail)) {
            securityEmail = "***@***.com";
        }
        resendText = (TextView) findViewById(R.id.bt_resend);
        verifyCodeInput = (InputEditTextView) findViewById(R.id.it_verify_code);
        verifyCodeInput.setTypeface(Typeface.SANS_SERIF);
        verifyCodeInput.addTextChangedListener(textWatcher);
        submitButton = (LoadingBtn) findViewById(R.id.verify_submit);
        submitButton.setOnClickListener(this);
        // Starts disabled. Only the timer's onFinish, or the text watcher once the countdown is
        // over, turns it on.
        submitButton.setEnabled(false);
        emailTextView = (TextView) findViewById(R.id.mTvEmail);
        String bigStr = maskEmail(securityEmail);
        SpannableString emailStr = new SpannableString(loginPrefix + bigStr + loginSuffix);
        // Only the masked address is coloured. With an 8-character prefix and an 11-character
        // masked address, the span covers indices 8 to 19 and the suffix stays plain.
        emailStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_accent)),
                loginPrefix.length(), loginPrefix.length() + bigStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置颜色
        emailTextView.setText(emailStr);
        codeView = (CodeView) findViewById(R.id.mCodeView);
        codeView.setOnAllFilledListener(code -> submitVerifyCode(code));
        //倒计时60s
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division floors the remaining time, so 4500 ms left shows "4s".
                resendText.setText((millisUntilFinished / 1000) + "s");
            }

            @Override
            public void onFinish() {
                resendText.setText("0s");
                countingDown = false;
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
                // This button requests a new code. It restarts the 60 s countdown. Disabling it
                // blocks another request until the countdown ends.
                submitButton.setEnabled(false);
                resendVerifyCode();
                // CountDownTimer.start() runs again from the full 60 s. countingDown is set first
                // so the watcher cannot re-enable the button during the new countdown.
                if (countDownTimer != null) {
                    countingDown = true;
                    countDownTimer.start();
                }
                break;
        }


    }

    private void resendVerifyCode() {
        Log.e("aaa", "发送验证码   003");

        // An empty verify id and code make this call request a new code instead of completing the
        // login.
        LoginManager.loginWithEmailVerify(account, password, "", "", new LoginManager.LoginResultListener() {
            @Override
            public void onLoginResult(int errorCode, JSONObject data) {
                // A 401 reply shows the "sent" tip string; any other code shows its mapped error
                // message.
                if (errorCode == 401) {
                    showToast(getResources().getString(R.string.tip_people_add_friend_has_post));
                } else {
                    showToast(ResponseUtils.getErrorMessage(errorCode));
                }
                // Read whatever the code was. A missing key or null data is swallowed, and the
                // previous verifyId stays in use.
                try {
                    verifyId = data.getString("verify_id");
                } catch (Exception e) {
                }
            }
        });


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops ticks after the activity is gone, so they no longer write to its views.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }


    /**
     * 屏蔽电子邮件
     */
    public String maskEmail(String email) {
        // Keeps the first character before the first '@' and turns the rest into '*', so a
        // 5-character local part becomes its first letter plus four stars; the domain is kept.
        // There must be text after an '@', otherwise index 1 is missing and
        // ArrayIndexOutOfBoundsException is thrown. With two '@', only the text between them is
        // kept as the domain.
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
        // If either value is empty, only a toast is shown and no request is sent.
        if (TextUtils.isEmpty(verifyId) || TextUtils.isEmpty(verifyCode)) {
            AppUtils.showShortToast("param cannot be empty");
        } else {
            LoginManager.loginWithEmailVerify(account, password, verifyId, verifyCode,
                    new LoginManager.LoginResultListener() {
                        @Override
                        public void onLoginResult(final int errorCode, JSONObject data) {

                            Log.e("aaa", "登陆结果2   " + errorCode + "   " + data.toString());

                            // A success code is not enough on its own: LoginManager must also hold
                            // login info, otherwise the generic message for -1 is shown and the
                            // screen stays.
                            if (ResponseUtils.isSuccess(errorCode)) {
                                if (LoginManager.getLoginInfoLazy() != null) {
                                    // Clears the stored profile and records the account used for
                                    // this login.
                                    UserPrefs.putString("key_user_profile", "");
                                    UserPrefs.putString("key_user_account", account);

                                    boolean showAppGuide = AppConfig.shouldShowAppGuide();
                                    if (AppConfig.isSmartzBuild()) {
                                        // Smartz builds turn transfers off, clear the per-username
                                        // first-use flag "key_user_frist"+username, and open the
                                        // guide or HomeTabActivity. Cloud status is fetched after
                                        // navigation starts.
                                        TransferState.enabled = false;
                                        UserInfo userInfo = LoginManager.getLoginInfoLazy().user;
                                        if (null != userInfo && !TextUtils.isEmpty(userInfo.username)) {
                                            String isFrist = "key_user_frist" + userInfo.username;
                                            UserPrefs.getPrefs().putBoolean(isFrist, false);
                                        }
                                        if (showAppGuide) {
                                            startActivity(new Intent(AuthLoginActivity.this, IntroduceActivity.class));
                                        } else {
                                            startActivity(new Intent(AuthLoginActivity.this, HomeTabActivity.class));
                                        }
                                        LoginManager.fetchCloudStatus(null);
                                    } else {
                                        // Other builds show the guide only when it is requested
                                        // and the build is not brand-throw; otherwise they open
                                        // MainActivity.
                                        if (showAppGuide && !AppConfig.isBrandThrowBuild()) {
                                            startActivity(new Intent(AuthLoginActivity.this, IntroduceActivity.class));
                                        } else {
                                            startActivity(new Intent(AuthLoginActivity.this, MainActivity.class));
                                        }
                                    }
                                    // Finishing removes this screen, so Back from the next screen
                                    // does not return to code entry.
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
