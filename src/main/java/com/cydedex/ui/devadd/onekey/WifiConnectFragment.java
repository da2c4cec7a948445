/*
 * Waits for the devices the user chose to come online, collects them, then hands them to a naming
 * screen. Three CountdownTimers drive it: one polls adding devices every 3 s, one (old platform
 * only) polls the device list every 5 s, and one fires after 5 minutes as a timeout. Both pollers
 * update shared state (foundDevices, extraFoundCount and the hub fields of statusInfo) and check
 * after each item whether the total reached statusInfo.totalDeviceCount. Reaching that total, or
 * timing out with at least one find, stops the timers and opens AutoAddNameFragment if a hub was
 * recorded, else NameDevicesFragment.
 */
package com.cydedex.ui.devadd.onekey;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.common.CommonResources;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogHelper;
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

    private AnimateImage loadingImage;
    private TextView foundText;
    private CountdownTimer timeoutTimer;
    private CountdownTimer scanTimer;
    private CountdownTimer refreshTimer;
    /**
     * Counts the hub recorded in statusInfo.devId, which is kept out of foundDevices. It is at
     * most 1 here, because both places that raise it require devId to still be null.
     */
    private int extraFoundCount = 0;

    /**
     * Non-hub devices keyed by device_id, so a device reported by both pollers or on several ticks
     * is counted once.
     */
    Hashtable<String, AddDevInfo> foundDevices = new Hashtable<>();
    private CountdownTimer.TimerListener scanTickListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTimer(int value) {
            queryNewPlatformDevices();
        }
    };
    private CountdownTimer.TimerListener refreshTickListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTimer(int value) {
            queryNvrDevices();
        }
    };
    private CountdownTimer.TimerListener timeoutTickListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTimer(int value) {
            if (!isActive()) return;
            // Polling is stopped first so no further requests start after this decision.
            if (scanTimer != null) {
                scanTimer.clearTimers();
            }
            if (refreshTimer != null) {
                refreshTimer.clearTimers();
            }
            // Nothing found: the first timeout offers a retry that restarts from PowerUpFragment.
            // When wifiTryTimes reaches 2, the counter is reset and WifiConnectFailedFragment
            // opens. Example: wifiTryTimes goes 0 to 1 and shows the retry dialog; on the next
            // attempt it goes 1 to 2 and the failure screen opens with the counter back at 0.
            if (SystemUtils.isMapEmpty(foundDevices) && extraFoundCount == 0) {
                statusInfo.wifiTryTimes += 1;
                if (statusInfo.wifiTryTimes >= 2) {
                    statusInfo.wifiTryTimes = 0;
                    startFragment(WifiConnectFailedFragment.newInstance(statusInfo), true);
                } else {
                    DialogHelper.createResourceDialogWithListener(getActivity(), R.string.dlg_repeater_wifi_connect_again_detail, R.string.try_again, false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startFragment(PowerUpFragment.newInstance(statusInfo), true);
                        }
                    });
                }
            } else {
                // Partial success: whatever was found is passed on even though totalDeviceCount
                // was not reached.
                List<AddDevInfo> devs = toList(foundDevices);
                if (statusInfo.devId != null) {
                    startFragment(AutoAddNameFragment.newInstance(statusInfo, (ArrayList) devs), true);
                } else {
                    startFragment(NameDevicesFragment.newInstance(statusInfo, (ArrayList) devs), true);
                }
            }
        }
    };

    /**
     * Sorts one reported device. The first type-1 device seen while no hub is recorded becomes the
     * hub in statusInfo and stops the NVR poller. Other types go into foundDevices unless their
     * device_id is already there. A type-1 device seen after a hub is recorded is ignored.
     */
    private void onDeviceFound(AddDevInfo dev) {
        boolean alreadyFound = foundDevices.containsKey(dev.device_id);

        if (statusInfo.devId == null && dev.devType == 1) {
            extraFoundCount++;
            // The number shown is foundDevices.size() + extraFoundCount, the same sum the
            // completion checks use.
            foundText.setText(getString(R.string.txt_adddev_device_found_tip, foundDevices.size() + extraFoundCount));
            statusInfo.addType = 1;
            statusInfo.devId = dev.device_id;
            statusInfo.devType = 1;
            statusInfo.hub_dev_pic_url = dev.devPicUrl;
            if (refreshTimer != null) {
                refreshTimer.clearTimers();
            }
        } else if (!alreadyFound && dev.devType != 1) {
            foundDevices.put(dev.device_id, dev);
            foundText.setText(getString(R.string.txt_adddev_device_found_tip, foundDevices.size() + extraFoundCount));
        }
    }

    private void queryNewPlatformDevices() {
        // Uses the platform flag that IpcCountFragment's addDevices stored in statusInfo.
        DeviceApi.getAddingDevices(statusInfo.is_new_platform_dev, new HttpCallbacks.ListIntResultListener<AddingDeviceItem>() {
            @Override
            public void onListResultWithInt(int rspCode, List<AddingDeviceItem> list, int additionalData) {
                if (!isActive()) return;
                if (ResponseUtils.isSuccess(rspCode) && list != null && list.size() != 0) {
                    for (AddingDeviceItem item : list) {
                        AddDevInfo dev = new AddDevInfo(item.physical_id, item.device_type, item.pic_url);
                        onDeviceFound(dev);
                        // Checked after every item, so the screen moves on as soon as the target
                        // is reached, and the return skips the rest of the list. Example:
                        // totalDeviceCount 3, with one hub and two cameras, gives 2 + 1 = 3.
                        if (foundDevices.size() + extraFoundCount >= statusInfo.totalDeviceCount) {
                            // all devices found
                            if (timeoutTimer != null) {
                                timeoutTimer.clearTimers();
                            }
                            if (scanTimer != null) {
                                scanTimer.clearTimers();
                            }
                            if (refreshTimer != null) {
                                refreshTimer.clearTimers();
                            }
                            List<AddDevInfo> devs = toList(foundDevices);
                            if (statusInfo.devId != null) {
                                startFragment(AutoAddNameFragment.newInstance(statusInfo, (ArrayList) devs), true);
                            } else {
                                startFragment(NameDevicesFragment.newInstance(statusInfo, (ArrayList) devs), true);
                            }
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * Only scheduled when statusInfo.is_new_platform_dev is false. A new NVR becomes the hub
     * directly, without going through onDeviceFound. Other new devices go to onDeviceFound with
     * their type and an icon URL built from their model.
     */
    private void queryNvrDevices() {
        DeviceApi.getOldDeviceList(0, 300, 0x0001FFF3, new DeviceApi.DeviceListCallback() {
            @Override
            public void onDeviceList(int rspCode, List<DeviceItem> devices, int total) {
                if (!isActive()) return;
                if (ResponseUtils.isSuccess(rspCode)) {
                    for (DeviceItem item : devices) {
                        if (item.isNewDevice() && item.isNvr()) {
                            // found NVR
                            if (statusInfo.devId == null) {
                                extraFoundCount++;
                                foundText.setText(getString(R.string.txt_adddev_device_found_tip, foundDevices.size() + extraFoundCount));
                                statusInfo.addType = 1;
                                statusInfo.devId = item.physical_id;
                                statusInfo.devType = 1;
                                statusInfo.hub_dev_pic_url = ApiUrls.getIconUrl(item.device_model);
                                if (refreshTimer != null) {
                                    refreshTimer.clearTimers();
                                }
                            }
                        } else if (item.isNewDevice()) {
                            AddDevInfo dev = new AddDevInfo(item.physical_id, item.type(), ApiUrls.getIconUrl(item.device_model));
                            onDeviceFound(dev);
                        }
                        // Runs for every item, old ones included, so the target can also be
                        // reached through finds made by the other poller.
                        if (foundDevices.size() + extraFoundCount >= statusInfo.totalDeviceCount) {
                            // all devices found
                            if (timeoutTimer != null) {
                                timeoutTimer.clearTimers();
                            }
                            if (scanTimer != null) {
                                scanTimer.clearTimers();
                            }
                            if (refreshTimer != null) {
                                refreshTimer.clearTimers();
                            }
                            List<AddDevInfo> devs = toList(foundDevices);
                            if (statusInfo.devId != null) {
                                startFragment(AutoAddNameFragment.newInstance(statusInfo, (ArrayList) devs), true);
                            } else {
                                startFragment(NameDevicesFragment.newInstance(statusInfo, (ArrayList) devs), true);
                            }
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * Copies the table's values into a new list and skips any value equal, by equals, to one
     * already added. The order follows the Hashtable's iteration, not the order devices were
     * found.
     */
    private List<AddDevInfo> toList(Hashtable<String, AddDevInfo> devTable) {
        List<AddDevInfo> devices = new ArrayList<>();
        for(AddDevInfo info : devTable.values()) {
            if (!devices.contains(info)) devices.add(info);
        }
        return devices;
    }

    public static WifiConnectFragment newInstance(StatusInfo statusInfo) {
        WifiConnectFragment fragment = new WifiConnectFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The scan poller repeats every 3000 ms after a 1000 ms delay. refreshTimer exists only on
        // the old platform and stays null otherwise, which is why every use of it checks for null.
        scanTimer = new CountdownTimer();
        scanTimer.scheduleTimer(scanTickListener, 1000L, 3000L);
        if (!statusInfo.is_new_platform_dev) {
            refreshTimer = new CountdownTimer();
            refreshTimer.scheduleTimer(refreshTickListener, 1000L, 5000L);
        }
        timeoutTimer = new CountdownTimer();
        // Timeout after 300000 ms, that is 5 minutes.
        timeoutTimer.postTimer(timeoutTickListener, 300000L);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.title_add_device_mode_one_key);
        foundText = (TextView) findView(R.id.tv_device_found);
        loadingImage = (AnimateImage)findView(R.id.piv_content);
        loadingImage.setImageResources(CommonResources.iconIds);
        loadingImage.startAnimation(750L);
        // Stays empty until the first device is found.
        foundText.setText("");
    }

    @Override
    public void onDestroy() {
        // Clearing every timer stops polling and the timeout once the screen is gone. Responses
        // already under way are dropped by the isActive() checks.
        if (timeoutTimer != null) {
            timeoutTimer.clearTimers();
        }
        if (scanTimer != null) {
            scanTimer.clearTimers();
        }
        if (refreshTimer != null) {
            refreshTimer.clearTimers();
        }
        loadingImage.stopAnimation();

        super.onDestroy();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_wifi_connect_zink, null);
    }
}
