/*
 * Holds one pushed alarm event, filled from JSON by Nson.fromJson and written back by toString
 * through Nson.toJsonString. getNotifyTitle and getNotifyDescribe each switch on alarm_type to
 * build notification text from string resources plus device_name, create_time, hole_name,
 * schedule_name, title and text. Both switches have a default branch that uses the motion wording,
 * so an unrecognized type still yields text. isUrgent and isCalling give simple checks on
 * is_urgent and alarm_type.
 */
package com.cydedex.data;

import android.content.res.Resources;
import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.data.base.SerializableItem;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.SystemUtils;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class PushAlarmInfo extends SerializableItem {

	private static final long serialVersionUID = 1L;
	public String id;
	public String dev_id;
	/**
	 * Seconds, not milliseconds: both describe paths multiply it by 1000 before formatting.
	 */
	public long create_time;
	public String image_url;
	public int redirect;
	public String redirect_url = "";
	public String text;
	public int channel;
	public String moving_object;
	public String device_name;
	public String title;
	/**
	 * Compared against URGENT_STATUS in isUrgent, so only 1 counts as urgent; LIFT_URGENT (2) and
	 * NONURGENT_STATUS (0) both test false.
	 */
	public int is_urgent;
	
	/**
	 * Used only by the irrigation types 35 and 36; when it is empty, the title falls back to
	 * schedule_name.
	 */
	public String hole_name;
	public String schedule_name;
	
	public int alarm_type;
	public int view_type;
	
	/**
	 * Stamped from the local clock when the object is created.
	 */
	public long receive_time = System.currentTimeMillis();
	
	public static final int NONURGENT_STATUS = 0;
	public static final int URGENT_STATUS = 1;
	public static final int LIFT_URGENT = 2;
	
	/**
	 * Starts every alarm as non-urgent until parsed data sets is_urgent.
	 */
	public PushAlarmInfo() {
		is_urgent = NONURGENT_STATUS;
	}

	public static PushAlarmInfo createFromJson(JSONObject jobj) {
		return SerializableItem.createFromJson(PushAlarmInfo.class, jobj);
	}

	/**
	 * Returns null when the text is not valid JSON or anything in parsing throws, so callers must
	 * check for null.
	 */
	public static PushAlarmInfo createFromString(String str) {
		try {
			JSONObject jobj = new JSONObject(str);
			return createFromJson(jobj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns false on any exception from Nson.fromJson; fields assigned before the failure may
	 * already be set.
	 */
	@Override
	public boolean fromJsonObj(JSONObject jobj) {
		try {
			Nson.fromJson(this, jobj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Most types map to a fixed resource string; only types 12 and 13 add the device name (via
	 * SystemUtils.truncate with 12), 35 and 36 add a hole or schedule name, and 37 uses the
	 * server-sent title.
	 */
	public String getNotifyTitle() {
		String devTitleStr = "";
		Resources res = AppUtils.getResources();
		switch (alarm_type) {
		case 0:
		case 14:
		case 16:
			devTitleStr = res.getString(R.string.txt_notification_title_move);
			break;
		case 4:
			devTitleStr = res.getString(R.string.txt_notification_title_io);
			break;
		case 5:
			devTitleStr = res.getString(R.string.txt_notification_title_video);
			break;
		case 8:
		case 9:
			devTitleStr = res.getString(R.string.txt_notification_title_sound);
			break;
		case 10:
			devTitleStr = res.getString(R.string.txt_notification_title_missed);
			break;
		case 7:
			devTitleStr = res.getString(R.string.txt_notification_title_answer);
			break;
		case 11:
			devTitleStr = res.getString(R.string.txt_notification_title_ring);
			break;
		case 26:
			devTitleStr = res.getString(R.string.txt_notification_title_pir);
			break;
		case 27:
			devTitleStr = res.getString(R.string.txt_notification_title_remote_controller);
			break;
		case 32:
			devTitleStr = res.getString(R.string.txt_notification_shut_down);
			break;
		case 31:
			devTitleStr = res.getString(R.string.txt_notification_low_battery);
			break;
		case 33:
			devTitleStr = res.getString(R.string.txt_notification_full_charged);
			break;
		case 28:
			devTitleStr = res.getString(R.string.txt_notification_title_water_sensor);
			break;
		case 12:
			devTitleStr = SystemUtils.truncate(device_name, 12)+res.getString(R.string.txt_events_alert_door_opened);
			break;
		case 13:
			devTitleStr = SystemUtils.truncate(device_name, 12)+" "+res.getString(R.string.txt_events_alert_door_closed);
			break;
		case 17:
			// 浓烟预警
			devTitleStr = res.getString(R.string.txt_events_alert_smoke);
			break;
		case 18:
			// 可燃气体
			devTitleStr = res.getString(R.string.txt_events_alert_combustible_gas);
			break;
		case 19:
			// 紧急按钮
			devTitleStr = res.getString(R.string.txt_events_alert_emergency_button);
			break;
		case 20:
			// 在家模式
			devTitleStr = res.getString(R.string.txt_events_alert_home_mode);
			break;
		case 21:
			// 离家模式
			devTitleStr = res.getString(R.string.txt_events_alert_away_mode);
			break;
		case 22:
			// 睡眠模式
			devTitleStr = res.getString(R.string.txt_events_alert_sleep_mode);
			break;
		case 23:
			// 自定义模式
			devTitleStr = res.getString(R.string.txt_events_alert_custom_mode);
			break;
		case 24:
			// 蜂鸣器开启
			devTitleStr = res.getString(R.string.txt_events_alert_buzzer_open);
			break;
		case 25:
			// 蜂鸣器关闭
			devTitleStr = res.getString(R.string.txt_events_alert_buzzer_close);
			break;

		case 35:
			{
			// 开始灌溉
			if (hole_name == null || TextUtils.isEmpty(hole_name)) {
				devTitleStr = schedule_name + " " + res.getString(R.string.txt_notification_irrigation_start); 
			} else {
				devTitleStr = hole_name + " " + res.getString(R.string.txt_notification_irrigation_start_0);
			}
		}
			break;
		case 36:
			{
			// 完成灌溉
			if (hole_name == null || TextUtils.isEmpty(hole_name)) {
				devTitleStr = schedule_name + " " + res.getString(R.string.txt_notification_irrigation_complete); 
			} else {
				devTitleStr = hole_name + " " + res.getString(R.string.txt_notification_irrigation_complete_0);
			}
		}
			break;

		// Uses the pushed title as is, or an empty string when there is none.
		case 37:
			if(!TextUtils.isEmpty(title)) {
				devTitleStr = title;
			}else {
				devTitleStr = "";
			}
			break;
		case 40:
			devTitleStr = res.getString(R.string.txt_notification_bill_fail);
			break;
		// Any type not listed, such as 1 or 3, gets the motion alert title.
		default:
			devTitleStr = res.getString(R.string.txt_events_alert_move);
			break;
		}
		return devTitleStr;
	}

	/**
	 * Starts from the truncated device name so that types 35 and 36, which skip every assignment,
	 * return just that name.
	 */
	public String getNotifyDescribe() {
		String descStr = SystemUtils.truncate(device_name, 12);
		// Local-time text used only by the motion cases and the default; most other cases call
		// formatTimeUtc instead. For create_time 1700000000, both receive 1700000000000
		// milliseconds.
		String motionStr = SystemUtils.formatTimeByLocale(create_time * 1000L);
		Resources res = AppUtils.getResources();
		switch (alarm_type) {
		case 0:
		case 14:
		case 16:
			descStr = res.getString(R.string.txt_notification_alert_move, descStr, motionStr);
			break;
		case 26:
			descStr = res.getString(R.string.txt_notification_alert_pir, descStr, SystemUtils.formatTimeUtc(create_time * 1000L));
			break;
		case 4:
			descStr = res.getString(R.string.txt_notification_alert_io, descStr, SystemUtils.formatTimeUtc(create_time * 1000L));
			break;
		case 5:
			descStr = res.getString(R.string.txt_notification_alert_video, descStr, SystemUtils.formatTimeUtc(create_time * 1000L));
			break;
		case 8:
		case 9:
			descStr = res.getString(R.string.txt_notification_alert_sound, descStr, SystemUtils.formatTimeUtc(create_time * 1000L));
			break;
		case 7:
			descStr = res.getString(R.string.txt_notification_alert_door_andswered, descStr, SystemUtils.formatTimeUtc(create_time * 1000L));
			break;
		case 10:
			descStr = res.getString(R.string.txt_notification_alert_door_missed, descStr, SystemUtils.formatTimeUtc(create_time * 1000L));
			break;
		case 11:
			// The ring body carries only the device name, with no time.
			descStr = res.getString(R.string.txt_notification_alert_ring, descStr);
			break;
		case 12:
			descStr = res.getString(R.string.txt_notification_alert_door_opened, descStr, SystemUtils.formatTimeUtc(create_time * 1000L));
			break;
		case 13:
			descStr = res.getString(R.string.txt_notification_alert_door_closed, descStr, SystemUtils.formatTimeUtc(create_time * 1000L));
			break;
		case 31:
			descStr = res.getString(R.string.txt_notification_alert_low_battery, descStr);
			break;
		case 32:
			descStr = res.getString(R.string.txt_notification_alert_shut_down, descStr);
			break;
		case 33:
			descStr = res.getString(R.string.txt_notification_alert_full_charged, descStr);
			break;
		case 35:
		case 36:
			// 灌溉消息保留设备名
			break;
		case 37:
			// Shows the pushed text directly; this can be null when the push had no text.
			descStr = text;
			break;
		case 17:
			// 浓烟预警
			descStr = res.getString(R.string.txt_notification_alert_smoke, descStr, SystemUtils.formatTimeUtc(create_time * 1000L));
			break;
		case 18:
			// 可燃气体
			descStr = res.getString(R.string.txt_notification_alert_combustible_gas, descStr, SystemUtils.formatTimeUtc(create_time * 1000L));
			break;
		case 19:
			// 紧急按钮
			descStr = res.getString(R.string.txt_notification_alert_emergency_button, descStr, SystemUtils.formatTimeUtc(create_time * 1000L));
			break;
		case 20:
			// 在家模式
			descStr = res.getString(R.string.txt_notification_alert_home_mode, SystemUtils.formatTimeUtc(create_time * 1000L));
			break;
		case 21:
			// 离家模式
			descStr = res.getString(R.string.txt_notification_alert_away_mode, SystemUtils.formatTimeUtc(create_time * 1000L));
			break;
		case 22:
			// 睡眠模式
			descStr = res.getString(R.string.txt_notification_alert_sleep_mode, SystemUtils.formatTimeUtc(create_time * 1000L));
			break;
		case 23:
			// 自定义模式
			descStr = res.getString(R.string.txt_notification_alert_custom_mode, SystemUtils.formatTimeUtc(create_time * 1000L));
			break;
		case 24:
			// 蜂鸣器开启
			descStr = res.getString(R.string.txt_notification_alert_buzzer_open, SystemUtils.formatTimeUtc(create_time * 1000L));
			break;
		case 25:
			// 蜂鸣器关闭
			descStr = res.getString(R.string.txt_notification_alert_buzzer_close, SystemUtils.formatTimeUtc(create_time * 1000L));
			break;
		case 27:
			// 遥控器
			descStr = res.getString(R.string.txt_notification_alert_remoter, SystemUtils.formatTimeUtc(create_time * 1000L));
			break;
		case 28:
			// 淹水传感器
			descStr = res.getString(R.string.txt_notification_alert_water_sensor, SystemUtils.formatTimeUtc(create_time * 1000L));
			break;
		case 40:
			// A fixed literal rather than a resource string, so it is not localized like the other
			// cases.
			descStr = "There was an issue with your recent payment. Click here to update billing info.";
			break;
		default:
			descStr = res.getString(R.string.txt_notification_alert_move, descStr, motionStr);
			break;
		}

		return descStr;
	}

	public boolean isUrgent() {
		return is_urgent == URGENT_STATUS;
	}

	public boolean isCalling() {
		// Type 11 is the one shown with the ring title and ring body above.
		return alarm_type == 11;
	}

	@Override
	public String toString() {
		// Serializes every field through Nson, so logging an alarm prints its full JSON.
		return Nson.toJsonString(this);
	}
}
