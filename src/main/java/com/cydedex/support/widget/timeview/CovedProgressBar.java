/*
 * Custom view that draws a pill-shaped progress bar with an optional percentage label centered on
 * top. The bar has a border-colored outline, a white inner area, and a fill that grows from the
 * left cap, through the straight middle, into the right cap as progress goes from 0 to 100. onDraw
 * derives all geometry from the current width and height on every pass and ends by requesting
 * another draw. Changes to mProgress, from setmProgress or from the animator started by setDone,
 * therefore show on the following frame.
 */
package com.cydedex.support.widget.timeview;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.cydedex.R;

import java.text.DecimalFormat;

public class CovedProgressBar extends View {
	private Paint mPaint = new Paint();
	/**
	 * Width of the border ring; the white inner shapes are drawn this much smaller than the outer
	 * ones.
	 */
	private float mInnerStroke = 2;
	/**
	 * Gap between the outline and the fill, kept on every side of the fill area.
	 */
	private float mDistance = 8;
	/**
	 * Percent from 0 to 100; this starting value applies only with the one-argument constructor.
	 */
	private float mProgress = 98;
	private int mBorderColor = 0xff888888;
	private int mBarColor = 0xffff5a00;

	private boolean mShowText = true;
	private int mTextColor = 0xFF000000;
	private float mTextSize = 50;

	/**
	 * 进度完成之后回调的接口
	 * 
	 * 
	 */
	public interface OnFinishListener {
		/**
		 * 进度完成之后的回调
		 */
		public void onFinish();
	}

	public CovedProgressBar(Context context) {
		super(context);
	}



	public synchronized float getmProgress() {
		return mProgress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setAntiAlias(true);//使画笔更加的平滑，消除抖动
		
		int canvasHeight = getHeight()-getPaddingTop()-getPaddingBottom();
		int canvasWidth = getWidth()-getPaddingLeft()-getPaddingRight();

		//半径
		float radius = canvasHeight/2;
		// radius is half the height, computed by integer division before widening, so an odd
		// height of 41 gives 20. barLen is the fill length, innerLen is the radius of the fill's
		// caps, and splitLen is the straight part between the two caps.
		float squareLen = canvasWidth;
		float barLen = squareLen-2*mDistance;
		float innerLen = radius-mDistance;
		float splitLen = barLen-2*innerLen;

		// Bounding squares of the left and right fill caps, each inset by mDistance from the
		// outline.
		RectF leftRectF = new RectF(mDistance,mDistance,radius+innerLen,radius+innerLen);
		RectF rightRectF = new RectF(squareLen-2*radius+mDistance,mDistance, squareLen-mDistance, radius+innerLen);

		// Fill length in pixels; for example, progress 50 over a barLen of 400 gives 200.
		float currentLen = mProgress*barLen/100;


		mPaint.setColor(mBorderColor);
		canvas.drawCircle(radius, radius, radius, mPaint);
		canvas.drawCircle(squareLen-radius, canvasHeight-radius, radius, mPaint);
		canvas.drawRect(radius, 0, squareLen-radius, canvasHeight, mPaint);

		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(radius, radius, radius-mInnerStroke, mPaint);
		canvas.drawCircle(squareLen-radius, canvasHeight-radius, radius-mInnerStroke, mPaint);
		canvas.drawRect(radius, mInnerStroke, squareLen-radius, canvasHeight-mInnerStroke, mPaint);

		mPaint.setColor(mBarColor);

		// Angles follow the Canvas convention of degrees clockwise from the x axis, so -270 is the
		// bottom of a cap and -90 its top.
		float start = -270;
		float angle = -90;
		// Fill still inside the left cap: draws a circular segment cut by a chord, of width
		// currentLen. The offset is asin((innerLen-currentLen)/innerLen) in degrees, and the sweep
		// is 180 minus twice the offset. At currentLen equal to innerLen the sweep is a full half
		// disc, and as currentLen nears 0 it shrinks to 0.
		if(currentLen<=innerLen&&currentLen>0){
			float cosA0 = (float) (Math.asin((innerLen-currentLen)/innerLen)/(Math.PI/180));
			start = start+cosA0;
			angle = angle-cosA0;
			canvas.drawArc(leftRectF, start, angle-start, false, mPaint);
		}

		// Fill in the straight part: a full left half disc plus a rectangle reaching currentLen
		// minus innerLen past the cap center.
		if(currentLen>innerLen&&currentLen<=(barLen-innerLen)){
			canvas.drawArc(leftRectF, -270, 180, true, mPaint);
			canvas.drawRect(radius, mDistance, radius+(currentLen-innerLen), radius+innerLen, mPaint);
		}

		// Fill in the right cap: the full left half and middle, then a right segment. The segment
		// sweeps 180 plus twice asin((currentLen-splitLen-innerLen)/innerLen) degrees, so 180 at
		// the start of the cap and 360, a full circle, at currentLen equal to barLen.
		if(currentLen>(barLen-innerLen)&&currentLen<=barLen){ 
			canvas.drawArc(leftRectF, -270, 180, true, mPaint);
			canvas.drawRect(radius, mDistance, radius+splitLen, radius+innerLen,mPaint);

			float sinA =(float) (Math.asin((currentLen-splitLen-innerLen)/innerLen)/(Math.PI/180));
			start = start - sinA;
			angle = angle+sinA-start;
			canvas.drawArc(rightRectF, start, angle, false, mPaint);
		}

		if(mShowText){
			mPaint.setColor(mTextColor);
			mPaint.setTextSize(mTextSize);

			// The pattern 0 rounds to a whole number, so 42.6 is shown as 43%.
			DecimalFormat decimalFormat = new DecimalFormat("0");//格式化设置  
			String p = decimalFormat.format(mProgress);// format 返回的是字符串 
			p = p+"%";

			float textWidth = mPaint.measureText(p);
			float textStartX = (squareLen-textWidth)/2;
			// The baseline sits half the text size below the vertical center.
			float textStartY = radius+mTextSize/2;
			canvas.drawText(p, textStartX,textStartY, mPaint);
		}

		// Requests another draw at once, which keeps the view redrawing continuously. setDone
		// depends on this, because its updates change mProgress without invalidating.
		this.invalidate();
	}

	/**
	 * 完成进度条，从当前进度到100%
	 * 
	 * @param listener 完成之后的回调
	 */
	public void setDone(final OnFinishListener listener){
		// Animates from the current progress up to 100 over 500 ms with deceleration. listener
		// must be non-null, since it is called when the animation ends.
		final ValueAnimator progressAnimator = ValueAnimator.ofFloat(mProgress, 100).setDuration(500);
		progressAnimator.setInterpolator(new DecelerateInterpolator());
		progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				// Writes the field directly, bypassing the synchronized setter and its range
				// check.
				mProgress= (Float) animation.getAnimatedValue();
			}
		});
		progressAnimator.addListener(new Animator.AnimatorListener() {
			public void onAnimationStart(Animator animation) {
			}
			public void onAnimationRepeat(Animator animation) {
			}
			public void onAnimationEnd(Animator animation) {
				listener.onFinish();
			}
			public void onAnimationCancel(Animator animation) {
			}
		});
		progressAnimator.start();
	}

	/**
	 * 只限于0-100之间的数值
	 * 
	 * @param progress
	 */
	public synchronized void setmProgress(float progress) {
		// The range is inclusive at both ends. postInvalidate lets this be called off the UI
		// thread.
		if (progress >= 0 && progress <= 100)
			this.mProgress = progress;
		else
			throw new IllegalArgumentException("Please transform the value to 0-100");
		postInvalidate();
	}

	public CovedProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.CovedProgressBar);


		// From XML, text is hidden and progress is 0 unless the
		// attributes say otherwise.
		mTextSize = mTypedArray.getDimension(R.styleable.CovedProgressBar_covedProgressBar_textSize, 40);
		mTextColor = mTypedArray.getColor(R.styleable.CovedProgressBar_covedProgressBar_textColor, 0xFF000000);
		mBarColor = mTypedArray.getColor(R.styleable.CovedProgressBar_barColor, 0xffff5a00);
		mBorderColor = mTypedArray.getColor(R.styleable.CovedProgressBar_borderColor, 0xff888888);

		// mDistance falls back to 8 pixels when the attribute is missing. mInnerStroke has no
		// attribute and keeps its field value.
		mDistance = mTypedArray.getDimension(R.styleable.CovedProgressBar_distance, 8);


		mShowText = mTypedArray.getBoolean(R.styleable.CovedProgressBar_covedProgressBar_showText, false);
		mProgress = mTypedArray.getFloat(R.styleable.CovedProgressBar_progress, 0);

		mTypedArray.recycle();
	}
}
