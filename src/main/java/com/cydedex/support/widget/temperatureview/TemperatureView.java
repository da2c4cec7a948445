/*
 * Inflates a layout holding a TemperaturePanel, value, unit and caption TextViews, and plus/minus
 * images. Each click reads the panel's current value, steps it by one within bounds chosen by
 * CommonUtils.getUnit(), pushes it back to the panel and value text, and reports it with mUnit to
 * the listener. setEnable switches the icon and colour styling, and disabling also blocks clicks
 * and blanks the display. One animator, shared by the value text and the caption text, counts them
 * up from 0.
 */
package com.cydedex.support.widget.temperatureview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.CommonUtils;
import com.cydedex.support.util.ResourceHelper;

/**
 *  TemperatureView
 */
public class TemperatureView extends FrameLayout implements View.OnClickListener{
    public static final int UNIT_DEGREE = 0;
    public static final int UNIT_FAHRENHEIT = 1;
    private TemperaturePanel mPanel;
    private TextView mTvValue;
    private TextView mTvUnit;
    private TextView mTvText;
    /**
     * Last value sent to the panel; it is re-read from the panel on every click, so an in-progress
     * panel animation is stepped from its current frame.
     */
    private int mPercent;
    private int mText;
    /**
     * Shared by value and caption animations, so starting one ends the other.
     */
    private ValueAnimator mProgressAnimator;
    /**
     * Only reported to the listener; click bounds come from CommonUtils.getUnit() instead.
     */
    private int mUnit = UNIT_FAHRENHEIT;


    private ImageView mIvPlus;
    private ImageView mIvMinus;
    private OnValueChangeListener mListener;
    private boolean mEnable=true;
    private static final int TYPE_VALUE =0;
    private static final int TYPE_TEXT=1;

    public TemperatureView(Context context) {
        this(context, null);
    }

    public TemperatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TemperatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View.inflate(getContext(), R.layout.media_layout_percent_view, this);
        initViews();
        initListeners();
    }

    private void initListeners() {
        mIvMinus.setOnClickListener(this);
        mIvPlus.setOnClickListener(this);
    }

    private void initViews(){
        mPanel= (TemperaturePanel) findViewById(R.id.panel);
        mTvValue= (TextView) findViewById(R.id.tv_value);
        mTvUnit= (TextView) findViewById(R.id.tv_unit);
        mTvText= (TextView) findViewById(R.id.tv_text);
        mIvPlus= (ImageView) findViewById(R.id.iv_plus);
        mIvMinus= (ImageView) findViewById(R.id.iv_minus);
        invalidate();
    }

    private void setAnimation(int value, int duration, final int type){
        // end() jumps the old animation to its final value before the new one starts.
        if (mProgressAnimator != null && mProgressAnimator.isRunning()) {
            mProgressAnimator.end();
        }
        mProgressAnimator = ValueAnimator.ofInt(0, value);
        mProgressAnimator.setDuration(duration);
        mProgressAnimator.setTarget(value);
        mProgressAnimator.setInterpolator(new DecelerateInterpolator());
        mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int i = (Integer) animation.getAnimatedValue();
                if(type==TYPE_VALUE){
                    mTvValue.setText(""+i);
                }else{
                    mTvText.setText(ResourceHelper.getString(R.string.txt_thermostat_main_mins_to, i));
                }
            }
        });
        mProgressAnimator.start();
    }

    @Override
    public void onClick(View view) {
        // Clicks on any other view skip the switch but still re-apply the value and notify the
        // listener.
        if(mEnable) {
            mPercent = mPanel.getPercent();
            switch (view.getId()) {
                case R.id.iv_minus:
                    // Unit 2 has a floor of 15: at 15 the click is ignored with no callback, and
                    // below 15 it snaps to 15. Above 15 it falls through, and since the unit is
                    // not 1, it decrements.
                    if (CommonUtils.getUnit() == 2) {
                        if (mPercent == 15) {
                            return;
                        } else if (mPercent < 15) {
                            mPercent = 15;
                            break;
                        }
                    }
                        // Unit 1 has a floor of 59: 60 becomes 59, 59 is ignored, and anything
                        // lower snaps up to 59. Other units decrement without a floor.
                        if(CommonUtils.getUnit()==1) {
                            if (mPercent == 59) {
                                return;
                            } else if (mPercent < 59) {
                                mPercent = 59;
                            } else {
                                mPercent--;
                            }
                        }else {
                            mPercent--;
                        }
                    break;
                case R.id.iv_plus:
                        // Mirrors the minus branch, with a ceiling of 37 for unit 2 and 98 for
                        // unit 1.
                        if (CommonUtils.getUnit() == 2) {
                            if (mPercent == 37) {
                                return;
                            } else if (mPercent > 37) {
                                mPercent = 37;
                                break;
                            }
                        }
                        if (CommonUtils.getUnit() == 1) {
                            if (mPercent == 98) {
                                return;
                            } else if (mPercent > 98) {
                                mPercent = 98;
                            } else {
                                mPercent++;
                            }
                        }else {
                            mPercent++;
                        }
                    break;
            }
            // Non-animated, so the panel and text update at once and any running text animation is
            // ended first.
            this.setPercent(mPercent, false);
            if (mListener != null) {
                mListener.onValueChange(mPercent, mUnit);
            }
        }
    }

    /**
     * set enable
     * @param enable whether the controls react to clicks
     * @param active whether the heating style is shown
     */
    public void setEnable(boolean enable, boolean active) {
        this.mEnable=enable;
        // active selects the heat-styled icons and orange colour lists; the selected state set
        // below follows enable, and the colour state lists can key off it.
        if(active){
            mIvPlus.setImageResource(R.drawable.icon_thermostat_percentview_plus_heat);
            mIvMinus.setImageResource(R.drawable.icon_thermostat_percentview_minus_heat);
            mTvValue.setTextColor(ResourceHelper.getResources().getColorStateList(R.color.color_selector_orange_gray_));
            mTvUnit.setTextColor(ResourceHelper.getResources().getColorStateList(R.color.color_selector_orange_gray_));
        }else{
            mIvPlus.setImageResource(R.drawable.icon_thermostat_percentview_plus);
            mIvMinus.setImageResource(R.drawable.icon_thermostat_percentview_minus);
            mTvValue.setTextColor(ResourceHelper.getResources().getColorStateList(R.color.color_selector_accent_gray_));
            mTvUnit.setTextColor(ResourceHelper.getResources().getColorStateList(R.color.color_selector_accent_gray_));
        }
        mIvPlus.setSelected(enable);
        mIvMinus.setSelected(enable);
        mTvValue.setSelected(enable);
        mTvUnit.setSelected(enable);
        if(!enable){
            // Disabling clears every panel tick and then overwrites the value text with "--".
            this.setPercent(0, false);
            mTvValue.setText("--");
            mTvText.setText("");
        }
    }

    public void setLineColor(int highColor, int lowColor){
        mPanel.setLineColor(highColor, lowColor);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener){
        this.mListener=listener;
    }

    /**
     * When animated, the panel and the value text count up from 0 over 2000 ms on separate
     * animators.
     */
    public void setPercent(int percent,boolean anim){
        mPercent=percent;
        mPanel.setPercent(mPercent, anim);
        if(anim){
            setAnimation(mPercent, 2000, TYPE_VALUE);
        }else{
            if (mProgressAnimator != null && mProgressAnimator.isRunning()) {
                mProgressAnimator.end();
            }
            mTvValue.setText(""+mPercent);
        }
    }

    public void setText(int text,boolean anim){
        mText=text;
        if(anim){
            setAnimation(mText, 2000, TYPE_TEXT);
        }else {
            // The int fills the thermostat minutes string resource.
            mTvText.setText(ResourceHelper.getString(R.string.txt_thermostat_main_mins_to, mText));
        }
    }

    public void setUnit(int unit) {
        // Stored only to be passed to onValueChange.
        this.mUnit = unit;
    }
    public interface  OnValueChangeListener{
        public void onValueChange(int value, int unit);
    }
}
