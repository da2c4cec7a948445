/*
 * Waits for new devices to join the chosen repeater. A repeating timer queries that repeater's
 * details, and a one-shot timer limits the wait to five minutes. Each poll computes found devices
 * as device_channel minus the oldDeviceChannel baseline and updates the tip. Once the found count
 * reaches statusInfo.totalDeviceCount, both timers are cleared, the refreshed device replaces
 * index 0 and RepeaterResultFragment opens. On timeout, polling stops and statusInfo.wifiTryTimes
 * decides between offering a retry and showing WifiConnectFailedFragment.
 */
package com.cydedex.ui.devadd.repeater;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.common.CommonResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager.HttpResultListener;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;
import com.cydedex.ui.devadd.WifiConnectFailedFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class WifiConnectFragment extends AddDeviceBaseFragment {

    private TextView tipView;
    private AnimateImage animateImage;
    private CountdownTimer pollTimer;
    private CountdownTimer connectTimeoutTimer;
    private DeviceItem foundDevice;
    public static WifiConnectFragment newInstance(StatusInfo _stausInfo) {
        WifiConnectFragment fragment = new WifiConnectFragment();
        Bundle data = new Bundle();
        data.putSerializable("status_info", _stausInfo);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        pollTimer = new CountdownTimer();
        pollTimer.scheduleTimer(pollListener, 1 * 1000L, 3 * 1000L);

        connectTimeoutTimer = new CountdownTimer();
        // 5 * 60 * 1000 = 300000 ms, a five-minute limit for the whole wait.
        connectTimeoutTimer.postTimer(timeoutListener, 5 * 60 * 1000L);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.title_add_device_mode_one_key);
        tipView = (TextView) findView(R.id.tv_device_found);
        animateImage = (AnimateImage) findView(R.id.piv_content);
        animateImage.setImageResources(CommonResources.iconIds);
        animateImage.startAnimation(750L);
        // The tip stays empty until the first successful poll fills it.
        tipView.setText("");

    }

    @Override
    public void onDestroy() {
        // Both timers are cleared here so polling and the timeout stop along with the fragment.
        if (connectTimeoutTimer != null)
            connectTimeoutTimer.clearTimers();

        if (pollTimer != null)
            pollTimer.clearTimers();

        animateImage.stopAnimation();

        super.onDestroy();
    }


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_wifi_connect_zink, null);
    }

    /** Poll timer */
    private CountdownTimer.TimerListener pollListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTimer(int arg) {
            queryDeviceInfo();
        }
    };

    private CountdownTimer.TimerListener timeoutListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTimer(int arg) {
            // Ignores a timeout that fires after the fragment is no longer active.
            if (!isActive()) {
                return;
            }
            // Polling is stopped first, so no poll can advance to the result screen while the
            // retry dialog or failure screen is showing.
            if (pollTimer != null) {
                pollTimer.clearTimers();
            }

            // The counter lives in statusInfo, so it survives the retry through IpcCountFragment.
            // The first timeout sets it to 1 and shows the retry dialog; the second sets it to 2,
            // which resets it to 0 and shows the failure screen.
            statusInfo.wifiTryTimes++;
            if(statusInfo.wifiTryTimes >= 2) { // add failed
                statusInfo.wifiTryTimes = 0;
                showFragment(WifiConnectFailedFragment.newInstance(statusInfo), true);
            } else {
                DialogHelper.createResourceDialogWithListener(getActivity(), R.string.dlg_repeater_wifi_connect_again_detail, R.string.try_again, false
                        , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retrying goes back to the count screen, which submits again and starts a
                        // new WifiConnectFragment with fresh timers.
                        showFragment(IpcCountFragment.newInstance(statusInfo), true);
                    };
                });
            }
        }
    };
    // 查询该设备的详情
    private void queryDeviceInfo() {
        DeviceApi.getDeviceList(statusInfo.repeaterList.get(0).physical_id, new HttpResultListener() {

            @Override
            public void onHttpResult(int statusCode, JSONObject response) {
                // Drops responses that arrive after the fragment stops being active, since the
                // code below touches views and navigation.
                if (!isActive()) {
                    return;
                }
                if (ResponseUtils.isSuccess(statusCode)) {
                    try {
                        // Only the first element of "data" is read; a missing key or an empty
                        // array throws JSONException, which is caught below, and the next poll
                        // tries again.
                        JSONArray array = response.getJSONArray("data");
                        JSONObject obj = array.getJSONObject(0);
                        foundDevice = DeviceItem.createFromJson(obj);

                        tipView.setText(getString(R.string.txt_adddev_device_found_tip, foundDevice.device_channel - statusInfo.oldDeviceChannel));
                        int foundCount = foundDevice.device_channel - statusInfo.oldDeviceChannel;
                        // With oldDeviceChannel 2 and totalDeviceCount 3, a device_channel of 4
                        // gives 2 and polling continues, while 5 gives 3 and the flow finishes.
                        if (foundCount >= statusInfo.totalDeviceCount) {
                            if (connectTimeoutTimer != null) {
                                connectTimeoutTimer.clearTimers();
                            }
                            if (pollTimer != null) {
                                pollTimer.clearTimers();
                            }
                            // Storing the refreshed device at index 0 lets RepeaterResultFragment
                            // read the new device_channel.
                            statusInfo.repeaterList.set(0, foundDevice);
                            showFragment(RepeaterResultFragment.newInstance(statusInfo), true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
