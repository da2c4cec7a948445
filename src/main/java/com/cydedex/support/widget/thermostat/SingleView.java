/*
 * Shows one temperature with a title and a unit. Clicks and long-press repeats on its plus and
 * minus buttons become a proposed value one above or below the shown number. The proposal goes to
 * the owner's OnClickListener, which decides whether to accept it and must call setTemp to show
 * it; the view never changes its own number on a click. A "--" placeholder set by setLine blocks
 * stepping and makes getTemp return 0.
 */
package com.cydedex.support.widget.thermostat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.event.ErrorEvent;
import com.cydedex.library.event.EventDispatcher;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.LongClickImageView;

/**
 * 显示和编辑确定温度范围的View
 */
public class SingleView extends LinearLayout implements View.OnClickListener {

    private TextView mTv_Title;
    private TextView mTv_Temp;
    private TextView mTv_Unit;
    private LongClickImageView mIv_increse;
    private LongClickImageView mIv_decrese;
    private RelativeLayout mRl_ctrl;
    /**
     * setTemp and each step update this field, but getTemp reads the displayed text instead.
     */
    private int int_temp;

    public SingleView(Context context) {
        this(context, null);
    }

    public SingleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 是否启用模块
     */
    public void setEnable(boolean enable) {
        // Greys out the text and disables both buttons. setLeftEnable and setRightEnable differ:
        // each toggles only one button and leaves colours alone.
        if (!enable) {
            mTv_Title.setTextColor(ResourceHelper.getColor(R.color.color_thermostat_mode_gray));
            mTv_Temp.setTextColor(ResourceHelper.getColor(R.color.color_thermostat_mode_gray));
            mTv_Unit.setTextColor(ResourceHelper.getColor(R.color.color_thermostat_mode_gray));
            mIv_increse.setEnabled(false);
            mIv_decrese.setEnabled(false);
            mRl_ctrl.setBackgroundResource(R.drawable.bg_shape_thermostat_ctrl_unable);
        } else {
            mTv_Title.setTextColor(ResourceHelper.getColor(R.color.white));
            mTv_Temp.setTextColor(ResourceHelper.getColor(R.color.white));
            mTv_Unit.setTextColor(ResourceHelper.getColor(R.color.white));
            mIv_increse.setEnabled(true);
            mIv_decrese.setEnabled(true);
            mRl_ctrl.setBackgroundResource(R.drawable.bg_shape_thermostat_ctrl_enable);
        }
        invalidate();
    }

    /**
     * Here "left" means the minus button.
     */
    public void setLeftEnable( boolean enable ){
        mIv_decrese.setEnabled(enable);
    }

    /**
     * Here "right" means the plus button.
     */
    public void setRightEnable( boolean enable ){
        mIv_increse.setEnabled(enable);
    }

    /**
     * Hides the unit; setTemp shows it again.
     */
    public void setLine(){
        mTv_Temp.setText("--");
        mTv_Unit.setVisibility(GONE);
        invalidate();
    }

    public void setTemp( int temp ){
        int_temp = temp;
        mTv_Temp.setText(""+temp);
        mTv_Unit.setVisibility(VISIBLE);
        invalidate();
    }

    public void setTitle( String text ){
        mTv_Title.setText(text);
        invalidate();
    }

    /**
     * 初始化UI
     */
    public void init() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.thermosterat_block_view, this);
        mTv_Title = (TextView) v.findViewById(R.id.mTv_Title);
        mTv_Temp = (TextView) v.findViewById(R.id.mTv_Temp);
        mTv_Unit = (TextView) v.findViewById(R.id.mTv_Unit);
        mIv_increse = (LongClickImageView) v.findViewById(R.id.mIv_increse);
        mIv_decrese = (LongClickImageView) v.findViewById(R.id.mIv_decress);
        mRl_ctrl = (RelativeLayout) v.findViewById(R.id.mRl_ctrl);

        mIv_increse.setOnClickListener(this);
        mIv_decrese.setOnClickListener(this);
        // A long press repeats the same step through LongClick, with type 1 for plus and 0 for
        // minus.
        mIv_increse.setLongClickRepeatListener(new LongClick(1), 50);
        mIv_decrese.setLongClickRepeatListener(new LongClick(0), 50);
    }

    /**
     * 获取当前mSingle的温度数值
     */
    public int getTemp() {
        // The placeholder reads as 0; any other text must parse as an integer.
        if (mTv_Temp.getText().toString().contentEquals("--")) {
            return 0;
        } else {
            return Integer.parseInt(mTv_Temp.getText().toString().trim());
        }
    }

    public TextView getTvDec(){
        return mTv_Title;
    }

    public RelativeLayout getBorder(){
        return mRl_ctrl;
    }

    public TextView getTempUnit() {
        return mTv_Unit;
    }

    public TextView getTempNum() {
        return mTv_Temp;
    }

    public LongClickImageView getAddBtn() {
        return mIv_increse;
    }

    public LongClickImageView getMinusBtn() {
        return mIv_decrese;
    }

    @Override
    public void onClick(View v) {
        // Picks the step from the clicked button's id.
        switch (v.getId()) {
            case R.id.mIv_increse:
                IncreseTemp();
                break;
            case R.id.mIv_decress:
                DecreseTemp();
                break;
        }
    }

    public void IncreseTemp() {
        // With the placeholder shown there is no number to step from, so an ErrorEvent is posted
        // and the listener is not called. Otherwise, for example, "72" gives 73 to onIncrese.
        // Listener must already be set through setChangeListener.
        if( mTv_Temp.getText().toString().trim().toString().contentEquals("--") ) {
            EventDispatcher.post(new ErrorEvent(404));
            return;
        }
        int_temp = Integer.parseInt(mTv_Temp.getText().toString().trim()) + 1;
        Listener.onIncrese(int_temp);
    }

    public void DecreseTemp() {
        if( mTv_Temp.getText().toString().trim().toString().contentEquals("--") ) {
            EventDispatcher.post(new ErrorEvent(404));
            return;
        }
        // Works like plus but one lower; for example, "72" gives 71.
        int_temp = Integer.parseInt(mTv_Temp.getText().toString().trim()) - 1;
        Listener.onDecrese(int_temp);
    }

    /**
     * type 0 repeats a minus step, and any other value repeats a plus step.
     */
    private class LongClick implements LongClickImageView.LongClickRepeatListener{
        private int type;

        public LongClick( int t ){
            type = t;
        }

        @Override
        public void repeatAction() {
            if(type == 0){
                DecreseTemp();
            }
            else{
                IncreseTemp();
            }
        }
    }

    /**
     * This field's type is the nested interface below, not View.OnClickListener.
     */
    OnClickListener Listener;

    public void setChangeListener( OnClickListener m ){
       Listener = m;
    }

    /**
     * Receives proposed values; the receiver must check bounds and redisplay the value.
     */
    interface OnClickListener{
        void onIncrese( int temperature );
        void onDecrese( int temperature );
    }
}
