package com.cydedex.data.device;

import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.base.SerializableItem;
import com.cydedex.support.util.Logger;
import com.obvelix.nson.Nson;

import java.util.List;

import org.json.JSONObject;

/**
 * Device Item
 */
public class AccessItem extends SerializableItem implements Comparable<AccessItem>
{
	private static final long serialVersionUID = 1L;

	/**
	 * These are the values for use_on. Note that isUseon treats any non-zero value as on, not only
	 * STATE_ON.
	 */
	public static final int STATE_OFF = 0;
	public static final int STATE_ON = 1;

	/** Physical Id */
	public String physical_id;
	/** Device Free Flag */
	public int free = 0;
	/** Device Type */
	public int device_type;
	/** Device Name */
	public String device_name = "";
	/** Device Model Name */
	public String device_model = "";
	/** Local Password */
	public String local_pwd = "";
	/** Channel Id */
	public int channel_id = 0;
	/**  Device On/Off State. Ex: STATE_ON or STATE_OFF */
	public int use_on = 0;
	/**  Battery Level. Ex: BatteryLevel */
	public int battery_level = BatteryLevel.UNSUPPORT.value();
	/** Battery Percent */
	public int battery_percent = -1;
	/** Advanced Encryption Standard Key > aes_key */
	public String aes_key = "";
	/** Has Network Status ? Ex: true | false */
	public boolean isHasNetworkStatus = false;
	/** Device On/Off line State */
	public int device_online = 0;
	/** Buzzer Trigger State */
	public int buzzer_trigger = 0;
	/** Buzzer Mode State */
	public int mode_buzzer = 0;
	/** Buzzer Last State */
	public int buzzer_last = 10;
	/** Is Buzzering State */
	public int is_buzzering = 0;
	/** Controller Event Value */
	public int controller_event = 0;
	/** Is Fake/Virtual ? Ex: true or false */
	public boolean isFake = false;

	/** Device Extend Capacity */
	public int device_extend_capacity = 0;
	/** Device Supply Capacity */
	public int device_supply_capacity = 0;
	/** Water Level */
	public int water_level = 0;
	/** Water Trend state */
	public int water_trend = -1;
	public int device_backlight = 128;
	public List<HoleItem> hole_list = null;
	public double current_temp = 69.0;
	public double current_hum = 23.0;
	/** The Vent Control Mode Value */
	public int vent_ctrl_mode = 0;
	/** Control Mode */
	public int control_mode = 0;
	/** Vent Open Percent */
	public int vent_open_percent = 0;

	/** Temperature Offset Value */
	public double temp_offset_value = 0.0;
	/** Preset Name */
	public String preset_name;
	/** Device Nick Name */
	public String nick_name = "";
	/** The Binding Id  */
	public String bind_did = "";
	/** Device Lock State */
	public int locked = 1;
	/**  Device Auto Lock State */
	public int auto_lock = 0;
	/** Device Lock Duration */
	public int lock_duration = 0;
	/** Night Level */
	public int night_level = 1;
	/** Night Vision */
	public int nightvision = 1;
	/** Alarm Duration */
	public int alarm_duration = 10;
	/** Power Mode */
	public int power_mode = 1;
	/** Lock Mode */
	public int lock_mode = 0;
	/** Max run time Value */
	public int max_run_time = 0;
	/** Device Capacity */
	public int device_capacity = 0;
	/** Trigger Id. */
	public String trigger_id;
	/** Device Version. */
	public String device_version = "";
	/** Support Cloud Video Record */
	public int support_cvr;
	/** Hub Id. **/
	public String hub_id;
	/**  Device Mute */
	public int mute = 0;
	/**  Device Image Flip */
	public int imageflip = 0;
	/**  No Read Notification Number */
	public int no_read_num = 0;

	/**  Light Switch */
	public int light_switch = 0;
	/** Device Volume */
	public int device_volume = 0;
	/** Device Frame Rate */
	public int frame_rate;
	/** Hub Device Channel */
	public int device_channel;
	/** The Time Zone */
	public String time_zone;
	/** Device Create Time */
	public long create_time;
	/** The Curtain Mode */
	public int curtain_mode;
	/** The next water schedule **/
	public NextWaterScheduleBean next_water_schedule;

	public AccessItem() { }

	/**
	 * get AccessItem by json data
	 * @param obj json data
	 */
	public static AccessItem createFromJson(JSONObject obj) {
		return SerializableItem.createFromJson(AccessItem.class, obj);
	}

	/**
	 * Copies only the type, physical id, name and model. Every other field keeps its declared
	 * default, for example battery_percent -1 and locked 1.
	 */
	public AccessItem(DeviceItem item) {
		device_type = item.type();
		physical_id = item.physical_id;
		device_name = item.device_name;
		device_model = item.device_model;
	}

	/**
	 * Tests one bit of a capacity mask. Example: bit 3 with a capacity of 8 (binary 1000) gives
	 * true. Java masks the shift count to 0..31, so bit 32 tests bit 0 again.
	 */
	public boolean isExtendValid(int bit, boolean isSupply){
		if(isSupply){
			return ((1<<bit)  & device_supply_capacity) != 0;
		}else{
			return ((1<<bit)  & device_extend_capacity) != 0;
		}
	}

	/** Is Free ? Value > free == 0.
	 *
	 * @return true of free.
	 */
	public boolean isFree() {
		// A free value of 0 means free. Any other value, including a negative one, means not free.
		return free == 0;
	}

	/** Return true when use_on is not 0.
	 *
	 * @return true of use on.
	 */
	public boolean isUseon() {
		return use_on != 0;
	}

	/** Is Buzzering ? Value > is_buzzering == 1.
	 *
	 * @return true of is buzzering.
	 */
	public boolean isBuzzering() {
		// Only exactly 1 counts as buzzering. Other non-zero values return false.
		return is_buzzering == 1;
	}

	/**
	 * Get Data by json data
	 * @param obj json data
	 */
	@Override
	public boolean fromJsonObj(JSONObject obj) {
		try {
			Nson.fromJson(this, obj);
			// This runs after Nson, so a non-empty trigger_id in the JSON replaces whatever
			// physical_id was parsed. An absent or empty trigger_id leaves physical_id as parsed.
			if (obj.has("trigger_id") && !TextUtils.isEmpty(trigger_id)) {
				physical_id = trigger_id;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Return json object of Data
	 * @return The json data of Data instance
	 */
	@Override
	public JSONObject toJsonObj() {
		return Nson.toJson(this);
	}

	@Override
	public int compareTo(AccessItem another) {
		// Sorts by channel_id ascending only. Two items on the same channel compare as 0 even if
		// every other field differs.
		return  Integer.valueOf(channel_id).compareTo(Integer.valueOf(another.channel_id));
	}

	/**
	 * Maps an accessory device type code to its drawable. Each lookup is logged.
	 */
	public static int getAccIcon(int deviceType) {
		Logger.logInfo("Device type = " + deviceType);
		switch (deviceType) {
			case 9:
				return R.drawable.product_icon_door_sensor;
			case 10:
				return R.drawable.product_icon_pir;
			case 11:
				return R.drawable.product_icon_smoke;
			case 12:
				return R.drawable.product_icon_gas;
			case 13:
				return R.drawable.product_icon_emer_btn;
			case 29:
				return R.drawable.product_icon_lock;
			case 24:
				return R.drawable.product_icon_water;
			case 18:
				return R.drawable.product_icon_remote;
			case 17:
				return R.drawable.product_icon_sound_light;
			case 28:
				return R.drawable.dev_icon_curtain;
			case 32:
				return R.drawable.dev_icon_ceiling_lamp;
			case 33:
				return R.drawable.dev_icon_curtain_third;
		}
		// Any type code not listed above, including a negative one, gets the default icon.
		return R.drawable.product_icon_default;
	}
}
