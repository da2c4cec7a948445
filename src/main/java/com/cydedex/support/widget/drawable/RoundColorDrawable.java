/*
 * Fills its bounds with a rounded rectangle in one color, or with fully rounded ends when circle
 * mode is on. The color, radius and circle flag live in a RoundColorState that is returned as the
 * constant state, until mutate gives this instance a state object of its own. setAlpha scales the
 * base color's alpha into a separate use color, which draw, getAlpha and getOpacity read.
 */
package com.cydedex.support.widget.drawable;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundColorDrawable extends Drawable {
    public static final float DEF_ROUNDRECT_RATE = 10;
    private final Paint mPaint = new Paint();
    private boolean     mMutated;
    private RoundColorState mState;
    
    public RoundColorDrawable(int color) {
        this(color, DEF_ROUNDRECT_RATE);
    }
    
    public RoundColorDrawable(int color, float roundRate) {
        this(null);
        setColorRate(color, roundRate);
    }
    
    public RoundColorDrawable(int color, boolean roundRect) {
        this(null);
        setColorCircle(color, roundRect);
    }
    
    private RoundColorDrawable(RoundColorState state) {
        mState = new RoundColorState(state);
    }
    
    @Override
    public void draw(Canvas canvas) {
        // Skips drawing when the top byte of the use color, its alpha, is zero.
        if (mState.mUseColor >>> 24 != 0) {
            mPaint.setColor(mState.mUseColor);
            canvas.drawRoundRect(new RectF(getBounds()), mState.mRoundRate, mState.mRoundRate, mPaint);
        }
    }

    @SuppressLint("Override")
    @Override
    public int getAlpha() {
        return mState.mUseColor >>> 24;
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | mState.mChangingConfigurations;
    }
    
    public int getColor() {
        return mState.mUseColor;
    }

    @Override
    public ConstantState getConstantState() {
        mState.mChangingConfigurations = getChangingConfigurations();
        return mState;
    }

    @Override
    public int getOpacity() {
        switch (mState.mUseColor >>> 24) {
            case 255:   return PixelFormat.OPAQUE;
            case 0:     return PixelFormat.TRANSPARENT;
        }
        return PixelFormat.TRANSLUCENT;
    }
    
    @Override
    public Drawable mutate() {
        // A new state is built from the current one only on the first mutate, so afterwards this
        // drawable no longer holds the shared state instance.
        if (!mMutated && super.mutate() == this) {
            mState = new RoundColorState(mState);
            mMutated = true;
        }
        return this;
    }
    
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // In circle mode the radius follows half the height, using integer division: bounds 41px
        // tall give a radius of 20.
        if (mState.mCircleRound) {
            mState.mRoundRate = bounds.height() / 2;
        }
    }
    
    @Override
    public void setAlpha(int alpha) {

        // Maps 0..255 onto 0..256 so that 255 keeps the base alpha: with base alpha 200, an input
        // of 255 gives 200*256>>8 = 200, and an input of 128 becomes 129, giving 200*129>>8 = 100.
        alpha += alpha >> 7; // make it 0..256
        int baseAlpha = mState.mBaseColor >>> 24;
        int useAlpha = baseAlpha * alpha >> 8;

        int oldUseColor = mState.mUseColor;
        // The left shift followed by an unsigned right shift of 8 bits clears the base color's
        // alpha byte, and the scaled alpha is put in its place.
        mState.mUseColor = (mState.mBaseColor << 8 >>> 8) | (useAlpha << 24);
        if (oldUseColor != mState.mUseColor) {
            invalidateSelf();
        }
    }

    public void setColor(int color) {
        // Sets both the base and the use color, so any earlier alpha scaling from setAlpha is
        // dropped.
        if (mState.mBaseColor != color || mState.mUseColor != color) {
            invalidateSelf();
            mState.mBaseColor = mState.mUseColor = color;
        }
    }

    public void setColorCircle(int color, boolean circle) {
        if (mState.mBaseColor != color || mState.mUseColor != color || mState.mCircleRound != circle) {
            invalidateSelf();
            mState.mBaseColor = mState.mUseColor = color;
            mState.mCircleRound = circle;
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }
    
    public void setColorRate(int color, float roundRate) {
        if (mState.mBaseColor != color || mState.mUseColor != color || mState.mRoundRate != roundRate) {
            invalidateSelf();
            mState.mBaseColor = mState.mUseColor = color;
            mState.mRoundRate = roundRate;
        }
    }
    

}
