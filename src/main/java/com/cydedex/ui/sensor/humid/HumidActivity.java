/*
 * Builds a two-tab humidity history screen for one device. After loading the device and its
 * time-zone offset, it requests the last day and the last 30 days of records and shows them in a
 * day fragment and a month fragment. The loads chain through callbacks: the device, then the
 * time-zone offset, then two record requests whose replies each fill a list and set a flag.
 * checkDataLoaded builds the pager only when all three flags are set. Every failure closes the
 * screen, most of them after an error toast.
 */
package com.cydedex.ui.sensor.humid;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;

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

public class HumidActivity extends BaseActivity2 {

    /**
     * Maps each hour of the day, 0 to 23, to its display label; it is null until buildHourLabels
     * runs, so getHourLabels returns null before then.
     */
    private Map<Integer, String> labelByHour;

    private Map<String, Integer> hourByLabel;

    private Dialog loadingDialog;

    private ViewPager viewPager;

    private PagerSlidingTabStrip tabStrip;

    private DeviceItem device = null;
    /**
     * Records from the day request, filled by DayDataCallback and passed to the day fragment once
     * every load has finished.
     */
    private ArrayList<PivotDataItem> dayData = new ArrayList<PivotDataItem>();


    private ArrayList<PivotDataItem> monthData = new ArrayList<PivotDataItem>();

    /**
     * Time-zone offset in seconds, converted from the milliseconds that TimeZoneCache reports.
     */
    private int timeOffset = 0;

    /**
     * Each flag is set by one load, and checkDataLoaded needs all three before it builds the
     * pager.
     */
    private boolean dayLoaded = false;

    private boolean monthLoaded = false;
    private boolean timeZoneLoaded = false;


    /**
     * Parses each element of the reply's data array into a PivotDataItem. A missing key or a
     * non-object element throws, which closes the screen, and any items parsed before the failure
     * stay in monthData.
     */
    class MonthDataCallback implements RequestManager.HttpResultListener {

        @Override
        public void onHttpResult(int result, JSONObject response) {

            try {
                if (ResponseUtils.isSuccess(result)) {

                    JSONArray data = response.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        PivotDataItem item = new PivotDataItem();
                        JSONObject node = (JSONObject) data.get(i);
                        // The time goes into colIndex and the reading into colCount, which
                        // HumidDayFragment reads back as epoch seconds and value.
                        item.label = node.getString("physical_id");
                        item.rowCount = node.getInt("channel_id");
                        item.colIndex = node.getInt("time");
                        item.colCount = node.getInt("value");
                        item.rowIndex = node.getInt("type");
                        monthData.add(item);
                    }

                    monthLoaded = true;
                    checkDataLoaded();
                } else {
                    AppUtils.showShortToast(ResponseUtils
                            .getErrorMessage(result));
                    closeAndFinish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                closeAndFinish();
            }
        }
    }

    /**
     * Same parsing as MonthDataCallback, but it fills dayData and sets dayLoaded instead.
     */
    class DayDataCallback implements RequestManager.HttpResultListener {

        @Override
        public void onHttpResult(int result, JSONObject response) {

            try {
                if (ResponseUtils.isSuccess(result)) {

                    JSONArray data = response.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        PivotDataItem item = new PivotDataItem();
                        JSONObject node = (JSONObject) data.get(i);
                        item.label = node.getString("physical_id");
                        item.rowCount = node.getInt("channel_id");
                        item.colIndex = node.getInt("time");
                        item.colCount = node.getInt("value");
                        item.rowIndex = node.getInt("type");
                        dayData.add(item);
                    }

                    dayLoaded = true;
                    checkDataLoaded();
                } else {
                    AppUtils.showShortToast(ResponseUtils
                            .getErrorMessage(result));
                    closeAndFinish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                closeAndFinish();
            }
        }
    }

    private void requestPivotData() {

        // Both requests are issued back to back. Each callback checks all the flags, so the order
        // of the replies does not matter. The two requests differ only in the second argument (2
        // for day, 1 for month) and in their start time, 24 hours or 30 days before now.
        DeviceApi.getRecordList(device.physical_id, 2, 0, 50, 2, 0, dayStartTime(), currentTimeSeconds(),
                new DayDataCallback());
        DeviceApi.getRecordList(device.physical_id, 1, 0, 50, 2, 0, monthStartTime(), currentTimeSeconds(),
                new MonthDataCallback());
    }

    private void checkDataLoaded() {
        // timeZoneLoaded is set before requestPivotData is called, so in practice this waits for
        // whichever record callback arrives second.
        if (dayLoaded && monthLoaded&&timeZoneLoaded) {
            setupPager();
            if (loadingDialog != null) {
                loadingDialog.cancel();
            }
        }
    }


    private int monthStartTime() {
        // 30 × 86,400 = 2,592,000 seconds before now.
        return currentTimeSeconds() - 30 * 24 * 60 * 60;
    }

    private int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    private void setupPager() {
        viewPager = (ViewPager) this.findViewById(R.id.view_pager);
        tabStrip = (PagerSlidingTabStrip) this.findViewById(R.id.tabs);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment[] getFragments() {
                // Both fragments get the current time in milliseconds, computed when getFragments
                // runs, along with the offset in seconds.
                return new Fragment[]{HumidDayFragment.newInstance(device, dayData, currentTimeSeconds() * 1000L,
                        timeOffset), PivotHumidFragment.newInstance(device, monthData, currentTimeSeconds() * 1000L,
                        timeOffset)};
            }

            @Override
            public CharSequence[] getTitles() {
                return new CharSequence[]{getResources().getString(R.string.pivot_tday),
                        getResources().getString(R.string.pivot_tmonth)};
            }
        });

        tabStrip.setViewPager(viewPager);
    }

    private void closeAndFinish() {
        // Shared by every failure path and by the back button; it cancels the loading dialog
        // before finishing.
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
        this.finish();
    }

    private int dayStartTime() {
        return currentTimeSeconds() - 24 * 60 * 60;
    }

    public Map<Integer, String> getHourLabels() {
        return labelByHour;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        this.setTitle(R.string.txt_setting_item_humidity);
        this.setContentView(R.layout.activity_temp_option);
        String deviceId = getIntentExtraId();
        loadingDialog = DialogHelper.createDefaultLoadingDialog(this);
        // 获取DeviceItem数据
        DeviceManager.getInstance().getDeviceAsync(deviceId, new DeviceManager.DeviceItemCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem item) {
                // With a device, the time-zone fetch starts and the hour labels are built right
                // away; a null device cancels the dialog and finishes without any message.
                if (item != null) {
                    device = item;
                    //获取时间时区
                    TimeZoneCache.fetchTimeZoneOffset(device.time_zone, new TimeZoneCache.OffsetCallback() {
                        @Override
                        public void onOffsetResult(int error, long timezoneOffset) {
                            if (ResponseUtils.isSuccess(error)) {
                                // 毫秒转换为秒
                                timeOffset = (int) timezoneOffset / 1000;
                                timeZoneLoaded = true;
                                requestPivotData();
                            } else {
                                AppUtils.showShortToast(ResponseUtils.getErrorMessage(error));
                                closeAndFinish();
                            }
                        }
                    });
                    // HumidDayFragment looks these labels up when it builds its chart, so they
                    // must exist before setupPager runs.
                    buildHourLabels();
                } else {
                    //获取数据失败
                    loadingDialog.cancel();
                    finish();
                }
            }
        });
    }


    public void buildHourLabels() {
        String pm = getString(R.string.pm);
        String am = getString(R.string.am);
        String time;
        labelByHour = new HashMap<Integer, String>();
        hourByLabel = new HashMap<String, Integer>();
        String pattern = getString(R.string.txt_date_key_ampm_time);
        // Hours 0 to 11 get the am text and 12 to 23 get the pm text, but only hours above 12 are
        // reduced by 12. So hour 0 shows "0:00" with am, 12 shows "12:00" with pm, and 13 shows
        // "1:00" with pm. Each label is also stored in hourByLabel for the reverse lookup.
        for (int i = 0; i < 24; i++) {
            time = am;
            if (i >= 12) {
                time = pm;
            }
            int shownHour = i;
            if (i > 12) {
                shownHour = i - 12;
            }
            labelByHour.put(i, String.format(pattern, (shownHour) + ":00", time));
            hourByLabel.put(String.format(pattern, (shownHour) + ":00", time), i);
        }

    }


    @Override
    public void onBackPressed() {
        closeAndFinish();
    }

    /**
     * Swallows KeyEvent.KEYCODE_BACK while the loading dialog is showing.
     **/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is swallowed, and only while the loading dialog shows; key
        // repeats and all other keys go to the default handling. loadingDialog must already exist
        // here.
        boolean eaten = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                //禁止点击返回
                if (event.getRepeatCount() == 0 && loadingDialog.isShowing()) {
                    eaten = true;
                }
                break;
            default:
                break;
        }

        if (eaten)
            return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
