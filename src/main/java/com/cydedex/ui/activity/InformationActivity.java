/*
 * Acts as an entry point that wakes the screen and shows over the lock screen, then decides where
 * to go. It cancels the notification whose id is in the intent, keeps any alarm details, and
 * routes to the main screen or the start screen depending on login state. The same handling runs
 * on creation and on every new intent. Whichever screen opens receives the saved alarm details,
 * and this activity finishes.
 */
package com.cydedex.ui.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.cydedex.R;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.StartActivity;

import org.json.JSONObject;

/**
 * 作为启动ActivityTask的入口Activity
 *
 */
public class InformationActivity extends BaseActivity implements LoginManager.LoginResultListener {
    private PushAlarmInfo alarmInfo;

    private void handleIntent(Intent intent) {
        Logger.logInfoWithTag("tester", " ---checkIntentExtra---");
        if (intent != null && intent.hasExtra("alarm_id")) {
            int alertId = intent.getIntExtra("alarm_id", 0);
            Logger.logInfoWithTag("tester", " ---checkIntentExtra---id:" + alertId);
            // An id of 0, also the default when the extra holds no int, is treated as no
            // notification to cancel.
            if (alertId != 0) {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(alertId);
            }
        }

        // alarmInfo is only replaced when the extra is present, so details from an earlier intent
        // carry over to a later one that lacks them.
        if (intent != null && intent.hasExtra("alarm_info")) {
            alarmInfo = (PushAlarmInfo) intent.getSerializableExtra("alarm_info");
            Logger.logInfoWithTag("tester", " checkIntentExtra--info:" + alarmInfo.toString());
        }

        // A valid token goes straight to the main screen, and without a network the start screen
        // is shown. autoLogin is handed this activity, which implements LoginResultListener; when
        // it returns true, the choice is left to onLoginResult.
        if (LoginManager.isTokenValid()) {
            openMainActivity();
        } else if (!SystemUtils.isNetworkAvailable(this)) {
            openStartActivity();
        } else if (!LoginManager.autoLogin(this)) {
            openStartActivity();
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        if (null != alarmInfo) {
            intent.putExtra("alarm_info", alarmInfo);
        }
        // Unlike openStartActivity, this also sets FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void openStartActivity() {
        Intent intent = new Intent(this, StartActivity.class);
        if (null != alarmInfo) {
            intent.putExtra("alarm_info", alarmInfo);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_splash);
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The wake and lock-screen flags added at startup are removed again when the activity goes
        // away.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onLoginResult(int resultCode, JSONObject object) {
        // A successful auto-login opens the main screen; any other result code falls back to the
        // start screen.
        if (ResponseUtils.isSuccess(resultCode)) {
            openMainActivity();
        } else {
            openStartActivity();
        }
    }
}
