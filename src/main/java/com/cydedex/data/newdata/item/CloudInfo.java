/*
 * Cloud-service record built on SettingInfo. It sets itemType to TYPE_CLOUD (18) after the
 * SettingInfo constructor runs, so this value replaces any set there. It adds nothing to the
 * Parcel, so its layout is exactly SettingInfo's.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;

public class CloudInfo extends SettingInfo {
	public static final long serialVersionUID = 1L;
    protected CloudInfo(Parcel in) {
        super(in);
    }

    public CloudInfo( String id, String name, int type, String pic, int room, boolean isOnline, boolean isSupportCloud) {
        super(id, name, type, pic, room, isOnline, isSupportCloud);
        itemType = BaseInfo.TYPE_CLOUD;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes nothing extra, which is why the Parcel constructor only delegates to SettingInfo.
        super.writeToParcel(dest, flags);
    }

    public static final Creator<CloudInfo> CREATOR = new Creator<CloudInfo>() {
        @Override
        public CloudInfo createFromParcel(Parcel in) {
            return new CloudInfo(in);
        }

        @Override
        public CloudInfo[] newArray(int size) {
            return new CloudInfo[size];
        }
    };
}
