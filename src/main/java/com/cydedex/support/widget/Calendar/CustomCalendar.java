package com.cydedex.support.widget.Calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.common.TimeRange;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A month calendar for picking a playback day. A header with the month, "<" and ">" to turn the
 * month and "x" to close (all reported to the {@link onClickListener}, which decides), the week
 * days, and the days of the month: a dot under each day that has recordings and a circle around
 * the chosen day. Tapping a day reports it with {@link onClickListener#onChecked}.
 */
public class CustomCalendar extends View {

    public interface onClickListener {
        void onLeftRowClick();

        void onRightRowClick();

        void onCloseClick();

        /** month is 1-12. */
        void onChecked(int year, int month, int day);
    }

    private static final int COLUMNS = 7;
    private static final int ROWS = 6;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float headerHeight;
    private final float weekHeight;
    private final float rowHeight;

    private onClickListener listener;
    /** The shown month; month is 1-12. */
    private int year;
    private int month;
    /** Per day of the shown month (index day - 1): whether it has recordings. */
    private final List<DayInfo> monthInfos = new ArrayList<>();
    /** Days with recordings, as year * 10000 + month * 100 + day. */
    private final Set<Integer> pointDays = new HashSet<>();
    /** The chosen day as year * 10000 + month * 100 + day, or 0. */
    private int circleDay = 0;

    public CustomCalendar(Context context) {
        this(context, null);
    }

    public CustomCalendar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomCalendar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        headerHeight = dp(48);
        weekHeight = dp(32);
        rowHeight = dp(44);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
        accentPaint.setColor(Color.parseColor("#3399ff"));
        setCurrentMonth();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static int key(int year, int month, int day) {
        return year * 10000 + month * 100 + day;
    }

    public void setOnClickListener(onClickListener listener) {
        this.listener = listener;
    }

    /** Shows the month of today. */
    public void setCurrentMonth() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        year = now.get(java.util.Calendar.YEAR);
        month = now.get(java.util.Calendar.MONTH) + 1;
        invalidate();
    }

    /** Shows the month delta months after (before, when negative) the shown one. */
    public void monthChange(int delta) {
        int index = year * 12 + (month - 1) + delta;
        year = index / 12;
        month = index % 12 + 1;
        monthInfos.clear();
        invalidate();
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    /** The days of the shown month, in order from day 1; a checked one gets a dot. */
    public void setFirstInfo(List<DayInfo> infos) {
        monthInfos.clear();
        if (infos != null) {
            monthInfos.addAll(infos);
        }
        invalidate();
    }

    /** Marks these dates (year, month, day) as having recordings, in whatever month they are. */
    public void refrshPoint(List<DayInfo> days) {
        if (days != null) {
            for (DayInfo d : days) {
                pointDays.add(key(d.year, d.month, d.day));
            }
        }
        invalidate();
    }

    public void clearPoint() {
        pointDays.clear();
        invalidate();
    }

    /** Circles the day of range. */
    public void setCircleBg(TimeRange range) {
        circleDay = range == null ? 0 : key(range.year(), range.month(), range.day());
        invalidate();
    }

    public void clearCircleBg() {
        circleDay = 0;
        invalidate();
    }

    private int daysInMonth() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }

    /** Column (0 = Sunday) of day 1 of the shown month. */
    private int firstColumn() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
    }

    private boolean hasPoint(int day) {
        if (pointDays.contains(key(year, month, day))) {
            return true;
        }
        return day - 1 < monthInfos.size() && monthInfos.get(day - 1).checked;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desired = (int) (headerHeight + weekHeight + rowHeight * ROWS) + getPaddingTop() + getPaddingBottom();
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) dp(320) : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(desired, heightMeasureSpec));
    }

    private float textY(float centerY) {
        return centerY - (textPaint.descent() + textPaint.ascent()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float cellWidth = width / COLUMNS;
        float top = getPaddingTop();
        // Header: < month > ... x
        textPaint.setColor(Color.DKGRAY);
        float headerY = textY(top + headerHeight / 2);
        canvas.drawText("<", cellWidth / 2, headerY, textPaint);
        canvas.drawText(String.format(Locale.US, "%04d-%02d", year, month), width / 2, headerY, textPaint);
        canvas.drawText(">", cellWidth * 5.5f, headerY, textPaint);
        canvas.drawText("\u00d7", cellWidth * 6.5f, headerY, textPaint);
        // Week days, Sunday first.
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        textPaint.setColor(Color.GRAY);
        for (int i = 0; i < COLUMNS; i++) {
            String name = weekdays[java.util.Calendar.SUNDAY + i];
            canvas.drawText(name.isEmpty() ? "" : name.substring(0, 1), cellWidth * (i + 0.5f),
                    textY(top + headerHeight + weekHeight / 2), textPaint);
        }
        // Days.
        int first = firstColumn();
        int days = daysInMonth();
        float gridTop = top + headerHeight + weekHeight;
        for (int day = 1; day <= days; day++) {
            int cell = first + day - 1;
            float cx = cellWidth * (cell % COLUMNS + 0.5f);
            float cy = gridTop + rowHeight * (cell / COLUMNS + 0.5f);
            boolean chosen = circleDay == key(year, month, day);
            if (chosen) {
                canvas.drawCircle(cx, cy, Math.min(cellWidth, rowHeight) * 0.4f, accentPaint);
            }
            textPaint.setColor(chosen ? Color.WHITE : Color.BLACK);
            canvas.drawText(String.valueOf(day), cx, textY(cy), textPaint);
            if (hasPoint(day)) {
                canvas.drawCircle(cx, cy + rowHeight * 0.33f, dp(2), chosen ? textPaint : accentPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_UP || listener == null) {
            return super.onTouchEvent(event);
        }
        float cellWidth = (float) getWidth() / COLUMNS;
        float y = event.getY() - getPaddingTop();
        int column = (int) (event.getX() / cellWidth);
        if (y < headerHeight) {
            if (column == 0) {
                listener.onLeftRowClick();
            } else if (column == 5) {
                listener.onRightRowClick();
            } else if (column == 6) {
                listener.onCloseClick();
            }
            return true;
        }
        y -= headerHeight + weekHeight;
        if (y < 0) {
            return true;
        }
        int cell = (int) (y / rowHeight) * COLUMNS + column;
        int day = cell - firstColumn() + 1;
        if (day >= 1 && day <= daysInMonth()) {
            listener.onChecked(year, month, day);
        }
        return true;
    }
}
