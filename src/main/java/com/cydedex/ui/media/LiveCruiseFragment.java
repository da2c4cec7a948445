/*
 * Drives the live view of a cruise camera: it builds a player suited to the device type, turns
 * playback and device events into status changes, and routes action-bar clicks by numeric message
 * code. updateStatus is the single gate for status changes: shouldIgnoreStatus filters each one
 * first, then the accepted status is reported, passed to the MediaStatusDispatcher that owns every
 * sub-view, and used to start, pause or refresh playback. Device-side settings (alarm, pet play,
 * presets, PTZ reset) go as JSON through a DeviceAccSetEngine, and its callback commits the
 * pending values once the device confirms them; cloud settings (auto cruise, motion tracking,
 * privacy) go through DeviceApi. Upgrade prompts come from DeviceManager lookups, with at most one
 * tracked dialog shown at a time and declined devices recorded in UpgradeIgnoreList. onResume
 * refreshes or resumes, onPause pauses, and onDestroy stops the timer and the engine.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.api.OpReporter;
import com.cydedex.cruise.CruiseDeleteActivity;
import com.cydedex.cruise.CruiseFavouriteActivity;
import com.cydedex.cruise.TipFullDialog;
import com.cydedex.cruise.TipImageDialog;
import com.cydedex.cruise.favourite.CruiseStore;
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
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.adapter.MultiCameraAdapter;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
import com.cydedex.ui.event.AlarmRouter;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraActionView.PlayStatus;
import com.cydedex.ui.media.playback.DeviceActivity;
import com.cydedex.ui.media.playback.PlaybackFragment;
import com.cydedex.ui.media.view.CameraActionBarView;
import com.cydedex.ui.media.view.CameraCallingView;
import com.cydedex.ui.media.view.CameraLiveMediaView;
import com.cydedex.ui.media.view.CameraPlayFreeCloudExpiringView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraStatusView;
import com.cydedex.ui.media.view.MediaStatusDispatcher;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 页面：巡航摄像机直播页面 */
@SuppressLint("ValidFragment")
public class LiveCruiseFragment extends PlaybackFragment implements ActionListener {
    /**
     * Message codes handled in onMessage, which onItemSelected also feeds; the positive codes are
     * distinct powers of two and the cruise-specific codes are negative, so every code must stay
     * unique across both groups.
     */
    private static final int WHAT_SHARE_DEVICE = 1;
    private static final int WHAT_VIDEO_SWITCH = 2;
    /** 切换码流 */
    private static final int WHAT_ACTION_STREAM_SWITCH = 4;
    private static final int WHAT_PAGE_ACTION = 8;
    /** 打开摄像头 */
    private static final int WHAT_CAMERA_OPEN = 32;
    /**
     * For 9:16 devices, the activity's action bar is shown only when msg.what is 0 and hidden for
     * any other value.
     */
    private static final int WHAT_SCREEN_TOGGLE = 0x1000;
    /** 点击了状态遮罩 */
    private static final int WHAT_STATUS_ACTION = 0x80000;
    /** 进入回放/事件页面 */
    private static final int WHAT_PLAYBACK_MODE = 0x00100000;
    /**
     * Handled exactly like WHAT_VIDEO_SWITCH: both call togglePlay.
     */
    private static final int WHAT_EXTRA_ACTION = 0x04000000;
    /** 自动巡航 */
    private static final int WHAT_AUTO_CRUISE = -1;
    /** 人形跟踪 */
    private static final int WHAT_MOTION_TRACE = -2;
    /** 隐私模式 */
    private static final int WHAT_DEVICE_ON = -3;

    /**
     * Adds a preset from the current view, subject to online, store-loaded, 6-preset and 1.5 s
     * checks; WHAT_CRUISE_FAVOURITES opens the preset list for this physical id.
     */
    private static final int WHAT_CRUISE_ADD_PRESET = -4;
    private static final int WHAT_CRUISE_FAVOURITES = -5;
    /** 云台复位 */
    private static final int WHAT_PTZ_RESET = -6;
    /** 警报开关 */
    private static final int WHAT_ALARM_SWITCH = -7;
    /** 逗宠开关 */
    private static final int WHAT_PET_SWITCH = -8;

    protected CameraCallingView callingView;
    protected CameraPlayView playView;
    /** UI的管理器 */
    protected MediaStatusDispatcher mediaViewController;

    /** 抽屉 */
    private VisibilityListenerFrameLayout gridContainer;
    private RecyclerView gridView;
    private CameraPlayFreeCloudExpiringView freeCloudExpiringView;
    private CameraActionBarView actionBarView;
    private CameraStatusView statusView;
    /** 播放视图-竖屏 */
    private CameraLiveMediaView cruiseLiveView;
    /** 播放视图-横屏 */
    private CameraLiveMediaView landLiveView;

    private MultiCameraAdapter deviceAdapter;

    private int pendingIndex = -1;

    // 用于控制 STATUS_RESUME_PLAYING 和 STATUS_REFRESH_DEV_INFO
    private boolean resumedOnce = false;

    /**
     * Shared DeviceManager singleton; it is package-visible so ConfirmUpgradeListener can start an
     * update through its owner.
     */
    final DeviceManager deviceEngine = DeviceManager.getInstance();

    /**
     * Devices whose two-button upgrade prompt was declined; refreshDeviceList skips any device
     * listed here. Set in initViews, so it is null until the views are built.
     */
    private UpgradeIgnoreList hiddenDeviceStore;

    /**
     * The single upgrade dialog being tracked; showRemoveDeviceDialog and showForceUpgradeDialog
     * do nothing while it is showing, and UpgradeCallback and events 310/311 dismiss it and clear
     * the field.
     */
    Dialog dialog;

    /** 当前状态 */
    private PlayStatus playStatus;

    /**
     * Last value seen by OnAbsoluteTime; a repeat of the same value is ignored, so the play view
     * is updated only on change.
     */
    private int absoluteTime = 0;

    /**
     * Background timer for the alarm-switch poll; stopTimers cancels it and sets it to null, after
     * which startQueryTimer schedules nothing.
     */
    Timer queryTimer = new Timer();
    /**
     * Non-null while a poll is scheduled, so repeated startQueryTimer calls from each startPlay do
     * not add more tasks.
     */
    TimerTask queryTask;

    /**
     * Loading dialog shown during cloud requests; showProgress and dismissProgress create and
     * clear it on the UI thread.
     */
    protected Dialog progressDialog;

    /**
     * Created in createPlayer for the device's physical id; it carries every JSON device command,
     * and accSetListener parses its replies. onDestroy stops it and sets it to null.
     */
    private DeviceAccSetEngine accSetEngine;

    private DeviceAccSetEngine.OperateCallback accSetListener;

    /**
     * Time of the last accepted preset add; 0 means none yet, so the first add skips the 1.5 s
     * check.
     */
    long lastPresetTime = 0L;

    /**
     * Devices with pending upgrades from loadDevices; entries are removed as their prompt is
     * declined or handled by events 310/311, and refreshDeviceList walks what remains.
     */
    private List<DeviceItem> deviceList;

    /**
     * Selected pet button: -1 for none, 1 to 3 for buttons A to C. A cleared selection is sent to
     * the device as mode 0, not -1.
     */
    int petMode = -1;
    /**
     * Time of the last accepted pet-button tap; starting at -1 lets the first tap through the 1 s
     * check.
     */
    long lastClickTime = -1;
    private View petViewA;
    private View petViewB;
    private View petViewC;
    private RelativeLayout petLayout;

    /** 处理设备信息查询结果并更新状态 */
    private void handleDeviceInfoResult(int i, JSONObject jsonObject) {
        // On success the fresh info is merged first, then one status is chosen from the current
        // device in priority order: offline, then camera off, then shared video off; only a fully
        // available device gets STATUS_UPDATE_DEV_INFO.
        if (ResponseUtils.isSuccess(i)) {
            try {
                if (device.isGroup()) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(j);
                        // Entries that carry a gid are skipped, so only member devices are merged
                        // into the group.
                        if (jsonObject1.has("gid"))continue;
                        DeviceItem info = DeviceItem.createFromJson(jsonObject1);
                        updateDeviceInfo(info);
                    }
                } else {
                    // Only the first data entry is used; an empty array throws, so play fails, but
                    // the status checks below still run after the catch and may replace that
                    // status.
                    JSONObject jsonObject1 = jsonObject.getJSONArray("data").getJSONObject(0);
                    DeviceItem info = DeviceItem.createFromJson(jsonObject1);
                    updateDeviceInfo(info);
                }
            } catch (JSONException e) {
                stopPlay();
                updateStatus(PlayStatus.STATUS_PLAY_FAILED);
            }
            DeviceItem currDevice = getCurrentDevice();
            if (!currDevice.isOnline()) {
                stopPlay();
                updateStatus(PlayStatus.STATUS_OFFLINE);
            } else if (!currDevice.isDeviceon()) {
                stopPlay();
                updateStatus(PlayStatus.STATUS_CAMERA_OFF);
            }else if (currDevice.isSharedVideoOff()) {
                stopPlay();
                updateStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
            } else {
                updateStatus(PlayStatus.STATUS_UPDATE_DEV_INFO);
            }
        } else if (ResponseUtils.isNetworkUnavailable(i)) {
            stopPlay();
            updateStatus(PlayStatus.STATUS_NETWORK_UNAVAILABLE);
        } else {
            stopPlay();
            updateStatus(PlayStatus.STATUS_PLAY_FAILED);
        }
    }

    /**
     * Returns true to drop a status change; when it accepts one, it also stores it in playStatus,
     * so later calls compare against it.
     */
    private boolean shouldIgnoreStatus(PlayStatus newStatus) {
        Logger.logInfo("mOldStatus = " + playStatus + " -- newStatus = " + newStatus + " -- network = " + CommonPrefs.getBoolean("key_network_available", false));
        // Pause, resume and timeout never replace a terminal mask (camera off, permission limited,
        // offline, open failed), nor the network mask while the saved network flag is false.
        // Example: after STATUS_OFFLINE, the STATUS_PAUSE_PLAYING from onPause is dropped and the
        // offline mask stays.
        if (newStatus == PlayStatus.STATUS_PAUSE_PLAYING
                || newStatus == PlayStatus.STATUS_RESUME_PLAYING
                || newStatus == PlayStatus.STATUS_CONNECTED_TIME_OUT) {
            if (playStatus == PlayStatus.STATUS_CAMERA_OFF
                    || playStatus == PlayStatus.STATUS_PERMISSION_LIMITED
                    || playStatus == PlayStatus.STATUS_OFFLINE
                    || playStatus == PlayStatus.STATUS_CAMERA_OPEN_FAILED) {
                return true;
            }
            if (playStatus == PlayStatus.STATUS_NETWORK_UNAVAILABLE
                    && !CommonPrefs.getBoolean("key_network_available", false)) {
                return true;
            }
        }
        // Permission-limited is applied to the dispatcher and stored here but reported as ignored,
        // so updateStatus neither reports it nor runs any playback step for it.
        if (newStatus == PlayStatus.STATUS_PERMISSION_LIMITED) {
            mediaViewController.setActionListener(newStatus);
            playStatus = newStatus;
            return true;
        }
        // While limited, only STATUS_REFRESH_DEV_INFO (sent by a tap on the mask) can move the
        // state on; every other status is dropped.
        if (playStatus == PlayStatus.STATUS_PERMISSION_LIMITED
                && newStatus != PlayStatus.STATUS_REFRESH_DEV_INFO) {
            return true;
        }
        playStatus = newStatus;
        return false;
    }

    /**
     * Shows the upgrade prompt for the next matching device in deviceList and stops after the
     * first prompt in the group or passive branches. isCurrent is true on the first load from
     * loadDevices and false when a declined prompt or a handled event chains to the next device.
     */
    private void refreshDeviceList(boolean isCurrent) {
        // For an NVR, the NVR itself is prompted before any child when it is listed and not
        // ignored.
        if (device.isNvr()) {
            for (DeviceItem item : deviceList) {
                if (item.physical_id.equals(device.physical_id) && !hiddenDeviceStore.isIgnoredDevice(item.physical_id)) {
                    showRemoveDeviceDialog(item);
                    return;
                }
            }
        }
        boolean shouldprompt = false;
        for (DeviceItem item : deviceList) {
            if (device.isGroup()) {
                List<DeviceItem> devices = device.devices;
                //根据初始化页面 标记进行判断
                if(isCurrent){
                    for (int j = 0; j < devices.size(); j++) {
                        if (item.physical_id.equals(devices.get(j).physical_id) && !hiddenDeviceStore.isIgnoredDevice(item.physical_id)
                                && item.physical_id.equals(getCurrentDevice().physical_id)) {
                            showRemoveDeviceDialog(item);
                            shouldprompt = true;
                            break;
                        }
                    }
                    if(shouldprompt){
                        return;
                    }
                }
                // Second pass: with isCurrent false, any listed member that is not ignored
                // qualifies; with isCurrent true, the on-screen test still applies, so it matches
                // what the first pass found.
                for (int j = 0; j < devices.size(); j++) {
                    if (item.physical_id.equals(devices.get(j).physical_id) && !hiddenDeviceStore.isIgnoredDevice(item.physical_id)) {
                        if(!isCurrent){
                            showRemoveDeviceDialog(item);
                            shouldprompt = true;
                            break;
                        } else if(item.physical_id.equals(getCurrentDevice().physical_id)){
                            showRemoveDeviceDialog(item);
                            shouldprompt = true;
                            break;
                        }
                    }
                }
            } else if (device.type() == 1 && device.passive_device != null) {
                List<AccessItem> devices = device.passive_device;
                //根据初始化页面 标记进行判断
                if(isCurrent){
                    for (int j = 0; j < devices.size(); j++) {
                        if (item.physical_id.equals(devices.get(j).physical_id) && !hiddenDeviceStore.isIgnoredDevice(item.physical_id)
                                && item.physical_id.equals(getCurrentDevice().physical_id)) {
                            showRemoveDeviceDialog(item);
                            shouldprompt = true;
                            break;
                        }
                    }
                    if(shouldprompt){
                        return;
                    }
                }
                for (int j = 0; j < devices.size(); j++) {
                    if (item.physical_id.equals(devices.get(j).physical_id) && !hiddenDeviceStore.isIgnoredDevice(item.physical_id)) {
                        showRemoveDeviceDialog(item);
                        shouldprompt = true;
                        break;
                    }
                }
            } else if (item.physical_id.equals(device.physical_id) && !hiddenDeviceStore.isIgnoredDevice(item.physical_id)) {
                showRemoveDeviceDialog(item);
            }
            // Set only by the group and passive branches, so one prompt ends the walk.
            if (shouldprompt) {
                break;
            }
        }
    }

    /** 点击了状态遮罩后的处理 */
    private void handleStatusAction(PlayStatus status) {
        // A tap on the offline, limited or camera-off mask retries with a full info refresh; any
        // other mask refreshes if the camera is off and otherwise starts playing again.
        switch(status) {
            case STATUS_OFFLINE:
            case STATUS_PERMISSION_LIMITED:
            case STATUS_CAMERA_OFF:
                updateStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                break;
            case STATUS_NETWORK_UNAVAILABLE:
                Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(wifiSettingsIntent);
                break;
            default:
                if (!getCurrentDevice().isDeviceon()) {
                    updateStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                } else {
                    updateStatus(PlayStatus.STATUS_START_PLAY);
                }
                break;
        }
    }

    /**
     * The device travels in the arguments under device_item. For type 37 the cruise preset store
     * starts loading here, before the view exists, because WHAT_CRUISE_ADD_PRESET refuses to act
     * until CruiseStore reports loaded.
     */
    public static LiveCruiseFragment newInstance(DeviceItem deviceItem) {
        LiveCruiseFragment fragment = new LiveCruiseFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        if(deviceItem.type() == 37) {
            CruiseStore.loadItems(deviceItem.physical_id,null);
        }
        return fragment;
    }

    /** 获取最新的设备对象 */
    private boolean loadDevices() {
        if (deviceEngine != null) {
            // A successful, non-empty result replaces deviceList and starts prompting with
            // isCurrent true. The method returns what checkUpgradeForDevice returns, or false
            // without an engine.
            return deviceEngine.checkUpgradeForDevice(device, true, new DeviceManager.DeviceListCallback() {
                @Override
                public void onResult(int code, List<DeviceItem> result) {
                    if (ResponseUtils.isSuccess(code) && !SystemUtils.isListEmpty(result) && result.size() > 0) {
                        deviceList = result;
                        refreshDeviceList(true);
                    }
                }
            });
        }
        return false;
    }

    /** 跳转到页面：升级页面 */
    final void openUpdateActivity(DeviceItem item) {
        // Package-visible so UpgradeCallback can open the upgrade page once an update request
        // succeeds.
        Intent intent = new Intent(context, UpdateDeviceActivity.class);
        intent.putExtra("device_item", item);
        startActivity(intent);
    }
    private void onPetButtonClick(View v) {
        // Taps within 1 s of the last accepted tap are dropped. Tapping the selected button clears
        // the selection and sends mode 0; tapping another button selects it, sends 1, 2 or 3 and
        // highlights only that one.
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 1000) {
            Log.e("aaa","点击太快");
            return; // 忽略点击
        }
        lastClickTime = now;
        // Example: with A selected (petMode 1), a tap on B 2 s later sets petMode 2, calls
        // setPetMode(2), resets the A and C backgrounds and highlights B.
        switch (v.getId()) {
            case R.id.mIvPetA:
                if (petMode == 1) {
                    // 当前 A 已选中，再次点击 A → 取消全部
                    petMode = -1;
                    Log.e("aaa","-------- 1");
                    setPetMode(0);
                    petViewA.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                } else {
                    Log.e("aaa","-------- 2");
                    petMode = 1;
                    setPetMode(1);
                    petViewA.setBackgroundResource(R.drawable.shape_imagview_round_bg_cruise_on);
                    petViewB.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                    petViewC.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                }
                break;
            case R.id.mIvPetB:
                if (petMode == 2) {
                    // 当前 B 已选中，再次点击 B → 取消全部
                    petMode = -1;
                    Log.e("aaa","-------- 3");
                    setPetMode(0);
                    petViewB.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                } else {
                    Log.e("aaa","-------- 4");
                    petMode = 2;
                    setPetMode(2);
                    petViewA.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                    petViewB.setBackgroundResource(R.drawable.shape_imagview_round_bg_cruise_on);
                    petViewC.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                }
                break;
            case R.id.mIvPetC:
                if (petMode == 3) {
                    // 当前 C 已选中，再次点击 C → 取消全部
                    petMode = -1;
                    Log.e("aaa","-------- 5");
                    setPetMode(0);
                    petViewC.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                } else {
                    Log.e("aaa","-------- 6");
                    petMode = 3;
                    setPetMode(3);
                    petViewA.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                    petViewB.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                    petViewC.setBackgroundResource(R.drawable.shape_imagview_round_bg_cruise_on);
                }
                break;
        }
    }
    /**
     * Shared by all three pet buttons; initViews attaches it only when AppConfig.isSggBuild() is
     * true.
     */
    View.OnClickListener clickListener = v -> onPetButtonClick(v);
    /** 打开摄像头 */
    private void startCameraOpen() {
        // The opening mask is shown before the request. On success device_on and device_status on
        // the current device are set to 1 so later checks see the camera on, and playback starts
        // only when the play type is zero. On failure STATUS_CAMERA_OPEN_FAILED is applied, which
        // then blocks pause, resume and timeout in shouldIgnoreStatus.
        updateStatus(PlayStatus.STATUS_CAMERA_OPENING);
        if (deviceEngine != null) {
            deviceEngine.turnOn(getCurrentDevice(), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int i) {
                    if (ResponseUtils.isSuccess(i)) {
                        getCurrentDevice().device_on = 1;
                        getCurrentDevice().device_status = 1;
                        if (isPlayTypeZero()) {
                            startPlay(channelIndex);
                        }
                    } else {
                        updateStatus(PlayStatus.STATUS_CAMERA_OPEN_FAILED);
                        AppUtils.showShortToastRes(R.string.tip_play_failed_on_camera);
                    }
                }
            });
        }
    }

    private void showRemoveDeviceDialog(final DeviceItem item) {
        // Skipped when the fragment is inactive or a tracked dialog is already showing; the
        // confirm button is handled by ConfirmUpgradeListener.
        if (!isActive()) return;
        if (dialog != null && dialog.isShowing()) return;
        // This first listener is the decline path: it closes the prompt, records the device in
        // hiddenDeviceStore, removes its first match from deviceList and chains to the next
        // candidate with isCurrent false.
        dialog = DialogHelper.createForceUpgradeDialogTwoButtons(context, item, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Checks the field, so a dialog already closed and cleared by UpgradeCallback or
                // event 310/311 does nothing here, not even recording the device as ignored.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                    hiddenDeviceStore.addIgnoredDevice(item.physical_id);
                    if (deviceList != null && deviceList.size() > 0) {
                        for (int j = 0; j < deviceList.size(); j++) {
                            DeviceItem item1 = deviceList.get(j);
                            if (item1.physical_id.equals(item.physical_id)) {
                                deviceList.remove(j);
                                break;
                            }
                        }
                    }
                    if (!SystemUtils.isListEmpty(deviceList)) {
                        refreshDeviceList(false);
                    }
                }
            }
        }, new ConfirmUpgradeListener(this, item));
    }

    private void showForceUpgradeDialog(final DeviceItem item) {
        if (dialog != null && dialog.isShowing()) return;
        // Single-button forced upgrade with no decline path, and nothing is added to
        // hiddenDeviceStore. The dialog closes and the upgrade page opens only after the update
        // request succeeds; on failure the dialog stays and the error shows as a toast.
        dialog = DialogHelper.createForceUpgradeDialog(context, item, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                DeviceManager.getInstance().startUpdate(item, new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int code) {
                        if (ResponseUtils.isSuccess(code)) {
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                            Intent activityIntent = new Intent(context, UpdateDeviceActivity.class);
                            activityIntent.putExtra("device_item", item);
                            startActivity(activityIntent);
                        } else {
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(code));
                        }
                    }
                });
            }
        });
    }

    private void startPlay(int index) {
        // The alarm poll starts before the permission check, so it runs even when checkPermission
        // ends this call; repeat calls do not add tasks.
        startQueryTimer();
        if (!checkPermission())
            return;
        // The play view and the player are moved to the channel before the stream type is chosen
        // for it.
        playView.onSignalChanged(index);
        switchChannel(index);

        // Stream choice: mediaType -1 means none chosen yet and is decided by device type and
        // capability; 0 becomes 1 when full-screen play is supported; 1 falls back to 0 unless
        // full-screen play is supported and the type is not 1; any other value is kept. Example:
        // mediaType 0 on a full-screen-capable device starts stream 1.
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            int mediaType = player.getMediaType();
            Logger.logInfo("---------startPlay-----mediaType:" + mediaType);
            Logger.logInfo("---------startPlay----device type:"+device.type());
            if (mediaType == -1) {
                if (device.type() == 1) {
                    player.startLiveStream(0);
                } else if (device.type() == 30) {
                    player.startLiveStream(2);
                } else if (device.type() != 1) {
                    DeviceItem currentDevice = getCurrentDevice();
                    // Extend bit 24 selects stream 2 before the full-screen check is reached.
                    if (device.isExtendValid(24, false)) {
                        Logger.logInfoWithCaller();
                        player.startLiveStream(2);
                    }else if (currentDevice.isSupportFullScreenPlay()) {
                        player.startLiveStream(1);
                    } else {
                        player.startLiveStream(0);
                    }
                }
            } else if (mediaType == 0) {
                if (getCurrentDevice().isSupportFullScreenPlay()) {
                    player.startLiveStream(1);
                } else {
                    player.startLiveStream(mediaType);
                }
            } else if (mediaType == 1) {
                if (getCurrentDevice().isSupportFullScreenPlay() && device.type() != 1) {
                    player.startLiveStream(mediaType);
                } else {
                    player.startLiveStream(0);
                }
            } else {
                player.startLiveStream(mediaType);
            }
        }
    }

    private void stopPlay() {
        // Stops only the player; the visible state changes only through the updateStatus call that
        // follows each use.
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            player.stop();
        }
    }

    private void refreshAfterAction(PlayStatus status) {
        // While upgrade candidates remain, the next prompt is shown instead of resuming; otherwise
        // the player is rebuilt for the current play type and channel, and the status is applied.
        if (!SystemUtils.isListEmpty(deviceList)) {
            refreshDeviceList(false);
        } else {
            reusePlayer(getPlayType(), channelIndex);
            updateStatus(status);
        }
    }

    /** 检查当前设备是否有观看权限 */
    public boolean checkPermission() {
        // A null or owned device passes. An NVR is checked as a whole, any other device by the
        // device on the current channel. A failing check also switches the page to
        // permission-limited through checkItemPermission.
        if(device == null){
            return true;
        }
        if (device.isOwned()) {
            return true;
        }
        boolean isHasPermission;
        if (device.isNvr()) {
            isHasPermission = checkItemPermission(device) != 0;
        } else {
            DeviceItem item = getCurrentDevice();
            isHasPermission = checkItemPermission(item) != 0;
        }
        return isHasPermission;
    }

    /** 判断是不是自己的设备或是否有观看权限，没有权限时切换到权限受限状态 */
    public int checkItemPermission(DeviceItem item) {
        // Returns 1 for an owned item or one with the rb permission; otherwise applies
        // STATUS_PERMISSION_LIMITED and returns 0, which callers compare against.
        if (!item.isOwned() && !item.hasPermission("rb")) {
            updateStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
            return 0;
        }
        return 1;
    }

    public void dismissProgress() {
        // isShowing is read on the calling thread, which may be a network callback, while the
        // dismiss and the clearing of the field run on the UI thread.
        if (progressDialog != null && progressDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            });
        }
    }

    @Override
    public void OnAbsoluteTime(int value) {
        super.OnAbsoluteTime(value);
        // Only a change of value goes further; the play view receives the time only when
        // isSggBuild is true and the player is on stream type 2.
        if(value != absoluteTime) {
            absoluteTime = value;
            if(playView != null && AppConfig.isSggBuild()) {
                DevicePlayer player = (DevicePlayer)getPlayer();
                if(player != null && player.getMediaType() == 2) {
                    playView.sendRecordTime(value);
                }
            }
        }
    }

    public void setActionBarImages(boolean isOpen) {
        // Called from onStatusChanged with false for code 8 and true for code 9.
        if (null != actionBarView) {
            actionBarView.setItemsImageRes(isOpen);
        }
    }

    public void requestAlarmStatus() {
        // Called once from createPlayer right after the engine and its callback exist; the
        // alarm_switch reply is parsed in accSetListener. Any error while building the request is
        // dropped.
        if(!AppConfig.isSggBuild()) return;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("get_type", "alarm_switch");
            if (accSetEngine != null) {
                accSetEngine.getCommonDevice(jsonObj.toString());
            }
        } catch (Exception e) {
        }
    }

    public void checkUpgrade() {
        // Called from createView. Among all pending upgrades it looks for the current device: an
        // offline entry ends the search with no prompt, a forced upgrade gets the single-button
        // dialog, and any other gets the two-button one.
        DeviceItem current = getCurrentDevice();
        if (current == null) {
            return;
        }
        DeviceManager.getInstance().checkAllUpgrades(new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(int code, List<DeviceItem> result) {
                Log.e("aaa","调试升级===========  ");
                if (ResponseUtils.isSuccess(code) && !SystemUtils.isListEmpty(result)) {
                    for (DeviceItem item : result) {
                        if (current.physical_id.contentEquals(item.physical_id)) {
                            if (!item.isOnline()) {
                                Log.e("aaa","返回升级===========  ");
                                return;
                            }
                            if (item.isForceUpgrade()) {
                                showForceUpgradeDialog(item);
                                Log.e("aaa","强制升级===========  "+item.device_name);
                            } else {
                                Log.e("aaa","普通升级===========  "+item.device_name);
                                showRemoveDeviceDialog(item);
                            }
                        }
                    }
                }
            }
        });
    }

    public void queryAlarmSwitch() {
        // Runs on the Timer's background thread every 5 s and does nothing while paused, because
        // onPause clears visible. The op_type 4 query for this device is answered in
        // accSetListener.
        if(!visible) {
            return;
        }
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("op_type", 4);
            jsonObj.put("physical_id", device.physical_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.logInfoWithTag("aaa", "查询开始   " + jsonObj.toString());
        if (accSetEngine != null) {
            accSetEngine.getCommonDevice(jsonObj.toString());
        }
    }
    /** 发送云台复位指令 */
    public void resetPtzPosition() {
        // The request is only sent; no reply is handled for it, and WHAT_PTZ_RESET shows its toast
        // right after sending.
        JSONObject data = new JSONObject();
        try {
            data.put("msg_type", "ptz_reset_position");
            if (accSetEngine != null) {
                accSetEngine.setCommonDevice(data.toString());
            }
        } catch (JSONException e) {
        }
    }

    public void updateStatus(PlayStatus status) {
        // The order matters: the filter runs first, so a dropped status is neither reported nor
        // shown; then the result is reported, the dispatcher updated, and only then is playback
        // started or paused.
        Logger.logInfo("updateStatus status:" + status);

        if(shouldIgnoreStatus(status)) {
            return;
        }

        /** 操作汇报：直播结果 */
        if (status == PlayStatus.STATUS_CAMERA_OFF ||
                status == PlayStatus.STATUS_CAMERA_OPEN_FAILED ||
                status == PlayStatus.STATUS_CONNECTION_BROKEN ||
                status == PlayStatus.STATUS_OFFLINE ||
                status == PlayStatus.STATUS_CONNECTED_TIME_OUT){
            // The timestamp is in whole seconds; failure statuses report failed and
            // STATUS_DO_PLAYING reports ok, and either result is only logged.
            OpReporter.reportOp(device.physical_id, 2, System.currentTimeMillis() / 1000l, "failed", new RequestManager.HttpResultListener() {
                @Override
                public void onHttpResult(int i, JSONObject jsonObject) {
                    Logger.logInfoWithTag("op_report", "HOME_CLICK_LIVE_VIDEO result:" + i);
                }
            });
        }else if (status == PlayStatus.STATUS_DO_PLAYING) {
            OpReporter.reportOp(device.physical_id, 2, System.currentTimeMillis() / 1000l, "ok", new RequestManager.HttpResultListener() {
                @Override
                public void onHttpResult(int i, JSONObject jsonObject) {
                    Logger.logInfoWithTag("op_report", "HOME_CLICK_LIVE_VIDEO result:" + i);
                }
            });
        }
        if (null != this.mediaViewController) {
            mediaViewController.setActionListener(status);
        }

        switch(status) {
            case STATUS_REFRESH_DEV_INFO:
                // Marks that a full refresh has happened, so later onResume calls resume instead,
                // unless the device is offline. Playback starts before the info request answers,
                // and handleDeviceInfoResult may stop it again.
                resumedOnce = true;
                updateStatus(PlayStatus.STATUS_START_PLAY);
                // Groups and NVRs always reload upgrade candidates and also fetch fresh info for a
                // new-platform current device; a single device fetches info on the new platform
                // and otherwise reloads candidates.
                if(device.isGroup() || device.isNvr()) {
                    loadDevices();
                    DeviceItem currentDevice = getCurrentDevice();
                    if(currentDevice.isNewPlatformDevice()) {
                        DeviceApi.getDeviceList(currentDevice.physical_id, new RequestManager.HttpResultListener() {
                            @Override
                            public void onHttpResult(int i, JSONObject jsonObject) {
                                handleDeviceInfoResult(i, jsonObject);
                            }
                        });
                    }
                } else {
                    DeviceItem currentDevice = getCurrentDevice();
                    if(currentDevice.isNewPlatformDevice()) {
                        DeviceApi.getDeviceList(currentDevice.physical_id, new RequestManager.HttpResultListener() {
                            @Override
                            public void onHttpResult(int i, JSONObject jsonObject) {
                                handleDeviceInfoResult(i, jsonObject);
                            }
                        });
                    } else {
                        loadDevices();
                    }
                }
                break;
            case STATUS_START_PLAY:
                Logger.logInfo("STATUS_START_PLAY -- mCurrChannel = " + channelIndex);
                startPlay(channelIndex);
                break;
            case STATUS_START_PLAY_H264:
                // H.264 and H.265 start statuses are only logged; no playback step runs for them.
                Logger.logInfo("STATUS_START_PLAY H264 -- mCurrChannel = " + channelIndex);

                break;
            case STATUS_START_PLAY_H265:
                Logger.logInfo("STATUS_START_PLAY H265-- mCurrChannel = " + channelIndex);
                break;
            case STATUS_PAUSE_PLAYING:
                // Pausing stops the player and any recording, but only when a player exists.
                DevicePlayer playerPause = ((DevicePlayer) getPlayer());
                if(playerPause != null){
                    playerPause.stop();
                    stopRecord();
                }
                break;
            case STATUS_RESUME_PLAYING:
                // Resume restarts the current channel with the same stream selection as a fresh
                // start.
                startPlay(channelIndex);
                break;
            default:
                break;
        }
    }

    /** 获取自动巡航状态并刷新界面 */
    public void refreshAutoMode() {
        Log.e("aaa","===================  refrestAutoMode");
        // Reads auto_cruise from the first data entry: 0 shows cruise off, any other value shows
        // it on. Any parse error is dropped and the view is left unchanged.
        DeviceApi.getDeviceList(device.physical_id, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int i, JSONObject jsonObject) {
                try {
                    JSONArray array = jsonObject.getJSONArray("data");
                    JSONObject object = array.getJSONObject(0);
                    int auto = object.getInt("auto_cruise");

                    Log.e("bbb","获取的状态A    "+auto);
                    if(auto == 0){
                        cruiseLiveView.setActionListener(PlayStatus.STATUS_START_CRUISE_OFF);
                    }else {
                        cruiseLiveView.setActionListener(PlayStatus.STATUS_START_CRUISE_ON);
                    }
                } catch (Exception e) {
                }
            }
        });
        // This second lookup only logs the cached auto_cruise value.
        DeviceManager.getInstance().getDeviceAsync(device.physical_id, new DeviceManager.DeviceItemCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem one) {
                int auto = one.auto_cruise;
                Log.e("aaa","请求的参数A   "+auto);
                Log.e("aaa", "auto_cruise  " + auto);
            }
        });
    }

    @Override
    public void stopSaving() {
        // Dispatcher views are reset before the base class stops saving.
        mediaViewController.onViewReset();
        super.stopSaving();
    }

    /** 定时查询警报开关状态 */
    public void startQueryTimer() {
        // The first poll runs after 1 s, then every 5 s. Nothing is scheduled when a task already
        // exists or after stopTimers has cleared the timer.
        if(queryTask == null && queryTimer != null) {
            queryTask = new TimerTask() {
                @Override
                public void run() {
                    queryAlarmSwitch();
                }
            };
            queryTimer.schedule(queryTask, 1000, 5 * 1000);
        }
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        VideoPlayer player;
        // The player type follows the device type; channelIndex is restored from saved state
        // first, then from the arguments, which keep the current index as the default.
        switch (device.type()) {
            case 1:
            case 2: {
                // A saved state without the dev_channel key resets channelIndex to 0, since
                // getInt's default applies.
                if (savedInstanceState != null) {
                    channelIndex = savedInstanceState.getInt("dev_channel");
                } else if (getArguments() != null) {
                    channelIndex = getArguments().getInt("dev_channel", channelIndex);
                }
                // When an NVR child exists at channelIndex, it is played directly on channel 0;
                // otherwise the parent plays on that channel.
                DeviceItem child = getNvrChildDevice(channelIndex);
                if (child != null) {
                    player = new DevicePlayer(child, 0, 0);
                } else {
                    player = new DevicePlayer(device, 0, channelIndex);
                }
                break;
            }
            case 30:
                if (savedInstanceState != null) {
                    channelIndex = savedInstanceState.getInt("dev_channel");
                } else if (getArguments() != null) {
                    channelIndex = getArguments().getInt("dev_channel", channelIndex);
                }
                player = new DevicePlayer(device,0,channelIndex);
                break;
            case 8: {
                player = new SbellPlayer(device, device.getBindDevice());
                break;
            }
            case 3:
                player = new DbellPlayer(device);
                break;
            case 65535: {
                // Type 65535 plays the device on the current channel rather than the device passed
                // in.
                player = new DevicePlayer(getCurrentDevice(),0,0);
                break;
            }
            default:
                player = new DevicePlayer(device, 0, 0);
        }
        // One engine per fragment, bound to the device's physical id; its callback parses every
        // device reply.
        accSetEngine = new DeviceAccSetEngine(device.physical_id);
        accSetListener = new DeviceAccSetEngine.OperateCallback() {

            @Override
            public void onResult6(int ret, boolean first, String result) {
                if (!isActive()) {
                    return;
                }
                if (!isActive()) {
                    return;
                }
                try {
                    //收到电量消息
                    if (result.contains("battery_percent")) {
                        int final_value = new JSONObject(result).getInt("battery_percent");
                        // A battery reading of 0 or less is skipped, and this return also skips
                        // the onStatusChanged forward at the end of the method.
                        if(final_value <= 0){
                            return;
                        }
                        Message msg = new Message();
                        msg.what = final_value;
                        // The value travels in msg.what. 12345 is the battery code and 23456
                        // the signal code, as passed to the action bar.
                        actionBarView.onMessage(12345,msg);
                    }
                    //wifi 信号强度
                    if (result.contains("wifi_level")) {
                        int wifi = new JSONObject(result).getInt("wifi_level");
                        Message msg = new Message();
                        msg.what = wifi;
                        actionBarView.onMessage(23456,msg);
                    }
                    //收到警报开关消息
                    if (result.contains("\"alarm_switch_result\":\"ok\"")) {
                        // The ok confirmation is checked first because its text also contains
                        // alarm_switch; it commits the value that toggleAlarm requested.
                        alarmOn = pendingAlarmOn;
                        cruiseLiveView.setActionListener(alarmOn == 1 ? PlayStatus.STATUS_ALARM_ON:PlayStatus.STATUS_ALARM_OFF);
                    } else if (result.contains("alarm_switch")) {
                        // Any other reply naming alarm_switch carries the device state itself,
                        // read as an int: 1 means on and anything else shows off.
                        JSONObject json = new JSONObject(result);
                        alarmOn = json.getInt("alarm_switch");
                        cruiseLiveView.setActionListener(alarmOn == 1 ? PlayStatus.STATUS_ALARM_ON:PlayStatus.STATUS_ALARM_OFF);
                    }
                    if (result.contains("tease_pet_switch_result")) {
                        Log.e("aaa","设置逗宠状态A   "+result);
                        // Any tease_pet_switch_result reply commits the last requested value; the
                        // result text itself is not checked.
                        petSwitchOn = petSwitchValue;
                        cruiseLiveView.setActionListener(petSwitchOn == 1 ?  PlayStatus.STATUS_PET_ON : PlayStatus.STATUS_PET_OFF);
                    }
                    if (result.contains("tease_pet_mode_result")) {
                        Log.e("aaa","设置逗宠模式B   "+result);
                        // Likewise, any tease_pet_mode_result reply commits the mode requested by
                        // setPetMode.
                        petModeValue = pendingPetMode;
                    }
                } catch (Exception e) {
                }
                onStatusChanged(ret, first, result);
            }
        };
        // The callback is set before requestAlarmStatus, so the first alarm reply already has a
        // handler.
        accSetEngine.setCallback(accSetListener);
        requestAlarmStatus();

        // Bound here only when the dispatcher already exists; initViews also binds the player when
        // it builds the dispatcher.
        if(null != mediaViewController){
            mediaViewController.setPlayer((DevicePlayer) player);
        }
        return player;
    }
    /**
     * Hooks for subclasses, called at the end of setup in initViews and during teardown in
     * onDestroy.
     */
    protected void onExtraInit(Bundle savedInstanceState) {}
    protected void onReleaseExtras() {}

    /**
     * False between onPause and onResume; it gates the timer-driven alarm poll.
     */
    boolean visible = true;
    long lastAlarmToggleTime = -1;
    /**
     * alarmOn is the confirmed alarm state and pendingAlarmOn the requested one; the request is
     * committed only on the device's ok reply.
     */
    int alarmOn = 0;
    int pendingAlarmOn = 0;
    /**
     * pendingPetMode is sent by setPetMode and moves into petModeValue when the device confirms.
     */
    int pendingPetMode = 0;
    int petModeValue = 0;

    long lastPetSwitchTime = -1;
    /**
     * petSwitchValue is the last requested pet switch and petSwitchOn the confirmed one shown in
     * the live view.
     */
    int petSwitchValue = 0;
    int petSwitchOn = 0;

    @Override
    protected boolean isAutoPlay() {
        return true;
    }

    /** 切换警报开关 */
    public void toggleAlarm() {
        // Throttled to one send per second. It requests the opposite of the confirmed alarmOn, not
        // of the last request. Example: alarmOn 0 sends switch "1" and sets pendingAlarmOn 1; the
        // ok reply then sets alarmOn to 1. A missing or failed reply leaves alarmOn unchanged.
        long now = System.currentTimeMillis();
        if (now - lastAlarmToggleTime < 1000) {
            return; // 忽略点击
        }
        lastAlarmToggleTime = now;

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("msg_type", "alarm_switch");
            if (alarmOn != 1) {
                jsonObj.put("switch", "1");
                pendingAlarmOn = 1;
            } else {
                jsonObj.put("switch", "0");
                pendingAlarmOn = 0;
            }
        } catch (Exception e) {
        }
        if (accSetEngine != null) {
            accSetEngine.setCommonDevice(jsonObj.toString());
        }
    }

    @Override
    public void onErrorMessage(int errCode, String errorMessage) {
        // Errors that arrive after the fragment is inactive are dropped; others go only to the
        // dispatcher.
        if (!isActive()) {
            return;
        }
        if (mediaViewController != null) {
            mediaViewController.onErrorMessage(errCode, errorMessage);
        }
    }
    public void setPetMode(int i) {
        // Only when isSggBuild is true. The mode is stored as pending and sent as a string; the
        // device's tease_pet_mode_result reply commits it.
        if (!AppConfig.isSggBuild()) return;
        pendingPetMode = i;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("msg_type", "tease_pet_mode");
            jsonObj.put("tease_mode", "" + pendingPetMode);
            if (accSetEngine != null) {
                accSetEngine.setCommonDevice(jsonObj.toString());
            }
            Log.e("aaa", "setPetMode:  " + jsonObj.toString());
        } catch (Exception e) {
        }

    }
    public void addPreset(){
        // Without a snapshot nothing is counted or sent. The local preset count goes up before the
        // request, so the 6-preset check in WHAT_CRUISE_ADD_PRESET counts this preset even before
        // the device answers. The preset is sent with an empty name.
        Bitmap bitmap = getSnapBitmap(-1, -1);
        if (bitmap == null) {
            return;
        }
        CruiseStore.incrementCount();
        Log.e("aaa","图片大小   "+bitmap.getWidth()+"   "+bitmap.getHeight());
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("msg_type", "preset_add");
            jsonObj.put("preset_name", "");
            Log.e("aaa","设置预置位   "+jsonObj.toString());
            if (accSetEngine != null) {
                accSetEngine.setCommonDevice(jsonObj.toString());
            }
        } catch (JSONException e) {
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Relies on the fields set in findViews. Every sub-view is registered with the dispatcher
        // before the player is bound and before any status is applied.
        hiddenDeviceStore = UpgradeIgnoreList.getInstance();

        mediaViewController = new MediaStatusDispatcher();
        mediaViewController.addListener(freeCloudExpiringView);
        mediaViewController.addListener(actionBarView);
        mediaViewController.addListener(statusView);
        mediaViewController.addListener(cruiseLiveView);
        mediaViewController.addListener(landLiveView);

        if (null != playView) {
            mediaViewController.addListener(playView);
        }
        if (null != callingView) {
            mediaViewController.addListener(callingView);
        }
        // The fragment acts as both the binding context and the action listener for the
        // dispatcher.
        mediaViewController.bindPlayer(this, (DevicePlayer) getPlayer(), this);
        onExtraInit(savedInstanceState);
        // The channel grid is built only when isSingleChannel is true; otherwise the drawer is
        // just hidden.
        if (isSingleChannel() ) {
            deviceAdapter = new MultiCameraAdapter(getActivity(), device);
            deviceAdapter.setOnCameraClickListener(new MultiCameraAdapter.OnCameraClickListener() {
                @Override
                public void onCameraClick(View v, int index) {
                    // Only a different channel triggers a switch; a tap on the current one does
                    // nothing and leaves the grid open.
                    if (channelIndex != index) {
                        channelIndex = index;
                        {
                            FragmentActivity activity = getActivity();
                            if(activity instanceof CameraPlayActivity) {
                                ((CameraPlayActivity)activity).selectChannel(index);
                            }
                            // For type 30, the chosen passive child's battery level and capability
                            // are copied onto the parent. If bit 0 of the child's capacity is set,
                            // fixed extend and supply bits are added; otherwise
                            // SystemUtils.flipBit is applied to extend bits 11 and 16 and supply
                            // bit 7 when isExtendValid reports them.
                            if(device.type() == 30){
                                if(device.passive_device != null){
                                    // The bounds check leaves the parent unchanged when the index
                                    // is past the passive list.
                                    if (channelIndex < device.passive_device.size()){
                                        AccessItem item = device.passive_device.get(channelIndex);
                                        if(item != null){
                                            device.battery_level = item.battery_level;
                                            if((item.device_capacity & 1) != 0){
                                                device.device_extend_capacity = device.device_extend_capacity | 0x800L | 0x10000L;
                                                device.device_supply_capacity =  device.device_supply_capacity | 0x0000000000000080;
                                            }else{
                                                if(device.isExtendValid(11,false)){
                                                    device.device_extend_capacity = SystemUtils.flipBit(device.device_extend_capacity,11,2*2*2*2*2*2);
                                                }
                                                if(device.isExtendValid(16,false)){
                                                    device.device_extend_capacity = SystemUtils.flipBit(device.device_extend_capacity,16,2*2*2*2*2*2);
                                                }
                                                if(device.isExtendValid(7,true)){
                                                    device.device_supply_capacity = SystemUtils.flipBit(device.device_supply_capacity,7,2*2*2*2*2*2);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Groups and NVRs refresh their info, which also starts playback; other
                        // devices start playback directly. The grid then closes and event 401
                        // carries the new index.
                        updateStatus(device.isGroup() ||  device.isNvr() ? PlayStatus.STATUS_REFRESH_DEV_INFO : PlayStatus.STATUS_START_PLAY);
                        gridContainer.setVisibility(View.GONE);
                        PermissionResultPoster.postResult(new EventMessage(401, index));
                    }
                }
            });
            gridView.setAdapter(deviceAdapter);
            // Two-column grid of channels.
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
            gridView.setLayoutManager(layoutManager);
            gridView.setItemAnimator(new DefaultItemAnimator());
            gridContainer.setVisibility(View.GONE);

            // One listener both follows the drawer's visibility and closes it on a tap outside the
            // list items.
            ScrollGridListener scrollGridListener = new ScrollGridListener();
            gridContainer.setVisibilityListener(scrollGridListener);
            gridContainer.setOnClickListener(scrollGridListener);

            ((CameraPlayActivity)getActivity()).selectChannel(channelIndex);
        } else if (null != gridContainer){
            gridContainer.setVisibility(View.GONE);
        }
        // Applied only after every view and the player are registered, so all of them receive the
        // initial status.
        updateStatus(PlayStatus.STATUS_INITIAL);
        if(AppConfig.isSggBuild()) {
            // The pet buttons exist only when isSggBuild is true; petLayout is looked up in
            // findViews and toggled in WHAT_PET_SWITCH.
            petViewA = findViewById(R.id.mIvPetA);
            petViewB = findViewById(R.id.mIvPetB);
            petViewC = findViewById(R.id.mIvPetC);

            findViewById(R.id.mIvPetA).setOnClickListener(clickListener);
            findViewById(R.id.mIvPetB).setOnClickListener(clickListener);
            findViewById(R.id.mIvPetC).setOnClickListener(clickListener);
        }
    }

    /**
     * The value is stored after the 1 s throttle, so a dropped tap does not change what the next
     * confirmation applies.
     */
    public void setPetSwitch(int i) {
        if (!AppConfig.isSggBuild()) return;
        long now = System.currentTimeMillis();
        if (now - lastPetSwitchTime < 1000) {
            return; // 忽略点击
        }
        lastPetSwitchTime = now;
        petSwitchValue = i;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("msg_type", "tease_pet_switch");
            // Any value other than 1 sends switch "0".
            if (petSwitchValue != 1) {
                jsonObj.put("switch", "0");
            } else {
                jsonObj.put("switch", "1");
            }
            Log.e("aaa", "setPetStatus:  " + jsonObj.toString());
        } catch (Exception e) {
        }
        if (accSetEngine != null) {
            accSetEngine.setCommonDevice(jsonObj.toString());
        }
    }

    public void showProgress() {
        // Skipped while a dialog is showing; otherwise a loading dialog is built on the UI thread
        // and made non-cancelable, so back cannot close it and only dismissProgress does.
        if (progressDialog != null && progressDialog.isShowing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = DialogHelper.createDefaultLoadingDialog(context);
                progressDialog.setCancelable(false);
            }
        });
    }

    @Override
    public void onMessage(int what, Message msg) {
        Logger.logInfo("111111111111111111113>" + what);
        // The dispatcher sees every message first, even codes with no case here. onItemSelected
        // passes a null msg, so the cases that read msg (screen toggle, status action, pet switch)
        // need a caller that supplies one.
        if (null != mediaViewController) {
            mediaViewController.onMessage(what, msg);
        }
        switch(what) {
            case WHAT_SHARE_DEVICE: {
                Intent shareIntent = new Intent(context, ShareDeviceActivity.class);
                shareIntent.putExtra("extra_device_id", device.physical_id);
                startActivity(shareIntent);
                break;
            }
            case WHAT_VIDEO_SWITCH:
                togglePlay();
                break;
            case WHAT_ACTION_STREAM_SWITCH: {
                // For an SbellPlayer, the secondary player is switched. Any stream other than 2
                // moves to 2; from 2 it returns to 0 for type 1 and otherwise to 1 or 0 by
                // full-screen support, hiding the absolute time first.
                DevicePlayer player = (DevicePlayer)getPlayer();
                if(player instanceof SbellPlayer)
                    player = ((SbellPlayer)player).getSecondaryPlayer();
                if (player != null) {
                    if (device.isExtendValid(24, false)) {
                        if (player.getMediaType() != 2) {
                            player.changeStreamType(2);
                        } else {
                            if (null != playView) {
                                playView.hideAbsoluteTime();
                            }
                            if (device.type() == 1) {
                                player.changeStreamType(0);
                            } else if (device.type() != 1) {
                                DeviceItem currentDevice = getCurrentDevice();
                                if (currentDevice.isSupportFullScreenPlay()) {
                                    player.changeStreamType(1);
                                } else {
                                    player.changeStreamType(0);
                                }
                            }
                        }
                        // STATUS_CHANGE_STREAM is applied after the switch request, whichever
                        // direction it took.
                        updateStatus(PlayStatus.STATUS_CHANGE_STREAM);
                    } else {
                        if (player.getMediaType() != 2) {
                            player.changeStreamType(2);
                        } else {
                            if (null != playView) {
                                playView.hideAbsoluteTime();
                            }
                            if (device.type() == 1) {
                                player.changeStreamType(0);
                            } else if (device.type() != 1) {
                                DeviceItem currentDevice = getCurrentDevice();
                                if (currentDevice.isSupportFullScreenPlay()) {
                                    player.changeStreamType(1);
                                } else {
                                    player.changeStreamType(0);
                                }
                            }
                        }
                        updateStatus(PlayStatus.STATUS_CHANGE_STREAM);
                    }
                }
                break;
            }
            case WHAT_PAGE_ACTION: {
                // The orientation lock is supplied by the base class and may be null, in which
                // case the click does nothing.
                PlaybackFragment.OrientationLock callback = this.orientationLock;
                if (callback != null) {
                    callback.toggleOrientationLock();
                }
                break;
            }
            case WHAT_CAMERA_OPEN:
                startCameraOpen();
                break;
            case WHAT_SCREEN_TOGGLE:
                // Only 9:16 devices change the action bar, since their render view is locked to
                // portrait.
                if (isNineToSixteenDevice()) {
                    ((DeviceActivity) getActivity()).setActionBarShown(msg.what == 0);
                }
                break;
            case WHAT_STATUS_ACTION:
                handleStatusAction((PlayStatus) msg.obj);
                break;
            case WHAT_PLAYBACK_MODE:
                // Type 30 opens the passive channel's events. With CVR permission and a type other
                // than 1 or 2, play type 2 is used; otherwise play type 1 is used when playback is
                // allowed; else nothing happens.
                if (device.type() == 30) {
                    AlarmRouter.openPassiveChannel(context, device, channelIndex);
                } else if (hasCvrPermission() && device.type() != 1 && device.type() != 2) {
                    ((CameraPlayActivity)getActivity()).switchPlayType(2);
                } else if (canPlayback()) {
                    ((CameraPlayActivity)getActivity()).switchPlayType(1);
                }
                break;
            case WHAT_EXTRA_ACTION:
                togglePlay();
                break;
            case WHAT_PET_SWITCH: {
                // arg1 10 and 20 only hide or show the panel without sending anything; otherwise
                // msg.what 0 hides it and sends switch off, and any other value shows it and sends
                // switch on.
                int arg1 = msg.arg1;
                if (arg1 == 10) {
                    petLayout.setVisibility(View.GONE);
                    return;
                }
                if (arg1 == 20) {
                    petLayout.setVisibility(View.VISIBLE);
                    return;
                }
                if (msg.what == 0) {
                    petLayout.setVisibility(View.GONE);
                    setPetSwitch(0);
                } else {
                    petLayout.setVisibility(View.VISIBLE);
                    setPetSwitch(1);
                }
                break;
            }
            case WHAT_ALARM_SWITCH:
                toggleAlarm();
                break;
            case WHAT_PTZ_RESET:
                // Reset is refused for an offline device; when online, the toast confirms that the
                // command was sent, not that it completed.
                if (!device.isOnline()) {
                    Toast.makeText(getContext(), R.string.device_is_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                resetPtzPosition();
                Toast.makeText(getContext(), R.string.txt_dialog_cruise_reset, Toast.LENGTH_SHORT).show();
                break;
            case WHAT_CRUISE_FAVOURITES: {
                Log.e("aaa","ITEM_COURISE_E");
                Intent intent = new Intent(getContext(), CruiseFavouriteActivity.class);
                intent.putExtra("physical_id", device.physical_id);
                startActivity(intent);
                break;
            }
            case WHAT_CRUISE_ADD_PRESET: {
                if (!device.isOnline()) {
                    Toast.makeText(getContext(), R.string.device_is_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Checks run in order: device online, preset store loaded, fewer than 6 presets,
                // and at least 1.5 s since the last accepted add. A dropped tap does not move
                // lastPresetTime. Example: taps at 0 s, 1 s and 1.6 s; the second is dropped and
                // the third passes.
                if(!CruiseStore.isLoaded()) {
                    Log.e("aaa","======================检查失败A  "+CruiseStore.status);
                    return;
                }
                //收藏数量已满
                if(CruiseStore.getCount() >= 6) {
                    Log.e("aaa","======================检查失败B  ");
                    // The full-store dialog opens the delete page with should_refresh set for this
                    // device.
                    new TipFullDialog(getContext(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent2 = new Intent(getContext(), CruiseDeleteActivity.class);
                            intent2.putExtra("physical_id", device.physical_id);
                            intent2.putExtra("should_refresh", true);
                            startActivity(intent2);
                        }
                    }).show();
                    return;
                }
                Log.e("aaa","ITEM_COURISE_D");
                if(lastPresetTime <= 0) {
                    lastPresetTime = System.currentTimeMillis();
                } else {
                    if(System.currentTimeMillis() - lastPresetTime < 1500) {
                        Log.e("aaa","======================检查失败C  ");
                        return;
                    }
                    lastPresetTime = System.currentTimeMillis();
                }
                addPreset();
                Log.e("aaa","收藏======================  ");
                Log.e("aaa","修改预置位   弹窗  ==");
                // A fresh snapshot, taken after the request is sent, is shown for 1 s as feedback.
                Bitmap snap = getSnapBitmapNow(-1, -1);
                TipImageDialog tipDialog = new TipImageDialog(getContext(),snap);
                tipDialog.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tipDialog.dismiss();
                    }
                }, 1000);
                break;
            }
            case WHAT_AUTO_CRUISE: {
                if (!device.isOnline()) {
                    Toast.makeText(getContext(), R.string.device_is_offline, Toast.LENGTH_SHORT).show();
                    return;
                }

                showProgress();
                // auto_cruise 0 requests 1, and any other value requests 0. The local field and
                // the cruise view change only after success, and event 8 then publishes the
                // updated device.
                int auto_cruise = 0;
                if(device.auto_cruise == 0)
                    auto_cruise = 1;

                Log.e("bbb","设置的参数A   "+auto_cruise);
                final int newAutoCruise = auto_cruise;
                DeviceApi.setCruiseSettings(device.physical_id, auto_cruise, -1, -1, new RequestManager.HttpResultListener() {
                    @Override
                    public void onHttpResult(int i, JSONObject jsonObject) {
                        dismissProgress();
                        if (ResponseUtils.isSuccess(i)) {
                            if(newAutoCruise == 0){
                                cruiseLiveView.setActionListener(PlayStatus.STATUS_START_CRUISE_OFF);
                            }else {
                                cruiseLiveView.setActionListener(PlayStatus.STATUS_START_CRUISE_ON);
                            }
                            device.auto_cruise = newAutoCruise;
                            PermissionResultPoster.postResult(new EventMessage(8, device));
                        }
                    }
                });
                break;
            }
            case WHAT_MOTION_TRACE: {
                if(!device.isOnline()) {
                    Toast.makeText(getContext(), R.string.device_is_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                showProgress();
                int newTrace;
                // Example: motion_trace 1 gives newTrace 0 and sends (1 + 1) % 2 = 0; motion_trace
                // 0 gives newTrace 1 and sends 1.
                newTrace = device.motion_trace == 0 ? 1 : 0;
                DeviceApi.setMotionTrace(device.physical_id, (device.motion_trace + 1) % 2, new RequestManager.HttpResultListener() {
                    @Override
                    public void onHttpResult(int code, JSONObject data) {
                        dismissProgress();
                        if (ResponseUtils.isSuccess(code)) {
                            if(newTrace == 0){
                                cruiseLiveView.setActionListener(PlayStatus.STATUS_START_CRUISE_TRACE_OFF);
                            }else {
                                cruiseLiveView.setActionListener(PlayStatus.STATUS_START_CRUISE_TRACE_ON);
                            }
                            device.motion_trace = newTrace;
                            PermissionResultPoster.postResult(new EventMessage(8, device));
                            if (newTrace == 1) {
                                AppUtils.showShortToast("Human shape tracking is on.");
                            } else {
                                AppUtils.showShortToast("Human shape tracking is off.");
                            }
                        } else {
                            AppUtils.showShortToast(getResources().getString(R.string.tip_failed));
                        }
                    }
                });
                break;
            }
            case WHAT_DEVICE_ON: {
                if (!device.isOnline()) {
                    Toast.makeText(getContext(), R.string.device_is_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                showProgress();
                // The value is captured at tap time: device_on 1 requests 0, which stops play and
                // shows the privacy-on state; any other value requests 1, which restarts the
                // current channel. Nothing changes locally when the request fails.
                final int deviceOn = device.device_on;
                Log.e("aaa","AAA   "+deviceOn);
                DeviceApi.setDeviceOnSchedule(device, deviceOn == 1 ? 0 : 1, 0, new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int i) {
                        dismissProgress();
                        if (ResponseUtils.isSuccess(i)) {
                            device.device_on = deviceOn == 1 ? 0 : 1;
                            Log.e("aaa","修改成功   "+device.device_on);
                            if (device.device_on == 1) {
                                startPlay(channelIndex);
                                cruiseLiveView.setActionListener(PlayStatus.STATUS_START_CRUISE_PRIVATE_OFF);
                                playView.setActionListener(PlayStatus.STATUS_START_CRUISE_PRIVATE_OFF);
                                statusView.setActionListener(PlayStatus.STATUS_CAMERA_OPENING);
                            } else {
                                stopPlay();
                                cruiseLiveView.setActionListener(PlayStatus.STATUS_START_CRUISE_PRIVATE_ON);
                                playView.setActionListener(PlayStatus.STATUS_START_CRUISE_PRIVATE_ON);
                                statusView.setActionListener(PlayStatus.STATUS_CAMERA_OFF);
                            }
                        }
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    /** 切换多画面抽屉的显示 */
    @Override
    public void initPlayerView() {
        // Toggles the drawer between VISIBLE and GONE; an INVISIBLE drawer counts as hidden and
        // becomes VISIBLE.
        if (gridContainer != null) {
            gridContainer.setVisibility(gridContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void findViews() {
        // initViews relies on these fields; 9:16 devices also get the reversed gradient background
        // on the portrait media view.
        Logger.logInfoWithCaller();
        gridContainer = (VisibilityListenerFrameLayout) findViewById(R.id.fl_scroll_grid_view_multi_row);//抽屉
        gridView = (RecyclerView) findViewById(R.id.scroll_grid_view_multi_row);
        freeCloudExpiringView = (CameraPlayFreeCloudExpiringView)findViewById(R.id.camera_play_free_cloud_expiring_view);
        cruiseLiveView = (CameraLiveMediaView) findViewById(R.id.camera_media_view_port);
        landLiveView = (CameraLiveMediaView) findViewById(R.id.camera_media_view_land);
        actionBarView = (CameraActionBarView) findViewById(R.id.camera_action_view);
        statusView = (CameraStatusView) findViewById(R.id.status_view);
        playView = (CameraPlayView) findViewById(R.id.camera_play_view);
        callingView = (CameraCallingView) findViewById(R.id.camera_calling_view);
        petLayout = (RelativeLayout) findViewById(R.id.mRl_Pet);
        if (isNineToSixteenDevice()) {
            cruiseLiveView.setBackgroundResource(R.drawable.gradient_reverse);
        }
    }

    /** 创建视频显示的View，9:16设备固定竖屏 */
    @Override
    protected AbsPlayView createRenderView(View rootView) {
        Logger.logInfoWithCaller();
        // Reuses the YuvPlayView held by the CameraPlayView. For 9:16 devices the ratio 0.5625 is
        // 9 / 16, the picture is stretched to fit, and the screen is locked to portrait with
        // auto-rotate turned off.
        YuvPlayView playView = (YuvPlayView) this.playView.getPlayView();
        if (isNineToSixteenDevice()) {
            playView.setScaleType(AbsPlayView.ScaleType.FIT_XY);
            playView.setViewRatio(0.5625F);
            setAutoRotate(false);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        return playView;
    }

    /** 停止查询定时器 */
    public void stopTimers() {
        // The task is cancelled before the timer, and both fields are cleared. The catches absorb
        // a null task when no poll ever started, and a null timer on a second call. After this,
        // startQueryTimer schedules nothing.
        try {
            queryTask.cancel();
            queryTask = null;
        } catch (Exception e) {
        }
        try {
            queryTimer.cancel();
            queryTimer = null;
        } catch (Exception e) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rotation closes the channel drawer, and the talk state moves from the outgoing media
        // view to the incoming one, since portrait and landscape use separate views.
        super.onConfigurationChanged(newConfig);
        mediaViewController.applyOrientation(newConfig);
        if (isSingleChannel()) {
            gridContainer.setVisibility(View.GONE);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landLiveView.setTalking(cruiseLiveView.getTalking());
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            cruiseLiveView.setTalking(landLiveView.getTalking());
        }
    }

    @Override
    public void onDestroy() {
        // The pet switch-off goes through setPetSwitch, so it is sent only when isSggBuild is true
        // and no switch was sent within the last second; then the dispatcher, timer, sensor,
        // extras and engine are released before the base teardown.
        setPetSwitch(0);
        mediaViewController.release();
        stopTimers();
        if (renderView instanceof YuvPlayView) {
            ((YuvPlayView) renderView).releaseSensor();
        }
        onReleaseExtras();
        if (accSetEngine != null) {
            accSetEngine.stopOperation();
            accSetEngine = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Clearing visible stops the alarm poll; the pause status may still be dropped by
        // shouldIgnoreStatus when a terminal mask is showing.
        super.onPause();
        this.visible = false;
        updateStatus(PlayStatus.STATUS_PAUSE_PLAYING);
    }

    @Override
    public void onResume() {
        // The first resume, or any resume of an offline device, does a full refresh; later resumes
        // only restart play. The info request below runs on every resume.
        super.onResume();
        visible = true;
        if(!resumedOnce || isOfflineDevice()) {
            updateStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
        } else {
            updateStatus(PlayStatus.STATUS_RESUME_PLAYING);
        }
        DeviceApi.getDeviceList(getCurrentDevice().physical_id, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int retcode, JSONObject responseObj) {
                // The reply goes through handleDeviceInfoResult before motion trace, device_on and
                // online state are read from its first entry; a parse error leaves those fields
                // unchanged.
                handleDeviceInfoResult(retcode, responseObj);
                try {
                    JSONArray array = responseObj.getJSONArray("data");
                    JSONObject object = (JSONObject) array.get(0);
                    int motion_trace = object.getInt("motion_trace");
                    int device_on = object.getInt("device_on");
                    int device_online = object.getInt("device_online");
                    Log.e("aaa","device_on  "+device_on);
                    Message msg = new Message();
                    msg.what = motion_trace;
                    if(motion_trace == 0){
                        cruiseLiveView.setActionListener(PlayStatus.STATUS_START_CRUISE_TRACE_OFF);
                    }else {
                        cruiseLiveView.setActionListener(PlayStatus.STATUS_START_CRUISE_TRACE_ON);
                    }
                    // device_on is stored before the views are updated: 1 shows privacy off, and
                    // any other value shows privacy on with the camera-off mask.
                    device.device_on = device_on;
                    if (device_on == 1) {
                        cruiseLiveView.setActionListener(PlayStatus.STATUS_START_CRUISE_PRIVATE_OFF);
                        playView.setActionListener(PlayStatus.STATUS_START_CRUISE_PRIVATE_OFF);
                    } else {
                        cruiseLiveView.setActionListener(PlayStatus.STATUS_START_CRUISE_PRIVATE_ON);
                        playView.setActionListener(PlayStatus.STATUS_START_CRUISE_PRIVATE_ON);
                        statusView.setActionListener(PlayStatus.STATUS_CAMERA_OFF);
                    }
                    device.device_online = device_online;
                } catch (Exception e) {
                }
            }
        });
        // Type 37 also reloads the auto-cruise state on each resume.
        if(device.type() == 37) {
            refreshAutoMode();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dispatcher lays its views out for the current orientation each time the fragment
        // starts.
        mediaViewController.applyOrientation(getResources().getConfiguration());
    }

    @Override
    public void onStop() {
        // Each stop sends channel operation 3 for the current channel through the settings engine.
        super.onStop();
        if (accSetEngine != null) {
            accSetEngine.sendChannelOperation(3, channelIndex);
        }
    }

    @Override
    public void onMediaData(byte[] dataBlock, byte[] info, byte[] data, int length) {
        // The play view receives each media block's byte length through setRecordTime.
        super.onMediaData(dataBlock, info, data, length);
        if(playView != null) {
            playView.setRecordTime(length);
        }
    }

    @Override
    public boolean handleBack() {
        // An open channel drawer consumes the back press by closing; otherwise the base class
        // handles it.
        if (gridContainer != null && gridContainer.getVisibility() == View.VISIBLE) {
            gridContainer.setVisibility(View.GONE);
            return true;
        } else {
            return super.handleBack();
        }
    }

    /**
     * Keeps the title arrow in step with the drawer and disables rotation while it is open; a tap
     * on the drawer background or the list area closes it.
     */
    private class ScrollGridListener implements VisibilityListenerFrameLayout.VisibilityListener, View.OnClickListener{
        @Override
        public void onVisibilityChanged(int visibility) {
            ((CameraPlayActivity)getActivity()).updateTitleArrow(visibility == View.VISIBLE);
            if(visibility == View.VISIBLE) {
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

    /** 播放状态回调 */
    @Override
    public void onStatusChanged(int type, boolean isSuc, String msg) {
        // Also receives every device reply forwarded by accSetListener. Inactive fragments ignore
        // callbacks, and the dispatcher always sees a callback before the status switch below.
        Logger.logError("code = " + type + " -- ok = " + isSuc + " -- content = " + msg);
        if (!isActive()) {
            return;
        }
        if (null != mediaViewController) {
            mediaViewController.onStatusChanged(type, isSuc, msg);
        }
        switch(type) {
            case 1:
            case 33:
                if (!isSuc) {
                    // A failure on code 1 or 33 counts as offline only when the message is exactly
                    // "Device is offline", ignoring case; any other failure, including an empty
                    // message, is a timeout.
                    if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("Device is offline")) {
                        updateStatus(PlayStatus.STATUS_OFFLINE);
                    } else {
                        updateStatus(PlayStatus.STATUS_CONNECTED_TIME_OUT);
                    }
                }
                break;
            case 2:
                // Only a successful code 2 marks playback as stopped; a failed one is ignored.
                if (isSuc) {
                    updateStatus(PlayStatus.STATUS_STOP_PLAYING);
                }
                break;
            case 8:
                Log.e("aaa","指令关闭 ##");
                setActionBarImages(false);
                break;
            case 9:
                Log.e("aaa","指令打开 ##");
                setActionBarImages(true);
                break;
            // 5 is the confirmed stream switch; 16 comes only once a playback.
            case 5:
            case 16:
                if (isSuc) {
                    updateStatus(PlayStatus.STATUS_DO_PLAYING);
                }
                break;
        }
    }

    @Override
    public void onItemSelected(int params) {
        // The item id is treated as a message code with a null Message.
        onMessage(params, null);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        Logger.logInfoWithCaller();
        // The upgrade check starts before the layout is inflated; its dialog appears whenever the
        // reply arrives.
        checkUpgrade();
        return inflater.inflate(R.layout.media_fragment_play_live_cruise, container, false);
    }

    @Override
    public void onPcmData(byte[] dataBlock, int length) {
        super.onPcmData(dataBlock, length);
        // The audio goes to both portrait and landscape views, so either one has it after
        // rotation.
        cruiseLiveView.setAudioPlayData(dataBlock, length);
        landLiveView.setAudioPlayData(dataBlock, length);
    }

    @Override
    public void onCodeResult(int type, int i) {
        // Codec results are forwarded only while active and after the dispatcher exists.
        if (isActive() && null != mediaViewController) {
            mediaViewController.onCodeResult(type, i);
        }
    }

    /** 处理升级相关事件 */
    @Override
    protected void handleLibraryEvent(EventMessage event) {
        // Event 310 closes any prompt, drops the device in event.obj from deviceList, records it
        // as ignored, updates the matching record with the new version fields and supply bit
        // 0x40000000 through DeviceManager, then moves on. Event 311 closes the prompt and drops
        // the device without ignoring it.
        Iterator<AccessItem> iterator;
        switch (event.what) {
            case 310:
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                // All of 310's work, including the move to the next candidate, runs only when
                // deviceList has entries.
                if(null != deviceList && deviceList.size() > 0 ){
                    DeviceItem item = (DeviceItem) event.obj;
                    for(int i = 0; i < deviceList.size(); i++) {
                        DeviceItem child = deviceList.get(i);
                        if (child.physical_id.equals(item.physical_id)) {
                            deviceList.remove(i);
                            hiddenDeviceStore.addIgnoredDevice(item.physical_id);
                            break;
                        }
                    }
                    // In a group, only the first member with the same physical id is updated.
                    if (device.isGroup()) {
                        for (int i = 0; i < device.devices.size(); i++) {
                            DeviceItem child = device.devices.get(i);
                            if (child.physical_id.equals(item.physical_id)) {
                                child.last_version = item.last_version;
                                child.update_url = item.update_url;
                                child.update_state = item.update_state;
                                child.silence_upgrade = item.silence_upgrade;
                                child.device_supply_capacity = (child.device_supply_capacity | 0x40000000L);
                                if (deviceEngine != null) {
                                    deviceEngine.refreshDevice(child, -1, null);
                                }
                                break;
                            }
                        }
                        refreshAfterAction(PlayStatus.STATUS_REFRESH_DEV_INFO);
                    } else if (device.isNvr()) {
                        // For an NVR, the NVR itself is updated in place; a matching passive child
                        // is loaded from DeviceManager and updated asynchronously, so
                        // refreshAfterAction may run before that update lands.
                        if (device.physical_id.equals(item.physical_id)) {
                            device.last_version = item.last_version;
                            device.update_url = item.update_url;
                            device.update_state = item.update_state;
                            device.silence_upgrade = item.silence_upgrade;
                            device.device_supply_capacity = (device.device_supply_capacity | 0x40000000L);
                            if (deviceEngine != null) {
                                deviceEngine.refreshDevice(device, -1, null);
                            }
                        } else if (device.passive_device != null) {
                            iterator = device.passive_device.iterator();
                            while (iterator.hasNext()) {
                                AccessItem child = iterator.next();
                                if (child.physical_id.equals(item.physical_id)) {
                                    if (deviceEngine != null) {
                                        deviceEngine.getDeviceAsync(child.physical_id, new DeviceManager.DeviceItemCallback() {
                                            @Override
                                            public void onDeviceLoaded(DeviceItem result) {
                                                if (result != null) {
                                                    result.last_version = item.last_version;
                                                    result.update_url = item.update_url;
                                                    result.update_state = item.update_state;
                                                    result.silence_upgrade = item.silence_upgrade;
                                                    result.device_supply_capacity = (result.device_supply_capacity | 0x40000000L);
                                                    deviceEngine.refreshDevice(result, -1, null);
                                                }
                                            }
                                        });
                                    }
                                    break;
                                }
                            }
                        }
                        refreshAfterAction(PlayStatus.STATUS_REFRESH_DEV_INFO);
                    } else {
                        // A plain device is replaced by DeviceManager's fresh copy;
                        // refreshAfterAction runs after the load, even when the result is null.
                        if (deviceEngine != null) {
                            deviceEngine.getDeviceAsync(device.physical_id, new DeviceManager.DeviceItemCallback() {
                                @Override
                                public void onDeviceLoaded(DeviceItem result) {
                                    if (result != null) {
                                        device = result;
                                        device.device_supply_capacity |= 0x40000000L;
                                        deviceEngine.refreshDevice(device, -1, null);
                                    }
                                    refreshAfterAction(PlayStatus.STATUS_REFRESH_DEV_INFO);
                                }
                            });
                        }
                    }
                }
                break;
            case 311:
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                if(null != deviceList && deviceList.size() > 0 ){
                    DeviceItem item = (DeviceItem) event.obj;
                    for(int i = 0; i < deviceList.size(); i++) {
                        DeviceItem child = deviceList.get(i);
                        if (child.physical_id.equals(item.physical_id)) {
                            deviceList.remove(i);
                            break;
                        }
                    }
                }
                // Runs even when deviceList is empty, in which case the player is rebuilt and
                // playback starts.
                refreshAfterAction(PlayStatus.STATUS_START_PLAY);
                break;
        }
    }
}
