/*
 * Shows a tip screen whose Next button leads to the LAN device search, passing statusInfo along
 * unchanged. It moves on only while the phone is on a Wi-Fi network; otherwise a dialog asks the
 * user to connect to one.
 */
package com.cydedex.ui.devadd.lan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

public class LanConnectTipFragment extends AddDeviceBaseFragment implements View.OnClickListener {

	public static LanConnectTipFragment newInstance(StatusInfo info) {
		LanConnectTipFragment fragment = new LanConnectTipFragment();
		Bundle args = new Bundle();
		args.putSerializable("status_info", info);
		fragment.setArguments(args);
		return fragment;
	}

	private View nextButton;


	@Override
	protected View createView(LayoutInflater inflater, ViewGroup mediaControlLayout) {
		return inflater.inflate(R.layout.devadd_lan_connect_phone_tip, null);
	}

	@Override
	protected void loadData(Bundle savedInstanceState) {
	}

	@Override
	protected void initViews() {
		setTitleRes(R.string.txt_home_add_device);
		nextButton = findView(R.id.tv_next);
		nextButton.setOnClickListener(this);
	}

	private void goToSearch() {
		navigateTo(LanSearchFragment.newInstance(statusInfo),true);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.tv_next) {
			// The Wi-Fi check runs on every tap, so a user who connects after seeing the dialog
			// can tap Next again and continue.
			if (SystemUtils.isWifiNetwork(context)) {
				goToSearch();
				return;
			}
			DialogHelper.createResourceDialogDefault(context, R.string.dlg_txt_connect_to_wireless_network, R.string.ok);
		}
	}
}
