/*
 * Edits a device's buzzer settings: how long it buzzes, which devices trigger it, and a test that
 * turns the buzzer on and off. The duration is chosen from a NumberPicker offering 10 to 120,
 * shown in place of the test button, and confirming saves it through DeviceManager. Test commands
 * go through a DeviceAccSetEngine, whose onResult6 callback moves buzzerState between idle,
 * activating and buzzing and updates the button. Back navigation and onDestroy both send the stop
 * command while the buzzer is not idle, and onDestroy then releases the engine.
 */
package com.cydedex.ui.devset.buzzer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextItemView;

@SuppressLint("ValidFragment")
public class BuzzerSettingFragment extends BaseFragment2 implements View.OnClickListener, DeviceAccSetEngine.OperateCallback {

    private ScrollView scrollView;
    private ImageView backgroundImage;
    private TextTextItemView triggerItem;
    private TextTextItemView lastForItem;

    private View settingContainer;
    private LoadingBtn testBuzzerButton;

    private LinearLayout numberPickerContainer;
    private NumberPicker  durationPicker;
    private View cancelButton;
    private View confirmButton;
    private TextView activateTips;

    private DeviceItem deviceItem;

    // 0: idle, 1: activating, 2: buzzing
    private int buzzerState = 0;
    /**
     * Shown while a duration is being saved; onResult6 also dismisses it.
     */
    private Dialog loadingDialog = null;
    /**
     * Shown after the user confirms a test; closed when the buzzer reports it is on or when the
     * test fails.
     */
    private Dialog activatingDialog;

    /**
     * The last confirmed duration; cancel restores the label to it because the picker updates the
     * label live.
     */
    private int currentDuration = 0;

    /**
     * Twelve labels, "10" to "120" in steps of 10, filled in initViews; picker index i maps to (i
     * + 1) * 10.
     */
    private String[] durationOptions = new String[12];
    private DeviceAccSetEngine accSetEngine;
    private DeviceManager buzzerSettingsManager;

    public static BuzzerSettingFragment newInstance(DeviceItem item) {
        BuzzerSettingFragment fragment = new BuzzerSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_buzzer_setting_title);
    }

    @Override
    protected void initViews() {
        buzzerSettingsManager = DeviceManager.getInstance();
        // round the duration up to a multiple of 10
        if (deviceItem.buzzer_last % 10 != 0) {
            // For example, 25 becomes (2 + 1) * 10 = 30, while 30 stays 30; the picker below needs
            // a multiple of 10.
            deviceItem.buzzer_last = (deviceItem.buzzer_last / 10 + 1) * 10;
        }
        scrollView = (ScrollView) findView(R.id.scroll_view);
        backgroundImage = (ImageView) findView(R.id.iv_bg);
        triggerItem = (TextTextItemView) findView(R.id.ittav_trigger_device);
        lastForItem = (TextTextItemView) findView(R.id.ittv_buzzing_last_for);
        settingContainer = (View) findView(R.id.ctv_test_buzzer_container);
        testBuzzerButton = (LoadingBtn) findView(R.id.ctv_test_buzzer);
        numberPickerContainer = (LinearLayout) findView(R.id.number_picker_container);
        durationPicker = (NumberPicker) findView(R.id.number_picker);
        cancelButton = (View) findView(R.id.cancel);
        confirmButton = (View) findView(R.id.confirm);
        activateTips = (TextView) findView(R.id.buzzer_activate_tips);

        ViewGroup.LayoutParams lp = backgroundImage.getLayoutParams();
        // Keeps the background at a 640:478 width-to-height ratio; for example, a 1080-pixel
        // screen gives 1080 * 478 / 640.0 = 806.625, truncated to 806.
        lp.height = (int) (DisplayUtils.getScreenWidth(getContext()) * 478 / 640.0);

        backgroundImage.setLayoutParams(lp);

        bindClickListeners();

        numberPickerContainer.setVisibility(View.GONE);
        for (int i = 0; i < durationOptions.length; i++) {
            durationOptions[i] = String.valueOf((i + 1) * 10);
        }

        durationPicker.setDisplayedValues(durationOptions);
        durationPicker.setMinValue(0);
        durationPicker.setMaxValue(durationOptions.length - 1);
        // Maps the duration to an index; for example, 30 gives 30 / 10 - 1 = 2, the "30" option.
        // Only durations from 10 to 120 map to an option.
        durationPicker.setValue(deviceItem.buzzer_last/10 - 1);
        durationPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Updates the label as the wheel moves, before anything is saved; cancel or
                // confirm then settles it.
                lastForItem.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time, durationOptions[durationPicker.getValue()]));
            }
        });

        lastForItem.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time, String.valueOf(deviceItem.buzzer_last)));

        currentDuration = deviceItem.buzzer_last;
    }

    // On click, take different action depending on the device buzzing status.
    private void onTestBuzzerClick() {
        // Case 0 asks for confirmation and sends operation 1 to start, and case 2 sends operation
        // 2 to stop. State 1 has no case, so taps while activating do nothing.
        switch (buzzerState) {
            case 0:
                DialogHelper.createTitledResourceDialog(getContext(), R.string.txt_buzzer_dialog_content, R.string.cancel,
                        R.string.ok, true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                if (i == DialogInterface.BUTTON_POSITIVE) {
                                    // The state is set before the command goes out, so onResult6
                                    // reads the reply as the activation step.
                                    buzzerState = 1;
                                    activatingDialog = DialogHelper.createLoadingDialogWithResource(getContext(), true,  R.string.buzzer_activating);
                                    accSetEngine.sendOperationWithId(1, "");
                                }
                            }
                        });
                break;
            case 2:
                accSetEngine.sendOperationWithId(2, "");
                break;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ctv_test_buzzer:
                onTestBuzzerClick();
                break;
            case R.id.ittav_trigger_device:
                pushFragment(BuzzerTriggerDevicesFragment.newInstance(deviceItem));
                break;
            case R.id.ittv_buzzing_last_for:
                lastForItem.getValueView().setTextColor(getResources().getColor(R.color.text_color_accent));
                settingContainer.setVisibility(View.GONE);
                numberPickerContainer.setVisibility(View.VISIBLE);
                // Posted to the main looper so the scroll happens on a later pass, after the
                // picker that was just made visible has been laid out.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
                break;
            case R.id.cancel:
                numberPickerContainer.setVisibility(View.GONE);
                settingContainer.setVisibility(View.VISIBLE);
                // Moving the picker changed the label live, so it is reset to the last confirmed
                // duration and its colour goes back to gray.
                lastForItem.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time, String.valueOf(currentDuration)));
                lastForItem.getValueView().setTextColor(getResources().getColor(R.color.text_color_gray));
                break;
            case R.id.confirm:
                numberPickerContainer.setVisibility(View.GONE);
                settingContainer.setVisibility(View.VISIBLE);
                lastForItem.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time, durationOptions[durationPicker.getValue()]));
                // Parses the chosen label back to a number; for example, index 5 gives "60", so
                // currentDuration holds 60 for the save request.
                currentDuration = Integer.parseInt(durationOptions[durationPicker.getValue()]);
                saveBuzzerDuration();
                break;
            default:
                break;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_buzzer_setting, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceItem = (DeviceItem) getArguments().getSerializable("device_item");

        accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
        accSetEngine.setCallback(this);
    }

    private void bindClickListeners() {
        triggerItem.setOnClickListener(this);
        lastForItem.setOnClickListener(this);

        testBuzzerButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Sends currentDuration as buzzer_last to the hub. The callback closes the loading dialog,
     * shows a success or failure toast, and sets the label back to gray either way.
     */
    private void saveBuzzerDuration() {
        loadingDialog = DialogHelper.createDefaultLoadingDialog(getActivity());
        buzzerSettingsManager.setHubDeviceAttribute(deviceItem, "buzzer_last", currentDuration, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int reason) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                if (ResponseUtils.isSuccess(reason)) {
                    AppUtils.showShortToastRes(R.string.errcode_100100074);
                } else {
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }

                lastForItem.getValueView().setTextColor(AppUtils.getColorValue(R.color.text_color_gray));
            }
        });
    }

    @Override
    public void onResult6(int operation, boolean succ, String info) {
        // Every callback closes the save dialog, if one is set, before the operation is checked.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        switch (operation) {
            // Only operation code 26 changes state, and on success the current state decides the
            // step: 1 becomes 2, with the stop label and tips shown; 2 becomes 0, with the test
            // label restored.
            case 26:
                if (succ) {
                    if (buzzerState == 1) {
                        buzzerState = 2;
                        activateTips.setVisibility(View.VISIBLE);
                        testBuzzerButton.setText(R.string.txt_btn_stop_the_buzzer);
                        testBuzzerButton.setBackground(getResources().getDrawable(R.drawable.item_click_selector_orange_gray_with_radius));
                        if (activatingDialog != null) {
                            activatingDialog.dismiss();
                        }
                    } else if (buzzerState == 2) {
                        buzzerState = 0;
                        activateTips.setVisibility(View.INVISIBLE);
                        testBuzzerButton.setText(R.string.txt_setting_test_buzzer);
                        testBuzzerButton.setBackground(getResources().getDrawable(R.drawable.item_click_selector_accent_gray_with_radius));
                    }
                } else {
                    // A failed reply from either step drops back to idle, so the next tap starts a
                    // new confirmation dialog.
                    buzzerState = 0;
                    if (activatingDialog != null) {
                        activatingDialog.dismiss();
                    }
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
        }
    }

    @Override
    public boolean onBackPressed() {
        // When idle, back handling is left to the base class; otherwise the press is consumed and
        // a confirmation dialog is shown.
        if (buzzerState == 0) {
            return super.onBackPressed();
        }

        DialogHelper.createTitledResourceDialog(getContext(), R.string.confirm_to_exit, R.string.cancel, R.string.ok, true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Sends stop and resets to idle before leaving, so onDestroy does not send
                    // stop again. It pops the fragment when others remain on the back stack and
                    // finishes the activity otherwise.
                    accSetEngine.sendOperationWithId(2, "");
                    buzzerState = 0;
                    if (getParentFragmentManager().getBackStackEntryCount() > 1) {
                        popFragment();
                    } else {
                        finishActivity();
                    }
                }
            }
        });

        return true;
    }

    @Override
    public void onDestroy() {
        // Stop must be sent before release, because the engine is nulled right after and no later
        // call can reach the device.
        if (buzzerState != 0) {
            accSetEngine.sendOperationWithId(2, "");
        }
        accSetEngine.release();
        // Cleared so the released engine is not used again.
        accSetEngine = null;

        super.onDestroy();

    }
}
