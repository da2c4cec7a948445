/*
 * Runs an email sign-up screen whose submit button depends on two flags. The TextWatcher sets
 * formValid from the password rules and the confirmation match, and the agreement box sets
 * policyAgreed. updateSubmitState enables the button only when both are true, and after each event
 * a mismatch check can only disable it. Submit checks the passwords and a basic email shape, then
 * sends the email and an MD5 of the password to LoginManager.checkEmailLogin. A returned verify id
 * is stored in SessionState.userInfo before VerifyCodeActivity opens and this screen finishes. A
 * layout listener hides the policy row and the submit button while the visible window shrinks.
 */
package com.cydedex.ui.login;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.leon.lfilepickerlibrary.util.CharSequenceUtil;
import com.cydedex.R;
import com.cydedex.data.RegisterParams;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ActivityConfig;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.smartz.SessionState;
import com.cydedex.ui.smartz.VerifyCodeActivity;

import org.json.JSONObject;

/**
 * Every view field is assigned in initViews, which initViewsAndEvents calls before it attaches the
 * layout listener.
 */
public class EmailRegisterActivitySmartz extends BaseActivity implements View.OnClickListener {
    protected EditText passwordInput;
    protected EditText repasswordInput;
    protected EditText emailInput;
    protected LoadingBtn submitButton;
    private TextView passwordErrorView;
    private TextView repasswordErrorView;
    private CheckBox agreeCheckBox;

    protected TextView privacyPolicyView;
    /**
     * Set only by the agreement box listener. It is true while the box is checked.
     */
    private boolean policyAgreed;
    /**
     * Written only by the TextWatcher and read only by updateSubmitState. The email field plays no
     * part in it, so sendVerifyCode checks the email separately.
     */
    private boolean formValid;

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle bundle) {
        setContentView(R.layout.login_activity_register_email_smartz);
        initViews();

        // The visible height is measured once, right after the layout is set, and serves as the
        // reference for every later layout pass.
        decorView = getWindow().getDecorView();
        Rect rect = new Rect();
        decorView.getWindowVisibleDisplayFrame(rect);
        initialWindowHeight = rect.height();

        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example: with a reference height of 2000, a visible frame of 1700 is below 1760,
                // so the policy row and the submit button are hidden, and a frame of 1800 shows
                // them again. Any exception from the lookups is swallowed, which leaves visibility
                // as it was.
                try {
                    Rect r = new Rect();
                    decorView.getWindowVisibleDisplayFrame(r);

                    // 如果输入框获取焦点之后弹借软盘之后屏幕的高度会比初始的高度小（减去一个梯形导航栏的高度），否则就是打开软键盘高度没有改变
                    if (r.height() < (initialWindowHeight - 240)) {
                        findViewById(R.id.mRl_policy).setVisibility(View.GONE);
                        findViewById(R.id.register_submit).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.mRl_policy).setVisibility(View.VISIBLE);
                        findViewById(R.id.register_submit).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {

                }

            }
        });
    }

    /**
     * Kept as a field so the layout listener can re-read the visible frame on every pass.
     */
    View decorView;
    private int initialWindowHeight;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // This call uses formValid from the previous edit, since the flag is only updated
            // below. The later calls see the new value.
            updateSubmitState();
            String password = passwordInput.getText().toString();
            if (!TextUtils.isEmpty(password)) {
                // Every branch sets formValid, and only the charset branch with valid symbols sets
                // it true. The confirmation check further down can still change it.
                if (!SystemUtils.isValidPassword(password)) {
                    formValid = false;
                    passwordErrorView.setVisibility(View.VISIBLE);
                    passwordErrorView.setText(R.string.txt_start_register_repwd_require);
                    submitButton.setEnabled(false);
                    updateSubmitState();
                } else if (SystemUtils.matchesPasswordRule(password)) {
                    formValid = false;
                    passwordErrorView.setVisibility(View.GONE);
                    updateSubmitState();
                } else if (SystemUtils.matchesPasswordCharset(password)) {
                    // This branch sets the flag but does not refresh the button. The refresh comes
                    // only through the confirmation check below.
                    if (SystemUtils.hasValidSymbols(password)) {
                        formValid = true;
                        passwordErrorView.setVisibility(View.GONE);
                    } else {
                        formValid = false;
                        passwordErrorView.setVisibility(View.VISIBLE);
                        passwordErrorView.setText(R.string.txt_pwd_invalid_symbol);
                        submitButton.setEnabled(false);
                        updateSubmitState();
                    }
                } else {
                    formValid = false;
                    passwordErrorView.setVisibility(View.VISIBLE);
                    passwordErrorView.setText(R.string.txt_pwd_invalid_symbol);
                    submitButton.setEnabled(false);
                    updateSubmitState();
                }
            }

            String rePassword = repasswordInput.getText().toString();
            // This check has the final say on formValid. A non-empty match with a valid password
            // sets it true unless the password error is shown. An empty confirmation or an invalid
            // password sets it false. A mismatch
            // keeps the value from above.
            if (!TextUtils.isEmpty(rePassword) && SystemUtils.isValidPassword(password)) {
                if (!rePassword.equals(password)) {
                    repasswordErrorView.setVisibility(View.VISIBLE);
                } else {
                    repasswordErrorView.setVisibility(View.GONE);
                    formValid = passwordErrorView.getVisibility() != View.VISIBLE;
                    // The button is refreshed only when all three fields are non-blank, so an
                    // empty email leaves the button as the first call set it.
                    checkAllInputsFilled();
                }
            } else {
                formValid = false;
                updateSubmitState();
            }

            String pwd = passwordInput.getText().toString();
            String rePwd = repasswordInput.getText().toString();

            // This runs last, so a false CharSequenceUtil.equals result disables the button after all the updates
            // above.
            if (pwd != null && rePwd != null) {
                if (!CharSequenceUtil.equals(pwd, rePwd)) {
                    submitButton.setEnabled(false);
                }
            }
        }
    };

    /**
     * Reads only the two flags, not the field texts, so the button reflects whatever the watcher
     * and the box listener last wrote.
     */
    private void updateSubmitState() {
        if (formValid && policyAgreed) {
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
     * button only in that case.
     */
    public boolean checkAllInputsFilled() {
        if (isInputFilled(emailInput)
                && isInputFilled(passwordInput)
                && isInputFilled(repasswordInput)) {
            updateSubmitState();
            return true;
        } else {
            return false;
        }
    }

    private void goToVerify(String verifyId) {
        // userInfo is read only after init runs, and registerParams is the same object, so the
        // writes through both names land in one RegisterParams. The password is stored as trimmed
        // plain text, while the server call used its MD5. The data reaches VerifyCodeActivity
        // through this static session object, not through Intent extras. finish() takes this
        // screen off the back stack.
        SessionState.init();
        RegisterParams registerParams = SessionState.userInfo;
        registerParams.login_type = 1;
        registerParams.email = emailInput.getText().toString().trim();
        SessionState.userInfo.password = passwordInput.getText().toString().trim();
        SessionState.userInfo.verify_id = verifyId;
        startActivity(new Intent(this, VerifyCodeActivity.class));
        finish();
    }


    /**
     * The watcher reads submitButton and both error labels, which are looked up further down, so
     * no field text may change before this method ends. The agreement box gets the watcher because
     * CheckBox is a TextView, and only changes to its label text fire it, not toggles.
     */
    private void initViews() {
        emailInput = findViewById(R.id.register_edit_email);
        emailInput.addTextChangedListener(textWatcher);

        agreeCheckBox = (CheckBox) findViewById(R.id.mCheckBox);

        passwordInput = findViewById(R.id.register_edit_password);
        passwordInput.setTypeface(Typeface.SANS_SERIF);
        passwordInput.addTextChangedListener(textWatcher);

        repasswordInput = findViewById(R.id.register_edit_repassword);
        repasswordInput.setTypeface(Typeface.SANS_SERIF);
        repasswordInput.addTextChangedListener(textWatcher);

        agreeCheckBox.addTextChangedListener(textWatcher);

        passwordErrorView = (TextView) findViewById(R.id.txt_pwd_wrong);
        repasswordErrorView = (TextView) findViewById(R.id.txt_repwd_wrong);

        privacyPolicyView = findViewById(R.id.tv_privacy_policy);
        privacyPolicyView.setMovementMethod(LinkMovementMethod.getInstance());
        submitButton = (LoadingBtn) findViewById(R.id.register_submit);
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(this);

        // onClick has no case for the box, so a click on it does nothing there. The back icon
        // shares onClick with submit and finishes the screen.
        agreeCheckBox.setOnClickListener(this);
        findViewById(R.id.mIv_back).setOnClickListener(this);
        privacyPolicyView.setMovementMethod(LinkMovementMethod.getInstance());

        // Checking the box before filling the fields sets policyAgreed; submit is enabled once the
        // fields are valid.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (checkAllInputsFilled()) {
                        policyAgreed = true;
                        updateSubmitState();
                    } else {
                        policyAgreed = true;
                        submitButton.setEnabled(false);
                    }
                } else {
                    // Unchecking clears policyAgreed, so updateSubmitState then disables the
                    // button whatever formValid holds.
                    policyAgreed = false;
                    updateSubmitState();
                }
                String pwd = passwordInput.getText().toString();
                String rePwd = repasswordInput.getText().toString();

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
                sendVerifyCode();
                break;
            case R.id.mIv_back:
                finish();
                break;
        }
    }

    /*************************************************************
     * 发送验证码
     *************************************************************/
    public void sendVerifyCode() {
        // The untrimmed texts are compared, so trailing spaces on only one field stop submission
        // here with a toast.
        String pwd = passwordInput.getText().toString();
        String repwd = repasswordInput.getText().toString();
        if (!pwd.contentEquals(repwd)) {
            Toast.makeText(this, R.string.txt_more_modify_pwd_confirm_pwd_not_match, Toast.LENGTH_SHORT).show();
            return;
        }
        if (emailInput.getText() != null) {
            String emailStr = emailInput.getText().toString().trim();
            if (TextUtils.isEmpty(emailStr)) {
                Toast.makeText(this, getResources().getString(R.string.txt_activity_regist_email_invalid), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!emailStr.contains("@") || emailStr.length() < 5) {
                Toast.makeText(this, getResources().getString(R.string.txt_activity_regist_email_invalid), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        submitButton.startLoading();
        Log.e("aaa", "发送验证码   000a");
        // The trimmed confirmation text is what goes through CryptoUtil.md5. The equality
        // check above makes it the same as the trimmed password.
        LoginManager.checkEmailLogin(emailInput.getText().toString().trim(), CryptoUtil.md5(repasswordInput.getText().toString().trim()), (retCode, jsonObject) -> handlePreRegisterResult(retCode, jsonObject));
    }

    /**
     * On success the verify_id key is required. A missing key makes getString throw, which is
     * caught and shown as a generic failure, and an empty id does nothing. On failure, each of the
     * five listed codes shows its own email or password message, and any other code shows nothing.
     */
    private void handlePreRegisterResult(int ret_code, JSONObject data) {
        Log.e("aaa", "预先注册  " + ret_code + "    " + data.toString());
        submitButton.stopLoading();
        if (ResponseUtils.isSuccess(ret_code)) {
            try {
                String verify_id = data.getString("verify_id");
                if (!TextUtils.isEmpty(verify_id)) {
                    goToVerify(verify_id);
                }
            } catch (Exception e) {
                showToast(getString(R.string.tip_failed));
            }
        } else {
            switch (ret_code) {
                case 100000024:
                    showToast(getResources().getString(R.string.txt_activity_regist_email_not_exist));
                    break;

                case 100000009:
                    showToast(getResources().getString(R.string.txt_activity_regist_email_invalid));
                    break;
                case 100000010:
                    showToast(getResources().getString(R.string.txt_activity_regist_pwd_rule3));
                    break;
                case 100000011:
                    showToast(getResources().getString(R.string.txt_activity_regist_email_register));
                    break;

                case 100000034:
                    showToast(getResources().getString(R.string.txt_activity_regist_email_send_failed));
                    break;

                default:
                    break;
            }
        }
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
