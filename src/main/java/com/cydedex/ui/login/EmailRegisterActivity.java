/*
 * Runs the first screen of email sign-up. Three text fields and an agreement box feed one
 * TextWatcher and one check listener, and both lead into updateSubmitState, the one place the
 * submit button can become enabled. Each edit also shows or hides the password and confirmation
 * error labels, and a last mismatch check can only disable the button. Pressing submit compares
 * the two passwords and asks LoginManager for an email verify id. On success it opens
 * StandardActivity with the account data and RegisterVerificationFragment.
 */
package com.cydedex.ui.login;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.leon.lfilepickerlibrary.util.CharSequenceUtil;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.RegisterParams;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ActivityConfig;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.login.register.RegisterVerificationFragment;

/**
 * Every view field is assigned in initViews. The watcher and the listeners read those fields, so
 * initViews must have run before any input event arrives.
 */
public class EmailRegisterActivity extends BaseActivity2 implements View.OnClickListener {
    protected InputEditTextView passwordInput;
    protected InputEditTextView repasswordInput;
    protected InputEditTextView emailInput;
    protected LoadingBtn submitButton;
    private TextView passwordErrorView;
    private TextView repasswordErrorView;
    private CheckBox agreeCheckBox;

    protected TextView privacyPolicyView;
    /**
     * Used only when AppConfig.isPrivacyHtmlEnabled() returns true. Html.fromHtml turns the two
     * anchors into link spans, and LinkMovementMethod makes them tappable.
     */
    String privacyHtml = "By continuing, I agree to Example Corp's<br><u><a href=\"http://www.vendor.example/index.php?c=wap&id=67\">Terms of Service</a></u> and <u><a href=\"http://www.vendor.example/index.php?c=wap&id=66\">Privacy Notice</a></u>.";
    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle bundle) {
        setContentView(R.layout.login_activity_register_email);
        setTitle(R.string.title_start_register);

        initViews();
    }

    /**
     * One watcher is shared by the email, password and confirmation fields and by the agreement
     * box's label text, so an edit to any of them re-runs the whole check. Only afterTextChanged
     * does any work.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The button is recomputed before the error labels are touched. The later
            // updateSubmitState calls in this method give the same result, because it reads only
            // the fields and the box, never the labels.
            updateSubmitState();

            String password = passwordInput.getEditText().getText().toString();
            // An empty password leaves the password error label in whatever state the last
            // non-empty value set.
            if (!TextUtils.isEmpty(password)) {
                if (!SystemUtils.isValidPassword(password)) {
                    passwordErrorView.setVisibility(View.VISIBLE);
                    passwordErrorView.setText(R.string.txt_start_register_repwd_require);
                    updateSubmitState();
                } else if (SystemUtils.matchesPasswordRule(password)) {
                    passwordErrorView.setVisibility(View.GONE);
                    updateSubmitState();
                } else if (SystemUtils.matchesPasswordCharset(password)) {
                    if (SystemUtils.hasValidSymbols(password)) {
                        passwordErrorView.setVisibility(View.GONE);
                    } else {
                        passwordErrorView.setVisibility(View.VISIBLE);
                        passwordErrorView.setText(R.string.txt_pwd_invalid_symbol);
                        updateSubmitState();
                    }
                } else {
                    // Neither the rule nor the charset matched, so the same invalid-symbol message
                    // is shown as for bad symbols.
                    passwordErrorView.setVisibility(View.VISIBLE);
                    passwordErrorView.setText(R.string.txt_pwd_invalid_symbol);
                    updateSubmitState();
                }
            }

            String rePassword = repasswordInput.getEditText().getText().toString();
            // The confirmation label changes only when the confirmation is non-empty and the
            // password passes isValidPassword. Otherwise it keeps its last visibility.
            if (!TextUtils.isEmpty(rePassword) && SystemUtils.isValidPassword(password)) {
                if (!rePassword.equals(password)) {
                    repasswordErrorView.setVisibility(View.VISIBLE);
                } else {
                    repasswordErrorView.setVisibility(View.GONE);
                    // The button is refreshed here only when email, password and confirmation are
                    // all non-blank. Otherwise the result of the first call stands.
                    checkAllInputsFilled();

                }
            } else {
                updateSubmitState();
            }

            String pwd = passwordInput.getEditText().getText().toString();
            String rePwd = repasswordInput.getEditText().getText().toString();

            // This runs last, so a false CharSequenceUtil.equals result disables the button whatever the branches
            // above set.
            if (pwd != null && rePwd != null) {
                if (!CharSequenceUtil.equals(pwd, rePwd)) {
                    submitButton.setEnabled(false);
                }
            }
        }
    };

    /**
     * This is the only method here that can enable submit. It needs CharSequenceUtil.equals(pwd, repwd) true,
     * CharSequenceUtil.isEmpty on the joined texts false, a non-blank email, a password that passes
     * SystemUtils.isValidPassword and hasValidSymbols, and the agreement box checked. Any other
     * state disables the button.
     */
    private void updateSubmitState() {
        String pwd = passwordInput.getEditText().getText().toString();
        String repwd = repasswordInput.getEditText().getText().toString();
        if (CharSequenceUtil.equals(pwd, repwd) && !CharSequenceUtil.isEmpty(pwd + repwd) && agreeCheckBox.isChecked()
                && isInputFilled(emailInput.getEditText()) && SystemUtils.isValidPassword(pwd)
                && SystemUtils.hasValidSymbols(pwd)) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    /**
     * Whitespace-only text counts as empty: "  " trims to "" and the method returns false.
     */
    private boolean isInputFilled(EditText editText) {
        String text = editText.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when all three fields are non-blank after trimming, and refreshes the
     * button only in that case. A false result leaves the button as it was.
     */
    public boolean checkAllInputsFilled() {
        if (isInputFilled(emailInput.getEditText())
                && isInputFilled(passwordInput.getEditText())
                && isInputFilled(repasswordInput.getEditText())) {
            updateSubmitState();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Spaces at either end are trimmed from the email and password before they are sent, while
     * submitRegistration compares the untrimmed text. For "abc " typed twice, the stored password
     * is "abc". The verify id goes both inside params and as its own extra, and extra_fragment
     * carries the RegisterVerificationFragment class to StandardActivity.
     */
    private void goToNextStep(String verifyId) {
        RegisterParams params = new RegisterParams();
        params.login_type = 1;
        params.email = emailInput.getText().toString().trim();
        params.password = passwordInput.getText().toString().trim();
        params.verify_id = verifyId;

        Intent intent = new Intent(this, StandardActivity.class);
        intent.putExtra("register_account_data", params);
        intent.putExtra("register_verify_id", verifyId);
        intent.putExtra("extra_fragment", RegisterVerificationFragment.class);
        startActivity(intent);
    }

    /**
     * The watcher reads submitButton and both error labels, which are looked up further down, so
     * no field text may change before this method ends. The agreement box gets the watcher too,
     * since CheckBox is a TextView. Only changes to its label text fire the watcher, not toggles.
     */
    private void initViews() {
        emailInput = (InputEditTextView) findViewById(R.id.register_edit_email);
        emailInput.addTextChangedListener(textWatcher);

        agreeCheckBox = (CheckBox) findViewById(R.id.mCheckBox);

        passwordInput = (InputEditTextView) findViewById(R.id.register_edit_password);
        passwordInput.setTypeface(Typeface.SANS_SERIF);
        passwordInput.addTextChangedListener(textWatcher);

        repasswordInput = (InputEditTextView) findViewById(R.id.register_edit_repassword);
        repasswordInput.setTypeface(Typeface.SANS_SERIF);
        repasswordInput.addTextChangedListener(textWatcher);

        agreeCheckBox.addTextChangedListener(textWatcher);

        passwordErrorView = (TextView) findViewById(R.id.txt_pwd_wrong);
        repasswordErrorView = (TextView) findViewById(R.id.txt_repwd_wrong);

        privacyPolicyView = findViewById(R.id.tv_privacy_policy);
        privacyPolicyView.setMovementMethod(LinkMovementMethod.getInstance());
        submitButton = (LoadingBtn) findViewById(R.id.register_submit);
        // The button starts disabled, and only updateSubmitState can turn it on.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(this);

        // onClick handles only the submit id, so a click on the box does nothing there. Toggles
        // are handled by the check listener below.
        agreeCheckBox.setOnClickListener(this);
        // When the flag is off, the layout's own text is kept and only the link handling is set.
        if(AppConfig.isPrivacyHtmlEnabled()){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    privacyPolicyView.setText(Html.fromHtml(privacyHtml));
                    privacyPolicyView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            });
        }else {
            privacyPolicyView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Every toggle recomputes the button. The CharSequenceUtil.equals check after it can only disable the
        // button, never enable it.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (checkAllInputsFilled()) {
                        updateSubmitState();
                    } else {
                        updateSubmitState();
                    }
                } else {
                    updateSubmitState();
                }
                String pwd = passwordInput.getEditText().getText().toString();
                String rePwd = repasswordInput.getEditText().getText().toString();

                if (pwd != null && rePwd != null) {
                    if (!CharSequenceUtil.equals(pwd, rePwd)) {
                        submitButton.setEnabled(false);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.register_submit:
                submitRegistration();
                break;
        }
    }

    /**
     * The untrimmed texts are compared, so "abc" and "abc " count as different and stop here with
     * a toast before loading starts. Only the trimmed email is sent to get a verify id. The
     * password is read later, in goToNextStep.
     */
    public void submitRegistration() {
        String pwd = passwordInput.getText().toString();
        String repwd = repasswordInput.getText().toString();
        if (!pwd.contentEquals(repwd)) {
            Toast.makeText(this, R.string.txt_more_modify_pwd_confirm_pwd_not_match, Toast.LENGTH_SHORT).show();
            return;
        }
        submitButton.startLoading();

        LoginManager.requestEmailVerifyId(emailInput.getEditText().getText().toString().trim(), new LoginManager.PhoneVerifyIdListener() {

            @Override
            public void onPhoneVerifyId(final int retCode, final String verifyId) {
                // Loading stops on every reply. A success with an empty verify id neither
                // navigates nor shows a message. A failure shows the text that ResponseUtils maps
                // from the code.
                submitButton.stopLoading();
                if (ResponseUtils.isSuccess(retCode)) {
                    if (!TextUtils.isEmpty(verifyId)) {
                        goToNextStep(verifyId);
                    }
                } else {
                    showToast(ResponseUtils.getErrorMessage(retCode));
                }
            }
        });
    }


    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void onEventComming(EventMessage eventMessage) {
        // The message goes to the base class first. The screen then closes only when what equals
        // 321.
        super.onEventComming(eventMessage);
        if (eventMessage.what == 321) {
            finish();
        }
    }
}
