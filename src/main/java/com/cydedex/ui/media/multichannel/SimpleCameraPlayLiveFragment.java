/*
 * Shows the live view of one camera tile inside a multi-channel screen. createPlayer builds a
 * player that matches the device type, and initPlayer connects a MediaStatusDispatcher to the
 * status view and the play view. updateStatus is the single path through which lifecycle
 * callbacks, stream events and user actions change the play state, and shouldSkipStatus filters
 * each change against the last accepted state. Device-info refreshes and upgrade checks can open
 * an upgrade dialog, whose reference in the `dialog` field is shared with UpgradeConfirmListener,
 * UpgradeResultListener and handleUpgradeEvent; playback restarts only when no device is left to
 * prompt for. onPause and onResume pause or resume play and flip isActive, which the keep-alive
 * timer reads on its own thread.
 */
package com.cydedex.ui.media.multichannel;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraActionView.PlayStatus;
import com.cydedex.ui.media.callback.PlayerListener;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.playback.CameraPlayLauncher;
import com.cydedex.ui.media.playback.PlaybackFragment;
import com.cydedex.ui.media.view.MediaStatusDispatcher;
import com.cydedex.ui.media.view.SimpleCameraPlayView;
import com.cydedex.ui.media.view.SimpleCameraStatusView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多画面中单路摄像头的实时预览Fragment。
 *
 * <p>按设备类型创建播放器，把播放状态分发给状态视图与外部的{@link PlayerListener}，
 * 并在创建视图时检查固件升级。
 *
 * <p>低功耗设备通过{@link #startKeepAliveTimer(String)}在页面处于前台时每2500ms请求一次设备信息；
 * {@link #isActive}标记前后台状态，{@link #stopKeepAliveTimer()}在销毁时清理。
 */
@SuppressLint("ValidFragment")
public class SimpleCameraPlayLiveFragment extends PlaybackFragment implements ActionListener, CallingController.CallStateListener, View.OnClickListener, SimpleCameraPlayView.DoubleTapListener {
    /** 日志标签。 */
    private final String tag = "SimpleCameraPlayLiveFragment";
    /** 多行宫格区域的容器，可切换显示。 */
    private VisibilityListenerFrameLayout multiRowGrid;
    /** 状态视图。 */
    private SimpleCameraStatusView statusView;
    /** 封装单通道播放画面与选中框的复合视图（含渲染子视图）。 */
    private SimpleCameraPlayView cameraPlayView;
    /** 播放状态调度器，把状态分发给各视图。 */
    private MediaStatusDispatcher playViewController;
    /** 设备辅助设置引擎（仅中继IPC使用）。 */
    private DeviceAccSetEngine accSetEngine = null;
    /** 设备列表缓存，用于处理升级相关事件。 */
    private List<DeviceItem> devices;
    /** 定时器实例（保活轮询）。 */
    Timer timer3;
    /** 定时器任务实例（保活轮询）。 */
    TimerTask timerTask;
    /** 从后台恢复前台根据该标志决定是否需要重新触发播放恢复。 */
    private boolean needsRefresh = false;
    /** 已忽略升级提醒的设备记录。 */
    private UpgradeIgnoreList deviceStore;
    /** 播放视图所在子页的索引位置。 */
    private int position;
    /** 持有播放状态变更回调的监听器（通常为父容器）。 */
    private PlayerListener statusCallback;
    /** 设备管理单例引用。 */
    final DeviceManager deviceController = DeviceManager.getInstance();
    /** 当前播放状态。 */
    private PlayStatus currentStatus = PlayStatus.STATUS_INITIAL;
    /** 上一次播放状态，由{@link #shouldSkipStatus(PlayStatus)}用于判断是否忽略新状态。 */
    private PlayStatus oldStatus;
    /** 页面是否处于前台/活跃，控制保活轮询是否发出请求。 */
    boolean isActive = true;
    /** 强制/可延后升级弹窗实例；与{@link #showUpgradeDialog}和{@link #showForceUpgradeDialog}共享。 */
    Dialog dialog;

    /**
     * 处理设备信息查询结果：更新设备信息，并按在线、开关及分享状态切换播放状态。
     *
     * @param errorCode 请求返回码。
     * @param object    JSON响应体。
     */
    private void handleDeviceInfoResult(int errorCode, JSONObject object) {
        // On success the "data" array is parsed. For a group, every entry that has a "gid" key is
        // skipped, so only entries without it update device info.
        if (ResponseUtils.isSuccess(errorCode)) {
            try {
                if (device.isGroup()) {
                    JSONArray arrayDevices = object.getJSONArray("data");
                    int count = arrayDevices.length();
                    for (int i = 0; i < count; ++i) {
                        JSONObject json = arrayDevices.getJSONObject(i);
                        if (!json.has("gid"))
                            updateDeviceInfo(DeviceItem.createFromJson(json));
                    }
                } else {
                    JSONArray arrayDevices = object.getJSONArray("data");
                    // For a single device only the first element of "data" is used. An empty array
                    // throws JSONException and ends up in the catch below.
                    JSONObject json = arrayDevices.getJSONObject(0);
                    updateDeviceInfo(DeviceItem.createFromJson(json));
                }
            } catch (JSONException e) {
                // After a parse failure the player is stopped and failure is reported, but
                // execution still falls through to the online checks below, using whatever device
                // info was already held.
                stopPlayer();
                updateStatus(PlayStatus.STATUS_PLAY_FAILED);
            }
            // The checks run in priority order: offline, then camera switched off, then shared
            // video off. Low-power devices are exempt from the first two, so only the shared-video
            // check can stop them here.
            DeviceItem dev = getCurrentDevice();
            if (!dev.isOnline() && !dev.isLowpowerDevice()) {
                stopPlayer();
                updateStatus(PlayStatus.STATUS_OFFLINE);
            } else if (!dev.isDeviceon() && !dev.isLowpowerDevice()) {
                stopPlayer();
                updateStatus(PlayStatus.STATUS_CAMERA_OFF);
            } else if (dev.isSharedVideoOff()) {
                stopPlayer();
                updateStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
            }
        } else if (ResponseUtils.isNetworkUnavailable(errorCode)) {
            stopPlayer();
            updateStatus(PlayStatus.STATUS_NETWORK_UNAVAILABLE);
        } else {
            stopPlayer();
            updateStatus(PlayStatus.STATUS_PLAY_FAILED);
        }
        // This is sent last on every branch, so STATUS_UPDATE_DEV_INFO follows any failure status.
        // It still passes through shouldSkipStatus: after STATUS_PERMISSION_LIMITED it is dropped
        // because it is not STATUS_REFRESH_DEV_INFO.
        updateStatus(PlayStatus.STATUS_UPDATE_DEV_INFO);
    }

    /**
     * 判断新状态是否应被忽略。
     *
     * <p>以下情形会忽略状态切换：
     * 新状态为暂停/恢复播放/连接超时，且旧状态是摄像头关闭/权限受限/离线/打开失败，或旧状态为网络不可用且网络仍不可用；
     * 新状态为权限受限时，直接交给状态调度器并记录，不再继续处理；
     * 上次权限受限但新状态并非刷新设备信息时（停留在受限状态直至刷新）。
     *
     * @param newStatus 欲切入的播放状态。
     * @return true表示应当忽略本次状态切换。
     */
    private boolean shouldSkipStatus(PlayStatus newStatus) {
        // The cached "key_network_available" flag logged here is the same flag the second rule
        // below reads.
        Logger.logInfoWithTag(tag, "mOldStatus = " + oldStatus + " -- newStatus = " + newStatus + " -- network = " + CommonPrefs.getBoolean("key_network_available", false));
        // First rule, as an example: with oldStatus at STATUS_OFFLINE, the STATUS_PAUSE_PLAYING
        // sent by onPause returns true. The offline screen stays, and oldStatus is not
        // overwritten.
        if ((newStatus == PlayStatus.STATUS_PAUSE_PLAYING || newStatus == PlayStatus.STATUS_RESUME_PLAYING
                || newStatus == PlayStatus.STATUS_CONNECTED_TIME_OUT)
                && (oldStatus == PlayStatus.STATUS_CAMERA_OFF
                || oldStatus == PlayStatus.STATUS_PERMISSION_LIMITED
                || oldStatus == PlayStatus.STATUS_OFFLINE
                || oldStatus == PlayStatus.STATUS_CAMERA_OPEN_FAILED)) {
            return true;
        }
        // Second rule: pause, resume or timeout after network-unavailable is ignored only while
        // the preference flag is false. Once the flag is true, these states are accepted again.
        if ((newStatus == PlayStatus.STATUS_PAUSE_PLAYING || newStatus == PlayStatus.STATUS_RESUME_PLAYING
                || newStatus == PlayStatus.STATUS_CONNECTED_TIME_OUT)
                && oldStatus == PlayStatus.STATUS_NETWORK_UNAVAILABLE
                && !CommonPrefs.getBoolean("key_network_available", false)) {
            return true;
        }
        // Permission-limited is pushed to the dispatcher and recorded, but true is returned.
        // updateStatus therefore skips statusCallback and its action switch for this state.
        // playViewController must already exist when this runs.
        if (newStatus == PlayStatus.STATUS_PERMISSION_LIMITED) {
            playViewController.setActionListener(newStatus);
            currentStatus = newStatus;
            oldStatus = newStatus;
            return true;
        }
        // While the state is limited, only STATUS_REFRESH_DEV_INFO gets through. For example,
        // STATUS_START_PLAY from handleStatusAction is dropped.
        if (oldStatus == PlayStatus.STATUS_PERMISSION_LIMITED && newStatus != PlayStatus.STATUS_REFRESH_DEV_INFO) {
            return true;
        }
        // oldStatus advances only for accepted states. Skipped states leave it unchanged, so the
        // rules compare against the last accepted state.
        oldStatus = newStatus;
        return false;
    }

    /**
     * 按设备类型检查缓存的设备列表中是否有未被忽略升级提醒的设备。
     *
     * @param isLoadDevices true时只关注当前播放的设备。
     */
    private void updateDeviceStatusList(boolean isLoadDevices) {
        // For an NVR, the NVR's own entry is looked for first. If it is present and not ignored,
        // that result is final and the per-member loop below never runs. `devices` must be
        // non-null here, because it is iterated directly.
        if (device.isNvr()) {
            for (DeviceItem devItem : devices) {
                if (devItem.physical_id.equals(device.physical_id) && !deviceStore.isIgnoredDevice(devItem.physical_id)) {
                    finishDeviceStatusCheck(isLoadDevices, devItem);
                    return;
                }
            }
        }

        // isIgnoredList is set to true when a matching device that is not in the ignore list has
        // been found. pending holds that device for finishDeviceStatusCheck.
        boolean isIgnoredList = false;
        DeviceItem pending = null;
        for (DeviceItem devItem : devices) {
            // For a group, the candidates are the group's member devices, matched by physical_id
            // against the cached upgrade list.
            if (device.isGroup()) {
                List<DeviceItem> devItems = device.devices;
                // In load mode, a matching member that is also the device currently played returns
                // at once. Otherwise only current-device matches are taken below.
                if (isLoadDevices) {
                    for (int i = 0; i < devItems.size(); i++) {
                        if (devItem.physical_id.equals(devItems.get(i).physical_id) && !deviceStore.isIgnoredDevice(devItem.physical_id)
                                && devItem.physical_id.equals(getCurrentDevice().physical_id)) {
                            isIgnoredList = true;
                            break;
                        }
                    }
                    if (isIgnoredList)
                        return;
                }

                // In normal mode, the first unignored member found becomes pending. In load mode,
                // the continue skips members other than the current device.
                for (int i = 0; i < devItems.size(); i++) {

                    if (devItem.physical_id.equals(devItems.get(i).physical_id) && !deviceStore.isIgnoredDevice(devItem.physical_id)) {
                        if (isLoadDevices && !devItem.physical_id.equals(getCurrentDevice().physical_id))
                            continue;

                        isIgnoredList = true;
                        pending = devItem;
                        break;
                    }
                }
                if (isIgnoredList)
                    break;
            } else if (device.type() == 1) {
                List<AccessItem> passiveDevices = device.passive_device;
                if (passiveDevices != null) {
                    if (isLoadDevices) {
                        for (int i = 0; i < passiveDevices.size(); i++) {
                            if (devItem.physical_id.equals(passiveDevices.get(i).physical_id) && !deviceStore.isIgnoredDevice(devItem.physical_id)
                                    && devItem.physical_id.equals(getCurrentDevice().physical_id)) {
                                isIgnoredList = true;
                                break;
                            }
                        }
                        if (isIgnoredList)
                            return;
                    }

                    for (int i = 0; i < passiveDevices.size(); i++) {

                        if (devItem.physical_id.equals(passiveDevices.get(i).physical_id) && !deviceStore.isIgnoredDevice(devItem.physical_id)) {
                            isIgnoredList = true;
                            pending = devItem;
                            break;
                        }
                    }
                    if (isIgnoredList)
                        break;
                } else {
                    if (devItem.physical_id.equals(device.physical_id) && !deviceStore.isIgnoredDevice(devItem.physical_id)) {
                        pending = devItem;
                        break;
                    }
                }
            } else {
                // For all other types, only the played device itself is matched.
                if (devItem.physical_id.equals(device.physical_id) && !deviceStore.isIgnoredDevice(devItem.physical_id)) {
                    pending = devItem;
                    break;
                }
            }
        }
        // A null pending value means no device needs a prompt.
        finishDeviceStatusCheck(isLoadDevices, pending);
    }

    /**
     * 检查结束后：有待提醒设备时弹出升级弹窗，否则重置播放器并开始播放（仅isLoadDevices为false时）。
     */
    private void finishDeviceStatusCheck(boolean isLoadDevices, DeviceItem pending) {
        // In load mode no dialog is shown and playback is not touched. The load-mode call from
        // loadDeviceList therefore only caches the list.
        if (isLoadDevices) {
            return;
        }
        // With nothing to prompt for, the player is rebuilt for the current play type and channel.
        // Playback then starts through updateStatus, so gating and the choice of stream type still
        // apply.
        if (pending == null) {
            reusePlayer(getPlayType(), channelIndex);
            updateStatus(PlayStatus.STATUS_START_PLAY);
        } else if (pending.isForceUpgrade()) {
            showForceUpgradeDialog(pending);
        } else {
            showUpgradeDialog(pending);
        }
    }

    /**
     * 构造实例并填充以下参数：
     * <ul>
     *   <li>{@code "device_item"}：播放的设备对象；</li>
     *   <li>{@code "dev_channel"}：目标通道索引；</li>
     *   <li>{@code "extra_current_position"}：页面位置索引。</li>
     * </ul>
     *
     * @param device     持有的设备对象。
     * @param index      通道索引。
     * @param position   页面位置索引。
     * @return 配置参数完成的Fragment实例。
     */
    public static SimpleCameraPlayLiveFragment newInstance(DeviceItem device, int index, int position) {
        // The keys written here are read back later: "dev_channel" in createPlayer and
        // "extra_current_position" in findViews. The position is stored as a boxed Integer, which
        // Bundle.getInt still returns as an int.
        SimpleCameraPlayLiveFragment fragment = new SimpleCameraPlayLiveFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        bundle.putSerializable("extra_current_position", position);
        bundle.putSerializable("dev_channel", index);
        fragment.setArguments(bundle);
        return fragment;
    }

    public int getInitialPosition() {
        return 0;
    }

    @Override
    public boolean isFullScreenSupported() {
        return true;
    }

    /**
     * 载入设备更新列表，成功后缓存并检查。
     *
     * @return 设备管理器的返回值；设备管理器为空时为false。
     */
    private boolean loadDeviceList() {
        // When the manager exists, its return value is passed back. The list is cached only on
        // success with a non-empty result, and then checked in load mode.
        if (deviceController != null) {
            return deviceController.checkUpgradeForDevice(device, true, new DeviceManager.DeviceListCallback() {
                @Override
                public void onResult(int errorCode, List<DeviceItem> list) {
                    if (ResponseUtils.isSuccess(errorCode) && !SystemUtils.isListEmpty(list) && list.size() > 0) {
                        devices = list;
                        updateDeviceStatusList(true);
                    }
                }
            });
        }
        return false;
    }

    /**
     * 打开设备升级页。
     *
     * @param device 待升级的设备对象。
     */
    final void openUpdateActivity(DeviceItem device) {
        // This is package-private so that UpgradeResultListener, in the same package, can open the
        // update page after a successful upgrade request.
        Intent intent = new Intent(context, UpdateDeviceActivity.class);
        intent.putExtra("device_item", device);
        startActivity(intent);
    }

    /**
     * 向设备发送打开指令，成功后重启播放，失败提示无法打开。
     *
     */
    private void openCamera() {
        // The opening state is shown before the asynchronous turnOn request, so the tile gives
        // feedback while it waits.
        updateStatus(PlayStatus.STATUS_CAMERA_OPENING);
        if (deviceController != null) {
            deviceController.turnOn(getCurrentDevice(), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int errorCode) {
                    if (ResponseUtils.isSuccess(errorCode)) {
                        // The cached device is marked on locally, so later checks see it as
                        // switched on without a refresh. Playback restarts only when
                        // isPlayTypeZero() holds.
                        getCurrentDevice().device_on = 1;
                        getCurrentDevice().device_status = 1;
                        if (isPlayTypeZero())
                            startPlay(channelIndex);
                    } else {
                        // After STATUS_CAMERA_OPEN_FAILED, shouldSkipStatus drops pause, resume
                        // and timeout states until some other state is accepted.
                        updateStatus(PlayStatus.STATUS_CAMERA_OPEN_FAILED);
                        AppUtils.showShortToastRes(R.string.tip_play_failed_on_camera);
                    }
                }
            });
        }
    }

    /**
     * 显示升级提醒弹窗：一个按钮把设备加入忽略列表，另一个开始升级。
     *
     * @param deviceItem 具备更新条件的设备对象。
     */
    private void showUpgradeDialog(DeviceItem deviceItem) {
        // No dialog is created once the view is gone.
        if (!isViewAlive()) {
            return;
        }
        // The first listener handles the ignore button. UpgradeConfirmListener handles the start
        // button and reaches this dialog through the shared field.
        dialog = DialogHelper.createForceUpgradeDialogTwoButtons(context, deviceItem, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Because the parameter is named dialogInterface, `dialog` here is the fragment
                // field. The null check makes a second click after dismissal do nothing.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                    // The device is recorded as ignored and removed from the cache, so the rerun
                    // check moves on. For example, with two pending devices, ignoring the first
                    // shows the second. When the list becomes empty the check is not rerun, so
                    // playback is not started from here.
                    deviceStore.addIgnoredDevice(deviceItem.physical_id);
                    if (devices != null && devices.size() > 0) {
                        for (int i = 0; i < devices.size(); i++) {
                            if (devices.get(i).physical_id.equals(deviceItem.physical_id)) {
                                devices.remove(i);
                                break;
                            }
                        }
                    }
                    if (!SystemUtils.isListEmpty(devices)) {
                        updateDeviceStatusList(false);
                    }
                }
            }
        }, new UpgradeConfirmListener(this, deviceItem));
    }

    /**
     * 显示强制升级弹窗（已在显示时不重复弹出）；点击后请求设备升级，成功则关闭弹窗并打开升级页，失败提示错误。
     *
     * @param deviceItem 具备更新条件的设备对象。
     */
    private void showForceUpgradeDialog(DeviceItem deviceItem) {
        // A second force dialog is not stacked over one that is showing. A dialog that is not
        // showing is simply replaced.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        dialog = DialogHelper.createForceUpgradeDialog(context, deviceItem, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The lambda parameter `dialog` shadows the field, so the field is accessed
                // through SimpleCameraPlayLiveFragment.this. It is dismissed and cleared only
                // after the upgrade request succeeds.
                DeviceManager.getInstance().startUpdate(deviceItem, new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int errorCode) {
                        if (ResponseUtils.isSuccess(errorCode)) {
                            if (SimpleCameraPlayLiveFragment.this.dialog != null) {
                                SimpleCameraPlayLiveFragment.this.dialog.dismiss();
                            }
                            SimpleCameraPlayLiveFragment.this.dialog = null;
                            Intent intent = new Intent(context, UpdateDeviceActivity.class);
                            intent.putExtra("device_item", deviceItem);
                            startActivity(intent);
                        } else {
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(errorCode));
                        }
                    }
                });
            }
        });
    }

    /**
     * 停止当前播放器。
     */
    private void stopPlayer() {
        // Does nothing when no player has been created.
        DevicePlayer player = getDevicePlayer();
        if (player != null) {
            player.stop();
        }
    }

    /**
     * 设备列表仍有设备时重新检查，否则重置播放器并切换到指定状态。
     *
     * @param playStatus 列表为空时要切换的状态。
     */
    private void handleDeviceListChange(PlayStatus playStatus) {
        // A non-empty cache means the check runs again, which may show the next dialog or start
        // play. An empty or null cache rebuilds the player and moves straight to playStatus.
        if (!SystemUtils.isListEmpty(devices)) {
            updateDeviceStatusList(false);
        } else {
            reusePlayer(getPlayType(), channelIndex);
            updateStatus(playStatus);
        }
    }

    /**
     * 配置播放状态回调监听器与页面位置索引。
     *
     * @param position       页面位置索引。
     * @param statusCallback 待接收状态事件的回调。
     */
    public void setStatusCallback(int position, PlayerListener statusCallback) {
        // Set this before createPlayer and initPlayer so their notifications reach the parent.
        // findViews also assigns position from the arguments, so whichever call runs last wins.
        this.statusCallback = statusCallback;
        this.position = position;
    }

    /**
     * 判断当前页是否允许播放。
     *
     * @return true表示可播放（无设备或当前设备被允许）。
     */
    public boolean canPlay() {
        // An owned device, or no device at all, is always playable. For shared devices, an NVR is
        // checked as a whole, while other types check the current device. A denial also switches
        // the tile to permission-limited, so this is not a pure query.
        if (device != null && !device.isOwned()) {
            return device.isNvr() ? checkItemPermission(device) != 0 : checkItemPermission(getCurrentDevice()) != 0;
        }
        return true;
    }

    /**
     * 检查指定设备的访问权限，拒绝时转入权限受限状态。
     *
     * @param device 待校验的设备对象。
     * @return 0表示无权限（拒绝），1表示允许访问。
     */
    public int checkItemPermission(DeviceItem device) {
        // Non-owned devices need the "rb" permission. Owned devices always return 1.
        if (!device.isOwned() && !device.hasPermission("rb")) {
            updateStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
            return 0;
        }
        return 1;
    }

    /**
     * 响应状态视图上的操作并触发对应业务动作。
     *
     * @param status 操作所对应的状态。
     */
    public void handleStatusAction(PlayStatus status) {
        // Offline, limited and camera-off states retry through a refresh, the only state that can
        // leave permission-limited. Network-unavailable opens Wi-Fi settings instead. Any other
        // state restarts play.
        switch (status) {
            case STATUS_OFFLINE:
            case STATUS_PERMISSION_LIMITED:
            case STATUS_CAMERA_OFF:
                updateStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                break;
            case STATUS_NETWORK_UNAVAILABLE:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            default:
                updateStatus(PlayStatus.STATUS_START_PLAY);
                break;
        }
    }

    /**
     * 获取父类持有的播放器。
     *
     * @return 转换为{@link DevicePlayer}的播放器。
     */
    public DevicePlayer getDevicePlayer() {
        // The cast holds because every branch of createPlayer returns a DevicePlayer or a subclass
        // of it.
        return (DevicePlayer) super.getPlayer();
    }

    /**
     * 检测当前设备的固件升级状态并决定弹窗类型。
     *
     */
    public void checkFirmwareUpgrade() {
        // Called from createView. Low-power devices never get an upgrade prompt from this path.
        final DeviceItem currentDevice = getCurrentDevice();
        if (currentDevice == null)
            return;
        if (currentDevice.isLowpowerDevice())
            return;
        DeviceManager.getInstance().checkAllUpgrades(new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(int errorCode, List<DeviceItem> list) {
                if (ResponseUtils.isSuccess(errorCode)) {
                    if (!SystemUtils.isListEmpty(list)) {
                        for (DeviceItem item : list) {
                            // Only the entry matching the current device matters. If that device
                            // is offline, the whole callback returns, so no later entries are
                            // examined.
                            if (currentDevice.physical_id.contentEquals(item.physical_id)) {
                                if (!item.isOnline())
                                    return;

                                if (item.isForceUpgrade()) {
                                    showForceUpgradeDialog(item);
                                } else {
                                    showUpgradeDialog(item);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 只带消息类型的消息回调，按{@link #onMessage(int, Message)}处理。
     */
    @Override
    public void onItemSelected(int what) {
        // msg is null on this path, so message 0x80000, which reads msg.obj, must be delivered
        // through onMessage directly.
        onMessage(what, null);
    }

    /**
     * 未隐藏时间戳时把时间戳通知给播放视图。
     *
     * @param timeStamp 当前时间戳。
     */
    @Override
    public void OnAbsoluteTime(int timeStamp) {
        // The parent handles the time first. The overlay is updated only while the
        // "key_is_hide_time_stamp" preference is false.
        super.OnAbsoluteTime(timeStamp);
        if (cameraPlayView != null && !CommonPrefs.getBoolean("key_is_hide_time_stamp", false)) {
            cameraPlayView.sendAbsoluteTime(timeStamp);
        }
    }

    /**
     * 切换当前选中框的显示，用于同步多路点选状态。
     *
     * @param selected true表示选中，false表示未选中。
     */
    public void setSelected(boolean selected) {
        if (cameraPlayView != null) {
            // Only affects the highlight frame. The parent tracks which tile is selected through
            // onClick and onFinished.
            cameraPlayView.setFlSelectedViewSeleted(selected);
        }
    }

    /**
     * 切换到指定通道并以码流类型0开始播放。
     *
     * @param index 待播放的目标通道索引。
     */
    public void startPlay(int index) {
        // canPlay may switch the tile to permission-limited as a side effect. The view is told
        // about the channel and switchChannel runs before the stream starts, so the player targets
        // the new channel.
        if (!canPlay()) {
            return;
        }

        cameraPlayView.onSignalChanged(index);
        switchChannel(index);
        DevicePlayer player = getDevicePlayer();
        if (player != null) {
            player.startLiveStream(0);
        }
    }

    /**
     * 切换到指定通道与码流类型后开始播放；码流类型为2时以2播放，否则以0播放。
     *
     * @param index      目标通道索引。
     * @param streamType 码流类型。
     */
    public void startPlayWithStream(int index, int streamType) {
        if (!canPlay()) {
            return;
        }

        cameraPlayView.onSignalChanged(index);
        // Only 2 is honoured. For example, streamType 1 switches the channel and type but starts
        // the stream with 0.
        switchChannelAndType(index, streamType);
        DevicePlayer player = getDevicePlayer();
        if (player != null) {
            if (streamType == 2) {
                player.startLiveStream(2);
            } else {
                player.startLiveStream(0);
            }
        }
    }

    /**
     * 启动保活轮询：页面处于前台时每2500ms请求一次设备信息。
     *
     * @param physical_id 设备物理ID。
     */
    public synchronized void startKeepAliveTimer(final String physical_id) {
        // Being synchronized, together with the null check, makes repeated calls do nothing while
        // the timer runs. The first tick comes after 2500 ms, then every 2500 ms on the Timer
        // thread. The reply is not processed, and isActive decides whether a request is sent at
        // all.
        if (timer3 == null) {
            timer3 = new Timer();
            if (timerTask == null) {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (isActive) {
                            DeviceApi.getDeviceInfo(physical_id, (errorCode, json) -> {
                            });
                        }
                    }
                };
            }
            timer3.schedule(timerTask, 2500, 2500);
        }
    }

    /** 停止保活轮询并释放定时器资源。 */
    public void stopKeepAliveTimer() {
        // Both objects are nulled so that a later startKeepAliveTimer creates fresh ones, since a
        // cancelled Timer cannot be scheduled again. Exceptions are swallowed.
        try {
            if (timer3 != null) {
                timer3.cancel();
                timer3 = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * 切换播放状态：通知状态调度器与外部回调，并执行对应的播放动作。
     *
     * @param playStatus 要切换到的状态。
     */
    public void updateStatus(PlayStatus playStatus) {
        // Every state change passes through this gate, including the recursive START_PLAY issued
        // by the refresh branch below.
        if (shouldSkipStatus(playStatus)) {
            return;
        }
        // currentStatus changes only once the dispatcher exists, that is, after initPlayer.
        if (playViewController != null) {
            playViewController.setActionListener(playStatus);
            currentStatus = playStatus;
        }
        // The parent receives the tile position, so it can tell which of several fragments
        // changed.
        if (statusCallback != null) {
            statusCallback.onPlayStatusChanged(position, playStatus);
        }
        switch (playStatus) {
            case STATUS_START_PLAY:
                // 扩展能力位24有效时以码流类型2播放
                if (device.isExtendValid(24, false)) {
                    Logger.logInfoWithTag(tag, "--STATUS_START_PLAY--2");
                    startPlayWithStream(channelIndex, 2);
                } else {
                    Logger.logInfoWithTag(tag, "--STATUS_START_PLAY--1");
                    startPlay(channelIndex);
                }
                break;
            // Resume uses the same stream rule as start, so a paused tile comes back on the same
            // stream type it first chose.
            case STATUS_RESUME_PLAYING:
                // 扩展能力位24有效时以码流类型2播放
                if (device.isExtendValid(24, false)) {
                    Logger.logInfoWithTag(tag, "--STATUS_RESUME_PLAYING--2");
                    startPlayWithStream(channelIndex, 2);
                } else {
                    Logger.logInfoWithTag(tag, "--STATUS_RESUME_PLAYING--1");
                    startPlay(channelIndex);
                }
                break;
            case STATUS_PAUSE_PLAYING:
                Logger.logInfoWithTag(tag, "--STATUS_PAUSE_PLAYING--");
                DevicePlayer player = getDevicePlayer();
                if (player != null) {
                    player.stop();
                }
                break;
            // Setting needsRefresh makes the next onResume resume instead of refreshing again. For
            // example, from PERMISSION_LIMITED, REFRESH is accepted and oldStatus becomes REFRESH,
            // so the START_PLAY below passes the gate. Meanwhile device info is fetched, and its
            // result may stop play again.
            case STATUS_REFRESH_DEV_INFO:
                Logger.logInfoWithTag(tag, "--STATUS_REFRESH_DEV_INFO--");
                needsRefresh = true;
                updateStatus(PlayStatus.STATUS_START_PLAY);
                // Groups and NVRs always load the upgrade list. New-platform devices also fetch
                // device info, handled in handleDeviceInfoResult.
                if (device.isGroup()) {
                    loadDeviceList();
                    DeviceItem dev = getCurrentDevice();
                    if (dev.isNewPlatformDevice()) {
                        DeviceApi.getDeviceList(dev.physical_id, new RequestManager.HttpResultListener() {
                            @Override
                            public void onHttpResult(int errorCode, JSONObject jsonObject) {
                                handleDeviceInfoResult(errorCode, jsonObject);
                            }
                        });
                    }
                } else if (device.isNvr()) {
                    loadDeviceList();
                    DeviceItem dev = getCurrentDevice();
                    if (dev.isNewPlatformDevice()) {
                        DeviceApi.getDeviceList(dev.physical_id, new RequestManager.HttpResultListener() {
                            @Override
                            public void onHttpResult(int errorCode, JSONObject jsonObject) {
                                handleDeviceInfoResult(errorCode, jsonObject);
                            }
                        });
                    }
                } else {
                    // Other types fetch device info when they are on the new platform, and
                    // otherwise only load the upgrade list.
                    DeviceItem dev = getCurrentDevice();
                    if (dev.isNewPlatformDevice()) {
                        DeviceApi.getDeviceList(dev.physical_id, new RequestManager.HttpResultListener() {
                            @Override
                            public void onHttpResult(int errorCode, JSONObject jsonObject) {
                                handleDeviceInfoResult(errorCode, jsonObject);
                            }
                        });
                    } else {
                        loadDeviceList();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 先通知状态调度器，再交由父类停止录制。
     *
     */
    @Override
    public void stopSaving() {
        // playViewController must exist, so this requires initPlayer to have run.
        playViewController.onViewReset();
        super.stopSaving();
    }

    /**
     * 播放视图双击完成后通知外部回调。
     *
     */
    @Override
    public void onDoubleTapped() {
        // The parent receives a double tap as onPlayStarted for this tile.
        if (statusCallback != null) {
            statusCallback.onPlayStarted(position);
        }
    }

    /**
     * 根据设备类型构造对应的播放器（NVR/门铃/中继IPC/分组等）。
     *
     * @param savedInstanceState 可用时从Bundle恢复通道索引。
     * @return 可用播放器实例。
     */
    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        // Saved state takes priority over arguments. A missing "dev_channel" argument keeps the
        // current channelIndex.
        if (savedInstanceState != null)
            channelIndex = savedInstanceState.getInt("dev_channel");
        else if (getArguments() != null)
            channelIndex = getArguments().getInt("dev_channel", channelIndex);

        // 低功耗设备启动保活轮询
        if (getCurrentDevice().isLowpowerDevice()) {
            // The keep-alive timer starts when the player is built and is stopped only in
            // onDestroy.
            startKeepAliveTimer(getCurrentDevice().physical_id);
        }
        DevicePlayer player;
        // 设备类型 1:NVR 3:Dbell 8:Sbell 30:中继IPC 65535:分组
        switch (device.type()) {
            case 3:
                player = new DbellPlayer(device);
                break;
            case 30:
                Logger.logInfoWithTag(tag, "--DEV_TYPE_REPEATER_IPC--");
                player = new DevicePlayer(device, 0, channelIndex);
                accSetEngine = new DeviceAccSetEngine(device.physical_id);
                // Engine status events go into the same onStatusChanged path as player events.
                accSetEngine.setCallback(this::onStatusChanged);
                break;
            case 8:
                player = new SbellPlayer(device, device.getBindDevice());
                break;
            case 1:
                Logger.logInfoWithTag(tag, "--DEV_TYPE_Nvr--");
                // For an NVR, the channel's child device is preferred, played at channel 0.
                // Without one, the NVR itself is played at channelIndex.
                DeviceItem devItem = getNvrChildDevice(channelIndex);
                if (devItem != null)
                    player = new DevicePlayer(devItem, 0, 0);
                else
                    player = new DevicePlayer(device, 0, channelIndex);
                break;
            case 65535:
                Logger.logInfoWithTag(tag, "--DEV_TYPE_Group--");
                // For a group, the current member is played at channel 0.
                player = new DevicePlayer(getCurrentDevice(), 0, 0);
                break;
            default:
                Logger.logInfoWithTag(tag, "--default--");
                player = new DevicePlayer(device, 0, 0);
                break;
        }
        // Every player built here gets setPrivateStream(true).
        player.setPrivateStream(true);
        // The dispatcher is null when this runs before initPlayer, which binds the player itself
        // through getDevicePlayer.
        if (playViewController != null) {
            playViewController.setPlayer(player);
        }
        if (statusCallback != null) {
            statusCallback.onPlayerChanged(position, player);
        }
        return player;
    }

    /**
     * 错误回调，界面存活时转发给状态调度器。
     */
    @Override
    public void onErrorMessage(int stream, String errorCode) {
        // Errors arriving after the view is destroyed are ignored.
        if (!isViewAlive()) {
            return;
        }
        if (playViewController != null) {
            playViewController.onErrorMessage(stream, errorCode);
        }
    }

    /**
     * 创建状态调度器并绑定视图与播放器，随后进入初始状态。
     *
     * @param savedInstanceState 可用时的恢复参数。
     */
    @Override
    protected void initPlayer(Bundle savedInstanceState) {
        // deviceStore is first assigned here, and updateDeviceStatusList and both ignore paths
        // depend on it.
        deviceStore = UpgradeIgnoreList.getInstance();
        playViewController = new MediaStatusDispatcher();
        playViewController.addListener(statusView);
        if (cameraPlayView != null)
            playViewController.addListener(cameraPlayView);
        playViewController.bindPlayer(this, getDevicePlayer(), this);
        if (statusCallback != null && device != null)
            statusCallback.onStatusChanged(position);
        // The grid starts hidden. initPlayerView toggles it, and onConfigurationChanged hides it
        // again for a single channel.
        multiRowGrid.setVisibility(View.GONE);
        // INITIAL passes the gate because oldStatus is still null.
        updateStatus(PlayStatus.STATUS_INITIAL);
    }

    /**
     * 消息回调分发器，处理的消息类型：
     * <ul>
     *   <li>1：打开设备分享页；</li>
     *   <li>2：切换播放/暂停；</li>
     *   <li>4：切换码流；</li>
     *   <li>8：切换横竖屏锁定；</li>
     *   <li>32：打开摄像头；</li>
     *   <li>0x80000：处理状态视图上的操作（{@code msg.obj}为状态）；</li>
     *   <li>0x100000：打开回放。</li>
     * </ul>
     *
     * @param what 消息类型。
     * @param msg  携带的消息内容。
     */
    @Override
    public void onMessage(int what, Message msg) {
        // The dispatcher sees every message first, before the fragment runs its own action for it.
        if (playViewController != null) {
            playViewController.onMessage(what, msg);
        }
        switch (what) {
            case 1:
                Intent intent = new Intent(context, ShareDeviceActivity.class);
                intent.putExtra("extra_device_id", device.physical_id);
                startActivity(intent);
                break;
            case 2:
                togglePlay();
                break;
            // Toggles between stream types. Any type other than 2 goes to 2. From 2, an NVR goes
            // to 0, and other types go to 1 if full-screen play is supported, else 0. For example,
            // a non-NVR camera at 2 that supports full screen goes to 1. For an SbellPlayer, the
            // secondary player is switched instead.
            case 4:
                Logger.logInfoWithTag(tag, "--ITEM_STREAM--");
                DevicePlayer mediaPlayer = getDevicePlayer();
                if (mediaPlayer instanceof SbellPlayer) {
                    SbellPlayer sbellPlayer = (SbellPlayer) mediaPlayer;
                    mediaPlayer = sbellPlayer.getSecondaryPlayer();
                }
                if (null != mediaPlayer) {
                    // 码流类型2为HD
                    if (mediaPlayer.getMediaType() != 2) {
                        
                        mediaPlayer.changeStreamType(2);
                    } else {
                        
                        Logger.logInfoWithTag(tag, "--STREAM_TYPE_HD--");
                        if (device.type() == 1)
                        {
                            Logger.logInfoWithTag(tag, "--DEV_TYPE_Nvr--");
                            mediaPlayer.changeStreamType(0);
                        }
                        else if(device.type() != 1)
                        {
                            Logger.logInfoWithTag(tag, "-not-DEV_TYPE_Nvr--");
                            if (getCurrentDevice().isSupportFullScreenPlay())
                                mediaPlayer.changeStreamType(1);
                            else
                                mediaPlayer.changeStreamType(0);
                        }
                    }
                    // STATUS_CHANGE_STREAM is reported only when a player existed to switch.
                    updateStatus(PlayStatus.STATUS_CHANGE_STREAM);
                }

                break;
            case 8:
                if (orientationLock != null) {
                    orientationLock.toggleOrientationLock();
                }
                break;
            case 32:
                openCamera();
                break;
            case 0x100000:
                // Devices with CVR permission whose type is neither 1 nor 2 open playback mode 2
                // and leave this screen with goBack. Otherwise, mode 1 opens when canPlayback
                // allows it, and this screen stays.
                if (hasCvrPermission() && device.type() != 1 && device.type() != 2) {
                    CameraPlayLauncher.playCamera(getActivity(), device, channelIndex, 2, 0L);
                    goBack();
                } else if (canPlayback()) {
                    CameraPlayLauncher.playCamera(getActivity(), device, channelIndex, 1, 0L);
                }
                break;
            case 0x80000:
                // msg must be non-null and carry a PlayStatus in obj. canPlay may itself switch
                // the tile to permission-limited.
                if (canPlay()) {
                    handleStatusAction((PlayStatus) msg.obj);
                }
                break;
        }
    }

    /**
     * 切换多行宫格区域的显示与隐藏。
     */
    @Override
    public void initPlayerView() {
        // VISIBLE becomes GONE, while GONE or INVISIBLE becomes VISIBLE.
        if (multiRowGrid != null) {
            multiRowGrid.setVisibility(multiRowGrid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 查找并缓存本页使用的核心视图组件。
     */
    @Override
    protected void findViews() {
        // The play view and status view are dereferenced without checks, so the layout must
        // contain both ids.
        multiRowGrid = (VisibilityListenerFrameLayout) findView(R.id.fl_scroll_grid_view_multi_row);
        statusView = (SimpleCameraStatusView) findView(R.id.status_view);
        cameraPlayView = (SimpleCameraPlayView) findView(R.id.camera_play_view);
        cameraPlayView.setFlSelectedViewClickListener(this);
        cameraPlayView.setFlSelectedViewDoubleTapListener(this);
        statusView.setIsInMultiScreen(true);
        statusView.setSmallTextSize(true);
        position = getArguments().getInt("extra_current_position", 0);
        // The tile at position 0 starts highlighted as the selected one.
        if (position == 0) {
            cameraPlayView.setFlSelectedViewSeleted(true);
        }
    }

    /**
     * 返回播放视图中的渲染视图。
     *
     * @return 渲染视图的实例。
     */
    @Override
    protected AbsPlayView createRenderView(View renderParent) {
        // renderParent is not used. The render view comes from the composite play view, so
        // findViews must have run first.
        return cameraPlayView.getPlayView();
    }

    /**
     * 点击选中框视图时通知外部回调标记选中。
     *
     * @param v 被点击的「选中」视图。
     */
    @Override
    public void onClick(View v) {
        // The double negation means the id equals fl_selected. The parent is told through
        // onFinished.
        if (!(v.getId() != R.id.fl_selected) && statusCallback != null) {
            statusCallback.onFinished(position);
        }
    }

    /**
     * 配置变化时通知状态调度器，单通道时隐藏多行宫格区域。
     *
     * @param config 最新屏幕配置对象。
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // After rotation a single-channel screen keeps the grid hidden, even if it was toggled
        // visible before.
        playViewController.applyOrientation(config);
        if (isSingleChannel()) {
            multiRowGrid.setVisibility(View.GONE);
        }
    }

    /**
     * 释放状态调度器资源并停止保活轮询。
     *
     */
    @Override
    public void onDestroy() {
        // The dispatcher, the YUV view's sensor, the repeater engine and the keep-alive timer are
        // all released before the parent's onDestroy.
        playViewController.release();
        if (renderView instanceof YuvPlayView) {
            ((YuvPlayView) renderView).releaseSensor();
        }
        if (accSetEngine != null) {
            accSetEngine.release();
            accSetEngine = null;
        }
        stopKeepAliveTimer();
        super.onDestroy();
    }

    /**
     * Activity离开前台时将播放状态切换为暂停并标记非活跃。
     *
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pause passes through the gate, so an offline or camera-off tile keeps its screen.
        // isActive is cleared after updateStatus, and from then on the timer sends no requests.
        updateStatus(PlayStatus.STATUS_PAUSE_PLAYING);
        isActive = false;
    }

    /**
     * 回到前台时恢复播放或刷新设备信息。
     *
     */
    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        // needsRefresh is false until the first refresh, so the first resume always refreshes.
        // Later resumes resume play, unless the device is offline, in which case they refresh
        // again.
        if (needsRefresh && !isOfflineDevice()) {
            updateStatus(PlayStatus.STATUS_RESUME_PLAYING);
        } else {
            updateStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
        }
    }

    /**
     * 启动时根据当前屏幕方向配置选中框与状态视图。
     *
     */
    @Override
    public void onStart() {
        super.onStart();
        // Applied on each start, so a tile returning in another orientation gets the matching
        // layout.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        cameraPlayView.setScreenState(isPortrait);
        statusView.applyOrientation(getResources().getConfiguration());
    }

    /**
     * 停止时通过辅助设置引擎对当前通道发送操作3。
     *
     */
    @Override
    public void onStop() {
        super.onStop();
        if (accSetEngine != null) {
            // Only repeater IPC tiles have an engine, so other device types send nothing on stop.
            accSetEngine.sendChannelOperation(3, channelIndex);
        }
    }

    /**
     * 数据回调，交由父类处理后把长度通知给播放视图。
     *
     * @param buf    数据字节数组。
     * @param extra  扩展字节数组。
     * @param bufLen 有效字节长度。
     */
    @Override
    public void onMediaData(byte[] buf, byte[] extra, byte[] mark,int bufLen)
    {
        // bufLen is forwarded to the play view as the record offset after the parent has consumed
        // the data.
        super.onMediaData(buf, extra, mark, bufLen);
        if (cameraPlayView != null) {
            cameraPlayView.updateRecordOffset(bufLen);
        }
    }

    /**
     * 直接交由父类处理。
     *
     */
    @Override
    public void onPcmData(byte[] buf, int bufLen)
    {
        super.onPcmData(buf, bufLen);
    }

    /**
     * 结果码回调：界面存活时转给状态调度器，并通知状态回调。
     */
    @Override
    public void onCodeResult(int code, int reult)
    {
        // The dispatcher is updated only while the view is alive, but the parent receives every
        // result, even after the view is gone.
        if (isViewAlive()) {
            if (playViewController != null) {
                playViewController.onCodeResult(code, reult);
            }
        }
        if (statusCallback != null) {
            statusCallback.onPlayerEvent(position, code, reult);
        }
    }

    /**
     * 连接状态回调，转发给状态调度器与状态回调，并切换播放状态。
     */
    @Override
    public void onStatusChanged(int stream, boolean status, String err)
    {
        // Unlike onCodeResult, the parent is not notified once the view is gone.
        if (!isViewAlive()) {
            return;
        }
        if (playViewController != null) {
            playViewController.onStatusChanged(stream, status, err);
        }
        if (statusCallback != null) {
            statusCallback.onStreamEvent(position, stream, status, err);
        }
        // Stream 1 or 33 failing with "Device is offline" (case ignored) becomes OFFLINE, and any
        // other failure becomes a timeout. Stream 2 succeeding means stopped, and stream 16
        // succeeding means playing. For example, a stream 1 failure with an empty message gives
        // STATUS_CONNECTED_TIME_OUT.
        switch (stream) {
            case 1:
            case 33:
                if (!status) {
                    if (!TextUtils.isEmpty(err) && err.equalsIgnoreCase("Device is offline")) {
                        updateStatus(PlayStatus.STATUS_OFFLINE);
                    } else {
                        updateStatus(PlayStatus.STATUS_CONNECTED_TIME_OUT);
                    }
                }
                break;
            case 2:
                if (status) {
                    updateStatus(PlayStatus.STATUS_STOP_PLAYING);
                }
                break;
            case 16:
                if (status) {
                    updateStatus(PlayStatus.STATUS_DO_PLAYING);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 创建根视图，同时开启自动旋转并检查固件升级。
     *
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // The upgrade check starts before the layout is inflated, and its dialog appears later
        // from the asynchronous callback.
        setAutoRotate(true);
        checkFirmwareUpgrade();
        return inflater.inflate(R.layout.media_fragment_play_live_simple, container, false);
    }

    /**
     * 对讲状态变化时通知状态调度器。
     *
     * @param state 对讲状态。
     */
    @Override
    public void onCallStateChanged(int state) {
        if (playViewController != null) {
            // Only the dispatcher reacts to changes in the call state.
            playViewController.setBarMode(state);
        }
    }

    /**
     * 处理升级相关事件：
     * <ul>
     *   <li>310：把设备加入忽略列表，写回其升级信息后刷新设备信息；</li>
     *   <li>311：从缓存的设备列表移除设备后开始播放。</li>
     * </ul>
     *
     * @param event 事件内容。
     */
    @Override
    protected void handleUpgradeEvent(EventMessage event) {
        switch (event.what) {
            case 310:
                // Both events first dismiss and clear the shared dialog, whichever method created
                // it.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                // Event 310 acts only while the cached list is non-empty, and event.obj must be a
                // DeviceItem.
                if (devices != null && devices.size() > 0) {
                    DeviceItem deviceItem = (DeviceItem) event.obj;

                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).physical_id.equals(deviceItem.physical_id)) {
                            devices.remove(i);
                            // The device is marked ignored only if it was still in the cached
                            // list.
                            deviceStore.addIgnoredDevice(deviceItem.physical_id);
                            break;
                        }
                    }
                    if (device.isGroup()) {
                        for (int i = 0; i < device.devices.size(); i++) {
                            DeviceItem devItem = device.devices.get(i);
                            if (devItem.physical_id.equals(deviceItem.physical_id)) {
                                // For a group, the member's upgrade fields are copied from the
                                // event item, bit 0x40000000 of device_supply_capacity is set, and
                                // the member is refreshed through the manager.
                                devItem.last_version = deviceItem.last_version;
                                devItem.update_url = deviceItem.update_url;
                                devItem.update_state = deviceItem.update_state;
                                devItem.silence_upgrade = deviceItem.silence_upgrade;
                                devItem.device_supply_capacity |= 0x40000000L;
                                if (deviceController != null) {
                                    deviceController.refreshDevice(devItem, -1, null);
                                }
                                break;
                            }
                        }
                        handleDeviceListChange(PlayStatus.STATUS_REFRESH_DEV_INFO);
                    } else if (device.isNvr()) {
                        // For an NVR, the NVR itself is updated in place. An accessory is loaded
                        // asynchronously, and handleDeviceListChange runs without waiting for that
                        // load.
                        if (device.physical_id.equals(deviceItem.physical_id)) {
                            device.last_version = deviceItem.last_version;
                            device.update_url = deviceItem.update_url;
                            device.update_state = deviceItem.update_state;
                            device.silence_upgrade = deviceItem.silence_upgrade;
                            device.device_supply_capacity |= 0x40000000L;
                            if (deviceController != null) {
                                deviceController.refreshDevice(device, -1, null);
                            }
                        } else if (device.passive_device != null) {
                            for (AccessItem accItem : device.passive_device) {
                                if (accItem.physical_id.equals(deviceItem.physical_id)) {
                                    if (deviceController != null) {
                                        deviceController.getDeviceAsync(accItem.physical_id, new DeviceManager.DeviceItemCallback() {
                                            @Override
                                            public void onDeviceLoaded(DeviceItem deviceItemFromController) {
                                                if (deviceItemFromController != null) {
                                                    deviceItemFromController.last_version = deviceItem.last_version;
                                                    deviceItemFromController.update_url = deviceItem.update_url;
                                                    deviceItemFromController.update_state = deviceItem.update_state;
                                                    deviceItemFromController.silence_upgrade = deviceItem.silence_upgrade;
                                                    deviceItemFromController.device_supply_capacity |= 0x40000000L;
                                                    deviceController.refreshDevice(deviceItemFromController, -1, null);
                                                }
                                            }
                                        });
                                    }
                                    break;
                                }
                            }
                        }

                        handleDeviceListChange(PlayStatus.STATUS_REFRESH_DEV_INFO);
                    } else {
                        // For other types, the fragment's device is replaced by the loaded item.
                        // handleDeviceListChange runs inside the callback, even when the load
                        // returns null. Without a manager, nothing further happens.
                        if (deviceController != null) {
                            deviceController.getDeviceAsync(device.physical_id, new DeviceManager.DeviceItemCallback() {
                                @Override
                                public void onDeviceLoaded(DeviceItem deviceItem) {
                                    if (deviceItem != null) {
                                        device = deviceItem;
                                        device.device_supply_capacity |= 0x40000000L;
                                        deviceController.refreshDevice(device, -1, null);
                                    }
                                    handleDeviceListChange(PlayStatus.STATUS_REFRESH_DEV_INFO);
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
                if (devices != null && devices.size() > 0) {
                    DeviceItem deviceItem = (DeviceItem) event.obj;

                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).physical_id.equals(deviceItem.physical_id)) {
                            devices.remove(i);
                            break;
                        }
                    }
                }
                // This runs even when the list was null or empty. In that case the player is
                // rebuilt and play starts directly.
                handleDeviceListChange(PlayStatus.STATUS_START_PLAY);
                break;
        }
    }
}
