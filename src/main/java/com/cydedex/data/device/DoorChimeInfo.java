/*
 * Carries a door chime's trigger device id, type and on flag, filled from JSON by Nson and passed
 * between Android components as a Parcelable.
 */
package com.cydedex.data.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydedex.data.base.ParcelableItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * Door Chime Information
 */
public class DoorChimeInfo extends ParcelableItem
{
	public String trigger_device_id;
	public int trigger_device_type;
	public int trigger_on;

	public DoorChimeInfo() {}

	@Override
	public boolean fromJsonObj(JSONObject obj) {
		try {
			Nson.fromJson(this, obj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in the Parcel constructor; changing one
		// without the other shifts every field.
		dest.writeString(trigger_device_id);
		dest.writeInt(trigger_device_type);
		dest.writeInt(trigger_on);
	}

	protected DoorChimeInfo(Parcel in) {
		this.trigger_device_id = in.readString();
		this.trigger_device_type = in.readInt();
		this.trigger_on = in.readInt();
	}

	/**
	 * Android uses this to rebuild instances from a parcel through the protected constructor.
	 */
	public static final Parcelable.Creator<DoorChimeInfo> CREATOR = new Parcelable.Creator<DoorChimeInfo>() {
		@Override
		public DoorChimeInfo createFromParcel(Parcel source) {
			return new DoorChimeInfo(source);
		}

		@Override
		public DoorChimeInfo[] newArray(int size) {
			return new DoorChimeInfo[size];
		}
	};
}
