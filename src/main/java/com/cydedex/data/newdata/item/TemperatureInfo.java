/*
 * Models a temperature entry in the new data list: BaseInfo's fields plus an integer temperature,
 * tagged with itemType 10. writeToParcel appends temperature and then itemType after BaseInfo's
 * data. The Parcel constructor reads them back in that same order.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**新数据列表里面的温度类
 */
public class TemperatureInfo extends BaseInfo {

    /**
     * 通过对象的类实现Serializable接口并与对象序列化文件中的类的SerialVersionUID字段进行质量检验的方式来确保是否与对象
     * 序列化时一致的类来完成反序列化
     */
    public static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<TemperatureInfo> CREATOR = new Parcelable.Creator<TemperatureInfo>() {

        public TemperatureInfo createFromParcel(Parcel p) {
            return createItem(p);
        }

        public TemperatureInfo createItem(Parcel p) {
            return new TemperatureInfo(p);
        }

        public TemperatureInfo[] createArray(int size) {
            return new TemperatureInfo[size];
        }

        @Override
        public TemperatureInfo[] newArray(int size) {
            return createArray(size);
        }
    };

    /**
     * Whole-number value; the value constructor takes it as its fifth argument, between devId and
     * devType, while the others go straight to BaseInfo.
     */
    public int temperature;
    protected TemperatureInfo(Parcel p) {
        super(p);
        // Order must follow writeToParcel, temperature before itemType; swapping the reads would
        // put 10 into temperature and the reading into itemType.
        this.temperature = p.readInt();
        this.itemType = p.readInt();
    }


    public TemperatureInfo(String name,String room,int result,String devId,int temperature,int devType,boolean is_checked,
                         boolean is_clickable) {
        super(name,room,result,devId,devType,is_checked, is_clickable);
        // Set after super so it is the value the new instance holds.
        this.itemType = 10;
        this.temperature = temperature;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        super.writeToParcel(p, flags);
        // Written before itemType; the read constructor depends on this order.
        p.writeInt(this.temperature);
        p.writeInt(this.itemType);
    }


}
