/*
 * Draws an arc gauge in white. A stroked circle is drawn into an offscreen layer and everything
 * below a horizontal line is cleared, which leaves the upper arc from 30° to 150°. Short bars mark
 * both ends, labelled "0°" and "180°", and setAngle places a filled dot on the arc. The
 * constructor reads the radius first, then initData fixes all geometry from it, then initPaint
 * derives the label rows and the measured height from mTopY, so the three must run in that order.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;

/**
 * Description: 夹角指示
 */

public class AngleIndicator extends View {

    /**
     * Both starting values are replaced in initData by the x2 dimension.
     */
    private float mPadding = 12;
    private float mShapeRadius = 112;

    private float mShapeCircleX = 0;
    private float mShapeCircleY = 0;

    /**
     * These stay 0 until setAngle runs, so before that the dot is drawn at the view's top-left
     * corner.
     */
    private float mIndicatorCircleX;
    private float mIndicatorCircleY;
    private float mIndicatorCircleRadius = 10;

    /**
     * mTopY is the cut line: onDraw clears every row from here down. mBottomY becomes the measured
     * height.
     */
    private float mTopY;
    private float mBottomY;

    private float mLTextX;
    private float mLTextY;

    private float mRTextX;
    private float mRTextY;

    /**
     * Angles are in radians, and a point sits at (cx - r·cos θ, cy - r·sin θ). So 30° is the left
     * end of the arc, 90° its top and 150° its right end.
     */
    private float angle30 = (float) (Math.PI / 6);
    private float angle150 = (float) (Math.PI * 5 / 6);

    private Paint mShapeCirclePaint;
    private Paint mRectPaint;
    private Paint mIndicatorPaint;
    private Paint mTextPaint;

    private RectF mLRect;
    private RectF mRRect;

    private static final String mLeftText  = "0°";
    private static final String mRightText = "180°";

    private int mMainColor = Color.WHITE;

    public AngleIndicator(Context context) {
        this(context,null);
    }

    public AngleIndicator(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public AngleIndicator(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.AngleIndicator);
        // Without the attribute the radius stays 112 px.
        mShapeRadius = a.getDimension(R.styleable.AngleIndicator_shapeRadius, mShapeRadius);
        a.recycle();
        initData();
        initPaint();
    }

    /**
     * Example with r = 112: r·cos 30° ≈ 97 and r·sin 30° = 56, so the left end is at (cx - 97, cy
     * - 56) and the right end at (cx + 97, cy - 56).
     */
    private void initData(){
        mPadding = getResources().getDimensionPixelOffset(R.dimen.x2);
        mIndicatorCircleRadius = getResources().getDimensionPixelOffset(R.dimen.x2);
        mShapeCircleX = mShapeRadius + mPadding;
        mShapeCircleY = mShapeRadius + mPadding;

        float offsetX0 = (float) (mShapeRadius * Math.cos(angle30));
        float offsetY0 = (float) (mShapeRadius * Math.sin(angle30));

        int rectHeight = getResources().getDimensionPixelOffset(R.dimen.x1);
        int rectWidth = getResources().getDimensionPixelOffset(R.dimen.x2);

        // Each end bar is centred on its arc endpoint and is twice the x2 dimension wide and twice
        // x1 tall.
        mLRect = new RectF(mShapeCircleX - offsetX0 - rectWidth,
                mShapeCircleY - offsetY0 - rectHeight,
                mShapeCircleX - offsetX0 + rectWidth,
                mShapeCircleY - offsetY0 + rectHeight);
        mLTextX = mShapeCircleX - offsetX0;

        offsetX0 = (float) (mShapeRadius * Math.cos(angle150));
        offsetY0 = (float) (mShapeRadius * Math.sin(angle150));
        mRRect = new RectF(mShapeCircleX - offsetX0 - rectWidth,
                mShapeCircleY - offsetY0 - rectHeight,
                mShapeCircleX - offsetX0 + rectWidth,
                mShapeCircleY - offsetY0 + rectHeight);
        // The "180°" label is centred x1 to the left of the right endpoint.
        mRTextX = mShapeCircleX - offsetX0 - getResources().getDimensionPixelSize(R.dimen.x1);

        // This uses the 150° offset, but sin 30° equals sin 150°, so the row is also the left
        // end's row, cy - r/2.
        mTopY = mShapeCircleY - offsetY0;
    }

    private void initPaint(){
        mShapeCirclePaint = new Paint();
        mShapeCirclePaint.setAntiAlias(true);
        mShapeCirclePaint.setColor(mMainColor);
        mShapeCirclePaint.setStyle(Paint.Style.STROKE);
        mShapeCirclePaint.setStrokeWidth(getResources().getDimensionPixelOffset(R.dimen.x1));

        mRectPaint = new Paint();
        mRectPaint.setAntiAlias(true);
        mRectPaint.setColor(Color.TRANSPARENT);
        mRectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mIndicatorPaint = new Paint();
        mIndicatorPaint.setAntiAlias(true);
        mIndicatorPaint.setColor(mMainColor);
        mIndicatorPaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(mMainColor);
        mTextPaint.setTextSize(getResources().getDimensionPixelOffset(R.dimen.x6));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        // FontMetrics.top is negative, so subtracting it puts the baseline just low enough that
        // the tallest glyphs start at the cut line. Adding bottom gives the lowest descender row.
        mLTextY = mTopY - fontMetrics.top;
        mRTextY = mTopY - fontMetrics.top;
        mBottomY = mLTextY + fontMetrics.bottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The offscreen layer confines the clear-mode rectangle to what this view draws into it.
        // Without it, the clear would also erase pixels already drawn beneath the view.
        int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        canvas.drawCircle(mShapeCircleX, mShapeCircleY, mShapeRadius, mShapeCirclePaint);
        canvas.drawCircle(mIndicatorCircleX, mIndicatorCircleY, mIndicatorCircleRadius, mIndicatorPaint);
        // Erases the lower part of the circle and any dot below mTopY. The bars and labels are
        // drawn after this so they survive.
        canvas.drawRect(0, mTopY, getWidth(), getHeight(), mRectPaint);
        canvas.drawRect(mLRect, mIndicatorPaint);
        canvas.drawRect(mRRect, mIndicatorPaint);
        canvas.drawText(mLeftText, mLTextX, mLTextY, mTextPaint);
        canvas.drawText(mRightText, mRTextX, mRTextY, mTextPaint);
        canvas.restoreToCount(sc);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The size ignores the measure specs: width is the circle's diameter plus padding on both
        // sides, and height ends at the label descenders.
        setMeasuredDimension((int)(mShapeRadius * 2 + mPadding * 2), (int)mBottomY);
    }

    /**
     * With maxAngle 180 the dot always sits at the top (90°). Otherwise an angle outside [0,180)
     * becomes 90, and the range [maxAngle/2, 180 - maxAngle/2] maps linearly onto the 30°..150°
     * arc. Example with maxAngle 60: θ = 30 + (120a - 3600)/120 = a, so a = 30 puts the dot at the
     * left end, 90 at the top and 150 at the right end.
     */
    public void setAngle(float angle, float maxAngle){
        if(maxAngle != 180)
            angle = (angle < 0 || angle >= 180) ? 90 : angle;
        else
            angle = 90;
        float thumbAngle = maxAngle == 180 ? (float) (Math.PI / 2)
                : (float) ((30 + (angle * 120 - 60 * maxAngle) / (180 - maxAngle)) * Math.PI / 180);

        float offsetX0 = (float) (mShapeRadius * Math.cos(thumbAngle));
        float offsetY0 = (float) (mShapeRadius * Math.sin(thumbAngle));
        mIndicatorCircleX = mShapeCircleX - offsetX0;
        mIndicatorCircleY = mShapeCircleY - offsetY0;
        invalidate();
    }
}
