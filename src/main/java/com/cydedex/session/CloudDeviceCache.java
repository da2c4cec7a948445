/*
 * Holds one process-wide list of cloud device records and answers lookups against it by
 * physical_id. The list is either replaced whole by setDevices or grown one entry at a time by
 * addDevice. getFreePeriod, getStatus and findByPhysicalId read it, and each lookup is a linear
 * scan that returns the first record with a matching physical_id.
 */
package com.cydedex.session;

import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class CloudDeviceCache {
    /**
     * Created lazily by getInstance, using double-checked locking on the class object.
     */
    private static CloudDeviceCache instance = null;

    /**
     * Null until setDevices or addDevice runs; setDevices keeps the caller's list object itself,
     * so later changes the caller makes to that list show up here.
     */
    private List<CloudDeviceItem> cloudDevices;

    public static CloudDeviceCache getInstance() {
        if (instance == null) {
            synchronized (CloudDeviceCache.class) {
                if (instance == null) {
                    instance = new CloudDeviceCache();
                }
            }
        }
        return instance;
    }

    public void setDevices(List<CloudDeviceItem> devices) {
        cloudDevices = devices;
    }

    /**
     * Scans in list order and returns free_period from the first record whose physical_id equals
     * the device's.
     */
    public int getFreePeriod(DeviceItem device) {
        for (CloudDeviceItem item : cloudDevices) {
            if (device.physical_id.equals(item.physical_id)) {
                return item.free_period;
            }
        }

        // -1 is the not-found value: no record shares the device's physical_id.
        return -1;
    }

    public List<CloudDeviceItem> getDevices() {
        return cloudDevices;
    }

    /**
     * Adds an entry for the device unless the list already holds its physical_id.
     */
    public void addDevice(DeviceItem device) {
        // The list is created on the first add, so addDevice also works before any setDevices
        // call.
        if (cloudDevices == null) {
            cloudDevices = new ArrayList<>();
        }
        // Only physical_id and device_name are filled in, so free_period and status keep whatever
        // a new CloudDeviceItem starts with.
        if (findByPhysicalId(device.physical_id) == null) {
            CloudDeviceItem item = new CloudDeviceItem();
            item.physical_id = device.physical_id;
            item.device_name = device.device_name;
            cloudDevices.add(item);
        }
    }

    public CloudDeviceItem findByPhysicalId(String physicalId) {
        // A null or empty list returns null without scanning.
        if (!SystemUtils.isListEmpty(cloudDevices)) {
            for (CloudDeviceItem item : cloudDevices) {
                if (physicalId.equals(item.physical_id)) {
                    return item;
                }
            }
        }
        return null;
    }

    public int getStatus(DeviceItem device) {
        for (CloudDeviceItem item : cloudDevices) {
            if (device.physical_id.equals(item.physical_id)) {
                return item.status;
            }
        }
        // -1 again means no record matched the device's physical_id.
        return -1;
    }
}
