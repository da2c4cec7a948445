/*
 * Draws a 24-hour bar split into three horizontal bands: the middle band, from 1/6 to 5/6 of the
 * height, gets a background and the coloured slices, while optional grid lines run through the top
 * and bottom bands. Slice start and end are seconds of the day mapped linearly to x. onDraw reads
 * the measured size, paints the background, the notification slices in gray, the camera slices in
 * pink over them, and then the left line, the six dashed dividers and the optional bottom line on
 * top. Layout flags and colours come from the TimeSliceView styleable attributes.
 */
package com.cydedex.support.widget.timeview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;

import java.util.List;

public class TimeSliceView extends View {

    private static final String STATE_PARENT = "parent";

    private int mViewWidth, mViewHeight;

    /**
     * Set by the setters below; null draws no slices. Camera slices are painted after these, so
     * overlaps show pink.
     */
    protected List<TimeSliceItem> mSlicesNotiOff = null;
    protected List<TimeSliceItem> mSlicesCameraOff = null;

    private boolean isDrawLineOverTop = true;
    private boolean isDrawLineOverBottom = true;
    private boolean isDrawLeftLine = true;
    private boolean isDrawBottomLine = false;

    private int colorOn;//开启
    private int colorOff;//关闭
    private int colorInvalied;//无效


    public TimeSliceView(Context context) {
        this(context, null);
    }

    public TimeSliceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeSliceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimeSliceView);

        isDrawLineOverTop = a.getBoolean(R.styleable.TimeSliceView_isDrawLineOverTop, isDrawLineOverTop);
        isDrawLineOverBottom = a.getBoolean(R.styleable.TimeSliceView_isDrawLineOverBottom, isDrawLineOverBottom);
        isDrawLeftLine = a.getBoolean(R.styleable.TimeSliceView_isDrawLeftLine, isDrawLeftLine);
        isDrawBottomLine = a.getBoolean(R.styleable.TimeSliceView_isDrawBottomLine, isDrawBottomLine);

        colorOn = a.getColor(R.styleable.TimeSliceView_colorOn, colorOn);
        colorOff = a.getColor(R.styleable.TimeSliceView_colorOff, colorOff);
        colorInvalied = a.getColor(R.styleable.TimeSliceView_colorInvalied, colorInvalied);


        a.recycle();

        mPaint = new Paint();

        mPaintLine = new Paint();
        // 设置画笔的风格
        mPaintLine.setStyle(Style.FILL);
        // 设置画笔抗锯齿
        mPaintLine.setAntiAlias(true);


        mPaintDashLine = new Paint();
        // 设置画笔的风格
        mPaintDashLine.setStyle(Style.STROKE);
        // 虚线的画笔效果
        mPaintDashLine.setPathEffect(new DashPathEffect(new float[]{10, 15}, 1));

        //根据分辨率不同设置不同的线宽
        if (DisplayUtils.getScreenWidth(getContext()) <= 720){
            mPaintLine.setStrokeWidth(1);
            mPaintDashLine.setStrokeWidth(1);
        } else {
            mPaintLine.setStrokeWidth(2);

            mPaintDashLine.setStrokeWidth(2);
        }
    }

    private Paint mPaint;
    private Paint mPaintLine;
    private Paint mPaintDashLine;

    /**
     * 画背景
     *
     * @param canvas
     */
    private void drawBackground(Canvas canvas) {
        mPaint.setColor(getResources().getColor(R.color.sky_blue));
        // Integer division: a height of 100 fills from 16 to 83.
        canvas.drawRect(0, mViewHeight / 6, mViewWidth, mViewHeight * 5 / 6, mPaint);
    }

    /**
     * 画底部线条
     *
     * @param canvas
     */
    private void drawBottomLine(Canvas canvas) {

        if (isDrawBottomLine) {
            mPaintLine.setColor(getResources().getColor(R.color.gray_6));
            canvas.drawLine(0, mViewHeight * 5 / 6, mViewWidth, mViewHeight * 5 / 6, mPaintLine);
        }
    }

    /**
     * 划竖线条
     *
     * @param canvas
     */
    private void drawDashLine(Canvas canvas) {

        final Path linePath = new Path();
        final Path slicePath = new Path();
        final Path pathUnKonwn = new Path();

        // Six equal columns, each four hours on the calcPos scale; lines sit on each column's
        // right edge, and integer division can leave the last a few pixels short, e.g. width 604
        // gives columns of 100 and a last line at 600.
        int itemWidth = mViewWidth / 6; //6等分


        for (int i = 1; i <= 6; i++) {
            int xpos = itemWidth * i;
            // Each vertical line has three segments: gray in the top band when enabled, white
            // through the slice band always, gray in the bottom band when enabled.
            if (isDrawLineOverTop) {
                mPaintDashLine.setColor(getResources().getColor(R.color.gray_6));
                linePath.moveTo(xpos, 0);
                linePath.lineTo(xpos, mViewHeight / 6);
                canvas.drawPath(linePath, mPaintDashLine);
            }

            mPaintDashLine.setColor(getResources().getColor(R.color.white));
            slicePath.moveTo(xpos, mViewHeight / 6);
            slicePath.lineTo(xpos, mViewHeight * 5 / 6);
            canvas.drawPath(slicePath, mPaintDashLine);

            if (isDrawLineOverBottom) {
                mPaintDashLine.setColor(getResources().getColor(R.color.gray_6));
                pathUnKonwn.moveTo(xpos, mViewHeight * 5 / 6);
                pathUnKonwn.lineTo(xpos, mViewHeight);
                canvas.drawPath(pathUnKonwn, mPaintDashLine);
            }
        }
    }

    /**
     * 让左边先显示线条
     *
     * @param canvas
     */
    private void drawLeftLine(Canvas canvas) {
        // Solid counterpart of the dashed dividers at x = 0, split at the same band edges.
        int barHeight = mViewHeight / 6;

        mPaintLine.setColor(getResources().getColor(R.color.gray_6));

        if (isDrawLeftLine) {
            if (isDrawLineOverTop) {
                canvas.drawLine(0, 0, 0, barHeight, mPaintLine);
            }

            canvas.drawLine(0, barHeight, 0, barHeight * 5, mPaintLine);

            if (isDrawLineOverBottom) {
                canvas.drawLine(0, barHeight * 5, 0, mViewHeight, mPaintLine);
            }
        }

    }

    /**
     * start 和 end 相等的情况默认为全天
     *
     * @param canvas
     * @param timesliceList
     */
    private void drawLevelSlices(Canvas canvas, List<TimeSliceItem> timesliceList, int color) {
        // Skips a null list and a view not yet measured.
        if (null != timesliceList && mViewWidth > 0 && mViewHeight > 0) {
            int top = mViewHeight / 6;
            int bot = mViewHeight * 5 / 6;
            for (TimeSliceItem slice : timesliceList) {
                mPaint.setColor(getResources().getColor(color));
                long left, right;
                // Equal start and end fill the whole width, including 0 and 0.
                if (slice.start == slice.end) {
                    left = 0;
                    right = mViewWidth;
                } else {
                    left = calcPos(mViewWidth, slice.start);
                    right = calcPos(mViewWidth, slice.end);
                }
                // When end maps left of start the slice crosses midnight and is split: width 600,
                // start 79200 and end 7200 give left 550 and right 50, drawn as 0–50 and 550–600.
                if (left <= right) {
                    canvas.drawRect(left, top, right, bot, mPaint);
                } else {
                    canvas.drawRect(0, top, right, bot, mPaint);
                    canvas.drawRect(left, top, mViewWidth, bot, mPaint);
                }
            }
        }
    }

    /**
     * Maps seconds of the day to x, clamped to 0 and width: width 600 and 43200 give 300.
     * Multiplying before dividing, in long arithmetic, keeps precision and avoids int overflow.
     */
    private long calcPos(int width, long time) {
        if (time <= 0) {
            return 0;
        } else if (TimeSliceItem.DAY_SECONDS <= time) {
            return width;
        }
        return (width * time) / TimeSliceItem.DAY_SECONDS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Size is read on each draw, so drawing follows the latest layout.
        mViewWidth = getMeasuredWidth();
        mViewHeight = getMeasuredHeight();
        drawBackground(canvas);
        drawLevelSlices(canvas, mSlicesNotiOff, R.color.gray_1);
        drawLevelSlices(canvas, mSlicesCameraOff, R.color.pink);
        drawLeftLine(canvas);
        drawDashLine(canvas);
        drawBottomLine(canvas);
    }

    /**
     * Compared by reference: passing the same list after changing it does not invalidate.
     */
    public void setNotificationSlices(List<TimeSliceItem> slices) {
        if (mSlicesNotiOff != slices) {
            mSlicesNotiOff = slices;
            invalidate();
        }
    }

    public void setCameraSlices(List<TimeSliceItem> slices) {
        if (mSlicesCameraOff != slices) {
            mSlicesCameraOff = slices;
            invalidate();
        }
    }

    /**
     * Flag setters do not invalidate; the change shows at the next redraw.
     */
    public void setDrawLineOverTop(boolean isDrawLineOverTop) {
        this.isDrawLineOverTop = isDrawLineOverTop;
    }

    public void setDrawLineOverBottom(boolean isDrawLineOverBottom) {
        this.isDrawLineOverBottom = isDrawLineOverBottom;
    }

    public void setDrawBottomLine(boolean isDrawBottomLine) {
        this.isDrawBottomLine = isDrawBottomLine;
    }

}
