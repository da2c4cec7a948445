/*
 * Sound-and-light alarm record with a new-message flag. The constructor fixes itemType to
 * TYPE_SOUNT_LIGHT_ALARM (14). The Parcel layout is the base fields, then the flag as one byte,
 * then itemType.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;

public class EmergencyInfo extends BaseInfo {

	public static final long serialVersionUID = 1L;
	/** 是否有新消息 */
     public boolean hasNewMessage = false;

    protected EmergencyInfo(Parcel in) {
        super(in);
        // Any nonzero byte reads as true; writeToParcel only writes 1 or 0.
        hasNewMessage = in.readByte() != 0;
        itemType = in.readInt();
    }

    public EmergencyInfo( String id, String name, int type, String pic, boolean hasMessage, int room, boolean isOnline, boolean isSupportCloud) {
        super(id, name, type, pic, room, isOnline, isSupportCloud);
        // Ignores the type argument for this field; type is stored separately by BaseInfo.
        itemType = BaseInfo.TYPE_SOUNT_LIGHT_ALARM;

        this.hasNewMessage = hasMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (hasNewMessage ? 1 : 0));
        dest.writeInt(itemType);
    }

    public static final Creator<EmergencyInfo> CREATOR = new Creator<EmergencyInfo>() {
        @Override
        public EmergencyInfo createFromParcel(Parcel in) {
            return new EmergencyInfo(in);
        }

        @Override
        public EmergencyInfo[] newArray(int size) {
            return new EmergencyInfo[size];
        }
    };
}
