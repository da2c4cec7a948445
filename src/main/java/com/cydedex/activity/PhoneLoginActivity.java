/*
 * Phone-number login screen built on PhoneBaseActivity. It hides the code, agreement and phone
 * containers, prefills the zone input with AccountManager.getLastPhone(), and enables submit only
 * when zone and code are non-empty. Submitting puts the button into its loading state and sends
 * countryCode, zone and code to AccountManager.loginByPhone; the result arrives through a
 * LoginCallback. A result from another screen can replace the country template and the zone text.
 */
package com.cydedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import com.cydedex.R;
import com.cydedex.manager.AccountManager;
import com.cydedex.support.util.DialogUtils;

import java.util.HashMap;

public class PhoneLoginActivity extends PhoneBaseActivity 
{	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.phone_login_title);
	}
	
	@Override
	protected boolean validateForm()
	{
		// No field checks run here: the method always starts the request and returns true.
		submitButton.startLoading();
		AccountManager.loginByPhone(countryCode, zone, code, new LoginCallback(this));
		return true;
	}
	@Override
	protected void readInputs()
	{
		super.readInputs();
		
		// zone and code are filled by super.readInputs(), so the check must come after that call.
		if (!TextUtils.isEmpty(zone) && !TextUtils.isEmpty(code)) 
			submitButton.setEnabled(true);
		else
			submitButton.setEnabled(false);
	}
	@Override
	protected void initViews()
	{
		super.initViews();
		zoneInput.setText(AccountManager.getLastPhone());
		hideView(codeContainer);
		hideView(agreementView);
		hideView(phoneContainer);
		codeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
	}
	final void showNotRegisteredDialog()
	{
		// The pending login is cancelled before the dialog opens; its confirm action goes through
		// CountryPickerListener.
		AccountManager.cancelLogin(this);
		DialogUtils.showConfirmDialog(this, 2131165716, 2131165242, R.string.ok, new CountryPickerListener(this));
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (data != null) {
			String templeteId = data.getStringExtra("cur_country_id");
			try {
				@SuppressWarnings("unchecked")
				HashMap<String,String> rules = (HashMap<String,String>) data.getSerializableExtra("cur_country_rules");
				// The template is applied only when both the id and the rules extras are present.
				// A failed cast of the rules extra is caught and printed, and the zone is still
				// read afterwards.
				if (templeteId != null && rules != null)
					this.onCountrySelected(templeteId, rules);
			} catch (Exception e) {
				e.printStackTrace();
			}
			zone = data.getStringExtra("cur_phone_num");
			zoneInput.setText(zone);
		}
	}
}
