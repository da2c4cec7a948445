/*
 * Shows a cloud lead page with one submit button for a device passed in the arguments.
 * inflateLayout restores the device and finds the button, and initViews then binds the click. On
 * click, an owned device gets a cloud web page, with the launcher method chosen by the build flag;
 * any other device gets a permission toast.
 */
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

public class CloudLeadOpenAltFragment extends BaseFragment2 implements View.OnClickListener {

    private DeviceItem deviceItem;
    private LoadingBtn submitButton;

    /**
     * Stores the device under "device_item", the same key inflateLayout reads back.
     */
    public static CloudLeadOpenAltFragment newInstance(DeviceItem deviceItem) {
        CloudLeadOpenAltFragment cloudLeadOpenFragment = new CloudLeadOpenAltFragment();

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
        // submitButton is only assigned in inflateLayout, so that method must already have run.
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Ownership is checked at click time, and the button looks the same whether or not the
        // device is owned.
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

    @Override
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {

        deviceItem = (DeviceItem) serializeFromArguments("device_item");

        // With a null parent, the root's layout_ attributes are not resolved against the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_lead_open_cloud2, null);
        submitButton = (LoadingBtn) rootView.findViewById(R.id.mBt_submit);

        return rootView;
    }
}
