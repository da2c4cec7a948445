/*
 * Models one device entry parsed from a JSON object and derives from it a map of the toggle rows
 * that apply to that device. fromJsonObj first lets Nson.fromJson fill the public fields.
 * handleTheSwitches then reads those fields, together with which keys the JSON contains, to decide
 * each switches entry, so the two steps must stay in that order. Thermostat types also read
 * current_temp from CommonPrefs, keyed by physical_id. Only a subset of the fields travels through
 * a Parcel, written and read in one fixed order.
 */
package com.cydedex.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydedex.data.base.ParcelableItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

import androidx.collection.ArrayMap;
import com.cydedex.n.preference.CommonPrefs;

public class PushAlarmItem extends ParcelableItem {

    public int mode_type;
    public String physical_id = "";
    public String device_model = "";
    public String device_name = "";
    public String hub_id = "";
    /**
     * For alarm_push, device_on and share_on, handleTheSwitches treats -1 as unset and adds no
     * row.
     */
    public int alarm_push = -1;
    public int device_on = -1;
    public int share_on = -1;
    public int use_on = -1;
    public int is_passive = -1;
    public int is_blank = -1;
    public int work_mode = -1;
    public int air_switch = -1;
    public double cool_temp = 21;
    public double heat_temp = 21;
    public double dry_temp = 21;
    public double ven_temp = 21;
    public double current_temp = 21;
    public double temperature = 21;
    public int vent_switch = -1;
    public int curtain_mode = 0;
    public int screen_mode = 0;
    public int light_switch = 0;
    /**
     * Keyed by the SWTCH_TYPE_ constants. The value is the state to show for that row, except for
     * thermostat rows, whose value just repeats the key. Entries are only ever added, so parsing
     * twice into one object keeps keys from the first parse.
     */
    public ArrayMap<Integer, Integer> switches = new ArrayMap<>();

    public int is_owner;
    public boolean isFake = false;
    public int type;
    public int device_type;

    /**
     * Row kinds used as keys of switches.
     */
    public static final int SWTCH_TYPE_IS_BLANK_1 = 0;
    public static final int SWTCH_TYPE_IS_BLANK_2 = 1;
    public static final int SWTCH_TYPE_DEVICE_ON = 2;
    public static final int SWTCH_TYPE_USE_ON = 3;
    public static final int SWTCH_TYPE_ALARM_PUSH = 4;
    public static final int SWTCH_TYPE_SHARE_ON = 5;
    public static final int SWTCH_TYPE_THERMOSTAT_BIG = 6;
    public static final int SWTCH_TYPE_THERMOSTAT_SMALL = 7;
    public static final int SWTCH_TYPE_CURTAIN = 8;
    public static final int SWTCH_TYPE_SHEER = 9;
    public static final int SWTCH_TYPE_MOTION_DETECTION = 10;
    public static final int SWTCH_TYPE_LIGHT = 11;
    public String catagoryName = "";
    public int motion_detection = -1;

    public static PushAlarmItem createFromJson(JSONObject jsonObj) {
        return createFromJson(PushAlarmItem.class, jsonObj);
    }

    /**
     * Returns false when Nson or the switch derivation throws, for example when the stored
     * thermostat temperature is not a number; switches may already hold some entries by then.
     */
    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {

        try {
            Nson.fromJson(this, jsonObj);
            handleTheSwitches(jsonObj);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void handleTheSwitches(JSONObject jsonObj) {


        // Device type 19 gets the big thermostat row and type 20 the small one. Both read
        // current_temp from preferences and fall back to 20.55 when nothing is stored for this
        // physical_id.
        if (jsonObj.has("device_type")) {
            if (device_type == 19) {
                switches.put(SWTCH_TYPE_THERMOSTAT_BIG, SWTCH_TYPE_THERMOSTAT_BIG);

                current_temp = Double.parseDouble(CommonPrefs.getString("key_thermostat_current_temperature" + physical_id, "20.55"));
            } else if (device_type == 20) {
                switches.put(SWTCH_TYPE_THERMOSTAT_SMALL, SWTCH_TYPE_THERMOSTAT_SMALL);

                current_temp = Double.parseDouble(CommonPrefs.getString("key_thermostat_current_temperature" + physical_id, "20.55"));
            }
        }

        // The remaining rows are added only when their key is present in the JSON, so a field left
        // at its default never produces a row, and each row has its own list of excluded device
        // types. Example: device_type 19 with use_on, alarm_push, device_on and share_on present,
        // and no curtain, light or screen keys, yields only the thermostat entry {6:6}.
        if (jsonObj.has("use_on") && device_type != 20 && device_type != 19 && device_type != 28 && device_type != 31 && device_type != 33 && device_type != 32) {
            switches.put(SWTCH_TYPE_USE_ON, use_on);
        }

        // alarm_push values -1 and 3 produce no row; for example, alarm_push 1 on device_type 5
        // gives the entry 4→1.
        if (jsonObj.has("alarm_push") && !(alarm_push == -1 || alarm_push == 3) && device_type != 20 && device_type != 19 && device_type != 28 && device_type != 33 && device_type != 32) {
            switches.put(SWTCH_TYPE_ALARM_PUSH, alarm_push);
        }
        // Requires is_passive to be exactly 0, so the default of -1 left by a JSON without
        // is_passive suppresses this row.
        if (jsonObj.has("device_on") && is_passive == 0 && device_on != -1 && device_type != 1 && device_type != 8 && device_type != 3 && device_type != 15 && device_type != 16 && device_type != 30 && device_type != 20 && device_type != 19 && device_type != 28) {
            switches.put(SWTCH_TYPE_DEVICE_ON, device_on);
        }
        if (jsonObj.has("share_on") && share_on != -1 && device_type != 20 && device_type != 19 && device_type != 28) {
            switches.put(SWTCH_TYPE_SHARE_ON, share_on);
        }
        // The curtain, light and sheer rows depend only on key presence, with no device-type
        // filter.
        if (jsonObj.has("curtain_mode")) {
            try {
                switches.put(SWTCH_TYPE_CURTAIN, curtain_mode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (jsonObj.has("light_switch")) {
            try {
                switches.put(SWTCH_TYPE_LIGHT, light_switch);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (jsonObj.has("screen_mode")) {
            try {
                switches.put(SWTCH_TYPE_SHEER, screen_mode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The motion row is added only for device_type 31.
        if (device_type == 31 && jsonObj.has("motion_detection")) {
            try {
                switches.put(SWTCH_TYPE_MOTION_DETECTION, motion_detection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes twelve fields in a fixed order that the Parcel constructor must read back
     * identically. switches, the temperatures and the other fields are not written, so an
     * unparceled item holds their declared initial values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mode_type);
        dest.writeString(this.physical_id);
        dest.writeInt(this.alarm_push);
        dest.writeInt(this.device_on);
        dest.writeInt(this.share_on);
        dest.writeInt(this.use_on);
        dest.writeString(this.device_name);
        dest.writeString(this.device_model);
        dest.writeInt(this.is_owner);
        dest.writeString(this.catagoryName);
        dest.writeInt(this.device_type);
        dest.writeInt(this.motion_detection);
    }

    /**
     * Lets Android rebuild items from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<PushAlarmItem> CREATOR = new Parcelable.Creator<PushAlarmItem>() {
        @Override
        public PushAlarmItem createFromParcel(Parcel source) {
            return new PushAlarmItem(source);
        }

        @Override
        public PushAlarmItem[] newArray(int size) {
            return new PushAlarmItem[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote; a field added to one side must be added at
     * the same position on the other.
     */
    protected PushAlarmItem(Parcel in) {
        this.mode_type = in.readInt();
        this.physical_id = in.readString();
        this.alarm_push = in.readInt();
        this.device_on = in.readInt();
        this.share_on = in.readInt();
        this.use_on = in.readInt();
        this.device_name = in.readString();
        this.device_model = in.readString();
        this.is_owner = in.readInt();
        this.catagoryName = in.readString();
        this.device_type = in.readInt();
        this.motion_detection = in.readInt();
    }

    public PushAlarmItem() {
    }
}
