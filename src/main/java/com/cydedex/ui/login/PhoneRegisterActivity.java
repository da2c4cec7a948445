/*
 * Registers a phone account in one of two flows, chosen at each submit by the
 * is_use_new_register_page resource. In the new flow, onSubmit asks whether the number is
 * registered and, if status is 0, packs phone, password, verify id and code into RegisterParams
 * for RegisterBaseInfoFragment hosted in StandardActivity. In the old flow it registers directly
 * and goes home. collectInputs enables submit only once phone, password and verify code are all
 * filled. onVerifyCodeClick stores the verify_id that the new flow forwards, and the screen
 * finishes on event 321.
 */
package com.cydedex.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.data.RegisterParams;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ActivityConfig.TransitionMode;
import com.cydedex.library.event.EventMessage;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.login.register.RegisterBaseInfoFragment;

import org.json.JSONObject;

/**
 * class for register by phone account
 */
public class PhoneRegisterActivity extends PhoneAuthBaseActivity
{

    /**
     * 打开注册信息页面
     */
    private void openRegisterInfoPage() {
        // verifyId stays empty if no code request has succeeded or its response lacked verify_id.
        RegisterParams registerParams = new RegisterParams();
        registerParams.login_type = 2;
        registerParams.phone_region = selectedCountry.mCode;
        registerParams.phone_number = phoneNumber;
        registerParams.password = passwordText;
        registerParams.verify_id = verifyId;
        registerParams.verify_code = verifyCodeText;
        Intent intent = new Intent(PhoneRegisterActivity.this, StandardActivity.class);
        intent.putExtra("register_account_data", registerParams);
        intent.putExtra("extra_fragment", RegisterBaseInfoFragment.class);
        startActivity(intent);
    }

    @Override
    protected TransitionMode getOverridePendingTransitionMode() {
        return TransitionMode.FADE;
    }

    @Override
    protected void onSubmit()
    {
        if (AppUtils.getBooleanRes(R.bool.is_use_new_register_page)) {
            submitButton.startLoading();
            LoginManager.checkPhoneRegistered(selectedCountry.mCode, phoneNumber, new LoginManager.ModeStatusListener() {
                @Override
                public void onStatusResult(int code, int status) {
                    submitButton.stopLoading();
                    if (ResponseUtils.isSuccess(code)) {
                        // Status 0 saves the region and continues to the info page, 1 shows the
                        // already-used message, and any other value shows a generic failure.
                        if (status == 0) {
                            CommonPrefs.putString("key_country_id", selectedCountry.mRegion);
                            openRegisterInfoPage();
                        } else if (1 == status) {
                            showToast(getString(R.string.txt_start_register_the_account_has_been_used));
                        } else {
                            showToast(getString(R.string.tip_operation_failed));
                        }
                    } else {
                        showToast(ResponseUtils.getErrorMessage(code));
                    }
                }
            });
        } else {
            submitButton.startLoading();
            // The old flow registers in one request and, on success, saves the region, toasts and
            // goes home.
            LoginManager.registerByPhone(selectedCountry.mCode, phoneNumber, passwordText, verifyCodeText, true, new LoginManager.LoginResultListener() {
                @Override
                public void onLoginResult(int code, JSONObject response) {
                    submitButton.stopLoading();
                    if (ResponseUtils.isSuccess(code)) {
                        CommonPrefs.putString("key_country_id", selectedCountry.mRegion);
                        AppUtils.showShortToastRes(R.string.tip_start_account_register_success);
                        goToHomeAndFinish();
                    } else {
                        showMessage(ResponseUtils.getErrorMessage(code));
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_start_register);
    }

    @Override
    protected void onEventComming(EventMessage event) {
        super.onEventComming(event);
        // Event 321 finishes this screen. isBindEventBusHere returns true for this class, which
        // pairs with this handler.
        if (event.what == 321) {
            finish();
        }
    }

    /**
     * get and validate user inputs
     */
    @Override
    protected void collectInputs()
    {
        super.collectInputs();

        // The code button needs phone and password and stays disabled while a countdown runs, so a
        // new code cannot be requested until it ends. Submit also needs the entered code.
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(passwordText))
        {
            verifyCodeButton.setEnabled(false);
            submitButton.setEnabled(false);
        }
        else
        {
            verifyCodeButton.setEnabled(!isCountdownRunning());
            if (!TextUtils.isEmpty(verifyCodeText))
                submitButton.setEnabled(true);
            else
                submitButton.setEnabled(false);
        }
    }

    @Override
    protected void bindViews()
    {
        super.bindViews();

        // Registration enters the password once and offers no forgot-password link.
        hideView(passwordConfirmEdit);
        hideView(forgetPwdText);
    }

    /**
     * Filled from the verify-code response and read by openRegisterInfoPage. It is empty until
     * then.
     */
    String verifyId = "";
    @Override
    protected void onVerifyCodeClick()
    {
        super.onVerifyCodeClick();

        // The countdown starts only after a successful request. If verify_id is missing, the
        // countdown still starts and verifyId keeps its previous value.
        LoginManager.requestPhoneVerifyCode("" + selectedCountry.mCode, phoneNumber, 1, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject response) {
                if (ResponseUtils.isSuccess(result)) {
                    try{
                        verifyId = response.getString("verify_id");
                    }catch (Exception e){}
                    startCountdown();
                }
            }
        });
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }
}
