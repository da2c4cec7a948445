/*
 * Drawable that fills its bounds with one color as a rounded rectangle. The corner radius is
 * either a fixed value or, in circle mode, half the bounds height, recalculated on each bounds
 * change. Colors, radius and mode live in a RoundColorState. The private constructor copies the
 * given state, so drawables made by newDrawable start equal but change independently. setAlpha
 * scales the base color's alpha into the color actually drawn.
 */
package com.cydedex.support.widget.timeview;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Drawable used to
 * represent a solid color abstract rounded corner interface.
 */
public class RoundColorDrawable extends Drawable {

	/**
	 * Corner radius in pixels used by the single-argument constructor.
	 */
	public static final float DEF_ROUNDRECT_RATE = 10f;

	private final Paint mPaint = new Paint();
	private RoundColorState mState;
	private boolean mMutated;

	public RoundColorDrawable(int baseColor) {
		this(baseColor, DEF_ROUNDRECT_RATE);
	}
	/**
	 * @param baseColor
	 * @param roundrectradio roundRect radio
	 */
	public RoundColorDrawable(int baseColor, float roundrectradio) {
		this((RoundColorState) null);
		setColorRate(baseColor, roundrectradio);
	}

	/**
	 * true selects circle mode; the radius stays 0 until bounds are first set.
	 */
	public RoundColorDrawable(int baseColor, boolean motoaValue) {
		this((RoundColorState) null);
		setColorCircle(baseColor, motoaValue);
	}

	private RoundColorDrawable(RoundColorState state) {
		mState = new RoundColorState(state);
	}

	@Override
	public void draw(Canvas canvas) {
		// Draw if we have any alpha.
		final int col = mState.mUseColor;
		// The top byte is alpha, so a fully transparent color draws nothing.
		if ((col >>> 24) != 0) {
			mPaint.setColor(col);
			RectF drawRect = new RectF(getBounds());
			canvas.drawRoundRect(drawRect,
					mState.mRoundRate, mState.mRoundRate, mPaint);
		}
	}

	@SuppressLint("Override")
	@Override
	public int getAlpha() {
		return		mState.mUseColor >>> 24;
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
		// Refreshes the recorded configuration flags before handing the state out.
		mState.mChangingConfigurations = getChangingConfigurations();
		return mState;
	}

	@Override
	public int getOpacity() {
		switch (mState.mUseColor >>> 24) {
		case 255:
			return PixelFormat.OPAQUE;
		case 0:
			return PixelFormat.TRANSPARENT;
		}
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public Drawable mutate() {
		// Copies the state once, so later setters change only this drawable; further calls return
		// this without copying again.
		if (!mMutated && super.mutate() == this) {
			mState = new RoundColorState(mState);
			mMutated = true;
		}
		return this;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
        if(mState.mCircleRound)
        {
        	// Uses integer division, so a height of 41 gives a radius of 20; this replaces any
        	// radius set earlier.
        	mState.mRoundRate = bounds.height()/2;
        }
	}

	@Override
	public void setAlpha(int alpha) {
		int baseAlpha = mState.mBaseColor >>> 24;
		// Scales the base alpha by alpha/255 using a shift. alpha + (alpha >> 7) turns 255 into
		// 256, so full alpha keeps the base alpha exactly. For example, base 255 with alpha 128
		// gives 255*129 >> 8 = 128.
		int useAlpha = baseAlpha * (alpha + (alpha >> 7)) >> 8;
		int useColor = mState.mUseColor;
		// Keeps the base color's RGB bytes and replaces its alpha byte with the scaled one.
		mState.mUseColor = (useAlpha << 24) | (mState.mBaseColor << 8) >>> 8;
		if (useColor != mState.mUseColor) {
			invalidateSelf();
		}
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		// Ignore, we don't support filters.
	}

	public void setColor(int baseColor) {
		// Sets both colors, discarding any alpha scaling applied by setAlpha.
		if (mState.mBaseColor != baseColor || mState.mUseColor != baseColor) {
			invalidateSelf();
			mState.mUseColor = mState.mBaseColor = baseColor;
		}
	}

	public void setColorCircle(int baseColor, boolean limit) {
		if (mState.mBaseColor != baseColor || mState.mUseColor != baseColor ||
				mState.mCircleRound != limit) {
			invalidateSelf();
			mState.mUseColor = mState.mBaseColor = baseColor;
			mState.mCircleRound = limit;
		}
	}

	public void setColorRate(int baseColor, float roundrateio){
		if (mState.mBaseColor != baseColor || mState.mUseColor != baseColor ||
				mState.mRoundRate != roundrateio) {
			invalidateSelf();
			mState.mUseColor = mState.mBaseColor = baseColor;
			mState.mRoundRate = roundrateio;
		}
	}

	private class RoundColorState extends ConstantState {
		int mBaseColor;
		int mUseColor;
		int mChangingConfigurations;
		float mRoundRate;
		boolean mCircleRound = false;
		/**
		 * A null orig leaves every field zero or false.
		 */
		RoundColorState(RoundColorState orig) {
			if (orig != null) {
				mBaseColor = orig.mBaseColor;
				mUseColor = orig.mUseColor;
				mRoundRate = orig.mRoundRate;
				mCircleRound = orig.mCircleRound;
				mChangingConfigurations = orig.mChangingConfigurations;
			}
		}

		@Override
		public int getChangingConfigurations() {
			return mChangingConfigurations;
		}

		@Override
		public Drawable newDrawable() {
			return new RoundColorDrawable(this);
		}

		@Override
		public Drawable newDrawable(Resources res) {
			// Resources are not used; both overloads build the same drawable.
			return new RoundColorDrawable(this);
		}
	}
}
