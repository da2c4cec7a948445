/*
 * Edits a low-power device's detection and recording settings: motion and human detection switches
 * with their sensitivities, recording duration, recording interval, and a link to the plan list.
 * The device id comes from the arguments. init binds the widgets and listeners, then sends two
 * device fetches whose replies fill the detection controls and the record controls separately.
 * Each control sends its change through ScheduleManager and reports the outcome with a toast. The
 * content sections follow the two detection switches and are recomputed after the detection fetch
 * and after every switch reply. showLoading dismisses any earlier dialog before it creates a new
 * one.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.schedule.ScheduleManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.FourButtonsView;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.ThreeButtonsView;

import org.json.JSONException;
import org.json.JSONObject;

public class LowPowerSettingFragment extends BaseFragment2
{
    /**
     * Sections that setSectionsVisible shows and hides together.
     */
    private View contentA;
    private View contentB;
    private View contentC;
    private View contentD;
    private View contentE;

    private View newBlock;
    private LoadingSwitch motionSwitch;

    private LoadingSwitch shapeSwitch;


    private ThreeButtonsView motionButtons;
    private ThreeButtonsView humanButtons;

    private ThreeButtonsView recordTimeButtons;

    private FourButtonsView recordIntervalButtons;
    /**
     * Read in onCreate from "extra_device_id"; it is passed to every request and to the plan list.
     */
    private String deviceId;
    private Dialog loadingDialog;

    /**
     * Starts at 0, so a failed motion change before any successful load puts the buttons back on
     * position 0.
     */
    private int motionSensitivity = 0;


    /**
     * The id is stored under "extra_device_id", which onCreate reads back.
     */
    public static LowPowerSettingFragment newInstance(String deviceId)
    {
        LowPowerSettingFragment lowPowerSettingFragment = new LowPowerSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_device_id", deviceId);
        lowPowerSettingFragment.setArguments(bundle);
        return lowPowerSettingFragment;
    }

    @Override
    protected void onPreInit(Bundle savedInstanceState)
    {
        // English locales get a literal title instead of the string resource.
        if (SystemUtils.isEnglishLocale())
        {
            setTitle("Motion Detection Settings");
        }
        else
        {
            setTitle(getResources().getString(R.string.txt_lowpower_title_setting));
        }
    }

    @Override
    protected void init()
    {
        contentA = findView(R.id.mContentA);
        contentB = findView(R.id.mContentB);
        contentC = findView(R.id.mContentC);
        contentD = findView(R.id.mContentD);
        contentE = findView(R.id.mContentE);
        newBlock = findView(R.id.ll_new_block);
        motionButtons = (ThreeButtonsView) findView(R.id.tbv_motion);
        humanButtons = (ThreeButtonsView) findView(R.id.tbv_human);
        motionSwitch = (LoadingSwitch) findView(R.id.mSwitchMotion);
        shapeSwitch = (LoadingSwitch) findView(R.id.mSwitchShape);

        bindListeners();
        loadSettings();
        // The device must already be known to DeviceManager, because one of its fields is read
        // below.
        final DeviceItem item = DeviceManager.getInstance().getDevice(deviceId);
        // This second fetch of the same device fills only the record duration and interval.
        DeviceApi.getDeviceList(deviceId, (i, jsonObject) -> applyRecordSettings(i, jsonObject));

        int alarm_duration = item.alarm_duration;

        recordIntervalButtons = (FourButtonsView) findView(R.id.tbv_record_interval);
        recordTimeButtons = (ThreeButtonsView) findView(R.id.tbv_record_time);

        recordIntervalButtons.setOnButtonClickListener(new FourButtonsView.OnButtonClickListener() {
            @Override
            public void onClick(int index) {
                // Indexes 0 to 3 map to 0, 2, 5 or 10 minutes and are sent in seconds, so index 2
                // sends 300. Any other index sends 0.
                int min = 0;
                switch (index) {
                    case 0:
                        min = 0;
                        break;
                    case 1:
                        min = 2;
                        break;
                    case 2:
                        min = 5;
                        break;
                    case 3:
                        min = 10;
                        break;
                }
                ScheduleManager.getInstance().setDeviceEnabled(deviceId, min * 60, new ScheduleManager.ResultCallback() {
                    @Override
                    public void onResult(int errCode) {
                        // A negative errCode counts as failure. In either case only a toast is
                        // shown, and the selection is not rolled back.
                        if (errCode < 0) {
                            Toast.makeText(LowPowerSettingFragment.this.getContext(), LowPowerSettingFragment.this.getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LowPowerSettingFragment.this.getContext(), LowPowerSettingFragment.this.getResources().getString(R.string.txt_lowpower_tip_success), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        recordTimeButtons.setOnButtonClickListener(new ThreeButtonsView.OnButtonClickListener() {
            @Override
            public void onClick(int index) {
            	Log.e("aaa", "选择地址AAA   " + index);
                Log.e("aaa", index + "");
                // Indexes 0 to 2 map to 10, 20 or 30 through (index + 1) * 10, so index 1 sends
                // 20.
                ScheduleManager.getInstance().setDeviceMode(deviceId, (index + 1) * 10, new ScheduleManager.ResultCallback() {
                    @Override
                    public void onResult(int errCode) {
                        if (errCode < 0) {
                            Toast.makeText(LowPowerSettingFragment.this.getContext(), LowPowerSettingFragment.this.getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LowPowerSettingFragment.this.getContext(), LowPowerSettingFragment.this.getResources().getString(R.string.txt_lowpower_tip_success), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null, so this fragment is created through newInstance. The
        // options-menu flag makes onPrepareOptionsMenu run.
        deviceId = getArguments().getString("extra_device_id");
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Closes any dialog still open from a switch request that has not replied.
        dismissLoading();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        if (menu != null)
        {
            // Hides the menu item with id 5 on this screen, if the menu has one.
            MenuItem item = menu.findItem(5);
            if (item != null)
                item.setVisible(false);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_lowpower_setting, null);
    }

    public void dismissLoading()
    {
        if( null != loadingDialog )
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void showLoading()
    {
        dismissLoading();
        // Dismissing first keeps at most one loading dialog open and referenced.
        loadingDialog = DialogHelper.createLoadingDialog(getContext(), R.string.txt_wait_loading);
    }

    /**
     * showSections shows or hides all sections. showContentD only decides contentD, and only when
     * showSections is true.
     */
    public void setSectionsVisible(boolean showSections, boolean showContentD)
    {
        if (showSections)
        {
            contentA.setVisibility(View.VISIBLE);
            contentB.setVisibility(View.VISIBLE);
            contentC.setVisibility(View.VISIBLE);
            contentE.setVisibility(View.VISIBLE);
            newBlock.setVisibility(View.VISIBLE);
            if (showContentD)
            {
                contentD.setVisibility(View.VISIBLE);
            }
            else
            {
                contentD.setVisibility(View.GONE);
            }
        }
        else
        {
            contentA.setVisibility(View.GONE);
            contentB.setVisibility(View.GONE);
            contentC.setVisibility(View.GONE);
            contentD.setVisibility(View.GONE);
            contentE.setVisibility(View.GONE);
            newBlock.setVisibility(View.GONE);
        }
    }

    public void bindListeners()
    {
        // Tapping section E opens the plan list for this device.
        findView(R.id.mContentE).setOnClickListener(v -> openLowPowerPlanList(v));

        //运动灵敏度
        motionButtons.setOnButtonClickListener(position -> setMotionSensitivity(position));
        //人形灵敏度
        humanButtons.setOnButtonClickListener(position -> setHumanSensitivity(position));

        //运动侦测
        motionSwitch.setOnCheckedChangedListener((as, checked) -> onMotionSwitchChanged(as, checked));
        //人形侦测
        shapeSwitch.setOnCheckedChangedListener((as, checked) -> onShapeSwitchChanged(as, checked));
    }

    public void loadSettings()
    {
        // The reply goes to applyDetectionSettings, which fills the switches and sensitivities.
        DeviceApi.getDeviceList(deviceId, (errCode, responseData) -> applyDetectionSettings(errCode, responseData));
    }

    /**
     * A failed request, missing key or parse error shows a failure toast, and values applied
     * before a parse failure stay on screen. The motion sensitivity is kept as the rollback value for
     * updateMotionSensitivity.
     */
    private void applyDetectionSettings(int errCode, JSONObject responseData) {
        if (!ResponseUtils.isSuccess(errCode)) {
            Toast.makeText(getContext(), getResources().getText(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Only the first device entry is read. The switch states are 0/1 ints passed straight
            // to the switches, and the sensitivities are used as button positions as they are.
            JSONObject data = (JSONObject) responseData.getJSONArray("data").get(0);
            int MotionDetection = data.getInt("motion_detection");
            int MotionSensitivity = data.getInt("motion_sensitivity");
            motionSwitch.setSwitchState(MotionDetection);
            motionSensitivity = MotionSensitivity;
            motionButtons.setPosition(MotionSensitivity);

            int HumanDetection = data.getInt("human_detection");
            int HumanSensitivity = data.getInt("human_sensitivity");
            shapeSwitch.setSwitchState(HumanDetection);
            humanButtons.setPosition(HumanSensitivity);
            Log.e("aaa", "aaa  "+(MotionDetection==1) + "   " + (HumanDetection==1));
            // Motion detection decides whether the sections are shown; human detection decides
            // contentD within them.
            setSectionsVisible(MotionDetection == 1, HumanDetection == 1);
        } catch (Exception e) {
            Toast.makeText(getContext(), getResources().getText(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * A duration of 10, 20 or 30 selects position 0, 1 or 2, and an interval of 0, 120, 300 or 600
     * seconds selects positions 0 to 3. Any other value falls back to position 0, so an interval
     * of 180 shows the first button. A failed request or parse error shows the failure toast.
     */
    private void applyRecordSettings(int errCode, JSONObject responseData) {
        if (!ResponseUtils.isSuccess(errCode)) {
            Toast.makeText(getContext(), getResources().getText(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject data = (JSONObject) responseData.getJSONArray("data").get(0);
            int duration = data.getInt("alarm_duration");
            int interval = data.getInt("alarm_interval");
            if (duration == 10) {
                recordTimeButtons.setPosition(0);
            }else if (duration == 20) {
                recordTimeButtons.setPosition(1);
            }else if (duration == 30) {
                recordTimeButtons.setPosition(2);
            }else {
                recordTimeButtons.setPosition(0);
            }

            if (interval == 0) {
                recordIntervalButtons.setPosition(0);
            }else if (interval == 120) {
                recordIntervalButtons.setPosition(1);
            }else if (interval == 300) {
                recordIntervalButtons.setPosition(2);
            }else if (interval == 600) {
                recordIntervalButtons.setPosition(3);
            }else {
                recordIntervalButtons.setPosition(0);
            }


        } catch (JSONException | RuntimeException e) {
            Toast.makeText(getContext(), getResources().getText(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The human-detection switch sends its checked state through setHumanDetection.
     */
    private void onShapeSwitchChanged(View view, int checked)
    {
        showLoading();
        ScheduleManager.getInstance().setHumanDetection(deviceId, checked, (errCode, responseData) -> onShapeSwitchResult(errCode, responseData));
    }

    /**
     * The sections are recomputed from the switches' current states, whether the request succeeded
     * or not.
     */
    private void onShapeSwitchResult(int errCode, JSONObject responseData)
    {
        dismissLoading();
        Toast.makeText(getContext(),
                ResponseUtils.isSuccess(errCode) ? getResources().getText(R.string.txt_lowpower_tip_success) : getResources().getText(R.string.txt_lowpower_tip_failed),
                Toast.LENGTH_SHORT).show();
        ResponseUtils.isSuccess(errCode);
        Log.e("aaa", "bbb  "+(motionSwitch.getSwitchState() != 0) + "   " + (shapeSwitch.getSwitchState() == 1));

        setSectionsVisible(motionSwitch.getSwitchState() != 0, shapeSwitch.getSwitchState() == 1);
    }

    private void onMotionSwitchChanged(View view, int checked)
    {
        showLoading();
        // checked is captured so that the success toast can say whether detection was turned on or
        // off.
        ScheduleManager.getInstance().setMotionDetection(deviceId, checked, (errCode, responseData) -> onMotionSwitchResult(checked, errCode, responseData));
    }

    /**
     * Closes the dialog and toasts failure, or success with detection on or off. The sections then
     * follow the switches' current states.
     */
    private void onMotionSwitchResult(int checked, int errCode, JSONObject responseData)
    {
        dismissLoading();
        if (!ResponseUtils.isSuccess(errCode))
        {
            Toast.makeText(getContext(), getResources().getText(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
        }
        else
        {
            if (checked == 1)
            {
                Toast.makeText(getContext(), getResources().getText(R.string.txt_lowpower_tip_success_detect), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getContext(), getResources().getText(R.string.txt_lowpower_tip_off_detect), Toast.LENGTH_SHORT).show();
            }
        }

        Log.e("aaa", "aaa  "+(motionSwitch.getSwitchState() == 1) + "   " + (shapeSwitch.getSwitchState() != 0));
        setSectionsVisible(motionSwitch.getSwitchState() == 1, shapeSwitch.getSwitchState() != 0);
    }

    private void setHumanSensitivity(final int position)
    {
        // The callback result is -1 on failure; otherwise it is the position to show.
        ScheduleManager.getInstance().setHumanSensitivity(deviceId, position, result -> updateHumanSensitivity(result));
    }

    private void updateHumanSensitivity(int result)
    {
        // On failure the buttons keep the user's tap, because no previous human sensitivity is
        // stored to restore.
        if (result != -1)
        {
            humanButtons.setPosition(result);
        }
    }


    private void setMotionSensitivity(final int position)
    {
        ScheduleManager.getInstance().setMotionSensitivity(deviceId, position, result -> updateMotionSensitivity(result));
    }

    /**
     * On failure the buttons return to the sensitivity last loaded or successfully set. Successful
     * changes update that value.
     */
    private void updateMotionSensitivity(int result)
    {
        if (result != -1)
        {
            motionSensitivity = result;
            motionButtons.setPosition(result);
        }
        else
        {
            motionButtons.setPosition(motionSensitivity);
        }
    }

    private void openLowPowerPlanList(View view)
    {
        // The plan list activity receives the same device id extra that this fragment was created
        // with.
        Intent intent = new Intent(getContext(),LowPowerPlanListActivity.class);
        intent.putExtra("extra_device_id", deviceId);
        startActivity(intent);
    }
}
