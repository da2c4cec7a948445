/*
 * Draws a round time picker: an accent ring between an outer and a white inner circle, twelve
 * labels on the ring's midline (hours, or minutes in steps of five) and a white pointer disc at
 * mAngle. A press on the ring starts a drag that turns mAngle by each change in touch angle, wraps
 * it with adjustAngle, reports it to the listener and redraws; release or cancel snaps it with
 * reviseAngle. setHourMode and setMinuteMode set the shared isHour flag, compute a snapped target
 * from a number string and animate mAngle to it. Drawing and touch math both use coordinates
 * centred on the view, with the offset set in onMeasure.
 */
package com.cydedex.support.widget.timeview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

public class TimePickerPanel extends View {

    private final String TAG = getClass().getSimpleName();

    class Point {
        float x;
        float y;
    }

    private Paint mExtenalCirclePaint;
    private int mExternalCircleDiameter;

    private Paint mInnerCirclePaint;
    private int mInnerCircleDiameter;

    /**
     * Squared radii let onTouchEvent test the ring without a square root.
     */
    private float mExternalCircleRadiusSquare;

    private float mInnerCircleRadiusSquare;

    private int mRingCircleDiameter;
    /**
     * Midway between the two radii: diameters 200 and 100 give (100 + 200) / 4 = 75, between 50
     * and 100; labels and the pointer sit on this circle.
     */
    private float mRingCircleRadius;

    private float mRingDotDiameter;
    private Paint mRingDotPaint;

    private Paint mTextPaint;
    private Point[] mTextPositionPoints;

    /**
     * Half the measured side, set in onMeasure; onDraw and onTouchEvent shift by it to put the
     * origin at the view centre.
     */
    private float mTranslationOffset;

    /**
     * Radians, 0 at the right and growing clockwise because canvas y points down, so 3π/2 is the
     * top; kept in [0, 2π) for minutes and [0, 4π) for hours.
     */
    private float mAngle = 0;
    private boolean mUserIsMovingPointer = false;

    private boolean isHour = true;

    /**
     * Index i is drawn i·30° clockwise from the top.
     */
    private int[] HOURS_NUMBERS = {12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private int[] MINITES_NUMBERS = {0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55};

    private Path mClipPath = new Path();

    private double RADION_UNIT_ANGLE = Math.PI / 6f;

    private double DEGREE_UNIT_ANGLE = 30;

    public interface OnAngleChangedListener {
        void onAngleChanged(boolean hourMode, float angle);
    }

    private OnAngleChangedListener mOnAngleChangedListener;

    public TimePickerPanel(Context context) {
        this(context, null);
    }

    public TimePickerPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Touch angle of the previous event; moves add only the difference to mAngle.
     */
    float mStartMoveAngle = 0.f;

    public TimePickerPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = getResources();
        mExternalCircleDiameter = res.getDimensionPixelSize(R.dimen.x276);

        mExtenalCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mExtenalCirclePaint.setColor(res.getColor(R.color.color_accent));

        mInnerCircleDiameter = res.getDimensionPixelSize(R.dimen.x192);

        mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInnerCirclePaint.setColor(Color.WHITE);
        mInnerCirclePaint.setAlpha(255);

        mExternalCircleRadiusSquare = mExternalCircleDiameter * mExternalCircleDiameter * 1.0f / 4;
        mInnerCircleRadiusSquare = mInnerCircleDiameter * mInnerCircleDiameter * 1.0f / 4;

        mRingCircleDiameter = res.getDimensionPixelSize(R.dimen.x37);
        mRingCircleRadius = (mInnerCircleDiameter + mExternalCircleDiameter) * 1.0f / 4;

        mRingDotDiameter = 1.5f * res.getDimensionPixelSize(R.dimen.x1);
        mRingDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRingDotPaint.setColor(res.getColor(R.color.color_accent));

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(res.getDimension(R.dimen.x18));

        // i·π/6 − π/2 starts at the top and steps clockwise; i = 3 gives 0, the right side.
        mTextPositionPoints = new Point[12];
        double radionunitAngle = RADION_UNIT_ANGLE;
        for (int i = 0; i < mTextPositionPoints.length; i++) {
            mTextPositionPoints[i] = calculatePointerPosition((float) (radionunitAngle * i - Math.PI / 2), mRingCircleRadius);
        }

        mAngle = 270 / 180f * (float) Math.PI;
    }

    /**
     * One add or subtract of the period, so input must lie within one period of the range. Hour
     * mode spans two turns so a drag past the top keeps counting; in minute mode −48° becomes
     * 312°.
     */
    private void adjustAngle() {
        if (!isHourMode()) {
            if (mAngle >= Math.PI * 2) {// 最大角度为2*PI
                mAngle -= Math.PI * 2;
            } else if (mAngle < 0) {
                mAngle += Math.PI * 2;
            }
        } else {
            if (mAngle >= Math.PI * 4) { // 最大角度为4*PI
                mAngle -= Math.PI * 4;
            } else if (mAngle < 0) {
                mAngle += Math.PI * 4;
            }
        }
    }

    private Point calculatePointerPosition(float angle, float radius) {
        Point point = new Point();
        point.x = (float) (mRingCircleRadius * Math.cos(angle));
        point.y = (float) (mRingCircleRadius * Math.sin(angle));
        return point;
    }

    /**
     * The white inner circle covers the middle of the accent one, leaving a ring.
     */
    private void drawPanel(Canvas canvas) {

        // draw the external circle
        float externalRadius = mExternalCircleDiameter * 1.0f / 2;
        canvas.drawCircle(0, 0, externalRadius, mExtenalCirclePaint);

        // draw the inner circle
        float innerRadius = mInnerCircleDiameter * 1.0f / 2;
        canvas.drawCircle(0, 0, innerRadius, mInnerCirclePaint);
    }

    private void drawPanelNumbers(Canvas canvas) {

        Point pointerPositon = calculatePointerPosition(mAngle, mRingCircleRadius);
        float pointerWidthRadius = mRingCircleDiameter * 1.0f / 2;
        canvas.drawCircle(pointerPositon.x, pointerPositon.y, pointerWidthRadius, mInnerCirclePaint);

        // The accent dot marks a pointer between labels: minute 7 sits at 312°, and 312 % 30 = 12
        // shows it; at 270° it stays hidden. mRingDotDiameter serves as the dot's radius.
        int degrees = (int) Math.round(Math.toDegrees(mAngle));
        if (degrees % 30 != 0) {
            canvas.drawCircle(pointerPositon.x, pointerPositon.y, mRingDotDiameter, mRingDotPaint);
        }

        // clip region around the pointer
        if (null != mClipPath) {
            mClipPath.reset();
            mClipPath.addCircle(pointerPositon.x, pointerPositon.y, pointerWidthRadius, Path.Direction.CCW);
        }

        // Labels are drawn twice: outside the pointer disc in white, inside it in accent, so a
        // label half under the pointer changes colour at the disc edge.
        canvas.save();
        canvas.clipPath(mClipPath, Region.Op.DIFFERENCE);
        drawTextNumbers(canvas);
        canvas.restore();

        canvas.save();
        canvas.clipPath(mClipPath, Region.Op.INTERSECT);
        int originalColor = mTextPaint.getColor();
        // numbers under the pointer use the accent color
        mTextPaint.setColor(getResources().getColor(R.color.color_accent));
        drawTextNumbers(canvas);
        canvas.restore();

        // Restores white for the next frame's first pass.
        mTextPaint.setColor(originalColor);

    }

    private void drawTextNumbers(Canvas canvas) {
        // draw the numbers

        for (int i = 0; i < mTextPositionPoints.length; i++) {
            String text;
            if (isHour) {
                text = "" + HOURS_NUMBERS[i];
            } else {
                text = "" + MINITES_NUMBERS[i];
            }
            float textWidth = mTextPaint.measureText(text);
            // ascent is negative, so subtracting half of descent + ascent lowers the baseline to
            // centre the text: ascent −14 and descent 4 shift it by 5.
            float fontHeight = mTextPaint.descent() + mTextPaint.ascent();
            canvas.drawText(text, (mTextPositionPoints[i].x - textWidth / 2), (mTextPositionPoints[i].y - fontHeight / 2), mTextPaint);
        }
    }

    /**
     * Snaps to the nearest 30° in hour mode or 6° in minute mode, half a step rounding up: 100°
     * gives 90°, 105° gives 120°, 44° gives 42°. It expects the non-negative angle adjustAngle
     * leaves and may return a full turn such as 360°, so callers wrap again.
     */
    private void reviseAngle() {
        int degrees = Math.round((float) Math.toDegrees(mAngle));

        if (isHour) {

            if (degrees % 30 >= 15) {
                int angle1 = degrees / 30 * 30 + 30;
                mAngle = (float) Math.toRadians(angle1);
                Logger.logInfoWithTag("nine:", "nine1:" + angle1);
            } else {
                int angle2 = degrees / 30 * 30;// 得到角度值, 舍去余数
                mAngle = (float) Math.toRadians(angle2);
                Logger.logInfoWithTag("nine:", "nine2:" + angle2);
            }
        } else {
            if (degrees % 6 >= 3) {
                int angle1 = degrees / 6 * 6 + 6;
                mAngle = (float) Math.toRadians(angle1);
                Logger.logInfoWithTag("nine:", "nine1:" + angle1);
            } else {
                int angle2 = degrees / 6 * 6;
                mAngle = (float) Math.toRadians(angle2);
                Logger.logInfoWithTag("nine:", "nine2:" + angle2);
            }

        }

    }

    /**
     * The Property setter ignores its boxed Float target and, on each frame of the 500 ms run,
     * writes mAngle and redraws; its getter only returns null and both endpoints are passed in.
     */
    public void changeModeAnimate(float startAngle, float endAngle) {

        Property<Float, Float> property = new Property<Float, Float>(Float.class, "FloatChange") {
            @Override
            public Float get(Float object) {
                return null;
            }

            @Override
            public void set(Float object, Float value) {
                mAngle = value;
                Logger.logInfoWithTag(TAG, "=value=" + value);
                TimePickerPanel.this.invalidate();
            }
        };
        ObjectAnimator oa = ObjectAnimator.ofFloat(mAngle, property, startAngle, endAngle);
        oa.setDuration(500);
        oa.start();
    }

    public float getAngle() {
        return mAngle;

    }

    public boolean isHourMode() {
        return isHour;
    }

    public boolean isMinuteMode() {
        return !isHour;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.translate(mTranslationOffset, mTranslationOffset);
        drawPanel(canvas);
        drawPanelNumbers(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = mExternalCircleDiameter;

        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        if (specWidthMode == MeasureSpec.EXACTLY) {
            width = specWidthSize;
        } else if (specWidthMode == MeasureSpec.AT_MOST) {
            width = Math.min(preferred, specWidthSize);
        } else {
            width = preferred;
        }

        if (specHeightMode == MeasureSpec.EXACTLY) {
            height = specHeightSize;
        } else if (specHeightMode == MeasureSpec.AT_MOST) {
            height = Math.min(preferred, specHeightSize);
        } else {
            height = preferred;
        }

        // Square by the smaller side: AT_MOST 1000 wide and EXACTLY 200 high with a preference of
        // 276 give 276 and 200, so 200 × 200 with offset 100.
        int measureDimension = Math.min(width, height);

        setMeasuredDimension(measureDimension, measureDimension);
        mTranslationOffset = measureDimension * 1.0f / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Keeps a scrolling parent from taking the drag; undone below when the touch is not on the
        // ring.
        getParent().requestDisallowInterceptTouchEvent(true);

        float eventX = event.getX() - mTranslationOffset;
        float eventY = event.getY() - mTranslationOffset;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartMoveAngle = (float) MathUtils.calculateAngle(eventX, eventY);
                float radius = eventX * eventX + eventY * eventY;
                // Only a press between the inner and outer radii starts a drag, and the pointer
                // jumps to the touch angle. Returning false otherwise means the rest of this
                // gesture is not delivered here.
                if (radius <= mExternalCircleRadiusSquare && radius >= mInnerCircleRadiusSquare) {
                    mUserIsMovingPointer = true;
                    float downAngle = mStartMoveAngle;
                    mAngle = downAngle;
                    adjustAngle();
                    if (null != mOnAngleChangedListener) {
                        mOnAngleChangedListener.onAngleChanged(isHour, mAngle);
                    }
                    invalidate();
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mUserIsMovingPointer) {
                    float moveAngle = (float) MathUtils.calculateAngle(eventX, eventY);
                    float offset = moveAngle - mStartMoveAngle;
                    // A jump of nearly a full turn between two events is read the short way round:
                    // 350° to 10° gives −340°, corrected to +20°. Adding deltas rather than
                    // absolute angles lets hour mode reach its second turn.
                    if (offset > Math.PI) offset -= Math.PI * 2; else if (offset < -Math.PI) offset += Math.PI * 2;
                    mStartMoveAngle = moveAngle;
                    mAngle += offset;
                    adjustAngle();
                    Logger.logInfoWithTag(TAG, "mAngle=" + Math.toDegrees(mAngle));
                    if (null != mOnAngleChangedListener) {
                        mOnAngleChangedListener.onAngleChanged(isHour, mAngle);
                    }
                    invalidate();
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // After the final delta, snapping can yield a full turn, hence the second
                // adjustAngle. The listener is not called here, so it last saw the unsnapped
                // angle.
                if (mUserIsMovingPointer) {
                    float moveAngle = (float) MathUtils.calculateAngle(eventX, eventY);
                    float offset = moveAngle - mStartMoveAngle;
                    if (offset > Math.PI) offset -= Math.PI * 2; else if (offset < -Math.PI) offset += Math.PI * 2;
                    mStartMoveAngle = moveAngle;
                    mAngle += offset;
                    adjustAngle();

                    reviseAngle();
                    adjustAngle();
                    mUserIsMovingPointer = false;

                    invalidate();

                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Stores the value as given: no wrapping, snapping or redraw.
     */
    public void setAngle(float angle) {

        mAngle = angle;
    }

    /**
     * Hour h maps to h·30° − 90° so 12 is at the top: "3" gives 0°, "0" gives −90° which wraps to
     * 630°, "15" gives 360° in the second turn. A non-numeric string makes Integer.parseInt throw
     * NumberFormatException. The animation then runs mAngle from the previous angle to the snapped
     * target.
     */
    public void setHourMode(String hour) {
        isHour = true;
        float temphour = Integer.parseInt(hour) * 1.0F * 30;
        float mstartAngle = mAngle;
        mAngle = (float) Math.toRadians(temphour - 90f);
        adjustAngle();
        reviseAngle();
        adjustAngle();
        changeModeAnimate(mstartAngle, mAngle);

    }

    /**
     * Minute m maps to m·6° − 90°: "30" gives 90°, "7" gives −48°, wrapped to 312°.
     */
    public void setMinuteMode(String minute) {
        isHour = false;
        float tempminute = Integer.parseInt(minute) * 1.0F * 6;
        float mstartAngle = mAngle;
        mAngle = (float) Math.toRadians(tempminute - 90f);
        adjustAngle();
        reviseAngle();
        adjustAngle();
        changeModeAnimate(mstartAngle, mAngle);

    }

    /**
     * The listener gets the mode and the angle in radians after each press or move on the ring.
     */
    public void setOnAngleChagnedListener(OnAngleChangedListener l) {
        mOnAngleChangedListener = l;
    }

}
