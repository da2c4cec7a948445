/*
 * Shows the search-timeout screen, whose Try Again button restarts the LAN search with the same
 * statusInfo while the phone is on Wi-Fi. Otherwise it shows a dialog asking the user to connect
 * to a wireless network.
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

public class LanSearchTimeoutFragment extends AddDeviceBaseFragment implements View.OnClickListener  {

	public static LanSearchTimeoutFragment newInstance(StatusInfo info) {
		LanSearchTimeoutFragment fragment = new LanSearchTimeoutFragment();
		Bundle args = new Bundle();
		args.putSerializable("status_info", info);
		fragment.setArguments(args);
		return fragment;
	}

	private View tryAgainButton;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup mediaControlLayout) {
		return inflater.inflate(R.layout.devadd_lan_search_timeout, null);
	}

	@Override
	protected void loadData(Bundle savedInstanceState) {
	}

	@Override
	protected void initViews() {
		setTitleRes(R.string.txt_home_add_device);
		tryAgainButton = findView(R.id.tv_try_again);
		tryAgainButton.setOnClickListener(this);
	}

	private void goToSearch() {
		// A new LanSearchFragment is created, and its loadData starts a fresh search on the
		// activity.
		navigateTo(LanSearchFragment.newInstance(statusInfo),true);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.tv_try_again) {
			if (SystemUtils.isWifiNetwork(context)) {
				goToSearch();
				return;
			}
			DialogHelper.createResourceDialogDefault(context, R.string.dlg_txt_connect_to_wireless_network, R.string.ok);
		}
	}
}
