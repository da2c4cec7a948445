/*
 * Lets the user switch the device from the arguments into Bluetooth pairing mode with one button,
 * then opens the system Bluetooth settings. A tap calls findDevice, which shows a loading dialog
 * and checks that the device is reachable. On success, startPivotBluetooth relabels the same
 * dialog and asks the device to configure itself; if that succeeds, the dialog is cancelled and
 * the settings screen opens. Any failure closes the dialog and shows a message.
 */
package com.cydedex.ui.devset.bluetooth;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DeviceSearcher;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.LoadingBtn;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class PtBluetoothSettingFragment extends BaseFragment2 {

    private LoadingBtn bluetoothButton;

    private DeviceItem deviceItem = null;

    private DeviceSearcher bluetoothRequest = null;

    /**
     * Prevents a second reachability check while one is pending; it is cleared only when a result
     * arrives while the fragment is active.
     */
    private boolean searching = false;

    /**
     * Created in findDevice and shared with the later steps; each path that ends the flow cancels
     * it.
     */
    private Dialog loadingDialog;


    public static PtBluetoothSettingFragment newInstance(DeviceItem item) {
        PtBluetoothSettingFragment fragment = new PtBluetoothSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void openBluetoothSettings(){
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }

        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        activity.startActivity(intent);
    }

    /**
     * Reached only after a successful reachability check, so loadingDialog is normally already
     * open and only its message changes.
     */
    private void startPivotBluetooth(){
        if(loadingDialog!= null) {
            TextView textView = loadingDialog.findViewById(R.id.tv_message);
            textView.setText(R.string.txt_bluetooth_starting_device);
        }

        bluetoothRequest = new DeviceSearcher();
        bluetoothRequest.configureDeviceLan(deviceItem.physical_id, new DeviceSearcher.JsonResultListener() {
            @Override
            public void onLanConfig(int status, JSONObject json) {
                // Results are ignored once isActive() reports false, so no dialog or toast is
                // touched after the fragment has left.
                if (!isActive()){
                    return;
                }

                if(ResponseUtils.isSuccess(status)) {
                    openBluetoothSettings();
                } else {
                    if (loadingDialog != null) {
                        loadingDialog.cancel();
                    }

                    AppUtils.showShortToast(getString(R.string.txt_start_pivot_bluetooth_failed, deviceItem.device_name));
                }
            }
        });
    }

    /**
     * Success requires both a success status and success true; any other combination ends the flow
     * with the not-in-LAN dialog.
     */
    protected void findDevice(){
        if(!searching) {
            searching = true;
            loadingDialog = DialogHelper.createLoadingDialog(getContext(), R.string.txt_bluetooth_finding_device);

            bluetoothRequest = new DeviceSearcher();
            bluetoothRequest.checkDeviceExists(deviceItem.physical_id, new DeviceSearcher.StatusListener() {
                @Override
                public void onExistResult(int status, boolean success) {
                    if (!isActive()){
                        return;
                    }
                    searching = false;

                    if(ResponseUtils.isSuccess(status) && success) {
                        startPivotBluetooth();
                    }  else {
                        if (loadingDialog != null) {
                            loadingDialog.cancel();
                        }
                        DialogHelper.createResourceDialogDefault(getContext(), R.string.txt_not_in_lan,  R.string.ok);
                    }
                }
            });
        }
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitle(R.string.title_devset_povit_bluetooth);
    }

    @Override
    protected void initViews() {

        bluetoothButton = (LoadingBtn) findView(R.id.config_bluetooth_setting);
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findDevice();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // createContentView reads deviceItem.type() to choose the layout, so deviceItem has to be
        // set from the arguments first.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // device type 7 uses the IPC layout
        if (deviceItem.type() != 7) {
            // Other types get the PT layout; both layouts need a config_bluetooth_setting view,
            // because initViews casts that view to LoadingBtn.
            return inflater.inflate(R.layout.fragment_set_bluetooth_pt, null);
        }
        else {
            return inflater.inflate(R.layout.fragment_set_bluetooth_ipc, null);
        }
    }
}
