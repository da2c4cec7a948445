/*
 * Holds one device's or one group's state as sent by the server, mapped to a table named device by
 * its annotations, and answers the many flag and capability queries the rest of the app makes.
 * createFromJson picks the identity (physical_id with its device_type, or gid as a group of type
 * 65535), newInstance builds the item, and fromJsonObj fills the fields through Nson. fromJsonObj
 * then folds the colon-separated hex list in device_capacities into three bit masks before passing
 * the item to the two capacity appliers. A group keeps its members in devices, which fillDevices
 * builds from members, and many queries on a group answer fixed values or ask those members. The
 * permission, screenshot and stream-resolution JSON strings are parsed on first use into private
 * maps that later calls reuse.
 */
package com.cydedex.data.device;

import android.text.TextUtils;

import com.cydedex.AppConfig;
import com.cydedex.common.Size;
import com.cydedex.capability.device.DeviceCapacityInitializer;
import com.cydedex.capability.device.ExtendCapacityApplier;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.base.SerializableItem;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ExcluderAnnotation;
import com.obvelix.nson.annotation.ParserAnnotation;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 设备类 */
@ParserAnnotation(method = "createFromJson")
@DBTableAnnotation(tableName = "device")
public class DeviceItem extends SerializableItem implements Comparable<DeviceItem>
{
	public static final int CAPACITY_FUNC_CLOUD_RECORDING = 2;
	public static final int CAPACITY_FUNC_REPEATER = 1;
	public static final int CAPACITY_FUNC_VIDEO = 0;

	public static final int DEVICE_BACK_LIGHT_MAX = 255;
	public static final int DEVICE_BACK_LIGHT_MIN = 1;

	/**
	 * Values of device_online; isOnline counts every value except STATE_OFF as online, so
	 * STATE_SLEEP and STATE_NULL both report online.
	 */
	public static final int STATE_NULL = -1;//初始状态
	public static final int STATE_OFF = 0;//已关闭
	public static final int STATE_ON = 1;//已开启
	public static final int STATE_SLEEP = 2; // 休眠

	public static final int SWITCH_STATE_AUTO = 3;
	public static final int SWITCH_STATE_OFF = 2;
	public static final int SWITCH_STATE_ON = 1;
	
	private static final long serialVersionUID = 1L;

	public static final String IMG_TYPE_DEF = "1";//设备截图-默认类型
	public static final String IMG_TYPE_BIG = "2";//设备截图-大图类型
	public static final String IMG_TYPE_SMALL = "3";//设备截图-小图类型
	/**
	 * Keys copied from each screenshot JSON entry by updateImageUrl and getImageUrl; only the
	 * default type is copied, so a lookup with IMG_TYPE_BIG or IMG_TYPE_SMALL finds nothing in the
	 * parsed maps and returns null.
	 */
	public static final String[] IMG_TYPE_LIST = {IMG_TYPE_DEF};

	public static final String STREAM_LD = "LD";//设备流-LD
	public static final String STREAM_SD = "SD";//设备流-SD
	public static final String STREAM_HD = "HD";//设备流-HD
	/**
	 * Keys getStream reads from the resolution JSON; each one must be present there or the parse
	 * stops with an exception.
	 */
	public static final String[] STREAM_LIST={STREAM_HD,STREAM_SD,STREAM_LD};


	public class SensorReading implements Serializable
	{
		private static final long serialVersionUID = 1L;

		int type;
		double value;
	}

	/**
	 * device_type and physical_id come from the constructor; a device_type of 65535 marks a group
	 * throughout this class.
	 */
	@ExcluderAnnotation
	@DBFieldAnnotation
	public int device_type;		// 设备类型
	public String device_name;  //Device name
	public String time_zone = "";	// 时区 : -28800
	public int device_channel;  //Device's channel count, 0 is Invalid, except nvr
	public int channel_id;  //Channel ID, if it is installed on NVR(nvr's channel ID > 0)
	public String user_id; //User ID
	@DBFieldAnnotation
	public long create_time; //Device attach time
	public int device_online;  //Device's status:Offline, sleep, online
	public int device_on;  //Just for power on/off
	/**
	 * JSON array with one object per channel; index i of the parsed imageList is channel i.
	 */
	public String image_url = "[]";  //Device last screen JSON array format
	public int no_read_num; //Unread alarm message number
	public int id;//设备对象ID
	public String gid = "0";//群ID
	public String gname;//群name
	public int is_owner;//是否是自己的设备  0：共享 1：自己的设备 2:共享给好友 3:好友共享设备 4：好友
	public String owner_id; //Owner's user ID
	public String from_email; //Owner's email
	public int share_on;  // 0 - Disabled 1 - Enabled to share
	/**
	 * Parsed into permList on first use by getPermission and rebuilt by updateSomeInfo.
	 */
	public String permission;  //JSON: {'device':1, 'video':0, 'mic':1}
	public String share_desc;  //Share description

	/**
	 * Holds one or more versions separated by ';'; version() takes the last segment and
	 * setUpgradeOk replaces only that segment.
	 */
	public String device_version;  //1，2。。。Last time installed version
	public String last_version = "";		// last updated version
	public String update_url = "";			// last updated url
	public String update_urls = "";			// last updated url
	public String update_description = "";	// last updated description
	public int force_upgrade = 0;			// force upgrade
	public int silence_upgrade = 0;			// silence upgrade
	public int update_state = 0;			// 0:none:, 1:notify, 2:donwload start, 3:download finish, 4:update start

	/**
	 * Read by isExtendValid(bit, false); caps numbers 33 to 64 from device_capacities are ORed in
	 * here as bits 0 to 31.
	 */
	public long device_extend_capacity;  //Device extend capacity
	/**
	 * Read by isExtendValid(bit, true); caps numbers 65 to 128 land here as bits 0 to 63.
	 */
	public long device_supply_capacity;  //Device supply capacity 扩展能力的补充能力标志

	public int notifications;  // 0 - notification disabled  1 - notification enabled (alarm push)
	public int notification;  // 0 - notification disabled  1 - notification enabled (line notify)
	public int device_schedule;
	public int mute;  // Disabled or Enabled for device mute mode
	public int nightvision;  // Auto or Infrared for device night vision
	public int imageflip;  // 0 - normal, 1 - reverse left and right, 2 - reverse up and down, 3 - horizontal mirror image, 4 - vertical mirror image
	public int livevideo_on;  // 0 - temporary disabled , 1 - temporary enable

	public int device_status;  // 0：停用  1：启用
	public String device_model;  // Device Model
	public int support_cvr;		// If Device supports Cloud Video Recording
	public int if_cvr;		// If Enable Cloud Video Recording
	public int period;		// cloud duration
	public long offset_seconds;		// timezone
	public String upnp_ip;		// upnp active' wan ipv4
	public int upnp_port;
	public String device_mac;
	public String gateway_ip;		// Gateway ip address
	public String gateway_mac;		// Gateway's MAC address
	public String aes_key;  // AES key for this device local network.
	/**
	 * Accessories of this device; getBindDevice and getBindDeviceId take the first one whose
	 * isUseon() is true.
	 */
	public ArrayList<AccessItem> passive_device;
	public String hub_id;	// the search hub of this device
	public int hub_type;	// 0： local device 1： nvr
	public int night_level = 1;	// 0： no light  1： low light
	public int sound_detection = 1;	// 0： show alarm light  1： show
	public int sound_sensitivity = 1;	// 3，2，1.
	public int device_volume = 50;  //Device volume for camera
	public int device_backlight = 128;	//from 1 to 255
	public int frame_rate = 10;  //Device frame rate
	public int alarm_duration = 10;		// second
	public int alarm_interval = 0;
	public int motion_detection = 0;
	public int power_mode = 1;
	public int motion_sensitivity = 0;
	public int is_new = 0;
	public int nvr_type=0;  // 0:nvr  3:ezstation
	public int is_charging = -1;			// 0:unplug charging 1:charging -1:invalid
	public int battery_level = -1;			// -1:invalid
	public int battery_percent =-1;			// (1-100) -1:invalid
	public String real_name;
	public String cvr_addr;					// 消息中心地址
	public int motion_trace;				// 运动追踪开关

	public int light_mode = 2;				// 灯的开关模式 1:常开 2:自动 3:常关	//  for Ecam
	public int light_off_after = 30;		// 自动模式下，灯灭的时间（秒）	//  for Ecam
	public int light_color = 0;	// 0:彩色 1:黑白 128:自动
	public int buzzer_last = 10;	// 蜂鸣器持续时间
	public int is_buzzering = 0;	//  0:蜂鸣器未响	1:蜂鸣器响
	public int signal_intensity = 3;	// 0:未知，无信号	1:信号弱	2:信号中等	3:信号强
	public String buzzering_trigger_passiveid = null;	// 记录最近一次触发蜂鸣器的副设备
	public int chime = 1;	// 是否开启门铃
	public int answering = 1;	// 是否自动应答
	public int use_voice_message = 1;	// 使用默认留言还是自定义留言
	public String voice_message = null;	// 留言的名称
	/**
	 * JSON object mapping each STREAM_LIST name to a "width*height" string, parsed by getStream.
	 */
	public String resolution = null;    // 通道的分辨率

	// lula
	public int microwave_switch = -1; // 设备微波开关
	public int white_switch = 1;	// 白灯开关
	public int breathe_switch = 1;	//呼吸灯开关
	public String rgb = null;	// 自定义灯光颜色
	public int color_template_id = 1;	// 灯光模板id
	public String color_template_list = null;	// 灯光模板颜色
	public int light_brightness = 0;	// 灯光亮度
	public int color_id = 1;		// 灯光颜色id
	public int theme_id = 49;		// 主题id
	@ExcluderAnnotation
	public int[] color_templates = new int[6];	// 颜色模板
	public String sunrise = null;	// 日出时间
	public String sunset = null;	// 日落时间
	public int light_schedule = 0;	// 时间表模式开关


	// snowman
	public int air_switch = 0;	// 空气净化器开关
	public int work_mode = 0;	// 工作模式(饱和模式、净化模式、智能模式、高速模式、自然风模式)
	public String auto_temp = "";	// 温度区间（自动模式下）
	public int temp_show_type = 0;	// 温度显示类型（0：摄氏度 1：华氏度）
	public double temp_differential = 0.0d;	// 温差
	public String location_zipcode = "";	// 地区邮编
	public double cool_temp = 69d;	// 制冷温度
	public double heat_temp = 69d;	// 制热温度
	public double dry_temp = 69d;	// 除湿温度
	public double ven_temp = 69d;	// 通风温度
	public double current_temp = 69d;	// 室内实时温度
	public double current_hum = 23d;	// 室内实时湿度
	public int vent_ctrl_mode = 0;	// 本地控制模式（0-1）
	public int control_mode = 0;	// 控制模式（0-1）
	public int vent_open_percent = 0;	// 通风开启百分比（0-100）
	public double temp_offset_value = 0d;	// 温度偏移（-10到10）
	public int adjust_remain_time = 0;	// 距离调节完成剩余时间（秒）
	public String priority_did = "";	// 优先级did

	public int temp_bound_switch = 0;	// 温度上下限开关
	public double low_bound_temp = 69d;		// 温度下限
	public double high_bound_temp = 79d;	// 温度上限

	// moon
	public int backlight_switch = 0;	// 背光开关
	public String backlight_time = "";	// 背光时间
	public int auto_power = 1;			// 定时开关机
	public String sleep_time = "";		// 早晚起床时间
	public int schedule_learning = 1;	// 时间表学习
	public int schedule_on = 0;			// 是否立即执行时间表

	//doorman
	public String nick_name = "";		// nick_name
	public int locked = 1;              // 0:已开 1:关
	public int auto_lock = 0;           // 自动上锁,0:开 1:关
	public int lock_duration = 0;    // 上锁时间

	//ecam
	public int device_pilot = 0;		// 云台类型：1-xa1、2-xe2、3-x577
	public int alarm_record_duration = 0;	// 告警录像时长

	//广播
	public String feature_list="";

	//七彩灯
	public int siren_switch = 0;		// 警笛灯开关 0:关 1:开

	public int package_motion = 0;	// 包裹移动检测开关，0:关，1:开

	/**
	 * Colon-separated hexadecimal capability numbers, for example "5f:18"; when empty,
	 * isSupportH265 and isNewPlatformDevice fall back to the bit masks.
	 */
	public String device_capacities = "";

	//能力集
	public long device_capacity_func = 0;	// 设备能力
	public long capacity_setting_item = 0;	// 有哪些设置项
	public long capacity_setting_switch = 0;	//有哪些开关，暂时就三个开关，但是为了方便扩展，设置成long
	public long capacity_setting_switch_status = 0;	//开关的状态，暂时就三个开关，但是为了方便扩展，设置成long

	public int curtain_mode = 0; //ecam curtain mode 0:close, 1:open

	//ecam 翻转控制
	public int screen_mode = 0; // screen mode: 0:off 1:on 2:auto
	public int auto_cruise = 0; // 巡航类型: 0-3icam 1-2icam
	public int cruise_mode = 0; // 巡航模式: 1-巡航定时 2-返回纵向巡航 3-正向横向巡航
	public int cruise_plan = 0; // 巡航模式:	1-巡航 0-巡航暂停

	@ExcluderAnnotation
	@DBFieldAnnotation(isUnique=true)
	public String physical_id;//Device unique ID

	/**
	 * Lazily built caches of image_url, permission and resolution; once non-null they are reused
	 * until updateImageUrl or updateSomeInfo rebuild them.
	 */
	private ArrayList<HashMap<String, String>> imageList = null;
	private HashMap<String, Integer> permList = null;
	private HashMap<String, Size> streamList = null;

	/**
	 * Member devices of a group, in the sorted order of members, filled by fillDevices; for a
	 * group, the channel index is a position in this list.
	 */
	@ExcluderAnnotation
	public List<DeviceItem> devices;

	/**
	 * Physical ids of a group's members; fillDevices sorts this list in place.
	 */
	public List<String> members;

	@DBFieldAnnotation
	public int room_id;

	public int light_switch;
	public String light_from;
	public String light_to;

	public long next_water_time;	// 下次浇水时间

	/**
	 * Readings searched by getTemperature (type 1) and getHumidity (type 2).
	 */
	List<SensorReading> temperature_humidity_list;

	public DeviceItem(String physical_id, int device_type)
	{
		this.physical_id = physical_id;
		this.device_type = device_type;
		// A group carries its own id in gid, which isGroupMember and the group queries rely on;
		// for other types gid stays "0".
		if( device_type==65535 )
		{
			this.gid = physical_id;
		}
		// Resets each field to the same default as its declaration, so a new item starts from
		// known values before fromJsonObj overwrites them.
		create_time = 0;
		device_name = "";
		device_channel = 0;
		channel_id = 0;
		device_online = 0;
		device_on = 0;
		image_url = "[]";
		no_read_num = 0;
		id = 0;
		is_owner = 1;
		owner_id = "";
		from_email = "";
		share_on = 1;
		permission = "";
		share_desc = "";
		device_version = "";
		device_extend_capacity = 0;
		device_supply_capacity = 0;
		notifications = 1;
		notification = 1;
		device_schedule = 0;
		mute = 0;
		nightvision = 1;
		imageflip = 0;
		livevideo_on = 0;
		device_status = 1;
		device_model = "";
		support_cvr = 0;
		if_cvr = 0;
		period = 0;
		offset_seconds = 0;
		upnp_ip = "";
		upnp_port = 0;
		device_mac = "";
		gateway_ip = "";
		gateway_mac = "";
		aes_key = "";
		passive_device = null;
		hub_id = "";
		hub_type = 0;
		night_level = 1;
		sound_detection = 1;
		sound_sensitivity = 1;
		device_volume = 50;
		device_backlight = 128;
		frame_rate = 10;
		alarm_duration = 10;
		alarm_interval = 0;
		motion_detection = 0;
		power_mode = 1;
		motion_sensitivity = 0;
		is_new = 0;
		nvr_type = 0;
		is_charging = -1;
		battery_level = -1;
		battery_percent = -1;
		real_name = "";
		cvr_addr = "";
		motion_trace = 0;
		light_mode = 2;
		light_off_after = 30;
		light_color = 0;	// 0:彩色 1:黑白 128:自动
		buzzer_last = 10;
		is_buzzering = 0;	//  0:蜂鸣器未响	1:蜂鸣器响
		signal_intensity = 3;	// 0:未知，无信号	1:信号弱	2:信号中等	3:信号强
		buzzering_trigger_passiveid = null;	// 记录最近一次触发蜂鸣器的副设备
		chime = 1;	// 是否开启门铃
		answering = 1;	// 是否自动应答
		use_voice_message = 1;	// 使用默认留言还是自定义留言
		voice_message = null;	// 留言的名称
		resolution = null;

		microwave_switch = -1;	// 微波开关
		white_switch = 1;	// 白灯开关
		breathe_switch = 1;	//呼吸灯开关
		rgb = null;	// 自定义灯光颜色
		color_template_id = 1;	// 灯光模板id
		color_template_list = null;	// 灯光模板颜色
		light_brightness = 0;	// 灯光亮度
		color_id = 1;			// 灯光颜色id
		theme_id = 49;	// 主题id
		sunrise = null;	// 日出时间
		sunset = null;	// 日落时间
		light_schedule = 0;	// 时间表模式开关


		air_switch = 0;	// 空气净化器开关
		work_mode = 0;	// 工作模式(饱和模式、净化模式、智能模式、高速模式、自然风模式)
		auto_temp = "";	// 温度区间（自动模式下）
		temp_show_type = 0;	// 温度显示类型（0：摄氏度 1：华氏度）
		temp_differential = 0.0d;	// 温差
		location_zipcode = "";	// 地区邮编
		cool_temp = 69d;	// 制冷温度
		heat_temp = 69d;	// 制热温度
		dry_temp = 69d;	// 除湿温度
		ven_temp = 69d;	// 通风温度
		current_temp = 69d;	// 室内实时温度
		current_hum = 23d;	// 室内实时湿度
		vent_ctrl_mode = 0;	// 本地控制模式（0-1）
		control_mode = 0;	// 控制模式（0-1）
		vent_open_percent = 0;	// 通风开启百分比（0-100）
		temp_offset_value = 0d;	// 温度偏移（-10到10）
		adjust_remain_time = 0;	// 距离调节完成剩余时间（秒）

		room_id = 0;

		priority_did = "";		// 优先级did

		temp_bound_switch = 0;	// 温度上下限开关
		low_bound_temp = 69d;	// 温度下限
		high_bound_temp = 79d;	// 温度上限

		backlight_switch = 0;	// 背光开关
		backlight_time = "";	// 背光时间
		auto_power = 1;			// 定时开关机
		sleep_time = "";		// 早晚起床时间
		schedule_learning = 1;	// 时间表学习
		schedule_on = 0;		// 是否立即执行时间表


		nick_name = "";
		locked = 1;
		auto_lock = 0;      // 自动上锁,0:开 1:关
		lock_duration = 0;    // 上锁时间

		device_pilot = 0;
		alarm_record_duration = 0;

		feature_list="";

		siren_switch = 0;

		package_motion = 0;

		device_capacities = "";

		device_capacity_func = 0;
		capacity_setting_item = 0;
		capacity_setting_switch = 0;
		capacity_setting_switch_status = 0;

		curtain_mode = 0; //ecam curtain mode 0:close, 1:open

		// ecam
		screen_mode = 0; // screen mode: 0:off 1:on 2:auto
		auto_cruise = 0; // 巡航类型: 0-3icam 1-2icam
		cruise_mode = 0; // 巡航模式: 1-巡航定时 2-返回纵向巡航 3-正向横向巡航
		cruise_plan = 0; // 巡航模式:	1-巡航 0-巡航暂停
	}

	@Override
	public final boolean fromJsonObj(JSONObject json_obj)
	{
		try
		{
			// Field values come first from the JSON, then the caps string is merged into the
			// masks, and only then do the two appliers receive the item, so they see the merged
			// masks; any exception in these steps makes the call return false with the fields
			// partly filled.
			Nson.fromJson(this, json_obj);

			exChangeCapacities(this);
			parseDeviceCapacityFunc();
			parseDeviceCapacityCtrl();
			return true;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Each caps number n sets one bit: 1 to 32 go to device_capacity_func bit n-1, 33 to 64 to
	 * device_extend_capacity bit n-33, 65 to 128 to device_supply_capacity bit n-65. Example: "5f"
	 * is 95, so supply bit 30 is set, which is the bit isNewPlatformDevice tests. Bits are ORed,
	 * so masks already set by the JSON fields are kept.
	 */
	private void exChangeCapacities(DeviceItem deviceItem) {

		Logger.logInfo("item :caps:" + deviceItem.device_capacities+"  device_capacity_func:" + deviceItem.device_capacity_func
				+" device_extend_capacity:"+deviceItem.device_extend_capacity+" device_supply_capacity:"+deviceItem.device_supply_capacity);
		//将string类型的caps转换为三个能力集
		String[] strs = deviceItem.device_capacities.split(":");
		int bit = 0;
		for (String str : strs) {
			Logger.logInfo("str:" + str);
			// Empty pieces, such as from a leading, trailing or doubled ':', are skipped; a piece
			// that is not hexadecimal throws NumberFormatException, which fromJsonObj catches.
			if (!TextUtils.isEmpty(str)) {
				bit = Integer.parseInt(str, 16);
				Logger.logInfo("bit:" + bit);
				if (bit < 33) {
					deviceItem.device_capacity_func |= 1L << (bit - 1);
				} else if (bit < (32+33)) {
					deviceItem.device_extend_capacity |= 1L << (bit - 32 -1);
				} else if (bit < (96+33)) {
					deviceItem.device_supply_capacity |= 1L << (bit - 64-1);
				}
			}
		}
	}

	public boolean parseDeviceCapacityFunc(){
		return DeviceCapacityInitializer.computeCapacities(this);
	}

	public boolean parseDeviceCapacityCtrl(){
		return ExtendCapacityApplier.applyCapacities(this);
	}

	/**
	 * 设备是否在线
	 */
	public boolean isOnline()
	{
		// NOTE:群需要特别处理
		if( device_type==65535 )
		{
			return true;
		}
		return (device_online != STATE_OFF);
	}

	/**
	 * 设备是否处于休眠状态
	 */
	public boolean isOnSleepState()
	{
		return device_online == STATE_SLEEP;
	}

	/**
	 * 云录像播放时间(换算)
	 */
	public int cloudPeriod()
	{
		// if_cvr 1 maps period codes 1, 2, 3 to 7, 30, 61 and returns any other period unchanged;
		// if_cvr 2 yields 60 only for period 3; everything else yields 0.
		if( if_cvr==1 )
		{
			switch( period )
			{
			case 1:
				return 7;
			case 2:
				return 30;
			case 3:
				return 61;
			default:
				return period;
			}
		}
		else if( if_cvr==2 && period == 3 )
		{
			return 60;
		}
		return 0;
	}

	/**
	 * 指定设备是否开启（不支持开关机的设备视为开启）
	 */
	public static boolean isDeviceOn(DeviceItem item)
	{
		// Unlike isDeviceon, this static form has no group branch, but isExtendValid on a group
		// already asks the members; a device without extend bit 1 counts as on whatever device_on
		// says.
		return !item.isExtendValid(1, false) || item.device_on != 0 && item.device_status != 0;
	}
	
	/**
	 * 设备是否开启
	 */
	public boolean isDeviceon()
	{
		// NOTE:群需要特别处理
		if( device_type==65535 )
		{
			// A group is on if any member is on; a group whose members are not yet filled in
			// reports on, while a filled group with no member on reports off.
			if (devices!=null){
				for (DeviceItem item : devices){
					if (item.isDeviceon()){
						return true;
					}
				}
			}else{
				return true;
			}
			return false;
		}
		if (isExtendValid(1, false))
		{
			return device_on != 0 && device_status!=0;
		}
		return true;
	}

	/**
     * 是否开启了允许声音Notif
     */
    public boolean isNotifyon()
	{
		return notifications!=0;
	}

	/**
     * 是否开启了允许声音Notif
     */
    public boolean isAlerton()
	{
		return notification!=0;
	}

	/**
     * 是否开启了夜灯
     */
    public boolean isNightLightOn()
	{
    	return light_switch != 0;
	}

	/**
	 * 是否开启门铃
	 */
	public boolean isChimeon() {
		return chime != 0;
	}

	/**
	 * 是否自动应答
	 */
	public boolean isAnsweron() {
		return answering != 0;
	}


	/**
	 * 是否开启了静音
	 */
	public boolean isMuteon()
	{
		return mute!=0;
	}

	/**
	 * 是否开启计划任务
	 */
	public boolean isScheduleon()
	{
		// NOTE:群需要特别处理
		if( device_type==65535 )
		{
			return true;
		}
		// Only bit 1 of device_schedule decides; for example 3 gives true and 1 gives false.
		return (device_schedule & 0x02)!=0;
	}

	public boolean hasBindDLampDevice() {
		// Only the first accessory whose isUseon() is true decides the answer; later ones are
		// never examined.
		if (SystemUtils.isListEmpty(passive_device)) {
			return false;
		}

		// 只判断第一个已激活的副设备
		for (AccessItem item : passive_device) {
			// 副设备是否激活
			if (!item.isUseon()) {
				continue;
			}
			return item.device_type == 6;
		}
		return false;
	}

	/** 是否开启了灰尘监测 **/
	public boolean isDetecton()
	{
		return microwave_switch != 0;
	}

	public void setDetect(int microwave_switch)
	{
		this.microwave_switch = microwave_switch;
	}
	
	/**
	 * 共享设备是否关闭了视频
	 */
	public boolean isSharedVideoOff()
	{
		// Always false for an owned device, whatever livevideo_on holds.
		return !isOwned() && livevideo_on == 0;
	}


	/**
	 * 是否是分享设备
	 */
	public boolean isShared()
	{
		return is_owner==0;
	}

	/**
	 * 是否允许分享
	 */
	public boolean isShareon()
	{
		return share_on==1;
	}

	/**
	 * 是否是正在分享给其他人的设备
	 */
	public boolean isSharing()
	{
		return is_owner==2;
	}

	/**
     * 是否是拥有者
     */
    public boolean isOwned()
	{
		return is_owner==1;
	}

	/**
     * 是否是群设备
     */
	public boolean isGroup()
	{
		return (device_type==65535);
	}

	/**
	 * 是否是NVR设备
	 */
	public boolean isNvr()
	{
		return device_type == 1 || device_type == 2;
	}
	

	/**
     * 是否是新增的设备
     */
    public boolean isNewDevice()
	{
		return is_new==1;
	}
    
    /**
     * 是否是用来分享二维码的分享设备
     */
    public boolean isCanceled()
	{
		return is_owner == 5;
	}

	/**
	 * 是否是群组成员设备
	 */
    public boolean isGroupMember()
	{
		// Compares with equals, so gid must not be null; the constructor and declaration start it
		// at "0".
		return (device_type != 65535) && !gid.equals("0");
	}

	/**
	 * 得到设备名称
	 */
	public String getDeviceName()
	{
		if( device_type==65535 )
		{
			return gname;
		}
		return device_name;
	}

	/**
	 * 重新解析设备截图列表
	 */
	public void updateImageUrl()
	{
		try
		{
			// Rebuilds the cache from the current image_url, unlike getImageUrl, which parses only
			// once; an entry missing a listed key throws, leaving the list with the entries added
			// before it.
			if (imageList == null)
			{
				imageList = new ArrayList<HashMap<String, String>>();
			}
			imageList.clear();
			JSONArray array = new JSONArray(image_url);
			if (array != null)
			{
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject json_obj = array.getJSONObject(i);
					HashMap<String, String> item = new HashMap<String, String>();
					for (String type : IMG_TYPE_LIST)
					{
						item.put(type, json_obj.getString(type));
					}
					imageList.add(item);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public int channelCount()
	{
		// Group: its member count, or 1 before fillDevices has run. Type 30: its accessory count,
		// or 0 with none. Other types: device_channel, with 0 or less treated as 1.
		if( device_type==65535 )
		{
			if( members==null || devices==null )
			{
				return 1;
			}
			return devices.size();
		}
		else if( device_type!=30 )
		{
			return device_channel > 0 ? device_channel : 1;
		}
		else if( passive_device!=null&& passive_device.size()>0 )
		{
			return passive_device.size();
		}
		return 0;
	}

	/**
     * 是否允许某项权限
     */
    public boolean hasPermission(String key)
	{
		return getPermission(key)==1;
	}

	public int getPermission(String key)
	{
		if( device_type==65535 )
		{
			return -1;
		}
		// 还未解析
		if( permList==null && !TextUtils.isEmpty(permission) )
		{
			try
			{
				JSONObject json_obj = new JSONObject(permission);
				permList = new HashMap<String, Integer>();
				Iterator<String> iter = json_obj.keys();
				while( iter.hasNext() )
				{
					String key1 = iter.next();
					Integer val = json_obj.getInt(key1);
					permList.put(key1, val);
				}
			}
			catch( Exception e )
			{
			}
		}
		if( permList!=null && permList.containsKey(key) )
		{
			// Groups, unknown keys and unparsable permission all give -1, so hasPermission is
			// false in those cases.
			return permList.get(key);
		}
		return -1;
	}

	/**
	 * 根据通道得到其截图
	 */
	public String getImageUrl(int channel)
	{
		return getImageUrl(channel, IMG_TYPE_DEF);
	}
	public String getImageUrl()
	{
		return getImageUrl(0, IMG_TYPE_DEF);
	}

	/**
	 * 根据通道和尺寸得到截图
	 */
	public String getImageUrl(int channel, String size)
	{
		// For a group, channel selects a member, whose channel 0 image is returned; an index past
		// the member list gives null.
		if( device_type==65535 )
		{
			if( devices!=null && channel < devices.size() )
			{
				DeviceItem item = devices.get(channel);
				return item.getImageUrl(0, size);
			}
			return null;
		}
		else
		{
			// Type 8 takes its screenshot from the bound device found through getBindDevice, and
			// returns null when none is found.
			if (isSimpleDbell()) {
				DeviceItem doorbell = getBindDevice();
				if (null != doorbell) {
					return doorbell.getImageUrl(channel, size);
				}
			} else {
				try {
					// The list is parsed only while the cache is null, so later changes to
					// image_url are seen only after updateImageUrl; a negative channel throws
					// inside the try and ends as null.
					if (imageList == null && image_url != null) {
						imageList = new ArrayList<HashMap<String, String>>();
						JSONArray array = new JSONArray(image_url);
						for (int i = 0; i < array.length(); i++) {
							JSONObject json_obj = array.getJSONObject(i);
							HashMap<String, String> item = new HashMap<String, String>();
							for (String type : IMG_TYPE_LIST) {
								item.put(type, json_obj.getString(type));
							}
							imageList.add(item);
						}
					}
					if (imageList != null && imageList.size() > 0 && channel < imageList.size()) {
						HashMap<String, String> item = imageList.get(channel);
						if (item != null) {
							return item.get(size);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
     * 根据流类型得到分辨率
     */
    public Size getStream(String key)
	{
		try
		{
			// Built once from resolution; for example "1920*1080" splits on '*' into Size(1920,
			// 1080). A value with fewer than two parts is skipped, and a missing key throws,
			// ending as null.
			if( streamList==null && resolution!=null )
			{
				streamList = new HashMap<String, Size>();
				JSONObject json_obj = new JSONObject(resolution);

				for (String t: STREAM_LIST) {
					String[] values = json_obj.getString(t).split("\\*");
					if( values!=null && 2 <= values.length )
					{
						int width = Integer.valueOf(values[0]);
						int height = Integer.valueOf(values[1]);
						streamList.put(t, new Size(width, height));
					}
				}
			}

			if( streamList!=null )
			{
				return streamList.get(key);
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * HD流的宽度是否大于高度
	 */
	public boolean isWideScreen()
	{
		Size size = getStream(DeviceItem.STREAM_HD);
		// False when the HD size is unknown; a square stream also counts as not wide.
		return size !=null && size.height < size.width;
	}

	//9:16的狼眼设备 或者 9:16的双向通话设备
	public boolean is_9vs16_Device()
	{
		// Type 6 uses its own HD stream, while types 3 and 8 go through isDoorbellWideScreen,
		// which for type 8 looks at the bound device.
		return (type() == 6 && !isWideScreen()) || ((type() == 3 || type() == 8) && !isDoorbellWideScreen());
	}

	//类型为3或者8的 并且不为宽屏设备
	public boolean isNarrowScreenDevice()
	{
		if (type() == 3 || type() == 8) {
			if (!isSimpleDbell()) {
				return !isWideScreen();
			} else {
				// Type 8 asks the bound device; with no bound device the answer is false.
				DeviceItem childDevice = getBindDevice();
				if (null != childDevice) {
					return !childDevice.isWideScreen();
				}
			}
		}
		return false;
	}

	public boolean is_4vs3_Device()
	{
		// 版本号解析得到4.6开头的设备
		try
		{
			// Uses the last ';' segment of device_version, drops its first character, and compares
			// the first two dot-separated numbers. Example: "V4.6.2" gives "4" and "6", so true; a
			// null or too-short version throws and returns false.
			String versions[] = version().split("\\.");
			boolean is_1st_4 = versions[0].substring(1).trim().equals("4");
			boolean is_2nd_6 = versions[1].trim().equals("6");
			return is_2nd_6 & is_1st_4;
		}
		catch( Exception e )
		{
		}
		return false;
	}

	//类型为3或者8的宽屏设备
	public boolean isDoorbellWideScreen()
	{
		if (type() == 3 || type() == 8) {
			if (!isSimpleDbell()) {
				return isWideScreen();
			} else {
				DeviceItem childDevice = getBindDevice();
				if (null != childDevice) {
					return childDevice.isWideScreen();
				}
			}
		}
		return false;
	}

	/**
     * 是否为180度IPC摄像头
     */
    public boolean is180IpcCam ()
	{
		return isExtendValid(4, true);
	}

	/**
	 * 是否支持回放
	 */
	public boolean isPlayBlack()
	{
		return type() == 30;
	}

	/**
	 * 是否为省电设备
	 */
	public boolean isLowpowerDevice()
	{
		return device_type == 36;
	}

	/**
	 * 是否正在充电
	 */
	public boolean isCharging()
	{
		return is_charging == 1;
	}

	public boolean isSupportFullScreenPlay() {

		// A restricted build never supports it, whatever the device type.
		if (AppConfig.isRestrictedBuild()) {
			return false;
		}
		if (device_type != 7 &&
				device_type != 22 &&
				device_type != 23) {

			// For type 0 either extend bit 9 or supply bit 4 is enough; types 7, 22 and 23 are
			// always supported, types 3 and 8 follow isDoorbellWideScreen, type 30 is supported,
			// and every other type is not.
			if(device_type == 0 && isExtendValid(9, false)){

				return true;
			}
			if(device_type == 0 && isExtendValid(4, true)){
				return true;
			}

			if(device_type == 3 || device_type == 8){
				return isDoorbellWideScreen();
			}

			return device_type == 30;
		}

		return true;
	}

	public boolean isSupportH265() {

		// With a caps string present, this checks whether its text contains "18", the hex form of
		// 24; otherwise it tests extend bit 24.
		if( device_capacities.isEmpty() ){
			return isExtendValid(24, false);
		}
		return device_capacities.contains(String.valueOf(Integer.toHexString(24)));
	}

	public boolean isNewPlatformDevice() {
		if( device_capacities.isEmpty() ){
			// A group is new-platform only if it has members and every one of them is; an empty or
			// unfilled group is not.
			if( device_type==65535 )
			{
				// 群内所有设备都需要是新平台设备
				if (SystemUtils.isListEmpty(devices)) {
					return false;
				}
				for (int i = 0; i < devices.size(); i++) {
					if (!devices.get(i).isNewPlatformDevice()) {
						return false;
					}
				}
				return true;
			}
			return isExtendValid(30, true);
		}
		// "5f" is caps number 95, the caps form of supply bit 30 checked in the branch above.
		return device_capacities.contains("5f");
	}

	public int type()
	{
		return device_type;
	}
	


	/**
     * 是否属于同一个设备
     */
	@Override
	public boolean equals(Object o)
	{
		if( o==null || !(o instanceof DeviceItem) )
		{
			return false;
		}
		DeviceItem item = (DeviceItem) o;
		if(this.device_type != item.device_type)
		{
			return false;
		}
		// Two items are equal only with the same device_type and physical_id; hashCode uses the
		// same two fields so hashed collections stay consistent.
		return this.physical_id.equals(item.physical_id);
	}

	@Override
	public int hashCode()
	{
		return 31 * device_type + (physical_id != null ? physical_id.hashCode() : 0);
	}

	/**
     * 设备是否需要升级
     */
    public boolean canUpgrade()
	{
		if( device_type==65535 )
		{
			return false;
		}
		// True when an update version and at least one url exist, the state is 1 or 3, and the
		// upgrade is not silent; groups never qualify.
		return (!TextUtils.isEmpty(last_version) &&
			(!TextUtils.isEmpty(update_url) || !TextUtils.isEmpty(update_urls))
			&& (update_state == 3 || update_state == 1)
			&& silence_upgrade == 0);
	}
	
	/**
     * 设备是否可以强制升级
     */
    public boolean isForceUpgrade()
	{
		// Requires state 3 exactly and force_upgrade 1; unlike canUpgrade it ignores
		// silence_upgrade and has no group branch.
		return (!TextUtils.isEmpty(last_version) &&
			(!TextUtils.isEmpty(update_url) ||  !TextUtils.isEmpty(update_urls))
			&& update_state == 3 && force_upgrade == 1);
	}

	/**
     * 设备扩展能力（或补充能力）是否支持某项功能，群设备只要有一个成员支持即可
     * @param bit 能力位
     * @param isSupply true 查询补充能力，false 查询扩展能力
     */
    public boolean isExtendValid(int bit, boolean isSupply)
    {
    	// A group supports a bit if any member does, and none when its members are not filled;
    	// shifts use a long, so bit must be 0 to 63.
    	if( device_type==65535 )
		{
			if (devices != null) {
				for (DeviceItem item : devices) {
					if (item.isExtendValid(bit, isSupply)) {
						return true;
					}
				}
			}
    		return false;
    	}
    	if(isSupply)
    		return (device_supply_capacity & (1l<<bit)) != 0;
    	return (device_extend_capacity & (1l<<bit)) != 0;
    }

	/**
	 * 设备能力是否支持某项功能
	 * @param bit
	 * @return true if supported
	 */
	public boolean isFuncCapacityValid(int bit) {
		return (device_capacity_func & (1L<<(bit))) != 0;
	}

	/**
     * 从一个设备对象中更新需要的字段
     */
	public void updateSomeInfo(DeviceItem item)
	{
		// Nothing is copied when the ids differ; only the listed status, volume, backlight,
		// accessory and permission fields are taken from item.
		if( physical_id.equals(item.physical_id) )
		{
			// 是否为自己的设备
			this.is_owner = item.is_owner;
			// 在线状态
			this.device_online = item.device_online;
			this.device_on = item.device_on;
			this.livevideo_on = item.livevideo_on;
			this.device_status = item.device_status;
			this.device_volume = item.device_volume;
			this.device_backlight=item.device_backlight;

			// 若为副设备需要更新其电量状态
			if (type() == 30) {
				// The accessory list is shared by reference with item, so the battery levels
				// written below are visible through both items.
				this.passive_device = item.passive_device;
				for (int i = 0; passive_device != null && i < passive_device.size(); i++) {
					AccessItem accItem = this.passive_device.get(i);
					// 设置电量状态
					if (accItem.battery_percent > 75) {
						accItem.battery_level = BatteryLevel.FULL.value();
					} else if (accItem.battery_percent > 50 ) {
						accItem.battery_level = BatteryLevel.HIGH_75.value();
					} else if (accItem.battery_percent > 20) {
						accItem.battery_level = BatteryLevel.HIGH_50.value();
					} else if (accItem.battery_percent > 5) {
						accItem.battery_level = BatteryLevel.LOW.value();
					} else {
						accItem.battery_level = BatteryLevel.EMPTY.value();
					}				
				}
			}
			
			// 设备权限信息
			this.permission = item.permission;
			// Clearing the cache first means an invalid permission string leaves permList null, so
			// getPermission parses again on its next call.
			permList = null;
			try
			{
				// The map is rebuilt from the new permission JSON, so keys missing from it are
				// no longer present.
				JSONObject json_obj = new JSONObject(this.permission);
				if (permList == null) {
					permList = new HashMap<String, Integer>();
				}
				Iterator<String> iter = json_obj.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					Integer val = json_obj.getInt(key);
					permList.put(key, val);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	public BatteryLevel getBatteryLevel() {
		return BatteryLevel.valueOf(battery_level);
	}
	
	/**
	 * 设备相关的基本版本信息
	 */
	public String version()
	{
		if( device_type==65535 )
		{
			return null;
		}
		String ver = null;
		// 取最后一个版本
		if( !TextUtils.isEmpty(device_version))
		{
			// Example: "1.2;3.4" gives "3.4"; a value without ';' is returned whole, and an empty
			// one gives null.
			final String[] strs = device_version.split(";");
			if( strs!=null && strs.length>0 )
			{
				ver = strs[strs.length-1];
			}
		}
		return ver;
	}

	public String versionToString()
	{
		return versionToJson(new JSONObject()).toString();
	}

	public JSONObject versionToJson(JSONObject json)
	{
		try
		{
			json.put("device_version", device_version);
			json.put("last_version", last_version);
			json.put("update_url", update_url);
			json.put("update_description", update_description);
			json.put("force_upgrade", force_upgrade);
			json.put("silence_upgrade", silence_upgrade);
			json.put("update_state", update_state);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return json;
	}

	public boolean versionFromString(String str)
	{
		try
		{
			return versionFromJson(new JSONObject(str));
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
		return false;
	}

	public boolean versionFromJson(JSONObject json)
	{
		return false;
	}

	public boolean setUpgradeOk()
	{
		if( device_type==65535 )
		{
			return false;
		}
		if( canUpgrade() )
		{
			// Replaces the text after the last ';' with last_version, so "1.0;2.0" with
			// last_version "2.1" becomes "1.0;2.1"; clearing last_version afterwards makes
			// canUpgrade false.
			if( !TextUtils.isEmpty(device_version) && device_version.contains(";") )
			{
				StringBuilder strb = new StringBuilder(device_version);
				strb.replace(device_version.lastIndexOf(";")+1, device_version.length(), last_version);
				device_version = strb.toString();
			}
			else
			{
				device_version = last_version;
			}
			last_version = "";
			update_url = "";
			update_description = "";
			update_state = 0;
			return true;
		}
		return false;
	}

	public String getAccessoryName(String id)
	{
		boolean found = false;
		// A null id gives "Device"; an id with no matching accessory is returned as its own name.
		String name = "Device";
		if( id!=null )
		{
			if( !SystemUtils.isListEmpty(passive_device) )
			{
				for( AccessItem item : passive_device )
				{
					if( SystemUtils.equalsNullSafe(id, item.physical_id))
					{
						name = item.device_name;
						found = true;
						break;
					}
				}
			}
			if(!found) name= id;
		}
		return name;
	}

	public boolean isSimpleDbell() {
		return device_type == 8;
	}

	public DeviceItem getBindDevice() {
		if (!SystemUtils.isListEmpty(passive_device)) {
			// The first active accessory is looked up in DeviceManager and that result is
			// returned, even null, without trying later accessories.
			for( AccessItem item : passive_device )
			{
				if (item.isUseon()) {
					DeviceManager session = DeviceManager.getInstance();
					if (null != session) {
						return session.getDevice(item.physical_id);
					}
				}
			}
		}
		return null;
	}

	public String getBindDeviceId() {
		if (!SystemUtils.isListEmpty(passive_device)) {
			for( AccessItem item : passive_device )
			{
				if (item.isUseon()) {
					return item.physical_id;
				}
			}
		}
		return null;
	}

	public String getBindDeviceId(int channel_id) {
		if (!SystemUtils.isListEmpty(passive_device)) {
			for( AccessItem item : passive_device )
			{
				// Matches on channel_id alone, whether or not the accessory is active.
				if( item.channel_id == channel_id ) {
					return item.physical_id;
				}
			}
		}
		return null;
	}

	public AccessItem getAccessItem(String id)
	{
		if( passive_device!=null )
		{
			for( AccessItem item : passive_device )
			{
				// Compares with the accessory's physical_id as receiver, so each accessory needs a
				// non-null id.
				if( item.physical_id.equals(id) )
				{
					return item;
				}
			}
		}
		return null;
	}

	public int getCapacitySettingCount()
	{
		// Counts set bits through the binary text; for example 11 is "1011", which leaves "111",
		// so 3.
		return Long.toBinaryString(capacity_setting_item).replace("0", "").length();
	}

	public int getCapacitySettingSwitchCount()
	{
		return SystemUtils.countSetBits(capacity_setting_switch);
	}

	public DeviceItem getDevice(int channel)
	{
		// For a group, channelCount is the member count, so any index inside devices passes; for
		// other types it is bounded by their channel count.
		if(devices!=null && devices.size()>0 && channel<channelCount() )
		{
			return devices.get(channel);
		}
		return null;
	}

	public void setDevice(int channel, DeviceItem dev)
	{
		if( devices!=null )
		{
			devices.set(channel, dev);
		}
	}

	public boolean fillDevices(List<DeviceItem> listDevies)
	{
		if( members!=null && listDevies!=null )
		{
			// Sorting members in place fixes the channel order, so channel n is the nth member id
			// in sorted order.
			Collections.sort(members);
			if( devices==null )
			{
				devices = new ArrayList<DeviceItem>();
			}
			else
			{
				devices.clear();
			}

			for( String id : members )
			{
				// Takes the first device with a matching physical_id; an id with no match is
				// skipped.
				for( int i=0; i<listDevies.size(); i++ )
				{
					DeviceItem dev = listDevies.get(i);
					if( id.equals(dev.physical_id) )
					{
						devices.add(dev);
						break;
					}
				}
			}
			// True only when every member was found; for example members "a" and "b" with only "a"
			// listed gives one device and false.
			return members.size()==devices.size();
		}
		return false;
	}
	
	public int getHumidity()
	{
		for (int i = 0; temperature_humidity_list != null && i < temperature_humidity_list.size(); i++) {
			SensorReading reading = temperature_humidity_list.get(i);
			if (reading.type == 2) {
				// Rounds the first type 2 reading, so 45.5 becomes 46; no list or no such reading
				// gives 0.
				return (int) Math.round(reading.value);
			}
		}
		return 0;
	}

	public int getTemperature()
	{
		for (int i = 0; temperature_humidity_list != null && i < temperature_humidity_list.size(); i++) {
			SensorReading reading = temperature_humidity_list.get(i);
			if (reading.type == 1) {
				// Rounds the first type 1 reading; no list or no such reading gives 0.
				return (int) Math.round(reading.value);
			}
		}
		return 0;
	}
	
	@Override
	public int compareTo(DeviceItem another) {
		// Compares the other item's create_time to this one's, so sorting puts the newest first.
		return Long.valueOf(another.create_time).compareTo(Long.valueOf(this.create_time));
	}

	@Override
	public JSONObject toJsonObj()
	{
		return Nson.toJson(this);
	}

	@Override
	public String toString()
	{
		return toJsonObj().toString();
	}

	/** 设备来源 builder */
	public static DeviceItem createFromJson(JSONObject json)
	{
		String gid;
		int device_type = -1;
		DeviceItem device = null;
		try
		{
			// physical_id wins over gid; without device_type the type is 0, and JSON with neither
			// id builds an item with a null id and type -1.
			if( json.has("physical_id") )
			{
				gid = json.getString("physical_id");
				device_type = json.has("device_type") ? json.getInt("device_type") : 0;
			}
			else if( json.has("gid") )
			{
				gid = json.getString("gid");
				device_type = 65535;
			}
			else
			{
				gid = null;
			}
			device = newInstance(gid, device_type);
			if( device!=null )
			{
				// Its boolean result is ignored, so a failed fill still returns the item with
				// partly filled fields.
				device.fromJsonObj(json);
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return device;
	}

	/** 新建设备 这里主要为了要处理群的特殊化 */
	public static DeviceItem newInstance(String physical_id, int device_type)
	{
		// Both branches build the same item, and for a group both the constructor and the line
		// below set gid to the given id.
		DeviceItem device = device_type != 65535 ? new DeviceItem(physical_id, device_type) : new DeviceItem(physical_id, 65535);
		if( device_type==65535 )
		{
			// 填写gid
			device.gid = physical_id;
		}
		return device;
	}
}
