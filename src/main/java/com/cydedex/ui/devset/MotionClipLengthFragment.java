/*
 * Lets the user choose between unlimited motion clips and a custom clip length of 15, 30, 60 or 90
 * seconds for the device passed in the arguments. setupViews binds the views, then initData shows
 * the mode implied by the device's if_cvr flag and, in custom mode, the button matching its stored
 * alarm_record_duration. Tapping a length other than selectedDuration sends alarm_record_duration
 * through DeviceManager, and the callback either commits the new length or moves the buttons back
 * to the old one. Taps on the two mode options only change the highlight, the length panel and the
 * tip text, and send nothing.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.FourButtonsView;
import com.cydedex.session.DeviceManager;

public class MotionClipLengthFragment extends BaseFragment2 implements FourButtonsView.OnButtonClickListener, View.OnClickListener {

    private DeviceItem deviceItem;

    private TextView unlimitedOption;
    private TextView customOption;
    private TextView tipsText;
    private LinearLayout lengthLayout;
    private FourButtonsView durationButtons;

    private Dialog progressDialog = null;

    /**
     * Last length known to be stored on the device: loaded from deviceItem in initData and changed
     * afterwards only on a successful request, so the buttons fall back to it on failure.
     */
    private int selectedDuration = 15;// 15 Default

    /**
     * Maps a length in seconds to a button position and selects it: 15, 30, 60 and 90 give 0 to 3,
     * and anything else falls back to 0 without touching selectedDuration, so a stored 45 shows
     * the 15 button and tapping it still sends 15 because 15 differs from 45.
     */
    private int selectDurationButton(int duration) {
        switch (duration) {
        case 15:
            durationButtons.setPosition(0);
            return 0;

        case 30:
            durationButtons.setPosition(1);
            return 1;

        case 60:
            durationButtons.setPosition(2);
            return 2;

        case 90:
            durationButtons.setPosition(3);
            return 3;

        default:
            durationButtons.setPosition(0);
            return 0;
        }
    }

    public static MotionClipLengthFragment newInstance(DeviceItem deviceItem) {
        MotionClipLengthFragment fragment = new MotionClipLengthFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    private void initPageViews() {
        setTitle(R.string.txt_setting_item_new_motion_clip_length);
        durationButtons = (FourButtonsView) findView(R.id.tbv_sound_detection_sensitivity);
        durationButtons.setOnButtonClickListener(this);
        unlimitedOption = (TextView) findView(R.id.tv_unlimited);
        unlimitedOption.setOnClickListener(this);
        customOption = (TextView) findView(R.id.tv_custom);
        customOption.setOnClickListener(this);
        tipsText = (TextView) findView(R.id.tv_tips);
        lengthLayout = (LinearLayout) findView(R.id.ll_len);
    }

    /**
     * Resets both options to white with black text so that selectMode leaves only one of them
     * highlighted.
     */
    private void resetOptionColors() {
        unlimitedOption.setBackgroundColor(Color.WHITE);
        customOption.setBackgroundColor(Color.WHITE);
        unlimitedOption.setTextColor(Color.BLACK);
        customOption.setTextColor(Color.BLACK);
    }

    /**
     * Mode 0 is unlimited without CVR (gray, cloudless tips), mode 1 is unlimited with CVR (accent
     * color), and mode 2 is custom (accent color, length buttons and tips shown); modes 0 and 1
     * hide the length buttons, and any other value leaves both options plain.
     */
    private void selectMode(int mode) {
        resetOptionColors();
        switch (mode) {
        case 0:
            unlimitedOption.setBackgroundColor(getColor(R.color.gray));
            unlimitedOption.setTextColor(Color.WHITE);
            lengthLayout.setVisibility(View.GONE);
            tipsText.setText(R.string.txt_motion_clip_len_unlimited_tips_cloudless);
            break;
        case 1:
            unlimitedOption.setBackgroundColor(getColor(R.color.color_accent));
            unlimitedOption.setTextColor(Color.WHITE);
            lengthLayout.setVisibility(View.GONE);
            tipsText.setText(R.string.txt_motion_clip_len_unlimited_tips);
            break;
        case 2:
            customOption.setBackgroundColor(getColor(R.color.color_accent));
            customOption.setTextColor(Color.WHITE);
            lengthLayout.setVisibility(View.VISIBLE);
            tipsText.setText(R.string.txt_motion_clip_len_custom_tips);
            tipsText.setVisibility(View.VISIBLE);
            break;

        default:
            break;
        }

    }

    private void initData() {
        selectedDuration = deviceItem.alarm_record_duration;
        // Only if_cvr 0 counts as cloudless; any other value, not just 1, opens custom mode.
        if (deviceItem.if_cvr == 0) {
            // cloudless option is selected
            selectMode(0);
        } else {
            // CVR is selected
            selectMode(2);
            selectDurationButton(selectedDuration);
        }
    }

    public void setAlarmRecordDuration(final int duration) {

        DeviceManager.getInstance().setHubDeviceAttribute(deviceItem, "alarm_record_duration", duration, new HttpCallbacks.ResultCallback() {

            @Override
            public void onResult(int result) {

                // The dialog is null if no length tap has created one yet.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (ResponseUtils.isSuccess(result)) {// set OK
                    selectedDuration = duration;
                    AppUtils.showCenteredToast("successful ");
                } else {
                    // Puts the buttons back on the last stored length, since the rejected one is
                    // not saved.
                    selectDurationButton(selectedDuration);
                    AppUtils.showCenteredToast("fail");
                }
            }
        });
    }

    @Override
    protected void setupViews() {
        initPageViews();
        initData();
    }

    @Override
    public void onClick(int position) {
        Logger.logInfo("position:" + position);
        // Positions 0 to 3 map to 15, 30, 60 and 90 seconds; any other position falls back to 15.
        int duration = 15;// 15 default
        switch (position) {
        case 0:
            duration = 15;
            break;
        case 1:
            duration = 30;
            break;
        case 2:
            duration = 60;
            break;
        case 3:
            duration = 90;
            break;
        default:
            break;
        }
        // Tapping the current length sends nothing, e.g. 30 while selectedDuration is 30;
        // otherwise a loading dialog is created and the request is sent.
        if (duration != selectedDuration) {

            progressDialog = DialogHelper.createDefaultLoadingDialog(mContext);
            setAlarmRecordDuration(duration);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        // Required so that onPrepareOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            // Hides the host menu's item with id 5, if it has one.
            MenuItem item = menu.findItem(5);
            if (item != null) {
                // hide option
                item.setVisible(false);
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_new_motion_clip_length, container, false);
        return view;
    }

    @Override
    protected void setupData(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_custom:

            // can set only if CVR is enabled
            if (deviceItem.if_cvr == 0) {
                break;
            }
            selectMode(2);
            break;
        case R.id.tv_unlimited:
            // With if_cvr 1 the CVR variant of unlimited is shown; any other value, such as 0 or
            // 2, shows the cloudless variant and then runs on into the empty default case.
            if (deviceItem.if_cvr == 1) {
                selectMode(1);
                break;
            }
            selectMode(0);
        default:
            break;
        }
    }
}
