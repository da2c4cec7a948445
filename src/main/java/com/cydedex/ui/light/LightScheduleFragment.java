/*
 * Lets the user pick a daily turn-on and turn-off time for a light with one shared time picker,
 * and turns the result into schedule slices. newInstance packs the device, a type flag and two
 * times in seconds into the arguments. onCreate reads them back, initViews binds the rows and the
 * picker, and initData seeds scheduleData and the two labels. Tapping a row sets pickerMode to
 * choose which time the picker edits, and the picker listener writes each change into scheduleData
 * and refreshes that row's label. Callers read the outcome through getTimeSlices and
 * hasValidRange.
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
import com.cydedex.support.util.ScheduleUtils;
import com.cydedex.support.widget.timeview.CustomTimePicker;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.List;

/**
 * 灯光计划
 */
@SuppressLint("ValidFragment")
public class LightScheduleFragment extends BaseFragment2 implements View.OnClickListener
{

    private View turnOffItem, turnOnItem;
    private TextView turnOffText, turnOnText;
    private CustomTimePicker timePicker;

    protected int type;
    protected DeviceItem deviceItem;
    private int turnOnTime;
    private int turnOffTime;

    /**
     * Values go through the arguments Bundle rather than fields, so Android can rebuild the
     * fragment through the no-argument constructor and onCreate still finds them. nightTime is
     * stored as turn_on_time and dayTime as turn_off_time.
     */
    public static LightScheduleFragment newInstance(int flag, DeviceItem item, int nightTime, int dayTime) {
        LightScheduleFragment fragment = new LightScheduleFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", item);
        args.putInt("type", flag);
        args.putInt("turn_on_time", nightTime);
        args.putInt("turn_off_time", dayTime);
        fragment.setArguments(args);
        return fragment;
    }

    public LightScheduleFragment() {
        super();

    }

    protected List<List<TimeSliceItem>> timeSlices = null;
    protected ScheduleData scheduleData = new ScheduleData();

    /**
     * Switches the picker to edit one of the two times: off selects the turn-off row (mode 0),
     * otherwise the turn-on row (mode 1). A call for the mode already active does nothing, so a
     * second tap on the same row keeps the picker where the user left it. pickerMode is held at -1
     * while the picker is moved, so if the picker reports that move, onTimeChanged matches neither
     * branch and scheduleData is not overwritten.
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

    public List<List<TimeSliceItem>> getTimeSlices() {
        // every day of the week
        scheduleData.day = 127;
        if (scheduleData.day == 0) {
            return null;
        }
        // Passes the current timeSlices (null unless assigned elsewhere) together with
        // scheduleData to ScheduleUtils.appendSchedule and returns its result.
        return ScheduleUtils.appendSchedule(timeSlices, scheduleData);
    }

    public boolean hasValidRange() {
        TimeSliceItem sliceItem = scheduleData.time;
        // A range whose start equals its end is rejected. time is the TimeSliceItem created in
        // initViews, so this needs view setup to have run.
        return sliceItem.end != sliceItem.start;
    }

    @Override
    protected void initData(Bundle bundle) {
        setTitleRes(R.string.light_schedule);
        showTimeForState(scheduleData.getOffSeconds(), true);
        timePicker.setOnTimePickerChangedListener(timeChangedListener);

        scheduleData.setOffSeconds(turnOnTime);
        ClockTime time = ClockTime.fromSeconds(turnOnTime);
        timePicker.setCurrentTime(time.hour(), time.minute());
        turnOffText.setText(scheduleData.timeToString(true, false));

        scheduleData.setOnSeconds(turnOffTime);
        time = ClockTime.fromSeconds(turnOnTime);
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
        turnOnTime = intFromArguments("turn_on_time", 0);
        turnOffTime = intFromArguments("turn_off_time", 0);

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = null;
        view = inflater.inflate(R.layout.fragment_light_schedule_set, null);
        return view;
    }
}
