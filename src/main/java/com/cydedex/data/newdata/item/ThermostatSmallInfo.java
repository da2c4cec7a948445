/*
 * Models the small thermostat panel entry: on/off state, a single set-point, current temperature
 * and humidity, a ventilation switch with its status, and the bound hub, tagged with itemType 3.
 * Values arrive through the long constructor or from a Parcel. writeToParcel appends nine values
 * after BaseInfo's data, and the Parcel constructor reads them in the same order. That shared
 * order, not the constructor's argument order, defines the Parcel layout.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**新数据列表里面的空调面板小类
 */
public class ThermostatSmallInfo extends BaseInfo {

    /**
     * 通过对象的类实现Serializable接口并与对象序列化文件中的类的SerialVersionUID字段进行质量检验的方式来确保是否与对象
     * 序列化时一致的类来完成反序列化
     */
    public static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<ThermostatSmallInfo> CREATOR = new Parcelable.Creator<ThermostatSmallInfo>() {

        public ThermostatSmallInfo createFromParcel(Parcel p) {
            return createItem(p);
        }

        public ThermostatSmallInfo createItem(Parcel p) {
            return new ThermostatSmallInfo(p);
        }

        public ThermostatSmallInfo[] createArray(int size) {
            return new ThermostatSmallInfo[size];
        }

        @Override
        public ThermostatSmallInfo[] newArray(int size) {
            return createArray(size);
        }
    };

    public boolean isEdit = false;//默认不打开其中的自定义面板试图
    public int air_switch = 0;//空调开关(0关，1开)
    /**
     * Single set-point, unlike the per-mode targets of the large panel; the 23.0 default is
     * replaced by both constructors.
     */
    public double temperature = 23.0;
    public int vent_switch = 1 ,//换气开关(0关1开)
            vent_status = 1;//换气开关状态(0未连接1关2开)
    public double current_temp = 20.55,//当前温度
            current_hum = 23; //当前湿度
    public int hub_type = 0; //空调绑定的中控类型
    public String hub_id; //空调绑定的中控id


    protected ThermostatSmallInfo(Parcel p) {
        super(p);
        // Reads isEdit, air_switch, hub_id, temperature, current_temp, current_hum, vent_switch,
        // vent_status, hub_type, exactly as writeToParcel writes them.
        this.isEdit = p.readByte() != 0;
        this.air_switch = p.readInt();
        // hub_id sits between the ints and the doubles in the stream; a null written by
        // writeString reads back as null.
        this.hub_id = p.readString();
        this.temperature = p.readDouble();
        this.current_temp = p.readDouble();
        this.current_hum = p.readDouble();
        this.vent_switch = p.readInt();
        this.vent_status = p.readInt();
        this.hub_type = p.readInt();
    }


    public ThermostatSmallInfo(String name,String room,int result,String devId,int devType,boolean is_checked,
                             boolean is_clickable,int air_switch,String hub_id,double temperature,
                             double current_temp,double current_hum,int vent_switch,int vent_status,
                             int hub_type) {
        super(name,room,result,devId,devType,is_checked, is_clickable);
        // Set after super so it is the value the new instance holds.
        this.itemType = 3;
        this.hub_id = hub_id;
        this.air_switch = air_switch;
        this.temperature = temperature;
        this.current_temp = current_temp;
        this.current_hum = current_hum;
        this.vent_switch = vent_switch;
        this.vent_status = vent_status;
        this.hub_type = hub_type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        super.writeToParcel(p, flags);
        // isEdit is sent even though no constructor argument sets it, so a value assigned directly
        // survives a Parcel round trip.
        p.writeByte((byte) (this.isEdit ? 1 : 0));
        p.writeInt(this.air_switch);
        p.writeString(this.hub_id);
        p.writeDouble(this.temperature);
        p.writeDouble(this.current_temp);
        p.writeDouble(this.current_hum);
        p.writeInt(this.vent_switch);
        p.writeInt(this.vent_status);
        p.writeInt(this.hub_type);
    }


}
