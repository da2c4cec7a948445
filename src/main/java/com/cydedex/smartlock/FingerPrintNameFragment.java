/*
 * Lets the user give a name to a fingerprint on a hub lock. onCreate reads the device item and
 * fingerprint id from the arguments. initData queries the hub's fingerprint list and prefills the
 * name field with the stored name of the matching id. The finish button sends the name through
 * setHubDeviceOperation with operation code 2. Event 411 is posted after any save reply and on
 * back so the fingerprint list reloads, and the screen closes on a successful save or on back.
 */
package com.cydedex.smartlock;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.fingerprint.FingerListResponse;
import com.cydedex.data.fingerprint.FingerListResponse.FingerItem;
import com.cydedex.http.RequestManager.HttpResultListener;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for add fingerprint name
 */
public class FingerPrintNameFragment extends BaseFragment2 implements
        OnClickListener {

    /* view for input the name of the fingerprint */
    private EditText nameEdit;

    /* finished button to finish adding fingerprint */
    private View finishButton;

    /* id of the fingerprint */
    private String fingerId;

    private DeviceItem deviceItem;

    private Dialog loadingDialog;

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Created before the query and dismissed in its callback; it is nulled only if it was
        // still showing.
        loadingDialog = DialogHelper.createDefaultLoadingDialog(activity);
        DeviceApi.queryHubDevice(deviceItem, new HttpResultListener() {
            @Override
            public void onHttpResult(int requestId, JSONObject response) {
                // Replies that arrive after the fragment is no longer valid are dropped, so no
                // views are touched.
                if (!isFragmentValid()) {
                    return;
                }
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                if (ResponseUtils.isSuccess(requestId)) {
                    FingerListResponse fingerResoponse = new com.google.gson.Gson()
                            .fromJson(response.toString(),
                                    FingerListResponse.class);
                    List<FingerItem> fingers = fingerResoponse.getData();
                    if (!SystemUtils.isListEmpty(fingers)) {
                        // Show the current name of the first matching fingerprint
                        for (FingerItem user : fingers) {
                            // Ids are compared ignoring case, and the first match ends the loop.
                            if (fingerId.equalsIgnoreCase(user.getFinger_id())) {
                                // A stored name that is empty leaves the field as it is.
                                if (!TextUtils.isEmpty(user.getFinger_name())) {
                                    nameEdit.setText(user.getFinger_name());
                                }
                                return;
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_smartlock_finger_print_add);
        finishButton = findView(R.id.btn_add_new_fingerprint_finish);
        finishButton.setOnClickListener(this);
        // initData's callback writes into this field later, once the query reply arrives.
        nameEdit = (EditText) findView(R.id.et_fingerprint_name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_add_new_fingerprint_finish:
            String name = nameEdit.getText().toString();
            // An empty field is rejected with a toast and nothing is sent; TextUtils.isEmpty does
            // not trim, so a name of "  " passes.
            if (TextUtils.isEmpty(name)) {
                AppUtils.showShortToast("Please input the name for fingerprint");
                return;
            }
            addFingerprint(name);
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        fingerId = (String) serializeFromArguments("extra_finger_id");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup containerView) {
        return inflater.inflate(R.layout.fragment_finger_print_add_name, null);
    }

    /**
     * Add fingerprint with the input name
     */
    private void addFingerprint(String name) {
        final Dialog progressDialog;
        // The payload is a one-element array such as [{"finger_id":…, "finger_name":"Left
        // thumb"}].
        JSONArray array = new JSONArray();
        JSONObject obj = new JSONObject();
        try {
            obj.put("finger_id", fingerId);
            obj.put("finger_name", name);
            array.put(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressDialog = DialogHelper.createDefaultLoadingDialog(activity);
        // Operation code 2 with the JSON array as its payload, sent for this device.
        DeviceApi.setHubDeviceOperation(deviceItem, 2,
                array.toString(), new HttpResultListener() {

                    @Override
                    public void onHttpResult(int requestId, JSONObject response) {
                        if (!isFragmentValid()) {
                            return;
                        }
                        // Event 411 follows any result, success or failure, so the list always
                        // reloads; the screen closes only on success.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        PermissionResultPoster.postResult(new EventMessage(411));
                        if (!ResponseUtils.isSuccess(requestId)) {
                            AppUtils.showShortToast("Failed to save the fingerprint name");
                            return;
                        }
                        // Only a successful save closes the screen; on failure the user stays here
                        // and can retry.
                        finish();
                    }
                });
    }

    @Override
    public boolean onBackPressed() {
        // Backing out also posts 411, so the list screen reloads even when nothing was saved;
        // returning true marks the back press as handled.
        PermissionResultPoster.postResult(new EventMessage(411));
        finish();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
