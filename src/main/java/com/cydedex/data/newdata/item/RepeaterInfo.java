/*
 * Repeater device record with no extra fields. Its constructor marks it TYPE_REPEATER (16), and
 * its Parcel form is the base layout plus one trailing itemType int.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;

public class RepeaterInfo extends BaseInfo {
	public static final long serialVersionUID = 1L;

	protected RepeaterInfo(Parcel in) {
        super(in);
        // Reads that trailing int, replacing the itemType BaseInfo(Parcel) already set; a Parcel
        // written by another class would misalign here.
        itemType = in.readInt();
    }

    public RepeaterInfo( String id, String name, int type, String pic, int room, boolean isOnline, boolean isSupportCloud) {
        super(id, name, type, pic, room, isOnline, isSupportCloud);
        itemType = BaseInfo.TYPE_REPEATER;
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

    public static final Creator<RepeaterInfo> CREATOR = new Creator<RepeaterInfo>() {
        @Override
        public RepeaterInfo createFromParcel(Parcel in) {
            return new RepeaterInfo(in);
        }

        @Override
        public RepeaterInfo[] newArray(int size) {
            return new RepeaterInfo[size];
        }
    };
}
