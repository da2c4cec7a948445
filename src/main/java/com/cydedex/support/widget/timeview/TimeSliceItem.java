/*
 * Holds one time slice: start and end, which TimeSliceView reads as seconds of the day, plus a
 * colour and repeat_day, copyable through clone or the copy constructor.
 */
package com.cydedex.support.widget.timeview;

import android.graphics.Color;

import java.io.Serializable;

public class TimeSliceItem implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    public long start = 0;
    public long end = 0;
    public int color;
    public int repeat_day = 0;
    /**
     * 86400; DAY_MILLIS is 86,400,000, which still fits in an int.
     */
    public static final int DAY_SECONDS = 24 * 60 * 60;

    public static final int DAY_MILLIS = DAY_SECONDS * 1000;


    public TimeSliceItem(TimeSliceItem item) {
        this.start = item.start;
        this.end = item.end;
        this.color = item.color;
        this.repeat_day = item.repeat_day;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only start and end, ignoring color and repeat_day; hashCode matches that.
        if (o instanceof TimeSliceItem) {
            TimeSliceItem o1 = (TimeSliceItem) o;
            return (start == o1.start && end == o1.end);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (int) (start * 31 + end);
    }

    @Override
    public TimeSliceItem clone(){
        return new TimeSliceItem(this);
    }

    public TimeSliceItem(int color) {
        this.color = color;
    }

    public TimeSliceItem(long start, long end) {
        this(start, end, Color.GREEN);
    }

    public TimeSliceItem(long start, long end, int color) {
        this.start = start;
        this.end = end;
        this.color = color;
    }
}
