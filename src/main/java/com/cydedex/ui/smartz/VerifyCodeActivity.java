/*
 * Activity for the email verification code step. Filling every box of CodeView calls
 * activateAccount with the stored verify_id; on success it logs in with the stored email and
 * password, sets userInfo.type to 1 and opens B. While the activity is started, a Timer tries a
 * login every second; the first success that finds the countdown still present sets type to 0 and
 * opens B. The submit button is enabled once the code input has text or the 60-second countdown
 * ends. When pressed it calls checkEmailLogin and restarts the countdown, and a verify_id in that
 * response replaces the stored one.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.smartz.vertify.CodeView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VerifyCodeActivity extends BaseActivity implements View.OnClickListener{

    private InputEditTextView codeInput;
    private TextView resendText;
    private TextView resendButtonText;
    private LoadingBtn submitButton;


    /**
     * Created in onStart and cancelled in onStop or on the first successful poll; null means no
     * polling is scheduled.
     */
    Timer refreshTimer;
    TimerTask refreshTask;
    /**
     * Drives the 60-second label; set to null once cancelled, which pollLoginStatus reads to
     * decide whether to navigate.
     */
    private CountDownTimer countDownTimer;
    private CodeView codeView;


    private TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Only non-empty text enables submit; clearing the field does not disable it again.
            String code = codeInput.getEditText().getText().toString().trim();
            if (!TextUtils.isEmpty(code)) {
                submitButton.setEnabled(true);
            }
        }
    };

    private void verifyCode(final String code) {
        // Uses the verify_id kept in userInfo, which onPreRegisterResult may have replaced after a
        // resend.
        requestVerify(SessionState.userInfo.verify_id,code);
    }

    private void pollLoginStatus() {
        // Hosts are reloaded from the bundled default_host JSON before every poll, ahead of the
        // login call.
        JSONObject hostsJson = JsonUtil.readRawJsonObject(this, R.raw.default_host);
        ApiUrls.updateHosts(hostsJson);
        LoginManager.loginWithEmailVerify(SessionState.userInfo.email, SessionState.userInfo.password, "","", new LoginManager.LoginResultListener() {
            @Override
            public void onLoginResult(int code, JSONObject jsonObject) {
                Log.e("aaa","登陆结果   "+jsonObject.toString());
                if (ResponseUtils.isSuccess(code) && LoginManager.getLoginInfoLazy() != null) {
                    if (refreshTimer != null) {
                        refreshTimer.cancel();
                        refreshTimer = null;
                    }

                    if (refreshTask != null) {
                        refreshTask.cancel();
                        refreshTask = null;
                    }
                    // Navigation depends on countDownTimer still being set and nulls it here, so
                    // repeated successful polls cannot open B twice; once the countdown is nulled
                    // elsewhere, a successful poll only stops the timers.
                    if(countDownTimer != null){
                        countDownTimer.cancel();
                        countDownTimer = null;
                        // Type 0 makes B call activateAccount with the stored verify_id and
                        // verify_code instead of logging in.
                        SessionState.userInfo.type = 0;
                        startActivity(new Intent(VerifyCodeActivity.this,B.class));
                    }
                }
            }
        });
    }

    private void requestVerify(String verifyId, final String code) {
        if (!TextUtils.isEmpty(verifyId) && !TextUtils.isEmpty(code)) {
            // code12 is the server result code, while code is the entered verification code; both
            // go to onVerifyResult together with verifyId.
            LoginManager.activateAccount(verifyId, code, (code12, response) -> onVerifyResult(code, verifyId, code12, response));
        } else {
            // A missing verify_id or code stops here with a toast and sends no request.
            AppUtils.showShortToast("param cannot be empty");
        }
    }

    private void sendVerifyCode(){
        Log.e("aaa","发送验证码   003");
        // The password is passed through CryptoUtil.md5 before sending; the response is handled by
        // onPreRegisterResult.
        LoginManager.checkEmailLogin(SessionState.userInfo.email, CryptoUtil.md5(SessionState.userInfo.password), (code, response) -> onPreRegisterResult(code, response));
    }

    private void onVerifyResult(String code, String verifyId, int errCode, JSONObject response) {
        Log.e("aaa","onHttpResult  "+response.toString());
        if (ResponseUtils.isSuccess(errCode)) {
            JSONObject hostsJson = JsonUtil.readRawJsonObject(this, R.raw.default_host);
            ApiUrls.updateHosts(hostsJson);
            LoginManager.loginWithEmailVerify(SessionState.userInfo.email, SessionState.userInfo.password, "","", new LoginManager.LoginResultListener() {
                @Override
                public void onLoginResult(int resultCode, JSONObject jsonObject) {
                    Log.e("aaa","登陆结果   "+jsonObject.toString());
                    // Only the login result code is checked here, unlike pollLoginStatus, which
                    // also requires login info.
                    if (ResponseUtils.isSuccess(resultCode)) {
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        // Code and id are saved only after login succeeds, and type 1 makes B log
                        // in with email and password.
                        SessionState.userInfo.verify_code = code;
                        SessionState.userInfo.verify_id = verifyId;
                        SessionState.userInfo.type = 1;
                        startActivity(new Intent(VerifyCodeActivity.this,B.class));
                        // Finishing keeps back from B off this screen; onStop then cancels polling
                        // as the activity leaves view.
                        finish();
                    }
                }
            });

        }else{
            showToast(ResponseUtils.getErrorMessage(errCode));
        }
    }

    private void onPreRegisterResult(final int code, JSONObject response) {
        Log.e("aaa","预先注册  "+response.toString());
        if (ResponseUtils.isSuccess(code)) {
            try {
                // A missing verify_id makes getString throw, which leads to the failure toast; an
                // empty one leaves the stored id unchanged.
                String verifyId = response.getString("verify_id");
                if (!TextUtils.isEmpty(verifyId)) {
                    SessionState.userInfo.verify_id = verifyId;
                }
            } catch (Exception e) {
                showToast(getResources().getString(R.string.tip_failed));
            }
        } else {
            showToast(ResponseUtils.getErrorMessage(code));
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_a);

        resendButtonText = (TextView) findViewById(R.id.bt_resend);
        codeInput = (InputEditTextView) findViewById(R.id.it_verify_code);
        codeInput.setTypeface(Typeface.SANS_SERIF);
        codeInput.addTextChangedListener(codeWatcher);
        submitButton = (LoadingBtn) findViewById(R.id.verify_submit);
        submitButton.setOnClickListener(this);
        submitButton.setEnabled(false);
        findViewById(R.id.mIv_back).setOnClickListener(this);
        resendText = (TextView)findViewById(R.id.mTvEmail);
        if(SessionState.userInfo.email != null)
            resendText.setText(SessionState.userInfo.email);
        codeView = (CodeView)findViewById(R.id.mCodeView);
        codeView.setOnAllFilledListener(code -> verifyCode(code));
        // Integer division truncates, so a tick with 59,400 ms left shows "59s"; onFinish then
        // writes "0s" and enables submit.
        countDownTimer = new CountDownTimer(60000,1000) {
            @Override
            public void onTick(long l) {
                long s = l /1000;
                resendButtonText.setText(s+"s");
            }

            @Override
            public void onFinish() {
                resendButtonText.setText("0s");
                submitButton.setEnabled(true);
            }
        };
        countDownTimer.start();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.verify_submit:
                // Submit stays disabled until the countdown finishes or new code text arrives,
                // which stops repeated sends during the wait.
                submitButton.setEnabled(false);
                sendVerifyCode();
                if(countDownTimer != null)
                    countDownTimer.start();

                break;
            case R.id.mIv_back:
                finish();
                break;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancelling stops pending ticks from updating views after the activity is destroyed.
        if(countDownTimer!=null) {
            countDownTimer.cancel();
            countDownTimer = null;
            }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // New objects are created because onStop cancels and discards them, and a cancelled Timer
        // or TimerTask cannot be scheduled again.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
        }

        if (refreshTask == null) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    pollLoginStatus();
                }
            };
        }

        // First poll after one second, then one per second, on the Timer's own background thread.
        refreshTimer.schedule(refreshTask, 1000, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Polling stops whenever the activity is no longer visible; onStart resumes it with fresh
        // objects.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }
}
