/*
 * Edits one fingerprint of a smart lock: renames it through an HTTP call and deletes it through a
 * DeviceAccSetEngine request. The device and the FingerItem arrive as arguments in onCreate. The
 * toolbar's right action checks the name and calls updateFingerName; the delete button sends an
 * op_type 7 request whose reply returns to onResult6 under what 31. Rename posts event 413 and
 * delete posts event 412, and each then goes back.
 */
package com.cydedex.smartlock;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.fingerprint.FingerListResponse;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.http.RequestManager;
import com.cydedex.library.activity.ToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指纹编辑fragment
 */
public class FingerPrintEditFragment extends ToolbarFragment implements DeviceAccSetEngine.AccSetListener, View.OnClickListener {

    /**
     * Argument key for the FingerListResponse.FingerItem being edited; callers supply it together
     * with "device_item".
     */
    public static String EXTRA_FINGERPRINT_ITEM = "extra_fingerprint_item";
    private DeviceAccSetEngine accSetEngine;
    private EditText nameEdit;
    private FingerListResponse.FingerItem fingerPrintItem;
    private DeviceItem deviceItem;
    private View deleteButton;

    /**
     * Set while a delete is in flight and cleared when its reply arrives.
     */
    private Dialog progressDialog;

    /**
     * Body is {"op_type":7,"request_data":{"passive_id":id,"finger_id":[fingerId]}}; finger_id is
     * an array holding this one id.
     */
    private void sendDeleteRequest() {
        JSONObject object = new JSONObject();
        try {
            object.put("op_type", 7);
            JSONObject data = new JSONObject();
            data.put("passive_id", deviceItem.physical_id);
            JSONArray array = new JSONArray();
            array.put(fingerPrintItem.getFinger_id());
            data.put("finger_id", array);
            object.put("request_data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        accSetEngine.setCommonDevice(object.toString());
        // The loading dialog is created after the request is handed to the engine.
        progressDialog = DialogHelper.createDefaultLoadingDialog(activity);
    }

    /**
     * 更新指纹名字
     */
    private void updateFingerName(final String name) {
        // Sends [{"finger_id":id,"finger_name":name}] through setHubDeviceOperation with operation
        // 2.
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();
        try {
            object.put("finger_id", fingerPrintItem.getFinger_id());
            object.put("finger_name", name);
            array.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Dialog progress = DialogHelper.createDefaultLoadingDialog(activity);

        RequestManager.HttpResultListener listener = new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                // Event 413 is posted for every response code, and before the attach check, so it
                // is sent even if the fragment is gone.
                PermissionResultPoster.postResult(new EventMessage(413));
                if (!isAttached()) {
                    return;
                }
                // When still attached, the dialog is dismissed and the screen goes back whatever
                // the response code.
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                goBack();
            }
        };
        DeviceApi.setHubDeviceOperation(deviceItem, 2, array.toString(), listener);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {

    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    protected void onRightClick() {
        String name = nameEdit.getText().toString();
        // Only an empty string is rejected; a name made of spaces passes.
        if (TextUtils.isEmpty(name)) {
            AppUtils.showShortToast("The finger name can not be null");
        } else {
            updateFingerName(name);
        }
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_smartlock_finger_prints);
        nameEdit = (EditText) findViewById(R.id.et_fingerprint_name);
        // fingerPrintItem must already be set by onCreate from the arguments.
        nameEdit.setText(fingerPrintItem.getFinger_name());
        deleteButton = findViewById(R.id.btn_delete_fingerprint);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onResult6(int what, boolean success, String result) {
        // Replies that arrive after detach are ignored.
        if (!isAttached()) {
            return;
        }
        switch (what) {
            case 31:
                if (null != progressDialog && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (success) {
                    int opType = JsonUtil.getInt(result, "op_type");
                    // Only an op 7 acknowledgement closes the screen; other op types leave it open
                    // with the dialog dismissed.
                    if (7 == opType) {
                        PermissionResultPoster.postResult(new EventMessage(412));
                        goBack();
                    }
                } else {
                    // On failure the screen stays open, so delete can be tapped again.
                    AppUtils.showShortToast(result);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete_fingerprint:
                sendDeleteRequest();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        fingerPrintItem = (FingerListResponse.FingerItem) serializeFromArguments(EXTRA_FINGERPRINT_ITEM);
        // The engine is bound to the hub id; deleted fingerprints are addressed by the lock's
        // physical_id.
        accSetEngine = new DeviceAccSetEngine(deviceItem.hub_id);
        accSetEngine.setCallback(this);
    }

    @Override
    public void onDestroy() {
        // Releases the engine created in onCreate, which was registered with this fragment as its
        // callback.
        accSetEngine.release();
        accSetEngine = null;
        super.onDestroy();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_finger_print_edit, null);
    }
}
