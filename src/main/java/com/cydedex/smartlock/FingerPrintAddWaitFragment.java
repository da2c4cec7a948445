/*
 * Waits for a fingerprint to be enrolled on a smart lock by polling its status through a
 * DeviceAccSetEngine bound to the device's hub. A Handler message with what 1 triggers an op_type
 * 3 query, first sent 3 seconds after onInitData. onResult6 queues the next poll 3 seconds later
 * while the status is 2 or result_data is empty; on status 1 it posts event 411 and opens
 * FingerPrintNameFragment with the finger id. A failed query turns the button into retry, which
 * sends op_type 4 and resumes polling once acknowledged. Otherwise the button sends op_type 5 and
 * closes the screen once acknowledged.
 */
package com.cydedex.smartlock;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.widget.LoadingBtn;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加指纹等待提交
 */

public class FingerPrintAddWaitFragment extends BaseFragment2 implements View.OnClickListener, DeviceAccSetEngine.AccSetListener {

    private DeviceAccSetEngine accSetEngine;
    private LoadingBtn cancelButton;
    private DeviceItem deviceItem;
    private TextView tipText;

    /**
     * Chooses what the single button sends: true after a failed poll (op 4, retry), false
     * otherwise (op 5, stop).
     */
    private boolean addFailed = false;

    /**
     * Message 1 runs one poll; polling continues only because each reply queues the next message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                pollFingerprintStatus();
            }
        }
    };


    /**
     * Request shape is {"op_type":5,"request_data":{"passive_id":physical_id}}, the same as the op
     * 3 and op 4 builders except for op_type.
     */
    private void sendStopAddRequest() {
        JSONObject object = new JSONObject();
        try {
            object.put("op_type", 5);
            JSONObject data = new JSONObject();
            data.put("passive_id", deviceItem.physical_id);
            object.put("request_data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        accSetEngine.setCommonDevice(object.toString());
    }

    /**
     * 轮询指纹状态
     */
    private void pollFingerprintStatus() {
        // Sent with getCommonDevice, unlike the op 4 and op 5 requests that use setCommonDevice;
        // its reply is handled under what 32.
        JSONObject object = new JSONObject();
        try {
            object.put("op_type", 3);
            JSONObject data = new JSONObject();
            data.put("passive_id", deviceItem.physical_id);
            object.put("request_data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        accSetEngine.getCommonDevice(object.toString());
    }

    /**
     * Passes the device and the reported finger id so the next screen can name that fingerprint.
     */
    private void openNameFingerprint(String fingerId) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putString("extra_finger_id", fingerId);
        startFragment(FingerPrintNameFragment.class, bundle);
    }

    private void sendRetryRequest() {
        JSONObject object = new JSONObject();
        try {
            object.put("op_type", 4);
            JSONObject data = new JSONObject();
            data.put("passive_id", deviceItem.physical_id);
            object.put("request_data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        accSetEngine.setCommonDevice(object.toString());
    }

    /**
     * Sets addFailed so the next button tap retries instead of stopping.
     */
    private void showAddFailed() {
        addFailed = true;
        tipText.setText(R.string.txt_smartlock_finger_print_add_failed);
        cancelButton.setText(R.string.retry);
    }

    /**
     * Resets addFailed so the button stops enrollment again.
     */
    private void showAddTip() {
        addFailed = false;
        tipText.setText(R.string.txt_smartlock_finger_print_add_new_add_tip);
        cancelButton.setText(R.string.cancel);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // First poll after 3000 ms; later polls depend on replies.
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_smartlock_finger_print_add);
        tipText = (TextView) findViewById(R.id.tv_add_tip);
        cancelButton = (LoadingBtn) findViewById(R.id.btn_add_new_fingerprint_cancel);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onResult6(int what, boolean success, String result) {
        switch (what) {
            // Handles acknowledgements for op 5 (post 411 and close) and op 4 (restore the tip and
            // restart polling); a failure only shows the result text as a toast.
            case 31:
                if (success) {
                    int opType = JsonUtil.getInt(result, "op_type");
                    if (5 == opType) {
                        PermissionResultPoster.postResult(new EventMessage(411));
                        finishFragment();
                    } else if (opType == 4) {
                        showAddTip();
                        handler.sendEmptyMessageDelayed(1, 3000);
                    }
                } else {
                    AppUtils.showShortToast(result);
                }
                break;
            case 32:
                if (success) {
                    int opType = JsonUtil.getInt(result, "op_type");
                    // Replies with any other op_type queue nothing, so polling stops.
                    if (3 == opType) {
                        String data = JsonUtil.getString(result, "result_data");
                        if (!TextUtils.isEmpty(data)) {
                            int fingerprintStatus = JsonUtil.getInt(data, "cur_fingerprint_status");
                            // Status 1 ends polling; any status other than 1 or 2 also queues
                            // nothing and stops it.
                            if (1 == fingerprintStatus) {
                                PermissionResultPoster.postResult(new EventMessage(411));
                                String fingerId = JsonUtil.getString(data, "finger_id");
                                openNameFingerprint(fingerId);
                            } else if (2 == fingerprintStatus) {
                                //指纹操作中
                                handler.sendEmptyMessageDelayed(1, 3000);
                            }
                        } else {
                            // Empty result_data counts as not finished yet and queues another
                            // poll.
                            handler.sendEmptyMessageDelayed(1, 3000);
                        }
                    }
                } else {
                    // A failed poll queues no further message and offers retry.
                    showAddFailed();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_new_fingerprint_cancel:
                if (addFailed) {
                    sendRetryRequest();
                } else {
                    sendStopAddRequest();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        // The engine is bound to the hub id, while each request addresses the lock by physical_id
        // as passive_id; the "device_item" argument is required.
        accSetEngine = new DeviceAccSetEngine(deviceItem.hub_id);
        accSetEngine.setCallback(this);
    }

    @Override
    public void onDestroy() {
        // Pending poll messages are removed before the engine is released and nulled, so a queued
        // message cannot reach pollFingerprintStatus with a null engine.
        handler.removeCallbacksAndMessages(null);
        accSetEngine.release();
        accSetEngine = null;
        super.onDestroy();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_finger_print_add_wait, null);
    }
}
