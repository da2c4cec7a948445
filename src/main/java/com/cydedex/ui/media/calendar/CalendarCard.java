/*
 * Draws one month as a six-row, seven-column grid of day cells and turns a tap on a day inside
 * that month into a picked date. buildCalendar fills the grid from currentDate. currentDate is
 * static, so every card shares one month. CalendarUtils supplies the month lengths and starting
 * weekday, markedDates supplies the marks, and each build ends by telling the listener which month
 * is shown. onSizeChanged fixes the square cell size that onDraw and onTouchEvent both use to map
 * between cells and pixels. buildCalendar reads today and the listener, and only the four-argument
 * constructor sets them.
 */
package com.cydedex.ui.media.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cydedex.R;
import com.cydedex.common.TimeRange;

import java.util.ArrayList;
import java.util.List;

public class CalendarCard extends View {
    // 日期监听
    private DateListener listener;
    // 今天
    protected TimeRange today = null;
    // 当前日期
    private static CalendarDate currentDate;
    // 包含有录像
    protected List<TimeRange> markedDates = new ArrayList<>();
    // 画笔
    private Paint textPaint, circlePaint;
    // 周行列数
    private WeekRow[] weeks = new WeekRow[6];

    // 单元格式大小
    private int cellSize, viewWidth, viewHeight;
    // 滑动临界点
    private int touchSlop;
    // 点击x,y坐标
    private float downX, downY;
    // 选中的单元格
    private DayCell selectedCell;
    // 是否已测量尺寸
    private boolean sized;
    // 最后一格单元格行列
    private int lastDayRow;
    /**
     * Row and column of the month's last day. buildCalendar writes them and selectCell reads them
     * to reject taps past that day.
     */
    private int lastDayCol;
    // 第一个单元格行列
    private int firstDayRow;
    /**
     * Set when buildCalendar reaches the month's first position; until the first build all four
     * stay 0.
     */
    private int firstDayCol;


    /**
     * Chooses how DayCell.draw paints a cell. Cells of type PAST_MONTH_DAY or NEXT_MONTH_DAY are
     * left blank.
     */
    enum DayType {
        TODAY, // 当前月,当前天,即当天
        CURRENT_MONTH_DAY, // 当前月非当天
        PAST_MONTH_DAY, // 前一个月的天数
        NEXT_MONTH_DAY, // 下一个月的天数
        UN_REACH_DAY   // 未到的日期
    }

    /**
     * onDateChanged fires at the end of every buildCalendar with the month shown. onDateConfirmed
     * fires once a day inside that month is tapped.
     */
    public interface DateListener {
        void onDateChanged(CalendarDate date);

        void onDateConfirmed(CalendarDate date);
    }

    /*
     * 点击日期
     */
    private void selectCell(int col, int row) {
        // Taps after the month's last day or before its first are ignored. This includes rows
        // below the grid, since any row of 6 or more exceeds lastDayRow.
        if (row > lastDayRow || (row == lastDayRow && col > lastDayCol)) {
            return;
        }
        if (row < firstDayRow || (row == firstDayRow && col < firstDayCol)) {
            return;
        }

        // selectedCell holds a copy, so putting it back restores the earlier cell object in the
        // grid.
        if (selectedCell != null) {
            // 把原来的selectedCell改为非选中状态
            weeks[selectedCell.row].days[selectedCell.column] = selectedCell;
        }

        if (weeks[row] == null) {
            return;
        }

        // 把现在选中的cell改为选中状态
        selectedCell = new DayCell(
                weeks[row].days[col].date,
                weeks[row].days[col].type,
                weeks[row].days[col].column,
                weeks[row].days[col].row,
                false
        );

        // The cell's own date object gets its week set to the tapped column, 0 for Sunday, before
        // it is handed on.
        CalendarDate selectDate = weeks[row].days[col].date;
        selectDate.week = col;
        listener.onDateConfirmed(selectDate);

        // 刷新
        refresh();
    }

    /*
     * 设定当天
     */
    private void setToday(TimeRange today) {
        this.today = today;
        // currentDate is replaced here, so every card built with this constructor resets the
        // shared month to today's.
        currentDate = new CalendarDate(this.today.year(), this.today.month(), this.today.day());
    }

    /*
     * 判断是否为当月
     */
    private boolean isToday(CalendarDate date) {
        // Compares only year and month, so this is true for any date in today's month.
        // buildCalendar uses it to decide whether TODAY and UN_REACH_DAY apply.
        return date.getYear() == (this.today.year()) && date.getMonth() == (this.today.month());
    }

    /*
     * 根据天判断是否有标记
     */
    private boolean isMarkedDay(int day) {
        // A null or empty list means no day is marked.
        if (markedDates == null || markedDates.size() <= 0) {
            return false;
        }
        // Builds the day in the shown month and finds it with List.contains, which relies on
        // TimeRange equality.
        TimeRange dayTime = TimeRange.fromYMD(currentDate.year, currentDate.month, day);
        return markedDates.contains(dayTime);
    }

    /*
     * 创建日历
     */
    private void buildCalendar() {

        // Today's day of month; each cell number is compared with it only when the shown month is
        // today's month.
        int day = today.day();
        // 当前月的上一个月
        int lastMonthDays = CalendarUtils.getDaysInMonth(currentDate.year, currentDate.month - 1);
        // 当前月
        int currentMonthDays = CalendarUtils.getDaysInMonth(currentDate.year, currentDate.month);
        // 一个月第一天时
        int firstDayOfWeek = CalendarUtils.getFirstWeekday(currentDate.year, currentDate.month);

        boolean isToday = isToday(currentDate);
        int position = 0;

        // 填充周行列表
        for (int j = 0; j < 6; ++j) {
            // Each build replaces all six rows, dropping every earlier cell object.
            weeks[j] = new WeekRow(j);

            // 填充日期
            for (int i = 0; i < 7; ++i) {
                // position runs 0 to 41 across the grid, and the month takes positions
                // firstDayOfWeek through firstDayOfWeek + currentMonthDays - 1. For a 30-day month
                // starting on Wednesday (3) that is positions 3 to 32.
                position = j * 7 + i;
                if (position >= firstDayOfWeek && position < firstDayOfWeek + currentMonthDays) {
                    if (position == firstDayOfWeek) {
                        firstDayRow = j;
                        firstDayCol = i;
                    }
                    // With firstDayOfWeek 3, position 3 gives day 1 and position 32 gives day 30.
                    int num = (position + 1) - firstDayOfWeek;

                    // The marked flag becomes the cell's selected field, which draw uses for the
                    // marker dot.
                    boolean marked = isMarkedDay(num);
                    // 当前月的日期
                    weeks[j].days[i] = new DayCell(CalendarDate.modifyDayForObject(currentDate, num), DayType.CURRENT_MONTH_DAY, i, j, marked);

                    // These checks overwrite the plain cell: the day equal to today becomes TODAY
                    // and later days become UN_REACH_DAY. In any other month every day stays
                    // CURRENT_MONTH_DAY.
                    if (isToday && num == day) {
                        CalendarDate date = CalendarDate.modifyDayForObject(currentDate, num);
                        weeks[j].days[i] = new DayCell(date, DayType.TODAY, i, j, marked);
                    }

                    if (isToday && num > day) {
                        weeks[j].days[i] = new DayCell(CalendarDate.modifyDayForObject(currentDate, num), DayType.UN_REACH_DAY, i, j, marked);
                    }
                    // Overwritten at every in-month position, so after the loop these hold the
                    // last day's cell.
                    lastDayRow = j;
                    lastDayCol = i;
                } else if (position < firstDayOfWeek) {
                    // 前一个月的日期
                    int d = (lastMonthDays - (firstDayOfWeek - position - 1));
                    // Counts back from the previous month's length. With 31 days and
                    // firstDayOfWeek 3, positions 0, 1 and 2 get 29, 30 and 31.
                    weeks[j].days[i] = new DayCell(new CalendarDate(currentDate.year, currentDate.month - 1, d), DayType.PAST_MONTH_DAY, i, j, false);

                } else if (position >= firstDayOfWeek + currentMonthDays) {
                    // 下一个月的日期
                    int d = position - firstDayOfWeek - currentMonthDays + 1;
                    // Counts on from 1. With firstDayOfWeek 3 and 30 days, position 33 is day 1
                    // and position 41 is day 9.
                    weeks[j].days[i] = new DayCell(new CalendarDate(currentDate.year, currentDate.month + 1, d), DayType.NEXT_MONTH_DAY, i, j, false);
                }
            }
        }
        // Reports the month after every build, including the rebuild that selectCell triggers.
        listener.onDateChanged(currentDate);
    }

    /*
     * 初始化
     */
    private void initPaints(Context context) {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(context.getResources().getColor(R.color.color_accent));
        // Movement limit that onTouchEvent uses to tell a tap from a swipe.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }


    public void refresh() {
        // Month steps, taps and setDates all come through here, so the grid is rebuilt before the
        // redraw.
        buildCalendar();
        invalidate();
    }

    /*
     * 下一月
     */
    public void nextMonth() {
        // Changes the shared static currentDate in place, so the month moves for every card, not
        // only this one. December rolls to January of the next year.
        if (currentDate.month == 12) {
            currentDate.month = 1;
            currentDate.year = currentDate.year + 1;
        } else {
            currentDate.month = currentDate.month + 1;
        }
        this.refresh();
    }

    /*
     * 上一月
     */
    public void previousMonth() {
        // January rolls back to December of the previous year.
        if (currentDate.month == 1) {
            currentDate.month = 12;
            currentDate.year = currentDate.year - 1;
        } else {
            currentDate.month = currentDate.month - 1;
        }
        refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rows stay null until the first build, so nothing is drawn before refresh.
        for (int i = 0; i < 6; ++i) {
            if (weeks[i] != null) {
                weeks[i].draw(canvas);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Square cells that fit both axes: 700 by 480 pixels gives min(80, 100) = 80.
        cellSize = Math.min(h / 6, w / 7);
        if (!sized) {
            sized = true;
        }
        // Text is a third of the cell, 26 for an 80-pixel cell after integer division.
        textPaint.setTextSize(cellSize / 3);
    }

    /*
     * 手指点击
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down and up are handled. Returning true for ACTION_DOWN keeps the rest of the
        // gesture coming to this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;
                // A move under touchSlop on both axes counts as a tap; anything larger selects
                // nothing.
                if (Math.abs(deltaX) < touchSlop && Math.abs(deltaY) < touchSlop) {
                    // The cell comes from the down point. With 80-pixel cells, x 250 and y 170 map
                    // to column 3, row 2.
                    int column = (int) (downX / cellSize);
                    int row = (int) (downY / cellSize);
                    if (column < 7) {
                        this.selectCell(column, row);
                    }
                }
                break;
        }
        return true;
    }

    /*
     * 加载时间
     */
    public void setDates(List<TimeRange> dates) {
        // A null argument empties the held list in place. A non-null list is stored by reference,
        // so the held list can be one a caller passed earlier.
        if (dates == null) {
            markedDates.clear();
        } else {
            markedDates = dates;
        }
        // Rebuilds the cells and invalidates, so the new marks show right away.
        refresh();
    }


    /*
     * 定义单元格类
     */
    class DayCell {
        // 日历日期
        public CalendarDate date;
        // 日期类型
        public DayType type;
        // 行列
        public int column, row;
        // 是否有录像标记
        public boolean selected;

        /**
         * isSelected is stored as selected. buildCalendar passes the day's marked flag and
         * selectCell passes false.
         */
        public DayCell(CalendarDate date, DayType type, int col, int row, boolean isSelected) {
            this.date = date;
            this.type = type;
            this.column = col;
            this.row = row;
            this.selected = isSelected;
        }

        /*
         * 绘文字
         */
        public void draw(Canvas canvas) {
            String day;
            float _x, _y, _center_X, _center_Y;

            // Point for the small marker dot: the cell's horizontal centre, 0.8 of its height
            // down.
            _x = (float) (cellSize * column + cellSize * 0.5);
            _y = (float) (cellSize * row + cellSize * 0.8);

            switch (type) {
                // Today gets a filled accent circle with radius two fifths of the cell, 32 pixels
                // for an 80-pixel cell. When marked, the circle moves down a tenth of a cell and
                // the marker dot on it is drawn white.
                case TODAY:
                    textPaint.setColor(0xFFFFFFFF);
                    if (selected) {
                        _center_X = (float) (cellSize * (column + 0.5));
                        _center_Y = (float) (cellSize * (row + 0.6));
                        // 选中
                        canvas.drawCircle(_center_X, _center_Y, cellSize * 2 / 5, circlePaint);
                        canvas.drawCircle(_x, _y, getContext().getResources().getDimensionPixelOffset(R.dimen.x2), textPaint);
                    } else {
                        _center_X = (float) (cellSize * (column + 0.5));
                        _center_Y = (float) (cellSize * (row + 0.5));
                        // 未选中
                        canvas.drawCircle(_center_X, _center_Y, cellSize * 2 / 5, circlePaint);
                    }
                    day = String.valueOf(date.day);
                    if (selected) {
                        textPaint.setColor(Color.BLACK);
                    } else {
                        textPaint.setColor(Color.GRAY);
                    }
                    // Centres the number by half its width. The baseline sits near 0.7 of the
                    // cell, raised by half the width of the first digit.
                    _center_X = (float) (cellSize * (column + 0.5) - textPaint.measureText(day) / 2);
                    _center_Y = (float) (cellSize * (row + 0.7) - textPaint.measureText(day, 0, 1) / 2);
                    canvas.drawText(String.valueOf(date.day), _center_X, _center_Y, textPaint);
                    break;
                // A marked day in the month gets an accent dot below its number. The text is then
                // black when marked and gray otherwise, so the BLACK set just before is
                // overridden.
                case CURRENT_MONTH_DAY:
                    if (selected) {
                        textPaint.setColor(getContext().getResources().getColor(R.color.color_accent));
                        canvas.drawCircle(_x, _y, getContext().getResources().getDimensionPixelOffset(R.dimen.x2), textPaint);
                    }
                    textPaint.setColor(Color.BLACK);
                    day = String.valueOf(date.day);
                    if (selected) {
                        textPaint.setColor(Color.BLACK);
                    } else {
                        textPaint.setColor(Color.GRAY);
                    }
                    _center_X = (float) (cellSize * (column + 0.5) - textPaint.measureText(day) / 2);
                    _center_Y = (float) (cellSize * (row + 0.7) - textPaint.measureText(day, 0, 1) / 2);
                    canvas.drawText(String.valueOf(date.day), _center_X, _center_Y, textPaint);
                    break;
                // Days after today are drawn gray; a mark still adds the accent dot.
                case UN_REACH_DAY:
                    if (selected) {
                        textPaint.setColor(getContext().getResources().getColor(R.color.color_accent));
                        canvas.drawCircle(_x, _y, getContext().getResources().getDimensionPixelOffset(R.dimen.x2), textPaint);
                    }
                    textPaint.setColor(Color.GRAY);
                    day = String.valueOf(date.day);
                    _center_X = (float) (cellSize * (column + 0.5) - textPaint.measureText(day) / 2);
                    _center_Y = (float) (cellSize * (row + 0.7) - textPaint.measureText(day, 0, 1) / 2);
                    canvas.drawText(String.valueOf(date.day), _center_X, _center_Y, textPaint);
                    break;
                // Days from neighbouring months fill the grid but paint nothing.
                case PAST_MONTH_DAY:
                    break;
                case NEXT_MONTH_DAY:
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * 周行定义
     */
    class WeekRow {
        // 天数, 一周7天
        public DayCell[] days = new DayCell[7];
        // 行数, 一个月六行
        public int index;

        WeekRow(int index) {
            this.index = index;
        }

        /**
         * Null slots are skipped, though every position falls into one of buildCalendar's three
         * branches, so a built row has all seven cells.
         */
        public void draw(Canvas canvas) {
            for (int i = 0; i < days.length; ++i) {
                if (days[i] != null) {
                    days[i].draw(canvas);
                }
            }
        }
    }

    /*
     * 构造函数
     */
    public CalendarCard(Context context, AttributeSet attrs, int defStyleAttr) {
        // Only the paints and touch slop are set here; today, the shared month and the listener
        // come from the four-argument constructor.
        super(context, attrs, defStyleAttr);
        this.initPaints(context);
    }

    public CalendarCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initPaints(context);
    }

    public CalendarCard(Context context) {
        super(context);
        this.initPaints(context);
    }

    /**
     * The pager adapter uses this constructor. It sets the shared month to today's but does not
     * build the grid, which waits for setDates or refresh.
     */
    public CalendarCard(Context context, TimeRange today, DateListener listener) {
        super(context);
        this.initPaints(context);
        setToday(today);
        this.listener = listener;
    }
}
