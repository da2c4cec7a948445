/*
 * Holds the fields of a device seen on the local network and moves them between a DeviceItem, a
 * JSON record and an Android Parcel. fromDeviceItem copies identity, name, model and version from
 * a device that has capability bit 23. fromJson fills id, type, name, channel count, ip and port
 * through updateFromJson. getDeviceKind sorts the type into three groups by its third byte.
 */
package com.cydedex.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cydedex.support.utils.Logger;
import com.cydedex.tools.ImageUrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LAN device information
 */
public class LanDevInfo implements Parcelable, Cloneable{

	/** 设备ID */
	public String deviceId = null;

	/** 设备类型 */
	public int devType = -1;

	/** 设备名称 */
	public String name = null;

	/** 设备IP */
	public String ip = null;

	/** 设备端口 */
	public int port = 0;
	
	/** 频道数量 */
	public int channelCount = 0;

	public String model = null;
	
	/** 设备标记 */
	public int flag = 0;

	public String version = null;
	
	/** 构造函数 */
	public LanDevInfo() {
		super();
	}

	public LanDevInfo(String deviceId, int devType) {
		super();

		this.deviceId = deviceId;
		this.devType = devType;
	}

	public LanDevInfo(String deviceId, int devType, String model) {
		super();

		this.deviceId = deviceId;
		this.devType = devType;
		this.model = model;
	}

	public static LanDevInfo fromDeviceItem(DeviceItem item) {
		// Only devices with extended capability bit 23 are converted; any other item, or null,
		// gives null. ip, port and channelCount are not copied and keep their defaults.
		if (item != null && item.hasCapability(23)) {
			Logger.log("physical_id:" + item.physicalId);
			Logger.log("device_type:" + item.deviceType);
			Logger.log("device_name:" + item.deviceName);
			Logger.log("version:" + item.getCurrentVersion());

			LanDevInfo device = new LanDevInfo();
			device.deviceId = item.physicalId;
			device.devType = item.deviceType;
			if(!TextUtils.isEmpty(item.deviceName)) {
				device.name = item.deviceName;
			} else {
				device.name = "";
			}
			device.model = ImageUrlBuilder.format(item.model);
			device.version = item.getCurrentVersion();
			return device;
		}

		return null;
	}

    public static LanDevInfo parseInstance(Class<LanDevInfo> classOfT, JSONObject json) {
        LanDevInfo instance = null;
        if (json != null) {
	        try {
	        	// newInstance needs the public no-argument constructor, and a failure is rethrown
	        	// unchecked. A record whose update fails, such as one without device_id, yields
	        	// null.
	        	instance = classOfT.newInstance();
	        } catch (Exception e) {
	        	throw new RuntimeException(classOfT.getSimpleName() + "::newInstance() failed.");
	        }
	        if (instance != null) {
		        if(!instance.updateFromJson(json))
		        	instance = null;
	        }
        }
        return instance;
    }
	
	public static LanDevInfo fromJson(JSONObject json) {
		return parseInstance(LanDevInfo.class, json);
	}
	
	public static final Parcelable.Creator CREATOR = new LanDevInfoCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	public boolean updateFromJson(JSONObject json) {
		try {
			// device_id is required: a missing one throws and makes this return false. Every other
			// key is optional and keeps its current value when absent.
			this.deviceId = json.getString("device_id");
			if (json.has("dev_type")) {
				this.devType = json.getInt("dev_type");
			}
			if (json.has("dev_name")) {
				this.name = json.getString("dev_name");
			}
			if(json.has("channel_count")){
				this.channelCount = json.getInt("channel_count");
			}
			if (json.has("ip")) {
				this.ip = json.getString("ip");
			}
			
			if(json.has("port")){
				this.port = json.getInt("port");
			}
			
			return  true;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public String getDisplayName() {
		return ImageUrlBuilder.format(name);
	}
	
	public int getDeviceKind() {
		int level = -1;
		// Bits 16-23 of devType select the kind. 0x00050000 gives 5 and so kind 1, and 0x00040000
		// gives kind 2. Values 0-3 give kind 0, and anything else gives -1.
		switch((devType & 0x00ff0000) >> 16) {
			case 6:
			case 5:
				level = 1;
				break;
			case 4:
			case 7:
				level = 2;
				break;
			case 0: case 1: case 2: case 3:
				level = 0;
				break;
			default:
				level = -1;
				break;
		}
		return level;
	}

	public boolean isKindZero() {
		return getDeviceKind() == 0;
	}

	public boolean isKindOne() {
		return getDeviceKind() == 1;
	}

	public boolean isKindTwo() {
		return this.getDeviceKind() == 2;
	}

	public boolean isFlagged() {
		return this.flag == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A Parcel is read back in write order, so a creator must read model first, then id, type,
		// name, ip, channel count, port and flag. version is not part of the parcel.
		dest.writeString(model);
		dest.writeString(deviceId);
		dest.writeInt(devType);
		dest.writeString(name);
		dest.writeString(ip);
		dest.writeInt(channelCount);
		dest.writeInt(port);
		dest.writeInt(flag);
	}
}
