/*
 * Shows a full-screen popup with a NumberPicker for choosing the lowest protection temperature,
 * and reports the chosen value to an OnValueChangeListener. The content view is inflated and wired
 * once in the constructor, while show creates the PopupWindow and its dismiss listener drops it
 * again, so each show builds a fresh window around the same view. Tapping the confirm button
 * reports the picker value and then dismisses; tapping the background only dismisses.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.cydedex.R;
import com.cydedex.support.util.SystemUtils;

/**
 * 
 * 基于PopupWindow的对话框"温度保护选择"Window，实现温度保护的最低温度选择。
 * 中文地区显示：15-37，最小值为15，最大值为37；
 * 非中文地区显示：59-98，最小值为59，最大值为98；
 *
 */
public class TemperatureProtectPopupWnd implements View.OnClickListener {
 
    // 定义上下文环境
    private Context  mContext;
    
    // 定义当前View
    private View     mCurrentView;

    // 定义选择最低温度值的NumberPickerView
    private NumberPicker mNumberPicker;
    
    // 定义背景View；定义确认按钮。
    private View     mBackground, mBtnConfirm;
    
    // 定义PopupWindow弹出所依附的View
    private View     mParentView;
    
    private PopupWindow mPopupWnd;
    
    /**
     * Optional; when null, confirming just closes the popup.
     */
    private OnValueChangeListener mOnValueChangeListener;

    /**
     * temperature becomes the picker's starting value, set after the locale range is applied.
     */
    public TemperatureProtectPopupWnd(Context context, View parent, int temperature){

        mContext = context;
        mParentView = parent;
        initView(temperature);
    }

    /** 点击确认按钮，获取滚轮显示的最低温度值 **/
    private void confirm(){
        
        // Reads whatever the wheel currently shows; scrolling alone reports nothing.
        int value = mNumberPicker.getValue();
        if(mOnValueChangeListener !=null){
            mOnValueChangeListener.onResult(value);
        }
    }

    /** 获取Max值 **/
    private int getMaxValue(){
        // The range depends only on the locale check: 15 to 37 for a Chinese locale, 59 to 98
        // otherwise, with getMinValue following the same check.
        if(SystemUtils.isChineseLocale()){
            return 37;
        }else {
            return 98;
        }
       
    }

    /** 获取Min值 **/
    private int getMinValue(){
        if(SystemUtils.isChineseLocale()){
            return 15;
        }else {
            return 59;
        }
    }

    /** 初始化视图View **/
    private void initView(int temperature){

        /** 加载XML布局 **/
        mCurrentView = LayoutInflater.from(mContext).inflate(R.layout.popup_temperature_protect, null);
        
        /** 设置背景View **/
        mBackground = mCurrentView.findViewById(R.id.event_filter_background);
        mBackground.setOnClickListener(this);
        
        /** 初始化滚轮picker View **/
        mNumberPicker = (NumberPicker) mCurrentView.findViewById(R.id.number_picker);
        // The range is applied before the value so the starting temperature is placed within the
        // locale range.
        mNumberPicker.setMinValue(getMinValue());
        mNumberPicker.setMaxValue(getMaxValue());
        mNumberPicker.setValue(temperature);

        /** 设置确认按钮View **/
        mBtnConfirm = mCurrentView.findViewById(R.id.iv_confirm);
        mBtnConfirm.setOnClickListener(this);
    }
    
    /** 撤销该对话框window **/
    public void dismiss(){
        if (mPopupWnd != null && mPopupWnd.isShowing()) {
            mPopupWnd.dismiss();
        }
    }

    public boolean isShowing(){
        return mPopupWnd !=null && mPopupWnd.isShowing();
    }

    /** 点击事件监听器 **/
    @Override
    public void onClick(View v) {

        // The background and the confirm button share this handler and are told apart by view id.
        switch (v.getId()) {

        case R.id.event_filter_background:
            this.dismiss();
            break;

        case R.id.iv_confirm:
            this.confirm();
            this.dismiss();
            break;
        default:
            break;
        }
    }

    /** 设置数字滚轮picker监听 **/
    public void setOnValueChangeListener(OnValueChangeListener listener){
        this.mOnValueChangeListener = listener;
    }
    
    /** 呈现PopupWindow对话框 **/
    public void show() {

        // Does nothing while a window already exists or when no anchor view was given.
        if (mPopupWnd == null && mParentView != null) {
            mPopupWnd = new PopupWindow(mCurrentView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWnd.setFocusable(true); // 使其聚集
            mPopupWnd.setBackgroundDrawable(new BitmapDrawable()); // 设置背景图片
            mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Clearing the reference lets dismiss and isShowing see the window as gone and
                    // lets the next show build a new one.
                    mPopupWnd = null;
                }
            });

            try {
                mPopupWnd.showAsDropDown(mParentView); // 弹出的位置在mParentView左下角的位置
            } catch (Exception e) {
                e.printStackTrace();
                // If showing fails, the reference is dropped so a later show can try again.
                mPopupWnd = null;
            }
        }
    }
    
    /**
     * 
     * 滑动滚轮Picker监听
     *
     */
    public interface OnValueChangeListener {
          
        /**
         * 返回Picker显示最低温度值
         * **/
        void onResult(int temperature);
    }
}
