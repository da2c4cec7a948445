/*
 * Shows the devices linked to a parent device as a grid of channels, and opens one per-channel
 * setting screen when a channel is tapped. The fragment type in the arguments picks that screen.
 * onCreate reads the device and type, initViews builds the grid and adapter, and initTitle sets
 * the title and calls refreshChannels. refreshChannels gathers the passive_device physical ids,
 * and loadDevices looks them up through DeviceManager. A worker thread then pairs each result with
 * its channel id, sorts the list and pads it with placeholders. The handler hands that list to the
 * UI thread, swaps channelItems and notifies ChannelGridAdapter, which reads the same list as
 * onItemClick.
 */
package com.cydedex.ui.devset;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.ui.devset.zonedetection.ZoneDecPlayActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NvrPipeSelectFragment extends BaseFragment2 implements AdapterView.OnItemClickListener {

    protected GridView gridView;

    protected DeviceItem deviceItem;

    /**
     * Backs both the grid and the positions in onItemClick; refreshChannels clears it in place,
     * while the handler replaces the whole reference with the padded list.
     */
    protected List<ChannelItem> channelItems = new ArrayList<ChannelItem>();

    protected ChannelGridAdapter adapter;

    /**
     * Selects both the title and the screen opened on tap: 0 night vision, 1 zone detection, 2
     * sound detection, 3 volume, 4 frame rate. onCreate overwrites this start value and uses -1
     * when the argument is missing; any value outside 0 to 4 gives no title and taps that do
     * nothing.
     */
    private int fragmentType = -2;

    /**
     * A Handler created without a Looper binds to the thread that builds the fragment, so
     * handleMessage runs there and may touch the adapter.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 10001 equals MESSAGE_REFRESH_DEVICE, the value loadDevices sends; other messages are
            // ignored.
            if (msg.what == 10001) {
                channelItems = (List<ChannelItem>) msg.obj;
                notifyDataChanged();
            }
        }
    };

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_nvr_pipe_select_device, null);
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        switch (fragmentType){
            case 0: // 设备夜视功能
                setTitle(R.string.txt_setting_item_night_vision);
                break;

            case 1: // 设备区域检测
                setTitle(R.string.txt_setting_item_zone_detection);
                break;

            case 2: // 声音检测
                setTitle(R.string.txt_setting_item_sound_detection);
                break;

            case 3: // 音量设置
                setTitle(R.string.dev_setting_volume_upper);
                break;

            case 4: // 设备视频帧率
                setTitle(R.string.txt_setting_item_frame_rate);
                break;

            default:
                break;
        }

        // Loading starts only when the device has a passive_device list. This method also relies
        // on initViews having already set gridView.
        if (deviceItem.passive_device != null) {
            refreshChannels();
        }

        gridView.setOnItemClickListener(this);
    }

    @Override
    protected void initViews() {
        adapter = new ChannelGridAdapter();
        gridView = (GridView) findView(R.id.item_conatiner);
        gridView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // deviceItem is used later without a null check, so the arguments must carry
        // "device_item".
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        fragmentType = intFromArguments("extra_fragment_type", -1);
    }

    /**
     * Builds the id list for loadDevices. With an empty passive_device list the ids stay null,
     * loadDevices returns at once, and channelItems stays empty after the clear.
     */
    protected void refreshChannels() {
        channelItems.clear();
        List<String> deviceIdList = null;

        if (!SystemUtils.isListEmpty(deviceItem.passive_device)) {
            for (int i = 0; i < deviceItem.passive_device.size(); i++) {
                AccessItem item = deviceItem.passive_device.get(i);

                if (deviceIdList == null)
                    deviceIdList = new ArrayList<String>();

                deviceIdList.add(item.physical_id);
            }
        }

        loadDevices(deviceIdList);
    }

    /**
     * 获取设备信息，并显示。
     */
    private void loadDevices(List<String> ids) {
        // Nothing is loaded when DeviceManager has no instance or there are no ids, so no message
        // reaches the handler.
        DeviceManager manager = DeviceManager.getInstance();
        if (manager == null || ids == null)
            return;

        manager.selectByPhysicalIds(ids, new DeviceManager.DeviceItemsCallback() {

            @Override
            public void onResult(final List<DeviceItem> items) {
                // The callback result is processed on a new background thread; only the finished
                // list goes back through the handler.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        List<ChannelItem> newItems = new ArrayList<ChannelItem>();
                        // Each returned device is matched to the passive_device entry with the
                        // same physical_id to get its channel id. Null results and devices with no
                        // matching entry are dropped, and the first matching entry wins.
                        for (int i = 0; items != null && i < items.size(); i++) {
                            DeviceItem item = items.get(i);
                            if (item == null)
                                continue;

                            for (int j = 0; j < deviceItem.passive_device.size(); j++) {
                                AccessItem accessItem = deviceItem.passive_device.get(j);
                                if (item.physical_id.equals(accessItem.physical_id)) {
                                    newItems.add(new ChannelItem(item, accessItem.channel_id));
                                    break;
                                }
                            }
                        }
                        // Sorts by channel id ascending via ChannelItem.compareTo; placeholders
                        // are appended after sorting, so they always sit at the end.
                        Collections.sort(newItems);

                        // An empty result sends no message, so the grid keeps whatever list it
                        // had.
                        if (!SystemUtils.isListEmpty(newItems)) {
                            // 补齐占位项，使每行三个
                            int mod = newItems.size() % 3;
                            // Example: 4 channels give mod 1 and num 2, so two placeholders make 6
                            // cells. 3 channels give num 3, which the loop condition rejects, so
                            // no placeholder is added.
                            int num = 3 - mod;
                            for (int j = 0; num != 3 && j < num; j++) {
                                ChannelItem subItem = new ChannelItem(null, 0);
                                subItem.isPlaceholder = true;
                                newItems.add(subItem);
                            }
                            // The list is handed to the handler and this thread does not touch it
                            // again.
                            Message msg = Message.obtain();
                            msg.what = MESSAGE_REFRESH_DEVICE;
                            msg.obj = newItems;
                            handler.sendMessage(msg);
                        }

                    }
                }).start();
            }
        });
    }

    protected void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    static final int MESSAGE_REFRESH_DEVICE = 10001;


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // position indexes the padded list, so a tap can land on a placeholder cell, which is
        // ignored below.
        ChannelItem item = channelItems.get(position);

        if (item == null || item.isPlaceholder)
            return;

        // This local shadows the field: from here deviceItem is the tapped channel's device, not
        // the parent passed in the arguments.
        DeviceItem deviceItem = item.deviceItem;

        switch (fragmentType){
            case 0: // 设备夜视功能
                // Every case checks isExtendValid before opening a screen; when the check fails, a
                // toast built from the feature name says the device does not support that setting.
                if (deviceItem.isExtendValid(2, true)) {
                    // Type 36 with capacity "56" opens the low-power screen. Type 31 passes hub_id
                    // and hub_type instead of the device's own id and type. All other devices use
                    // physical_id and device_type.
                    if (deviceItem.type() == 36
                            && deviceItem.device_capacities.contains("56")) {

                        pushFragment(NightVisionLowpowerFragment.newInstance(deviceItem.physical_id, deviceItem.device_type, deviceItem.channel_id));

                    } else if (deviceItem.type() == 31) {
                        pushFragment(NightVisionFragment.newInstance(deviceItem.hub_id, deviceItem.hub_type, deviceItem.channel_id));
                    } else {
                        pushFragment(NightVisionFragment.newInstance(deviceItem.physical_id,deviceItem.device_type, deviceItem.channel_id));
                    }
                } else {
                    AppUtils.showShortToast(String.format(getResources().getString(R.string.tip_this_device_dose_not_support_settings),
                            getResources().getString(R.string.txt_setting_item_night_vision)));
                }
                break;

            case 1: // 设备区域检测
                if (deviceItem.isExtendValid(1, true)) {

                    // Zone detection opens a separate activity with the whole device, while the
                    // other cases push a fragment.
                    ZoneDecPlayActivity.start(getContext(), deviceItem);
                } else {
                    AppUtils.showShortToast(String.format(getResources().getString(R.string.tip_this_device_dose_not_support_settings),
                            getResources().getString(R.string.txt_setting_item_zone_detection)));
                }

                break;

            case 2: // 声音检测
                // Both extension checks must pass here, and they are called with false where the
                // other cases pass true.
                if (deviceItem.isExtendValid(2, false) && deviceItem.isExtendValid(11, false)) {
                    pushFragment(SoundDetectionFragment.newInstance(deviceItem.physical_id, deviceItem.device_type));
                } else {
                    AppUtils.showShortToast(String.format(getResources().getString(R.string.tip_this_device_dose_not_support_settings),
                            getResources().getString(R.string.txt_setting_item_sound_detection)));
                }

                break;

            case 3: // 音量设置
                if (deviceItem.isExtendValid(7, true)) {
                    pushFragment(DeviceVolumeFragment.newInstance(deviceItem));
                } else {
                    AppUtils.showShortToast(String.format(getResources().getString(R.string.tip_this_device_dose_not_support_settings),
                            getResources().getString(R.string.dev_setting_volume_upper)));
                }

                break;

            case 4: // 设备视频帧率

                if (deviceItem.isExtendValid(14, true)) {
                    pushFragment(FrameRateFragment.newInstance(deviceItem));
                } else {
                    AppUtils.showShortToast(String.format(getResources().getString(R.string.tip_this_device_dose_not_support_settings),
                            getResources().getString(R.string.txt_setting_item_frame_rate)));
                }

                break;

            default:
                break;
        }

    }


    /**
     * As an inner class it reads the fragment's current channelItems on every call, so the handler
     * can swap the list and then just notify.
     */
    class ChannelGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (channelItems == null)
                return 0;
            return channelItems.size();
        }

        @Override
        public ChannelItem getItem(int position) {
            if (channelItems == null || position >= channelItems.size())
                return null;

            return channelItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private void bindView(ChannelViewHolder holder, ChannelItem item) {
            // A placeholder keeps its cell but hides its content with INVISIBLE rather than GONE,
            // so the last row still lays out three columns.
            if (item.isPlaceholder) {
                holder.container.setVisibility(View.INVISIBLE);
                return;
            }

            // A recycled view may come from a placeholder cell, so visibility is restored before
            // binding. The channel label below shows channelId + 1, so channel 0 appears as
            // channel 1.
            holder.container.setVisibility(View.VISIBLE);

            // 设置设备名称，房间名称，设备图标
            holder.deviceName.setText(getString(R.string.txt_nvrmgr_item_channel, "" + (item.channelId + 1)));
            holder.roomName.setText(item.deviceItem.device_name);
            // The local icon is set first as a default, then ImageLoader fetches the model's icon
            // from a tokenised URL into the same view.
            holder.icon.setActualImageResource(R.drawable.dev_icon_ipc);
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(item.deviceItem.device_model)), holder.icon);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ChannelItem item = getItem(position);
            ChannelViewHolder holder = null;

            // New cells are inflated and their child views cached in the tag; recycled cells reuse
            // the cached holder instead of looking the views up again.
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.item_zone_detect_nvr_device_select, null);
                holder = new ChannelViewHolder();
                holder.icon = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
                holder.roomName = (TextView) convertView.findViewById(R.id.tv_room_name);
                holder.deviceName = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.container = convertView.findViewById(R.id.rl_container);
                convertView.setTag(holder);
            } else {
                holder = (ChannelViewHolder) convertView.getTag();
            }

            bindView(holder, item);

            return convertView;
        }
    }


    /**
     * Caches the child views of one grid cell for getView and bindView.
     */
    private static class ChannelViewHolder {
        public SimpleDraweeView icon = null;
        public TextView roomName = null;
        public TextView deviceName = null;
        public View container;
    }

    /**
     * One grid cell: a device with its channel id, or a placeholder with no device and channel 0
     * that only pads the last row.
     */
    public class ChannelItem implements Comparable<ChannelItem> {

        DeviceItem deviceItem;

        int channelId;

        boolean isPlaceholder = false;

        public ChannelItem(DeviceItem item, int channelId) {
            this.deviceItem = item;
            this.channelId = channelId;
        }

        @Override
        public int compareTo(ChannelItem another) {
            // Ascending by channel id; for example, channels 2, 0, 1 sort to 0, 1, 2.
            return Integer.valueOf(this.channelId).compareTo(Integer.valueOf(another.channelId));
        }

    }
}
