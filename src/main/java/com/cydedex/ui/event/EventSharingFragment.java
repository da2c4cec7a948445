/*
 * Lists the user's owned, non-group devices that are either group members or have no hub_id, lets
 * the user tick any number of them, and hands the ticked ones to ShareDeviceActivity. initViews
 * builds the list and adapter, shows a loading state and calls loadDevices, whose callback filters
 * the query result into the adapter through setItems. Row taps go to onItemClick, which flips a
 * row's tick through toggleSelect and shows the new count on selectNumView. Tapping that view
 * copies the adapter's selected set into the intent's device_list extra.
 */
package com.cydedex.ui.event;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.DeleteNumNewView;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Event Sharing.
 */
@SuppressLint({"HandlerLeak", "ValidFragment"})
public class EventSharingFragment extends BaseFragment2 implements AdapterView.OnItemClickListener, View.OnClickListener {
    // Shows how many devices are ticked and, when tapped, starts sharing them; it is set to 0 in
    // initViews and updated after each toggle.
    private DeleteNumNewView selectNumView;
    private ItemAdapter adapter;
    private PullToRefreshListView listView;
    private View rootView;

    // Pairs a device with a flag for one list row; setItems creates every wrapper with the flag
    // false, while which rows are ticked is read from ItemAdapter's selected set.
    public class DeviceWrapper {
        public DeviceItem device;
        public boolean selected;

        public DeviceWrapper(DeviceItem device, boolean selected) {
            this.device = device;
            this.selected = selected;
        }
    }

    // Caches a row's child views so a recycled row skips the findViewById lookups; it is stored as
    // the row view's tag.
    private class ViewHolder {
        public RelativeLayout shareLayout = null;
        public SimpleDraweeView deviceImage = null;
        public TextView deviceName = null;
        public TextView deviceId = null;
        public ImageView shareTypeIcon = null;
    }

    class ItemAdapter extends BaseAdapter {
        private List<DeviceWrapper> items = new ArrayList<>();
        /**
         * Ticked devices, keyed by DeviceItem rather than by row position, so setItems does not
         * clear them.
         */
        private Set<DeviceItem> selected = null;

        public ItemAdapter(List<DeviceItem> devices) {
            setItems(devices);
            selected = new HashSet<>();
        }

        /**
         * Fills the row from newPush and sets the tick icon's state from the selected set, so a
         * recycled view shows the right tick for its new row. getView passes null as oldPush, so
         * the fields are rewritten on every call.
         */
        private void bindItem(DeviceWrapper oldPush, DeviceWrapper newPush, ViewHolder holder, int position) {
            if (oldPush != newPush) {
                setDeviceIcon(holder.deviceImage, newPush.device);
                holder.deviceName.setText(newPush.device.device_name);
                holder.deviceId.setText(newPush.device.physical_id);

                holder.shareTypeIcon.setImageResource(R.drawable.alarm_select);
                holder.shareTypeIcon.setSelected(selected.contains(newPush.device));
            }
        }

        /**
         * Uses the row icon's current selected state to decide the flip and updates the set to
         * match. The view must be a row built by getView, since its tag is read as a ViewHolder.
         */
        public void toggleSelect(View view, int position) {
            final DeviceWrapper push = (DeviceWrapper) getItem(position);
            ViewHolder holder = (ViewHolder) view.getTag();

            if (holder.shareTypeIcon.isSelected()) {
                selected.remove(push.device);
                holder.shareTypeIcon.setSelected(false);
            } else {
                selected.add(push.device);
                holder.shareTypeIcon.setSelected(true);
            }
        }

        @Override
        public int getCount() {
            if (!SystemUtils.isListEmpty(items)) {
                return items.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (!SystemUtils.isListEmpty(items)) {
                return items.get(position);
            }
            return null;
        }

        /**
         * Every row reports id 0; onItemClick works from the position instead.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            DeviceWrapper newPush = (DeviceWrapper) getItem(position);

            // A row is inflated and given a holder only when the list has no view to recycle.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.item_home_event_sharing, null);

                holder.shareLayout = (RelativeLayout) convertView.findViewById(R.id.rl_share);
                holder.deviceImage = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_image);
                holder.deviceName = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.deviceId = (TextView) convertView.findViewById(R.id.tv_device_id);
                holder.shareTypeIcon = (ImageView) convertView.findViewById(R.id.share_type_icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.shareLayout.setBackgroundResource(R.drawable.bg_home_function_mode_new);

            bindItem(null, newPush, holder, position);

            return convertView;
        }

        public Set<DeviceItem> getSelectedItems() {
            return selected;
        }

        /**
         * Rebuilds the rows from the devices that pass the filter: owned, not a group, and either
         * a group member or with an empty hub_id. For example, an owned device with hub_id set
         * that is not a group member is left out. Clearing items first keeps a reload from
         * doubling rows.
         */
        public void setItems(List<DeviceItem> devices) {
            items.clear();
            if (!SystemUtils.isListEmpty(devices)) {
                for (DeviceItem device : devices) {
                    if ((device.isOwned() && !device.isGroup() && (device.isGroupMember() || TextUtils.isEmpty(device.hub_id)))) {
                        items.add(new DeviceWrapper(device, false));
                    }
                }
            }
        }
    }

    // Asks DeviceManager for all devices; nothing is queried if there is no instance. In the
    // callback the loading state ends. An empty result shows the empty view and leaves the
    // adapter's rows as they are; otherwise the rows are rebuilt and the list is redrawn.
    private void loadDevices() {
        DeviceManager dm = DeviceManager.getInstance();

        if (dm != null) {
            dm.queryAllDevices(new DeviceManager.DeviceItemsCallback() {
                @Override
                public void onResult(final List<DeviceItem> devices) {
                    hideLoading();
                    if (SystemUtils.isListEmpty(devices)) {
                        setEmptyVisible(true);
                    } else {
                        setEmptyVisible(false);
                        adapter.setItems(devices);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    // First sets a local drawable chosen by the type code, then asks ImageLoader for the remote
    // icon, keyed by device_model when present and otherwise by the type code as a string. Type 0,
    // 22, 23 and any unlisted code share one drawable. For example, type 7 with no model gets the
    // pivot drawable, then a request for the icon URL built from "7", with the token added.
    protected void setDeviceIcon(SimpleDraweeView deviceImage, DeviceItem deviceItem) {
        switch (deviceItem.type()) {
            case 6:
                deviceImage.setImageResource(R.drawable.dev_icon_lamp);
                break;
            case 8:
                deviceImage.setImageResource(R.drawable.dev_icon_bell);
                break;
            case 1:
                deviceImage.setImageResource(R.drawable.dev_icon_nvr);
                break;
            case 2:
                deviceImage.setImageResource(R.drawable.dev_icon_dvr);
                break;
            case 3:
                deviceImage.setImageResource(R.drawable.dev_icon_bell);
                break;
            case 7:
                deviceImage.setImageResource(R.drawable.dev_icon_pivot);
                break;
            case 14:
                deviceImage.setImageResource(R.drawable.dev_icon_lamp);
                break;
            case 22:
            case 23:
                deviceImage.setImageResource(R.drawable.dev_icon_ipc);
                break;
            case 0:
            default:
                deviceImage.setImageResource(R.drawable.dev_icon_ipc);
                break;
        }

        if (!SystemUtils.isNullOrEmpty(deviceItem.device_model)) {
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(deviceItem.device_model)), deviceImage);
        } else {
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(Integer.toString(deviceItem.type()))), deviceImage);
        }
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_home_event_sharing, container, false);
        return rootView;
    }

    @Override
    protected void onViewReady(Bundle savedInstanceState) {
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_sharing);

        listView = (PullToRefreshListView) rootView.findViewById(R.id.list_device);
        selectNumView = (DeleteNumNewView) findView(R.id.events_del_viewgroup);
        selectNumView.setSelectNum(0);
        selectNumView.setOnClickListener(this);

        setListView(listView.getRefreshableView());

        // The adapter is kept across calls, so its selected set outlives a rebuild of the views.
        if (adapter == null) {
            adapter = new ItemAdapter(null);
        }
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);

        // Loading is shown before the query and hidden in the callback from loadDevices.
        showLoading();
        loadDevices();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.events_del_viewgroup:
                Intent intent = new Intent(context, ShareDeviceActivity.class);
                // The selected set is copied into an ArrayList for the extra.
                intent.putExtra("device_list", new ArrayList<>(adapter.getSelectedItems()));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.logInfo("  pos:" + position);
        // the list's first row is the pull-to-refresh header
        position--;
        // This check drops the header tap, which becomes -1 after the decrement, and any row past
        // the adapter's items.
        if (position >= 0 && position < adapter.getCount()) {
            adapter.toggleSelect(view, position);
            selectNumView.setSelectNum(adapter.getSelectedItems().size());
        }
    }
}
