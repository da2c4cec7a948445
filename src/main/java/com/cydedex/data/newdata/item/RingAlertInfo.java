/*
 * Models a ring-alarm entry in the new data list that adds no fields to BaseInfo and only stamps
 * itemType 4 when built from values. Parcel round trips go through CREATOR, which hands the Parcel
 * to the protected constructor, so BaseInfo alone decides what is written and read back.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**新数据列表里面的响铃报警类
 */
public class RingAlertInfo extends BaseInfo {

    /**
     * 通过对象的类实现Serializable接口并与对象序列化文件中的类的SerialVersionUID字段进行质量检验的方式来确保是否与对象
     * 序列化时一致的类来完成反序列化
     */
    public static final long serialVersionUID = 1L;

    /**
     * Android finds this static field by name to rebuild instances from a Parcel; createFromParcel
     * and newArray each forward to the helper just below them.
     */
    public static final Parcelable.Creator<RingAlertInfo> CREATOR = new Parcelable.Creator<RingAlertInfo>() {

        @Override
        public RingAlertInfo createFromParcel(Parcel p) {
            return createItem(p);
        }

        public RingAlertInfo createItem(Parcel p) {
            return new RingAlertInfo(p);
        }

        public RingAlertInfo[] createArray(int size) {
            return new RingAlertInfo[size];
        }

        @Override
        public RingAlertInfo[] newArray(int size) {
            return createArray(size);
        }
    };

    protected RingAlertInfo(Parcel p) {
        // Reads only what BaseInfo reads, which matches writeToParcel adding nothing of its own.
        super(p);
    }

    public RingAlertInfo(String name,String room,int result,String devId,int devType,boolean is_checked, boolean is_clickable) {
        super(name,room,result,devId,devType,is_checked, is_clickable);
        // Assigned after super returns, so 4 is the value the new instance holds.
        this.itemType = 4;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Writes nothing beyond BaseInfo's data, which keeps it in step with the read constructor.
        super.writeToParcel(p, flags);
    }

}
