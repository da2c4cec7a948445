/*
 * Handles the waiting step of device pairing after Wi-Fi setup. It polls the server for devices
 * being added and, unless the session targets the new platform, also polls the older device list,
 * collecting matches until the expected total is reached or a timeout fires. Ordinary devices go
 * into foundDevices keyed by device id. A single type-1 or NVR device is instead written into
 * statusInfo and counted by foundCount, and the sum of the two drives the on-screen tip. On
 * completion or timeout all timers are cleared and the flow moves to a naming screen, the failure
 * screen or a retry dialog; initViews starts the timers and onDestroy clears them.
 */
package com.cydedex.ui.devadd.wifi;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.common.CommonResources;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;
import com.cydedex.ui.devadd.AutoAddNameFragment;
import com.cydedex.ui.devadd.NameDevicesFragment;
import com.cydedex.ui.devadd.WifiConnectFailedFragment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@SuppressLint("ValidFragment")
public class WifiConnectFragment extends AddDeviceBaseFragment {
    protected TextView deviceFoundText;
    protected AnimateImage animateImage;

    /**
     * Three independent timers: addingTimer polls adding devices, deviceTimer polls the older
     * list, and timeoutTimer ends the wait; deviceTimer stays null when the session is on the new
     * platform, so every use checks for null.
     */
    private CountdownTimer addingTimer = null;
    private CountdownTimer deviceTimer = null;
    private CountdownTimer timeoutTimer = null;

    /**
     * Incremented only when statusInfo.devId is null, and the same step sets devId, so later
     * type-1 or NVR results are not counted again while devId stays set.
     */
    private int foundCount = 0;
    /**
     * Keyed by device_id, so repeated poll results for one device replace the entry instead of
     * growing the count; Hashtable throws NullPointerException on a null key or value.
     */
    Hashtable<String, AddDevInfo> foundDevices = new Hashtable<>();

    /**
     * A type-1 device fills the statusInfo slot only while it is empty. Any other type not yet in
     * the map is stored, since types 15 and 16 also satisfy the last branch. For example, with
     * devId null a type-1 item moves foundCount from 0 to 1. A second type-1 item arriving after
     * that matches no branch and is ignored.
     */
    private void handleFoundDevice(AddDevInfo item) {
        boolean alreadyFound = foundDevices.containsKey(item.device_id);
        if (statusInfo.devId == null && item.devType == 1) {
            foundCount++;
            deviceFoundText.setText(getString(R.string.txt_adddev_device_found_tip, foundDevices.size() + foundCount));
            statusInfo.addType = 1;
            statusInfo.devId = item.device_id;
            statusInfo.devType = 1;
            statusInfo.hub_dev_pic_url = item.devPicUrl;
            // Once the type-1 device is known, the older-list poll stops while the adding-devices
            // poll keeps running.
            if (deviceTimer != null) {
                deviceTimer.clearTimers();
            }
        } else if (!alreadyFound && (item.devType == 15 || item.devType == 16)) {
            addFoundDevice(item);
        } else if (!alreadyFound && item.devType != 1) {
            addFoundDevice(item);
        }
    }

    /**
     * Each tick of a polling timer just starts one server query; results are handled
     * asynchronously in the query callbacks.
     */
    private CountdownTimer.TimerListener addingListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTimer(int timer_id) {
            queryAddingDevices();
        }
    };

    private CountdownTimer.TimerListener deviceListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTimer(int timer_id) {
            queryDevices();
        }
    };

    /**
     * Stops both polls and decides where to go. With nothing found, wifiTryTimes in statusInfo,
     * which is passed to later screens, is incremented. The first empty timeout moves it from 0 to
     * 1 and shows the retry dialog; a second moves it to 2, resets it to 0 and opens the failure
     * screen.
     */
    private CountdownTimer.TimerListener timeoutListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTimer(int timer_id) {
            // The timer can fire after the fragment has left the screen; UI and navigation work is
            // skipped then.
            if (!isFragmentValid()) {
                return;
            }

            if (addingTimer != null) {
                addingTimer.clearTimers();
            }
            if (deviceTimer != null) {
                deviceTimer.clearTimers();
            }

            if (SystemUtils.isMapEmpty(foundDevices) && foundCount == 0) {
                statusInfo.wifiTryTimes++;
                if(statusInfo.wifiTryTimes >= 2){
                    statusInfo.wifiTryTimes = 0;
                    showFragment(WifiConnectFailedFragment.newInstance(statusInfo),true);
                }else {
                    showWifiConfigFailed();
                }
            }else {
                // Hashtable iteration order is unspecified, so the list order passed to the naming
                // screen may vary.
                List<AddDevInfo> data = valuesToList(foundDevices);
                // A recorded type-1 or NVR device selects the automatic naming screen; otherwise
                // the manual naming screen is used.
                if(statusInfo.devId != null){
                    showFragment(AutoAddNameFragment.newInstance(statusInfo, (ArrayList<AddDevInfo>) data), true);
                }else {
                    showFragment(NameDevicesFragment.newInstance(statusInfo, (ArrayList<AddDevInfo>) data), true);
                }
            }
        }
    };

    private void queryAddingDevices() {
        Log.e("aaa","---getAddingDevices---isnew device:"
                + statusInfo.is_new_platform_dev + "   mStatus.is_new_force:"
                + statusInfo.is_new_force+ "   login:"+ LoginManager.isTokenValid());
        // The new-platform query is requested when either is_new_platform_dev or is_new_force is
        // set.
        DeviceApi.getAddingDevices(statusInfo.is_new_platform_dev || statusInfo.is_new_force, new HttpCallbacks.ListIntResultListener<AddingDeviceItem>() {
            @Override
            public void onListResultWithInt(int err, List<AddingDeviceItem> data, int count) {
                if (!isFragmentValid()) {
                    return;
                }
                // An error, a null list or an empty list changes nothing; the next timer tick
                // simply queries again.
                if (ResponseUtils.isSuccess(err) && data != null && data.size() != 0) {
                    for (AddingDeviceItem item : data) {
                        // In beam mode only types 15 and 16 are considered.
                        if(statusInfo.isAddBeam && item.device_type != 15 && item.device_type != 16){
                            continue;
                        }
                        // State 1 ends the search at once: all timers are cleared and naming opens
                        // with just this one device, ignoring anything collected earlier.
                        if(item.device_state == 1){
                            Log.e("aaa","自己重复添加B   ========  "+item.physical_id);
                            AddDevInfo info = new AddDevInfo(item.physical_id,item.device_type,item.pic_url);
                            List<AddDevInfo> data1 = new ArrayList<>();
                            data1.add(info);
                            if(timeoutTimer != null) {
                                timeoutTimer.clearTimers();
                            }
                            if (addingTimer != null) {
                                addingTimer.clearTimers();
                            }
                            if (deviceTimer != null) {
                                deviceTimer.clearTimers();
                            }
                            showFragment(NameDevicesFragment.newInstance(statusInfo, (ArrayList<AddDevInfo>) data1), true);
                            return;
                        }
                        // State 2 shows a toast and skips the device; the toast repeats on every
                        // poll while the server keeps reporting that state.
                        if(item.device_state == 2){ // 此设备正在被其他账号添加
                            Log.e("aaa","其他账号添加B   ========  "+item.physical_id);
                            Toast.makeText(CydedexApp.getAppContext(), "The device is already linked to another account.", Toast.LENGTH_SHORT).show();
                            continue;
                        }
                        AddDevInfo target = new AddDevInfo(item.physical_id, item.device_type, item.pic_url);
                        handleFoundDevice(target);
                        // Checked after each item, so the loop can stop partway through a
                        // response. For example, with totalDeviceCount 2, a type-1 device in
                        // statusInfo (foundCount 1) plus one map entry gives 1 + 1 = 2 and
                        // triggers navigation.
                        if ((foundDevices.size() + foundCount) >= statusInfo.totalDeviceCount) {
                            if(timeoutTimer != null) {
                                timeoutTimer.clearTimers();
                            }
                            if (addingTimer != null) {
                                addingTimer.clearTimers();
                            }
                            if (deviceTimer != null) {
                                deviceTimer.clearTimers();
                            }
                            List<AddDevInfo> data1 = valuesToList(foundDevices);
                            if(statusInfo.devId != null){
                                showFragment(AutoAddNameFragment.newInstance(statusInfo, (ArrayList<AddDevInfo>) data1), true);
                            }else {
                                showFragment(NameDevicesFragment.newInstance(statusInfo, (ArrayList<AddDevInfo>) data1), true);
                            }
                            // Returning here prevents a later item in the same response from
                            // navigating a second time.
                            return;
                        }
                        Logger.logInfo("data id:" + item.physical_id);
                    }
                }
                Logger.logInfo("get device:" + foundDevices.size());
            }
        });
    }

    private void queryDevices() {
        // The paging and filter arguments are passed through unchanged; results arrive in
        // onDeviceList.
        DeviceApi.getOldDeviceList(0, 300, 131059,
                new DeviceApi.DeviceListCallback() {
            @Override
            public void onDeviceList(int err, List<DeviceItem> data, int count) {
                if (!isFragmentValid()) {
                    return;
                }

                if (ResponseUtils.isSuccess(err)) {
                    if (SystemUtils.isListEmpty(data)) {
                        return;
                    }
                    for (DeviceItem item : data) {
                        // In beam mode only new devices of type 15 or 16 pass; everything else is
                        // skipped before the total check.
                        if (statusInfo.isAddBeam &&
                                (!item.isNewDevice() ||
                                        (item.type() != 15 && item.type() != 16))
                                ) {
                            continue;
                        }

                        // A new NVR fills the statusInfo slot directly. Unlike handleFoundDevice,
                        // this path does not stop deviceTimer, and an NVR arriving after the slot
                        // is filled is ignored.
                        if (item.isNewDevice() && item.isNvr()) {
                            if (statusInfo.devId == null) {
                                foundCount++;
                                deviceFoundText.setText(getString(R.string.txt_adddev_device_found_tip, foundDevices.size() + foundCount));
                                statusInfo.addType = 1;
                                statusInfo.devId = item.physical_id;
                                statusInfo.devType = 1;
                                statusInfo.hub_dev_pic_url = ApiUrls.getIconUrl(item.device_model);
                            }
                        } else if (item.isNewDevice()) {
                            AddDevInfo target = new AddDevInfo(item.physical_id, item.type(), ApiUrls.getIconUrl(item.device_model));
                            handleFoundDevice(target);
                        }

                        // Devices that are not new still reach this check, so an earlier item can
                        // complete the total while later ones are being examined.
                        if ((foundDevices.size() + foundCount) >= statusInfo.totalDeviceCount) {
                            if(timeoutTimer != null) {
                                timeoutTimer.clearTimers();
                            }
                            if (addingTimer != null) {
                                addingTimer.clearTimers();
                            }
                            if (deviceTimer != null) {
                                deviceTimer.clearTimers();
                            }
                            List<AddDevInfo> data1 = valuesToList(foundDevices);
                            if(statusInfo.devId != null){
                                showFragment(AutoAddNameFragment.newInstance(statusInfo, (ArrayList<AddDevInfo>) data1), true);
                            }else {
                                showFragment(NameDevicesFragment.newInstance(statusInfo, (ArrayList<AddDevInfo>) data1), true);
                            }
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a fresh ArrayList, which callers rely on for their ArrayList cast; values that
     * equals() matches to an earlier value are dropped.
     */
    private List<AddDevInfo> valuesToList(Hashtable<String, AddDevInfo> foundDevs) {
        List<AddDevInfo> result = new ArrayList<>();
        for(AddDevInfo infos : foundDevs.values()){
            if(!result.contains(infos))
                result.add(infos);
        }
        return result;
    }

    /**
     * Stores the status in the arguments under "status_info"; putSerializable requires StatusInfo
     * to be Serializable.
     */
    public static WifiConnectFragment newInstance(StatusInfo status) {
        Logger.logInfoWithCaller();
        WifiConnectFragment fragment = new WifiConnectFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", status);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * add found device to {@link #foundDevices} and update the found count
     *
     * @param target the found device
     */
    private void addFoundDevice(AddDevInfo target) {
        // A device id already present replaces its entry, so the count shown stays the same.
        foundDevices.put(target.device_id, target);
        deviceFoundText.setText(getString(R.string.txt_adddev_device_found_tip, foundDevices.size() + foundCount));
    }

    /** show wifi config failed dialog */
    private void showWifiConfigFailed() {
        if (isFragmentValid()) {
            // Choosing try again restarts setup through the soft AP connecting screen.
            DialogHelper.createResourceDialogWithListener(getActivity(), R.string.dlg_adddev_wifi_config_failed, R.string.try_again, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showFragment(SoftApConnectingFragment.newInstance(statusInfo), true);
                }
            });
        }
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        Logger.logInfoWithCaller();
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_adddev_devtype_zink);

        deviceFoundText = (TextView) findView(R.id.tv_device_found);
        animateImage = (AnimateImage) findView(R.id.piv_content);
        animateImage.setImageResources(CommonResources.iconIds);
        animateImage.startAnimation(750);

        deviceFoundText.setText("");

        Logger.logInfoWithCaller();
        // start adding timer
        Logger.logInfoWithCaller();
        addingTimer = new CountdownTimer();
        // Every session polls adding devices, whatever platform flag is set.
        addingTimer.scheduleTimer(addingListener, 1000, 3000);

        // start device query timer
        if (!statusInfo.is_new_platform_dev) {
            deviceTimer = new CountdownTimer();
            deviceTimer.scheduleTimer(deviceListener, 1000, 5000);
        }

        timeoutTimer = new CountdownTimer();
        // 30 * 10000 evaluates to 300000 as passed to postTimer; this single post is what ends the
        // wait when the expected count is never reached.
        timeoutTimer.postTimer(timeoutListener, 30 * 10000);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent; the base class decides where the view is attached.
        return inflater.inflate(R.layout.devadd_fragment_wifi_connect_zink, null);
    }

    @Override
    public void onDestroy() {
        if (timeoutTimer != null) {
            timeoutTimer.clearTimers();
        }

        if (addingTimer != null) {
            addingTimer.clearTimers();
        }

        if (deviceTimer != null) {
            deviceTimer.clearTimers();
        }
        animateImage.stopAnimation();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
