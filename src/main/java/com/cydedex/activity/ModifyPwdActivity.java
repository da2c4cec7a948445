/*
 * Drives the change-password form. The activity watches all three password fields itself. Each
 * edit copies their text into oldPassword, newPassword and confirmPassword, and enables the save
 * button only when all three are non-empty. The right button then checks, in order, that all three
 * pass NetworkUtils.isValidText, that new and confirm match, that the digest of the old password
 * equals the stored hash, and that the new password differs from the old one, showing a coded
 * error for the first failure. Only when every check passes does changePassword call
 * AccountManager and show a loading dialog.
 */
package com.cydedex.activity;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.manager.AccountManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.HashUtils;
import com.cydedex.support.util.NetworkUtils;

public class ModifyPwdActivity extends SaveCancelActivity implements TextWatcher{
	protected EditText oldPwdInput;
	protected EditText newPwdInput;
	protected EditText confirmPwdInput;
	protected TextView errorView;
	ViewGroup errorContainer;
	protected TextView accountView;

	/**
	 * Filled only by hasEmptyInput, so they hold the field contents from the last text change and
	 * stay null before any edit.
	 */
	String oldPassword;
	String newPassword;
	String confirmPassword;
	
	private void initViews() {
		oldPwdInput = (EditText) findViewById(R.id.old_pwd_input);
		newPwdInput = (EditText) findViewById(R.id.new_pwd_input);
		confirmPwdInput = (EditText) findViewById(R.id.confirm_pwd_input);
		errorContainer = (ViewGroup) findViewById(R.id.error_container);
		errorView = (TextView) findViewById(R.id.error_view);
		accountView = (TextView) findViewById(R.id.account_view);

		accountView.setText(AccountManager.getAccountName());

		oldPwdInput.addTextChangedListener(this);
		newPwdInput.addTextChangedListener(this);
		confirmPwdInput.addTextChangedListener(this);
		confirmPwdInput.setOnEditorActionListener(new PwdEditorActionListener(this));
	
		oldPwdInput.setTypeface(Typeface.SANS_SERIF);
		newPwdInput.setTypeface(Typeface.SANS_SERIF);
		confirmPwdInput.setTypeface(Typeface.SANS_SERIF);
	}

	Dialog progressDialog = null;

	final void changePassword(String oldPassword, String ConfirmPassword) {

		// onRBtnPressed passes newPassword as ConfirmPassword, so this checks the new password
		// once more right before AccountManager is called.
		if (!NetworkUtils.isValidText(ConfirmPassword)) {
			showErrorMessage(R.string.must_not_contain);
			return;
		}

		// The loading dialog is shown only when changePassword returns true, and never twice while
		// the field is still set.
		if (AccountManager.changePassword(oldPassword, ConfirmPassword, new PwdChangeListener(this))) {
			if (progressDialog == null) {
				progressDialog = DialogUtils.showLoadingDialog(this);
			}
		}
	}

	final void showError(int why) {
		if (!errorContainer.isShown()) {
			errorContainer.setVisibility(View.VISIBLE);
		}
		// A code without a matching case leaves errorStr empty, so the container is shown with a
		// blank message.
		String errorStr = "";

		switch (why) {

		case 0x1001:
			errorStr = getResources()
					.getString(R.string.new_pwd_cannot_be_blank);
			break;
		case 0x1002:
			errorStr = getResources().getString(
					R.string.password_can_not_be_empty);
			break;
		case 0x1003:
			errorStr = getResources().getString(
					R.string.passwords_do_not_match);
			break;
		case 0x1004:
			errorStr = getResources().getString(R.string.invalid_password);
			break;
		case 0x1005:
			errorStr = getResources().getString(
					R.string.confirm_pwd_cannot_be_blank);
			break;
		case 0x1006:
			errorStr = getResources().getString(R.string.new_pwd_same_as_old);
			break;
		case 0x1007:
			errorStr = getResources().getString(R.string.invalid_new_password);
			break;

		default:
			break;
		}
		errorView.setText(errorStr);
	}

	private boolean hasEmptyInput() {
		oldPassword = oldPwdInput.getText().toString();
		newPassword = newPwdInput.getText().toString();
		confirmPassword = confirmPwdInput.getText().toString();

		// With old "a", new "" and confirm "b" this returns true and the save button is disabled.
		return (TextUtils.isEmpty(oldPassword) || TextUtils
				.isEmpty(newPassword) || TextUtils
				.isEmpty(confirmPassword));
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Every edit clears a previous error before the empty check runs.
		errorContainer.setVisibility(View.INVISIBLE);
		if (hasEmptyInput()) {
			if (errorContainer.isShown())
				errorContainer.setVisibility(View.INVISIBLE);
			setRBtnEnabled(false);
		} else {
			setRBtnEnabled(true);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void showErrorMessage(int resourceId) {
		errorContainer.setVisibility(View.VISIBLE);
		errorView.setText(resourceId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);
		setTitle(R.string.change_password);
		setRBtnEnabled(false);
		initViews();
	}

	@Override
	protected void onRBtnPressed(View v) {
		// The three fields read here were last set in afterTextChanged, the only place that
		// enables this button, so they match the inputs as of the last edit.
		String orignalPwd = AccountManager.getPasswordHash();
		String pwd = HashUtils.digest(oldPassword);
		if (NetworkUtils.isValidText(oldPassword)
				&& NetworkUtils.isValidText(newPassword)
				&& NetworkUtils.isValidText(confirmPassword)) {
			if (!(newPassword.equals(confirmPassword))) {
				showError(0x1003);
			} else
				if (!(pwd.equalsIgnoreCase(orignalPwd))) {
				showError(0x1004);
			} else
				if (oldPassword.equals(confirmPassword)) {
				showError(0x1006);
			} else {
				// 无误,成功
				changePassword(oldPassword, newPassword);
			}
		} else {
			// Reached when any of the three fails isValidText; because of the check order, a
			// mismatch is reported before a wrong old password.
			showError(0x1007);
		}
	}

}
