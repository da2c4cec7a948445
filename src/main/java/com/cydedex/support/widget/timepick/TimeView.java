/*
 * Shows one wrapping wheel of two-digit numbers, "01" to "240" or "01" up to a given count, and
 * reports the choice as a 1-based value, that is the selected index + 1. The three constructors
 * differ in the layout they inflate, in whether wrapping is on, and in whether a default of 30 is
 * selected. Each one inflates and attaches its layout, fills the list and then sets the listener,
 * and setDefaultValue and getCurrentMin convert between 1-based values and indexes.
 */
package com.cydedex.support.widget.timepick;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;

import java.util.ArrayList;
import java.util.List;

public class TimeView {

    public PickerView pv_time;

    private View rootView;

    public boolean hasUnit = true;
    /** 分钟选中的回调 */
    public interface OnMinSelectListener {
        public void onMinSelect(int min);
    }

    private OnMinSelectListener Minlistener;

    private PickerView.onSelectListener listener = new PickerView.onSelectListener() {

        @Override
        public void onSelect(View view, String text) {
            // Index 29, shown as "30", is reported as 30.
            int value = pv_time.getSelected()+1;//pv_time的数据从0开始，所以，+1
            if (TimeView.this.Minlistener != null) {
                TimeView.this.Minlistener.onMinSelect( value);
            }
        }
    };
    private View layout_content;

    public int getCurrentMin() {
        return pv_time.getSelected()+1;
    }

    public TimeView(Context context, ViewGroup root) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rootView = inflater.inflate(R.layout.time_view, null);
        root.addView(rootView);
        pv_time = (PickerView) findViewById(R.id.pv_sys);
        layout_content = findViewById(R.id.layout_content);
        pv_time.setRecycle(true);
        List<String> list = new ArrayList<String>();
        for (int i = 1; i <= 240; i++) {
            list.add(String.format("%02d", i));
        }
        pv_time.setData(list);
        // Only this constructor preselects a value. The other two never call setDefaultValue.
        setDefaultValue(30);
        pv_time.setOnSelectListener(listener);
    }

    public TimeView(Context context, ViewGroup root, boolean hasUnit) {
        this.hasUnit = hasUnit;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // hasUnit only chooses which layout is inflated. Both layouts must contain pv_sys.
        if (hasUnit) {
            this.rootView = inflater.inflate(R.layout.time_view, null);
        } else {
            this.rootView = inflater.inflate(R.layout.time_view_without_unit, null);
        }
        root.addView(rootView);
        pv_time = (PickerView) findViewById(R.id.pv_sys);
        layout_content = findViewById(R.id.layout_content);
        pv_time.setRecycle(true);
        List<String> list = new ArrayList<String>();
        for (int i = 1; i <= 240; i++) {
            list.add(String.format("%02d", i));
        }
        pv_time.setData(list);
        pv_time.setOnSelectListener(listener);
    }

    public TimeView(Context context, ViewGroup root, int count) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rootView = inflater.inflate(R.layout.time_view, null);
        root.addView(rootView);
        pv_time = (PickerView) findViewById(R.id.pv_sys);
        layout_content = findViewById(R.id.layout_content);
        // Wrapping is turned on only when there are more than five entries, so a short list stops
        // at its ends.
        if (count > 5) {
            pv_time.setRecycle(true);
        }


        List<String> list = new ArrayList<String>();
        // A count of 0 or less gives an empty list.
        for (int i = 1; i <= count; i++) {
            list.add(String.format("%02d", i));
        }
        pv_time.setData(list);
        pv_time.setOnSelectListener(listener);
    }

    /**
     * 功能描述：是通过根View查找控件
     * @param id
     * @return View
     */
    private View findViewById(int id) {
        return rootView.findViewById(id);
    }


    /**
     * Takes a 1-based value, so 30 selects index 29, which shows "30". The value must lie between
     * 1 and the list size.
     */
    public void setDefaultValue(int value) {
        pv_time.setSelected(value-1);
    }


    /** 设置选中的回调 */
    public void setOnMinSelectListener(OnMinSelectListener listener) {
        this.Minlistener = listener;
    }


}
