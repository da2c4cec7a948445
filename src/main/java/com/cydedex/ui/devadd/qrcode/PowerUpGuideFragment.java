/*
 * First screen of a device-add flow: it shows power-up instructions and routes to one of several
 * add paths depending on AppConfig build checks. The next text starts a wireless add after a Wi-Fi
 * check and, on two builds, a camera permission check. The beam text runs a LAN search and opens a
 * result or failure screen. A button shown only on one build reveals another that opens
 * AddDeviceFragment. Three builds also get two tabs that switch between power-up instruction sets
 * through showPowerTab.
 */
package com.cydedex.ui.devadd.qrcode;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DeviceSearcher;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;
import com.cydedex.ui.devadd.AddDeviceFragment;
import com.cydedex.ui.devadd.LanSearchFailFragment;
import com.cydedex.ui.devadd.SelectIpcFragment;

import java.util.ArrayList;
import java.util.List;

public class PowerUpGuideFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    private View nextView;
    /**
     * The tab and power views are looked up only for the builds checked in initViews. Elsewhere
     * they stay null, so showPowerTab must only run on those builds.
     */
    private TextView leftTab, rightTab, powerSubtitle, addBeamView;
    private ImageView powerIcon, addOptionButton;
    private Button nextButton;
    private TextView powerTitle;
    private LinearLayout footerContainer;
    /**
     * A new searcher replaces this one on every beam search.
     */
    protected DeviceSearcher deviceSearcher = null;

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_home_add_device);
        nextView = findView(R.id.tv_next);
        nextView.setOnClickListener(this);
        addBeamView = findView(R.id.tv_add_beam);
        addBeamView.setOnClickListener(this);

        addOptionButton = findView(R.id.mAddOption);
        addOptionButton.setOnClickListener(this);
        nextButton = findView(R.id.mBtn_next);
        nextButton.setOnClickListener(this);
        // Only isKeystoneBuild shows the extra option; clicking it toggles nextButton.
        if (AppConfig.isKeystoneBuild()) {
            addOptionButton.setVisibility(View.VISIBLE);
        }

        footerContainer = findView(R.id.container_adddev_footer);
        // Four builds show the footer. The others use INVISIBLE rather than GONE, so the footer
        // still takes its layout space.
        if (AppConfig.isMaplewoodBuild() || AppConfig.isHarborBuild() ||
                AppConfig.isHarborGlobalBuild() || AppConfig.isOakridgeBuild()) {
            footerContainer.setVisibility(View.VISIBLE);
        } else {
            footerContainer.setVisibility(View.INVISIBLE);
        }
        if (AppConfig.isHarborBuild() || AppConfig.isKeystoneBuild() ||
                AppConfig.isNorthcamBuild()) {
            leftTab = findView(R.id.mTable_left);
            rightTab = findView(R.id.mTable_right);
            powerIcon = findView(R.id.iv_power_up);
            powerTitle = findView(R.id.tv_content);
            powerSubtitle = findView(R.id.tv_content_sub);

            leftTab.setOnClickListener(this);
            rightTab.setOnClickListener(this);
            findView(R.id.mTvTabGroup).setVisibility(View.VISIBLE);
            // Starts on the first tab.
            showPowerTab(0);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_next) {
            // Checks run in order: without Wi-Fi a dialog shows and nothing else happens. Missing
            // camera permission triggers a request only on two builds. Every other case starts the
            // wireless add, even without camera permission.
            if (!SystemUtils.isWifiNetwork(context)) {
                DialogHelper.createResourceDialogDefault(context, R.string.dlg_txt_connect_to_wireless_network, R.string.ok);
            } else if (!PermissionUtils.isCameraGranted(context) &&
                    (AppConfig.isHarborBuild() || AppConfig.isMaplewoodBuild())) {
                // Request code 1 is matched in onRequestPermissionsResult, which continues to
                // startWirelessAdd once the permission is granted.
                PermissionUtils.requestCameraFromFragment(this, 1);
            } else {
                startWirelessAdd();
            }
        } else if (view.getId() == R.id.tv_add_beam) {
            // false marks the automatic search, so an empty result still opens the failure screen.
            searchBeamDevices(false);
        } else if (view.getId() == R.id.mTable_left) {
            showPowerTab(0);
        } else if (view.getId() == R.id.mTable_right) {
            showPowerTab(1);
        } else if (view.getId() == R.id.mAddOption) {
            // Toggles between VISIBLE and INVISIBLE; INVISIBLE keeps the button's space in the
            // layout.
            if (nextButton.getVisibility() == View.VISIBLE) {
                nextButton.setVisibility(View.INVISIBLE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }
        } else if (view.getId() == R.id.mBtn_next) {
            // Hides the option button before moving on to the AddDeviceFragment screen.
            addOptionButton.setVisibility(View.GONE);
            addFragment(new AddDeviceFragment(), true);
        }
    }

    /**
     * 开始无线配置过程
     */
    private void startWirelessAdd() {
        // Three builds, plus isMaplewoodBuild just below, go straight to QR scanning with new
        // StatusInfo(4). Every other build sets add_mode 1, is_support_5G 0 and an empty
        // product_url, then goes to TurnOffSilentFragment.
        if (AppConfig.isHarborBuild() || AppConfig.isRivertonBuild() || AppConfig.isHarborGlobalBuild()) {
            addFragment(QrCodeScanFragment.newInstance(new StatusInfo(4)), true);
        } else {
            if (AppConfig.isMaplewoodBuild()) {
                addFragment(QrCodeScanFragment.newInstance(new StatusInfo(4)), true);
                return;
            }

            StatusInfo statusInfo = new StatusInfo(4);
            statusInfo.add_mode = 1;
            statusInfo.is_support_5G = 0;
            statusInfo.product_url = "";
            addFragment(TurnOffSilentFragment.newInstance(statusInfo), true);
        }
    }

    private void searchBeamDevices(final boolean isManualSearch) {
        deviceSearcher = new DeviceSearcher();
        final Dialog loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
        deviceSearcher.searchFilteredDevices(new DeviceSearcher.ListResultListener() {

            @Override
            public void onResult(List<AddDevInfo> devInfoList) {
                // Dismissed first, so the dialog closes even when the fragment has since detached.
                loadingDialog.dismiss();

                if (!isAttached())
                    return;

                // is_new_platform_dev is set true for both the empty and non-empty outcome.
                StatusInfo statusInfo = new StatusInfo(0);
                statusInfo.is_new_platform_dev = true;
                if (SystemUtils.isListEmpty(devInfoList)) {    // 没有搜索到设备
                    // With isManualSearch true, an empty result shows nothing; only the automatic
                    // call opens LanSearchFailFragment.
                    if (isManualSearch == false)
                        pushFragment(LanSearchFailFragment.newInstance(statusInfo, (ArrayList<AddDevInfo>) devInfoList));

                } else {    // 有搜索到设备
                    Log.e("aaa", "搜索设备数量   " + devInfoList.size());
                    // 跳转界面显示搜索到的设备
                    pushFragment(SelectIpcFragment.newInstanceWithLanSearch(statusInfo, (ArrayList<AddDevInfo>) devInfoList, true));
                }
            }
        });
    }

    public void showPowerTab(int index) {
        // Index 0 highlights the left tab and shows the standard power-up image and texts; any
        // other index shows the low-power variants. The selected tab gets the 0xFFEEEEEE
        // background and the other gets opaque white.
        if (index == 0) {
            leftTab.setTextColor(getResources().getColor(R.color.color_accent));
            rightTab.setTextColor(getResources().getColor(R.color.gray));
            powerIcon.setImageResource(R.drawable.adddev_wireless_power);
            powerTitle.setText(R.string.txt_adddev_wireless_power_up);
            powerSubtitle.setText(R.string.dev_add_power_on_hint);

            leftTab.setBackgroundColor(0xFFEEEEEE);
            rightTab.setBackgroundColor(0xFFFFFFFF);
        } else {
            leftTab.setTextColor(getResources().getColor(R.color.gray));
            rightTab.setTextColor(getResources().getColor(R.color.color_accent));
            powerIcon.setImageResource(R.drawable.adddev_wireless_lowpower);
            powerTitle.setText(R.string.txt_adddev_wireless_power_up_new);
            powerSubtitle.setText(R.string.dev_add_power_on_hint_new);

            leftTab.setBackgroundColor(0xFFFFFFFF);
            rightTab.setBackgroundColor(0xFFEEEEEE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;
        if (requestCode == 1) {
            // Any denied entry cancels the add. An empty grantResults array leaves granted true,
            // so startWirelessAdd still runs.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    granted = false;
                }
            }
            if (granted)
                startWirelessAdd();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked each time the screen resumes. It only shows a toast and does not block any
        // button.
        if (!SystemUtils.isWifiEnabled(getContext())) {
            AppUtils.showLongToastRes(R.string.wifi_not_connect);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_power_up, null);
    }
}
