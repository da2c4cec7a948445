/*
 * Shows a device's current humidity on a percent dial and its last 30 days of humidity readings on
 * a scrollable race bar. The device, readings, start time and time offset arrive through fragment
 * arguments, which onCreate unpacks before initViews runs. initViews binds the views, turns the
 * readings into the chart model and fills the dial, then sizes the race bar, which needs the chart
 * model built first. Drag gestures on the race bar move a shared scroll offset, and clampScroll
 * keeps that offset inside the drawable area.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class PivotHumidFragment extends BaseFragment2 implements View.OnTouchListener
{
    private DeviceItem device;
    /**
     * Readings whose colIndex is a time in seconds and whose colCount is the humidity value.
     */
    private List<PivotDataItem> dataList;
    /**
     * Start of the query window in milliseconds; the newest day slot is built from it plus
     * timeOffset.
     */
    private long startQueryTime;

    private PercentDialView humidDialView;
    private RaceBarView raceBarView;
    private TextView daysTagView;
    private View rootView;

    /**
     * Current scroll position of the race bar. initRaceBar first sets it to the far end, and
     * onTouch then moves it.
     */
    private Point scrollOffset = new Point();
    /**
     * Position of the previous touch event, used to turn each move into a delta.
     */
    private float touchDownX = 0.0f;
    private float touchDownY = 0.0f;
    private int timeOffset = 0;

    /**
     * Chart model handed to the race bar: statusCounts maps each day slot's timestamp to a
     * reading, and the two map lists carry the raw readings and the day labels.
     */
    private DeviceExtra chartData = new DeviceExtra();
    private List<Map<String, String>> timeValues = new ArrayList<Map<String, String>>();
    private List<Map<String, Integer>> valueMaps = new ArrayList<Map<String, Integer>>();

    public static PivotHumidFragment newInstance(DeviceItem device, ArrayList<PivotDataItem> dataList, long startQueryTime, int timeOffset)
    {
        PivotHumidFragment pivotHumidFragment = new PivotHumidFragment();

        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        args.putParcelableArrayList("device_list", dataList);
        args.putLong("start_query_time", startQueryTime);
        args.putInt("time_off_set", timeOffset);

        pivotHumidFragment.setArguments(args);

        return pivotHumidFragment;
    }

    private void buildChartData()
    {
        // Each reading becomes a TIME/VALUE map holding its raw seconds timestamp and its value.
        for (int localIndex = 0; localIndex < dataList.size(); localIndex++)
        {
            Map<String, Integer> map = new HashMap<String, Integer>();
            map.put("TIME", dataList.get(localIndex).colIndex);
            map.put("VALUE", dataList.get(localIndex).colCount);
            valueMaps.add(map);
        }

        // Slots step back one day (86,400,000 ms) at a time from this start, 30 slots in all, so
        // the last slot is 29 days before the start.
        long dateTime = startQueryTime + timeOffset;
        for (int i = 29; i >= 0; i--)
        {
            Map<String, String> map = new HashMap<String, String>();
            String dateStr = new SimpleDateFormat("MM/dd").format(new Date(dateTime));
            map.put("TIME", String.valueOf(dateTime));
            map.put("VALUE", dateStr);

            Date date = new Date(dateTime);
            int dateOfDate = date.getDate();
            int monthOfDate = date.getMonth();

            // A reading is matched to a slot only by day of month and month, read in the default
            // time zone, and the year is not compared. The first match is kept.
            for (int localIndex = 0; localIndex < dataList.size(); localIndex++)
            {
                // colIndex is in seconds, so it is scaled to milliseconds before building a Date.
                long dateTime2 = (long) dataList.get(localIndex).colIndex * 1000;
                int humidity = dataList.get(localIndex).colCount;

                Date date2 = new Date(dateTime2);
                int dateOfDate2 = date2.getDate();
                int monthOfDate2 = date2.getMonth();

                if (dateOfDate2 == dateOfDate && monthOfDate2 == monthOfDate)
                {
                    // Days with no matching reading get no entry in statusCounts.
                    chartData.getStatusCounts().put(dateTime, humidity);
                    break;
                }
            }

            dateTime -= 86400000;
            timeValues.add(map);
        }
        // Slots were added newest first, so reversing puts the oldest day at index 0 and the start
        // day at index 29.
        Collections.reverse(timeValues);

        chartData.setIntMapList(valueMaps);
        chartData.setStringMapList(timeValues);
    }

    private void updateHumidityView()
    {
        humidDialView.setTextUnit("%");
        humidDialView.setTextValue(device.getHumidity());
        humidDialView.setPercent(device.getHumidity());
    }

    private void initRaceBar() 
    {
        // initData takes the slot count, which is why buildChartData must run first.
        raceBarView.initData(timeValues.size(), chartData, 4);
        // Scroll to the far end, the full view size minus the visible layout size in each axis.
        // For example, a 2000 px wide view in a 600 px layout starts at x = 1400.
        scrollOffset.x = (int)raceBarView.getViewWidth() - raceBarView.getLayoutWidth();
        scrollOffset.y = (int)raceBarView.getViewHeight()- raceBarView.getLayoutHeight();
        raceBarView.scrollTo(scrollOffset.x, scrollOffset.y);
        raceBarView.setOnTouchListener(this);
    }

    /**
     * 控制滚动范围
     * 
     * @param dx X轴偏移量
     * @param dy Y轴偏移量
     * @param canvasWidth View实际宽度
     * @param canvasHeight View实际高度
     */
    protected void clampScroll(float dx, float dy, int canvasWidth, int canvasHeight)
    {
        int scrollWidth = raceBarView.getLayoutWidth();
        int scrollHeight = raceBarView.getLayoutHeight();
        // Each axis is clamped to the range 0 to canvas size minus visible size. For example, with
        // canvasWidth 1000 and scrollWidth 400, dx 700 gives 600 and dx -5 gives 0.
        if (dx < 0)
            scrollOffset.x = 0;
        else
        {
            if (dx > canvasWidth - scrollWidth)
                scrollOffset.x = canvasWidth - scrollWidth;
            else
                scrollOffset.x = (int) dx;
        }

        if (dy < 0)
            scrollOffset.y = 0;
        else
        {
            if (dy > canvasHeight - scrollHeight)
                scrollOffset.y = canvasHeight - scrollHeight;
            else
                scrollOffset.y = (int) dy;
        }
        // When the content is no larger than the visible area there is nothing to scroll, so the
        // offset is pinned to 0. This also overrides a negative limit set by the branches above.
        if (canvasWidth <= scrollWidth)
            scrollOffset.x = 0;
        if (canvasHeight <= scrollHeight)
            scrollOffset.y = 0;
    }

    @Override
    protected void onLazyLoad(Bundle savedInstanceState)
    {
        
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        rootView = inflater.inflate(R.layout.fragment_humidity, container, false);

        return rootView;
    }

    @Override
    protected void initViews()
    {
        humidDialView = (PercentDialView) rootView.findViewById(R.id.pivot_now_humid_layout);
        raceBarView = (RaceBarView) rootView.findViewById(R.id.race_bar);
        daysTagView = (TextView) rootView.findViewById(R.id.pivot_hours_tag);
        daysTagView.setText(R.string.pivot_days_tag);

        // Order matters: initRaceBar reads the timeValues and chartData built here.
        buildChartData();
        updateHumidityView();
        initRaceBar();
    }

    @Override
    public boolean isLazyLoad()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments are read here, before initViews, so the fields are set when the views are
        // built.
        device = (DeviceItem) serializeFromArguments("device_item");
        dataList = parcelableArrayListFromArguments("device_list");
        startQueryTime = longFromArguments("start_query_time", 0);
        timeOffset = intFromArguments("time_off_set", 0);
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onTouch(View v, MotionEvent event)
    {
        // A down event only records the anchor point.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            touchDownX = event.getX();
            touchDownY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // The offset grows by how far the finger moved since the last event. Dragging from x =
            // 200 to x = 150 raises the offset by 50.
            scrollOffset.x = (int) (scrollOffset.x + (touchDownX - event.getX()));
            scrollOffset.y = (int) (scrollOffset.y + (touchDownY - event.getY()));

            clampScroll(scrollOffset.x, scrollOffset.y, raceBarView.getWidth(), raceBarView.getHeight());

            raceBarView.scrollTo(scrollOffset.x, scrollOffset.y);

            // The anchor moves to the current point so the next move applies only its own delta.
            touchDownX = event.getX();
            touchDownY = event.getY();
        }
        // Every event is consumed, so the race bar keeps receiving the move events of the gesture.
        return true;
    }
}
