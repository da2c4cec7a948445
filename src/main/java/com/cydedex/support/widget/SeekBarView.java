/*
 * Draws the same kind of slider without value text and at a fixed size: the bar length comes from
 * attributes or a default, and onMeasure ignores the parent's specs. Touches go to a
 * GestureDetector that moves mPositionX within mRangeX, and a release reports the derived value to
 * the listener when it has changed. The range is computed once in initData. onDraw rebuilds the
 * paints and calls invalidate, so drawing repeats continuously.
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

public class SeekBarView extends View {
    public interface OnValueChangedListener
    {
        public void onValueChanged(int value);
    }

    private float mShapeCircleRadius = 5;
    /**
     * Used only when the view is built without attributes. With attributes, the length attribute
     * or the x250 dimension replaces it.
     */
    private float mLength = 700;
    private int mMin = 0;
    private int mMax = 100;
    /**
     * Changes only through setValue or a release that notifies a listener, so without a listener
     * it keeps the last set value.
     */
    private int mLastNum = 0;
    private int mBarColorMain = 0xffDDDDDD;
    private int mBarColorSub = 0xff00A8E2;
    private int mCircleColorMain = Color.WHITE;
    private int mCircleColorSub = 0xff00A8E2;
    private float mCircleRadiusMain = 40;
    private float mCircleRadiusSub = 35;
    /**
     * Index 0 holds the leftmost and index 1 the rightmost pointer center.
     */
    private float[] mRangeX = new float[3];
    private float mPositionX = 150;
    private float offsetX;
    private OnValueChangedListener mOnValueChangedListener;


    private Paint mBarPaint1, mBarPaint2;
    private Paint mCirclePaint1, mCirclePaint2;

    private GestureDetector gestureDetector;

    public SeekBarView(Context context) {
        this(context, null);
    }

    public SeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaint();
        initData(context, attrs);

        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (e.getX() >= mRangeX[0] && e.getX() <= mRangeX[1]) mPositionX = e.getX();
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
            // When attributes are present but length is not, the default is the x250 dimension as
            // a pixel offset, not the 700 field value.
            mLength = array.getDimension(R.styleable.SeekBarView_length, getResources().getDimensionPixelOffset(R.dimen.x250));

            array.recycle();
        }

        // These are computed once. Because mLength never changes afterwards, the touch limits hold
        // for the life of the view.
        offsetX = mCircleRadiusMain;
        mRangeX[0] = mCircleRadiusMain;
        mRangeX[1] = mCircleRadiusMain + mLength;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the bar plus both caps plus the pointer diameter, and height is the pointer
        // diameter. With the defaults this is 700 + 10 + 80 = 790 by 80.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension((int) (mLength + mShapeCircleRadius * 2 + mCircleRadiusMain * 2), (int) (mCircleRadiusMain * 2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        initPaint();
        drawBar(canvas);
        drawPointer(canvas);
        // Touches and setValue never invalidate the view, so this continuous redraw is what shows
        // pointer moves.
        invalidate();
    }

    private void drawPointer(Canvas canvas) {
        mCirclePaint1.setStyle(Paint.Style.STROKE);
        mCirclePaint1.setColor(mBarColorMain);
        // canvas.getHeight() / 2 is integer division, so on an odd height the center line rounds
        // down.
        canvas.drawCircle(mPositionX, canvas.getHeight() / 2, mCircleRadiusMain, mCirclePaint1);
        mCirclePaint1.setStyle(Paint.Style.FILL);
        mCirclePaint1.setColor(mCircleColorMain);
        canvas.drawCircle(mPositionX, canvas.getHeight() / 2, mCircleRadiusMain, mCirclePaint1);
        canvas.drawCircle(mPositionX, canvas.getHeight() / 2, mCircleRadiusSub, mCirclePaint2);
    }

    private void drawBar(Canvas canvas) {
        // The start cap uses the fill color and the end cap the track color. The last rectangle
        // covers the track from the left end up to the pointer.
        canvas.drawCircle(mShapeCircleRadius + offsetX, canvas.getHeight() / 2, mShapeCircleRadius, mBarPaint2);
        canvas.drawCircle(mShapeCircleRadius + mLength + offsetX, canvas.getHeight() / 2, mShapeCircleRadius, mBarPaint1);
        canvas.drawRect(mShapeCircleRadius + offsetX, canvas.getHeight() / 2 - mShapeCircleRadius, mShapeCircleRadius  + mLength + offsetX, canvas.getHeight() / 2 + mShapeCircleRadius , mBarPaint1);
        canvas.drawRect(mShapeCircleRadius + offsetX, canvas.getHeight() / 2 - mShapeCircleRadius, mPositionX, canvas.getHeight() / 2 + mShapeCircleRadius , mBarPaint2);
    }

    /**
     * New Paint objects are built on every call, once per frame through onDraw.
     */
    private void initPaint() {

        mBarPaint1 = new Paint();
        mBarPaint2 = new Paint();
        mCirclePaint1 = new Paint();
        mCirclePaint2 = new Paint();

        mBarPaint1.setAntiAlias(true);
        mBarPaint2.setAntiAlias(true);
        mCirclePaint1.setAntiAlias(true);
        mCirclePaint2.setAntiAlias(true);

        mBarPaint1.setColor(mBarColorMain);
        mBarPaint2.setColor(mBarColorSub);
        mCirclePaint1.setStyle(Paint.Style.STROKE);
        mCirclePaint1.setColor(mCircleColorMain);
        mCirclePaint2.setColor(mCircleColorSub);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A release records the value only when a listener is set and the value changed. Otherwise
        // mLastNum keeps its previous value.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            gestureDetector.onTouchEvent(event);
        } else if (mOnValueChangedListener != null && getValue() != mLastNum) {
            mOnValueChangedListener.onValueChanged(getValue());
            mLastNum = getValue();
        }

        // Returning true keeps the view receiving the rest of each gesture.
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
     * With the defaults (offsetX 40, length 700, range 0 to 100), x 390 gives 350/700 = 0.5, so
     * the value is 50. x 736 gives 696/700 ≈ 0.994, which is within 0.01 of 1, so it snaps to 100.
     */
    public int getValue() {
        float progress = (mPositionX - offsetX) / mLength;
        if (1 - progress < 0.01f) progress = 1f;

        return (int) (progress * (mMax - mMin) + mMin);
    }

    public void setValue(int value) {
        if (value >= mMax) {
            mPositionX = mRangeX[1];
        } else if (value <= mMin) {
            mPositionX = mRangeX[0];
        } else {
            // With the defaults, value 30 gives 40 + 700*30/100 = 250. When max equals min, the
            // first two branches catch every value, so this division never runs.
            mPositionX = offsetX + mLength * (value - mMin) / (mMax - mMin);
        }
        // The value is stored as given even when it was clamped.
        mLastNum = value;
    }
}
