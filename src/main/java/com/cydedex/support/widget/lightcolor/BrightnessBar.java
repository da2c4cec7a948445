package com.cydedex.support.widget.lightcolor;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;

/**
 * Custom view that shows a bar that can be used to pick a brightness.
 * 
 */
public class BrightnessBar extends View
{
	/**
	 * Orientation is kept as a boolean. True means horizontal, which is also the default for the
	 * bar_orientation_horizontal attribute.
	 */
	private static final boolean ORIENTATION_VERTICAL = false;
	private static final boolean ORIENTATION_HORIZONTAL = true;
	private static final boolean ORIENTATION_DEFAULT = ORIENTATION_HORIZONTAL;

	private static final String STATE_PARENT = "parent";
	private static final String STATE_COLOR = "color";
	private static final String STATE_SATURATION = "saturation";

	private RectF mBarRect = new RectF();

	private Paint mBarPaint;
	private Paint mBarPointerHaloPaint;
	private Paint mBarPointerPaint;

	private int mBarThickness;
	private int mBarLength;
	private int mPreferredBarLength;
	private int mBarPointerPosition;
	private int mBarPointerHaloRadius;
	private int mSubBarColor;

	private boolean mOrientation;
	private int mColor;
	private float[] mHSVColor = new float[3];
	
	private float mBrightness = 1f;

	private float mSatToPosFactor;
	private float mPosToSatFactor;


    private OnBrightnessChangedListener mOnBrightnessChangedListener;

	private boolean mIsMovingPointer;

	public BrightnessBar(Context context) {
		super(context);
		init(null, 0);
	}

	public BrightnessBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public BrightnessBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * Calculate the Brightness using the given coordinate of the bar and
	 * report it to the listener.
	 * 
	 * @param coord
	 *            The coordinate of the bar.
	 * @param setBrightness
	 *            Whether the change is final.
	 */
	private void calculateColor(int coord, boolean setBrightness) {
		// The track starts one halo radius in from the view edge. The touch coordinate is shifted
		// into track space and clamped to [0, mBarLength].
		coord = coord - mBarPointerHaloRadius;
		if (coord < 0) {
			coord = 0;
		} else if (coord > mBarLength) {
			coord = mBarLength;
		}
		// mPosToSatFactor is 1 / mBarLength, so brightness is the fraction of the track. With a
		// 600 px track, coord 300 gives 0.5.
		float Brightness = mPosToSatFactor * coord;
		
		// The lower bound is 0.01, so the listener never receives zero brightness, matching the
		// clamp in setBrightness.
		if(Brightness < 0.01f)
			Brightness = 0.01f;
		
		if(Brightness > 1f)
			Brightness = 1f;

		mBrightness = Brightness;

		if (mOnBrightnessChangedListener != null) {
			mOnBrightnessChangedListener.onBrightnessChanged(Brightness, setBrightness);
		}
	}

	private void init(AttributeSet attrs, int defStyle) {
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.ColorBars, defStyle, 0);
		
		Resources b = getContext().getResources();

		mBarThickness = a.getDimensionPixelSize(R.styleable.ColorBars_bar_thickness, b.getDimensionPixelSize(R.dimen.x3));
		// Without an attribute the preferred length is the full screen width. onMeasure later
		// shrinks the real length to fit the space offered.
		mBarLength = a.getDimensionPixelSize(R.styleable.ColorBars_bar_length, DisplayUtils.getScreenWidth(getContext()));
		mPreferredBarLength = mBarLength;

		mBarPointerHaloRadius = a.getDimensionPixelSize(
				R.styleable.ColorBars_bar_pointer_halo_radius, b.getDimensionPixelSize(R.dimen.bar_pointer_halo_radius));

		mOrientation = a.getBoolean(R.styleable.ColorBars_bar_orientation_horizontal, ORIENTATION_DEFAULT);

		mColor = a.getColor(R.styleable.ColorBars_bar_color, getResources().getColor(R.color.color_accent));
		mSubBarColor = a.getColor(R.styleable.ColorBars_sub_bar_color, getResources().getColor(R.color.gray_9));

		a.recycle();

		mBarPaint = new Paint();
		// The pointer starts at the right end of the track, matching the initial brightness of 1.
		mBarPointerPosition = mBarLength + mBarPointerHaloRadius;
        
		mBarPointerHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBarPointerHaloPaint.setColor(Color.WHITE);
		mBarPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBarPointerPaint.setColor(Color.WHITE);

		// Recomputed in onSizeChanged once the real track length is known.
		mPosToSatFactor = 1 / (float) mBarLength;
		mSatToPosFactor = (float) mBarLength / 1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		//bar color
		mBarPaint.setColor(mColor);
		// The part left of the pointer is filled with the bar color and the rest with the sub
		// color, so the filled length shows the brightness.
		canvas.drawRect(mBarRect.left, mBarRect.top, mBarPointerPosition, mBarRect.bottom, mBarPaint);
		
		//bar sub color
        mBarPaint.setColor(mSubBarColor);
        canvas.drawRect(mBarPointerPosition, mBarRect.top, mBarRect.right, mBarRect.bottom, mBarPaint);
		
        //draw pointer
		mBarPaint.setColor(mColor);
		// In vertical mode the pointer's x is fixed at the halo radius.
		int pointerPosition = mOrientation==ORIENTATION_HORIZONTAL ? mBarPointerPosition
				: mBarPointerHaloRadius;
		    Drawable d = getResources().getDrawable(R.drawable.thumb_saturation_bar);
		    
		    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		    // Centers the thumb horizontally on the pointer and shifts it down by half the bar
		    // thickness. The translate below undoes this so the canvas is left as it was.
		    canvas.translate(pointerPosition - d.getIntrinsicWidth()/2, (mBarRect.bottom - mBarRect.top)/2);
		    d.draw(canvas);
		    canvas.translate(d.getIntrinsicWidth()/2 - pointerPosition, -(mBarRect.bottom - mBarRect.top)/2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Try for a width based on our minimum
		int minw = mPreferredBarLength + mBarPointerHaloRadius * 2;

		// Here "width" is the length along the bar's axis, taken from the height spec when
		// vertical.
		int w = mOrientation==ORIENTATION_HORIZONTAL ? widthMeasureSpec
				: heightMeasureSpec;
		int wMode = MeasureSpec.getMode(w);
		int wSize = MeasureSpec.getSize(w);

		int widthSize;

		switch (wMode) {
		case MeasureSpec.AT_MOST:
			// Use the smaller of the measured size and our minimum
			widthSize = Math.min(minw, wSize);
			break;
		case MeasureSpec.EXACTLY:
			// Use the measured size
			widthSize = wSize;
			break;
		case MeasureSpec.UNSPECIFIED:
		default:
			widthSize = minw;
			break;
		}

		// The track gets what remains after the two halo margins. Across the axis the view is
		// always two halo radii thick.
		mBarLength = widthSize - mBarPointerHaloRadius * 2;
		if (mOrientation==ORIENTATION_HORIZONTAL)
			setMeasuredDimension(mBarLength + mBarPointerHaloRadius * 2,
					mBarPointerHaloRadius * 2);
		else
			setMeasuredDimension(mBarPointerHaloRadius * 2, mBarLength
					+ mBarPointerHaloRadius * 2);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (mOrientation==ORIENTATION_HORIZONTAL) {
			mBarLength = w - mBarPointerHaloRadius * 2;
			// The track rect is centered across the axis at one halo radius, with the configured
			// thickness.
			mBarRect.set(mBarPointerHaloRadius, mBarPointerHaloRadius
					- mBarThickness / 2, mBarLength + mBarPointerHaloRadius,
					mBarPointerHaloRadius + mBarThickness / 2);
		} else {
			mBarLength = h - mBarPointerHaloRadius * 2;
			mBarRect.set(mBarPointerHaloRadius - mBarThickness / 2,
					mBarPointerHaloRadius, mBarPointerHaloRadius
							+ mBarThickness / 2, mBarLength
							+ mBarPointerHaloRadius);
		}

		mPosToSatFactor = 1 / (float) mBarLength;
		mSatToPosFactor = (float) mBarLength / 1;

		//calculate position for pointer
		if (!isInEditMode()) {
			// Rebuilds the pointer from the stored brightness. A 600 px track, halo 20 and
			// brightness 0.5 give 320.
			mBarPointerPosition = Math.round((mSatToPosFactor * mBrightness) + mBarPointerHaloRadius);
		} else
			mBarPointerPosition = mBarLength
					+ mBarPointerHaloRadius;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Keeps a scrolling parent from taking over the drag once this view has the touch.
		getParent().requestDisallowInterceptTouchEvent(true);
		float pos = mOrientation==ORIENTATION_HORIZONTAL ? event.getX()
				: event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mIsMovingPointer = true;
			// Presses and drags outside the track are ignored, leaving the pointer where it was.
			if (pos >= mBarPointerHaloRadius
					&& pos <= mBarPointerHaloRadius + mBarLength) {
				mBarPointerPosition = Math.round(pos);
				calculateColor(Math.round(pos), false);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mIsMovingPointer) {
				if (pos >= mBarPointerHaloRadius
						&& pos <= mBarPointerHaloRadius + mBarLength) {
					mBarPointerPosition = Math.round(pos);
					calculateColor(Math.round(pos), false);
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// The final value is reported at the pointer's position, so it matches what the bar
			// shows. The pointer is not moved here.
			calculateColor(mBarPointerPosition, true);
			mIsMovingPointer = false;
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Set the Brightness of this Bar to display.
	 * 
	 * @param brightness in [0, 1]
	 */
	public void setBrightness(float brightness) {
		// The position uses the argument as given and truncates it, while mBrightness is clamped
		// to [0.01, 1]. No listener is called, since only user changes are reported.
		mBarPointerPosition = (int) ((brightness * mSatToPosFactor) + mBarPointerHaloRadius);
		if(brightness < 0.01f){
			mBrightness = 0.01f;
		}else if(brightness > 1f){
			mBrightness  = 1f;
		}else {
			mBrightness = brightness;
		}
		Logger.logInfo("brightness--------------" + mBrightness);
		invalidate();
	}

    /**
     * Set the color of the bar and the pointer
     *
     * @param color the new color
     */
    public void setColor(int color){
        mBarPointerPaint.setColor(color);
        mColor = color;
        invalidate();
    }

	/**
	 * Set a OnBrightnessChangedListener for this bar to use.
	 * 
	 * @param listener
	 */
	public void setOnBrightnessChangedListener(OnBrightnessChangedListener listener) {
		mOnBrightnessChangedListener = listener;
	}


	/**
	 * An interface to get informed when the Brightness is changed. This will
	 * only report changes made by the user.
	 * 
	 */
	public interface OnBrightnessChangedListener {
		/**
		 * Notification that the brightness has changed.
		 * 
		 * @param brightness
		 *            The Brightness set on this Bar.
		 * @param set
		 *            Whether the change is final.
		 */
		void onBrightnessChanged(float brightness, boolean set);
	}
}
