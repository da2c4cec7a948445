/*
 * Lets the user choose how many devices to add, from 1 to 255, and submits that number for the
 * repeater picked on the previous screen. The chosen count is written into the shared statusInfo,
 * and then submitDevices reads the repeater at repeaterList index 0. It records the repeater's
 * platform flag and its current passive-device count as a baseline, then calls
 * DeviceApi.getDeviceCount. A successful response moves on to WifiConnectFragment; any other
 * status shows an error toast and the user stays on this screen.
 */
package com.cydedex.ui.devadd.repeater;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.base.JsonItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

import java.util.List;

@SuppressLint("ValidFragment")
public class IpcCountFragment extends AddDeviceBaseFragment {
    /** Submit button */
    protected View submitButton;
    /** Plus button */
    protected View plusButton;
    /** Minus button */
    protected View minusButton;
    /** Count */
    private int count = 1;
    /** Count text */
    protected TextView countView;
    /** Loading dialog */
    private Dialog loadingDialog;
    /** Create Fragment */
    public static IpcCountFragment newInstance(StatusInfo _stausInfo) {
        Logger.logInfoWithCaller();
        IpcCountFragment fragment = new IpcCountFragment();
        Bundle data = new Bundle();
        // The StatusInfo travels as a Serializable fragment argument under "status_info", so the
        // fragment keeps it when Android recreates it.
        data.putSerializable("status_info", _stausInfo);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_ipc_count, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        submitButton = findView(R.id.btn_submit);
        plusButton = findView(R.id.iv_plus);
        minusButton = findView(R.id.iv_minus);
        countView = (TextView) findView(R.id.tv_count);
        // The counter label starts at the field's initial value of 1; "" + count turns the int
        // into text.
        countView.setText("" + count);
        submitButton.setOnClickListener(clickListener);
        plusButton.setOnClickListener(clickListener);
        minusButton.setOnClickListener(clickListener);
    }
    /** Click Listener */
    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_submit:
                    // submit
                    statusInfo.totalDeviceCount = count;
                    submitDevices();
                    break;
                case R.id.iv_minus:
                    // A decrement happens only while count is above 1, so the value never drops
                    // below 1; a tap at 1 does nothing.
                    if(1 < count) {
                        count--;
                        countView.setText("" + count);
                    }
                    break;
                case R.id.iv_plus:
                    // An increment happens only while count is below 255, so a tap at 255 leaves
                    // it at 255.
                    if(255 > count) {
                        count++;
                        countView.setText("" + count);
                    }
                    break;
            }
        }
    };

    /** Submit device number */
    private void submitDevices() {
        // The dialog is kept in a field so the response callback can dismiss it.
        loadingDialog = DialogHelper.createLoadingDialogCancelable(getActivity(), false);

        // Index 0 holds the repeater chosen in RepeaterListFragment, which narrows the list to
        // that single item, so the list must not be empty here.
        DeviceItem item = statusInfo.repeaterList.get(0);
        statusInfo.is_new_platform_dev = item.isNewPlatformDevice();
        // 统计已添加设备数量
        statusInfo.oldDeviceChannel = item.passive_device != null ? item.passive_device.size() : 0;

        DeviceApi.getDeviceCount(statusInfo.is_new_platform_dev, statusInfo.totalDeviceCount, item.physical_id, new HttpCallbacks.ListStringResultListener<JsonItem>() {

            @Override
            public void onListResultWithString(int statusCode, List<JsonItem> dataList, String failString) {
                // The dialog is dismissed before branching, so it closes on success and on failure
                // alike.
                dismissLoadingDialog();
                if (ResponseUtils.isSuccess(statusCode)) {
                    showFragment(WifiConnectFragment.newInstance(statusInfo), true);
                } else {
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    /** Cancel loading dialog */
    private void dismissLoadingDialog() {
        // The null check plus reset mean only the first call dismisses; later calls do nothing.
        if(null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
