/*
 * Email verification step of registration. The resend button starts disabled behind a 60-second
 * countdown that begins when the views are built. Resend requests a new verify id for
 * registerData.email, stores it in registerData.verify_id and restarts the countdown. Submit sends
 * registerData.verify_id and the trimmed code to LoginManager.verifyEmailCode. On success it
 * records the code and the keep-informed choice in registerData and opens
 * RegisterBaseInfoFragment; on failure it shows the server's error message.
 */
package com.cydedex.ui.login.register;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.cydedex.R;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

/**
 * 注册账号: 验证邮箱
 */
public class RegisterVerificationFragment extends RegisterBaseFragment implements View.OnClickListener {

    private Button resendButton;
    private CountDownTimer resendTimer;
    private CheckBox keepInformedCheck;
    private LoadingBtn submitButton;
    private InputEditTextView verifyCodeView;
    private TextWatcher verifyCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // This only ever enables the button; clearing the field later leaves it enabled. In
            // that case submitVerifyCode catches the empty code and shows a toast instead of
            // sending a request.
            String code = verifyCodeView.getEditText().getText().toString().trim();
            if (!TextUtils.isEmpty(code)) {
                submitButton.setEnabled(true);
            }
        }
    };

    private void submitVerifyCode(String verifyId, final String verifyCode) {
        // Both values must be non-empty, or the user sees a short toast and no request is sent.
        if (!TextUtils.isEmpty(verifyId) && !TextUtils.isEmpty(verifyCode)) {
            LoginManager.verifyEmailCode(verifyId, verifyCode, new LoginManager.ResultListener() {
                @Override
                public void onResult(int error_code) {
                    if (ResponseUtils.isSuccess(error_code)) {
                        Logger.logInfo("result:" + error_code);
                        registerData.verify_code = verifyCode;
                        // Stored as 1 when the box is checked and 0 when it is not, read at the
                        // moment the success response arrives.
                        registerData.keep_informed = keepInformedCheck.isChecked() ? 1 : 0;
                        goToBaseInfo();
                    } else {
                        String error = ResponseUtils.getErrorMessage(error_code);
                        showToast(error);
                    }
                }
            });
        } else {
            AppUtils.showShortToast("param cannot be empty");
        }
    }

    private void goToBaseInfo() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("register_account_data", registerData);
        startFragment(RegisterBaseInfoFragment.class, bundle);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_register_verification, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    private void initPageViews() {
        resendButton = findView(R.id.bt_resend);
        resendButton.setOnClickListener(this);
        verifyCodeView = findView(R.id.it_verify_code);
        verifyCodeView.setTypeface(Typeface.SANS_SERIF);
        verifyCodeView.addTextChangedListener(verifyCodeWatcher);
        submitButton = (LoadingBtn) findView(R.id.verify_submit);
        submitButton.setOnClickListener(this);
        submitButton.setEnabled(false);
        resendButton.setEnabled(false);
        keepInformedCheck = (CheckBox) findView(R.id.cb);

        // Runs for 60000 ms and ticks every 1000 ms. The label shows whole seconds left from
        // integer division, so 59400 ms reads "(59s)". When it finishes, resend is enabled again.
        resendTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                resendButton.setText(getString(R.string.txt_edit_verification_resend) + "(" + millisUntilFinished / 1000 + "s)");
            }

            @Override
            public void onFinish() {
                resendButton.setText(R.string.txt_edit_verification_resend);
                resendButton.setEnabled(true);
            }
        };
        resendTimer.start();
    }

    private void sendVerifyCode() {
        // A successful response overwrites registerData.verify_id, so the next submit uses the
        // newest id. On failure the previous id is kept.
        LoginManager.requestEmailVerifyId(registerData.email, new LoginManager.PhoneVerifyIdListener() {
            @Override
            public void onPhoneVerifyId(int rspResult, String verifyId) {
                if (ResponseUtils.isSuccess(rspResult)) {
                    Logger.logInfo("verify_id:" + verifyId);
                    registerData.verify_id = verifyId;
                } else {
                    String error = ResponseUtils.getErrorMessage(rspResult);
                    showToast(error);
                }
            }
        });
    }

    @Override
    protected void initComponents() {
        setTitle(R.string.title_start_register);
        initPageViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from updating the resend button after the fragment
        // is gone.
        if (null != resendTimer) {
            resendTimer.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_resend:
                // Resend can only be tapped after onFinish, so the timer has already finished and
                // start() begins a fresh 60-second countdown. Submit stays disabled until the code
                // field changes again.
                resendButton.setEnabled(false);
                submitButton.setEnabled(false);
                sendVerifyCode();
                if (resendTimer != null) {
                    resendTimer.start();
                }
                break;
            case R.id.verify_submit:
                // Sends registerData.verify_id, not the verifyId field read from the arguments.
                submitVerifyCode(registerData.verify_id, verifyCodeView.getEditText().getText().toString().trim());
                break;
        }
    }
}
