/*
 * Shows one device's settings screen: a header with name, id and icon, a grid of on/off switches
 * and a grid of feature entries. Factory methods pack options into the arguments bundle, onCreate
 * reads them back, and initViews looks up the views that the asynchronous load in loadDevice later
 * fills. That load builds both adapters from the device's capacity values and sizes the grids.
 * Item clicks and switch toggles are handed to DeviceFeatureHelper with the loaded device, and
 * event 8 refreshes the header when the same device is updated.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.ui.setting.adapter.DeviceFunctionAdapter;
import com.cydedex.ui.setting.adapter.SwitchSettingAdapter;

@SuppressLint("ValidFragment")
public class DeviceSettingFragment extends BaseFragment2 implements AdapterView.OnItemClickListener, SwitchSettingAdapter.OnSwitchChangeListener {

    /**
     * Key passed to DeviceManager.getDeviceAsync; read from the arguments in onCreate.
     */
    private String physicalId;

    private final String TAG = "DeviceSettingFragment";

    protected DeviceItem deviceItem;
    protected SwitchSettingAdapter switchAdapter;
    protected DeviceFunctionAdapter itemAdapter;
    protected GridView switchContainer, itemsContainer;
    private View dividerLine;
    private TextView deviceNameView, deviceIdView;
    private SimpleDraweeView deviceIconView;

    private DeviceManager deviceManager;

    private boolean showTitle = true;
    private boolean isNvrSubDev = false;

    private boolean needSwipeBack = true;

    /**
     * Capacity item value that replaces the device's own; -1 means none, and any value that is not
     * above zero is ignored in loadDevice.
     */
    long hubSetting = -1;

    /**
     * Puts no hub setting in the bundle, so onCreate reads the -1 default it passes and the
     * device's own capacity items are used.
     */
    public static DeviceSettingFragment newInstance(String physicalId, boolean showTitle, boolean isNvrSubDev, boolean needSwipeBack) {
        DeviceSettingFragment fragment = new DeviceSettingFragment();
        Bundle extraData = new Bundle();
        extraData.putString("extra_physical_id", physicalId);
        extraData.putBoolean("is_show_title", showTitle);
        extraData.putBoolean("extra_is_nvr_sub_dev", isNvrSubDev);
        extraData.putBoolean("extra_need_swipe_back", needSwipeBack);
        fragment.setArguments(extraData);

        return fragment;
    }

    /**
     * Same options as newInstance plus a hub setting value that loadDevice writes over the loaded
     * device's capacity_setting_item when it is positive.
     */
    public static DeviceSettingFragment newInstanceWithHubSetting(String physicalId, boolean showTitle, boolean isNvrSubDev, boolean needSwipeBack, long hub_setting_bit) {
        DeviceSettingFragment fragment = new DeviceSettingFragment();
        Bundle extraData = new Bundle();
        extraData.putString("extra_physical_id", physicalId);
        extraData.putBoolean("is_show_title", showTitle);
        extraData.putBoolean("extra_is_nvr_sub_dev", isNvrSubDev);
        extraData.putBoolean("extra_need_swipe_back", needSwipeBack);
        extraData.putBoolean("extra_need_swipe_back", needSwipeBack);
        extraData.putLong("extra_hub_setting", hub_setting_bit);
        fragment.setArguments(extraData);

        return fragment;
    }

    /**
     * Gets the DeviceManager singleton on first use and loads the device asynchronously; the
     * callback uses views found in initViews, so those must be set before it runs.
     */
    private void loadDevice() {
        if (deviceManager == null) {
            deviceManager = DeviceManager.getInstance();
        }
        if (deviceManager != null) {
            deviceManager.getDeviceAsync(physicalId, new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDeviceLoaded(final DeviceItem deviceItem) {
                    if (deviceItem != null) {
                        DeviceSettingFragment.this.deviceItem = deviceItem;
                        // For example, hubSetting 0 or -1 keeps the device's own value, while 12
                        // replaces it before the item count is taken.
                        if (hubSetting > 0) {
                            deviceItem.capacity_setting_item = hubSetting;
                        }
                        int items_count = deviceItem.getCapacitySettingCount();
                        int switch_count = deviceItem.getCapacitySettingSwitchCount();
                        Logger.logInfoWithTag(TAG, "capacity_setting_item_count:" + items_count);
                        Logger.logInfoWithTag(TAG, "capacity_setting_switch_count:" + switch_count);
                        Logger.logInfoWithTag(TAG, "capacity_setting_switch:" + deviceItem.capacity_setting_switch);
                        Logger.logInfoWithTag(TAG, "capacity_setting_switch_status:" + deviceItem.capacity_setting_switch_status);
                        // With no switches the grid and the divider are both hidden.
                        if (switch_count == 0) {
                            switchContainer.setVisibility(View.GONE);
                            dividerLine.setVisibility(View.GONE);
                        } else {
                            switchAdapter = new SwitchSettingAdapter(getContext(), deviceItem.capacity_setting_switch, switch_count, deviceItem.capacity_setting_switch_status);
                            switchAdapter.setSwitchListener(DeviceSettingFragment.this);
                            switchContainer.setAdapter(switchAdapter);
                            switchContainer.setVisibility(View.VISIBLE);
                            if (AppUtils.isPortrait()) {
                                try {
                                    ViewGroup.LayoutParams params = switchContainer.getLayoutParams();
                                    // In portrait the grid gets 48dp per row plus half a row, e.g.
                                    // 3 switches give 48 × 3.5 = 168dp; if the layout params
                                    // cannot be set, the exception is printed and the layout
                                    // height stays.
                                    params.height =  (int) (DisplayUtils.dpToPx(getContext(), 48) * (switch_count + 0.5f));
                                    switchContainer.setLayoutParams(params);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        if (items_count == 0) {
                            itemsContainer.setVisibility(View.GONE);
                        } else {
                            // Item adapter gets the capacity value and its count, plus the NVR
                            // sub-device flag, device type and low-power flag it reads when
                            // drawing.
                            itemAdapter = new DeviceFunctionAdapter(getContext(), deviceItem.capacity_setting_item, items_count);
                            itemAdapter.active = isNvrSubDev;
                            itemAdapter.currentType = deviceItem.type();
                            itemAdapter.showMotionTitle = deviceItem.isLowpowerDevice();
                            itemsContainer.setAdapter(itemAdapter);
                            itemsContainer.setOnItemClickListener(DeviceSettingFragment.this);
                            itemsContainer.setVisibility(View.VISIBLE);
                            if (AppUtils.isPortrait()) {
                                try {
                                    ViewGroup.LayoutParams params = itemsContainer.getLayoutParams();
                                    // Exactly 48dp per item with no extra half row, e.g. 4 items
                                    // give 192dp; landscape keeps the layout's height.
                                    params.height = DisplayUtils.dpToPx(getContext(), 48) * items_count;
                                    itemsContainer.setLayoutParams(params);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        bindDeviceInfo(deviceItem);

                    } else {
                        // With no device found, the title bar is shown and the grids stay as
                        // initViews left them.
                        setTitleBarVisible(true);
                    }
                }
            });
        }
    }

    private void bindDeviceInfo(DeviceItem deviceItem) {
        String name = deviceItem.device_name;
        // Names longer than 25 characters become their first 22 plus "...", so the shown text is
        // at most 25 characters.
        if (name.length() > 25) {
            name = name.substring(0, 22) + "...";
        }
        deviceNameView.setText(name);
        deviceIdView.setText(String.format(context.getString(R.string.device_setting_device_id), deviceItem.physical_id));
        // Icon comes from the model's icon URL with a token added by UrlUtils, loaded through
        // Fresco.
        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(deviceItem.device_model)), deviceIconView);
    }

    /**
     * Forwards the change to the switch adapter; before loadDevice has built one this does
     * nothing.
     */
    protected void notifyItemChanged(int type) {
        if (switchAdapter != null) {
            switchAdapter.setSwitchState(type);
        }
    }

    @Override
    protected void initData(Bundle extraData) {
        loadDevice();
    }

    @Override
    protected void initViews() {
        // With a title, the toolbar is made transparent and its text emptied.
        if (showTitle) {
            findViewById(R.id.common_toolbar).setBackgroundResource(R.color.transparent);
            setTitle("");
        }
        switchContainer = (GridView) findViewById(R.id.switch_conatiner);
        itemsContainer = (GridView) findViewById(R.id.items_conatiner);
        dividerLine = findViewById(R.id.divider_line);
        // Divider starts hidden; loadDevice never shows it.
        dividerLine.setVisibility(View.GONE);

        deviceNameView = (TextView) findViewById(R.id.tv_device_name);
        deviceIdView = (TextView) findViewById(R.id.tv_device_id);
        deviceIconView = (SimpleDraweeView) findViewById(R.id.iv_device_icon);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults: title shown, not an NVR sub-device, swipe back keeps the field's true, hub
        // setting -1.
        physicalId = stringFromArguments("extra_physical_id");
        showTitle = booleanFromArguments("is_show_title", true);
        isNvrSubDev = booleanFromArguments("extra_is_nvr_sub_dev", false);
        needSwipeBack = booleanFromArguments("extra_need_swipe_back", needSwipeBack);
        hubSetting = longFromArguments("extra_hub_setting", -1L);
        setSwipeBack(needSwipeBack);
        if (showTitle) {
            // Menu is only enabled with a title, so item 5 exists only then.
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (showTitle) {
            // Id 5 is the same one checked in onOptionsItemSelected and onPrepareOptionsMenu.
            menu.add(Menu.NONE, 5, Menu.NONE, getString(R.string.txt_title_device_setting_general)).setIcon(R.drawable.menu_icon_device_setting_general).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Reports support unconditionally; whether swipe back is on for this instance comes from
     * setSwipeBack in onCreate.
     */
    @Override
    protected boolean isSwipeBackSupported() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.logInfoWithTag(TAG, "---pos:" + position + " --id:" + id);
        // Taps on the switch grid open nothing; taps on the item grid are routed by the adapter's
        // item type for that position.
        if (parent.getId() == switchContainer.getId()) {
            // nothing to open for the switch grid

        } else if (parent.getId() == itemsContainer.getId()) {
            // For NVR sub-devices an item of type 0 opens nothing.
            if (itemAdapter.getItemType(position) == 0 && isNvrSubDev) {
                // item type 0 is not opened for NVR sub devices

            } else {
                DeviceFeatureHelper.openDeviceFeature(this, context, itemAdapter.getItemType(position), deviceItem);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ignored until the device is loaded, so a tap before then falls through to the base
        // class.
        if (item.getItemId() == 5 && deviceItem != null) {
            // Passes whether hub_type equals 1 as well as the raw hub type.
            addFragment(SetGeneralFragment.newInstance(deviceItem, deviceItem.hub_type == 1, deviceItem.hub_type));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Android calls this only when the menu was enabled in onCreate, which is also when item 5
        // was added.
        menu.findItem(5).setVisible(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Layout is chosen by showTitle and inflated without a parent view.
        if (showTitle) {
            return inflater.inflate(R.layout.fragment_set_device_set, null);
        } else {
            return inflater.inflate(R.layout.fragment_set_device_set_no_title, null);
        }
    }

    @Override
    public void onSwitchChanged(final int pos, final int state) {
        Logger.logInfoWithTag(TAG, "---onSwitchStateChange--pos:" + pos + " state:" + state + "  hint: " + getUserVisibleHint() + "  " + deviceItem.isNvr());
        // Settings are applied only while the fragment's user-visible hint is true; otherwise the
        // toggle is just logged.
        if (getUserVisibleHint()) {
            // Passes the switch position, the adapter's setting type for that position and the new
            // state.
            DeviceFeatureHelper.applyDeviceSetting(this, context, pos, switchAdapter.getItemType(pos), deviceItem, state);
        }
    }

    @Override
    protected void handleMessage(EventMessage msg) {
        // Event 8 carries a DeviceItem; it is taken only when its physical_id matches the loaded
        // device, and then only the header is rebound, not the grids.
        if (msg.what == 8) {
            if (msg.obj != null && deviceItem != null && deviceItem.physical_id.equals(((DeviceItem) msg.obj).physical_id)) {
                this.deviceItem = (DeviceItem) msg.obj;
                bindDeviceInfo(this.deviceItem);
            }
        }
    }
}
