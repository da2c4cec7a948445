/*
 * Models a sound-and-light alarm entry as an AccessItemInfo, tagged with itemType 14 by the value
 * constructor. It adds no fields and writes nothing of its own, so its Parcel form is whatever
 * AccessItemInfo writes. Unlike SmokeInfo, it does not append itemType to the Parcel.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**新数据列表里面的声光报警类
 */
public class SoundLightInfo extends AccessItemInfo {

    /**
     * 通过对象的类实现Serializable接口并与对象序列化文件中的类的SerialVersionUID字段进行质量检验的方式来确保是否与对象
     * 序列化时一致的类来完成反序列化
     */
    public static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<SoundLightInfo> CREATOR = new Parcelable.Creator<SoundLightInfo>() {

        @Override
        public SoundLightInfo createFromParcel(Parcel p) {
            return createItem(p);
        }

        public SoundLightInfo createItem(Parcel p) {
            return new SoundLightInfo(p);
        }

        public SoundLightInfo[] createArray(int size) {
            return new SoundLightInfo[size];
        }

        @Override
        public SoundLightInfo[] newArray(int size) {
            return createArray(size);
        }
    };

    protected SoundLightInfo(Parcel p) {
        // Reads only what AccessItemInfo reads, matching writeToParcel, which adds nothing.
        super(p);
    }

    public SoundLightInfo(String name,String room,int result,String devId,int devType,boolean is_checked,boolean is_clickable,
                        String accessId,int accessType,String accessName) {
        // 配件信息放在前面，设备名称信息放在后面
        super(accessId,accessName,accessType,devId,devType,is_checked,is_clickable,name,result,room);
        // Set after super so it is the value the new instance holds.
        this.itemType = 14;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Delegates entirely to AccessItemInfo; any field added here must also be read in the
        // Parcel constructor.
        super.writeToParcel(p, flags);
    }

}
