/*
 * Base for feed entries that turns a subclass timestamp into relative-time text, measured against
 * one shared server clock. Subclasses supply getTimestamp and getUserid. The timestamp is compared
 * against millisecond constants, so it must be in milliseconds.
 */
package com.cydedex.data;

import android.content.Context;

import com.cydedex.R;
import com.cydedex.data.base.SerializableItem;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.SystemUtils;

/**
 * 生活圈条目的基类
 * 
 */
public abstract class EssayItem extends SerializableItem {

	public static final long ONE_SECOND = 1000;
	public static final long ONE_MINUTE = 60 * ONE_SECOND;
	public static final long ONE_HOUR = 60 * ONE_MINUTE;
	public static final long ONE_DAY = 24 * ONE_HOUR;
	public static final long TEN_DAYS = 10 * ONE_DAY;

	private static final long serialVersionUID = 1L;

	/** 服务器时间戳 */
	private static long gServerCurrTime = System.currentTimeMillis();

	/**
	 * 获取服务器时间
	 * @return 时间戳
	 */
	public static long getServerTime() {
		return gServerCurrTime;
	}

	/**
	 * 设置服务器时间
	 * @param currTime 时间戳
	 */
	public static void setServerTime(long currTime) {
		gServerCurrTime = currTime;
	}
	
	/**
	 * 显示消息的时间
	 */
	public String showTime(Context context) {
		// A timestamp later than the server time makes diff negative, which falls into the first
		// branch. For example, 150,000 ms gives the minutes string with "2", 3,600,000 ms gives
		// the one-hour string, and ten days or more gives a formatted date.
		long diff = gServerCurrTime - getTimestamp();
		String ret;
		if (diff < (ONE_MINUTE)) {
			ret =  AppUtils.getStringById(R.string.people_timestamp_a_min_ago);
		} else if (diff < ONE_HOUR) {
			long value = diff / (ONE_MINUTE);
			if (value == 1) {
				ret = AppUtils.getStringById(R.string.people_timestamp_a_min_ago);
			} else {
				ret = AppUtils.getStringFormatted(R.string.people_timestamp_mins_ago, String.valueOf(value));
			}
		} else if (diff < (ONE_DAY)) {
			long value = diff / (ONE_HOUR);
			if (value == 1) {
				ret = AppUtils.getStringById(R.string.people_timestamp_a_hour_ago);
			} else {
				ret = AppUtils.getStringFormatted(R.string.people_timestamp_hours_ago, String.valueOf(value));
			}
		} else if (diff < (TEN_DAYS)) {
			long value = diff / (ONE_DAY);
			if (value == 1) {
				ret = AppUtils.getStringById(R.string.people_timestamp_a_day_ago);
			} else {
				ret = AppUtils.getStringFormatted(R.string.people_timestamp_days_ago, String.valueOf(value));
			}
		} else {
			ret = SystemUtils.formatDate(getTimestamp());
		}
		return ret;
	}

	/**
	 * 获取用户ID
	 * @return 用户ID
	 */
	public abstract String getUserid();
	
	/**
	 * 获取时间戳
	 * @return 时间戳
	 */
	public abstract long getTimestamp();
}
