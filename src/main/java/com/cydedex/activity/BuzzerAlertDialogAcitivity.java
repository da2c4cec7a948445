/*
 * Shows a buzzer dialog naming the device from the AlarmInfo passed as "device_item", and reports
 * whether stopping the buzzer worked. onCreate opens a ClientCore device handle with this activity
 * as its channel observer, then builds the dialog whose button goes to BuzzerCancelListener.
 * onEventCallback reacts to the buzzer result codes, and onDestroy closes the dialog and releases
 * the handle. The observer's stream callbacks are left empty.
 */
package com.cydedex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;

import com.draralia.ChannelObserver;
import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.R;
import com.cydedex.data.AlarmInfo;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ToastUtils;

/**
 * Buzzer alert dialog
 */
public class BuzzerAlertDialogAcitivity extends Activity implements ChannelObserver {
    private Dialog dialog = null;
    
    AlarmInfo deviceData = null;
    /**
     * -1 means no handle; onDestroy releases the handle only when it is set.
     */
    int deviceHandle = -1;

    Dialog loadingDialog = null;

    final Handler handler = new BuzzerHandler(this);

    private void createDeviceHandle() {
        deviceHandle = -1;
        if (deviceData != null) {
            deviceHandle = ClientCore.CreateDeviceHandle(deviceData.deviceId, 0, this, 3, 0);
        }
    }

    final void onEventCallback(ZEventCode nCode, String content) {
        // Every event first hides the loading dialog. Success closes the alert and finishes the
        // activity, while failure only shows a toast and leaves the alert open for another try.
        // Other codes change nothing further.
        Logger.d("onEventCallback:nCode-" + nCode + "====content:" + content);
        dismissLoading();
        switch (nCode) {
            case Z_OPRATE_BUZZER_OK:
                ToastUtils.showToast(this, R.string.buzzer_stop_success);
                if (dialog != null) {
                    dialog.dismiss();
                }
                finish();
                break;
            case Z_OPRATE_BUZZER_FAILED:
                ToastUtils.showToast(this, R.string.buzzer_stop_failure);
                break;
        }
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void OnAudioData(byte[] data, int length) {
    }

    @Override
    public void OnChannelEvent(int eventId, String eventContent, int errorType) {
    }

    @Override
    public void OnRGBData(int[] rgbdata, int width, int height, int channel) {
    }

    @Override
    public void OnRawData(byte[] data, int length) {
    }

    @Override
    public void OnVideoData(byte[] data, byte[] header, byte[] version, int streamkind, int width, int height) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceData = (AlarmInfo) getIntent().getSerializableExtra("device_item");
        // Without alarm data the activity finishes before creating a handle or a view, so
        // deviceHandle stays -1.
        if (deviceData == null) {
            finish();
            return;
        }
        createDeviceHandle();
        setContentView(R.layout.alarm_buzzer_alert_dialog);

        // The device name fills the format argument of the title string.
        String displayText = String.format(getString(R.string.buzzer_dialog_title), deviceData.deviceName);

        DialogUtils.AlertDialogBuilder builder = DialogUtils.builder(this);
        dialog = builder.setPositiveButton(R.string.alarm_cancel, new BuzzerCancelListener(this)).setMessage(
            displayText).create();
        dialog.show();
    }

    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
        if (deviceHandle != -1) {
            ClientCore.DestroyHandle(deviceHandle);
        }
    }
}
