/*
 * Runs live viewing of one device, or of a group or NVR with selectable channels, by building a
 * player that fits the device type and fanning every status, message and error out to the
 * registered views through a MediaStatusDispatcher. Each status change passes through
 * updateStatus, which drops some transitions in filterStatusChange and then starts, stops or
 * refreshes playback; a refresh fetches device info and onDeviceInfoResult settles on a blocking
 * or ready status. Upgrade prompts form a chain: a list from DeviceManager is walked by
 * updateDeviceList, and dialog clicks or library events 310 and 311 remove entries and then offer
 * the next one or resume play. A DeviceAccSetEngine sends JSON queries, polled by two TimerTasks
 * in one build flavour, and its replies update battery, signal and alarm-switch state. findViews
 * must fill the view fields before initViews registers them, and initViews must create the
 * dispatcher before lifecycle callbacks that call it without a null check.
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
import android.provider.Settings;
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

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.api.OpReporter;
import com.cydedex.data.UpgradeIgnoreList;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DbellPlayer;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.NetPlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.DeviceManager;
import com.cydedex.n.preference.CommonPrefs;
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
import com.cydedex.ui.media.callback.CameraActionView;
import com.cydedex.ui.media.callback.ActionListener;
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

@SuppressLint("ValidFragment")
public class CameraPlayFragment extends PlaybackFragment implements
		ActionListener {
	/**
	 * Holds the inner render view returned by createRenderView and receives channel, record-time
	 * and private-mode updates; it is registered with the dispatcher only when it is non-null.
	 */
	protected CameraPlayView playView;
	protected CameraCallingView callingView;
	private CameraLiveMediaView portMediaView;
	private CameraLiveMediaView landMediaView;
	private CameraActionBarView actionBarView;
	private CameraStatusView statusView;
	private CameraPlayFreeCloudExpiringView freeCloudExpiringView;
    /**
     * Set once a REFRESH_DEV_INFO status has been handled; from then on onResume resumes play
     * directly instead of refreshing device info, unless the device is offline.
     */
    private boolean needResumeRefresh = false;
	/**
	 * Created in initViews; onStart, onConfigurationChanged, stopSaving and onDestroy call it
	 * without checking for null, so they depend on initViews having run.
	 */
	protected MediaStatusDispatcher cameraViewController;
	/**
	 * Assigned only inside the main-thread runnable of showLoading and cleared by dismissLoading,
	 * which wrap the device_on schedule request of message -3.
	 */
	protected Dialog loadingDialog;
	private int startChannel = -1;
	/**
	 * Ignore list of physical ids whose upgrade prompt was declined; it is filled from initViews
	 * and written by the dialog's first button and by library event 310.
	 */
	private UpgradeIgnoreList hiddenDeviceStore;
	/**
	 * Devices with a pending upgrade, filled by loadDeviceList; entries are removed as each prompt
	 * is answered, and a null or empty list lets checkNextUpgradeOrPlay go on to play.
	 */
	private List<DeviceItem> deviceList;
	final DeviceManager deviceManager = DeviceManager.getInstance();
	/**
	 * The one upgrade dialog allowed at a time; both show methods return early while it is
	 * non-null and showing.
	 */
	Dialog dialog;
	/**
	 * Last status accepted by filterStatusChange; statuses that are dropped leave it unchanged, so
	 * a blocking state stays in force until an accepted status replaces it.
	 */
	private CameraActionView.PlayStatus oldStatus;
	private MultiCameraAdapter channelAdapter;
	private VisibilityListenerFrameLayout gridContainer;
	private RecyclerView gridRecycler;
	private DeviceAccSetEngine accSetEngine;
	private DeviceAccSetEngine.OperateCallback accSetListener;
	/**
	 * Lets OnAbsoluteTime act only when the reported time changes between calls.
	 */
	private int lastAbsoluteTime = 0;
	/**
	 * One Timer runs both polling tasks on its own background thread; stopTimers cancels it and
	 * sets it to null, after which startTimers returns early for the rest of this fragment's life.
	 */
	Timer timer2 = new Timer();
	/**
	 * A non-null task means it is already scheduled, so repeated startPlay calls do not schedule a
	 * second copy.
	 */
	TimerTask queryTask;
	TimerTask reportTask;

	/**
	 * Starts at -1, so the first toggle passes the one-second guard: any current time minus -1 is
	 * at least 1000 ms.
	 */
	long lastAlarmToggleTime = -1;
	/**
	 * Confirmed switch state taken from engine replies; 1 maps to STATUS_ALARM_ON and every other
	 * value to STATUS_ALARM_OFF.
	 */
	int alarmSwitchState = 0;
	/**
	 * Value requested by the last toggle; it becomes alarmSwitchState only when a reply carries
	 * "alarm_switch_result":"ok".
	 */
	int pendingAlarmSwitch = 0;

    // 此标志用于在activity界面跳转时判断是否执行TimerTask
    boolean isResumed = true;

	/**
	 * Group responses list member devices plus group records; entries with "gid" are skipped.
	 * Other responses use only the first element. A parse failure sets PLAY_FAILED, but the
	 * offline, off and permission checks below still run and may override it. UPDATE_DEV_INFO is
	 * sent only when none of them applies, so it does not replace a blocking status.
	 */
	private void onDeviceInfoResult(int resultCode, JSONObject object) {
		if (ResponseUtils.isSuccess(resultCode)) {
			try {
				if (device.isGroup()) {
					JSONArray jsonArray = object.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						if (!jsonObject.has("gid")) {
							DeviceItem deviceItem = DeviceItem.createFromJson(jsonObject);
							updateDeviceInfo(deviceItem);
						}
					}
				} else {
					// A non-group reply uses only index 0; an empty data array throws
					// JSONException and lands in the catch below.
					JSONObject jsonObject = object.getJSONArray("data").getJSONObject(0);
					DeviceItem deviceItem = DeviceItem.createFromJson(jsonObject);
					updateDeviceInfo(deviceItem);
				}
			} catch (JSONException e) {
				stopPlay();
				updateStatus(CameraActionView.PlayStatus.STATUS_PLAY_FAILED);
			}

			// Checks read getCurrentDevice after the updates above, in a fixed order: offline wins
			// over camera off, and camera off wins over shared-video-off. Example: online but
			// isDeviceon false gives STATUS_CAMERA_OFF and stops play.
			DeviceItem deviceItem = getCurrentDevice();
			if (!deviceItem.isOnline()){
				stopPlay();
				updateStatus(CameraActionView.PlayStatus.STATUS_OFFLINE);
			} else if(!deviceItem.isDeviceon()){
				stopPlay();
				updateStatus(CameraActionView.PlayStatus.STATUS_CAMERA_OFF);
			} else if(deviceItem.isSharedVideoOff()){
				stopPlay();
				updateStatus(CameraActionView.PlayStatus.STATUS_PERMISSION_LIMITED);
			} else {
				updateStatus(CameraActionView.PlayStatus.STATUS_UPDATE_DEV_INFO);
			}
		} else {
			// A failed request never reaches the device checks; it only separates a
			// network-unavailable code from any other failure.
			if(ResponseUtils.isNetworkUnavailable(resultCode)){
				stopPlay();
				updateStatus(CameraActionView.PlayStatus.STATUS_NETWORK_UNAVAILABLE);
			}else {
				stopPlay();
				updateStatus(CameraActionView.PlayStatus.STATUS_PLAY_FAILED);
			}
		}
	}

	/**
	 * Returns true when updateStatus must ignore newStatus. Only accepted statuses are recorded in
	 * oldStatus, so a blocking status holds until REFRESH_DEV_INFO or another status that is not
	 * filtered arrives.
	 */
	private boolean filterStatusChange(CameraActionView.PlayStatus newStatus){
		Logger.logInfo("mOldStatus = " + oldStatus + " -- newStatus = " + newStatus
				+ " -- network = " + CommonPrefs.getBoolean("key_network_available", false));

		// Pause, resume and timeout must not cover a blocking screen. Example: oldStatus OFFLINE
		// and newStatus RESUME_PLAYING returns true; oldStatus OFFLINE and START_PLAY is accepted
		// and becomes oldStatus.
		if((newStatus == CameraActionView.PlayStatus.STATUS_PAUSE_PLAYING
				|| newStatus == CameraActionView.PlayStatus.STATUS_RESUME_PLAYING
				|| newStatus == CameraActionView.PlayStatus.STATUS_CONNECTED_TIME_OUT)
				&& (oldStatus == CameraActionView.PlayStatus.STATUS_CAMERA_OFF
				|| oldStatus == CameraActionView.PlayStatus.STATUS_PERMISSION_LIMITED
				|| oldStatus == CameraActionView.PlayStatus.STATUS_OFFLINE
				|| oldStatus == CameraActionView.PlayStatus.STATUS_CAMERA_OPEN_FAILED)){
			return true;
		}else if((newStatus == CameraActionView.PlayStatus.STATUS_PAUSE_PLAYING
				|| newStatus == CameraActionView.PlayStatus.STATUS_RESUME_PLAYING
				|| newStatus == CameraActionView.PlayStatus.STATUS_CONNECTED_TIME_OUT)
				&& oldStatus == CameraActionView.PlayStatus.STATUS_NETWORK_UNAVAILABLE
				&& !CommonPrefs.getBoolean("key_network_available", false)){
			// Network-unavailable blocks the same three statuses only while the stored
			// key_network_available preference still reads false, which is also the value used
			// when the key is missing.
			return true;
		}
		// PERMISSION_LIMITED is dispatched and recorded here and then reported as filtered, so
		// updateStatus neither dispatches it again nor reports it.
		if (newStatus == CameraActionView.PlayStatus.STATUS_PERMISSION_LIMITED){
			cameraViewController.setActionListener(newStatus);
			oldStatus = newStatus;
			return true;
		}
		// While permission is limited, only a refresh of device info may pass, which lets a
		// rechecked permission clear the state.
		if (oldStatus == CameraActionView.PlayStatus.STATUS_PERMISSION_LIMITED && newStatus != CameraActionView.PlayStatus.STATUS_REFRESH_DEV_INFO){
			return true;
		}
		// Reached only for accepted statuses, so oldStatus always holds the last status that went
		// on to updateStatus.
		oldStatus = newStatus;
		return false;
	}

	/**
	 * Walks the upgrade list and shows the upgrade dialog for the first match. With byContains
	 * true, a non-ignored entry for the current device ends the walk without a dialog, since
	 * checkForUpgrade offers that one. With false, any non-ignored member of the group or passive
	 * device list counts.
	 */
	private void updateDeviceList(boolean byContains) {
		// For an NVR, a non-ignored list entry with the NVR's own id ends the walk, since
		// checkForUpgrade offers that device.
		if (device.isNvr()) {
			for (DeviceItem item : deviceList) {
				if (item.physical_id.equals(device.physical_id)) {
					if (!hiddenDeviceStore.isIgnoredDevice(item.physical_id)) {
						return;
					}
				}
			}
		}
		// isShow is reset for each item, so each list entry is judged on its own and the first
		// qualifying one wins.
		boolean isShow = false;
		for (DeviceItem item : deviceList) {
			isShow = false;
			if (device.isGroup()) {
				List<DeviceItem> deviceItemList = device.devices;
				// First pass over the group members: it finds the member that matches item and is
				// not ignored, and returns when that member is the current channel device.
				if (byContains) {
					for (int i = 0; i < deviceItemList.size(); i++) {
						if (item.physical_id.equals(deviceItemList.get(i).physical_id)) {
							if (!hiddenDeviceStore.isIgnoredDevice(item
									.physical_id)) {
								if (item.physical_id.equals(getCurrentDevice().physical_id)) {
									isShow = true;
								}
								break;
							}
						}
					}
					if (isShow) {
						return;
					}
				}
				// Second pass decides whether to show. Example with byContains false: members [A,
				// B], list [B], B not ignored, so B's dialog opens and the walk ends.
				for (int j = 0; j < deviceItemList.size(); j++) {
					if (item.physical_id.equals(deviceItemList.get(j).physical_id)) {
						if (!hiddenDeviceStore.isIgnoredDevice(item.physical_id)) {
							if (byContains && !item.physical_id.equals(getCurrentDevice().physical_id)) {
								break;
							}
							isShow = true;
							break;
						}
					}
				}
				if (isShow) {
					// The device record picks the dialog: a forced upgrade has only an update
					// action, and a normal one also lets the user ignore it.
					if (item.isForceUpgrade()) {
						showForceUpgradeDialog(item);
					} else {
						showUpgradeDialog(item);
					}
					return;
				}
			} else if (device.type() == 1 && device.passive_device != null) {
				ArrayList<AccessItem> passiveDevices = device.passive_device;
				if (byContains) {
					for (int i = 0; i < passiveDevices.size(); i++) {
						if (item.physical_id.equals(passiveDevices.get(i).physical_id)) {
							if (!hiddenDeviceStore.isIgnoredDevice(item.physical_id)) {
								if (item.physical_id.equals(getCurrentDevice().physical_id)) {
									isShow = true;
								}
								break;
							}
						}
					}
					if (isShow) {
						return;
					}
				}

				for (int j = 0; j < passiveDevices.size(); j++) {
					if (item.physical_id.equals(passiveDevices.get(j).physical_id)) {
						if (!hiddenDeviceStore.isIgnoredDevice(item.physical_id)) {

							isShow = true;
							break;
						}
					}
				}
				if (isShow) {
					if (item.isForceUpgrade()) {
						showForceUpgradeDialog(item);
					} else {
						showUpgradeDialog(item);
					}
					return;
				}
			} else {
				if (item.physical_id.equals(device.physical_id)) {
					hiddenDeviceStore.isIgnoredDevice(item.physical_id);
				}
			}
		}
	}

	/**
	 * Runs when the user taps a status action (message 524288). Blocking states re-query device
	 * info, network-unavailable opens the system Wi-Fi settings, and any other state re-checks
	 * device_on before it chooses a refresh or a restart.
	 */
	private void handleStatusAction(CameraActionView.PlayStatus status) {
		switch (status) {
			case STATUS_OFFLINE:
			case STATUS_CAMERA_OFF:
			case STATUS_PERMISSION_LIMITED:
				updateStatus(CameraActionView.PlayStatus.STATUS_REFRESH_DEV_INFO);
				break;
			case STATUS_NETWORK_UNAVAILABLE:
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				break;
			default:
				if (!getCurrentDevice().isDeviceon()) {
					updateStatus(CameraActionView.PlayStatus.STATUS_REFRESH_DEV_INFO);
				} else {
					updateStatus(CameraActionView.PlayStatus.STATUS_START_PLAY);
				}
				break;
		}
	}

	/**
	 * The device travels as a Serializable fragment argument under device_item, and arguments
	 * survive re-creation of the fragment by the framework.
	 */
	public static CameraPlayFragment newInstance(DeviceItem deviceItem) {
		CameraPlayFragment cameraPlayFragment = new CameraPlayFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", deviceItem);
		cameraPlayFragment.setArguments(bundle);
		return cameraPlayFragment;
	}

	private boolean loadDeviceList() {
		if (deviceManager != null) {
			// The callback stores only a non-empty, successful list and starts the walk with
			// byContains true; an empty or failed reply leaves deviceList as it was.
			return deviceManager.checkUpgradeForDevice(device, true, new DeviceManager.DeviceListCallback() {
				@Override
				public void onResult(int resultCode, List<DeviceItem> list) {
					if (ResponseUtils.isSuccess(resultCode)) {
						if (!SystemUtils.isListEmpty(list)) {
							if (list.size() > 0) {
								deviceList = list;
								updateDeviceList(true);
							}
						}
					}
				}
			});
		}
		return false;
	}

	final void startUpdateActivity(DeviceItem item) {
		Intent intent = new Intent(context, UpdateDeviceActivity.class);
		intent.putExtra("device_item", item);
		startActivity(intent);
	}

	/**
	 * Shows the opening status before the request. On success the current device is marked on and
	 * play starts only when isPlayTypeZero holds; on failure STATUS_CAMERA_OPEN_FAILED is set, and
	 * filterStatusChange then blocks later pause and resume.
	 */
	private void openCamera() {
		updateStatus(CameraActionView.PlayStatus.STATUS_CAMERA_OPENING);
		if (deviceManager != null) {
			deviceManager.turnOn(getCurrentDevice(), new HttpCallbacks.ResultCallback() {
				@Override
				public void onResult(int resultCode) {
					if (ResponseUtils.isSuccess(resultCode)) {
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
	 * The first button ignores this device and moves on to the rest of deviceList. The null check
	 * on dialog makes a repeat click do nothing. The second button closes the dialog only when
	 * starting the update succeeds; on failure it stays open with a toast. Only one upgrade dialog
	 * is shown at a time.
	 */
	private void showUpgradeDialog(final DeviceItem item) {
		// Also refuses while detached from the activity, because context and the dialog need a
		// live host.
		if (!isAttached() || (dialog != null && dialog.isShowing())) {
			return;
		}
		dialog = DialogHelper.createForceUpgradeDialogTwoButtons(context, item,
				false, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The listener's own parameter is named dialog, so the field must be
						// reached as CameraPlayFragment.this.dialog.
						if (CameraPlayFragment.this.dialog != null) {
							CameraPlayFragment.this.dialog.dismiss();
							CameraPlayFragment.this.dialog = null;
							hiddenDeviceStore.addIgnoredDevice(item.physical_id);
							if (deviceList != null && deviceList.size() > 0) {
								for (int i = 0; i < deviceList.size(); i++) {
									if (deviceList.get(i).physical_id.equals(item.physical_id)) {
										// The declined device leaves deviceList before the walk
										// restarts, so it is not offered again;
										// updateDeviceList(false) lets any remaining member
										// qualify.
										deviceList.remove(i);
										break;
									}
								}
							}
							if (!SystemUtils.isListEmpty(deviceList)) {
								updateDeviceList(false);
							}
						}
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (deviceManager != null) {
							deviceManager.startUpdate(item, new HttpCallbacks.ResultCallback() {
								@Override
								public void onResult(int resultCode) {
									if (ResponseUtils.isSuccess(resultCode)) {
										if (CameraPlayFragment.this.dialog != null) {
											CameraPlayFragment.this.dialog.dismiss();
											CameraPlayFragment.this.dialog = null;
										}
										startUpdateActivity(item);
									} else {
										AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));
									}
								}
							});
						}
					}
				});
	}

	/**
	 * Offers only the update action: a successful start closes the dialog and opens
	 * UpdateDeviceActivity, and a failure shows the server error and keeps the dialog open.
	 */
	private void showForceUpgradeDialog(final DeviceItem item) {
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		dialog = DialogHelper
				.createForceUpgradeDialog(
						context,
						item,
						false,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int i) {
								DeviceManager.getInstance().startUpdate(item, new HttpCallbacks.ResultCallback() {
											@Override
											public void onResult(int resultCode) {
												if (ResponseUtils.isSuccess(resultCode)) {
													// Here dialog is the field, because the listener's
													// parameter is named dialogInterface.
													if (dialog != null) {
														dialog.dismiss();
														dialog = null;
													}
													Intent intent = new Intent(context, UpdateDeviceActivity.class);
													intent.putExtra("device_item", item);
													startActivity(intent);
												} else {
													AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));
												}
											}
										});
							}
						});
	}

	/**
	 * checkPlayPermission may post PERMISSION_LIMITED and stop here, before the timers start;
	 * otherwise the play view and the base class learn the channel before the stream type is
	 * chosen.
	 */
	private void startPlay(int channel) {
		if (!checkPlayPermission()) {
			return;
		}
        startTimers();

		playView.onSignalChanged(channel);
		switchChannel(channel);

		DevicePlayer player = (DevicePlayer) getPlayer();
		if (player != null) {
			int type = player.getMediaType();
			Logger.logInfo("---------startPlay-----mediaType:" + type);
			Logger.logInfo("---------startPlay----device type:" + device.type());

			// Stream choice by current media type. Example: type -1 with device type 30 gives
			// stream 2; type -1 with extend bit 24 valid gives 0; type 0 with full-screen support
			// gives 1; type 1 on device type 1 gives 0; any other type, such as 2, is replayed as
			// it is.
			if (type == -1) {
				if (device.type() == 1) {
					player.startLiveStream(0);
				}
				else if (device.type() == 30) {
					player.startLiveStream(2);
				}
				else  if (device.type() != 1)
				{
					DeviceItem deviceItem = getCurrentDevice();
					if (device.isExtendValid(24, false)) {
						Logger.logInfoWithCaller();
						player.startLiveStream(0);
						return;
					}
					if (deviceItem.isSupportFullScreenPlay()) {
						player.startLiveStream(1);
					} else {
						player.startLiveStream(0);
					}
				}
			} else if (type == 0) {
				if (getCurrentDevice().isSupportFullScreenPlay()) {
					player.startLiveStream(1);
				} else {
					player.startLiveStream(type);
				}
			} else if (type == 1) {
				if (getCurrentDevice().isSupportFullScreenPlay() && device.type() != 1) {
					player.startLiveStream(type);
				} else {
					player.startLiveStream(0);
				}
			} else {
				player.startLiveStream(type);
			}
		}
	}

	/**
	 * Does nothing when no player exists yet.
	 */
	private void stopPlay() {
		DevicePlayer player = (DevicePlayer) getPlayer();
		if (player != null) {
			player.stop();
		}
	}

	/**
	 * While upgrades remain pending the next prompt comes first; only an empty list rebuilds the
	 * player for the current play type and channel and then posts the status.
	 */
	private void checkNextUpgradeOrPlay(CameraActionView.PlayStatus status) {
		if (!SystemUtils.isListEmpty(deviceList)) {
			updateDeviceList(false);
		} else {
			reusePlayer(getPlayType(), channelIndex);
			updateStatus(status);
		}
	}

	/**
	 * A null device or an owned device passes. Otherwise an NVR checks its own record and any
	 * other device checks the current channel device, so a shared channel can be limited on its
	 * own.
	 */
	public boolean checkPlayPermission() {
		if ((device != null) && (!device.isOwned())) {
			boolean ret;
			if (device.isNvr()) {
				ret = (checkItemPermission(device) != 0);
			} else {
				ret = (checkItemPermission(getCurrentDevice()) != 0);
			}
			return ret;
		}
		return true;
	}

	/**
	 * Needs ownership or the "rb" permission. A return of 0 also posts PERMISSION_LIMITED, so
	 * callers need not set the status.
	 */
	public int checkItemPermission(DeviceItem deviceItem) {
		if (!deviceItem.isOwned() && !deviceItem.hasPermission("rb")) {
			updateStatus(CameraActionView.PlayStatus.STATUS_PERMISSION_LIMITED);
			return 0;
		}
		return 1;
	}

	/**
	 * The visibility check runs on the calling thread and the dismissal on the main thread, which
	 * clears the field for the next showLoading.
	 */
	public void dismissLoading() {
		if (loadingDialog!=null && loadingDialog.isShowing()) {
			runOnMainThread(new Runnable() {

				@Override
				public void run() {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			});
		}
	}

	@Override
	public void OnAbsoluteTime(int time) {
		// super always runs. The time is forwarded only when it changed, only in the Sgg build and
		// only while the media type is 2; lastAbsoluteTime is updated even when nothing is
		// forwarded, so 100 arriving twice forwards at most once.
		super.OnAbsoluteTime(time);
        if(time != lastAbsoluteTime){
            lastAbsoluteTime = time;
            if (playView != null) {
                if (!AppConfig.isSggBuild()) {
                    return;
                }

                NetPlayer player = (DevicePlayer) getPlayer();
                if (player != null) {
                    int type = player.getMediaType();
                    Log.e("aaa", "   " + type);
                    if (type == 2) {
                        playView.sendRecordTime(time);
                    }
                }
            }
        }
	}

	public void updateActionBarIcons(boolean inScreenDesk) {
		if (actionBarView != null) {
			actionBarView.setItemsImageRes(inScreenDesk);
		}
	}

    /**
     * Runs only in the Sgg build; the reply is parsed in the alarm_switch branch of the engine
     * callback set in createPlayer, and a JSON error is swallowed.
     */
    public void queryAlarmSwitch() {
        if (!AppConfig.isSggBuild()) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("get_type", "alarm_switch");
            if (accSetEngine != null) {
                accSetEngine.getCommonDevice(jsonObject.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called from reportTask on the Timer thread every 5000 ms. It sends op_type 6 for this device
     * and skips while the fragment is paused.
     */
    public void requestDeviceState() {
		if(!isResumed){
			return;
		}
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("op_type", 6);
            jsonObject.put("physical_id", device.physical_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (accSetEngine != null) {
            accSetEngine.getCommonDevice(jsonObject.toString());
        }
    }

	/**
	 * Returns 0 until the portrait view is found, and, as with any Android view, also before its
	 * first layout.
	 */
	public int getMediaViewHeight(){
		if (portMediaView != null) {
			return portMediaView.getHeight();
		}
		return 0;
	}

	/**
	 * Runs from createView, before playback starts. Matching is by physical_id; an offline match
	 * gets no dialog, and the dialog guards keep it to one prompt at a time.
	 */
	public void checkForUpgrade() {
		final DeviceItem currentDevice = getCurrentDevice();
		if (currentDevice == null) {
			return;
		}
		DeviceManager.getInstance().checkAllUpgrades(new DeviceManager.DeviceListCallback() {
			@Override
			public void onResult(int errorCode, List<DeviceItem> deviceItems) {
				if (ResponseUtils.isSuccess(errorCode)) {
					if (!SystemUtils.isListEmpty(deviceItems)) {
						for (DeviceItem tmp : deviceItems) {
							if (currentDevice.physical_id.contentEquals(tmp.physical_id)) {
								if (!tmp.isOnline()) {
									return; // 设备不在线不能升级
								}
								if (tmp.isForceUpgrade()) {
									showForceUpgradeDialog(tmp);
                                    Log.e("aaa", "强制升级===========  " + tmp.device_name);
								} else {
                                    Log.e("aaa", "普通升级===========  " + tmp.device_name);
                                    showUpgradeDialog(tmp);
								}
							}
						}
					}
				}
			}
		});
	}

    /**
     * 单独做主动查询设备信息
     */
	public void queryDeviceInfo() {
		// Called from queryTask on the Timer thread every 4000 ms; it sends op_type 4 for this
		// device only while resumed.
		if(!isResumed){
			return;
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("op_type", 4);
			jsonObject.put("physical_id", device.physical_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        Logger.logInfoWithTag("aaa", "查询开始   " + jsonObject.toString());
		if (accSetEngine != null) {
			accSetEngine.getCommonDevice(jsonObject.toString());
		}
	}
    /**
     * Runs only in the Sgg build and only before stopTimers. The query task first runs after 100
     * ms and then every 4000 ms; the state task first runs after 200 ms and then every 5000 ms.
     */
    public void startTimers() {
        if (!AppConfig.isSggBuild() || timer2 == null) {
            return;
        }

        if (queryTask == null) {
            queryTask = new TimerTask() {
                @Override
                public void run() {
                    queryDeviceInfo();
                }
            };
            timer2.schedule(queryTask, 100, 4000);
        }

        if (reportTask == null) {
            reportTask = new TimerTask() {
                @Override
                public void run() {
                    requestDeviceState();
                }
            };
            timer2.schedule(reportTask, 200, 5000);
        }
    }

	/**
	 * Flow: filter, report the outcome of the live view, dispatch to every registered view, then
	 * act. Statuses with no case below, such as INITIAL or DO_PLAYING, only reach the views.
	 */
	public void updateStatus(CameraActionView.PlayStatus status) {
        Logger.logInfo("updateStatus status:" + status);

		if (filterStatusChange(status)) {
			return;
		}

		// 记录播放日志
		if (status == CameraActionView.PlayStatus.STATUS_CAMERA_OFF || status == CameraActionView.PlayStatus.STATUS_CAMERA_OPEN_FAILED
				|| status == CameraActionView.PlayStatus.STATUS_CONNECTION_BROKEN || status == CameraActionView.PlayStatus.STATUS_OFFLINE
				|| status == CameraActionView.PlayStatus.STATUS_CONNECTED_TIME_OUT) {
			// Failure statuses report "failed" and DO_PLAYING reports "ok", each stamped in whole
			// seconds: 12345678 ms becomes 12345.
			OpReporter.reportOp(device.physical_id, 2, System.currentTimeMillis() / 1000, "failed", new RequestManager.HttpResultListener() {
                @Override
                public void onHttpResult(int resultCode, JSONObject result) {
                    Logger.logInfoWithTag("op_report", "HOME_CLICK_LIVE_VIDEO result:" + resultCode);
                }
            });
		} else if (status == CameraActionView.PlayStatus.STATUS_DO_PLAYING) {
			OpReporter.reportOp(device.physical_id, 2, System.currentTimeMillis() / 1000, "ok", new RequestManager.HttpResultListener() {
                @Override
                public void onHttpResult(int resultCode, JSONObject result) {
                    Logger.logInfoWithTag("op_report", "HOME_CLICK_LIVE_VIDEO result:" + resultCode);
                }
            });
		}

		if (cameraViewController != null) {
			cameraViewController.setActionListener (status);
		}
		switch (status) {
			// Pause stops the player and any recording but leaves the timers running; resume and
			// start both play channelIndex again.
			case STATUS_PAUSE_PLAYING:
				DevicePlayer player = (DevicePlayer) getPlayer();
				if (player != null) {
					player.stop();
					stopRecord();
				}
				break;

			case STATUS_RESUME_PLAYING:
				startPlay(channelIndex);
				break;

			case STATUS_START_PLAY:
				Logger.logInfo("STATUS_START_PLAY -- mCurrChannel = " + channelIndex);
				startPlay(channelIndex);
				break;

			case STATUS_START_PLAY_H264:
				Logger.logInfo("STATUS_START_PLAY H264 -- mCurrChannel = " + channelIndex);
				break;

			case STATUS_START_PLAY_H265:
				Logger.logInfo("STATUS_START_PLAY H265-- mCurrChannel = " + channelIndex);
				break;

			// Marks that a refresh happened, then starts play at once through a nested
			// updateStatus, which passes the filter itself. The device-info reply arrives later in
			// onDeviceInfoResult and can stop play again.
			case STATUS_REFRESH_DEV_INFO: {
                needResumeRefresh = true;
				updateStatus(CameraActionView.PlayStatus.STATUS_START_PLAY);
				// Groups and NVRs always load the upgrade list and, for new-platform devices, also
				// fetch device info; other devices do one or the other.
				if(device.isGroup() || device.isNvr()){
					loadDeviceList();
					DeviceItem deviceItem = getCurrentDevice();
					if (deviceItem.isNewPlatformDevice()){
						DeviceApi.getDeviceList(deviceItem.physical_id, new RequestManager.HttpResultListener() {
                            @Override
                            public void onHttpResult(int resultCode, JSONObject result) {
                                onDeviceInfoResult(resultCode, result);
                            }
                        });
					}
				}else{
					DeviceItem deviceItem = getCurrentDevice();
					if (deviceItem.isNewPlatformDevice()){
						DeviceApi.getDeviceList(deviceItem.physical_id, new RequestManager.HttpResultListener() {
                            @Override
                            public void onHttpResult(int resultCode, JSONObject result) {
                                onDeviceInfoResult(resultCode, result);
                            }
                        });
					} else {
						loadDeviceList();
					}
				}
				break;
			}
		}
	}

    // 切换报警开关，1秒内的重复操作忽略
    public void toggleAlarmSwitch() {
        // The request is the opposite of the confirmed state, and any value other than 1 requests
        // on. Example: state 0 sends "1" and sets pending 1; an ok reply makes the state 1 and
        // shows STATUS_ALARM_ON. A JSON error is swallowed, and the message is still sent.
        long tickNow = System.currentTimeMillis();
        if (tickNow - lastAlarmToggleTime < 1000) {
            return;
        }
        lastAlarmToggleTime = tickNow;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msg_type", "alarm_switch");
            if (alarmSwitchState != 1) {
                jsonObject.put("switch", "1");
                pendingAlarmSwitch = 1;
            } else {
                jsonObject.put("switch", "0");
                pendingAlarmSwitch = 0;
            }
        } catch (Exception e) {
        }

        if (accSetEngine != null) {
            accSetEngine.setCommonDevice(jsonObject.toString());
        }
    }

	@Override
	public void stopSaving() {
		// Views reset before the base class stops saving.
		cameraViewController.onViewReset();
		super.stopSaving();
	}

	@Override
	protected VideoPlayer createPlayer(Bundle saveBundle) {
		DevicePlayer devicePlayer;

		// Device types 1, 2 and 30 restore the channel from saved state first, then from
		// arguments, keeping the current value when neither has it; Bundle.getInt returns 0 for a
		// missing key in the saved state.
		int deviceType = device.type();
		if (deviceType == 1 || deviceType == 2) {
			if (saveBundle != null) {
				channelIndex = saveBundle.getInt("dev_channel");
			} else if (getArguments() != null) {
				channelIndex = getArguments().getInt("dev_channel", channelIndex);
			}

			DeviceItem childItem;
			// When getNvrChildDevice returns a device for the channel, the player is built on that
			// child with channel 0; otherwise it is built on the parent with channelIndex.
			if ((childItem = getNvrChildDevice(channelIndex)) != null) {
				devicePlayer = new DevicePlayer(childItem, 0, 0);
			} else {
				devicePlayer = new DevicePlayer(device, 0, channelIndex);
			}
		} else if (deviceType == 3) {
			devicePlayer = new DbellPlayer(device);
		}
		else if(deviceType == 65535){
			devicePlayer = new DevicePlayer(getCurrentDevice(), 0, 0);
		} else if (deviceType == 8) {
			devicePlayer = new SbellPlayer(device, device.getBindDevice());
		} else if (deviceType == 30) {
			if (saveBundle != null) {
				channelIndex = saveBundle.getInt("dev_channel");
			} else if (getArguments() != null) {
				channelIndex = getArguments().getInt("dev_channel", channelIndex);
			}
			devicePlayer = new DevicePlayer(device, 0, channelIndex);
		}  else {
			devicePlayer = new DevicePlayer(device, 0, 0);
		}

		// Each createPlayer builds a new engine for this physical id; the callback is set before
		// queryAlarmSwitch so that the first reply is handled.
		accSetEngine = new DeviceAccSetEngine(device.physical_id);

        accSetListener = new DeviceAccSetEngine.OperateCallback() {
            @Override
            public void onResult6(final int result, boolean msgOk, String content) {
                // Replies that arrive after the fragment is detached are dropped before any view
                // is touched.
                if (!isAttached()) {
                    return;
                }
                if (!isAttached()) {
                    return;
                }
                try {
                    // Content is tested by substring before parsing. A battery value of 0 or less
                    // is not forwarded, while the signal level is always forwarded.
                    if (content.contains("battery_percent")) {
                        JSONObject obj = new JSONObject(content);
                        int batteryPercent = obj.getInt("battery_percent");
                        // 忽略为0的电量值
                        if(batteryPercent>0){
                            Message msg2 = new Message();
                            msg2.what = batteryPercent;
                            actionBarView.onMessage(12345, msg2);
                        }
                    }
                    if (content.contains("wifi_level")) {
                        JSONObject obj = new JSONObject(content);
                        int wifiLevel = obj.getInt("wifi_level");
                        Message msg1 = new Message();
                        msg1.what = wifiLevel;
                        actionBarView.onMessage(23456, msg1);
                    }
                    // An ok result adopts the pending value. Any other reply mentioning
                    // alarm_switch reads the key directly; if it is absent, getInt throws, the
                    // catch keeps the old state, and onStatusChanged still runs.
                    if (content.contains("\"alarm_switch_result\":\"ok\"")) {
                        alarmSwitchState = pendingAlarmSwitch;
                        portMediaView.setActionListener(alarmSwitchState == 1 ? CameraActionView.PlayStatus.STATUS_ALARM_ON : CameraActionView.PlayStatus.STATUS_ALARM_OFF);
                    }
                    else if (content.contains("alarm_switch")) {
                        JSONObject obj = new JSONObject(content);
                        alarmSwitchState = obj.getInt("alarm_switch");
                        portMediaView.setActionListener(alarmSwitchState == 1 ? CameraActionView.PlayStatus.STATUS_ALARM_ON : CameraActionView.PlayStatus.STATUS_ALARM_OFF);
                    }
                } catch (Exception e) {
                }
                onStatusChanged(result, msgOk, content);
            }
        };
        accSetEngine.setCallback(accSetListener);
        queryAlarmSwitch();
		// The dispatcher may not exist yet at this point; initViews binds the player to it through
		// bindPlayer in any case.
		if (cameraViewController != null) {
			cameraViewController.setPlayer(devicePlayer);
		}
		return devicePlayer;
	}

	public void showLoading() {
		// The check sees loadingDialog only after the main thread has run the runnable that
		// creates it.
		if (loadingDialog!=null && loadingDialog.isShowing()) {
			return;
		}
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
				loadingDialog.setCancelable(false);
			}
		});
	}

	@Override
	public void onErrorMessage(int errCode, String msg) {
		// Errors after detachment are dropped; otherwise they go only to the views.
		if (!isAttached()) {
			return;
		}
		if (cameraViewController != null) {
			cameraViewController.onErrorMessage(errCode, msg);
		}
	}

	@Override
	protected void initViews(Bundle saveBundle) {
		hiddenDeviceStore = UpgradeIgnoreList.getInstance();
		cameraViewController = new MediaStatusDispatcher();
		// Every view that reacts to status changes must be added here, because updateStatus,
		// onMessage and onStatusChanged reach the views only through this dispatcher.
		cameraViewController.addListener(freeCloudExpiringView);
		cameraViewController.addListener(actionBarView);
		cameraViewController.addListener(statusView);
		cameraViewController.addListener(portMediaView);
		cameraViewController.addListener(landMediaView);
		if (playView != null) {
			cameraViewController.addListener(playView);
		}
		if (callingView != null) {
			cameraViewController.addListener(callingView);
		}
		cameraViewController.bindPlayer(this, (DevicePlayer) getPlayer(), this);

		// The subclass hook runs after the player is bound and before the channel grid is built.
		initExtra(saveBundle);
		// Builds a two-column channel grid; a tap on a channel that is already selected does
		// nothing.
		if (isSingleChannel()) {
			channelAdapter = new MultiCameraAdapter(getActivity(), device);
			channelAdapter.setOnCameraClickListener(new MultiCameraAdapter.OnCameraClickListener() {
				@Override
				public void onCameraClick(View view, int channel) {
					if (channelIndex != channel) {
						channelIndex = channel;

						FragmentActivity activity = getActivity();
						if (activity instanceof CameraPlayActivity) {
							((CameraPlayActivity) activity).selectChannel(channel);
						}
						// 切换通道后更新电量和电池能力
						if (device.type() == 30 && device.passive_device != null) {
                            if (channelIndex < device.passive_device.size()) {
								AccessItem accessItem = device.passive_device.get(channelIndex);
								if (accessItem != null) {

									device.battery_level = accessItem.battery_level;
									// 通道设备带电池时设置电池能力位，否则清除
									if ((accessItem.device_capacity & 1) != 0) {
										device.device_extend_capacity |= 0x800;

										device.device_extend_capacity |= 0x10000;

										device.device_supply_capacity |= 0x80;
									} else {
										// flipBit is applied only after isExtendValid returns true
										// for the same bit index.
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
						// Groups and NVRs refresh device info, which also starts play; other
						// devices just start play on the new channel.
						updateStatus(device.isGroup() ||
                                device.isNvr() ?
                                CameraActionView.PlayStatus.STATUS_REFRESH_DEV_INFO :
                                CameraActionView.PlayStatus.STATUS_START_PLAY);
						//整个容器隐藏，通知横屏和竖屏切换通道
						gridContainer.setVisibility(View.GONE);
						// Event 401 carries the new channel to other listeners, which are kept in
						// step with the chosen channel.
						PermissionResultPoster.postResult(new EventMessage(401, channel));
					}
				}
			});
			gridRecycler.setAdapter(channelAdapter);
			gridRecycler.setLayoutManager(new GridLayoutManager(getContext(), 2));
			gridRecycler.setItemAnimator(new DefaultItemAnimator());
			gridContainer.setVisibility(View.GONE);
			// One handler serves both roles: it follows the grid's visibility for the title arrow
			// and the orientation lock, and it hides the grid on a tap outside a cell.
			ControlVisibilityHandler handler1 = new ControlVisibilityHandler();
			gridContainer.setVisibilityListener(handler1);
			gridContainer.setOnClickListener(handler1);

			((CameraPlayActivity) getActivity()).selectChannel(channelIndex);
		} else {
			if (gridContainer != null) {
				gridContainer.setVisibility(View.GONE);
			}
		}

		// The initial status goes through the same filter and dispatch as every later status.
		updateStatus(CameraActionView.PlayStatus.STATUS_INITIAL);
	}

	@Override
	public void onMessage(int msgCode, Message msgInfo) {
        Logger.logInfo("111111111111111111113>"+msgCode);

		// Every code reaches the views first, so each code is also handled by the dispatcher
		// before the cases below run.
		if (cameraViewController != null) {
			cameraViewController.onMessage(msgCode, msgInfo);
		}
		switch (msgCode) {
			case 32:
				openCamera();
				break;

			case 2:
				togglePlay();
				break;

			case 8:
				if (orientationLock != null) {
					orientationLock.toggleOrientationLock();
				}
				break;

			case 4:
				// For an SbellPlayer the stream switch acts on its secondary player. Example:
				// media type 1 switches to 2; media type 2 on device type 5 with full-screen
				// support switches to 1, after the shown time is hidden.
				DevicePlayer player = (DevicePlayer) getPlayer();
				if (player instanceof SbellPlayer){
					player = ((SbellPlayer)player).getSecondaryPlayer();
				}
				if (player != null) {
						if (device.isExtendValid(24, false)) {
							if (player.getMediaType() != 2) {
								player.changeStreamType(2);
							} else {
								if (playView != null) {
									//切码流前先隐藏当前时间
									playView.hideAbsoluteTime();
								}
								if(device.type() == 1){
									player.changeStreamType(0);
								} else if(device.type() != 1) {
									if (getCurrentDevice().isSupportFullScreenPlay()) {
										player.changeStreamType(1);
									} else {
										player.changeStreamType(0);
									}
								}
							}
							updateStatus(CameraActionView.PlayStatus.STATUS_CHANGE_STREAM);
						} else {
							if (player.getMediaType() != 2) {
								player.changeStreamType(2);
							} else {
								if(playView != null){
									//切码流前先隐藏当前时间
									playView.hideAbsoluteTime();
								}
								if(device.type() == 1){
									player.changeStreamType(0);
								} else if(device.type() != 1) {
									if (getCurrentDevice().isSupportFullScreenPlay()) {
										player.changeStreamType(1);
									} else {
										player.changeStreamType(0);
									}
								}
							}
							updateStatus(CameraActionView.PlayStatus.STATUS_CHANGE_STREAM);
						}
				}
				break;

			case -7: {
                toggleAlarmSwitch();
			} break;

			case -3: {
				// The current device_on is captured before the request so the result flips the
				// value it had when sent. The views are set directly rather than through
				// updateStatus, so no filtering or operation report applies.
				if (!device.isOnline()) {
					Toast.makeText(getContext(), R.string.device_is_offline, Toast.LENGTH_SHORT).show();
					return;
				}
				showLoading();
				final int deviceOn = device.device_on;
				Log.e("aaa", "AAA   " + deviceOn);
				DeviceApi.setDeviceOnSchedule(device, deviceOn == 1 ? 0 : 1, 0, new HttpCallbacks.ResultCallback() {
					@Override
					public void onResult(int resultCode) {
						dismissLoading();
						if (ResponseUtils.isSuccess(resultCode)) {
							device.device_on = deviceOn == 1 ? 0 : 1;
							Log.e("aaa", "修改成功   " + device.device_on);
							if (device.device_on == 1) {
								startPlay(channelIndex);
								CameraActionView.PlayStatus privateStatus = CameraActionView.PlayStatus.STATUS_START_CRUISE_PRIVATE_OFF;
								portMediaView.setActionListener(privateStatus);
								playView.setActionListener(privateStatus);
								statusView.setActionListener(CameraActionView.PlayStatus.STATUS_CAMERA_OPENING);
							} else {
								stopPlay();
								CameraActionView.PlayStatus privateStatus = CameraActionView.PlayStatus.STATUS_START_CRUISE_PRIVATE_ON;
								portMediaView.setActionListener(privateStatus);
								playView.setActionListener(privateStatus);
								statusView.setActionListener(CameraActionView.PlayStatus.STATUS_CAMERA_OFF);
							}
						}
					}
				});
			}
			break;

			case 4096:
				// Reads msgInfo.what, so this code needs a real Message; onItemSelected passes
				// null.
				if(isNineToSixteenDevice()){
					((DeviceActivity)getActivity()).setActionBarShown(msgInfo.what == 0);
				}
				break;

			case 1048576: {
				// Type 30 opens the alarm list of the passive channel; otherwise CVR play type 2
				// needs CVR permission and a type other than 1 or 2, and play type 1 is the
				// fallback when canPlayback holds.
				if (device.type() == 30) {
					AlarmRouter.openPassiveChannel(context, device, channelIndex);
				} else if (hasCvrPermission() && device.type() != 1 && device.type() != 2) {
					((CameraPlayActivity) getActivity()).switchPlayType(2);
				} else if (canPlayback()) {
					((CameraPlayActivity) getActivity()).switchPlayType(1);
				}
				break;
			}

			case 67108864:
				togglePlay();
				break;

			case 524288:
				// The Message obj must hold a CameraActionView.PlayStatus, or the cast throws.
				handleStatusAction((CameraActionView.PlayStatus) msgInfo.obj);
				break;

			case 1:
				Intent intent = new Intent(context, ShareDeviceActivity.class);
				intent.putExtra("extra_device_id", device.physical_id);
				startActivity(intent);
				break;

			default:
				break;
		}
	}

	/**
	 * 停止设备信息查询的定时任务
	 */
	public void stopTimers() {
        // Cancelling the Timer discards all its scheduled tasks; with timer2 null, startTimers
        // cannot schedule again on this instance.
        try {
            timer2.cancel();
            timer2 = null;
        } catch (Exception e) {
        }
        // The task fields are cleared too, so their null checks in startTimers stay consistent.
        try {
            if (queryTask != null) {
                queryTask.cancel();
                queryTask = null;
            }
            if (reportTask != null) {
                reportTask.cancel();
                reportTask = null;
            }
        } catch (Exception e) {
        }
	}
	/**
	 * Shows the title arrow while the channel grid is visible; it also keeps the screen
	 * orientation fixed until the grid is hidden again.
	 */
	private class ControlVisibilityHandler implements VisibilityListenerFrameLayout.VisibilityListener, View.OnClickListener {

		@Override
		public void onVisibilityChanged(int visibility) {
			((CameraPlayActivity) getActivity()).updateTitleArrow(visibility == View.VISIBLE);
			if(visibility == View.VISIBLE){
				disableOrientation();
			}else{
				enableOrientation();
			}
		}

		@Override
		public void onClick(View v) {
			// Only taps on the container itself or on empty recycler space close the grid; taps on
			// cells go to the adapter listener.
			if (v.getId() == R.id.fl_scroll_grid_view_multi_row ||
					v.getId() == R.id.scroll_grid_view_multi_row) {
				gridContainer.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void initPlayerView() {
		// Toggles the channel grid when it exists, and does nothing for devices with no grid.
		if (gridContainer != null) {
			gridContainer.setVisibility(gridContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	protected void findViews() {
		Logger.logInfoWithCaller();
		gridContainer = (VisibilityListenerFrameLayout) findViewById(R.id.fl_scroll_grid_view_multi_row);
		gridRecycler = (RecyclerView) findViewById(R.id.scroll_grid_view_multi_row);
		freeCloudExpiringView = (CameraPlayFreeCloudExpiringView) findViewById(R.id.camera_play_free_cloud_expiring_view);
		portMediaView = (CameraLiveMediaView) findViewById(R.id.camera_media_view_port);
		landMediaView = (CameraLiveMediaView) findViewById(R.id.camera_media_view_land);
		actionBarView = (CameraActionBarView) findViewById(R.id.camera_action_view);
		statusView = (CameraStatusView) findViewById(R.id.status_view);
		playView = (CameraPlayView) findViewById(R.id.camera_play_view);
		callingView = (CameraCallingView) findViewById(R.id.camera_calling_view);
		// Nine-to-sixteen devices use a reversed gradient behind the portrait controls.
		if(isNineToSixteenDevice()) {
			portMediaView.setBackgroundResource(R.drawable.gradient_reverse);
		}
	}

	@Override
	protected AbsPlayView createRenderView(View container) {
		Logger.logInfoWithCaller();
		// The render view lives inside playView, so findViews must have run. For nine-to-sixteen
		// devices the ratio 0.5625 is 9 ÷ 16 and the screen is held in portrait.
		YuvPlayView mCameraRender = ((YuvPlayView)playView.getPlayView());
		if(isNineToSixteenDevice()){
			mCameraRender.setScaleType(AbsPlayView.ScaleType.FIT_XY);
			mCameraRender.setViewRatio(0.5625F);
			setAutoRotate(false);
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		return mCameraRender;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The grid is hidden on rotation, and talking state moves from the view of the old
		// orientation to the view of the new one.
		cameraViewController.applyOrientation(newConfig);
		if (isSingleChannel()) {
			gridContainer.setVisibility(View.GONE);
		}
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landMediaView.setTalking(portMediaView.getTalking());
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			portMediaView.setTalking(landMediaView.getTalking());
		}
	}

	@Override
	public void onDestroy() {
		// Views and the render sensor are released first, then the subclass hook, then the side
		// engine, held here through its VideoPlayer type; the timers stop last.
		cameraViewController.release();
		if (renderView instanceof YuvPlayView) {
			((YuvPlayView) renderView).releaseSensor();
		}

		releaseExtra();
		VideoPlayer engine = accSetEngine;
		if (engine != null) {
			engine.release();
			accSetEngine = null;
		}
		super.onDestroy();
        stopTimers();
	}

	@Override
	public void onPause() {
		super.onPause();

        // 页面切换时不执行定时任务
        isResumed = false;
		// isResumed is cleared first so the timer requests stop; the pause still passes the
		// filter, so a blocking screen keeps it from stopping the player again.
		updateStatus(CameraActionView.PlayStatus.STATUS_PAUSE_PLAYING);
	}

	@Override
	public void onResume() {
		super.onResume();

        isResumed = true;

		// The first resume always refreshes, since needResumeRefresh starts false; later resumes
		// restart play directly unless the device is offline.
		if (needResumeRefresh && !isOfflineDevice()) {
			updateStatus(CameraActionView.PlayStatus.STATUS_RESUME_PLAYING);
		} else {
			updateStatus(CameraActionView.PlayStatus.STATUS_REFRESH_DEV_INFO);
		}

		// Device info is fetched on every resume, so onDeviceInfoResult can correct whatever
		// status was just posted.
		DeviceApi.getDeviceList(getCurrentDevice().physical_id, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject result) {
                onDeviceInfoResult(resultCode, result);
            }
        });
	}

	@Override
	public void onStart() {
		super.onStart();
		cameraViewController.applyOrientation(getResources().getConfiguration());
	}

	@Override
	public void onStop() {
		super.onStop();
		// On stop the engine is told about the current channel with operation code 3.
		if (accSetEngine != null) {
			accSetEngine.sendChannelOperation(3, channelIndex);
		}
	}

	@Override
	public void onMediaData(byte[] frame_data, byte[] frame_header, byte[] yuv_header, int frame_size) {
		super.onMediaData(frame_data, frame_header, yuv_header, frame_size);
		if (playView != null) {
			// frame_size is passed to the play view as its record time.
			playView.setRecordTime(frame_size);
		}
	}

	@Override
	public boolean handleBack() {
		// An open channel grid consumes the back press and closes; otherwise the base class
		// decides.
		if (gridContainer != null && gridContainer.getVisibility() == View.VISIBLE) {
			gridContainer.setVisibility(View.GONE);
			return true;
		} else {
			return super.handleBack();
		}
	}

	@Override
	public void onStatusChanged(int status, boolean success, String desc) {
		Logger.logError("code = " + status + " -- ok = " + success + " -- content = " + desc);
		if (!isAttached()) {
			return;
		}
		if(cameraViewController != null){
			// Every code reaches the views first; the cases below only turn some codes into play
			// statuses.
			cameraViewController.onStatusChanged(status, success, desc);
		}
		switch (status) {
			// 5 is the confirmed stream switch; 16 comes only once a playback.
			case 5:
			case 16: {
				if (success) {
					updateStatus(CameraActionView.PlayStatus.STATUS_DO_PLAYING);
				}
				break;
			}
			case 1:
			case 33:
				// A failed connection or stream request becomes OFFLINE only for the exact text
				// "Device is offline", ignoring case; any other text, or none, becomes a connect
				// timeout.
				if (!success) {
					if(!TextUtils.isEmpty(desc) && desc.equalsIgnoreCase("Device is offline")){
						updateStatus(CameraActionView.PlayStatus.STATUS_OFFLINE);
					}else{
						updateStatus(CameraActionView.PlayStatus.STATUS_CONNECTED_TIME_OUT);
					}
				}
				break;
			case 2:
				if (success) {
					updateStatus(CameraActionView.PlayStatus.STATUS_STOP_PLAYING);
				}
				break;
		}
	}

	@Override
	public void onItemSelected(int type) {
		// Routes the selection through onMessage with a null Message, so only codes whose case
		// ignores msgInfo are handled there without fault.
		this.onMessage(type, null);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		Logger.logInfoWithCaller();
		// The upgrade check starts before the layout is inflated; its dialog waits only on the
		// network reply.
		checkForUpgrade();
		if(isNineToSixteenDevice()){
			return inflater.inflate(R.layout.media_fragment_play_live_dbell_10, container, false);
		}
		return inflater.inflate(R.layout.media_fragment_play_live, container, false);
	}

	@Override
	public void onPcmData(byte[] data, int size) {
		super.onPcmData(data, size);
		// The same PCM buffer feeds both the portrait and the landscape views.
		portMediaView.setAudioPlayData(data, size);
		landMediaView.setAudioPlayData(data, size);
	}

	@Override
	public void onCodeResult(int code, int result) {
		// Code results after detachment are dropped.
		if (isAttached() && cameraViewController != null) {
			cameraViewController.onCodeResult(code, result);
		}
	}

	@Override
	protected void handleLibraryEvent(EventMessage message) {
		switch (message.what) {
			// Event 311 closes the prompt, drops that device from the pending list, and then shows
			// the next prompt or starts play.
			case 311:
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				if (deviceList != null && deviceList.size() > 0) {
					DeviceItem currentDevice = (DeviceItem) message.obj;
					for (int i = 0; i < deviceList.size(); i++) {
						if (deviceList.get(i).physical_id.equals(currentDevice.physical_id)) {
							deviceList.remove(i);
							break;
						}
					}
				}
				checkNextUpgradeOrPlay(CameraActionView.PlayStatus.STATUS_START_PLAY);
				break;

			// Event 310 also adds the device to the ignore list when it was pending, copies the
			// upgrade fields into the matching record, sets bit 0x40000000 and refreshes it. With
			// an empty pending list only the dialog closes.
			case 310:
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}

				if (deviceList != null && deviceList.size() > 0) {
					final DeviceItem currentDevice = (DeviceItem) message.obj;
					for (int i = 0; i < deviceList.size(); i++) {
						if (deviceList.get(i).physical_id.equals(currentDevice.physical_id)) {
							deviceList.remove(i);
							hiddenDeviceStore.addIgnoredDevice(currentDevice.physical_id);
							break;
						}
					}

					// For a group only the matching member record is updated; the next step runs
					// at once, without waiting for refreshDevice.
					if (device.isGroup()) {
						for (int i = 0; i < device.devices.size(); i++) {
							DeviceItem item = device.devices.get(i);
							if (item.physical_id.equals(currentDevice.physical_id)) {
								item.last_version = currentDevice.last_version;
								item.update_url = currentDevice.update_url;
								item.update_state = currentDevice.update_state;
								item.silence_upgrade = currentDevice.silence_upgrade;
								item.device_supply_capacity |= 0x40000000;
								if (deviceManager != null) {
									deviceManager.refreshDevice(item, -1, null);
								}
								break;
							}
						}
						checkNextUpgradeOrPlay(CameraActionView.PlayStatus.STATUS_REFRESH_DEV_INFO);
						return;
					} else if (device.isNvr()) {
						if (device.physical_id.equals(currentDevice.physical_id)) {
							device.last_version = currentDevice.last_version;
							device.update_url = currentDevice.update_url;
							device.update_state = currentDevice.update_state;
							device.silence_upgrade = currentDevice.silence_upgrade;
							device.device_supply_capacity |= 0x40000000;
							if (deviceManager != null) {
								deviceManager.refreshDevice(device, -1, null);
							}
						} else {
							ArrayList<AccessItem> updateDevices = device.passive_device;
							if (updateDevices != null) {
								boolean isAmong = false;
								for (AccessItem accessItem : updateDevices) {
									if (accessItem.physical_id.equals(currentDevice.physical_id)) {
										isAmong = true;
										break;
									}
								}

								if (isAmong) {
									if (deviceManager != null) {
										deviceManager.getDeviceAsync(currentDevice.physical_id, new DeviceManager.DeviceItemCallback() {
											@Override
											public void onDeviceLoaded(DeviceItem dev) {
												if (dev != null) {
													dev.last_version = currentDevice.last_version;
													dev.update_url = currentDevice.update_url;
													dev.update_state = currentDevice.update_state;
													dev.silence_upgrade = currentDevice.silence_upgrade;
													dev.device_supply_capacity |= 0x40000000;
													deviceManager.refreshDevice(dev, -1, null);
												}
											}
										});
									}
								}
							}
						}

						checkNextUpgradeOrPlay(CameraActionView.PlayStatus.STATUS_REFRESH_DEV_INFO);
						return;
					}

					// Any other device reloads its whole record and replaces device; the next step
					// runs inside the callback, so it sees the new record.
					if (deviceManager != null) {
						deviceManager.getDeviceAsync(device.physical_id, new DeviceManager.DeviceItemCallback() {
							@Override
							public void onDeviceLoaded(DeviceItem dev) {
								if (dev != null) {
									device = dev;
									device.device_supply_capacity |= 0x40000000;
									deviceManager.refreshDevice(device, -1, null);
								}
								checkNextUpgradeOrPlay(CameraActionView.PlayStatus.STATUS_REFRESH_DEV_INFO);
							}
						});
					}
				}
				break;
		}
	}

	// 为重写扩展提供
	protected void initExtra(Bundle saveBundle) {
	}

	/**
	 * Counterpart to initExtra, run in onDestroy before the side engine is released.
	 */
	protected void releaseExtra() {
	}

	@Override
	protected boolean isAutoPlay() {
		return true;
	}
}
