/*
 * Models a water-leak sensor entry in the new data list: BaseInfo's fields plus a water level flag
 * and the id of its hub, tagged with itemType 7. writeToParcel appends waterLevel and then hub_id
 * after BaseInfo's data, and the Parcel constructor reads them back in that order. Neither the
 * Parcel nor the constructor writes itemType separately.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**新数据列表里面的水浸传感器类
 */
public class WaterSensorInfo extends BaseInfo {

    /**
     * 通过对象的类实现Serializable接口并与对象序列化文件中的类的SerialVersionUID字段进行质量检验的方式来确保是否与对象
     * 序列化时一致的类来完成反序列化
     */
    public static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<WaterSensorInfo> CREATOR = new Parcelable.Creator<WaterSensorInfo>() {

        public WaterSensorInfo createFromParcel(Parcel p) {
            return createItem(p);
        }

        public WaterSensorInfo createItem(Parcel p) {
            return new WaterSensorInfo(p);
        }

        public WaterSensorInfo[] createArray(int size) {
            return new WaterSensorInfo[size];
        }

        @Override
        public WaterSensorInfo[] newArray(int size) {
            return createArray(size);
        }
    };

    /**
     * Stored as given; nothing limits it to 0 or 1.
     */
    public int waterLevel = 0;//0关，1开
    /**
     * May be null; writeString and readString carry null through.
     */
    public String hub_id;

    protected WaterSensorInfo (Parcel p) {
        super(p);
        // Must read waterLevel before hub_id, matching writeToParcel; an int read where the string
        // was written would misread the stream.
        this.waterLevel = p.readInt();
        this.hub_id = p.readString();
    }

    public WaterSensorInfo (String name,String room,int result,String devId,int devType,boolean is_checked, boolean is_clickable,
            int waterLevel,String hub_id) {
        super(name,room,result,devId,devType,is_checked, is_clickable);
        // Set after super so it is the value the new instance holds.
        this.itemType = 7;
        this.waterLevel = waterLevel;
        this.hub_id = hub_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        super.writeToParcel(p, flags);
        p.writeInt(this.waterLevel);
        p.writeString(this.hub_id);
    }

}
