/*
 * Email sign-up screen. A FieldTextWatcher is attached to both fields, and submit starts disabled.
 * validateInputs enables submit only when both trimmed fields are non-empty. Clicking submit
 * checks the email format, then the password format, using NetworkUtils. The first failure is
 * shown in errorText; otherwise the button starts loading and AccountManager.register is called
 * with a SignUpCallback. goToMain sets RESULT_OK, opens MainActivity and finishes.
 */
package com.cydedex.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.manager.AccountManager;
import com.cydedex.support.util.NetworkUtils;
import com.cydedex.support.widget.LoadingBtn;

public class RegisterActivity extends ActbarActivity implements OnClickListener 
{	
	/**
	 * Hold the trimmed values from the latest submit attempt.
	 */
	private String account;
	private String password;
	
	protected EditText accountEdit;
	protected EditText passwordEdit;
	protected LoadingBtn submitButton;
	protected TextView errorText;
	protected TextView agreementText;
	private TextWatcher textWatcher = new FieldTextWatcher(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		setTitle(R.string.phone_signup_title);
		initViews();
	}
	
	private boolean isFieldFilled(EditText editText)
	{
		// A field containing only whitespace counts as empty.
		return !TextUtils.isEmpty(editText.getText().toString().trim());
	}
	
	private void submit()
	{
		account = accountEdit.getText().toString().trim();
		// The email is checked before the password, so only the first failing message appears.
		if (!NetworkUtils.isEmail(account)) {
			showError(R.string.email_error);
			return;
		}
		
		password = passwordEdit.getText().toString().trim();
		if (!NetworkUtils.isValidPassword(password)) {
			showError(R.string.password_error);
			return;
		}
		
		submitButton.startLoading();
		AccountManager.register(account, null, password, true, new SignUpCallback(this));
	}
	
	private void initViews()
	{
		errorText = (TextView) findViewById(R.id.register_error);
		
		accountEdit = (EditText) findViewById(R.id.register_account_field);
		accountEdit.addTextChangedListener(textWatcher);
		
		passwordEdit = (EditText) findViewById(R.id.register_password_field);
		// A password input type switches the field to a monospace typeface, so the sans-serif face
		// is set afterwards.
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordEdit.setTypeface(Typeface.SANS_SERIF);
		passwordEdit.addTextChangedListener(textWatcher);
		
		agreementText = (TextView) findViewById(R.id.register_agreement_text);
		// Makes the links in the agreement text clickable.
		agreementText.setMovementMethod(LinkMovementMethod.getInstance());
		
		submitButton = (LoadingBtn) findViewById(R.id.register_submit_btn);
		// Stays disabled until validateInputs sees both fields filled.
		submitButton.setEnabled(false);
		submitButton.setOnClickListener(this);
	}
	
	final void goToMain() {
		// The result is set before finish() so that the caller receives RESULT_OK.
		setResult(RESULT_OK);
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	public void showError(int resId)
	{
		errorText.setVisibility(View.VISIBLE);
		errorText.setText(resId);
	}
	
	public boolean validateInputs()
	{
		// INVISIBLE hides any old error but keeps its layout space, so the form does not shift.
		errorText.setVisibility(View.INVISIBLE);
		if (isFieldFilled(accountEdit) && isFieldFilled(passwordEdit)) {
			submitButton.setEnabled(true);
			return true;
		}
		else
			submitButton.setEnabled(false);
		return false;
	}
	
	@Override
	public void onClick(View arg0)
	{
		// Only the submit button's id triggers an action.
		switch (arg0.getId())
		{	
		case R.id.register_submit_btn:
			submit();
			break;
		default:
			break;
		}
	}
}
