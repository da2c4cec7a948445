/*
 * Backs a list of home-screen device rows: it filters the supplied devices, binds each row's icon,
 * name, status text and action buttons according to the device's numeric type, and sends taps to
 * the screen that fits that type. getView inflates or reuses a row, and bindItem stores the row
 * position under R.id.view_tag_index on every clickable child, so the single onClick listener can
 * find the device again in the shared devices list. Unread-alert counts in that list drive a
 * stored alert flag, which updateAlarmState rewrites whenever the list is replaced or an event
 * list is opened. While setClickEnabled(false) is in effect, clicks are ignored.
 */
package com.cydedex.ui.homedevice;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.OpReporter;
import com.cydedex.capability.CapabilityChecker;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.RequestManager;
import com.cydedex.session.CloudDeviceCache;
import com.cydedex.session.DeviceManager;
import com.cydedex.smartlock.SmartLockEntryActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.shared.SharedDeviceSettingFragment;
import com.cydedex.ui.event.AlarmListFragment;
import com.cydedex.ui.light.LightControlActivity;
import com.cydedex.ui.media.playback.CameraPlayLauncher;
import com.cydedex.ui.room.RoomLiveFragment;
import com.cydedex.ui.sensor.ceilinglamp.CeilingLampActivity;
import com.cydedex.ui.sensor.curtain.CurtainSettingActivity;
import com.cydedex.ui.sensor.curtain.CurtainThirdSettingActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * The adapter is also the one click listener for every row's container and button layouts, so each
 * handler recovers its device through the view's index tag rather than through a captured item.
 */
public class HomeDeviceAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * The adapter owns this list. setDevices copies matching entries into it instead of keeping
     * the caller's list, so later changes to the caller's list only show after setDevices runs
     * again.
     */
    private List<DeviceItem> devices;
    private DeviceManager deviceManager;
    /**
     * When false, onClick returns before any dispatch, so no row or button reacts.
     */
    private boolean clickEnabled = true;
    private Context context;
    /**
     * Both values are read once at construction and never refreshed. month is Calendar's
     * zero-based month, so December is 11, which is why getView adds 1 before comparing.
     */
    private int month, day;

    public HomeDeviceAdapter(Context context, List<DeviceItem> devices) {
        this.context = context;
        deviceManager = DeviceManager.getInstance();
        // devices is still null here, so setDevices creates the list before filling it, and it
        // also sets the stored alert flag for the initial data.
        setDevices(devices);
        Calendar c = Calendar.getInstance();
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        Logger.logInfo("month:" + month + "   day:" + day);
    }

    /**
     * 打开事件列表界面
     *
     * @param item     设备信息
     * @param position 点击位置
     */
    private void openEventList(DeviceItem item, int position) {
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", AlarmListFragment.class);
        // An item with a hub id normally gets both the hub id and its own id. For type 0,
        // findHubDevice checks whether the hub lists this item among its passive devices; if it
        // does, only the item's own physical id goes out, under the hub extra.
        if (item.hub_id != null && !item.hub_id.equalsIgnoreCase("")) {
            if (item.type() == 0) {
                DeviceItem deviceItem = findHubDevice(item);
                if (deviceItem != null) {
                    intent.putExtra("extra_hub_physical_id", item.physical_id);
                } else {
                    intent.putExtra("extra_hub_physical_id", item.hub_id);
                    intent.putExtra("extra_physical_id", item.physical_id);
                }
            } else {
                intent.putExtra("extra_hub_physical_id", item.hub_id);
                intent.putExtra("extra_physical_id", item.physical_id);
            }
        } else {
            // Without a hub id, the item's own physical id is sent as the hub id and no separate
            // device id is added.
            intent.putExtra("extra_hub_physical_id", item.physical_id);
        }
        // Type 65535 is the same type that bindIcon draws with the group icon.
        if (item.type() == 65535) {
            intent.putExtra("extra_is_group", true);
        }
        context.startActivity(intent);
        // The unread count is reset only after the activity is started. notifyDataSetChanged then
        // redraws the row as "no new alerts", and updateAlarmState clears the stored flag unless
        // another row still has unread alerts.
        devices.get(position).no_read_num = 0;
        notifyDataSetChanged();
        updateAlarmState(devices);
    }

    private void updateLightVisibility(ViewHolder vh, DeviceItem item) {
        // Only types 6 and 14 show the light button; every other type hides it, so a recycled row
        // never keeps a stale button.
        if (item.type() == 6 || item.type() == 14) {
            vh.lightLayout.setVisibility(View.VISIBLE);
        } else {
            vh.lightLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 设置吸顶灯
     */
    private void openCeilingLamp(DeviceItem item) {
        String hubId = item.hub_id;
        final String physicalId = item.physical_id;
        // The tap does nothing without a hub id. Otherwise the hub is loaded asynchronously and
        // the lamp's entry is looked up by its physical id; if the hub or the entry is missing,
        // nothing opens and no message is shown.
        if (!TextUtils.isEmpty(hubId)) {
            deviceManager.getDeviceAsync(hubId, new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem selected) {
                    if (selected != null) {
                        AccessItem sub = selected.getAccessItem(physicalId);
                        if (sub != null) {
                            //把吸顶灯信息传递过去
                            Intent intent = new Intent(context, CeilingLampActivity.class);
                            intent.putExtra("device_item", selected);
                            intent.putExtra("extra_access_item", sub);
                            // NEW_TASK lets startActivity succeed from a context that is not an
                            // Activity, which matters here because the call runs later in a
                            // callback.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    private void updatePlayButtons(ViewHolder vh, DeviceItem item) {
        // The capability check comes first, so a supported type hides both buttons even if a later
        // branch would match it. Type 31 keeps only live view, type 25 hides both, and all
        // remaining types show both.
        if (CapabilityChecker.isFeatureSupported(item.type())
                || item.type() == 15 || item.type() == 16 || item.type() == 19) {
            vh.playBackLayout.setVisibility(View.GONE);
            vh.playLiveLayout.setVisibility(View.GONE);
        } else if (item.type() == 31) {
            vh.playBackLayout.setVisibility(View.GONE);
            vh.playLiveLayout.setVisibility(View.VISIBLE);
        } else if (item.type() == 25) {
            vh.playBackLayout.setVisibility(View.GONE);
            vh.playLiveLayout.setVisibility(View.GONE);
        } else {
            vh.playBackLayout.setVisibility(View.VISIBLE);
            vh.playLiveLayout.setVisibility(View.VISIBLE);
        }
    }

    private void openLightControl(View v) {
        // The index is the position bindItem stored on this button for the row's latest bind.
        int index = (int) v.getTag(R.id.view_tag_index);
        DeviceItem selected = devices.get(index);
        //直接到灯控制界面
        Intent intent = new Intent(context, LightControlActivity.class);
        intent.putExtra("extra_device_id", selected.physical_id);
        context.startActivity(intent);
    }

    private void bindIcon(ViewHolder vh, DeviceItem item) {
        // Types 65535, 32, 33 and 29 get fixed drawables. A capability-supported type without a
        // model uses the accessory icon table. Everything else falls to the last branch.
        if (item.type() == 65535) {
            vh.deviceIcon.setImageResource(R.drawable.dev_icon_group);
        } else if (item.type() == 32) {
            vh.deviceIcon.setImageResource(R.drawable.dev_icon_ceiling_lamp);
        } else if (item.type() == 33) {
            vh.deviceIcon.setImageResource(R.drawable.dev_icon_curtain_third);
        } else if (item.type() == 29) {
            vh.deviceIcon.setImageResource(R.drawable.product_icon_lock);
        } else if (TextUtils.isEmpty(item.device_model) && CapabilityChecker.isFeatureSupported(item.type())) {
            vh.deviceIcon.setImageResource(AccessItem.getAccIcon(item.type()));
        } else {
            // The placeholder is set first so the row shows an icon while the model-specific
            // image, fetched with a token-bearing URL at 100x100, is still loading.
            vh.deviceIcon.setImageResource(R.drawable.dev_icon_ipc);
            String url = ApiUrls.getIconUrl(item.device_model);
            url = UrlUtils.buildUrlWithToken(url);
            ImageLoader.setViewImage(url, vh.deviceIcon, 100, 100);
        }
    }

    private void updateAlarmState(List<DeviceItem> devices) {
        // Any positive count sets "Alert"; counts of 0 or -1 do not. For example, counts of -1, 0
        // and 3 store "Alert", while an empty list stores an empty string.
        boolean isAlert = false;
        for (DeviceItem item : devices) {
            if (item.no_read_num > 0) {
                isAlert = true;
            }
        }
        if (isAlert) {
            UserPrefs.putString("key_alarm_info_new", "Alert");
        } else {
            UserPrefs.putString("key_alarm_info_new", "");
        }
    }

    private void bindItem(int position, View itemView, ViewHolder vh) {
        // Order matters only in that every visibility setter runs on each bind, so a reused row
        // never keeps the previous device's button states.
        DeviceItem item = devices.get(position);
        bindIcon(vh, item);
        vh.deviceName.setText(item.getDeviceName());
        bindStatus(vh, item);
        updatePlayButtons(vh, item);
        updateLightVisibility(vh, item);
        updateIrrigationVisibility(vh, item);
        // Tags are rewritten on every bind because a reused row still carries the previous
        // position. onClick and its helpers read this tag to index devices.
        itemView.setTag(R.id.view_tag_index, position);
        vh.container.setTag(R.id.view_tag_index, position);
        vh.container.setOnClickListener(this);
        vh.playLiveLayout.setTag(R.id.view_tag_index, position);
        vh.playLiveLayout.setOnClickListener(this);
        vh.playBackLayout.setTag(R.id.view_tag_index, position);
        vh.playBackLayout.setOnClickListener(this);
        vh.lightLayout.setTag(R.id.view_tag_index, position);
        vh.lightLayout.setOnClickListener(this);
        vh.irrigationLayout.setTag(R.id.view_tag_index, position);
        vh.irrigationLayout.setOnClickListener(this);
    }

    private void openRoomLive(DeviceItem device) {
        ArrayList<String> ids = new ArrayList<>();
        // passive_device must not be null here. Its physical ids are passed so the room screen can
        // load those devices together with the hub device itself.
        for (int i = 0; i < device.passive_device.size(); i++) {
            ids.add(device.passive_device.get(i).physical_id);
        }

        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", RoomLiveFragment.class);
        intent.putExtra("all_device", false);
        intent.putStringArrayListExtra("extra_id_list", ids);
        intent.putExtra("extra_title", device.getDeviceName());
        intent.putExtra("extra_hub_device", device);
        intent.putExtra("extra_show_setting", true);
        context.startActivity(intent);
    }

    private void handleItemClick(View v) {
        int index = (int) v.getTag(R.id.view_tag_index);
        DeviceItem item = devices.get(index);
        // Types 15 and 16 go to settings, 30 to room live, 28 and 33 to the two curtain screens,
        // 29 to the lock and 32 to the ceiling lamp. All other types, groups included, open the
        // event list.
        if (item.type() == 15 || item.type() == 16) {
            openDeviceSettings(item);
        } else if (item.type() == 30) {
            openRoomLive(item);
        } else if (item.type() == 28) {
            openCurtainSettings(item);
        } else if (item.type() == 33) {
            openCurtainThirdSettings(item);
        } else if (item.type() == 29) {
            openSmartLock(item);
        } else if (item.type() == 32) {
            openCeilingLamp(item);
        } else {
            // The index is passed along so openEventList can clear the unread count of this exact
            // row.
            openEventList(item, index);
        }
    }

    private void bindStatus(ViewHolder vh, DeviceItem item) {
        if (item.type() == 15 || item.type() == 16) {
            // For these types the status line shows only online or offline, never alert counts.
            vh.statusText.setText(item.isOnline() ? R.string.online : R.string.offline);
        } else if (item.type() == 19) {
            if (item.isOnline()) {
                // When temp_show_type is 0 the stored temperature is shown unchanged; otherwise it
                // is converted by fahrenheitToCelsius. Both values are truncated toward zero by
                // the int cast, so a humidity of 45.8 shows as 45.
                int fahrenheit = (int) (item.temp_show_type == 0 ? item.current_temp
                        : SystemUtils.fahrenheitToCelsius(item.current_temp));
                int humidity = (int) item.current_hum;
                vh.statusText.setText(String.format(AppUtils.getStringById(R.string.txt_thermostat_temp_humi), fahrenheit, humidity));
            } else {
                vh.statusText.setText(R.string.offline);
            }
        } else if (item.type() == 25) {
            if (item.isOnline()) {
                // next_water_time is in seconds and is multiplied by 1000 for the formatter. A
                // value of 0 means no schedule, and the 12-hour "hh:mm a" pattern adds the AM/PM
                // marker.
                if(item.next_water_time != 0){
                    vh.statusText.setText(context.getResources().getString(R.string.txt_schedule_next) + TimeUtils.formatLocal("dd/MM hh:mm a", item.next_water_time * 1000L));
                }else{
                    vh.statusText.setText(context.getResources().getString(R.string.txt_schedule_no_plan));
                }
            } else {
                vh.statusText.setText(R.string.offline);
            }
        }else if (item.type() == 29) {
            if (item.isOnline()) {
                // Only 0 counts as unlocked; any other value of locked shows as locked.
                if (item.locked == 0){
                    vh.statusText.setText(R.string.txt_smartlock_device_list_status_unlocked);
                }else {
                    vh.statusText.setText(R.string.txt_smartlock_device_list_status_locked);
                }
            }else {
                vh.statusText.setText(R.string.offline);
            }
        } else {
            // -1 shows "no new alerts" only for capability-supported types and a blank line
            // otherwise. 0 shows "no new alerts". Any other value, including 1, larger counts and
            // negatives below -1, shows "new alert".
            switch (item.no_read_num) {
                case -1:
                    if(CapabilityChecker.isFeatureSupported(item.type())){
                        vh.statusText.setText(R.string.no_new_alerts);
                    }else {
                        vh.statusText.setText("");
                    }
                    break;
                case 0:
                    vh.statusText.setText(R.string.no_new_alerts);
                    break;
                case 1:
                    vh.statusText.setText(R.string.has_new_alert);
                    break;
                default:
                    vh.statusText.setText(R.string.has_new_alert);
                    break;
            }
        }
    }

    private void onLightClick(View v) {
        openLightControl(v);
    }

    private void onPlayLiveClick(View v) {
        openMedia(v, 0);
    }

    private void onPlayBackClick(View v) {
        int index = (int) v.getTag(R.id.view_tag_index);
        DeviceItem selected = devices.get(index);

        // This writes to the shared list item, so a type-14 device keeps support_cvr at 1 for
        // later clicks and for any other reader of that object.
        if (selected.type() == 14) {
            selected.support_cvr = 1;
        }
        // Devices that are not owned skip every check below and go straight to openMedia with mode
        // 2.
        if (selected.isOwned()) {
            // With support_cvr at 0, groups still use openMedia mode 2, while single devices
            // launch with the mode argument 1.
            if (selected.support_cvr == 0) {
                if (selected.type() == 65535) {
                    Log.e("aaa", "A00A");
                    openMedia(v, 2);
                } else {
                    Log.e("aaa", "A00B");
                    CameraPlayLauncher.launchCameraPlay(context, selected, 0, 1, 0, false);
                }
            } else {
                // A nonzero if_cvr short-circuits to openMedia mode 2 without consulting the cloud
                // cache.
                if (selected.if_cvr != 0) {
                    Log.e("aaa", "A00C");
                    openMedia(v, 2);
                } else {
                    // The cloud record, if cached, picks the play mode. Statuses 2 and 6 use mode
                    // 4; statuses 0, 1, 3, 4 and 5 use mode 3; any other status, or no record at
                    // all, falls back to openMedia mode 2.
                    CloudDeviceItem cloudDevice = CloudDeviceCache.getInstance().findByPhysicalId(selected.physical_id);
                    if (null != cloudDevice) {
                        Log.e("aaa", "A001");
                        switch (cloudDevice.status) {
                            case 0:
                                Log.e("aaa", "A002");
                                CameraPlayLauncher.playCamera(context, selected, 0, 3, 0);
                                break;
                            case 1:
                                Log.e("aaa", "A003");
                                CameraPlayLauncher.playCamera(context, selected, 0, 3, 0);
                                break;
                            case 2:
                                Log.e("aaa", "A004");
                                CameraPlayLauncher.playCamera(context, selected, 0, 4, 0);
                                break;
                            case 3:
                                Log.e("aaa", "A005");
                                CameraPlayLauncher.playCamera(context, selected, 0, 3, 0);
                                break;
                            case 4:
                                Log.e("aaa", "A006");
                                CameraPlayLauncher.playCamera(context, selected, 0, 3, 0);
                                break;
                            case 5:
                                Log.e("aaa", "A007");
                                CameraPlayLauncher.playCamera(context, selected, 0, 3, 0);
                                break;
                            case 6:
                                Log.e("aaa", "A008");
                                CameraPlayLauncher.playCamera(context, selected, 0, 4, 0);
                                break;
                            default:
                                Log.e("aaa", "A009");
                                openMedia(v, 2);
                                break;
                        }
                    } else {
                        Log.e("aaa", "A010");
                        openMedia(v, 2);
                    }
                }
            }
        } else {
            openMedia(v, 2);
        }
    }

    /**
     * mode is 0 from the live button and 2 from the playback paths, and it is handed on unchanged
     * to the player.
     */
    private void openMedia(View v, final int mode) {
        int index = (int) v.getTag(R.id.view_tag_index);
        final DeviceItem item = devices.get(index);
        // For groups, the member devices are resolved asynchronously and filled into the item
        // before playback, so nothing plays until the callback arrives.
        if (item.type() == 65535) {
            deviceManager.selectByPhysicalIds(item.members, new DeviceManager.DeviceItemsCallback() {
                @Override
                public void onResult(List<DeviceItem> list) {
                    item.fillDevices(list);
                    CameraPlayLauncher.playCamera(context, item, 0, mode, 0);
                }
            });
        } else if (item.type() == 8) {
            ArrayList<AccessItem> accessItems = item.passive_device;
            if (null != accessItems && accessItems.size() > 0) {
                // This only asks the manager to load the first passive device; the result is not
                // used here, and playback starts without waiting for it.
                deviceManager.getDeviceAsync(item.passive_device.get(0).physical_id, null);
            }
            // Mode 2 goes through launchCameraPlay with its last argument false; other modes use
            // playCamera. The final else branch makes the same split.
            if (mode == 2) {
                CameraPlayLauncher.launchCameraPlay(context, item, 0, mode, 0, false);
            } else {
                CameraPlayLauncher.playCamera(context, item, 0, mode, 0);
            }
        } else if (item.type() == 31) {
            String doorbellId = item.hub_id;
            // The device named by hub_id is loaded and copied, and then this item's channel,
            // names, hub fields, battery and capacity fields are laid over the copy. The player
            // therefore gets the hub's data under this item's identity. If the lookup returns
            // null, nothing plays.
            deviceManager.getDeviceAsync(doorbellId, new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem selected) {
                    if (selected != null) {
                        DeviceItem dev = (DeviceItem) selected.copy();
                        // The chained assignment sets both the copy's channel_id and the local
                        // channel, which replaces the usual 0 channel argument.
                        int channel = dev.channel_id = item.channel_id;
                        dev.device_name = dev.real_name = item.device_name;
                        dev.hub_id = item.hub_id;
                        dev.hub_type = item.hub_type;
                        dev.battery_level = item.battery_level;
                        dev.device_extend_capacity = item.device_extend_capacity;
                        dev.device_supply_capacity = item.device_supply_capacity;
                        CameraPlayLauncher.playCamera(context, dev, channel, mode, 0);
                    }
                }
            });
        } else if (item.type() == 36 || item.type() == 38) {
            // Types 36 and 38 always use playCamera, even in mode 2.
            CameraPlayLauncher.playCamera(context, item, 0, mode, 0);
        } else {
            if (mode == 2) {
                CameraPlayLauncher.launchCameraPlay(context, item, 0, mode, 0, false);
            } else {
                CameraPlayLauncher.playCamera(context, item, 0, mode, 0);
            }
        }
    }

    private void openDeviceSettings(DeviceItem item) {
        Intent intent = new Intent(context, StandardActivity2.class);
        // Owned devices open the full settings screen, which receives only the physical id. Shared
        // devices open the shared settings screen, which receives the whole item.
        if (item.isOwned()) {
            intent.putExtra("extra_fragment", DeviceSettingFragment.class);
            intent.putExtra("extra_physical_id", item.physical_id);
        } else {
            intent.putExtra("extra_fragment", SharedDeviceSettingFragment.class);
            intent.putExtra("device_item", item);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void updateIrrigationVisibility(ViewHolder vh, DeviceItem item) {
        // Only type 25 shows the irrigation button, matching the schedule status that bindStatus
        // writes for that type.
        if (item.type() == 25) {
            vh.irrigationLayout.setVisibility(View.VISIBLE);
        } else {
            vh.irrigationLayout.setVisibility(View.GONE);
        }
    }

    public void openCurtainSettings(DeviceItem item) {
        // An offline curtain shows a toast and opens nothing; the same guard is used in
        // openCurtainThirdSettings and openSmartLock.
        if (!item.isOnline()) {
            AppUtils.showCenteredToastRes(R.string.device_is_offline);
            return;
        }

        Intent it = new Intent(context, CurtainSettingActivity.class);
        it.putExtra("extra_device_id", item.physical_id);
        it.putExtra("extra_device_type", item.type());
        context.startActivity(it);
    }

    public void openCurtainThirdSettings(DeviceItem item) {
        if (!item.isOnline()) {
            AppUtils.showCenteredToastRes(R.string.device_is_offline);
            return;
        }
        Intent it = new Intent(context, CurtainThirdSettingActivity.class);
        it.putExtra("extra_device_id", item.physical_id);
        it.putExtra("extra_device_type", item.type());
        // Unlike openCurtainSettings, this screen also receives the hub id and hub type.
        it.putExtra("extra_device_hub_id", item.hub_id);
        it.putExtra("extra_device_hub_type", item.hub_type);
        context.startActivity(it);
    }

    @Override
    public int getCount() {
        // setDevices always leaves a list in place, so the null check only guards calls made
        // before construction finishes.
        return devices != null ? devices.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across calls to setDevices.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A row is inflated only when there is nothing to reuse. Its child views are cached once
        // in a ViewHolder stored as the row's tag, and later binds read them from there.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_home_device_mode, null);
            vh = new ViewHolder();
            vh.container = convertView.findViewById(R.id.ll);
            vh.deviceIcon = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
            vh.deviceName = (TextView) convertView.findViewById(R.id.tv_device_name);
            vh.statusText = (TextView) convertView.findViewById(R.id.tv_status);
            vh.playBackLayout = convertView.findViewById(R.id.ll_play_back);
            vh.playLiveLayout = convertView.findViewById(R.id.ll_play_live);
            vh.lightLayout = convertView.findViewById(R.id.ll_light);
            vh.irrigationLayout = convertView.findViewById(R.id.ll_irrigation);
            vh.playLiveIcon = (ImageView) convertView.findViewById(R.id.iv_play_live);
            vh.playBackIcon = (ImageView) convertView.findViewById(R.id.iv_play_back);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // Christmas-season play icons from Dec 22 to Jan 15
        if ((month + 1) == 12 && day >= 22 || ((month + 1) == 1 && day <= 15)) {
            vh.playLiveIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            vh.playBackIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            vh.playLiveIcon.setImageResource(R.drawable.ic_playlive_chrismes);
            vh.playBackIcon.setImageResource(R.drawable.ic_playback_chrismes);
        }

        // A failure during binding is printed and the row is still returned, possibly only partly
        // bound, so one bad item does not break the whole list.
        try {
            bindItem(position, convertView, vh);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {

        if (!clickEnabled) return;

        // Dispatch is by the tapped view's id; each branch reads the position from the index tag
        // that bindItem set.
        if (v.getId() == R.id.ll_play_live) {
            onPlayLiveClick(v);
        } else if (v.getId() == R.id.ll_play_back) {
            onPlayBackClick(v);
        } else if (v.getId() == R.id.ll_light) {
            onLightClick(v);
        } else if (v.getId() == R.id.ll) {
            handleItemClick(v);
            // After the tap has been routed, an operation with code 9 and the current time in
            // seconds is reported. The callback only logs the result code, so a failed report has
            // no effect on the UI.
            OpReporter.reportOp("", 9, System.currentTimeMillis() / 1000, "ok", new RequestManager.HttpResultListener() {
                @Override
                public void onHttpResult(int resultCode, JSONObject result) {
                    Logger.logInfoWithTag("op_report", "CODE_START_APP result:" + resultCode);
                }
            });
        }
    }

    /**
     * Takes effect on the next tap; rows already on screen are not redrawn.
     */
    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    public DeviceItem findHubDevice(DeviceItem item) {
        int channelId = -1;
        DeviceItem device = null;

        // An empty hub id returns null without touching the device manager.
        if (!TextUtils.isEmpty(item.hub_id)) {
            device = DeviceManager.getInstance().getDevice(item.hub_id);

            // The hub comes from the manager's cached lookup. It is returned only if one of its
            // passive devices has this item's physical id, compared ignoring case, with a channel
            // other than -1. A matching entry whose channel_id is -1 therefore still yields null.
            if (device != null && device.passive_device != null) {
                for (int i = 0; i < device.passive_device.size(); i++) {
                    if (item.physical_id.equalsIgnoreCase(device.passive_device.get(i).physical_id)) {
                        channelId = device.passive_device.get(i).channel_id;
                    }
                }
            }


            if (channelId != -1)
                return device;
        }
        return null;
    }

    public void setDevices(List<DeviceItem> deviceItems) {
        // The existing list is cleared and reused rather than replaced, so the adapter keeps one
        // list object for its whole life.
        if (devices != null) {
            devices.clear();
        } else {
            devices = new ArrayList<>();
        }
        if (null != deviceItems) {
            for (int i = 0; i < deviceItems.size(); i++) {
                // Entries with device_type 30 or is_owner 5 are dropped. For example, an input of
                // three devices where one has is_owner 5 leaves two rows. A null input leaves the
                // list empty and clears the stored alert flag.
                if (deviceItems.get(i).device_type != 30 && deviceItems.get(i).is_owner != 5) {
                    devices.add(deviceItems.get(i));
                }
            }
        }
        // The stored alert flag is recomputed from the filtered list, so dropped devices never
        // raise it.
        updateAlarmState(devices);
    }

    public void openSmartLock(DeviceItem deviceItem) {
        if (!deviceItem.isOnline()) {
            AppUtils.showCenteredToastRes(R.string.device_is_offline);
            return;
        }
        Intent intent = new Intent(context, SmartLockEntryActivity.class);
        // The lock screen receives the whole item rather than only its id.
        intent.putExtra("device_item", deviceItem);
        context.startActivity(intent);
    }

    /**
     * Holds the row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    private class ViewHolder {
        View container;
        SimpleDraweeView deviceIcon;
        TextView deviceName;
        TextView statusText;
        View playBackLayout;
        View playLiveLayout;
        View lightLayout;
        ImageView playLiveIcon;
        ImageView playBackIcon;
        View irrigationLayout;
    }
}
