/*
 * Builds the lead screen that prompts a device owner to start or enable cloud service, with text
 * and routing that vary by build flag and account status. inflateLayout reads the device and picks
 * the layout; in the subscribe-lead build it also starts observeTrialStatus. That callback sets
 * the button text and the deviceKind, trialKey and webMode fields that onClick later reads.
 * initViews sets the description from the shared CloudDeviceCache, fetching the list first when
 * the cache holds none. onClick sends owned devices to an order list page, the subscribe lead
 * activity or a formatted browser URL, and shows a toast for other devices.
 */
package com.cydedex.ui.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.CloudApi;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.CloudDeviceCache;
import com.cydedex.session.LoginManager;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.BrowserLauncher;
import com.cydedex.ui.smartz.subscribe.SubscribeLeadActivity;

import java.util.List;

public class CloudLeadOpenFragment extends BaseFragment2 implements View.OnClickListener {

    private DeviceItem deviceItem;
    private TextView descriptionText;
    private TextView urlText;
    private LoadingBtn actionButton;
    /**
     * Status of this device as read from the cache; only the values 0 and 1 change the
     * description.
     */
    private int cloudStatus;
    private List<CloudDeviceItem> cloudItems;

    /**
     * Passes null rather than a device id. A non-empty result is stored in the shared cache and
     * then drives the description; a null or empty result leaves the layout's text as it is.
     */
    private void fetchCloudInfo() {
        CloudApi.queryCloudDeviceList(null, new CloudApi.CloudDeviceListCallback() {
            @Override
            public void onCloudDevices(int error, List<CloudDeviceItem> cloudDevices, String error_info) {
                if (cloudDevices != null && cloudDevices.size() > 0) {
                    CloudDeviceCache.getInstance().setDevices(cloudDevices);
                    cloudStatus = CloudDeviceCache.getInstance().getStatus(deviceItem);
                    updateDescription(cloudStatus);
                }
            }
        });
    }

    public static CloudLeadOpenFragment newInstance(DeviceItem deviceItem) {

        CloudLeadOpenFragment cloudLeadOpenFragment = new CloudLeadOpenFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        cloudLeadOpenFragment.setArguments(bundle);

        return cloudLeadOpenFragment;
    }

    @Override
    protected void applyBusinessMode(Bundle modeBundle) {

    }

    private void updateDescription(int status) {
        // The subscribe-lead layout keeps its own description text, so status is ignored in that
        // build.
        if (AppConfig.isSubscribeLeadBuild()) {
            return;
        }

        // Any status other than 0 or 1 leaves the description unchanged.
        if (status == 0) {
            descriptionText.setText(R.string.txt_cloud_lead_open_content_4);
        } else if (status == 1) {
            descriptionText.setText(R.string.txt_cloud_lead_open_content_3);
        }
    }

    /**
     * Sent as cloud_device_key: 1 for a low-power device when the status is 0, -1, -2 or -3,
     * otherwise 0.
     */
    int deviceKind = 0;
    /**
     * Sent as cloud_trial_key; it is 1 only when the status is 0.
     */
    int trialKey = 0;
    /**
     * -1 sends clicks to the order list page. Nothing in this class sets it back to 0.
     */
    int webMode = 0;

    /**
     * Maps the account status to text and click fields. For example, status -2 on a low-power
     * device gives subscribe text, deviceKind 1 and trialKey 0, with webMode unchanged. A click
     * before the callback arrives uses 0, 0, 0 and opens the subscribe activity.
     */
    public void observeTrialStatus() {
        LoginManager.fetchCloudStatus(new LoginManager.CloudStatusListener() {
            @Override
            public void onRecv(int status) {

                // Trial text is set first; the -1..-3 branch and the fallback branch overwrite it,
                // so only status 0 keeps it.
                actionButton.setText("Start My Free Trial Today");
                urlText.setText("Start Free Trial to unlock premium features for your devices.");
                if (status == 0) {
                    if (deviceItem.isLowpowerDevice()) {
                        deviceKind = 1;
                    } else {
                        deviceKind = 0;
                    }
                    trialKey = 1;
                } else if (status == -1 || status == -2 || status == -3) {
                    actionButton.setText("Subscribe Today");
                    urlText.setText("Subscribe today to unlock premium features for your devices.");
                    if (deviceItem.isLowpowerDevice()) {
                        deviceKind = 1;
                    } else {
                        deviceKind = 0;
                    }
                    trialKey = 0;
                } else {
                    actionButton.setText("Enable Cloud Service");
                    urlText.setText("Enable cloud service today add premium security feature to your devices fo devices.");
                    deviceKind = 0;
                    trialKey = 0;
                    webMode = -1;
                }
            }
        });
    }

    @Override
    protected void initViews() {

        findViewById(R.id.mTv_learnmore).setOnClickListener(this);
        cloudItems = CloudDeviceCache.getInstance().getDevices();
        actionButton.setOnClickListener(this);

        // Only a null cache triggers the fetch; an empty but non-null list goes straight to
        // getStatus.
        if (CloudDeviceCache.getInstance().getDevices() == null) {
            fetchCloudInfo();
        } else {
            cloudStatus = CloudDeviceCache.getInstance().getStatus(deviceItem);
            updateDescription(cloudStatus);
        }

        // A device that is not owned is only greyed out. Its button still receives clicks, and
        // onClick answers them with the toast.
        if (!deviceItem.isOwned()) {
            actionButton.setBackgroundResource(R.drawable.adddev_btn_disable);
            actionButton.setTextColor(getResources().getColor(R.color.text_color_gray));
        }

        // Default English copy. It is replaced for the zh language, and partner builds replace it
        // again regardless of language.
        String enableMode = "This device is not subscribed to the Cloud Service.\nStart now to experience smart cloud recordings, Flashback, and more.\n*No credit card required. ";
        if ("zh".equals(CydedexApp.getLanguageCode())) {
            enableMode = "该设备未开通云服务。点击试用开始体验智能云存储、快速回放及更多云服务功能。\n*无需提供信用卡";
        }

        if (AppConfig.isPartnerBrandBuild()) {
            actionButton.setText(getResources().getString(R.string.go_to_subscribe));
            enableMode = "With a Harborline Cloud Plan, get continuous\n cloud recording and access your footage from\n anywhere. Learn more.";
        }

        // In the subscribe-lead build, urlText is left to the observeTrialStatus callback.
        if (!AppConfig.isSubscribeLeadBuild()) {
            urlText.setText(enableMode);
        }
    }

    @Override
    public void onClick(View v) {

        // Learn more does nothing for a device that is not owned. The return keeps this tap out of
        // the button logic below.
        if (v.getId() == R.id.mTv_learnmore) {
            if (deviceItem.isOwned()) {
                BrowserLauncher.openCloudPage(activity, deviceItem.physical_id);
            }
            return;
        }

        if (deviceItem.isOwned()) {
            if (AppConfig.isSubscribeLeadBuild()) {

                // webMode becomes -1 only after the status callback takes its fallback branch.
                if (webMode == -1) {
                    Intent intent = new Intent(activity, WebActivity.class);
                    intent.putExtra("extra_fragment", BrowserFragment.class);
                    intent.putExtra("load_url", ApiUrls.getOrderListUrl());
                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, SubscribeLeadActivity.class);
                    intent.putExtra("cloud_device_key", deviceKind);
                    intent.putExtra("cloud_trial_key", trialKey);
                    activity.startActivity(intent);
                }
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

        View rootView;
        if (AppConfig.isSubscribeLeadBuild()) {
            // The callback writes to actionButton and urlText, which are assigned a few lines
            // below.
            observeTrialStatus();
            rootView = inflater.inflate(R.layout.fragment_lead_open_cloud_smartz, null);
        } else
            rootView = inflater.inflate(R.layout.fragment_lead_open_cloud, null);
        descriptionText = (TextView) rootView.findViewById(R.id.mTv_des);
        urlText = (TextView) rootView.findViewById(R.id.mTv_http);
        actionButton = (LoadingBtn) rootView.findViewById(R.id.mBt_submit);
        return rootView;
    }
}
