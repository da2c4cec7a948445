/*
 * Final page of the add-device flow, reading an optional finish type from its arguments and
 * adapting its tip and button when free cloud service is offered. When the done button is pressed,
 * it works on the devices held in the excluded-devices map of the hosting AddDeviceActivity.
 * collectDevices turns that map into DeviceItem objects. Those objects are handed back through
 * returnAddedDevices, and hasOtherDeviceType checks them to choose between the cloud service page
 * and the added-devices page. Several methods cast getActivity() to AddDeviceActivity, so this
 * fragment must be hosted there.
 */
package com.cydedex.ui.devadd.qrcode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.LanDevInfo;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;
import com.cydedex.ui.fragment.BrowserLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FinishFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    /** 完成类型 */
    private int finishType;

    /** 绑定提示语的控件，部分情况下会变化更新 */
    private TextView tipText;

    private LoadingBtn doneButton;

    /** 创建完成页面实例 */
    public static FinishFragment newInstance(StatusInfo status_info) {
        Logger.logInfoWithCaller();
        FinishFragment finishFragment = new FinishFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", status_info);
        finishFragment.setArguments(bundle);
        return finishFragment;
    }

    /** 创建完成页面实例,带上完成类型参数 */
    public static FinishFragment newInstanceWithFinishType(StatusInfo status_info, int finish_type) {
        Logger.logInfoWithCaller();
        FinishFragment finishFragment = new FinishFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", status_info);
        bundle.putSerializable("finish_type", finish_type);
        finishFragment.setArguments(bundle);
        return finishFragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // getInt yields 0 when the key is absent, as with newInstance, so only
        // newInstanceWithFinishType called with 6 makes the done button skip device handling.
        finishType = getArguments().getInt("finish_type");
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_finish, null);
    }

    @Override
    protected void initData(Bundle bundle) {}

    @Override
    protected void initViews() {
        setTitle(R.string.txt_home_add_device);
        tipText = (TextView) findView(R.id.tv_add_finish_tip);
        doneButton = (LoadingBtn) findView(R.id.btn_done);
        doneButton.setOnClickListener(this);
        // With free cloud service the tip and button switch to the "next" wording, matching
        // onClick, which then opens the cloud service page before the activity finishes.
        if (statusInfo.free_cloud_service) {
            tipText.setText(R.string.dev_add_setup_done_tips_next);
            doneButton.setText(R.string.next);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_done) {
            // Lite builds only call finishPage and skip device handling and finishActivity
            // altogether.
            if (AppConfig.isLiteBuild()) {
                finishPage();
                return;
            }
            // Finish type 6 skips clearing pending messages and returning devices; every non-lite
            // path, including type 6, still ends in finishActivity.
            if (finishType != 6) {
                ((AddDeviceActivity) getActivity()).clearPendingMessages();
                returnAddedDevices(collectDevices());
                if (statusInfo.free_cloud_service) {
                    openNextPage();
                } else if (hasOtherDeviceType()) {
                    showAddedDevices();
                }
            }
            finishActivity();
        }
    }

    private void showAddedDevices() {
        if (AppConfig.isDirectFinishBuild()) {
            finishAdding();
        } else {
            // Joins the map keys with dashes and drops the last one, e.g. keys "a" and "b" give
            // "a-b-" and then "a-b"; with no keys the browser is not opened.
            StringBuilder scheme = new StringBuilder();
            HashMap<String, AddDevInfo> excludedDevices = ((AddDeviceActivity) getActivity()).getExcludedDevices();
            if (excludedDevices != null) {
                for (String key : excludedDevices.keySet()) {
                    scheme.append(key);
                    scheme.append("-");
                }
            }
            if (scheme.length() > 0) {
                scheme.deleteCharAt(scheme.length() - 1);
                BrowserLauncher.openCloudServiceFormatted(getContext(), scheme.toString());
            }
        }
    }

    private void openNextPage() {
        BrowserLauncher.openCloudServiceDefault(getContext());
    }

    /** 添加列表为空或包含其他类型设备时返回 true */
    private boolean hasOtherDeviceType() {
        List<DeviceItem> devList = collectDevices();
        if (SystemUtils.isListEmpty(devList)) {
            return true;
        }
        // Stays true only for an empty list; e.g. types 15 then 19 finish the loop with flag
        // false, while types 15 then 7 return true at 7.
        boolean flag = true;
        for (DeviceItem device : devList) {
            if (device.type() != 30 && device.type() != 15 && device.type() != 16 && device.type() != 19) {
                return true;
            }
            flag = false;
        }
        return flag;
    }

    /**
     * Builds a new list on every call, and onClick may call it twice, once directly and once
     * through hasOtherDeviceType. Every map value must be a LanDevInfo, because it is cast before
     * its type, model and channel count are copied into the DeviceItem keyed by the map key.
     */
    private List<DeviceItem> collectDevices() {
        Logger.logInfoWithCaller();
        HashMap<String, AddDevInfo> excludedDevices = ((AddDeviceActivity) getActivity()).getExcludedDevices();
        List<DeviceItem> devList = new ArrayList<>();
        for (String devId : excludedDevices.keySet()) {
            LanDevInfo devInfo = (LanDevInfo) excludedDevices.get(devId);
            DeviceItem item = new DeviceItem(devId, devInfo.devType);
            item.device_model = devInfo.devModel;
            item.device_channel = devInfo.channel_count;
            devList.add(item);
        }
        return devList;
    }
}
