/*
 * Password-reset screen that reuses the phone sign-up flow, including its SMS receiver. It hides
 * the agreement view and shows the new-password hint on the phone input. The zone input is
 * prefilled from the "cur_phone_num" extra. Submitting calls AccountManager.resetPasswordByPhone.
 * Pressing back returns the country id, rules and zone to the caller as a RESULT_OK intent.
 */
package com.cydedex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydedex.R;
import com.cydedex.manager.AccountManager;

import java.io.Serializable;

/** 重置密码界面 */
public class PhoneResetPwdActivity extends PhoneRegisterActivity 
{	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.phone_reset_pwd);
		String phone = getStringFromExtra("cur_phone_num");
		zoneInput.setText(phone);
	}
	
	@Override
	protected boolean validateForm()
	{
		// Only isPhoneFilled is checked. The PhoneRegisterActivity validateForm is not called,
		// because it would start a registration request.
		if (!isPhoneFilled())
			return false;
		
		submitButton.startLoading();
		AccountManager.resetPasswordByPhone(countryCode, zone, extra, phone, new ResetPasswordCallback(this));
		return true;
	}
	@Override
	protected void initViews() 
	{
		super.initViews();
		hideView(agreementView);
		phoneInput.setHint(R.string.input_new_pwd);
	}
	// Hands the entered country and phone number back to the caller
	final void returnResult() 
	{
		Intent intent = new Intent();
		// Null fields are replaced with empty strings so every extra is present. When zoneRules is
		// null, "cur_country_rules" holds a String, and PhoneLoginActivity.onActivityResult
		// catches the failed map cast.
		intent.putExtra("cur_country_id", templateId == null ? "" : templateId);
		intent.putExtra("cur_country_rules", zoneRules == null ? "" : (Serializable) zoneRules);
		intent.putExtra("cur_phone_num", zone == null ? "" : zone);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	@Override
	protected void onBackBtnPressed(View view) {
		returnResult();
	}
}
