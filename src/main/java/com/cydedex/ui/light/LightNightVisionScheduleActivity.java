/*
 * Shows a light's two night-vision schedule times for the device named by the intent id. The times
 * are drawn first from the cached device and again after a server fetch merges fresh data into it,
 * and both are also kept as seconds past midnight. Tapping the schedule item opens
 * LightNightVisionScheduleSetActivity with those seconds. A RESULT_OK reply updates the labels and
 * seconds but not the device object.
 */
package com.cydedex.ui.light;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.ScheduleUtils;

import org.json.JSONObject;

public class LightNightVisionScheduleActivity extends BaseActivity2 implements View.OnClickListener {

    protected DeviceItem device;
    private View sunriseItem;
    private TextView sunriseTimeText;
    private TextView sunsetTimeText;
    private Dialog loadingDialog = null;
    private String sunrise;
    private String sunset;

    private int sunsetSeconds;           //transfor scheduleTime   hh:mm   as int
    /**
     * Both refreshTimeViews and onActivityResult fill this from the sunset or off time, and fill
     * sunsetSeconds from the sunrise or on time.
     */
    private int sunriseSeconds;

    /**
     * Shows a spinner that one back press dismisses, then refetches the device; a dismissed
     * spinner does not cancel the fetch, whose result is still applied.
     */
    private void showLoadingAndFetch() {
        loadingDialog = DialogHelper.createDefaultLoadingDialog(this);
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        DeviceApi.getDeviceList(device.physical_id, new ScheduleResultCallback());
    }

    /**
     * Closes the spinner if it is still showing, merges the first element of data into the device,
     * and redraws the times. The redraw sits in finally, so it runs even when parsing throws; a
     * failed request only shows a toast.
     */
    class ScheduleResultCallback implements RequestManager.HttpResultListener {
        @Override
        public void onHttpResult(int result, JSONObject jsonResult) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            if (ResponseUtils.isSuccess(result)) {
                try {
                    JSONObject data = jsonResult.getJSONArray("data").getJSONObject(0);
                    device.fromJsonObj(data);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    refreshTimeViews();

                }
            } else {
                showToast(ResponseUtils.getErrorMessage(result));
            }
        }

    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_light_night_vision_schedule);
        setTitle(R.string.light_night_vision_schedule);
        final DeviceManager manager = DeviceManager.getInstance();
        if (manager != null){
            manager.getDeviceAsync(getIntentExtraId(), new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem d) {
                    if (d != null) {
                        device = d;
                        initView();
                        // The cached times are drawn before the fetch so the screen has values
                        // while the request runs.
                        refreshTimeViews();
                        showLoadingAndFetch();
                    } else {
                        finish();
                    }
                }
            });
        }

    }

    /**
     * Parses each "hh:mm" string into seconds: "07:30" gives 7*3600 + 30*60 = 27000, and null or
     * empty gives 0. A string without a colon or with non-numeric parts throws. Sunset feeds
     * sunriseSeconds, used as on-seconds, and sunrise feeds sunsetSeconds, used as off-seconds.
     */
    protected void refreshTimeViews() {
        sunrise = device.sunrise;
        sunset = device.sunset;
        if (sunset != null && !sunset.equals("")) {
            String[] offTimeParts = sunset.split(":");
            sunriseSeconds = Integer.valueOf(offTimeParts[0]) * 3600 + Integer.valueOf(offTimeParts[1]) * 60;
        } else {
            sunriseSeconds = 0;
        }
        if (sunrise != null && !sunrise.equals("")) {
            String[] onTimeParts = sunrise.split(":");
            sunsetSeconds = Integer.valueOf(onTimeParts[0]) * 3600 + Integer.valueOf(onTimeParts[1]) * 60;
        } else {
            sunsetSeconds = 0;
        }

        ScheduleData scheduleData = new ScheduleData();
        scheduleData.setOffSeconds(sunsetSeconds);
        scheduleData.setOnSeconds(sunriseSeconds);

        sunsetTimeText.setText(scheduleData.timeToString(true, false));
        sunriseTimeText.setText(scheduleData.timeToString(false, false));
    }

    protected void initView() {
        sunriseItem = findViewById(R.id.sunrise_schedule_item);
        sunriseTimeText = (TextView) findViewById(R.id.sunrise_time);
        sunsetTimeText = (TextView) findViewById(R.id.sunset_time);

        sunriseItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sunrise_schedule_item) {
            Intent scheduleIntent = new Intent(this, LightNightVisionScheduleSetActivity.class);
            // The device goes as a Serializable extra with both seconds values; request code 2 is
            // not checked when the result comes back.
            scheduleIntent.putExtra("extra_device_id", device);
            scheduleIntent.putExtra("sunrise_time", sunriseSeconds);
            scheduleIntent.putExtra("sunset_time", sunsetSeconds);
            startActivityForResult(scheduleIntent, 2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK reply is handled whatever the requestCode. The returned off and on seconds
        // are formatted to strings and parsed back, with off filling sunriseSeconds and on filling
        // sunsetSeconds.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                try {
                    ScheduleData scheduleData = (ScheduleData) data.getSerializableExtra("result");
                    sunriseTimeText.setText(scheduleData.timeToString(true, false));
                    sunsetTimeText.setText(scheduleData.timeToString(false, false));
                    //save sunrise sunset change to their seconds record
                    sunset = ScheduleUtils.formatTime(scheduleData.getOffSeconds());
                    sunrise = ScheduleUtils.formatTime(scheduleData.getOnSeconds());

                    if (sunset != null && !sunset.equals("")) {
                        String[] offTimeParts = sunset.split(":");
                        sunriseSeconds = Integer.valueOf(offTimeParts[0]) * 3600 + Integer.valueOf(offTimeParts[1]) * 60;
                    } else {
                        sunriseSeconds = 0;
                    }
                    if (sunrise != null && !sunrise.equals("")) {
                        String[] onTimeParts = sunrise.split(":");
                        sunsetSeconds = Integer.valueOf(onTimeParts[0]) * 3600 + Integer.valueOf(onTimeParts[1]) * 60;
                    } else {
                        sunsetSeconds = 0;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Empty override of the two-argument variant, so nothing is saved through this path and the
     * superclass version is not called.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }
}
