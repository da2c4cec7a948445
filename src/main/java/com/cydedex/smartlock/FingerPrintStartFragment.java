/*
 * First step of adding a fingerprint to a hub lock. Tapping start sends an op_type 4 request for
 * this lock through a DeviceAccSetEngine bound to the hub id, then shows a loading dialog. The
 * engine reports back through onResult6. A type 31 result dismisses the dialog; success with
 * op_type 4 opens FingerPrintAddWaitFragment with the same device item, and failure shows the
 * returned data as a toast. The engine is created in onCreate and released in onDestroy.
 */
package com.cydedex.smartlock;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DeviceAccSetEngine.AccSetListener;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for add start to add a fingerprint
 */
public class FingerPrintStartFragment extends BaseFragment2 implements
        OnClickListener, AccSetListener {

    private View startButton;

    private DeviceAccSetEngine accSetEngine;

    private DeviceItem deviceItem;

    private Dialog loadingDialog;

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_smartlock_finger_print_add);
        startButton = findView(R.id.btn_add_new_fingerprint_start);
        startButton.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        // The engine is tied to the hub, and setting the callback routes its results to onResult6.
        accSetEngine = new DeviceAccSetEngine(deviceItem.hub_id);
        accSetEngine.setCallback(this);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup containerView) {
        return inflater.inflate(R.layout.fragment_finger_print_add_start, null);
    }

    @Override
    public void onDestroy() {
        // Released and nulled here, so no engine call may follow onDestroy.
        accSetEngine.release();
        accSetEngine = null;
        super.onDestroy();
    }

    /**
     * Call back from the lock
     */
    @Override
    public void onResult6(int nType, boolean bSuccess, String data) {
        switch (nType) {
        // Only result type 31 is handled; every other type is ignored and leaves the dialog as it
        // is.
        case 31:
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            if (bSuccess) {
                // op_type is read from the returned JSON; any value other than 4 is ignored after
                // the dialog has been dismissed.
                int opType = JsonUtil.getInt(data, "op_type");
                // Answer to the op_type 4 request sent from onClick
                if (opType == 4) {
                    openNameFragment();
                }
            } else {
                // On failure the returned data string is shown to the user as the message.
                AppUtils.showShortToast(data);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_add_new_fingerprint_start:
            // Builds {"op_type":4,"request_data":{"passive_id":<physical_id>}}, naming the lock by
            // its physical id.
            JSONObject requestJson = new JSONObject();
            try {
                requestJson.put("op_type", 4);
                JSONObject requestData = new JSONObject();
                requestData.put("passive_id", deviceItem.physical_id);
                requestJson.put("request_data", requestData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            accSetEngine.setCommonDevice(requestJson.toString());
            // Dismissed in onResult6 when the type 31 reply arrives.
            loadingDialog = DialogHelper.createDefaultLoadingDialog(activity);
            break;
        default:
            break;
        }
    }

    /**
     * Open next fragment for this fingerprint
     */
    private void openNameFragment() {
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        // The same device item travels on to the waiting step.
        startFragment(FingerPrintAddWaitFragment.class, args);
    }
}
