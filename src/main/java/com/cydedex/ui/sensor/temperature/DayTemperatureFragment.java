/*
 * Shows a device's current temperature on a percent dial and its last 24 hours of readings on a
 * scrollable line race bar, in Celsius or Fahrenheit. onCreate unpacks the device, readings, start
 * time and offset from the arguments. initViews then loads the saved unit, builds hourly chart
 * data, fills the dial and sizes the race bar. Tapping the unit icon flips the static currentUnit
 * shared by the temperature fragments and asks the host activity to refresh; the activity calls
 * back into refreshData to save the unit and redraw. Hour labels come from
 * TemperatureActivity.hourToTimeLabel, so that map must be filled before initData runs.
 */
package com.cydedex.ui.sensor.temperature;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceExtra;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PivotDataItem;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.PercentDialView;
import com.cydedex.support.widget.racebar.LineRaceBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class DayTemperatureFragment extends TemperatureBaseFragment implements View.OnTouchListener, View.OnClickListener {
    private PercentDialView tempDialView;
    private LineRaceBarView raceBarView;

    private View rootView;
    private List<PivotDataItem> dataList = new ArrayList<>();

    private DeviceExtra chartData = new DeviceExtra();
    private List<Map<String, String>> timeValues = new ArrayList<>();
    private List<Map<String, Integer>> valueMaps = new ArrayList<>();

    /**
     * Saves the unit under a key built from the device's physical_id: 1 for Fahrenheit, 2
     * otherwise. loadUnitPreference can then tell a saved choice from the unset default of 0. The
     * icon is swapped to match.
     */
    private void updateUnitIcon() {
        CommonPrefs.putInt(device.physical_id + "+pivot_temp_unit",
                (currentUnit == TemperatureUnit.FAHRENHEIT) ? 1 : 2);
        if (currentUnit == TemperatureUnit.FAHRENHEIT) {
            unitSwitchIcon.setImageResource(R.drawable.switch_f);
        } else {
            unitSwitchIcon.setImageResource(R.drawable.switch_c);
        }
    }

    public static DayTemperatureFragment newInstance(DeviceItem device,
                                                     ArrayList<PivotDataItem> dataList,
                                                     long startQueryTime,
                                                     int timeOffset) {
        DayTemperatureFragment tempFragment = new DayTemperatureFragment();

        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        args.putParcelableArrayList("device_list", dataList);
        args.putLong("start_query_time", startQueryTime);
        args.putInt("time_off_set", timeOffset);

        tempFragment.setArguments(args);

        return tempFragment;
    }

    private void updateTempView() {
        int temperature = device.getTemperature();

        // The dial percent comes from the Celsius value and maps -45..85 onto 0..100. For example,
        // 20 gives 100 * 65 / 130 = 50.
        tempDialView.setPercent((int) (100.0 * (temperature + 45) / 130));
        tempDialView.setTextUnit((currentUnit == TemperatureUnit.DEGREE) ? "℃" : "℉");
        // The reading is treated as Celsius and converted only for display in Fahrenheit.
        tempDialView.setTextValue((currentUnit != TemperatureUnit.DEGREE) ?
                SystemUtils.celsiusToFahrenheit(temperature) :
                temperature);
    }

    private void initRaceBar() {
        // Needs timeValues and chartData from initData and the unit from loadUnitPreference. The
        // offset then starts at the far end, view size minus visible size.
        raceBarView.initValue(timeValues.size(), chartData, currentUnit, 1);
        scrollOffset.x = (int)raceBarView.getViewWidth() - raceBarView.getLayoutWidth();
        scrollOffset.y = (int)raceBarView.getViewHeight() - raceBarView.getLayoutHeight();
        raceBarView.scrollTo(scrollOffset.x, scrollOffset.y);
        raceBarView.setOnTouchListener(this);
    }

    private void loadUnitPreference() {
        // 0 means no unit was saved for this device; Chinese locales then default to Celsius and
        // others to Fahrenheit. A saved 1 means Fahrenheit and any other value means Celsius.
        int unit = CommonPrefs.getInt(device.physical_id + "+pivot_temp_unit", 0);

        if (unit == 0) {
            if (SystemUtils.isChineseLocale()) {
                currentUnit = TemperatureUnit.DEGREE;
            } else {
                currentUnit = TemperatureUnit.FAHRENHEIT;
            }
        } else {
            if (unit == 1) {
                currentUnit = TemperatureUnit.FAHRENHEIT;
            } else {
                currentUnit = TemperatureUnit.DEGREE;
            }
        }
        // Writing back here stores the default as an explicit choice, so later loads skip the
        // locale check.
        updateUnitIcon();
    }

    private void initData() {
        int i = 0;
        int idx = 0;
        // Slots step back one hour at a time from this start, 24 in all.
        long dateTime = startQueryTime + timeOffset;

        // localHour tracks each slot's hour for its label and wraps from 0 to 23. For example, a
        // start at hour 2 gives labels for hours 2, 1, 0, 23, 22 and so on.
        int localHour = new Date(dateTime).getHours();
        for (i = 23; i >= 0; i--) {
            Map<String, String> map = new HashMap<>();
            // Requires TemperatureActivity.buildTimeLabels to have filled the map, otherwise the
            // lookup has no map to read.
            String time = TemperatureActivity.hourToTimeLabel.get(localHour);
            localHour--;
            if (localHour < 0) {
                localHour = 23;
            }

            map.put("TIME", String.valueOf(dateTime));
            map.put("VALUE", time);

            Date date = new Date(dateTime);
            int dateOfDate = date.getDate();
            int hourOfDate = date.getHours();
            // A reading fills the slot when its day of month and hour match the slot's, in the
            // default time zone. The first match is kept, and unmatched hours get no entry.
            for (idx = 0; idx < dataList.size(); idx++) {
                // colIndex is in seconds and is scaled to milliseconds here.
                long dateTime2 = (long) dataList.get(idx).colIndex * 1000;
                int temperature = dataList.get(idx).colCount;

                Date date2 = new Date(dateTime2);
                int dateOfDate2 = date2.getDate();
                int hourOfDate2 = date2.getHours();

                if (dateOfDate2 == dateOfDate && hourOfDate2 == hourOfDate) {
                    chartData.getStatusCounts().put(dateTime, temperature);
                    break;
                }
            }

            dateTime -= 3600 * 1000;
            timeValues.add(map);
        }
        // Reversing puts the oldest hour first and the start hour last.
        Collections.reverse(timeValues);

        chartData.setStringMapList(timeValues);
        // The raw readings are also passed on as TIME/VALUE maps of seconds and value.
        for (i = 0; i < dataList.size(); i++) {
            Map<String, Integer> map = new HashMap<String, Integer>();
            map.put("TIME", dataList.get(i).colIndex);
            map.put("VALUE", dataList.get(i).colCount);
            valueMaps.add(map);
        }
        chartData.setIntMapList(valueMaps);
    }

    /**
     * Called by the host activity after any unit change. It saves the new unit, redraws the dial
     * and re-initialises the race bar with the same chart data in the new unit. The scroll offset
     * is not touched.
     */
    @Override
    public void refreshData() {
        super.refreshData();

        updateUnitIcon();
        updateTempView();
        raceBarView.initValue(timeValues.size(), chartData, currentUnit, 1);
    }

    /**
     * 控制滚动范围
     *
     * @param dx
     *            X轴偏移量
     * @param dy
     *            Y轴偏移量
     * @param canvasWidth
     *            View实际宽度
     * @param canvasHeight
     *            View实际高度
     */
    protected void clampScroll(float dx, float dy, int canvasWidth, int canvasHeight) {
        int scrollWidth = raceBarView.getLayoutWidth();
        int scrollHeight = raceBarView.getLayoutHeight();
        // Each axis is clamped to the range 0 to canvas size minus visible size. For example, dy
        // 250 with canvasHeight 800 and scrollHeight 600 gives 200.
        if (dx < 0) {
            scrollOffset.x = 0;
        } else {
            if (dx > canvasWidth - scrollWidth) {
                scrollOffset.x = canvasWidth - scrollWidth;
            } else {
                scrollOffset.x = (int) dx;
            }
        }

        if (dy < 0) {
            scrollOffset.y = 0;
        } else {
            if (dy > canvasHeight - scrollHeight) {
                scrollOffset.y = canvasHeight - scrollHeight;
            } else {
                scrollOffset.y = (int) dy;
            }
        }
        // When the content fits the visible area, the offset is pinned to 0, which also replaces a
        // negative limit set above.
        if (canvasWidth <= scrollWidth) {
            scrollOffset.x = 0;
        }
        if (canvasHeight <= scrollHeight) {
            scrollOffset.y = 0;
        }
    }

    @Override
    protected void initViews() {
        tempDialView = (PercentDialView) rootView.findViewById(R.id.pivot_now_temp_layout);
        raceBarView = (LineRaceBarView) rootView.findViewById(R.id.line_race_bar);
        unitSwitchIcon = (ImageView) rootView.findViewById(R.id.item_change_switch);
        unitSwitchIcon.setOnClickListener(this);

        // Order matters: the unit must be known before the dial and race bar are drawn, and
        // initData must fill the chart before initRaceBar.
        loadUnitPreference();
        initData();
        updateTempView();
        initRaceBar();
    }

    @Override
    public void onClick(View v) {

        // Only the static unit changes here. The activity's onUnitChanged then calls refreshData
        // on each added fragment, including this one when attached, which saves and draws the new
        // unit.
        if (currentUnit == TemperatureUnit.DEGREE) {
            currentUnit = TemperatureUnit.FAHRENHEIT;
        } else {
            currentUnit = TemperatureUnit.DEGREE;
        }
        unitChangeListener.onUnitChanged();
    }

    @Override
    public boolean isLazyLoad() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Base-class and local fields are filled from the arguments before initViews uses them;
        // dataList takes the list passed to newInstance.
        device = (DeviceItem) serializeFromArguments("device_item");
        startQueryTime = longFromArguments("start_query_time", 0);
        timeOffset = intFromArguments("time_off_set", 0);
        dataList = parcelableArrayListFromArguments("device_list");
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Each move raises the offset by the finger's travel since the last event and clamps
            // it to the race bar's current width and height.
            scrollOffset.x = (int) (scrollOffset.x + (touchDownX - event.getX()));
            scrollOffset.y = (int) (scrollOffset.y + (touchDownY - event.getY()));

            clampScroll(scrollOffset.x, scrollOffset.y, raceBarView.getWidth(), raceBarView
                    .getHeight());

            raceBarView.scrollTo(scrollOffset.x, scrollOffset.y);

            // Re-anchoring keeps the same travel from being applied twice.
            touchDownX = event.getX();
            touchDownY = event.getY();
        }
        // Consuming every event keeps the rest of the gesture coming to this listener.
        return true;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater,ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_temp_day, container, false);

        return rootView;
    }

}
