/*
 * Turns the text of a scanned QR code or barcode into the next step of adding a device.
 * handleDecode strips spaces and passes the text to handleScanResult. That method either reads an
 * add mode straight from JSON or asks the server through requestAddToken, whose reply fills the
 * shared statusInfo. dispatchAddMode then picks a follow-up fragment or dialog. Some modes first
 * query DeviceManager or run a DeviceSearcher search, and the devices found are handed to the next
 * fragment in a fresh StatusInfo. Each dialog helper calls onPause, waits 500 ms on the calling
 * thread, then calls onResume.
 */
package com.cydedex.ui.devadd.qrcode;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.google.zxing.Result;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DeviceSearcher;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;
import com.cydedex.ui.devadd.PowerUpFragment;
import com.cydedex.ui.devadd.SelectIpcFragment;
import com.cydedex.ui.devadd.kit.KitTypeFragment;
import com.cydedex.ui.devadd.lan.LanConnectTipFragment;
import com.cydedex.ui.devadd.repeater.RepeaterListFragment;
import com.cydedex.ui.devadd.wifi.IpcCountFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  二维码扫描基类，包含扫描结果的各种自动处理逻辑，各个子类添加子视图布局即可使用
 */
public abstract class QrAddBaseFragment extends AddDeviceBaseFragment {

    /**
     * Shared by queryDeviceList and requestAddToken; each callback dismisses it and sets it back
     * to null.
     */
    private Dialog loadingDialog;

    /**
     * Kept so that a new invalid-code dialog is built only when none exists or the previous one is
     * no longer showing.
     */
    private Dialog invalidCodeDialog;

    private Dialog updateAppDialog;

    private Dialog beamDialog;

    /**
     * Created by openPlatformDevices and reset and cleared in onDestroyView, so a search still
     * running when the view goes away is stopped.
     */
    protected DeviceSearcher scanHelper = null;

    /**
     * Replaced by a new filtered list on every queryDeviceList result, and read by
     * dispatchDeviceList and the open*Select methods.
     */
    private List<DeviceItem> deviceList = null;

    /**
     * Used when two or more matching devices were found; the whole list travels as repeaterList in
     * a fresh StatusInfo.
     */
    private void openRepeaterSelect() {
        StatusInfo statusInfo = new StatusInfo(0);
        statusInfo.repeaterList = deviceList;
        showFragment(RepeaterListFragment.newInstance(statusInfo), true);
    }

    /**
     * Handles add mode 1001 with a new StatusInfo flagged isZink, not the scanned statusInfo.
     */
    private void openZinkAdd(){
        StatusInfo statusInfo = new StatusInfo(0);
        statusInfo.isZink = true;
        showFragment(IpcCountFragment.newInstance(statusInfo), true);
    }

    /**
     * Picks a screen by how many devices matched: none shows the beam dialog, two or more open the
     * repeater list, and exactly one opens channel selection if its type is 30 or device selection
     * otherwise. Example: one type-30 device with 3 passive devices calls openChannelSelect(3); if
     * passive_device is null, it calls openChannelSelect(0).
     */
    private void dispatchDeviceList() {
        if (!SystemUtils.isListEmpty(deviceList)) {
            if (deviceList.size() == 1) {
                DeviceItem deviceItem = deviceList.get(0);
                if (deviceItem.type() == 30) {
                    ArrayList<AccessItem> passiveDevList = deviceItem.passive_device;
                    openChannelSelect(passiveDevList != null ? passiveDevList.size() : 0);
                }
                else {
                    openDeviceSelect();
                }
            }
            else {
                openRepeaterSelect();
            }
        }
        else {
            showBeamDialog();
        }
    }

    /**
     * Shown for add modes above 4 that are not 1001–1003, and for JSON codes carrying "meqr". In
     * QrScanFragment, the direct onPause and onResume calls stop and restart the camera preview.
     */
    private void showUpdateAppDialog() {
        onPause();
        if (updateAppDialog == null || !updateAppDialog.isShowing()) {
            // If the previous dialog is still showing, it is left in place and no second one is
            // created.
            updateAppDialog = DialogHelper.createResourceDialogFull(activity, R.string.txt_update_app_title, R.string.txt_update_app_content, R.string.cancel, R.string.txt_update_now, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button opens the store page.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        openMarket();
                    }
                }
            });
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        onResume();
    }

    /**
     * Any device that is not owned, or whose type is not 15, 16 or 30, is dropped before dispatch.
     */
    private void queryDeviceList() {
        loadingDialog = DialogHelper.createDefaultLoadingDialog(activity);
        DeviceManager manager = DeviceManager.getInstance();
        if (manager != null) {
            manager.queryAllDevices(new DeviceManager.DeviceItemsCallback() {
                @Override
                public void onResult(List<DeviceItem> list) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    // A new list is built even when the query returns null or empty, so that case
                    // reaches dispatchDeviceList as an empty list and shows the beam dialog.
                    deviceList = new ArrayList<>();

                    if (!SystemUtils.isListEmpty(list)) {
                        for (DeviceItem item : list) {
                            if (item.isOwned() && (item.type() == 15
                                    || item.type() == 16
                                    || item.type() == 30)) {
                                deviceList.add(item);
                            }
                        }
                    }

                    // The dispatch is posted through runOnUi, so the fragment change or dialog
                    // happens on the UI thread whichever thread delivers the result.
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            dispatchDeviceList();
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds a store URI from this app's package name; FLAG_ACTIVITY_NEW_TASK starts the store
     * screen as its own task.
     */
    private void openMarket() {
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Add mode 4 ends here: nothing is shown, and the scan screen stays as it is.
     */
    private void handleNoAction() {
    }

    /**
     * Add mode 1003 goes through here to the owned-device query.
     */
    private void scanDevices() {
        queryDeviceList();
    }

    /**
     * Add mode 1002. Once the search ends, the loading dialog is dismissed. No screen change is
     * made if the fragment is no longer active. An empty result opens PowerUpFragment and a
     * non-empty one opens SelectIpcFragment, both with a new StatusInfo flagged
     * is_new_platform_dev.
     */
    private void openPlatformDevices() {
        scanHelper = new DeviceSearcher();

        final Dialog dialog = DialogHelper.createDefaultLoadingDialog(activity);
        scanHelper.searchFilteredDevices(new DeviceSearcher.ListResultListener() {
            @Override
            public void onResult(List<AddDevInfo> list) {
                dialog.dismiss();

                if (!isActive()) {
                    return ;
                }

                StatusInfo statusInfo = new StatusInfo(0);
                statusInfo.is_new_platform_dev = true;
                if (SystemUtils.isListEmpty(list)) {
                    showFragment(PowerUpFragment.newInstance(statusInfo), true);
                }
                else {
                    showFragment(SelectIpcFragment.newInstance(statusInfo, (ArrayList) list), true);
                }
            }
        });
    }

    /**
     * Every call in this class passes the statusInfo field, so the parameter and this.statusInfo
     * are the same object. Modes below 1 show the invalid-code dialog. Any value outside 1–4 and
     * 1001–1003, for example 5 or 1004, falls to the update-app dialog.
     */
    private void dispatchAddMode(StatusInfo statusInfo) {
        if (statusInfo.add_mode < 1) {
            this.showInvalidCodeDialog();
        }
        else {
            switch (statusInfo.add_mode) {
                case 1:
                    showFragment(TurnOffSilentFragment.newInstance(this.statusInfo), true);
                    break;
                case 2:
                    showFragment(LanConnectTipFragment.newInstance(this.statusInfo), true);
                    break;
                case 3:
                    showFragment(KitTypeFragment.newInstance(this.statusInfo), true);
                    break;
                case 4:
                    handleNoAction();
                    break;
                case 1003:
                    scanDevices();
                    break;
                case 1002:
                    openPlatformDevices();
                    break;
                case 1001:
                    openZinkAdd();
                    break;
                default:
                    showUpdateAppDialog();
                    break;
            }
        }
    }

    /**
     * Used when exactly one matching device was found and its type is not 30.
     */
    private void openDeviceSelect() {
        StatusInfo statusInfo = new StatusInfo(0);
        statusInfo.repeaterList = deviceList;
        showFragment(com.cydedex.ui.devadd.onekey.IpcCountFragment.newInstance(statusInfo), true);
    }

    /**
     * num is the passive-device count of the single type-30 device and is passed on as
     * oldDeviceChannel.
     */
    private void openChannelSelect(int num) {
        StatusInfo statusInfo = new StatusInfo(0);
        statusInfo.repeaterList = deviceList;
        statusInfo.oldDeviceChannel =  num;
        showFragment(com.cydedex.ui.devadd.repeater.IpcCountFragment.newInstance(statusInfo), true);
    }

    /**
     * Protected so that subclasses can report bad input the same way; it uses the same pause, 500
     * ms wait and resume sequence as the other dialogs.
     */
    protected void showInvalidCodeDialog() {
        onPause();
        if (invalidCodeDialog == null || !invalidCodeDialog.isShowing()) {
            invalidCodeDialog = DialogHelper.createResourceDialogDefault(activity, R.string.invalid_code, R.string.ok);
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        onResume();
    }

    /**
     * Shown when the device query leaves no owned device of type 15, 16 or 30.
     */
    protected void showBeamDialog(){
        onPause();
        if (beamDialog == null || !beamDialog.isShowing()) {
            beamDialog = DialogHelper.createResourceDialogDefault(activity, R.string.txt_adddev_type_automatic_need_beam, R.string.ok);
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        onResume();
    }

    /**
     * Only the space character is removed, so "AB 12" becomes "AB12", while tabs and newlines are
     * kept. Text that is empty after this shows the invalid-code dialog instead of being parsed.
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {

        //  格式化字符串
        String resultText = rawResult.getText().replace(" ", "");

        if (TextUtils.isEmpty(resultText)) {
            this.showInvalidCodeDialog();
        }
        else {
            Logger.logInfo(resultText);
            handleScanResult(resultText);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (scanHelper != null) {
            scanHelper.resetState();
            scanHelper = null;
        }
    }

    /**
     * Callers in this class pass exactly one of sku or barcode and leave the other null. On
     * success, each key present under "data" overwrites the matching statusInfo field, and absent
     * keys keep their earlier values. On a server error, a toast shows the message for err.
     */
    protected void requestAddToken(String sku, String barcode) {
        loadingDialog = DialogHelper.createDefaultLoadingDialog(activity);

        DeviceApi.searchDevices(sku, barcode, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int err, JSONObject json) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Logger.logInfo("json = " + json.toString());
                // If the reply has no "data" object, nothing is dispatched and no dialog appears;
                // a JSONException is only printed.
                if (ResponseUtils.isSuccess(err)) {
                    try {
                        if (json.has("data")) {
                            JSONObject data = json.getJSONObject("data");
                            if (data != null) {
                                if (data.has("adding_token")) {
                                    statusInfo.adding_token = data.getString("adding_token");
                                }
                                if (data.has("add_mode")) {
                                    statusInfo.add_mode = data.getInt("add_mode");
                                }
                                if (data.has("is_support_5G")) {
                                    statusInfo.is_support_5G = data.getInt("is_support_5G");
                                }
                                if (data.has("product_url")) {
                                    statusInfo.product_url = data.getString("product_url");
                                }
                                if (data.has("brightness")) {
                                    statusInfo.brightness = data.getInt("brightness");
                                }
                                if (data.has("distance")) {
                                    statusInfo.distance = data.getInt("distance");
                                }
                            }
                            // Runs even when "data" had no add_mode, in which case the add_mode
                            // already held in statusInfo decides the next step.
                            dispatchAddMode(statusInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(err));
                }
            }
        });
    }

    protected void handleScanResult(String resultText) {
        // Any text containing "{" is parsed as JSON. The keys are tried in the order sku, cm,
        // meqr, and the first one present wins. A parse failure is printed and shows the
        // invalid-code dialog.
        if (resultText.contains("{")) {
            try {
                JSONObject json = new JSONObject(resultText);

                if (json.has("sku")) {
                    requestAddToken(json.getString("sku"), null);
                }
                else if (json.has("cm")) {
                    // The cm value is used as the add mode directly, with no server call. A
                    // non-numeric value makes getInt throw, which lands in the catch below and
                    // shows the invalid-code dialog.
                    statusInfo.add_mode = json.getInt("cm");
                    dispatchAddMode(statusInfo);
                }
                else if (json.has("meqr")) {
                    showUpdateAppDialog();
                }
                else {
                    showInvalidCodeDialog();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showInvalidCodeDialog();
            }
        }
        else {
            // Text without "{" is sent to the server as a barcode only if it is exactly 15
            // characters long; 14 or 16 characters show the invalid-code dialog.
            if (resultText.length() == 15) {
                requestAddToken(null, resultText);
            }
            else {
                showInvalidCodeDialog();
            }
        }
    }
}
