/*
 * Lets the user pick a time zone from a list loaded through TimeZoneCache, in one of two modes. In
 * callback mode, the default, a tap only moves the check mark, and leaving through back or the
 * home button puts the chosen zone into the activity result. With the "is_callback" extra set to
 * false, each tap also loads the device for deviceId and sends the chosen zone to it, showing a
 * success or failure toast. The zone passed as "time_zone" is preselected once the list arrives.
 * selectedIndex is shared by the click handler, the loader callback and the adapter to mark the
 * chosen row.
 */
package com.cydedex.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.TimeZoneCache;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.adapter.LayoutListAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.List;

public class SelectTimeZone extends BaseActivity2 implements AdapterView.OnItemClickListener {
    private TimeZoneAdapter adapter;
    private List<TimeZoneItem> timeZoneList = null;
    /**
     * -1 means nothing is selected; otherwise it is an index into timeZoneList.
     */
    private int selectedIndex = -1;
    private String currentTimeZone;
    private ListView listView;

    /**
     * Stays true when the intent lacks the "is_callback" extra.
     */
    private boolean isCallback = true;
    private String deviceId;

    private void setupListView() {
        listView = (ListView) findViewById(R.id.lv_selecttime);
        // timeZoneList is still null here, so the adapter starts empty until the load callback
        // supplies items.
        adapter = new TimeZoneAdapter(this, timeZoneList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        TimeZoneCache.loadTimeZones(new TimeZoneCache.TimeZoneListCallback() {
            @Override
            public void onResult(int resultCode, List<TimeZoneItem> itemList) {
                if (ResponseUtils.isSuccess(resultCode) && itemList != null) {
                    timeZoneList = itemList;

                    // Preselects the row whose zone string equals the one passed in; the first
                    // match wins, and the list scrolls to it.
                    if (!TextUtils.isEmpty(currentTimeZone) && !SystemUtils.isListEmpty(timeZoneList)) {
                        for (int i = 0; i < timeZoneList.size(); i++) {
                            if (currentTimeZone.equals(timeZoneList.get(i).getTimezone())) {
                                selectTimeZone(null, i);
                                listView.setSelection(i);
                                break;
                            }
                        }
                    }
                    // selectTimeZone above may already have refreshed the adapter with its old
                    // items; this refresh shows the loaded list.
                    if (adapter != null) {
                        adapter.setItems(timeZoneList);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * 回调当前选择的时区
     */
    private void returnSelectedTimeZone() {
        // Without a loaded list or a selection no result is set, so the caller gets Android's
        // default of RESULT_CANCELED with no data. The description text follows the locale.
        if (!SystemUtils.isListEmpty(timeZoneList) && selectedIndex >= 0) {
            TimeZoneItem selectedTimeZone = timeZoneList.get(selectedIndex);
            String desc;
            if (SystemUtils.isChineseLocale()) {
                desc = selectedTimeZone.getDesc_zh();
            } else {
                desc = selectedTimeZone.getDesc_en();
            }
            Intent intent = new Intent();
            intent.putExtra("time_zone", selectedTimeZone.getTimezone());
            intent.putExtra("time_zone_des", desc);
            intent.putExtra("time_zone_item", selectedTimeZone);
            setResult(Activity.RESULT_OK, intent);
        }
    }

    private void selectTimeZone(View view, int position) {
        // Refreshes the list only when the selection changes, so tapping the checked row again
        // does nothing here.
        if (selectedIndex != position) {
            selectedIndex = position;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_select_timezone);
        Intent intent = getIntent();

        if (intent != null && intent.hasExtra("is_callback")) {
            isCallback = intent.getBooleanExtra("is_callback", true);
            // deviceId is read only when the "is_callback" extra is present, which is also the
            // only way to leave callback mode.
            deviceId = getIntentExtraId();
        }

        currentTimeZone = intent.getStringExtra("time_zone");
        if (isCallback) {
            setTitle(R.string.title_home_select_timezone);
        } else {
            setTitle(R.string.txt_device_set_timezone);
        }

        setupListView();
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        returnSelectedTimeZone();
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        selectTimeZone(view, position);

        //回调模式下只记录选择结果
        if (isCallback) {
            return;
        }
        //直接设置device时区
        DeviceManager.getInstance().getDeviceAsync(deviceId, new DeviceManager.DeviceItemCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem deviceItem) {
                if (deviceItem != null) {
                    // The zone is read from timeZoneList at position when the device finishes
                    // loading, not at tap time.
                    DeviceManager.getInstance().setTimeZone(deviceItem, timeZoneList.get(position).getTimezone(), new HttpCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int resultCode) {
                            if (ResponseUtils.isSuccess(resultCode)) {
                                AppUtils.showShortToastRes(R.string.tip_success);
                            } else {
                                AppUtils.showShortToastRes(R.string.tip_failed);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button returns the selection the same way the back button does.
        if (item.getItemId() == android.R.id.home) {
            returnSelectedTimeZone();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 时区list
     */
    class TimeZoneAdapter extends LayoutListAdapter<TimeZoneItem> {
        public TimeZoneAdapter(Context context, List<TimeZoneItem> items) {
            super(context, items, R.layout.item_select_timezone);
        }

        @Override
        public void bindView(ViewHolder holder, TimeZoneItem item, TimeZoneItem lastItem) {
            if (SystemUtils.isChineseLocale()) {
                // Row text is the offset in parentheses followed by the localized description with
                // no space: offset X and description D give "(X)D".
                holder.setText(R.id.tv_item_time, "(" + item.getOffset() + ")" + item.getDesc_zh());
            } else {
                holder.setText(R.id.tv_item_time, "(" + item.getOffset() + ")" + item.getDesc_en());
            }
            if (holder.getPosition() == selectedIndex) {
                holder.setVisibility(R.id.iv_item_select, View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the check mark's space, so the row layout does
                // not shift with selection.
                holder.setVisibility(R.id.iv_item_select, View.INVISIBLE);
            }
        }
    }
}
