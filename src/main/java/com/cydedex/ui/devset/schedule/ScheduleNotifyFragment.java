/*
 * Shows the existing notification time plan, one TimeSliceView per day taken from the parent
 * ScheduleSetFragment, and lets the user remove plans through a delete button on each non-empty
 * day or a clear-all button. Each removal sets that day's entry in notificationSlices to null and
 * sets dataChanged. getChangedSlices hands the modified lists to ScheduleEditActivity only when
 * something was removed.
 */
package com.cydedex.ui.devset.schedule;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.support.widget.timeview.TimeSliceView;

import java.util.List;

@SuppressLint("ValidFragment")
public class ScheduleNotifyFragment extends ScheduleSetFragment {

    /**
     * Set by either removal path and never reset here; it decides whether getChangedSlices returns
     * the lists or null.
     */
    private boolean dataChanged = false;

    /**
     * 创建需要启动的Fragment对象
     * @param type 时间类型
     * @param deviceItem 设备对象
     * @return 返回创建对象
     */
    public static ScheduleNotifyFragment newInstance3(int type, DeviceItem deviceItem) {
        ScheduleNotifyFragment fragment = new ScheduleNotifyFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    protected View getDeleteDayView(int dayIndex) {
        // Each day segment view holds its own delete_day button; dayIndex is the view position,
        // not the schedule index.
        return daySegmentViews[dayIndex].findViewById(R.id.delete_day);
    }

    @Override
    protected void loadSchedules() {
        for (int i = 0; i < daySegmentViews.length; ++i) {
            View deleteView = getDeleteDayView(i);
            TimeSliceView sliceView = getDaySegmentView(i);
            // Camera slices are cleared so that only notification slices are drawn.
            sliceView.setCameraSlices(null);
            if (notificationSlices != null) {
                List<TimeSliceItem> slices = notificationSlices.get(toScheduleIndex(i));
                sliceView.setNotificationSlices(slices);
                // The delete button is offered only for days that have slices. INVISIBLE rather
                // than GONE keeps the row's space in the layout.
                if (!SystemUtils.isListEmpty(slices)) {
                    deleteView.setVisibility(View.VISIBLE);
                    deleteView.setOnClickListener(new DeleteDayListener(i));
                } else {
                    deleteView.setVisibility(View.INVISIBLE);
                }
            } else {
                // 没有任何时间计划
                sliceView.setNotificationSlices(null);
                deleteView.setVisibility(View.INVISIBLE);
            }
        }

        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < daySegmentViews.length; ++i) {
                    View deleteView = getDeleteDayView(i);
                    TimeSliceView sliceView = getDaySegmentView(i);
                    if (notificationSlices != null) {
                        List<TimeSliceItem> retVal = notificationSlices.get(toScheduleIndex(i));
                        // Days that are already empty are skipped, so clearing an empty plan
                        // leaves dataChanged false and saving just closes the screen.
                        if (!SystemUtils.isListEmpty(retVal)) {
                            deleteView.setVisibility(View.INVISIBLE);
                            // 把所有时间计划都设置到空
                            notificationSlices.set(toScheduleIndex(i), null);
                            sliceView.setNotificationSlices(null);
                            sliceView.invalidate();
                            dataChanged = true;
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // 显示通知设置
        loadSchedules();
    }

    @Override
    protected void updateSwitchStates() {
        // Everything except the plan display is disabled or hidden, and the switch is forced to
        // state 1. The screen shows the plan without letting the switch or the add button be used.
        notificationItem.setEnabled(false);
        notificationSwitch.setEnabled(false);
        addScheduleButton.setEnabled(false);
        colorTipsContainer.setEnabled(false);
        notificationSwitch.setSwitchState(1);
        scheduleContainer.setVisibility(View.VISIBLE);
        colorTipsContainer.setVisibility(View.VISIBLE);
        switchContainer.setVisibility(View.GONE);
        addScheduleButton.setVisibility(View.GONE);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        // Only this subclass makes the clear-all button visible; loadSchedules attaches its
        // handler.
        clearAllButton.setVisibility(View.VISIBLE);
    }

    class DeleteDayListener implements View.OnClickListener {
        public int position;

        public DeleteDayListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            TimeSliceView sliceView = getDaySegmentView(position);
            // 把所有时间计划都设置到空
            notificationSlices.set(toScheduleIndex(position), null);
            sliceView.setNotificationSlices(null);
            sliceView.invalidate();
            v.setVisibility(View.INVISIBLE);
            dataChanged = true;
        }
    }

    public List<List<TimeSliceItem>> getChangedSlices() {
        // Returns the live notificationSlices list itself, with removed days set to null, or null
        // when nothing was removed.
        return dataChanged ? notificationSlices : null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the parent's menu item with id 2 on this screen.
        menu.findItem(2).setVisible(false);
    }
}
