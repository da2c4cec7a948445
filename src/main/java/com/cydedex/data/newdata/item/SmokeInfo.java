/*
 * Models a smoke-sensor entry as an AccessItemInfo, which carries accessory id, type and name
 * besides the device fields, tagged with itemType 8. It writes itemType after everything
 * AccessItemInfo writes and reads it back at the same point, so the type code survives a Parcel
 * round trip.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**新数据列表里面的烟雾界面类
 */
public class SmokeInfo extends AccessItemInfo {

    /**
     * 通过对象的类实现Serializable接口并与对象序列化文件中的类的SerialVersionUID字段进行质量检验的方式来确保是否与对象
     * 序列化时一致的类来完成反序列化
     */
    public static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<SmokeInfo> CREATOR = new Parcelable.Creator<SmokeInfo>() {

        @Override
        public SmokeInfo createFromParcel(Parcel p) {
			return createItem(p);
		}

        public SmokeInfo createItem(Parcel p) {
            return new SmokeInfo(p);
        }

		public SmokeInfo[] createArray(int size) {
			return new SmokeInfo[size];
		}

        @Override
        public SmokeInfo[] newArray(int size) {
            return createArray(size);
        }
    };

    protected SmokeInfo(Parcel p) {
        super(p);
        // Read only after super(p) has consumed AccessItemInfo's data, mirroring the write order
        // in writeToParcel.
        this.itemType = p.readInt();
    }

    public SmokeInfo(String name,String room,int result,String devId,int devType,boolean is_checked,
                             boolean is_clickable,String accessId,int accessType,String accessName) {
        // All ten arguments are forwarded in the order received.
        super(name,room,result,devId,devType,is_checked,is_clickable,accessId,accessType,accessName);
        // Assigned after super, so 8 is the value the instance holds.
        this.itemType = 8;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        super.writeToParcel(p, flags);
        // Must stay last, matching the read constructor's final readInt.
        p.writeInt(this.itemType);
    }


}
