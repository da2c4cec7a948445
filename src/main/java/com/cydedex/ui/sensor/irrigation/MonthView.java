/*
 * Draws one month as a seven-column calendar grid, marks scheduled days with an irrigation icon,
 * and reports the day a user taps. setMonth parses a year-month string and works out the weekday
 * of the 1st, the day count and the row layout. onMeasure sizes the view to those rows, and onDraw
 * draws them through drawRows and drawRow. markedDays, set through setFirstInfo, holds
 * DateUtils.toDateInt values; each such day that is neither past nor hidden by IrrigationDateUtils
 * gets an icon, grey when that class reports the day as disabled. Touches are mapped to a day
 * number by resolveTouchDay, and the listener is called only when a touch ends on a day it has not
 * yet been told about.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;
import com.cydedex.common.CalendarDate;
import com.cydedex.data.Irrigation.IrrigationDateUtils;
import com.cydedex.support.util.DateUtils;
import com.cydedex.support.widget.Calendar.FontUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MonthView extends View {
    private int headerColor = Color.TRANSPARENT;

    private int bodyColor = Color.TRANSPARENT;

    private int markIcon = R.drawable.icon_irrigation_blue;
    private int disabledMarkIcon = R.drawable.icon_irrigation_gray;

    private int dimTextColor = Color.GRAY;

    private float textSize = 32;

    private int selectedTextColor = Color.WHITE;

    private int selectedCircleColor = 0xff11a8c7;

    private float selectedRadius = 50;

    private float padding = 10;

    private float spacing = 6f;

    /**
     * Number of days in the displayed month, from Calendar.getActualMaximum.
     */
    private int maxDays;

    /**
     * Empty cells before the 1st in the first row, equal to DAY_OF_WEEK minus one: 0 when the
     * month starts on a Sunday, 6 when it starts on a Saturday.
     */
    private int startOffset;

    private float fontHeight, rowHeight, dateHeight;

    private Paint textPaint, paint;

    /**
     * selectedDay is the highlighted day of the displayed month, or 0 for none. today is the
     * current day of the month, whichever month is shown.
     */
    private int selectedDay, today;

    private Date currentDate;

    private Map<Integer, DayInfo> dayInfos;


    /**
     * Entries are compared by year, month and day. drawRow uses them to set the marked flag on
     * dayInfos entries and to check whether selectedDate is one of them.
     */
    private ArrayList<DayInfo> dayMarks = new ArrayList<>();
    /**
     * Date ints from setFirstInfo. A day is a candidate for the icon when its toDateInt value
     * equals one of these.
     */
    ArrayList<Integer> markedDays;

    private PointF touchPoint = new PointF();

    /**
     * Becomes true after a down or move touch and false after an up or a cancel. selectDay only
     * calls the listener while it is true.
     */
    private boolean pressed = false;

    private OnDateSelectListener listener;

    /**
     * Last day sent to the listener, reset to 0 by setMonth. Lifting a finger again on the same
     * day sends nothing.
     */
    private int notifiedDay;

    /**
     * firstRowDays is the number of days after startOffset in the first row. lastRowDays is the
     * number in the last row, from 1 to 7 once setMonth has run.
     */
    private int rowCount, firstRowDays, lastRowDays;

    /**
     * Set in onMeasure as the measured width divided by 7 with integer division; for example, 725
     * px gives 103.
     */
    private int cellWidth;

    /**
     * When set, and it equals an entry in dayMarks that falls in the shown month, drawRow makes
     * its day the selected day.
     */
    public CalendarDate selectedDate;

    /**
     * onDateSelected receives the day as a DateUtils.toDateInt value. onChecked receives the same
     * day as year, month (1 to 12) and day.
     */
    public interface OnDateSelectListener {
        void onDateSelected(int today);
        void onChecked(int year, int month, int day);
    }


    public class DayInfo {
        int year;
        int month;
        int day;
        boolean marked;

        public boolean isMarked() {
            return marked;
        }

        public void setMarked(boolean marked) {
            this.marked = marked;
        }
    }

    public MonthView(Context context) {
        this(context, null);
    }

    public MonthView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.MonthView, defStyle, 0
        );
        // Attributes are read by index into the MonthView styleable: 0 padding, 2 selected radius,
        // 3 text size, 4 spacing. A missing attribute falls back to the default given with it.
        textSize = array.getDimension(3, 32f);
        padding = array.getDimension(0, 20);
        spacing = array.getDimension(4, 20);
        selectedCircleColor = getResources().getColor(R.color.color_accent);
        selectedRadius = array.getDimension(2, 20);
        array.recycle();
        init();
    }

    public void init() {
        textPaint = new Paint();
        paint = new Paint();

        textPaint.setAntiAlias(true);
        paint.setAntiAlias(true);

        dayInfos = new HashMap<>();

        textPaint.setTextSize(textSize);
        fontHeight = FontUtil.getFontHeight(textPaint);
        dateHeight = FontUtil.getFontHeight(textPaint);

        // One row holds the date text and, below it, a band of spacing plus a second text height
        // where the icon is drawn. For example, padding 20, text height 40 and spacing 20 give a
        // row of 120.
        rowHeight = padding + fontHeight + spacing + dateHeight;

        setMonth(formatMonth(new Date()));

    }

    public void setFirstInfo(ArrayList<Integer> markedDays) {
        this.markedDays = markedDays;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height always comes from rowCount rows, whatever height the parent offers; for
        // example, 5 rows of 120 give 600 px.
        cellWidth = MeasureSpec.getSize(widthMeasureSpec) / 7;
        float height = rowCount * rowHeight;
        setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), ((int) height)
        );
    }

    @Override
    public void invalidate() {
        // Layout is requested as well, so a new rowCount after shiftMonth resizes the view before
        // it is redrawn.
        requestLayout();
        super.invalidate();
    }

    private String formatMonth(Date date) {
        // Formatting and then parsing with this year-month pattern yields midnight on the 1st of
        // that month. parseMonth returns null for a string that does not match.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月");
        return format.format(date);
    }

    private Date parseMonth(String month) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月");
        try {
            return format.parse(month);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * setMonth does not clear dayInfos or redraw; shiftMonth does both after calling it. Example:
     * a 31-day month starting on a Wednesday gives startOffset 3 and firstRowDays 4. That leaves
     * 27 days, which the loop cuts down to 6, so there are 5 rows with lastRowDays 6.
     */
    public void setMonth(String month) {
        currentDate = parseMonth(month);
        notifiedDay = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        today = calendar.get(Calendar.DAY_OF_MONTH);

        // Today is preselected only in the current month. Comparing the month-start times checks
        // year and month together.
        if (parseMonth(formatMonth(new Date())).getTime() == currentDate.getTime())
            selectedDay = today;
        else
            selectedDay = 0;

        calendar.setTime(currentDate);
        maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        startOffset = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        rowCount = 1;
        firstRowDays = 7 - startOffset;
        lastRowDays = 0;
        int left = maxDays - firstRowDays;
        while (left > 7) {
            rowCount++;
            left -= 7;
        }
        if (left > 0) {
            rowCount++;
            lastRowDays = left;
        }
    }

    public void setOnClickListener(OnDateSelectListener listener) {
        this.listener = listener;
    }

    /**
     * offset is in months and may be negative. Calendar.add rolls the year over, so -1 from
     * January gives December of the year before.
     */
    public void shiftMonth(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        calendar.add(Calendar.MONTH, offset);
        setMonth(formatMonth(calendar.getTime()));
        dayInfos.clear();
        invalidate();
    }

    /**
     * Returns year-month-day without zero padding, or an empty string when no day is selected.
     */
    public String getSelcectDay() {
        if (selectedDay == 0) return "";
        return (currentDate.getYear() + 1900) + "-" + (currentDate.getMonth() + 1) + "-" + selectedDay;
    }

    /**
     * Pads month and day to two digits, giving a yyyy-MM-dd string, or an empty string when no day
     * is selected.
     */
    public String getSelcectFormatDay() {
        if (selectedDay == 0) return "";
        String monthStr = (currentDate.getMonth() + 1) + "";
        String dayStr = selectedDay + "";
        monthStr = monthStr.length() == 1 ? "0" + monthStr : monthStr;
        dayStr = dayStr.length() == 1 ? "0" + dayStr : dayStr;
        return (currentDate.getYear() + 1900) + "-" + monthStr + "-" + dayStr;
    }

    /**
     * Row 0 starts after startOffset empty cells. Row i after it starts at zero-based day index
     * firstRowDays + (i - 1) * 7, so with firstRowDays 4 row 2 begins with day 12. y moves down
     * one rowHeight before each row after the first.
     */
    private void drawRows(Canvas canvas) {
        float y = 0;
        for (int i = 0; i < rowCount; i++) {
            if (i == 0)
                drawRow(canvas, y, firstRowDays, 0, startOffset);
            else if (i == rowCount - 1) {
                y += rowHeight;
                drawRow(canvas, y, lastRowDays, firstRowDays + (i - 1) * 7, 0);
            } else {
                y += rowHeight;
                drawRow(canvas, y, 7, firstRowDays + (i - 1) * 7, 0);
            }
        }
    }

    /**
     * firstDay is the number of days drawn in earlier rows and offset is the count of leading
     * empty columns, so the day in cell i is firstDay + i + 1.
     */
    private void drawRow(
            Canvas canvas, float y, int dayCount, int firstDay, int offset
    ) {

        //header bg
        paint.setColor(headerColor);
        // The header band covers the padding and one text height; the body band below it covers
        // spacing and a second text height, where the icon goes.
        canvas.drawRect(new RectF(0, y, getWidth(), y + padding + fontHeight), paint);  //text

        //body bg
        paint.setColor(bodyColor);
        canvas.drawRect(new RectF(0, y + padding + fontHeight, getWidth(), y + padding + fontHeight + spacing + fontHeight ), paint);

        textPaint.setTextSize(textSize);
        float baseline = FontUtil.getFontLeading(textPaint);

        for (int i = 0; i < dayCount; i++) {
            int x = (offset + i) * cellWidth;
            int day = firstDay + i + 1;

            // Only for a day that has a dayInfos entry: every mark in dayMarks sets its day's
            // entry to marked when its month equals the shown month, and to unmarked otherwise.
            if (dayInfos.get(day) != null) {
                if (dayMarks != null) {
                    for (DayInfo dayInfo2 : dayMarks) {
                        if (((currentDate.getMonth() + 1) == dayInfo2.month)) {
                            DayInfo dayInfo1 = dayInfos.get(dayInfo2.day);
                            dayInfo1.setMarked(true);
                        } else {
                            dayInfos.get(dayInfo2.day).setMarked( false);
                        }
                    }
                }
            }

            // The icon is centred in the cell just below the number. The bitmap is decoded from
            // resources each time it is drawn.
            if (markedDays != null && markedDays.size() != 0) {
                for (Integer optimized : markedDays) {
                    if (DateUtils.toDateInt(currentDate.getYear() + 1900, currentDate.getMonth() + 1, day) == optimized
                            && !isPastDate(currentDate.getYear() + 1900, currentDate.getMonth() + 1, day)
                            && !IrrigationDateUtils.isHiddenDay(currentDate.getYear() + 1900, currentDate.getMonth() + 1, day)) {

                        if (IrrigationDateUtils.isDisabledDay(currentDate.getYear() + 1900, currentDate.getMonth() + 1, day)) {
                            Bitmap mIcon_gray = BitmapFactory.decodeResource(
                                    getResources(), this.disabledMarkIcon
                            );
                            canvas.drawBitmap(mIcon_gray,
                                    x + cellWidth / 2 - mIcon_gray.getWidth() / 2,
                                    y + padding + fontHeight, new Paint());

                        } else {
                            Bitmap mIcon = BitmapFactory.decodeResource(getResources(), this.markIcon);
                            canvas.drawBitmap(mIcon,
                                    x + cellWidth / 2 - mIcon.getWidth() / 2,
                                    y + padding + fontHeight, new Paint());

                        }

                    }

                }
            }

            DayInfo dayInfo = dayInfos.get(day);

            textPaint.setTextSize(textSize);
            paint.setPathEffect(null);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            // A selectedDate found in dayMarks and lying in the shown year and month overrides
            // selectedDay before this day's colour is picked.
            if (selectedDate != null) {
                boolean match = false;
                for (DayInfo dayInfo2 : dayMarks) {
                    if ((selectedDate.day() == dayInfo2.day) && (selectedDate.month() == dayInfo2.month) && (selectedDate.year() == dayInfo2.year)) {
                        match = true;
                    }
                }
                if (match) {
                    if (selectedDate.year() == currentDate.getYear() + 1900 && selectedDate.month() == currentDate.getMonth() + 1) {
                        selectedDay = selectedDate.day();
                    }
                }
            }

            // The selected day gets a filled circle of selectedRadius, centred in the cell half a
            // text height below the padding.
            if (selectedDay == day) {
                textPaint.setColor(selectedTextColor);
                paint.setColor(selectedCircleColor);
                canvas.drawCircle(
                        x + cellWidth / 2, y + padding + fontHeight / 2, this.selectedRadius, paint
                );
            } else {
                if (dayInfo != null) {
                    if (dayInfo.isMarked())
                        textPaint.setColor(dimTextColor);
                    else
                        textPaint.setColor(0xff999999);
                } else {
                    textPaint.setColor(dimTextColor);
                }
            }
            String day2 = day + "";
            int begin = (int) FontUtil.getFontlength(textPaint, day2);
            // Centres the number in the cell; for example, a cell 103 wide and text 30 wide give a
            // left inset of 36.
            int left = (cellWidth - begin) / 2;

            int year = currentDate.getYear() + 1900;
            int month = currentDate.getMonth() + 1;
            // This colour replaces the one chosen above: the selected day is white, past days are
            // mid grey, and today and later days are dark grey.
            if (selectedDay == day) {
                textPaint.setColor(Color.WHITE);
            } else {

                if (isPastDate(year, month, day)) {
                    textPaint.setColor(0xff888888);
                } else {
                    textPaint.setColor(0xff333333);
                }
            }
            canvas.drawText(day + "", x + left, y + padding
                    + baseline, textPaint);
        }
    }

    /**
     * Compares year, then month (1 to 12), then day against the device's current date. Today
     * itself does not count as past.
     */
    public boolean isPastDate(int years, int months, int day) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int curYear = calendar.get(Calendar.YEAR);
        int curMonth = calendar.get(Calendar.MONTH) + 1;
        int curDay = calendar.get(Calendar.DAY_OF_MONTH);

        boolean before = false;
        if (years < curYear) {
            before = true;
        } else if (years == curYear) {
            if (months < curMonth) {
                before = true;
            } else if (months == curMonth) {
                if (day < curDay) {
                    before = true;
                }
            }
        }
        return before;
    }

    /**
     * Always redraws with the new day selected. The listener is called only when the touch ends
     * (drawHighlightImmediately true), pressed was set by an earlier down or move, and the day
     * differs from notifiedDay.
     */
    private void selectDay(int date, boolean drawHighlightImmediately) {
        selectedDay = date;
        invalidate();
        if (listener != null
                && drawHighlightImmediately && pressed && notifiedDay != selectedDay) {

            notifiedDay = selectedDay;
            listener.onDateSelected(DateUtils.toDateInt(currentDate.getYear() + 1900, currentDate.getMonth() + 1, notifiedDay));
            listener.onChecked(currentDate.getYear() + 1900, currentDate.getMonth() + 1, selectedDay);
        }
        pressed = !drawHighlightImmediately;
    }

    /**
     * Rows are 1-based: yCell is the first row whose bottom edge is at or below pt.y. The column
     * is x / cellWidth rounded up and clamped to 1..7, so with cellWidth 100, x 150 gives column 2
     * and x 100 gives column 1. In a middle row, firstRowDays 4, yCell 3 and xCell 2 give day 4 +
     * 7 + 2 = 13.
     */
    private void resolveTouchDay(PointF pt, boolean drawHighlightImmediately) {
        int xCell = 1;
        float y = rowHeight;
        int yCell;
        boolean inRange = false;
        for (yCell = 1; yCell <= rowCount; yCell++) {
            if (y >= pt.y) {
                inRange = true;
                break;
            }
            y += rowHeight;
        }
        if (inRange) {
            float x = pt.x;
            xCell = (int) x / cellWidth;
            if ((x / cellWidth - xCell) > 0) ++xCell;
            if (xCell <= 0) xCell = 1;
            if (xCell > 7) xCell = 7;

            if (yCell == 1) {
                // In the first row, columns up to startOffset are empty. The day is xCell -
                // startOffset, so startOffset 3 and column 4 give day 1.
                if (xCell <= startOffset) selectDay(selectedDay, true);
                else selectDay(xCell - startOffset, drawHighlightImmediately);
            } else if (yCell == rowCount) {
                if (xCell > lastRowDays) selectDay(selectedDay, true);
                else selectDay(firstRowDays + (yCell - 2) * 7 + xCell, drawHighlightImmediately);
            } else selectDay(firstRowDays + (yCell - 2) * 7 + xCell, drawHighlightImmediately);
        } else selectDay(selectedDay, true);
    }

    public void handleTouchPoint(PointF pt, boolean drawHighlightImmediately) {
        resolveTouchDay(pt, drawHighlightImmediately);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down and move only move the highlight. Up or outside finishes the touch and may call the
        // listener. Returning true keeps the rest of the gesture coming to this view.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchPoint.set(event.getX(), event.getY());
                handleTouchPoint(touchPoint, false);
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                touchPoint.set(event.getX(), event.getY());
                handleTouchPoint(touchPoint, true);
                break;
            case MotionEvent.ACTION_MOVE:
                touchPoint.set(event.getX(), event.getY());
                handleTouchPoint(touchPoint, false);
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawRows(canvas);
    }
}
