/*
 * Shows a status overlay over a camera video and turns each PlayStatus into a display mode, an
 * icon and a message. setActionListener picks the mode, and applyState sets which of the progress
 * bar, icon, switch row and subscribe link are visible. Every status that reaches applyState reads
 * playback.device, so bindPlayer must run before such a status arrives. Taps on the icon, the
 * switch and the subscribe text go to the listener as numeric action codes, and icon taps carry
 * the last status stored as the view tag. Orientation changes shrink the text only while the view
 * is in multi-screen mode.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.animation.Rotation3DAnimation;
import com.cydedex.ui.media.LocalPlaybackFragment;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraActionView;
import com.cydedex.ui.media.callback.CameraActionView.PlayStatus;
import com.cydedex.ui.media.playback.PlaybackFragment;

public class CameraStatusView extends LinearLayout implements View.OnClickListener, CameraActionView {

	private Context context;
	private LinearLayout statusContainer;
	private ImageView statusIcon;
	private TextView infoText;
	private TextView subscribeText;
	private LinearLayout switchContainer;
	private LoadingSwitch itemSwitch;
	private TextView switchInfoText;
	private ProgressBar progressBar;
	private ActionListener listener;
	/**
	 * Set by applyOrientation: true for any orientation other than portrait.
	 */
	private boolean landscape = false;
	/**
	 * Set through setIsInMultiScreen; while false, applyOrientation never changes text sizes.
	 */
	private boolean inMultiScreen = false;
	private PlaybackFragment playback;
	/**
	 * Last mode passed to applyState; it lets a repeated LOADING request return early so the
	 * spinning icon is not restarted.
	 */
	private DisplayState displayState;
	/**
	 * Size in pixels of the layout's text, used by setSmallTextSize to restore the portrait size.
	 */
	private float defaultTextSize;

	public CameraStatusView(Context context) {
		this(context, null);
	}

	public CameraStatusView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CameraStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		inflate(context, R.layout.media_view_camera_status, this);
		statusContainer = (LinearLayout)findViewById(R.id.ll_status_container);
		statusIcon = (ImageView) findViewById(R.id.status_iv);
		infoText = (TextView) findViewById(R.id.status_tv_info);
		subscribeText = (TextView) findViewById(R.id.txt_subscribe);
		switchContainer = (LinearLayout)findViewById(R.id.item_switch_container);
		itemSwitch = (LoadingSwitch)findViewById(R.id.item_switch);
		switchInfoText = (TextView) findViewById(R.id.item_switch_info);
		progressBar = (ProgressBar)findViewById(R.id.status_progressbar);
		// Read before any resize happens, and getTextSize returns pixels, which is why the restore
		// uses COMPLEX_UNIT_PX.
		defaultTextSize = infoText.getTextSize();
		statusIcon.setOnClickListener(this);
		itemSwitch.setOnClickListener(this);
		subscribeText.setOnClickListener(this);
	}

	@Override
	public void setPlayer(DevicePlayer player) {

	}

	@Override
	public void onMessage(int msgId, Message message) {

	}

	@Override
	public void setActionListener(PlayStatus state) {
		// The tag is set before the network check, so an icon tap still reports the latest status
		// even when the network message is shown.
		setTag(state);
		// Runs ahead of the switch, so any status, STATUS_DO_PLAYING included, shows the retry
		// icon and network message while offline.
		if (!SystemUtils.isNetworkAvailable(getContext())) {
			Logger.logInfo("--updateStatus--network not ok");
			applyState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.tip_network_unavailable);
			return;
		}
		switch(state) {
			case STATUS_INITIAL:
			case STATUS_INIT_DATE:
			case STATUS_CHANGE_DATE:
			case STATUS_REFRESH_DEV_INFO:
			case STATUS_START_PLAY:
			case STATUS_DO_WAKE_UP:
				// These loading-type statuses make the view visible and show the spinning secure
				// icon with the loading text.
				if (getVisibility() != View.VISIBLE) {
					setVisibility(View.VISIBLE);
				}
				applyState(DisplayState.LOADING, R.drawable.icon_secure, R.string.txt_video_loading);
				break;
			case STATUS_PAUSE_PLAYING:
				// A pause shows the paused icon only when the play type is not zero; otherwise the
				// current display is left as it is.
				if (!playback.isPlayTypeZero()) {
					applyState(DisplayState.NORMAL, R.drawable.icon_play_paused, -1);
				}
				break;
			case STATUS_RESUME_PLAYING:
				// Resuming play type zero on a device that is off shows the switch row instead of
				// a loading spinner.
				if (playback.isPlayTypeZero() && !playback.isDeviceOn()) {
					applyState(DisplayState.SWITCH, R.drawable.play_status_turnoff, -1);
				} else {
					setVisibility(View.VISIBLE);
					applyState(DisplayState.LOADING, R.drawable.icon_secure, R.string.txt_wait_loading);
				}
				break;
			case STATUS_DO_PLAYING:
				// Hides the whole overlay while video is playing; applyState is not called, so
				// displayState keeps its previous value.
				setVisibility(View.GONE);
				break;

			case STATUS_CHANGE_STREAM:
				// Resetting to NORMAL first defeats applyState's repeated-LOADING guard. For
				// example, if the view is already LOADING, the text still changes to the wait
				// message and the animation restarts.
				displayState = DisplayState.NORMAL;
				applyState(DisplayState.LOADING, R.drawable.icon_secure, R.string.txt_wait_loading);
				break;
			case STATUS_CAMERA_OFF:
				if (playback.isPlayTypeZero()) {
					applyState(DisplayState.SWITCH, R.drawable.play_status_turnoff, -1);
				}
				break;
			case STATUS_CAMERA_OPENING:
				if (playback.getPlayType() == 0) {
					// The LoadingSwitch state values 2 and 3 are set before the SWITCH layout is
					// applied; opening only changes the display for play type zero, while a
					// failure always does.
					itemSwitch.setState(2);
					applyState(DisplayState.SWITCH, R.drawable.play_status_turnoff, -1);
				}
				break;
			case STATUS_CAMERA_OPEN_FAILED:
				itemSwitch.setState(3);
				applyState(DisplayState.SWITCH, R.drawable.play_status_turnoff, -1);
				break;
			case STATUS_OFFLINE:
				applyState(DisplayState.NORMAL, R.drawable.play_status_offline, R.string.txt_play_status_offline);
				break;
			case STATUS_PERMISSION_LIMITED:
				applyState(DisplayState.NORMAL, R.drawable.play_status_failed, R.string.txt_play_status_limited);
				break;
			case STATUS_CONNECTION_BROKEN:
				applyState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.txt_play_status_connect_broken);
				break;
			case STATUS_CONNECTED_TIME_OUT:
				applyState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.tip_play_connection_timeout);
				break;
			case STATUS_PLAY_FAILED:
				applyState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.txt_video_play_failed);
				break;
			case STATUS_WAKE_UP_FAILED:
				applyState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.txt_play_status_wake_up_failed);
				break;
			case STATUS_SLEEP:
				applyState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.txt_play_status_sleep);
				break;
			case STATUS_NO_RECORD:
				applyState(DisplayState.NORMAL, R.drawable.play_status_failed, R.string.tip_sdplay_no_record);
				break;
			case STATUS_GET_RECORD_FAILED:
				applyState(DisplayState.NORMAL, R.drawable.play_status_failed, R.string.txt_get_record_list_failed);
				break;
			case STATUS_NOT_SUB_CLOUD_SERVICE:
				applyState(DisplayState.SUBSCRIBE, R.drawable.play_status_failed, R.string.txt_play_status_not_subscribe_cloud_service);
				break;
			case STATUS_SUB_CLOUD_SERVICE_EXPIRED:
				applyState(DisplayState.EXPIRED_SUBSCRIBE, R.drawable.play_status_failed, R.string.txt_play_status_subscribe_cloud_service_expired);
				break;
			case STATUS_NO_RECORD_CLOUD:
				applyState(DisplayState.NORMAL, R.drawable.play_status_failed, R.string.cloud_record_not_exist_in_the_day);
				break;
			case STATUS_NO_RECORD_CLOUD_NOW:
				DeviceItem device = playback.device;
				// When if_cvr equals 2, UPGRADE mode hides the icon and shows the upgrade link,
				// and the message depends on whether the device is low-power; any other value
				// gives the plain no-record message.
				if (device.if_cvr == 2) {
					if (device.isLowpowerDevice()) {
						applyState(DisplayState.UPGRADE, R.drawable.play_status_failed, R.string.tip_lowpower_no_record);
					} else {
						applyState(DisplayState.UPGRADE, R.drawable.play_status_failed, R.string.cloud_record_not_exist_upgrade);
					}
				} else {
					applyState(DisplayState.NORMAL, R.drawable.play_status_failed, R.string.cloud_record_not_exist);
				}
				break;
			case STATUS_NETWORK_UNAVAILABLE:
				applyState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.tip_network_unavailable);
			    break;
			case STATUS_PLAY_FINISHED:
			    applyState(DisplayState.NORMAL, R.drawable.icon_play_paused, -1);
			    break;
		}
	}

	/**
	 * An icon or text id of 0 or below (callers pass -1) leaves the current icon unchanged and
	 * hides the info text.
	 */
	private void applyState (DisplayState state, int iconDrawable, int infoTextRes) {
		// The early return only happens when both the previous and the requested mode are LOADING,
		// so every other repeat is reapplied.
		if (displayState == state && displayState == DisplayState.LOADING) {
			return;
		}
		displayState = state;
		// Shown on every call, so callers such as the error statuses need not set visibility
		// themselves.
		setVisibility(View.VISIBLE);
		switch (state) {
		case NORMAL:
			progressBar.setVisibility(View.GONE);
			statusIcon.setVisibility(View.VISIBLE);
			switchContainer.setVisibility(View.GONE);
			subscribeText.setVisibility(View.GONE);
			if (iconDrawable > 0)
				statusIcon.setImageResource(iconDrawable);
			if (infoTextRes > 0) {
				infoText.setVisibility(View.VISIBLE);
				infoText.setText(infoTextRes);
			}
			else {
				infoText.setVisibility(View.GONE);
			}
			break;
		case LOADING:
			progressBar.setVisibility(View.VISIBLE);
			statusIcon.setVisibility(View.VISIBLE);
			switchContainer.setVisibility(View.GONE);
			subscribeText.setVisibility(View.GONE);
			if (iconDrawable > 0)
				statusIcon.setImageResource(iconDrawable);
			if (infoTextRes > 0) {
				infoText.setVisibility(View.VISIBLE);
				infoText.setText(infoTextRes);
			}
			else {
				infoText.setVisibility(View.GONE);
			}
			break;
		case UPGRADE:
		case SUBSCRIBE:
		case EXPIRED_SUBSCRIBE:
			progressBar.setVisibility(View.GONE);
			statusIcon.setVisibility(View.GONE);
			switchContainer.setVisibility(View.GONE);
			// Low-power devices never have the link made visible here; every other mode sets it
			// GONE.
			if (!playback.device.isLowpowerDevice()) {
				subscribeText.setVisibility(View.VISIBLE);
			}
			if (iconDrawable > 0)
				statusIcon.setImageResource(iconDrawable);
			if (infoTextRes > 0) {
				infoText.setVisibility(View.VISIBLE);
				infoText.setText(infoTextRes);
			}

			else {
				infoText.setVisibility(View.GONE);
			}
			// Picks the link text from the mode: subscribe for both subscription modes, upgrade
			// for UPGRADE.
			if (state == DisplayState.EXPIRED_SUBSCRIBE || state == DisplayState.SUBSCRIBE) {
				subscribeText.setText(R.string.go_to_subscribe);
			}
			if (state == DisplayState.UPGRADE) {
				subscribeText.setText(R.string.go_to_upgrade);
			}
			break;
		case SWITCH:
			progressBar.setVisibility(View.GONE);
			statusIcon.setVisibility(View.VISIBLE);
			switchContainer.setVisibility(View.VISIBLE);
			// Only owned devices get the toggle, but the container and icon show for all devices.
			itemSwitch.setVisibility(playback.device.isOwned() ? View.VISIBLE : View.GONE);
			subscribeText.setVisibility(View.GONE);
			if (iconDrawable > 0)
				statusIcon.setImageResource(iconDrawable);
			if (infoTextRes > 0) {
				infoText.setVisibility(View.VISIBLE);
				infoText.setText(infoTextRes);
			}
			else {
				infoText.setVisibility(View.GONE);
			}
			break;
		}

		// A repeat count of -1 makes the rotation run until cleared; leaving LOADING clears it
		// only if an animation is attached.
		if (state == DisplayState.LOADING) {
			Rotation3DAnimation rotationAnimation = new Rotation3DAnimation();
			rotationAnimation.setRepeatCount(-1);
			statusIcon.startAnimation(rotationAnimation);
		} else if (statusIcon.getAnimation() != null){
			statusIcon.clearAnimation();
		}

		// device type 37 has no switch container in custom builds
		if(playback.device.device_type == 37 && AppConfig.isCustomBuild()){
			switchContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void bindPlayer(PlaybackFragment playback, DevicePlayer player, ActionListener listener) {
		// The player argument is not stored; only the fragment and listener are used by later
		// calls.
		this.playback = playback;
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.item_switch) {
			// toggle the camera switch
			listener.onItemSelected(32);
		} else if (v.getId() == R.id.status_iv) {
			// Taps on an offline device's icon are ignored unless the play type is two or four.
			if (!playback.isPlayTypeTwo() && !playback.isPlayTypeFour() && playback.isOfflineDevice())
				return;
			// For local playback, taps outside the allowed time range do nothing.
			if (playback instanceof LocalPlaybackFragment && !((LocalPlaybackFragment)playback).isTimeInRange())
				return;
			// hand the current status to the listener
			Message message = new Message();
			// Holds the PlayStatus last passed to setActionListener, or null if none has arrived
			// yet.
			message.obj = getTag();
			listener.onMessage(524288, message);
		} else if (v.getId() == R.id.txt_subscribe) {
			// open the subscription page
			listener.onItemSelected(262144);
		}
	}

	@Override
	public void onErrorMessage(int msgId, String message) {

	}

	@Override
	public void onCodeResult(int code, int data) {

	}


	@Override
	public void setBarMode(int mode) {

	}

	@Override
	public void onViewReset() {

	}

	public void setIsInMultiScreen(boolean inMultiScreen) {
		this.inMultiScreen = inMultiScreen;
	}

	@Override
	public void onDeviceChanged(DeviceItem device) {

	}

	@Override
	public void onSignalChanged(int gear) {

	}

	public void setItemsSelected(int item, boolean selected) {

	}

	public void setItemsEnable(int item, boolean enabled) {

	}

	public void setItemsVisibility(int item, int visibility) {

	}

	public void setItemsImageRes(int item, int resId) {

	}

	@Override
	public void applyOrientation(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			landscape = false;
		} else {
			landscape = true;
		}
		if (inMultiScreen) {
			setSmallTextSize(landscape);
		}
	}

	@Override
	public void onStatusChanged(int step, boolean success, String result) {
		// Success at step 5 hides the overlay; other steps and failures leave it unchanged.
		if (step == 5 && success == true) {
			setVisibility(GONE);
		}
	}

	public void setSmallTextSize(boolean landscape) {
		// setTextSize(10) uses scaled-pixel units, while the portrait branch restores the captured
		// pixel size exactly.
		if (landscape) {
			infoText.setTextSize(10);
			subscribeText.setTextSize(10);
		} else {
			infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
			subscribeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
		}
	}

	/**
	 * Modes applyState lays out: NORMAL is icon plus text, LOADING adds the progress bar and
	 * rotation, SWITCH adds the switch row, and the last three hide the icon and show the link
	 * text.
	 */
	private enum DisplayState {
		NORMAL,
		LOADING,
		SWITCH,
		SUBSCRIBE,
		EXPIRED_SUBSCRIBE,
		UPGRADE
	}
}
