/*
 * Shows one prompt screen in the QR add flow whose next button moves on to WiFi network selection,
 * carrying the same statusInfo.
 */
package com.cydedex.ui.devadd.qrcode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

public class TurnOffSilentFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    private View turnOffView;

    /**
     * Wraps statusInfo under "status_info", as the other screens in the flow do.
     */
    public static TurnOffSilentFragment newInstance(StatusInfo bundle) {
        TurnOffSilentFragment fragment = new TurnOffSilentFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", bundle);
        fragment.setArguments(args);
        return fragment;
    }

    /** {@inheritDoc} */
    @Override
    protected void initViews() {
        setTitle(R.string.txt_home_add_device);
        turnOffView = findView(R.id.tv_next);
        turnOffView.setOnClickListener(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_next) {
            // Moves on only while the phone is on a WiFi network. Otherwise it shows a dialog
            // asking the user to connect and stays on this screen, so the user can tap again once
            // connected.
            if (SystemUtils.isWifiNetwork(activity)) {
                startFragment(WifiSsidFragment.newInstance(statusInfo), true);
            } else {
                DialogHelper.createResourceDialogDefault(activity, R.string.dlg_txt_connect_to_wireless_network, R.string.ok);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_turn_off_silent, null);
    }

    /** {@inheritDoc} */
    @Override
    protected void loadData(Bundle savedInstanceState) {

    }
}
