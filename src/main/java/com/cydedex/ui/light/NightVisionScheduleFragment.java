/*
 * Edits a daily schedule in which night vision turns off at one time and back on at another, using
 * the same one-picker pattern as the light schedule screen. newInstance stores the device, a type
 * flag and two times in seconds as arguments. onCreate reads them, initViews binds the rows and
 * the picker, and initData seeds scheduleData and both labels. Tapping a row sets pickerMode, and
 * the picker listener copies each change into the matching half of scheduleData. Callers read the
 * edited values through getScheduleData.
 */
package com.cydedex.ui.light;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.ClockTime;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.widget.timeview.CustomTimePicker;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.List;

/**
 * 夜视计划（日出关闭、日落开启）
 */
@SuppressLint("ValidFragment")
public class NightVisionScheduleFragment extends BaseFragment2 implements View.OnClickListener {

    private View turnOffItem, turnOnItem;
    private TextView turnOffText, turnOnText;
    private CustomTimePicker timePicker;

    protected int type;
    protected DeviceItem deviceItem;
    private int sunRiseTime;
    private int sunSetTime;

    /**
     * nightTime is stored under sun_rise_time and dayTime under sun_set_time. Arguments survive
     * recreation through the no-argument constructor, unlike plain fields.
     */
    public static NightVisionScheduleFragment newInstance(int flag, DeviceItem item, int nightTime, int dayTime) {
        NightVisionScheduleFragment fragment = new NightVisionScheduleFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", item);
        args.putInt("type", flag);
        args.putInt("sun_rise_time", nightTime);
        args.putInt("sun_set_time", dayTime);
        fragment.setArguments(args);
        return fragment;
    }

    public NightVisionScheduleFragment() {
        super();

    }

    protected List<List<TimeSliceItem>> timeSlices = null;
    protected ScheduleData scheduleData = new ScheduleData();

    /**
     * Does nothing if the requested row is already being edited. While the picker is repositioned,
     * pickerMode is -1, so a change event raised by that move would match neither branch of
     * onTimeChanged and leave scheduleData alone.
     */
    private void showTimeForState(int seconds, boolean off) {
        int state = off ? 0 : 1;
        if (pickerMode != state) {
            pickerMode = -1;
            ClockTime time = ClockTime.fromSeconds(seconds);
            turnOffText.setSelected(off);
            turnOnText.setSelected(!off);
            timePicker.setCurrentTime(time.hour(), time.minute());
            pickerMode = state;
        }
    }

    /**
     * Returns the live object the listener keeps writing to, so values read later reflect any
     * further picker changes.
     */
    public ScheduleData getScheduleData() {
        return scheduleData;
    }

    @Override
    protected void initData(Bundle bundle) {
        setTitleRes(R.string.light_night_vision_schedule);
        showTimeForState(scheduleData.getOffSeconds(), true);
        timePicker.setOnTimePickerChangedListener(timeChangedListener);

        scheduleData.setOffSeconds(sunRiseTime);
        ClockTime time = ClockTime.fromSeconds(sunRiseTime);
        timePicker.setCurrentTime(time.hour(), time.minute());
        turnOffText.setText(scheduleData.timeToString(true, false));

        scheduleData.setOnSeconds(sunSetTime);
        time = ClockTime.fromSeconds(sunRiseTime);
        timePicker.setCurrentTime(time.hour(), time.minute());
        turnOnText.setText(scheduleData.timeToString(false, false));
    }

    @Override
    protected void initViews() {

        scheduleData.time = new TimeSliceItem(0, 0);

        turnOffItem = findViewById(R.id.item_turn_off);
        turnOnItem = findViewById(R.id.item_turn_on);
        turnOffText = (TextView) findViewById(R.id.tv_turn_off);
        turnOnText = (TextView) findViewById(R.id.tv_turn_on);
        timePicker = (CustomTimePicker) findViewById(R.id.time_picker);

        turnOffItem.setOnClickListener(this);
        turnOnItem.setOnClickListener(this);
    }

    // 0: editing the turn-off time, 1: editing the turn-on time, -1: none
    private int pickerMode = -1;

    final CustomTimePicker.OnTimePickerChangedListener timeChangedListener = new CustomTimePicker.OnTimePickerChangedListener() {

        @Override
        public void onTimeChanged(CustomTimePicker view, int hour, int min) {
            // Mode 0 writes the turn-off half and relabels its row, mode 1 writes the turn-on
            // half, and -1 drops the event.
            if (pickerMode == 0) {
                scheduleData.setOffTime(hour, min);
                turnOffText.setText(scheduleData.timeToString(true, false));
            } else if (pickerMode == 1) {
                scheduleData.setOnTime(hour, min);
                turnOnText.setText(scheduleData.timeToString(false, false));
            }

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.item_turn_off:
            showTimeForState(scheduleData.getOffSeconds(), true);
            break;

        case R.id.item_turn_on:
            showTimeForState(scheduleData.getOnSeconds(), false);
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = intFromArguments("type", 0);
        deviceItem = serializeFromArguments("device_item");
        sunRiseTime = intFromArguments("sun_rise_time", 0);
        sunSetTime = intFromArguments("sun_set_time", 0);

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = null;
        // Inflated with a null parent, so layout_ attributes on the layout's root are not applied
        // by this call.
        view = inflater.inflate(R.layout.fragment_light_night_vision_schedule_set, null);
        return view;
    }
}
