/*
 * Motion-type device record that adds a new-message flag. Both construction paths fix or restore
 * itemType, and parceling appends the flag and itemType after the base fields.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;

public class AlertInfo extends BaseInfo {

    public static final long serialVersionUID = 1L;
    /** 是否有新消息 */
    public boolean hasNewMessage = false;

    protected AlertInfo(Parcel in) {
        super(in);
        // Reads in exactly the order writeToParcel wrote: the flag byte first, then itemType,
        // which overwrites the value BaseInfo(Parcel) already read.
        hasNewMessage = in.readByte() != 0;
        itemType = in.readInt();
    }

    public AlertInfo( String id, String name, int type, String pic, boolean hasMessage, int room, boolean isOnline, boolean isSupportCloud) {
        super(id, name, type, pic, room, isOnline, isSupportCloud);
        // Always TYPE_MOTION (5) whatever the type argument is, since type is stored in its own
        // field by BaseInfo.
        itemType = BaseInfo.TYPE_MOTION;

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

    public static final Creator<AlertInfo> CREATOR = new Creator<AlertInfo>() {
        @Override
        public AlertInfo createFromParcel(Parcel in) {
            return new AlertInfo(in);
        }

        @Override
        public AlertInfo[] newArray(int size) {
            return new AlertInfo[size];
        }
    };
}
