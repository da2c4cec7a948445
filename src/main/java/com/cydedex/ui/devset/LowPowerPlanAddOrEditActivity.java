/*
 * Collects a start time, an end time and a set of repeat days, then asks ScheduleManager for the
 * full schedule list string that is sent to the device. onCreate reads the intent extras and, in
 * edit mode, preloads the stored item into the picker, the two time rows and the day views. After
 * that, the picker writes into whichever of startTime or endTime editingTarget names. Each day tap
 * rebuilds repeatDaysMask from the seven day views. saveSchedule reads these shared fields,
 * validates them and sends the list.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.schedule.ScheduleItem;
import com.cydedex.data.schedule.ScheduleManager;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ToolbarActivity;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONObject;

/**
 * Screen that adds a low-power schedule, or edits one when mode is 1. It sends the resulting list
 * with DeviceApi.setMotionSchedule and closes once the reply is a success.
 */
public class LowPowerPlanAddOrEditActivity extends ToolbarActivity implements View.OnClickListener{

    /**
     * The days are ordered Sunday to Saturday. Position i is used for the matching entry in
     * dayViews and as the bit index passed to SystemUtils.setBit and isBitSet for that day.
     */
    private static final int[] dayIds = {
            R.id.tv_date_sun,
            R.id.tv_date_mon,
            R.id.tv_date_tue,
            R.id.tv_date_wed,
            R.id.tv_date_thu,
            R.id.tv_date_fri,
            R.id.tv_date_sat,
    };

    private String deviceId;
    private int mode;
    /**
     * A value of 0 sends picker changes to the start time and 1 sends them to the end time. The
     * start time is the initial target.
     */
    private int editingTarget = 0;
    private TextTextItemView itemStartTime, itemEndTime;
    private TextView tvStartTime, tvEndTime;
    private TimePicker timePicker;
    /**
     * Each array holds {hour, minute} in the picker's 24-hour form. An hour of -1 means not yet
     * chosen, which saveSchedule rejects.
     */
    private int[] startTime = {-1,-1};
    private int[] endTime = {-1,-1};
    private TextView[] dayViews = new TextView[dayIds.length];
    /**
     * The mask is rebuilt from the day views' selected states on each day tap and is loaded from
     * the item in edit mode.
     */
    private int repeatDaysMask = 0;
    /**
     * The count is recounted on each day tap. In edit mode it stays 0 until the first tap.
     */
    private int selectedDayCount = 0;
    private Dialog loadingDialog;
    /**
     * Read from the extras but only used when mode is 1.
     */
    private String scheduleId;

    /**
     * 处理时间设置变化
     */
    private void updateTimeText(TimePicker view, int hourOfDay, int minute) {
        //编辑开始时间
        if (editingTarget == 0) {
            // The picker's 24-hour values are stored unchanged, and only the shown text is
            // converted to 12-hour form with an am/pm suffix. The row being edited turns the
            // accent colour and the other row turns black.
            startTime[0] = hourOfDay;
            startTime[1] = minute;
            tvStartTime.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime(hourOfDay, minute), getAmPm(hourOfDay)));
            itemStartTime.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
            itemEndTime.getValueView().setTextColor(getResources().getColor(R.color.text_color_black));
        }
        //编辑结束时间
        else {
            endTime[0] = hourOfDay;
            endTime[1] = minute;
            tvEndTime.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime(hourOfDay, minute), getAmPm(hourOfDay)));
            itemStartTime.getValueView().setTextColor(getResources().getColor(R.color.text_color_black));
            itemEndTime.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
        }
    }


    public void saveSchedule() {
        // Rejects an unset hour, an empty day set, or a start hour after the end hour. Example:
        // 22:00 to 06:00 fails because 22 > 6, so a range cannot cross midnight.
        if (startTime[0] < 0 || endTime[0] < 0 || repeatDaysMask == 0 ||
                startTime[0] > endTime[0]) {
            Toast.makeText(LowPowerPlanAddOrEditActivity.this, getResources().getString(R.string.txt_lowpower_tip_time_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // Minutes are compared only when the hours match. For example, 08:30 to 08:15 fails, while
        // 08:15 to 08:15 passes.
        if (startTime[0] == endTime[0] && startTime[1] > endTime[1]) {
            Toast.makeText(LowPowerPlanAddOrEditActivity.this, getResources().getString(R.string.txt_lowpower_tip_time_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // The parts are joined without zero padding, so 7:05 becomes "7:5". The edit path in
        // onCreate splits on ':' and uses parseInt, which reads this form back.
        String startStr = startTime[0]+":"+startTime[1];
        String endStr = endTime[0]+":"+endTime[1];
        // Dismissed only in the callback. A failed reply shows a toast and keeps the screen open.
        loadingDialog = DialogHelper.createLoadingDialog(this, R.string.txt_wait_loading);
        //编辑
        if(mode == 1){
            // Replaces the item with this id inside ScheduleManager's list and returns the whole
            // list as a string, which is what the device receives.
            String listStr = ScheduleManager.getInstance().updateScheduleItem(scheduleId, startStr, endStr , repeatDaysMask);
            DeviceApi.setMotionSchedule(deviceId, listStr, new RequestManager.HttpResultListener() {
                @Override
                public void onHttpResult(int i, JSONObject jsonObject) {
                        Log.e("aaa","修改成功   "+jsonObject.toString());
                        loadingDialog.dismiss();
                        // The outcome is decided from the result code alone; the JSON body is only
                        // logged.
                        if (ResponseUtils.isSuccess(i)) finish();
                        else Toast.makeText(LowPowerPlanAddOrEditActivity.this, getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
                }
            });
        }
        //添加
        else{
            // Builds the list string with the new item added to the current items, without an id.
            String listStr = ScheduleManager.getInstance().buildJsonWithAdded(startStr, endStr, repeatDaysMask);
            Log.e("aaa","添加后的list "+listStr);
            DeviceApi.setMotionSchedule(deviceId, listStr, new RequestManager.HttpResultListener() {
                @Override
                public void onHttpResult(int i, JSONObject jsonObject) {
                    loadingDialog.dismiss();
                    if (ResponseUtils.isSuccess(i)) finish();
                    else Toast.makeText(LowPowerPlanAddOrEditActivity.this, getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_start_time:
                // Selecting a row only retargets later picker changes; the picker itself is not
                // moved to that row's time.
                editingTarget = 0;
                itemStartTime.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
                itemEndTime.getValueView().setTextColor(getResources().getColor(R.color.text_color_black));
                break;
            case R.id.item_end_time:
                editingTarget = 1;
                itemStartTime.getValueView().setTextColor(getResources().getColor(R.color.text_color_black));
                itemEndTime.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
                break;
            case R.id.button_add:
                saveSchedule();
                break;
            default:
                // Any other id is treated as a day tap. The mask and the count are reset here and
                // then rebuilt from all seven views, so after each tap they match what is shown.
                selectedDayCount = 0;
                repeatDaysMask = 0;
                for (int i = 0; i < dayIds.length; i++) {
                    // Example: tapping tv_date_wed matches index 3 and flips that view. An id that
                    // is not in dayIds flips nothing, but the mask is still rebuilt.
                    if (dayIds[i] == v.getId()) {
                        dayViews[i].setSelected(!dayViews[i].isSelected());
                        break;
                    }
                }
                for (int i = 0; i < dayIds.length; i++) {
                    if (dayViews[i].isSelected()) {
                        // The result of setBit is narrowed back to int, and seven day bits fit
                        // within an int.
                        repeatDaysMask = (int) SystemUtils.setBit(repeatDaysMask, 1, i);
                        ++selectedDayCount;
                    } else {
                        repeatDaysMask = (int) SystemUtils.setBit(repeatDaysMask, 0, i);
                    }
                }
                break;
        }
    }

    /**
     * Left empty because all view setup runs in onCreate after setContentView.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_mode_schedule_add_lowpower);
        showCustomToolbar();
        deviceId = getIntent().getStringExtra("extra_device_id");
        // The mode defaults to 2 when the extra is absent. Only 1 means edit, and any other value
        // adds a new item.
        mode  = getIntent().getIntExtra("mode", 2); //1为编辑模式
        scheduleId = getIntent().getStringExtra("scheduleId");
        if(mode == 1){
            Log.e("aaa", "start  "+ getIntent().getStringExtra("startTime") + "  stop "+getIntent().getStringExtra("stopTime") );
            setTitle(getResources().getString(R.string.txt_lowpower_title_alertplan_edit));
        }else{
            setTitle(getResources().getString(R.string.txt_lowpower_title_alertplan_add));
        }
        Log.e("aaa", "mode  "+mode );
        itemStartTime = (TextTextItemView) findViewById(R.id.item_start_time);
        itemStartTime.setOnClickListener(this);
        tvStartTime = itemStartTime.getValueView();
        itemEndTime = (TextTextItemView) findViewById(R.id.item_end_time);
        itemEndTime.setOnClickListener(this);
        tvEndTime = itemEndTime.getValueView();
        // The in-page button is hidden, so saving goes through onRightClick.
        findViewById(R.id.button_add).setVisibility(View.GONE);
        timePicker = (TimePicker) findViewById(R.id.time_picker);
        timePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> updateTimeText(view, hourOfDay, minute));
        View dayContainer = findViewById(R.id.ll_repeat_day);
        for (int i = 0; i < dayIds.length; i++) {
            dayViews[i] = (TextView) dayContainer.findViewById(dayIds[i]);
            // repeatDaysMask is still 0 here, so every day starts unselected. Edit mode reselects
            // the days below.
            dayViews[i].setSelected(SystemUtils.isBitSet(repeatDaysMask, i));
            dayViews[i].setOnClickListener(this);
        }
        //当处于编辑模式时
        if (mode == 1){
            // Requires scheduleId to resolve to a stored item. Its onAt and offAt must be "H:M"
            // strings with numeric parts, or parseInt throws NumberFormatException.
            ScheduleItem item = ScheduleManager.getInstance().findItemById(scheduleId);
            //更新开始时间
            String[] st = item.getOnAt().split(":");
            startTime[0] = Integer.parseInt(st[0]);
            startTime[1] = Integer.parseInt(st[1]);
            //更新结束时间
            String[] et = item.getOffAt().split(":");
            endTime[0] = Integer.parseInt(et[0]);
            endTime[1] = Integer.parseInt(et[1]);
            //设置星期
            repeatDaysMask = item.getRepeatDay();
            // The picker opens on the start time, which matches editingTarget's initial value of
            // 0.
            timePicker.setHour(startTime[0]);
            timePicker.setMinute(startTime[1]);
            //设置显示的文字
            tvStartTime.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime(startTime[0], startTime[1]), getAmPm(startTime[0])));
            tvEndTime.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime(endTime[0], endTime[1]), getAmPm(endTime[0])));
            // The views are fetched again and set from the item's repeat days, so the mask and the
            // shown days agree before any tap.
            for (int i = 0; i < dayIds.length; i++) {
                dayViews[i] = (TextView) dayContainer.findViewById(dayIds[i]);
                dayViews[i].setSelected(SystemUtils.isBitSet(item.getRepeatDay(), i));
            }
        }
    }

    /**
     * 时间格式化
     */
    public String formatTime(int hour, int minute) {
        //是否为pm
        if (hour >= 12) {
            // Hours above 12 drop by 12 and 12 itself stays 12. Example: (13, 5) gives "01:05" and
            // (12, 0) gives "12:00".
            if (hour > 12) {
                hour -= 12;
            }
            // Values below 10 get a leading "0". Otherwise the Integer is appended through string
            // concatenation.
            return (hour < 10 ? ("0" + hour) : Integer.valueOf(hour)) + ":" + (minute < 10 ? ("0" + minute) : Integer.valueOf(minute));
        }
        //判断是否为凌晨
        if (hour == 0) {
            // Midnight keeps hour 0, so (0, 30) gives "00:30" rather than 12:30.
            hour = 0;
        }
        return (hour < 10 ? ("0" + hour) : Integer.valueOf(hour)) + ":" + (minute < 10 ? ("0" + minute) : Integer.valueOf(minute));
    }

    /**
     * 判断为am还是pm
     */
    public String getAmPm(int hour) {
        // Hours 12 to 23 give the pm string and 0 to 11 give the am string, the same split that
        // formatTime uses.
        return hour >= 12 ? AppUtils.getStringById(R.string.pm) : AppUtils.getStringById(R.string.am);
    }

    @Override
    protected void onLeftClick() {
        DialogHelper.createResourceDialogWithButtons(this, R.string.diag_txt_leave_title, R.string.cancel
                        , R.string.diag_txt_leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button finishes the screen. Any other choice keeps it
                        // open along with its unsaved edits.
                        if(which == DialogInterface.BUTTON_POSITIVE)
                            finish();
                    }
                });
    }

    @Override
    protected void onRightClick() {
        // Takes the same validation and send path as the in-page button.
        saveSchedule();
    }
}
