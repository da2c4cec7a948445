/*
 * Bluetooth device record that fixes itemType to TYPE_BLUETOOTH (19) and adds no fields of its
 * own. Parceling appends itemType once more after the base fields.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;

public class BluetoothInfo extends BaseInfo {
	public static final long serialVersionUID = 1L;

	protected BluetoothInfo(Parcel in) {
        super(in);
        // Reads the int that writeToParcel appended, replacing the itemType the base constructor
        // already restored.
        itemType = in.readInt();
    }

    public BluetoothInfo( String id, String name, int type, String pic, int room, boolean isOnline, boolean isSupportCloud) {
        super(id, name, type, pic, room, isOnline, isSupportCloud);
        itemType = BaseInfo.TYPE_BLUETOOTH;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(itemType);
    }

    public static final Creator<BluetoothInfo> CREATOR = new Creator<BluetoothInfo>() {
        @Override
        public BluetoothInfo createFromParcel(Parcel in) {
            return new BluetoothInfo(in);
        }

        @Override
        public BluetoothInfo[] newArray(int size) {
            return new BluetoothInfo[size];
        }
    };
}
