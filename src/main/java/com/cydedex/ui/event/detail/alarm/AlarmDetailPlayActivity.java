/*
 * Shows the recording of a single alarm. loadAlarmData reads the alarm and device from intent
 * extras. If the device is absent, it looks the device up by an id taken from the extra or the
 * alarm's from_id, and finishes when no device can be found. playAlarm then picks the video path
 * and places either an AlarmConverter or an AlarmDetailPlayFragment into fragment_content.
 * Orientation changes toggle the action bar and the window's fullscreen flag.
 */
package com.cydedex.ui.event.detail.alarm;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.session.DeviceManager;
import com.cydedex.ui.event.playback.AlarmConverter;

public class AlarmDetailPlayActivity extends BaseActivity {

    /**
     * Set either directly from the device_item extra or later by the async lookup in
     * loadAlarmData; playAlarm dereferences it, so playAlarm runs only after it is non-null.
     */
    private DeviceItem deviceItem;
    private AlarmItem alarmItem;

    /**
     * Called only once deviceItem and alarmItem are known. The video source device is looked up
     * separately by the alarm's from_id, which may differ from deviceItem.
     */
    private void playAlarm() {
        setTitle(deviceItem.device_name);
        // The alarm carries the device's key into whichever fragment receives it.
        alarmItem.aes_key = deviceItem.aes_key;

        String playPath = alarmItem.video_url;
        // An empty video_url falls back to video_file_url, and the fallback is written back so the
        // fragment built from alarmItem sees the same path.
        if (TextUtils.isEmpty(playPath)) {
            playPath = alarmItem.video_file_url;
            alarmItem.video_url = playPath;
        }

        // When both URLs are null, no fragment is shown and the content area stays empty.
        if (playPath != null) {
            if (playPath.endsWith(".mp4")) {
                showFragment(AlarmConverter.newInstance(alarmItem));
            } else {
                // Aspect codes: 1 is the default, 2 is for a 9:16 device, 3 is for a 4:3 device. A
                // null device still gets a fragment, with code 1 and the null item.
                DeviceManager.getInstance().getDeviceAsync(alarmItem.from_id, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem item) {
                        if (item != null) {
                            int aspect = 1;
                            if(item.is_9vs16_Device()) {
                                aspect = 2;
                            }else if(item.is_4vs3_Device()){
                                aspect = 3;
                            }

                            showFragment(AlarmDetailPlayFragment.newInstance(alarmItem, aspect, item));
                        } else  {
                            showFragment(AlarmDetailPlayFragment.newInstance(alarmItem, 1, item));
                        }
                    }
                });
            }
        }
    }

    /**
     * Lookup order for the device id: the extra_device_id extra, then alarm.from_id if the extra
     * is empty. Any failed lookup, or a null DeviceManager, closes the activity.
     */
    private void loadAlarmData() {
        alarmItem = (AlarmItem) getSerializeFromExtra("extra_alarm_item");
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");

        if (deviceItem == null) {
            String deviceId = getStringFromExtra("extra_device_id");
            if (TextUtils.isEmpty(deviceId) && alarmItem != null) {
                deviceId = alarmItem.from_id;
            }

            DeviceManager manager = DeviceManager.getInstance();
            if (manager != null) {
                manager.getDeviceAsync(deviceId, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem item) {
                        if (item != null) {
                            deviceItem = item;
                            playAlarm();
                        } else {
                            finish();
                        }
                    }
                });
            } else {
                finish();
            }
        } else {
            playAlarm();
        }
    }

    /**
     * commitAllowingStateLoss lets this run from async device callbacks that may arrive after the
     * activity saved its state, where a plain commit would throw.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_content, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commitAllowingStateLoss();
    }

    /**
     * setFlags changes only the bits in the mask. With FLAG_FULLSCREEN as mask, passing
     * FLAG_FORCE_NOT_FULLSCREEN clears fullscreen, and passing FLAG_FULLSCREEN sets it. The true
     * branch shows the action bar and the false branch hides it.
     */
    public void setFullScreen(boolean isFull)
    {
    	if (isFull) {
            getSupportActionBar().show();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // The layout must be set before loadAlarmData, because showFragment replaces the content
        // of R.id.fragment_content.
        setContentView(R.layout.activity_alarm_detail_play);
        setTitle(R.string.title_events_alert_detail);

        loadAlarmData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the bar and goes fullscreen, portrait restores both; any other
        // orientation value leaves the window unchanged.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setFullScreen(false);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setFullScreen(true);
                break;
        }
    }

}
