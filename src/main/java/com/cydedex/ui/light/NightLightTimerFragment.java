/*
 * Timer-mode page that lets the user pick an on time and an off time and saves them with mode 1
 * through DeviceApi.setLightConfig. Times are held twice: as "HH:MM" strings in fromTime and
 * toTime, which are what gets sent, and as seconds since midnight in onSeconds and offSeconds,
 * used to reject equal times. Tapping the on or off row opens the picker and selects that row, and
 * picker changes then update the selected row. A successful save updates the cached DeviceItem and
 * hands it to the listener. Creating the view while the device is not in timer mode saves the
 * stored times immediately.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.CustomTimePicker;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NightLightTimerFragment extends LightModeFragment implements View.OnClickListener
{
    private View rootView = null;
    private Context context = null;

    private TextView timerTipView;
    private CustomTimePicker timePicker;
    private View confirmButton;

    private TextTextItemView turnOnItem;
    private TextTextItemView turnOffItem;

    private TextView onValueView;
    private TextView offValueView;

    private OnTimeSetListener timeSetListener;

    /**
     * Seconds since midnight for the on and off times; they are only compared with each other in
     * saveSchedule.
     */
    private long onSeconds;
    private long offSeconds;

    private DeviceItem deviceItem;
    
    /**
     * The strings sent by saveSchedule; they start as the device's light_from and light_to and
     * change as the picker moves.
     */
    private String fromTime;
    private String toTime;

    public static NightLightTimerFragment newInstance(DeviceItem item) {
        NightLightTimerFragment fragment = new NightLightTimerFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Expects "H:MM" text, where blank text gives 0 and "07:30" gives 7*3600 + 30*60 = 27000.
     */
    private long parseTime(String time) {
        if (TextUtils.isEmpty(time.trim())) {
            return 0;
        }

        String[] timesplit = time.trim().split(":");
        return Integer.parseInt(timesplit[0].trim()) * 3600 + Integer.parseInt(timesplit[1].trim()) * 60;
    }

    /**
     * Pads each part to two digits, so (7, 5) becomes "07:05" and (23, 45) stays "23:45".
     */
    private String formatTime(int hour, int minute) {
        String h = "" + hour;
        String m = "" + minute;
        if (hour < 10) {
            h = "0" + h;
        }

        if (minute < 10) {
            m = "0" + m;
        }

        String timer = h + ":" + m;
        return timer;
    }

    private void setTimes(String onTime, String offTime) {
        onSeconds = parseTime(onTime);

        offSeconds = parseTime(offTime);
    }

    /**
     * Called with true, it fills the on row with light_from and the off row with light_to, and
     * through updateTimeText resets fromTime and toTime to those stored values.
     */
    private void applySelection(boolean onSelect) {
        updateTimeText(deviceItem.light_from, onSelect);
        updateTimeText(deviceItem.light_to, !onSelect);
        updateSelection(onSelect);
    }

    private void initViews(View view) {
        turnOnItem = (TextTextItemView) view.findViewById(R.id.item_turn_on);
        turnOffItem = (TextTextItemView) view.findViewById(R.id.item_turn_off);

        onValueView = turnOnItem.getValueView();
        offValueView = turnOffItem.getValueView();

        onValueView.setTextColor(getResources().getColorStateList(R.color.color_selector_black_accent));
        offValueView.setTextColor(getResources().getColorStateList(R.color.color_selector_black_accent));

        timerTipView = (TextView) view.findViewById(R.id.tv_light_mode_timer_tip);
        timePicker = (CustomTimePicker) view.findViewById(R.id.time_picker);
        confirmButton = view.findViewById(R.id.btn_confirm);

        timePicker.setOnTimePickerChangedListener(timeChangedListener);

        setPickerVisible(false);
        applySelection(true);

        // If the stored mode is not timer, the stored times are saved at once with mode 1. Showing
        // this page therefore switches the device to timer mode, unless the times are equal, which
        // only raises a toast.
        if (1 != deviceItem.light_mode) {
            saveSchedule();
        }

        turnOnItem.setOnClickListener(this);
        turnOffItem.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    private void updateTimeText(final String time, boolean onSelect) {
        if (onSelect) {
            setFromTo(time, toTime);
            onValueView.setText(time);
            Logger.logInfo("time:" + time);
        } else {
            setFromTo(fromTime, time);
            offValueView.setText(time);
        }
    }

    private void setFromTo(final String from, final String to) {
        fromTime = from;
        toTime = to;
    }

    private void setPickerTime(int hour, int minute) {
        // The picker is moved only while it is visible.
        if (timePicker.getVisibility() == View.VISIBLE) {
            timePicker.setCurrentTime(hour, minute);
        }
    }

    private void setPickerVisible(boolean visible) {
        timerTipView.setVisibility(visible ? View.GONE : View.VISIBLE);
        timePicker.setVisibility(visible ? View.VISIBLE : View.GONE);
        confirmButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateSelection(boolean onSelect) {
        // Moves the picker to the current wall-clock time, not to the selected row's stored time.
        java.util.Calendar calendar = Calendar.getInstance();
        onValueView.setSelected(onSelect);
        offValueView.setSelected(!onSelect);
        setPickerTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        timeSetListener = listener;
    }

    /**
     * timeSetListener must be set before either item is clicked; the host sets it each time it shows
     * this page.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.item_turn_on:
            setPickerVisible(true);
            updateSelection(true);
            timeSetListener.onTimeSet();
            break;
        case R.id.item_turn_off:
            setPickerVisible(true);
            updateSelection(false);
            timeSetListener.onTimeSet();
            break;
        case R.id.btn_confirm:
            saveSchedule();
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a DeviceItem argument; setTimes parses its stored times into seconds for the
        // equality check.
        deviceItem = serializeFromArguments("device_item");
        setFromTo(deviceItem.light_from, deviceItem.light_to);
        setTimes(deviceItem.light_from, deviceItem.light_to);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // The view is inflated once and reused, but initViews runs on every call. Listeners and
        // selection are therefore rebound, and the mode check that may save repeats each time the
        // view is created.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_night_light_set_timer, null);
        }
        initViews(rootView);

	    return rootView;
    }

    @Override
    public void onDestroyView() {
	    // Detaches the picker callback, which reads onValueView, before the view is torn down.
	    timePicker.setOnTimePickerChangedListener(null);
        super.onDestroyView();
    }

    public interface OnTimeSetListener {
        void onTimeSet();
    }
    
    CustomTimePicker.OnTimePickerChangedListener timeChangedListener = new CustomTimePicker.OnTimePickerChangedListener() {
        @Override
        public void onTimeChanged(CustomTimePicker view, int hourOfDay, int minute) {
            if (onValueView.isSelected()) {
                // Stores the value for whichever row is selected; for example, 21:30 gives 21*3600
                // + 30*60 = 77400.
                onSeconds = hourOfDay * 3600 + minute * 60;
            } else {
                offSeconds = hourOfDay * 3600 + minute * 60;
            }

            updateTimeText(formatTime(hourOfDay, minute), onValueView.isSelected());
        }
    };

    private void saveSchedule() {
        // Equal on and off times, such as both 0 from blank strings, are refused with a toast and
        // nothing is sent.
        if (offSeconds == onSeconds) {
            AppUtils.showShortToastRes(R.string.tip_device_set_notify_schedule_valid_unequal_tip);
        } else {
            setPickerVisible(false);
            final Dialog loadingDialog = DialogHelper.createLoadingDialog(context, R.string.txt_wait_loading);
            // Captures the strings so the callback caches exactly what was sent, even if the
            // picker moves before the reply.
            final String from = fromTime;
            final String to = toTime;
            String json = buildJson(1, from, to);
            DeviceApi.setLightConfig(deviceItem, json, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int nErrorCode) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    if (ResponseUtils.isSuccess(nErrorCode)) {
                        deviceItem.light_mode = 1;
                        deviceItem.light_from = from;
                        deviceItem.light_to = to;
                        // The listener is set through setListener; NightLightSetFragment sets it
                        // in setupFragments.
                        listener.onDeviceUpdated(deviceItem);
                    } else {
                        AppUtils.showShortToast(ResponseUtils.getErrorMessage(nErrorCode));
                    }
                }
            });
        }
    }

    private String buildJson(int mode, String from, String to) {
        JSONObject json = new JSONObject();
        try {
            // A JSONException from put only prints its stack trace, so the returned text may lack
            // later fields.
            json.put("light_mode", mode);
            json.put("light_from", from);
            json.put("light_to", to);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }
}
