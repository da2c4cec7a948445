/*
 * Shows a device's temperature history over 30 days as a scrollable chart of daily highs and lows,
 * plus a dial for the current reading. onCreate reads the arguments packed by newInstance.
 * initViews then loads the unit preference, builds the chart data, draws the dial and sets up the
 * chart, in that order. A click toggles currentUnit and notifies unitChangeListener. refreshData
 * saves the unit, redraws the dial and reinitialises the chart from the same pivotData. Touch
 * drags move the chart through the shared scrollOffset, clamped to the content bounds.
 */
package com.cydedex.ui.sensor.temperature;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.DisplayMetrics;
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
import com.cydedex.support.widget.racebar.LineRaceMonthBarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class TemperatureMonthFragment extends TemperatureBaseFragment implements View.OnTouchListener, View.OnClickListener {
	private View rootView;
	private LineRaceMonthBarView lineRaceBarView;
	private PercentDialView pivotNowTempView;

	/**
	 * Chart model filled by initData: the daily high and low keyed by day timestamp, plus the
	 * label and value lists.
	 */
	private DeviceExtra pivotData = new DeviceExtra();
	private List<PivotDataItem> maxItems = new ArrayList<PivotDataItem>();
	private List<PivotDataItem> minItems = new ArrayList<PivotDataItem>();
	private List<Map<String, String>> monthLabels = new ArrayList<Map<String, String>>();
	private List<Map<String, Integer>> minValues = new ArrayList<Map<String, Integer>>();
	private List<Map<String, Integer>> maxValues = new ArrayList<Map<String, Integer>>();

	@Override
	public boolean allowsRefresh() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These keys must match the ones written in newInstance, or the fields fall back to null
		// or the given defaults.
		device = serializeFromArguments("device_item");
		startQueryTime = longFromArguments("start_query_time", 0);
		timeOffset = intFromArguments("time_off_set", 0);
		maxItems = parcelableArrayListFromArguments("device_list_max");
		minItems = parcelableArrayListFromArguments("device_list_min");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_temp_month, container, false);
		return rootView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Records the touch position so each move event below measures only the distance since
			// the previous event.
			touchDownX = event.getX();
			touchDownY = event.getY();
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Finger movement is subtracted from the offset, so dragging left scrolls the content
			// right; the offset then goes through clampScroll.
			scrollOffset.x = (int) (scrollOffset.x + (touchDownX - event.getX()));
			scrollOffset.y = (int) (scrollOffset.y + (touchDownY - event.getY()));
			clampScroll(scrollOffset.x, scrollOffset.y, lineRaceBarView.getWidth(), lineRaceBarView.getHeight());
			lineRaceBarView.scrollTo(scrollOffset.x, scrollOffset.y);
			touchDownX = event.getX();
			touchDownY = event.getY();
		}

		// Returns true for every event so the chart consumes the whole gesture.
		return true;
	}

	@Override
	public void refreshData() {
		super.refreshData();
		updateUnitSwitch();
		updateNowTemp();
		// The day count passed here is always 30 after initData, because monthLabels gets one
		// entry per loop pass.
		lineRaceBarView.initValue(monthLabels.size(), pivotData, currentUnit, 2);
	}

	protected void clampScroll(float scrollX, float scrollY, int viewWidth, int viewHeight) {
		int minScrollX = 0;
		int minScrollY = 0;
		// The scroll range is content size minus visible size; for example, 1500 wide content in a
		// 1000 wide view allows x from 0 to 500, so 620 becomes 500 and -40 becomes 0.
		int maxScrollX = viewWidth - lineRaceBarView.getLayoutWidth();
		int maxScrollY = viewHeight - lineRaceBarView.getLayoutHeight();

		if (scrollX < minScrollX) {
			scrollOffset.x = minScrollX;
		} else if (scrollX > maxScrollX) {
			scrollOffset.x = maxScrollX;
		} else {
			scrollOffset.x = (int) scrollX;
		}

		if (scrollY < minScrollY) {
			scrollOffset.y = minScrollY;
		} else if (scrollY > maxScrollY) {
			scrollOffset.y = maxScrollY;
		} else {
			scrollOffset.y = (int) scrollY;
		}

		// When the content fits in the view the range would be zero or negative, so the offset is
		// pinned to 0.
		if (viewWidth <= lineRaceBarView.getLayoutWidth()) {
			scrollOffset.x = 0;
		}
		if (viewHeight <= lineRaceBarView.getLayoutHeight()) {
			scrollOffset.y = 0;
		}
	}

	@Override
	protected void initViews() {

		lineRaceBarView = (LineRaceMonthBarView) rootView.findViewById(R.id.line_race_bar);
		pivotNowTempView = (PercentDialView) rootView.findViewById(R.id.pivot_now_temp_layout);
		unitSwitchIcon = (ImageView) rootView.findViewById(R.id.item_change_switch);
		unitSwitchIcon.setOnClickListener(this);
		// Must run before updateNowTemp and setupChart, both of which read currentUnit; initData
		// must precede setupChart because the chart size comes from monthLabels.
		loadTempUnit();
		initData();
		updateNowTemp();
		setupChart();
	}

	private void updateUnitSwitch() {
		// Stores 1 for Fahrenheit and 2 for Celsius, so after the first load the preference is
		// never 0 again and the locale default is not consulted.
		int saveValue = currentUnit == TemperatureUnit.FAHRENHEIT ? 1 : 2;
		CommonPrefs.putInt(device.physical_id + "+pivot_temp_unit", saveValue);

		if (currentUnit == TemperatureUnit.FAHRENHEIT) {
			unitSwitchIcon.setImageResource(R.drawable.switch_f);
		} else {
			unitSwitchIcon.setImageResource(R.drawable.switch_c);
		}
	}

	public static TemperatureMonthFragment newInstance(DeviceItem item, ArrayList<PivotDataItem> listMax, ArrayList<PivotDataItem> listMin,
													   long queryTime, int offSet) {
		TemperatureMonthFragment fragment = new TemperatureMonthFragment();
		Bundle args = new Bundle();
		args.putSerializable("device_item", item);
		args.putParcelableArrayList("device_list_max", listMax);
		args.putParcelableArrayList("device_list_min", listMin);
		args.putLong("start_query_time", queryTime);
		args.putInt("time_off_set", offSet);
		fragment.setArguments(args);
		return fragment;
	}

	private void updateNowTemp() {
		int temp = device.getTemperature();
		// Maps -45..85 onto 0..100 percent; for example 20 gives (65 * 100 / 130) = 50. The device
		// value is treated as Celsius and converted only for display.
		pivotNowTempView.setPercent((int) ((temp + 45) * 100.0 / 130));
		pivotNowTempView.setTextUnit(currentUnit == TemperatureUnit.DEGREE ? "℃" : "℉");
		pivotNowTempView.setTextValue(currentUnit == TemperatureUnit.DEGREE ? temp : SystemUtils.celsiusToFahrenheit(temp));
	}

	private void setupChart() {
		lineRaceBarView.initValue(monthLabels.size(), pivotData, currentUnit, 2);
		// Starts the chart scrolled to its maximum offset, the far end of the content.
		scrollOffset.x = (int) lineRaceBarView.getViewWidth() - lineRaceBarView.getLayoutWidth();
		scrollOffset.y = (int) lineRaceBarView.getViewHeight() - lineRaceBarView.getLayoutHeight();
		lineRaceBarView.scrollTo(scrollOffset.x, scrollOffset.y);
		lineRaceBarView.setOnTouchListener(this);
	}

	private void loadTempUnit() {
		int unitValue = CommonPrefs.getInt(device.physical_id + "+pivot_temp_unit", 0);
		// A stored 0 means no choice yet: a Chinese locale defaults to Celsius and any other to
		// Fahrenheit. A stored 1 means Fahrenheit and any other value means Celsius.
		if (unitValue == 0) {
			if (SystemUtils.isChineseLocale()) {
				currentUnit = TemperatureUnit.DEGREE;
			} else {
				currentUnit = TemperatureUnit.FAHRENHEIT;
			}
		} else {
			if (unitValue == 1) {
				currentUnit = TemperatureUnit.FAHRENHEIT;
			} else {
				currentUnit = TemperatureUnit.DEGREE;
			}
		}
		updateUnitSwitch();
	}

	private void initData() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		for (int i = 0; i < maxItems.size(); i++) {
			Map<String, Integer> map = new HashMap<String, Integer>();
			map.put("TIME", maxItems.get(i).colIndex);
			// The high series takes its value from rowSpan, while the low series below uses
			// colSpan; colIndex is the time in both.
			map.put("VALUE", maxItems.get(i).rowSpan);
			maxValues.add(map);
		}

		for (int i = 0; i < minItems.size(); i++) {
			Map<String, Integer> map = new HashMap<String, Integer>();
			map.put("TIME", minItems.get(i).colIndex);
			map.put("VALUE", minItems.get(i).colSpan);
			minValues.add(map);
		}

		// Walks back one day (86400000 ms) per pass from the start time plus offset, making 30
		// labels formatted "MM/dd" that run newest to oldest until the reverse below.
		long qtime = startQueryTime + timeOffset;
		for (int i = 29; i >= 0; i--) {
			Map<String, String> map = new HashMap<String, String>();
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd");
			Date date = new Date(qtime);
			String str = formatter.format(date);
			map.put("TIME", String.valueOf(qtime));
			map.put("VALUE", str);

			date = new Date(qtime);
			int dayAdufter = date.getDate();
			int monthAdufter = date.getMonth();

			for (int index = 0; index < maxItems.size(); index++) {

				// colIndex is read as epoch seconds. A high is matched to the day by local
				// day-of-month and month only, so the year is ignored. The first match stores the
				// high and the low at the same index, keyed by the day's millisecond timestamp.
				date = new Date(maxItems.get(index).colIndex * 1000L);
				int day = date.getDate();
				int month = date.getMonth();
				if (day == dayAdufter && month == monthAdufter) {
					pivotData.getTimeCounts().put(qtime, maxItems.get(index).rowSpan);
					pivotData.getIdCounts().put(qtime, minItems.get(index).colSpan);
					break;
				}
			}
			qtime -= 86400000L;
			monthLabels.add(map);
		}

		// Reversal puts the labels oldest first, matching the chart's left-to-right order of days.
		Collections.reverse(monthLabels);
		pivotData.setIntMapList(maxValues);
		pivotData.setIntMapListAlt(minValues);
		pivotData.setStringMapList(monthLabels);
	}

	@Override
	public void onClick(View v) {
		if (currentUnit == TemperatureUnit.DEGREE) {
			currentUnit = TemperatureUnit.FAHRENHEIT;
		} else {
			currentUnit = TemperatureUnit.DEGREE;
		}
		// Only flips the unit; saving it and redrawing happen in refreshData, not here.
		unitChangeListener.onUnitChanged();
	}
}
