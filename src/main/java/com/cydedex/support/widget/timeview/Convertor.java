/*
 * Turns record time slices into lists of TimeSliceItem offsets, measured from a start time, for a
 * time view. cloudToTime and localToTime each split their input into at most two lists: a normal
 * one and one for the other records. Each list is sorted through sort and compareTimeSlice,
 * ascending by start and then end. The lists that pass the isListEmpty check are returned, normal
 * list first, and an empty input gives null. A missing category is left out rather than kept as an
 * empty entry, so the other list sits at index 0 or 1 depending on whether any normal slice was
 * found.
 */
package com.cydedex.support.widget.timeview;

import com.cydedex.data.LocalRecordSlice;
import com.cydedex.data.RecordSlice;
import com.cydedex.support.util.SystemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Convertor {

    /**
     * Orders items by start offset, then by end offset, through compareTimeSlice.
     */
    static Comparator<TimeSliceItem>	sAscComparator	= new Comparator<TimeSliceItem>() {
															@Override
															public int compare(TimeSliceItem lhs, TimeSliceItem rhs) {
																return compareTimeSlice(lhs, rhs);
															}
														};

    /**
     * Gives the same ordering reversed by swapping the arguments; sort uses it when ascending is
     * false.
     */
    static Comparator<TimeSliceItem>	sDescComparator	= new Comparator<TimeSliceItem>() {
															@Override
															public int compare(TimeSliceItem lhs, TimeSliceItem rhs) {
																return compareTimeSlice(rhs, lhs);
															}
														};

    /**
     * startTime is the origin for every offset, and midTime caps each slice's end. Example: with
     * startTime 1000 and midTime 5000, a slice from 800 to 6000 gets start 0, because 200 before
     * the origin is clamped, and end 4000, because midTime minus startTime is smaller than 5000.
     */
    public static List<List<TimeSliceItem>> cloudToTime(List<RecordSlice> sliceList, long startTime, long midTime) {
        if (!SystemUtils.isListEmpty(sliceList)) {

            List<List<TimeSliceItem>> timeSlices = new ArrayList<List<TimeSliceItem>>();
            List<TimeSliceItem> normalRecordSlices = null;
            List<TimeSliceItem> mainRecordSlices = null;
            long startPoint = 0;
            long endPoint = 0;
            for (RecordSlice recordSlice : sliceList) {

                // A slice that begins before startTime is clamped to offset 0.
                startPoint = recordSlice.getStartTime() - startTime;
                if (startPoint <= 0l) {
                    startPoint = 0;
                }

                // The end becomes the smaller of the slice end and midTime, both taken relative to
                // startTime.
                endPoint = midTime - startTime;
                long eTime = recordSlice.getEndTime() - startTime;
                if (eTime <= endPoint) {
                    endPoint = eTime;
                }

                if (recordSlice.isTypeNormalRecord()) {

                    if (normalRecordSlices == null) {
                        normalRecordSlices = new ArrayList<TimeSliceItem>();
                    }

                    normalRecordSlices.add(new TimeSliceItem(startPoint, endPoint, -4068612));
                }
                else {
                    // The second list is created for any non-normal slice, even one that is
                    // neither main nor sub. Such a slice adds no item, so the list can stay empty
                    // and is then dropped by the check below.
                    if (mainRecordSlices == null) {
                        mainRecordSlices = new ArrayList<TimeSliceItem>();
                    }

                    // Main and sub records share one list and differ only in the third
                    // TimeSliceItem argument.
                    if (recordSlice.isTypeMainRecord()) {
                        mainRecordSlices.add(new TimeSliceItem(startPoint, endPoint, -1028285));
                    }
                    else if (recordSlice.isTypeSubRecord()) {
                        mainRecordSlices.add(new TimeSliceItem(startPoint, endPoint, -10752));
                    }
                }
            }

            if (!SystemUtils.isListEmpty(normalRecordSlices)) {
                sort(normalRecordSlices, true);
                timeSlices.add(normalRecordSlices);
            }
            if (!SystemUtils.isListEmpty(mainRecordSlices)) {
                sort(mainRecordSlices, true);
                timeSlices.add(mainRecordSlices);
            }

            return timeSlices;
        }
        else {
            return null;
        }
    }

    /**
     * Unlike cloudToTime, offsets here are neither clamped at zero nor capped. Only level picks
     * the list: level 0 goes to the first list and every other level to the second.
     */
    public static List<List<TimeSliceItem>> localToTime(List<LocalRecordSlice> sliceList, long startTime) {
        if (!SystemUtils.isListEmpty(sliceList)) {
            List<List<TimeSliceItem>> timeSlices = new ArrayList<List<TimeSliceItem>>();
            List<TimeSliceItem> normalRecordSlices = null;
            List<TimeSliceItem> malRecordSlices = null;
            for (LocalRecordSlice recordSlice : sliceList) {
                if (recordSlice.level == 0) {
                    if (normalRecordSlices == null) {
                        normalRecordSlices = new ArrayList<TimeSliceItem>();
                    }
                    normalRecordSlices.add(new TimeSliceItem(recordSlice.getStartTime() - startTime, recordSlice.getEndTime()
                            - startTime, -4068612));
                }
                else {
                    if (malRecordSlices == null) {
                        malRecordSlices = new ArrayList<TimeSliceItem>();
                    }
                    malRecordSlices.add(new TimeSliceItem(recordSlice.getStartTime() - startTime, recordSlice.getEndTime()
                            - startTime, -10752));
                }
            }

            if (!SystemUtils.isListEmpty(normalRecordSlices)) {
                sort(normalRecordSlices, true);
                timeSlices.add(normalRecordSlices);
            }
            if (!SystemUtils.isListEmpty(malRecordSlices)) {
                sort(malRecordSlices, true);
                timeSlices.add(malRecordSlices);
            }

            return timeSlices;

        }
        else {
            return null;
        }
    }

    /**
     * Returns -1, 1 or 0 by comparing start first, and end only when the starts are equal; for
     * example (5,9) sorts before (5,12), which sorts before (6,7).
     */
    public static int compareTimeSlice(TimeSliceItem of, TimeSliceItem ot) {

        if (of.start < ot.start) {
            return -1;
        }
        else if (of.start > ot.start) {
            return 1;
        }
        else if (of.start == ot.start) {
            if (of.end < ot.end) {
                return -1;
            }
            else if (of.end > ot.end) {
                return 1;
            }
            else {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Sorts in place; a null list is left alone with either flag.
     */
    public static void sort(List<TimeSliceItem> recordSlices, boolean ascending) {
        if (recordSlices != null && ascending) {
            Collections.sort(recordSlices, sAscComparator);
        }
        else if (recordSlices != null) {
            Collections.sort(recordSlices, sDescComparator);
        }
    }
}
