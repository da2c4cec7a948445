/*
 * Reads and changes a device's sound detection switch and sensitivity through DeviceApi. onCreate
 * takes the device id and type from the arguments. initViews binds the views and listeners and
 * calls loadDeviceInfo, which fetches the device and feeds its current values to updateSwitch and
 * updateSensitivity. Switch changes and sensitivity clicks each send one field to the server. Only
 * on success do they update the cached soundDetection or sensitivity and the views, and the
 * sensitivity section is shown only while detection is on.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.ThreeButtonsView;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundDetectionFragment extends BaseFragment2 implements LoadingSwitch.OnSwitchListener,
        ThreeButtonsView.OnButtonClickListener {

    private Dialog loadingDialog;
    private TextTextItemView switchItemView;
    private LoadingSwitch loadingSwitch;
    private View containerView;

    private ThreeButtonsView sensitivityButtons;

    private String deviceId;
    private int type;
    private int soundDetection;
    private int sensitivity;
    private DeviceItem deviceItem;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_sound_detection, null);
    }

    /**
     * Stores the device id under "extra_device_id" and the type under "type", the keys onCreate
     * reads; the type is passed unchanged to every setDeviceField call.
     */
    public static SoundDetectionFragment newInstance(String deviceId, int type) {
        SoundDetectionFragment soundDetectionFragment = new SoundDetectionFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_device_id", deviceId);
        bundle.putInt("type", type);
        soundDetectionFragment.setArguments(bundle);
        return soundDetectionFragment;
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_item_sound_detection);
    }

    @Override
    protected void initViews() {

        switchItemView = (TextTextItemView) findView(R.id.item_sound_detection_switch);
        loadingSwitch = switchItemView.getLoadingSwitchView();
        containerView = findView(R.id.ll_container);
        sensitivityButtons = (ThreeButtonsView) findView(R.id.tbv_sound_detection_sensitivity);

        // The switch shows state 1 until loadDeviceInfo reports the real value.
        loadingSwitch.setSwitchState(1);

        bindListeners();

        loadDeviceInfo();
    }

    public void loadDeviceInfo() {

        loadingDialog = DialogHelper.createDefaultLoadingDialog(getContext());
        DeviceApi.getDeviceList(deviceId, new RequestManager.HttpResultListener() {

            @Override
            public void onHttpResult(int errCode, JSONObject response) {
                // The dialog is closed on every result, whether the request succeeded or not.
                loadingDialog.dismiss();
                if (!ResponseUtils.isSuccess(errCode)) {
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                    return;
                }

                JSONObject data;
                try {
                    // Only the first entry of the "data" array is used. A parse failure leaves
                    // deviceItem as it was, which on the first load is null and leads to the error
                    // toast below.
                    data = response.getJSONArray("data").getJSONObject(0);
                    deviceItem = DeviceItem.createFromJson(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (deviceItem != null) {
                    updateSwitch(deviceItem.sound_detection);
                    updateSensitivity(deviceItem.sound_sensitivity);
                } else {
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    public void bindListeners() {

        loadingSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {

            @Override
            public void onCheckedChanged(View switchView, int nSwitchState) {

                // The new state is sent as is: state 1 enables detection, and any other state
                // sends 0.
                if (nSwitchState == 1) {
                    setSoundDetection(1);
                } else {
                    setSoundDetection(0);
                }
            }
        });

        sensitivityButtons.setOnButtonClickListener(this);
    }

    private void setSoundDetection(final int flag){

        // The switch shows loading until the reply arrives. On success the views follow flag; on
        // failure the switch's cancel is called and the server's error message is shown.
        loadingSwitch.setLoading(true);
        DeviceApi.setDeviceField(deviceId, type, "sound_detection", flag, new HttpCallbacks.ResultCallback() {

            @Override
            public void onResult(int nErr) {

                loadingSwitch.setLoading(false);
                if (ResponseUtils.isSuccess(nErr)) {
                    updateSwitch(flag);
                    AppUtils.showShortToastRes(R.string.errcode_100100074);
                } else {
                    loadingSwitch.cancel();
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(nErr));
                }
            }
        });
    }

    @Override
    public void onClick(final int index) {

        // Clicking the level already selected sends nothing. sensitivity holds the last loaded or
        // confirmed value, and it is 0 before loadDeviceInfo answers, so index 0 is skipped until
        // then.
        if(sensitivity == index)
            return;

        loadingDialog = DialogHelper.createDefaultLoadingDialog(activity);
        DeviceApi.setDeviceField(deviceId, type, "sound_sensitivity", index,
                new HttpCallbacks.ResultCallback() {

                    @Override
                    public void onResult(int nErr) {
                        loadingDialog.dismiss();
                        if (ResponseUtils.isSuccess(nErr)) {
                            updateSensitivity(index);
                            AppUtils.showShortToastRes(R.string.errcode_100100074);
                        } else {
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(nErr));
                        }
                    }
                });
    }

    private void updateSwitch(final int soundDetection) {

        this.soundDetection = soundDetection;
        // Only 1 counts as on and shows the sensitivity section; any other value, such as 0 or 2,
        // turns the switch off and hides the section with GONE.
        if (soundDetection == 1) {
            containerView.setVisibility(View.VISIBLE);
            loadingSwitch.setSwitchState(1);
        } else {
            loadingSwitch.setSwitchState(0);
            containerView.setVisibility(View.GONE);
        }
    }

    private void updateSensitivity(final int sensitivity){

        // onClick compares against this cached value to skip repeat requests.
        this.sensitivity = sensitivity;
        sensitivityButtons.setPosition(sensitivity);
    }

    @Override
    public void onSwitchClick(View switchView, int nOldSwitchState) {

        // Sends the opposite of the old state: old state 1 sends 0, and any other old state sends
        // 1.
        if (nOldSwitchState == 1) {
            setSoundDetection(0);
        } else {
            setSoundDetection(1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is dereferenced directly, so the fragment must be created through
        // newInstance or otherwise be given arguments.
        deviceId = getArguments().getString("extra_device_id");
        type = getArguments().getInt("type");
    }

}
