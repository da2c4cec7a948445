/*
 * Shows and changes a camera's night-vision mode on one settings screen, along with either an
 * auto-mode sensitivity level or a spotlight light-off time. initViews binds the views and starts
 * loadDeviceInfo, and its reply fills deviceItem and drives updateModeUi and the position setters;
 * until it arrives, taps on the mode buttons are ignored. Each user change goes out through
 * setNightVision, setSensitivity or setLightOffTime, which show a loading dialog, send the value
 * and redraw only after a successful reply. For device type 30 (a hub), values are written as a
 * one-element JSON array for the sub-device on channelId rather than as a single device field.
 * Types 35 and 37 number the modes 4 auto, 5 on and 1 off, where other types use 1 auto, 2 on and
 * 3 off.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.ThreeButtonsView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the three mode buttons through onClick(View) and to the light-off/sensitivity row
 * autoModeNewView through onClick(int); autoModeView gets its own listener in bindListeners.
 */
public class NightVisionFragment extends BaseFragment2 implements View.OnClickListener, ThreeButtonsView.OnButtonClickListener {
    private TextView autoTextView;
    private TextView alwaysOnTextView;
    private TextView alwaysOffTextView;
    private View autoContainer;
    private ThreeButtonsView autoModeView;
    private TextView hintView;
    private TextView hintBottomView;
    private TextView modeTextView;

    /**
     * Mode last drawn by updateModeUi. It starts at 1 until the device reply arrives, and onClick
     * compares against it so that tapping the mode already shown sends no request.
     */
    private int nightVisionMode = 1;

    /**
     * Button index of the current sensitivity level. It is written only from the server's report
     * or after the server accepts a change, so setSensitivity can skip a tap on the level already
     * selected.
     */
    private int sensitivityPosition = 0;

    private DeviceItem deviceItem;
    /**
     * Holds the dialog of the latest request; each callback dismisses whatever dialog is stored
     * here when its reply arrives.
     */
    private Dialog loadingDialog;
    private TextView tipTextView;

    private ThreeButtonsView autoModeNewView;
    /**
     * Index 0, 1 or 2 of the light-off row, mirroring the selection shown in autoModeNewView.
     */
    private int lightOffPosition = 0;

    /**
     * Stores the level and moves the row's selection to match. autoModeView is dereferenced here,
     * so initViews must have run first.
     */
    public void setSensitivityPosition(int position) {
        sensitivityPosition = position;
        autoModeView.setPosition(position);
    }

    public void setLightOffPosition(int time) {
        // Maps the light-off time in seconds to the button position
        int position = 0;
        // Example: a reported time of 60 selects index 2, while 10 or any value other than 30 or
        // 60 falls back to index 0.
        if(time == 30) {
            position = 1;
        } else if(time == 60) {
            position = 2;
        }
        lightOffPosition = position;
        autoModeNewView.setPosition(position);
    }

    private String deviceId;
    private int deviceType;

    /**
     * Packs the device id, device type and channel under the keys onCreate reads back; the channel
     * only selects a sub-device for hubs (type 30).
     */
    public static NightVisionFragment newInstance(String deviceId, int deviceType, int channelId) {
        NightVisionFragment fragment = new NightVisionFragment();
        Bundle args = new Bundle();
        args.putString("extra_device_id", deviceId);
        args.putInt("type", deviceType);
        args.putInt("EXTRA_CHANNEL_ID", channelId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced without a check, so the fragment has to be created
        // through newInstance.
        deviceId = getArguments().getString("extra_device_id");
        deviceType = getArguments().getInt("type");
        channelId = getArguments().getInt("EXTRA_CHANNEL_ID");
        setHasOptionsMenu(true);
    }

    /**
     * Channel of the hub sub-device being configured, used to pick the matching entry in
     * deviceItem.passive_device.
     */
    private int channelId;

    /**
     * Redraws the mode buttons and the auto-settings panel for a mode number and stores that
     * number as nightVisionMode. resetButtonStyles runs first so only the chosen button keeps the
     * accent colours; a mode number not listed here leaves every button plain. Case 1 reads
     * deviceItem.device_type, so this is only called after deviceItem has loaded.
     */
    private void updateModeUi(int mode) {
        resetButtonStyles();
        nightVisionMode = mode;

        switch (mode) {
            case 1:
                // On models other than 35 and 37, mode 1 is auto: the button is highlighted and
                // the panel is shown with whatever rows were made visible earlier.
                if(deviceItem.device_type != 35 && deviceItem.device_type != 37) {
                    autoContainer.setVisibility(View.VISIBLE);
                    autoTextView.setTextColor(Color.WHITE);
                    autoTextView.setBackgroundColor(getResources().getColor(R.color.color_accent));
                } else {
                    // Dual-light models show mode 1 on the "off" button
                    autoModeNewView.setVisibility(View.GONE);
                    autoModeView.setVisibility(View.VISIBLE);
                    autoContainer.setVisibility(View.VISIBLE);
                    alwaysOffTextView.setTextColor(Color.WHITE);
                    alwaysOffTextView.setBackgroundColor(getResources().getColor(R.color.color_accent));

                    String featureList = deviceItem.feature_list;
                    // Sensitivity is offered unless the feature list contains "no-nv-sensitivity";
                    // a null or empty list counts as supporting it.
                    boolean haveSensitivity = TextUtils.isEmpty(featureList) || !featureList.contains("no-nv-sensitivity");
                    if(haveSensitivity) {
                        findViewById(R.id.ll_sensitivity).setVisibility(View.VISIBLE);
                        hintView.setText(R.string.tips_txt_night_vision_auto);
                        hintBottomView.setText(R.string.tips_txt_night_vision_auto_light_strength_desc);
                    } else {
                        findViewById(R.id.ll_sensitivity).setVisibility(View.GONE);
                        hintView.setVisibility(View.GONE);
                    }
                }
                // Custom builds replace the row label with fixed text chosen by locale instead of
                // taking it from resources.
                if(AppConfig.isCustomBuild()){
                    if (SystemUtils.isChineseLocale()){
                        tipTextView.setText("灵敏度");
                    }else {
                        tipTextView.setText("Sensitivity:");
                    }
                }
                break;
            // Modes 2 and 3 are always-on and always-off on models other than 35 and 37, and both
            // hide the auto panel.
            case 2:
                autoContainer.setVisibility(View.GONE);
                alwaysOnTextView.setTextColor(Color.WHITE);
                alwaysOnTextView.setBackgroundColor(getResources().getColor(R.color.color_accent));
                break;
            case 3:
                autoContainer.setVisibility(View.GONE);
                alwaysOffTextView.setTextColor(Color.WHITE);
                alwaysOffTextView.setBackgroundColor(getResources().getColor(R.color.color_accent));
                break;
            // Mode 4 is dual-light auto: the time row (autoModeNewView) replaces the sensitivity
            // row, and onClick(int) then treats taps on it as light-off times.
            case 4:
                autoModeNewView.setVisibility(View.VISIBLE);
                autoModeView.setVisibility(View.GONE);
                autoContainer.setVisibility(View.VISIBLE);
                findViewById(R.id.ll_sensitivity).setVisibility(View.VISIBLE);
                autoTextView.setTextColor(Color.WHITE);
                autoTextView.setBackgroundColor(getResources().getColor(R.color.color_accent));
                hintView.setText(R.string.tips_txt_night_vision_auto_dl);
                hintView.setVisibility(View.VISIBLE);
                hintBottomView.setText(R.string.tips_txt_night_vision_auto_light_strength_desc_dl);

                if (AppConfig.isCustomBuild()){
                    if (SystemUtils.isChineseLocale()){
                        modeTextView.setText("夜视模式");
                    }
                    if (SystemUtils.isChineseLocale()){
                        tipTextView.setText("时长");
                    }else {
                        tipTextView.setText("Spotlight time");
                    }
                }
                break;
            // Mode 5 is dual-light always-on. The row container is set INVISIBLE rather than GONE,
            // so it still takes up its space in the layout.
            case 5:
                hintView.setText(R.string.tips_txt_night_vision_awayson_dl);
                hintView.setVisibility(View.VISIBLE);
                autoContainer.setVisibility(View.VISIBLE);
                findViewById(R.id.ll_sensitivity).setVisibility(View.INVISIBLE);
                alwaysOnTextView.setTextColor(Color.WHITE);
                alwaysOnTextView.setBackgroundColor(getResources().getColor(R.color.color_accent));
                break;
        }
    }

    /**
     * Sends a new sensitivity index and does nothing when it equals sensitivityPosition. Hubs
     * (type 30) get a sub-device JSON with only night_level set, through buildSensitivityJson(-1,
     * position); other devices get the night_level field directly. The stored position and the row
     * selection change only in the success callback, so a failed request leaves the old level
     * shown next to the error toast.
     */
    private void setSensitivity(final int position) {
        if (sensitivityPosition != position) {
            loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
            if(deviceType == 30) {
                DeviceApi.setHubSubDevices(deviceItem, buildSensitivityJson(-1, position), new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int errno) {
                        loadingDialog.dismiss();
                        if(ResponseUtils.isSuccess(errno)) {
                            setSensitivityPosition(position);
                            AppUtils.showShortToastRes(R.string.errcode_100100074);
                        } else {
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(errno));
                        }
                    }
                });
                return;
            }

            DeviceApi.setDeviceField(deviceId, deviceType, "night_level", position, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int errno) {
                    loadingDialog.dismiss();
                    if(ResponseUtils.isSuccess(errno)) {
                        Logger.logInfo("succeed to operate==========position=" + position);
                        setSensitivityPosition(position);
                        AppUtils.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        AppUtils.showShortToast(ResponseUtils.getErrorMessage(errno));
                    }
                }
            });
        }
    }

    /**
     * Turns a button index into seconds: 0 gives 10, 1 gives 30, 2 gives 60, and any other index
     * gives 30. For example, tapping the middle button sends 30. On success the current mode is
     * redrawn and a confirmation toast is shown.
     */
    private void setLightOffTime(final int position){
        int time = 30;
        if (position == 0){
            time = 10;
        }else if (position == 1){
            time = 30;
        }else if (position == 2){
            time = 60;
        }
        loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
        // Uses the same hub/direct split as setSensitivity, with light_off_after as the field.
        if(deviceType == 30) {
            DeviceApi.setHubSubDevices(deviceItem, buildLightOffJson(time), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int errno) {
                    loadingDialog.dismiss();
                    if(ResponseUtils.isSuccess(errno)) {
                        updateModeUi(nightVisionMode);
                        AppUtils.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        AppUtils.showShortToast(ResponseUtils.getErrorMessage(errno));
                    }
                }
            });
            return;
        }

        DeviceApi.setDeviceField(deviceId, deviceType, "light_off_after", time, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int errno) {
                loadingDialog.dismiss();
                if(ResponseUtils.isSuccess(errno)) {
                    Logger.logInfo("succeed to operate==========nightvision=" + position);
                    updateModeUi(nightVisionMode);
                    AppUtils.showShortToastRes(R.string.errcode_100100074);
                } else {
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(errno));
                }
            }
        });
    }

    /**
     * Builds the hub payload for the sub-device on channelId: a JSON array holding one object with
     * physical_id, channel_id, and each of nightvision and night_level that was not passed as -1.
     * physical_id comes from the first passive device whose channel matches, and falls back to the
     * hub's own id when none matches or the list is null. Example: (-1, 2) on channel 1 gives
     * [{"physical_id":…, "channel_id":1, "night_level":2}]. A JSON error is only printed, and the
     * array built so far is still returned.
     */
    private String buildSensitivityJson(int nightVision, int position) {
        JSONArray jArray = new JSONArray();

        try {
            JSONObject jObject = new JSONObject();
            String physical_id = deviceItem.physical_id;
            if(deviceItem.passive_device != null) {
                for(AccessItem item : deviceItem.passive_device) {
                    if(item.channel_id == channelId) {
                        physical_id = item.physical_id;
                        break;
                    }
                }
            }
            jObject.put("physical_id", physical_id);
            jObject.put("channel_id", channelId);

            if(nightVision != -1) {
                jObject.put("nightvision", nightVision);
            }
            if(position != -1) {
                jObject.put("night_level", position);
            }

            jArray.put(jObject);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return jArray.toString();
    }

    /**
     * Has the same shape as buildSensitivityJson but carries light_off_after; its one caller
     * passes 10, 30 or 60, so that field is always written.
     */
    private String buildLightOffJson(int time) {
        JSONArray jArray = new JSONArray();

        try {
            JSONObject jObject = new JSONObject();
            String physical_id = deviceItem.physical_id;
            for(AccessItem item : deviceItem.passive_device) {
                if(item.channel_id == channelId) {
                    physical_id = item.physical_id;
                    break;
                }
            }
            jObject.put("physical_id", physical_id);
            jObject.put("channel_id", channelId);

            if(time != -1) {
                jObject.put("light_off_after", time);
            }

            jArray.put(jObject);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return jArray.toString();
    }

    /**
     * Sends a mode number unchanged; onClick(View) has already picked the number that fits the
     * device's numbering. Hubs get buildSensitivityJson(newMode, -1) and other devices get the
     * nightvision field. updateModeUi runs only on success, so after a failure the previous mode
     * stays highlighted.
     */
    public void setNightVision(final int newMode) {
        loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
        if(deviceType == 30) {
            DeviceApi.setHubSubDevices(deviceItem, buildSensitivityJson(newMode, -1), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int errno) {
                    loadingDialog.dismiss();
                    if(ResponseUtils.isSuccess(errno)) {
                        updateModeUi(newMode);
                        AppUtils.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        AppUtils.showShortToast(ResponseUtils.getErrorMessage(errno));
                    }
                }
            });
            return;
        }

        DeviceApi.setDeviceField(deviceId, deviceType, "nightvision", newMode, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int errno) {
                loadingDialog.dismiss();
                if(ResponseUtils.isSuccess(errno)) {
                    Logger.logInfo("succeed to operate==========nightvision=" + newMode);
                    updateModeUi(newMode);
                    AppUtils.showShortToastRes(R.string.errcode_100100074);
                } else {
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(errno));
                }
            }
        });
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_setting_item_night_vision);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_night_vision, null);
    }

    /**
     * Relabels the buttons for dual-light types using the type from the arguments, then binds
     * listeners and starts the load. The load has to come after the view lookups because its
     * callback writes into these views.
     */
    @Override
    protected void initViews() {
        autoTextView = (TextView) findViewById(R.id.tv_night_vision_auto);
        alwaysOnTextView = (TextView) findViewById(R.id.tv_night_vision_on);
        alwaysOffTextView = (TextView) findViewById(R.id.tv_night_vision_off);
        tipTextView = (TextView) findViewById(R.id.mTv_tip);

        autoContainer = findViewById(R.id.ll_auto_container);
        autoModeView = (ThreeButtonsView) findViewById(R.id.tbv_night_vision_auto_mode);
        autoModeNewView = (ThreeButtonsView) findViewById(R.id.tbv_night_vision_auto_mode_new);
        hintView = (TextView) findViewById(R.id.tv_hint);
        hintBottomView = (TextView) findViewById(R.id.tv_hint_bottom);
        modeTextView = (TextView) findViewById(R.id.tv_mode);

        // Dual-light models (35, 37) use their own button labels
        if (deviceType != 35 && deviceType != 37) {
            modeTextView.setVisibility(View.GONE);
        } else {
            autoTextView.setText(R.string.txt_night_vision_auto_double_light);
            alwaysOnTextView.setText(R.string.txt_night_vision_always_on_double_light);
            alwaysOffTextView.setText(R.string.txt_night_vision_always_off_double_light);
            modeTextView.setVisibility(View.VISIBLE);
        }

        bindListeners();
        loadDeviceInfo();
    }

    /**
     * Fetches the device by id and takes element 0 of the response's data array as deviceItem. For
     * hubs, the sub-device on channelId supplies the mode and sensitivity; if no sub-device
     * matches, nothing is drawn and no message appears, while a null list shows the load-error
     * toast. Other devices use their own fields, and dual-light ones also get their light-off
     * position. A parse failure leaves deviceItem unchanged, and it or an error code shows the
     * same load-error toast.
     */
    public void loadDeviceInfo() {
        loadingDialog = DialogHelper.createDefaultLoadingDialog(getContext());
        DeviceApi.getDeviceList(deviceId, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int responseCode, JSONObject response) {
                loadingDialog.dismiss();
                if(ResponseUtils.isSuccess(responseCode)) {
                    JSONObject jObject = null;
                    try {
                        jObject = response.getJSONArray("data").getJSONObject(0);
                        deviceItem = DeviceItem.createFromJson(jObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(deviceItem != null) {
                        if(deviceType == 30) {
                            if(deviceItem.passive_device != null) {
                                for (AccessItem item : deviceItem.passive_device) {
                                    if (item.channel_id == channelId) {
                                        updateModeUi(item.nightvision);
                                        setSensitivityPosition(item.night_level);
                                        break;
                                    }
                                }
                            } else {
                                AppUtils.showShortToastRes(R.string.errcode_100100107);
                            }
                        } else {
                            updateModeUi(deviceItem.nightvision);
                            setSensitivityPosition(deviceItem.night_level);

                            // Dual-light devices also report how long the light stays on, and
                            // setLightOffPosition turns those seconds into a button index.
                            if(deviceType == 35
                                    || deviceItem.device_type == 37) {
                                setLightOffPosition(deviceItem.light_off_after);
                            }
                        }
                    } else {
                        AppUtils.showShortToastRes(R.string.errcode_100100107);
                    }
                } else {
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    /**
     * autoModeView always routes to setSensitivity, while autoModeNewView goes through
     * onClick(int), which chooses between sensitivity and light-off time based on the current
     * mode.
     */
    public void bindListeners() {
        autoTextView.setOnClickListener(this);
        alwaysOnTextView.setOnClickListener(this);
        alwaysOffTextView.setOnClickListener(this);

        autoModeView.setOnButtonClickListener(new ThreeButtonsView.OnButtonClickListener() {
            @Override
            public void onClick(int position) {
                setSensitivity(position);
            }
        });
        autoModeNewView.setOnButtonClickListener(this);
    }

    /**
     * Clears all three mode buttons to a white background with black text before updateModeUi
     * highlights one.
     */
    public void resetButtonStyles() {
        autoTextView.setBackgroundColor(Color.WHITE);
        alwaysOnTextView.setBackgroundColor(Color.WHITE);
        alwaysOffTextView.setBackgroundColor(Color.WHITE);

        autoTextView.setTextColor(Color.BLACK);
        alwaysOnTextView.setTextColor(Color.BLACK);
        alwaysOffTextView.setTextColor(Color.BLACK);
    }

    /**
     * Hides the options entry with id Menu.FIRST + 4 when the menu has one.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            MenuItem item = menu.findItem(Menu.FIRST + 4);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    /**
     * Maps each button to the mode number used by this device's numbering and sends it only when
     * it differs from nightVisionMode. Example: on type 35 the off button sends 1, and on other
     * types it sends 3. Taps before the device has loaded are dropped.
     */
    @Override
    public void onClick(View v) {
        if(deviceItem == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_night_vision_auto:
                if(deviceItem.device_type == 35
                        || deviceItem.device_type == 37) {
                    if (nightVisionMode != 4) {
                        setNightVision(4);
                    }
                } else {
                    if (nightVisionMode != 1) {
                        setNightVision(1);
                    }
                }
                break;

            case R.id.tv_night_vision_on:
                if(deviceItem.device_type == 35
                        || deviceItem.device_type == 37) {
                    if (nightVisionMode != 5) {
                        setNightVision(5);
                    }
                } else {
                    if (nightVisionMode != 2) {
                        setNightVision(2);
                    }
                }
                break;

            case R.id.tv_night_vision_off:
                if(deviceItem.device_type == 35
                        || deviceItem.device_type == 37) {
                    if (nightVisionMode != 1) {
                        setNightVision(1);
                    }
                } else {
                    if (nightVisionMode != 3) {
                        setNightVision(3);
                    }
                }
                break;
        }
    }

    /**
     * Handles taps on autoModeNewView. In mode 4 they set the light-off time; in mode 2, or in
     * mode 1 on dual-light devices, they set sensitivity; in any other mode they are ignored.
     */
    @Override
    public void onClick(int position) {
        if(nightVisionMode == 2){
            setSensitivity(position);
        }else if (nightVisionMode == 4){
            setLightOffTime(position);
        }else if(nightVisionMode == 1
                && (deviceType == 35
                || deviceItem.device_type == 37)) {
            setSensitivity(position);
        }
    }
}
