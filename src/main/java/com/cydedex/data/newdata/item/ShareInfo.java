/*
 * Models a share entry in the new data list as a SettingInfo with no extra fields, tagged 22 by
 * the value constructor. Its Parcel form is exactly SettingInfo's, which writes and restores
 * itemType, so the code 22 survives a round trip.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**新数据列表里面的分享类
 */
public class ShareInfo extends SettingInfo {

    /**
     * 通过对象的类实现Serializable接口并与对象序列化文件中的类的SerialVersionUID字段进行质量检验的方式来确保是否与对象
     * 序列化时一致的类来完成反序列化
     */
    public static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<ShareInfo> CREATOR = new Parcelable.Creator<ShareInfo>() {

        public ShareInfo createFromParcel(Parcel p) {
            return createItem(p);
        }

        public ShareInfo createItem(Parcel p) {
            return new ShareInfo(p);
        }

        public ShareInfo[] createArray(int size) {
            return new ShareInfo[size];
        }

        @Override
        public ShareInfo[] newArray(int size) {
            return createArray(size);
        }
    };

    protected ShareInfo (Parcel p) {
        // SettingInfo's constructor reads back the itemType written earlier, so 22 is restored
        // here without extra code.
        super(p);
    }

    public ShareInfo (String name,String room,int result,String devId,int devType,boolean is_checked, boolean is_clickable) {
        super(name,room,result,devId,devType,is_checked, is_clickable);
        // Assigned after super, replacing the 23 that SettingInfo sets.
        this.itemType = 22;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Adds nothing to the Parcel; the read constructor likewise reads nothing more.
        super.writeToParcel(p, flags);
    }

}
