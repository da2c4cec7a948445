/*
 * Holds one point of a weekly thermostat schedule as six public int fields, and equals compares
 * all six. getTrangleIndex flattens week and timePosition into one slot number.
 */
package com.cydedex.ui.devset.thermostat;

import com.cydedex.data.base.SerializableItem;

import org.json.JSONObject;

public class ThermoSchedulePoint extends SerializableItem {

	@Override
	public boolean equals(Object o) {
		ThermoSchedulePoint p = (ThermoSchedulePoint) o;
		return (timePosition == p.timePosition) && (week == p.week) &&
				(minute == p.minute) && (allMinute == p.allMinute) &&
				(mode == p.mode) && (temp == p.temp);
	}

	public int week;
	public int timePosition;
	public int minute;
	public int allMinute;
	public int mode;
	public int temp;

	public ThermoSchedulePoint() {
		super();
	}

	/**
	 * week*24+timePosition; for example, week 2 and timePosition 5 give 53. The index is distinct
	 * per slot only while timePosition stays in 0..23.
	 */
	public int getTrangleIndex() {
		return week*24+timePosition;
	}

	@Override
	public boolean fromJsonObj(JSONObject jsonObj) {
		return false;
	}

	@Override
	public String toString() {
		return "ThermoSchedulePoint [week=" + week + ", timePosition="
				+ timePosition + "，minute" + minute + "，allMinute" + allMinute
				+ ", mode=" + mode + ", temp=" + temp + "]";
	}

	/**
	 * Copies the arguments into the fields without any range checks.
	 */
	public ThermoSchedulePoint(int week, int timePosition, int minute, int allMinute, int mode, int temp) {
		this.week = week;
		this.timePosition = timePosition;
		this.minute = minute;
		this.allMinute = allMinute;
		this.mode = mode;
		this.temp = temp;
	}
}
