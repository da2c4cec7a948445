/*
 * Irrigation device record with no fields of its own. Its constructor sets itemType to
 * TYPE_IRRIGATION (13), and parceling adds a single itemType int after the base fields, read back
 * last by the Parcel constructor.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;

public class IrrigationInfo extends BaseInfo {
	public static final long serialVersionUID = 1L;

	protected IrrigationInfo(Parcel in) {
        super(in);
        itemType = in.readInt();
    }

    /**
     * The type argument goes to BaseInfo.type unchanged; only itemType is fixed here.
     */
    public IrrigationInfo( String id, String name, int type, String pic, int room, boolean isOnline, boolean isSupportCloud) {
        super(id, name, type, pic, room, isOnline, isSupportCloud);
        itemType = BaseInfo.TYPE_IRRIGATION;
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

    public static final Creator<IrrigationInfo> CREATOR = new Creator<IrrigationInfo>() {
        @Override
        public IrrigationInfo createFromParcel(Parcel in) {
            return new IrrigationInfo(in);
        }

        @Override
        public IrrigationInfo[] newArray(int size) {
            return new IrrigationInfo[size];
        }
    };
}
