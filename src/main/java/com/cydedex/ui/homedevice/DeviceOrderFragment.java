/*
 * Shows the user's devices as a list with a count label, buttons to add a device or a group, and a
 * menu action that hands the current list to DeviceOrderEditActivity for reordering. The list
 * lives in the devices field, which refreshDeviceList replaces through HomeDeviceLoader and which
 * DeviceSortAdapter reads for every row. Event-bus messages drive updates: some reload through
 * DeviceManager, whose stored callback posts event 338 back here to trigger a refresh; one renames
 * a device in place; and event 25 reorders the list from positions saved by DeviceSortStore.
 * Tapping a row opens a group, device, shared-device or accessory screen.
 */
package com.cydedex.ui.homedevice;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.capability.CapabilityChecker;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.DeviceManager.DeviceCollectionCallback;
import com.cydedex.session.DeviceManager.DeviceItemCallback;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.ScrollableDragSortListView;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.DeviceSettingNvrFragment;
import com.cydedex.ui.devset.accessory.AccessoryDetailFragment;
import com.cydedex.ui.devset.buzzer2.SoundLightFragment;
import com.cydedex.ui.devset.shared.SharedDeviceSettingFragment;
import com.cydedex.ui.homedevice.group.AddGroupFragment;
import com.cydedex.ui.homedevice.group.GroupDetailFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceOrderFragment extends BaseFragment2 implements AdapterView.OnItemClickListener, View.OnClickListener {
    private ScrollableDragSortListView deviceListView;
    private DeviceSortAdapter adapter;
    /**
     * Null until the first load finishes; each refresh swaps in a new list, while event 25
     * reorders the existing list in place.
     */
    private List<DeviceItem> devices;
    private View addDeviceView;
    private View addClusterView;
    private TextView deviceCountView;
    private Dialog loadingDialog;
    /**
     * Latest result of DeviceSortStore.loadSortMap, keyed by saved position; it can be null when
     * nothing was ever saved.
     */
    private ArrayMap<Integer, String> sortMap;

    @Override
    protected void initViews() {
        setTitle(R.string.device_manager);
        deviceCountView = (TextView) findViewById(R.id.tv_device_count);
        // Loading only starts in initData, so devices is usually still null here and the label is
        // filled by the load callback instead; a count of 1 reads as "1 " plus txt_Device, and 3
        // reads as "3 " plus txt_Devices.
        if (!SystemUtils.isListEmpty(devices)) {
            int count = devices.size();
            String temp = count < 2 ? count + " " + getString(R.string.txt_Device)
                    : count + " " + getString(R.string.txt_Devices);
            deviceCountView.setText(temp);
        }
        deviceListView = (ScrollableDragSortListView) findViewById(R.id.lv_sort_device_list);
        adapter = new DeviceSortAdapter();
        deviceListView.setAdapter(adapter);
        deviceListView.setOnItemClickListener(this);
        addDeviceView = findViewById(R.id.item_add_device);
        addDeviceView.setOnClickListener(this);
        addClusterView = findViewById(R.id.item_add_cluster);
        addClusterView.setOnClickListener(this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_device_order, null);
    }

    @Override
    protected void initData(Bundle saveInstanceState) {
        refreshDeviceList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, so the order action would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Id 12 is the key that onOptionsItemSelected and onPrepareOptionsMenu use to find this
        // action.
        MenuItem item = menu.add(0, 12, 0, getString(R.string.order));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 12) {
            Intent intent = new Intent(context, DeviceOrderEditActivity.class);
            // The whole current list goes to the edit screen as one Serializable extra.
            intent.putExtra("extra_device_data_list", (Serializable) devices);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(12);
        item.setVisible(true);
        // Blue is the default; the first theme flag that matches overrides it, and a build with
        // none of these flags keeps blue.
        int menuColor = 0xff00a8e2;
        if (com.cydedex.AppConfig.isBlueThemeBuild()) {
            menuColor = 0xff00a8e2;
        } else if (com.cydedex.AppConfig.isRedThemeBuild()) {
            menuColor = 0xffba0c2f;
        } else if (com.cydedex.AppConfig.isTealThemeBuild()) {
            menuColor = 0xff06c1ae;
        } else if (com.cydedex.AppConfig.isOrangeThemeBuild()) {
            menuColor = 0xffea5514;
        }
        SpannableStringBuilder s = buildColoredText(item.getTitle(), menuColor);
        item.setTitle(s);
        super.onPrepareOptionsMenu(menu);
    }

    private SpannableStringBuilder buildColoredText(CharSequence title, int color) {
        SpannableStringBuilder s = new SpannableStringBuilder(title);
        // A zero color adds no span, so the title keeps the menu's default color; the colors
        // passed from onPrepareOptionsMenu are never zero.
        if (color != 0)
            s.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    @Override
    protected void onEvent(EventMessage event) {
        super.onEvent(event);
        switch (event.what) {
            // Both codes re-fetch through HomeDeviceLoader; 338 is also the event that
            // loadDeviceList's stored callback posts.
            case 8:
            case 338:
                refreshDeviceList();
                break;
            // These ask DeviceManager to reload, which comes back here as event 338 once devices
            // are stored.
            case 100:
            case 101:
            case 332:
            case 334:
                loadDeviceList();
                break;
            case 102:
                // Only the first device whose physical id matches case-insensitively is renamed
                // before the list is redrawn.
                AccessItem accItem = (AccessItem) event.obj;
                if (accItem != null) {
                    for (DeviceItem device : devices) {
                        if (device.physical_id.equalsIgnoreCase(accItem.physical_id)) {
                            device.device_name = accItem.device_name;
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            case 25:
                // Example: devices A, B, C, D with saved map {0: C, 1: A} give B, D from the first
                // pass and C, A from the second, so the list becomes B, D, C, A.
                sortMap = DeviceSortStore.loadSortMap();
                if (!SystemUtils.isMapEmpty(sortMap)) {
                    // devices without a saved position come first, then the saved order
                    List<DeviceItem> itemsExceptSort = new ArrayList<DeviceItem>();
                    List<DeviceItem> itemSort = new ArrayList<DeviceItem>();
                    for (DeviceItem item : devices) {
                        boolean addTag = true;
                        // The map is probed by key, using keys 0 to size minus 1, so each saved
                        // position is expected to fall in that range.
                        for (int i = 0; i < sortMap.size(); i++) {
                            String id = sortMap.get(i);
                            if (item.physical_id.equalsIgnoreCase(id)) {
                                addTag = false;
                                break;
                            }
                        }
                        if (addTag) {
                            itemsExceptSort.add(item);
                        }
                    }

                    // Saved positions are visited in ascending order, and the first device
                    // matching each id is appended; ids with no loaded device are skipped.
                    for (int j = 0; j < sortMap.size(); j++) {
                        for (DeviceItem item : devices) {
                            String id = sortMap.get(j);
                            if (item.physical_id.equalsIgnoreCase(id)) {
                                itemSort.add(item);
                                break;
                            }
                        }
                    }
                    // The list is changed in place, so the adapter sees the new order through the
                    // same reference.
                    devices.clear();
                    devices.addAll(itemsExceptSort);
                    devices.addAll(itemSort);
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    private void loadDeviceList() {
        // A new loading dialog is created only when none is showing, so a second one is not
        // stacked on the first.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
        }

        // onDevicesLoaded does nothing; the refresh comes only from the event 338 that the stored
        // callback posts, which onEvent routes to refreshDeviceList.
        DeviceManager.getInstance().loadDeviceList(new DeviceCollectionCallback() {
            @Override
            public void onDevicesLoaded(int count, boolean media, List<DeviceItem> list) {

            }

            @Override
            public void onDevicesStored(boolean ownDevice, List<DeviceItem> list) {
                PermissionResultPoster.postResult(new EventMessage(338));
            }
        });
    }

    private void refreshDeviceList() {
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
        }
        HomeDeviceLoader.getInstance().loadDevices(new HomeDeviceLoader.LoadCallback() {
            @Override
            public void onDevicesLoaded(int retCode, List<DeviceItem> dataList, String lastKey) {
                // The result can arrive after the fragment is gone; returning early keeps it from
                // touching views or the dialog.
                if (!isAlive()) {
                    return;
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // A fresh list is built without devices whose is_owner is 5, and the adapter reads
                // it on the next notify.
                devices = new ArrayList<DeviceItem>();
                for (DeviceItem item : dataList) {
                    if (item.is_owner != 5) {
                        devices.add(item);
                    }
                }
                // When no devices remain, the count label keeps its earlier text.
                if (!SystemUtils.isListEmpty(devices)) {
                    int count = devices.size();
                    String temp = count < 2 ? count + " " + getString(R.string.txt_Device)
                            : count + " " + getString(R.string.txt_Devices);
                    deviceCountView.setText(temp);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_add_cluster:
                startFragment(AddGroupFragment.newInstance());
                break;
            case R.id.item_add_device:
                AddDeviceActivity.start(this, context, 0);
                break;
        }
    }

    private class DeviceSortAdapter extends BaseAdapter {
        public DeviceSortAdapter() {
        }

        @Override
        public int getCount() {
            // Before the first load devices is null, so the list shows zero rows.
            return SystemUtils.isListEmpty(devices) ? 0 : devices.size();
        }

        @Override
        public Object getItem(int position) {
            return SystemUtils.isListEmpty(devices) ? null : devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Rows are recycled: child views are looked up once and kept in a ViewHolder tag, so
            // scrolling only rebinds data.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_device_sort, null);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_device_name);
                viewHolder.sharedByView = (TextView) convertView.findViewById(R.id.tv_shared_by);
                viewHolder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
                viewHolder.dragHandleView = (ImageView) convertView.findViewById(R.id.drag_handle);
                viewHolder.dividerView = convertView.findViewById(R.id.divider_line);
                viewHolder.containerLayout = (RelativeLayout) convertView.findViewById(R.id.rl_sort);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            DeviceItem item = devices.get(position);
            viewHolder.nameView.setText(item.getDeviceName());
            // The shared-by line is shown only when from_email is set, and it is hidden again on
            // recycled rows.
            if (!TextUtils.isEmpty(item.from_email)) {
                viewHolder.sharedByView.setVisibility(View.VISIBLE);
                String fromString = String.format(getResources().getString(R.string.txt_item_device_mode_from), item.from_email);
                viewHolder.sharedByView.setText(fromString);
            } else {
                viewHolder.sharedByView.setVisibility(View.GONE);
            }

            // Groups, types 32 and 33, and type 29 use fixed drawables; other types with no model
            // that CapabilityChecker supports use the accessory icon; all others show dev_icon_ipc
            // as a placeholder while the model icon loads from its token-signed URL at 100 by 100.
            if(item.type() == 0xffff){
                viewHolder.iconView.setImageResource(R.drawable.dev_icon_group);
            }else if(item.type() == 32){           // ceiling light
                viewHolder.iconView.setImageResource(R.drawable.dev_icon_ceiling_lamp);
            }else if(item.type() == 33){
                viewHolder.iconView.setImageResource(R.drawable.dev_icon_curtain_third);
            } else if(item.type() == 29){
                viewHolder.iconView.setImageResource(R.drawable.product_icon_lock);
            }else {
                if (TextUtils.isEmpty(item.device_model) && CapabilityChecker.isFeatureSupported(item.type())) {
                    viewHolder.iconView.setImageResource(AccessItem.getAccIcon(item.type()));
                } else {
                    viewHolder.iconView.setImageResource(R.drawable.dev_icon_ipc);
                    ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(item.device_model)), viewHolder.iconView, 100, 100);
                }
            }

            viewHolder.dragHandleView.setImageResource(R.drawable.item_direction_icon_right);
            // The last row hides its divider, and every other row shows it again because rows are
            // recycled.
            if (position == getCount() - 1) {
                viewHolder.dividerView.setVisibility(View.GONE);
            } else {
                viewHolder.dividerView.setVisibility(View.VISIBLE);
            }
            // Last is checked before first, so a single-row list gets the bottom background.
            if (position == getCount() - 1) {
                viewHolder.containerLayout.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
            } else if (position == 0) {
                viewHolder.containerLayout.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
            } else {
                viewHolder.containerLayout.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
            }
            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            TextView sharedByView;
            SimpleDraweeView iconView;
            ImageView dragHandleView;
            View dividerView;
            RelativeLayout containerLayout;
        }
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // Taps at an index past the adapter's count are ignored.
        if (adapter.getCount() > index) {
            final DeviceItem device = devices.get(index);
            // 0xffff is the same type value that picks the group icon in getView.
            if (device.type() == 0xffff) {
                GroupDetailFragment fragment = GroupDetailFragment.newInstance(device, true);
                startFragment(fragment);
            } else {
                // sub station
                if (TextUtils.isEmpty(device.hub_id)) {
                    openDeviceDetail(device);
                    return;
                }
                // The hub is fetched asynchronously; if it resolves to null, the tap does nothing.
                DeviceManager.getInstance().getDeviceAsync(device.hub_id, new DeviceItemCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem stationDevice) {
                        if (stationDevice != null) {
                            // Types 0 and 31 open the device detail even when they sit behind a
                            // hub; other types are looked up as accessories of that hub by
                            // physical id.
                            if(device.type() == 0 || device.type() == 31){
                                openDeviceDetail(device);
                            }else {
                                AccessItem accItem = stationDevice.getAccessItem(device.physical_id);
                                openDeviceSettings(stationDevice, accItem);
                            }
                        }
                    }
                });
            }
        }
    }

    private void openDeviceDetail(DeviceItem device){
        Intent intent = new Intent(context, StandardActivity2.class);
        // Owned groups, NVRs that have passive devices, and type 30 open the NVR settings on
        // channel 0 with the whole item; other owned devices pass only their physical id; devices
        // not owned open the shared-device settings.
        if (device.isOwned()) {
            if (device.isGroup() || (device.isNvr() && !SystemUtils.isListEmpty(device.passive_device)) || device.type() == 30) {
                intent.putExtra("extra_fragment", DeviceSettingNvrFragment.class);
                intent.putExtra("device_item", device);
                intent.putExtra("extra_selected_channel", 0);
                intent.putExtra("extra_boolean_ipc", true);
            } else {
                intent.putExtra("extra_fragment", DeviceSettingFragment.class);
                intent.putExtra("extra_physical_id", device.physical_id);
            }
        } else {
            intent.putExtra("extra_fragment", SharedDeviceSettingFragment.class);
            intent.putExtra("device_item", device);
        }
        // NEW_TASK allows the activity to start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void openDeviceSettings(DeviceItem stationDevice, AccessItem accItem) {
        // sound and light
        if (accItem.device_type == 17) {
            startFragment(SoundLightFragment.newInstance(stationDevice, accItem));
        } else {
            startFragment(AccessoryDetailFragment.newInstance(stationDevice, accItem));
        }
    }
}
