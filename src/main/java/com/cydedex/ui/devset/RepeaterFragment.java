/*
 * Shows a repeater device's MAC and IP address, opens the list of devices connected to it, and
 * reboots it. The device is serialized into the arguments by newInstance and read in onCreate,
 * before initViews fills in the address rows. A reboot click replaces any running
 * DeviceAccSetEngine with a new one and sends a channel operation. engineListener handles the
 * result, and onDestroyView stops the engine and closes the loading dialog.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.itemview.TextTextItemView;

/**
 * 中继器 调整管理
 */
@SuppressLint("ValidFragment")
public class RepeaterFragment extends BaseFragment2 implements View.OnClickListener {

    // UI 资源
    private TextTextItemView macAddressView;   // mac 地址
    private TextTextItemView ipAddressView;     // ip 地址
    private View connectedDevicesView;          // 连接的设备
    private View rebootButton;                  // 重启

    private DeviceItem deviceItem;              // 设备信息
    private Dialog loadingDialog = null;        // 转轮
    private DeviceAccSetEngine engine = null;   // 引擎

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_repeater, null);
    }

    /**
     * The device is stored as a Serializable under "device_item", the same key onCreate reads
     * back.
     */
    public static RepeaterFragment newInstance(DeviceItem deviceItem) {
        RepeaterFragment repeaterFragment = new RepeaterFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        repeaterFragment.setArguments(bundle);
        return repeaterFragment;
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_item_repeater);
    }

    @Override
    protected void initViews() {
        macAddressView = (TextTextItemView) findView(R.id.tv_repeater_mac_address);
        ipAddressView = (TextTextItemView) findView(R.id.tv_repeater_ip_address);
        connectedDevicesView = findView(R.id.rl_connected_devices);
        rebootButton = findView(R.id.btn_reboot_repeater);

        // An empty or missing address leaves the row's value text as the layout set it.
        if (!TextUtils.isEmpty(deviceItem.device_mac)) {
            macAddressView.setValueText(deviceItem.device_mac);
        }

        if (!TextUtils.isEmpty(deviceItem.upnp_ip)) {
            ipAddressView.setValueText(deviceItem.upnp_ip);
        }

        connectedDevicesView.setOnClickListener(this);
        rebootButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.rl_connected_devices:

                pushFragment(ConnectedDevicesFragment.newInstance(deviceItem));
                break;

            case R.id.btn_reboot_repeater:

                // The dialog is kept in a field so that engineListener or onDestroyView can
                // dismiss it.
                loadingDialog = DialogHelper.createLoadingDialog(activity, R.string.txt_wait_loading);
                // Any previous engine is stopped before it is replaced, so repeated taps leave a
                // single engine reporting to engineListener.
                if (engine != null) {
                    engine.stopOperation();
                }
                engine = new DeviceAccSetEngine(deviceItem.physical_id);
                engine.setCallback(engineListener);
                // Operation 2 is sent with argument 0; engineListener reacts only to results for
                // operation 23.
                engine.sendChannelOperation(2, 0);
                break;

            default:
                break;
        }
    }

    /**
     * One listener serves every engine this fragment creates. Results arriving after the fragment
     * stops being active are dropped, so they never touch a torn-down view.
     */
    final DeviceAccSetEngine.OperateCallback engineListener = new DeviceAccSetEngine.OperateCallback() {

        @Override
        public void onResult6(final int operation, final boolean isSuccess, final String errorMsg) {

            if (!isFragmentActive())
                return;

            if (operation == 23) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                // On success a toast and a dialog appear, and the dialog's OK button finishes the
                // whole activity, not just this fragment. On failure only a toast is shown and the
                // screen stays open.
                if (isSuccess) {
                    AppUtils.showShortToastRes(R.string.tip_operation_success);

                    DialogHelper.createResourceDialogSimple(
                            activity,
                            R.string.dlg_txt_repeater_reboot_hint,
                            R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            });
                } else {
                    AppUtils.showShortToastRes(R.string.tip_operation_failed);
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public void onDestroyView() {
        // The engine is stopped and released before the view goes away, and the dialog is
        // dismissed so it does not outlive the view.
        if (engine != null) {
            engine.stopOperation();
            engine = null;
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        super.onDestroyView();
    }

}
