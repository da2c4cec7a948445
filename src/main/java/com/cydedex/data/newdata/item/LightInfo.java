/*
 * Light device record with an on/off flag. The constructor sets itemType to TYPE_LIGHT (12) and
 * copies the flag. After the base fields, the Parcel layout is the flag byte and then itemType.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;

public class LightInfo extends BaseInfo {
	public static final long serialVersionUID = 1L;


    public boolean isLightOn;

    protected LightInfo(Parcel in) {
        super(in);
        // The byte is compared with zero, matching the 1 or 0 written in writeToParcel.
        isLightOn = in.readByte() != 0;
        itemType = in.readInt();
    }

    public LightInfo(String id, String name, int type, String pic, boolean turndOn, int room, boolean isOnline, boolean isSupportCloud) {
        super(id, name, type, pic, room, isOnline, isSupportCloud);
        itemType = BaseInfo.TYPE_LIGHT;
        this.isLightOn = turndOn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (isLightOn ? 1 : 0));
        dest.writeInt(itemType);
    }

    public static final Creator<LightInfo> CREATOR = new Creator<LightInfo>() {
        @Override
        public LightInfo createFromParcel(Parcel in) {
            return new LightInfo(in);
        }

        @Override
        public LightInfo[] newArray(int size) {
            return new LightInfo[size];
        }
    };
}
