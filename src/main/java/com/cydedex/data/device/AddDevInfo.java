package com.cydedex.data.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cydedex.data.base.ParcelableItem;
import com.cydedex.http.ApiUrls;

import org.json.JSONObject;

/**
 * Device Information Item
 */
public class AddDevInfo extends LanDevInfo
{
	private static final long serialVersionUID = 1L;

	/** The STATUS_UNBIND ( device is not bound). */
	public static final int STATUS_UNBIND = 0;
	/** The STATUS_SELF_BIND ( device has been bound by you). */
	public static final int STATUS_SELF_BIND = 1;
	/** The STATUS_OTHER_BIND ( device has been bound by others). */
	public static final int STATUS_OTHER_BIND = 2;

	public String devName;
	public String devPicUrl;
	/** Physical ID. */
	public String physicalId = "";
	/** Device Firmware Version */
	public String version = null;
	/** Device Bind Status. */
	public int bindStatus = 0;
	/** Device Type: Old or New. Ex: 0=>old; 1=>new */
	public int isNewPlatformDevice = 1;

	/** Trial Duration */
	public int trialDuration;

	public AddDevInfo() { }

	public AddDevInfo(String deviceId, int type) {
		super(deviceId, type);
	}

	/** Set device id, tye and Pic Url.
	 *
	 * @param Id		device id.
	 * @param type	device type.
	 * @param picUrl device icon url.
	 */
	public AddDevInfo(String Id, int type, String picUrl){
		// This constructor leaves physicalId empty and trialDuration 0.
		this.device_id = Id;
		this.devType = type;
		this.devPicUrl = picUrl;
	}

	/** Set device id, tye , Pic Url, physical Id and Trial Duration.
	 *
	 * @param Id			device id.
	 * @param type		device type.
	 * @param picUrl 	device icon url.
	 * @param physical_id physical Id.
	 * @param period		Trial Duration.
	 */
	public AddDevInfo(String Id, int type, String picUrl, String physical_id, int period){
		this.device_id = Id;
		this.devType = type;
		this.devPicUrl = picUrl;
		this.physicalId = physical_id;
		this.trialDuration = period;
	}

	/**
	 * Get AddDevInfo by json data
	 * @param obj json data
	 */
	public static AddDevInfo createFromJson(JSONObject obj) {
		return ParcelableItem.createFromJson(AddDevInfo.class, obj);
	}

	/**
	 * Get Data by json data
	 * @param obj json data
	 */
	@Override
	public boolean fromJsonObj(JSONObject obj) {
		// The parent parse sets devModel from dev_name first, so the icon URL is derived
		// afterwards. When the model is empty, devPicUrl keeps its previous value.
		boolean rst = super.fromJsonObj(obj);
		if (!TextUtils.isEmpty(devModel)) {
			devPicUrl = ApiUrls.getIconUrl(devModel);
		}
		return rst;
	}

	/**
	 * Return json object of Data
	 * @return The json data of Data instance
	 */
	@Override
	public JSONObject toJsonObj() {
		// Returns an empty object, so none of these fields reach JSON. This also overrides the
		// parent, which returns an empty object as well.
		return new JSONObject();
	}

	/** Is Device bound by you?
	 *
	 * @return boolean <br> 	- true if device bound by you;
	 * 	 - false if device not bound by you.
	 */
	public boolean hasBind()
	{
		// With STATUS_OTHER_BIND, both hasBind and notBindByAny return false.
		return bindStatus == STATUS_SELF_BIND;
	}

	/** Is Device Can Be Bound?
	 *
	 * @return boolean <br> 	- true if device can be bound;
	 * 	 - false if device can not be bound.
	 */
	public boolean notBindByAny()
	{
		return bindStatus == STATUS_UNBIND;
	}

	/** Get AddDevInfo by parcel.
	 *
	 * @param in		parcel.
	 */
	public AddDevInfo(Parcel in) {
		// The read order must match writeToParcel exactly: parent fields first, then these five.
		// physicalId and trialDuration are not parcelled and come back with their defaults.
		super(in);
		devName = in.readString();
		devPicUrl = in.readString();
		version = in.readString();
		bindStatus = in.readInt();
		isNewPlatformDevice = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parent must write first, because the Parcel constructor reads the parent's fields
		// before these.
		super.writeToParcel(dest, flags);
		dest.writeString(devName);
		dest.writeString(devPicUrl);
		dest.writeString(version);
		dest.writeInt(bindStatus);
		dest.writeInt(isNewPlatformDevice);
	}

	/** Create hub device info from an owned device item; null when the item does not qualify. */
	public static AddDevInfo createHubDevInfoFromDeviceItem(DeviceItem item) {
		// Returns null for a null item, an item not owned, an item without extend bit 23, and
		// types 30 and 31.
		if (item == null || !item.isOwned() || !item.isExtendValid(23, false)
			|| item.type() == 30 || item.type() == 31) {
			return null;
		}

		AddDevInfo info = new AddDevInfo();
		info.device_id = item.physical_id;
		info.devType = item.device_type;
		// Name and model are never null in the result, because missing values become empty
		// strings.
		if (!TextUtils.isEmpty(item.device_name)) {
			info.devName = item.device_name;
		} else {
			info.devName = "";
		}
		if (!TextUtils.isEmpty(item.device_model)) {
			info.devModel = item.device_model;
		} else {
			info.devModel = "";
		}
		// No icon URL is set when the model is empty, so devPicUrl stays null.
		if (!TextUtils.isEmpty(info.devModel)) {
			info.devPicUrl = ApiUrls.getIconUrl(info.devModel);
		}
		info.version = item.version();
		info.isNewPlatformDevice = item.isNewPlatformDevice() ? 1 : 0;
		return info;
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public AddDevInfo createFromParcel(Parcel in) {
			return new AddDevInfo(in);
		}

		@Override
		public AddDevInfo[] newArray(int size) {
			return new AddDevInfo[size];
		}
	};
}
