/*
 * Playback record for a device, marked TYPE_PLAY_BACK (1), that also records which kind of
 * playback applies through one of three codes. The Parcel layout is the base fields, then
 * itemType, then playBackType.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;

/**
 * ipc info
 * 
 */
public class PlayBackInfo extends BaseInfo {

	public static final long serialVersionUID = 1L;
	/**
	 * Values for playBackType; NULL_PLAY_BACK (0) is the field's default before the constructor
	 * assigns its argument.
	 */
	public final static int NULL_PLAY_BACK = 0;
	public final static int LOCAL_PLAY_BACK = 1;
	public final static int CLOUD_PLAY_BACK = 2;

	public int playBackType = NULL_PLAY_BACK;

    protected PlayBackInfo(Parcel in) {
        super(in);
        itemType = in.readInt();
		// Read after itemType, mirroring writeToParcel; the constructor accepts any int, so values
		// outside 0 to 2 pass through unchanged.
		playBackType = in.readInt();
    }

    public PlayBackInfo( String id, String name, int type, String pic, int room, boolean isOnline, boolean isSupportCloud, int playBackType) {
        super(id, name, type, pic, room, isOnline, isSupportCloud);
        itemType = BaseInfo.TYPE_PLAY_BACK;
		this.playBackType = playBackType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(itemType);
		dest.writeInt(playBackType);
    }

    public static final Creator<PlayBackInfo> CREATOR = new Creator<PlayBackInfo>() {
        @Override
        public PlayBackInfo createFromParcel(Parcel in) {
            return new PlayBackInfo(in);
        }

        @Override
        public PlayBackInfo[] newArray(int size) {
            return new PlayBackInfo[size];
        }
    };
}
