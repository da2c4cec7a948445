/*
 * Shown after registration succeeds. It reads the email from the "Email" extra and offers two
 * actions. Submit opens EmailLoginActivity and closes this screen. Forgot password opens
 * ForgotPwdEnterEmailActivity and keeps this screen on the back stack, so back returns here.
 */
package com.cydedex.ui.login.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.login.EmailLoginActivity;
import com.cydedex.ui.login.forgotpwd.ForgotPwdEnterEmailActivity;

/**
 * Register succeed ,redirect to the login activity
 */
public class RegisteredActivity extends BaseActivity {

    private LoadingBtn submitButton;
    private TextView forgotPwdView;
    private String email;

    private void setupClickListeners() {
        submitButton = (LoadingBtn) findViewById(R.id.register_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegisteredActivity.this, EmailLoginActivity.class));
                finish();
            }
        });
        forgotPwdView = (TextView) findViewById(R.id.login_text_forgetpwd);
        forgotPwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisteredActivity.this, ForgotPwdEnterEmailActivity.class);
                // A missing or empty email leaves out the "currentEmail" extra, so the next screen
                // gets no email.
                if (!TextUtils.isEmpty(email)) {
                    intent.putExtra("currentEmail", email);
                }
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_registered);
        // The key is the case-sensitive "Email", which is different from the lowercase "email" key
        // read by RegisterAuthActivity.
        email = getIntent().getStringExtra("Email");
        Logger.logInfoWithTag("sam", "mEmail:" + email);

        setupClickListeners();
    }
}
