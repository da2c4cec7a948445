/*
 * Live-view screen for a camera, doorbell, device group or NVR channel. It builds a player that
 * fits the device type, moves a play-status state machine forward, and reacts to view messages,
 * accessory-engine replies and library events. Every status change goes through updateStatus,
 * where filterStatusChange can drop it. createPlayer also creates the DeviceAccSetEngine and
 * starts three 3-second polls for alarm switch, device state and battery. The poll replies update
 * the action bar and can open an upgrade dialog. Upgrade candidates go from checkUpgrade or
 * checkDeviceUpgrade to updateDeviceList, with the upgradeDialog field and the shared ignore list
 * preventing repeat dialogs.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.UpgradeIgnoreList;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DbellPlayer;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.DeviceManager;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.adapter.MultiCameraAdapter;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivityLowPower;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
import com.cydedex.ui.event.AlarmRouter;
import com.cydedex.ui.media.callback.CameraActionView;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.playback.CameraPlayLauncher;
import com.cydedex.ui.media.playback.DeviceActivity;
import com.cydedex.ui.media.playback.PlaybackFragment;
import com.cydedex.ui.media.view.CameraActionBarView;
import com.cydedex.ui.media.view.CameraCallingView;
import com.cydedex.ui.media.view.CameraLiveMediaView;
import com.cydedex.ui.media.view.CameraPlayFreeCloudExpiringView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraStatusView;
import com.cydedex.ui.media.view.MediaStatusDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view widgets send commands back through the ActionListener methods onItemSelected and
 * onMessage. The device, channelIndex, getPlayer and the player callbacks overridden below are not
 * declared here and come from PlaybackFragment.
 */
@SuppressLint("ValidFragment")
public class CameraPlayFragment2 extends PlaybackFragment implements ActionListener {

    /**
     * Last status that filterStatusChange accepted; it decides whether the next status may pass.
     * It starts null, which matches none of the blocking states, so the first status is accepted.
     */
    private CameraActionView.PlayStatus currentStatus;
    private MultiCameraAdapter channelAdapter;
    private RecyclerView gridView;
    private VisibilityListenerFrameLayout gridContainer;

    /**
     * Loaded per device from UserPrefs in createPlayer (default 2) and passed to startLiveStream
     * on every startPlay.
     */
    int streamType = 0;
    /**
     * Last known spotlight state. toggleSpotlight asks for the opposite value, and onStatusChanged
     * flips this field between 0 and 1 only after the device confirms.
     */
    int spotlightSwitch = 0;
    /**
     * Set whenever a device-info refresh restarts playback. onResume then resumes playback instead
     * of refreshing again, unless the device is offline.
     */
    private boolean refreshPending = false;
    private final DeviceManager deviceManager = DeviceManager.getInstance();
    private int absoluteTime = 0;
    /**
     * Makes updateStatus ignore the first STATUS_START_PLAY, so only later ones call startPlay.
     */
    private boolean firstPlay = true;
    /**
     * Set only when checkDeviceUpgrade finds the current device with update_state 3. Until then
     * each battery reply queries upgrades again.
     */
    private boolean upgradeChecked = false;
    /**
     * Last battery percentage from an engine reply. Both upgrade dialogs refuse to start an
     * upgrade at 10 or below. Because it starts at 0, an upgrade tapped before any battery reply
     * shows the low-battery message.
     */
    private int batteryLevel = 0;

    /**
     * Puts the device in the fragment arguments as a Serializable under "device_item", so it comes
     * back when the fragment is re-created.
     */
    public static CameraPlayFragment2 newInstance(DeviceItem device) {
        CameraPlayFragment2 fragment = new CameraPlayFragment2();
        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Cleared in onPause and set in onResume. The timer-driven queries check it, so they do
     * nothing while the fragment is paused.
     */
    boolean resumed = true;
    /**
     * One Timer thread runs all three polling tasks off the UI thread. It is cancelled in
     * onDestroy.
     */
    Timer timer = new Timer();

    private CameraActionBarView actionBarView;
    private CameraStatusView statusView;
    protected CameraPlayView playView;
    protected CameraCallingView callingView;
    private CameraLiveMediaView portLiveView;
    private CameraLiveMediaView landLiveView;
    private CameraPlayFreeCloudExpiringView freeCloudExpiringView;
    /**
     * Passes statuses, messages and player callbacks on to every view registered in initViews.
     */
    protected MediaStatusDispatcher playViewController;

    /**
     * Devices with pending upgrades, taken from checkUpgrade's callback. Entries are removed as
     * their dialogs are dismissed or handled, and refreshOrPlay shows the next one before it
     * resumes playback.
     */
    private List<DeviceItem> deviceList;
    private DeviceAccSetEngine accSetEngine;

    /**
     * Makes sure the spotlight state is queried only once, on the first media frame.
     */
    boolean sensorStarted = false;
    /**
     * Set by either button of the optional upgrade dialog, so showUpgradeDialog never opens it
     * again for this fragment.
     */
    boolean upgradeDialogShown = false;
    /**
     * The upgrade dialog currently created, of either kind; null means none is open.
     */
    private Dialog upgradeDialog;
    /**
     * Shared list of physical ids whose upgrade prompt the user declined. updateDeviceList skips
     * these ids.
     */
    private UpgradeIgnoreList deviceStore;

    private DeviceAccSetEngine.OperateCallback accSetListener;

    /**
     * Asks the DeviceManager for upgrades of this device. A successful, non-empty answer is stored
     * in deviceList, and updateDeviceList(true) then picks a device to prompt for. Returns the
     * manager's immediate result, or false when no manager is available.
     */
    private boolean checkUpgrade() {
        if (deviceManager != null) {
            return deviceManager.checkUpgradeForDevice(device,
                    true, new DeviceManager.DeviceListCallback() {
                        @Override
                        public void onResult(int result, List<DeviceItem> data) {
                            if (ResponseUtils.isSuccess(result) && !SystemUtils.isListEmpty(data) && data.size() > 0) {
                                deviceList = data;
                                updateDeviceList(true);
                            }
                        }
                    });
        }
        return false;
    }

    /**
     * Opens the low-power upgrade screen, passing the device under the same "device_item" key that
     * newInstance uses.
     */
    private void openUpdateActivity(DeviceItem item) {
        Intent intent = new Intent(context, UpdateDeviceActivityLowPower.class);
        intent.putExtra("device_item", item);
        startActivity(intent);
    }

    /**
     * Reads motion_detection from the first entry of "data" and passes it as Message.what to the
     * portrait live view. The result code is not checked: a failed request, a null response or an
     * empty array all end silently in the catch.
     */
    private void handleMotionDetection(int result, JSONObject response) {
        try {
            int motionDetection = ((JSONObject) response.getJSONArray("data").get(0)).getInt("motion_detection");
            Message data = new Message();
            data.what = motionDetection;
            portLiveView.onMessage(32768, data);
        } catch (Exception e) {
        }
    }

    /**
     * True while the low-battery tip may still appear. showLowPowerTip clears it, so the tip shows
     * at most once per fragment.
     */
    private boolean lowPowerTipShown = true;

    /**
     * Keeps the latest absolute playback time after the superclass has handled it.
     */
    @Override
    public void OnAbsoluteTime(int time) {
        super.OnAbsoluteTime(time);
        if (time != absoluteTime) {
            absoluteTime = time;
        }
    }

    /**
     * Shows the opening status and asks the server to switch the current device on. On success the
     * on and status flags are set locally, so later isDeviceon checks pass without a refresh.
     * Playback restarts only for play type zero. On failure the status becomes open-failed and a
     * toast is shown.
     */
    private void openCamera() {
        updateStatus(CameraActionView.PlayStatus.STATUS_CAMERA_OPENING);
        if (deviceManager != null) {
            deviceManager.turnOn(getCurrentDevice(), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (ResponseUtils.isSuccess(result)) {
                        getCurrentDevice().device_on = 1;
                        getCurrentDevice().device_status = 1;

                        if (isPlayTypeZero()) {
                            startPlay(channelIndex);
                        }
                    } else {
                        updateStatus(CameraActionView.PlayStatus.STATUS_CAMERA_OPEN_FAILED);
                        AppUtils.showShortToastRes(R.string.tip_play_failed_on_camera);
                    }
                }
            });
        }
    }

    /**
     * Optional-upgrade dialog with two buttons. It returns early when the fragment is detached,
     * when a dialog object already exists, or when the user has already answered one. The first
     * listener ignores this device; the second starts the upgrade unless the battery is too low.
     */
    private void showUpgradeDialog(DeviceItem item) {
        if (!isFragmentAttached()) {
            return;
        }

        if (upgradeDialog != null) {
            return;
        }

        if (upgradeDialogShown) {
            return;
        }

        upgradeDialog = DialogHelper.createForceUpgradeDialogTwoButtons(context, item, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This flag is set before the list is run again below. That run can therefore open
                // only a forced-upgrade dialog, because showUpgradeDialog now returns at its third
                // check.
                upgradeDialogShown = true;
                if (upgradeDialog != null) {
                    upgradeDialog.dismiss();
                    upgradeDialog = null;

                    // Recording the id makes every later pass of updateDeviceList skip this
                    // device. Only the first matching list entry is then removed.
                    deviceStore.addIgnoredDevice(item.physical_id);
                    if (deviceList != null && deviceList.size() > 0) {
                        for (int i = 0; i < deviceList.size(); i++) {
                            if (deviceList.get(i).physical_id.equals(item.physical_id)) {
                                deviceList.remove(i);
                                break;
                            }
                        }
                    }

                    // Runs the remaining candidates again without the current-device filter, so
                    // another device in the list can still get its prompt.
                    if (!SystemUtils.isListEmpty(deviceList)) {
                        updateDeviceList(false);
                    }
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                upgradeDialogShown = true;
                if (upgradeDialog != null) {
                    upgradeDialog.dismiss();
                    upgradeDialog = null;
                }
                // Example: batteryLevel 10 shows the low-battery dialog and stops; 11 opens the
                // upgrade screen.
                if (batteryLevel <= 10) {
                    showLowBatteryDialog();
                    return;
                }

                openUpdateActivity(item);
            }
        });

    }

    /**
     * Forced-upgrade dialog with one button. It skips only when an existing dialog is actually
     * showing, so a reference to a dismissed dialog is replaced. The dialog stays open until the
     * server accepts startUpdate; then it closes and the upgrade screen opens. On failure an error
     * toast appears and the dialog stays.
     */
    private void showForceUpgradeDialog(DeviceItem item) {
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            return;
        }
        upgradeDialog = DialogHelper.createForceUpgradeDialog(context, item,false,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (batteryLevel <= 10) {
                    showLowBatteryDialog();
                    return;
                }

                DeviceManager.getInstance().startUpdate(item, new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        if (ResponseUtils.isSuccess(result)) {
                            if (upgradeDialog != null) {
                                upgradeDialog.dismiss();
                                upgradeDialog = null;
                            }
                            Intent intent = new Intent(context, UpdateDeviceActivityLowPower.class);
                            intent.putExtra("device_item", item);
                            startActivity(intent);
                        } else {
                            AppUtils.showShortToast( ResponseUtils.getErrorMessage(result) );
                        }
                    }
                });
            }
        });
    }

    // Looks for a listed device that belongs to this device (group member or NVR channel) and is not ignored.
    private void updateDeviceList(boolean filterOnly){
        // Shared across the list loop. Each branch sets it when the listed item matches, and the
        // first match breaks out after opening one dialog.
        boolean found = false;
        for (DeviceItem item : deviceList) {
            // Group case: a listed item matches when it is a member of device.devices and is not
            // ignored. With filterOnly, a non-ignored member that is also the current device ends
            // the method at once, with no dialog.
            if (device.isGroup()) {
                List<DeviceItem> list = device.devices;
                if (filterOnly) {
                    for (int i = 0; i < list.size(); i++) {
                        if (item.physical_id.equals(list.get(i).physical_id)
                                && !deviceStore.isIgnoredDevice(item.physical_id)
                                && item.physical_id.equals(getCurrentDevice().physical_id)) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        return;
                    }
                }

                for (int i = 0; i < list.size(); i++) {
                    if (item.physical_id.equals(list.get(i).physical_id)
                            && !deviceStore.isIgnoredDevice(item.physical_id)
                            && (!filterOnly || item.physical_id.equals(getCurrentDevice().physical_id))) {
                        found = true;
                        break;
                    }
                }
            } else if (device.type() == 1 && device.passive_device != null) {
                List<AccessItem> devices = device.passive_device;
                if (filterOnly) {
                    for (int i = 0; i < devices.size(); i++) {
                        if (item.physical_id.equals(devices.get(i).physical_id)
                                && !deviceStore.isIgnoredDevice(item.physical_id) &&
                                item.physical_id.equals(getCurrentDevice().physical_id)) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        return;
                    }
                }

                for (int i = 0; i < devices.size(); i++) {
                    if (item.physical_id.equals(devices.get(i).physical_id)
                            && !deviceStore.isIgnoredDevice(item.physical_id)) {
                        found = true;
                        break;
                    }
                }
            } else if (item.physical_id.equals(this.device.physical_id)) {
                found = !deviceStore.isIgnoredDevice(item.physical_id);
            }

            if (found) {
                // The device's forced-upgrade flag decides which dialog opens, and the break
                // limits each call to one dialog.
                if (item.isForceUpgrade()) {
                    showForceUpgradeDialog(item);
                } else {
                    showUpgradeDialog(item);
                }
                break;
            }
        }
    }

    @Override
    protected boolean isAutoPlay() {
        return true;
    }

    /**
     * Handles the device-info request made during a refresh. On success the DeviceItem is rebuilt
     * from every non-group entry for groups, or from the first entry otherwise. A JSON error marks
     * play as failed but still falls through to the on/off check. Network loss and other failures
     * stop play with their own statuses.
     */
    private void onDeviceInfoResult(int result, JSONObject response) {
        if (ResponseUtils.isSuccess(result)) {
            try {
                if (device.isGroup()) {
                    JSONArray array = response.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        if (!object.has("gid")) {  // not is group
                            updateDeviceInfo(DeviceItem.createFromJson(object));
                        }
                    }
                } else {
                    JSONArray array = response.getJSONArray("data");
                    JSONObject object = array.getJSONObject(0);
                    updateDeviceInfo(DeviceItem.createFromJson(object));
                }
            } catch (JSONException e) {
                stopPlay();
                updateStatus(CameraActionView.PlayStatus.STATUS_PLAY_FAILED);
            }

            // Read after updateDeviceInfo so the fresh flags are seen. Offline devices skip both
            // checks and keep playing.
            DeviceItem item = getCurrentDevice();
            if (item.isOnline()) {
                if (!item.isDeviceon()) {
                    stopPlay();
                    updateStatus(CameraActionView.PlayStatus.STATUS_CAMERA_OFF);
                    return;
                } else if (item.isSharedVideoOff()) {
                    stopPlay();
                    updateStatus(CameraActionView.PlayStatus.STATUS_PERMISSION_LIMITED);
                }
            }
        } else if (ResponseUtils.isNetworkUnavailable(result)) {
            stopPlay();
            updateStatus(CameraActionView.PlayStatus.STATUS_NETWORK_UNAVAILABLE);
        } else {
            stopPlay();
            updateStatus(CameraActionView.PlayStatus.STATUS_PLAY_FAILED);
        }
        // Issued on every path but camera off, whose status it would replace; swallowed by
        // filterStatusChange while the status is permission-limited.
        updateStatus(CameraActionView.PlayStatus.STATUS_UPDATE_DEV_INFO);
    }

    /**
     * Owned devices, or no device at all, may always play. An NVR is checked as a whole; anything
     * else is checked by its current device, such as a group member. A refusal has already set the
     * permission-limited status through checkItemPermission.
     */
    public boolean checkPlayPermission() {
        if (device == null) {
            return true;
        }

        if (device.isOwned()) {
            return true;
        }

        int flag = 0;
        if (device.isNvr()) {
            flag = checkItemPermission(device);
        } else {
            flag = checkItemPermission(getCurrentDevice());
        }
        return flag != 0;
    }

    /**
     * Returns 1 for owned items and for items that have the "rb" permission. Otherwise it sets the
     * permission-limited status and returns 0.
     */
    public int checkItemPermission(DeviceItem item) {
        if (!item.isOwned()) {
            if (!item.hasPermission("rb")) {
                updateStatus(CameraActionView.PlayStatus.STATUS_PERMISSION_LIMITED);
                return 0;
            }
        }
        return 1;
    }

    /**
     * Returns true when updateStatus must drop the new status. Example: with currentStatus
     * CAMERA_OFF, RESUME_PLAYING is dropped and the status stays off, but REFRESH_DEV_INFO is
     * accepted. While the network-unavailable status is shown, pause, resume and time-out pass
     * only once the "key_network_available" preference reads true.
     */
    private boolean filterStatusChange(CameraActionView.PlayStatus newStatus) {
        Logger.logInfo("mOldStatus = " + currentStatus + " -- newStatus = " + newStatus
                + " -- network = " + CommonPrefs.getBoolean("key_network_available", false));

        if (newStatus == CameraActionView.PlayStatus.STATUS_PAUSE_PLAYING
                || newStatus == CameraActionView.PlayStatus.STATUS_RESUME_PLAYING
                || newStatus == CameraActionView.PlayStatus.STATUS_CONNECTED_TIME_OUT) {
            if (currentStatus == CameraActionView.PlayStatus.STATUS_CAMERA_OFF
                    || currentStatus == CameraActionView.PlayStatus.STATUS_PERMISSION_LIMITED
                    || currentStatus == CameraActionView.PlayStatus.STATUS_OFFLINE
                    || currentStatus == CameraActionView.PlayStatus.STATUS_CAMERA_OPEN_FAILED) {

                return true;
            } else if (currentStatus == CameraActionView.PlayStatus.STATUS_NETWORK_UNAVAILABLE) {
                if (!CommonPrefs.getBoolean("key_network_available", false)) {
                    return true;
                }
            }
        }

        // Permission-limited is recorded and sent to the views right here. It returns true, so
        // updateStatus does nothing more with it.
        if (newStatus == CameraActionView.PlayStatus.STATUS_PERMISSION_LIMITED) {
            playViewController.setActionListener(newStatus);
            currentStatus = newStatus;
            return true;
        }

        // While limited, every status except REFRESH_DEV_INFO is dropped and currentStatus stays
        // unchanged. Only a refresh can leave this state.
        if (currentStatus == CameraActionView.PlayStatus.STATUS_PERMISSION_LIMITED &&
                newStatus != CameraActionView.PlayStatus.STATUS_REFRESH_DEV_INFO) {
            return true;
        }

        currentStatus = newStatus;

        return false;
    }

    /**
     * Single entry point for status changes. After the filter, every accepted status goes to the
     * views, and only the cases below also act on the player. H264, H265 and all unlisted statuses
     * only update the views.
     */
    public void updateStatus(CameraActionView.PlayStatus newStatus) {
        Logger.logInfo("updateStatus status:" + newStatus);
        if (filterStatusChange(newStatus)) {
            return;
        }

        if (playViewController != null) {
            playViewController.setActionListener(newStatus);
        }

        switch (newStatus) {
            // Restarts playback on the current channel. Single non-NVR devices also reload their
            // info: new-platform devices through getDeviceList and onDeviceInfoResult, others
            // through checkUpgrade. Groups and NVRs only restart playback.
            case STATUS_REFRESH_DEV_INFO: {
                refreshPending = true;
                startPlay(channelIndex);
                if (!device.isGroup() && !device.isNvr()) {
                    DeviceItem currentDevice = getCurrentDevice();
                    if (currentDevice.isNewPlatformDevice()) {
                        DeviceApi.getDeviceList(currentDevice.physical_id, new RequestManager.HttpResultListener() {
                            @Override
                            public void onHttpResult(int result, JSONObject response) {
                                onDeviceInfoResult(result, response);
                            }
                        });
                    } else {
                        checkUpgrade();
                    }
                }
            }
            break;
            case STATUS_START_PLAY: {
                Log.e("aaa", "点播啊   STATUS_START_PLAY -- mCurrChannel = " + channelIndex);
                if (firstPlay) {
                    firstPlay = false;
                    return;
                }
                startPlay(channelIndex);
            }
            break;
            case STATUS_START_PLAY_H264: {
                Logger.logInfo("STATUS_START_PLAY H264 -- mCurrChannel = " + channelIndex);
            }
            break;
            case STATUS_START_PLAY_H265: {
                Logger.logInfo("STATUS_START_PLAY H265-- mCurrChannel = " + channelIndex);
            }
            break;
            // Stops the stream and any recording but keeps the player, so a later resume can call
            // startPlay on it.
            case STATUS_PAUSE_PLAYING: {
                DevicePlayer player = (DevicePlayer) getPlayer();
                if (player != null) {
                    player.stop();
                    stopRecord();
                }
            }
            break;
            case STATUS_RESUME_PLAYING: {
                startPlay(channelIndex);
            }
            break;
            default: {

            }
            break;
        }
    }

    /**
     * Reaction to a tap on a status shown by the views; it arrives as message 524288 with the
     * status in data.obj. Off, offline and limited states ask for a refresh, and network loss
     * opens Wi-Fi settings. Any other status plays again, or refreshes first if the device is
     * switched off.
     */
    private void handleStatusAction(CameraActionView.PlayStatus status) {
        switch (status) {
            case STATUS_OFFLINE:
            case STATUS_PERMISSION_LIMITED:
            case STATUS_CAMERA_OFF:
                updateStatus(CameraActionView.PlayStatus.STATUS_REFRESH_DEV_INFO);
                break;
            case STATUS_NETWORK_UNAVAILABLE:
                startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                break;
            default:
                if (!getCurrentDevice().isDeviceon()) {
                    updateStatus(CameraActionView.PlayStatus.STATUS_REFRESH_DEV_INFO);
                    break;
                }
                updateStatus(CameraActionView.PlayStatus.STATUS_START_PLAY);
                break;
        }
    }

    /**
     * While pending upgrade candidates remain, the next dialog is shown in place of resuming. With
     * none left, the player is reused for the current play type and channel and the given status
     * is applied.
     */
    private void refreshOrPlay(CameraActionView.PlayStatus status) {
        if (!SystemUtils.isListEmpty(deviceList)) {
            updateDeviceList(false);
        } else {
            reusePlayer(getPlayType(), channelIndex);
            updateStatus(status);
        }
    }

    /**
     * Checks permission first; a refusal has already shown the limited status. It then updates the
     * signal view, switches the player to the channel and starts the live stream with streamType.
     */
    private void startPlay(int channel) {
        if (!checkPlayPermission()) {
            return;
        }

        playView.onSignalChanged(channel);
        switchChannel(channel);

        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            Log.e("aaa", "点播类型    " + streamType);
            player.startLiveStream(streamType);
        }
    }

    private void stopPlay() {
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            player.stop();
        }
    }

    /**
     * The selected position is passed straight to onMessage as the message code.
     */
    @Override
    public void onItemSelected(int position) {
        onMessage(position, null);
    }

    /**
     * Resets the views before the superclass stops saving.
     */
    @Override
    public void stopSaving() {
        playViewController.onViewReset();
        super.stopSaving();
    }

    /**
     * Each call shows or hides the channel grid, depending on its current visibility.
     */
    @Override
    public void initPlayerView() {
        if (gridContainer != null) {
            gridContainer.setVisibility(gridContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Code 65536 toggles the spotlight and does not reach the views. Every other code goes to the
     * dispatcher first and is then handled here. Codes with no case below only reach the views.
     */
    @Override
    public void onMessage(int msg, Message data) {
        Logger.logInfo("111111111111111111113>" + msg);
        if (msg == 65536) {
            toggleSpotlight();
            return;
        }

        if (playViewController != null) {
            playViewController.onMessage(msg, data);
        }

        switch (msg) {
            case 1: {
                Intent intent = new Intent(context, ShareDeviceActivity.class);
                intent.putExtra("extra_device_id", device.physical_id);
                startActivity(intent);
            }
            break;
            case 2: {
                togglePlay();
            }
            break;
            // Sbell players switch the stream on their secondary player. Any media type other than
            // 2 switches to 2. From 2, type 1 devices go to 0, and other devices go to 1 if the
            // current device supports full-screen play, or 0 if not. Example: a
            // full-screen-capable doorbell goes from 2 to 1, and the next press goes back to 2.
            case 4: {
                DevicePlayer player = (DevicePlayer) getPlayer();
                if (player instanceof SbellPlayer) {
                    player = ((SbellPlayer) player).getSecondaryPlayer();
                }
                if (player != null) {
                    if (device.isExtendValid(24, false)) {
                        if (player.getMediaType() != 2) {
                            player.changeStreamType(2);
                        } else {
                            if (playView != null) {
                                playView.hideAbsoluteTime();
                            }
                            if (device.type() == 1) {
                                player.changeStreamType(0);
                            } else {
                                if (device.type() != 1) {
                                    if (getCurrentDevice().isSupportFullScreenPlay()) {
                                        player.changeStreamType(1);
                                    } else {
                                        player.changeStreamType(0);
                                    }
                                }
                            }
                        }
                        updateStatus(CameraActionView.PlayStatus.STATUS_CHANGE_STREAM);
                    } else {
                        if (player.getMediaType() != 2) {
                            player.changeStreamType(2);
                        } else {
                            if (playView != null) {
                                playView.hideAbsoluteTime();
                            }
                            if (device.type() == 1) {
                                player.changeStreamType(0);
                            } else {
                                if (device.type() != 1) {
                                    if (getCurrentDevice().isSupportFullScreenPlay()) {
                                        player.changeStreamType(1);
                                    } else {
                                        player.changeStreamType(0);
                                    }
                                }
                            }
                        }

                        updateStatus(CameraActionView.PlayStatus.STATUS_CHANGE_STREAM);
                    }
                }
                break;
            }
            case 8: {
                // The lock field may be null when no orientation lock was set, so the toggle is
                // skipped.
                PlaybackFragment.OrientationLock orientationLock = this.orientationLock;
                if (orientationLock != null) {
                    orientationLock.toggleOrientationLock();
                }
            }
            break;
            case 32: {
                openCamera();
            }
            break;
            case 4096: {
                // data.what equal to 0 shows the activity action bar. This expects a non-null
                // Message and a DeviceActivity host.
                if (isNineToSixteenDevice()) {
                    ((DeviceActivity) getActivity()).setActionBarShown(data.what == 0);
                }
            }
            break;
            case 524288: {
                handleStatusAction((CameraActionView.PlayStatus) data.obj);
            }
            break;
            // Type 30 devices open the passive channel's alarm screen. With CVR permission,
            // devices other than types 1 and 2 switch to play type 2, either in place or through a
            // new launch. Otherwise, if playback is allowed, the host switches to play type 1.
            case 1048576: {
                if (device.type() == 30) {
                    AlarmRouter.openPassiveChannel(context, device, channelIndex);
                } else if (hasCvrPermission() && device.type() != 1 && device.type() != 2) {
                    if (getActivity() instanceof CameraPlayActivity) {
                        ((CameraPlayActivity) getActivity()).switchPlayType(2);
                    } else {
                        CameraPlayLauncher.launchCameraPlay(context, device, channelIndex, 2, 0L, false);
                    }
                } else if (canPlayback()) {
                    ((CameraPlayActivity) getActivity()).switchPlayType(1);
                }
            }
            break;
            case 67108864:
                togglePlay();
                break;
        }
    }

    /**
     * Sends a spotlight_switch command asking for the opposite of spotlightSwitch. The local value
     * changes only when onStatusChanged sees the device confirm it. A missing engine means nothing
     * is sent.
     */
    public void toggleSpotlight() {
        if (!isFragmentAttached()) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("msg_type", "spotlight_switch");
            if (spotlightSwitch != 1) {
                object.put("switch", "1");
            } else {
                object.put("switch", "0");
            }
        } catch (JSONException e) {
        }

        if (accSetEngine != null) {
            Log.e("aaa", "设置灯光     " + object.toString());
            accSetEngine.setCommonDevice(object.toString());
        }
    }

    /**
     * Runs on the timer thread every 3 seconds. It sends an op_type 5 query for this device and
     * skips while paused or detached.
     */
    public void queryAlarmSwitch() {
        if (!resumed) {
            return;
        }

        if (!isFragmentAttached()) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("op_type", 5);
            object.put("physical_id", device.physical_id);
        } catch (JSONException e) {
        }

        if (accSetEngine != null) {
            accSetEngine.getCommonDevice(object.toString());
        }
    }

    public void showLowBatteryDialog() {
        DialogHelper.createTextDialogDefault(context, "The battery level is too low for upgrading.\nPlease charge the battery to more than 10% before upgrading.", R.string.ok);
    }

    /**
     * Shows a tip only once per fragment and only at 20 percent or less. Example: 15 shows a
     * toast; 2 shows a dialog. Either one clears lowPowerTipShown. The caller passes only values
     * above 0.
     */
    void showLowPowerTip(int percent) {
        if (!lowPowerTipShown) {
            return;
        }

        if (percent > 20) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        if (percent <= 3) {
            lowPowerTipShown = false;
            DialogHelper.createTextDialogDefault(getContext(), "The device is about to run out of power, please charge it in time!", R.string.ok);
        } else {
            Toast.makeText(getContext(), "The device is with low power, please charge it in time!", Toast.LENGTH_SHORT).show();
            lowPowerTipShown = false;
        }
    }

    /**
     * Queries every device with an upgrade and looks for the current device's id. A match whose
     * update_state is not 3 returns without setting upgradeChecked, so the next battery reply
     * tries again. A state-3 match sets the flag and opens the forced or optional dialog.
     */
    public void checkDeviceUpgrade() {
        if (upgradeChecked) {
            return;
        }

        final DeviceItem current = getCurrentDevice();
        if (current == null) {
            return;
        }

        DeviceManager.getInstance().checkAllUpgrades(new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(int result, List<DeviceItem> list) {
                if (!ResponseUtils.isSuccess(result) || SystemUtils.isListEmpty(list)) {
                    return;
                }

                for (DeviceItem item : list) {
                    if (current.physical_id.contentEquals(item.physical_id)) {
                        if (item.update_state != 3) {
                            Log.e("aaa","升级状态不对");
                            return;
                        }

                        upgradeChecked = true;

                        if (item.isForceUpgrade()) {
                            showForceUpgradeDialog(item);
                            Log.e("aaa","强制升级===========  "+item.device_name);
                        } else {
                            Log.e("aaa","普通升级===========  "+item.device_name);
                            showUpgradeDialog(item);
                        }
                    }
                }
            }
        });
    }

    /**
     * Polls op_type 4 for this device every 3 seconds while resumed. accSetEngine must already
     * exist, which it does because createPlayer creates it before starting the timers.
     */
    public void requestDeviceState() {
        if (!resumed) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("op_type", 4);
            object.put("physical_id", device.physical_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        accSetEngine.getCommonDevice(object.toString());
    }

    /**
     * Polls op_type 6 for this device every 3 seconds while resumed. Its reply brings the
     * battery_percent that the engine callback uses.
     */
    public void queryBatteryStatus() {
        if (!resumed) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("op_type", 6);
            object.put("physical_id", device.physical_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        accSetEngine.getCommonDevice(object.toString());
    }

    /**
     * Asks once for the spotlight state using get_type rather than op_type. The reply sets
     * spotlightSwitch in the engine callback.
     */
    public void requestSpotlightState() {
        if (!isFragmentAttached()) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("get_type", "spotlight_switch");
            object.put("physical_id", device.physical_id);
        } catch (JSONException e) {
        }

        if (accSetEngine != null) {
            accSetEngine.getCommonDevice(object.toString());
        }
    }

    /**
     * Three fixed-delay tasks on one Timer thread, staggered by 0, 100 and 200 ms and repeating
     * every 3000 ms. This must run before onDestroy cancels the timer, because a cancelled Timer
     * throws IllegalStateException on schedule.
     */
    public void startTimers() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                queryAlarmSwitch();
            }
        }, 0, 3000);

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestDeviceState();
            }
        }, 100, 3000);

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                queryBatteryStatus();
            }
        }, 200, 3000);
    }

    /**
     * Picks the player by device type. NVR types 1 and 2 read the channel from saved state or
     * arguments and play the child device when one exists for that channel. Types 3 and 8 get
     * doorbell players, type 30 plays its channel, and 65535 plays the current device. The method
     * then wires the engine, timers, dispatcher and live-stream settings before returning the
     * player.
     */
    @Override
    protected VideoPlayer createPlayer(Bundle arg) {
        DevicePlayer player = null;
        switch (this.device.type()) {
            case 1:
            case 2: {
                // With saved state, a missing "dev_channel" gives 0. From arguments, a missing key
                // keeps the current channelIndex.
                if (arg != null) {
                    channelIndex = arg.getInt("dev_channel");
                } else if (getArguments() != null) {
                    channelIndex = getArguments().getInt("dev_channel", channelIndex);
                }

                DeviceItem item = getNvrChildDevice(channelIndex);
                if (item != null) {
                    player = new DevicePlayer(item, 0, 0);
                } else {
                    player = new DevicePlayer(this.device, 0, channelIndex);
                }
            }
            break;

            case 3: {
                player = new DbellPlayer(this.device);
            }
            break;

            case 8: {
                player = new SbellPlayer(this.device, this.device.getBindDevice());
            }
            break;

            case 30: {
                if (arg != null) {
                    channelIndex = arg.getInt("dev_channel");
                } else if (getArguments() != null) {
                    channelIndex = getArguments().getInt("dev_channel", channelIndex);
                }
                player = new DevicePlayer(this.device, 0, channelIndex);
            }
            break;

            case 65535:
                player = new DevicePlayer(getCurrentDevice(), 0, 0);
                break;

            default:
                player = new DevicePlayer(this.device, 0, 0);
                break;
        }

        // The engine is keyed by the device's id, not by the channel, so one engine serves every
        // channel.
        accSetEngine = new DeviceAccSetEngine(device.physical_id);
        accSetListener = new DeviceAccSetEngine.OperateCallback() {

            // Handles every engine reply. The keys are tested as substrings of the raw text before
            // parsing, so a reply without "power_mode" counts as mode 0. Mode 1 stores the battery
            // value without the above-zero check or the low-power tip; other modes do both. Either
            // way checkDeviceUpgrade runs when a battery value is present.
            @Override
            public void onResult6(int result, boolean binary, String response) {
                if (!isFragmentAttached()) {
                    return;
                }

                try {
                    int power_mode = 0;
                    if (response.contains("power_mode")) {
                        JSONObject object = new JSONObject(response);
                        power_mode = object.getInt("power_mode");
                    }
                    if( power_mode == 1 ){
                        Message data = new Message();
                        actionBarView.onMessage(34567,data);

                        if (response.contains("battery_percent")) {
                            JSONObject object = new JSONObject(response);
                            int battery_percent = object.getInt("battery_percent");
                            batteryLevel = battery_percent;
                            checkDeviceUpgrade();
                        }
                    }else{
                        if (response.contains("battery_percent")) {
                            JSONObject object = new JSONObject(response);
                            int battery_percent = object.getInt("battery_percent");
                            if (battery_percent > 0) {
                                Message data = new Message();
                                data.what = battery_percent;
                                actionBarView.onMessage(12345, data);
                                batteryLevel = battery_percent;
                                showLowPowerTip(battery_percent);
                            }
                            checkDeviceUpgrade();
                        }
                    }


                    // The Wi-Fi level goes to the action bar as Message.what, whatever the power
                    // mode.
                    if (response.contains("wifi_level")) {
                        JSONObject object = new JSONObject(response);
                        int wifi_level = object.getInt("wifi_level");

                        Message data = new Message();
                        data.what = wifi_level;
                        actionBarView.onMessage(23456, data);
                    }




                    // Stores the reported spotlight state so the next toggle asks for the opposite
                    // value.
                    if (response.contains("spotlight_switch")) {
                        JSONObject object = new JSONObject(response);
                        if (object.has("spotlight_switch")) {
                            Log.e("aaa", "查询灯光     " + response);
                            spotlightSwitch = object.getInt("spotlight_switch");
                            Message data = new Message();
                            data.what = spotlightSwitch;
                        }
                    }
                } catch (Exception e) {
                }

                // Every reply is passed on, whether or not it parsed. An exception above skips
                // only the rest of the parsing.
                onStatusChanged(result, binary, response);

            }
        };

        accSetEngine.setCallback(accSetListener);
        startTimers();
        if (playViewController != null) {
            playViewController.setPlayer(player);
        }

        // Default 2 when nothing is saved for this device. Example: nothing saved gives 2, and 2
        // is sent; a saved 1 plays stream 1 but sends 0 in the live parameters.
        streamType = UserPrefs.getInt("streamtype_" + this.device.physical_id, 2);
        DeviceApi.setPlayLiveParams(device.physical_id, 1, device.channel_id,
                streamType == 2 ? 2 : 0, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject response) {
                Log.e("aaa", "唤醒A " + response.toString());
            }
        });
        return player;
    }

    /**
     * Nine-to-sixteen devices get the doorbell layout; all others get the standard live layout.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        Logger.logInfoWithCaller();
        View view = null;
        if (isNineToSixteenDevice()) {
            view = inflater.inflate(R.layout.media_fragment_play_live_dbell_10, container, false);
        } else {
            view = inflater.inflate(R.layout.media_fragment_play_live, container, false);
        }
        return view;
    }

    /**
     * Some views may be missing from a layout; playView, callingView and gridContainer are
     * null-checked where they are used. Nine-to-sixteen devices get a reversed gradient behind the
     * portrait controls.
     */
    @Override
    protected void findViews() {
        Logger.logInfoWithCaller();
        gridContainer = (VisibilityListenerFrameLayout) findViewById(R.id.fl_scroll_grid_view_multi_row);
        gridView = (RecyclerView) findViewById(R.id.scroll_grid_view_multi_row);

        freeCloudExpiringView = (CameraPlayFreeCloudExpiringView) findViewById(R.id.camera_play_free_cloud_expiring_view);
        portLiveView = (CameraLiveMediaView) findViewById(R.id.camera_media_view_port);
        landLiveView = (CameraLiveMediaView) findViewById(R.id.camera_media_view_land);

        actionBarView = (CameraActionBarView) findViewById(R.id.camera_action_view);
        statusView = (CameraStatusView) findViewById(R.id.status_view);

        playView = (CameraPlayView) findViewById(R.id.camera_play_view);
        callingView = (CameraCallingView) findViewById(R.id.camera_calling_view);


        if (isNineToSixteenDevice()) {
            portLiveView.setBackgroundResource(R.drawable.gradient_reverse);
        }
    }

    /**
     * Ignores the view passed in and uses the YUV view inside playView. Nine-to-sixteen devices
     * stretch to a 0.5625 ratio, which is 9 divided by 16, turn off auto-rotate and lock the
     * activity to portrait.
     */
    @Override
    protected AbsPlayView createRenderView(View playView) {
        Logger.logInfoWithCaller();
        YuvPlayView v = (YuvPlayView) this.playView.getPlayView();
        if (isNineToSixteenDevice()) {
            v.setScaleType(AbsPlayView.ScaleType.FIT_XY);
            v.setViewRatio(0.5625f);
            super.setAutoRotate(false);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        return v;
    }

    /**
     * Registers every view with the dispatcher, then binds the player, which createPlayer has
     * already built. initExtra runs after that binding. When isSingleChannel() holds, a two-column
     * channel grid is set up, hidden at first, and the host is told the starting channel.
     * STATUS_INITIAL is issued last.
     */
    @Override
    protected void initViews(Bundle arg) {
        deviceStore = UpgradeIgnoreList.getInstance();
        playViewController = new MediaStatusDispatcher();
        playViewController.addListener(freeCloudExpiringView);
        playViewController.addListener(actionBarView);
        playViewController.addListener(statusView);
        playViewController.addListener(portLiveView);
        playViewController.addListener(landLiveView);

        if (playView != null) {
            playViewController.addListener(playView);
        }

        if (callingView != null) {
            playViewController.addListener(callingView);
        }

        playViewController.bindPlayer(this, (DevicePlayer) getPlayer(), this);
        initExtra(arg);

        if (isSingleChannel()) {
            channelAdapter = new MultiCameraAdapter(getActivity(), device);
            channelAdapter.setOnCameraClickListener(new MultiCameraAdapter.OnCameraClickListener() {
                @Override
                public void onCameraClick(View view, int position) {
                    // Tapping the current channel again does nothing.
                    if (channelIndex != position) {
                        channelIndex = position;

                        FragmentActivity activity = getActivity();
                        if (activity instanceof CameraPlayActivity) {
                            ((CameraPlayActivity) activity).selectChannel(position);
                        }

                        // For type 30, the battery and capacity bits are copied from the chosen
                        // channel. Bit 0 of the channel's capacity ORs in 0x800 (1<<11), 0x10000
                        // (1<<16) and supply 0x80 (1<<7). Otherwise bits 11, 16 and 7 are flipped
                        // where isExtendValid reports them, which are the same positions.
                        if (device.type() == 30) {
                            ArrayList<AccessItem> passives = device.passive_device;
                            if (passives != null && channelIndex < passives.size()) {
                                AccessItem passive = device.passive_device.get(channelIndex);
                                if (passive != null) {
                                    device.battery_level = passive.battery_level;
                                    if ((passive.device_capacity & 1) != 0) {
                                        device.device_extend_capacity = device.device_extend_capacity | 0x800L | 0x10000L;
                                        device.device_supply_capacity = device.device_supply_capacity | 0x80L;
                                    } else {
                                        if (device.isExtendValid(11, false)) {
                                            device.device_extend_capacity = SystemUtils.flipBit(device.device_extend_capacity, 11, 64);
                                        }

                                        if (device.isExtendValid(16, false)) {
                                            device.device_extend_capacity = SystemUtils.flipBit(device.device_extend_capacity, 16, 64);
                                        }

                                        if (device.isExtendValid(7, true)) {
                                            device.device_supply_capacity = SystemUtils.flipBit((int) device.device_supply_capacity, 7, 64);
                                        }
                                    }
                                }
                            }
                        }

                        // Groups and NVRs refresh, which restarts playback for the new channel;
                        // other devices just start playing. The grid then closes and event 401
                        // posts the new position.
                        updateStatus(device.isGroup() || device.isNvr() ? CameraActionView.PlayStatus.STATUS_REFRESH_DEV_INFO : CameraActionView.PlayStatus.STATUS_START_PLAY);
                        gridContainer.setVisibility(View.GONE);
                        PermissionResultPoster.postResult(new EventMessage(401, position));
                    }
                }
            });
            gridView.setAdapter(channelAdapter);
            gridView.setLayoutManager(new GridLayoutManager(getContext(), 2));
            gridView.setItemAnimator(new DefaultItemAnimator());
            gridContainer.setVisibility(View.GONE);
            // One handler both follows the grid's visibility and closes the grid on taps.
            VisibilityHandler handler = new VisibilityHandler();
            gridContainer.setVisibilityListener(handler);
            gridContainer.setOnClickListener(handler);
            ((CameraPlayActivity) getActivity()).selectChannel(channelIndex);
        } else {
            if (gridContainer != null) {
                gridContainer.setVisibility(View.GONE);
            }
        }

        updateStatus(CameraActionView.PlayStatus.STATUS_INITIAL);
    }

    /**
     * Stops the polling and pauses the stream. filterStatusChange drops the pause while the camera
     * is off, offline, limited or failed to open.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        updateStatus(CameraActionView.PlayStatus.STATUS_PAUSE_PLAYING);
    }

    /**
     * After an earlier refresh, an online device only resumes; otherwise a full refresh runs.
     * Motion-detection state is fetched again on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (refreshPending && !isOfflineDevice()) {
            updateStatus(CameraActionView.PlayStatus.STATUS_RESUME_PLAYING);
        } else {
            updateStatus(CameraActionView.PlayStatus.STATUS_REFRESH_DEV_INFO);
        }
        DeviceApi.getDeviceList(getCurrentDevice().physical_id, (result, response) -> handleMotionDetection(result, response));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the portrait or landscape arrangement of the views for the current configuration.
        playViewController.applyOrientation(getResources().getConfiguration());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (accSetEngine != null) {
            // Sends channel operation 3 for the current channel every time the fragment stops.
            accSetEngine.sendChannelOperation(3, channelIndex);
        }
    }

    /**
     * Tears down in this order: views, timer, sensor, subclass hook, engine, player, then the
     * superclass. The timer is cancelled before the engine reference is cleared.
     */
    @Override
    public void onDestroy() {
        playViewController.release();
        try {
            timer.cancel();
        } catch (Exception e) {
        }

        if (renderView instanceof YuvPlayView) {
            ((YuvPlayView) renderView).releaseSensor();
        }

        releaseExtra();
        if (accSetEngine != null) {
            accSetEngine.release();
            accSetEngine = null;
        }

        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            player.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onMediaData(byte[] data, byte[] motion, byte[] humanMeta, int timestamp) {
        // The first frame triggers the single spotlight query. Every frame updates the record time
        // from its timestamp.
        super.onMediaData(data, motion, humanMeta, timestamp);

        if (!sensorStarted) {
            sensorStarted = true;
            requestSpotlightState();
        }

        if (playView != null) {
            playView.setRecordTime(timestamp);
        }
    }

    @Override
    public void onPcmData(byte[] data, int size) {
        // The same audio goes to both live views, so whichever orientation is shown can draw it.
        super.onPcmData(data, size);
        portLiveView.setAudioPlayData(data, size);
        landLiveView.setAudioPlayData(data, size);
    }

    /**
     * Any rotation hides the channel grid. The talking state moves from the view being hidden to
     * the one being shown.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        playViewController.applyOrientation(newConfig);
        if (isSingleChannel()) {
            gridContainer.setVisibility(View.GONE);
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landLiveView.setTalking(portLiveView.getTalking());
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            portLiveView.setTalking(landLiveView.getTalking());
        }
    }


    /**
     * An open channel grid takes the back press and closes; otherwise the superclass handles it.
     */
    @Override
    public boolean handleBack() {
        if (gridContainer != null && gridContainer.getVisibility() == View.VISIBLE) {
            gridContainer.setVisibility(View.GONE);
            return true;
        }
        return super.handleBack();
    }

    /**
     * Errors reach the views only while attached.
     */
    @Override
    public void onErrorMessage(int errID, String errMsg) {
        if (!isFragmentAttached()) {
            return;
        }

        if (playViewController != null) {
            playViewController.onErrorMessage(errID, errMsg);
        }
    }

    /**
     * Code results reach the views only while attached.
     */
    @Override
    public void onCodeResult(int type, int result) {
        if (!isFragmentAttached()) {
            return;
        }

        if (playViewController != null) {
            playViewController.onCodeResult(type, result);
        }
    }

    /**
     * Spotlight results are handled before the attached check. spotlightSwitch flips only when
     * desc, result_reason and spotlight_switch_result all match. The portrait view is told only
     * for low-power devices whose capacity string contains "56". Then, while attached, cmd 1 or 33
     * failures become offline or time-out, cmd 2 success becomes stopped, and cmd 16 success
     * becomes playing.
     */
    @Override
    public void onStatusChanged(int cmd, boolean ok, String msg) {
        if (msg.contains("spotlight_switch_result")) {
            try {
                JSONObject object = new JSONObject(msg);
                if (object.getString("desc").equals("common set ok") && object.getString("result_reason").equals("OK")
                        && object.getString("spotlight_switch_result").equals("ok")) {

                    if (spotlightSwitch != 1) {
                        spotlightSwitch = 1;
                    } else {
                        spotlightSwitch = 0;
                    }

                    Message data = new Message();
                    data.what = spotlightSwitch;
                    if (device != null && device.isLowpowerDevice()) {
                        if (device.device_capacities.contains("56")) {
                            portLiveView.onMessage(65536, data);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Logger.logInfo("onCmdResult = " + cmd + " -- ok = " + ok + " -- content = " + msg);
        if (!isFragmentAttached()) {
            return;
        }

        if (playViewController != null) {
            playViewController.onStatusChanged(cmd, ok, msg);
        }

        switch (cmd) {
            case 1:
            case 33: {
                if (!ok) {
                    // Only an exact, case-insensitive "Device is offline" message counts as
                    // offline. Any other failure text, or none at all, becomes a time-out.
                    if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("Device is offline")) {
                        updateStatus(CameraActionView.PlayStatus.STATUS_OFFLINE);
                    } else {
                        updateStatus(CameraActionView.PlayStatus.STATUS_CONNECTED_TIME_OUT);
                    }
                }
            }
            break;
            case 2: {
                if (ok) {
                    updateStatus(CameraActionView.PlayStatus.STATUS_STOP_PLAYING);
                }
            }
            break;
            case 16: {
                if (ok) {
                    updateStatus(CameraActionView.PlayStatus.STATUS_DO_PLAYING);
                }
            }
            break;
        }
    }

    /**
     * Library events about upgrades. Event 311 closes the dialog, drops the device from the
     * candidates, and shows the next dialog or starts playing. Event 310 also ignores the device,
     * stores its upgrade fields, sets supply bit 0x40000000 (1<<30) on the matching record,
     * refreshes it through the manager, then shows the next dialog or refreshes.
     */
    @Override
    protected void handleLibraryEvent(EventMessage eventMessage) {
        switch (eventMessage.what) {
            case 311: {
                if (upgradeDialog != null) {
                    upgradeDialog.dismiss();
                    upgradeDialog = null;
                }

                if (deviceList != null && deviceList.size() > 0) {
                    DeviceItem item = (DeviceItem) eventMessage.obj;
                    for (int i = 0; i < deviceList.size(); i++) {
                        if (deviceList.get(i).physical_id.equals(item.physical_id)) {
                            deviceList.remove(i);
                            break;
                        }
                    }
                }
                refreshOrPlay(CameraActionView.PlayStatus.STATUS_START_PLAY);
            }
            break;
            case 310: {
                if (upgradeDialog != null) {
                    upgradeDialog.dismiss();
                    upgradeDialog = null;
                }

                // With no candidate list, event 310 only closes the dialog. A target that is not
                // in the list is not added to the ignore list, but its device record is still
                // updated.
                if (deviceList != null && deviceList.size() > 0) {
                    final DeviceItem target = (DeviceItem) eventMessage.obj;
                    for (int i = 0; i < deviceList.size(); i++) {
                        if (deviceList.get(i).physical_id.equals(target.physical_id)) {
                            deviceList.remove(i);
                            deviceStore.addIgnoredDevice(target.physical_id);
                            break;
                        }
                    }

                    if (device.isGroup()) {
                        for (int i = 0; i < device.devices.size(); i++) {
                            final DeviceItem item = device.devices.get(i);
                            if (item.physical_id.equals(target.physical_id)) {
                                item.last_version = target.last_version;
                                item.update_url = target.update_url;
                                item.update_state = target.update_state;
                                item.silence_upgrade = target.silence_upgrade;
                                item.device_supply_capacity |= 0x40000000L;

                                DeviceManager manager = deviceManager;
                                if (manager != null) {
                                    manager.refreshDevice(item, -1, null);
                                }
                                break;
                            }
                        }

                        refreshOrPlay(CameraActionView.PlayStatus.STATUS_REFRESH_DEV_INFO);

                    } else if (device.isNvr()) {
                        if (device.physical_id.equals(target.physical_id)) {
                            DeviceItem item = device;
                            item.last_version = target.last_version;
                            item.update_url = target.update_url;
                            item.update_state = target.update_state;
                            item.silence_upgrade = target.silence_upgrade;
                            item.device_supply_capacity |= 0x40000000L;
                            DeviceManager manager = deviceManager;
                            if (manager != null) {
                                manager.refreshDevice(item, -1, null);
                            }
                        } else {
                            // A non-NVR target is looked up among the passive channels and loaded
                            // asynchronously. The refresh below runs at once, without waiting for
                            // that load.
                            List<AccessItem> list = device.passive_device;
                            if (list != null) {
                                for (AccessItem access : list) {
                                    if (access.physical_id.equals(target.physical_id)) {

                                        DeviceManager manager = deviceManager;
                                        if (manager != null) {
                                            manager.getDeviceAsync(access.physical_id, new DeviceManager.DeviceItemCallback() {
                                                @Override
                                                public void onDeviceLoaded(DeviceItem item) {
                                                    if (item != null) {
                                                        item.last_version = target.last_version;
                                                        item.update_url = target.update_url;
                                                        item.update_state = target.update_state;
                                                        item.silence_upgrade = target.silence_upgrade;
                                                        item.device_supply_capacity |= 0x40000000L;
                                                        deviceManager.refreshDevice(item, -1, null);
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                        refreshOrPlay(CameraActionView.PlayStatus.STATUS_REFRESH_DEV_INFO);
                    } else {
                        // Single devices reload their own record, which replaces the device field.
                        // refreshOrPlay runs inside the callback, even when the load returns null.
                        DeviceManager manager = deviceManager;
                        if (manager != null) {
                            manager.getDeviceAsync(device.physical_id, new DeviceManager.DeviceItemCallback() {
                                @Override
                                public void onDeviceLoaded(DeviceItem device) {
                                    if (device != null) {
                                        CameraPlayFragment2.this.device = device;
                                        device.device_supply_capacity |= 0x40000000L;
                                        deviceManager.refreshDevice(CameraPlayFragment2.this.device, -1, null);
                                    }
                                    refreshOrPlay(CameraActionView.PlayStatus.STATUS_REFRESH_DEV_INFO);
                                }
                            });
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Empty hook for subclasses. It runs in initViews after the player is bound and before the
     * channel grid is set up.
     */
    protected void initExtra(Bundle arg) {
    }

    /**
     * Empty hook for subclasses. It runs in onDestroy after the timer and sensor are released and
     * before the engine is released.
     */
    protected void releaseExtra() {
    }

    /**
     * Keeps the host's title arrow and the orientation behaviour in step with the channel grid: an
     * open grid turns orientation changes off. A tap on the grid container or the grid itself
     * closes it. The host must be a CameraPlayActivity.
     */
    private class VisibilityHandler implements VisibilityListenerFrameLayout.VisibilityListener, View.OnClickListener {

        @Override
        public void onVisibilityChanged(int visibility) {
            boolean visible = (visibility == View.VISIBLE);
            ((CameraPlayActivity) getActivity()).updateTitleArrow(visible);
            if (visible) {
                disableOrientation();
            } else {
                enableOrientation();
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.fl_scroll_grid_view_multi_row || v.getId() == R.id.scroll_grid_view_multi_row) {
                gridContainer.setVisibility(View.GONE);
            }
        }
    }
}
