/*
 * Loads a device by the id in the launching intent and fetches its time zone offset. It then
 * requests the last 24 hours and the last 30 days of temperature records and shows them in a
 * two-tab pager with a day fragment and a month fragment. Three flags track the offset and the two
 * responses; checkDataLoaded builds the pager only once all three are set, then closes the loading
 * dialog. Any failed response shows a toast and leaves through finishWithCancel. The activity also
 * builds the static hour-label maps that the day fragment reads, and passes unit changes from a
 * fragment on to every attached fragment.
 */
package com.cydedex.ui.sensor.temperature;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PivotDataItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.library.activity.TabPagerAdapter;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.TimeZoneCache;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemperatureActivity extends BaseActivity2 implements TemperatureBaseFragment.OnUnitChangedListener {
    /**
     * Static maps between hours 0..23 and their localized labels, filled by buildTimeLabels and
     * null until it runs.
     */
    public static Map<String, Integer> timeLabelToHour = null;
    public static Map<Integer, String> hourToTimeLabel = null;

    private DeviceItem device = null;
    private Dialog loadingDialog;

    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;

    private Fragment[] fragments;
    private DayTemperatureFragment dayFragment;
    private TemperatureMonthFragment monthFragment;

    /**
     * Set by the time zone callback and the two record callbacks; checkDataLoaded needs all three.
     */
    private boolean dayDataLoaded = false;
    private boolean monthDataLoaded = false;
    private boolean timeZoneLoaded = false;

    /**
     * dayData holds hourly readings, while monthMaxMinData and monthData each receive every month
     * item.
     */
    private ArrayList<PivotDataItem> dayData = new ArrayList<>();
    private ArrayList<PivotDataItem> monthMaxMinData = new ArrayList<>();
    private ArrayList<PivotDataItem> monthData = new ArrayList<>();

    /**
     * Time zone offset after the fetched value is divided by 1000, passed to both fragments.
     */
    private int timeOffset = 0;

    /**
     * Parses the 24-hour response. Each item's time in seconds goes to colIndex and its value,
     * rounded to the nearest int, goes to colCount; for example, 23.6 becomes 24.
     */
    class DayDataCallback implements RequestManager.HttpResultListener {
        @Override
        public void onHttpResult(int resultCode, JSONObject jsonObject) {
            try {
                if (ResponseUtils.isSuccess(resultCode)) {
                    JSONArray dataJson = jsonObject.getJSONArray("data");
                    for (int i = 0; i < dataJson.length(); i++) {
                        PivotDataItem dataItem = new PivotDataItem();
                        JSONObject dayData = (JSONObject) dataJson.get(i);
                        dataItem.label = dayData.getString("physical_id");

                        dataItem.rowCount = dayData.getInt("channel_id");
                        dataItem.colIndex = dayData.getInt("time");
                        dataItem.colCount = (int) Math.round(dayData.getDouble("value"));
                        dataItem.rowIndex = dayData.getInt("type");

                        TemperatureActivity.this.dayData.add(dataItem);
                    }
                    // Set only after every item is parsed. A JSON error part way through leaves
                    // the flag false and closes the activity.
                    dayDataLoaded = true;
                    checkDataLoaded();
                } else {
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));
                    finishWithCancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
                finishWithCancel();
            }
        }
    }

    /**
     * Parses the 30-day response, storing the rounded max_value in rowSpan and the rounded
     * min_value in colSpan. For example, 18.4 and 9.5 become 18 and 10.
     */
    class MonthDataCallback implements RequestManager.HttpResultListener {
        @Override
        public void onHttpResult(int resultCode, JSONObject jsonObject) {
            try {
                if (ResponseUtils.isSuccess(resultCode)) {
                    JSONArray dataJson = jsonObject.getJSONArray("data");

                    for (int i = 0; i < dataJson.length(); i++) {
                        PivotDataItem dataItem = new PivotDataItem();
                        JSONObject monthData = (JSONObject) dataJson.get(i);
                        dataItem.label = monthData.getString("physical_id");

                        dataItem.rowCount = monthData.getInt("channel_id");
                        dataItem.colIndex = monthData.getInt("time");
                        dataItem.rowSpan = (int) Math.round(monthData.getDouble("max_value"));
                        dataItem.colSpan = (int) Math.round(monthData.getDouble("min_value"));
                        dataItem.rowIndex = monthData.getInt("type");

                        monthMaxMinData.add(dataItem);
                        // The same item object goes into both month lists.
                        TemperatureActivity.this.monthData.add(dataItem);
                    }
                    monthDataLoaded = true;
                    checkDataLoaded();
                } else {
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));
                    finishWithCancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
                finishWithCancel();
            }
        }
    }

    /**
     * Current time in seconds minus 86,400, the start of the day request.
     */
    private int getYesterdayTimestamp() {
        long currentTimestamp = System.currentTimeMillis() / 1000L;
        int currentTime = (int) currentTimestamp;
        return currentTime - 24 * 3600;
    }

    private int getCurrentTimestamp() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Current time in seconds minus 30 * 86,400 = 2,592,000, the start of the month request.
     */
    private int getMonthAgoTimestamp() {
        long currentTimestamp = System.currentTimeMillis() / 1000L;
        int currentTime = (int) currentTimestamp;
        return currentTime - 24 * 3600 * 30;
    }

    @Override
    public void onUnitChanged() {
        // Each fragment is refreshed only if it is added, and both entries are cast to
        // TemperatureBaseFragment.
        for (Fragment fragment : fragments) {
            if (fragment.isAdded()) {
                ((TemperatureBaseFragment) fragment).refreshData();
            }
        }
    }

    /**
     * Hours 0..11 get the am string and hours 12..23 the pm string, and hours above 12 drop by 12.
     * So hour 15 becomes "3:00" with pm, 12 stays "12:00" and 0 stays "0:00".
     */
    public void buildTimeLabels() {
        String postfix = getString(R.string.pm);
        String afterfix = getString(R.string.am);

        hourToTimeLabel = new HashMap<>();
        timeLabelToHour = new HashMap<>();

        String strDate = getString(R.string.txt_date_key_ampm_time);

        for (int i = 0; i < 24; i++) {
            String fix = (i < 12) ? afterfix : postfix;
            int hour = (i > 12) ? i - 12 : i;

            // Both maps use the same formatted text, so a label read from hourToTimeLabel finds
            // its hour again in timeLabelToHour.
            hourToTimeLabel.put(i, String.format(strDate, hour + ":00", fix));
            timeLabelToHour.put(String.format(strDate, hour + ":00", fix), i);
        }
    }

    /**
     * The day request covers the last 24 hours and the month request the last 30 days, both ending
     * now in seconds. The two responses can arrive in either order.
     */
    private void requestTemperatureData() {
        int startTime = getYesterdayTimestamp();
        int endTime = getCurrentTimestamp();
        DeviceApi.getRecordList(device.physical_id, 2, 0, 50, 1,
                0, startTime, endTime, new DayDataCallback());

        startTime = getMonthAgoTimestamp();
        endTime = getCurrentTimestamp();
        DeviceApi.getRecordList(device.physical_id, 4, 0, 50, 1,
                0, startTime, endTime, new MonthDataCallback());
    }

    /**
     * Whichever record callback arrives last triggers setupViews. timeZoneLoaded is already true
     * by then, because the requests are sent only after it is set.
     */
    private void checkDataLoaded() {
        if (dayDataLoaded && monthDataLoaded && timeZoneLoaded) {
            setupViews();

            if (loadingDialog != null) {
                loadingDialog.cancel();
            }
        }
    }

    /**
     * Used for every failure and for back presses: it closes the dialog, returns RESULT_OK with an
     * empty intent and finishes.
     */
    private void finishWithCancel() {
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void setupViews() {
        tabStrip = (PagerSlidingTabStrip) this.findViewById(R.id.tabs);
        viewPager = (ViewPager) this.findViewById(R.id.view_pager);

        // Both fragments get the current time in milliseconds as the end point of their windows,
        // plus the same offset.
        dayFragment = DayTemperatureFragment.newInstance(device, dayData,
                ((long) getCurrentTimestamp()) * 1000,
                timeOffset);
        monthFragment = TemperatureMonthFragment.newInstance(device, monthMaxMinData, monthData,
                ((long) getCurrentTimestamp()) * 1000,
                timeOffset);

        fragments = new Fragment[]{dayFragment, monthFragment};
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment[] getFragments() {
                return fragments;
            }

            @Override
            public CharSequence[] getTitles() {
                CharSequence[] tabs = new CharSequence[2];
                tabs[0] = getResources().getString(R.string.pivot_tday);
                tabs[1] = getResources().getString(R.string.pivot_tmonth);
                return tabs;
            }
        });

        // The tab strip is bound after the adapter is set, so it can read the two titles from the
        // pager.
        tabStrip.setViewPager(viewPager);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_item_temper);
        setContentView(R.layout.activity_temp_option);

        String physicalId = getIntentExtraId();
        loadingDialog = DialogHelper.createLoadingDialog(this, R.string.txt_wait_please);
        loadingDialog.setCanceledOnTouchOutside(false);
        final DeviceManager deviceManager = DeviceManager.getInstance();
        if (deviceManager != null) {
            // Everything after this runs in the device callback. A null device closes the dialog
            // and finishes; otherwise the offset is fetched and the labels are built.
            deviceManager.getDeviceAsync(physicalId, new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem item) {
                    if (item != null) {
                        device = item;
                        // 获取时区偏移值
                        TimeZoneCache.fetchTimeZoneOffset(device.time_zone, new TimeZoneCache.OffsetCallback() {
                            @Override
                            public void onOffsetResult(int resultCode, long offset) {
                                if (ResponseUtils.isSuccess(resultCode)) {
                                    // The flag is set before the records are requested, so
                                    // checkDataLoaded can succeed once both responses arrive.
                                    timeOffset = (int) offset / 1000;
                                    timeZoneLoaded = true;
                                    requestTemperatureData();
                                } else {
                                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));
                                    finishWithCancel();
                                }
                            }
                        });
                        // Built here, before any fragment is created in setupViews, because
                        // DayTemperatureFragment reads hourToTimeLabel when it builds its chart.
                        buildTimeLabels();
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.cancel();
                        }
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishWithCancel, so the dialog is closed and the same result is set
        // as on failure.
        finishWithCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
