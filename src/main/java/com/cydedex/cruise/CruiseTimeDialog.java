/*
 * Bottom-anchored dialog for choosing a begin and an end time of day, both edited through one
 * shared MultiTimeView picker. Times are held as 24-hour {hour, minute} arrays, while the picker
 * works in 12-hour form plus a section flag. setPickerTime converts into that form, and the
 * selection listener converts back. activeIndex decides which array a picked time goes to and
 * which labels are highlighted. Taps on the begin row or the second end row also swap which end
 * row is visible and fade the picker in. Confirm checks that the end is not earlier than the begin
 * and passes both as zero-padded HH:MM strings to the listener.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.support.widget.timepick.MultiTimeView;

public class CruiseTimeDialog extends Dialog implements View.OnClickListener {

    private TextView stopTimeText2;
    private TextView beginTimeText;
    private TextView stopTimeText;

    private MultiTimeView timePicker;

    /**
     * Receives {begin, end} as HH:MM strings, and only after the confirm check passes.
     */
    interface TimesConfirmedListener {
        void onTimesConfirmed(String[]timesArray);
    }

    private int[] beginTime;
    private int[] endTime;

    private TimesConfirmedListener callback;

    /**
     * After construction this is never null, because a null argument is replaced with two default
     * entries.
     */
    private String []initial_times;

    private RelativeLayout endRowSecond;
    private TextView endOptionSecond;
    private TextView beginOption;
    private TextView endOption;


    /**
     * When initial_times is given, it needs at least two H:M strings whose parts are integers;
     * otherwise split indexing or Integer.valueOf throws here. A null array starts both times at
     * 0:00.
     */
    public CruiseTimeDialog(Context context, String []initial_times, TimesConfirmedListener callback ) {
        super(context, R.style.Theme_Light_NoTitle_Dialog);

        if(initial_times==null){
            initial_times= new String[]{"0:0","0:0"};
            beginTime = new int[]{0,0};
            endTime= new int[]{0,0};
        }
        else{
            String[]beginTimeArray= initial_times[0].split(":");
            String[]endTimeArray= initial_times[1].split(":");
            // For example, "08:05" splits into "08" and "05", which are stripped to "8" and "5",
            // giving {8, 5}.
            beginTime = new int[]{Integer.valueOf(stripLeadingZero(beginTimeArray[0])),Integer.valueOf(stripLeadingZero(beginTimeArray[1]))};
            endTime= new int[]{Integer.valueOf(stripLeadingZero(endTimeArray[0])),Integer.valueOf(stripLeadingZero(endTimeArray[1]))};

        }
        this.initial_times = initial_times;
        this.callback = callback;
    }


    /**
     * 0 means the begin time is being edited and 1 the end time. It routes picker results and
     * label colors.
     */
    private int activeIndex = 0;
    /**
     * All six views must already be looked up. This is called from onCreate after the findViewById
     * calls and from clicks.
     */
    private void updateOptionColors(){

        beginOption.setTextColor(activeIndex == 0 ?( getContext().getResources().getColor(R.color.color_accent)):(getContext().getResources().getColor(R.color.black)));
        endOption.setTextColor(activeIndex == 1 ?( getContext().getResources().getColor(R.color.color_accent)):(getContext().getResources().getColor(R.color.black)));
        endOptionSecond.setTextColor(activeIndex == 1 ?( getContext().getResources().getColor(R.color.color_accent)):(getContext().getResources().getColor(R.color.black)));

        beginTimeText.setTextColor(activeIndex == 0 ?( getContext().getResources().getColor(R.color.color_accent)):(getContext().getResources().getColor(R.color.black)));
        stopTimeText.setTextColor(activeIndex == 1 ?( getContext().getResources().getColor(R.color.color_accent)):(getContext().getResources().getColor(R.color.black)));
        stopTimeText2.setTextColor(activeIndex == 1 ?( getContext().getResources().getColor(R.color.color_accent)):(getContext().getResources().getColor(R.color.black)));

    }

    /**
     * Pads each part to two digits, e.g. {9, 5} gives 09:05 and {14, 30} gives 14:30. Parts of 10
     * or more are used as they are.
     */
    public String formatTime(int []time){
        String result= "";
        result+=time[0]<10?("0"+""+time[0]):(""+time[0]);
        result+=":";
        result+=time[1]<10?("0"+""+time[1]):(""+time[1]);
        return result;
    }

    /**
     * Loads the begin (0) or end (1) time into the picker in 12-hour form; any other position
     * leaves the picker unchanged. For 14:30 the picker gets hour 2, minute 30, section 1, and for
     * 9:05 it gets hour 9, minute 5, section 0. Exceptions from these calls are caught and
     * ignored.
     */
    public void setPickerTime(int position){

        int []targetTime = null;
        try{
            if(position==0){
                targetTime = beginTime;
                int hour = targetTime[0]>=12?(targetTime[0]-12):targetTime[0];
                int min = targetTime[1];
                int section = targetTime[0]>=12?(1):0;
                Log.e("aaa","设置时间AA   "+targetTime[0]+"   "+min+"  "+section);
                timePicker.setDefaultValue_hour(hour);
                timePicker.setDefaultValue_min(min);
                timePicker.setDefaultValue_section(section);
            }
            else if(position==1){
                targetTime = endTime;
                int hour = targetTime[0]>=12?(targetTime[0]-12):targetTime[0];
                int min = targetTime[1];
                int section = targetTime[0]>=12?(1):0;
                Log.e("aaa","设置时间BB   "+targetTime[0]+"   "+min+"  "+section);
                timePicker.setDefaultValue_hour(hour);
                timePicker.setDefaultValue_min(min);
                timePicker.setDefaultValue_section(section);
            }

        }
        catch(Exception e){

        }


    }

    /**
     * Position of the last played fade. It starts at 0, so selecting the begin row before the
     * second end row has been shown plays no animation.
     */
    private int currentPosition;


    /**
     * Turns "00" into "0" and drops one leading zero from any other two-character string, e.g.
     * "07" becomes "7". Strings such as "12", and single digits, pass through unchanged.
     */
    public String stripLeadingZero(String timeString){
        String result = timeString;
        if(timeString.contentEquals("00")){
            result= "0";
        }
        else  if(timeString.length()==2&&timeString.startsWith("0")){
            result = timeString.substring(1);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while the picker fade runs, so the edited field cannot switch
        // mid-animation.
        if(animating){
            Log.e("aaa","正在动画");
            return;
        }
        switch (v.getId()){

            case R.id.mTvCancel:
                dismiss();
                break;
            case R.id.mTvConfirm:
                if(beginTime==null||endTime==null) {
                    Log.e("aaa","提示==A");
                    Toast.makeText(getContext() , getContext().getString(R.string.txt_dialog_cruise_time_error), Toast.LENGTH_SHORT).show();
                    return;
                }

                // An end earlier than the begin is rejected by hour first, then by minute within
                // the same hour, and equal times pass. For example, begin 14:30 with end 14:15
                // fails on minutes, and begin 14:00 with end 13:50 fails on hours.
                if(endTime[0]<beginTime[0]){
                    Log.e("aaa","提示==B");
                    Toast.makeText(getContext() , getContext().getString(R.string.txt_dialog_cruise_time_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                if(endTime[0]==beginTime[0]){

                    if(endTime[1]<beginTime[1]){
                        Log.e("aaa","提示==C");
                        Toast.makeText(getContext() , getContext().getString(R.string.txt_dialog_cruise_time_error), Toast.LENGTH_SHORT).show();
                        return;
                    }

                }
                // After a valid confirm the dialog closes even when no listener was supplied.
                if(callback !=null && beginTime!=null && endTime!=null){
                    String []resultArray = new String[]{formatTime(beginTime),formatTime(endTime)};
                    callback.onTimesConfirmed(resultArray);
                }
                dismiss();
                break;
            // The begin row and its label both select the begin time. The picker is loaded first,
            // then the labels are highlighted, then the second end row replaces the first and the
            // picker fades in.
            case R.id.mRlBegain:
            case R.id.mTvBegain:
                setPickerTime(0);
                activeIndex = 0;
                updateOptionColors();
                // 点击时 把第二个结束时间显示 第一个结束时间隐藏
                endRow.setVisibility(View.GONE);
                endRowSecond.setVisibility(View.VISIBLE);
                playPositionAnimation(0);
                break;
            // Selects the end time without changing which end row is shown and without animating.
            case R.id.mRlEnd:

                setPickerTime(1);
                activeIndex = 1;
                updateOptionColors();
                break;
            // Swaps visibility the opposite way from the begin case, so the first end row is shown
            // again and the picker fades in.
            case R.id.mRlEnd1:
                setPickerTime(1);
                activeIndex = 1;
                updateOptionColors();
                endRow.setVisibility(View.VISIBLE);
                endRowSecond.setVisibility(View.GONE);
                playPositionAnimation(1);
                break;

        }
    }
    /**
     * Both end rows show the same end time, and only one is visible at a time, depending on the
     * last begin or second-end tap.
     */
    private RelativeLayout endRow;
    private RelativeLayout timePickerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_cruise_time);

        Window window = getWindow();
        // With the padding removed and the width at MATCH_PARENT, the dialog spans the screen edge
        // to edge at the bottom.
        window.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);

        findViewById(R.id.mTvCancel).setOnClickListener(this);
        findViewById(R.id.mTvConfirm).setOnClickListener(this);
        findViewById(R.id.mRlBegain).setOnClickListener(this);

        findViewById(R.id.mRlEnd).setOnClickListener(this);
        findViewById(R.id.mRlEnd1).setOnClickListener(this);
        endRow = (RelativeLayout) findViewById(R.id.mRlEnd);
        endRowSecond= (RelativeLayout) findViewById(R.id.mRlEnd1);
        beginTimeText = (TextView)findViewById(R.id.mTv_BigainTime);
        stopTimeText = (TextView)findViewById(R.id.mTv_StopTime);
        stopTimeText2 = (TextView)findViewById(R.id.mTv_StopTime1);


        timePickerContainer =(RelativeLayout) findViewById(R.id.time_picker_contaner);
        // The picker is built around this container, which playPositionAnimation later fades.
        timePicker = new MultiTimeView(getContext(),timePickerContainer);
        timePicker.setSelectListener(new MultiTimeView.OnSelectListener() {
            @Override
            public void onDatePicked(final int hour , final int minute,final int section) {

                Log.e("aaa","时间   "+hour+"  "+minute+"  "+section);
                if(activeIndex ==0){
                    if(beginTime==null){
                        beginTime = new int[2];
                    }
                    beginTime[0]=hour+(section==1?12:0);
                    beginTime[1]=minute;
                    beginTimeText.setText(formatTime(beginTime));
                }
                else if(activeIndex ==1){
                    if(endTime==null){
                        endTime = new int[2];
                    }
                    endTime[0]=hour+(section==1?12:0);
                    endTime[1]=minute;
                    stopTimeText.setText(formatTime(endTime));
                    stopTimeText2.setText(formatTime(endTime));


                }
            }

        });



        beginOption = (TextView)findViewById(R.id.mTvBegain);
        endOption = (TextView)findViewById(R.id.mTvEnd);
        endOptionSecond = (TextView)findViewById(R.id.mTvEnd1);
        beginOption.setOnClickListener(this);
        // Always true, since the constructor stores default times when none were passed, so both
        // labels start filled.
        if(initial_times!=null){
            Log.e("aaa","HAS");
            beginTimeText.setText(formatTime(beginTime));
            stopTimeText.setText(formatTime(endTime));
            stopTimeText2.setText(formatTime(endTime));
        }
        else{
            Log.e("aaa","NULL");
        }
        // Begin is active at first, so its labels are highlighted and the picker is loaded with
        // the begin time. timePicker must exist before setPickerTime is called.
        updateOptionColors();

        setPickerTime(0);


    }


    /**
     * Does nothing if the position has not changed. Otherwise it fades the picker container from
     * transparent to opaque over 800 ms, and animating stays true for that time to block clicks.
     */
    public void playPositionAnimation(int position){

        if(currentPosition==position){
            return;
        }
        currentPosition=position;
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1f); //第一个参数为开始的透明度，第二个参数为结束的透明
        animation.setDuration(800);   //设置动画持续的时间
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
                Log.e("aaa","动画开始");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                Log.e("aaa","动画结束");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        timePickerContainer.startAnimation(animation);
    }

    /**
     * Set and cleared by the animation listener and checked at the top of onClick.
     */
    boolean animating = false;

}
