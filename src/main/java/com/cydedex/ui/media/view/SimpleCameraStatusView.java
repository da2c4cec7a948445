/*
 * An overlay for a camera player that turns each PlayStatus it receives into one of five display
 * states. Each state picks which of the progress bar, status image, on/off switch and subscribe
 * text are shown, plus an icon and a message. bindPlayer must run before setActionListener or any
 * click, because several branches and onClick read playState and controller. Clicks on the status
 * image, switch or subscribe text are forwarded to the ActionListener as fixed numeric codes, and
 * image clicks also carry the current status, which is kept as the view's tag. applyOrientation
 * and setIsInMultiScreen together decide when the text is shrunk and the placeholder ratios are
 * reset.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraActionView;
import com.cydedex.ui.media.playback.PlaybackFragment;

public class SimpleCameraStatusView extends LinearLayout implements View.OnClickListener, CameraActionView {

	private final Context context;
	private LinearLayout statusContainer;
	private ImageView statusImage;
	private TextView statusInfo;
	private TextView subscribeText;
	private TextView switchInfo;
	private View switchContainer;
	private LoadingSwitch switchButton;
	private YuvImgView placeholder1;
	private YuvImgView placeholder2;
	private ProgressBar progressBar;

	private ActionListener controller;
	/**
	 * Gives device ownership, play type and on/offline state for choosing a display state; it is
	 * null until bindPlayer runs.
	 */
	private PlaybackFragment playState;
	/**
	 * Status text size in pixels as inflated, captured in the constructor.
	 */
	private float defaultTextSize;
	/**
	 * Recomputed on every orientation change and passed to setSmallTextSize only while
	 * isInMultiScreen is true.
	 */
	private boolean portrait = false;
	private boolean isInMultiScreen = false;

	/**
	 * NORMAL shows an icon and message, LOADING adds the progress bar, and SWITCH adds the switch
	 * container. SUBSCRIBE and EXPIRED_SUBSCRIBE hide the icon and show the subscribe text.
	 */
	private static enum DisplayState {
		NORMAL, LOADING, SWITCH, SUBSCRIBE, EXPIRED_SUBSCRIBE
	}

	/**
	 * 切换到某个显示状态
	 * 
	 * @param state 待切换的状态
	 * @param imageid 显示图标的id
	 * @param infoid 显示提示文字的id
	 */
	private void applyState(DisplayState state, int imageid, int infoid) {
		// Every state makes the whole view visible; in setActionListener only STATUS_DO_PLAYING
		// hides it.
		this.setVisibility(View.VISIBLE);

		switch (state) {
			case NORMAL:
				progressBar.setVisibility(View.GONE);
				statusImage.setVisibility(View.VISIBLE);
				switchContainer.setVisibility(View.GONE);
				subscribeText.setVisibility(View.GONE);
				// An id of zero or less keeps the current icon; callers pass -1 as infoid to hide
				// the message line.
				if (imageid > 0) statusImage.setImageResource(imageid);
				if (infoid > 0) {
					statusInfo.setVisibility(View.VISIBLE);
					statusInfo.setText(infoid);
				} else {
					statusInfo.setVisibility(View.GONE);
				}
				break;
			case LOADING:
				progressBar.setVisibility(View.VISIBLE);
				statusImage.setVisibility(View.VISIBLE);
				switchContainer.setVisibility(View.GONE);
				subscribeText.setVisibility(View.GONE);
				if (imageid > 0) statusImage.setImageResource(imageid);
				if (infoid > 0) {
					statusInfo.setVisibility(View.VISIBLE);
					statusInfo.setText(infoid);
				} else
					statusInfo.setVisibility(View.GONE);
				break;
			case SWITCH:
				progressBar.setVisibility(View.GONE);
				statusImage.setVisibility(View.VISIBLE);
				switchContainer.setVisibility(View.VISIBLE);
				// The container is shown whatever the ownership, but the switch inside it appears
				// only for an owned device.
				switchButton.setVisibility(playState.device.isOwned() ? View.VISIBLE : View.GONE);
				subscribeText.setVisibility(View.GONE);
				if (imageid > 0) statusImage.setImageResource(imageid);
				if (infoid > 0) {
					statusInfo.setVisibility(View.VISIBLE);
					statusInfo.setText(infoid);
				} else {
					statusInfo.setVisibility(View.GONE);
				}
				break;
			case EXPIRED_SUBSCRIBE:
			case SUBSCRIBE:
				progressBar.setVisibility(View.GONE);
				statusImage.setVisibility(View.GONE);
				switchContainer.setVisibility(View.GONE);
				subscribeText.setVisibility(View.VISIBLE);
				// The icon is updated even though it is hidden, so it is already in place when a
				// later state shows it.
				if (imageid > 0) statusImage.setImageResource(imageid);
				if (infoid > 0) {
					statusInfo.setVisibility(View.VISIBLE);
					statusInfo.setText(infoid);
				} else
					statusInfo.setVisibility(View.GONE);
				// Only the expired case rewrites the subscribe text; SUBSCRIBE keeps whatever text
				// the view already holds, from the layout or an earlier expired call.
				if (state == DisplayState.EXPIRED_SUBSCRIBE) {
					subscribeText.setText(R.string.go_to_subscribe);
				}
				break;
		}
	}

	@Override
	public void setActionListener(PlayStatus state) {
		// The status is kept as the tag so that a later tap on the status image can send it in
		// message.obj.
		setTag(state);

		// A status with no case here changes only the tag, and the display stays as it was.
		switch (state) {
			case STATUS_INITIAL:
			case STATUS_INIT_DATE:
			case STATUS_CHANGE_DATE:
			case STATUS_REFRESH_DEV_INFO:
			case STATUS_DO_WAKE_UP:
			case STATUS_START_PLAY: // 开始buffer
				applyState(DisplayState.LOADING, R.drawable.icon_secure, R.string.txt_video_loading);
				break;
			case STATUS_DO_PLAYING:
				setVisibility(View.GONE);
				break;
			case STATUS_PAUSE_PLAYING:
				// When isPlayTypeZero is true, a pause leaves the display unchanged.
				if (!playState.isPlayTypeZero()) {
					applyState(DisplayState.NORMAL, R.drawable.icon_play_paused, -1);
				}
				break;
			case STATUS_CHANGE_STREAM:
				applyState(DisplayState.LOADING, R.drawable.icon_secure, R.string.txt_wait_loading);
				break;
			case STATUS_RESUME_PLAYING: // 画面缓冲完毕
			    // With play type zero and the device off, the result is SWITCH with the turn-off
			    // icon and no text; every other combination shows loading with the wait text.
			    if (playState.isPlayTypeZero() && !playState.isDeviceOn()) {
					applyState(DisplayState.SWITCH, R.drawable.play_status_turnoff, -1);
				} else {
					applyState(DisplayState.LOADING, R.drawable.icon_secure, R.string.txt_wait_loading);
				}
				break;
			case STATUS_OFFLINE:// 设备离线
				applyState(DisplayState.NORMAL, R.drawable.play_status_offline,
						R.string.txt_play_status_offline);
				break;
			case STATUS_PERMISSION_LIMITED:// 无法分享
				applyState(DisplayState.NORMAL, R.drawable.play_status_failed,
						R.string.txt_play_status_limited);
				break;
			case STATUS_CONNECTION_BROKEN:// 连接断开
				applyState(DisplayState.NORMAL, R.drawable.play_status_retry,
						R.string.txt_play_status_connect_broken);
				break;
			case STATUS_WAKE_UP_FAILED:// 唤醒失败
				applyState(DisplayState.NORMAL, R.drawable.play_status_retry,
						R.string.txt_play_status_wake_up_failed);
				break;
			case STATUS_SLEEP:// 设备休眠
				applyState(DisplayState.NORMAL, R.drawable.play_status_retry,
						R.string.txt_play_status_sleep);
				break;
			case STATUS_PLAY_FAILED:
				applyState(DisplayState.NORMAL, R.drawable.play_status_retry,
						R.string.txt_video_play_failed);
				break;
			case STATUS_CONNECTED_TIME_OUT:
				applyState(DisplayState.NORMAL, R.drawable.play_status_retry,
						R.string.tip_play_connection_timeout);
				break;
			case STATUS_NO_RECORD:// 无录像
				applyState(DisplayState.NORMAL, R.drawable.play_status_failed,
						R.string.tip_sdplay_no_record);
				break;
			case STATUS_GET_RECORD_FAILED:// 获取录像失败
				applyState(DisplayState.NORMAL, R.drawable.play_status_failed,
						R.string.txt_get_record_list_failed);
				break;
			case STATUS_CAMERA_OFF:// 传感状态 关闭
				// The off switch is shown only for play type zero; for other types the display is
				// left as it was.
				if (playState.isPlayTypeZero()) {
					applyState(DisplayState.SWITCH, R.drawable.play_status_turnoff, -1);
				}
				break;
			case STATUS_CAMERA_OPENING:// 传感状态 打开中
				// This case tests getPlayType() directly and sets the switch to state 2 before
				// showing the SWITCH layout.
				if (playState.getPlayType() == 0) {
					switchButton.setState(2);
					applyState(DisplayState.SWITCH, R.drawable.play_status_turnoff, -1);
				}
				break;
			case STATUS_CAMERA_OPEN_FAILED:// 传感状态 开启失败
				// There is no play-type check here, so an open failure sets switch state 3 and
				// shows SWITCH for every play type.
				switchButton.setState(3);
				applyState(DisplayState.SWITCH, R.drawable.play_status_turnoff, -1);
				break;
			case STATUS_NOT_SUB_CLOUD_SERVICE:
				applyState(DisplayState.SUBSCRIBE, R.drawable.play_status_failed,
						R.string.txt_play_status_not_subscribe_cloud_service);
				break;
			case STATUS_SUB_CLOUD_SERVICE_EXPIRED:
				applyState(DisplayState.EXPIRED_SUBSCRIBE, R.drawable.play_status_failed,
						R.string.txt_play_status_subscribe_cloud_service_expired);
				break;
			case STATUS_NO_RECORD_CLOUD_NOW:// 当前无云录像
				applyState(DisplayState.NORMAL, R.drawable.play_status_failed,
						R.string.cloud_record_not_exist);
				break;
			case STATUS_NO_RECORD_CLOUD:// 当天无云录像
				applyState(DisplayState.NORMAL, R.drawable.play_status_failed,
						R.string.cloud_record_not_exist_in_the_day);
				break;
			case STATUS_NETWORK_UNAVAILABLE:
				applyState(DisplayState.NORMAL, R.drawable.play_status_retry,
						R.string.tip_network_unavailable);
				break;
		}
	}

	@Override
	public void bindPlayer(PlaybackFragment state, DevicePlayer player, ActionListener listener) {
		// Only the fragment and listener are kept; they are needed by setActionListener and
		// onClick, and the player argument is not stored.
		playState = state;
		controller = listener;
	}

	@Override
	public void onViewReset() {

	}

	@Override
	public void applyOrientation(Configuration newConfig) {
		// Only ORIENTATION_PORTRAIT counts as portrait; every other value, including undefined,
		// sets false.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			portrait = true;
		} else {
			portrait = false;
		}
		// Outside multi-screen mode the flag is recorded but the text and ratios are not touched.
		if (isInMultiScreen) {
			setSmallTextSize(portrait);
		}
	}

	public void setItemsVisibility(int items, int visibility) {

	}

	public void setItemsEnable(int items, boolean isEnable) {

	}

	public void setItemsImageRes(int items, int resId) {

	}

	public void setItemsSelected(int items, boolean selected) {

	}

	@Override
	public void onMessage(int messageType, Message message) {

	}

	@Override
	public void onErrorMessage(int errorCode, String errorMsg) {

	}

	@Override
	public void onStatusChanged(int selectedItem, boolean isEnabled, String tag) {

	}

	@Override
	public void onSignalChanged(int signal) {

	}

	@Override
	public void setBarMode(int barmode) {

	}

	/**
	 * Only stores the flag; it takes effect at the next applyOrientation call.
	 */
	public void setIsInMultiScreen(boolean isInmulti) {
		isInMultiScreen = isInmulti;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.item_switch) {
			controller.onItemSelected(32);
		} else if (v.getId() == R.id.status_iv) {
			// Taps on the image do nothing while the device is offline.
			if (playState.isOfflineDevice()) {
				return;
			}
			Message message = new Message();
			// The tag is the last PlayStatus given to setActionListener, or null if none has
			// arrived yet.
			message.obj = getTag();
			controller.onMessage(524288, message);
		} else if (v.getId() == R.id.txt_subscribe) {
			controller.onItemSelected(262144);
		}
	}

	public SimpleCameraStatusView(Context context) {
		this(context, null);
	}

	public SimpleCameraStatusView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SimpleCameraStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;

		// The layout is inflated with this view as its root, so the findViewById calls below find
		// its children.
		inflate(context, R.layout.media_view_camera_status_multi, this);
		statusContainer = (LinearLayout) findViewById(R.id.ll_status_container);
		statusImage = (ImageView) findViewById(R.id.status_iv);
		statusInfo = (TextView) findViewById(R.id.status_tv_info);
		subscribeText = (TextView) findViewById(R.id.txt_subscribe);
		switchContainer = findViewById(R.id.item_switch_container);
		switchButton = (LoadingSwitch) findViewById(R.id.item_switch);
		placeholder1 = (YuvImgView) findViewById(R.id.yuv_placeholder_1);
		placeholder2 = (YuvImgView) findViewById(R.id.yuv_placeholder_2);
		switchInfo = (TextView) findViewById(R.id.item_switch_info);
		progressBar = (ProgressBar) findViewById(R.id.status_progressbar);
		defaultTextSize = statusInfo.getTextSize();

		statusImage.setOnClickListener(this);
		switchButton.setOnClickListener(this);
		subscribeText.setOnClickListener(this);
	}

	/**
	 * Both branches set 10 sp text. Portrait fixes both placeholders at 16:9. Landscape uses the
	 * screen's width over its height; e.g. 2400×1080 gives about 2.22.
	 */
	public void setSmallTextSize(boolean portrait) {
		if (portrait) {
			statusInfo.setTextSize(10);
			subscribeText.setTextSize(10);
			placeholder1.setViewRatio(16.0f / 9);
			placeholder2.setViewRatio(16.0f / 9);
		} else {
			statusInfo.setTextSize(10);
			subscribeText.setTextSize(10);
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// The 1.0f factor forces float division; integer division would cut 2400/1080 down to
			// 2.
			float ratio = 1.0f * dm.widthPixels / dm.heightPixels;
			placeholder1.setViewRatio(ratio);
			placeholder2.setViewRatio(ratio);
		}
	}

	@Override
	public void onDeviceChanged(DeviceItem device) {

	}

	@Override
	public void setPlayer(DevicePlayer player) {

	}

	@Override
	public void onCodeResult(int result, int mark) {

	}
}
