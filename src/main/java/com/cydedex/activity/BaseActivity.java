/*
 * Common base for the app's screens. It tracks each activity's lifecycle stage in mStatus and
 * keeps it registered with ActivityTracker from onCreate to onDestroy. It offers typed readers for
 * intent extras that return a default when the intent or extra is missing. A device id is cached
 * in mDeviceId from the "device_id" extra or from saved state, and written back on save. It also
 * handles a forced logout with a single relogin dialog, and giving up login by stopping the
 * background service and reopening StartActivity.
 */
package com.cydedex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.cydedex.ActivityTracker;
import com.cydedex.R;
import com.cydedex.account.AccountManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ToastUtils;

import java.io.Serializable;

public abstract class BaseActivity extends FragmentActivity {
    public final String TAG = getClass().getSimpleName();

    /**
     * mStatus starts at STATUS_INVALID; isActivityValid is false only in that state and after
     * onDestroy.
     */
    private static final int STATUS_INVALID = 0;
    private static final int STATUS_CREATED = 1;
    private static final int STATUS_FOREGROUND = 2;
    private static final int STATUS_RESUMED = 3;
    private static final int STATUS_DESTROYED = 4;

    public final static String SAVEDINSTANCESTATE_DEVICEITEM = "savedInstanceState_deviceitem";
    public final static String EXTRA_DEVICE_ID = "device_id";

    public String mDeviceId = null;

    private int mStatus = 0;

    Dialog mForceOfflineDlg = null;

    protected boolean getBooleanFromExtra(String name, boolean defVal) {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(name)) {
            defVal = intent.getBooleanExtra(name, defVal);
        }
        return defVal;
    }

    protected int getIntFromExtra(String name, int defVal) {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(name)) {
            defVal = intent.getIntExtra(name, defVal);
        }
        return defVal;
    }

    protected String getIntentExtraId() {
        // A cached id from an earlier read or from saved state wins over the intent.
        if (mDeviceId != null) {
            return mDeviceId;
        } else {
            return getStringFromExtra(EXTRA_DEVICE_ID);
        }
    }

    protected long getLongFromExtra(String name, long defVal) {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(name)) {
            defVal = intent.getLongExtra(name, defVal);
        }
        return defVal;
    }

    /**
     * The cast is unchecked, so a wrong type surfaces as a ClassCastException where the caller
     * assigns the result; a missing extra gives null.
     */
    protected <T extends Serializable> T getSerializeFromExtra(String name) {
        T obj = null;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(name)) {
            obj = (T) intent.getSerializableExtra(name);
        }
        return obj;
    }

    public int getStatus() {
        return mStatus;
    }

    protected String getStringFromExtra(String name) {
        String ret = null;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(name)) {
            // Only EXTRA_DEVICE_ID read through this method is also cached in mDeviceId.
            ret = intent.getStringExtra(name);
            if (EXTRA_DEVICE_ID.equals(name)) {
                mDeviceId = ret;
            }
        }
        return ret;
    }

    public boolean isActivityValid() {
        if (mStatus == STATUS_INVALID || mStatus == STATUS_DESTROYED) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.register(this);

        ToastUtils.cancelToasts();

        mStatus = STATUS_CREATED;

        // Restores the id written by onSaveInstanceState only when nothing has set mDeviceId yet.
        if (mDeviceId == null && savedInstanceState != null) {
            mDeviceId = savedInstanceState.getString(EXTRA_DEVICE_ID);
        }
    }

    @Override
    protected void onDestroy() {
        mStatus = STATUS_DESTROYED;

        ToastUtils.cancelToasts();
        super.onDestroy();

        ActivityTracker.unregister(this);
    }

    protected void onGiveupLogin() {
        Intent intentService = new Intent("com.cydedex.service.CYDEDEX_SERVICE.ACTION");
        // Android 5 and later reject implicit service intents, so the package is set to keep the
        // stop within this app.
        intentService.setPackage(getPackageName());
        stopService(intentService);

        Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void onLoginOffline() {
        // Only one force-offline dialog at a time: a showing dialog blocks a new one, and login
        // state is cleared only when a new dialog is shown.
        if (mForceOfflineDlg == null || mForceOfflineDlg.isShowing() == false) {
            AccountManager.clearLoginState(this);
            mForceOfflineDlg = DialogUtils.showConfirm(this, R.string.common_force_offline, R.string.common_relogin,
                R.string.common_give_up, new ForceOfflineListener(this));
        }
    }

    @Override
    protected void onPause() {
        // Status is set before the super call on the way down (pause, stop, destroy) and after it
        // on the way up.
        mStatus = STATUS_FOREGROUND;
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mStatus = STATUS_FOREGROUND;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mStatus = STATUS_RESUMED;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_DEVICE_ID, mDeviceId);
    }

    @Override
    protected void onStart() {
        super.onStart();

        mStatus = STATUS_FOREGROUND;
    }

    @Override
    protected void onStop() {
        mStatus = STATUS_CREATED;
        super.onStop();
    }

    /**
     * Lets a subclass reach FragmentActivity's save without this class writing the device id.
     */
    protected void superOnSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void tryReloginWeb() {
        // The relogin result is handled by ReloginCallback.
        AccountManager.reloginWeb(new ReloginCallback(this));
    }
}
