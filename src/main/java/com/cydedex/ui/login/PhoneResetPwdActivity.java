/*
 * Resets a forgotten password by phone, reusing the registration screen's inputs and enable rules
 * but replacing its submit and verify-code steps. onVerifyCodeClick requests a code with type 2
 * and stores the nested data.verify_id in verifyId2. onSubmit checks password strength, then sends
 * verifyId2 with the phone, code and new password, and closes on success. The login screen opens
 * it from its forced-upgrade dialog.
 */
package com.cydedex.ui.login;

import android.os.Bundle;

import com.cydedex.R;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.SystemUtils;

import org.json.JSONObject;

/**
 * class for reset pwd activity
 */
public class PhoneResetPwdActivity extends PhoneRegisterActivity
{
    private void closeActivity() {
        finish();
    }

    @Override
    protected void onSubmit() {
        // Strength is checked on the raw password field text before any loading state or request.
        if (!SystemUtils.isStrongPassword(passwordEdit.getEditText().getText().toString())) {
            AppUtils.showShortToastRes(R.string.txt_account_error_psd);
            return;
        }
        submitButton.startLoading();
        // Uses verifyId2 rather than the inherited verifyId, because only verifyId2 is filled by
        // this screen's code request.
        LoginManager.resetPasswordByPhone(verifyId2, selectedCountry.mCode, phoneNumber,
                verifyCodeText, passwordText, new LoginManager.ResultListener() {

                    @Override
                    public void onResult(int result) {
                        submitButton.stopLoading();
                        if (ResponseUtils.isSuccess(result)) {
                            AppUtils.showShortToastRes(R.string.tip_start_reset_pwd_success);
                            closeActivity();
                        } else {
                            showMessage(ResponseUtils.getErrorMessage(result));
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back only finishes, bypassing any back handling in the base classes.
        closeActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_start_forgetpwd);
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        // selectedCountry is dereferenced here, so the base bindViews must already have set it.
        phoneNumEdit.setPreString("+" + selectedCountry.mCode + " ");
        countryEdit.setText(selectedCountry.mCountry);
        countryEdit.getEditText().setTextColor(getResources().getColor(R.color.text_color_black));

        hideView(protocolText);

        passwordEdit.setHint(R.string.txt_editpwd_hint_new_pwd);

        // Requests the mask-8 permissions with request code 0 only when they are not already
        // granted.
        if (!PermissionUtils.hasPermissions(this, 8))
            PermissionUtils.requestActivityPermissionsByMask(this, 8, 0);
    }

    private String verifyId2 = "";
    @Override
    protected void onVerifyCodeClick() {
        // No super implementation is called, so only this type-2 request is sent. The countdown
        // starts before parsing, so it runs even if data.verify_id is absent.
        LoginManager.requestPhoneVerifyCode("" + selectedCountry.mCode, phoneNumber, 2, new RequestManager.HttpResultListener() {

            @Override
            public void onHttpResult(int result, JSONObject response) {
                if (ResponseUtils.isSuccess(result)){
                    startCountdown();
                    try {
                        JSONObject data = response.getJSONObject("data");
                        verifyId2 = data.getString("verify_id");
                    }catch (Exception e){}
                }
            }
        });
    }
}
