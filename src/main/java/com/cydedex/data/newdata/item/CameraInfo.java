/*
 * Camera record whose constructor marks it TYPE_LIVE (0). It adds no fields, and its Parcel round
 * trip is the base layout plus one trailing itemType int.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;

/**
 * 摄像头info信息
 * 
 */
public class CameraInfo extends BaseInfo {
	public static final long serialVersionUID = 1L;
	protected CameraInfo(Parcel in) {
        super(in);
        // Overwrites the itemType read by BaseInfo with the trailing copy; both hold the same
        // value when the Parcel was written by this class.
        itemType = in.readInt();
    }

    public CameraInfo( String id, String name, int type, String pic, int room, boolean isOnline, boolean isSupportCloud) {
        super(id, name, type, pic, room, isOnline, isSupportCloud);
        itemType = BaseInfo.TYPE_LIVE;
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

    public static final Creator<CameraInfo> CREATOR = new Creator<CameraInfo>() {
        @Override
        public CameraInfo createFromParcel(Parcel in) {
            return new CameraInfo(in);
        }

        @Override
        public CameraInfo[] newArray(int size) {
            return new CameraInfo[size];
        }
    };
}
