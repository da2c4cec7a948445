/*
 * Keeps the user's devices in step across the server, a local database table and an in-memory map
 * keyed by physical id. Most setters call DeviceApi or VoiceMessageApi and, on success, copy the
 * new value onto the DeviceItem, write it back through saveDevice or a numbered executeTask job,
 * call the caller's callback and then notify the registered DeviceChangeListeners. Reads try the
 * map first and otherwise run executeTask database jobs whose results come back through
 * OnTokenResultListener. Device and sharing lists are fetched in pages of 300 by stateful pager
 * objects, and upgrade checks pass through DeviceListHttpCallback, UpgradeQueryCallback and
 * UpgradeQueryRunnable before reaching a Handler.
 */
package com.cydedex.session;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.api.VoiceMessageApi;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.database.DatabaseHelper;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.SystemUtils;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton over DeviceItem rows; executeTask and the dao field are inherited through
 * BaseDaoManager, since they are used unqualified and not declared here.
 */
public class DeviceManager extends BaseDaoManager<DeviceItem> {

    /**
     * volatile is what makes the double-checked locking in getInstance work: a thread that sees a
     * non-null value also sees a fully constructed manager.
     */
    static private volatile DeviceManager instance = null;
    /**
     * 设备信息缓存,以设备ID为Key
     */
    private HashMap<String, DeviceItem> deviceCache = new HashMap<String, DeviceItem>(); // NOT
                                                                                         // NULL

    private Set<DeviceChangeListener> listeners = new HashSet<DeviceChangeListener>();

    /**
     * The flags passed in this class are -1 after a setting change, 268435456 when a device is
     * added or reloaded from the server, 536870912 when it is removed, or the caller's sourceType
     * from refreshDevice. With 536870912 the deviceItem is often null.
     */
    public interface DeviceChangeListener {
        void onDeviceChanged(String physicalId, int flag, DeviceItem deviceItem);
    }

    /**
     * The first null check avoids taking the lock once the instance exists, and the second, under
     * the lock, stops two threads that both saw null from each creating a manager.
     */
    static public DeviceManager getInstance() {
        if (instance == null) {
            synchronized (DeviceManager.class) {
                if (instance == null) {
                    instance = new DeviceManager();
                }
            }
        }
        return instance;
    }

    private DeviceManager() {
    }

    /**
     * Starts paging at offset 0 with a page size of 300 and request type 131059. The same
     * DevicePageFetcher asks for each following page, and for this request type it also stores the
     * merged list and reports through onDevicesStored. The callback is used without a null check
     * on that path, so it must not be null. Returns whatever getDeviceListPage returns for the
     * first page.
     */
    public boolean loadDeviceList(final DeviceCollectionCallback callback) {
        return DeviceApi.getDeviceListPage(0, 300, 131059, new DevicePageFetcher(0, callback, 131059));
    }

    /**
     * Collects the physical_id of each access entry and looks those rows up in the database. A
     * null list does nothing, and the callback then never runs.
     */
    public void queryPassiveDevices(List<AccessItem> passiveDevices, final DeviceItemsCallback callback) {
        if (null != passiveDevices) {
            final List<String> physicalIds = new ArrayList<String>();
            for (int i = 0; i < passiveDevices.size(); i++) {
                physicalIds.add(passiveDevices.get(i).physical_id);
            }

            selectByPhysicalIds(physicalIds, callback);
        }
    }

    /**
     * Copies the ids into a new list before the database lookup. A null list does nothing, and the
     * callback never runs.
     */
    public void queryDevicesByIds(List<String> ids, final DeviceItemsCallback callback) {
        if (null != ids) {
            final List<String> physicalIds = new ArrayList<String>();
            for (int i = 0; i < ids.size(); i++) {
                physicalIds.add(ids.get(i));
            }

            selectByPhysicalIds(physicalIds, callback);
        }
    }

    /**
     * Builds the IN list from the ids, each quoted and separated by commas; ids a and b'c give
     * 'a','b''c'. ids must not be null. An exception while building or starting the query is
     * printed and swallowed, and the callback then never runs.
     */
    public void selectByPhysicalIds(List<String> ids, final DeviceItemsCallback callback) {
        final StringBuilder physicalIds = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            // single quotes are doubled so an id cannot end the SQL literal
            if (i != ids.size() - 1) {
                physicalIds.append("'");
                physicalIds.append(String.valueOf(ids.get(i)).replace("'", "''"));
                physicalIds.append("'");
                physicalIds.append(",");
            } else {
                physicalIds.append("'");
                physicalIds.append(String.valueOf(ids.get(i)).replace("'", "''"));
                physicalIds.append("'");
            }
        }
        try {
            // The finished statement runs as database job 2 through queryDevicesBySql, so the
            // callback only runs if that job produces a non-null list.
            final String sql = String.format("select * FROM %s WHERE %s In (%s);", getDao().getTableName(), "physical_id", physicalIds.toString());
            queryDevicesBySql(sql, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads every stored device, picks the group whose physical_id matches groupId, and has that
     * group fill in its member devices from the same list. The synchronized keyword only covers
     * starting the query, because the result arrives later in the callback. Returns the value of
     * queryAllDevices.
     */
    public synchronized boolean getGroupDevice(final String groupId, final GroupCallback callback) {
        final boolean ret = queryAllDevices(new DeviceItemsCallback() {
            @Override
            public void onResult(List<DeviceItem> deviceItems) {
                // With no stored devices the callback is never called, so a caller cannot tell an
                // empty database from a query still in progress.
                if (deviceItems == null || deviceItems.size() <= 0) {
                    return;
                }

                DeviceItem groupItem = null;
                for (DeviceItem item : deviceItems) {
                    // The match ignores case and must also be a group, so a plain device with the
                    // same id is passed over.
                    if (item.physical_id.equalsIgnoreCase(groupId) && item.isGroup()) {
                        groupItem = item;
                        break;
                    }
                }

                if (groupItem != null) {
                    groupItem.fillDevices(deviceItems);
                }
                // If no group matched, the callback still runs, but with null.
                if (callback != null) {
                    callback.onGroupLoaded(groupItem);
                }
            }
        });

        return ret;
    }

    /**
     * Fetches alarm rows from the server since the given value and groups them by physical_id. For
     * example, rows for A, B, A give {A: [row0, row2], B: [row1]}. Returns what getUserModeList
     * returns.
     */
    public boolean queryPushAlarms(String physicalId, int since, final PushAlarmCallback callback) {
        return DeviceApi.getUserModeList(physicalId, since, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject response) {
                Map<String, List<PushAlarmItem>> alarmMap = new HashMap<String, List<PushAlarmItem>>();

                try {
                    if (ResponseUtils.isSuccess(result)) {
                        JSONArray rows = response.getJSONArray("data");
                        for (int i = 0; i < rows.length(); i++) {
                            PushAlarmItem item = PushAlarmItem.createFromJson(rows.getJSONObject(i));
                            // The list for an id is created the first time that id appears, so the
                            // order within each list follows the server's order.
                            if (!alarmMap.containsKey(item.physical_id)) {
                                alarmMap.put(item.physical_id, new ArrayList<PushAlarmItem>());
                            }

                            alarmMap.get(item.physical_id).add(item);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (callback != null) {
                        callback.onPushAlarms(result, alarmMap);
                    }
                }
            }
        });
    }

    /**
     * Passes a change to every listener. Does nothing when no listener is registered.
     */
    protected void notifyDeviceChanged(String physicalId, int flag, DeviceItem deviceItem) {
        if (listeners.size() > 0) {
            // The copy is taken under the lock and the listeners are called outside it, so a
            // listener can add or remove listeners from inside onDeviceChanged without changing
            // the set being iterated.
            Set<DeviceChangeListener> tempList = new HashSet<DeviceChangeListener>();
            synchronized (listeners) {
                for (DeviceChangeListener listener : listeners) {
                    tempList.add(listener);
                }
            }

            for (DeviceChangeListener listener : tempList) {
                listener.onDeviceChanged(physicalId, flag, deviceItem);
            }
        }
    }

    /**
     * The set holds each listener once, so adding the same instance twice still gives one call per
     * change, and a single removeListener removes it.
     */
    public void addListener(DeviceChangeListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void removeListener(DeviceChangeListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    public interface DeviceItemCallback {
        void onDeviceLoaded(DeviceItem deviceItem);
    }

    public interface GroupCallback {
        void onGroupLoaded(DeviceItem deviceItem);
    }

    public interface SharingInfoCallback {
        void onResult(int requestCode, List<SharingInfo> items);
    }

    public interface PushAlarmCallback {
        void onPushAlarms(int requestCode, Map<String, List<PushAlarmItem>> alarmMap);
    }

    /**
     * On success the pager always passes refresh true. On failure it passes false together with
     * the devices gathered so far, which may be null. onDevicesStored follows database job 6 and
     * only happens for request type 131059.
     */
    public interface DeviceCollectionCallback {
        void onDevicesLoaded(int error, boolean refresh, List<DeviceItem> devices);

        void onDevicesStored(boolean success, List<DeviceItem> devices);
    }

    public interface DeviceItemsCallback {
        void onResult(List<DeviceItem> devices);
    }

    /**
     * Called by DeviceListHttpCallback with the server's result code and the stored devices the
     * upgrade reply mentioned. On failure the list is empty.
     */
    public interface DeviceListCallback {
        void onResult(int result, List<DeviceItem> items);
    }

    /**
     * Sends a one-entry batch such as [{"pid":"X1","ver":"2.0"}]. DeviceListHttpCallback then
     * merges the reply into the stored devices.
     */
    public void checkUpgrade(String physicalId, String version, final DeviceListCallback callback) {
        JSONArray upgradeArray = new JSONArray();
        try {
            JSONObject item = new JSONObject();
            item.put("pid", physicalId);
            item.put("ver", version);
            upgradeArray.put(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DeviceApi.requestBatchUpgrade(upgradeArray.toString(), new DeviceListHttpCallback(callback));
    }

    /**
     * Builds one batch upgrade request from all stored devices. If the database returns nothing,
     * or no device qualifies, no request is sent and the callback never runs.
     */
    public void checkAllUpgrades(final DeviceListCallback callback) {
        queryAllDevices(new DeviceItemsCallback() {
            @Override
            public void onResult(List<DeviceItem> devices) {
                if (SystemUtils.isListEmpty(devices)) {
                    return;
                }

                JSONArray upgradeArray = new JSONArray();
                for (DeviceItem item : devices) {
                    try {
                        // Groups and devices the user does not own are left out, so each entry
                        // names an owned physical device with its current version.
                        if (!item.isGroup() && item.isOwned()) {
                            JSONObject deviceItem = new JSONObject();
                            deviceItem.put("pid", item.physical_id);
                            deviceItem.put("ver", item.device_version);
                            upgradeArray.put(deviceItem);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (upgradeArray.length() > 0) {
                    DeviceApi.requestBatchUpgrade(upgradeArray.toString(), new DeviceListHttpCallback(callback));
                }
            }
        });
    }

    /**
     * Chooses how to check for upgrades by kind of device. Hub-like devices (device_type 1) that
     * the user owns check their passive sub-devices plus themselves, groups check their members,
     * and other owned devices check only themselves. When checkNewPlatform is true, devices whose
     * isNewPlatformDevice is true are skipped. Returns true once a check has started, and false
     * when no branch applies or an exception occurs.
     */
    public boolean checkUpgradeForDevice(DeviceItem device, boolean checkNewPlatform, final DeviceListCallback callback) {
        try {
            if ((device.device_type == 1) && device.isOwned()) {
                queryPassiveDevices(device.passive_device, new DeviceItemsCallback() {
                    @Override
                    public void onResult(List<DeviceItem> devices) {
                        try {
                            JSONArray upgradeArray = new JSONArray();
                            // Goes through the hub's own passive list, not the database rows, so a
                            // passive device with no stored row is left out.
                            for (AccessItem access : device.passive_device) {
                                boolean found = false;
                                for (int i = 0; devices != null && i < devices.size(); i++) {
                                    DeviceItem item = devices.get(i);
                                    if (access.physical_id.equals(item.physical_id)) {
                                        // An entry is added only if checkNewPlatform is off or the
                                        // stored row is not a new-platform device. Once the id
                                        // matches, the search stops either way.
                                        found = !checkNewPlatform || !item.isNewPlatformDevice();
                                        if (found) {
                                            JSONObject deviceItem = new JSONObject();
                                            deviceItem.put("pid", item.physical_id);
                                            deviceItem.put("ver", item.device_version);
                                            upgradeArray.put(deviceItem);
                                        }

                                        break;
                                    }
                                }
                            }

                            // The hub itself goes last. For example, with passive P1 (stored, old
                            // platform), P2 (not stored), checkNewPlatform true and a new-platform
                            // hub, the batch is just [{P1}]. If the batch ends up empty, no
                            // request is sent and the callback never runs.
                            boolean upgradeHub = !checkNewPlatform || !device.isNewPlatformDevice();
                            if (upgradeHub) {
                                JSONObject deviceItem = new JSONObject();
                                deviceItem.put("pid", device.physical_id);
                                deviceItem.put("ver", device.device_version);
                                upgradeArray.put(deviceItem);
                            }

                            if (upgradeArray.length() != 0) {
                                DeviceApi.requestBatchUpgrade(upgradeArray.toString(), new DeviceListHttpCallback(callback));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                return true;
            } else if (device.isGroup()) {
                // The database rows are looked up by the group's member ids, but the loop below
                // walks device.devices and uses the rows only to find each entry's current state.
                queryDevicesByIds(device.members, new DeviceItemsCallback() {
                    @Override
                    public void onResult(List<DeviceItem> devices) {

                        JSONArray upgradeArray = new JSONArray();

                        for (DeviceItem item : device.devices) {
                            boolean upgradeMember = false;
                            for (int i = 0; devices != null && i < devices.size(); i++) {
                                DeviceItem member = devices.get(i);
                                if (!item.physical_id.equals(member.physical_id)) {
                                    continue;
                                }

                                upgradeMember = !checkNewPlatform || !member.isNewPlatformDevice();

                                // Only members the user owns are checked, and only if they also
                                // pass the platform test.
                                if (upgradeMember && member.isOwned()) {
                                    JSONObject deviceItem = new JSONObject();
                                    try {
                                        deviceItem.put("pid", member.physical_id);
                                        deviceItem.put("ver", member.device_version);
                                        upgradeArray.put(deviceItem);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                break;
                            }
                        }

                        if (upgradeArray.length() != 0) {
                            DeviceApi.requestBatchUpgrade(upgradeArray.toString(),
                                    new DeviceListHttpCallback(callback));
                        }
                    }
                });
                return true;
            } else if ((!checkNewPlatform || !device.isNewPlatformDevice()) && device.isOwned()) {
                checkUpgrade(device.physical_id, device.device_version, callback);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Also reached when a NullPointerException, for example from a null device, is caught
        // above.
        return false;
    }

    public interface UpgradeStateCallback {
        void onUpgradeState(int requestCode, String physicalId, int state, int progress);
    }

    /**
     * Asks the server for upgrade progress and passes the server's own physical_id, state and
     * progress to the callback. Missing keys, a failed request or a parse error leave the defaults
     * "", 0 and 0. The callback runs in every case, with the request's result code.
     */
    public void getUpgradeProgress(String physicalId, boolean check, final UpgradeStateCallback callback) {
        DeviceApi.checkUpgrade(physicalId, check, new RequestManager.HttpResultListener() {

            @Override
            public void onHttpResult(int result, JSONObject reponse) {
                // This local hides the method parameter, so the callback reports the id from the
                // reply, not the id that was asked for.
                String physicalId = "";
                int state = 0;
                int progress = 0;
                if (ResponseUtils.isSuccess(result)) {
                    try {
                        JSONObject data = reponse.getJSONObject("data");
                        if (data != null) {
                            if (data.has("physical_id")) {
                                physicalId = data.getString("physical_id");
                            }
                            if (data.has("state")) {
                                state = data.getInt("state");
                            }
                            if (data.has("progress")) {
                                progress = data.getInt("progress");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                if (callback != null) {
                    callback.onUpgradeState(result, physicalId, state, progress);
                }
            }
        });
    }

    /**
     * A cache hit calls the callback at once, on the calling thread. A miss starts a database load
     * through fetchDevice. An empty id does nothing, so the callback never runs. Always returns
     * true.
     */
    public boolean getDeviceAsync(String physicalId, final DeviceItemCallback callback) {
        if (!TextUtils.isEmpty(physicalId)) {
            DeviceItem item = deviceCache.get(physicalId);
            if (item != null) {
                if (callback != null) {
                    callback.onDeviceLoaded(item);
                }
                return true;
            }
            fetchDevice(physicalId, callback);
        }
        return true;
    }

    /**
     * Database job 8 loads one device by id. A found device is put into the cache under its own
     * physical_id. The callback gets the item even when it is null, so a caller must handle a
     * missing device.
     */
    private void fetchDevice(String deviceId, final DeviceItemCallback callback) {
        executeTask(8, deviceId, new OnTokenResultListener() {
            @Override
            public void onTokenResult(boolean result, Object param) {
                DeviceItem item = (DeviceItem) param;
                if (param != null) {
                    deviceCache.put(item.physical_id, item);
                }
                if (callback != null) {
                    callback.onDeviceLoaded(item);
                }
            }
        });
    }

    /**
     * Returns the cached device, or null on a miss. A miss also starts a background load that
     * fills the cache, so a later call for the same id can succeed.
     */
    public synchronized DeviceItem getDevice(String deviceId) {
        DeviceItem item = null;
        if (!TextUtils.isEmpty(deviceId)) {
            item = deviceCache.get(deviceId);
            if (item == null) {
                getDeviceAsync(deviceId, null);
            }
        }
        return item;
    }

    /**
     * The cache is updated before the database write (job 3) starts, so getDevice sees the new
     * state at once. The callback gets 0 only when the write succeeds, and it is never called on
     * failure. Always returns true.
     */
    public boolean saveDevice(final DeviceItem item, final HttpCallbacks.ResultCallback callback) {
        deviceCache.put(item.physical_id, item);
        executeTask(3, item, new OnTokenResultListener() {
            @Override
            public void onTokenResult(boolean result, Object param) {
                if (callback != null && result) {
                    callback.onResult(0);
                }
            }
        });

        return true;
    }

    /**
     * Holds the state of one paged device-list download. Each successful page appends its items
     * and then either requests the next page with this same object or delivers the merged list.
     */
    private class DevicePageFetcher implements DeviceApi.DeviceListCallback {

        /**
         * Offset of the page just requested; it grows by 300 after each page.
         */
        private int offset = 0;
        DeviceCollectionCallback callback = null;
        /**
         * Stays null until the first item is kept, so a download with no usable items delivers
         * null, not an empty list.
         */
        List<DeviceItem> devices = null;
        int requestType;

        public DevicePageFetcher(int offset, DeviceCollectionCallback callback, int requestType) {
            this.offset = offset;
            this.callback = callback;
            this.requestType = requestType;
        }

        @Override
        public void onDeviceList(int error, List<DeviceItem> items, int total) {
            // A failed page ends the download and passes the failing code together with whatever
            // earlier pages collected.
            if (!ResponseUtils.isSuccess(error)) {
                if (callback != null) {
                    callback.onDevicesLoaded(error, false, devices);
                }
                return;
            }

            if (!SystemUtils.isListEmpty(items)) {
                for (DeviceItem item : items) {
                    // Only items with is_owner 0, 1, 2 or 5 are kept and cached; any other value
                    // drops the item from the list and the cache.
                    if (item.is_owner != 0
                            && item.is_owner != 1
                            && item.is_owner != 2
                            && item.is_owner != 5) {
                        continue;
                    }
                    if (devices == null) {
                        devices = new ArrayList<DeviceItem>();
                    }
                    devices.add(item);
                    if (deviceCache != null) {
                        deviceCache.put(item.physical_id, item);
                    }
                }
            }

            // Example with total 650: offset 0 gives 650 > 300, so page 300 is fetched; offset 300
            // gives 650 > 600, so page 600 is fetched; offset 600 gives 650 <= 900, so the list is
            // delivered.
            if (total <= offset + 300) {
                deliverDevices(devices);
            } else {
                offset += 300;
                DeviceApi.getDeviceListPage(offset, 300, requestType, this);
            }
        }

        /**
         * For request type 131059 the list is reported first and then written to the database as
         * job 6, whose outcome goes to onDevicesStored. Other request types are only reported.
         */
        private void deliverDevices(List<DeviceItem> devices) {
            if (requestType == 131059) {
                callback.onDevicesLoaded(0, true, devices);
                executeTask(6, devices, new OnTokenResultListener() {
                    @Override
                    public void onTokenResult(boolean result, Object param) {
                        callback.onDevicesStored(result, devices);
                    }
                });
            } else if (callback != null) {
                callback.onDevicesLoaded(0, true, devices);
            }
        }
    };

    /**
     * Sends one option to the server and, on success, copies the value onto the matching
     * DeviceItem field. Where a field has a bit in capacity_setting_switch_status, that bit is
     * kept in step: 0x01 light_switch, 0x04 imageflip, 0x10 nightvision, 0x20 microwave. After
     * saving, it calls the caller's callback and then the listeners with flag -1. Returns what
     * setDeviceOption returns.
     */
    public boolean setDeviceSetting(final DeviceItem device, final String attribute, final int value,
            final HttpCallbacks.ResultCallback callback) {
        return DeviceApi.setDeviceOption(device, attribute, value, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (ResponseUtils.isSuccess(result)) {
                    if (attribute.equals(DEV_DEVICE_ON)) {
                        device.device_on = value;
                    } else if (attribute.equals(DEV_DEVICE_SCHEDULE)) {
                        device.device_schedule = value;
                    } else if (attribute.equals(NIGHT_ITEM)) {
                        // Here a nightvision value of 3 clears bit 0x10 and any other value sets
                        // it. The assignment inside the condition stores the value first.
                        if((device.nightvision = value) == 3) {
                            device.capacity_setting_switch_status &= ~0x00000010;
                        } else {
                            device.capacity_setting_switch_status |= 0x00000010;
                        }
                        
                    } else if (attribute.equals(FLIP_ITEM)) {
                        if((device.imageflip = value) == 0) {
                            device.capacity_setting_switch_status &= ~0x00000004;
                        } else {
                            device.capacity_setting_switch_status |= 0x00000004;
                        }
                    } else if (attribute.equals(CHIME_ITEM)) {
                        device.chime = value;
                    } else if (attribute.equals(USE_VOICE_ITEM)) {
                        device.use_voice_message = value;
                    } else if (attribute.equals(MW_ITEM)) {
                        // A microwave_switch of -1 leaves the device untouched, yet it is still
                        // saved and listeners are still notified below.
                        if(device.microwave_switch != -1) {
                            device.setDetect(value);
                            if(value == 0) {
                                device.capacity_setting_switch_status &= ~0x00000020;
                            } else {
                                device.capacity_setting_switch_status |= 0x00000020;
                            }
                        }
                    } else if (attribute.equals(LIGHT_RULE_ITEM)) {
                        device.light_schedule = value;
                    } else if (attribute.equals(LIGHT_DURATION_ITEM)) {
                        device.buzzer_last = value;
                    } else if (attribute.equals(LIGHT_STATUS_ITEM)) {
                        if((device.light_switch = value) == 0) {
                            device.capacity_setting_switch_status &= ~0x00000001;
                        } else {
                            device.capacity_setting_switch_status |= 0x00000001;
                        }
                    } else if (attribute.equals(MOTION_TRACE)) {
                        device.motion_trace = value;
                    }
                    // Also runs for an attribute that matches no branch, so the unchanged device
                    // is saved and reported.
                    saveDevice(device, null);
                }
                if (callback != null) {
                    callback.onResult(result);
                }

                // Listeners hear of the change only after the caller's callback has returned.
                if (ResponseUtils.isSuccess(result)) {
                    notifyDeviceChanged(device.physical_id, -1, device);
                }
            }
        });
    }

    /**
     * Changes only the local copy: share_on is the one attribute applied. Any other non-empty name
     * saves the device unchanged. No server call and no listener notice. Returns false only for a
     * null item or an empty attribute.
     */
    public boolean updateLocalField(DeviceItem item, String attr, int value) {
        if (item == null || TextUtils.isEmpty(attr)) {
            return false;
        }
        if (attr.equals("share_on")) {
            item.share_on = value;
        }

        saveDevice(item, null);
        return true;
    }

    /**
     * Asks the server for the status of the devices in deviceList. Each entry reported as a
     * success is parsed into a DeviceItem, written to the database and later announced with flag
     * 268435456. Returns false without a request when deviceList is empty.
     */
    public boolean batchQueryDevices(boolean isHub, final String deviceList, final DeviceBatchCallback callback) {
        if (TextUtils.isEmpty(deviceList)) {
            return false;
        }

        return DeviceApi.getStatusList(isHub, deviceList, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject response) {
                // Stays null on failure, or when no entry could be parsed.
                List<DeviceResult> resultList = null;
                try {
                    if (ResponseUtils.isSuccess(result)) {
                        JSONArray items = response.getJSONArray("data");
                        for (int i = 0; i < items.length(); i++) {
                            try {
                                JSONObject item = items.getJSONObject(i);
                                // An entry whose result is "ok" becomes 0, the code saveDevice
                                // also reports on success; any other entry keeps its own
                                // "result" code. A malformed entry is printed and
                                // skipped without stopping the others.
                                int itemResult = item.getString("result").equals("ok") ? 0
                                        : item.getInt("result");
                                DeviceResult devResult = new DeviceResult(item.getString("physical_id"),
                                        itemResult);
                                if (ResponseUtils.isSuccess(devResult.result)) {
                                    devResult.device = DeviceItem.createFromJson(item);
                                    // Database job 5 runs without a listener, so a failed write is
                                    // not reported.
                                    executeTask(5, devResult.device, null);

                                }
                                if (resultList == null) {
                                    resultList = new ArrayList<DeviceResult>();
                                }
                                resultList.add(devResult);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Always reached, so the callback gets the overall code, the parsed results
                    // (possibly null) and the raw response, even after an exception.
                    if (callback != null) {
                        callback.onBatchResult(result, resultList, response);
                    }

                    // Only entries with a success code trigger notices, one per device, after the
                    // caller's callback has run.
                    if (ResponseUtils.isSuccess(result) && resultList != null) {
                        for (DeviceResult itemResult : resultList) {
                            if (ResponseUtils.isSuccess(itemResult.result)) {
                                notifyDeviceChanged(itemResult.physicalId,
                                        268435456, itemResult.device);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * One device's outcome from batchQueryDevices. device stays null unless the entry's result
     * counted as a success.
     */
    public static final class DeviceResult {
        public DeviceItem device = null;
        public final String physicalId;
        public final int result;

        public DeviceResult(String physicalId, int result) {
            this.physicalId = physicalId;
            this.result = result;
        }
    }

    public interface DeviceBatchCallback {
        void onBatchResult(int ret, List<DeviceResult> results, JSONObject response);
    }

    /**
     * Runs the SQL as database job 2. The callback is skipped when the job's result is null, so a
     * caller may never hear back. Always returns true.
     */
    public boolean queryDevicesBySql(String sql, DeviceItemsCallback callback) {
        executeTask(2, sql, new OnTokenResultListener() {
            @Override
            public void onTokenResult(boolean result, Object param) {
                if ((param != null) && (callback != null)) {
                    callback.onResult((List<DeviceItem>) param);
                }
            }
        });
        return true;
    }

    /**
     * Loads every stored device through database job 1. As with queryDevicesBySql, a null result
     * means the callback is never called. Always returns true.
     */
    public boolean queryAllDevices(DeviceItemsCallback callback) {
        executeTask(1, null, new OnTokenResultListener() {
            @Override
            public void onTokenResult(boolean result, Object param) {
                if ((param != null) && (callback != null)) {
                    callback.onResult((List<DeviceItem>) param);
                }

            }
        });

        return true;
    }

    /**
     * Asks the server to start an upgrade using the version and URLs already stored on the device.
     * On success it sets update_state to 1 and saves, but no listener is notified.
     */
    public void startUpdate(final DeviceItem device, final HttpCallbacks.ResultCallback callback) {
        String hubId = device.physical_id;
        String subId = null;

        // A type 31 device is addressed through its hub. Device S under hub H sends H as the hub
        // and S as the sub-device, while any other device sends its own id as the hub and null as
        // the sub-device.
        if (device.type() == 31) {
            hubId = device.hub_id;
            subId = device.physical_id;
        }

        DeviceApi.requestUpgrade(hubId, subId, device.last_version, device.update_url, device.update_urls,
                !device.isNewPlatformDevice(), new RequestManager.HttpResultListener() {
                    @Override
                    public void onHttpResult(int result, JSONObject response) {
                        if (ResponseUtils.isSuccess(result)) {
                            device.update_state = 1;
                            saveDevice(device, null);
                        }
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                });

    }

    /**
     * Type 31 devices are changed through their hub's sub-device list, and all others through
     * setDeviceOption. Success updates the local copy, saves it, calls the callback and then
     * notifies with -1. Returns false without a request for a null device or an empty attribute.
     */
    public boolean setHubDeviceAttribute(final DeviceItem device, final String attribute, final int value,
            final HttpCallbacks.ResultCallback callback) {
        if (device == null || TextUtils.isEmpty(attribute)) {
            return false;
        }

        if (device.type() == 31) {
            // Sends a one-entry array such as [{"physical_id":"S1","imageflip":1}] to the device's
            // hub.
            JSONArray devices = new JSONArray();
            try {
                JSONObject item = new JSONObject();
                item.put("physical_id", device.physical_id);
                item.put(attribute, value);
                devices.put(item);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return DeviceApi.setHubSubDeviceList(device.hub_id, device.hub_type, devices.toString(),
                    new HttpCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int result) {
                            if (ResponseUtils.isSuccess(result)) {
                                // On this path only imageflip is copied locally. Any other
                                // attribute is saved and announced with unchanged fields.
                                if (attribute.equals(FLIP_ITEM)) {
                                    if((device.imageflip = value) == 0) {
                                        device.capacity_setting_switch_status &= ~0x00000004;
                                    } else {
                                        device.capacity_setting_switch_status |= 0x00000004;
                                    }
                                }
                                saveDevice(device, null);
                            }

                            if (callback != null) {
                                callback.onResult(result);
                            }

                            if (ResponseUtils.isSuccess(result)) {
                                notifyDeviceChanged(device.physical_id, -1, device);
                            }
                        }
                    });
        } else {
            return DeviceApi.setDeviceOption(device, attribute, value, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (ResponseUtils.isSuccess(result)) {
                        if (attribute.equals(DEV_DEVICE_ON)) {
                            device.device_on = value;
                        } else if (attribute.equals(DEV_DEVICE_SCHEDULE)) {
                            device.device_schedule = value;
                        } else if (attribute.equals(NIGHT_ITEM)) {
                            // On this path a nightvision value of 0 clears bit 0x10 and any other
                            // value sets it.
                            if((device.nightvision = value) == 0) {
                                device.capacity_setting_switch_status &= ~0x00000010;
                            } else {
                                device.capacity_setting_switch_status |= 0x00000010;
                            }
                        } else if (attribute.equals(FLIP_ITEM)) {
                            if((device.imageflip = value) == 0) {
                                device.capacity_setting_switch_status &= ~0x00000004;
                            } else {
                                device.capacity_setting_switch_status |= 0x00000004;
                            }
                        } else if (attribute.equals(CHIME_ITEM)) {
                            device.chime = value;
                        } else if (attribute.equals(USE_VOICE_ITEM)) {
                            device.use_voice_message = value;
                        } else if (attribute.equals(MW_ITEM)) {
                            if(device.microwave_switch != -1) {
                                device.setDetect(value);
                                if(value == 0) {
                                    device.capacity_setting_switch_status &= ~0x00000020;
                                } else {
                                    device.capacity_setting_switch_status |= 0x00000020;
                                }
                            }
                        } else if (attribute.equals(LIGHT_RULE_ITEM)) {
                            device.light_schedule = value;
                        } else if (attribute.equals(LIGHT_DURATION_ITEM)) {
                            device.buzzer_last = value;
                        } else if (attribute.equals(LIGHT_STATUS_ITEM)) {
                            if((device.light_switch = value) == 0) {
                                device.capacity_setting_switch_status &= ~0x00000001;
                            } else {
                                device.capacity_setting_switch_status |= 0x00000001;
                            }
                        } else if (attribute.equals(MOTION_TRACE)) {
                            device.motion_trace = value;
                        } else if (attribute.equals(DEV_DEVICE_PILOT)) { 
                            if(value == 0) {
                                device.capacity_setting_switch_status &= ~0x00000040;
                            } else {
                                device.capacity_setting_switch_status |= 0x00000040;
                            }
                        }

                        saveDevice(device, null);
                    }

                    if (callback != null) {
                        callback.onResult(result);
                    }

                    if (ResponseUtils.isSuccess(result)) {
                        notifyDeviceChanged(device.physical_id, -1, device);
                    }
                }
            });
        }
    }

    /**
     * Sends the value through setBuzzerMode and passes the result code together with the value
     * that was sent. Nothing is saved locally and no listener is notified.
     */
    public boolean setDeviceParam(DeviceItem device, String key, final int value, final ValueCallback2 callback) {
        return DeviceApi.setBuzzerMode(device, key, value, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (callback != null) {
                    callback.onValue(result, value);
                }
            }
        });
    }

    public interface ValueCallback2 {
        void onValue(int error, int value);
    }

    /**
     * Devices of type 65535 go through setNewPlatformAttribute. All others use setDeviceSetting,
     * which applies notifications, notification or answering locally on success. Returns false for
     * a null device or an empty attribute.
     */
    public boolean setDeviceAttribute(final DeviceItem device, final String attribute, final int value,
            final HttpCallbacks.ResultCallback callback) {
        if (device == null || TextUtils.isEmpty(attribute)) {
            return false;
        }

        if (device.type() == 65535) {
            return setNewPlatformAttribute(device, attribute, value, callback);
        } else {
            return DeviceApi.setDeviceSetting(device, attribute, value, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (ResponseUtils.isSuccess(result)) {
                        if (attribute.equals(DEV_NOTIFICATIONS)) {
                            device.notifications = value;
                        } else if (attribute.equals(DEV_NOTIFICATION)) {
                            device.notification = value;
                        } else if (attribute.equals(DEV_ANSWERING)
                                && (device.type() == 3 || device.type() == 8)) {
                            // answering is applied only for device types 3 and 8. For other types
                            // the call still succeeds, but the local value does not change.
                            device.answering = value;
                        }
                        saveDevice(device, null);
                    }

                    if (callback != null) {
                        callback.onResult(result);
                    }

                    if (ResponseUtils.isSuccess(result)) {
                        notifyDeviceChanged(device.physical_id, -1, device);
                    }
                }
            });
        }
    }

    /**
     * Sets the chime through the voice-message API. On success it stores the value and keeps bit
     * 0x08 in step (cleared for 0, set otherwise). Returns false without a request for a null
     * device or an empty physical_id.
     */
    public boolean setChime(final DeviceItem device, final int chime, final HttpCallbacks.ResultCallback callback) {
        if (device == null || TextUtils.isEmpty(device.physical_id)) {
            return false;
        }
        return VoiceMessageApi.setVoiceChime(device.physical_id, chime, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (ResponseUtils.isSuccess(result)) {
                    if((device.chime = chime) == 0) {
                        device.capacity_setting_switch_status &= ~0x00000008;
                    } else {
                        device.capacity_setting_switch_status |= 0x00000008;
                    }
                    saveDevice(device, null);
                }

                if (callback != null) {
                    callback.onResult(result);
                }

                if (ResponseUtils.isSuccess(result)) {
                    notifyDeviceChanged(device.physical_id, -1, device);
                }
            }
        });
    }

    /**
     * Sets mute through the hub for type 31 devices and directly for all others. Both paths store
     * mute and keep bit 0x02 in step on success. Returns false for a null item or an empty
     * physical_id.
     */
    public boolean setMute(final DeviceItem item, final int mute, final HttpCallbacks.ResultCallback callback) {
        if (item == null || TextUtils.isEmpty(item.physical_id)) {
            return false;
        }

        if (item.type() == 31) {

            JSONArray devices = new JSONArray();
            try {
                JSONObject data = new JSONObject();
                data.put("physical_id", item.physical_id);
                data.put(DEV_MUTE, mute);
                devices.put(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return DeviceApi.updateHubDevices(item, devices.toString(), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (ResponseUtils.isSuccess(result)) {
                        if((item.mute = mute) == 0) {
                            item.capacity_setting_switch_status &= ~0x00000002;
                        } else {
                            item.capacity_setting_switch_status |= 0x00000002;
                        }
                        saveDevice(item, null);
                    }

                    if (callback != null) {
                        callback.onResult(result);
                    }

                    if (ResponseUtils.isSuccess(result)) {
                        notifyDeviceChanged(item.physical_id, -1, item);
                    }
                }
            });
        } else {
            return DeviceApi.setMute(item, mute, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (ResponseUtils.isSuccess(result)) {
                        if((item.mute = mute) == 0) {
                            item.capacity_setting_switch_status &= ~0x00000002;
                        } else {
                            item.capacity_setting_switch_status |= 0x00000002;
                        }
                        saveDevice(item, null);
                    }

                    if (callback != null) {
                        callback.onResult(result);
                    }
                    if (ResponseUtils.isSuccess(result)) {
                        notifyDeviceChanged(item.physical_id, -1, item);
                    }
                }
            });
        }
    }

    /**
     * Turns sharing on or off by sending share command 6 for shareOn 0 and 7 for any other value,
     * keyed by device.id rather than physical_id.
     */
    public boolean setShareOn(final DeviceItem device, final int shareOn, final HttpCallbacks.ResultCallback callback) {
        return DeviceApi.setShareItem(device.id, shareOn == 0 ? 6 : 7,
                new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        if (ResponseUtils.isSuccess(result)) {
                            device.share_on = shareOn;
                            saveDevice(device, null);
                        }

                        if (callback != null) {
                            callback.onResult(result);
                        }

                        if (ResponseUtils.isSuccess(result)) {
                            notifyDeviceChanged(device.physical_id, -1, device);
                        }
                    }
                });
    }

    /**
     * Sends a share command keyed by device.id. Only commands 3, 4 and 8 change local state; any
     * other command only reports its result.
     */
    public boolean sendShareCommand(final DeviceItem device, final int command, final HttpCallbacks.ResultCallback callback) {
        return DeviceApi.setShareItem(device.id, command, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (ResponseUtils.isSuccess(result)) {
                    // Commands 3 and 8 set is_owner to 3 and run database job 4 directly, so
                    // unlike saveDevice the cache is not touched here.
                    if (command == 3 || command == 8) {
                        device.is_owner = 3;
                        executeTask(4, device, null);
                    } else if (command == 4) {
                        device.is_owner = 0;
                        saveDevice(device, null);
                    }
                }

                if (callback != null) {
                    callback.onResult(result);
                }

                if (ResponseUtils.isSuccess(result)) {
                    if (command == 3 || command == 8) {
                        // These listeners get null instead of the device, while command 4 below
                        // passes the device with flag 268435456.
                        notifyDeviceChanged(device.physical_id, 536870912, null);
                    } else if (command == 4) {
                        notifyDeviceChanged(device.physical_id, 268435456, device);
                    }
                }
            }
        });
    }

    /**
     * Stores the new time zone only after the server accepts it. Returns false without a request
     * for a null device or an empty physical_id.
     */
    public boolean setTimeZone(final DeviceItem device, final String timeZone, final HttpCallbacks.ResultCallback callback) {
        if (device == null || TextUtils.isEmpty(device.physical_id)) {
            return false;
        }
        return DeviceApi.setDeviceProperty(device, "time_zone", timeZone,
                new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        if (ResponseUtils.isSuccess(result)) {
                            device.time_zone = timeZone;
                            saveDevice(device, null);
                        }

                        if (callback != null) {
                            callback.onResult(result);
                        }

                        if (ResponseUtils.isSuccess(result)) {
                            notifyDeviceChanged(device.physical_id, -1, device);
                        }
                    }
                });
    }

    /**
     * Renames on the server and copies device_name locally on success. Returns false for a null
     * device or an empty name.
     */
    public boolean renameDevice(final DeviceItem device, final String devName, final HttpCallbacks.ResultCallback callback) {
        if (device == null || TextUtils.isEmpty(devName)) {
            return false;
        }

        return DeviceApi.setDeviceKeyValue(device, "device_name", devName, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (ResponseUtils.isSuccess(result)) {
                    device.device_name = devName;
                    saveDevice(device, null);
                }

                if (callback != null) {
                    callback.onResult(result);
                }

                if (ResponseUtils.isSuccess(result)) {
                    notifyDeviceChanged(device.physical_id, -1, device);
                }
            }
        });
    }

    /**
     * Writes the device to the database (job 3) and only then caches it, in the reverse order from
     * saveDevice. The callback gets 0 only on a successful write. Always returns true.
     */
    public boolean refreshDevice(final DeviceItem device, final int sourceType, final HttpCallbacks.ResultCallback callback) {
        executeTask(3, device, new OnTokenResultListener() {
            @Override
            public void onTokenResult(boolean result, Object param) {
                if (callback != null && result) {
                    callback.onResult(0);
                }
                // The cache is updated even when the write failed, but listeners, with the
                // caller's sourceType, hear only of a successful write.
                deviceCache.put(device.physical_id, device);
                if (result) {
                    notifyDeviceChanged(device.physical_id, sourceType, device);
                }
            }
        });
        return true;
    }

    /**
     * Upgrades the device table from schema versions below 18 by rebuilding it. Any exception is
     * printed and swallowed, so a failure after the rename leaves the _Old table in place.
     */
    public void migrateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 18) {
            BaseDao<DeviceItem> dao = getDao();
            try {
                if (dao != null) {
                    // The old table is moved aside first so that dao.createTable can create the
                    // current table under the original name.
                    db.execSQL("ALTER TABLE " + dao.getTableName() + " RENAME TO " + dao.getTableName()
                            + "_Old");

                    dao.createTable(db);
                    StringBuilder sb = new StringBuilder();
                    // Copies the kept columns across, renaming them as it goes: dev_id becomes
                    // physical_id and dev_type becomes device_type, while _id, room_id,
                    // create_time and the JSON data column keep their names.
                    sb.append("INSERT INTO ").append(dao.getTableName()).append("(_id,").append("physical_id")
                            .append(",").append("room_id").append(",").append("device_type")
                            .append(",").append("create_time").append(",").append(dao.getJsonDataName())
                            .append(") SELECT _id,").append("dev_id").append(",").append("room_id").append(",")
                            .append("dev_type").append(",")
                            .append("create_time").append(",").append(dao.getJsonDataName())
                            .append(" FROM ").append(dao.getTableName()).append("_Old");
                    db.execSQL(sb.toString());
                    // The old table is dropped only after the copy statement has run without
                    // throwing.
                    db.execSQL("DROP TABLE " + dao.getTableName() + "_Old");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public BaseDao<DeviceItem> getDao() {
        // Uses the inherited dao field when it is set. Otherwise a dao is looked up on every call,
        // and the field is not assigned here.
        if (dao != null) {
            return dao;
        }

        return Ndao.getBaseDao(DeviceItem.class, DatabaseHelper.getInstance());
    }

    /**
     * Starts a paged download of the device's sharing list from offset 0, 300 at a time. Returns
     * false without a request when physicalId is empty.
     */
    public boolean querySharingInfo(String physicalId, final SharingInfoCallback callback) {
        if (TextUtils.isEmpty(physicalId)) {
            return false;
        }

        return DeviceApi.getSharingList(physicalId, 0, 300, new SharingInfoPager(physicalId, callback));
    }

    /**
     * Collects sharing entries across pages, reusing this object as the listener for each next
     * page.
     */
    private class SharingInfoPager implements HttpCallbacks.ListIntResultListener<SharingInfo> {
        private int offset = 0;
        private String physicalId;
        SharingInfoCallback callback = null;

        private List<SharingInfo> sharingInfos = null;

        public SharingInfoPager(String physicalId, SharingInfoCallback callback) {
            this.physicalId = physicalId;
            this.callback = callback;
        }

        @Override
        public void onListResultWithInt(int requestCode, List<SharingInfo> items, int total) {
            // A failed page ends the download with the failing code and the entries gathered so
            // far, which may be null.
            if (!ResponseUtils.isSuccess(requestCode)) {
                if (callback != null) {
                    callback.onResult(requestCode, sharingInfos);
                }
                return;
            }

            int newCount = 0;
            if (!SystemUtils.isListEmpty(items)) {
                newCount += items.size();
                for (SharingInfo item : items) {
                    if (sharingInfos == null) {
                        sharingInfos = new ArrayList<SharingInfo>();
                    }
                    sharingInfos.add(item);
                }
            }

            // Example with total 450: the first page adds 300, and 0 + 300 < 450 fetches offset
            // 300; the second adds 150, and 300 + 150 = 450 ends the download. An empty page
            // before total is reached still advances the offset by 300.
            if (offset + newCount < total) {
                offset += 300;
                DeviceApi.getSharingList(physicalId, offset, 300, this);
            } else if (callback != null) {
                // A device shared with no one gets an empty list, not null.
                callback.onResult(requestCode, sharingInfos != null ? sharingInfos : new ArrayList<SharingInfo>());
            }

        }
    }

    /**
     * Adds a device on the server. On success it parses the "data" object, writes it to the
     * database with job 5 and announces it with flag 268435456. The callback always gets the
     * result code, even if parsing failed.
     */
    public boolean addDevice(boolean isHub, String physicalId, String extra, final HttpCallbacks.ResultCallback callback) {
        if (TextUtils.isEmpty(physicalId)) {
            return false;
        }

        return DeviceApi.addDevice(isHub, physicalId, extra, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject response) {
                if (ResponseUtils.isSuccess(result)) {
                    try {
                        DeviceItem device = DeviceItem.createFromJson(response.getJSONObject("data"));
                        if (device != null) {
                            executeTask(5, device, null);
                            notifyDeviceChanged(device.physical_id, 268435456, device);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Groups the newly added devices (physicalIds, a JSON array) under name; the callback gets the
     * raw result.
     */
    public boolean bindDevice(boolean isNewPlatform, String name, String physicalIds, final HttpCallbacks.ResultCallback callback) {
        return DeviceApi.createGroup(isNewPlatform, name, physicalIds, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject response) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Creates a group on the server and builds its local record from the returned gid. Returns
     * false without a request when name is empty.
     */
    public boolean createGroup(String name, String members, final HttpCallbacks.ObjectResultListener<DeviceItem> listener) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }

        return DeviceApi.modifyGroup(name, members, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int requestCode, JSONObject response) {
                if (ResponseUtils.isSuccess(requestCode)) {
                    try {
                        String gid = response.getJSONObject("data").getString("gid");
                        // The group record uses gid as its physical_id with type 65535, and its
                        // name is stored as both device_name and gname.
                        DeviceItem group = new DeviceItem(gid, 65535);
                        group.gid = gid;
                        group.device_name = group.gname = name;

                        executeTask(5, group, null);
                        notifyDeviceChanged(group.physical_id, 268435456, group);
                        if (listener != null) {
                            listener.onObjectResult(requestCode, group);
                        }
                    } catch (Exception e) {
                        // An exception here means the listener is never called, not even with
                        // null.
                        e.printStackTrace();
                    }
                } else if (listener != null) {
                    listener.onObjectResult(requestCode, null);
                }
            }
        });
    }

    /**
     * Saves a group's new name and members on the server. On success it rebuilds the local group
     * record and saves it through saveDevice, so unlike createGroup the cache is also updated.
     * Returns false when gid or name is empty.
     */
    public boolean registerGroup(final String gid, final String name, String members, final HttpCallbacks.ObjectResultListener<DeviceItem> listener) {
        if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(name)) {
            return false;
        }
        return DeviceApi.modifyGroupDevices(gid, name, members, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject data) {
                if (ResponseUtils.isSuccess(result)) {
                    try {
                        DeviceItem item = new DeviceItem(gid, 65535);
                        item.gid = gid;
                        item.device_name = item.gname = name;
                        saveDevice(item, null);
                        notifyDeviceChanged(item.physical_id, 268435456, item);

                        if (listener != null) {
                            listener.onObjectResult(result, item);
                        }
                    } catch (Exception e) {
                        // Here, unlike in createGroup, an exception still reaches the listener,
                        // with null.
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onObjectResult(result, null);
                        }
                    }
                } else if (listener != null) {
                    listener.onObjectResult(result, null);
                }
            }
        });
    }

    /**
     * On a successful DeviceApi.deleteGroup call, builds a type 65535 record for physicalId,
     * removes it through database job 4 and announces flag 536870912 with that record. Returns
     * false when physicalId is empty.
     */
    public boolean createDeviceStub(String physicalId, final HttpCallbacks.ObjectResultListener<DeviceItem> listener) {
        if (TextUtils.isEmpty(physicalId)) {
            return false;
        }

        return DeviceApi.deleteGroup(physicalId, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int requestCode, JSONObject response) {
                if (ResponseUtils.isSuccess(requestCode)) {
                    try {
                        DeviceItem device = new DeviceItem(physicalId, 65535);
                        executeTask(4, device, null);
                        notifyDeviceChanged(device.physical_id, 536870912, device);
                        if (listener != null) {
                            listener.onObjectResult(requestCode, device);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (listener != null) {
                    listener.onObjectResult(requestCode, null);
                }
            }
        });
    }

    /**
     * After DeviceApi.getDeviceInfos succeeds, removes the device's row and its cache entry, calls
     * the callback, then notifies with flag 536870912 and a null item. Returns false when
     * physicalId is empty.
     */
    public boolean deleteDevice(final String physicalId, final HttpCallbacks.ResultCallback callback) {
        if (TextUtils.isEmpty(physicalId)) {
            return false;
        }

        return DeviceApi.getDeviceInfos(physicalId, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (ResponseUtils.isSuccess(result)) {
                    // Single quotes in the id are doubled so the id stays inside the SQL literal;
                    // the delete runs as job 7 without a listener.
                    final String sql = String.format("delete from %s where physical_id = '%s'", getDao().getTableName(), physicalId.replace("'", "''"));
                    executeTask(7, sql, null);
                    deviceCache.remove(physicalId);
                }

                if (callback != null) {
                    callback.onResult(result);
                }
                if (ResponseUtils.isSuccess(result)) {
                    notifyDeviceChanged(physicalId, 536870912, null);
                }
            }
        });

    }

    /**
     * After DeviceApi.getGroupInfo succeeds, deletes the group's row and every member's row in one
     * statement, but leaves the cache as it is. Returns false for a null group.
     */
    public boolean deleteGroup(final DeviceItem group, final HttpCallbacks.ResultCallback callback) {
        if (group == null) {
            return false;
        }
        return DeviceApi.getGroupInfo(group.gid, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (ResponseUtils.isSuccess(result)) {
                    // single quotes are doubled so an id cannot end the SQL literal
                    StringBuilder physicalIds = new StringBuilder();
                    // The group's own id always comes first, followed by a comma that the members
                    // extend.
                    physicalIds.append("'" + String.valueOf(group.gid).replace("'", "''") + "',");
                    for (int i = 0; i < group.members.size(); i++) {
                        String physicalId = String.valueOf(group.members.get(i)).replace("'", "''");
                        if (i != group.members.size() - 1) {
                            physicalIds.append("'");
                            physicalIds.append(physicalId);
                            physicalIds.append("'");
                            physicalIds.append(", ");
                        } else {
                            physicalIds.append("'");
                            physicalIds.append(physicalId);
                            physicalIds.append("'");
                        }
                    }

                    // Example: gid g with members a and b gives 'g','a', 'b'. With no members the
                    // text is 'g', and the trailing comma is trimmed here so the IN list stays
                    // valid.
                    if (group.members.size() == 0) {
                        physicalIds.setLength(physicalIds.length() - 1);
                    }
                    String sql = String.format("DELETE FROM %s WHERE %s In (%s);", getDao().getTableName(), "physical_id", physicalIds.toString());
                    executeTask(7, sql, null);
                }

                if (callback != null) {
                    callback.onResult(result);
                }

                if (ResponseUtils.isSuccess(result)) {
                    notifyDeviceChanged(group.gid, 536870912, null);
                }
            }
        });
    }

    /**
     * Changes a setting through setUserGroupOption. Only notifications is copied locally; other
     * attributes are saved and announced unchanged. Returns false for a null device or an empty
     * attribute.
     */
    public boolean setNewPlatformAttribute(final DeviceItem device, final String attribute, final int value,
            final HttpCallbacks.ResultCallback callback) {
        if (device == null || TextUtils.isEmpty(attribute)) {
            return false;
        }
        return DeviceApi.setUserGroupOption(device, attribute, value, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (ResponseUtils.isSuccess(result)) {
                    if (attribute.equals(DEV_NOTIFICATIONS)) {
                        device.notifications = value;
                    }
                    saveDevice(device, null);
                }

                if (callback != null) {
                    callback.onResult(result);
                }

                if (ResponseUtils.isSuccess(result)) {
                    notifyDeviceChanged(device.physical_id, -1, device);
                }
            }
        });
    }

    /**
     * Switches the device on and clears its schedule on the server; on success the local copy gets
     * device_on 1, device_schedule 0 and device_status 1.
     */
    public boolean turnOn(final DeviceItem device, final HttpCallbacks.ResultCallback callback) {
        return DeviceApi.setDeviceOnSchedule(device, 1, 0, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (ResponseUtils.isSuccess(result)) {
                    device.device_on = 1;
                    device.device_schedule = 0;
                    device.device_status = 1;
                    saveDevice(device, null);
                }

                if (callback != null) {
                    callback.onResult(result);
                }

                if (ResponseUtils.isSuccess(result)) {
                    notifyDeviceChanged(device.physical_id, -1, device);
                }
            }
        });
    }

    /**
     * Handles one batch upgrade reply. On success it loads all stored devices and hands the
     * matching to a worker thread. That thread fills the devices list and posts messages, so the
     * saves and the final list callback run on the handler's thread.
     */
    class DeviceListHttpCallback implements RequestManager.HttpResultListener {

        private DeviceListCallback callback = null;
        /**
         * Appended from the worker thread in UpgradeQueryRunnable; the callback reads it when the
         * list message arrives.
         */
        final List<DeviceItem> devices = new ArrayList<DeviceItem>();

        /**
         * A Handler built with no Looper argument binds to the Looper of the thread that creates
         * this object, so that thread must have one, and messages are handled there in the order
         * they were sent.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case HANDLE_RETURN_LIST:
                    if (callback != null) {
                        callback.onResult(msg.arg1, devices);
                    }
                    break;

                case HANDLE_RETURN_ITEM:
                    // Each matched device is saved as soon as its message arrives, which is before
                    // the list message that follows it.
                    saveDevice((DeviceItem) msg.obj, null);
                    break;

                default:
                    break;
                }
            }
        };

        DeviceListHttpCallback(DeviceListCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(final int result, final JSONObject response) {
            // The reply is merged only if it succeeded and has a body; otherwise the callback gets
            // the result code and the list, which is still empty.
            if (ResponseUtils.isSuccess(result) && response != null) {
                queryAllDevices(new UpgradeQueryCallback(this, response, result));
            } else if (callback != null) {
                callback.onResult(result, devices);
            }
        }
    }

    /**
     * Message codes posted by UpgradeQueryRunnable (HANDLE_RETURN_LIST also by UpgradeQueryCallback
     * when no devices are stored) to DeviceListHttpCallback.handler.
     */
    public static final int HANDLE_RETURN_ITEM = 100002;
    public static final int HANDLE_RETURN_LIST = 100001;

    /**
     * These constants are the attribute names the setters compare against to decide which local
     * field to update.
     */
    private final static String DEV_DEVICE_ON = "device_on";
    private final static String DEV_DEVICE_SCHEDULE = "device_schedule";
    private final static String DEV_NOTIFICATIONS = "notifications";
    private final static String DEV_NOTIFICATION = "notification";
    private final static String DEV_ANSWERING = "answering";
    /**
     * Also used as the JSON key in the hub-side mute request.
     */
    public final static String DEV_MUTE = "mute";
    private final static String FLIP_ITEM = "imageflip";                    // 翻转
    private final static String NIGHT_ITEM = "nightvision";                 // 夜视     
    private final static String CHIME_ITEM = "chime";                       // 门铃提示音
    private final static String USE_VOICE_ITEM = "use_voice_message";       // 使用留言功能
    public static final String LIGHT_RULE_ITEM = "light_schedule";          // 灯的规则
    public static final String LIGHT_DURATION_ITEM = "buzzer_last";         // 灯的持续时间
    public static final String LIGHT_STATUS_ITEM = "light_switch";          // 灯状态  
    public static final String MW_ITEM = "microwave_switch";                // 微波 
    public static final String MOTION_TRACE = "motion_trace";              // 云台移动
    /**
     * Only the non-hub branch of setHubDeviceAttribute reacts to this name, by toggling bit 0x40.
     */
    private final static String DEV_DEVICE_PILOT = "device_pilot";          // 指示灯
}
