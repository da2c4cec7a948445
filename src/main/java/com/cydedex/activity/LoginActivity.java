/*
 * Login screen that enables its button only while both the account and password fields hold
 * non-blank text. A click or editor action passes the input to AccountManager.login with a
 * LoginCallback, and the account field is prefilled with the last account. On success it sets
 * RESULT_OK, opens MainActivity and finishes. On a login error it passes the error to
 * AccountManager and shows a confirm dialog.
 */
package com.cydedex.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.AccountManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.LoadingBtn;

public class LoginActivity extends ActbarActivity {

	protected TextView errorText;
	protected EditText accountInput;
	protected EditText passwordInput;
	protected LoadingBtn loginButton;
	protected TextView forgotPasswordText;

    /**
     * Text made only of whitespace counts as empty.
     */
    private boolean isNotEmpty(EditText v) {
        return !TextUtils.isEmpty(v.getText().toString().trim());
    }
    
	/**
	 * Checks the input again on every change in either field, which also hides the error text.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			validateInput();
		}
	};

	final void onLoginSuccess() {
		setResult(RESULT_OK);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	final void showLoginError() {
		AccountManager.handleLoginError(this);
		DialogUtils.showConfirmDialog(this, R.string.login_error, R.string.logout, R.string.cancel,  new LoginErrorCallback(this));
	}
	
    /**
     * Hides any error, then enables the button only when both fields are non-blank. Returns true
     * exactly when it enabled the button.
     */
    public boolean validateInput() {
		errorText.setVisibility(View.INVISIBLE);
		if(isNotEmpty(accountInput) && isNotEmpty(passwordInput)){
			loginButton.setEnabled(true);
			return true;
		}else {
			loginButton.setEnabled(false);
		}
		return false;
	}

	protected void doLogin() {
		// Sends the text untrimmed, although the check above trims it.
		String account = accountInput.getText().toString();
		String password = passwordInput.getText().toString();
		errorText.setVisibility(View.INVISIBLE);
		loginButton.startLoading();
		AccountManager.login(account, password, new LoginCallback(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_login);
		setTitle(R.string.log_in);

		errorText = (TextView) findViewById(R.id.account_login_error_tv);
		accountInput = (EditText) findViewById(R.id.account_login_account_input);
		passwordInput = (EditText) findViewById(R.id.account_login_passwd_input);
		accountInput.setText(AccountManager.getLastAccount());
		// Setting a password input type can switch the field's typeface, so the next line sets
		// sans-serif again.
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordInput.setTypeface(Typeface.SANS_SERIF);
		passwordInput.setOnEditorActionListener(new LoginEditorActionListener(this));
		forgotPasswordText = (TextView) findViewById(R.id.account_login_forgot_passwd_tv);
		forgotPasswordText.setOnClickListener(new ForgotPasswordClickListener(this));

		accountInput.addTextChangedListener(textWatcher);
		passwordInput.addTextChangedListener(textWatcher);

		loginButton = (LoadingBtn) findViewById(R.id.account_login_btn);
		// Starts disabled even when the account is prefilled, until a text change in either field
		// runs the check.
		loginButton.setEnabled(false);

		loginButton.setOnClickListener(new LoginClickListener(this));
    }
}
