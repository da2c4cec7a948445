package com.cydedex.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.devset.DevSetSteps;
import com.cydedex.session.LoginManager;
import com.cydedex.smartlock.FingerPrintMgrActivity;
import com.cydedex.smartlock.SmartLockAlertActivity;
import com.cydedex.smartlock.SmartLockEntryActivity;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.media.CameraPlayActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/**
 * The home tab's lock row opens the smart lock; sliding the circle down unlocks it (the
 * lock keeps its state, and the home row reads it), its settings take a new fingerprint that the
 * cloud keeps by name, and the lock's last event and alerts name that finger.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartLockTest {
    private static final int LOCK_TYPE = 29;
    private static final String LOCK = "LOCK00000001";
    private static final String LOCK_NAME = "Front door";
    private static final String CAMERA = "CAM0000000002";

    @Test
    public void lockRowUnlocksAndTakesAFingerprint() throws Exception {
        SmartLockEntryActivity lock = openLock();
        // the lock answered: locked
        assertTrue(AppHost.visibleTexts(lock).toString(),
                AppHost.visibleTexts(lock).contains(lock.getString(R.string.txt_smartlock_title_type1)));

        slideDown(lock.findViewById(R.id.mCricle_top));
        AppHost.run(3000);
        assertTrue(AppHost.visibleTexts(lock).toString(),
                AppHost.visibleTexts(lock).contains(lock.getString(R.string.txt_smartlock_title_type3)));
        // the lock's state is asked again every 5 s: it stays unlocked
        AppHost.run(6000);
        assertTrue(AppHost.visibleTexts(lock).contains(lock.getString(R.string.txt_smartlock_title_type3)));
        assertFalse(AppHost.visibleTexts(lock).contains(lock.getString(R.string.txt_smartlock_title_type1)));

        // settings → fingerprints → add: the lock takes a finger, the user names it
        AccountSteps.pressAction(lock, 5);
        Activity settings = AppHost.run(2000);
        AccountSteps.click(settings, R.id.item_smartlock_fingerprintmana);
        FingerPrintMgrActivity fingers = AppHost.runUntil(FingerPrintMgrActivity.class, 5000);
        AppHost.run(1000);
        AccountSteps.click(fingers, R.id.btn_add_new_fingerprint);
        Activity add = AppHost.run(2000);
        AccountSteps.click(add, R.id.btn_add_new_fingerprint_start);
        AppHost.run(6000);
        ((EditText) AccountSteps.find(add, R.id.et_fingerprint_name)).setText("Thumb");
        AccountSteps.click(add, R.id.btn_add_new_fingerprint_finish);
        AppHost.run(2000);
        // the adding pages stay on a page back (BaseFragment2.finish goes back one page): the user
        // goes back to the list
        for (int i = 0; i < 3 && AppHost.current() != fingers; i++) {
            AppHost.current().onBackPressed();
            AppHost.run(1000);
        }

        assertTrue(AppHost.visibleTexts(fingers).toString(), AppHost.visibleTexts(fingers).contains("Thumb"));
        JSONArray kept = LiveSteps.post("/device/hub_device_query", "token", LoginManager.getToken(),
                "hub_id", LiveSteps.CAMERA, "physical_id", LOCK).getJSONArray("data");
        assertEquals(1, kept.length());
        JSONObject finger = kept.getJSONObject(0);
        assertEquals("1", finger.getString("finger_id"));
        assertEquals("Thumb", finger.getString("finger_name"));

        // the lock opens by that finger: its hub reports it, and the lock's page and alerts name it
        LiveSteps.post("/message/add", "physical_id", LiveSteps.CAMERA, "passive_id", LOCK, "type", "38", "finger_id", "1");
        for (int i = 0; i < 3 && AppHost.current() != lock; i++) {
            AppHost.current().onBackPressed();
            AppHost.run(1000);
        }
        AppHost.run(5000);
        assertEquals(lock.getString(R.string.txt_smartlock_last_unlock),
                ((TextView) lock.findViewById(R.id.mTv_laststatus)).getText().toString());
        assertTrue(((TextView) lock.findViewById(R.id.mTv_lastTime)).getText().toString().endsWith(" by Thumb"));
        AccountSteps.click(lock, R.id.mTv_alert);
        SmartLockAlertActivity alerts = AppHost.runUntil(SmartLockAlertActivity.class, 5000);
        AppHost.run(2000);
        boolean named = false;
        for (String text : AppHost.visibleTexts(alerts)) {
            named |= text.endsWith(" by Thumb");
        }
        assertTrue(AppHost.visibleTexts(alerts).toString(), named);

        // the user deletes that finger: the lock tells its cloud, and the list and the cloud hold none
        alerts.onBackPressed();
        AppHost.run(1000);
        AccountSteps.pressAction(lock, 5);
        AccountSteps.click(AppHost.run(2000), R.id.item_smartlock_fingerprintmana);
        fingers = AppHost.runUntil(FingerPrintMgrActivity.class, 5000);
        AppHost.run(1000);
        AccountSteps.pressItem((ListView) AccountSteps.find(fingers, R.id.lv_fingerprints), 0);
        AccountSteps.click(AppHost.run(2000), R.id.btn_delete_fingerprint);
        AppHost.run(3000);
        assertTrue(AppHost.current() == fingers);
        assertFalse(AppHost.visibleTexts(fingers).toString(), AppHost.visibleTexts(fingers).contains("Thumb"));
        assertEquals(0, LiveSteps.post("/device/hub_device_query", "token", LoginManager.getToken(),
                "hub_id", LiveSteps.CAMERA, "physical_id", LOCK).getJSONArray("data").length());

        // the lock told its cloud that it is open: its home row reads unlocked
        MainActivity main = DevSetSteps.backToMain();
        assertEquals(main.getString(R.string.txt_smartlock_device_list_status_unlocked),
                ((TextView) SmartSteps.homeRow(main, LOCK_NAME).findViewById(R.id.tv_status)).getText().toString());
    }

    @Test
    public void autoLockIsKeptByTheCloud() throws Exception {
        SmartLockEntryActivity lock = openLock();
        AccountSteps.pressAction(lock, 5);
        Activity settings = AppHost.run(2000);
        AccountSteps.click(settings, R.id.item_smartlock_autolock);
        Activity autoLock = AppHost.run(2000);
        AccountSteps.tap(AccountSteps.find(autoLock, R.id.item_auto_lock).findViewById(R.id.toggle_btn));
        AppHost.run(2000);
        assertEquals(1, cloudLock().optInt("auto_lock"));
        assertTrue(AppHost.visibleTexts(autoLock).contains("20 seconds"));

        // lock after one minute
        AccountSteps.click(autoLock, R.id.item_auto_lockafter);
        Activity after = AppHost.run(2000);
        ListView options = (ListView) AccountSteps.find(after, R.id.lv_lock);
        AccountSteps.pressItem(options, 3);
        AccountSteps.click(after, R.id.text_save);
        AppHost.run(2000);
        assertEquals(60, cloudLock().optInt("lock_duration"));
        assertTrue(AppHost.current() == autoLock);
        assertTrue(AppHost.visibleTexts(autoLock).toString(), AppHost.visibleTexts(autoLock).contains("60 seconds"));
    }

    /**
     * An account with a hub that has a lock, and a camera; the home tab's lock row opens the
     * lock's page once it has asked the lock its state.
     */
    private static SmartLockEntryActivity openLock() throws Exception {
        String token = SmartSteps.hubWith("[{\"physical_id\":\"" + LOCK + "\",\"device_type\":" + LOCK_TYPE
                + ",\"device_name\":\"" + LOCK_NAME + "\",\"locked\":1}]");
        // and a camera: its live view links the app to the devices' server (no other part of this
        // version connects it), which the lock's commands go through
        CloudServer.deviceOnline(CloudServer.userId(LiveSteps.EMAIL), CAMERA, 0, "");
        LiveSteps.post("/device/device_add", "token", token, "physical_id", CAMERA);
        MainActivity main = LiveSteps.login();
        AccountSteps.press(SmartSteps.homeRow(main, CAMERA).findViewById(R.id.ll_play_live));
        LiveSteps.runUntilPlaying(AppHost.runUntil(CameraPlayActivity.class, 10000), 10000);
        main = DevSetSteps.backToMain();
        View row = SmartSteps.homeRow(main, LOCK_NAME);
        assertTrue(AppHost.visibleTexts(main).contains(main.getString(R.string.txt_smartlock_device_list_status_locked)));

        AccountSteps.press(row.findViewById(R.id.ll));
        SmartLockEntryActivity lock = AppHost.runUntil(SmartLockEntryActivity.class, 5000);
        AppHost.run(6000);
        return lock;
    }

    /** The lock as the cloud keeps it among its hub's accessories. */
    private static JSONObject cloudLock() throws Exception {
        JSONArray devices = DevSetSteps.cloudDevices();
        for (int i = 0; i < devices.length(); i++) {
            JSONArray accessories = devices.getJSONObject(i).optJSONArray("passive_device");
            for (int j = 0; accessories != null && j < accessories.length(); j++) {
                if (LOCK.equals(accessories.getJSONObject(j).getString("physical_id"))) {
                    return accessories.getJSONObject(j);
                }
            }
        }
        throw new AssertionError("the cloud has no lock");
    }

    /** A finger puts the circle down, drags it past the bottom and lifts it there. */
    private static void slideDown(View circle) throws Exception {
        long now = SystemClock.uptimeMillis();
        float x = circle.getWidth() / 2f;
        float y = circle.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent move = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, y + 5000, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y + 5000, 0);
        AccountSteps.shown(circle).dispatchTouchEvent(down);
        AppHost.run(100);
        circle.dispatchTouchEvent(move);
        AppHost.run(100);
        circle.dispatchTouchEvent(up);
        down.recycle();
        move.recycle();
        up.recycle();
    }
}
