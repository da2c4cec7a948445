/*
 * Completes a password reset by sending the emailed code and a new password to LoginManager, along
 * with the email and token taken from the starting intent. A countdown timer controls the resend
 * link: it disables the link, shows the seconds left, and re-enables the link when done. Resending
 * replaces the stored token, so submitReset uses the token from the latest successful code
 * request, or the one from start. Password edits show or hide a strength message, and a successful
 * reset hands control to EmailLoginActivity.
 */
package com.cydedex.ui.login.forgotpwd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.login.EmailLoginActivity;

/**
 * Second step of the reset. It takes the emailed code and a new password, and uses the email and
 * token passed through start. Resend is locked for 60 seconds when the screen opens and after
 * each successful resend.
 */
public class ForgotPwdEnterCodeActivity extends BaseActivity2 implements View.OnClickListener {

    private InputEditTextView codeInput;
    private InputEditTextView newPwdInput;
    private LoadingBtn submitButton;
    private TextView sendCodeView;
    private TextView tipsView;
    private TextView msgView;
    private CountDownTimer countDownTimer;

    private TextWatcher pwdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A strong password hides the warning in msgView and refreshes the submit button; a
            // weak one only shows the warning.
            if (SystemUtils.isStrongPassword(newPwdInput.getEditText().getText().toString())) {
                updateSubmitState();
                msgView.setVisibility(View.GONE);
            }else {
                msgView.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Counts characters after trimming and accepts 8 to 15 inclusive: 7 fails, 8 and 15 pass, 16
     * fails.
     */
    private boolean isPwdLengthValid(EditText editText) {
        String input = editText.getText().toString().trim();
        return input.length() >= 8 && input.length() <= 15;
    }

    /**
     * Address the reset is for; read from the intent and shown in the tips text.
     */
    private String email;

    /**
     * Token paired with the last successful code request; it is sent with the code on reset.
     */
    private String token;

    /**
     * Does nothing without an email from the intent. On success the new token replaces the one
     * from start, so the reset pairs with the latest code request, and the countdown restarts.
     */
    private void requestCode() {
        if (TextUtils.isEmpty(email)) {
            // onClick disabled the link before this call, so it is re-enabled here; otherwise it
            // would stay disabled.
            sendCodeView.setEnabled(true);
            return;
        }
        LoginManager.sendEmailVerifyCode(email, new LoginManager.VerifyIdListener() {
            @Override
            public void onVerifyId(int code, String token) {
                submitButton.stopLoading();
                if (ResponseUtils.isSuccess(code)) {
                    ForgotPwdEnterCodeActivity.this.token = token;
                    if (countDownTimer != null){
                        countDownTimer.start();
                    }
                } else {
                    // On failure the link is enabled again at once, without waiting for a
                    // countdown.
                    sendCodeView.setEnabled(true);
                    showToast(ResponseUtils.getErrorMessage(code));
                }
            }
        });

    }

    private boolean isEmpty(EditText editText) {
        return TextUtils.isEmpty(editText.getText().toString().trim());
    }

    /**
     * The extra keys must match the ones read in initViewsAndEvents; a missing email makes
     * requestCode do nothing.
     */
    public static void start(Context context, String email, String token) {
        Intent intent = new Intent(context, ForgotPwdEnterCodeActivity.class);
        intent.putExtra("extra_email", email);
        intent.putExtra("extra_token", token);
        context.startActivity(intent);
    }

    private void initViews() {
        tipsView = (TextView) findViewById(R.id.tv_forget_tips);
        // Relies on email already being read, which initViewsAndEvents does before calling
        // initViews.
        tipsView.setText(getString(R.string.txt_start_login_forget_tips_2, email));
        msgView = (TextView) findViewById(R.id.tv_msg);
        sendCodeView = (TextView) findViewById(R.id.tv_sendcode);
        sendCodeView.setOnClickListener(this);
        // Kept disabled until the countdown started at the end of this method finishes.
        sendCodeView.setEnabled(false);
        codeInput = (InputEditTextView) findViewById(R.id.iet_forget_code);
        newPwdInput = (InputEditTextView) findViewById(R.id.iet_forget_new_pwd);
        newPwdInput.addTextChangedListener(pwdWatcher);
        newPwdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    if (updateSubmitState()) {
                        submitReset();
                        return true;
                    }
                }
                return false;
            }
        });
        submitButton = (LoadingBtn) findViewById(R.id.forget_sumbit);
        submitButton.setOnClickListener(this);
        updateSubmitState();
        // Runs for 60000 ms and ticks every 1000 ms; integer division gives whole seconds, so
        // 59400 ms remaining shows as 59s.
        countDownTimer = new CountDownTimer(60000,1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                sendCodeView.setText(getString(R.string.txt_edit_verification_resend)+"("+millisUntilFinished /1000+"s)");
            }

            @Override
            public void onFinish() {
                sendCodeView.setText(getString(R.string.txt_edit_verification_resend));
                sendCodeView.setEnabled(true);
            }
        };
        countDownTimer.start();
    }

    public boolean updateSubmitState() {
        tipsView.setVisibility(View.VISIBLE);
        // Submit is disabled when both fields are blank or when the trimmed password is not 8 to
        // 15 characters. For example, an empty code with a 10-character password still enables it,
        // and submitReset then rejects the empty code with a toast.
        if (isEmpty(codeInput.getEditText()) && isEmpty(newPwdInput.getEditText())) {
            submitButton.setEnabled(false);
            return false;
        } else if (!isPwdLengthValid(newPwdInput.getEditText())) {
            submitButton.setEnabled(false);
            return false;
        }
        submitButton.setEnabled(true);
        return true;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.login_fragment_forgetpwd_enter_code);
        setTitle(R.string.title_start_forgetpwd);
        // Extras must be read before initViews, which uses email in the tips text.
        email = getIntent().getStringExtra("extra_email");
        token = getIntent().getStringExtra("extra_token");
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forget_sumbit:
                submitReset();
                break;
            case R.id.tv_sendcode:
                // Disabled before the request so that no further request can start until the link
                // is re-enabled.
                sendCodeView.setEnabled(false);
                requestCode();
                break;
        }
    }

    protected void submitReset() {
        // Checks that the code is non-blank and the password is strong before calling; the reset
        // call sends the untrimmed code and password with the stored email and token.
        if (isEmpty(codeInput.getEditText())) {
            showToast(getString(R.string.txt_verification_code_not_null));
        } else if (!SystemUtils.isStrongPassword(newPwdInput.getEditText().getText().toString())) {
            showToast(getString(R.string.txt_account_error_psd));
        } else if (LoginManager.resetPasswordByEmail(email, token, codeInput.getText().toString(),
                newPwdInput.getText().toString(), new LoginManager.ResultListener() {
                    @Override
                    public void onResult(int code) {
                        // Loading starts only when resetPasswordByEmail returns true; the callback
                        // stops it either way, and on failure keeps the user here with the message
                        // for the returned code.
                        submitButton.stopLoading();
                        if(ResponseUtils.isSuccess(code)) {
                            readyGoThenKill(EmailLoginActivity.class);
                        } else {
                            showToast(ResponseUtils.getErrorMessage(code));
                        }
                    }
                })){
            submitButton.startLoading();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks from updating the views of a destroyed screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

}
