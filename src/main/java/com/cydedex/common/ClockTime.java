/*
 * Holds a time of day as mutable hour, minute and second fields, with no date attached. The static
 * factories build an instance from separate fields, from a count of seconds, or from an "hh:mm:ss"
 * or "hh:mm" string, and return null when a field is out of range. The second count from
 * getSeconds drives addSeconds and hashCode, so arithmetic wraps around midnight. addSeconds,
 * resetEmpty and the setters change the instance in place.
 */
package com.cydedex.common;

import android.text.TextUtils;

import java.io.Serializable;

public class ClockTime implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * There are 86400 seconds in a day, and DAY_MILLIS is 86,400,000, which still fits in an int.
     */
    protected static final int DAY_SECONDS = 24 * 60 * 60;
    protected static final int DAY_MILLIS = DAY_SECONDS * 1000;
    /**
     * This separator is used both to split input in fromString and to join fields in toString, so
     * the two formats stay in step.
     */
    public static final String TIME_FORMAT = ":";
    
    public static ClockTime fromHMS(int hour, int minute, int second) {
        // An out-of-range field gives null rather than an exception, so callers must check the
        // result.
        if (isValidTime(hour, minute, second)) {
            return new ClockTime(hour, minute, second);
        }
        else {
            return null;
        }
    }
    
    public static ClockTime fromSeconds(int timeSeconds) {
        // Whole days are dropped first, for example 90061 becomes 90061 % 86400 = 3661. addSeconds
        // only ever passes a value from 0 to 86399.
        if (DAY_SECONDS <= timeSeconds) {
            timeSeconds %= DAY_SECONDS;
        }
        
        // Continuing 3661: hour = 1, the remainder is 61, minute = 1 and second = 1, giving
        // 01:01:01.
        int hour = timeSeconds / (60 * 60);
        timeSeconds %= (60 * 60);
        int minute = timeSeconds / 60;
        int second = timeSeconds % 60;
        
        return new ClockTime(hour, minute, second);
    }
    
    public static ClockTime fromString(String hhmmss) {
    	// TextUtils.isEmpty treats both null and "" as empty, so neither reaches split.
    	if (!TextUtils.isEmpty(hhmmss)) {
	    	String[] hms = hhmmss.split(TIME_FORMAT);
	    	// "12:30:15" takes the three-part path and "12:30" becomes 12:30:00. Any other part
	    	// count returns null. Integer.valueOf throws NumberFormatException on a non-numeric
	    	// part.
	    	if (3 == hms.length) {
	    		return fromHMS(Integer.valueOf(hms[0]), Integer.valueOf(hms[1]), Integer.valueOf(hms[2]));
	    	}
	    	if (2 == hms.length) {
	    		return fromHMS(Integer.valueOf(hms[0]), Integer.valueOf(hms[1]), 0);
	    	}
    	}
    	
    	return null;
    }
    
    private static boolean isValidTime(int hour, int minute, int second) {
        // Valid ranges are hour 0–23, minute 0–59 and second 0–59, with each upper bound
        // exclusive.
        return (0 <= hour && 24 > hour && 0 <= minute && 60 > minute && 0 <= second && 60 > second);
    }
    
    
    /**
     * These fields are package-private, and the copy constructor, compareTo and equals read them
     * straight from the other instance.
     */
    int hour;
    int minute;
    int second;
    
    public ClockTime() {
        second = minute = hour = 0;
    }
    
    /**
     * A null source gives midnight, the same as the no-argument constructor.
     */
    public ClockTime(ClockTime clkTime) {
        if(null!=clkTime){
            hour = clkTime.hour;
            minute = clkTime.minute;
            second = clkTime.second;
        }else{
            second = minute = hour = 0;
        }
    }
    
    /**
     * This constructor does no range check. It is reached only from fromHMS after isValidTime, or
     * from fromSeconds with fields already reduced into range.
     */
    private ClockTime(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }
    
    public ClockTime addSeconds(int seconds) {
        // The % keeps the sign of the sum, so a negative result is shifted up by one day. For
        // example, 00:00:10 plus -20 gives -10, which becomes 86390, or 23:59:50.
        int total = (getSeconds() + seconds) % DAY_SECONDS;
        ClockTime clockTime = fromSeconds(total < 0 ? total + DAY_SECONDS : total);
        // The wrapped result is copied into this object rather than returned as a new one, so the
        // receiver itself changes. Returning this allows chained calls.
        hour = clockTime.hour;
        minute = clockTime.minute;
        second = clockTime.second;
        
        return this;
    }
    
    /** 0 表示 相等, 1表示this点在other的后面， -1表示this点在other的前面, -2参数异常 */
    public int compareTo(ClockTime other) {
        // A null argument gives -2, which is outside the usual -1/0/1 results. Otherwise fields
        // are compared from most to least significant.
        if(null==other){
            return -2;
        }
        if (hour < other.hour) return -1;
        if (other.hour < hour) return 1;
        if (minute < other.minute) return -1;
        if (other.minute < minute) return 1;
        if (second < other.second) return -1;
        if (other.second < second) return 1;

        return 0;
    }
    
    @Override
    public boolean equals(Object o) {
        if(null==o || !(o instanceof ClockTime)){
            return false;
        }
        ClockTime clk = (ClockTime)o;
        if (clk.hour == hour && clk.minute == minute && clk.second == second) return true;
        return false;
    }
    
    @Override
    public int hashCode() {
        // Equal times have equal second counts, so this agrees with equals, and valid times hash
        // to values from 0 to 86399.
        return getSeconds();
    }
    
    public int getSeconds() {
        int seconds = hour * 60 * 60;
        seconds += minute * 60;
        seconds += second;
        return seconds;
    }
    
    public int hour() {
        return hour;
    }
    
    /**
     * is empty time
     */
    public boolean isEmpty() {
        // Midnight and an empty time are the same value here, so 00:00:00 always reports as empty.
        return (hour == 0 && minute == 0 && second == 0);
    }
    
    public int minute() {
        return minute;
    }
    
    public ClockTime resetEmpty(){
        // Resetting gives exactly the state that isEmpty tests for.
        hour = minute = second = 0;
        return	this;
    }
    
    public int second() {
        return second;
    }
    
    public int setHour(int hour) {
        int oldhour = this.hour;
        // An out-of-range value is ignored without error. The old value is returned either way, so
        // the caller has to compare it with hour() to know whether anything changed.
        if(hour >= 0 && hour < 24){
            this.hour = hour;
        }
        return oldhour;
    }
    
    public int setMinute(int minute) {
        int oldminute = this.minute;
        if(minute >= 0 && minute < 60){
            this.minute = minute;
        }
        return oldminute;
    }
    
    public int setSecond(int second) {
        int oldsecond = this.second;
        if(second >= 0 && second < 60){
            this.second = second;
        }
        return oldsecond;
    }
    
    /**
     * 以24小时制显示, hh:mm:ss
     */
    @Override
    public String toString() {
        StringBuilder sBuilder = new StringBuilder();
        
        // Single digits get a leading zero, so 9:05:07 prints as "09:05:07", the same form
        // fromString accepts.
        sBuilder.append((9<hour)?(""):("0")).append(hour).append(TIME_FORMAT);
        sBuilder.append((9<minute)?(""):("0")).append(minute).append(TIME_FORMAT);
        sBuilder.append((9<second)?(""):("0")).append(second);
        
        return sBuilder.toString();
    }
}
