/*
 * Lets the user choose a device's frame rate from three buttons mapped to 10, 20 and 25. The
 * device arrives serialized in the arguments; init first draws its cached frame rate, then fetches
 * the device again and redraws from the fresh value. A click on a different rate shows a loading
 * dialog and sends the option. The reply either commits the new rate to the selection or restores
 * the previous one. The frameRate field holds the rate last drawn, and it serves both to ignore
 * repeated clicks and as the rollback value.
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
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.ThreeButtonsView;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class FrameRateFragment  extends BaseFragment2 implements ThreeButtonsView.OnButtonClickListener
{
    private ThreeButtonsView frameRateButtons;
    private DeviceItem device;
    /**
     * Shared by the initial fetch and each option change; dismissLoading dismisses it and clears
     * the reference.
     */
    private Dialog loadingDialog = null;
    /**
     * Rate last passed to updateFrameRateSelection; it may hold a value with no button of its own.
     */
    private int frameRate = 0;

    private void dismissLoading()
    {
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The device travels as a Serializable argument under "device_item", and onCreate reads it
     * back.
     */
    public static FrameRateFragment newInstance(DeviceItem deviceItem)
    {
        FrameRateFragment frameRateFragment = new FrameRateFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        frameRateFragment.setArguments(bundle);
        return frameRateFragment;
    }

    private void initButtons()
    {
        setTitle(R.string.txt_setting_item_frame_rate);
        frameRateButtons = (ThreeButtonsView) findView(R.id.tbv_sound_detection_sensitivity);
        frameRateButtons.setOnButtonClickListener(this);
    }

    /**
     * Maps 10 to position 0, 25 to position 2, and every other value, including 20 and an unset 0,
     * to the middle button. For example, a device reporting 15 shows the middle button while
     * frameRate holds 15, so a click on the middle button still sends 20.
     */
    private void updateFrameRateSelection(int frameRate) {
        this.frameRate = frameRate;
        switch (frameRate)
        {
            case 10:
                setButtonPosition(0);
                break;
            case 25:
                setButtonPosition(2);
                break;
            default:
                setButtonPosition(1);
                break;
        }
    }

    private void initData()
    {
        // The cached rate is drawn at once so the buttons show a choice while the fetch runs.
        updateFrameRateSelection(device.frame_rate);
        loadingDialog = DialogHelper.createDefaultLoadingDialog(mContext);

        DeviceApi.getDeviceList(device.physical_id, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int errCode, JSONObject responseData) {
                loadingDialog.dismiss();
                if (ResponseUtils.isSuccess(errCode)) {
                    try {
                        // The first entry of "data" is merged into the same DeviceItem. A parse
                        // failure is only logged, and the old frame_rate is drawn again.
                        JSONObject data = responseData.getJSONArray("data").getJSONObject(0);
                        Nson.fromJson(device, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    updateFrameRateSelection(device.frame_rate);
                } else {
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    /**
     * On success only 10, 20 or 25 move the selection. On failure the buttons return to the rate
     * last drawn.
     */
    public void setFrameRate(final int frameRate)
    {
        DeviceApi.setDeviceOption(device, "frame_rate", frameRate, new HttpCallbacks.ResultCallback()
        {
            @Override
            public void onResult(int errCode)
            {
                dismissLoading();
                if (ResponseUtils.isSuccess(errCode))
                {
                    switch (frameRate)
                    {
                        case 10:
                        case 20:
                        case 25:
                            updateFrameRateSelection(frameRate);
                            break;
                        default:
                            break;
                    }
                    AppUtils.showShortToastRes(R.string.errcode_100100074);
                }
                else
                {
                    updateFrameRateSelection(FrameRateFragment.this.frameRate);
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    public void setButtonPosition(int position)
    {
        frameRateButtons.setPosition(position);
    }

    @Override
    protected void init()
    {
        initButtons();
        initData();
    }

    @Override
    public void onClick(int index)
    {
        // Any index outside 0 to 2 keeps the default of 10.
        int frameRate = 10;
        switch (index)
        {
            case 0:
                frameRate = 10;
                break;
            case 1:
                frameRate = 20;
                break;
            case 2:
                frameRate = 25;
                break;
            default:
                break;
        }
        // Clicking the rate already selected sends no request.
        if (frameRate != this.frameRate)
        {
            loadingDialog = DialogHelper.createDefaultLoadingDialog(mContext);
            setFrameRate(frameRate);
        }
    }

    @Override
    protected void onPreInit(Bundle savedInstanceState) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device is read here in onCreate, because init uses it.
        device = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_frame_rate_setting, container, false);
    }
}
