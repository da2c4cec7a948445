/*
 * Shows a lock event log built from a JSON array string resource. A background thread waits 1.5 s,
 * parses each object into an AlarmItem, and posts the list to a Handler with what = 1001. The
 * handler dismisses the loading dialog, stores the list in alarmItems and refreshes LogAdapter.
 * The adapter renders entries of type 0 as event rows and any other type as date header rows,
 * using separate layouts and recycled views per type.
 */
package com.cydedex.ui.devset.smartlock;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.DialogUtil;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartLockFakeLogActivity extends BaseActivity2 {

    private ListView listView;
    private LogAdapter adapter;

    private Dialog loadingDialog;
    private List<AlarmItem> alarmItems;
    private AccessItem accessItem;


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_smart_lock_fake_log);
        setTitle(R.string.title_smart_lock_log);
        accessItem = (AccessItem) getSerializeFromExtra("extra_access_item");
        listView  = (ListView) findViewById(R.id.lv_alarm_list);
        adapter = new LogAdapter();
        listView.setAdapter(adapter);
        loadingDialog = DialogUtil.showLoadingDialog(this);

        // Parsing runs off the main thread. The 1.5 s sleep keeps the loading dialog visible, and
        // an interrupt only cuts the wait short.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //制造测试数据
                String json = getString(R.string.smart_lock_fake_alarm_list);
                List<AlarmItem> items = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(json);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject objectItem = array.getJSONObject(i);
                        AlarmItem alarmItem = new AlarmItem();
                        // Each key is optional. A missing int stays 0, so a missing type makes the
                        // entry an event. A missing string stays null, and the rows then show the
                        // text "null".
                        if (objectItem.has("locked")) {
                            alarmItem.locked = objectItem.getInt("locked");
                        }
                        if (objectItem.has("type")) {
                            alarmItem.type = objectItem.getInt("type");
                        }
                        if (objectItem.has("name")) {
                            alarmItem.name = objectItem.getString("name");
                        }
                        if (objectItem.has("time")) {
                            alarmItem.time = objectItem.getString("time");
                        }
                        if (objectItem.has("date")) {
                            alarmItem.date = objectItem.getString("date");
                        }
                        if (objectItem.has("roomName")) {
                            alarmItem.roomName = objectItem.getString("roomName");
                        }
                        if (objectItem.has("deviceName")) {
                            alarmItem.deviceName = objectItem.getString("deviceName");
                        }

                        items.add(alarmItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Message msg = Message.obtain();
                msg.what = 1001;
                msg.obj = items;
                handler.sendMessage(msg);
            }
        }).start();

    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs there. This
     * makes it safe to touch the dialog and adapter from here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(loadingDialog!=null) {
                loadingDialog.dismiss();
            }

            switch (msg.what) {
                case 1001:
                    // alarmItems is only ever assigned here, so the adapter sees no data until the
                    // worker thread finishes.
                    alarmItems = (List<AlarmItem>) msg.obj;
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    private class LogAdapter extends BaseAdapter {


        /**
         * Returns 0 while alarmItems is null, so the ListView asks for no rows before the data
         * arrives.
         */
        @Override
        public int getCount() {
            return alarmItems != null && alarmItems.size() > 0 ? alarmItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return alarmItems != null ? alarmItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The ListView recycles convertView per view type, since getViewTypeCount and
         * getItemViewType split the rows. A reused view therefore always carries the holder of its
         * own layout.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final int viewType = getItemViewType(position);

            Logger.log("==============position="+position+",viewType="+viewType);
            switch (viewType) {
                case 0:
                    view = createEventView(position, view, parent);
                    break;
                case 1:
                    view = createDateView(position, view, parent);
                    break;
            }
            return view;
        }

        private View createEventView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = View.inflate(SmartLockFakeLogActivity.this, R.layout.item_smart_lock_fake_log, null);
                holder = new ViewHolder();
                holder.timelineUnder = view.findViewById(R.id.timeline_under);
                holder.timelineUpper = view.findViewById(R.id.timeline_upper);
                holder.lockText = (TextView) view.findViewById(R.id.tv_lock);
                holder.timeText = (TextView) view.findViewById(R.id.tv_time);
                holder.iconView = (ImageView) view.findViewById(R.id.iv_alarm_icon);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final AlarmItem alarmItem = alarmItems.get(position);
            // Hides the upper timeline segment when the previous row is a date header, so the line
            // appears to start at the first event under each date.
            int pre_viewType = getItemViewType(position - 1);
            if (pre_viewType == 1) {
                holder.timelineUpper.setVisibility(View.GONE);
            } else {
                holder.timelineUpper.setVisibility(View.VISIBLE);
            }

            // Only locked == 1 counts as locked; any other value is shown as an unlock by the
            // named person.
            if(alarmItem.locked==1) {
                holder.iconView.setImageResource(R.drawable.alert_smart_lock_locked);
                holder.lockText.setText(alarmItem.name + " was locked");
            } else {
                holder.iconView.setImageResource(R.drawable.alert_smart_lock_unlocked);
                holder.lockText.setText("Unlocked by " + alarmItem.name);
            }

            // For example, time "08:30" and room "Hall" give "08:30 - Hall".
            holder.timeText.setText(alarmItem.time + " - " + alarmItem.roomName);
            return view;
        }

        private View createDateView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = View.inflate(SmartLockFakeLogActivity.this, R.layout.item_smart_lock_fake_log_time, null);
                holder = new ViewHolder();
                holder.dateText = (TextView) view.findViewById(R.id.tv_item_date);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final AlarmItem alarmItem = alarmItems.get(position);
            holder.dateText.setText(alarmItem.date);
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Type 0 maps to view type 0 (event) and every other type to 1 (date), matching the count
         * of 2 from getViewTypeCount.
         */
        @Override
        public int getItemViewType(int position) {
            //确定项是事件还是日期
            AlarmItem alarm = alarmItems.get(position);
            return alarm.type == 0 ? 0 : 1;
        }

        /**
         * Event rows fill all fields except dateText, and date rows fill only dateText.
         */
        class ViewHolder {
            TextView dateText;
            ImageView iconView;
            TextView lockText;
            TextView timeText;
            View timelineUnder;
            View timelineUpper;
        }
    }


    /**
     * A plain record filled field by field from the JSON objects. type separates event entries (0)
     * from date headers (any other value).
     */
    class AlarmItem {
        int locked;//是否锁定
        String name;//开锁人名称
        String time;//时间
        String date;//日期
        String roomName;//房间名称
        String deviceName;//设备名
        int type ;//报警类型 0事件 1日期

        @Override
        public String toString() {
            return "AlarmItem{" +
                    "locked=" + locked +
                    ", name='" + name + '\'' +
                    ", time='" + time + '\'' +
                    ", date='" + date + '\'' +
                    ", roomName='" + roomName + '\'' +
                    ", deviceName='" + deviceName + '\'' +
                    ", type=" + type +
                    '}';
        }
    }
}
