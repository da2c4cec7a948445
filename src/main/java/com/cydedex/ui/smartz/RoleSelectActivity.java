/*
 * First setup screen, where a logged-in user picks one of four roles. On creation it checks for an
 * existing session or starts an email login with credentials held in SessionState; the login reply
 * sets a shared loggedIn flag that every role button checks first. A role tap sends the role to
 * the server without waiting and opens the next step: intro for tenants, residence type for
 * homeowners, and finish setup for landlords and property managers. This activity is not finished,
 * so later screens can return to it.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.JsonUtil;

import org.json.JSONObject;

/**
 *
 * user select role activity
 *
 */
public class RoleSelectActivity extends BaseActivity {
    /**
     * Written by the asynchronous login callback as well as directly; taps made before a
     * successful login completes only show the log-in-now toast.
     */
    boolean loggedIn = false;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_g);
        autoLogin();
        findViewById(R.id.block_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loggedIn) {
                    // The role sent is the localized label text with an empty secondary role, the
                    // reverse of the pairing used on the residence-type screen.
                    setUserRole(getResources().getString(R.string.txt_activityg_tenant), "");
                    Intent intent = new Intent(RoleSelectActivity.this, IntroActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(RoleSelectActivity.this, getResources().getString(R.string.txt_activityg_login_now), Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.block_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loggedIn) {
                    setUserRole(getResources().getString(R.string.txt_activityg_homeowner), "");
                    Intent intent = new Intent(RoleSelectActivity.this, ResidenceTypeActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(RoleSelectActivity.this, getResources().getString(R.string.txt_activityg_login_now), Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.block_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loggedIn) {
                    // Landlord and property manager lead to the same finish-setup screen; only the
                    // role label sent differs.
                    setUserRole(getResources().getString(R.string.txt_activityg_landlord), "");
                    Intent intent = new Intent(RoleSelectActivity.this, FinishSetupActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(RoleSelectActivity.this, getResources().getString(R.string.txt_activityg_login_now), Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.block_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loggedIn) {
                    setUserRole(getResources().getString(R.string.txt_activityg_propertymanager), "");
                    Intent intent = new Intent(RoleSelectActivity.this, FinishSetupActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(RoleSelectActivity.this, getResources().getString(R.string.txt_activityg_login_now), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Either marks the session as logged in at once, or starts a login whose result arrives later
     * through the listener.
     */
    protected void autoLogin() {
        if (LoginManager.isLoggedIn()) {
            loggedIn = true;
        } else {
            // API hosts are reset from the bundled raw JSON before the login request, so the
            // request goes to those default hosts.
            ApiUrls.updateHosts(JsonUtil.readRawJsonObject(RoleSelectActivity.this, R.raw.default_host));
            // Requires SessionState.userInfo to be initialised and filled with email and password
            // before this screen opens.
            LoginManager.loginWithEmail(SessionState.userInfo.email, SessionState.userInfo.password, new LoginManager.LoginResultListener() {
                @Override
                public void onLoginResult(int code, JSONObject data) {
                    if (ResponseUtils.isSuccess(code)) {
                        // Even with a success code, loggedIn is set only when login info is
                        // available; the stored profile is emptied and the account email is saved.
                        if (LoginManager.getLoginInfoLazy() != null) {
                            UserPrefs.putString("key_user_profile", "");
                            UserPrefs.putString("key_user_account", SessionState.userInfo.email);
                            loggedIn = true;
                        }
                    } else if (ResponseUtils.isCode1003(code)) {
                        showToast(ResponseUtils.getErrorMessage(code));
                    }
                }
            });
        }
    }

    /**
     * Same fire-and-forget call as in the residence-type screen: the reply is logged and not acted
     * on.
     */
    public void setUserRole(String role, String other_role) {
        LoginManager.setUserRole(role, other_role, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject jResp) {
                Log.e("aaa", "设置角色A   " + jResp.toString());
            }
        });
    }
}
