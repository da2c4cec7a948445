/*
 * Shows a device's current humidity on a dial and its last 24 hours of records on a scrollable
 * RaceBarView. onCreate reads the arguments packed by newInstance. initViews then builds 24 hourly
 * slots ending at the start time, matches records to them by day and hour, and hands the result to
 * the RaceBarView. Hour labels come from the hosting activity, which must be a HumidActivity.
 * Drags on the bar move a scroll offset that clampScroll keeps inside the content.
 */
package com.cydedex.ui.sensor.humid;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import android.graphics.Point;
import com.cydedex.data.device.DeviceExtra;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PivotDataItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.widget.PercentDialView;
import com.cydedex.support.widget.racebar.RaceBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class HumidDayFragment extends BaseFragment2 implements View.OnTouchListener {
    /**
     * 设备数据
     */
    private DeviceItem device;
    /**
     * Records from the hosting activity; each colIndex is a time in epoch seconds and colCount is
     * its value.
     */
    private List<PivotDataItem> dataList;
    private long startQueryTime;
    private View rootView;
    /**
     * 信息框
     */
    private PercentDialView humidDialView;
    /**
     * 横向的Scroll框
     */
    private RaceBarView raceBarView;
    private TextView daysTagView;
    /**
     * 触摸点的坐标
     */
    private float touchDownX = 0.0f;
    private float touchDownY = 0.0f;

    /**
     * 偏移框
     */
    private Point scrollOffset = new Point();
    /**
     * 时间偏移
     */
    private int timeOffset = 0;

    /**
     * 图表数据
     */
    private DeviceExtra chartData = new DeviceExtra();
    private List<Map<String, String>> valueMaps = new ArrayList<>();
    private List<Map<String, Integer>> timeValues = new ArrayList<>();


    public static HumidDayFragment newInstance(DeviceItem device, ArrayList<PivotDataItem> dataList, long startTime, int timeOffset) {
        HumidDayFragment fragment = new HumidDayFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        args.putParcelableArrayList("device_list", dataList);
        args.putLong("start_query_time", startTime);
        args.putInt("time_off_set", timeOffset);
        fragment.setArguments(args);
        return fragment;
    }

    private void buildChartData() {
        // Slots run back from startQueryTime plus timeOffset in one-hour steps; getHours reads the
        // hour in the default time zone.
        long date = startQueryTime + timeOffset;
        int h = new Date(date).getHours();

        // Walks 24 slots from newest to oldest, labelling each with hour h and then stepping h
        // back, wrapping from 0 to 23. For a start hour of 14, the labels go 14, 13, ..., 0, 23,
        // ..., 15.
        for (int i = 23; i >= 0; i--) {
            Map<String, String> m = new HashMap<>();
            String tagDate = ((HumidActivity) getActivity()).getHourLabels().get(h);
            h--;
            if (h < 0) {
                h = 23;
            }
            m.put("TIME", String.valueOf(date));
            m.put("VALUE", tagDate);
            Date d = new Date(date);
            int day = d.getDate();
            int hour = d.getHours();

            // A slot takes the value of the first record whose time, converted from seconds to
            // milliseconds, falls on the same day of the month and hour. Slots with no match get
            // no status count.
            for (int j = 0; j < dataList.size(); j++) {
                long stringDate = ((long) dataList.get(j).colIndex) * 1000l;
                int value = dataList.get(j).colCount;
                d = new Date(stringDate);
                int dday = d.getDate();
                int dHour = d.getHours();
                if (dday == day && dHour == hour) {
                    chartData.getStatusCounts().put(date, value);
                    break;
                }

            }

            valueMaps.add(m);
            // Steps back 3,600,000 ms, which is one hour.
            date = date - 60l * 60l * 1000l;
        }

        // Reversing puts the slots oldest first, so the example above ends up as 15, 16, ..., 23,
        // 0, ..., 14.
        Collections.reverse(valueMaps);
        chartData.setStringMapList(valueMaps);


        // Every record is also passed on unmatched, with its time still in seconds.
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Integer> m = new HashMap<>();
            m.put("TIME", dataList.get(i).colIndex);
            m.put("VALUE", dataList.get(i).colCount);
            timeValues.add(m);
        }

        chartData.setIntMapList(timeValues);
    }

    private void updateHumidityView() {
        humidDialView.setTextUnit("%");
        humidDialView.setTextValue(device.getHumidity());
        humidDialView.setPercent(device.getHumidity());
    }

    private void initRaceBar() {
        // Needs buildChartData to have run first, since it takes the slot count and the chart
        // data.
        raceBarView.initData(valueMaps.size(), chartData, 3);
        // The starting offset is the content size minus the visible size, so the bar opens
        // scrolled to its right and bottom ends.
        scrollOffset.x = (int) raceBarView.getViewWidth() - raceBarView.getLayoutWidth();
        scrollOffset.y = (int) raceBarView.getViewHeight() - raceBarView.getLayoutHeight();
        raceBarView.scrollTo(scrollOffset.x, scrollOffset.y);
        raceBarView.setOnTouchListener(this);
    }

    /**
     * Clamps x into the range 0 to w minus the visible width, and y the same way; content that
     * fits inside the view is pinned at 0. For example, with w 1200 and a visible width of 400, x
     * 900 becomes 800 and x -5 becomes 0.
     */
    protected void clampScroll(float x, float y, int w, int h) {
        int sw = raceBarView.getLayoutWidth();
        int sh = raceBarView.getLayoutHeight();
        if (x < 0) {
            scrollOffset.x = 0;
        } else if (x > (w - sw)) {
            scrollOffset.x = w - sw;
        } else {
            scrollOffset.x = (int) x;
        }

        if (y < 0) {
            scrollOffset.y = 0;
        } else if (y > (h - sh)) {
            scrollOffset.y = h - sh;
        } else {
            scrollOffset.y = (int) y;
        }

        if (w <= sw) {
            scrollOffset.x = 0;
        }

        if (h <= sh) {
            scrollOffset.y = 0;
        }
    }

    @Override
    protected void initViews() {
        humidDialView = (PercentDialView) rootView.findViewById(R.id.pivot_now_humid_layout);
        raceBarView = (RaceBarView) rootView.findViewById(R.id.race_bar);
        daysTagView = (TextView) rootView.findViewById(R.id.pivot_hours_tag);
        daysTagView.setText(R.string.pivot_hours_tag);
        // The chart data must be built before initRaceBar, which sizes the bar from it.
        buildChartData();
        // 更新
        updateHumidityView();
        initRaceBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = (DeviceItem) serializeFromArguments("device_item");
        dataList = parcelableArrayListFromArguments("device_list");
        startQueryTime = longFromArguments("start_query_time", 0);
        timeOffset = intFromArguments("time_off_set", 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownY = event.getY();
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The offset grows by the last point minus the current one, so a finger moving left by
            // 40 px scrolls x forward by 40 before clamping. The reference point is then updated,
            // so each move adds only its own step.
            scrollOffset.x = (int) (scrollOffset.x + (touchDownX - event.getX()));
            scrollOffset.y = (int) (scrollOffset.y + (touchDownY - event.getY()));
            clampScroll(scrollOffset.x, scrollOffset.y, raceBarView.getWidth(), raceBarView.getHeight());
            raceBarView.scrollTo(scrollOffset.x, scrollOffset.y);
            touchDownX = event.getX();
            touchDownY = event.getY();
        }

        // Returning true consumes every event, ACTION_DOWN included, so this listener keeps
        // receiving the MOVE events of the gesture.
        return true;
    }

    @Override
    public boolean isLazyLoad() {
        return false;
    }

    @Override
    protected void onLazyLoad(Bundle state) {

    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_humidity, container, false);
        return rootView;
    }

}
