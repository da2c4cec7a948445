/*
 * Settings page for one device's motion sensitivity, identified by the id and type passed in the
 * arguments. Each resume reloads the device list, takes its first device, and shows its
 * sensitivity on a three-button view plus a tip text, the tip only when isSggBuild() bound that
 * view. Tapping a button other than the current one sends "motion_sensitivity" to the server;
 * success applies the new value and failure re-applies the old one. The detection-area row opens
 * ZoneDecPlayActivity once a device has loaded.
 */
package com.cydedex.ui.devset.zonedetection;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.ThreeButtonsView;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONException;
import org.json.JSONObject;

public class ZoneDetectionSettingsFragment extends BaseFragment2 implements View.OnClickListener, ThreeButtonsView.OnButtonClickListener {
    private String                  mUserId;
    private Dialog                  mDialog;
    private ThreeButtonsView        mButtonsView;
    private TextTextItemView        mDetectAreaItem;
    private DeviceItem              mItem;
    private TextView tip_txt;
    private int                     mType;
    private int                     channelId;

    /**
     * Last confirmed sensitivity; starts at 0 and changes only through applySensitivity.
     */
    private int                     mSensitivity = 0;

    /**
     * The argument keys written here must match the ones onCreate reads.
     */
    public static ZoneDetectionSettingsFragment newInstance(String userId, int type, int channelId) {
        ZoneDetectionSettingsFragment fragment = new ZoneDetectionSettingsFragment();

        Bundle args = new Bundle();
        args.putString("extra_device_id", userId);
        args.putInt("type", type);
        args.putInt("EXTRA_CHANNEL_ID", channelId);
        fragment.setArguments(args);

        return fragment;
    }
    @Override
    protected void initialize(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_item_zone_detection_setting);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_motion_detection_settings, null);
    }

    @Override
    protected void setupViews() {
        mButtonsView = findView(R.id.tbv_motion_detection_setting);
        mDetectAreaItem = findView(R.id.item_detection_area);
        // tip_txt is looked up only in this build; otherwise it stays null and updateTipText
        // returns early.
        if (AppConfig.isSggBuild()) {
            tip_txt = findView(R.id.item_tip);
            tip_txt.setText(" ");
        }
        bindListeners();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_detection_area:
                // mItem is null until a load succeeds; the live page needs the device.
                if (mItem != null) {
                    ZoneDecPlayActivity.start(getContext(), mItem);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserId  = getArguments().getString("extra_device_id");
        mType    = getArguments().getInt("type");
        channelId = getArguments().getInt("EXTRA_CHANNEL_ID");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume shows the current value again after returning from the zone
        // page.
        loadDeviceInfo();
    }

    public void loadDeviceInfo() {
        mDialog    = DialogHelper.createDefaultLoadingDialog(getContext());
        DeviceApi.getDeviceList(mUserId, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject json) {
                // The loading dialog is dismissed whether the request succeeds or fails.
                mDialog.dismiss();
                if (ResponseUtils.isSuccess(result))
                {
                    try
                    {
                        // Only the first device in "data" is used. An empty or missing array
                        // throws JSONException, so mItem is cleared and an error is shown.
                        JSONObject object = json.getJSONArray("data").getJSONObject(0);
                        mItem = DeviceItem.createFromJson(object);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        mItem = null;
                    }

                    if (mItem != null) {
                        applySensitivity(mItem.motion_sensitivity);
                    } else {
                        AppUtils.showShortToastRes(R.string.errcode_100100107);
                    }
                }
                else
                {
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    public void bindListeners() {
        mButtonsView.setOnButtonClickListener(this);
        mDetectAreaItem.setOnClickListener(this);
    }

    /**
     * Single place that keeps the field, the button position and the tip text in step.
     */
    public void applySensitivity(int sensitivity) {
        mSensitivity = sensitivity;
        mButtonsView.setPosition(sensitivity);
        updateTipText(sensitivity);
    }

    @Override
    public void onClick(int id) {
        Logger.logError("mSensitivity=" + mSensitivity);
        // Copied into a final local so the callback below can read the requested value.
        final int sensitivity = id;
        // Tapping the button already selected sends no request.
        if (mSensitivity != sensitivity) {
            mDialog = DialogHelper.createDefaultLoadingDialog(mContext);
            DeviceApi.setDeviceField(mUserId, mType, "motion_sensitivity", sensitivity, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    mDialog.dismiss();
                    if (ResponseUtils.isSuccess(result))
                    {
                        // Only now does mSensitivity take the new value, after the server has
                        // accepted it.
                        applySensitivity(sensitivity);
                        AppUtils.showShortToastRes(R.string.errcode_100100074);
                    }
                    else
                    {
                        AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                        // mSensitivity still holds the old value here, so the buttons snap back to
                        // the last confirmed position.
                        applySensitivity(mSensitivity);
                    }
                }
            });
        }
    }

    //移动检查--判断提示文字
    private void updateTipText(int sensitivity) {
        // Null unless isSggBuild() bound the tip view in setupViews.
        if (tip_txt == null) {
            return;
        }
        // Going by the texts, 0 detects only large movements and 2 all movements; any other value
        // leaves the current tip unchanged.
        switch (sensitivity) {
            case 2:
                tip_txt.setText("Detect all movements, more notifications.");
                break;
            case 1:
                tip_txt.setText("All activity means motion detection is more easily triggered..");
                break;
            case 0:
                tip_txt.setText("Only detect large movements, less notifications.");
                break;
        }
    }
}
