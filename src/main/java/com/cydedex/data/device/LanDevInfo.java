package com.cydedex.data.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydedex.data.base.ParcelableItem;
import com.cydedex.http.ApiUrls;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * Device Information of LAN Item
 */
public class LanDevInfo extends ParcelableItem
{
	private static final long serialVersionUID = 1L;

	/** Device Id */
	public String device_id;
	/** Device Type */
	public int devType = -1;
	/** Device Model Name */
	public String devModel;
	/** Device Ip Address */
	public String ip;
	/** Channel Count Number */
	public int channel_count;
	/** Device Port */
	public int port;
	/** Device Mac Address */
	public String device_mac;

	/**
	 * Raw values from JSON. fromJsonObj converts them into devType and devModel.
	 */
	private String dev_name;
	private int dev_type;

	public LanDevInfo() { }

	/** Get device id and type.
	 *
	 * @param deviceId	device id.
	 * @param type		device type.
	 */
	public LanDevInfo(String deviceId, int type) {
		device_id = deviceId;
		devType = type;
	}

	/**
	 * get LanDevInfo by json data
	 * @param obj json data
	 */
	public static LanDevInfo createFromJson(JSONObject obj) {
		return ParcelableItem.createFromJson(LanDevInfo.class, obj);
	}

	/**
	 * Get Data by json data
	 * @param obj json data
	 */
	@Override
	public boolean fromJsonObj(JSONObject obj) {
		try {
			Nson.fromJson(this, obj);

			// This overwrites devType and devModel after parsing. Any JSON values under those two
			// names are replaced, and an unknown dev_type gives -1.
			devType = transLanDevType(dev_type);
			devModel = dev_name;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Return json object of Data
	 * @return The json data of Data instance
	 */
	public JSONObject toJsonObj() {
		// Returns an empty object, so none of these fields reach JSON.
		return new JSONObject();
	}

	/** Get device Icon url.
	 *
	 * @return The picture url of device.
	 */
	public String iconUrl() {
		// Uses devModel, which stays null for items built by constructors until it is set.
		return ApiUrls.getIconUrl(devModel);
	}

	/** Device is IPC.
	 *
	 * @return boolean. - true, device is IPC; - false, device not IPC.
	 */
	public boolean isIpc() {
		return devType == 0;
	}

	/** Device is NVR.
	 *
	 * @return boolean. - true, device is NVR; - false, device not NVR.
	 */
	public boolean isNvr() {
		return devType == 1;
	}

	/** Device is DVR.
	 *
	 * @return boolean. - true, device is DVR; - false, device not DVR.
	 */
	public boolean isDvr() {
		return devType == 2;
	}

	/** Get LanDevInfo by parcel.
	 *
	 * @param in		parcel.
	 */
	public LanDevInfo(Parcel in) {
		// Order must match writeToParcel. device_mac and dev_name are not parcelled, so they come
		// back null.
		device_id = in.readString();
		devType = in.readInt();
		devModel = in.readString();
		ip = in.readString();
		channel_count = in.readInt();
		port = in.readInt();
		dev_type = in.readInt();
	}

	/** Transform protocol device type to app device type.
	 *
	 * @param type		protocol device type.
	 * @return int. device type.
	 */
	private int transLanDevType(int type) {
		// Only bits 16 to 23 of the protocol type matter. Example: 0x00050000 gives 5, which maps
		// to 1 (NVR), and 0x00070000 gives 7, which maps to 2 (DVR).
		type = (type & 0x00ff0000) >> 16;
		switch (type) {
			case 0:
			case 1:
			case 2:
			case 3:
				return 0;
			case 4:
			case 7:
				return 2;
			case 5:
			case 6:
				return 1;
			default:
				return -1;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// AddDevInfo appends its fields after these, so adding a field here shifts every read on
		// that side too.
		dest.writeString(device_id);
		dest.writeInt(devType);
		dest.writeString(devModel);
		dest.writeString(ip);
		dest.writeInt(channel_count);
		dest.writeInt(port);
		dest.writeInt(dev_type);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public LanDevInfo createFromParcel(Parcel in) {
			return new LanDevInfo(in);
		}

		@Override
		public LanDevInfo[] newArray(int size) {
			return new LanDevInfo[size];
		}
	};
}
