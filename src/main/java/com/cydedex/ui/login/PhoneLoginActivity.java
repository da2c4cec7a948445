/*
 * Signs a user in with country code, phone number and password, reusing the shared phone-auth
 * screen with the verify-code row, protocol text and first password field hidden, so the
 * confirm-password field carries the password. Input changes go through collectInputs or
 * refreshLoginButton, which enable the submit button only when phone and password are both
 * non-empty. Pressing the button or the keyboard's Done action calls onSubmit, which sends the
 * login request and branches on the result code: an extra verification screen, a forced password
 * reset, a success re-checked against the session, a force-offline prompt, or an error message.
 * retryCount is shared across the recursive onSubmit calls.
 */
package com.cydedex.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ActivityConfig.TransitionMode;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.ui.settings.AuthPhoneLoginActivity;

import org.json.JSONObject;

/**
 * class for phone login page
 */
public class PhoneLoginActivity extends PhoneAuthBaseActivity implements TextView.OnEditorActionListener
{
    /**
     * Extra submits allowed when the server reports success but the session has no login info. It
     * is reset to 2 only after the retries run out, so retries used earlier in this activity leave
     * fewer for later submits.
     */
    private int retryCount = 2;

    /**
     * Invalidates the local token before prompting. The positive button re-runs onSubmit with the
     * same inputs, and any other button finishes the activity.
     */
    private void showForceOfflineDialog() {

        LoginManager.invalidateToken(this);
        DialogHelper.createResourceDialogWithButtons(this, R.string.title_dlg_force_offline, R.string.cancel, R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    onSubmit();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * 刷新登陆按钮状态
     */
    protected boolean refreshLoginButton() {
        // Calls the base collectInputs rather than this class's override, then applies the enable
        // rule itself. The return value lets onEditorAction decide whether to submit.
        super.collectInputs();
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(passwordConfirmText)) {
            submitButton.setEnabled(false);
            return false;
        }
        submitButton.setEnabled(true);
        return true;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
    }

    @Override
    protected TransitionMode getOverridePendingTransitionMode() {
        return TransitionMode.FADE;
    }

    @Override
    protected void onSubmit()
    {
        submitButton.startLoading();

        // Stores the first 16 characters of CryptoUtil.md5 of the phone number before the request
        // is sent, so the value is written even when login fails.
        CommonPrefs.getPrefs().putString("key_userid", CryptoUtil.md5(phoneNumber).substring(0,16));
        // passwordConfirmText is the password here because bindViews hides the first password
        // field.
        LoginManager.loginWithPhoneAndVerify(selectedCountry.mCode, phoneNumber, passwordConfirmText, "","", new LoginManager.LoginResultListener() {
            @Override
            public void onLoginResult(int code, JSONObject response) {

                // On 401 the credentials, plus verify_id and security_email from the response, are
                // handed to AuthPhoneLoginActivity.
                if(code==401){
                    submitButton.stopLoading();
                    Intent intent = new Intent(PhoneLoginActivity.this,AuthPhoneLoginActivity.class);
                    // Both getString calls run before any putExtra, so if either key is missing
                    // the activity still starts, but with no extras at all.
                    try {
                        String email = response.getString("security_email");
                        String verifyID = response.getString("verify_id");
                        intent.putExtra("phonecode",selectedCountry.mCode);
                        intent.putExtra("phonenumb",phoneNumber);
                        intent.putExtra("password",passwordConfirmText);
                        intent.putExtra("verify_id",verifyID);
                        intent.putExtra("security_email",email);
                    } catch (Exception e) {
                    }
                    startActivity(intent);
                }
                else if (code == 100000006)
                {
                    // On this code the forced password upgrade dialog is shown, and its click
                    // opens PhoneResetPwdActivity with request code 1.
                    submitButton.stopLoading();
                    final Context context = mContext;
                    DialogHelper.createPasswordForceUpgradeDialog(context, false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(PhoneLoginActivity.this,PhoneResetPwdActivity.class);
                            startActivityForResult(intent,1);
                        }
                    });
                }
                else if (ResponseUtils.isSuccess(code)) {
                    // Do extra step to check login info from login session to ensure if login has completed.
                    // Otherwise, do a retry to launch login again.
                    if (LoginManager.getLoginInfoLazy() != null) {
                        submitButton.stopLoading();
                        goToHomeAndFinish();
                    } else {
                        // Post-decrement means that, starting from 2, the checks see 2 and then 1.
                        // Up to two re-submits happen, and the third miss shows the error.
                        if (retryCount-- > 0) {
                            onSubmit();
                        } else {
                            // Show login failed message once the retries are used up.
                            retryCount = 2;
                            submitButton.stopLoading();
                            showToast(ResponseUtils.getErrorMessage(-1));
                        }
                    }
                } else if (ResponseUtils.isCode1003(code)){
                    // Loading stays on while the force-offline dialog decides between
                    // re-submitting and finishing.
                    submitButton.startLoading();
                    showForceOfflineDialog();
                } else {
                    submitButton.stopLoading();
                    showMessage(ResponseUtils.getErrorMessage(code));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears LoginManager's pending requests each time this screen is created.
        LoginManager.clearPendingRequests();
        setTitle(R.string.title_start_login);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only Done, set on the confirm-password field in bindViews, is handled: the keyboard is
        // hidden and the login is submitted only if both inputs are present. Returning false
        // leaves every other action to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm.isActive()){
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }
            if(refreshLoginButton()){
                onSubmit();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * get and validate user inputs
     */
    @Override
    protected void collectInputs() {
        // Same enable rule as refreshLoginButton, applied when this hook runs.
        super.collectInputs();
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(passwordConfirmText)) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        // Login needs no verify code or protocol text, and reads the password only from the
        // confirm field.
        hideView(verifyCodeLayout);
        hideView(protocolText);
        hideView(passwordEdit);

        loginWithEmailText.setVisibility(View.VISIBLE);
        passwordConfirmEdit.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordConfirmEdit.setOnEditorActionListener(this);
        submitButton.setText(R.string.title_start_login);
    }
}
