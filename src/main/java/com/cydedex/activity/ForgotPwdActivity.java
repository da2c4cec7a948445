/*
 * Lets a user request a password reset by e-mail. A text watcher and an editor-action listener are
 * attached to the address field. updateSubmitState resets the hint and error and enables submit
 * only for non-blank input. submit checks the address again and, if AccountManager accepts the
 * request, shows loading on the button while ResetPwdCallback awaits the answer. Up navigation
 * returns to LoginActivity.
 */
package com.cydedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.account.AccountManager;
import com.cydedex.support.util.NetworkUtils;
import com.cydedex.support.widget.LoadingBtn;

/**
 * Password recovery screen component
 */
public class ForgotPwdActivity extends ActbarActivity implements View.OnClickListener {
    TextView errorText = null;
    private TextView hintText;
    private EditText emailInput;
    LoadingBtn submitButton;

    private TextWatcher textWatcher = new PasswordTextWatcher(this);

    /**
     * Input is trimmed first, so an address of only spaces counts as empty and disables submit.
     */
    private boolean isInputEmpty(EditText editText) {
        Editable editable = editText.getText();
        String inputText = editable.toString().trim();
        return TextUtils.isEmpty(inputText);
    }

    private void initViews() {
        hintText = (TextView) findViewById(R.id.reset_password_hint);
        errorText = (TextView) findViewById(R.id.login_error_msg);
        emailInput = (EditText) findViewById(R.id.reset_email_input);
        emailInput.addTextChangedListener(textWatcher);
        emailInput.setOnEditorActionListener(new EditorActionListener(this));

        submitButton = (LoadingBtn) findViewById(R.id.reset_submit);
        submitButton.setOnClickListener(this);

        updateSubmitState();
    }

    public boolean updateSubmitState() {
        boolean isEnabled = true;
        
        // Every call makes the hint visible again and hides any error shown by submit.
        hintText.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.INVISIBLE);
        if (isInputEmpty(emailInput)) {
            isEnabled = false;
        }

        if (isEnabled) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }

        return isEnabled;
    }

    protected void submit() {
        // Checks run in order: blank, then format, then the network request. isValidEmail receives
        // the untrimmed text, unlike the blank check.
        if (isInputEmpty(emailInput)) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(R.string.forgotpwd_error_blank_account);
        } else if (!NetworkUtils.isValidEmail(emailInput.getText().toString())) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(R.string.forgotpwd_error_invalid_account);
        } else {
            // Loading starts only when requestPasswordReset returns true; otherwise the button
            // stays as it was.
            if (AccountManager.requestPasswordReset(emailInput.getText().toString(), new ResetPwdCallback(this))) {
                submitButton.startLoading();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_submit: {
                submit();
                break;
            }
            default:
                break;  
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);
        setTitle(R.string.forgotpwd_title);
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home opens LoginActivity explicitly and finishes this screen rather than leaving
                // the default up behaviour to the superclass.
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
