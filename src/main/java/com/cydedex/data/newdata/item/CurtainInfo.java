/*
 * Curtain record that adds two mode integers. The constructor marks it TYPE_CURTAIN (20) and
 * stores both modes. The Parcel layout is the base fields followed by itemType, curtain_mode and
 * screen_mode.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;

public class CurtainInfo extends BaseInfo {
	public static final long serialVersionUID = 1L;

    public int curtain_mode;
    public int screen_mode;

    protected CurtainInfo(Parcel in) {
        super(in);
        // Reads the three ints in the exact order writeToParcel writes them; swapping curtain_mode
        // and screen_mode would raise no error but would exchange their values.
        itemType = in.readInt();
        curtain_mode = in.readInt();
        screen_mode = in.readInt();
    }

    public CurtainInfo( String id, String name, int type, String pic, int room, boolean isOnline, boolean isSupportCloud, int curtain_mode, int screen_mode) {
        super(id, name, type, pic, room, isOnline, isSupportCloud);
        itemType = BaseInfo.TYPE_CURTAIN;
        this.curtain_mode = curtain_mode;
        this.screen_mode = screen_mode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(itemType);
        dest.writeInt(curtain_mode);
        dest.writeInt(screen_mode);
    }

    public static final Creator<CurtainInfo> CREATOR = new Creator<CurtainInfo>() {
        @Override
        public CurtainInfo createFromParcel(Parcel in) {
            return new CurtainInfo(in);
        }

        @Override
        public CurtainInfo[] newArray(int size) {
            return new CurtainInfo[size];
        }
    };
}
