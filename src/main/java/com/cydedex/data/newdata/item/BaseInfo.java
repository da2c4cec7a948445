/*
 * Common device record shared by all item classes here: a set of integer itemType codes, the
 * fields every device has, and Parcelable and Serializable support. writeToParcel and the Parcel
 * constructor define a fixed field order. Subclasses extend it by calling super first and then
 * appending their own values. Any change to this order must be mirrored on both sides and in every
 * subclass.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 基本info信息，设备
 * 
 */
public class BaseInfo implements Parcelable, Serializable {
    /**
     * itemType codes; each subclass constructor assigns one of these, for example CameraInfo sets
     * TYPE_LIVE (0) and LightInfo sets TYPE_LIGHT (12).
     */
    public static final int TYPE_LIVE = 0;
    public static final int TYPE_PLAY_BACK = 1;
    public static final int TYPE_THERMOSTAT_BIG = 2;
    public static final int TYPE_THERMOSTAT_SMALL = 3;
    public static final int TYPE_RING_ALERT = 4;
    public static final int TYPE_MOTION = 5;
    public static final int TYPE_WINDOW = 6;
    public static final int TYPE_WATER_SENSOR = 7;
    public static final int TYPE_SMOKE = 8;
    public static final int TYPE_COMBUSTIBLE_GAS = 9;
    public static final int TYPE_TEMPERATURE = 10;
    public static final int TYPE_HUMIDITY = 11;
    public static final int TYPE_LIGHT = 12;
    public static final int TYPE_IRRIGATION = 13;
    public static final int TYPE_SOUNT_LIGHT_ALARM = 14; // 声光报警器
    public static final int TYPE_BUZZER_SETTING = 15;
    public static final int TYPE_REPEATER = 16;
    public static final int TYPE_BATTERY = 17;
    public static final int TYPE_CLOUD = 18;
    public static final int TYPE_BLUETOOTH = 19;
    public static final int TYPE_CURTAIN = 20;
    public static final int TYPE_SMART_LOCK = 21;
    public static final int TYPE_SHARE = 22;
    public static final int TYPE_SETTING = 23;
    public static final int TYPE_SHOP = 24;

    public static final long serialVersionUID = 1L;
    public String id;

    public String name;
    public int type; // 设备类型
    public int roomId;
    public String roomName;
    public String picUrl;
    public boolean isOnline;
    /**
     * Set by subclass constructors from the TYPE_ constants; kept apart from type, which holds the
     * caller-supplied device type.
     */
    public int itemType;
    public boolean hasCloudService;

    /**
     * Leaves roomName and itemType at their Java defaults, null and 0, the latter being the value
     * of TYPE_LIVE.
     */
    public BaseInfo( String id, String name, int type, String pic, int room, boolean isOnline, boolean isSupportCloud) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.picUrl = pic;
        this.roomId = room;

        this.isOnline = isOnline;
        this.hasCloudService = isSupportCloud;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is id, type, name, picUrl, itemType, roomId, roomName, online flag, cloud flag;
        // booleans go as single bytes 1 or 0.
        dest.writeString(this.id);
        dest.writeInt(this.type);
        dest.writeString(this.name);
        dest.writeString(this.picUrl);
        dest.writeInt(this.itemType);
        dest.writeInt(this.roomId);
        dest.writeString(this.roomName);
        dest.writeByte(this.isOnline ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasCloudService ? (byte) 1 : (byte) 0);
    }


    protected BaseInfo(Parcel in) {
        // Must read in the same order writeToParcel wrote; swapping two ints such as type and
        // roomId would raise no error but load wrong values.
        this.id = in.readString();
        this.type = in.readInt();
        this.name = in.readString();
        this.picUrl = in.readString();
        this.itemType = in.readInt();
        this.roomId = in.readInt();
        this.roomName = in.readString();
        this.isOnline = in.readByte() != 0;
        this.hasCloudService = in.readByte() != 0;

    }

    /**
     * Creator Android uses to rebuild a plain BaseInfo; each subclass declares its own so that its
     * constructor also reads the values it appended.
     */
    public static final Creator<BaseInfo> CREATOR = new Creator<BaseInfo>() {
        @Override
        public BaseInfo createFromParcel(Parcel in) {
            return new BaseInfo(in);
        }

        @Override
        public BaseInfo[] newArray(int size) {
            return new BaseInfo[size];
        }
    };
}
