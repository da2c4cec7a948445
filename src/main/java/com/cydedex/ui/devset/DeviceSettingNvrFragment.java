/*
 * Shows a device's settings as a ViewPager of DeviceSettingFragment pages under a sliding tab
 * strip, with one page per channel. onCreate reads the arguments. initViewsAndEvents finds the
 * views and calls loadChannelItems, which asks DeviceManager for the child devices (passive_device
 * for multi-channel devices, members for groups), refills channelItems sorted by channelId and
 * then calls updatePager. For multi-channel devices the pager has an extra page 0 for the device
 * itself, so a page position is the list position plus one; for groups pages and list positions
 * match. Event 8 and onResume refresh the stored child devices and tab titles, and the menu item
 * with id 5 opens SetGeneralFragment for the page on screen.
 */
package com.cydedex.ui.devset;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;
import com.cydedex.ui.activity.StandardActivity3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**************************************************************************************************
 * 描述:nvr设备设置页
 *************************************************************************************************/

public class DeviceSettingNvrFragment extends BaseFragment2 {

    /**
     * Argument keys. DEVICE_ITEM is also the extra key used when opening the general settings
     * screen.
     */
    private static final String DEVICE_ITEM= "device_item";
    private static final String SELECTED_CHANNEL = "extra_selected_channel";
    private static final String IPC_MODE = "extra_boolean_ipc";

    private DeviceItem deviceItem;
    /**
     * Channel id taken from the arguments; getSelectedPageIndex turns it into a page position.
     */
    private int selectedChannel;
    /**
     * One entry per child device, cleared and rebuilt on each load and kept sorted by channelId;
     * the adapter, the menu handler and the event handlers all read it.
     */
    private List<ChannelItem> channelItems = new ArrayList<>();
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private ChannelPagerAdapter pagerAdapter;
    /**
     * When true, updatePager opens on page 0 whatever channel was selected.
     */
    private boolean isIpcMode = false;



    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.activity_device_setting_nvr, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {}


    /**
     * Finds selectedChannel's position in channelItems and adds one for the device page on
     * multi-channel devices; unknown ids fall back to page 0. Example: multi-channel, channel ids
     * [0, 2, 3], selected 2 → position 1 → page 2.
     */
    private int getSelectedPageIndex(){
        int index = findPositionByChannel(selectedChannel);
        if (index == -1){
            index = 0;
        } else {
            if (isMultiChannelDevice()){
                index += 1;
            }
        }
        return index;
    }
    private boolean isMultiChannelDevice(){
        // Type 30 counts as multi-channel here; loadChannelItems and onCreate also treat it
        // specially.
        return deviceItem.isNvr() || deviceItem.type() == 30;
    }

    /**
     * The adapter is built on the first call only; later calls refresh the existing adapter and
     * tabs. Tabs are stretched to fill the width only while the adapter has at most four
     * pages.
     */
    private void updatePager(){
        Logger.logInfoWithCaller();

        int index = getSelectedPageIndex();
        if(pagerAdapter == null){
            pagerAdapter = new ChannelPagerAdapter(getPageFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setShouldExpand(pagerAdapter.getCount() > 4 ? false : true);
            tabStrip.setViewPager(viewPager);
        }else{
            tabStrip.setShouldExpand(pagerAdapter.getCount() > 4 ? false : true);
            pagerAdapter.notifyDataSetChanged();
            tabStrip.notifyDataSetChanged();
        }
        // The page is chosen after the adapter is set or refreshed, so the index is checked
        // against the current page count.
        if(isIpcMode) {
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(index);
        }
    }
    /**
     * Linear scan returning the first position whose channelId matches, or -1 when the list is
     * empty or nothing matches.
     */
    protected int findPositionByChannel(int channel){
        int index = -1;
        if(!SystemUtils.isListEmpty(channelItems)) {
            for (int i = 0; i < channelItems.size(); i++) {
                if (channelItems.get(i).channelId == channel) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }


    /**
     * Gathers child physical ids and resolves them through DeviceManager; if none are found,
     * updatePager runs at once with channelItems as it stands.
     */
    protected void loadChannelItems(){

        List<String> list = new ArrayList<>();
        if (isMultiChannelDevice()){
            int i = 0;
            while(deviceItem.passive_device != null && i < deviceItem.passive_device.size()){
                list.add(deviceItem.passive_device.get(i).physical_id);
                i++;
            }
        } else if (deviceItem.isGroup()){
            if (!SystemUtils.isListEmpty(deviceItem.members)) {
                for (int i = 0; i < deviceItem.members.size(); i++) {
                    list.add(deviceItem.members.get(i));
                }
            }
        }

        if (list.size() > 0) {
            // channelItems is rebuilt inside this callback, so updatePager only runs once the
            // lookup has returned.
            DeviceManager.getInstance().selectByPhysicalIds(list, new DeviceManager.DeviceItemsCallback() {
                @Override
                public void onResult(List<DeviceItem> items) {
                    Logger.logInfoWithCaller();
                    int i, j;
                    channelItems.clear();

                    // Each returned device is matched to its passive_device entry by physical id.
                    // Type 30 takes the channel id from the returned device, other types from the
                    // access entry. Returned devices with no matching entry are dropped.
                    if (isMultiChannelDevice()) {
                        for (i = 0; i < items.size(); i++) {
                            DeviceItem item = items.get(i);
                            for (j = 0; j < deviceItem.passive_device.size(); j++) {
                                AccessItem accessItem = deviceItem.passive_device.get(j);
                                if (item.physical_id.equals(accessItem.physical_id)) {
                                    if(deviceItem.type() == 30)
                                    {
                                        channelItems.add(new ChannelItem(item, item.channel_id));
                                    }
                                    else
                                    {
                                        channelItems.add(new ChannelItem(item, accessItem.channel_id));
                                    }
                                    break;
                                }
                            }
                        }
                    } else if (deviceItem.isGroup()) {
                        // Group channel ids are positions among the members that were found, in
                        // members order, so missing members leave no gaps: members [a, b, c] with
                        // b not returned give a=0, c=1.
                        int playIndex = 0;
                        for (i = 0; i < deviceItem.members.size(); i++) {
                            for (j = 0; j < items.size(); j++) {
                                if (items.get(j).physical_id.equals(deviceItem.members.get(i))) {
                                    channelItems.add(new ChannelItem(items.get(j), playIndex));
                                    playIndex++;
                                    break;
                                }
                            }
                        }
                    }
                    // Sorting makes list order follow channel id, which page positions and
                    // findPositionByChannel rely on.
                    Collections.sort(channelItems, new ChannelComparator());
                    updatePager();
                }
            });
        } else {
            updatePager();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
        deviceItem = (DeviceItem) serializeFromArguments(DEVICE_ITEM);
        selectedChannel = intFromArguments(SELECTED_CHANNEL, 0);
        isIpcMode = booleanFromArguments(IPC_MODE, false);

        // For type 30 the selected channel is written into the device item itself.
        if (deviceItem.type() == 30)
        {
            deviceItem.channel_id = selectedChannel;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 5 is the one matched in onOptionsItemSelected and onPrepareOptionsMenu.
        MenuItem general_settings = menu.add(0, 5, 0, getString(R.string.txt_title_device_setting_general));
        general_settings.setIcon(R.drawable.menu_icon_device_setting_general);
        general_settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 5) {
            Intent intent = new Intent(mContext, StandardActivity3.class);
            intent.putExtra("extra_fragment", SetGeneralFragment.class);
            int index = viewPager.getCurrentItem();
            if(isMultiChannelDevice())
            {
                // Page 0 on a multi-channel device is the device itself, sent with
                // extra_is_passive_device false.
                if(index == 0)
                {
                    intent.putExtra(DEVICE_ITEM, deviceItem);
                    intent.putExtra("extra_is_passive_device", false);
                    startActivity(intent);
                }
                else
                {
                    // Page n maps to channelItems[n-1]; the launch is skipped when that position
                    // is out of range.
                    if(channelItems!=null && channelItems.size() > 0 && (index-1) < channelItems.size())
                    {
                        ChannelItem channelItem = channelItems.get(index-1);
                        if(channelItem != null)
                        {
                            intent.putExtra(DEVICE_ITEM, channelItem.device);
                            intent.putExtra("extra_is_passive_device", true);
                            intent.putExtra("extra_hub_device_type", 1);
                            startActivity(intent);
                        }
                    }
                }
            }
            else if (deviceItem.isGroup())
            {
                // Group pages map to channelItems one to one; the group's own physical_id goes
                // along as extra_group_id.
                ChannelItem channelItem = index < channelItems.size() ? channelItems.get(index) : null;
                if (channelItem != null)
                {
                    intent.putExtra(DEVICE_ITEM, channelItem.device);
                    intent.putExtra("extra_group_id", deviceItem.physical_id);
                    startActivity(intent);
                }
            }
            // Returns true for id 5 even when no activity was started.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(5).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isTitleBarEnabled() {
        return true;
    }

    @Override
    protected void initViewsAndEvents() {
        // The async lookup only refreshes device_name; the title set below uses whatever name is
        // held now.
        DeviceManager.getInstance().getDeviceAsync(deviceItem.physical_id, new DeviceManager.DeviceItemCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem item) {
                if (item != null)
                {
                    deviceItem.device_name = item.device_name;
                }
            }
        });
        // These three types get a fixed title resource instead of the device name.
        if (deviceItem.type() == 30 || deviceItem.type() == 1 || deviceItem.type() == 65535)
        {
            setTitleRes(R.string.txt_device_set);
        }
        else
        {
            setTitleText(deviceItem.getDeviceName());
        }
        viewPager = (ViewPager)findViewById(R.id.view_pager);
        tabStrip = (PagerSlidingTabStrip)findViewById(R.id.tabs);

        // Must follow the findViewById calls, because updatePager uses viewPager and tabStrip.
        loadChannelItems();
    }

    private class ChannelPagerAdapter extends FragmentStatePagerAdapter {

        public ChannelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Multi-channel devices get list size + 1 pages; others get list size. Example: 5
            // channels → 6 pages, which is over 4, so updatePager leaves the tabs unstretched.
            if (channelItems == null)
            {
                return 1;
            }
            else
            {
                return isMultiChannelDevice() == true ? channelItems.size()+1 : channelItems.size();
            }
        }

        @Override
        public Fragment getItem(int position) {
            if (isMultiChannelDevice()) {
                if(position == 0)
                {
                    // Before building the device page, each child is looked up again in
                    // DeviceManager. Any child passing isExtendValid(1, true) sets bit 0x1000 on
                    // the parent's capacity_setting_item, and isExtendValid(2, true) sets 0x8000.
                    // This code only ever sets these bits.
                    for (ChannelItem  item:channelItems)
                    {
                        // This local deviceItem hides the field, which is why the field is written
                        // through DeviceSettingNvrFragment.this.
                        DeviceItem deviceItem = DeviceManager.getInstance().getDevice(item.device.physical_id);
                        if (deviceItem != null)
                        {
                            if(deviceItem.isExtendValid(1, true))
                            {
                                DeviceSettingNvrFragment.this.deviceItem.capacity_setting_item |= 0x1000;
                            }
                            if(deviceItem.isExtendValid(2, true))
                            {
                                DeviceSettingNvrFragment.this.deviceItem.capacity_setting_item |= 0x8000;
                            }

                        }
                    }

                    // The loop variable is out of scope here, so deviceItem is the fragment's
                    // field again.
                    return DeviceSettingFragment.newInstanceWithHubSetting(deviceItem.physical_id, false, false, false, deviceItem.capacity_setting_item);
                }
                else {
                    // Channel pages pass true as the third flag, while the device page and group
                    // pages pass false.
                    return DeviceSettingFragment.newInstance(channelItems.get(position-1).device.physical_id, false, true, false);
                }
            }else{
                return DeviceSettingFragment.newInstance(channelItems.get(position).device.physical_id, false, false,false);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (isMultiChannelDevice()) {
                if(position == 0)
                {
                    return deviceItem.getDeviceName();
                }
                else
                {
                    ChannelItem channelItem = channelItems.get(position-1);
                    if (channelItem != null) {

                        // 防止出现坐标为1、10的情况
                        StringBuilder strBuilder = new StringBuilder();
                        // Two-digit label from channelId + 1 followed by the device name:
                        // channelId 0 → "CH01(name)", 8 → "CH09(name)", 9 → "CH10(name)".
                        strBuilder.append(channelItem.channelId >= 9 ? "CH" : "CH0");
                        strBuilder.append(String.valueOf(channelItem.channelId + 1));
                        strBuilder.append("(" + channelItem.device.device_name + ")");
                        return strBuilder.toString();
                    } else {
                        return deviceItem.getDeviceName();
                    }
                }
            } else {
                ChannelItem channelItem = channelItems.get(position);
                if (channelItem != null) {
                    // 防止出现坐标为1、10的情况
                    StringBuilder strBuilder = new StringBuilder();
                    strBuilder.append(channelItem.channelId >= 9 ? "CH" : "CH0");
                    strBuilder.append(String.valueOf(channelItem.channelId + 1));
                    strBuilder.append("(" + channelItem.device.device_name + ")");
                    return strBuilder.toString();
                } else {
                    return deviceItem.getDeviceName();
                }
            }
        }
    }

    @Override
    protected void handleMessage(EventMessage msg) {
        // Event 8 carries an updated DeviceItem in obj.
        switch (msg.what) {
            case 8: {
                if (msg.obj != null) {
                    String physicalId = ((DeviceItem) msg.obj).physical_id;
                    // An update to this device replaces the field and reloads every channel,
                    // rebuilding the pages.
                    if (deviceItem.physical_id.equals(physicalId)) {
                        deviceItem = (DeviceItem) msg.obj;
                        loadChannelItems();
                    } else if (selectedChannel >= 0 && selectedChannel < channelItems.size()
                            && channelItems.get(selectedChannel).device.physical_id.equals(physicalId)) {
                        channelItems.get(selectedChannel).device = (DeviceItem) msg.obj;
                        tabStrip.notifyDataSetChanged();
                    } else if (!SystemUtils.isListEmpty(channelItems)) {
                        for (int i = 0; i < channelItems.size(); i++) {
                            if (channelItems.get(i).device.physical_id.equals(physicalId)) {
                                tabStrip.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Pairs a child device with the channel id used for sorting and for tab labels.
     */
    private class ChannelItem {

        public ChannelItem(DeviceItem device, int channelId) {
            this.device = device;
            this.channelId = channelId;
        }

        DeviceItem device;

        int channelId;
    }

    public class ChannelComparator implements Comparator<ChannelItem> {

        @Override
        public int compare(ChannelItem channelItem1, ChannelItem channelItem2) {
            // Ascending by channelId; equal ids keep their order because Collections.sort is
            // stable.
            return Integer.valueOf(channelItem1.channelId).compareTo(channelItem2.channelId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume, the children are queried again and any changed name is copied into the stored
        // device. Unchanged names are skipped, and each changed name posts its own tab strip
        // refresh.
        if(channelItems.size() != 0) {
            List<String> physclalIds = new ArrayList<String>();
            for (ChannelItem item : channelItems) {
                physclalIds.add(item.device.physical_id);
            }
            DeviceManager.getInstance().selectByPhysicalIds(physclalIds, new DeviceManager.DeviceItemsCallback() {
                @Override
                public void onResult(List<DeviceItem> items) {
                    for (int i = 0; i < items.size(); i++) {
                        for (ChannelItem item : channelItems) {
                            if (item.device.physical_id.contentEquals(items.get(i).physical_id)) {
                                if (item.device.getDeviceName().contentEquals(items.get(i).getDeviceName()))
                                    continue;
                                else {
                                    item.device.device_name = items.get(i).getDeviceName();
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            tabStrip.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            });
        }
    }
}
