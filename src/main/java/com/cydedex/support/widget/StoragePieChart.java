/*
 * Draws a storage usage pie: the used share as a sector of a large circle starting at twelve
 * o'clock and running clockwise, and the rest as a sector of a slightly smaller circle pushed away
 * from it. configureAttrs turns the used and total values into angles and an offset vector, and
 * onDraw rebuilds both circles from the current size and padding on every draw. setmUsedStorage
 * checks the new value, reruns configureAttrs and posts a redraw.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;

public class StoragePieChart extends View {
    
    /**
     * Starts as fully used, so before any update the used sector fills the whole circle.
     */
    private float mTotalStorage = 100;
    private float mUsedStorage = 100;
    private float mAvailableStorage = 0;
    
    private int mFillColorUsedCircle = 0xff9ad6ea;
    private int mFillColorAvailableCircle = 0x80edeeef;
    private float mRadiusBigCircle = 0;
    private float mRadiusSmallCircle = 0;
    private double mUsedRadian = 0;
    private float mUsedAngle = 0;
    private float mRvailableAngle = 0;
    /**
     * Gap in pixels between the two sectors; the attribute constructor can override it, while the
     * one-argument constructor keeps 12.
     */
    private float mOffset = 12;
    private float mOffsetX = 0;
    private float mOffsetY = 0;
    private RectF mRectUsed = null;
    private RectF mRectAvailable = null;
    
    public StoragePieChart(Context context) {
        super(context);
        configureAttrs();
    }

    public StoragePieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StoragePieChart);
        mFillColorUsedCircle = a.getColor(R.styleable.StoragePieChart_fillColorUsedCircle, mFillColorUsedCircle);
        mFillColorAvailableCircle = a.getColor(R.styleable.StoragePieChart_fillColorAvailableCircle, mFillColorAvailableCircle);
        mOffset = a.getDimensionPixelOffset(R.styleable.StoragePieChart_offset, (int) mOffset);
        a.recycle();

        configureAttrs();
    }
    
    private void configureAttrs(){
        mAvailableStorage = mTotalStorage - mUsedStorage;
        mUsedRadian = (mUsedStorage / mTotalStorage) * 2 * Math.PI;
        try {
            mUsedAngle = (mUsedStorage / mTotalStorage) * 360.0f;
            mRvailableAngle = 360.0f - mUsedAngle;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
         
        // The offset points opposite the middle of the used sector: e.g. 25 of 100 used gives 90°,
        // a half-angle of π/4, so with the default offset of 12 the available sector moves about
        // 8.5 px left and 8.5 px down.
        mOffsetX = (float) ((Math.sin(mUsedRadian / 2)) * mOffset);
        mOffsetY = (float) ((Math.cos(mUsedRadian / 2)) * mOffset);
    }
    
    public float getmTotalStorage() {
        return mTotalStorage;
    }
    
    public float getmUsedStorage() {
        return mUsedStorage;
    }
    
    @Override
    protected void onDraw(final Canvas canvas) {

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();

        // The radii are 95% and 90% of half the smaller content side, e.g. 95 and 90 px for
        // 200x200 content.
        mRadiusBigCircle = (float) (0.95 * Math.min(width, height) / 2.0);
        mRadiusSmallCircle = (float) (Math.min(width, height) * 0.90 / 2.0);

        mRectUsed = new RectF(left + width / 2 - mRadiusBigCircle, top + height / 2 - mRadiusBigCircle, left + width / 2 + mRadiusBigCircle, top + height / 2 + mRadiusBigCircle);
        mRectAvailable = new RectF(left + width / 2 - mRadiusSmallCircle - mOffsetX, top + height / 2 - mRadiusSmallCircle + mOffsetY, left + width / 2 + mRadiusSmallCircle - mOffsetX, top
                + height / 2 + mRadiusSmallCircle + mOffsetY);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(mFillColorUsedCircle);
        canvas.drawArc(mRectUsed, -90, mUsedAngle, true, paint);
        paint.setColor(mFillColorAvailableCircle);
        // The available sector starts where the used sector ends, so the two sweeps add up to
        // 360°.
        canvas.drawArc(mRectAvailable, -90 + mUsedAngle, mRvailableAngle, true, paint);
    }
    
    public synchronized void setmUsedStorage(final float mUsedStorage) {
        // Negative values throw; values above the total are clamped to it, and the second check
        // then leaves that clamp in place.
        if (mUsedStorage < 0)
            throw new IllegalArgumentException("progress not less than 0");
        if (mUsedStorage > mTotalStorage) {
            this.mUsedStorage = mTotalStorage;
        }
        if (mUsedStorage <= mTotalStorage) {
            this.mUsedStorage = mUsedStorage;
        }
        configureAttrs();
        // postInvalidate rather than invalidate lets this be called off the UI thread.
        postInvalidate();
    }
}
