/*
 * Waits for a device to report a newly connected accessory while an icon animation runs. init
 * starts two timers: a repeating poll timer that calls queryDevice, and a one-shot timeout timer.
 * When a poll shows more channels than the passed-in device had, both timers stop. The shared
 * device list is then reloaded, an event with the updated device is posted and the result page
 * opens. If the timeout fires first, polling stops and the page finishes with RESULT_OK, which the
 * describe page treats as a timeout.
 */
package com.cydedex.ui.devadd.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.common.CommonResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.widget.AnimateImage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceConnectFragment extends BaseFragment2 {

    private AnimateImage animateImage;
    private final long animationDuration = 750;
    private DeviceItem deviceItem;
    /**
     * Latest copy parsed from a poll, kept as a field so fetchDeviceList can still post it after
     * the asynchronous reload finishes.
     */
    private DeviceItem updatedDevice;

    /**
     * One-shot timer started in init and cleared on success or in onDestroy, so it cannot finish
     * the page after the flow has moved on.
     */
    private CountdownTimer timeoutTimer;

    private CountdownTimer pollTimer;
    private CountdownTimer.TimerListener pollCallback = new CountdownTimer.TimerListener() {
        @Override
        public void onTimer(int nTimerId) {
            queryDevice();
        }
    };
    private CountdownTimer.TimerListener timeoutCallback = new CountdownTimer.TimerListener() {
        @Override
        public void onTimer(int nTimerId) {
            // Once the fragment is no longer active, a late tick does nothing and no result is set
            // on a page that is gone.
            if (!isActive()) {
                return;
            }

            if (pollTimer != null) {
                pollTimer.clearTimers();
            }
            // The caller gets only this empty intent with RESULT_OK; AddDeviceDescribeFragment
            // checks just the result code and its request code 1.
            Intent data = new Intent();
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    };

    /**
     * Stores the item under "device_item", the same key onCreate reads back with
     * serializeFromArguments.
     */
    public static Fragment newConnectFragment(DeviceItem item) {
        Fragment resultFragment = new AddDeviceConnectFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        resultFragment.setArguments(bundle);
        return resultFragment;
    }

    @Override
    protected void initViews() {
        setTitle(R.string.add_product);

        animateImage = (AnimateImage) findViewById(R.id.piv_content);
        animateImage.setImageResources(CommonResources.iconIds);
        animateImage.startAnimation(animationDuration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_add_device_connect, null);

        return view;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        pollTimer = new CountdownTimer();
        // Polling and the timeout run side by side, and whichever path ends first clears
        // pollTimer.
        pollTimer.scheduleTimer(pollCallback, 1000, 3000);
        timeoutTimer = new CountdownTimer();
        timeoutTimer.postTimer(timeoutCallback, 300000);
    }

    @Override
    public void onDestroy() {
        if (timeoutTimer != null) {
            timeoutTimer.clearTimers();
        }
        if (pollTimer != null) {
            pollTimer.clearTimers();
        }
        animateImage.stopAnimation();
        super.onDestroy();
    }

    private void queryDevice() {
        // Only the first element of the returned data array is used; an empty array makes
        // getJSONObject throw a JSONException, which is logged, and the next tick simply polls
        // again.
        DeviceApi.getDeviceList(deviceItem.physical_id, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int nDataId, JSONObject data) {
                // Failed requests are ignored, so polling goes on until a channel appears or the
                // timeout fires.
                if (ResponseUtils.isSuccess(nDataId)) {
                    try {
                        JSONObject deviceObject = data.getJSONArray("data").getJSONObject(0);
                        // Example: the passed-in item has 2 channels and the poll returns 3, so 3
                        // - 2 = 1 passes the check below; a reply that still has 2 leaves polling
                        // running.
                        updatedDevice = DeviceItem.createFromJson(deviceObject);
                        // a newly connected device shows up as at least one more channel
                        if (updatedDevice.channelCount() - deviceItem.channelCount() >= 1) {
                            if (timeoutTimer != null) {
                                timeoutTimer.clearTimers();
                            }
                            if (pollTimer != null) {
                                pollTimer.clearTimers();
                            }
                            deviceItem = updatedDevice;
                            fetchDeviceList();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    private void fetchDeviceList() {
        DeviceManager.getInstance().loadDeviceList(new DeviceManager.DeviceCollectionCallback() {
            @Override
            public void onDevicesStored(boolean result, List<DeviceItem> deviceList) {
                if (result) {
                    // Event code 8 is what AddedDeviceFragment.onEvent matches to rebuild its list
                    // from updatedDevice.
                    PermissionResultPoster.postResult(new EventMessage(8, updatedDevice));
                    startFragment(AddDeviceResultFragment.newResultFragment());
                } else {
                    // Reloading failed: end the page the same way a timeout does.
                    timeoutCallback.onTimer(0);
                }
            }

            @Override
            public void onDevicesLoaded(int nErrorId, boolean hasMore, List<DeviceItem> deviceList) {

            }
        });
    }
}
