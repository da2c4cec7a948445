/*
 * Lists the sub-devices of one device and opens the buzzer settings screen for a tapped entry.
 * initContent finds the views and calls initData, which attaches the adapter to accessItems and
 * then requests the access list through DeviceApi.getAccessList. The reply fills accessItems with
 * each entry whose device_type is neither 17 nor 18. The adapter reads accessItems directly, so
 * each change to the list is followed by notifyDataSetChanged. Edits made in
 * BuzzerSettingFragment2 come back as event code 7 and are merged into the matching entries by
 * physical_id.
 */
package com.cydedex.ui.devset.buzzer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.UrlUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class BuzzerTriggerDevicesFragment extends BaseFragment2 implements AdapterView.OnItemClickListener {

    private ListView devicesListView;
    private View emptyView;
    /**
     * Backing list shared with TriggerDeviceAdapter; it is filled only by the access list
     * callback, and its indexes are the positions the list view reports on taps.
     */
    private List<AccessItem> accessItems = null;
    private TriggerDeviceAdapter adapter;
    private DeviceItem deviceItem;
    private Dialog loadingDialog = null;

    /**
     * Dismisses only a dialog that exists and is showing, so it can be called whatever state the
     * dialog is in.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public static BuzzerTriggerDevicesFragment newInstance(DeviceItem deviceItem) {
        BuzzerTriggerDevicesFragment fragment = new BuzzerTriggerDevicesFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initTitle(Bundle savedIntanceState) {
        setTitle(R.string.txt_settting_trigger_device);
    }

    @Override
    protected void initContent() {
        devicesListView = (ListView) findViewById(R.id.lv_trigger_devices_list);
        emptyView = findViewById(R.id.no_content);
        initData();
    }

    @Override
    public void onCreate(Bundle savedIntanceState) {
        super.onCreate(savedIntanceState);
        // Uses the same key that newInstance writes.
        deviceItem = (DeviceItem) getArguments().getSerializable("device_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_buzzer_trigger_devices_list, null);
    }

    private void initData() {
        accessItems = new ArrayList<AccessItem>();
        adapter = new TriggerDeviceAdapter(getActivity());
        devicesListView.setAdapter(adapter);
        devicesListView.setOnItemClickListener(this);

        loadingDialog = DialogHelper.createDefaultLoadingDialog(getActivity());

        DeviceApi.getAccessList(deviceItem, new HttpCallbacks.ListResultCallback<AccessItem>() {
            @Override
            public void onResult(int resultCode, List<AccessItem> list) {
                // The reply can arrive after the fragment has gone; in that case no view or list
                // is touched.
                if (!isAlive()) {
                    return;
                }

                dismissLoadingDialog();

                if (ResponseUtils.isSuccess(resultCode)) {
                    // Cleared before refilling so that a repeated load does not duplicate entries.
                    accessItems.clear();
                    for (AccessItem item : list) {
                        // Items with device_type 17 or 18 are left out of the list and so cannot
                        // be opened from here.
                        if (item.device_type != 17 &&
                                item.device_type != 18) {
                            accessItems.add(item);
                        }
                    }
                    adapter.notifyDataSetChanged();

                    // Only the empty case switches views; a non-empty result leaves the current
                    // visibility as it is.
                    if (accessItems == null || accessItems.size() <= 0) {
                        devicesListView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // On failure the list keeps whatever it held and an error toast is shown.
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));
                }
            }
        });
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes accessItems directly, which matches the adapter because getItem
        // uses the same index.
        startFragment(BuzzerSettingFragment2.newInstance(deviceItem, accessItems.get(position)));
    }

    @Override
    protected void onEventMessage(EventMessage msg) {
        // Code 7 is what BuzzerSettingFragment2 posts after a successful change. Only
        // buzzer_trigger and mode_buzzer are copied, and every entry with the same physical_id is
        // updated and redrawn.
        if (msg.what == 7) {
            if (accessItems == null) {
                return;
            }
            AccessItem accessItem = (AccessItem) msg.obj;
            for (int i = 0; i < accessItems.size(); i++) {
                if (accessItem.physical_id.equals(accessItems.get(i).physical_id)) {
                    accessItems.get(i).buzzer_trigger = accessItem.buzzer_trigger;
                    accessItems.get(i).mode_buzzer = accessItem.mode_buzzer;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reads accessItems from the outer fragment instead of holding its own list, and returns the
     * position as the item id.
     */
    private class TriggerDeviceAdapter extends BaseAdapter {

        public TriggerDeviceAdapter(Context context) {
            this.context = context;
        }

        private Context context;

        @Override
        public int getCount() {
            if (accessItems != null) {
                return accessItems.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return accessItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceViewHolder hold = null;
            View view = convertView;
            // New rows get a DeviceViewHolder stored as the view tag; recycled rows reuse it and
            // skip the findViewById lookups.
            if (convertView == null) {
                hold = new DeviceViewHolder();
                view = View.inflate(context, R.layout.item_trigger_device, null);
                hold.iconView = (ImageView) view.findViewById(R.id.iv_device_icon);
                hold.nameView = (TextView) view.findViewById(R.id.tv_device_name);
                hold.triggerContentView = (TextView) view.findViewById(R.id.tv_device_trigger_content);
                view.setTag(hold);
            } else {
                hold = (DeviceViewHolder) convertView.getTag();
            }

            AccessItem item = accessItems.get(position);
            // A local icon chosen by device_type is set first, then the icon for device_model is
            // requested with the token added.
            hold.iconView.setImageResource(AccessItem.getAccIcon(item.device_type));
            ImageLoader.setViewImage(hold.iconView, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(item.device_model)));
            hold.nameView.setText(item.device_name);
            // A buzzer_trigger of 0 shows the do-not text; any other value shows the buzz text.
            hold.triggerContentView.setText(item.buzzer_trigger == 0 ? R.string.txt_do_not_buzzer : R.string.txt_do_buzzer);
            return view;
        }

    }

    private class DeviceViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView triggerContentView;
    }
}
