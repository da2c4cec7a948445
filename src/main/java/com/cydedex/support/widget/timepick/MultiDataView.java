/*
 * Builds a month, day and year picker from three wrapping PickerView wheels inside an inflated
 * layout. The constructor inflates the layout, reads the month names, attaches the layout to root,
 * finds the wheels, fills their lists and then wires one shared listener. A change on any wheel
 * reads all three selected indexes and reports them together. The year index is turned into a
 * calendar year by adding 1900.
 */
package com.cydedex.support.widget.timepick;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MultiDataView {
    private Calendar calendar = Calendar.getInstance();
    private PickerView pv_day;

    private PickerView pv_month;

    private String[] monthName;

    private View rootView;
    private PickerView pv_year;
    private int month = 0;
    private int day = 0;
    private int year = 0;

    /** 日期选中的回调 */
    public interface OnSelectListener {
        public void onDatePicked(int month, int day, int year);
    }

    private OnSelectListener onSelectListener;

    /**
     * Month and day are reported as 0-based indexes, so index 0 is the first month name and "01"
     * respectively. The year index 125 becomes 2025.
     */
    private PickerView.onSelectListener listener = new PickerView.onSelectListener() {

        @Override
        public void onSelect(View view, String text) {
            if (MultiDataView.this.onSelectListener != null) {
                int month = pv_month.getSelected();
                int day = pv_day.getSelected();
                int year = pv_year.getSelected();
                int year_value = 1900 + year;
                MultiDataView.this.onSelectListener.onDatePicked(month, day, year_value);
            }
        }
    };

    public MultiDataView(Context context, ViewGroup root) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent and then added to root explicitly.
        this.rootView = inflater.inflate(R.layout.multi_data_view, null);
        monthName = context.getResources().getStringArray(R.array.twelve_month);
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
        setDefaultValue_month(month);
        setDefaultValue_day(day);
        // With year at 0 this equals currentYear - 1900, which is that year's position in the 1900
        // to 2099 list. In 2024 it gives 0 + 200 - 76 = 124, and entry 124 is "2024".
        setDefaultValue_year(year + 200 - (2100 - calendar.get(Calendar.YEAR)));
    }

    private void initEvent() {
        pv_month.setOnSelectListener(listener);
        pv_day.setOnSelectListener(listener);
        pv_year.setOnSelectListener(listener);
    }

    private void initView() {
        pv_month = (PickerView) findViewById(R.id.pv_month);
        pv_day = (PickerView) findViewById(R.id.pv_day);
        pv_year = (PickerView) findViewById(R.id.pv_year);
        pv_month.setRecycle(true);
        pv_day.setRecycle(true);
        pv_year.setRecycle(true);
    }

    public void setDefaultValue_day(int index) {
        List<String> list = new ArrayList<String>();
        // There are always 31 entries whatever the month, so valid indexes run from 0 to 30.
        for (int i = 1; i <= 31; i++) {
            list.add(String.format("%02d", i));
        }
        pv_day.setData(list);
        pv_day.setSelected(index);
    }

    public void setDefaultValue_month(int index) {
        List<String> list = new ArrayList<String>();
        // twelve_month must hold at least 12 entries, or indexing it throws.
        list.add(this.monthName[0]);
        list.add(this.monthName[1]);
        list.add(this.monthName[2]);
        list.add(this.monthName[3]);
        list.add(this.monthName[4]);
        list.add(this.monthName[5]);
        list.add(this.monthName[6]);
        list.add(this.monthName[7]);
        list.add(this.monthName[8]);
        list.add(this.monthName[9]);
        list.add(this.monthName[10]);
        list.add(this.monthName[11]);
        pv_month.setData(list);
        pv_month.setSelected(index);
    }

    public void setDefaultValue_year(int index) {
        List list = new ArrayList();
        // This makes 200 entries, 1900 through 2099, so valid indexes are 0 to 199.
        for (int i = 1900; i < 2100; i++) {
            list.add(i + "");
        }
        pv_year.setData(list);
        pv_year.setSelected(index);
    }

    /** 设置选中的回调 */
    public void setSelectListener(OnSelectListener listener) {
        this.onSelectListener = listener;
    }

}
