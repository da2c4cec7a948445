/*
 * Lets the user set or change the email used for two-factor checks, with the email field prefilled
 * from the "newEmail" intent extra. Tapping resend checks the address, asks LoginManager to mail a
 * code, stores the returned ticket and starts a 60-second countdown. Submit verifies the typed
 * code against that ticket. On success it records the email on the cached login user, turns on
 * two-factor through updateEnable2fa when no security email existed before, and finishes with the
 * email in the "data" extra. Leaving while no security email is set asks for confirmation first.
 */
package com.cydedex.ui.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

public class AuthSettingActivity extends BaseActivity implements View.OnClickListener {
    private LoadingBtn       submitButton;
    private TextView         resendButton;
    private CountDownTimer   countDownTimer;
    private TextView         tipView;
    private TextView         minView;
    private TextView         errorView;
    private InputEditTextView emailInput,codeInput;
    /**
     * Security email of the logged-in user, read at start; an empty value means two-factor email
     * is being set for the first time.
     */
    private String           securityEmail = "";

    /**
     * Ticket returned by the resend request and the address it was sent to; both stay empty until
     * a send succeeds with a non-empty ticket, so a submit before that passes an empty ticket.
     */
    String verifyToken = "";
    String verifyEmail = "";
    /**
     * Text placed before and after the address in the tip, loaded from resources in
     * initViewsAndEvents.
     */
    String prefixText  = "";
    String suffixText  = "";
    /**
     * Set when securityEmail is empty at start; a successful verify then also sends enable_2fa =
     * 1.
     */
    boolean isFirstSetup = false;

    /**
     * With no security email saved, the back arrow opens a cancel/leave dialog and only its
     * positive button finishes; otherwise it finishes at once.
     */
    private void confirmExit(View view) {
        if (TextUtils.isEmpty(securityEmail)) {
            DialogHelper.createMessageDialogWithButtons(
                    this,
                    getResources().getString(R.string.txt_2_factor_dialog),
                    R.string.cancel,
                    R.string.diag_txt_leave,
                    (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            finish();
                        }
                    });
        } else {
            finish();
        }
    }

    /*
    *1)主要是在首次开启邮箱二次验证的时候要用到，
     */
    private void applyEnable2fa(UserInfo userInfo,int result){
        //更新是否启用个人信息
        if(ResponseUtils.isSuccess(result)){
               Log.e("aaa","用户设置   "+userInfo.enable_2fa);
            // The tip stays visible only while enable_2fa is "0", and the value is copied onto the
            // cached login user so later reads of that user see it.
            tipView.setVisibility(userInfo.enable_2fa.contentEquals("0") ? View.VISIBLE : View.GONE);
            //记录当前的用户的信息
            LoginManager.getLoginInfo().user.enable_2fa=userInfo.enable_2fa;
        }

    }

    /**
     * Passes the given UserInfo to LoginManager.updateUserInfo, whose callback hands the result
     * code to applyEnable2fa.
     */
    public void updateEnable2fa(final UserInfo userInfo){
        LoginManager.updateUserInfo(userInfo,result -> applyEnable2fa(userInfo,result));
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer exists only after a resend tap, so it may be null here; cancelling it keeps
        // onTick and onFinish from touching views after destroy.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_auth_setting);
        setTitle(getResources().getString(R.string.txt_2_factor_security_email));

        //初始化控件
        resendButton = findViewById(R.id.bt_resend);
        resendButton.setOnClickListener(this);
        errorView = findViewById(R.id.mTvError);
        emailInput=findViewById(R.id.mEtEmail);
        codeInput=findViewById(R.id.mEtCode);
        codeInput.setTypeface(Typeface.SANS_SERIF);
        // codeWatcher is a field initializer, so it is already built when this line runs.
        codeInput.addTextChangedListener(codeWatcher);
        tipView=findViewById(R.id.mTvTip);
        minView = findViewById(R.id.mTv_min);
        prefixText  = getString(R.string.txt_2_factor_epre);
        suffixText  = getString(R.string.txt_2_factor_eend);
        submitButton=findViewById(R.id.verify_submit);
        submitButton.setOnClickListener(this);
        // Submit starts disabled; it is enabled by typing a non-empty code or by the countdown
        // finishing.
        submitButton.setEnabled(false);

        // Missing login info or user throws here; the exception is dropped and securityEmail stays
        // empty, which then counts as first setup.
        try {
            //获取登录用户的对象
            UserInfo userInfo = LoginManager.getLoginInfoLazy().user;
            securityEmail = userInfo.security_email;
        } catch (Exception e) {
        }

        if(!TextUtils.isEmpty(securityEmail)){ //当用户修改邮箱的时候（不是第一次设置 二次验证）相当于用户更换邮箱
            submitButton.setText(getResources().getString(R.string.txt_update_flag_default));
        }else{
            Log.e("aaa","第一次设置 =======  ");
            isFirstSetup=true;
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.common_toolbar);
        // Navigation taps go through confirmExit instead of finishing directly.
        toolbar.setNavigationOnClickListener(view -> confirmExit(view));
       String newEmail=getIntent().getStringExtra("newEmail");
        Log.e("aaa","新设置的邮箱    "+newEmail);
       emailInput.setText(newEmail);
    }

    private TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            //验证码中输入的内容
            String code=codeInput.getEditText().getText().toString().trim();
            // This only ever enables submit: clearing the field afterwards leaves it enabled, and
            // the empty check in onClick then shows a toast.
            if(!TextUtils.isEmpty(code)){
                submitButton.setEnabled(true);
            }
        }
    };



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //重新发送验证码
            case R.id.bt_resend:
                String email = emailInput.getText().toString();
                if (TextUtils.isEmpty(email)) {
                    Toast.makeText(this, "Email is empty.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A loose check: any address of three or more characters that contains @ passes,
                // e.g. a@b.
                if (!email.contains("@") || email.length() < 3) {
                    Toast.makeText(this, "Email is invalid.", Toast.LENGTH_SHORT).show();
                    return;
                }

                tipView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                // The callback fills verifyToken and verifyEmail only when the result is success
                // and the ticket is non-empty, but it rebuilds and shows the tip text in every
                // case.
                LoginManager.requestSecurityEmailVerify(email, new LoginManager.PhoneVerifyIdListener() {
                    @Override
                    public void onPhoneVerifyId(int error, String ticket) {
                        Log.e("aaa","发送验证码  "+error);
                        if(ResponseUtils.isSuccess(error)){
                            if(!TextUtils.isEmpty(ticket)){
                                verifyToken=ticket;
                                verifyEmail=email;
                            }
                        }
                        SpannableString tipText = new SpannableString(prefixText + email + suffixText);
                        // Colors only the address inside the tip: with a 10-character prefix and a
                        // 9-character email, the span runs from index 10 to 19, exclusive at both
                        // ends.
                        tipText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_accent)), prefixText.length(), prefixText.length() + email.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tipView.setText(tipText);
                        tipView.setVisibility(View.VISIBLE);
                        minView.setVisibility(View.VISIBLE);
                    }
                });

                // Resend stays disabled for 60 seconds, and each one-second tick shows the whole
                // seconds left, e.g. 45300 ms remaining gives "45s".
                resendButton.setEnabled(false);
                countDownTimer = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        resendButton.setText(getString(R.string.txt_edit_verification_resend) + " " + (millisUntilFinished / 1000) + "s");
                        resendButton.setTextColor(getResources().getColor(R.color.gray));
                    }

                    @Override
                    public void onFinish() {
                        resendButton.setTextColor(getResources().getColor(R.color.color_accent));
                        resendButton.setText(R.string.txt_edit_verification_resend);
                        resendButton.setEnabled(true);
                        // Finishing the countdown also enables submit, even if no code was typed.
                        submitButton.setEnabled(true);
                    }
                };
                countDownTimer.start();

                break;
            case R.id.verify_submit:
                String code = codeInput.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(this, "verify code is empty", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Verification uses the ticket from the last successful send, not the address now
                // in the email field.
                LoginManager.verifyPhoneCode(verifyToken,code, new LoginManager.ResultListener() {
                    @Override
                    public void onResult(int error) {
                        if(ResponseUtils.isSuccess(error)){
                            Logger.logErrorTagged("aaa", "verifyEmail---ok");
                            if(isFirstSetup){ //首次设置的时候
                                UserInfo userInfo = new UserInfo();
                                userInfo.enable_2fa = "1";
                                updateEnable2fa(userInfo);
                            }
                            // The verified address is written straight into the cached login user,
                            // and the caller receives it as the "data" extra with RESULT_OK.
                            LoginManager.getLoginInfoLazy().user.security_email = verifyEmail;

                            AppUtils.showCenteredToast(getResources()
                                    .getString(R.string.tip_success));
                            Intent intent = new Intent();
                            intent.putExtra("data", verifyEmail);
                            setResult(RESULT_OK, intent);
                            finish();
                        }else{
                            AppUtils.showCenteredToast(getResources().getString(R.string.txt_email_vertify_error_tip));
                            Logger.logErrorTagged("aaa", "verifyEmail---fail");
                            // On failure the send tip is swapped for the error view, and the
                            // activity stays open for another try.
                            tipView.setVisibility(View.GONE);
                            errorView.setVisibility(View.VISIBLE);
                        }

                    }
                });
                break;
            default:
                break;
        }
    }
}
