/*
 * Lists the fingerprints registered on a hub lock and opens the add and edit screens. The device
 * item arrives as the "device_item" extra and is passed on to both screens. loadFingerprints
 * queries the hub, parses the whole response with Gson into FingerListResponse and hands its data
 * list to the adapter. It runs once at start and again whenever event 411, 412 or 413 arrives. The
 * adapter starts with no list, so the screen is empty until the first successful reply.
 */
package com.cydedex.smartlock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.fingerprint.FingerListResponse;
import com.cydedex.data.fingerprint.FingerListResponse.FingerItem;
import com.cydedex.http.RequestManager.HttpResultListener;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.activity.StandardActivity;

import java.util.List;

import org.json.JSONObject;

/**
 * Activity for show all added fingerprints
 */
public class FingerPrintMgrActivity extends BaseActivity implements
        OnItemClickListener, OnClickListener {

    private ListView listView;

    /* list adapter */
    private FingerPrintAdapter adapter;

    /* Add new fingerprint button */
    private View addButton;

    /* Deviceitem for this page */
    private DeviceItem deviceItem;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Read before loadFingerprints runs, since the query needs this device.
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        setContentView(R.layout.activity_finger_print_mgr);
        setTitle(R.string.smartlock_setting_fingerprintmana);
        listView = (ListView)findViewById(R.id.lv_fingerprints);
        // A null list gives zero rows until the first load fills it.
        adapter = new FingerPrintAdapter(this, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        addButton = findViewById(R.id.btn_add_new_fingerprint);
        addButton.setOnClickListener(this);
        loadFingerprints();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_add_new_fingerprint:
            // StandardActivity shows the fragment class passed in "extra_fragment"; the add flow
            // starts at FingerPrintStartFragment.
            Intent intent = new Intent(this, StandardActivity.class);
            intent.putExtra("extra_fragment",
                    FingerPrintStartFragment.class);
            intent.putExtra("device_item", deviceItem);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onEventComming(EventMessage em) {
        // Reload the list on fingerprint change events
        switch (em.what) {
        // FingerPrintNameFragment posts 411 both after a save reply and when the user backs out of
        // it.
        case 411:
        case 412:
        case 413:
            loadFingerprints();
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Intent intent = new Intent(this, StandardActivity.class);
        intent.putExtra("extra_fragment",
                FingerPrintEditFragment.class);
        intent.putExtra("device_item", deviceItem);
        // The position comes from a displayed row, so the list is non-empty here and getItem
        // returns a real item.
        FingerItem fingerItem = (FingerItem) adapter.getItem(position);
        intent.putExtra(FingerPrintEditFragment.EXTRA_FINGERPRINT_ITEM,
                fingerItem);
        startActivity(intent);
    }

    /**
     * Load the latest fingerprints for this hublock
     */
    private void loadFingerprints() {
        // A failed query leaves the current list on screen unchanged.
        DeviceApi.queryHubDevice(deviceItem, new HttpResultListener() {
            @Override
            public void onHttpResult(int requestId, JSONObject response) {
                if (ResponseUtils.isSuccess(requestId)) {
                    // The list from getData replaces the adapter's list outright and may be null
                    // or empty, which getCount treats as zero rows.
                    FingerListResponse fingerResoponse = new com.google.gson.Gson()
                            .fromJson(response.toString(),
                                    FingerListResponse.class);
                    List<FingerItem> fingers = fingerResoponse.getData();
                    adapter.setFingerprints(fingers);
                    adapter.notifyDataSetChanged();
                }
            }

        });
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    /*
     * holder for fingerprint
     */
    class FingerPrintViewHolder {
        TextView fingerName;
    }

    /**
     * Adapter for fingerprint list
     */
    private class FingerPrintAdapter extends BaseAdapter {

        /**
         * Null and empty both count as no rows through SystemUtils.isListEmpty.
         */
        private List<FingerItem> fingerprints;

        private Context context;

        public FingerPrintAdapter(Context context,
                List<FingerItem> fingerprints) {
            this.context = context;
            setFingerprints(fingerprints);
        }

        /**
         * Fills a row's name from the item at its position; relies on getCount so it runs only for
         * positions that exist.
         */
        private void bindView(FingerPrintViewHolder holder, int position) {
            FingerItem fingerItem = (FingerItem) getItem(position);
            holder.fingerName.setText(fingerItem.getFinger_name());
        }

        @Override
        public int getCount() {
            if (!SystemUtils.isListEmpty(fingerprints)) {
                return fingerprints.size();
            }
            return 0;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used; every row reports 0.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (!SystemUtils.isListEmpty(fingerprints)) {
                return fingerprints.get(position);
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = null;
            FingerPrintViewHolder holder;
            // Standard row recycling: a new view is inflated only when none is offered, and its
            // name TextView is cached in the tag for reuse.
            if (convertView == null) {
                holder = new FingerPrintViewHolder();
                result = View.inflate(context, R.layout.item_fingerprint, null);
                holder.fingerName = (TextView)result.findViewById(R.id.tv_finger_name);
                result.setTag(holder);
            }else {
                holder = (FingerPrintViewHolder) convertView.getTag();
                result = convertView;
            }
            bindView(holder, position);
            return result;
        }

        /**
         * Does not refresh the list view; callers must call notifyDataSetChanged afterwards, as
         * loadFingerprints does.
         */
        public void setFingerprints(List<FingerItem> fingerprints) {
            this.fingerprints = fingerprints;
        }
    }

}
