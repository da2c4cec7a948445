/*
 * Activity whose next button makes sure a session exists and then submits the profile stored in
 * SessionState.userInfo. If LoginManager reports no login, it first logs in with the stored email
 * and password and calls registerAccount only when that succeeds and login info is available.
 * Otherwise it calls registerAccount directly. registerAccount passes names, birthday, gender,
 * country, three location levels, zip code, a fixed true flag and keep_informed to updateProfile.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cydedex.R;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.session.LoginManager;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.AppUtils;

import org.json.JSONObject;

public class F extends BaseActivity implements View.OnClickListener{



    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_f);
        findViewById(R.id.next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.next:
                if(!LoginManager.isLoggedIn()){
                    // Two empty strings fill the remaining parameters, as in the
                    // loginWithEmailVerify calls of VerifyCodeActivity.
                    LoginManager.loginWithEmailVerify(SessionState.userInfo.email, SessionState.userInfo.password, "", "",new LoginManager.LoginResultListener() {
                        @Override
                        public void onLoginResult(int code, JSONObject jsonObject) {
                            // On a failed login nothing is shown and nothing is retried; pressing
                            // next again repeats the attempt.
                            if(ResponseUtils.isSuccess(code) && LoginManager.getLoginInfoLazy() != null){
                                registerAccount();
                            }
                        }
                    });
                }else{
                    registerAccount();
                }
        }
    }

    public void registerAccount(){
        // The toast, the saved account and the move to RoleSelectActivity run only on a success response code.
        LoginManager.updateProfile(SessionState.userInfo.firstname, SessionState.userInfo.lastname, SessionState.userInfo.birthday, SessionState.userInfo.gender, SessionState.userInfo.country, SessionState.userInfo.location_level1, SessionState.userInfo.location_level2, SessionState.userInfo.location_level3, SessionState.userInfo.zip_code, true, SessionState.userInfo.keep_informed, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                if (!ResponseUtils.isSuccess(code)) {
                    return;
                }
                AppUtils.showShortToastRes(R.string.tip_start_account_register_success);
                if (!TextUtils.isEmpty(SessionState.userInfo.email)) {
                    // The email is stored under key_user_account only when non-empty, so an empty
                    // email never replaces a saved account.
                    UserPrefs.putString("key_user_account", SessionState.userInfo.email);
                }
                // This activity is not finished when RoleSelectActivity opens.
                startActivity(new Intent(F.this,RoleSelectActivity.class));
            }
        });
    }
}
