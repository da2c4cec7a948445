/*
 * Collects an email address, checks that it is non-blank and well formed, and asks LoginManager to
 * email a verification code to it. The Next button and the keyboard Done action both lead to
 * sendEmailCode, and every text change re-runs updateNextState to enable or disable Next. When the
 * request succeeds, the callback opens ForgotPwdEnterCodeActivity with the typed email and the
 * returned token, then finishes this screen so Back does not return to it.
 */
package com.cydedex.ui.login.forgotpwd;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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

public class ForceModifyPwdActivity extends BaseActivity2 implements View.OnClickListener {

    private InputEditTextView emailInput;
    private LoadingBtn nextButton;
    private TextView tipsView;

    /**
     * Re-evaluates the Next button after every edit, so it turns on as soon as the field holds a
     * non-blank character.
     */
    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateNextState();
        }
    };

    /**
     * Blank means empty after trimming, so an input of only spaces counts as empty.
     */
    private boolean isEmpty(EditText editText) {
        return TextUtils.isEmpty(editText.getText().toString().trim());
    }

    private void initViews() {
        tipsView = (TextView) findViewById(R.id.tv_forget_tips);
        emailInput = (InputEditTextView) findViewById(R.id.itv_forget_username);
        emailInput.addTextChangedListener(emailWatcher);
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled: the keyboard is hidden, and the code is sent
                // only when updateNextState reports a non-blank email; returning false otherwise
                // lets the system apply its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    if (updateNextState()) {
                        sendEmailCode();
                        return true;
                    }
                }
                return false;
            }
        });
        nextButton = (LoadingBtn) findViewById(R.id.forget_next);
        nextButton.setOnClickListener(this);
        // Sets the starting button state, which stays disabled while the field is still blank.
        updateNextState();
    }

    protected void sendEmailCode() {
        // Checks run in order: blank email, then format, then the request; the format check and
        // the request both use the untrimmed text.
        if (isEmpty(emailInput.getEditText())) {
            Log.e("aaa","error  000");
            showToast(getString(R.string.txt_start_register_email_not_null));
        } else if (!SystemUtils.isValidEmail(emailInput.getText().toString())) {
            Log.e("aaa","error  001");
            showToast(getString(R.string.txt_start_account_error_email_addr));
        } else if (LoginManager.sendEmailVerifyCode(emailInput.getText().toString(), new LoginManager.VerifyIdListener() {
                    @Override
                    public void onVerifyId(int code, String token) {
                        nextButton.stopLoading();
                        if(ResponseUtils.isSuccess(code)) {
                            ForgotPwdEnterCodeActivity.start(ForceModifyPwdActivity.this, emailInput.getText().toString(), token);
                            finish();
                        } else {
                            Log.e("aaa","error  002");
                            showToast(ResponseUtils.getErrorMessage(code));
                        }
                    }
                })){
            nextButton.startLoading();
        }
    }



    public boolean updateNextState() {
        // Also makes the tips line visible on each call, so it shows from the first call in
        // initViews.
        tipsView.setVisibility(View.VISIBLE);
        if (isEmpty(emailInput.getEditText())) {
            nextButton.setEnabled(false);
            return false;
        }
        nextButton.setEnabled(true);
        return true;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // The layout must be set before initViews, which looks up its views by id.
        setContentView(R.layout.login_fragment_forgetpwd_enter_email);
        setTitle(R.string.txt_home_device_set_pwd);
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forget_next:
                sendEmailCode();
                break;
        }
    }

}
