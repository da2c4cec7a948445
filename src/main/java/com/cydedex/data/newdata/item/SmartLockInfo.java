/*
 * Models a smart-lock entry in the new data list: BaseInfo's fields plus a lock state and the hub
 * it is bound to, tagged with itemType 21. The value constructor fills these fields directly.
 * writeToParcel appends locked, hub_id and hub_type after BaseInfo's data, and the Parcel
 * constructor reads them back in that exact order, so both sides must change together.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**新数据列表里面的智能锁类
 */
public class SmartLockInfo extends BaseInfo {

    /**
     * 通过对象的类实现Serializable接口并与对象序列化文件中的类的SerialVersionUID字段进行质量检验的方式来确保是否与对象
     * 序列化时一致的类来完成反序列化
     */
    public static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<SmartLockInfo> CREATOR = new Parcelable.Creator<SmartLockInfo>() {

        public SmartLockInfo createFromParcel(Parcel p) {
            return createItem(p);
        }

        public SmartLockInfo createItem(Parcel p) {
            return new SmartLockInfo(p);
        }

        public SmartLockInfo[] createArray(int size) {
            return new SmartLockInfo[size];
        }

        @Override
        public SmartLockInfo[] newArray(int size) {
            return createArray(size);
        }
    };

    /**
     * No range check is made; any int is stored and parceled as given.
     */
    public int locked = 0;//0关，1中间状态，2开
    public int hub_type = 0;
    /**
     * May be null; Parcel.writeString and readString carry null through unchanged.
     */
    public String hub_id;

    protected SmartLockInfo (Parcel p) {
        super(p);
        // Order here must match writeToParcel (locked, hub_id, hub_type); the value constructor's
        // argument order differs and has no bearing on the Parcel layout.
        this.locked = p.readInt();
        this.hub_id = p.readString();
        this.hub_type = p.readInt();
    }

    public SmartLockInfo (String name,String room,int result,String devId,int devType,boolean is_checked, boolean is_clickable,
                           int locked,String hub_id,int hub_type) {
        super(name,room,result,devId,devType,is_checked, is_clickable);
        // Set after super so this type code is what the instance holds.
        this.itemType = 21;
        this.hub_id = hub_id;
        this.hub_type = hub_type;
        this.locked = locked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        super.writeToParcel(p, flags);
        // Appended after BaseInfo's data; swapping the two ints would put hub_type into locked on
        // the reading side.
        p.writeInt(this.locked);
        p.writeString(this.hub_id);
        p.writeInt(this.hub_type);
    }

}
