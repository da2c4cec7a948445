/*
 * Backs the phone-number sign-up and login screens. It inflates a shared layout and fills the
 * country field and phone prefix from a country taken from preferences, the SIM or a US default.
 * It copies the phone, password, confirm-password and code fields into string fields after every
 * edit. initViewsAndEvents calls loadDefaultCountry before bindViews because bindViews reads
 * selectedCountry, then calls setupViews and bindListeners. onVerifyCodeClick and onSubmit are
 * empty here, so those buttons do nothing unless a subclass overrides them. Subclasses can drive
 * the resend label with startCountdown and resetVerifyCodeButton.
 */
package com.cydedex.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.PhoneNumEditText;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.CountryCodeActivity;
import com.cydedex.ui.activity.CountryCodeItem;
import com.cydedex.ui.guide.IntroduceActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneAuthBaseActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These four strings are trimmed copies that collectInputs refreshes after any watched field
     * changes; they stay null until the first edit.
     */
    protected String passwordText;
    protected String passwordConfirmText;
    protected String phoneNumber;
    protected String verifyCodeText;
    protected InputEditTextView passwordEdit;
    protected InputEditTextView passwordConfirmEdit;
    protected PhoneNumEditText phoneNumEdit;
    protected InputEditTextView verifyCodeEdit;
    protected TextView verifyCodeButton;
    protected LoadingBtn submitButton;
    protected ViewGroup verifyCodeLayout;
    protected TextView forgetPwdText;
    protected TextView protocolText;
    protected InputEditTextView countryEdit;
    protected TextView loginWithEmailText;
    /**
     * loadDefaultCountry sets this and a country-picker result replaces it; it is never null
     * afterwards because findCountryByRegion falls back to a US item.
     */
    protected CountryCodeItem selectedCountry;
    protected ScrollView scrollView;

    private CountdownTimer countdownTimer;
    /**
     * Because this is static, a SIM country found by one instance stays for later instances; it
     * only serves as the default when no country is stored in preferences.
     */
    protected static String defaultRegion = "US";

    /**
     * While time is below 60 the button shows 60 - time, so a time of 15 shows "45"; at 60 or
     * above all timers are cleared and the button is re-enabled.
     */
    private CountdownTimer.TimerListener timerListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTimer(int time) {
            if (60 <= time) {
                resetVerifyCodeButton();
            } else {
                verifyCodeButton.setText((60 - time) + "");
            }
        }
    };
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Only this callback acts; it re-reads all four inputs whichever field changed.
        @Override
        public void afterTextChanged(Editable editable) {
            collectInputs();
        }
    };

    /**
     * Passes the current phone, or an empty string if nothing has been typed yet, under request
     * code 1; onActivityResult here only handles code 2, so this result is ignored.
     */
    private void startForResultWithPhone(Intent intent) {
        String curPhoneNum = phoneNumber == null ? "" : phoneNumber;
        intent.putExtra("cur_phone_num", curPhoneNum);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_verify_code:
                onVerifyCodeClick();
                break;
            case R.id.btn_submit:
                onSubmit();
                break;
            // The country view and its inner edit text (see bindListeners) both open the picker.
            case R.id.iet_country:
                openCountryPicker();
                break;
            case R.id.tv_forgetpwd:
                openResetPassword();
                break;
            case R.id.login_with_email:
                readyGoThenKill(EmailLoginActivity.class);
                break;
        }
    }

    /**
     * Request code 2 is the one onActivityResult checks for a picked country.
     */
    private void openCountryPicker() {
        startActivityForResult(new Intent(this, CountryCodeActivity.class), 2);
    }

    protected void onVerifyCodeClick() {

    }

    protected void onSubmit() {
    }

    /**
     * Must run after bindViews, since every field used here is assigned there.
     */
    public void bindListeners() {
        countryEdit.setOnClickListener(this);
        forgetPwdText.setOnClickListener(this);
        verifyCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        loginWithEmailText.setOnClickListener(this);
        phoneNumEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);
        passwordConfirmEdit.addTextChangedListener(textWatcher);
        verifyCodeEdit.addTextChangedListener(textWatcher);
        // The inner editor gets its own handler because setupViews makes it non-focusable but
        // keeps it enabled to receive clicks.
        countryEdit.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCountryPicker();
            }
        });
    }

    /**
     * Both buttons start disabled; resetVerifyCodeButton re-enables the code button, while nothing
     * in this class enables submit.
     */
    protected void setupViews() {
        protocolText.setMovementMethod(LinkMovementMethod.getInstance());
        verifyCodeButton.setEnabled(false);
        submitButton.setEnabled(false);
        passwordEdit.setTypeface(Typeface.SANS_SERIF);
        passwordConfirmEdit.setTypeface(Typeface.SANS_SERIF);
        // Non-focusable, so the country text cannot be typed and can only change through the
        // picker.
        countryEdit.getEditText().setFocusable(false);
        countryEdit.getEditText().setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the timers so the listener stops updating the button once the screen is gone.
        resetVerifyCodeButton();
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.login_activity_phone_signup_login);
        loadDefaultCountry();
        bindViews();
        setupViews();
        bindListeners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requires request code 2, RESULT_OK and the item extra; the stored region makes
        // loadDefaultCountry pick this country on the next launch.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data.hasExtra("result_country_code_item")) {
            selectedCountry = (CountryCodeItem) data.getSerializableExtra("result_country_code_item");
            CommonPrefs.getPrefs().putString("key_country_id", selectedCountry.mRegion);
            // For an item with code "1" the prefix becomes "+1 ".
            phoneNumEdit.setPreString("+" + selectedCountry.mCode + " ");
            countryEdit.setText(selectedCountry.mCountry);
            countryEdit.getEditText().setTextColor(getResources().getColor(R.color.text_color_black));
        }
    }

    protected void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    public void loadDefaultCountry() {
        // A non-empty SIM country replaces the default, but a region already saved under
        // "key_country_id" still wins over both.
        if (!TextUtils.isEmpty(SystemUtils.getSimCountryCode(this))) {
            defaultRegion = SystemUtils.getSimCountryCode(this);
        }
        selectedCountry =  findCountryByRegion(CommonPrefs.getString("key_country_id", defaultRegion));
    }

    public void showMessage(String str) {
        showToast(str);
    }

    protected void collectInputs() {
        // Trimmed, so a field holding only spaces yields an empty string.
        phoneNumber = phoneNumEdit.getNonSeparatorText().trim();
        passwordText = passwordEdit.getText().toString().trim();
        passwordConfirmText = passwordConfirmEdit.getText().toString().trim();
        verifyCodeText = verifyCodeEdit.getText().toString().trim();
    }

    protected void goToHomeAndFinish() {
        // The result is set before finish so a caller waiting for a result gets RESULT_OK;
        // StartActivity finishes itself on that.
        setResult(Activity.RESULT_OK);
        if (AppConfig.shouldShowAppGuide() && !AppConfig.isGuideDisabledBuild()) {
            startActivity(new Intent(this, IntroduceActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    protected void bindViews() {
        if (this.mImmersionBar != null){
            this.mImmersionBar.statusBarDarkFont(true).updateStatus();
        }
        countryEdit = (InputEditTextView) findViewById(R.id.iet_country);
        phoneNumEdit = (PhoneNumEditText) findViewById(R.id.ce_phone_num);
        passwordEdit = (InputEditTextView) findViewById(R.id.pe_pwd);
        passwordConfirmEdit = (InputEditTextView) findViewById(R.id.ce_pwd);
        forgetPwdText = (TextView) findViewById(R.id.tv_forgetpwd);
        verifyCodeLayout = (ViewGroup) findViewById(R.id.ll_verify_code);
        verifyCodeEdit = (InputEditTextView) findViewById(R.id.ce_verify_code);
        verifyCodeButton = (TextView) findViewById(R.id.btn_verify_code);
        submitButton = (LoadingBtn) findViewById(R.id.btn_submit);
        protocolText = (TextView) findViewById(R.id.tv_protocol);
        loginWithEmailText = (TextView) findViewById(R.id.login_with_email);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        // Depends on selectedCountry, which loadDefaultCountry must have set first.
        phoneNumEdit.setPreString("+" + selectedCountry.mCode + " ");
        countryEdit.setText(selectedCountry.mCountry);
        countryEdit.getEditText().setTextColor(getResources().getColor(R.color.text_color_black));
    }

    /**
     * Reads the Chinese or English raw country list by locale and scans the "data" array for an
     * exact, case-sensitive region match. The loop does not break, so a later match replaces an
     * earlier one. A JSONException keeps any match built so far. With no match the result is a US
     * item with code "1" and the locale's name for it.
     */
    public CountryCodeItem findCountryByRegion(String regionStr) {
        CountryCodeItem countryCodeItem = null;
        JSONObject jsonObject = null;
        if (SystemUtils.isChineseLocale()) {
            jsonObject = JsonUtil.readRawJsonObject(this, R.raw.country_list_zh);
        } else {
            jsonObject = JsonUtil.readRawJsonObject(this, R.raw.country_list_en);
        }

        try {
            JSONArray countries = jsonObject.getJSONArray("data");
            for (int i = 0; i < countries.length(); i++) {
                JSONObject item = countries.getJSONObject(i);
                String region = item.getString("region");
                if (region.contentEquals(regionStr)) {
                    String code = item.getString("code");
                    String country = item.getString("country");
                    countryCodeItem = new CountryCodeItem(region, code, country);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (countryCodeItem == null) {
            String us;
            if (SystemUtils.isChineseLocale()) {
                us = "美国";
            } else {
                us = "United States";
            }
            countryCodeItem = new CountryCodeItem("US", "1", us);
        }
        return countryCodeItem;
    }

    /**
     * Creates the timer lazily and drops any registration of this listener first, so repeated
     * calls never register it twice; the button stays disabled until the listener resets it.
     */
    protected void startCountdown() {
        if (countdownTimer == null) {
            countdownTimer = new CountdownTimer();
        }
        if (countdownTimer.hasTimer(timerListener)) {
            countdownTimer.removeTimer(timerListener);
        }
        verifyCodeButton.setEnabled(false);
        countdownTimer.addTimer(timerListener, 1000);
    }

    /**
     * True only while this listener is still registered, so false before the first start and after
     * a reset.
     */
    protected boolean isCountdownRunning() {
        return countdownTimer != null && countdownTimer.hasTimer(timerListener);
    }


    protected void resetVerifyCodeButton() {
        if (countdownTimer != null) {
            // clearTimers empties the whole timer this activity owns, not just this listener.
            countdownTimer.clearTimers();
        }
        verifyCodeButton.setTextColor(getResources().getColorStateList(R.color.color_selector_orange_gray));
        verifyCodeButton.setText(R.string.txt_start_get_it_again);
        verifyCodeButton.setEnabled(true);
    }

    /**
     * Passes the current phone number along through startForResultWithPhone.
     */
    protected void openResetPassword() {
        Intent intent = new Intent(this, PhoneResetPwdActivity.class);
        startForResultWithPhone(intent);
    }
}
