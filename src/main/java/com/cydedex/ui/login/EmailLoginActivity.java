/*
 * Email and password sign-in screen that sends credentials through
 * LoginManager.loginWithEmailVerify and routes the result code. The possible outcomes are a
 * verification step, a forced password change, a force-offline dialog, an error toast, or, on
 * success, a guide or home screen chosen by build flags. A shared TextWatcher keeps the login
 * button enabled only while both fields are non-blank, and the keyboard's Done action submits
 * under the same rule. Before every user-started login retryCount is reset to 2. A success code
 * that arrives while LoginManager.getLoginInfoLazy() is still null makes login() call itself until
 * that budget runs out. Each attempt first reloads the API host table from a raw resource.
 */
package com.cydedex.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.http.ResponseUtils;
import com.cydedex.http.ApiUrls;
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.library.activity.ActivityConfig;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;
import com.cydedex.ui.login.forgotpwd.ForceModifyPwdActivity;
import com.cydedex.ui.login.forgotpwd.ForgotPwdEnterEmailActivity;
import com.cydedex.ui.settings.AuthLoginActivity;
import com.cydedex.ui.smartz.HomeTabActivity;

import org.json.JSONObject;

public class EmailLoginActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    private InputEditTextView emailInput, passwordInput;
    private LoadingBtn loginButton;
    private TextView forgotPasswordView, phoneLoginView;

    /**
     * Number of extra attempts allowed when a success code comes with no login info yet; with 2,
     * login() runs at most three times per tap.
     */
    private int retryCount = 2;


    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Any pending LoginManager requests are cleared before the screen is built.
        LoginManager.clearPendingRequests();
        setContentView(R.layout.login_activity_email);
        setTitle(R.string.title_start_login);

        emailInput = (InputEditTextView) findViewById(R.id.login_edit_email);
        passwordInput = (InputEditTextView) findViewById(R.id.login_edit_password);
        // Prefills the email field with the account that LoginManager has saved.
        emailInput.setText(LoginManager.getSavedAccount());
        passwordInput.setTypeface(Typeface.SANS_SERIF);
        forgotPasswordView = (TextView) findViewById(R.id.login_text_forgetpwd);
        loginButton = (LoadingBtn) findViewById(R.id.login_btn_submit);
        phoneLoginView = (TextView) findViewById(R.id.login_with_phone);

        passwordInput.setOnEditorActionListener(this);

        forgotPasswordView.setOnClickListener(this);
        emailInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);
        // Disabled until the watcher sees both fields non-blank, because the prefilled email alone
        // does not enable it.
        loginButton.setEnabled(false);
        loginButton.setOnClickListener(this);
        phoneLoginView.setOnClickListener(this);
        // Focus the email field and keep the soft keyboard visible
        EditText edit = emailInput.getEditText();
        edit.setFocusable(true);
        edit.setFocusableInTouchMode(true);
        edit.requestFocus();
        // SOFT_INPUT_STATE_ALWAYS_VISIBLE shows the keyboard whenever this window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The phone login link is hidden in each of these build variants.
        if (AppConfig.isWhiteLabelBuild() || AppConfig.isGlobalBuild() || AppConfig.isPartnerBuild() || AppConfig.isResellerBuild() || AppConfig.isOemBuild()) {
            phoneLoginView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateLoginButtonState();
        }
    };

    private boolean isNotEmpty(EditText editText) {
        return !TextUtils.isEmpty(editText.getText().toString().trim());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_text_forgetpwd) {
            Intent intent = new Intent(this, ForgotPwdEnterEmailActivity.class);
            // The trimmed email is passed along only when it is non-blank; otherwise the
            // forgot-password screen opens with no currentEmail extra.
            if (!TextUtils.isEmpty(emailInput.getText().toString().trim())) {
                intent.putExtra("currentEmail", emailInput.getText().toString().trim());
            }
            startActivity(intent);
        } else if (v.getId() == R.id.login_btn_submit) {
            String email = emailInput.getText().toString();
            // Stores the first 16 characters of the MD5 of the untrimmed email under key_userid
            // before logging in, whatever the login outcome.
            CommonPrefs.getPrefs().putString("key_userid", CryptoUtil.md5(email).substring(0, 16));
            // Reset on each tap so that every user-started login gets the full retry budget.
            retryCount = 2;
            login();
        } else if (v.getId() == R.id.login_with_phone) {
            // Switches to phone login and closes this screen.
            readyGoThenKill(PhoneLoginActivity.class);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) v.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }
            // Reuses the button-state check as the gate, so Done starts a login only when both
            // fields are non-blank; true consumes the action only in that case.
            if (updateLoginButtonState()) {
                retryCount = 2;
                login();
                return true;
            }
        }
        return false;
    }

    public boolean updateLoginButtonState() {
        boolean isEnabled = isNotEmpty(emailInput.getEditText()) && isNotEmpty(passwordInput.getEditText());
        if (isEnabled) {
            loginButton.setEnabled(true);
            return true;
        } else {
            loginButton.setEnabled(false);
            return false;
        }
    }

    protected void login() {
        // Account and password are sent untrimmed; both are captured by the listener and reused by
        // the verification and password-change branches.
        String account = emailInput.getText().toString();
        String password = passwordInput.getText().toString();

        loginButton.startLoading();
        // The host table is reloaded from the default_host raw resource and pushed to ApiUrls on
        // every attempt, retries included.
        JSONObject info = JsonUtil.readRawJsonObject(this, R.raw.default_host);
        Log.e("bbb", "initHostMaps 0");
        ApiUrls.updateHosts(info);
        LoginManager.loginWithEmailVerify(account, password, "", "", new LoginManager.LoginResultListener() {
            @Override
            public void onLoginResult(int rc, JSONObject jObj) {
                Log.e("aaa", "登陆结果1   " + rc + "   " + jObj.toString());

                // For code 401 the response is read for security_email and verify_id. If either is
                // missing, the exception is swallowed and AuthLoginActivity starts with none of
                // the four extras.
                if (rc == 401) {
                    loginButton.stopLoading();

                    Intent intent = new Intent(EmailLoginActivity.this, AuthLoginActivity.class);

                    try {

                        String security_email = jObj.getString("security_email");
                        String verify_id = jObj.getString("verify_id");

                        intent.putExtra("account", account);
                        intent.putExtra("password", password);
                        intent.putExtra("verify_id", verify_id);
                        intent.putExtra("security_email", security_email);

                    } catch (Exception exception) {

                    }

                    startActivity(intent);

                    // The return skips the generic handling below, and this screen stays open
                    // beneath the verification screen.
                    return;

                } else if (rc == 100000006) {
                    loginButton.stopLoading();
                    // After the dialog button, an account containing "@" goes to
                    // ForceModifyPwdActivity; any other account goes to PhoneResetPwdActivity with
                    // request code 1. onActivityResult only calls super, so that result is not
                    // acted on here.
                    DialogHelper.createPasswordForceUpgradeDialog(mContext, false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (account.contains("@")) {
                                Intent intent = new Intent(EmailLoginActivity.this, ForceModifyPwdActivity.class);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(EmailLoginActivity.this, PhoneResetPwdActivity.class);
                                startActivityForResult(intent, 1);
                            }
                        }
                    });
                    return;
                }

                if (ResponseUtils.isSuccess(rc)) {
                    // A success code alone is not enough; the lazily loaded login info must also
                    // be present before navigating.
                    if (null != LoginManager.getLoginInfoLazy()) {
                        // Clears the cached profile and records the account that just signed in.
                        UserPrefs.putString("key_user_profile", "");
                        UserPrefs.putString("key_user_account", account);

                        boolean bFirstStart = AppConfig.shouldShowAppGuide();
                        if (AppConfig.isHomeTabBuild()) {
                            // In home-tab builds, TransferState is disabled and the per-user
                            // "key_user_frist" flag is set to false. The screen then chooses
                            // between the guide and HomeTabActivity and requests the cloud status
                            // with no listener.
                            TransferState.enabled = false;
                            UserInfo info = LoginManager.getLoginInfoLazy().user;
                            if (info != null && !TextUtils.isEmpty(info.username)) {
                                String user_id = info.username;
                                UserPrefs.getPrefs().putBoolean("key_user_frist" + user_id, false);
                            }
                            if (bFirstStart) {
                                startActivity(new Intent(EmailLoginActivity.this, IntroduceActivity.class));
                            } else {
                                startActivity(new Intent(EmailLoginActivity.this, HomeTabActivity.class));
                            }
                            LoginManager.fetchCloudStatus(null);
                        } else {
                            // White-label builds skip the guide even on first start and go
                            // straight to MainActivity.
                            if (bFirstStart && !AppConfig.isWhiteLabelBuild()) {
                                startActivity(new Intent(EmailLoginActivity.this, IntroduceActivity.class));
                            } else {
                                startActivity(new Intent(EmailLoginActivity.this, MainActivity.class));
                            }
                        }
                        // Finishing after starting the next screen keeps Back from returning to
                        // the login form.
                        finish();

                    } else if (retryCount-- > 0) {
                        // Login info not ready yet: retry a limited number of times
                        EmailLoginActivity.this.login();
                    } else {
                        // Reached when the budget is spent: starting from 2, the check passes at 2
                        // and 1 and fails at 0, so after three attempts the spinner stops and the
                        // message for -1 is shown.
                        loginButton.stopLoading();
                        showToast(ResponseUtils.getErrorMessage(-1));
                    }
                } else if (ResponseUtils.isCode1003(rc)) {
                    loginButton.stopLoading();
                    // A code that ResponseUtils.isCode1003 accepts leads to the force-offline
                    // dialog instead of a toast.
                    showForceOfflineDialog();
                } else {
                    loginButton.stopLoading();
                    showToast(ResponseUtils.getErrorMessage(rc));
                }
            }
        });
    }

    private void showForceOfflineDialog() {
        // The token is invalidated before the dialog is shown. The positive button starts a fresh
        // login with a reset budget, and the other button closes the screen.
        LoginManager.invalidateToken(this);
        DialogHelper.createResourceDialogWithButtons(this, R.string.title_dlg_force_offline
                , R.string.txt_logout, R.string.txt_login_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            retryCount = 2;
                            login();
                        } else {
                            finish();
                        }
                    }
                });
    }
}
