/*
 * Inflates a doorbell call panel with accept, refuse and voice message buttons, and sends their
 * clicks to the shared CallingController singleton. bindPlayer must run before any click or
 * onViewReset, because it sets the host fragment and the controller that those paths dereference.
 * The voice message button is shown only when the host's current device is owned by the user.
 * setBarMode shows or hides the whole panel based on a numeric bar mode.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraActionView;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.playback.PlaybackFragment;

public class CameraCallingView extends LinearLayout implements View.OnClickListener, CameraActionView {

	private TextView voiceMsgView;
	private TextView acceptView;
	private TextView refuseView;
	/**
	 * Host fragment set in bindPlayer; the voice message click uses it to reach the activity and
	 * its support fragment manager.
	 */
	private PlaybackFragment host;
	/**
	 * Null until bindPlayer assigns the singleton, so every click branch and onViewReset depend on
	 * bindPlayer having run.
	 */
	private CallingController callingController;

	public CameraCallingView(Context context) {
		this(context, null);
	}

	public CameraCallingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CameraCallingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Inflating with this as the root attaches the layout's children to this LinearLayout,
		// which is why the findViewById calls below can find them.
		inflate(context, R.layout.media_view_doorbell_calling, this);
		voiceMsgView = ((TextView) findViewById(R.id.calling_tv_voice_msg));
		refuseView = (TextView) findViewById(R.id.calling_tv_refuse);
		acceptView = (TextView) findViewById(R.id.calling_tv_accept);
		voiceMsgView.setOnClickListener(this);
		acceptView.setOnClickListener(this);
		refuseView.setOnClickListener(this);
	}

	/** {@inheritDoc} */
	@Override
	public void onViewReset() {
		// Stops the shared controller when the view is reset; this requires bindPlayer to have run
		// first.
		callingController.stop();
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.calling_tv_accept:
			callingController.acceptCall();
			break;

		case R.id.calling_tv_refuse:
			callingController.refuseCall();
			break;

		case R.id.calling_tv_voice_msg:
			// Requires the host fragment to be attached, since getActivity() supplies both the
			// context and the fragment manager for the sheet.
			callingController.showVoiceMessageSheet(host.getActivity(), host.getActivity().getSupportFragmentManager());
			break;

		default:
			break;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void bindPlayer(PlaybackFragment ui, DevicePlayer devicePlayer, ActionListener listener) {
		host = ui;
		callingController = CallingController.getInstance();
		// GONE rather than INVISIBLE, so the button takes no space in the row for devices the user
		// does not own.
		voiceMsgView.setVisibility(host.getCurrentDevice().isOwned() ? View.VISIBLE : View.GONE);
	}

	/** {@inheritDoc} */
	@Override
	public void setPlayer(DevicePlayer player) {

	}

	@Override
	public void onCodeResult(int code, int timestamp) {
	}

	@Override
	public void onDeviceChanged(DeviceItem deviceItem) {
	}

	/** {@inheritDoc} */
	@Override
	public void onMessage(int what, Message msg) {
	}

	/** {@inheritDoc} */
	@Override
	public void onErrorMessage(int errorCode, String text) {
	}

	@Override
	public void onStatusChanged(int mode, boolean bLand, String act) {

	}

	/** {@inheritDoc} */
	@Override
	public void applyOrientation(Configuration newConfig) {
	}

	/** {@inheritDoc} */
	@Override
	public void setActionListener(PlayStatus status) {
	}

	public void setItemsEnable(int position, boolean enable) {
	}

	public void setItemsVisibility(int position, int visibility) {
	}

	public void setItemsImageRes(int position, int resId) {
	}

	public void setItemsSelected(int position, boolean selected) {
	}

	/** {@inheritDoc} */
	@Override
	public void onSignalChanged(int signal) {
	}

	/** {@inheritDoc} */
	@Override
	public void setBarMode(int mode) {
		// Even modes 0, 2 and 4 hide the panel and odd modes 1, 3 and 5 show it; for example, mode
		// 3 gives VISIBLE. Any other value leaves the current visibility unchanged.
		switch (mode) {
		case 0:
			this.setVisibility(View.GONE);
			break;
		case 1:
			this.setVisibility(View.VISIBLE);
			break;
		case 2:
			this.setVisibility(View.GONE);
			break;
		case 3:
			this.setVisibility(View.VISIBLE);
			break;
		case 4:
			this.setVisibility(View.GONE);
			break;
		case 5:
			this.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

}
