/*
 * Plays live video for one channel at a time of a multi-channel device, using a lazily loaded
 * pager with one page per channel and a two-column grid overlay for picking a channel. The
 * selected channel index is shared state: the launch intent, a pager swipe or a grid tap sets it,
 * and refreshTitle reads it to build the toolbar title. For a group the title is the member name,
 * for an NVR it is a passive device name looked up asynchronously, and otherwise it comes from
 * formatChannelName or the device name. Event-bus messages replace the device, close the screen or
 * reload group membership. A DeviceManager listener, added in initViewsAndEvents and removed in
 * onDestroy, keeps the group member for the current channel up to date.
 */
package com.cydedex.ui.media.multichannel;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.event.EventMessage;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.viewpagerindicator.LazyBaseViewPagerAdapter;
import com.cydedex.support.widget.viewpagerindicator.LazyViewPager;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.adapter.MultiCameraAdapter;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.DeviceSettingNvrFragment;
import com.cydedex.ui.devset.shared.SharedDeviceSettingFragment;
import com.cydedex.ui.homedevice.group.GroupDetailFragment;
import com.cydedex.ui.media.CameraPlayFragment2;
import com.cydedex.ui.media.playback.DeviceActivity;

import java.util.ArrayList;
import java.util.List;

public class SingleCameraPlayActivity extends DeviceActivity {

    private LazyViewPager playerPager;
    private PlayPagerAdapter pagerAdapter;

    private TextView titleView;

    private VisibilityListenerFrameLayout controlOverlay;
    private RecyclerView channelList;
    private MultiCameraAdapter channelAdapter;
    /**
     * Page count returned by the pager adapter. It is read from device.channelCount() in
     * initPlayerPager before the adapter is attached, so getCount never sees the initial 0.
     */
    private int channelCount = 0;

    private DeviceManager deviceManager;
    /**
     * Group member shown on the current channel. It stays null for non-group devices or when the
     * index is past the member list. refreshTitle reads it, and deviceChangeListener may replace
     * it.
     */
    private DeviceItem currentDevice;

    /**
     * Index of the channel or page on screen. It defaults to 0, can be preset by the
     * "device_channel" extra, and is returned as "extra_result_index" when the user leaves.
     */
    private int selectedChannel = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters here. selectedChannel comes from the intent before initPlayerPager, so the
     * pager opens on that page. currentDevice is resolved before the first refreshTitle, so a
     * group shows the member name at once.
     */
    @Override protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_single_camera_play);
        deviceManager = DeviceManager.getInstance();
        if (deviceManager != null) {
            // Must be paired with removeListener in onDestroy, or the listener would keep this
            // activity reachable after it is destroyed.
            deviceManager.addListener(deviceChangeListener);
        }

        Intent mIntent = getIntent();
        if (mIntent != null && mIntent.hasExtra("device_channel")) {
            selectedChannel = mIntent.getIntExtra("device_channel", 0);
        }

        if (device.isGroup()) {
            currentDevice = getCurrentDevice();
        }
        refreshTitle();
        setFullScreen(AppUtils.isPortrait());

        initPlayerPager();
        initChannelList();
    }

    private void initChannelList() {
        setTitle("");
        controlOverlay = (VisibilityListenerFrameLayout) findViewById(R.id.fl_scroll_grid_view_multi_row);
        controlOverlay.setVisibility(View.GONE);
        channelList = (RecyclerView) findViewById(R.id.scroll_grid_view_multi_row);
        // The adapter gets the whole device. Its click callback reports the tapped channel index
        // as pPicLoc.
        channelAdapter = new MultiCameraAdapter(this, device);
        channelAdapter.setOnCameraClickListener(new MultiCameraAdapter.OnCameraClickListener() {
            @Override public void onCameraClick(View convertView, int pPicLoc) {
                Logger.logInfo("onSelected channel=" + pPicLoc);
                // Tapping the channel already shown only hides the overlay. Any other channel
                // jumps the pager without animation and retitles. currentDevice is not set in this
                // branch itself.
                if (selectedChannel != pPicLoc) {
                    selectedChannel = pPicLoc;
                    playerPager.setCurrentItem(selectedChannel, false);
                    refreshTitle();
                }
                controlOverlay.setVisibility(View.GONE);
            }
        });
        channelList.setAdapter(channelAdapter);
        // Two columns, so for example six channels are laid out in three rows.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        channelList.setLayoutManager(layoutManager);
        channelList.setItemAnimator(new DefaultItemAnimator());
        controlOverlay.setVisibility(View.GONE);
        refreshTitle();
    }

    /**
     * Flips the overlay between VISIBLE and GONE. The toolbar title's click handler calls it. The
     * null check covers calls made before initChannelList has found the overlay.
     */
    public void toggleChannelList() {
        if (controlOverlay != null) {
            controlOverlay.setVisibility(controlOverlay.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            int Visibility = controlOverlay.getVisibility();

        }
    }

    /**
     * channelCount must be assigned before setAdapter, because the adapter's getCount returns it.
     */
    private void initPlayerPager() {
        channelCount = device.channelCount();
        playerPager = (LazyViewPager) findViewById(R.id.vp_player);
        pagerAdapter = new PlayPagerAdapter(getSupportFragmentManager());
        playerPager.setAdapter(pagerAdapter);
        playerPager.setOnPageChangeListener(new LazyViewPager.SimpleOnPageChangeListener() {
            // A swipe is the main path that keeps the selection, the group member and the title in
            // step.
            @Override public void onPageSelected(int position) {
                super.onPageSelected(position);
                selectedChannel = position;
                currentDevice = getCurrentDevice();
                refreshTitle();
            }
        });
        // Opens on the channel taken from the intent, or on 0.
        playerPager.setCurrentItem(selectedChannel);

    }

    /**
     * Builds one fragment per channel index, from 0 to channelCount - 1.
     */
    private class PlayPagerAdapter extends LazyBaseViewPagerAdapter {

        public PlayPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public int getCount() {
            return channelCount;
        }

        /**
         * A low-power sub-device at this index gets CameraPlayFragment2 bound to that sub-device.
         * Every other index, including those with no sub-device, gets SingleLivePlayFragment with
         * the parent device and the index.
         */
        @Override public Fragment getItem(int position) {
            DeviceItem deviceItem = device.getDevice(position);
            if (deviceItem != null && deviceItem.isLowpowerDevice()) {
                return CameraPlayFragment2.newInstance(deviceItem);
            }
            return SingleLivePlayFragment.newInstance(device, position);
        }
    }

    /**
     * The first back press only closes an open channel overlay. Otherwise it returns result code 3
     * with the selected channel before closing.
     */
    @Override
    public void onBackPressed() {
        if (controlOverlay.getVisibility() == View.VISIBLE) {
            controlOverlay.setVisibility(View.GONE);
        } else {
            Intent intent = new Intent();
            intent.putExtra("extra_result_index", selectedChannel);
            setResult(3, intent);
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Portrait passes true and landscape passes false, matching the AppUtils.isPortrait() call
     * made at start-up. Other orientations leave the screen mode unchanged.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                setFullScreen(true);
            }
            break;
            case Configuration.ORIENTATION_LANDSCAPE: {
                setFullScreen(false);
            }
            break;
        }
    }

    /**
     * Returns the group member at selectedChannel, or null when the device is not a group, has no
     * member list, or the index is past the end. For example, with 3 members and selectedChannel 3
     * it returns null.
     */
    public DeviceItem getCurrentDevice() {
        if (device.isGroup() && device.devices != null && device.devices.size() > selectedChannel) {
            return device.devices.get(selectedChannel);
        }
        return null;
    }

    private void refreshTitle() {
        // A one-element array lets the anonymous DeviceManager callback write the name while the
        // local reference stays effectively final.
        String[] deviceName = { "" };
        // A group falls back to its own name when no member matches the channel.
        if (device.isGroup()) {
            if (currentDevice != null) {
                deviceName[0] = currentDevice.device_name;
            } else {
                deviceName[0] = device.device_name;
            }
            showToolbarTitle(deviceName[0], true);
        } else if (device.isNvr()) {
            if (deviceManager == null) {
                deviceManager = DeviceManager.getInstance();
            }
            if (deviceManager != null) {
                List<String> physicalIds = null;
                // Collects the physical ids of all passive devices. An empty list leaves
                // physicalIds null, which takes the else branch below.
                for (int i = 0; i < device.passive_device.size(); i++) {
                    AccessItem accessItem = device.passive_device.get(i);
                    if (physicalIds == null) {
                        physicalIds = new ArrayList<>();
                    }
                    physicalIds.add(accessItem.physical_id);
                }
                if (deviceManager != null && physicalIds != null) {
                    // The lookup finishes asynchronously. The callback matches the passive entry
                    // whose channel_id equals selectedChannel as it is when the result arrives,
                    // then takes the name of the returned device with the same physical_id. If
                    // nothing matches, the name stays empty.
                    deviceManager.selectByPhysicalIds(physicalIds, new DeviceManager.DeviceItemsCallback() {
                        @Override public void onResult(List<DeviceItem> devices) {
                            for (AccessItem accessItem : device.passive_device) {
                                if (accessItem.channel_id == selectedChannel) {
                                    for (int i = 0; devices != null && i < devices.size(); i++) {
                                        DeviceItem item = devices.get(i);
                                        if (item != null && item.physical_id.equals(accessItem.physical_id)) {
                                            deviceName[0] = item.device_name;
                                            break;
                                        }
                                    }
                                }
                            }
                            showToolbarTitle(formatChannelName(deviceName[0], selectedChannel), true);
                        }
                    });
                } else {
                    // No passive devices, so the title is formatted from the empty name.
                    showToolbarTitle(formatChannelName(deviceName[0], selectedChannel), true);
                }
            }
        } else if (device.type() == 30) {
            // For type 30 the name stays empty, and showIcon is true only when the device reports
            // more than one channel.
            showToolbarTitle(formatChannelName(deviceName[0], selectedChannel), device.channelCount() > 1);
        } else {
            // All other devices show their own name.
            deviceName[0] = device.device_name;
            showToolbarTitle(deviceName[0], false);
        }
    }

    /**
     * The first call sets up the custom toolbar container. It makes the container clickable to
     * toggle the channel list, puts a down-arrow drawable to the right of the title and sets the
     * live-play subtitle. A non-null titleView marks that setup as done, so later calls only
     * change the text.
     */
    private void showToolbarTitle(String name, boolean showIcon) {
        if (titleView == null) {
            setTitle("");
            View toolbarTitle = mToolbar.findViewById(R.id.common_toolbar_custom_container);
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbarTitle.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    toggleChannelList();
                }
            });
            titleView = (TextView) toolbarTitle.findViewById(R.id.common_toolbar_title);
            Drawable angleDown = getResources().getDrawable(R.drawable.icon_angle_down);
            // setCompoundDrawables uses the bounds already on a drawable, so they are set here to
            // its minimum size, or the arrow would not appear.
            angleDown.setBounds(0, 0, angleDown.getMinimumWidth(), angleDown.getMinimumHeight());
            titleView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.x4));
            titleView.setCompoundDrawables(null, null, angleDown, null);
            titleView.setText(name);
            TextView subTitleView = (TextView) toolbarTitle.findViewById(R.id.common_toolbar_sub_title);
            subTitleView.setText(R.string.txt_play_live);
        }
        titleView.setText(name);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_camera_play, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Returning true is this activity's opt-in to event-bus delivery through the base class, which
     * reaches onEventComming.
     */
    @Override protected boolean isBindEventBusHere() {
        return true;
    }

    @Override protected void onDestroy() {
        if (deviceManager != null) {
            deviceManager.removeListener(deviceChangeListener);
        }
        super.onDestroy();
    }

    /**
     * Message 8 carries an updated device, 332 closes the screen, and 333 carries a renamed or
     * re-membered group. Other codes are ignored.
     */
    @Override protected void onEventComming(EventMessage pEvent) {
        switch (pEvent.what) {
            case 8: {
                if (pEvent.obj != null) {
                    DeviceItem comingDevice = (DeviceItem) pEvent.obj;
                    // An update for this device's own physical id replaces the whole device. For a
                    // group, an update for a member replaces that member in place, and the first
                    // match wins.
                    if (device.physical_id.equals(comingDevice.physical_id)) {
                        device = (DeviceItem) pEvent.obj;
                    } else {
                        if (device.isGroup()) {
                            for (int i = 0; i < device.devices.size(); i++) {
                                if (device.devices.get(i).physical_id.equals(comingDevice.physical_id)) {
                                    device.devices.set(i, comingDevice);
                                    break;
                                }
                            }
                        } else {
                            if (SystemUtils.isListEmpty(device.passive_device)) {

                            }
                        }
                    }
                    // The title and the options menu are refreshed after any non-null device
                    // update, whichever branch ran.
                    refreshTitle();
                    supportInvalidateOptionsMenu();
                }
            }
            break;
            case 332: {
                finish();
            }
            break;
            case 333: {
                // Group changes copy the group name into both gname and device_name, then reload
                // member devices by physical id. The adapter is updated with runOnUiThread,
                // because view changes must run on the main thread and the callback thread is not
                // assumed.
                DeviceItem groupItem = (DeviceItem) pEvent.obj;
                device.gname = groupItem.gname;
                device.device_name = groupItem.gname;
                device.members = groupItem.members;
                DeviceManager.getInstance().selectByPhysicalIds(groupItem.members, new DeviceManager.DeviceItemsCallback() {
                    @Override public void onResult(List<DeviceItem> devices) {
                        device.fillDevices(devices);
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                channelAdapter.setDevice(device);
                                channelAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
            break;
        }
    }

    /**
     * Home acts like the back button, so it also closes the overlay first or returns the selected
     * channel.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
            }
            break;
            case R.id.item_menu_setting: {
                onSetting();
            }
            break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Picks the settings screen. An owned group opens group details, and an owned NVR with passive
     * devices opens NVR settings at the selected channel. Any other owned device opens settings by
     * physical id, and a device that is not owned opens shared settings. The device is passed as
     * an extra on every branch except the physical-id one.
     */
    private void onSetting() {
        Intent intent = new Intent(mContext, StandardActivity2.class);
        if (device.isOwned()) {
            if (device.isGroup()) {
                intent.putExtra("extra_fragment", GroupDetailFragment.class);
                intent.putExtra("device_item", device);
                intent.putExtra("extra_is_from_device_manager_fragment", false);
            } else if (device.isNvr() && !SystemUtils.isListEmpty(device.passive_device)) {
                intent.putExtra("extra_fragment", DeviceSettingNvrFragment.class);
                intent.putExtra("device_item", device);
                intent.putExtra("extra_selected_channel", selectedChannel);
            } else {
                intent.putExtra("extra_fragment", DeviceSettingFragment.class);
                intent.putExtra("extra_physical_id", device.physical_id);
            }
        } else {
            intent.putExtra("extra_fragment", SharedDeviceSettingFragment.class);
            intent.putExtra("device_item", device);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Acts only for group devices, and only when the changed id matches the current member's
     * physical_id, ignoring case. It then swaps in the new item without refreshing the title. The
     * parameter named device hides the field, so the field is read through
     * SingleCameraPlayActivity.this.
     */
    private DeviceManager.DeviceChangeListener deviceChangeListener = new DeviceManager.DeviceChangeListener() {
        @Override public void onDeviceChanged(String physicalId, int status, DeviceItem device) {
            if (!(SingleCameraPlayActivity.this.device.isGroup())
                    || TextUtils.isEmpty(physicalId)
                    || currentDevice == null || !physicalId.equalsIgnoreCase(currentDevice.physical_id)) {
                return;
            }
            currentDevice = device;
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
