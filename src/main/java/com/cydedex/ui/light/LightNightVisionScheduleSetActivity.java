/*
 * Edits a light's night-vision schedule from a device and two times in seconds read from the
 * launching intent, using a hosted NightVisionScheduleFragment. On save it sends the on and off
 * times to the server. Only after the server accepts does it return the ScheduleData as the result
 * extra with RESULT_OK and finish.
 */
package com.cydedex.ui.light;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ToolbarActivity;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.ScheduleUtils;

public class LightNightVisionScheduleSetActivity extends ToolbarActivity {

    private int sunsetTime;//seconds
    private int sunriseTime;//seconds

    /**
     * Never assigned here, so the fragment receives the int default 0.
     */
    protected int scheduleType;
    protected DeviceItem device;
    protected Fragment contentFragment;


    /**
     * Replacing fragment_content leaves contentFragment as the fragment shown there, which
     * onRightClick depends on when it casts it.
     */
    private void showScheduleFragment() {
        contentFragment = NightVisionScheduleFragment.newInstance(scheduleType, device, sunriseTime, sunsetTime);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.fragment_content, contentFragment);
        ft.commit();
    }

    private void saveSchedule(final ScheduleData data) {
        // Equal on and off times, for example both at 3600 seconds, are rejected with a toast and
        // no request is sent.
        if (data.getOnSeconds() == data.getOffSeconds()) {
            AppUtils.showShortToast(getString(R.string.tip_device_set_notify_schedule_valid_unequal_tip));
            return;
        }
        String offTime = ScheduleUtils.formatTime(data.getOffSeconds());
        String onTime = ScheduleUtils.formatTime(data.getOnSeconds());

        final Dialog loadingDialog = DialogHelper.createDefaultLoadingDialog(this);
        // Only the on and off time strings are set; every other setting is passed as null or -1.
        DeviceApi.setLightSettings(device.physical_id, null, null,
                null, null, -1, -1, onTime, offTime, -1, -1, new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int code) {
                        loadingDialog.dismiss();
                        if (ResponseUtils.isSuccess(code)) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("result", data);
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();

                        } else {
                            // On failure the dialog closes and the screen stays open with the
                            // edited times still in place.
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(code));
                        }
                    }
                });
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_container_save_cancel);
        setRightText(R.string.save);
        Intent intent = getIntent();
        // Reads the extras written by LightNightVisionScheduleActivity; launching without extras
        // throws here because getExtras returns null.
        device = (DeviceItem) intent.getExtras().get("extra_device_id");
        sunriseTime = intent.getExtras().getInt("sunrise_time");
        sunsetTime = intent.getExtras().getInt("sunset_time");
        showScheduleFragment();
        showCustomToolbar();
    }

    @Override
    protected void onLeftClick() {
        finish();
    }

    @Override
    protected void onRightClick() {
        // Takes the edited times from the hosted fragment; saveSchedule may still stop early if
        // the two times are equal.
        NightVisionScheduleFragment fragment = (NightVisionScheduleFragment) contentFragment;
        ScheduleData scheduleData = fragment.getScheduleData();
        saveSchedule(scheduleData);
    }
}
