/*
 * Plays back device-stored recordings on a timeline at the device's local time, gated by an engine
 * session that must confirm the device before the player seeks. onResume replaces the static
 * engine and starts polling it every 200 ms. The first reply containing "low_power_ipc" stops
 * polling, switches to one-second keepalives, seeks to selectedSeekTime and stops the engine
 * operation. Separately, initViews calls playAt after one second; it requests the record list,
 * fills both timelines and seeks to the earliest slice. Replies with code 21 may open SD-card
 * dialogs that end in goBack.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.common.TimeRange;
import com.cydedex.data.LocalRecordSlice;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.support.widget.timeview.Convertor;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.DeviceStorageFragment;
import com.cydedex.ui.media.callback.CameraActionView;
import com.cydedex.ui.media.calendar.PlayBackDateSelectActivity;

import java.io.Serializable;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class LowPowerPlaybackFragment extends CameraPlaybackFragment2 {

	/**
	 * Date list returned by the date picker, passed back the next time it opens; null until the
	 * first result.
	 */
	private List<TimeRange> dateList = null;

	/**
	 * Range of the latest record-list request; replies for any other range are rejected.
	 */
	private TimeRange selectedRange;
	/**
	 * Absolute time of the last timeline seek, reused when the engine first confirms the device.
	 */
	private long selectedSeekTime;
	private DeviceAccSetEngine.OperateCallback engineListener;

	public static LowPowerPlaybackFragment newInstance(DeviceItem device) {

		LowPowerPlaybackFragment fragment = new LowPowerPlaybackFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", device);

		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.media_fragment_play_local, container, false);
	}

	@Override
	protected boolean initPlayerData(boolean force) {
		DeviceItem hub;

		DeviceItem device = this.device;
		// For a group or device_type 0, checks the hub behind the current device, or the current
		// device itself when no hub or channel is found.
		if (device.isGroup() || this.device.device_type == 0) {
			hub = getCurrentDevice();
			device = getHubDevice(hub);
			int channelIndex = getHubChannel(hub);
			if (device == null || channelIndex == -1) {
				device = hub;
			}
		}

		if (device.isOwned() || device.hasPermission("pb")) {
			// An offline device returns false without setting any status; only a missing
			// permission sets one.
			if (!device.isOnline()) {
				return false;
			}
		} else {
			setPlaybackStatus(CameraActionView.PlayStatus.STATUS_PERMISSION_LIMITED);
			return false;
		}
		return true;
	}

	@Override
	protected boolean shouldSkipStatus(CameraActionView.PlayStatus status) {
		// Pause and resume statuses are ignored while an error status is showing, so the error
		// stays visible.
		if ((status == CameraActionView.PlayStatus.STATUS_PAUSE_PLAYING || status == CameraActionView.PlayStatus.STATUS_RESUME_PLAYING)
				&& (this.status == CameraActionView.PlayStatus.STATUS_NOT_SUB_CLOUD_SERVICE
				|| this.status == CameraActionView.PlayStatus.STATUS_PERMISSION_LIMITED
				|| this.status == CameraActionView.PlayStatus.STATUS_NO_RECORD_CLOUD
				|| this.status == CameraActionView.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW
				|| this.status == CameraActionView.PlayStatus.STATUS_OFFLINE)) {
			return true;
		}
		return false;
	}

	@Override
	protected void loadInitData() {
		long timeTimeMillis = getCurrentTime();
		playAt(new TimeRange(timeTimeMillis, new SimpleTimeZone(0, "GMT")), true, -1);
	}

	@Override
	protected int getPlayMode() {
		return 1;
	}

	protected long getCurrentTime() {
		// Shifts wall-clock time by the device offset, for example an offset_seconds of 3600 adds
		// 3,600,000 ms. Paired with the zero-offset GMT zone in the callers, the result reads as
		// the device's local time.
		return System.currentTimeMillis() + getCurrentDevice().offset_seconds * 1000L;
	}

	private void startDelayedPlay() {
		loadInitData();
	}

	private void playAt(TimeRange date, boolean showNoRecord, final long seekTime) {
		setPlaybackStatus(CameraActionView.PlayStatus.STATUS_START_PLAY);
		selectedRange = date;

		final DevicePlayer player = (DevicePlayer) getPlayer();
		player.preferRelayConnect();

		// Clears the old slices before the request, so the previous day's sections do not stay on
		// screen while it is pending.
		portTimeView.setSectionByOfftime(null);
		landTimeView.setSectionByOfftime(null);

		portTimeView.setTimeRange(selectedRange, selectedRange.getEndMillis(), selectedRange.getBeginMillis());
		landTimeView.setTimeRange(selectedRange, selectedRange.getEndMillis(), selectedRange.getBeginMillis());
		player.requestRecordList(selectedRange, new DevicePlayer.RecordListCallback() {
			@Override
			public void onRecordList(TimeRange timeRange, List<LocalRecordSlice> slices, long offset_seconds, String header_data) {
				long seek = seekTime;
				// A reply for any range other than the one selected now, or with null slices, is
				// reported as a failure and leaves the timelines as they are.
				if (selectedRange.equals(timeRange) && slices != null) {
					// With seek below zero, the loop keeps the smallest start time: starts of 5000
					// and 2000 give 5000 and then 2000. Negative starts clamp to 0.
					if (!slices.isEmpty() && seek < 0) {
						for (LocalRecordSlice slice : slices) {
							if (seek < 0 || slice.getStartTime() < seek) {
								seek = Math.max(slice.getStartTime(), 0);
							}
						}
					} else if (showNoRecord) { // no record
						setPlaybackStatus(CameraActionView.PlayStatus.STATUS_NO_RECORD);
					}
				} else { // error
					setPlaybackStatus(CameraActionView.PlayStatus.STATUS_GET_RECORD_FAILED);
					return;
				}

				List<List<TimeSliceItem>> section = Convertor.localToTime(slices, 0L);
				portTimeView.setSectionByOfftime(section);
				landTimeView.setSectionByOfftime(section);
				if (0 <= seek) {
					// Slice times are offsets from the timeline's begin time, so they are added to
					// it to form the absolute seek time.
					long seekPlayTime = portTimeView.getTimeAxisView().getBeginTime() + seek;
					selectedSeekTime = seekPlayTime;
					portTimeView.scrollToTime(seekPlayTime);
					landTimeView.scrollToTime(seekPlayTime);
					seekPlayer(seekPlayTime);
					stopRecord();
					needRestart = false;
				}
			}
		});

	}

	protected void seekPlayer(long time) {
		((DevicePlayer) getPlayer()).startPlaybackAt(time);
	}

	/**
	 * Static, so every instance shares one timer for polling and keepalives.
	 */
	static Timer timer4;
	TimerTask pollTask;
	int pollCount = 0;
	boolean noSdcardShown = false;
	boolean formatDialogShown = false;

	/**
	 * Runs on the timer thread and sends an op_type 5 request for this device through the static
	 * engine; it does nothing once the fragment is inactive.
	 */
	public void sendKeepAlive() {
		if (!isActive()) {
			return;
		}

		JSONObject object = new JSONObject();
		try {
			object.put("op_type", 5);
			object.put("physical_id", this.device.physical_id);
		} catch (JSONException e) {

		}

		if (engine != null) {
			engine.getCommonDevice(object.toString());
		}
	}

	static DeviceAccSetEngine engine;

	public void stopEngineSession() {
		if (!isActive()) {
			return;
		}
		engine.stopOperation();
	}

	public void startKeepAlive() {
		// The task is not stored, so only cancelling timer4 in onDestroy stops these keepalives.
		timer4.schedule(new TimerTask() {

			@Override
			public void run() {
				sendKeepAlive();
			}
		}, 1000, 1000);
	}

	public void showFormatConfirm() {
		DialogHelper.createResourceDialogWithButtons(getActivity(), R.string.txt_lowpower_sdcard_format_confrim
				, R.string.txt_lowpower_sdcard_format_cancel, R.string.txt_lowpower_sdcard_format_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Positive opens the storage screen with format type 5. Both buttons then
						// leave this screen.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Log.e("aaa", "确认格式化");
							Intent intent = new Intent(getActivity(), StandardActivity.class);
							intent.putExtra("extra_fragment", DeviceStorageFragment.class);
							intent.putExtra("device_item", device);
							intent.putExtra("EXTRA_FORMAT_TYPE", 5);
							context.startActivity(intent);
						}
						goBack();
					}
				});
	}

	protected void openDateSelect(TimeRange selectedTime) {
		DeviceItem device = this.device;
		int androidChannel = channelIndex;
		// A hub with a valid channel replaces the device. Otherwise the current device is kept
		// with channel 0.
		if (device.isGroup() || this.device.device_type == 0) {
			device = getCurrentDevice();
			DeviceItem hub = getHubDevice(device);
			androidChannel = getHubChannel(device);
			if (hub == null || androidChannel == -1) {
				androidChannel = 0;
			} else {
				device = hub;
			}
		}

		Intent intent = new Intent(context, PlayBackDateSelectActivity.class);
		intent.putExtra("device_item", device);
		intent.putExtra("extra_device_time", selectedTime);
		intent.putExtra("extra_date_list", (Serializable) dateList);
		// Prefers the range now playing, so the picker opens on it.
		TimeRange curTime = this.selectedRange != null ? this.selectedRange : selectedTime;
		intent.putExtra("extra_curr_time", curTime);
		intent.putExtra("extra_channel", androidChannel);
		startActivityForResult(intent, 1);
	}

	public void showFormatDialog() {
		// The flag allows one format dialog per instance, however many code-21 replies arrive.
		if (formatDialogShown) return;
		formatDialogShown = true;
		DialogHelper.createResourceDialogWithButtons(getActivity(), R.string.txt_lowpower_sdcard_format_title
				, R.string.txt_lowpower_sdcard_format_cancel, R.string.txt_lowpower_sdcard_format_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Positive leads to a second confirmation; any other button leaves the
						// screen.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Log.e("aaa", "执行格式化");
							showFormatConfirm();
						} else {
							goBack();
						}
					}
				});
	}

	public void showNoSdcardDialog() {
		if (noSdcardShown) return;
		noSdcardShown = true;
		DialogHelper.createResourceDialogSimple(context, R.string.txt_lowpower_sdcard_playback_no_sdcard,
				R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						goBack();
					}
				});
	}

	public void startStatusPolling() {
		if (timer4 == null) timer4 = new Timer();
		// The task is created only once per instance; later calls do nothing while pollTask is
		// set.
		if (pollTask == null) {
			pollTask = new TimerTask() {
				@Override
				public void run() {
					if (pollCount >= 75) { /* 75*200ms == 15s */
						// Only the 75th run posts the offline status; the increment to 76 stops it
						// repeating, and later runs just return.
						if (pollCount == 75) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setPlaybackStatus(CameraActionView.PlayStatus.STATUS_OFFLINE);
								}
							});
							pollCount++;
						}
						return;
					}
					sendKeepAlive();
					pollCount++;
				}
			};
			timer4.schedule(pollTask, 0, 200); /* timer & hearbeat */
		}
	}

	public void stopStatusPolling() {
		try {
			pollTask.cancel();
		} catch (Exception e) {
		}
	}

	@Override
	public void updateFrameTime(int frame_time) {
	}

	@Override
	public void onMessage(int msgId, Message msg) {
		super.onMessage(msgId, msg);
		// Message 64 opens date selection at the device's current local time, after the superclass
		// has handled it.
		if (msgId == 64) {

			long timeTimeMillis = getCurrentTime();
			openDateSelect(new TimeRange(timeTimeMillis, new SimpleTimeZone(0, "GMT")));
		}
	}

	public void startEngine(String psk) {
		// The engine is static, so any engine left from an earlier resume or instance is released
		// first.
		if (engine != null) {
			engine.release();
		}
		engine = new DeviceAccSetEngine(psk);
		engineListener = new DeviceAccSetEngine.OperateCallback() {

			@Override
			public void onResult6(int code, boolean result, String message) {
				if (!isActive()) return;

				Log.e("aaa", "===========  " + code);
				if (message.contains("low_power_ipc")) {
					// firstReport makes the start-playback sequence run only for the first
					// matching reply.
					if (firstReport) {
						Log.e("aaa", "成功开始播放");
						stopStatusPolling();
						startKeepAlive();
						seekPlayer(selectedSeekTime);
						stopEngineSession();
					}
					firstReport = false;
				}
				// Code 21 replies are parsed for sd_card, where 1 and 2 open dialogs, other values
				// do nothing and parse errors are ignored.
				if (code == 21) {
					try {
						JSONObject object = new JSONObject(message);
						int sdcard = object.getInt("sd_card");


						Log.e("aaa", "需要格式化  " + message);
						if (sdcard == 1) {
							showNoSdcardDialog();
						}
						if (sdcard == 2) {//需要格式化
							showFormatDialog();
						}
					} catch (Exception e) {
					}
				}
			}

		};
		engine.setCallback(engineListener);
		startStatusPolling();
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		// Hides the media-bar items selected by this mask in both orientations.
		portMediaView.setItemsVisibility(134299648, View.GONE);
		landMediaView.setItemsVisibility(134299648, View.GONE);
		// Starts the first playAt one second after the views are set up.
		new Handler().postDelayed(() -> startDelayedPlay(), 1000);
	}

	private boolean firstReport = true;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes from openDateSelect. Playback and recording stop before the chosen
		// date is requested.
		if (resultCode == Activity.RESULT_OK && data != null && requestCode == 1) {
			DevicePlayer player = (DevicePlayer) getPlayer();
			if (player != null) {
				player.stop();
				stopRecord();
			}
			if (data.hasExtra("extra_date_list")) {
				// Keeps the returned list so the next openDateSelect can pass it back.
				dateList = (List<TimeRange>) data.getSerializableExtra("extra_date_list");
			}
			if (data.hasExtra("extra_result_date")) {
				TimeRange date = (TimeRange) data.getSerializableExtra("extra_result_date");
				playAt(date, true, -1);
			}

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The try blocks cover a null timer4 or pollTask. Cancelling the timer also ends the
		// keepalive tasks.
		try {
			timer4.cancel();
		} catch (Exception e) {
		}
		try {
			stopStatusPolling();
		} catch (Exception e) {
		}
		// Clears the static timer so a later instance builds a new one.
		if (timer4 != null) timer4 = null;
		if (pollTask != null) pollTask = null;
		if (renderView instanceof YuvPlayView) {
			((YuvPlayView) renderView).releaseSensor();
		}
		if (engine != null) {
			engine.release();
			engine = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts a new engine on every resume, keyed by the device's physical_id.
		startEngine(device.physical_id);
	}

	@Override
	public void onDateSelected(TimeRange date) {

	}
}
