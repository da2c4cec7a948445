/*
 * Lets the user choose how often and for how long a device's low-power alarm runs. onCreate
 * requests the device's current settings with DeviceApi.getDeviceList, and when they arrive
 * onSettingsLoaded moves the four-button interval row and the three-button duration row to match.
 * Each button press sends its value at once through ScheduleManager, using setDeviceEnabled for
 * the interval and setDeviceMode for the duration, and shows a success or failure toast. The
 * values sent for each position and the values read back when loading have to stay in step.
 */
package com.cydedex.ui.devset;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.schedule.ScheduleManager;
import com.cydedex.session.DeviceManager;
import com.cydedex.api.DeviceApi;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.support.widget.FourButtonsView;
import com.cydedex.support.widget.ThreeButtonsView;

import org.json.JSONException;
import org.json.JSONObject;

public class LowPowerSettingActivity extends BaseActivity {

    private FourButtonsView intervalButtons;
    private ThreeButtonsView durationButtons;
    private String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lowpower_setting);
        setTitle(getResources().getString(R.string.txt_lowpower_title_notification));
        deviceId = getIntent().getStringExtra("extra_device_id");
        DeviceItem deviceItem = DeviceManager.getInstance().getDevice(deviceId);

        // The settings arrive asynchronously; onSettingsLoaded sets the button positions once they
        // come back.
        DeviceApi.getDeviceList(deviceId, (i, jsonObject) -> onSettingsLoaded(i, jsonObject));
        int alarm_duration = deviceItem.alarm_duration;

        intervalButtons = findViewById(R.id.tbv_record_interval);
        durationButtons = findViewById(R.id.tbv_record_time);

        intervalButtons.setOnButtonClickListener(new FourButtonsView.OnButtonClickListener() {
            @Override
            public void onClick(int position) {
                // Position 0, or any other position not listed, sends 0; positions 1, 2 and 3 send
                // 120, 300 and 600, the same values onSettingsLoaded maps back to those buttons.
                int interval = 0;

                switch (position) {
                    case 1:
                        interval = 120;
                        break;

                    case 2:
                        interval = 300;
                        break;

                    case 3:
                        interval = 600;
                        break;
                }

                ScheduleManager.getInstance().setDeviceEnabled(deviceId, interval, new ScheduleManager.ResultCallback() {
                    @Override
                    public void onResult(int resultCode) {
                        // A negative result code counts as failure; zero or above counts as
                        // success.
                        if (resultCode < 0)
                            Toast.makeText(LowPowerSettingActivity.this, getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(LowPowerSettingActivity.this, getResources().getString(R.string.txt_lowpower_tip_success), Toast.LENGTH_SHORT).show();

                    }
                });
            }
        });

        durationButtons.setOnButtonClickListener(new ThreeButtonsView.OnButtonClickListener() {
            @Override
            public void onClick(int position) {
                Log.e("aaa", "选择地址AAA   " + position);
                Log.e("aaa", "" + position);
                // Positions 0, 1 and 2 send durations of 10, 20 and 30, which onSettingsLoaded
                // maps back to the same positions.
                ScheduleManager.getInstance().setDeviceMode(deviceId, (position + 1) * 10, new ScheduleManager.ResultCallback() {
                    @Override
                    public void onResult(int resultCode) {
                        if (resultCode < 0)
                            Toast.makeText(LowPowerSettingActivity.this, getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(LowPowerSettingActivity.this, getResources().getString(R.string.txt_lowpower_tip_success), Toast.LENGTH_SHORT).show();

                    }
                });
            }
        });

    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

    }

    /**
     * A non-success status shows a failure toast and leaves both button rows as they were.
     */
    private void onSettingsLoaded(int statusCode, JSONObject response) {
        if (!ResponseUtils.isSuccess(statusCode)) {
            Toast.makeText(this, getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Only the first entry of "data" is read. A missing key or an empty array throws
            // JSONException, which is caught, shows a failure toast and leaves the buttons unchanged.
            JSONObject data = (JSONObject) response.getJSONArray("data").get(0);
            int alarm_duration = data.getInt("alarm_duration");
            int alarm_interval = data.getInt("alarm_interval");

            // Unknown durations fall back to the first button, so 15 selects position 0 just as 10
            // does.
            if (alarm_duration == 10) {
                durationButtons.setPosition(0);
            } else if (alarm_duration == 20) {
                durationButtons.setPosition(1);
            } else if (alarm_duration == 30) {
                durationButtons.setPosition(2);
            } else
                durationButtons.setPosition(0);

            // Interval 0 and any unrecognized interval both select position 0.
            if (alarm_interval == 0) {
                intervalButtons.setPosition(0);
            } else if (alarm_interval == 120) {
                intervalButtons.setPosition(1);
            } else if (alarm_interval == 300) {
                intervalButtons.setPosition(2);
            } else if (alarm_interval == 600) {
                intervalButtons.setPosition(3);
            } else
                intervalButtons.setPosition(0);

        } catch (JSONException | RuntimeException e) {
            Toast.makeText(this, getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
        }

    }
}
