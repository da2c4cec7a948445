/*
 * Time picker view that inflates a layout holding a dial panel (TimePickerPanel), hour and minute
 * text toggles, and AM/PM toggles. It keeps the chosen time in mHour, a 12-hour value, and in
 * mMinute. The dial reports angles through onAngleChanged, which turns them into an hour or a
 * minute, updates the matching text and reports a 24-hour time to the registered listener. The
 * AM/PM toggles report the same conversion. setCurrentTime goes the other way, and the saved
 * instance state stores the 24-hour hour, so restoring runs back through setCurrentTime.
 */
package com.cydedex.support.widget.timeview;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

/**
 * 时间选择控件
 * 
 * 
 */
public class CustomTimePicker extends FrameLayout implements View.OnClickListener,
        TimePickerPanel.OnAngleChangedListener {

    private final String TAG = getClass().getSimpleName();

    private TimePickerPanel   mPicker;
    private CheckedTextView mTvMinutes;
    private CheckedTextView mTvHours;
    private CheckedTextView mCtvAm;
    private CheckedTextView mCtvPm;
    /**
     * Hour as shown: 1 to 12 when it comes from the dial, while setCurrentTime can also store 0.
     */
    private int             mHour    = 12;
    private int             mMinute  = 0;

    /** 分钟 */
    private static final String VALUE_MINUTE = "value_minute";
    /** 小时 */
    private static final String VALUE_HOUR   = "value_hour";
    /** 父类布局保存数据 */
    private static final String STATE_PARENT = "parent";

    public CustomTimePicker(Context context){
        this(context, null);
    }

    public CustomTimePicker(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public CustomTimePicker(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Views must be inflated and looked up before listeners are attached, because initListeners
     * uses the fields that initViews sets.
     */
    private void init() {
        View.inflate(getContext(), R.layout.layout_time_picker, this);
        initViews();
        initListeners();
    }

    private void initListeners() {
        mTvHours.setOnClickListener(this);
        mTvMinutes.setOnClickListener(this);
        mPicker.setOnAngleChagnedListener(this);
        mCtvPm.setOnClickListener(this);
        mCtvAm.setOnClickListener(this);
    }

    private void initViews() {
        mPicker = (TimePickerPanel) findViewById(R.id.picker);
        mTvMinutes = (CheckedTextView) findViewById(R.id.minutes);
        mTvHours = (CheckedTextView) findViewById(R.id.hours);
        mCtvAm = (CheckedTextView) findViewById(R.id.ctv_am);
        mCtvPm = (CheckedTextView) findViewById(R.id.ctv_pm);
    }

    public boolean isAm() {
        return mCtvAm.isChecked();
    }

    public boolean isPm() {
        return mCtvPm.isChecked();
    }

    /**
     * angle is in radians. The minute branch maps 6 degrees to a minute and the hour branch 30
     * degrees to an hour, each rounding half up.
     */
    @Override
    public void onAngleChanged(boolean hour, float angle) {

        int currentStep;
        if (!hour) {
            // The +15 offset makes 0 degrees minute 15, and a wrap at 60 keeps the result in 0 to
            // 59. Examples: 90 degrees gives 15 then 30; 270 gives 45 then 60, which wraps to 0;
            // 357 rounds up to 60, giving 75 and then 15.
            int df = (int) Math.round(Math.toDegrees(angle));
            currentStep = df / 6;
            if (df % 6 >= 3) {
                currentStep++;
            }
            currentStep += 15;
            if (currentStep >= 60) {
                currentStep -= 60;
            }
            mMinute = currentStep;
            mTvMinutes.setText(String.format("%02d", currentStep));

        }
        else {
            // Hours are offset by 3 and kept in 1 to 12. For example, 0 degrees gives 3, 270 gives
            // 9 plus 3 = 12, and 300 gives 10 plus 3 = 13, which becomes 1.
            int df = (int) Math.round(Math.toDegrees(angle));
            if (df >= 360) {
                df -= 360;
            }
            currentStep = df / 30;
            if (df % 30 >= 15) {
                currentStep++;
            }
            currentStep += 3;
            if (currentStep > 12) {
                currentStep -= 12;
            }
            mHour = currentStep;
            mTvHours.setText(String.format("%02d", currentStep));

        }

        if (mCtvPm.isChecked()) {
            Logger.logInfoWithTag(TAG, "time=" + mTvHours.getText() + ":" + mTvMinutes.getText() + "PM");
        }
        else {
            Logger.logInfoWithTag(TAG, "time=" + mTvHours.getText() + ":" + mTvMinutes.getText() + "AM");
        }

        // Conversion to 24-hour time: PM adds 12 unless that reaches 24, so 12 PM stays 12 and 1
        // PM becomes 13. AM subtracts 12 from 12, so 12 AM becomes 0.
        if (mOnTimePickerChangedListener != null) {
            if (mCtvPm.isChecked()) {
                mOnTimePickerChangedListener.onTimeChanged(this, mHour + 12 < 24 ? mHour + 12 : mHour, mMinute);
            }
            else {
                mOnTimePickerChangedListener.onTimeChanged(this, mHour >= 12 ? mHour - 12 : mHour, mMinute);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Switching mode hands the panel the current hour text; clicking the mode that is
            // already active does nothing.
            case R.id.hours:
                if (!mPicker.isHourMode()) {// 如果不是小时模式，则置为小时模式
                    mPicker.setHourMode(mTvHours.getText().toString());
                    mTvMinutes.setChecked(false);
                    mTvHours.setChecked(true);
                }
                break;

            case R.id.minutes:
                if (mPicker.isHourMode()) {// 如果不是分钟模式，则置为分钟模式
                    mPicker.setMinuteMode(mTvMinutes.getText().toString());
                    mTvMinutes.setChecked(true);
                    mTvHours.setChecked(false);
                }
                break;

            // AM and PM act only when they change state, and then they report the time converted
            // for the new half of the day.
            case R.id.ctv_am:

                if (!mCtvAm.isChecked()) {
                    mCtvAm.setChecked(true);
                    mCtvPm.setChecked(false);
                    if (mOnTimePickerChangedListener != null) {
                        mOnTimePickerChangedListener.onTimeChanged(this, mHour >= 12 ? mHour - 12 : mHour, mMinute);
                    }
                }
                break;

            case R.id.ctv_pm:

                if (!mCtvPm.isChecked()) {
                    mCtvAm.setChecked(false);
                    mCtvPm.setChecked(true);
                    if (mOnTimePickerChangedListener != null) {
                        mOnTimePickerChangedListener.onTimeChanged(this, mHour + 12 < 24 ? mHour + 12 : mHour, mMinute);
                    }
                }
                break;

        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state is the Bundle built by onSaveInstanceState. The saved hour is 24-hour,
        // and setCurrentTime splits it back into a 12-hour value and AM/PM.
        Bundle bunde = (Bundle) state;
        super.onRestoreInstanceState(bunde.getParcelable(STATE_PARENT));
        mMinute = bunde.getInt(VALUE_MINUTE);
        mHour = bunde.getInt(VALUE_HOUR);
        setCurrentTime(mHour, mMinute);

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable(STATE_PARENT, state);
        bundle.putInt(VALUE_MINUTE, mMinute);
        // Stored with the same 24-hour conversion the listener receives; for example, 3 PM is
        // stored as 15 and 12 AM as 0.
        bundle.putInt(VALUE_HOUR, mCtvPm.isChecked() ? (mHour + 12 < 24 ? mHour + 12 : mHour) : (mHour >= 12 ? mHour - 12 : mHour));
        return bundle;
    }

    /**
     * hour is 24-hour. 12 stays 12 and sets PM, 13 to 23 become 1 to 11 with PM, and 0 to 11 are
     * kept with AM, so 0 shows as 00. The listener is not called.
     */
    public void setCurrentTime(int hour, int minute) {
        if (hour >= 12) {
            if (hour != 12) {
                hour -= 12;
            }
            mCtvPm.setChecked(true);
            mCtvAm.setChecked(false);
        }
        else {
            if (hour == 0) {
                hour = 0;
            }
            mCtvPm.setChecked(false);
            mCtvAm.setChecked(true);
        }
        mMinute = minute;
        mHour = hour;
        mTvHours.setText(String.format("%02d", hour));
        mTvMinutes.setText(String.format("%02d", minute));
        // Always returns the display to hour mode and gives the panel the unpadded hour, for
        // example 9 rather than 09.
        mTvHours.setChecked(true);
        mTvMinutes.setChecked(false);

        mPicker.setHourMode(mHour + "");

    }

    public interface OnTimePickerChangedListener {
        void onTimeChanged(CustomTimePicker picker, int hour, int minute);
    }

    private OnTimePickerChangedListener mOnTimePickerChangedListener;

    public void setOnTimePickerChangedListener(OnTimePickerChangedListener onTimePickerChangedListener) {
        this.mOnTimePickerChangedListener = onTimePickerChangedListener;
    }
}
