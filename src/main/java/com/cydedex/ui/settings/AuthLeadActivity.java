/*
 * Collects a replacement security e-mail, checks it locally, and passes it to AuthSettingActivity
 * under the extra key "newEmail", finishing itself so Back does not return here. The toolbar's
 * navigation arrow does not leave right away; it opens a confirmation dialog first.
 */
package com.cydedex.ui.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.InputEditTextView;

/**
 * Asks the user for a new security e-mail and passes it on to {@link AuthSettingActivity}.
 */
public class AuthLeadActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The bt_resend view is the confirm button on this screen, and its click is the only one
     * onClick acts on.
     */
    private TextView        resendText;
    private InputEditTextView emailEditText;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_auth_lead);
        setTitle(getResources().getString(R.string.txt_2_factor_security_email));
        resendText = (TextView) findViewById(R.id.bt_resend);
        resendText.setOnClickListener(this);
        emailEditText = (InputEditTextView) findViewById(R.id.mEtEmail);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.common_toolbar);
        mToolbar.setNavigationOnClickListener(v -> showLeaveDialog(v));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.bt_resend) {
            return;
        }
        // Trimmed first, so surrounding spaces never reach the checks or the next screen.
        String newEmail = emailEditText.getContent().trim();
        if (TextUtils.isEmpty(newEmail)) {
            Toast.makeText(this, "Email is empty.", Toast.LENGTH_SHORT).show();
            return;
        }
        // This is only a loose shape check: the address needs an '@' and at least 3 characters, so
        // "a@b" passes and "@b" fails.
        if (!newEmail.contains("@") || newEmail.length() < 3) {
            Toast.makeText(this, "Email is invalid.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Rejects an address identical to the logged-in user's current security e-mail; the
        // comparison is exact, including letter case.
        if (newEmail.contentEquals(LoginManager.getLoginInfoLazy().user.security_email)) {
            Toast.makeText(this, "Email has been taken", Toast.LENGTH_SHORT).show();
            return;
        }


        Log.e("aaa", "新邮件   " + newEmail);

        Intent intent = new Intent(this, AuthSettingActivity.class);
        intent.putExtra("newEmail", newEmail);
        startActivity(intent);
        finish();
    }

    private void showLeaveDialog(View view) {
        DialogHelper.createMessageDialogWithButtons(this, getResources().getString(R.string.txt_2_factor_dialog),
                R.string.cancel, R.string.diag_txt_leave, (dialog, which) -> {
                    // Only BUTTON_POSITIVE ends the activity; any other button leaves the user on
                    // this screen.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            finish();
                            break;
                    }
                });

    }
}
