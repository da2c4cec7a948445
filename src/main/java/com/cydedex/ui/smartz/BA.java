/*
 * Activity that asks whether to turn on two-factor sign-in for the email kept in
 * SessionState.userInfo, showing that address highlighted inside a sentence built from two string
 * resources. Next sends a user-info update with enable_2fa set to "1" and moves on to BB, while
 * cancel goes straight to C. Both buttons finish this activity, so it is not left on the back
 * stack.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.session.LoginManager;
import com.cydedex.support.widget.LoadingBtn;

public class BA extends BaseActivity implements View.OnClickListener{


    private TextView tipText;
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ba);
        String pre = getResources().getString(R.string.txt_2_factor_pre)+" ";
        String middle = SessionState.userInfo.email;
        String end = " "+getResources().getString(R.string.txt_2_factor_end);
        LoadingBtn cancel = (LoadingBtn)findViewById(R.id.cancel);
        tipText = (TextView)findViewById(R.id.mTv_tip);
        SpannableString span = new SpannableString(pre+middle+end);
        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_accent)),pre.length(),pre.length()+middle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipText.setText(span);
        cancel.setTextColor(getResources().getColor(R.color.color_accent));
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancel:
                startActivity(new Intent(this,C.class));
                finish();
                break;
            case R.id.next:

                // A fresh UserInfo with only enable_2fa set is what gets passed to updateUserInfo.
                UserInfo userInfo = new UserInfo();
                userInfo.enable_2fa = "1";
                LoginManager.updateUserInfo(userInfo, new LoginManager.ResultListener() {
                    @Override
                    public void onResult(int i) {
                        // The cached login user is given the same enable_2fa value whatever result
                        // i carries, so local state matches without reloading the profile.
                        LoginManager.getLoginInfo().user.enable_2fa = "1";
                    }
                });
                // BB starts right away; it does not wait for the update callback.
                startActivity(new Intent(this,BB.class));
                finish();
                break;
        }
    }
}
