/*
 * Lets the user pick how many devices to add in one-key mode (1 to 255), then registers that count
 * with the server once for each repeater in statusInfo. With more than one device,
 * searchNvrDevices first sends two requests at the same time to see whether a hub is already
 * present: a new NVR in the device list, or an adding device of type 1. If one is found, the count
 * drops by one. Whichever callback first meets the end condition calls addDevices, and the first
 * successful getDeviceCount response moves on to WifiConnectFragment.
 */
package com.cydedex.ui.devadd.onekey;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.base.JsonItem;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

import java.util.List;

@SuppressLint("ValidFragment")
public class IpcCountFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    protected View submitButton;
    protected View plusButton;
    protected View minusButton;
    protected TextView countText;

    /**
     * Count shown in countText. The buttons keep it within 1..255, and the hub search may lower it
     * by one before it is copied to statusInfo.wirelessDeviceCount.
     */
    private int deviceCount = 1;
    private Dialog loadingDialog = null;
    /**
     * nvrFound and deviceFound record which search request saw a hub. firstBatchDone and
     * timerFired record that the device-list and adding-devices responses have arrived. finished
     * makes addDevices run at most once per search.
     */
    private boolean nvrFound = false;
    private boolean deviceFound = false;
    private boolean firstBatchDone = false;
    private boolean timerFired = false;
    private boolean finished = false;
    /**
     * Set by the first successful getDeviceCount response, so responses for other repeaters do not
     * open WifiConnectFragment a second time.
     */
    private boolean navigated = false;

    /**
     * Nulling the field makes every call after the first do nothing, since one call comes from
     * each repeater response.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Hands statusInfo to the fragment through its argument Bundle under the key "status_info".
     */
    public static IpcCountFragment newInstance(StatusInfo statusInfo) {
        Logger.logInfoWithCaller();
        IpcCountFragment fragment = new IpcCountFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        setTitle(R.string.title_add_device_mode_one_key);
        submitButton = findView(R.id.btn_submit);
        plusButton = findView(R.id.iv_plus);
        minusButton = findView(R.id.iv_minus);
        countText = (TextView) findView(R.id.tv_count);
        countText.setText("" + deviceCount);
        submitButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                if (isActive()) {
                    // The text only ever holds numbers written by this class, so parsing it gives
                    // the value from the last plus or minus press.
                    deviceCount = Integer.parseInt(countText.getText().toString());
                    statusInfo.totalDeviceCount = deviceCount;
                    // Example: a count of 3 runs the hub search first, while a count of 1 skips it
                    // and registers right away.
                    if (statusInfo.totalDeviceCount > 1) {
                        searchNvrDevices();
                    } else {
                        addDevices();
                    }
                }
                break;
            case R.id.iv_plus:
                // Upper bound 255; presses beyond it are ignored.
                if (deviceCount < 255) {
                    deviceCount += 1;
                    countText.setText("" + deviceCount);
                }
                break;
            case R.id.iv_minus:
                // Lower bound 1; presses below it are ignored.
                if (1 < deviceCount) {
                    deviceCount -= 1;
                    countText.setText("" + deviceCount);
                }
                break;
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_ipc_count, null);
    }

    /**
     * Every flag is reset so a repeated submit starts a fresh search. The loading dialog created
     * here is dismissed just before addDevices shows its own.
     */
    protected void searchNvrDevices() {
        nvrFound = false;
        deviceFound = false;
        firstBatchDone = false;
        timerFired = false;
        finished = false;
        loadingDialog = DialogHelper.createLoadingDialogCancelable(getActivity(), true);
        // try to find NVR devices
        DeviceApi.getOldDeviceList(0, 300, 0x00000001, new DeviceApi.DeviceListCallback() {
            @Override
            public void onDeviceList(int rspCode, List<DeviceItem> devices, int total) {
                if (!isActive()) return;
                // The first new NVR lowers deviceCount by one, unless the other request already
                // did so, and never below 1.
                if (ResponseUtils.isSuccess(rspCode) && !SystemUtils.isListEmpty(devices)) {
                    for (DeviceItem item : devices) {
                        if (item.isNewDevice() && item.isNvr()) {
                            nvrFound = true;
                            if (!deviceFound && deviceCount > 1) {
                                deviceCount--;
                            }
                            break;
                        }
                    }
                }
                firstBatchDone = true;
                // Proceeds once either request knows of a hub, or once both responses are in with
                // none found. finished stops the later callback from calling addDevices again.
                // Example: no NVR here and the adding-devices response not back yet, so nothing
                // happens; when that response arrives with no type-1 item, timerFired and
                // firstBatchDone are both true and the call is made.
                if ((nvrFound || deviceFound || (firstBatchDone && timerFired)) && !finished) {
                    finished = true;
                    dismissLoading();
                    addDevices();
                }
            }
        });

        DeviceApi.getAddingDevices(true, new HttpCallbacks.ListIntResultListener<AddingDeviceItem>() {
            @Override
            public void onListResultWithInt(int rspCode, List<AddingDeviceItem> items, int count) {
                if (!isActive()) return;
                if (ResponseUtils.isSuccess(rspCode) && !SystemUtils.isListEmpty(items)) {
                    for (AddingDeviceItem item : items) {
                        // An adding device of type 1 counts as the hub here and lowers
                        // deviceCount, as in the list callback.
                        if (item.device_type == 1) {
                            deviceFound = true;
                            if (!nvrFound && deviceCount > 1) {
                                deviceCount--;
                            }
                            break;
                        }
                    }
                }
                // Marks that the adding-devices response has arrived; it is the counterpart of
                // firstBatchDone.
                timerFired = true;
                if ((nvrFound || deviceFound || (firstBatchDone && timerFired)) && !finished) {
                    finished = true;
                    dismissLoading();
                    addDevices();
                }
            }
        });
    }

    /**
     * Sends the chosen wireless count once per repeater in statusInfo.repeaterList.
     * is_new_platform_dev is overwritten with each repeater's value in turn, so after the loop it
     * holds the last repeater's value. WifiConnectFragment later reads that value.
     */
    protected void addDevices() {
        loadingDialog = DialogHelper.createLoadingDialogCancelable(getActivity(), true);
        statusInfo.wirelessDeviceCount = deviceCount;
        for (int i = 0; i < statusInfo.repeaterList.size(); i++) {
            DeviceItem repeater = statusInfo.repeaterList.get(i);
            statusInfo.is_new_platform_dev = repeater.isNewPlatformDevice();
            DeviceApi.getDeviceCount(statusInfo.is_new_platform_dev, statusInfo.wirelessDeviceCount,
                    repeater.physical_id, new HttpCallbacks.ListStringResultListener<JsonItem>() {
                @Override
                public void onListResultWithString(int rspCode, List<JsonItem> device, String id) {
                    if (!isActive()) return;
                    // Any response closes the loading dialog. A failure shows a toast but does not
                    // stop a later success from another repeater from navigating.
                    dismissLoading();
                    if (ResponseUtils.isSuccess(rspCode)) {
                        if (!navigated) {
                            navigated = true;
                            startFragment(WifiConnectFragment.newInstance(statusInfo), true);
                        }
                    } else {
                        AppUtils.showShortToastRes(R.string.errcode_100100107);
                    }
                }
            });
        }
    }
}
