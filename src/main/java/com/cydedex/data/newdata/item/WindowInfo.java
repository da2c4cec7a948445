/*
 * Models a window entry in the new data list: BaseInfo's fields plus an open flag, tagged with
 * itemType 6. writeToParcel appends isOpen as one byte and then itemType after BaseInfo's data.
 * The Parcel constructor reads both back in the same order, so the type code survives a round
 * trip.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**新数据列表里面的窗口类的Info类
 */
public class WindowInfo extends BaseInfo {

    /**
     * 通过对象的类实现Serializable接口并与对象序列化文件中的类的SerialVersionUID字段进行质量检验的方式来确保是否与对象
     * 序列化时一致的类来完成反序列化
     */
    public static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<WindowInfo> CREATOR = new Parcelable.Creator<WindowInfo>() {

        public WindowInfo createFromParcel(Parcel p) {
            return createItem(p);
        }

        public WindowInfo createItem(Parcel p) {
            return new WindowInfo(p);
        }

        public WindowInfo[] createArray(int size) {
            return new WindowInfo[size];
        }

        @Override
        public WindowInfo[] newArray(int size) {
            return createArray(size);
        }
    };

    /**
     * Defaults to false and is changed only by the value constructor or a Parcel read.
     */
    public boolean isOpen = false;
    protected WindowInfo(Parcel p) {
        super(p);
        // Any non-zero byte reads as open; itemType follows it, the same order writeToParcel uses.
        this.isOpen = p.readByte() != 0;
        this.itemType = p.readInt();
    }

    /**
     * isOpen comes fifth, between devId and devType; the remaining arguments pass straight to
     * BaseInfo.
     */
    public WindowInfo(String name,String room,int result,String devId,boolean isOpen,int devType,boolean is_checked,
                     boolean is_clickable) {
        super(name,room,result,devId,devType,is_checked, is_clickable);
        // Set after super so it is the value the new instance holds.
        this.itemType = 6;
        this.isOpen = isOpen;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        super.writeToParcel(p, flags);
        p.writeByte((byte) (this.isOpen ? 1 : 0));
        // Must stay after the isOpen byte to match the read constructor.
        p.writeInt(this.itemType);
    }


}
