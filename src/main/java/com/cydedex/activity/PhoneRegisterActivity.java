/*
 * Phone sign-up screen. onCreate registers a broadcast receiver for SMS_RECEIVED that wraps
 * SmsReceivedListener, and onDestroy unregisters it. readInputs enables the send-code button once
 * zone and phone are filled and no countdown is running; it enables submit only when the extra
 * field is filled as well. Submitting, after the superclass checks pass, calls
 * AccountManager.registerByPhone with a PhoneRegisterCallback.
 */
package com.cydedex.activity;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import cn.smssdk.gui.ai;

import com.cydedex.R;
import com.cydedex.manager.AccountManager;

/** 注册界面 */
public class PhoneRegisterActivity extends PhoneBaseActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.phone_signup_title);
		registerSmsReceiver();
	}
	
	private BroadcastReceiver smsReceiver;
	private void registerSmsReceiver() 
	{	
		// The receiver is created in onCreate and kept in smsReceiver so that onDestroy can
		// unregister the same instance.
		smsReceiver = new ai(new SmsReceivedListener(this));
		registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(smsReceiver);
	}
	
	@Override
	protected boolean validateForm()
	{
		// When the superclass rejects the form, no loading state starts and no request is sent.
		if (!super.validateForm())
			return false;
		
		submitButton.startLoading();
		AccountManager.registerByPhone(countryCode, zone, phone, extra, true, new PhoneRegisterCallback(this));
		return true;
	}
	@Override
	protected void readInputs()
	{
		super.readInputs();
		
		// Example: zone and phone are filled, extra is empty and a countdown is running. Send-code
		// stays disabled because of the countdown, and submit is disabled because extra is empty.
		if (!TextUtils.isEmpty(zone) && !TextUtils.isEmpty(phone)) {
			sendCodeButton.setEnabled(!isCountingDown());
			if (!TextUtils.isEmpty(extra))
				submitButton.setEnabled(true);
			else
				submitButton.setEnabled(false);
		}
		else {
			sendCodeButton.setEnabled(false);
			submitButton.setEnabled(false);
		}
	}
	@Override
	protected void initViews()
	{
		super.initViews();
		hideView(passwordContainer);
		hideView(resetPwdLink);
	}
}
