/*
 * Draws a horizontal slider by hand: a bar with round caps, a two-circle pointer, and the current
 * value with a percent sign centered below the pointer. Touches go to a GestureDetector that moves
 * mPositionX within mRangeX. On release, the value derived from that position goes to the listener
 * when it differs from mLastNum. Each onMeasure rebuilds the bar length from the width spec and
 * calls setValue(mLastNum), so the value holds across resizes. onDraw ends with invalidate, so the
 * view redraws continuously.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;

public class SeekBarTextView extends View {
    public interface OnValueChangedListener
    {
        public void onValueChanged(int value);
    }

    /**
     * Radius of the round caps; the bar is twice this thick, because drawBar spans offsetY minus
     * and plus this radius.
     */
    private float mShapeCircleRadius = 5;
    /**
     * An attribute may set this, but every onMeasure replaces it with a length taken from the
     * width spec.
     */
    private float mLength = 0;
    private int mMin = 0;
    private int mMax = 100;
    /**
     * Value from the last setValue or the last release; onMeasure reapplies it and onTouchEvent
     * compares against it.
     */
    private int mLastNum = 0;
    private int mBarColorMain = 0xffDDDDDD;
    private int mBarColorSub = 0xff00A8E2;
    private int mCircleColorMain = Color.WHITE;
    private int mCircleColorSub = 0xff00A8E2;
    /**
     * Also the left inset offsetX, so a pointer at either end stays inside the view.
     */
    private float mCircleRadiusMain = 40;
    private float mCircleRadiusSub = 35;
    /**
     * Pixel sizes that are never read from attributes.
     */
    private int mProgressTextSize = 40;
    private int mProgressTextMargin = 20;

    /**
     * Index 0 holds the leftmost and index 1 the rightmost pointer center: offsetX and offsetX +
     * mLength.
     */
    private float[] mRangeX = new float[3];
    private float mPositionX = 150;
    private float offsetX;
    private OnValueChangedListener mOnValueChangedListener;


    private Paint mBarPaint1, mBarPaint2;
    private Paint mCirclePaint1, mCirclePaint2;
    private Paint mProgressPaint;

    private GestureDetector gestureDetector;

    public SeekBarTextView(Context context) {
        this(context, null);
    }

    public SeekBarTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initPaint runs first so that getTextHeight has a paint to measure. The attribute colors
     * reach the paints only when onDraw rebuilds them.
     */
    public SeekBarTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaint();
        initData(context, attrs);


        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // move the pointer only when touched inside the bar range
                if (e.getX() >= mRangeX[0] && e.getX() <= mRangeX[1]) {
                    mPositionX = e.getX();
                }
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A drag past either end puts the pointer at that end.
                mPositionX = Math.max(mRangeX[0], Math.min(mRangeX[1], e2.getX()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    /**
     * Uses the line height from the font metrics (bottom minus top). Before any paint exists, it
     * returns the text size instead.
     */
    private float getTextHeight() {
        float textHeight = mProgressTextSize;
        if (mProgressPaint != null)
        {
            Paint.FontMetrics metrics = mProgressPaint.getFontMetrics();
            textHeight= metrics.bottom - metrics.top;
        }
        return textHeight;
    }

    /**
     * Attributes come from the SeekBarView styleable, and any attribute that is missing keeps the
     * field default. The range is rebuilt either way.
     */
    private void initData(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SeekBarView);

            mCircleColorMain = array.getColor(R.styleable.SeekBarView_circleColorMain, mCircleColorMain);
            mCircleColorSub = array.getColor(R.styleable.SeekBarView_circleColorSub, mCircleColorSub);
            mCircleRadiusMain = array.getDimension(R.styleable.SeekBarView_circleRadiusMain, mCircleRadiusMain);
            mCircleRadiusSub = array.getDimension(R.styleable.SeekBarView_circleRadiusSub, mCircleRadiusSub);
            mBarColorMain = array.getColor(R.styleable.SeekBarView_barColorMain, mBarColorMain);
            mBarColorSub = array.getColor(R.styleable.SeekBarView_barColorSub, mBarColorSub);
            mShapeCircleRadius = array.getDimension(R.styleable.SeekBarView_shapeCircleRadius, mShapeCircleRadius);
            mLength = array.getDimension(R.styleable.SeekBarView_length, mLength);
            array.recycle();
        }

        updateRange();
    }

    /**
     * Must run after mCircleRadiusMain or mLength changes, because the touch limits, getValue and
     * setValue all depend on offsetX and mRangeX.
     */
    private void updateRange() {
        offsetX = mCircleRadiusMain;
        mRangeX[0] = offsetX;
        mRangeX[1] = offsetX + mLength;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec width less the caps and the pointer becomes the bar length, and UNSPECIFIED
        // gives a zero-length bar. For example, spec 690, cap radius 5, pointer radius 40 gives a
        // bar length of 690-10-80=600.
        mLength = Math.max(0, measureSpec(widthMeasureSpec) - mShapeCircleRadius * 2 - mCircleRadiusMain * 2);
        // setValue has to follow updateRange so the pointer is placed from the new offsetX and
        // mLength, keeping its value rather than its old pixel position.
        updateRange();
        setValue(mLastNum);
        // With a bounded spec of at least the caps plus pointer, the width comes back to the spec
        // width (690 in the example). The height is pointer diameter plus text height plus two
        // margins, e.g. 80 + text height + 40. Both values are truncated to int.
        setMeasuredDimension((int) (mLength + mShapeCircleRadius * 2 + mCircleRadiusMain * 2), (int) (mCircleRadiusMain * 2+getTextHeight()+mProgressTextMargin*2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        initPaint();

        drawBar(canvas);

        drawPointer(canvas);

        drawProgress(canvas);

        // Neither touches nor setValue invalidate the view, so this request for another frame is
        // what puts their changes on screen.
        invalidate();
    }

    /**
     * Draws the current value as a percentage below the pointer.
     *
     * @param canvas
     */
    private void drawProgress(Canvas canvas) {
        // offsetY is the bar's center line, which drawBar and drawPointer share. The baseline sits
        // one pointer radius, one margin and half a text height below it, and x centers the text
        // on the pointer.
        float offsetY = (canvas.getHeight()- getTextHeight())/2;
        mProgressPaint.setColor(mBarColorMain);
        mProgressPaint.setTextSize(mProgressTextSize);
        mProgressPaint.setStyle(Paint.Style.FILL);
        String progress = getValue()+"%";
        float progressWidth = mProgressPaint.measureText(progress);
        float x = mPositionX - progressWidth/2 ;
        float y = offsetY+mCircleRadiusMain+mProgressTextMargin+getTextHeight()/2;
        canvas.drawText(progress, x,y,mProgressPaint);
    }


    private void drawPointer(Canvas canvas) {
        float offsetY = (canvas.getHeight()- getTextHeight())/2;
        mCirclePaint1.setStyle(Paint.Style.STROKE);
        mCirclePaint1.setColor(mBarColorMain);
        // The outline is drawn in the bar color, then covered by a fill in the main pointer color
        // and the inner circle.
        canvas.drawCircle(mPositionX, offsetY, mCircleRadiusMain, mCirclePaint1);
        mCirclePaint1.setStyle(Paint.Style.FILL);
        mCirclePaint1.setColor(mCircleColorMain);
        canvas.drawCircle(mPositionX, offsetY, mCircleRadiusMain, mCirclePaint1);
        canvas.drawCircle(mPositionX, offsetY, mCircleRadiusSub, mCirclePaint2);
    }

    /**
     * The start cap uses the fill color and the end cap the track color. The second rectangle
     * paints over the track from the left end up to the pointer center.
     */
    private void drawBar(Canvas canvas) {
        float offsetY = (canvas.getHeight()- getTextHeight())/2;
        // rounded start and end caps of the bar
        canvas.drawCircle(mShapeCircleRadius + offsetX, offsetY, mShapeCircleRadius, mBarPaint2);
        canvas.drawCircle(mShapeCircleRadius + mLength + offsetX, offsetY, mShapeCircleRadius, mBarPaint1);
        // full bar, then the filled part up to the pointer
        canvas.drawRect(mShapeCircleRadius + offsetX, offsetY - mShapeCircleRadius, mShapeCircleRadius  + mLength + offsetX, offsetY + mShapeCircleRadius , mBarPaint1);
        canvas.drawRect(mShapeCircleRadius + offsetX, offsetY - mShapeCircleRadius, mPositionX, offsetY + mShapeCircleRadius , mBarPaint2);
    }

    /**
     * New Paint objects are built on every call, and onDraw calls this each frame, so color fields
     * changed later take effect on the next draw.
     */
    private void initPaint() {

        mBarPaint1 = new Paint();
        mBarPaint2 = new Paint();
        mCirclePaint1 = new Paint();
        mCirclePaint2 = new Paint();
        mProgressPaint = new Paint();

        mBarPaint1.setAntiAlias(true);
        mBarPaint2.setAntiAlias(true);
        mCirclePaint1.setAntiAlias(true);
        mCirclePaint2.setAntiAlias(true);
        mProgressPaint.setAntiAlias(true);

        mBarPaint1.setColor(mBarColorMain);
        mBarPaint2.setColor(mBarColorSub);
        mCirclePaint1.setStyle(Paint.Style.STROKE);
        mCirclePaint1.setColor(mCircleColorMain);
        mCirclePaint2.setColor(mCircleColorSub);

        mProgressPaint.setColor(mBarColorMain);
        mProgressPaint.setTextSize(mProgressTextSize);
        mProgressPaint.setStyle(Paint.Style.FILL);


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every action except release goes to the gesture detector. A release bypasses the
        // detector and settles the value.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            gestureDetector.onTouchEvent(event);
        } else {
            if (mOnValueChangedListener != null && getValue() != mLastNum) {
                mOnValueChangedListener.onValueChanged(getValue());
            }
            // mLastNum follows every release, with or without a listener.
            mLastNum = getValue();
        }

        return true;
    }

    /**
     * Changing a bound does not move the pointer; getValue maps the current position onto the new
     * range.
     */
    public void setMaxValue(int max) {
        mMax = max;
    }

    public void setMinValue(int min) {
        mMin = min;
    }

    /**
     * Only the first non-null listener is kept, and later calls are ignored.
     */
    public void setOnValueChangedListener(OnValueChangedListener listener) {
        if (mOnValueChangedListener == null) {
            mOnValueChangedListener = listener;
        }
    }

    /**
     * Example with min 0, max 100, offsetX 40 and length 600: x 340 gives 300/600 = 0.5, so the
     * value is 50.
     */
    public int getValue() {
        float progress = (mPositionX - offsetX) / mLength;
        // The last 1% snaps to the end so the far right yields mMax. For example, x 636 gives
        // 596/600 ≈ 0.993, which is within 0.01 of 1.
        if (1 - progress < 0.01f) progress = 1f;

        // The cast truncates toward zero.
        return (int) (progress * (mMax - mMin) + mMin);
    }

    public void setValue(int value) {
        if (value >= mMax) {
            mPositionX = mRangeX[1];
        } else if (value <= mMin) {
            mPositionX = mRangeX[0];
        } else {
            // With the example above, value 25 gives 40 + 600*25/100 = 190. When max equals min,
            // the first two branches catch every value, so this division never runs.
            mPositionX = offsetX + mLength * (value - mMin) / (mMax - mMin);
        }
        // The value is stored as given even when it was clamped, so mLastNum may lie outside
        // [mMin, mMax].
        mLastNum = value;
    }

    // size from the spec when bounded, 0 when unspecified
    private int measureSpec(int measure)
    {
        int mode = MeasureSpec.getMode(measure);
        int val = MeasureSpec.getSize(measure);
        switch (mode)
        {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                return val;
            case MeasureSpec.UNSPECIFIED:
            default:
                return 0;
        }
    }

}
