/*
 * Activity that, when created, contacts the server using the details held in SessionState.userInfo
 * and then waits for the user to continue to BA. When userInfo.type is 0 it calls activateAccount
 * with the stored verify_id and verify_code; for any other type it logs in with the stored email
 * and password. Both callbacks only log the response. The next button starts BA and finishes this
 * activity, so back does not return here.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.cydedex.R;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.session.LoginManager;

import org.json.JSONObject;

public class B extends BaseActivity {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_b);

        // VerifyCodeActivity sets type to 0 when its login poll succeeds and to 1 after a
        // successful code activation and login, before starting this screen.
        if(SessionState.userInfo.type == 0){
            LoginManager.activateAccount(SessionState.userInfo.verify_id, SessionState.userInfo.verify_code, new RequestManager.HttpResultListener() {
                @Override
                public void onHttpResult(int code, JSONObject response) {
                    Log.e("aaa","激活账号   "+response.toString());
                }
            });
        }else {
            Log.e("aaa","登陆账号   ");
            LoginManager.loginWithEmail(SessionState.userInfo.email, SessionState.userInfo.password, new LoginManager.LoginResultListener() {
                @Override
                public void onLoginResult(final int code, JSONObject response) {
                    Log.e("aaa","登陆账号A   "+response.toString());
                    if (ResponseUtils.isSuccess(code)) {
                        Log.e("aaa","登陆账号   "+response.toString());
                        if (LoginManager.getLoginInfoLazy() != null) {
                            Log.e("aaa","===============  reqLogin");
                        }
                    }
                }
            });
        }
        // Navigation does not wait for either server callback; the user can move on while the
        // request is still pending.
        findViewById(R.id.next).setOnClickListener(v-> {
                navigateToNext(v);
        });
    }

    private void navigateToNext(View v) {
        startActivity(new Intent(this, BA.class));
        finish();
    }
}
