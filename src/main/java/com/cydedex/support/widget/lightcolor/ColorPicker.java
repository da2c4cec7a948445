/*
 * A rotating color ring with two fixed triangular pointers at its top marks the selected color.
 * Dragging on the ring turns it, and the angle under the pointers is mapped to a color. In rainbow
 * mode that angle becomes the hue; in white mode it becomes the blue channel of a white-to-yellow
 * color. onMeasure derives the ring radius and the pointer geometry that onDraw uses, so
 * measurement must run before drawing. Touch handling and setColor/setColorAngle share mAngle
 * (radians) and mHSV, and the listener is told the final angle in degrees when a drag ends.
 */
package com.cydedex.support.widget.lightcolor;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;

/**
 * 类注释：颜色环控件
 */
public class ColorPicker extends View {

	private static final String STATE_PARENT = "parent";
	private static final String STATE_ANGLE = "angle";
	private static final String STATE_COLOR = "color";
	private static final String STATE_SHOW_OLD_COLOR = "showColor";

	private int mColorWheelThickness;
	private int mColorWheelRadius;
	private int mPreferredColorWheelRadius;
	private int mColorCenterRadius;
	private int mPreferredColorCenterRadius;
	private int mColorCenterHaloRadius;
	private int mPreferredColorCenterHaloRadius;
	/**
	 * Holds a color int for the outer pointer, not a Paint; onDraw copies it into
	 * mPointerHaloPaint.
	 */
	private int mColorPointerHaloPaint;
	private int mColorPointerHaloRadius;
	private boolean mColorWheelColorIsWhite;
	private int mColor;
    /**
     * Radius of the ring's outer edge (wheel radius plus half the stroke); the inner pointer's arc
     * lies on it.
     */
    int mColorWheelRadiusExtends;
    /**
     * Outer edge radius pushed out by the x3 dimension, so the halo pointer's arc sits just beyond
     * the ring.
     */
    int mColorWheelRadiusExtends1;

	private RectF mColorWheelRectangle = new RectF();
	private RectF mCenterRectangle = new RectF();

	private Paint mColorWheelPaint;
	private Paint mPointerColor;
	private Paint mPointerHaloPaint;

	private float mTranslationOffset;
	/**
	 * Current rotation in radians, kept in [0, 2π) by touch handling; the color under the pointers
	 * is derived from it.
	 */
	private float mAngle;
	private float[] mHSV = new float[3];

	private OnColorPickerChangedListener mOnColorPickerChangedListener;

	private boolean mShowCenterOldColor;
	private Shader mSweepGradient;
	private boolean mUserIsMovingPointer = false;
    /**
     * Change in touch angle during the latest ACTION_MOVE, subtracted from mAngle.
     */
    double mRotatedAngle = 0;
    /**
     * Touch angle from the previous event, so each move applies only the increment since the last
     * one.
     */
    double startAngle = 0;
    int outerPointerWidth;
    float outerPointerGap;
    float innerPointerGap;
    float outerPointerX;
    float outerPointerY;
    float innerPointerX;
    float innerPointerY;
    int innerPointerWidth;
    /**
     * mTheta/mTheta1 are the angles the inner and outer pointer arcs span, and mAlpha/mAlpha1 are
     * their halves, set in onMeasure.
     */
    double mTheta;
    double mTheta1;
    double mAlpha;
    double mAlpha1;

	public ColorPicker(Context context) {
		super(context);
		init(null, 0);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * Returns the polar angle of (x, y) in [0, 2π), measured from the positive x axis toward
	 * positive y (downward on screen). atan alone only covers half the circle, so each quadrant
	 * adds π or 2π: for (-1, 1) atan gives -π/4 and adding π yields 3π/4.
	 */
	private double calculateAngle(float x, float y){
	    double angle = 0;
	    if (y > 0) {
            if (x == 0) {
                angle = Math.PI / 2;
            }
            else if(x > 0){
                angle = Math.atan(y/x);
            }
            else{
                angle = Math.PI + Math.atan(y/x);
            }
        } else if(y < 0){
            if (x == 0) {
                angle = 3 * Math.PI / 2;
            }
            else if(x > 0){
                angle = 2 * Math.PI + Math.atan(y/x);
            }
            else{
                angle = Math.PI + Math.atan(y/x);
            }
        }
        else{
            // On the x axis; the origin itself also falls here and yields π.
            angle = x > 0 ? 0 : Math.PI;
        }
	    return angle;
	}
	
	/**
	 * Reads sizes and the pointer color from attributes, falling back to dimension resources, then
	 * builds the ring gradient and paints.
	 */
	private void init(AttributeSet attrs, int defStyle) {
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.ColorPicker, defStyle, 0);
		Resources b = getContext().getResources();

		mColorWheelThickness = a.getDimensionPixelSize(
				R.styleable.ColorPicker_color_wheel_thickness, b
						.getDimensionPixelSize(R.dimen.color_wheel_thickness));
		mPreferredColorWheelRadius = mColorWheelRadius = a.getDimensionPixelSize(
				R.styleable.ColorPicker_color_wheel_radius, b
						.getDimensionPixelSize(R.dimen.color_wheel_radius));

		mPreferredColorCenterRadius = mColorCenterRadius = a
				.getDimensionPixelSize(
						R.styleable.ColorPicker_color_center_radius,
						b.getDimensionPixelSize(R.dimen.color_center_radius));

		mPreferredColorCenterHaloRadius = mColorCenterHaloRadius = a
				.getDimensionPixelSize(
						R.styleable.ColorPicker_color_center_halo_radius,
						b.getDimensionPixelSize(R.dimen.color_center_halo_radius));

		mColorPointerHaloRadius = a.getDimensionPixelSize(
				R.styleable.ColorPicker_color_pointer_halo_radius,
				b.getDimensionPixelSize(R.dimen.color_pointer_halo_radius));

		mColorPointerHaloPaint = a.getColor(R.styleable.ColorPicker_color_pointer_halo_color, Color.WHITE);

		mColorWheelColorIsWhite = a.getBoolean(
				R.styleable.ColorPicker_color_wheel_color_is_white, false);

		a.recycle();

		// Rainbow mode: seven stops at 60° hue steps, ending on red again so the sweep joins
		// seamlessly at 360°.
		if (!mColorWheelColorIsWhite) {
	        int[] colorWheels = new int[] { Color.HSVToColor(new float[]{0, 1, 1 }),
	                Color.HSVToColor(new float[]{60, 1, 1 }),
	                Color.HSVToColor(new float[]{120, 1, 1 }),
	                Color.HSVToColor(new float[]{180, 1, 1 }),
	                Color.HSVToColor(new float[]{240, 1, 1 }),
	                Color.HSVToColor(new float[]{300, 1, 1 }),
	                Color.HSVToColor(new float[]{0, 1, 1 })
	               };
            
		    mSweepGradient = new SweepGradient(0, 0, colorWheels,
                    null);
		    mHSV = new float[] { 0f, 1f, 1f };
		}else{
		    // White mode: white, yellow, white, so the ring fades to yellow halfway round and
		    // back; the starting color is white.
		    int[] colorWheels = new int[] {
		            Color.argb(255, 255, 255, 255),
                    Color.argb(255, 255, 255, 0),
                    Color.argb(255, 255, 255, 255),
                   };
		     int color = Color.argb(255, 255, 255, 255);
	            Color.colorToHSV(color, mHSV);
	            
		    mSweepGradient = new SweepGradient(0, 0, colorWheels,
                    null);
		}
		// The first color equals the gradient's first stop, matching angle zero.
		mAngle = 0;
		mColor = Color.HSVToColor(mHSV);

		// Paint for the color wheel.
		mColorWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mColorWheelPaint.setShader(mSweepGradient);
		mColorWheelPaint.setStyle(Paint.Style.STROKE);
		mColorWheelPaint.setStrokeWidth(mColorWheelThickness);

		// Paint for the halo of the pointer.
		mPointerHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPointerHaloPaint.setColor(Color.WHITE);
		
		//color paint for pointer
		mPointerColor  = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPointerColor.setColor(mColor);
		
		mShowCenterOldColor = false;
	}

	public float getAngle() {
		return mAngle;
	}

	public int getColor() {
		return mColor;
	}

	public OnColorPickerChangedListener getOnColorChangedListener() {
		return mOnColorPickerChangedListener;
	}

	/**
	 * Draws in a coordinate system centered on the view; only the ring rotates, while the pointers
	 * stay pointing straight up.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// All of our positions are using our internal coordinate system.
		// Instead of translating them we let Canvas do the work for us.
		canvas.translate(mTranslationOffset, mTranslationOffset);
		
		// Turns the ring by -mAngle and another -90° so the gradient's start, which SweepGradient
		// places on the positive x axis, moves up under the pointers when mAngle is 0.
		canvas.rotate((float) (-Math.toDegrees(mAngle) - 90));
		
		// Draw the Color Wheel.
        canvas.drawOval(mColorWheelRectangle, mColorWheelPaint);
        // Undoes the rotation before drawing the pointers, keeping them fixed at the top.
        canvas.rotate((float) (Math.toDegrees(mAngle) + 90));
        //draw outer pointer
        Path outerPointer = new Path();
        // The tip sits nearer the center at -outerPointerY; the side edge goes to the left chord
        // end at (-outerPointerWidth, -outerPointerX).
        outerPointer.moveTo(0, -outerPointerY);
        outerPointer.lineTo(-outerPointerWidth, -outerPointerX);
        // The arc starts mAlpha1 left of straight up (-90° in Android arc angles) and sweeps
        // mTheta1, so it is centered on the top and ends at the right chord end before the path
        // returns to the tip.
        outerPointer.arcTo(new RectF(-mColorWheelRadiusExtends1, 
                -mColorWheelRadiusExtends1, 
                mColorWheelRadiusExtends1, 
                mColorWheelRadiusExtends1), 
                (float) (-90 - mAlpha1 / Math.PI * 180), 
                (float) (mTheta1 / Math.PI * 180));
        outerPointer.lineTo(0, -outerPointerY);
        outerPointer.close();
        // Alpha is reapplied after setColor, which replaces it; 220 of 255 keeps the halo slightly
        // translucent.
        mPointerHaloPaint.setColor(mColorPointerHaloPaint);
        mPointerHaloPaint.setAlpha(220);
        CornerPathEffect effects = new CornerPathEffect(getResources().getDimensionPixelSize(R.dimen.x2));  
        mPointerHaloPaint.setPathEffect(effects); 
        canvas.drawPath(outerPointer, mPointerHaloPaint);
        //draw inner pointer
        outerPointer.reset();
        // The inner pointer reuses the same Path with the smaller width and the ring's outer
        // radius, filled with the current color.
        outerPointer.moveTo(0, -innerPointerY);
        outerPointer.lineTo(-innerPointerWidth, -innerPointerX);
        outerPointer.arcTo(new RectF(-mColorWheelRadiusExtends, 
                -mColorWheelRadiusExtends, 
                mColorWheelRadiusExtends, 
                mColorWheelRadiusExtends), 
                (float) (-90 - mAlpha / Math.PI * 180), 
                (float) (mTheta / Math.PI * 180));
        outerPointer.lineTo(0, -innerPointerY);
        outerPointer.close();
        CornerPathEffect effects2 = new CornerPathEffect(getResources().getDimensionPixelSize(R.dimen.x1));  
        mPointerColor.setPathEffect(effects2);
        canvas.drawPath(outerPointer, mPointerColor);
	}

	/**
	 * Measures a square view, then sizes the ring and the pointer geometry from that square.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Try for a width based on our minimum
		int minw = (mPreferredColorWheelRadius + mColorPointerHaloRadius) * 2;

		int w = widthMeasureSpec;
		int wMode = MeasureSpec.getMode(w);
		int wSize = MeasureSpec.getSize(w);

		int h = heightMeasureSpec;
		int hMode = MeasureSpec.getMode(h);
		int hSize = MeasureSpec.getSize(h);

		int width;
		int height;

		// Measure Width
		switch (wMode) {
		case MeasureSpec.EXACTLY:
			// Must be this big
			width = wSize;
			break;
		case MeasureSpec.AT_MOST:
			// Can't be bigger than...
			width = Math.min(minw, wSize);
			break;
		case MeasureSpec.UNSPECIFIED:
		default:
			// Be whatever you want
			width = minw;
			break;
		}

		// Measure Height
		switch (hMode) {
		case MeasureSpec.EXACTLY:
			// Must be this big
			height = hSize;
			break;
		case MeasureSpec.AT_MOST:
			// Can't be bigger than...
			height = Math.min(minw, hSize);
			break;
		case MeasureSpec.UNSPECIFIED:
		default:
			// Be whatever you want
			height = minw;
			break;
		}

		// Square the dial
		int min = Math.min(width, height);
		// Keeps the smaller side so the ring always fits; for a 600×400 area the view becomes
		// 400×400.
		width = min;
		height = min;
		setMeasuredDimension(width, height);
		// Center of the square, subtracted from touch points and applied as a translation in
		// onDraw.
		mTranslationOffset = width / 2;
		// Leaves room for the stroke and pointer halo: width 400, thickness 40, halo 20 gives
		// radius 170.
		mColorWheelRadius = (width - mColorWheelThickness - mColorPointerHaloRadius) / 2;

		// Fill the rectangle instances.
		mColorWheelRectangle.set(-mColorWheelRadius, -mColorWheelRadius,
				mColorWheelRadius, mColorWheelRadius);

		// Center radii scale by the same ratio the ring radius changed from its preferred value.
		mColorCenterRadius = (int) (mPreferredColorCenterRadius * ((float) mColorWheelRadius / (float) mPreferredColorWheelRadius));
		mColorCenterHaloRadius = (int) (mPreferredColorCenterHaloRadius * ((float) mColorWheelRadius / (float) mPreferredColorWheelRadius));
		mCenterRectangle.set(-mColorCenterRadius, -mColorCenterRadius,
				mColorCenterRadius, mColorCenterRadius);
		mColorWheelRadiusExtends1 = mColorWheelRadius + mColorWheelThickness / 2 + (getResources().getDimensionPixelSize(R.dimen.x3));
		outerPointerWidth = getResources().getDimensionPixelSize(R.dimen.x15);
		// Angle of a chord whose length is twice the pointer width, from c² = 2R²(1 - cos θ). The
		// width must not exceed the radius, or the acos argument drops below -1 and the result is
		// NaN.
		mTheta1 = Math.acos(1 - (outerPointerWidth*2*outerPointerWidth*1.0)
                    / mColorWheelRadiusExtends1 / mColorWheelRadiusExtends1);
		mAlpha1 = mTheta1 / 2;
        // Distance from the center to that chord; its endpoints sit at x = ±outerPointerWidth.
        outerPointerX = (float) (mColorWheelRadiusExtends1 * Math.cos(mAlpha1));
        outerPointerGap = mColorWheelRadiusExtends1 - outerPointerX;
        // Moves the tip inward by width·√3, the height of an equilateral triangle with side
        // 2·width, so the pointer is an equilateral triangle whose outer side is bowed into an
        // arc.
        outerPointerY = outerPointerX - outerPointerWidth*1.73205f;
        mColorWheelRadiusExtends = mColorWheelRadius + mColorWheelThickness/2;
        innerPointerWidth = getResources().getDimensionPixelSize(R.dimen.x12);
        mTheta = Math.acos(1 - (innerPointerWidth*2*innerPointerWidth*1.0)
            / mColorWheelRadiusExtends / mColorWheelRadiusExtends);
        mAlpha = mTheta / 2;
        innerPointerX = (float) (mColorWheelRadiusExtends * Math.cos(mAlpha));
        innerPointerGap = mColorWheelRadiusExtends - innerPointerX;
        innerPointerY = innerPointerX - innerPointerWidth*1.73205f;
	}

	/**
	 * Claims the gesture only when it starts on the ring, then turns the ring by the change in
	 * touch angle.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		getParent().requestDisallowInterceptTouchEvent(true);
		// Convert coordinates to our internal coordinate system
		float x = event.getX() - mTranslationOffset;
		float y = event.getY() - mTranslationOffset;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startAngle = calculateAngle(x, y);
		    // Check whether the user pressed on the color wheel ring.
		     double distanceToCenter = x * x + y * y;
		     // Accepts touches within mColorPointerHaloRadius of the ring's centerline radius on
		     // either side.
		     if (!(Math.sqrt(distanceToCenter) <= mColorWheelRadius + mColorPointerHaloRadius
                 && Math.sqrt(distanceToCenter) >= mColorWheelRadius - mColorPointerHaloRadius)) {
		         // Lets the parent take the gesture back and returns false so later events in it
		         // are not delivered here.
		         getParent().requestDisallowInterceptTouchEvent(false);
		         return false;
            }
            else{
                mUserIsMovingPointer = true;
            }
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mUserIsMovingPointer) {
		        double touchAngle = calculateAngle(x, y);
                mRotatedAngle = touchAngle - startAngle;
                startAngle = touchAngle;
                // Subtracted because the ring is drawn rotated by -mAngle; startAngle 1.0 and
                // touchAngle 1.2 turn mAngle from 0.5 to 0.3, following the finger.
                mAngle -= mRotatedAngle;
                if (mAngle < 0) {
                    mAngle += (2 * Math.PI);
                }
                else if(mAngle >= (2 * Math.PI)){
                    mAngle -= (2 * Math.PI);
                }
                // Updates the color and pointer on every move, but the listener is not called
                // here.
                setColorAngle((float) Math.toDegrees(mAngle));
			} else {
				getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		// Reports the angle in degrees as a final change; no intermediate values are sent during
		// the drag.
		case MotionEvent.ACTION_UP:
			mUserIsMovingPointer = false;
			if (mOnColorPickerChangedListener != null) {
		        float degree = (float) Math.toDegrees(mAngle);
				mOnColorPickerChangedListener.onColorPickerChanged(degree, true);
			}
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * Stores the value directly as mAngle, which onDraw treats as radians, and leaves the color
	 * unchanged.
	 */
	public void setAngle(float angle) {
		mAngle = angle;
		invalidate();
	}

	/**
	 * Set the selected color.
	 * 
	 * @param color
	 */
	public void setColor(int color) {
			// Also rotates the ring so the color sits under the pointers; does not notify the
			// listener.
			mColor = color;
			// Keep the HSV values up to date.
			Color.colorToHSV(color, mHSV);
			// In rainbow mode the hue in degrees is the angle.
			mAngle = (float) Math.toRadians(mHSV[0]);
			if (mColorWheelColorIsWhite) {
			    // In white mode blue 255 maps to 0° and blue 0 to 180°, the inverse of
			    // setColorAngle over that half of the ring.
			    mAngle = (float) Math.toRadians(180 - Color.blue(color) / 255f * 180);
			}
			mPointerColor.setColor(color);
			invalidate();
	}
	/**
	 * Takes degrees in [0, 360). Rainbow mode changes only the hue, keeping saturation and value
	 * in mHSV.
	 */
	public void setColorAngle(float angle) {
	    if (!mColorWheelColorIsWhite) {
	        mHSV[0] = angle;
	        mAngle = (float) Math.toRadians(angle);
	        mColor = Color.HSVToColor(mHSV);
		}else{
		    mAngle = (float) Math.toRadians(angle);
		    // Blue falls from 255 at 0° to 0 at 180° and rises again to 360°; at 90° it is 127.
		    // Red and green stay 255, so results range from white to yellow.
		    int color = Color.argb(255, 255, 255, (int)(Math.abs(angle - 180) / 180 * 255));
		    Color.colorToHSV(color, mHSV);
		    mColor = Color.HSVToColor(mHSV);
		}
		mPointerColor.setColor(mColor);
		invalidate();
	}

	public void setOnColorPickerChangedListener(
			OnColorPickerChangedListener onColorPickerChangedListener) {
		mOnColorPickerChangedListener = onColorPickerChangedListener;
	}

	/**
	 * 接口注释：监听
	 * 
	 */
	public interface OnColorPickerChangedListener {
		/**
		 * color carries the ring angle in degrees, not a color int.
		 */
		void onColorPickerChanged(float color, boolean set);
	}

}
