/*
 * Models a personal-settings entry in the data list and is the parent of ShareInfo and ShopInfo.
 * It writes itemType to the Parcel after BaseInfo's fields and reads it back at the same point.
 * Because of this, a subclass's own type code (22 or 24) survives a round trip without extra code
 * in the subclass.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**数据列表里面的个人设置类
 */
public class SettingInfo extends BaseInfo {

    /**
     * 指定的序列化版本号 1
     */
    public static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<SettingInfo> CREATOR = new Parcelable.Creator<SettingInfo>() {

        @Override
        public SettingInfo createFromParcel(Parcel p) {
            return createItem(p);
        }

        public SettingInfo createItem(Parcel p) {
            return new SettingInfo(p);
        }

        public SettingInfo[] createArray(int size) {
            return new SettingInfo[size];
        }

        @Override
        public SettingInfo[] newArray(int size) {
            return createArray(size);
        }
    };

    protected SettingInfo (Parcel p) {
        super(p);
        // Must be read where writeToParcel writes it, right after BaseInfo's fields; reading it
        // earlier would shift every later value.
        this.itemType = p.readInt();
    }

    public SettingInfo (String name,String room,int result,String devId,int devType,boolean is_checked, boolean is_clickable) {
        super(name,room,result,devId,devType,is_checked, is_clickable);
        // 23 holds only for direct instances; ShareInfo and ShopInfo overwrite it after calling
        // this constructor.
        this.itemType = 23;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        super.writeToParcel(p, flags);
        // Written last, so any subclass adding fields must write them after this call and read
        // them after super(p).
        p.writeInt(itemType);
    }

}
