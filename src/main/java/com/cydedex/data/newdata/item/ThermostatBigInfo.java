/*
 * Models the large thermostat panel entry: an on/off switch, a work mode, one target temperature
 * per mode and the current reading, tagged with itemType 2. Values come in through the long
 * constructor or from a Parcel. writeToParcel appends isEdit as one byte, then two ints and five
 * doubles, after BaseInfo's data. The Parcel constructor reads the same sequence back, so any new
 * field must go in the same position on both sides.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**新数据列表里面的空调面板大类
 */
public class ThermostatBigInfo extends BaseInfo {

    /**
     * 通过对象的类实现Serializable接口并与对象序列化文件中的类的SerialVersionUID字段进行质量检验的方式来确保是否与对象
     * 序列化时一致的类来完成反序列化
     */
    public static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<ThermostatBigInfo> CREATOR = new Parcelable.Creator<ThermostatBigInfo>() {

        public ThermostatBigInfo createFromParcel(Parcel p) {
            return createItem(p);
        }

        public ThermostatBigInfo createItem(Parcel p) {
            return new ThermostatBigInfo(p);
        }

        public ThermostatBigInfo[] createArray(int size) {
            return new ThermostatBigInfo[size];
        }

        @Override
        public ThermostatBigInfo[] newArray(int size) {
            return createArray(size);
        }
    };

    /**
     * No constructor argument sets it; it stays false until assigned directly, but it does travel
     * through the Parcel.
     */
    public boolean isEdit = false;//默认不打开其中的自定义面板试图
    public int air_switch = 0;//空调开关(0关，1开)
    public int work_mode = 0;//空调模式(0自动,1制冷，2制热，3除湿，4送风)
    /**
     * These temperature defaults (21, 20.55) are replaced by both constructors, so they never show
     * on a built instance.
     */
    public double cool_temp = 21; //制冷模式下的温度
    public double heat_temp = 21; //制热模式下的温度
    public double dry_temp = 21; //除湿模式下的温度
    public double ven_temp = 21; //送风模式下的温度
    public double current_temp = 20.55; //当前温度


    protected ThermostatBigInfo(Parcel p) {
        super(p);
        // A boolean travels as one byte: 1 for true, 0 for false, and any non-zero byte reads back
        // as true.
        this.isEdit = p.readByte() != 0;
        this.air_switch = p.readInt();
        this.work_mode = p.readInt();
        // The five doubles come in the fixed order cool, heat, dry, ven, current; reordering
        // either side would give, for example, the cooling target to the heating field.
        this.cool_temp = p.readDouble();
        this.heat_temp = p.readDouble();
        this.dry_temp = p.readDouble();
        this.ven_temp = p.readDouble();
        this.current_temp = p.readDouble();
    }


    public ThermostatBigInfo(String name,String room,int result,String devId,int devType,boolean is_checked,
                          boolean is_clickable,int air_switch,int work_mode,double cool_temp,
                          double heat_temp,double dry_temp,double ven_temp,double current_temp) {
        super(name,room,result,devId,devType,is_checked, is_clickable);
        // Set after super so it is the value the new instance holds.
        this.itemType = 2;
        this.air_switch = air_switch;
        this.work_mode = work_mode;
        this.cool_temp = cool_temp;
        this.heat_temp = heat_temp;
        this.dry_temp = dry_temp;
        this.ven_temp = ven_temp;
        this.current_temp = current_temp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        super.writeToParcel(p, flags);
        // Written before the ints and doubles, because the read constructor reads this byte first.
        p.writeByte((byte) (this.isEdit ? 1 : 0));
        p.writeInt(this.air_switch);
        p.writeInt(this.work_mode);
        p.writeDouble(this.cool_temp);
        p.writeDouble(this.heat_temp);
        p.writeDouble(this.dry_temp);
        p.writeDouble(this.ven_temp);
        p.writeDouble(this.current_temp);
    }


}
