/*
 * Buzzer-setting record with no fields beyond BaseInfo. The constructor sets itemType to
 * TYPE_BUZZER_SETTING (15), and writeToParcel appends itemType after the base fields so the Parcel
 * constructor can read it back last.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;

public class BuzzerSettingInfo extends BaseInfo {
	public static final long serialVersionUID = 1L;


	protected BuzzerSettingInfo(Parcel in) {
        super(in);
        // Must stay the final read to match the single extra int written in writeToParcel.
        itemType = in.readInt();
    }

    public BuzzerSettingInfo( String id, String name, int type, String pic, int room, boolean isOnline, boolean isSupportCloud) {
        super(id, name, type, pic, room, isOnline, isSupportCloud);
        itemType = BaseInfo.TYPE_BUZZER_SETTING;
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

    public static final Creator<BuzzerSettingInfo> CREATOR = new Creator<BuzzerSettingInfo>() {
        @Override
        public BuzzerSettingInfo createFromParcel(Parcel in) {
            return new BuzzerSettingInfo(in);
        }

        @Override
        public BuzzerSettingInfo[] newArray(int size) {
            return new BuzzerSettingInfo[size];
        }
    };
}
