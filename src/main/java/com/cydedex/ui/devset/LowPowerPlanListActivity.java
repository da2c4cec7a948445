/*
 * Shows a device's low-power schedules in a list and lets the user switch each one on or off, add
 * or edit one, or delete several. onCreate wires the views and calls loadSchedules, which asks the
 * ScheduleManager singleton for the device's list. showSchedules then builds a fresh
 * ScheduleAdapter, stores the list in schedules and resets checkedStates to one false entry per
 * item. The edit link turns on editMode, so rows show check boxes instead of switches and the main
 * button deletes the ticked rows instead of opening LowPowerPlanAddOrEditActivity. Any return from
 * that screen reloads the list without the loading dialog.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.data.schedule.ScheduleItem;
import com.cydedex.data.schedule.ScheduleList;
import com.cydedex.data.schedule.ScheduleManager;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.api.DeviceApi;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.LoadingSwitch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LowPowerPlanListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{

    /**
     * Read from the "extra_device_id" extra and passed to every schedule request and to the
     * add/edit screen.
     */
    private String deviceId;
    private ListView scheduleList;
    private LoadingBtn actionButton;
    private TextView cancelButton;
    private TextView doneButton;
    private TextView titleView;
    private TextView editButton;
    /**
     * Last list delivered to showSchedules; its positions line up with the adapter rows and with
     * checkedStates.
     */
    private ScheduleList schedules;
    private ScheduleAdapter adapter;
    /**
     * Created only on the first load and dismissed and cleared by showSchedules.
     */
    private Dialog loadingDialog;
    /**
     * 是否进入编辑模式
     */
    private boolean editMode = false;
    /**
     * One entry per schedule, true when that row's check box is ticked in edit mode; rebuilt all
     * false on each load and cleared again whenever edit mode starts.
     */
    private Boolean[] checkedStates;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lowpower_alert_list);
        deviceId = getIntent().getStringExtra("extra_device_id");
        scheduleList = findViewById(R.id.mLv);
        cancelButton = findViewById(R.id.text_left);

        titleView = findViewById(R.id.text_title);
        doneButton = findViewById(R.id.text_right);
        doneButton.setVisibility(View.GONE);

        editButton = findViewById(R.id.text_edit);
        editButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        findViewById(R.id.mBtn).setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleView.setText(getResources().getString(R.string.txt_lowpower_title_setting));
        titleView.setVisibility(View.VISIBLE);
        // Cancel and done only appear in edit mode; outside it the edit link is shown in their
        // place.
        cancelButton.setVisibility(View.INVISIBLE);
        doneButton.setVisibility(View.INVISIBLE);

        editButton.setVisibility(View.VISIBLE);

        actionButton = findViewById(R.id.mBtn);

        // Passing true shows the loading dialog, so only this first fetch blocks the screen.
        loadSchedules(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, LowPowerPlanAddOrEditActivity.class);
        // position indexes schedules, which holds the same list the adapter shows.
        ScheduleItem schedule = schedules.getItems().get(position);
        // Mode 1 opens the add/edit screen on an existing schedule with its id and on/off times;
        // onActivityResult reloads whatever request or result code comes back.
        intent.putExtra("mode", 1);
        intent.putExtra("extra_device_id", deviceId);
        intent.putExtra("scheduleId", schedule.getScheduleId());
        intent.putExtra("startTime", schedule.getOnAt());
        intent.putExtra("stopTime", schedule.getOffAt());
        startActivityForResult(intent, 666);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mBtn: {
                if (editMode) {
                    ArrayList<String> ids = new ArrayList<>();

                    // Collect the ids of rows left unticked, which are the schedules to keep: with
                    // rows A, B, C and only B ticked, ids is [A, C], so B is dropped by being left
                    // out.
                    for (int i = 0; i < schedules.getItems().size(); i++) {
                        if (!checkedStates[i]) ids.add(adapter.getItem(i).getScheduleId());
                    }

                    // The kept ids become a JSON payload that replaces the device's schedule list.
                    String json = ScheduleManager.getInstance().getSelectedScheduleJson(ids);
                    DeviceApi.setMotionSchedule(deviceId, json, new RequestManager.HttpResultListener() {
                        @Override
                        public void onHttpResult(int statusCode, JSONObject response) {
                            // Only on success does the screen leave edit mode and reload; on
                            // failure it stays in edit mode with the ticks kept and shows a toast.
                            if (ResponseUtils.isSuccess(statusCode)) {
                                editMode = false;
                                loadSchedules(false);
                                actionButton.setText(getResources().getString(R.string.txt_lowpower_btn_add_plan));
                                cancelButton.setVisibility(View.INVISIBLE);
                                doneButton.setVisibility(View.INVISIBLE);

                                editButton.setVisibility(View.VISIBLE);
                                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            } else {
                                Toast.makeText(LowPowerPlanListActivity.this, getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // Returning here keeps the add-plan path below from also running in edit mode.
                    return;
                }

                Intent intent = new Intent(this, LowPowerPlanAddOrEditActivity.class);
                intent.putExtra("extra_device_id", deviceId);
                // Mode 2 opens the same screen to create a new schedule.
                intent.putExtra("mode", 2);
                startActivityForResult(intent, 666);
            }
            break;

            case R.id.text_edit:

                // Entering edit mode swaps the button to delete, hides the up arrow, shows cancel
                // and done, clears all ticks and redraws so each row shows its check box.
                editMode = true;
                actionButton.setText(getResources().getString(R.string.txt_lowpower_btn_delete_plan));
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                cancelButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.VISIBLE);

                editButton.setVisibility(View.INVISIBLE);

                for (int i = 0; i < checkedStates.length; i++) {
                    checkedStates[i] = false;
                }

                adapter.notifyDataSetChanged();
                break;
            case R.id.text_right:
                // Done leaves edit mode without sending anything; ticks stay in checkedStates
                // until the next edit or load resets them.
                editMode = false;
                actionButton.setText(getResources().getString(R.string.txt_lowpower_btn_add_plan));
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                cancelButton.setVisibility(View.INVISIBLE);
                doneButton.setVisibility(View.INVISIBLE);

                editButton.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                break;
            case R.id.text_left:
                // Cancel does the same as done: it leaves edit mode and sends nothing.
                editMode = false;
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                actionButton.setText(getResources().getString(R.string.txt_lowpower_btn_add_plan));
                cancelButton.setVisibility(View.INVISIBLE);
                doneButton.setVisibility(View.INVISIBLE);

                editButton.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                break;

            default:
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reload on any return, without the loading dialog.
        loadSchedules(false);
    }

    public void loadSchedules(boolean flag) {
        if (flag) loadingDialog = DialogHelper.createLoadingDialog(this, R.string.txt_wait_loading);


        // The list arrives through a callback that hands it straight to showSchedules.
        ScheduleManager.getInstance().loadScheduleList(deviceId, scheduleList -> showSchedules(scheduleList));
    }


    Dialog waitDialog;

    private void showSchedules(ScheduleList scheduleList) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        // A null list shows the mContentA view and hides the edit link; any other list shows
        // mContentB with a new adapter.
        if (scheduleList != null) {
            findViewById(R.id.mContentA).setVisibility(View.GONE);
            findViewById(R.id.mContentB).setVisibility(View.VISIBLE);

            adapter = new ScheduleAdapter(scheduleList.getItems());
            this.scheduleList.setAdapter(adapter);

            schedules = scheduleList;

            editButton.setVisibility(View.VISIBLE);

            // Sized to this list, so a row position indexes it directly.
            checkedStates = new Boolean[schedules.getItems().size()];

            for (int i = 0; i < checkedStates.length; i++) {
                checkedStates[i] = false;
            }

            this.scheduleList.setOnItemClickListener(this);

        } else {
            findViewById(R.id.mContentA).setVisibility(View.VISIBLE);
            findViewById(R.id.mContentB).setVisibility(View.GONE);

            editButton.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Adapter over the loaded items; getItemId returns 0 for every row, so item ids carry no
     * meaning.
     */
    class ScheduleAdapter extends BaseAdapter {
        private List<ScheduleItem> schedules;

        public ScheduleAdapter(List<ScheduleItem> schedules) {
            this.schedules = schedules;
        }

        @Override
        public int getCount() {
            return schedules.size();
        }

        @Override
        public ScheduleItem getItem(int position) {
            return schedules.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            View view = null;

            // A recycled row keeps its holder in the view tag, so views are looked up only once
            // per inflated row.
            if (convertView == null) {
                holder = new ViewHolder();
                view = View.inflate(LowPowerPlanListActivity.this, R.layout.item_lowpower_alert_list, null);

                holder.switchView = (LoadingSwitch) view.findViewById(R.id.mSwitch);
                holder.checkBox = view.findViewById(R.id.mCheckBox);
                holder.dayView = (TextView) view.findViewById(R.id.mTvDay);
                holder.timeView = (TextView) view.findViewById(R.id.mTvTime);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            // Data, tick and listeners are bound again on every call, because a recycled row may
            // still carry another position's state and listeners.
            bindItem(holder, schedules.get(position));
            holder.checkBox.setChecked(checkedStates[position]);
            bindItemListeners(holder, position);
            return view;
        }
    }

    /**
     * onAt and offAt must be "hours:minutes" text with numbers on both sides of the colon; "07:30"
     * splits into 7 and 30 and shows as "07:30AM".
     */
    private void bindItem(ViewHolder holder, ScheduleItem item) {
        String[] split = item.getOnAt().split(":");
        String hour = split[0];
        String minute = split[1];
        String startTime = formatTime(Integer.parseInt(hour), Integer.parseInt(minute));

        split = item.getOffAt().split(":");
        hour = split[0];
        minute = split[1];
        String endTime = formatTime(Integer.parseInt(hour), Integer.parseInt(minute));

        holder.timeView.setText(startTime + " - " + endTime);
        holder.dayView.setText(formatDays(item.getRepeatDay()));
        // Any useOn other than 1 shows the switch off.
        holder.switchView.setSwitchState(item.getUseOn() == 1 ? 1 : 0);
        // editMode decides whether a row shows its switch or its check box, which is why mode
        // changes call notifyDataSetChanged.
        holder.switchView.setVisibility(editMode ? View.GONE : View.VISIBLE);
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);

    }

    private void bindItemListeners(ViewHolder holder, int position) {
        // Both listeners capture this call's position, so they are replaced each time the row is
        // rebound.
        holder.switchView.setOnClickListener(v -> toggleSchedule(holder, position, v));
        holder.checkBox.setOnClickListener(v -> toggleChecked(position, v));
    }

    private void toggleChecked(int position, View v) {
        // Flips the stored tick on each click, so it stays equal to the box only while every click
        // changes the box once.
        checkedStates[position] = !checkedStates[position];
    }

    private void toggleSchedule(ViewHolder holder, int position, View v) {
        // Kept in a field so onToggleResult can dismiss it when the toggle request returns.
        waitDialog = DialogHelper.createLoadingDialog(this, R.string.txt_wait_loading);
        holder.switchView.setLoading(true);

        String scheduleId = adapter.getItem(position).getScheduleId();

        // The toggle goes to ScheduleManager by schedule id; the result code comes back to
        // onToggleResult with the same holder and position.
        ScheduleManager.getInstance().toggleSchedule(deviceId, scheduleId, result -> onToggleResult(holder, position, result));
    }

    private void onToggleResult(ViewHolder holder, int position, int result) {
        // The switch's loading spinner is cleared first, whatever the result.
        holder.switchView.setLoading(false);

        // On success the item's useOn is flipped locally; either way the list is redrawn, so the
        // switch follows the item rather than a fresh load.
        if (waitDialog != null) {
            waitDialog.dismiss();

            ScheduleItem item = adapter.getItem(position);
            if (ResponseUtils.isSuccess(result)) item.toggleUseOn();

            adapter.notifyDataSetChanged();

        }


    }

    /**
     * Bit i of days marks day i, with sun at bit 0 and sat at bit 6; for example 34 has bits 1 and
     * 5 set and yields the mon and fri strings joined by ", ". A value of 0 gives "", and bits
     * above 6 are ignored.
     */
    private String formatDays(int days) {

        String[] dayNames = new String[]{getString(R.string.sun), getString(R.string.mon), getString(R.string.tue), getString(R.string.wed), getString(R.string.thu), getString(R.string.fri), getString(R.string.sat)};

        String result = "";

        for (int i = 0; i < 7; i++) {
            if ((1 << i & days) != 0) {
                result += dayNames[i] + ", ";
            }
        }

        // Drops the separator left after the last day.
        if (result.endsWith(", ")) {
            result = result.substring(0, result.length() - 2);
        }

        return result;
    }

    /**
     * Converts a 24-hour time to 12-hour text: 0 gives "12:MMAM", 9 gives "09:MMAM", 12 gives
     * "12:MMPM" and 13:05 gives "01:05PM". Negative hours also print as 12 AM.
     */
    public String formatTime(int hourOfDay, int minute) {
        String hour;

        if (hourOfDay <= 0) {
            hour = String.format("%02d:%02dAM", 12, minute);
        } else if (hourOfDay < 12) {
            hour = String.format("%02d:%02dAM", hourOfDay, minute);
        } else {
            if (hourOfDay == 12) {
                hour = String.format(
                        "%02d:%02dPM", 12, minute);
            } else {
                hour = String.format(
                        "%02d:%02dPM", hourOfDay - 12, minute);
            }
        }

        return hour;
    }

    /**
     * Caches one row's views so getView finds them through the view tag.
     */
    class ViewHolder {
        CheckBox checkBox;
        TextView dayView;
        TextView timeView;
        LoadingSwitch switchView;
    }
}
