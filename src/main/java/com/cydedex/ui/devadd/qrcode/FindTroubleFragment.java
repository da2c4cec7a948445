/*
 * Shows a troubleshooting list with one entry, the bar-code scan item, which pushes a
 * QrScanFragment carrying this page's statusInfo onto the back stack when it is tapped.
 */
package com.cydedex.ui.devadd.qrcode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

public class FindTroubleFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    private View scanBarCodeView;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_find_trouble_list, null);
    }

    @Override
    protected void initData(Bundle bundle) {}

    @Override
    protected void initViews() {
        setTitle(R.string.txt_home_add_device);
        scanBarCodeView = findView(R.id.item_scan_bar_code);
        scanBarCodeView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_scan_bar_code:
                openScanFragment();
                break;
        }
    }

    private void openScanFragment() {
        // The same statusInfo is handed on unchanged, so the scan page continues with whatever
        // state the QR flow had collected.
        addFragment(QrScanFragment.newInstance(statusInfo), true);
    }

    /**
     * Stores the StatusInfo under "status_info", the same argument key the other pages of this
     * flow use in their own factories.
     */
    public static FindTroubleFragment newInstance(StatusInfo status_info) {
        FindTroubleFragment fragment = new FindTroubleFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", status_info);
        fragment.setArguments(args);
        return fragment;
    }
}
