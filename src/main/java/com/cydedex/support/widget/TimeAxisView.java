/*
 * Shows a time label above a horizontally scrolling time axis and draws a downward triangle with a
 * vertical line at the axis centre to mark the current time. Scrolling converts the scroll x into
 * a time, refreshes the label and notifies the change listener. On touch release a task polls the
 * scroll position until it stops, then reports the drag as finished. A two-finger pinch multiplies
 * the stretch scale by the ratio of finger distances. scrollToTime does nothing until setTimeRange
 * has set a begin time.
 */
package com.cydedex.support.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.ScheduleItem;
import com.cydedex.common.SimpleDate;
import com.cydedex.support.widget.drawable.RoundColorDrawable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class TimeAxisView extends LinearLayout
{
    /**
     * Only handed on to the scroll view; this class never calls it itself.
     */
    public interface OnArrivedEdgeListener
    {
        void onArrived(boolean beginEdge, long time);
    }

    /**
     * Called from the scroll listener with the converted time and the raw scroll x that produced
     * it.
     */
    public interface OnTimeChangeListener
    {
        void onScroll(long time, int xOffset);
    }

    public interface OnTimeClickListener
    {
        void onTimeClick(long time);
    }

    /**
     * onStart fires on ACTION_DOWN and onFinish once scrolling has settled, and only while
     * dragging is enabled.
     */
    public interface OnTimeDragListener
    {
        void onStart(long time);

        void onFinish(long time);
    }

    public static final long DAY_SECONDS = 24 * 60 * 60;

    public static final long DAY_MILLISECONDS = DAY_SECONDS * 1000;

    /**
     * Delay in milliseconds between two polls of checkScrollTask.
     */
    public static final int CHECK_SCROLL_INTERVAL = 280;

    /* 中间轴线的默认颜色：深灰色 */
    public static final int DEF_AXLE_LINE_COLOR = 0xff505050;

    /* 三角形的边长和高的比例：根号3 */
    public static final float SQRT3 = 1.2f; // 正确的值为：1.7320508

    /* 时间文字的默认颜色：白色 */
    public static final int DEF_TEXT_COLOR = 0xFFFFFFFF;

    protected int mLineColor = TimeAxisView.DEF_AXLE_LINE_COLOR;
    protected int mTextColor = TimeAxisView.DEF_TEXT_COLOR;

    protected int mTextBkgColor = TimeAxisView.DEF_AXLE_LINE_COLOR;

    /* 时间文字大小 */
    protected int mTextSize = 0;

    /* 三角形底边宽度 */
    protected float mTriangleWidth;

    /* 文字中三角形之间的距离 */
    protected float mTextScrollMargin;

    /* 文字内容之间的空隙 */
    protected float mTextPadding;

    /* 起始时间 */
    protected SimpleDate mBeginTime;

    /* 当前时间 */
    protected long mCurrTime = -1;

    protected TimeAxisScroll mAxisScroll;

    protected TextView mAxisText;

    private Paint mLinePaint;

    /**
     * Scroll x seen at the last poll; it is set back to 0 once the scroll is judged settled.
     */
    int mOldScrollX = 0;

    private CharSequence mPrefixText = null;

    /**
     * Default label format; a null format makes the label show only the prefix, and only on forced
     * updates.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("M/d/yyyy hh:mm:ssa >");

    /**
     * Treats the scroll as settled when two polls 280 ms apart see the same x. For example, a
     * release at x=500 followed by a poll at 520 stores 520 and reposts; a later poll that still
     * sees 520 reports onFinish with the time for 520.
     */
    final Runnable checkScrollTask = new Runnable()
    {
        @Override
        public void run()
        {
            int scrollX = mAxisScroll.getScrollX();

            if (mOldScrollX == scrollX)
            {
                mOldScrollX = 0;

                long time = scrollPosToTime(scrollX);

                if (mDragListener != null)
                    mDragListener.onFinish(time);
            }
            else
            {
                mOldScrollX = scrollX;

                postDelayed(checkScrollTask, CHECK_SCROLL_INTERVAL);
            }
        }
    };

    final View.OnTouchListener onScrollTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (isDragEnabled())
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        if (mDragListener != null)
                        {
                            long time = scrollPosToTime(mAxisScroll.getScrollX());

                            mDragListener.onStart(time);
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        // Records the release position so the first poll has a value to compare
                        // against.
                        mOldScrollX = mAxisScroll.getScrollX();

                        postDelayed(checkScrollTask, CHECK_SCROLL_INTERVAL);

                        break;
                }
            }

            // Returning false leaves the event unconsumed, so the scroll view still scrolls on its
            // own.
            return false;
        }
    };

    TimeAxisScroll.OnTouchZoomListener onTouchZoomListener = new TimeAxisScroll.OnTouchZoomListener()
    {
        private float mLastDis = 0;

        @Override
        public void onStart(MotionEvent event)
        {
            // Horizontal gap between the first two pointers, used as the base for the ratio.
            mLastDis = Math.abs(event.getX(1) - event.getX(0));
        }

        @Override
        public void onMove(MotionEvent event)
        {
            float dis = Math.abs(event.getX(1) - event.getX(0));

            // A zero base would divide by zero, and gaps under 10 px are ignored.
            if ((0 < mLastDis) && (10 <= dis))
            {
                float diff = dis / mLastDis;

                // Changes under 0.2% are skipped without moving the base, so slow motion still
                // adds up. For example, a base of 200 and a gap of 250 give diff 1.25, which
                // multiplies the scale by 1.25 and makes 250 the new base.
                if (0.002f < Math.abs(diff - 1))
                {
                    float scale = getStretchScale();

                    setStretchScale(scale * diff);

                    mLastDis = dis;
                }
            }
        }

        @Override
        public void onFinish(MotionEvent event)
        {
            mLastDis = 0;
        }
    };

    TimeAxisView.OnTimeClickListener mClickListener = null;

    TimeAxisView.OnTimeDragListener mDragListener = null;

    TimeAxisView.OnTimeChangeListener mChangeListener = null;

    public TimeAxisView(Context context)
    {
        super(context);

        init(context, null);
    }

    public TimeAxisView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context, attrs);
    }

    public TimeAxisView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    /**
     * For example, a width of 6 px gives 6 × 1.2 / 2 = 3.6 px.
     */
    private float calcTriangleHeight()
    {
        return mTriangleWidth * SQRT3 / 2;
    }

    /**
     * The apex sits at (middle, bottom) and the base lies above it, so the triangle points down at
     * the axis.
     */
    private Path calcTrianglePath(int middle, int bottom)
    {
        int top = (int) (bottom - calcTriangleHeight());

        Path path = new Path();

        path.moveTo(middle, bottom);
        path.lineTo(middle - mTriangleWidth / 2, top);
        path.lineTo(middle + mTriangleWidth / 2, top);
        path.close();

        return path;
    }

    private void drawAxleLine(Canvas canvas)
    {
        // The apex sits one triangle height below the label's height and ignores top padding and
        // mTextScrollMargin.
        int bottom = (int) calcTriangleHeight() + mAxisText.getHeight();
        int middle = getPaddingLeft() + mAxisScroll.getWidth() / 2;

        canvas.drawPath(calcTrianglePath(middle, bottom), getLinePaint());
        // Starting 2 px above the apex makes the line overlap the triangle with no gap; it runs to
        // the bottom of the content area.
        canvas.drawLine(middle, bottom - 2, middle, this.getHeight() - this.getPaddingBottom(), getLinePaint());
    }

    /**
     * Built lazily; setMidLineColor clears it so the next draw picks up the new colour.
     */
    private Paint getLinePaint()
    {
        if (mLinePaint == null)
        {
            mLinePaint = new Paint(TextPaint.ANTI_ALIAS_FLAG);
            mLinePaint.setAntiAlias(true);
            mLinePaint.setColor(mLineColor);
            mLinePaint.setStyle(Paint.Style.FILL);
            mLinePaint.setStrokeWidth(oneDimenPixel());
        }

        return mLinePaint;
    }

    private void init(Context context, AttributeSet attrs)
    {
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);

        // Parse attributes
        initAttrs(attrs);

        // The label's bottom margin leaves room for the triangle and the gap between label and
        // axis.
        float indicateHeight = mTextScrollMargin + calcTriangleHeight();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(0, 0, 0, (int) indicateHeight);

        // Built with this view's attrs, so standard TextView attributes in the layout also apply
        // to the label.
        mAxisText = new TextView(context, attrs);

        if (mTextSize > 0)
            mAxisText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);

        mAxisText.setTextColor(mTextColor);

        mAxisText.setBackgroundDrawable(new RoundColorDrawable(mTextBkgColor));

        mAxisText.setPadding((int) mTextPadding, (int) mTextPadding, (int) mTextPadding, (int) mTextPadding);

        // mCurrTime is still -1 here, so the forced update shows only the prefix, or nothing if no
        // prefix is set.
        setShowTime(mCurrTime, true);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mAxisScroll = new TimeAxisScroll(context, attrs);
        mAxisScroll.setOnTouchListener(onScrollTouchListener);
        mAxisScroll.setOnTouchZoomListener(onTouchZoomListener);
        mAxisScroll.setOnScrollListener(new TimeAxisScroll.OnScrollListener()
        {
            @Override
            public void onScrollChanged(int x_pos, int oldx_pos)
            {
                long time = scrollPosToTime(x_pos);

                setShowTime(time, false);

                if (mChangeListener != null)
                    mChangeListener.onScroll(time, x_pos);
            }
        });

        this.addView(mAxisText, layoutParams);
        this.addView(mAxisScroll, layoutParams2);
    }

    private void initAttrs(AttributeSet attrs)
    {
        // With no attrs, the triangle width, margin and padding stay at 0.
        if (null == attrs)
            return;

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TimeAxisView);

        try
        {
            float pixel = oneDimenPixel();

            // Defaults are multiples of the one-unit dimension, e.g. a 6-unit triangle width.
            float triangleWidth = typedArray.getDimension(R.styleable.TimeAxisView_triangleWidth, 6.0f * pixel);
            float textScrollMargin = typedArray.getDimension(R.styleable.TimeAxisView_textScrollMargin, 3.0f * pixel);
            float textPadding = typedArray.getDimension(R.styleable.TimeAxisView_textPadding, 4.0f * pixel);

            CharSequence text = typedArray.getText(R.styleable.TimeAxisView_textPrefix);
            // 0 means unset and is ignored by setTextSize, so the TextView keeps its own size.
            int textSize = typedArray.getDimensionPixelSize(R.styleable.TimeAxisView_textSize, 0);
            int textColor = typedArray.getColor(R.styleable.TimeAxisView_textColor, DEF_TEXT_COLOR);
            int textBgColor = typedArray.getColor(R.styleable.TimeAxisView_textBkgColor, DEF_AXLE_LINE_COLOR);

            int midColor = typedArray.getColor(R.styleable.TimeAxisView_midLineColor, DEF_AXLE_LINE_COLOR);

            // Set attribute
            setTriangleWidth(triangleWidth);
            setTextScrollMargin(textScrollMargin);
            setTextPrefix(text);
            setTextSize(textSize);
            setTextPadding(textPadding);
            setTextColor(textColor);
            setTextBgColor(textBgColor);
            setMidLineColor(midColor);
        }
        finally
        {
            // In finally so the TypedArray is returned even if a read throws.
            typedArray.recycle();
        }
    }

    private float oneDimenPixel()
    {
        return getResources().getDimension(R.dimen.widget_dimen_one);
    }

    private void setMidLineColor(int value)
    {
        if (mLineColor != value)
        {
            mLineColor = value;
            mLinePaint = null;
        }
    }

    private void setTextBgColor(int value)
    {
        if (mTextBkgColor != value)
        {
            mTextBkgColor = value;

            if (null != mAxisText)
                mAxisText.setBackgroundDrawable(new RoundColorDrawable(mTextBkgColor));
        }
    }

    private void setTextColor(int value)
    {
        if (mTextColor != value)
        {
            mTextColor = value;

            if (null != mAxisText)
                mAxisText.setTextColor(mTextColor);
        }
    }

    /**
     * Only stores the value; the label's padding is applied from it in init and setTextLeftIcon.
     */
    private void setTextPadding(float value)
    {
        if (mTextPadding != value)
        {
            mTextPadding = value;
        }
    }

    /**
     * Only stores the value; it is read once in init to size the label's bottom margin.
     */
    private void setTextScrollMargin(float value)
    {
        if (mTextScrollMargin != value)
        {
            mTextScrollMargin = value;
        }
    }

    private void setTextSize(int value)
    {
        if (value <= 0)
            return;

        if (mTextSize != value)
        {
            mTextSize = value;

            if (null != mAxisText)
                mAxisText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        }
    }

    /**
     * Only stores the value; the triangle drawn by drawAxleLine uses it each time.
     */
    private void setTriangleWidth(float value)
    {
        if (mTriangleWidth != value)
        {
            mTriangleWidth = value;
        }
    }

    public void addSectionByOfftime(List<ScheduleItem> list)
    {
        mAxisScroll.addSectionByOfftime(list);
    }

    /**
     * Drawing after the children lays the centre marker over the label and the axis.
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        canvas.save();
        drawAxleLine(canvas);
        canvas.restore();
    }

    public long getBeginTime()
    {
        return mAxisScroll.getBeginTime();
    }

    /**
     * Last time passed to setShowTime; -1 before any range is set.
     */
    public long getCurrTime()
    {
        return mCurrTime;
    }

    public long getEndTime()
    {
        return mAxisScroll.getEndTime();
    }

    /**
     * 返回当前伸缩的范围比例值
     *
     * @return .x为时间轴的缩小尺度，.y为放大尺度值
     */
    public PointF getScaleRange()
    {
        return mAxisScroll.getScaleRange();
    }

    public List<List<ScheduleItem>> getSectionByOfftime()
    {
        return mAxisScroll.getSectionByOfftime();
    }

    /**
     * 返回时间轴当前的拉伸比例值
     */
    public float getStretchScale()
    {
        return mAxisScroll.getStretchScale();
    }

    public boolean isDragEnabled()
    {
        return mAxisScroll.isEnabled();
    }

    /**
     * Relative to the shown time, e.g. mCurrTime 10,000 plus 5,000 scrolls to 15,000.
     */
    public int scrollByTime(long value)
    {
        return scrollToTime(mCurrTime + value);
    }

    public long scrollPosToTime(int xPos)
    {
        return mAxisScroll.positionToTime(xPos);
    }

    /**
     * 滚动到指定的日期和时间
     */
    public int scrollToTime(long time)
    {
        // Stays 0 with no scroll when no begin time is set yet.
        int X_pos = 0;

        if (mBeginTime != null)
        {
            X_pos = mAxisScroll.timeToPosition(time);

            mAxisScroll.smoothScrollTo(X_pos);

            // Shows the target at once; scroll callbacks then update the label as the view moves.
            setShowTime(time, false);
        }

        return X_pos;
    }

    /**
     * 设置时间文字的显示格式
     *
     * @param value 日期/时间字符串格式
     */
    @SuppressLint("SimpleDateFormat")
    public void setDateFormat(String value)
    {
        try
        {
            // Clearing the format does not refresh the label, and later unforced updates leave it
            // alone.
            if (TextUtils.isEmpty(value))
            {
                mDateFormat = null;
            }
            else
            {
                // An invalid pattern throws and is caught below, so the previous format stays.
                SimpleDateFormat newFormat = new SimpleDateFormat(value);

                // A pattern whose output is empty is rejected and the old format kept.
                if (!TextUtils.isEmpty(newFormat.format(new Date())))
                {
                    mDateFormat = newFormat;

                    setShowTime(mCurrTime, true);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 设置是否允许拖动
     */
    public void setDrapEnabled(boolean bEnable)
    {
        mAxisScroll.setEnabled(bEnable);
    }

    public void setEndTime(long endtime)
    {
        mAxisScroll.setTimeRange(getBeginTime(), endtime);
    }

    public void setOnArrivedEdgeListener(TimeAxisView.OnArrivedEdgeListener listener)
    {
        mAxisScroll.setOnArrivedEdgeListener(listener);
    }

    public void setOnTimeChangeListener(TimeAxisView.OnTimeChangeListener listener)
    {
        mChangeListener = listener;
    }

    public void setOnTimeClickListener(TimeAxisView.OnTimeClickListener listener)
    {
        mClickListener = listener;

        // Each call puts a new click handler on the label; a click reports mCurrTime.
        mAxisText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (null != mClickListener)
                    mClickListener.onTimeClick(mCurrTime);
            }
        });
    }

    public void setOnTimeDragListener(TimeAxisView.OnTimeDragListener listener)
    {
        mDragListener = listener;
    }

    /**
     * 设置伸缩的范围比例值
     *
     * @param min 时间轴的缩小尺度
     * @param max 放大尺度值
     */
    public void setScaleRange(float min, float max)
    {
        mAxisScroll.setScaleRange(min, max);
    }

    public void setSectionByOfftime(List<List<ScheduleItem>> offtime)
    {
        mAxisScroll.setSectionByOfftime(offtime);
    }

    /**
     * 设置时间文本框所显示的时间
     */
    protected void setShowTime(long time, boolean force)
    {
        // The time is stored even when there is no label yet, so a later forced update shows it.
        mCurrTime = time;

        if (mAxisText == null)
            return;

        // Unforced updates such as scrolling only touch the label when a format is set.
        if ((null != mDateFormat) || force)
        {
            String text = null;

            // A negative time produces no date, so only the prefix, if any, is shown.
            if ((null != mDateFormat) && (0 <= mCurrTime))
                text = mDateFormat.format(new Date(mCurrTime));

            if (mPrefixText == null)
            {
                mAxisText.setText(text);
            }
            else
            {
                if (null == text)
                    mAxisText.setText(mPrefixText);
                else
                    mAxisText.setText(mPrefixText + text);
            }
        }
    }

    /**
     * 设置时间轴的拉伸比例值
     */
    public boolean setStretchScale(float scale)
    {
        // The current time is passed along with the new scale.
        return mAxisScroll.setStretchScale(scale, mCurrTime);
    }

    /**
     * 在时间文字前方显示一个图标对象
     */
    @SuppressWarnings("deprecation")
    public void setTextLeftIcon(Drawable drawable)
    {
        if (null != mAxisText)
        {
            // The array holds left, top, right and bottom; only the left one is replaced.
            Drawable[] drawables = mAxisText.getCompoundDrawables();

            mAxisText.setCompoundDrawablesWithIntrinsicBounds(drawable, drawables[1], drawables[2], drawables[3]);
            mAxisText.setCompoundDrawablePadding((int) mTextPadding);

            // Horizontal padding grows to 12 units to fit the icon; vertical padding keeps
            // mTextPadding.
            int w = (int) (12 * oneDimenPixel());

            mAxisText.setPadding(w, (int) mTextPadding, w, (int) mTextPadding);
        }
    }

    /**
     * 设置时间文本框的前缀文本
     */
    public void setTextPrefix(int resId)
    {
        setTextPrefix(getResources().getString(resId));
    }

    /**
     * 设置时间文本框的前缀文本
     */
    public void setTextPrefix(CharSequence prefix)
    {
        mPrefixText = prefix;

        setShowTime(mCurrTime, true);
    }

    public void setTimeRange(SimpleDate begin, long end)
    {
        // Uses end as the current time, so the axis scrolls to the end of the range.
        setTimeRange(begin, end, end);
    }

    /**
     * 用起始时间和结束时间来设置滚动条的范围
     */
    public void setTimeRange(SimpleDate begin, long end, long cur)
    {
        // -1 marks that no begin time was set before.
        long oldBeginMillis = -1;

        if (mBeginTime != null)
            oldBeginMillis = mBeginTime.toMillis();

        mBeginTime = new SimpleDate(begin);

        long beginTime = mBeginTime.toMillis();

        mAxisScroll.setTimeRange(beginTime, end);

        // Scrolls when no time has been shown yet, when cur is non-negative or when the begin time
        // moved. A negative cur with the same begin keeps the position; if the begin moved, the
        // clamp raises it to the begin. For example, begin 1000, end 5000 and cur 6000 scroll to
        // 5000.
        if ((0 > mCurrTime) || (0 <= cur) || (oldBeginMillis != beginTime))
        {
            if (cur < beginTime)
                cur = beginTime;

            if (cur > end)
                cur = end;

            scrollToTime(cur);
        }
    }
}
