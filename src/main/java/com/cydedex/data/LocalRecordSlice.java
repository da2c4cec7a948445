/*
 * Holds one time slice of a device's local recording, loaded from JSON with Nson. Start and end
 * are stored in seconds; the getters return milliseconds, while the setters take seconds.
 * file_type tells a plain recording from a main or sub alert.
 */
package com.cydedex.data;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * 记录的时间片(本地录像时间片)
 * 
 */
public class LocalRecordSlice extends SerializableItem {
	
	public static final int TYPE_RECORD = 0;
	public static final int TYPE_MAIN_ALERT = 1;
	public static final int TYPE_SUB_ALERT = 2;
	
	private static final long serialVersionUID = 1L;

	public String physical_id;
	/** 录像开始时间，单位为秒 */
	public long start_time;
	/** 录像结束时间，单位为秒 */
	public long end_time;
	/** 文件类型：录像 or 警告 */
	public int file_type = TYPE_RECORD;
	/** 显示level */
	public int level = 0;
	
	/**
	 * 构造
	 */
	public LocalRecordSlice() {}
	
	/**
	 * 构造
	 */
	public LocalRecordSlice(String physical_id, long start_time, long end_time) {
		this.physical_id = physical_id;
		this.start_time = start_time;
		this.end_time = end_time;
	}
	
	/**
	 * 构造
	 */
	public LocalRecordSlice(String physical_id, long start_time, long end_time, int type)
	{
		this.physical_id = physical_id;
		this.start_time = start_time;
		this.end_time = end_time;
		this.file_type = type;
	}

	@Override
	public boolean fromJsonObj(JSONObject jo) {
		try {
			Nson.fromJson(this, jo);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static LocalRecordSlice createFromJson(JSONObject jo) {
		return createFromJson(LocalRecordSlice.class, jo);
	}
	
	/**
	 * 获取录像开始时间(毫秒)
	 */
	public long getStartTime() {
		// Converts seconds to milliseconds; for example, start_time 90 returns 90000.
		return start_time * 1000;
	}
	
	/**
	 * 设置录像开始时间(秒)
	 */
	public void setStartTime(long start_time) {
		this.start_time = start_time;
	}
	
	/**
	 * 获取录像结束时间(毫秒)
	 */
	public long getEndTime() {
		return end_time * 1000;
	}
	
	/**
	 * 设置录像结束时间(秒)
	 */
	public void setEndTime(long end_time) {
		this.end_time = end_time;
	}
	
	/**
	 * 是否是录像类型
	 */
	public boolean isRecord(){
			// True for any of the three defined types, so false only for other values;
			// isTypeRecord is narrower and matches plain recordings only.
			return file_type == TYPE_RECORD
							|| file_type == TYPE_MAIN_ALERT
							|| file_type == TYPE_SUB_ALERT;
	}
	
	public boolean isTypeRecord(){
		return file_type == TYPE_RECORD;
	}
}
