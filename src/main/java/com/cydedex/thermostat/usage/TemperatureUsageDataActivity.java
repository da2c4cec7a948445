/*
 * Shows how long a thermostat spent cooling, heating, ventilating and stopped over a chosen
 * period, as a pie chart whose center gives the running total. A popup picks the period kind (all
 * time, day, week or month, kept in period_type) and the arrows shift offset. Each change computes
 * start and end timestamps into sTime and eTime, writes the period label and asks the server for
 * the device's status records. The records are summed per status into four durations and drawn as
 * slices, with labels from PARTIES and colors from the colors list.
 */
package com.cydedex.thermostat.usage;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.c.f_2;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.h.e_2;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.ToolbarActivity;
import com.cydedex.net.ApiConstants;
import com.cydedex.net.HttpManager;
import com.cydedex.net.HttpResult;
import com.cydedex.request.RequestHelper;
import com.cydedex.support.util.DateUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class TemperatureUsageDataActivity extends ToolbarActivity implements View.OnClickListener {
    private View v1;
    private ImageView img1, img2;
    private TextView tv_time;
    private PieChart mChart;
    private Dialog dialog;
    /**
     * Twelve month names from resources, indexed by month number minus one. addMonthTxt and
     * loadRange need this filled before they run.
     */
    private String[] month;
    /**
     * Number of periods stepped away from the current one; reset to 0 whenever the period kind
     * changes.
     */
    private int offset = 0;
    /**
     * Start and end of the current request as strings, shared by loadRange, loadWeek and the
     * popup's all-time branch.
     */
    private String sTime, eTime;
    private DeviceItem devItem;
    private UsageTimePopup timePopup;
    /**
     * Period kind: 0 all time, 1 day, 2 week, 3 month. It takes the row position picked in the
     * popup and starts at day.
     */
    private int period_type = 1;
    /**
     * Slice labels indexed by status code 0 to 3, matching the slots of the data array in
     * applyUsageData.
     */
    protected int[] PARTIES = {
            R.string.txt_thermostat_usage_cooling,
            R.string.thermostat_usage_heating,
            R.string.txt_thermostat_usage_ventilation,
            R.string.txt_thermostat_usage_stop
    };
    /**
     * Slice colors, given four fixed entries in initViews in the same order as PARTIES.
     */
    protected ArrayList<Integer> colors = new ArrayList<Integer>();

    /**
     * Left empty; setup is done in onCreate through initViews.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_temperature_usage_data);
        devItem = (DeviceItem) getIntent().getSerializableExtra("device_item");
        initViews();
    }

    private void showPie(long[] data, long total) {
        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
        // Adds one entry per status slot; the modulo wraps the labels if more than four values are
        // passed.
        for (int i = 0; i < data.length; i++) {
            entries.add(new PieEntry(data[i], getResources().getString(PARTIES[i % PARTIES.length]), null));
        }
        PieDataSet dataSet = new PieDataSet(entries, null);
        dataSet.b0(false);
        dataSet.k0(3f);
        dataSet.c0(new e_2(0f, 40f));
        dataSet.j0(5f);
        colors.add(com.github.mikephil.charting.h.a_2.if_());
        dataSet.a0(colors);
        dataSet.j0(0f);
        PieData data1 = new PieData(dataSet);
        data1.public_(new f_2());
        data1.static_(11f);
        data1.return_(Color.WHITE);
        mChart.setData(data1);
        mChart.super_(null);
        // The center text shows the runtime title over the total computed by applyUsageData.
        mChart.setCenterText(buildCenterText(getResources().getString(R.string.txt_thermostat_usage_runtime), total));
        mChart.invalidate();
    }

    /**
     * Dispatches on period_type: day and month go through loadRange with the matching Calendar
     * field and pattern, and week goes through loadWeek. All time (0) and any other value load
     * nothing here.
     */
    private void loadPeriod(int offset) {
        if (period_type == 1) {
            loadRange(Calendar.DATE, "yyyy-MM-dd", offset);
        } else if (period_type == 3) {
            loadRange(Calendar.MONTH, "yyyy-MM", offset);
        } else if (period_type == 2) {
            loadWeek(offset);
        }
    }

    /**
     * Turns an "MM-dd" string into a month name and day. A month part of 03 parses to 3 and picks
     * month[2], followed by a space and the day digits. A month part outside 01 to 12 throws.
     */
    private String addMonthTxt(String date) {
        String[] arr = date.split("-");
        String month = this.month[Integer.parseInt(arr[0]) - 1];
        return month + " " + arr[1];
    }

    private void loadRange(int field, String pattern, int offset) {
        String text;
        // Date string of the current period shifted by offset units of field, formatted with
        // pattern.
        String target_time = DateUtils.getOffsetDate(pattern, field, offset);
        if (period_type == 1) {
            // Cuts at the first hyphen to drop the year, leaving MM-dd for addMonthTxt.
            text = addMonthTxt(target_time.substring(target_time.indexOf("-") + 1, target_time.length()));
            // A day spans its first to last second, 00:00:00 through 23:59:59, and both ends are
            // converted to timestamps.
            sTime = String.valueOf(DateUtils.toTimestamp(target_time + " 00:00:00", "yyyy-MM-dd HH:mm:ss"));
            eTime = String.valueOf(DateUtils.toTimestamp(target_time + " 23:59:59", "yyyy-MM-dd HH:mm:ss"));
        } else {
            // In month view the label is the month name alone, taken from the second part of
            // yyyy-MM. The bounds come from the DateUtils month start and end.
            text = month[Integer.parseInt(target_time.split("-")[1]) - 1];
            Date date = DateUtils.parseDate(target_time, "yyyy-MM");
            sTime = DateUtils.getMonthStartTime(date);
            eTime = DateUtils.getMonthEndTime(date);
        }
        Logger.d("qqqqqqqq1>" + sTime + ":   :" + eTime + ":     :" + text);
        tv_time.setText(text);
        requestUsage(sTime, eTime);
    }

    private void loadWeek(int offset) {
        // Week bounds arrive as two yyyy-MM-dd strings. The locals shadow the fields and keep the
        // date text for the label, while the fields receive the timestamps.
        String[] date = DateUtils.getWeekRange("yyyy-MM-dd", offset);
        String sTime = date[0];
        String eTime = date[1];
        this.sTime = String.valueOf(DateUtils.toTimestamp(sTime + " 00:00:00", "yyyy-MM-dd HH:mm:ss"));
        this.eTime = String.valueOf(DateUtils.toTimestamp(eTime + " 23:59:59", "yyyy-MM-dd HH:mm:ss"));
        Logger.d("qqqqqqqq1>" + sTime + ":   :" + eTime + ":   :" + this.sTime + ":   :" + this.eTime);
        // The label reads as start month and day, a dash, then end month and day.
        tv_time.setText(addMonthTxt(sTime.substring(sTime.indexOf("-") + 1, sTime.length()))
                + " - " + addMonthTxt(eTime.substring(eTime.indexOf("-") + 1, eTime.length())));
        requestUsage(this.sTime, this.eTime);
    }

    private void requestUsage(String start_time, String end_time) {
        // The dialog is kept in a field so the response callback can dismiss it on both success
        // and failure.
        dialog = DialogUtils.showLoadingDialog(this);
        HashMap<String, Object> map = new HashMap<>();
        map.put("physical_id", devItem.physical_id);
        map.put("start_time", start_time);
        map.put("end_time", end_time);
        RequestHelper.sendRequest(ApiConstants.HostType.HOST_TYPE_DEVICE_MGR, ApiConstants.URL_THERMOSTAT_USAGE, map,
                new HttpManager.OnHttpResultListener() {
                    @Override
                    public void onHttpResult(int result, JSONObject jso) {
                        dialog.dismiss();
                        // On success the JSON is mapped to UsageResponse and drawn. On failure a
                        // toast shows the error text for the result code and the chart is left as
                        // it was.
                        if (HttpResult.isSuccess(result)) {
                            mChart.setVisibility(View.VISIBLE);
                            UsageResponse usageResponse = new c.b.b.e_2().this_(jso.toString(), UsageResponse.class);
                            applyUsageData(usageResponse);
                            Logger.d("jso111111111111>" + jso);
                        } else {
                            ResourceHelper.showToast(HttpResult.getErrorMessage(result));
                        }
                    }
                });
    }

    private void initViews() {
        setTitle(R.string.txt_thermostat_usage_data);
        img1 = (ImageView) findViewById(R.id.img_left);
        img2 = (ImageView) findViewById(R.id.img_right);
        tv_time = (TextView) findViewById(R.id.tv_time);
        v1 = findViewById(R.id.v1);
        img1.setOnClickListener(this);
        img2.setOnClickListener(this);
        tv_time.setOnClickListener(this);
        timePopup = new UsageTimePopup(this);
        timePopup.setOnItemClickListener(new ItemClickListener());
        // Four slice colors in PARTIES order: cooling, heating, ventilation, stop.
        colors.add(com.github.mikephil.charting.h.a_2.for_("#006dca"));
        colors.add(com.github.mikephil.charting.h.a_2.for_("#e77612"));
        colors.add(com.github.mikephil.charting.h.a_2.for_("#7bdc1b"));
        colors.add(com.github.mikephil.charting.h.a_2.for_("#4f5359"));
        // Month names must be loaded before loadPeriod, which builds the label from them.
        month = getResources().getStringArray(R.array.twelve_month);
        loadPeriod(offset);
        setupChart();
    }

    /**
     * Adds end_time minus start_time of each record into the slot for its status, 0 to 3; records
     * with any other status are skipped.
     */
    private void applyUsageData(UsageResponse usageResponse) {
        long[] data = new long[4];
        for (UsageResponse.UsageRecord record : usageResponse.getData()) {
            switch (record.getStatus()) {
                case 0:
                    data[0] += record.getEnd_time() - record.getStart_time();
                    break;
                case 1:
                    data[1] += record.getEnd_time() - record.getStart_time();
                    break;
                case 2:
                    data[2] += record.getEnd_time() - record.getStart_time();
                    break;
                case 3:
                    data[3] += record.getEnd_time() - record.getStart_time();
                    break;
            }
        }
        // The total leaves out slot 3, the stop slice, so the center shows only running time. With
        // slots of 1800, 3600, 0 and 7200 the total is 5400, which buildCenterText shows as 1.5.
        long total = data[0] + data[1] + data[2];
        showPie(data, total);

    }

    private void setupChart() {
        mChart = (PieChart) findViewById(R.id.chart1);
        // Slices show percentages of the sum of all four slots, stop included, while the center
        // total leaves stop out.
        mChart.setUsePercentValues(true);
        mChart.getDescription().else_(false);
        mChart.setExtraOffsets(20.f, 10.f, 20.f, 5.f);
        mChart.setDragDecelerationFrictionCoef(0.95f);
        mChart.setDrawHoleEnabled(true);                //是否显示中心空心区域
        mChart.setHoleColor(Color.WHITE);               //空心区域颜色
        mChart.setTransparentCircleColor(Color.WHITE);
        mChart.setTransparentCircleAlpha(110);
        // A hole at 58 percent of the radius inside a translucent circle at 61 percent leaves a
        // thin band between the hole and the slices.
        mChart.setHoleRadius(58f);
        mChart.setTransparentCircleRadius(61f);
        mChart.setDrawCenterText(true);
        // A rotation of 180 degrees starts the first slice on the left side.
        mChart.setRotationAngle(180f);
        mChart.setRotationEnabled(true);
        mChart.setHighlightPerTapEnabled(true);
        mChart.case_(1400, com.github.mikephil.charting.a.b_2.c_2.EaseInOutQuad);
        Legend l = mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.this_(13f);
        l.goto_(R.color.base_toolbar_subtitle_color);
        l.protected_(false);
        l.a(7f);
        l.b(0f);
        l.catch_(0f);
        l.break_(30f);
        mChart.setEntryLabelColor(Color.WHITE);
        mChart.setEntryLabelTextSize(13f);
    }

    /**
     * Builds two lines. The first is the title at 1.7 times size in the off-mode color. The second
     * is total / 3600.0 with one decimal, at 3 times size in black. The second pair of spans
     * starts at title.length() + 1 to skip the newline.
     */
    private SpannableString buildCenterText(String title, long total) {
        DecimalFormat mFormat = new DecimalFormat("0.0");
        SpannableString spannableString = new SpannableString(title + "\n" + mFormat.format(total / 3600.0));
        spannableString.setSpan(new RelativeSizeSpan(1.7f), 0, title.length(), Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bg_color_thermostat_mode_off)), 0, title.length(), 0);
        spannableString.setSpan(new RelativeSizeSpan(3f), title.length() + 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), title.length() + 1, spannableString.length(), 0);
        return spannableString;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_left:
                // The left arrow lowers offset by one and the right arrow raises it. The
                // pre-increment and pre-decrement store the new value before the load.
                loadPeriod(--offset);
                break;
            case R.id.img_right:
                loadPeriod(++offset);
                break;
            case R.id.tv_time:
                // Opens the period picker below v1.
                timePopup.showAsDropDown(v1);
                break;
        }
    }


    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Picking the kind already shown only closes the popup; a new kind resets offset and
            // reloads.
            if (period_type != position) {
                period_type = position;
                offset = 0;
                // All time disables both arrows, so offset stays 0. It requests from today's date
                // one year back through the end of today.
                if (period_type == 0) {      //all
                    img1.setEnabled(false);
                    img2.setEnabled(false);
                    tv_time.setText("All");
                    String eTime = DateUtils.getOffsetDate("yyyy-MM-dd", Calendar.MONTH, 0);
                    String sTime = DateUtils.getOffsetDate("yyyy-MM-dd", Calendar.YEAR, -1);
                    TemperatureUsageDataActivity.this.sTime = String.valueOf(DateUtils.toTimestamp(sTime + " 00:00:00", "yyyy-MM-dd HH:mm:ss"));
                    TemperatureUsageDataActivity.this.eTime = String.valueOf(DateUtils.toTimestamp(eTime + " 23:59:59", "yyyy-MM-dd HH:mm:ss"));
                    Logger.d("qqqqqqqq1>" + eTime + ":   :" + sTime + ":   :" + TemperatureUsageDataActivity.this.sTime + ":   :" + TemperatureUsageDataActivity.this.eTime);
                    requestUsage(TemperatureUsageDataActivity.this.sTime, TemperatureUsageDataActivity.this.eTime);
                } else {
                    // Other kinds re-enable the arrows that all time disabled.
                    img1.setEnabled(true);
                    img2.setEnabled(true);
                    loadPeriod(offset);
                }
            }
            timePopup.dismiss();
        }
    }
}
