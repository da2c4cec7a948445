/*
 * Collects an email and a password, checks both locally, then submits them through
 * LoginManager.resetPassword; on success it opens MainActivity and closes itself. Both fields
 * share one TextWatcher that calls updateSubmitState after every edit, so the submit button is
 * enabled only while both fields hold non-blank text. attemptRegister validates the trimmed values
 * with SystemUtils before anything is sent. The LoadingBtn spinner starts before the asynchronous
 * call and is stopped in the result listener, whatever the outcome.
 */
package com.cydedex.ui.login;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cydedex.R;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ActivityConfig;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;

public class CreateAccountForThirdLoginActivity extends BaseActivity2 implements View.OnClickListener {

    protected InputEditTextView emailInput, passwordInput;
    protected LoadingBtn submitButton;
    private Toolbar toolbar;
    /**
     * Only attemptRegister writes these, storing the trimmed values it read when the user tapped
     * submit.
     */
    private String email, password;
    protected TextView privacyPolicyText;

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle arguments) {
        setContentView(R.layout.activity_create_account_for_third_party_login);
        setTitle(R.string.txt_create_account);
        bindViews();
    }

    private void bindViews() {
        emailInput = (InputEditTextView) findViewById(R.id.register_edit_email);
        emailInput.addTextChangedListener(textWatcher);
        passwordInput = (InputEditTextView) findViewById(R.id.register_edit_password);
        passwordInput.setTypeface(Typeface.SANS_SERIF);
        passwordInput.addTextChangedListener(textWatcher);
        privacyPolicyText = findViewById(R.id.tv_privacy_policy);
        privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
        submitButton = (LoadingBtn) findViewById(R.id.register_submit);
        // Starts disabled because the watcher fires only on later edits; without this an untouched
        // empty form could be submitted.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(this);
        toolbar = (Toolbar) findViewById(R.id.common_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }


    /**
     * Field initializers run during construction, before initViewsAndEvents, so this watcher
     * already exists when bindViews attaches it to both inputs.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateSubmitState();
        }

    };


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                // The toolbar home item goes through onBackPressed and is consumed here, so the
                // superclass never sees it.
                onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.register_submit:
                attemptRegister();
                break;
        }
    }

    private void attemptRegister() {

        email = emailInput.getText().toString().trim();
        if (!SystemUtils.isValidEmail(email)) {
            showToast(getString(R.string.txt_start_account_error_email_addr));
            return;
        }

        password = passwordInput.getText().toString().trim();
        if (!SystemUtils.isValidPassword(password)) {
            showToast(getString(R.string.txt_account_error_psd));
            return;
        }
        // The spinner is stopped at the start of the listener, so it clears on both the success
        // path and the error path.
        submitButton.startLoading();
        LoginManager.resetPassword(email, password, new LoginManager.ResultListener() {
            @Override
            public void onResult(int code) {
                submitButton.stopLoading();
                if (ResponseUtils.isSuccess(code)) {
                    onRegisterSuccess();
                } else {
                    // On a failure code the screen stays open with the entered values, so the user
                    // can correct them and submit again.
                    showToast(ResponseUtils.getErrorMessage(code));
                }
            }
        });
    }

    private boolean isNotEmpty(EditText editText) {
        return !TextUtils.isEmpty(editText.getText().toString().trim());
    }

    public boolean updateSubmitState() {
        boolean isEnabled = isNotEmpty(emailInput.getEditText())
                && isNotEmpty(passwordInput.getEditText());
        if (isEnabled) {
            submitButton.setEnabled(true);
            return true;
        } else {
            submitButton.setEnabled(false);
            return false;
        }
    }

    private void onRegisterSuccess() {
        // RESULT_OK is set before readyGoThenKill so that any caller that started this screen for
        // a result sees success.
        setResult(RESULT_OK);
        readyGoThenKill(MainActivity.class);
    }
}
