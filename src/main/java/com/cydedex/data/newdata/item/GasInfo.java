/*
 * Combustible-gas record that reuses the hub-item fields of AccessItemInfo. Its constructor sets
 * itemType to TYPE_COMBUSTIBLE_GAS (9), and its Parcel layout is AccessItemInfo's followed by one
 * itemType int.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;

public class GasInfo extends AccessItemInfo {
    public static final long serialVersionUID = 1;

    public GasInfo( String id, String name, int type, String pic, int room, boolean isOnline, boolean isSupportCloud, String hubItemId, int hubItemType, String hubItemName) {
        super(id, name, type, pic, room, isOnline, isSupportCloud,hubItemId,hubItemType,hubItemName);
        itemType = BaseInfo.TYPE_COMBUSTIBLE_GAS;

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
    protected GasInfo(Parcel in) {
        super(in);
        // Runs after AccessItemInfo has read the hub fields, matching writeToParcel, which appends
        // itemType only after super has written them.
        itemType = in.readInt();

    }

    public static final Creator<GasInfo> CREATOR = new Creator<GasInfo>() {
        @Override
        public GasInfo createFromParcel(Parcel in) {
            return new GasInfo(in);
        }

        @Override
        public GasInfo[] newArray(int size) {
            return new GasInfo[size];
        }
    };
}
