/*
 * Builds a vertical timeline control: an optional rounded time label on top, a horizontally
 * scrolling axis (TimeAxisScroll) below it, and a downward triangle with a vertical line drawn
 * over the centre of the axis as the cursor. Scroll, drag and pinch events from the axis come back
 * through three inner listeners, which turn scroll positions into times, refresh the label and
 * pass the results to the caller's listeners. mCurrTime is the shared current time; it is written
 * by setShowTime and read for relative scrolls, zoom and label refreshes. A time range must be set
 * through setTimeRange before scrollToTime moves the axis.
 */
package com.cydedex.support.widget.timeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.TimeRange;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

/**
 * 游标时轴 ,主要检测游标滑动，提供相应接口
 */
@SuppressLint("NewApi")
public class TimeAxisView extends LinearLayout {

    private final String TAG = "TimeAxisView";
    /**
     * 默认填充颜色
     */
    public static final int DEF_AXLE_LINE_COLOR = 0xFF505050;
    /**
     * 默认填充文字颜色
     */
    public static final int DEF_TEXT_COLOR = 0xFFFFFFFF;
    /**
     * 默认间隔时间
     */
    public static final int CHECK_SCROLL_INTERVAL = 280;

    /**
     * Used only as a factor for the triangle height: height = SQRT3 * width / 2, so a 10 px wide
     * triangle is 6 px tall.
     */
    public static final float SQRT3 = 1.2f;

    public static final long DAY_SECONDS = 24 * 3600;

    public static final long DAY_MILLISECONDS = DAY_SECONDS * 1000;

    /**
     * 是否显示时间文字
     */
    private boolean mTextShow = true;
    /**
     * 中间指示三角形区域背景颜色
     */
    private int mViewIndicatorTriangleColor = DEF_AXLE_LINE_COLOR;
    /**
     * 中间指示三角形所画的画笔
     */
    private Paint mViewIndicatorTrianglePaint;
    /**
     * 时间所显示的文本颜色
     */
    private int mIndicatorTextColor = DEF_TEXT_COLOR;
    /**
     * 时间所在文本背景色
     */
    private int mIndicatorBgColor = DEF_AXLE_LINE_COLOR;
    /**
     * 三角形边长宽度
     */
    private float mTriangleWidth;
    /**
     * 文本框和三角形之间的距离
     */
    private float mTextScrollMargin;
    /**
     * 文本框内边距
     */
    private float mTextPadding;
    /**
     * 文本框中字体大小
     */
    private int mTextSize = 0;
    /**
     * 文本框中字体前面显示的内容
     */
    private CharSequence mPrefixText;
    /**
     * 时间指示文本框
     */
    private TextView mTvTimeIndicator;

    /**
     * Child view that holds the scrollable timeline and does all time-to-position conversion; this
     * class only forwards calls to it and reacts to its callbacks.
     */
    private TimeAxisScroll mTimeAxisScroll;

    /**
     * Copy of the last range passed to setTimeRange; while it is null, scrollToTime does not
     * scroll.
     */
    private TimeRange mBeginTime;
    /***
     * 旧的滚动值
     */
    private int mOldScrollX = 0;

    /**
     * Current time in milliseconds; -1 means not set yet, and setShowTime formats no time while it
     * is negative.
     */
    private long mCurrTime = -1;
    /*
    拖动监听，包括按下和拖动结束监听
     */
    private OnTimeDragListener mDragListener = null;
    /*
    缩放监听
     */
    private OnTimeZoomListener mZoomListener = null;

    private OnTimeChangeListener mChangeListener = null;

    private OnDayEndListener mOnDayEndListener = null;

    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("M/d h:mm:ssa");



    public TimeAxisView(Context context) {
        this(context, null);
    }

    public TimeAxisView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeAxisView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Stacks the label above the axis, with the label centred horizontally.
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // Reads attributes before the label exists, so the setters only store their values; the
        // block below then applies them to the new TextView.
        initAttrs(attrs);

        if (mTextShow) {
            // Top and bottom margins equal the triangle height plus the gap, leaving room under
            // the label where drawAxleLine paints the triangle. Example: width 12 px, gap 3 px
            // gives 7.2 + 3 = 10.2, cast to 10 px.
            float margin = calcTriangleHeight() + mTextScrollMargin;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, (int) margin, 0, (int) margin);
            mTvTimeIndicator = new TextView(context, attrs);
            if (mTextSize > 0) {
                mTvTimeIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            }
            mTvTimeIndicator.setTextColor(mIndicatorTextColor);
            mTvTimeIndicator.setBackgroundDrawable(new RoundColorDrawable(mIndicatorBgColor));
            // Horizontal padding is three times the vertical padding, which gives the label its
            // wide pill shape.
            mTvTimeIndicator.setPadding((int) mTextPadding * 3, (int) mTextPadding, (int) mTextPadding * 3, (int) mTextPadding);
            // Sets the first label text; mCurrTime is still -1 here, so only the prefix (or
            // nothing) is shown.
            setShowTime(mCurrTime, true);
            addView(mTvTimeIndicator, params);
        }

        mTimeAxisScroll = new TimeAxisScroll(context, attrs);
        mTimeAxisScroll.setOnTouchDragListener(onTouchDragListener);
        mTimeAxisScroll.setOnTouchZoomListener(onTouchZoomListener);
        mTimeAxisScroll.setOnScrollListener(onScrollListener);
        // The axis is added after the label, so it sits below it and fills the width.
        addView(mTimeAxisScroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private float calcTriangleHeight() {
        return (SQRT3 * mTriangleWidth) / 2f;
    }

    /**
     * Builds a triangle that points down: the tip is at (x, y) and the flat base lies one triangle
     * height above it, centred on x.
     */
    private Path calcTrianglePath(int x, int y) {
        int startY = (int) (y - calcTriangleHeight());
        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo(x - mTriangleWidth / 2f, startY);
        path.lineTo(x + mTriangleWidth / 2f, startY);
        path.close();
        return path;
    }

    private void drawAxleLine(Canvas canvas) {
        int top = 0;
        if (mTvTimeIndicator != null) {
            // The triangle starts right under the label's bottom edge; without a label it starts
            // at the top of this view.
            top = mTvTimeIndicator.getTop() + mTvTimeIndicator.getHeight();
        }
        int bottom = (int) calcTriangleHeight() + top;
        // The cursor is placed over the horizontal centre of the scroll child, shifted by this
        // view's left padding.
        int sx = getPaddingLeft() + mTimeAxisScroll.getWidth() / 2;
        Path path = calcTrianglePath(sx, bottom);
        canvas.drawPath(path, getLinePaint());
        // The line starts 2 px above the tip so that it overlaps the triangle with no gap, and it
        // runs down to the bottom padding edge.
        canvas.drawLine(sx, bottom - 2, sx, getHeight() - getPaddingBottom(), getLinePaint());
    }

    /**
     * Creates the paint lazily and caches it; setViewIndicatorTriangleColor clears the cache so
     * that the next draw picks up the new colour. The stroke width of one dip sets the thickness
     * of the vertical line.
     */
    private Paint getLinePaint() {
        if (mViewIndicatorTrianglePaint == null) {
            mViewIndicatorTrianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mViewIndicatorTrianglePaint.setAntiAlias(true);
            mViewIndicatorTrianglePaint.setColor(mViewIndicatorTriangleColor);
            mViewIndicatorTrianglePaint.setStyle(Paint.Style.FILL);
            mViewIndicatorTrianglePaint.setStrokeWidth(oneDimenPixel());
        }
        return mViewIndicatorTrianglePaint;
    }

    /**
     *  获取属性初始值
     * @param attrs
     */
    private void initAttrs(AttributeSet attrs) {
        // Without attributes every dimension stays 0, so the triangle is never drawn and the label
        // gets no margin or padding.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.TimeAxisView);
            try {
                float dimen = oneDimenPixel();
                // Defaults are 6, 3 and 4 times one dip.
                float triangleWidth = a.getDimension(R.styleable.TimeAxisView_triangleWidth, dimen * 6);
                float textScrollMargin = a.getDimension(R.styleable.TimeAxisView_textScrollMargin, dimen * 3);
                float textPadding = a.getDimension(R.styleable.TimeAxisView_textPadding, dimen * 4);
                CharSequence text = a.getText(R.styleable.TimeAxisView_textPrefix);
                int textSize = a.getDimensionPixelSize(R.styleable.TimeAxisView_indicatorTextSize, 0);

                int colorTxt = a.getColor(R.styleable.TimeAxisView_indicatorTextColor, DEF_TEXT_COLOR);
                int colorTextBg = a.getColor(R.styleable.TimeAxisView_textBkgColor, DEF_AXLE_LINE_COLOR);
                int color = a.getColor(R.styleable.TimeAxisView_midLineColor, DEF_AXLE_LINE_COLOR);

                setTriangleWidth(triangleWidth);
                setTextScrollMargin(textScrollMargin);
                setTextPrefix(text);
                setTextSize(textSize);
                setTextPadding(textPadding);
                setTextColor(colorTxt);
                setTextBgColor(colorTextBg);
                setViewIndicatorTriangleColor(color);

            } finally {
                // Recycled in finally so that the TypedArray is released even if reading an
                // attribute throws.
                a.recycle();
            }
        }
    }

    /**
     * Every default size is a multiple of this one-dip resource value, so sizes scale with screen
     * density.
     */
    private float oneDimenPixel() {
        return getResources().getDimension(R.dimen.one_dip);
    }

    private void setTextBgColor(int color) {
        if (this.mIndicatorBgColor != color) {
            this.mIndicatorBgColor = color;
            if (mTvTimeIndicator != null) {
                mTvTimeIndicator.setBackgroundDrawable(new RoundColorDrawable(mIndicatorBgColor));
            }
        }
    }

    /**
     * 设置指示三角形颜色
     *
     * @param color
     */
    private void setViewIndicatorTriangleColor(int color) {
        if (this.mViewIndicatorTriangleColor != color) {
            this.mViewIndicatorTriangleColor = color;
            this.mViewIndicatorTrianglePaint = null;
        }
    }

    private void setTextColor(int color) {
        if (this.mIndicatorTextColor != color) {
            this.mIndicatorTextColor = color;
            if (mTvTimeIndicator != null) {
                mTvTimeIndicator.setTextColor(color);
            }
        }
    }

    private void setTriangleWidth(float width) {
        if (this.mTriangleWidth != width) {
            this.mTriangleWidth = width;
        }
    }

    private void setTextScrollMargin(float textScrollMargin) {
        if (this.mTextScrollMargin != textScrollMargin) {
            this.mTextScrollMargin = textScrollMargin;
        }
    }

    private void setTextPadding(float textPadding) {
        if (this.mTextPadding != textPadding) {
            this.mTextPadding = textPadding;
        }
    }

    private void setTextSize(int pixel) {
        // A size of 0 or less is ignored, which keeps the TextView's own default size when the
        // attribute is absent.
        if (pixel > 0 && this.mTextSize != pixel) {
            this.mTextSize = pixel;
            if (mTvTimeIndicator != null) {
                mTvTimeIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            }
        }
    }

    /**
     * Looks up the string resource and then follows the same path as the CharSequence overload.
     */
    public void setTextPrefix(int resId) {
        setTextPrefix(AppUtils.getStringById(resId));
    }

    public void setTextPrefix(CharSequence text) {
        this.mPrefixText = text;
        // Reformats the label at once so that the new prefix appears without waiting for a scroll.
        setShowTime(mCurrTime, true);
    }

    /**
     * Relies on the label existing; it is created in the constructor while mTextShow is true.
     */
    public void showTimeIndicator(boolean visibility) {
        mTvTimeIndicator.setVisibility(visibility ? VISIBLE : GONE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the triangle and line are painted on top of the label and
        // the axis.
        super.dispatchDraw(canvas);
        canvas.save();
        drawAxleLine(canvas);
        canvas.restore();
    }

    /**
     * 设置时轴拖动监听类
     *
     * @param listener {@link OnTimeDragListener}
     */
    public void setOnTimeDragListener(OnTimeDragListener listener) {
        mDragListener = listener;
    }

    /**
     * 设置时轴值变化监听器
     *
     * @param listener {@link OnTimeChangeListener}
     */
    public void setOnTimeChangeListener(OnTimeChangeListener listener) {
        mChangeListener = listener;
    }

    /**
     * 设置天结束接口
     *
     * @param listener {@link OnDayEndListener}
     */
    public void setOnDayEndListener(OnDayEndListener listener) {
        mOnDayEndListener = listener;
    }

    /**
     * 设置时轴缩放监听器
     *
     * @param listener {@link OnTimeZoomListener}
     */
    public void setOnTouchZoomListener(OnTimeZoomListener listener) {
        mZoomListener = listener;
    }

    /**
     * 设置到达边缘回调
     *
     * @param listener 指定回调对象
     */
    public void setOnArrivedEdgeListener(TimeAxisScroll.OnArrivedEdgeListener listener) {
        mTimeAxisScroll.setOnArrivedEdgeListener(listener);
    }

    /**
     * 设置重新缩放的range
     *
     * @param scaleLo 最小缩放值
     * @param scaleHi 最大缩放值
     */
    public void setScaleRange(float scaleLo, float scaleHi) {
        mTimeAxisScroll.setScaleRange(scaleLo, scaleHi);
    }

    /**
     * @return 获取最大最小缩放值
     */
    public PointF getScaleRange() {
        return mTimeAxisScroll.getScaleRange();
    }

    /**
     * 设置时间拉伸倍数
     *
     * @param scale 拉伸因子
     */
    public boolean setStretchScale(float scale) {
        // The current time is passed along with the new scale, and the boolean result from
        // TimeAxisScroll is returned to the caller.
        return mTimeAxisScroll.setStretchScale(scale, mCurrTime);
    }

    /**
     * @return 获取当前的拉伸倍数
     */
    public float getStretchScale() {
        return mTimeAxisScroll.getStretchScale();
    }

    /**
     * 根据时间值设置时轴值
     *
     * @param time 指定时间值
     * @return 返回时间所对应的位移
     */
    public int scrollToTime(long time) {
        // Returns 0 and changes nothing until a range has been set.
        int x = 0;
        if (mBeginTime != null) {
            x = mTimeAxisScroll.timeToPosition(time);
            mTimeAxisScroll.smoothScrollTo(x);
            // Passes false so that, when no date format is set, the label keeps its current text
            // instead of being cleared.
            setShowTime(time, false);
        }
        return x;
    }

    /**
     * 根据时间值调整当前的时轴位移
     *
     * @param off 偏移时间值
     * @return 返回时间所对应的位移
     */
    public int scrollByTime(long off) {
        // Relative to the last shown time: with mCurrTime 10000 and off -2000 the axis scrolls to
        // 8000.
        return scrollToTime(mCurrTime + off);
    }

    /**
     * 根据屏幕坐标值设置时间轴的值
     *
     * @param x 位移值
     * @return 返回时间所对应的时间值
     */
    public long scrollPosToTime(int x) {
        return mTimeAxisScroll.positionToTime(x);
    }

    /**
     * 设置时间轴起始和终点
     *
     * @param beginTime 起始时间值
     * @param endTime   终点时间值
     */
    public void setTimeRange(TimeRange beginTime, long endTime) {
        // Uses endTime as the current time as well, so the cursor moves to the end of the range.
        setTimeRange(beginTime, endTime, endTime);
    }

    /***
     * 设置时轴的时间范围
     * @param beginTimeRange 新的时间范围
     * @param endTime 结束时间
     * @param currentMillis 当前时间值
     */
    public void setTimeRange(TimeRange beginTimeRange, long endTime, long currentMillis) {
        // Remembers the previous start (or -1) so that the early return below can tell whether the
        // start has moved.
        long oldTime = mBeginTime != null ? mBeginTime.getBeginMillis() : -1;
        // Stores a new TimeRange built from the argument instead of keeping the caller's object.
        mBeginTime = new TimeRange(beginTimeRange);
        long beginTime = mBeginTime.getBeginMillis();
        Logger.logInfo("----startTime:" + beginTime + " ---endtime:" + endTime);
        mTimeAxisScroll.setTimeRange(beginTime, endTime);
        //当前时间值未初始化，或者设置了新的当前时间值，
        //或者开始时间发生了变化时，才进行滚动处理
        if (0 <= mCurrTime && 0 > currentMillis && oldTime == beginTime) return;
        // Clamps the target into [beginTime, endTime]; for example begin 1000, end 5000 and
        // current -1 on the first call scrolls to 1000, while current 9000 scrolls to 5000.
        currentMillis = beginTime > currentMillis ? beginTime : currentMillis;
        currentMillis = currentMillis > endTime ? endTime : currentMillis;
        scrollToTime(currentMillis);
    }

    /**
     * 添加片段
     *
     * @param sections
     */
    public void addSectionByOfftime(List<TimeSliceItem> sections) {
        mTimeAxisScroll.addSectionByOfftime(sections);
    }

    public void setSectionByOfftime(List<List<TimeSliceItem>> sections) {
        mTimeAxisScroll.setSectionByOfftime(sections);
    }

    /**
     * 获取片段值集合
     *
     * @return 当前集合持有
     */
    public List<List<TimeSliceItem>> getSectionByOfftime() {
        return mTimeAxisScroll.getSectionByOfftime();
    }

    /**
     * 设置剪辑时间区域
     *
     * @param clip 指定时间片段
     */
    public void setClipTimeRegion(TimeSliceItem clip) {
        mTimeAxisScroll.setClipTimeRegion(clip);
    }

    /**
     * 去除所有剪辑时间区域
     */
    public void removeClipTimeRegion() {
        mTimeAxisScroll.removeClipTimeRegion();
    }

    /**
     * 设置是否可以拖动
     *
     * @param enabled true 或者 false
     */
    public void setDragEnabled(boolean enabled) {
        mTimeAxisScroll.setEnabled(enabled);
    }

    /**
     * 获取是否可以拖动标志位
     *
     * @return
     */
    public boolean isDragEnabled() {
        return mTimeAxisScroll.isEnabled();
    }


    /***
     * 开启只显示有片段区域的属性
     *
     * @param visible true 或者 false
     */
    public void setTimeAxisScrollOnlyContentVisible(boolean visible) {
        mTimeAxisScroll.setTimeAxisScrollOnlyContentVisible(visible);
    }


    public long getBeginTime() {
        return mTimeAxisScroll.getBeginTime();
    }

    public long getEndTime() {
        return mTimeAxisScroll.getEndTime();
    }

    public long getCurrTime() {
        return mCurrTime;
    }

    public void setEndTime(long time) {
        // Keeps the start that the axis already holds and only moves the end, without scrolling or
        // changing mCurrTime.
        mTimeAxisScroll.setTimeRange(getBeginTime(), time);
    }

    /**
     * 设置时间字符串格式
     * @param format 字符串格式
     */
    @SuppressLint("SimpleDateFormat")
    public void setDateFormat(String format) {
        try {
            // An empty pattern removes the format; the label is not refreshed here, and later
            // scroll updates leave its text as it is.
            if (TextUtils.isEmpty(format)) {
                mDateFormat = null;
                return;
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            // Test-formats the current date and keeps the old format if the result is empty; an
            // invalid pattern throws inside the try and also leaves the old format in place.
            if (TextUtils.isEmpty(dateFormat.format(new Date()))) return;
            mDateFormat = dateFormat;
            setShowTime(mCurrTime,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    protected void setShowTime(long time, boolean shouldShow) {
        // mCurrTime is updated even when the label is missing or the text is not refreshed, so it
        // always follows the latest scroll.
        mCurrTime = time;
        if (mTvTimeIndicator == null) return;
        // With no format, a scroll-driven call (shouldShow false) returns here, keeping the
        // prefix-only text rather than clearing it.
        if (mDateFormat == null && !shouldShow) return;
        String text = null;
        // A negative time gives null text, so only the prefix is shown.
        if (mDateFormat != null&&0 <= time) {
            // Formats in GMT with zero offset, so the label shows the UTC wall-clock time of the
            // millisecond value.
            mDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
            text = mDateFormat.format(new Date(mCurrTime));
        }

        // Each branch sets the label and posts the same string in an EventMessage, so any receiver
        // sees exactly what is displayed.
        if (mPrefixText == null) {
            mTvTimeIndicator.setText(text);
            PermissionResultPoster.postResult(new EventMessage(405, text));
        } else if (text == null) {
            mTvTimeIndicator.setText(mPrefixText);
            PermissionResultPoster.postResult(new EventMessage(405, mPrefixText));
        } else {
            mTvTimeIndicator.setText(mPrefixText + text);
            PermissionResultPoster.postResult(new EventMessage(405, mPrefixText + text));
        }
    }

    public void setTextShow(boolean show) {
        // Read only in the constructor, when the label is created; changing it later does not add
        // or remove the label.
        mTextShow = show;
    }

    public void setTextLeftIcon(Drawable drawable) {
        if (mTvTimeIndicator != null) {
            Drawable[] dwArray = mTvTimeIndicator.getCompoundDrawables();
            // Replaces only the left drawable and keeps the existing top, right and bottom
            // drawables.
            mTvTimeIndicator.setCompoundDrawablesWithIntrinsicBounds(drawable, dwArray[1], dwArray[2], dwArray[3]);
            mTvTimeIndicator.setCompoundDrawablePadding((int)mTextPadding);
            int h = (int)(12.0f*oneDimenPixel());
            // With an icon, the horizontal padding becomes a fixed 12 dip instead of three times
            // mTextPadding.
            mTvTimeIndicator.setPadding(h,(int)mTextPadding,h,(int)mTextPadding);
        }
    }

    /**
     * Polls the scroll offset every CHECK_SCROLL_INTERVAL ms after a drag ends. When two readings
     * in a row match, the fling has settled, and the time at that offset is reported once through
     * onDragFinish. mOldScrollX is reset to 0 so that the next poll cycle starts fresh.
     */
    final Runnable checkScrollTask = new Runnable() {
        @Override
        public void run() {
            int x = mTimeAxisScroll.getScrollX();
            if (mOldScrollX == x) {
                mOldScrollX = 0;
                long time = scrollPosToTime(x);
                if (mDragListener != null)
                    mDragListener.onDragFinish(time);
            } else {
                mOldScrollX = x;
                // Still moving, so the task reschedules itself with the new offset as the baseline
                // to compare against.
                postDelayed(checkScrollTask, CHECK_SCROLL_INTERVAL);
            }
        }
    };

    TimeAxisScroll.OnTouchDragListener onTouchDragListener = new TimeAxisScroll.OnTouchDragListener() {

        @Override
        public void onDragFinish(MotionEvent event) {

            //如果滑动的位置和移动的位置一致，发出移动位置信息
            Logger.logInfo("---onDragFinish---");
            if(isDragEnabled()) {
                Logger.logInfo("---onDragFinish--2-");
                // Takes the offset at release as the baseline; if nothing moves within 280 ms, the
                // first poll reports at once.
                mOldScrollX = mTimeAxisScroll.getScrollX();
                postDelayed(checkScrollTask, CHECK_SCROLL_INTERVAL);
            }
        }

        @Override
        public void onTouchStart(MotionEvent event) {
            if (isDragEnabled() && mDragListener != null) {
                // Reports the time under the cursor at the moment of the press, before any
                // movement.
                long time = scrollPosToTime(mTimeAxisScroll.getScrollX());
                mDragListener.onTouchStart(time);
            }
        }

    };

    TimeAxisScroll.OnTouchZoomListener onTouchZoomListener = new TimeAxisScroll.OnTouchZoomListener() {
        // Horizontal distance between the first two pointers at the last applied zoom step; 0
        // means no pinch is in progress.
        float mLastDis = 0;

        @Override
        public void onZoomStart(MotionEvent event) {
            // Uses only the X distance between pointers 0 and 1, so a vertical pinch changes
            // nothing.
            mLastDis = Math.abs(event.getX(1) - event.getX(0));
            if (mZoomListener != null) {
                mZoomListener.onZoomStart();
            }
        }

        @Override
        public void onZoomMove(MotionEvent event) {
            float curDis = Math.abs(event.getX(1) - event.getX(0));
            // Ignores moves before a start distance exists and moves where the fingers are under
            // 10 px apart, which avoids dividing by a tiny distance.
            if (0 < mLastDis && 10 <= curDis) {
                float scale = curDis / mLastDis;
                float epsilon = 0.002f;
                // Changes of 0.2% or less are skipped without updating mLastDis, so small moves
                // add up until they pass the threshold. Example: last 200, current 220 gives a
                // scale of 1.1, so a stretch of 2.0 becomes 2.2.
                if (epsilon < Math.abs(scale - 1.0f)) {
                    float stretchScale = getStretchScale();
                    setStretchScale(stretchScale * scale);
                    mLastDis = curDis;
                }
            }
        }

        @Override
        public void onZoomFinish(MotionEvent event) {
            // Reset so that the next pinch must pass through onZoomStart again before onZoomMove
            // has any effect.
            mLastDis = 0;
            if (mZoomListener != null) {
                mZoomListener.onZoomFinish();
            }
        }

    };

    TimeAxisScroll.OnScrollListener onScrollListener = new TimeAxisScroll.OnScrollListener() {
        @Override
        public void onScrollChanged(int POs, int currPos) {
            // The first argument is the new left offset; only that one is turned into a time.
            Logger.logInfoWithTag(TAG, "newLeft:" + POs + " oldLeft:" + currPos);
            long currTime = scrollPosToTime(POs);
            // Sends false so that scrolling never clears the label when no date format is set.
            setShowTime(currTime, false);
            if (mChangeListener != null) {
                mChangeListener.onScroll(currTime, POs);
            }
        }
    };

    /**
     * 拖动回调接口
     */
    public interface OnTimeDragListener {
        /**
         * Called with the time at the settled scroll offset, after polling shows that scrolling
         * has stopped.
         */
        void onDragFinish(long curTime);

        void onTouchStart(long curTime);
    }

    /**
     * 调整时间接口
     */
    public interface OnTimeChangeListener {
        /**
         * Called on every scroll change with the derived time and the new scroll offset.
         */
        void onScroll(long changedTime, int x);
    }

    public interface OnTimeZoomListener {
        void onZoomStart();

        void onZoomFinish();
    }

    public interface OnDayEndListener {
        void onDayEnd(int day);
    }

}
