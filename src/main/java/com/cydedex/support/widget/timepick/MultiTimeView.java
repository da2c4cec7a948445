/*
 * Builds a 12-hour time picker with an hour wheel (00 to 11), a minute wheel (00 to 59) and an
 * AM/PM wheel inside an inflated layout. The constructor attaches the layout to root, finds the
 * wheels, fills them with the default indexes and wires one shared listener. A change on any wheel
 * reports the selected indexes of all three. aa can optionally hook each wheel so that an
 * enclosing ScrollView does not take over vertical drags on it.
 */
package com.cydedex.support.widget.timepick;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.cydedex.R;

import java.util.ArrayList;
import java.util.List;

public class MultiTimeView {

    private View layout_content;

    private PickerView pv_hour;

    private PickerView pv_section;

    private PickerView pv_mint;

    private View rootView;
    /**
     * These are the starting indexes initData passes to the wheels, not live values.
     */
    private int hour = 0;
    private int min = 0;
    private int section = 0;

    /** 时间选中的回调 */
    public interface OnSelectListener {
        public void onDatePicked(int hour, int mint, int section);
    }

    private OnSelectListener onSelectListener;

    /**
     * Each value is a list index. Hour and minute indexes equal the numbers shown because both
     * lists start at 00. Section 0 is AM and 1 is PM.
     */
    private PickerView.onSelectListener listener = new PickerView.onSelectListener() {

        @Override
        public void onSelect(View view, String text) {
            if (MultiTimeView.this.onSelectListener != null) {
                int hour = pv_hour.getSelected();
                int min = pv_mint.getSelected();
                int section = pv_section.getSelected();
                MultiTimeView.this.onSelectListener.onDatePicked(hour, min, section);
            }
        }
    };

    public MultiTimeView(Context context, ViewGroup root) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rootView = inflater.inflate(R.layout.multi_time_view, null);
        root.addView(rootView);
        initView();
        initData();
        initEvent();
    }

    /**
     * 功能描述：是通过根View查找控件
     * @param id
     * @return View
     */
    private View findViewById(int id) {
        return rootView.findViewById(id);
    }

    private void initData() {
        setDefaultValue_hour(hour);
        setDefaultValue_min(min);
        setDefaultValue_section(section);
    }

    private void initEvent() {
        pv_hour.setOnSelectListener(listener);
        pv_mint.setOnSelectListener(listener);
        pv_section.setOnSelectListener(listener);
    }

    /**
     * Call this after construction. Each wheel gets its own touch listener bound to the given
     * ScrollView.
     */
    public void aa(ScrollView scroll_content) {
        pv_hour.setOnTouchListener(new onTouchLis(scroll_content));
        pv_mint.setOnTouchListener(new onTouchLis(scroll_content));
        pv_section.setOnTouchListener(new onTouchLis(scroll_content));
    }

    private void initView() {
        pv_hour = (PickerView) findViewById(R.id.pv_hour);
        pv_mint = (PickerView) findViewById(R.id.pv_min);
        pv_section = (PickerView) findViewById(R.id.pv_pm);
        layout_content = findViewById(R.id.layout_content);
        // The section wheel is not set to wrap, so AM/PM stops at its two ends.
        pv_hour.setRecycle(true);
        pv_mint.setRecycle(true);
    }

    public void setDefaultValue_hour(int index) {
        List<String> list = new ArrayList<String>();
        // Twelve entries, 00 to 11, so "12" is never offered.
        for (int i = 0; i < 12; i++) {
            list.add(String.format("%02d", i));
        }
        pv_hour.setData(list);
        pv_hour.setSelected(index);
    }

    public void setDefaultValue_min(int index) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < 60; i++) {
            list.add(String.format("%02d", i));
        }
        pv_mint.setData(list);
        pv_mint.setSelected(index);
    }

    public void setDefaultValue_section(int index) {
        List list = new ArrayList();
        list.add("AM");
        list.add("PM");
        pv_section.setData(list);
        pv_section.setSelected(index);
    }

    /** 设置选中的回调 */
    public void setSelectListener(OnSelectListener listener) {
        this.onSelectListener = listener;
    }

    /**
     * On touch-down it stops the ScrollView from intercepting the gesture, and on touch-up it
     * allows interception again.
     */
    private class onTouchLis implements View.OnTouchListener {

        private ScrollView view;

        public onTouchLis(ScrollView view) {
            this.view = view;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                view.requestDisallowInterceptTouchEvent(false);
                break;
            }
            // Returning false leaves the event unconsumed, so the PickerView's own onTouchEvent
            // still receives it and scrolls.
            return false;
        }
    }

}
