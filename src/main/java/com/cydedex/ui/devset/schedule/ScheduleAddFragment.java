/*
 * Edits one new time-plan entry, held in scheduleModel, made of an off time, an on time and a set
 * of repeat days. bindViews finds the views and seeds the model, and initViews then fills both
 * time labels and points the single CustomTimePicker at the off time. Tapping the off or on row
 * switches which time the picker edits through currentSelection, and the picker listener writes
 * each change back into the model and its label. getSliceLists merges the edited entry into the
 * lists given by setSliceLists, for the hosting activity to submit.
 */
package com.cydedex.ui.devset.schedule;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.ClockTime;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.ScheduleUtils;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.CustomTimePicker;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.List;

@SuppressLint("ValidFragment")
public class ScheduleAddFragment extends BaseFragment2 implements View.OnClickListener {

    /** 点击关闭闹钟按钮*/
    private TextTextItemView turnOffItem;

    /** 点击开启闹钟按钮*/
    private TextTextItemView turnOnItem;

    /** 关闭闹钟显示时间*/
    private TextView turnOffTimeView;

    /** 开启闹钟显示时间*/
    private TextView onTimeText;

    /** 一周内的日期按钮*/
    private TextView[] dayViews = new TextView[dayIds.length];

    /** 时间选择器*/
    private CustomTimePicker timePicker;

    /** 选中关闭闹钟时间, 还是开启闹钟时间*/
    private int currentSelection = -1;

    /** 一周内的日期ID*/
    private static final int[] dayIds = {
            R.id.tv_date_mon,
            R.id.tv_date_tue,
            R.id.tv_date_wed,
            R.id.tv_date_thu,
            R.id.tv_date_fri,
            R.id.tv_date_sat,
            R.id.tv_date_sun,
    };

    /** 时间计划段落*/
    private List<List<TimeSliceItem>> sliceLists = null;

    /** 获取日期对应的索引*/
    public static int dayIndexToWeekday(int index) {
        // Maps a position in dayIds to the model's weekday value: positions 0 to 5 give 1 to 6,
        // and position 6 or above gives 0. For example, index 2 yields 3 and index 6 yields 0.
        if (6 <= index) {
            // 周日
            return 0;
        } else {
            return index + 1;
        }
    }

    /** 时间计划显示提示*/
    private TextView startEndTipView;

    /** 编辑的时间计划*/
    private ScheduleData scheduleModel = new ScheduleData();

    /** 时间改变监听器*/
    private CustomTimePicker.OnTimePickerChangedListener timeChangedListener
            = new CustomTimePicker.OnTimePickerChangedListener() {
        @Override
        public void onTimeChanged(CustomTimePicker view, int hourOfDay, int minute) {
            if (!isFragmentReady()) {
                return;
            }

            if (currentSelection == 0) { // 设置关闭时间
                scheduleModel.setOffTime(hourOfDay, minute);
                turnOffTimeView.setText(scheduleModel.timeToString(true, false));
            } else if (currentSelection == 1) { // 设置开启时间
                scheduleModel.setOnTime(hourOfDay, minute);
                onTimeText.setText(scheduleModel.timeToString(false, false));
            }
        }
    };

    public static ScheduleAddFragment newInstance(int type, DeviceItem item) {
        ScheduleAddFragment fragment = new ScheduleAddFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putSerializable("device_item", item);
        fragment.setArguments(args);
        return fragment;
    }

    private int scheduleType;

    private DeviceItem deviceItem;

    private SharingInfo sharingInfo = null;

    /**
     * 设置选中时间
     * @param seconds 显示选择时间
     * @param fromOff 是否选择关闭时间
     */
    private void setTimeSelection(int seconds, boolean fromOff) {
        // Does nothing when that time is already being edited, so tapping the same row again
        // leaves the picker where the user left it.
        int selection = fromOff ? 0 : 1;
        if (currentSelection != selection) {
            // Cleared before the picker moves, so any onTimeChanged raised by setCurrentTime
            // matches neither branch and cannot copy the shown time into the wrong field. The real
            // selection is set only afterwards.
            currentSelection = -1;
            ClockTime time = ClockTime.fromSeconds(seconds);
            // 设置关闭/开启闹钟显示
            turnOffTimeView.setSelected(fromOff);
            onTimeText.setSelected(!fromOff);
            // 设置显示时间
            timePicker.setCurrentTime(time.hour(), time.minute());
            currentSelection = selection;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scheduleType = intFromArguments("type", 0);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_schedule_add, null);
    }

    public List<List<TimeSliceItem>> getSliceLists() {
        // 转换成可显示时间计划段落
        if (scheduleModel.day == 0) {
            return null;
        }

        // The existing lists may still be null if setSliceLists was never called; expandSchedule
        // combines them with the edited entry.
        return ScheduleUtils.expandSchedule(sliceLists, scheduleModel);
    }

    public SharingInfo getSharingInfo() {
        return sharingInfo;
    }

    public void setSliceLists(List<List<TimeSliceItem>> sliceLists) {
        this.sliceLists = sliceLists;
    }

    public void setSharingInfo(SharingInfo sharingInfo) { this.sharingInfo = sharingInfo; }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_schedule_add_title);
        // Without sharing info, a tip is picked for schedule types 1, 2 and 8, and other types
        // keep the laid-out text. With sharing info the tip is hidden.
        if (null == sharingInfo) {
            // 按时间计划类型显示提示
            switch (scheduleType) {
                case 1:
                    startEndTipView.setText(R.string.tip_one_key_schedule_for_the_notify);
                    break;
                case 2:
                    startEndTipView.setText(R.string.tip_one_key_schedule_for_the_camera);
                    break;
                case 8:
                    startEndTipView.setText(R.string.tip_one_key_schedule_for_the_answer);
                    break;
                default:
                    break;
            }
        } else {
            startEndTipView.setVisibility(View.GONE);
        }

        // Needs the views found in bindViews. Both labels are filled from the model before the off
        // time is selected, so the picker opens on the off time.
        timePicker.setOnTimePickerChangedListener(timeChangedListener);
        turnOffTimeView.setText(scheduleModel.timeToString(true, false));
        onTimeText.setText(scheduleModel.timeToString(false, false));
        setTimeSelection(scheduleModel.getOffSeconds(), true);
    }

    @Override
    protected void bindViews() {
        // 默认时间
        scheduleModel.time = new TimeSliceItem(0L, 0L);

        // 布局
        turnOffItem = (TextTextItemView) findView(R.id.item_turn_off);
        turnOffTimeView = turnOffItem.getValueView();
        // The colour state list lets the selected state set in setTimeSelection show which time is
        // being edited.
        turnOffTimeView.setTextColor(getResources().getColorStateList(R.color.color_selector_gray_accent));
        turnOnItem = (TextTextItemView) findView(R.id.item_turn_on);
        onTimeText = turnOnItem.getValueView();
        onTimeText.setTextColor(getResources().getColorStateList(R.color.color_selector_gray_accent));

        timePicker = (CustomTimePicker) findView(R.id.time_picker);

        View view = findView(R.id.ll_repeat_day);
        for (int i = 0; i < dayIds.length; ++i) {
            dayViews[i] = (TextView) view.findViewById(dayIds[i]);
            dayViews[i].setSelected(scheduleModel.isSelectedDay(dayIndexToWeekday(i)));
            dayViews[i].setOnClickListener(this);
        }
        startEndTipView = (TextView) findView(R.id.tv_schedule_for_start_end_tip);

        turnOffItem.setOnClickListener(this);
        turnOnItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.item_turn_off: // 设置关闭闹钟
                setTimeSelection(scheduleModel.getOffSeconds(), true);
                break;
            case R.id.item_turn_on: // 设置开启闹钟
                setTimeSelection(scheduleModel.getOnSeconds(), false);
                break;
            default:
                // Any other click is matched against the day ids. The view's selection is toggled
                // first, and its new state is then copied into the model for that weekday.
                for (int i = 0; i < dayIds.length; ++i) {
                    if (dayIds[i] == id) {
                        dayViews[i].setSelected(!dayViews[i].isSelected());
                        scheduleModel.setSelectDay(dayIndexToWeekday(i), dayViews[i].isSelected());
                        return;
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching the listener stops the picker from calling back into a fragment whose views
        // are gone.
        timePicker.setOnTimePickerChangedListener(null);
        super.onDestroyView();
    }
}
