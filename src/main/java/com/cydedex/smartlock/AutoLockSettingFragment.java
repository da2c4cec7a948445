/*
 * Shows five fixed auto-lock durations, marks the one matching the device's lock_duration, and on
 * save sends the chosen number of seconds to the server for this device. initData builds the
 * AutoLockItem rows from two parallel arrays, and the adapter draws them with a check image on the
 * selected row. Tapping a row moves the single check and updates selectedIndex. Saving reads
 * durationSeconds[selectedIndex] and posts a one-element JSON array through
 * DeviceApi.setHubDeviceList; on success it stores the value on deviceItem, posts event 415 with
 * it and goes back. deviceItem must be read in onCreate before initViews runs initData.
 */
package com.cydedex.smartlock;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.DialogHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自动上锁
 */
public class AutoLockSettingFragment extends BaseFragment2 implements View.OnClickListener {

    private ListView listView;
    /**
     * One index into both durationLabels and durationSeconds; it keeps its previous value,
     * initially 0, when no option matches the device's duration, so saving without a tap then
     * sends 10 seconds.
     */
    private int selectedIndex = 0;
    private DeviceItem deviceItem;
    /**
     * Row labels; these must keep the same length and order as durationSeconds because a single
     * index picks from both.
     */
    private String[] durationLabels = new String[]{
            "10 seconds", "20 seconds", "30 seconds", "1 minute", "3 minutes"
    };

    /**
     * Values sent as lock_duration, e.g. index 3 ("1 minute") sends 60.
     */
    private int[] durationSeconds = new int[]{
            10, 20, 30, 60, 180,
    };

    /**
     * The adapter holds this same list by reference, so bCheck changes show after
     * notifyDataSetChanged.
     */
    private List<AutoLockItem> items = new ArrayList<>();

    private TextView titleText;
    private TextView saveText;

    /**
     * Created only when the request goes out, dismissed in the response callback.
     */
    Dialog progressDialog = null;

    /**
     * Builds a body shaped like [{"physical_id": id, "lock_duration": 60}] and sends it; duration
     * is final because the callback stores it on deviceItem after the reply.
     */
    private void saveLockDuration(final int duration) {

        JSONArray jsonArray = new JSONArray();
        JSONObject object = new JSONObject();
        try {
            object.put("physical_id", deviceItem.physical_id);
            object.put("lock_duration", duration);
            jsonArray.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // setHubDeviceList returns whether the request was sent; only then is a loading dialog
        // created, reusing one if it already exists.
        boolean suc = DeviceApi.setHubDeviceList(deviceItem, jsonArray.toString(), new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                // The dialog is dismissed for every response code; on failure the screen stays
                // open with no other feedback.
                if (null != progressDialog) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
                if (ResponseUtils.isSuccess(code)) {
                    // deviceItem changes only after the server accepts, so a failed save leaves
                    // the old duration in place.
                    deviceItem.lock_duration = duration;
                    EventMessage eventMessage = new EventMessage();
                    // Event 415 carries the updated device; SmartLockSettingFragment replaces its
                    // own deviceItem when it receives this event.
                    eventMessage.what = 415;
                    eventMessage.obj = deviceItem;
                    PermissionResultPoster.postResult(eventMessage);
                    goBack();
                }
            }
        });
        if (suc) {
            if (progressDialog == null) {
                progressDialog = DialogHelper.createDefaultLoadingDialog(getContext());
            }
        }


    }

    /**
     * Rebuilds rows from scratch. A lock_duration of 0 is written back as 20, so the "20 seconds"
     * row (index 1) is checked. A value matching no entry, e.g. 45, leaves every row unchecked.
     */
    private void initData() {
        items.clear();
        if (deviceItem.lock_duration == 0) {
            deviceItem.lock_duration = 20;
        }

        for (int i = 0; i < durationLabels.length; i++) {
            AutoLockItem item = new AutoLockItem();
            item.setData(durationLabels[i]);
            if (deviceItem.lock_duration == durationSeconds[i]) {
                item.setbCheck(true);
                selectedIndex = i;
            } else {
                item.setbCheck(false);
            }
            items.add(item);
        }

    }


    @Override
    protected void onInitData(Bundle bundle) {
        setTitle("Auto Locking");
    }

    @Override
    protected void initViews() {
        // Must run before the adapter is created, since the adapter reads the list this fills.
        initData();
        listView = (ListView) findViewById(R.id.lv_lock);
        titleText = (TextView) findViewById(R.id.common_toolbar_title);
        titleText.setText("Auto Locking");
        saveText = (TextView) findViewById(R.id.text_save);
        saveText.setOnClickListener(this);
        adapter = new AutoLockAdapter(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Clears every check before setting the tapped row, so exactly one row is marked;
                // tapping index 3 makes a later save send 60.
                for (AutoLockItem item : items) {
                    item.setbCheck(false);
                }
                items.get(i).setbCheck(true);
                selectedIndex = i;
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_save:
                // selectedIndex is read at click time, so it reflects the last tap or the match
                // found by initData.
                int duration = durationSeconds[selectedIndex];
                saveLockDuration(duration);
                break;
            default:
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required argument: initData and saveLockDuration both dereference deviceItem.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_smarklock_setting_lockafter, container, false);
    }

    private AutoLockAdapter adapter;

    /**
     * Row model holding a label and whether its check shows; bCheck is a boxed Boolean that
     * getView unboxes, so every row needs it set, which initData does.
     */
    class AutoLockItem implements Serializable {
        private String data;
        private Boolean bCheck;

        public String getData() {
            return data;
        }

        public Boolean getbCheck() {
            return bCheck;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setbCheck(Boolean bCheck) {
            this.bCheck = bCheck;
        }
    }

    /**
     * Draws the fragment's rows; getItemId returns 0 for every row.
     */
    class AutoLockAdapter extends BaseAdapter {

        public AutoLockAdapter(List<AutoLockItem> items) {
            this.items = items;
        }

        private List<AutoLockItem> items;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            AutoLockViewHolder holder = null;
            // Each row view is inflated once and its child views are cached in a tag holder;
            // recycled views reuse that holder.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_smartlocl_after, null);
                holder = new AutoLockViewHolder();
                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.rl_prority);
                holder.labelView = (TextView) convertView.findViewById(R.id.tv_priority);
                holder.checkImage = (ImageView) convertView.findViewById(R.id.img_priority);
                convertView.setTag(holder);
            } else {
                holder = (AutoLockViewHolder) convertView.getTag();
            }
            holder.labelView.setText(items.get(i).getData());
            // The checked row shows the image; the others use GONE.
            if (items.get(i).getbCheck()) {
                holder.checkImage.setVisibility(View.VISIBLE);
            } else {
                holder.checkImage.setVisibility(View.GONE);
            }
            return convertView;
        }

        public class AutoLockViewHolder {
            private RelativeLayout rootLayout;
            private TextView labelView;
            private ImageView checkImage;
        }
    }

}
