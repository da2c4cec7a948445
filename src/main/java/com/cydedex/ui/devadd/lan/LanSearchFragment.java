/*
 * Shows a spinning icon while the hosting AddDeviceActivity searches the LAN, and moves on when an
 * event message arrives. Event 336 leads to the search-timeout screen, and event 337 leads to the
 * naming screen with the activity's pending devices. The search starts in loadData, and
 * isKeepScreenOn reports true for this screen.
 */
package com.cydedex.ui.devadd.lan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.library.event.EventMessage;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

public class LanSearchFragment extends AddDeviceBaseFragment {

	public static LanSearchFragment newInstance(StatusInfo info) {
		LanSearchFragment fragment = new LanSearchFragment();
		Bundle args = new Bundle();
		args.putSerializable("status_info", info);
		fragment.setArguments(args);
		return fragment;
	}

	private ImageView powerUpIcon;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup mediaControlLayout) {
		return inflater.inflate(R.layout.devadd_lan_search_devices, null);
	}

	@Override
	protected void loadData(Bundle savedInstanceState) {
		((AddDeviceActivity)getActivity()).startSearch();
		powerUpIcon = (ImageView)findView(R.id.iv_power_up_anim);
	}

	@Override
	protected void initViews() {
		setTitleRes(R.string.txt_home_add_device);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The icon turns 0 to 360 degrees about its centre every 2000 ms at constant speed,
		// repeating without end; a new animation is built on each resume.
		RotateAnimation animation =new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF,0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(2000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setFillAfter(true);
		animation.setStartOffset(10);
		powerUpIcon.setAnimation(animation);
	}

	@Override
	protected boolean isKeepScreenOn() { return true; }

	@Override
	protected void onMessageEvent(EventMessage event) {
		switch (event.what) {
		case 336:
			navigateTo(LanSearchTimeoutFragment.newInstance(statusInfo),true);
			break;
		case 337:
			// Pending devices are read from the activity at the moment event 337 arrives and
			// become the naming screen's list.
			navigateTo(LanNameDevicesFragment.newInstance(statusInfo,((AddDeviceActivity)getActivity()).getPendingDevices()),true);
			break;
		default:
			break;
		}
	}
}
