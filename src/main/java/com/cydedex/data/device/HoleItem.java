/*
 * Models one watering zone of a device, read from JSON and written back through Nson; the
 * annotation points Nson at the createFromJson factory for building instances.
 */
package com.cydedex.data.device;

import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.data.base.SerializableItem;
import com.cydedex.support.util.AppUtils;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ParserAnnotation;

import org.json.JSONObject;

@ParserAnnotation(method = "createFromJson")
public class HoleItem extends SerializableItem {
	public static final int WATER_STATUS_NORMAL = 0;
	public static final int WATER_STATUS_WATERING = 1;
	public static final int WATER_STATUS_SEND_CMD = 2;
	public static final int WATER_STATUS_FINISH = 3;

	/**  The Hole ID  */
	public int hole_id;
	/** The Device Physical Id */
	public String physical_id;
	/** The Hole Name  */
	public String name;
	/** Hole Image Url  */
	public String image_url;
	/** Default Watering Time  */
	public int default_time;
	public int from;
	public int enabled;
	/** Run Time  */
	public int run_time;
	/** Watering Time  */
	public int water_time;
	/** Current Watering Progress */
	public int currentProgress;
	/** Watering State */
	public int watering = 0;
	/** The run time setting **/
	public int run_time_setting;
	/** The next water schedule **/
	public NextWaterScheduleBean next_water_schedule;

	public static HoleItem createFromJson(JSONObject obj) {
		return SerializableItem.createFromJson(HoleItem.class, obj);
	}

	@Override
	public boolean fromJsonObj(JSONObject obj) {
		try {
			Nson.fromJson(this, obj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public JSONObject toJsonObj() {
		// The base object is taken first so that, if Nson.toJson throws, the superclass result is
		// returned instead of nothing.
		JSONObject obj = super.toJsonObj();
		try {
			obj = Nson.toJson(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	public String getHoleName() {
		// Falls back to a formatted default built from hole_id when name is null or empty; for
		// hole_id 2 the string template is filled with 2.
		return !TextUtils.isEmpty(name)?name: AppUtils.getStringFormatted(R.string.txt_zone_default_name,hole_id);
	}

	public boolean isWatering(){
		// Only the value 1 counts as watering, the same value WATER_STATUS_WATERING uses.
		return watering == 1;
	}
}
