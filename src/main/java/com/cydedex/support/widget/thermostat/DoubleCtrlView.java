/*
 * Pairs two SingleView blocks, a "heat to" block on the left and a "cool to" block on the right,
 * and checks every step their buttons report. Each step is tested against the current unit's
 * limits. In thermostat mode 0, a step also keeps the right value at least d_temp above the left
 * by pushing the other block one degree. An accepted step redraws the block, re-enables buttons
 * for the mode and restarts one debounce Timer, whose MyTask later sends both displayed values to
 * the listener. Every step also starts a four-second lock, during which setFristTemp may ignore
 * outside updates.
 */
package com.cydedex.support.widget.thermostat;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.storage.prefs.PreferenceStore;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 提供两个不同范围的temperatue的显示与控制
 */
public class DoubleCtrlView extends LinearLayout {
    public SingleView mLeftView;
    public SingleView mRightView;
    /**
     * The lock from SetLockCount makes setFristTemp skip updates only when this is true.
     */
    private boolean canLocked = false;
    private boolean isLocked = false;//状态是否锁定

    private onTempSelectListener onTempSelecter;

    public enum Unit {
        Fahrenheit, //华氏温度
        Celsius     //摄氏温度
    }

    private int dTemp_Fahrenheit_max = 90;//华氏温度最大
    private int dTemp_Fahrenheit_min = 50;//华氏温度最小

    private int dTemp_Celsius_max = 32;//摄氏温度最大
    private int dTemp_Celsius_min = 10;//摄氏温度最小

    /**
     * These are the active limits, copied from the Fahrenheit or Celsius pair by setUnitMode. A
     * step past them disables the button instead of changing the value.
     */
    private int t_max = 90;
    private int t_min = 50;

    /**
     * This is the minimum gap kept between right and left in mode 0. After setUnitMode it follows
     * the unit: 3 for Fahrenheit, 2 for Celsius.
     */
    private int d_temp = 3;//温度差

    Unit unitMode = Unit.Fahrenheit;//温度单位

    /**
     * These hold the last accepted or pushed-in values. The listener is fed from each block's
     * displayed text through getTemp, not from these fields.
     */
    private int int_left_temp = 24;
    private int int_right_temp = 27;
    private int dTemp_Fahrenheit = 3;
    private int dTemp_Celsius = 2;

    private int delayTime = 2000;

    /**
     * This is the sentinel for setFristTemp: a side given this value shows "--" instead of a
     * number.
     */
    public int Unable = -65535;

    /**
     * Marks the view busy for 4000 ms after a user step. Any earlier countdown is cancelled first,
     * so rapid presses keep the lock running from the latest press.
     */
    public void SetLockCount(){
        isLocked = true;
        if(timer_count != null){
            timer_count.cancel();
            timer_count = null;
        }

        timer_count = new CountDownTimer(4000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                isLocked = false;
            }
        };
        timer_count.start();
    }

    public SingleView getLeftView(){
        return mLeftView;
    }

    public boolean getLockStatus(){
        return isLocked;
    }

    public SingleView getRightView(){
        return mRightView;
    }

    public void setOnTemperSelectListener( onTempSelectListener m ){
        onTempSelecter = m;
    }

    private CountDownTimer timer_count;

    public DoubleCtrlView(Context context) {
        this(context, null);
    }

    public DoubleCtrlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DoubleCtrlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 初始化UI
     */
    public void init() {
        setOrientation(HORIZONTAL);
        // The layout is inflated with this view as root, so it must hold both SingleViews under
        // these ids.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.thermostat_double_ctrl_view, this);
        mLeftView = (SingleView) v.findViewById(R.id.mLeftView);
        mRightView = (SingleView) v.findViewById(R.id.mRightView);
        mLeftView.setTitle(ResourceHelper.getString(R.string.txt_thermostat_heat_to));
        mRightView.setTitle(ResourceHelper.getString(R.string.txt_thermostat_cool_to));

        // Initial values are shown as they are, before any unit limits apply.
        mLeftView.setTemp(int_left_temp);
        mRightView.setTemp(int_right_temp);

        mLeftView.setChangeListener(new SingleView.OnClickListener() {
            @Override
            public void onDecrese(int temperature) {
                // Locks first, so setFristTemp can skip outside refreshes while the user is
                // adjusting.
                SetLockCount();
                // A step below t_min is refused: the value stays and the minus button is disabled.
                // For example, Fahrenheit left at 50 pressed down gives 49 < 50.
                if (temperature < t_min) {
                    mLeftView.setLeftEnable(false);
                } else {
                    int_left_temp = temperature;
                    // Re-enables buttons for the mode, so a button disabled at a limit returns
                    // once the value moves away. Then the debounce restarts, so a burst of quick
                    // presses notifies only once.
                    EnableAll();
                    putTask(new MyTask());
                    mLeftView.setTemp(int_left_temp);
                    Logger.logInfoWithTag("AAA", " 设置温度00A  -------------------------------------------------------------------------------  "+ int_left_temp + "    " + int_right_temp);
                }
            }

            @Override
            public void onIncrese(int temperature) {
                SetLockCount();
                if (temperature > t_max) {
                    mLeftView.setRightEnable(false);
                } else {
                    // Mode 0 ties the sides. For example, with Fahrenheit gap 3, left 70 and right
                    // 73, left plus gives 71; 73 - 71 = 2 < 3, so right moves to 74. If right is
                    // already at t_max, the step is refused and left's plus is disabled.
                    if(PreferenceStore.getInstance().getInt("key_thermostat_mode",0) == 0){
                        if (mRightView.getTemp() - temperature < d_temp) {
                            if(mRightView.getTemp() >= t_max) {
                                mLeftView.setRightEnable(false);
                                return;
                            }
                            mRightView.setTemp(mRightView.getTemp() + 1);
                        }
                    }
                    int_left_temp = temperature;
                    EnableAll();
                    putTask(new MyTask());
                    mLeftView.setTemp(int_left_temp);
                    Logger.logInfoWithTag("thermostat", " 设置温度002  -------------------------------------------------------------------------------  "+ int_left_temp + "    " + int_right_temp);
                }
            }
        });
        mRightView.setChangeListener(new SingleView.OnClickListener() {
            @Override
            public void onDecrese(int temperature) {
                SetLockCount();
                if (temperature < t_min) {
                    mRightView.setLeftEnable(false);
                } else {
                    if(PreferenceStore.getInstance().getInt("key_thermostat_mode",0) == 0){
                        // Mirrors the left-side rule: lowering right too close to left pushes left
                        // down one. If left is already at t_min, right's minus is disabled and the
                        // step is dropped.
                        if (temperature - mLeftView.getTemp() < d_temp) {
                            if(mLeftView.getTemp()<=t_min) {
                                mRightView.setLeftEnable(false);
                                return;
                            }
                            mLeftView.setTemp(mLeftView.getTemp() - 1);
                        }
                    }
                    int_right_temp = temperature;
                    EnableAll();
                    putTask(new MyTask());
                    Logger.logInfoWithTag("thermostat", " 设置温度003  -------------------------------------------------------------------------------  "+ int_left_temp + "    " + int_right_temp);
                    mRightView.setTemp(int_right_temp);
                }
            }

            @Override
            public void onIncrese(int temperature) {
                SetLockCount();
                // Right plus checks only t_max, because raising the right side never narrows the
                // gap.
                if (temperature > t_max) {
                    mRightView.setRightEnable(false);
                } else {
                    int_right_temp = temperature;
                    EnableAll();
                    putTask(new MyTask());
                    Logger.logInfoWithTag("thermostat", " 设置温度004  -------------------------------------------------------------------------------  "+ int_left_temp + "    " + int_right_temp);
                    mRightView.setTemp(int_right_temp);
                }
            }
        });

    }

    /**
     * Turns on the lock check in setFristTemp; without it, SetLockCount has no effect on updates.
     */
    public void setCanLocked(boolean canLocked){
        this.canLocked = canLocked;
    }

    /**
     * 设置左边模块的初始温度和右边模块的初始温度,是摄氏度还是华氏度需要单独调用setUnitMode()方法
     */
    public void setFristTemp(int r, int l) {
        Logger.logInfoWithTag("AAA","状态是   -------------     "+ isLocked + "   ===   "  + canLocked);
        // Arguments come right first, then left. While a user step's lock runs and locking is
        // allowed, incoming values are dropped so they do not overwrite the user's change.
        if(isLocked && canLocked){
            return;
        }
        int_left_temp = l;
        int_right_temp = r;
        // The Unable sentinel shows "--". getTemp later reads that as 0, and the block's buttons
        // then post an error instead of stepping.
        if(int_left_temp != Unable){
            mLeftView.setTemp(int_left_temp);
        }
        else{
            mLeftView.setLine();
        }
        if(int_right_temp != Unable){
            mRightView.setTemp(int_right_temp);
        }
        else{
            mRightView.setLine();
        }
    }

    /**
     * 温度变化后,通知监听器前的延迟(毫秒).
     */
    public void setDelayTime(int time) {
        delayTime = time;
    }

    public void setUnitMode(Unit unit) {
        // Only the limits and the gap change here; displayed values are not converted. An argument
        // that matches neither constant leaves the old limits.
        unitMode = unit;
        if (unit == Unit.Fahrenheit) {
            t_max = dTemp_Fahrenheit_max;
            t_min = dTemp_Fahrenheit_min;
            d_temp = dTemp_Fahrenheit;
        } else if (unit == Unit.Celsius) {
            t_max = dTemp_Celsius_max;
            t_min = dTemp_Celsius_min;
            d_temp = dTemp_Celsius;
        }
    }

    private Timer mTimer;

    /**
     * Keeps one pending task at a time: cancelling the old Timer drops its unrun task. A burst of
     * steps therefore notifies once, delayTime ms after the last one.
     */
    public void putTask(TimerTask m) {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mTimer = new Timer();
        mTimer.schedule(m, delayTime);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the timer so no notification fires after the view leaves the window.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Runs on the Timer's background thread, not the UI thread. It sends the values read from both
     * blocks' text at that moment.
     */
    class MyTask extends TimerTask {
        @Override
        public void run() {
            if(onTempSelecter != null){
                onTempSelecter.onTimeReturn(mLeftView.getTemp(),mRightView.getTemp());
            }
        }
    }

    /**
     * Sets each button's enabled state from the stored thermostat mode: 0 enables both blocks, 1
     * only the right, 2 only the left, 3 neither. Any other value leaves the buttons untouched,
     * and colours are never changed here.
     */
    public void EnableAll(){

        int mod = PreferenceStore.readInt("key_thermostat_mode",0);
        switch (mod) {
            case 0:
                mLeftView.setLeftEnable(true);
                mLeftView.setRightEnable(true);
                mRightView.setLeftEnable(true);
                mRightView.setRightEnable(true);
                break;
            case 1:
                mLeftView.setLeftEnable(false);
                mLeftView.setRightEnable(false);

                mRightView.setLeftEnable(true);
                mRightView.setRightEnable(true);
                break;
            case 2:
                mLeftView.setLeftEnable(true);
                mLeftView.setRightEnable(true);

                mRightView.setLeftEnable(false);
                mRightView.setRightEnable(false);
                break;
            case 3:
                mLeftView.setLeftEnable(false);
                mLeftView.setRightEnable(false);
                mRightView.setLeftEnable(false);
                mRightView.setRightEnable(false);
                break;
        }
    }

    /**
     * Receives the debounced left and right values from MyTask.
     */
    public interface onTempSelectListener{
        void onTimeReturn(int temp_l, int temp_r);
    }
}
