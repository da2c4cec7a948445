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
import com.cydedex.api.HttpCallbacks.ResultCallback;
import com.cydedex.data.UpgradeIgnoreList;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.library.event.EventMessage;
import com.cydedex.http.RequestManager.HttpResultListener;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.DeviceManager.DeviceItemCallback;
import com.cydedex.session.DeviceManager.DeviceListCallback;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraActionView.PlayStatus;
import com.cydedex.ui.media.playback.CameraPlayLauncher;
import com.cydedex.ui.media.playback.PlaybackFragment;
import com.cydedex.ui.media.view.CameraActionBarView;
import com.cydedex.ui.media.view.CameraCallingView;
import com.cydedex.ui.media.view.CameraLiveMediaView;
import com.cydedex.ui.media.view.CameraPlayFreeCloudExpiringView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraStatusView;
import com.cydedex.ui.media.view.MediaStatusDispatcher;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment class for media playback single screen interface.
 * */
@SuppressLint("ValidFragment")
public class SingleLivePlayFragment extends PlaybackFragment
        implements ActionListener, CameraPlayView.SingleToMultiListener, CameraPlayView.DoubleTapCallback
{
	private UpgradeIgnoreList deviceStore;
	
	private MediaStatusDispatcher mediaController;
	
	private PlayStatus playStatus;
	
	private CameraPlayFreeCloudExpiringView freeCloudExpiringView;
	
	private CameraActionBarView actionBarView;
	
	private CameraStatusView statusView;
	
	private CameraPlayView playView;
	
	private CameraCallingView callingView;
	
	private CameraLiveMediaView portLiveView;
	
	private CameraLiveMediaView landLiveView;
	
	private DeviceAccSetEngine accSetEngine = null;
	
	private List<DeviceItem> deviceList;
	
	/**
	 * Set by STATUS_REFRESH_DEV_INFO; decides whether onResume refreshes or resumes.
	 */
	private boolean resumeNeeded = false;
	/**
	 * Package-private: DeviceOperateClickListener starts upgrades through it.
	 */
	final DeviceManager deviceEngine = DeviceManager.getInstance();
	/**
	 * The one upgrade dialog held at a time. Package-private, so DeviceOperateResultCallback can
	 * close and clear it.
	 */
	Dialog dialog;
	
	private int currentTime = -1;
	
	/**
	 * Applies a device info reply to the played device, then picks a status. For groups every
	 * "data" entry without a "gid" key is applied; otherwise only the first entry is used.
	 */
	private void onDeviceInfoResponse(int status, JSONObject response) {
		if (ResponseUtils.isSuccess(status)) {
			try {
				if (device.isGroup()) {
					JSONArray array = response.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						if (!object.has("gid")) {
							updateDeviceInfo(DeviceItem.createFromJson(object));
						}
					}
				} else {
					// An empty "data" array throws JSONException here, which is handled as a play
					// failure below.
					updateDeviceInfo(DeviceItem.createFromJson(response.getJSONArray("data").getJSONObject(0)));
				}
			} catch (JSONException e) {
				stopPlayer();
				setPlayStatus(PlayStatus.STATUS_PLAY_FAILED);
			}
			// This also runs after a parse failure, so an offline, camera off or shared video off
			// check can replace STATUS_PLAY_FAILED.
			DeviceItem dev = getCurrentDevice();
			if (!dev.isOnline()) {
				stopPlayer();
				setPlayStatus(PlayStatus.STATUS_OFFLINE);
			} else if (!dev.isDeviceon()) {
				stopPlayer();
				setPlayStatus(PlayStatus.STATUS_CAMERA_OFF);
			} else if (dev.isSharedVideoOff()) {
				stopPlayer();
				setPlayStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
			}
		} else if (ResponseUtils.isNetworkUnavailable(status)) {
			stopPlayer();
			setPlayStatus(PlayStatus.STATUS_NETWORK_UNAVAILABLE);
		} else {
			stopPlayer();
			setPlayStatus(PlayStatus.STATUS_PLAY_FAILED);
		}
		// This is always sent last, on success and failure alike. While the status is
		// STATUS_PERMISSION_LIMITED, shouldSkipStatus drops it.
		setPlayStatus(PlayStatus.STATUS_UPDATE_DEV_INFO);
	}
	
	/**
	 * Determines whether the specified new status should be ignored based on the current playback status.
	 *
	 * This method checks the current playback state and compares it with the provided new status.
	 * It returns true if the specified new status should be skipped or ignored.
	 *
	 * @param newStatus The new playback status to be checked.
	 * @return true if the new status should be ignored, false otherwise.
	 */
	private boolean shouldSkipStatus(PlayStatus newStatus) {
		
		// Besides deciding, this method records the accepted status in playStatus. Skipped
		// statuses leave playStatus unchanged, except STATUS_PERMISSION_LIMITED.
		Logger.logInfo("mOldStatus = " + playStatus + " -- newStatus = " + newStatus + " -- network = " + CommonPrefs.getBoolean(
				"key_network_available", false));
		
		// Pause, resume and timeout must not overwrite an error screen. For example, onPause and
		// onResume while STATUS_OFFLINE is shown leave it shown.
		if ((newStatus == PlayStatus.STATUS_PAUSE_PLAYING || newStatus == PlayStatus.STATUS_RESUME_PLAYING || newStatus == PlayStatus.STATUS_CONNECTED_TIME_OUT)) {
			
			if (playStatus == PlayStatus.STATUS_CAMERA_OFF) {
				return true;
			}
			
			if (playStatus == PlayStatus.STATUS_PERMISSION_LIMITED) {
				return true;
			}
			if (playStatus == PlayStatus.STATUS_OFFLINE) {
				return true;
			}
			if (playStatus == PlayStatus.STATUS_CAMERA_OPEN_FAILED) {
				return true;
			}
			
			// A network error is held only while the stored flag still says there is no network.
			// Once the flag is true, resume or pause goes through.
			if (playStatus == PlayStatus.STATUS_NETWORK_UNAVAILABLE && !CommonPrefs.getBoolean("key_network_available", false)) {
				return true;
			}
		}
		
		// This is stored and dispatched here and reported as skipped, so the switch in
		// setPlayStatus never runs for it and the listeners are told directly.
		if (newStatus == PlayStatus.STATUS_PERMISSION_LIMITED) {
			
			mediaController.setActionListener(newStatus);
			playStatus = newStatus;
			return true;
		}
		
		// While permission is limited, only a device info refresh may change the status
		if (playStatus == PlayStatus.STATUS_PERMISSION_LIMITED && newStatus != PlayStatus.STATUS_REFRESH_DEV_INFO) {
			return true;
		}
		
		// The status is recorded before setPlayStatus acts on it, so nested setPlayStatus calls
		// see this value.
		playStatus = newStatus;
		return false;
	}
	
	/**
	 * Checks the loaded device list for a device of the current device, group or NVR
	 * that is not on the upgrade ignore list.
	 *
	 * @param reloadCheck Indicates whether this method is called during device reloading.
	 */
	private void selectAvailableDevice(boolean reloadCheck) {
		
		// Every caller passes a non-empty deviceList.
		boolean hasMatchedDevice = false;
		
		// An NVR that is itself in the list and not ignored ends the search at once.
		if (device.isNvr()) {
			for (DeviceItem item : deviceList) {
				if (item.physical_id.equals(device.physical_id) && !deviceStore.isIgnoredDevice(item.physical_id)) {
					return;
				}
			}
		}
		
		for (DeviceItem item : deviceList) {
			if (!device.isGroup()) {
				if (device.type() == 1 && device.passive_device != null) {
					List<AccessItem> children = device.passive_device;
					
					// During a reload, a child match also has to be the device currently played.
					if (reloadCheck) {
						for (int i = 0; i < children.size(); i++) {
							if (item.physical_id.equals(children.get(i).physical_id) && !deviceStore.isIgnoredDevice(item.physical_id) && item.physical_id.equals(getCurrentDevice().physical_id)) {
								hasMatchedDevice = true;
								break;
							}
						}
						if (hasMatchedDevice) {
							return;
						}
					}
					
					for (int i = 0; i < children.size(); i++) {
						if (item.physical_id.equals(children.get(i).physical_id) && !deviceStore.isIgnoredDevice(item.physical_id)) {
							hasMatchedDevice = true;
							break;
						}
					}
					if (hasMatchedDevice) {
						break;
					}
				} else if (item.physical_id.equals(device.physical_id)) {
					deviceStore.isIgnoredDevice(item.physical_id);
				}
			} else {
				List<DeviceItem> devices = device.devices;
				
				if (reloadCheck) {
					for (int i = 0; i < devices.size(); i++) {
						if (item.physical_id.equals(devices.get(i).physical_id) && !deviceStore.isIgnoredDevice(item.physical_id) && item.physical_id.equals(getCurrentDevice().physical_id)) {
							hasMatchedDevice = true;
							break;
						}
					}
					if (hasMatchedDevice) {
						return;
					}
				}
				
				for (int i = 0; i < devices.size(); i++) {
					if (item.physical_id.equals(devices.get(i).physical_id) && !deviceStore.isIgnoredDevice(item.physical_id)
							&& (!reloadCheck || item.physical_id.equals(getCurrentDevice().physical_id))) {
						hasMatchedDevice = true;
						break;
					}
				}
				if (hasMatchedDevice) {
					break;
				}
			}
		}
	}
	
	/**
	 * Handle the action based on the provided play status.
	 *
	 * This method determines the action to be taken based on the provided play status.
	 * If the play status is STATUS_OFFLINE, STATUS_CAMERA_OFF, or STATUS_PERMISSION_LIMITED,
	 * it sets the play status to STATUS_REFRESH_DEV_INFO. If the play status is STATUS_NETWORK_UNAVAILABLE,
	 * it starts an activity to open Wi-Fi settings. For all other statuses, it sets the play status to
	 * STATUS_START_PLAY.
	 *
	 * @param status The playback status that triggers the action.
	 */
	private void handleStatusAction(PlayStatus status) {
		switch (status) {
		case STATUS_OFFLINE:
		case STATUS_PERMISSION_LIMITED:
		case STATUS_CAMERA_OFF:
			setPlayStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
			break;
		case STATUS_NETWORK_UNAVAILABLE:
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			break;
		default:
			setPlayStatus(PlayStatus.STATUS_START_PLAY);
			break;
		}
	}
	
	/**
	 * Create a new instance of SingleLivePlayFragment with the specified device item and channel index.
	 *
	 * @param dev     The DeviceItem for which the single live playback will be created.
	 * @param channel The channel index for the playback.
	 * @return A new instance of SingleLivePlayFragment.
	 */
	public static SingleLivePlayFragment newInstance(DeviceItem dev, int channel) {
		SingleLivePlayFragment fragment = new SingleLivePlayFragment();
		Bundle args = new Bundle();
		args.putSerializable("device_item", dev);
		// The channel is stored boxed as an Integer; createPlayer reads it back with getInt.
		args.putSerializable("dev_channel", channel);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Load the device list and check for device upgrades for the current device.
	 *
	 * This method requests the upgrade check for the current device from the deviceEngine object.
	 * On success the returned device list is stored and checked again.
	 *
	 * @return the result of checkUpgradeForDevice, or false if there is no device engine.
	 */
	private boolean loadDeviceList() {
		if (deviceEngine != null) {
			return deviceEngine.checkUpgradeForDevice(device, true, new DeviceListCallback()
			{
				@Override
				public void onResult(int resultCode, List<DeviceItem> deviceItemList) {
					
					// The list is kept only on success with at least one entry. Otherwise the
					// earlier deviceList stays.
					if (ResponseUtils.isSuccess(resultCode) && !SystemUtils.isListEmpty(deviceItemList) && deviceItemList.size() > 0) {
						deviceList = deviceItemList;
						selectAvailableDevice(true);
					}
				}
			});
		}
		// Reached only when there is no device engine.
		return false;
	}
	
	/**
	 * Open the device upgrade activity with the provided DeviceItem.
	 *
	 * @param item The DeviceItem for which the upgrade activity will be opened.
	 */
	final void openUpdateActivity(DeviceItem item) {
		Intent intent = new Intent(context, UpdateDeviceActivity.class);
		intent.putExtra("device_item", item);
		startActivity(intent);
	}
	
	/**
	 * Turn on the camera.
	 * This method turns on the camera for the current playback.
	 *
	 * @see PlayStatus#STATUS_CAMERA_OPENING
	 * @see PlayStatus#STATUS_CAMERA_OPEN_FAILED
	 */
	private void turnOnCamera() {
		setPlayStatus(PlayStatus.STATUS_CAMERA_OPENING);
		if (deviceEngine != null) {
			deviceEngine.turnOn(getCurrentDevice(), new ResultCallback()
			{
				@Override
				public void onResult(int resultCode) {
					
					if (ResponseUtils.isSuccess(resultCode)) {
						// The local copy is marked on at once, so status checks before the next
						// refresh do not see the camera as off.
						getCurrentDevice().device_on = 1;
						getCurrentDevice().device_status = 1;
						if (isPlayTypeZero()) {
							startPlayByMediaType(channelIndex);
						}
					} else {
						setPlayStatus(PlayStatus.STATUS_CAMERA_OPEN_FAILED);
						AppUtils.showShortToastRes(R.string.tip_play_failed_on_camera);
					}
				}
			});
		}
	}
	
	/**
	 * Show an optional upgrade dialog for a device item.
	 * This method displays an optional upgrade dialog for the provided device item.
	 *
	 * @param item The device item for which the upgrade dialog will be shown.
	 */
	private void showOptionalUpgradeDialog(final DeviceItem item) {
		
		// The upgrade check replies asynchronously and may arrive after the fragment is no longer
		// active.
		if (!isActive()) {
			return;
		}
		
		dialog = DialogHelper.createForceUpgradeDialogTwoButtons(context, item, false, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// The parameter "dialog" hides the field, so the field is reached through
				// SingleLivePlayFragment.this.
				if (SingleLivePlayFragment.this.dialog != null) {
					SingleLivePlayFragment.this.dialog.dismiss();
					SingleLivePlayFragment.this.dialog = null;
					// The first button ignores this upgrade. The device goes on the ignore list
					// and leaves deviceList, then selection runs again on what is left.
					deviceStore.addIgnoredDevice(item.physical_id);
					if (deviceList != null && deviceList.size() > 0) {
						for (int i = 0; i < deviceList.size(); i++) {
							if (deviceList.get(i).physical_id.equals(item.physical_id)) {
								deviceList.remove(i);
								break;
							}
						}
					}
					if (!SystemUtils.isListEmpty(deviceList)) {
						selectAvailableDevice(false);
					}
				}
			}
		}, new DeviceOperateClickListener(this, item));
	}
	
	/**
	 * Show a force upgrade dialog for a device item.
	 * This method displays a force upgrade dialog for the provided device item.
	 *
	 * @param item The device item for which the upgrade dialog will be shown.
	 */
	private void showForceUpgradeDialog(final DeviceItem item) {
		
		// Only one force upgrade dialog is shown at a time; repeated checks keep the open one.
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		
		dialog = DialogHelper.createForceUpgradeDialog(context, item, false, new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DeviceManager.getInstance().startUpdate(item, new ResultCallback()
				{
					
					@Override
					public void onResult(int resultCode) {
						
						// The dialog closes only when the update starts. On failure it stays open
						// with a toast, so the user can retry.
						if (ResponseUtils.isSuccess(resultCode)) {
							if (SingleLivePlayFragment.this.dialog != null) {
								SingleLivePlayFragment.this.dialog.dismiss();
							}
							SingleLivePlayFragment.this.dialog = null;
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
	 * Start playback by media type.
	 * This method starts playback using the provided channel index, determining the appropriate media stream
	 * for playback (main or substream) based on the device information and available media types.
	 *
	 * @param channelIndex The index of the channel to be played.
	 */
	private void startPlayByMediaType(int channelIndex) {
		
		Logger.logInfoWithCaller();
		if (!checkPermission()) {
			return;
		}
		playView.onSignalChanged(channelIndex);
		switchChannel(channelIndex);
		DevicePlayer player = (DevicePlayer) getPlayer();
		if (player != null) {
			// The stream is picked from the player's media type and the device. For example, type
			// 0 on a device with full screen play starts 1. Type 1 on an NVR (type 1) starts 0.
			// Any other known type is kept.
			int mediaType = player.getMediaType();
			Logger.logInfo("---------startPlay-----mediaType:" + mediaType);
			Logger.logInfo("---------startPlay----device type:" + device.type());
			if (mediaType != -1) {
				if (mediaType == 0) {
					if (getCurrentDevice().isSupportFullScreenPlay() == false) {
						player.startLiveStream(mediaType);
					} else {
						player.startLiveStream(1);
					}
				} else {
					if (mediaType == 1) {
						if (getCurrentDevice().isSupportFullScreenPlay() == true && device.type() != 1) {
							player.startLiveStream(mediaType);
						} else {
							player.startLiveStream(0);
						}
					} else {
						player.startLiveStream(mediaType);
					}
				}
			} else {
				// With no media type yet (-1), an NVR starts 0. Other devices start 1 with full
				// screen play, else 0.
				if (device.type() == 1) {
					Logger.logInfo("-------DEV_TYPE_Nvr---LD-");
					player.startLiveStream(0);
				} else if (device.type() != 1) {
					if (getCurrentDevice().isSupportFullScreenPlay()) {
						player.startLiveStream(1);
					} else {
						player.startLiveStream(0);
					}
				}
			}
		}
	}
	
	/**
	 * Start live playback from a specific channel using the specified stream type.
	 * This method initiates live playback on the provided channel and stream type.
	 *
	 * @param channelIndex The index of the channel to be played.
	 * @param type         The type of the stream to be played (1 for H.264, 2 for H.265).
	 */
	private void startPlayByChannelStream(int channelIndex, int type) {
		
		Logger.logInfoWithCaller();
		if (!checkPermission()) {
			return;
		}
		playView.onSignalChanged(channelIndex);
		
		switchChannelAndType(channelIndex, type);
		DevicePlayer player = (DevicePlayer) getPlayer();
		if (player != null) {
			// With a known media type, the stream toggles: 0 starts 2, anything else starts 0,
			// whatever "type" is.
			int mediaType = player.getMediaType();
			Logger.logInfo("---------startPlay-----mediaType:" + mediaType);
			Logger.logInfo("---------startPlay----device type:" + device.type());
			if (mediaType != -1) {
				if (mediaType == 0) {
					player.startLiveStream(2);
				} else {
					player.startLiveStream(0);
				}
			} else {
				// Without a media type, "type" 1 maps to stream 0 and any other value to 2, for
				// NVRs and for devices with isExtendValid(24).
				if (device.type() == 1) {
					if (type == 1) {
						Logger.logInfo("---------DEV_TYPE_Nvr-----h264");
						player.startLiveStream(0);
					} else {
						Logger.logInfo("---------DEV_TYPE_Nvr-----h265");
						player.startLiveStream(2);
					}
				} else if (device.type() == 30) {
					player.startLiveStream(2);
				} else if (device.type() != 1) {
					Logger.logInfo("-------not--DEV_TYPE_Nvr-----");
					DeviceItem deviceItem = getCurrentDevice();
					
					if (device.isExtendValid(24, false)) {
						Logger.logInfoWithCaller();
						if (type == 1) {
							player.startLiveStream(0);
						} else {
							player.startLiveStream(2);
						}
					} else if (deviceItem.isSupportFullScreenPlay()) {
						player.startLiveStream(1);
					} else {
						player.startLiveStream(0);
					}
				}
			}
		}
	}
	
	/**
	 * Stop the current playback.
	 *
	 * This method stops the current playback of the video stream. It retrieves the current player instance
	 * and stops the playback if the player is not null.
	 *
	 */
	private void stopPlayer() {
		DevicePlayer player = (DevicePlayer) getPlayer();
		if (player != null) {
			player.stop();
		}
	}
	
	/**
	 * Check the device list again or reuse the player with the given play status.
	 *
	 * If the device list is not empty, it checks the list for an available device again. Otherwise, it
	 * reuses the player with the current play type and channel index, and sets the play status to the
	 * given status.
	 *
	 * @param status The desired playback status to be set.
	 */
	private void reuseOrSelectDevice(PlayStatus status) {
		// A non-empty list is searched again; only an empty list reuses the player and sets the
		// status.
		if (!SystemUtils.isListEmpty(deviceList)) {
			selectAvailableDevice(false);
		} else {
			reusePlayer(getPlayType(), channelIndex);
			setPlayStatus(status);
		}
	}
	
	/**
	 * Check if the user has permission to access the device.
	 *
	 * This method checks if the user has permission to access the current device. If the device is null,
	 * it implies that the user has permission. If the device is owned by the user, the method also returns true.
	 * For NVR (Network Video Recorder) devices, it checks the permission of the NVR device itself.
	 * For other types of devices, it checks the permission of the current device.
	 *
	 * @return true if the user has permission to access the device, false otherwise.
	 */
	public boolean checkPermission() {
		
		// "||" binds tighter than "?:", so a null or owned device passes. Otherwise an NVR is
		// checked on itself and other devices on the current device. A failed check also sets
		// STATUS_PERMISSION_LIMITED.
		return device == null || device.isOwned() ? true : device.isNvr() ? (checkDevicePermission(device) != 0) : (checkDevicePermission(getCurrentDevice()) != 0);
		
	}
	
	/**
	 * Check if the user has permission to perform an action on the given device.
	 *
	 * This method checks if the user has permission to perform an action on the provided device.
	 * If the user is not the owner of the device and does not have the permission "rb",
	 * it sets the play status to STATUS_PERMISSION_LIMITED and returns 0.
	 * Otherwise, it returns 1, indicating that the user has permission.
	 *
	 * @param item The device item on which the user's permission is checked.
	 * @return 1 if the user has permission, 0 otherwise.
	 */
	public int checkDevicePermission(DeviceItem item) {
		if (!item.isOwned() && !item.hasPermission("rb")) {
			setPlayStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
			return 0;
		}
		return 1;
	}
	
	/**
	 * Check for available upgrades for the current device.
	 *
	 * This method checks for available upgrades for the current device using the checkAllUpgrades method
	 * of the DeviceManager. It iterates through the list of available upgrades and for each upgrade found
	 * for the current device, it displays the appropriate upgrade dialog based on whether the upgrade is
	 * forced or optional.
	 */
	
	public void checkUpgradeAvailable() {
		// The current device is captured now; the reply is matched against this item even if the
		// channel changes meanwhile.
		final DeviceItem current = getCurrentDevice();
		
		if (current == null) {
			return;
		}
		
		DeviceManager.getInstance().checkAllUpgrades(new DeviceListCallback()
		{
			
			@Override
			public void onResult(int resultCode, List<DeviceItem> deviceList) {
				
				if (ResponseUtils.isSuccess(resultCode) && !SystemUtils.isListEmpty(deviceList)) {
					for (DeviceItem item : deviceList) {
						if (current.physical_id.contentEquals(item.physical_id)) {
							// An offline match ends the whole check; no dialog is shown for later
							// entries.
							if (!item.isOnline()) {
								return;
							}
							if (item.isForceUpgrade()) {
								showForceUpgradeDialog(item);
							} else {
								showOptionalUpgradeDialog(item);
							}
						}
					}
				}
			}
		});
	}
	
	@Override
	public void OnAbsoluteTime(int time10) {
		
		super.OnAbsoluteTime(time10);
		// Only changed times reach the play view. Starting from -1 makes the first reported time
		// go through unless it is -1 itself.
		if (time10 != currentTime) {
			currentTime = time10;
			if (playView != null) {
				playView.sendRecordTime(time10);
			}
		}
		
	}
	
	/**
	 * Set the play status based on the provided PlayStatus.
	 * This method updates the play status based on the provided PlayStatus parameter.
	 * It determines the appropriate action to be taken based on the current device's status.
	 *
	 * @param status The desired play status to be set.
	 */
	public void setPlayStatus(PlayStatus status) {
		
		if (shouldSkipStatus(status)) {
			return;
		}
		
		// mediaController is null until initControllers runs.
		if (mediaController != null) {
			mediaController.setActionListener(status);
		}
		
		switch (status) {
		case STATUS_REFRESH_DEV_INFO:
		{
			// After a refresh, the next onResume resumes playing instead of refreshing again.
			resumeNeeded = true;
			// Playback starts at once while the device info is fetched. A reply that finds the
			// device offline, off or limited stops it again.
			setPlayStatus(PlayStatus.STATUS_START_PLAY);
			// A single non-NVR device uses either the new platform info request or the device
			// list. Groups and NVRs always reload the list, and also fetch info when on the new
			// platform.
			if (!device.isGroup() && !device.isNvr()) {
				DeviceItem item = getCurrentDevice();
				if (item.isNewPlatformDevice()) {
					DeviceApi.getDeviceList(item.physical_id, new HttpResultListener()
					{
						@Override
						public void onHttpResult(int resultCode, JSONObject response) {
							onDeviceInfoResponse(resultCode, response);
						}
					});
				} else {
					loadDeviceList();
				}
			} else {
				loadDeviceList();
				
				DeviceItem item = getCurrentDevice();
				
				if (item.isNewPlatformDevice()) {
					DeviceApi.getDeviceList(item.physical_id, new HttpResultListener()
					{
						@Override
						public void onHttpResult(int resultCode, JSONObject response) {
							onDeviceInfoResponse(resultCode, response);
						}
					});
				}
			}
			break;
		}
		case STATUS_START_PLAY:
		{
			// Devices with isExtendValid(24) always start through the channel stream path with
			// type 2. Resume below does the same.
			if (device.isExtendValid(24, false)) {
				startPlayByChannelStream(channelIndex, 2);
			} else {
				startPlayByMediaType(channelIndex);
			}
			break;
		}
		case STATUS_PAUSE_PLAYING:
		{
			// Pausing only stops the player; resume restarts it through the start path.
			DevicePlayer player = (DevicePlayer) getPlayer();
			if (player != null) {
				player.stop();
			}
			break;
		}
		case STATUS_START_PLAY_H264:
		{
			Logger.logInfo("STATUS_START_PLAY H264 -- mCurrChannel = " + channelIndex);
			startPlayByChannelStream(channelIndex, 1);
			break;
		}
		case STATUS_START_PLAY_H265:
		{
			Logger.logInfo("STATUS_START_PLAY H265-- mCurrChannel = " + channelIndex);
			startPlayByChannelStream(channelIndex, 2);
			break;
		}
		case STATUS_RESUME_PLAYING:
		{
			if (device.isExtendValid(24, false)) {
				startPlayByChannelStream(channelIndex, 2);
			} else {
				startPlayByMediaType(channelIndex);
			}
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Overrides the onSingleToMulti() method from CameraPlayView.SingleToMultiListener.
	 * It starts playing the camera using the CameraPlayLauncher with the specified device and channel index.
	 */
	@Override
	public void onSingleToMulti() {
		CameraPlayLauncher.playCamera(getActivity(), device, channelIndex, 0, 0L);
	}
	
	/**
	 * Resets the views of the media controller and then calls the superclass's stopSaving() method.
	 */
	@Override
	public void stopSaving() {
		
		// The controller views are reset before the base class stops saving.
		mediaController.onViewReset();
		super.stopSaving();
	}
	
	/**
	 * Overrides the onTap() method from CameraPlayView.DoubleTapCallback.
	 * It starts playing the camera using the CameraPlayLauncher with the specified device and channel index.
	 */
	@Override
	public void onTap() {
		CameraPlayLauncher.playCamera(getActivity(), device, channelIndex, 0, 0L);
	}
	
	/**
	 * Creates and sets up a video player for the given channel/device type.
	 *
	 * This method initializes a {@link DevicePlayer} instance based on the device type
	 * (NVR, type 30, or generic), and assigns it to the media controller.
	 */
	@Override
	protected VideoPlayer createPlayer(Bundle savedInstanceState) {
		
		DevicePlayer player;
		
		// A saved channel wins over the arguments. A missing argument keeps the current
		// channelIndex.
		if (savedInstanceState != null) {
			channelIndex = savedInstanceState.getInt("dev_channel");
		} else if (getArguments() != null) {
			channelIndex = getArguments().getInt("dev_channel", channelIndex);
		}
		
		switch (device.type()) {
		case 1:
			// An NVR plays the child device of the channel as its channel 0 when one is found.
			// Otherwise it plays that channel of the NVR itself.
			DeviceItem deviceItem = getNvrChildDevice(channelIndex);
			if (deviceItem != null) {
				player = new DevicePlayer(deviceItem, 0, 0);
			} else {
				player = new DevicePlayer(device, 0, channelIndex);
			}
			break;
		case 30:
			player = new DevicePlayer(device, 0, channelIndex);
			// Only type 30 gets an acc set engine. It is notified in onStop and released in
			// onDestroy.
			accSetEngine = new DeviceAccSetEngine(device.physical_id);
			accSetEngine.setCallback(this::onStatusChanged);
			break;
		case 65535:
			// Type 65535 plays the current device rather than "device".
			player = new DevicePlayer(getCurrentDevice(), 0, 0);
			break;
		default:
			player = new DevicePlayer(device, 0, 0);
			break;
		}
		
		// If the controller already exists it gets the new player; initControllers binds the
		// player itself otherwise.
		if (mediaController != null) {
			mediaController.setPlayer(player);
		}
		return player;
	}
	
	/**
	 * Handle error messages received from the player.
	 *
	 * This method is called when an error message is received from the player. It first checks if the fragment is
	 * active, and if it is not, the method returns early without processing the error message. If the fragment is
	 * active and the media controller is not null, the error code and message are passed to the media controller's
	 * onErrorMessage() method for further processing.
	 *
	 * @param errorCode  Error code indicating the type of error.
	 * @param errorMessage Error message describing the error.
	 */
	@Override
	public void onErrorMessage(int errorCode, String errorMessage) {
		
		if (!isActive()) {
			return;
		}
		if (mediaController != null) {
			mediaController.onErrorMessage(errorCode, errorMessage);
		}
	}
	
	/**
	 * Initialize controllers and view components.
	 *
	 * This method is called to initialize various controllers and view components used in the live play fragment.
	 * It sets up the media controller, adds listeners to components, and initializes other required components.
	 *
	 * @param savedInstanceState A Bundle containing the saved instance state, if any.
	 */
	@Override
	protected void initControllers(Bundle savedInstanceState) {
		deviceStore = UpgradeIgnoreList.getInstance();
		mediaController = new MediaStatusDispatcher();
		
		mediaController.addListener(freeCloudExpiringView);
		
		mediaController.addListener(actionBarView);
		mediaController.addListener(statusView);
		
		mediaController.addListener(portLiveView);
		mediaController.addListener(landLiveView);
		
		// playView and callingView may be missing from the layout; the other views are registered
		// unchecked.
		if (playView != null) {
			mediaController.addListener(playView);
		}
		if (callingView != null) {
			mediaController.addListener(callingView);
		}
		
		mediaController.bindPlayer(this, (DevicePlayer) getPlayer(), this);
		
		// STATUS_INITIAL only informs the listeners; setPlayStatus takes no other action for it.
		// The cast that follows requires renderView to be a YuvPlayView.
		setPlayStatus(PlayStatus.STATUS_INITIAL);
		
		((YuvPlayView) renderView).IsSingleCamera(true);
	}
	
	/**
	 * Handle action messages.
	 *
	 * @param msg     Message id indicating the type of event.
	 * @param param  Additional data associated with the message (can be null).
	 */
	@Override
	public void onMessage(final int msg, final Message param) {
		
		// The controller sees every message first, including the ones handled below.
		if (mediaController != null) {
			mediaController.onMessage(msg, param);
		}
		
		switch (msg) {
		case 32:
			//打开摄像头
			turnOnCamera();
			break;
		case 16777216:
			CameraPlayLauncher.playCamera(getActivity(), device, channelIndex, 0, 0L);
			break;
		case 1048576:
			// CVR playback is preferred over plain playback. The live screen closes only when one
			// of them is launched; with neither, nothing happens.
			if (hasCvrPermission()) {
				CameraPlayLauncher.playCamera(getActivity(), device, channelIndex, 2, 0L);
				goBack();
			} else if (canPlayback()) {
				CameraPlayLauncher.playCamera(getActivity(), device, channelIndex, 1, 0L);
				goBack();
			}
			break;
		case 8:
			if (orientationLock != null) {
				orientationLock.toggleOrientationLock();
			}
			break;
		case 2:
			togglePlay();
			break;
		case 1:
			// share the device
			Intent intent = new Intent(context, ShareDeviceActivity.class);
			intent.putExtra("extra_device_id", device.physical_id);
			startActivity(intent);
			break;
		case 4:
			// switch the stream
			Logger.logInfo("--ITEM_STREAM--");
			DevicePlayer player = (DevicePlayer) getPlayer();
			// For an SbellPlayer the stream switch applies to its secondary player.
			if (player instanceof SbellPlayer) {
				player = ((SbellPlayer) player).getSecondaryPlayer();
			}
			if (player != null) {
				if (device.isExtendValid(24, false)) {
					// The extended path stops and restarts on the other codec: media type 2
					// restarts as H264, anything else as H265. STATUS_CHANGE_STREAM is not sent on
					// this path.
					setPlayStatus(PlayStatus.STATUS_PAUSE_PLAYING);
					if (player.getMediaType() == 2) {
						if (playView != null) {
							
							playView.hideAbsoluteTime();
						}
						Logger.logInfo("-----STREAM_TYPE_HD----");
						setPlayStatus(PlayStatus.STATUS_START_PLAY_H264);
					} else {
						Logger.logInfo("-----STREAM_TYPE_LD----");
						setPlayStatus(PlayStatus.STATUS_START_PLAY_H265);
					}
				} else {
					// Otherwise the stream changes in place: anything but 2 becomes 2. Type 2 goes
					// back to 0 for NVRs, or to 1 or 0 depending on full screen play.
					if (player.getMediaType() != 2) {
						player.changeStreamType(2);
					} else {
						if (playView != null) {
							
							playView.hideAbsoluteTime();
						}
						if (device.type() == 1) {
							player.changeStreamType(0);
						} else if (device.type() != 1) {
							if (getCurrentDevice().isSupportFullScreenPlay()) {
								player.changeStreamType(1);
							} else {
								player.changeStreamType(0);
							}
						}
					}
					setPlayStatus(PlayStatus.STATUS_CHANGE_STREAM);
				}
			}
			break;
		case 524288:
			// action on the shown play status
			handleStatusAction((PlayStatus) param.obj);
			break;
		}
	}
	
	/**
	 * Initialize the fragment's views from the root view.
	 *
	 * This method is called to initialize the fragment's view components from the root view.
	 * It finds and configures various views used in the fragment's layout, such as the camera play view,
	 * camera calling view, and other components.
	 */
	@Override
	protected void findViews() {
		freeCloudExpiringView = (CameraPlayFreeCloudExpiringView) findViewById(R.id.camera_play_free_cloud_expiring_view);
		portLiveView = (CameraLiveMediaView) findViewById(R.id.camera_media_view_port);
		landLiveView = (CameraLiveMediaView) findViewById(R.id.camera_media_view_land);
		actionBarView = (CameraActionBarView) findViewById(R.id.camera_action_view);
		statusView = (CameraStatusView) findViewById(R.id.status_view);
		playView = (CameraPlayView) findViewById(R.id.camera_play_view);
		callingView = (CameraCallingView) findViewById(R.id.camera_calling_view);
		// playView is used unchecked here, so the layout must contain it.
		playView.setSingleScreen(true, this);
		playView.setFlSelectedViewDoubleTapListener(this);
	}
	
	/**
	 * Create the renderer view for the fragment.
	 *
	 * This method is responsible for creating and returning the renderer view for the fragment.
	 *
	 * @param fragmentView The root view of the fragment.
	 * @return The created renderer view.
	 */
	@Override
	protected AbsPlayView createRenderView(View fragmentView) {
		return playView.getPlayView();
	}
	
	/**
	 * Handle the configuration change event.
	 *
	 * This method is called when the configuration of the device changes. It delegates the configuration change
	 * to the media controller for handling orientation changes.
	 *
	 * @param newConfig The new device configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		mediaController.applyOrientation(newConfig);
	}
	
	/**
	 * Called when the fragment is destroyed.
	 *
	 * This method is called when the fragment is destroyed. It releases the media controller, the sensor
	 * of the render view and the acc set engine.
	 */
	@Override
	public void onDestroy() {
		
		// The controller is released before the render view's sensor and the acc set engine, and
		// all of these before the base class.
		mediaController.release();
		
		if (renderView instanceof YuvPlayView) {
			((YuvPlayView) renderView).releaseSensor();
		}
		
		if (accSetEngine != null) {
			accSetEngine.release();
			accSetEngine = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Called when the fragment is paused.
	 *
	 * This method is called when the fragment is paused. It updates the play status to STATUS_PAUSE_PLAYING.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// While an error status is shown, shouldSkipStatus drops this pause.
		setPlayStatus(PlayStatus.STATUS_PAUSE_PLAYING);
	}
	
	/**
	 * Called when the fragment is resumed.
	 *
	 * This method is called when the fragment is resumed. It determines the appropriate play status based on
	 * whether resume is needed and if the device is offline.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// The first resume, or any resume of an offline device, refreshes device info. Later
		// resumes just restart the stream.
		if (!resumeNeeded || isOfflineDevice()) {
			setPlayStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
		} else {
			setPlayStatus(PlayStatus.STATUS_RESUME_PLAYING);
		}
	}
	
	/**
	 * Called when the fragment is started.
	 *
	 * This method is called when the fragment is started. It applies the device's configuration to the media controller.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		mediaController.applyOrientation(getResources().getConfiguration());
	}
	
	/**
	 * Called when the fragment is stopped.
	 *
	 * This method is called when the fragment is stopped. It sends a channel operation command to the acc set
	 * engine if the accSetEngine instance is not null.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (accSetEngine != null) {
			// Sends operation 3 for the current channel to the acc set engine (type 30 devices
			// only).
			accSetEngine.sendChannelOperation(3, channelIndex);
		}
	}
	
	/**
	 * Receive media data frames from the player.
	 *
	 * @param sps       First data buffer.
	 * @param pps       Second data buffer.
	 * @param frame     Frame data buffer.
	 * @param timestamp Time value passed on to the play view.
	 */
	@Override
	public void onMediaData(byte[] sps, byte[] pps, byte[] frame, int timestamp) {
		super.onMediaData(sps, pps, frame, timestamp);
		
		if (playView != null) {
			playView.setRecordTime(timestamp);
		}
	}
	
	/**
	 * Handles the back button press event.
	 * Returns the result of the superclass implementation.
	 */
	@Override
	public boolean handleBack() {
		return super.handleBack();
	}
	
	/**
	 * Handles the status change of the media player and communicates with relevant components.
	 *
	 * @param code     The status code indicating the event type.
	 * @param ok       Indicates whether the event was successful (true) or not (false).
	 * @param extra    Additional information or error message associated with the event (can be null).
	 */
	@Override
	public void onStatusChanged(int code, boolean ok, String extra) {
		
		if (!isActive()) {
			return;
		}
		
		if (mediaController != null) {
			mediaController.onStatusChanged(code, ok, extra);
		}
		
		switch (code) {
		case 1:
		case 33:
			
			if (!ok) {
				// Only this exact text, in any letter case, counts as offline. Every other failure
				// of code 1 or 33 shows a connection timeout.
				if (!TextUtils.isEmpty(extra) && extra.equalsIgnoreCase("Device is offline")) {
					setPlayStatus(PlayStatus.STATUS_OFFLINE);
				} else {
					setPlayStatus(PlayStatus.STATUS_CONNECTED_TIME_OUT);
				}
				break;
			}
			
			break;
		case 16:
			
			// Failures of codes 16 and 2 change no status here; only the controller receives them.
			if (ok) {
				setPlayStatus(PlayStatus.STATUS_DO_PLAYING);
			}
			break;
		case 2:
			
			if (ok) {
				setPlayStatus(PlayStatus.STATUS_STOP_PLAYING);
			}
			break;
		}
	}
	
	/**
	 * Forwards the selected item id to onMessage() without message data.
	 *
	 * @param selectedItem The id of the selected item.
	 */
	@Override
	public void onItemSelected(int selectedItem) {
		onMessage(selectedItem, null);
	}
	
	/**
	 * Create the content view for this fragment.
	 *
	 * @param inflater  LayoutInflater instance for inflating layout resources.
	 * @param container ViewGroup container for the fragment's view hierarchy.
	 * @return The inflated view for the fragment.
	 */
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		
		// The upgrade check starts before the layout is inflated. Its reply is asynchronous, and
		// the dialogs check the fragment state.
		checkUpgradeAvailable();
		return inflater.inflate(R.layout.media_fragment_play_live_single, container, false);
	}
	
	/**
	 * Handle receiving PCM audio data from the player.
	 *
	 * @param audioData Buffer containing PCM audio data.
	 * @param size       Length of the audio data in bytes.
	 */
	@Override
	public void onPcmData(byte[] audioData, int size) {
		super.onPcmData(audioData, size);
		// Both orientation views are fed every buffer, whichever one is visible.
		portLiveView.setAudioPlayData(audioData, size);
		landLiveView.setAudioPlayData(audioData, size);
	}
	
	/**
	 * Handle receiving command execution results from the player.
	 *
	 * @param code   Code indicating the type of the command result.
	 * @param result Result code indicating the success or failure of the command.
	 */
	@Override
	public void onCodeResult(int code, int result) {
		
		if (isActive()) {
			
			if (mediaController != null) {
				mediaController.onCodeResult(code, result);
			}
		}
	}
	
	@Override
	public void initPlayerView() {
	}
	
	/**
	 * Handle device upgrade events.
	 *
	 * 310 puts the device on the upgrade ignore list and updates its upgrade info,
	 * 311 removes the device from the upgrade device list.
	 *
	 * @param ev The event message carrying the device item.
	 */
	@Override
	protected void onEventMessage(EventMessage ev) {
		
		switch (ev.what) {
		case 310:
		{
			
			// Any open upgrade dialog is closed first, even when deviceList is empty and nothing
			// else happens.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			if (deviceList != null && deviceList.size() > 0) {
				DeviceItem lastItem = (DeviceItem) ev.obj;
				for (int i = 0; i < deviceList.size(); i++) {
					DeviceItem item = deviceList.get(i);
					if (item.physical_id.equals(lastItem.physical_id)) {
						deviceList.remove(i);
						// The device goes on the ignore list only when it is found in deviceList.
						deviceStore.addIgnoredDevice(lastItem.physical_id);
						break;
					}
				}
				if (device.isGroup()) {
					for (int i = 0; i < device.devices.size(); i++) {
						DeviceItem item = device.devices.get(i);
						if (item.physical_id.equals(lastItem.physical_id)) {
							// The upgrade fields of the event item are copied into the stored
							// device. The same capacity bit is set in every branch before the
							// refresh.
							item.last_version = lastItem.last_version;
							item.update_url = lastItem.update_url;
							item.update_state = lastItem.update_state;
							item.silence_upgrade = lastItem.silence_upgrade;
							item.device_supply_capacity |= 0x40000000L;
							if (deviceEngine != null) {
								deviceEngine.refreshDevice(item, -1, null);
							}
							break;
						}
					}
					reuseOrSelectDevice(PlayStatus.STATUS_REFRESH_DEV_INFO);
				} else if (device.isNvr()) {
					
					if (device.physical_id.equals(lastItem.physical_id)) {
						device.last_version = lastItem.last_version;
						device.update_url = lastItem.update_url;
						device.update_state = lastItem.update_state;
						device.silence_upgrade = lastItem.silence_upgrade;
						device.device_supply_capacity |= 0x40000000L;
						if (deviceEngine != null) {
							deviceEngine.refreshDevice(device, -1, null);
						}
					} else if (device.passive_device != null) {
						// An NVR child is loaded asynchronously and updated when it arrives; the
						// device selection below does not wait for it.
						for (AccessItem item : device.passive_device) {
							if (item.physical_id.equals(lastItem.physical_id)) {
								if (deviceEngine != null) {
									deviceEngine.getDeviceAsync(item.physical_id, new DeviceItemCallback()
									{
										
										@Override
										public void onDeviceLoaded(DeviceItem dev) {
											
											if (dev != null) {
												dev.last_version = lastItem.last_version;
												dev.update_url = lastItem.update_url;
												dev.update_state = lastItem.update_state;
												dev.silence_upgrade = lastItem.silence_upgrade;
												dev.device_supply_capacity |= 0x40000000L;
												deviceEngine.refreshDevice(dev, -1, null);
											}
										}
									});
								}
								break;
							}
						}
					}
					reuseOrSelectDevice(PlayStatus.STATUS_REFRESH_DEV_INFO);
				} else {
					if (deviceEngine != null) {
						deviceEngine.getDeviceAsync(device.physical_id, new DeviceItemCallback()
						{
							
							@Override
							public void onDeviceLoaded(DeviceItem dev) {
								
								if (dev != null) {
									// The played device is replaced by the freshly loaded one.
									// Device selection runs even when loading returned null.
									device = dev;
									dev.device_supply_capacity |= 0x40000000L;
									deviceEngine.refreshDevice(device, -1, null);
								}
								reuseOrSelectDevice(PlayStatus.STATUS_REFRESH_DEV_INFO);
							}
						});
					}
				}
			}
		}
		break;
		case 311:
		{
			
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			if (deviceList != null && deviceList.size() > 0) {
				DeviceItem lastItem = (DeviceItem) ev.obj;
				for (int i = 0; i < deviceList.size(); i++) {
					DeviceItem item = deviceList.get(i);
					if (item.physical_id.equals(lastItem.physical_id)) {
						deviceList.remove(i);
						break;
					}
				}
			}
			// Unlike 310, this runs even when deviceList is null or empty, and then restarts
			// playback through reusePlayer.
			reuseOrSelectDevice(PlayStatus.STATUS_START_PLAY);
		}
		break;
		}
	}
	
	/**
	 * Check whether the current fragment represents a single-screen playback.
	 *
	 * @return True if the fragment represents a single-screen playback, false otherwise.
	 */
	@Override
	protected boolean isSingleScreen() {
		return true;
	}
}
