/*
 * Base screen for phone-number flows with SMS verification. It reads the zone, phone, code and
 * extra fields, and lets the user pick a country. On the send-code button it either fetches the
 * per-zone phone rules or, once rules are known, checks the number against the rule for
 * countryCode and requests a code. onSmsCallback dismisses the loading dialog, then either turns a
 * zone list into rules and retries validation, or stops the countdown and shows the error detail.
 * startCountdown disables the send button and stopCountdown re-enables it. validateForm,
 * readInputs and initViews are protected, and the submit button only calls validateForm, whose
 * base version checks just the phone field.
 */
package com.cydedex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.a_2;
import cn.smssdk.c_2;
import cn.smssdk.e_2;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.support.util.ChatPoller;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.MessageListener;
import com.cydedex.support.util.NetworkUtils;
import com.cydedex.support.widget.LoadingBtn;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PhoneBaseActivity extends ActbarActivity implements View.OnClickListener, cn.smssdk.gui.j {
	private TextView errorView;

	private ViewGroup zoneContainer;
	private TextView zoneNameView;
	private TextView zoneCodeView;
	protected EditText zoneInput;
	protected EditText phoneInput;
	protected EditText codeInput;
	protected EditText extraInput;
	protected ViewGroup codeContainer;
	protected ViewGroup phoneContainer;
	protected ViewGroup passwordContainer;

	protected Button sendCodeButton;
	private ChatPoller countdownTimer;
	protected LoadingBtn submitButton;
	protected TextView agreementView;
	protected TextView resetPwdLink;
	
	protected String countryCode;
	protected String zone;
	protected String phone;
	protected String code;
	protected String extra;

	/**
	 * Replaced by the first argument of do__2, and handed to the country picker when it is first
	 * created.
	 */
	protected String templateId = "42";
	/**
	 * Maps a zone code to its regular expression; stays null until rules arrive through
	 * onZoneListLoaded or do__2.
	 */
	protected HashMap<String, String> zoneRules;
	private cn.smssdk.gui.e countryPicker;
	private Dialog loadingDialog;
	
	a_2 smsEventHandler = new PhoneSmsEventHandler(this);

	/**
	 * 界面跳转
	 * @param intent
	 */
	private void launchForResult(Intent intent) {
		// An unset zone is sent as an empty string, and request code 1 marks the result.
		intent.putExtra("cur_phone_num", zone == null ? "" : zone);
		startActivityForResult(intent, 1);
	}

	private void validatePhone(String countryCode, String phone) {
		// matches() anchors at both ends, so the whole input must fit the zone's rule.
		Pattern p = Pattern.compile(zoneRules.get(countryCode));
		Matcher m = p.matcher(phone);
		if (!m.matches()) {
			showError(R.string.iregister_msg_cellphone_format_error);
		} else {
			// A number that fits the rule still needs isPhoneFilled to pass before a code is
			// requested.
			if(isPhoneFilled()){
				submitVerification(countryCode, phone);
			}
		}
	}
	
	private void onZoneListLoaded(List<HashMap<String, Object>> zones){
		for (HashMap<String, Object> zone : zones) {
			String zc = (String) zone.get("zone");
			String rule = (String) zone.get("rule");

			// Entries lacking a zone or rule are skipped, and a repeated zone code keeps the last
			// rule. The map is created lazily, so it is still null when no entry was usable.
			if (!TextUtils.isEmpty(zc) && !TextUtils.isEmpty(rule)) {
				if(zoneRules == null){
					zoneRules = new HashMap<String, String>();
				}

				zoneRules.put(zc, rule);
			}
		}
		if (zoneRules == null) {
			showError(R.string.smssdk_seting_fail);
			return;
		}
		// The text read from the zone field is what gets checked against the rule for countryCode.
		validatePhone(countryCode, zone);
	}
	
	private void setCountryInfo(String[] countryInfo) {
		if (countryInfo != null) {
			// Index 0 is the display name and index 1 the code, so {"X", "86"} shows "+86"; a null
			// array leaves the previous values.
			countryCode = countryInfo[1];
			zoneCodeView.setText("+" + countryCode);
			zoneNameView.setText(countryInfo[0]);
		}
	}
	
	private void showCountryPicker(){
		// These setup calls run only when the picker is first created, with the templateId and
		// zoneRules current at that moment.
		if (countryPicker == null) {
			countryPicker = new cn.smssdk.gui.e();
			countryPicker.do__17(this);
			countryPicker.do__18(templateId);
			countryPicker.for__2(zoneRules);
		}
		countryPicker.do__8(this, null);
	}
	
	private void submitVerification(String countryCode, String phone){
		// For code "86" and phone "123" the dialog shows "+86 123".
		String whole = "+" + countryCode + " " + phone;
		c_2.do__6(countryCode, phone); // 请求发送短信验证码
		String cubicMessage = String.format(getString(R.string.cubic_message_for_pwd_forget), whole);
		DialogUtils.showMessageDialog(this, cubicMessage, R.string.sent);
		// The countdown starts right after the request; a failing callback later stops it.
		startCountdown();
	}
	
	private void requestVerificationCode(){
		hideError();
		// Without rules, a loading dialog replaces any one already showing and the rule list is
		// requested; validation then happens in onZoneListLoaded.
		if (zoneRules == null || zoneRules.size() <= 0) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = cn.smssdk.gui.a.do__2(this);
			if (loadingDialog != null) {
				loadingDialog.show();
			}
			c_2.do__2();
		} else {
			validatePhone(countryCode, zone);
		}
	}
	
	protected boolean validateForm(){
		return isPhoneFilled();
	}
	
	protected boolean isPhoneFilled(){
		if(!NetworkUtils.isValidText(phone)){
			showError(R.string.must_not_contain);
			return false;
		}
		return true;
	}
	
	protected void readInputs(){
		hideError();
		zone = zoneInput.getText().toString().trim();
		phone = phoneInput.getText().toString().trim();
		// The four fields are stored trimmed, after hideError has cleared any earlier message.
		code = codeInput.getText().toString().trim();
		extra = extraInput.getText().toString().trim();
	}
	
	protected void initViews(){
		errorView = (TextView)findViewById(R.id.warning_view);
		zoneContainer = (ViewGroup)findViewById(R.id.zone_container);
		zoneNameView = (TextView)findViewById(R.id.zone_name);
		zoneCodeView = (TextView)findViewById(R.id.zone_code);
		zoneInput = (EditText)findViewById(R.id.zone_input);
		phoneInput  = (EditText)findViewById(R.id.phone_input);
		codeInput = (EditText)findViewById(R.id.code_input);
		resetPwdLink = (TextView)findViewById(R.id.forget_password_but);
		codeContainer = (ViewGroup)findViewById(R.id.code_container);
		extraInput = (EditText)findViewById(R.id.extra_input);
		sendCodeButton = (Button)findViewById(R.id.send_code_button);
		submitButton = (LoadingBtn)findViewById(R.id.submit_button);
		agreementView = (TextView)findViewById(R.id.agreement);
		phoneContainer = (ViewGroup)findViewById(R.id.phone_container);
		passwordContainer = (ViewGroup)findViewById(R.id.password_container);

		agreementView.setMovementMethod(LinkMovementMethod.getInstance());
		// Both buttons start disabled.
		sendCodeButton.setEnabled(false);
		submitButton.setEnabled(false);
		phoneInput.setTypeface(Typeface.SANS_SERIF);
		codeInput.setTypeface(Typeface.SANS_SERIF);

		zoneContainer.setOnClickListener(this);
		resetPwdLink.setOnClickListener(this);
		sendCodeButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);

		zoneInput.addTextChangedListener(inputWatcher);
		phoneInput.addTextChangedListener(inputWatcher);
		codeInput.addTextChangedListener(inputWatcher);
		extraInput.addTextChangedListener(inputWatcher);
	}

	public void showError(int resourceId) {
		errorView.setVisibility(View.VISIBLE);
		errorView.setText(resourceId);
	}

	protected void onSmsCallback(int event, int result, Object data){
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		
		// On this branch only event 1 is handled; other events with result -1 are ignored.
		if (result == -1) {
			if (event == 1) { // 返回支持发送验证码的国家列表
				onZoneListLoaded((List<HashMap<String, Object>>) data);
			}
		} else {
			if (event == 2 && data != null && data instanceof e_2) {
				// 此情况不提示错误
			} else {
				// Any other failure stops a running countdown, which also re-enables the send
				// button.
				if (isCountingDown()) {
					stopCountdown();
				}
				// 如果失败
				try {
					((Throwable) data).printStackTrace();
					Throwable throwable = (Throwable)data;
					// The throwable's message is parsed as JSON and its "detail" text is shown. If
					// parsing fails or detail is empty, the generic smssdk_seting_fail message
					// follows.
					JSONObject object = new JSONObject(throwable.getMessage());
					String des = object.optString("detail");// 错误描述
					if(!TextUtils.isEmpty(des)){
						showErrorMessage(des);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				showError(R.string.smssdk_seting_fail);
			}
		}
	}
	
	protected void hideView(View view){
		view.setVisibility(View.GONE);
	}
	
	public void showErrorMessage(String text) {
		errorView.setVisibility(View.VISIBLE);
		errorView.setText(text);
	}
	
	@Override
	public void do__2(String zone, HashMap<String, String> rules) {
		// The first argument is kept as templateId, and the country name and code shown are
		// refreshed from it.
		templateId = zone;
		zoneRules = rules;

		String[] country = c_2.do__9(templateId);
		setCountryInfo(country);
	}

	public void hideError() {
		errorView.setVisibility(View.INVISIBLE);
	}

	protected void startCountdown() {
		// The poller is created lazily, and a running countdown is stopped before restarting so
		// only one run drives countdownCallback.
		if (countdownTimer == null) {
			countdownTimer = new ChatPoller();
		}
		if (countdownTimer.isRunning(countdownCallback)) {
			countdownTimer.stop(countdownCallback);
		}
		sendCodeButton.setEnabled(false);
		countdownTimer.start(countdownCallback, 1000);
	}
	
	protected boolean isCountingDown() {
		return countdownTimer != null && countdownTimer.isRunning(countdownCallback);
	}
	
	protected void stopCountdown() {
		if (countdownTimer != null) {
			// stopAll is called on the whole poller, and then the button text and enabled state
			// are restored.
			countdownTimer.stopAll();
		}
		sendCodeButton.setText(R.string.get_verification_code_2);
		sendCodeButton.setEnabled(true);
	}
	
	protected void openResetPassword() {
		Intent intent = new Intent(this, PhoneResetPwdActivity.class);
		launchForResult(intent);
	}
	
	private MessageListener countdownCallback = new CountdownListener(this);
	
	private TextWatcher inputWatcher = new PhoneInputWatcher(this);

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.send_code_button:
			requestVerificationCode();
			break;
		case R.id.submit_button:
			// The returned boolean is ignored here; the base validateForm only checks the phone.
			validateForm();
			break;
		case R.id.forget_password_but:
			openResetPassword();
			break;
		case R.id.zone_container:
			showCountryPicker();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the layout is set and the views are looked up.
		CydedexApp.ensureInitialized();
		setContentView(R.layout.activity_phone_base);
		initViews();
		setCountryInfo(cn.smssdk.gui.ad.if__4(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the countdown together with the screen.
		stopCountdown();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		c_2.if__2(smsEventHandler);	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		c_2.do__5(smsEventHandler);
	}

	/**
	 * 启动跳转到Main界面
	 */
	protected void navigateToMain(){
		// The OK result is set before finish so that a caller that started this screen for a
		// result receives it.
		setResult(RESULT_OK);
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
}
