/*
 * Lets the user pick a daily start time and a set of weekdays for a scene schedule, then creates,
 * updates or deletes it through LoginManager. The screen holds time and weekdays in local time,
 * while ScheduleInfo holds them in UTC. initData converts a passed-in schedule to local time, and
 * saveSchedule converts back; both move every weekday bit by one day when the time crosses
 * midnight. repeatDays, schedule and progressDialog are package-visible so AddScheduleCallback can
 * read and restore them. initData uses the views found in initViews, so it depends on them already
 * being set.
 */
package com.cydedex.ui.scene;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cydedex.R;
import com.cydedex.data.sceneschedule.ScheduleInfo;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.util.TimeZone;

import org.json.JSONObject;

public class SceneScheduleAddFragment extends ToolbarFragment implements View.OnClickListener {
    // days selection view
    private static final int[] dayViewIds = { R.id.tv_date_sun, R.id.tv_date_mon, R.id.tv_date_tue,
                                             R.id.tv_date_wed, R.id.tv_date_thu, R.id.tv_date_fri,
                                             R.id.tv_date_sat };
    /**
     * Parallel to dayViewIds; index idx is also bit idx of repeatDays, from 0 for Sunday to 6 for
     * Saturday.
     */
    private TextView[] dayViews = new TextView[dayViewIds.length];
    /**
     * Number of selected day views; saveSchedule refuses to save while it is zero.
     */
    private int selectedDayCount;

    // scheduler info
    int repeatDays = 0;
    /**
     * Local start time as minutes since midnight, for example 21:00 is 1260; toHourMinute splits
     * it back into hour and minute.
     */
    private int startMinuteOfDay = 0;
    /**
     * Null for a new schedule until the first save builds one; after a save it holds the UTC start
     * and UTC day mask.
     */
    ScheduleInfo schedule;
    /**
     * Mode id from the arguments, used only when a new ScheduleInfo is built.
     */
    private int modeInfo = 0;

    // 'add schedule' or 'update schedule'
    private boolean isNewSchedule = true;

    // time control view
    private TimePicker timePicker;
    private TextView timeTextView;
    private TextTextItemView timeItemView;
    /**
     * Created for each request and dismissed by whichever callback handles that request's reply.
     */
    Dialog progressDialog;


    private View deleteButton;

//======================================================================
// Member function for ToolbarFragment
//======================================================================
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_scene_mode_schedule_add, null);
    }

    @Override
    protected void initViews() {

        timePicker = (TimePicker) findView(R.id.time_picker);
        timeItemView = (TextTextItemView) findView(R.id.item_switch_time);
        timeTextView = timeItemView.getValueView();

        deleteButton = findView(R.id.button_delete);
        deleteButton.setOnClickListener(this);

        View dayGroup = findView(R.id.ll_repeat_day);
        for (int idx=0; idx<dayViewIds.length; ++idx) {
            dayViews[idx] = (TextView)dayGroup.findViewById(dayViewIds[idx]);
            // With the initial mask of 0, every day starts unselected; initData marks the saved
            // days after converting the schedule's mask.
            dayViews[idx].setSelected(SystemUtils.isBitSet(repeatDays, idx));
            dayViews[idx].setOnClickListener(this);
        }
    }

    @Override
    protected void initData(Bundle bundle) {

        // With no such argument this is null, which puts the screen in new-schedule mode.
        schedule = (ScheduleInfo) parcelableFromArguments("extra_schedule_info");

        setTitle(R.string.set_schedule);

        isNewSchedule = ( schedule == null );
        deleteButton.setVisibility( isNewSchedule ? View.GONE : View.VISIBLE );

        // timePicker default value is present time
        timePicker.setOnTimeChangedListener(timeChangedListener);
        // Tapping the time row reapplies startMinuteOfDay to the picker and the text.
        timeItemView.setOnClickListener(this);

        if (schedule != null) {
            // The offset is applied in whole minutes, so half and quarter hour offsets are kept.
            // For example, 19800000 ms gives 330.
            int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;

            // Local start in minutes, which can fall below 0 or reach 1440. For example, UTC 02:00
            // at +330 gives 120 + 330 = 450, which is 07:30.
            int start = schedule.start[0] * 60 + schedule.start[1] + offset;
            // The local time falls on the previous day, so each UTC day bit idx moves to idx-1,
            // and Sunday wraps to Saturday. For example, UTC 02:00 Monday at offset -5 hours gives
            // start -180 minutes, which becomes 21:00 Sunday.
            if (start < 0) { // need tune repeat days and start
                start += 24 * 60;
                for (int idx=0; idx<7; ++idx) {
                    int day = ((idx-1) < 0) ? 6 : (idx - 1);
                    repeatDays = (int) SystemUtils.setBit(repeatDays, SystemUtils.getBit(schedule.repeat_day, idx), day % 7);
                }

            } else if (start >= 24 * 60) { // need tune repeat days and start
                // The local time falls on the next day, so each UTC day bit idx moves to idx+1 and
                // Saturday wraps to Sunday. For example, UTC 22:00 Saturday at +2 hours gives
                // 1440, which becomes 00:00 Sunday, and mask 0b1000000 becomes 0b1.
                start -= 24 * 60;
                for (int idx=0; idx<7; ++idx) {
                    int day = ((idx+1) > 6) ? 0: (idx + 1);
                    repeatDays = (int) SystemUtils.setBit(repeatDays, SystemUtils.getBit(schedule.repeat_day, idx), day % 7);
                }

            } else {
                // No midnight crossing, so the UTC mask is already the local mask.
                repeatDays = schedule.repeat_day;
            }

            startMinuteOfDay = start;

            // Only sets days to selected, relying on every view starting unselected. The count
            // feeds the check in saveSchedule.
            selectedDayCount = 0;
            for (int idx=0; idx<dayViewIds.length; ++idx) {

                if ((repeatDays & (0x01 << idx)) != 0) {
                    dayViews[idx].setSelected(true);
                    selectedDayCount ++;
                }
            }
        }
        // For a new schedule startMinuteOfDay is still 0, so the picker and text are set to 00:00,
        // shown as 12:00 with the AM string.
        updateTimeViews();
    }

    @Override
    protected void onLeftClick() {
        // Leaves without saving anything.
        finishWithResult();
    }

    @Override
    protected void onRightClick() {
        saveSchedule();
    }

//======================================================================
// Member function for OnClick
//======================================================================
    @Override
    public void onClick(View v) {

        switch ( v.getId() ) {
        case R.id.item_switch_time:
            // Resets the picker and text from startMinuteOfDay.
            updateTimeViews();
            break;

        case R.id.button_delete:
            confirmDelete();
            break;

        default:
            // Any other clicked view is treated as a day view. After the one matching view is
            // toggled, the mask and count are rebuilt from all seven views' states. For example,
            // Monday and Wednesday selected gives repeatDays 0b1010 (10) and a count of 2.
            selectedDayCount = 0;
            repeatDays = 0;
            for (int idx=0; idx<dayViewIds.length; ++idx) {
                // A view id matching no day id toggles nothing, but the mask is still rebuilt
                // below.
                if (dayViewIds[idx] == v.getId()) {
                    dayViews[idx].setSelected(!dayViews[idx].isSelected());
                    break;
                }
            }

            for (int idx=0; idx<dayViewIds.length; ++idx) {
                if (dayViews[idx].isSelected()) {
                    repeatDays = (int) SystemUtils.setBit(repeatDays, 1, idx);
                    ++selectedDayCount;

                } else {
                    repeatDays = (int) SystemUtils.setBit(repeatDays, 0, idx);
                }

            }
            break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps 0 when the argument is absent.
        modeInfo = intFromArguments("extra_mode_info", modeInfo);
    }

    @Override
    public void onDestroyView() {
        // Detaches the listener so the picker no longer calls into this fragment once its view is
        // gone.
        timePicker.setOnTimeChangedListener(null);
        super.onDestroyView();
    }

//======================================================================
// Member function for time changing listener
//======================================================================
    private TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minuteOfDay) {
            // Ignores changes that arrive while the fragment's views are not ready.
            if (!isViewReady()) return;

            // Picker values are local time, so 18:45 gives 1125.
            startMinuteOfDay = hourOfDay * 60 + minuteOfDay;
            Logger.logInfo("start = " + startMinuteOfDay + " -- hourOfDay = " + hourOfDay + " -- minuteOfDay = " + minuteOfDay );
            timeTextView.setText(String.format(getResources().getString(R.string.scene_schedule_time_format),
                    formatTime(hourOfDay, minuteOfDay), getAmPmText(hourOfDay)));
        }
    };

    /**
     * Gives a 12-hour clock text without AM/PM. Hours 13–23 become 1–11, 12 stays 12, hour 0
     * becomes 12 and hours 1–11 are kept, so 15:05 gives "03:05" and 00:30 gives "12:30".
     */
    public String formatTime(int hourOfDay, int minuteOfDay) {

        // Hours 12 and up share the PM branch; only hours above 12 lose 12, so 12:10 stays
        // "12:10".
        if (hourOfDay >= 12) {
            if (hourOfDay > 12) {
                hourOfDay -= 12;
            }

            return (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" +
                   (minuteOfDay < 10 ? "0" + minuteOfDay : minuteOfDay);
        } else {
            hourOfDay = (hourOfDay == 0 ? 12 : hourOfDay);
            return (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" +
                   (minuteOfDay < 10 ? "0" + minuteOfDay : minuteOfDay);
        }
    }

    /**
     * Hours 12–23 give the PM string and hours 0–11 give AM, matching formatTime's split.
     */
    public String getAmPmText(int hourOfDay) {

        if (hourOfDay >= 12) {
            return AppUtils.getStringById(R.string.pm);
        } else {
            return AppUtils.getStringById(R.string.am);
        }
    }

//======================================================================
// Member function for others
//======================================================================
    private void addSchedule(final int oldDays) {

        // Sends the schedule's UTC start string and UTC mask; oldDays is handed to the callback so
        // it can restore the local mask on failure.
        LoginManager.addSchedule(schedule.mode, schedule.start_time, null, schedule.repeat_day, new AddScheduleCallback(this, oldDays));
    }

    /**
     * this always returns 2 elements array. hourOfDay, minuteOfDay
     */
    private int[] toHourMinute(int minuteOfDay) {
        // For minutes 0–1439 the hour is 0–23; for example 450 gives [7, 30].
        int[] r = new int[2];
        r[0] = minuteOfDay / 60;
        r[1] = minuteOfDay - ( r[0] * 60 );
        return r;
    }

    private void updateTimeViews() {
        int[] hourMinute = toHourMinute(startMinuteOfDay);
        timePicker.setCurrentHour(hourMinute[0]);
        timePicker.setCurrentMinute(hourMinute[1]);
        timeTextView.setText(String.format(getResources().getString(R.string.scene_schedule_time_format),
                formatTime(hourMinute[0], hourMinute[1]), getAmPmText(hourMinute[0]) ));
    }

    private void saveSchedule() {

        // Nothing is sent unless at least one day is selected; otherwise a tip toast is shown.
        if (selectedDayCount > 0) {
            progressDialog = DialogHelper.createDefaultLoadingDialog(getActivity());
            // Not cancelable, so it stays until a reply callback dismisses it.
            progressDialog.setCancelable(false);

            int[] startTime = toHourMinute(startMinuteOfDay);

            // transfer local time to UTC time
            int timeZoneDiff = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            // Converts the local time to UTC by subtracting the offset in minutes. The day shifts
            // below mirror those in initData in the opposite direction.
            int utcMinute = startMinuteOfDay - timeZoneDiff / 1000 / 60 + 24 * 60;
            // Adding 24*60 before dividing keeps utcMinute non-negative, so / and % split it
            // cleanly, and subtracting 24 restores the real hour. For example, local 01:00 (60) at
            // +330 gives 60 - 330 + 1440 = 1170, so the hour is 19 - 24 = -5 and the minute is 30,
            // which takes the previous-day branch.
            startTime[0] = utcMinute / 60 - 24;
            startTime[1] = utcMinute % 60;

            int oldRepeatDays = repeatDays;
            // The UTC time is on the previous day: bit idx moves to idx-1 and Sunday wraps to
            // Saturday. Continuing the example, local Monday 01:00 becomes UTC Sunday 19:30, and
            // mask 0b10 becomes 0b1.
            if (startTime[0] < 0) { // need tune repeat days and start
                startTime[0] += 24;

                repeatDays = 0;
                Logger.logInfo("oldDays = " + Integer.toBinaryString(oldRepeatDays));
                Logger.logInfo("days = " + Integer.toBinaryString(repeatDays));
                for (int idx=0; idx<7; ++idx) {
                    // convert day
                    int day = ((idx-1) < 0) ? 6 : (idx - 1);
                    repeatDays = (int) SystemUtils.setBit(repeatDays, SystemUtils.getBit(oldRepeatDays, idx), day % 7);
                }

            } else if (startTime[0] >= 24) { // need tune repeat days and start
                // The UTC time is on the next day: bit idx moves to idx+1 and Saturday wraps to
                // Sunday. For example, local 22:00 at -5 hours gives 1320 + 300 + 1440 = 3060, so
                // the hour is 27, which becomes 03:00 on the next day.
                startTime[0] -= 24;

                repeatDays = 0;
                for (int idx=0; idx<7; ++idx) {
                    // convert day
                    int day = ((idx+1) > 6) ? 0: (idx + 1);
                    repeatDays = (int) SystemUtils.setBit(repeatDays, SystemUtils.getBit(oldRepeatDays, idx), day % 7);
                }
            }

            if (schedule == null) { // create a new schedule
                // Built with id -1; AddScheduleCallback replaces it with the id from the reply.
                schedule = new ScheduleInfo(startTime[0]+":"+startTime[1], null, modeInfo, repeatDays, -1);
            }

            // Written without zero padding, so hour 2 and minute 5 give "2:5".
            schedule.start_time = startTime[0]+":"+startTime[1];
            // Holds the UTC hour and minute that initData reads back on a later edit.
            schedule.start = startTime;
            schedule.repeat_day = repeatDays;
            // The screen keeps the local mask, so a later save converts it only once.
            repeatDays = oldRepeatDays;

            // isNewSchedule is fixed in initData, so a retry after a failed add calls addSchedule
            // again and reuses the schedule object built above.
            if (isNewSchedule) {
                // Passes the local mask so the callback can restore it.
                addSchedule(oldRepeatDays);
            } else {
                updateSchedule();
            }
        } else {
            Logger.logInfoWithCaller();
            AppUtils.showShortToastRes(R.string.tip_device_set_notify_schedule_seldate_tip);
        }
    }


    private void updateSchedule() {
        // Sends the same UTC fields plus the existing id. On success it posts event 319 and
        // leaves; a conflict shows a dialog that only dismisses itself.
        LoginManager.updateSchedule(schedule.mode, schedule.start_time, null, schedule.repeat_day, schedule.id, new RequestManager.HttpResultListener() {

            @Override
            public void onHttpResult(int errcode, JSONObject data) {
                progressDialog.dismiss();
                if (ResponseUtils.isSuccess(errcode)) {
                    PermissionResultPoster.postResult(new EventMessage(319, schedule));
                    finishWithResult();

                } else {
                    if (errcode == 100500034) {
                        DialogHelper.createResourceDialogSimple(getActivity(), R.string.dlg_txt_the_selected_time_conflit_with_an_existing_scheule, R.string.txt_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    dialog.dismiss();
                                }
                            }
                        });
                    } else {
                        AppUtils.showShortToastRes(R.string.errcode_100100107);
                    }
                }
            }
        });
    }

    /** Leaves the page; the caller has posted the schedule change (events 318-320). */
    void finishWithResult() {
        // Leaves the page after the caller has posted its event.
        goBack();
    }

    /**
     * Dismisses the dialog on either button; only confirming sends the delete, and success posts
     * event 320 with the id.
     */
    private void confirmDelete() {
        DialogHelper.createResourceDialogWithButtons(getContext(), R.string.dlg_txt_delete_this_schdeule,
                R.string.cancel, R.string.txt_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if ( which == DialogInterface.BUTTON_POSITIVE ) {
                            progressDialog = DialogHelper.createDefaultLoadingDialog(getActivity());

                            // The numeric id is sent as its decimal string.
                            LoginManager.deleteSchedules(schedule.id + "", new RequestManager.HttpResultListener() {
                                @Override
                                public void onHttpResult(int errcode, JSONObject data) {
                                    progressDialog.dismiss();
                                    if ( ResponseUtils.isSuccess(errcode) ) {
                                        PermissionResultPoster.postResult(new EventMessage(320, schedule.id));
                                        finishWithResult();

                                    } else {
                                        AppUtils.showShortToastRes(R.string.errcode_100100107);
                                    }
                                }
                            });

                        }
                    }
                });
    }

    /**
     * The mode is always stored, but the schedule only when non-null; its absence is what makes
     * initData treat the screen as a new schedule.
     */
    public static SceneScheduleAddFragment newInstance( int mode, ScheduleInfo info ) {
        SceneScheduleAddFragment fragment = new SceneScheduleAddFragment();

        Bundle arg = new Bundle();
        arg.putInt("extra_mode_info", mode);

        if ( info != null ) {
            arg.putParcelable("extra_schedule_info", info);
        }
        fragment.setArguments(arg);
        return fragment;
    }
}
