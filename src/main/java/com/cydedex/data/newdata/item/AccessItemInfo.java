/*
 * Extends the base device record with the id, type and name of a hub item and carries them through
 * Android Parcel writes and reads. The Parcel constructor must read the three extra fields in the
 * order writeToParcel writes them, after the base fields. If they drift apart, this class and
 * every subclass that appends more values will read misaligned data.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;

/**
 * <p>
 * 门禁items
 */
public class AccessItemInfo extends BaseInfo {
    public static final long serialVersionUID = 1;

    /** hub item id */
    public String hubItemId;
    /** hub item type */
    public int hubItemType;

    public String hubItemName;


    /**
     * Passes the first seven arguments to BaseInfo and does not set itemType, leaving that to
     * subclasses such as GasInfo.
     */
    public AccessItemInfo( String id, String name, int type, String pic, int room, boolean isOnline, boolean isSupportCloud, String hubItemId, int hubItemType, String hubItemName) {
        super(id, name, type, pic, room, isOnline, isSupportCloud);
        this.hubItemId = hubItemId;
        this.hubItemType = hubItemType;
        this.hubItemName = hubItemName;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.hubItemId);
        dest.writeInt(this.hubItemType);
        dest.writeString(this.hubItemName);
    }
    protected AccessItemInfo(Parcel in) {
        super(in);
        this.hubItemId = in.readString();
        this.hubItemType = in.readInt();
        this.hubItemName = in.readString();
    }

    public static final Creator<AccessItemInfo> CREATOR = new Creator<AccessItemInfo>() {
        @Override
        public AccessItemInfo createFromParcel(Parcel in) {
            return new AccessItemInfo(in);
        }

        @Override
        public AccessItemInfo[] newArray(int size) {
            return new AccessItemInfo[size];
        }
    };
}
