/*
 * Humidity sensor record holding one integer reading. Construction marks it TYPE_HUMIDITY (11),
 * and the Parcel layout is the base fields, then humidity, then itemType.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;

/** 湿度 */
public class HumidityInfo extends BaseInfo {
	public static final long serialVersionUID = 1L;

    public int humidity;

    protected HumidityInfo(Parcel in) {
        super(in);
        // humidity must be read before itemType because writeToParcel writes them in that order;
        // both are ints, so a swap would silently exchange them.
        humidity = in.readInt();
        itemType = in.readInt();
    }

    /**
     * humidity sits between pic and room in this argument list, unlike the base constructor's
     * order.
     */
    public HumidityInfo(String id, String name, int type, String pic, int humidity, int room, boolean isOnline, boolean isSupportCloud) {
        super(id, name, type, pic, room, isOnline, isSupportCloud);
        itemType = BaseInfo.TYPE_HUMIDITY;
        this.humidity = humidity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(humidity);
        dest.writeInt(itemType);
    }

    public static final Creator<HumidityInfo> CREATOR = new Creator<HumidityInfo>() {
        @Override
        public HumidityInfo createFromParcel(Parcel in) {
            return new HumidityInfo(in);
        }

        @Override
        public HumidityInfo[] newArray(int size) {
            return new HumidityInfo[size];
        }
    };
}
