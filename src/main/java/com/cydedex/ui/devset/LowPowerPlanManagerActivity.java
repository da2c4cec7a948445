/*
 * Lists a device's schedules with check boxes so the user can delete some of them. onCreate
 * fetches the schedules with DeviceApi.getSchedule and parses the response with Gson into a
 * ScheduleList. If any items come back, it builds a PlanAdapter and an all-false isCheckeds array
 * of the same length. The delete button sends the ids of the unticked rows to
 * DeviceApi.setMotionSchedule and closes the screen once any response arrives. Both toolbar
 * buttons simply close the screen.
 */
package com.cydedex.ui.devset;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import com.cydedex.R;
import com.cydedex.data.schedule.ScheduleItem;
import com.cydedex.data.schedule.ScheduleList;
import com.cydedex.data.schedule.ScheduleManager;
import com.cydedex.http.RequestManager;
import com.cydedex.api.DeviceApi;
import com.cydedex.library.activity.ToolbarActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LowPowerPlanManagerActivity extends ToolbarActivity implements View.OnClickListener {
    private ListView mListView;
    /**
     * One entry per row, true when ticked; it stays null until a non-empty list has loaded.
     */
    private Boolean[] isCheckeds;
    private PlanAdapter adapter;
    private String dev_id;
    /**
     * Day names from sun to sat; index i matches bit i in formatDays.
     */
    private String[] strings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        strings = new String[]{getResources().getString(R.string.sun), getResources().getString(R.string.mon), getResources().getString(R.string.tue), getResources().getString(R.string.wed), getResources().getString(R.string.thu), getResources().getString(R.string.fri), getResources().getString(R.string.sat)};
        setContentView(R.layout.activity_lowpower_alert_edit);
        setTitle(getResources().getString(R.string.txt_lowpower_title_alertplan));
        dev_id = getIntent().getStringExtra("extra_device_id");
        showCustomToolbar();
        mListView = (ListView) findViewById(R.id.mLv);
        findViewById(R.id.mBtDel).setOnClickListener(this);
        DeviceApi.getSchedule(dev_id, (statusCode, response) -> {

            Gson gson = new Gson();
            // The whole response body is parsed as a ScheduleList.
            ScheduleList scheduleList = gson.fromJson(response.toString(), ScheduleList.class);

            // An empty or unparsed list leaves the adapter unset and isCheckeds null, which turns
            // the delete button into a no-op.
            if (scheduleList == null || scheduleList.getItems().isEmpty()) return;

            adapter = new PlanAdapter(scheduleList.getItems());
            mListView.setAdapter(adapter);
            isCheckeds = new Boolean[scheduleList.getItems().size()];

            for (int i = 0; i < isCheckeds.length; i++) {
                isCheckeds[i] = false;
            }

        });
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mBtDel:
                // Nothing has loaded yet, so there is nothing to send.
                if (isCheckeds == null) break;
                ArrayList<String> list = new ArrayList<>();

                // Unticked rows are the ones kept: with rows A, B, C and B ticked, the list is [A,
                // C], and B is removed by being left out.
                for (int i = 0; i < isCheckeds.length; i++) {
                    if (!isCheckeds[i]) list.add(adapter.getItem(i).getScheduleId());
                }

                String json = ScheduleManager.getInstance().getSelectedScheduleJson(list);

                DeviceApi.setMotionSchedule(dev_id, json, new RequestManager.HttpResultListener() {
                    @Override
                    public void onHttpResult(int statusCode, JSONObject response) {
                        // The screen closes on any response, successful or not.
                        finish();
                    }
                });

                break;
        }
    }

    @Override
    protected void onLeftClick() {
        finish();
    }

    @Override
    protected void onRightClick() {
        finish();
    }

    class ViewHolder {
        CheckBox checkBox;
        TextView dayView;
        TextView timeView;
        RelativeLayout rowLayout;
    }

    class PlanAdapter extends BaseAdapter {
        private List<ScheduleItem> schedules;

        public PlanAdapter(List<ScheduleItem> schedules) {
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
            // Every row reports id 0, so item ids are not meaningful.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            View view = null;

            // A recycled row reuses the holder stored in its tag instead of looking up its views
            // again.
            if (convertView == null) {
                holder = new ViewHolder();
                view = View.inflate(LowPowerPlanManagerActivity.this, R.layout.item_lowpower_alert_edit, null);
                holder.rowLayout = (RelativeLayout) view.findViewById(R.id.mRl);
                holder.checkBox = view.findViewById(R.id.mCheckBox);
                holder.dayView = (TextView) view.findViewById(R.id.mTvDay);
                holder.timeView = (TextView) view.findViewById(R.id.mTvTime);


                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            ScheduleItem item = schedules.get(position);

            // Times must be "hours:minutes" text; "18:45" splits into 18 and 45 and shows as
            // "06:45PM".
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
            // A row click only logs the position.
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("aaa", "点击的位置   " + position);
                }
            });

            // The tick is restored from isCheckeds, because a recycled row may still show another
            // position's box state.
            holder.checkBox.setChecked(isCheckeds[position]);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the box's state after the click instead of flipping the stored value,
                    // so the two cannot drift apart.
                    isCheckeds[position] = ((CheckBox) v).isChecked();

                    Log.e("aaa", "点击的位置   " + position + "  是否选中   " + String.valueOf(isCheckeds[position]));
                }
            });
            return view;
        }
    }

    /**
     * Bit i of days selects strings[i]; for example 65 has bits 0 and 6 set and yields the sun and
     * sat names joined by ", ", while 0 yields "".
     */
    private String formatDays(int days) {
        String result = "";

        for (int i = 0; i < 7; i++) {
            if ((1 << i & days) != 0) {
                result += strings[i] + ", ";
            }
        }

        if (result.endsWith(", ")) {
            result = result.substring(0, result.length() - 2);
        }

        return result;
    }


    /**
     * 24-hour to 12-hour text: 0 gives 12 AM, 12 gives 12 PM, and 23:10 gives "11:10PM".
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

}
