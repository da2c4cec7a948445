package com.cydedex.ui.homedevice;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.NextWaterScheduleBean;
import com.cydedex.http.ResponseUtils;
import com.cydedex.capability.CapabilityChecker;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Tool class for loading {@link DeviceItem}s.
 */
public class HomeDeviceLoader {
    /**
     * Lazily created singleton; getInstance is synchronized so concurrent first calls still share
     * one instance.
     */
    private static HomeDeviceLoader instance = null;

    private HomeDeviceLoader() {
    }

    public static synchronized HomeDeviceLoader getInstance() {
        if (instance == null) {
            instance = new HomeDeviceLoader();
        }
        return instance;

    }

    /**
     * asynchronous tasks for handling device data
     */
    private class DeviceDataTask extends AsyncTask {
        /**
         * Current task callback.
         */
        private LoadCallback callback;
        /**
         * Current request parameters.
         */
        private int filterMode;
        private List<DeviceItem> devices;
        /**
         * Id of the first shared device.
         */
        private String firstSharingId;

        public DeviceDataTask(int filterMode,List<DeviceItem> devices ,LoadCallback callback) {
            Logger.logInfoWithTag("database", "--DataHandleAsyncTask--0");
            this.filterMode = filterMode;
            this.devices = devices ;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] params) {

           return buildDeviceList();
        }

        /**
         * Every device is filtered before any counts are applied, because a hub or group may come
         * before its members in the input. Unread totals and member lists are complete only after
         * the whole pass. A null or empty input yields an empty list, never null, and
         * firstSharingId stays null.
         */
        public Object buildDeviceList(){
            Logger.logInfoWithTag("database", "--DataHandleAsyncTask--1");
            final HashMap<String, List<String>> groupMemberMap = new HashMap<String, List<String>>();
            final HashMap<String, Integer> unReadMap = new HashMap<String, Integer>();
            final ArrayList<DeviceItem> result = new ArrayList<DeviceItem>();


            if (!SystemUtils.isListEmpty(devices)) {
                for (DeviceItem device : devices) {
                    if (filterItem(device, unReadMap, groupMemberMap)) {
                        addWithPassiveDevices(device, result);
                    }
                }
                applyReadCountsAndMembers(result, unReadMap, groupMemberMap);
                sortDevices(result);
                Logger.logInfoWithTag("database","--DataHandleAsyncTask--2");
            }


            return result;
        }

        /**
         * Devices whose physical_id appears in the stored map come last, in the order the map
         * yields its values. All others keep their current relative order ahead of them. If two
         * devices share a physical_id, only the last one is kept in the sorted part. With no
         * stored map, DeviceItem's natural ordering is used.
         */
        private void sortDevices(List<DeviceItem> devices) {
            final androidx.collection.ArrayMap<Integer, String> localSortMap = DeviceSortStore
                    .loadSortMap();

            if (!SystemUtils.isMapEmpty(localSortMap)) {
                Collection<String> sorted = localSortMap.values();

                List<DeviceItem> otherDevices = new ArrayList<DeviceItem>();
                List<DeviceItem> sortedDevices = new ArrayList<DeviceItem>();

                HashMap<String, DeviceItem> sortedDeviceMap = new HashMap<String, DeviceItem>();
                for (DeviceItem device : devices) {
                    if (sorted.contains(device.physical_id)) {
                        sortedDeviceMap.put(device.physical_id, device);
                    } else {
                        otherDevices.add(device);
                    }

                }

                for(String device_id:sorted){
                    if(sortedDeviceMap.containsKey(device_id)){
                        sortedDevices.add(sortedDeviceMap.get(device_id));
                    }
                }

                devices.clear();
                devices.addAll(otherDevices);
                devices.addAll(sortedDevices);

            } else {
                // 默认排序
                Collections.sort(devices);
            }
        }


        /**
         * Filter conditions for retrieving device data.
         *
         * @param device         current device
         * @param unReadMap      collection of the un-read record for each device
         * @param groupMemberMap collection of the group members
         * @return result
         */
        private boolean filterItem(DeviceItem device,
                                   Map<String, Integer> unReadMap,
                                   Map<String, List<String>> groupMemberMap) {
            // Returns whether the device is shown at top level. The unread and member bookkeeping
            // runs before any return, so hidden devices still count toward their hub and group.
            // Mode 1 hides group members, mode 2 also hides them, and mode 3 hides groups
            // themselves.
            if (device.isGroup()) {
                // Every group gets a member list, even an empty one, so mode 2 can later drop
                // groups that have no members.
                if (!groupMemberMap.containsKey(device.physical_id)) {
                    groupMemberMap.put(device.physical_id, new ArrayList<String>());
                }

                if (filterMode == 3) {
                    return false;
                }
            } else if (device.isGroupMember()) {
                if (groupMemberMap.containsKey(device.gid)) {
                    groupMemberMap.get(device.gid).add(device.physical_id);
                } else {
                    List<String> members = new ArrayList<String>();
                    members.add(device.physical_id);
                    groupMemberMap.put(device.gid, members);
                }



                // A member's unread count is added to both its hub and its group.
                if (unReadMap.containsKey(device.hub_id)) {
                    unReadMap.put(device.hub_id,device.no_read_num
                            + unReadMap.get(device.hub_id));
                } else {
                    unReadMap.put(device.hub_id, device.no_read_num);
                }


                if (unReadMap.containsKey(device.gid)) {
                    unReadMap.put(device.gid,device.no_read_num
                            + unReadMap.get(device.gid));
                } else {
                    unReadMap.put(device.gid, device.no_read_num);
                }


                if (filterMode == 1) {
                    return false;
                } else if (filterMode == 2) {
                    return false;
                }
            } else if (!TextUtils.isEmpty(device.hub_id)) {
                // A device under a hub adds its unread count to the hub and stays listed.
                if (unReadMap.containsKey(device.hub_id)) {
                    unReadMap.put(device.hub_id,device.no_read_num
                            + unReadMap.get(device.hub_id));
                } else {
                    unReadMap.put(device.hub_id, device.no_read_num);

                }
            } else if (!device.isOwned()) {

                // Only the first shared device seen is remembered, then reported to the callback;
                // shared and canceled devices that are not owned are not listed.
                if (device.isSharing()) {
                    if (TextUtils.isEmpty(firstSharingId)) {
                        firstSharingId = device.physical_id;
                    }
                    return false;
                } else if (device.isCanceled()) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Add passive devices.
         *
         * @param item   current device
         * @param result result
         */
        private void addWithPassiveDevices(DeviceItem item, List<DeviceItem> result) {
            // Passive devices are turned into their own items that take online state, ownership
            // and sharer from the host and point hub_id at it. They are added just before the
            // host. They never pass through filterItem, so their unread counts don't add to the
            // host.
            if (item.passive_device != null && !item.isNvr()) {
                for (AccessItem pDevice : item.passive_device) {
                    if (CapabilityChecker.isFeatureSupported(pDevice.device_type)) {
                        DeviceItem tmp = DeviceItem.newInstance(pDevice.physical_id, pDevice.device_type);
                        tmp.device_name = pDevice.device_name;
                        tmp.device_online = item.device_online;
                        tmp.device_model = pDevice.device_model;
                        tmp.is_owner = item.is_owner;
                        tmp.create_time = pDevice.create_time;
                        tmp.hub_id = item.physical_id;
                        tmp.hub_type = item.type();
                        tmp.from_email = item.from_email;
                        tmp.locked = pDevice.locked;
                        tmp.auto_lock = pDevice.auto_lock;
                        tmp.lock_duration = pDevice.lock_duration;
                        final NextWaterScheduleBean waterSchedule = pDevice.next_water_schedule;
                        if (waterSchedule != null) {
                            tmp.next_water_time = waterSchedule.next_water_time;
                        }
                        // Passive devices of type 10 or 21 under a hub of type 19 are not listed.
                        if (!((pDevice.device_type == 10
                                || pDevice.device_type == 21)
                                && tmp.hub_type == 19)) {
                            result.add(tmp);

                        }
                    }
                }
            }
            // The host itself is always added, whether or not it has passive devices.
            result.add(item);
        }

        /**
         * Read count for each device and members.
         *
         * @param deviceItems    result list
         * @param unReadMap      collection of the un-read record for each device
         * @param groupMemberMap collection of the group members
         */
        private void applyReadCountsAndMembers(List<DeviceItem> deviceItems,
                                               Map<String, Integer> unReadMap,
                                               Map<String, List<String>> groupMemberMap) {
            // A device whose id is a key gets the summed count of everything under it, replacing
            // its own. For example, members with 2 and 3 unread give their group 5.
            for (int i = 0; i < deviceItems.size(); i++) {
                DeviceItem item = deviceItems.get(i);
                if (unReadMap.containsKey(item.physical_id)) {
                    item.no_read_num = unReadMap.get(item.physical_id);
                }

                if (groupMemberMap.containsKey(item.physical_id)) {
                    List<String> members = groupMemberMap.get(item.physical_id);
                    item.members = members;
                    if (filterMode == 2
                            && SystemUtils.isListEmpty(members)) {
                        deviceItems.remove(i);
                        // Step back after removing so the element that shifted into slot i is not
                        // skipped.
                        i--;
                    }
                }
            }
        }



        @Override
        protected void onPostExecute(Object o) {
            Logger.logInfoWithTag("database", "--DataHandleAsyncTask--onPostExecute---1");
            // Code 0 marks a successful load.
            callback.onDevicesLoaded(0, (List<DeviceItem>) o, firstSharingId);
            Logger.logInfoWithTag("database","--DataHandleAsyncTask--onPostExecute---2");
        }
    }


    /**
     * Loads the stored devices and filters them by the given mode.
     */
    public void loadLocalDevices(final int filterMode, final LoadCallback callback) {
        Logger.logInfoWithTag("database","--createData--1");
        // Each call makes its own single-thread executor. Overlapping calls therefore run in
        // parallel and may call back in either order.
        DeviceManager.getInstance().queryAllDevices(new DeviceManager.DeviceItemsCallback() {
            @Override
            public void onResult(List<DeviceItem> list) {
                Logger.logInfoWithTag("database","--createData--2--deviceList:"+list.size());
                LinkedBlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<Runnable>();
                ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, blockingQueue);
                DeviceDataTask task = new DeviceDataTask(filterMode,list,callback);
                task.executeOnExecutor(threadPoolExecutor);
            }
        });
    }


    public void loadDeviceFromNet(final int filterMode, final LoadCallback callback) {
        Logger.logInfoWithTag("andy","-----createDataFromNet-----1");
        DeviceManager.getInstance().loadDeviceList(new DeviceManager.DeviceCollectionCallback() {
            @Override
            public void onDevicesStored(boolean success, List<DeviceItem> items) {

            }

            @Override
            public void onDevicesLoaded(int code,boolean loadSucess,List<DeviceItem> items) {
                if(ResponseUtils.isSuccess(code)){
                    LinkedBlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<Runnable>();
                    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, blockingQueue);
                    DeviceDataTask task = new DeviceDataTask(filterMode,items,callback);
                    task.executeOnExecutor(threadPoolExecutor);
                }else{
                    if(callback != null){
                        callback.onDevicesLoaded(code,null,null);
                    }
                }


            }
        });

    }

    /**
     * create local device data
     */
    public void  loadDevices(LoadCallback callback){
        // Mode 1 hides group members.
        loadLocalDevices(1,callback);
    }

    /**
     * Device loading callback.
     */
    public interface LoadCallback {
        /**
         * Devices have been loaded.
         *
         * @param result      error code
         * @param deviceItems result
         * @param tips        id of the first shared device
         */
       void onDevicesLoaded(final int result, final List<DeviceItem> deviceItems, final String tips) ;
    }

}
