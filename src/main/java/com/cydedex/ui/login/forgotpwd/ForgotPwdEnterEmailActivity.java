/*
 * Starts the email password reset: it takes an address, validates it, and asks LoginManager to
 * send a verification code there. Edits re-run updateNextState to toggle Next, and both Next and
 * the keyboard Done action call sendEmailCode. On a successful request, the email and returned
 * token are passed to ForgotPwdEnterCodeActivity.start and this screen finishes, so Back skips it.
 */
package com.cydedex.ui.login.forgotpwd;

import android.content.Context;
import android.os.Bundle;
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

public class ForgotPwdEnterEmailActivity extends BaseActivity2 implements View.OnClickListener {

    private InputEditTextView emailInput;
    private LoadingBtn nextButton;
    private TextView tipsView;

    /**
     * Refreshes Next after each edit so its state follows the current text.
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
     * The text is trimmed before the test, so whitespace alone counts as empty.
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
                // On Done the keyboard is hidden first; the code is sent and the event consumed
                // only if the field is non-blank, otherwise returning false leaves the action to
                // the default handler.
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
        updateNextState();
    }

    protected void sendEmailCode() {
        // Order matters: blank check, then a format check on the untrimmed text, then the request;
        // a failure at either check shows a toast and sends nothing.
        if (isEmpty(emailInput.getEditText())) {
            showToast(getString(R.string.txt_start_register_email_not_null));
        } else if (!SystemUtils.isValidEmail(emailInput.getText().toString())) {
            showToast(getString(R.string.txt_start_account_error_email_addr));
        } else if (LoginManager.sendEmailVerifyCode(emailInput.getText().toString(), new LoginManager.VerifyIdListener() {
                    @Override
                    public void onVerifyId(int code, String token) {
                        nextButton.stopLoading();
                        if(ResponseUtils.isSuccess(code)) {
                            ForgotPwdEnterCodeActivity.start(ForgotPwdEnterEmailActivity.this, emailInput.getText().toString(), token);
                            finish();
                        } else {
                            showToast(ResponseUtils.getErrorMessage(code));
                        }
                    }
                })){
            nextButton.startLoading();
        }
    }



    public boolean updateNextState() {
        // Shows the tips line on every call and enables Next exactly when the trimmed email is
        // non-empty.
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
        // Set before initViews, which finds its views in this layout.
        setContentView(R.layout.login_fragment_forgetpwd_enter_email);
        setTitle(R.string.title_start_forgetpwd);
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
