package com.cydedex.ui.cloud;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.fragment.BrowserLauncher;

/**
 * Lead-in page for clips. Owners open the cloud page in subscribe-lead builds and the formatted
 * URL otherwise. Non-owners get a toast.
 */
public class CloudLeadOpenPlanFragment extends BaseFragment2 implements View.OnClickListener {

    private DeviceItem deviceItem;
    private LoadingBtn submitButton;

    public static CloudLeadOpenPlanFragment newInstance(DeviceItem deviceItem) {
        CloudLeadOpenPlanFragment cloudLeadOpenFragment = new CloudLeadOpenPlanFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        cloudLeadOpenFragment.setArguments(bundle);

        return cloudLeadOpenFragment;
    }

    @Override
    protected void applyBusinessMode(Bundle modeBundle) {

    }

    @Override
    protected void initViews() {
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        if (deviceItem.isOwned()) {
            if (AppConfig.isSubscribeLeadBuild()) {
                BrowserLauncher.openCloudPage(activity, deviceItem.physical_id);
            } else {
                BrowserLauncher.openFormattedUrl(activity, deviceItem.physical_id);
            }
        } else {
            Toast.makeText(getContext(), R.string.txt_cloud_lead_open_permission, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * deviceItem is read here so it is set before any click reaches onClick.
     */
    @Override
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {

        deviceItem = (DeviceItem) serializeFromArguments("device_item");

        View rootView = inflater.inflate(R.layout.fragment_lead_open_cloud1, null);
        submitButton = (LoadingBtn) rootView.findViewById(R.id.mBt_submit);

        return rootView;
    }
}
