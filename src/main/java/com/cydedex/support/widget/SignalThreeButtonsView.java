/*
 * Draws a horizontal rounded bar filled with a three-colour gradient, plus a thumb drawable that
 * rests on one of three stops (left, middle, right) and reports the chosen stop as index 0, 1 or
 * 2. onDraw paints the bar first and then the thumb. The thumb follows the finger's x while a
 * touch is active and sits at the stored stop otherwise. onTouchEvent shares mStartX, mIsDragging
 * and mIsValidTouch with drawThumb; on release or cancel, handleActionUp snaps mStartX to the
 * nearest stop, stores it and calls the listener. For the other path, calculateClickedBounds must
 * run before checkRects, which selects a stop when a tap lands inside one of the square hit areas.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.ViewConfigurationCompat;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;

public class SignalThreeButtonsView extends View {

    private final String TAG = getClass().getSimpleName();

    /**
     * Cached gradient; onSizeChanged clears it so the next drawBackground rebuilds it for the new
     * width.
     */
    private Shader mShader;
    private Paint mBgPaint;

    private Paint mFgPaint;
    private int[] mBgColors;
    private int mBgDiameter;
    private int mBarWidth;
    private int mSelectDiameter1;
    private int mSelectDiameter2;
    private int mSelectDiameter3;
    private Paint mSelectPaint;
    //------padding-----//
    private float mHorizontalPadding;

    //------圆环-----//
    private float mSelectRadius1;
    private float mSelectRadius2;
    private float mSelectRadius3;
    /**cicle center point**/
    private float mLeftCirleCenterX;
    private float mLeftCirleCenterY;
    private float mBgCircleRadius;
    private float mHalfBarWidth;

    private Paint mTextPaint;

    // 当前选中圆坐标
    private float mSelectCenterX;
    private float mSelectCenterY;

    private Drawable mThumbDrawable;

    /**
     * Selected stop: 0 left, 1 middle, 2 right. handleActionUp, setPosition and checkRects write
     * it, and drawThumb reads it whenever no touch is active.
     */
    private int mClickPosition;
    private PointF[] mTextPositionPoints = new PointF[3];
    private OnButtonClickListener mOnButtonClickListener;

    /**这如果大于这个宽度，底部的显示向那个偏移就判定为拖动啦。**/
    private int mTouchSlop;
    /**保存按下时的x位置**/
    private float mStartX;
    /**是不是正在拖动**/
    private boolean mIsDragging = false;

    /**
     * True from a DOWN inside the horizontal range until UP or CANCEL; while it is true drawThumb
     * draws at mStartX even before a drag starts, so the thumb jumps to the finger on press.
     */
    private boolean mIsValidTouch = false;

    private int mActivePointerId;
    private float mLastMotionX;
    /**
     * 圆角度半径
     */
    private float circleAngleRadius;
    /**
     * 3个定义好的点击的位置
     */
    private ArrayList<RectF> mClickRectFs;

    public SignalThreeButtonsView(Context context) {
        this(context, null);
    }

    public SignalThreeButtonsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignalThreeButtonsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The thumb comes from the styleable entry at index 3, and the array is recycled right
        // after that single read; a missing attribute yields null, which the fallback below
        // replaces.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SignalThreeButtonsView);
        mThumbDrawable = a.getDrawable(3);

        a.recycle();

        final Resources res = getResources();

        if (mThumbDrawable == null) {
            mThumbDrawable = res.getDrawable(R.drawable.repeater_signal_strength_pb_item);
        }

        mBgDiameter = res.getDimensionPixelSize(R.dimen.x16);
        mSelectDiameter1 = res.getDimensionPixelSize(R.dimen.x33);
        mSelectDiameter2 = res.getDimensionPixelSize(R.dimen.x32);
        mSelectDiameter3 = res.getDimensionPixelSize(R.dimen.x28);
        mBarWidth = res.getDimensionPixelSize(R.dimen.x16);
        mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Once drawBackground installs the gradient shader on this paint, the shader supplies the
        // bar's colour and this value no longer shows, apart from its alpha.
        mBgPaint.setColor(res.getColor(R.color.color_accent));
        // The gradient spreads these three colours evenly from left to right, because
        // drawBackground passes null positions.
        mBgColors = new int[]{res.getColor(R.color.green_deep), res.getColor(R.color.blue), res.getColor(R.color.purple)};

        mFgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFgPaint.setColor(res.getColor(R.color.white));

        mSelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectPaint.setColor(res.getColor(R.color.color_accent));

        mHorizontalPadding = 0;
        mSelectRadius1 = mSelectDiameter1 * 1.0f / 2;
        mSelectRadius2 = mSelectDiameter2 * 1.0f / 2;
        mSelectRadius3 = mSelectDiameter3 * 1.0f / 2;
        // With zero padding the left stop centre equals mSelectRadius1, for example 16.5 px for a
        // 33 px diameter; the right stop mirrors it at getWidth() minus this value, and the middle
        // stop is getWidth() / 2.
        mLeftCirleCenterX = mHorizontalPadding + mSelectRadius1;
        mLeftCirleCenterY = mSelectRadius1;
        mBgCircleRadius = mBgDiameter * 1.0f / 2;
        mHalfBarWidth = mBarWidth * 1.0f / 2;
        // 初始化当前选中圆心坐标
        mSelectCenterX = mLeftCirleCenterX;
        mSelectCenterY = mLeftCirleCenterY;

        circleAngleRadius = res.getDimension(R.dimen.x2);
        // Paging touch slop scaled for screen density; ACTION_MOVE measures it from the DOWN
        // position before it sets mIsDragging.
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mShader = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        drawThumb(canvas);
    }

    /**
     * Builds a rounded bar from pieces: a centre rectangle inset by circleAngleRadius at both
     * ends, two thin end strips, and four corner circles of that radius, all painted with the same
     * gradient paint.
     */
    private void drawBackground(Canvas canvas) {
        if (mShader == null) {
            // Built from the width at the draw after each size change. The gradient runs between
            // the thumb centres of the two end stops.
            mShader = new LinearGradient(mThumbDrawable.getIntrinsicWidth() / 2, 0, getWidth() - mThumbDrawable.getIntrinsicWidth() / 2, 0, mBgColors, null, Shader.TileMode.CLAMP);
            // The shader stays on mBgPaint until the next size change replaces it.
            mBgPaint.setShader(mShader);
        }

        //绘制背景横线
        canvas.drawRect(mThumbDrawable.getIntrinsicWidth() / 2 + circleAngleRadius, getHeight() / 2 - mHalfBarWidth, getWidth() - mThumbDrawable.getIntrinsicWidth() / 2 - circleAngleRadius, getHeight() / 2 + mHalfBarWidth, mBgPaint);

        //绘制右边竖线
        canvas.drawRect(getWidth() - mThumbDrawable.getIntrinsicWidth() / 2 - circleAngleRadius, getHeight() / 2 - mHalfBarWidth + circleAngleRadius,
                getWidth() - mThumbDrawable.getIntrinsicWidth() / 2, getHeight() / 2 + mHalfBarWidth - circleAngleRadius, mBgPaint);

        //绘制左边竖线
        canvas.drawRect(mThumbDrawable.getIntrinsicWidth() / 2, getHeight() / 2 - mHalfBarWidth + circleAngleRadius,
                mThumbDrawable.getIntrinsicWidth() / 2 + circleAngleRadius, getHeight() / 2 + mHalfBarWidth - circleAngleRadius, mBgPaint);

        //绘制左上角的1/4圆形
        canvas.drawCircle(mThumbDrawable.getIntrinsicWidth() / 2 + circleAngleRadius, getHeight() / 2 - mHalfBarWidth + circleAngleRadius, circleAngleRadius, mBgPaint);

        //绘制左下角的1/4圆形
        canvas.drawCircle(mThumbDrawable.getIntrinsicWidth() / 2 + circleAngleRadius, getHeight() / 2 + mHalfBarWidth - circleAngleRadius, circleAngleRadius, mBgPaint);


        //绘制右上角的1/4圆形
        canvas.drawCircle(getWidth() - mThumbDrawable.getIntrinsicWidth() / 2 - circleAngleRadius, getHeight() / 2 - mHalfBarWidth + circleAngleRadius, circleAngleRadius, mBgPaint);

        //绘制右下角的1/4圆形
        canvas.drawCircle(getWidth() - mThumbDrawable.getIntrinsicWidth() / 2 - circleAngleRadius, getHeight() / 2 + mHalfBarWidth - circleAngleRadius, circleAngleRadius, mBgPaint);

    }


    /**
     * Positions the thumb horizontally and centres it vertically on the view's mid-height, using
     * the drawable's intrinsic size.
     */
    private void drawThumb(Canvas canvas) {
        //滑动的时候或者第一次touch都是这样的
        if (mIsDragging || mIsValidTouch) {
            // Clamps the thumb at both ends: a finger at or left of the left stop centre pins it
            // flush to the left edge, and a finger right of the right stop centre pins it flush to
            // the right edge.
            if (mStartX <= mLeftCirleCenterX) {
                mThumbDrawable.setBounds(0, getHeight() / 2 - mThumbDrawable.getIntrinsicHeight() / 2,
                        mThumbDrawable.getIntrinsicWidth(), getHeight() / 2 + mThumbDrawable.getIntrinsicHeight() / 2);
            } else if (mStartX > getWidth() - mLeftCirleCenterX) {
                mThumbDrawable.setBounds(getWidth() - mThumbDrawable.getIntrinsicWidth(), getHeight() / 2 - mThumbDrawable.getIntrinsicHeight() / 2,
                        getWidth(), getHeight() / 2 + mThumbDrawable.getIntrinsicHeight() / 2);
            } else {
                // Centres the thumb on the finger; with a 40 px wide drawable and mStartX at 100,
                // its bounds run from 80 to 120.
                mThumbDrawable.setBounds(
                        (int) (mStartX - (mThumbDrawable.getIntrinsicWidth() / 2)),
                        getHeight() / 2 - mThumbDrawable.getIntrinsicHeight() / 2,
                        (int) (mStartX + mThumbDrawable.getIntrinsicWidth() / 2),
                        getHeight() / 2 + mThumbDrawable.getIntrinsicHeight() / 2
                );
            }
        } else {
            //不在拖动时，在选中的位置画滑块
            switch (mClickPosition) {
                case 0:
                    //左
                    mThumbDrawable.setBounds(0, getHeight() / 2 - mThumbDrawable.getIntrinsicHeight() / 2,
                            mThumbDrawable.getIntrinsicWidth(), getHeight() / 2 + mThumbDrawable.getIntrinsicHeight() / 2);
                    break;
                case 1:
                    //中间
                    mThumbDrawable.setBounds(getWidth() / 2 - mThumbDrawable.getIntrinsicWidth() / 2, getHeight() / 2 - mThumbDrawable.getIntrinsicHeight() / 2,
                            getWidth() / 2 + mThumbDrawable.getIntrinsicWidth() / 2, getHeight() / 2 + mThumbDrawable.getIntrinsicHeight() / 2);
                    break;
                case 2:
                    //右
                    mThumbDrawable.setBounds(getWidth() - mThumbDrawable.getIntrinsicWidth(), getHeight() / 2 - mThumbDrawable.getIntrinsicHeight() / 2,
                            getWidth(), getHeight() / 2 + mThumbDrawable.getIntrinsicHeight() / 2);
                    break;
            }

        }


        // A mClickPosition outside 0 to 2 matches no case, so the thumb keeps the bounds from its
        // previous draw.
        mThumbDrawable.draw(canvas);
    }


    /**
     * Width takes the offered size under EXACTLY or AT_MOST and 0 when UNSPECIFIED. Height starts
     * from the thumb's intrinsic height and is capped by the offered size, so a 60 px thumb in a
     * 48 px slot measures 48.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width, height;
        // 宽度
        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
            width = widthSize;
        } else {
            width = 0;
        }

        // 高度 只取控件高度跟Drawable高度的最小值
        height = mThumbDrawable.getIntrinsicHeight();
        if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(heightSize, height);
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Makes one square hit area per point, centred on the point's x and on the stop centre's y,
     * with sides of 2 × mSelectRadius1; list index i becomes stop index i in checkRects, and each
     * call replaces the previous list.
     */
    public void calculateClickedBounds(PointF[] mPoints) {
        mClickRectFs = new ArrayList<RectF>();
        for (int i = 0; i < mPoints.length; i++) {
            RectF rectF = new RectF(mPoints[i].x - mSelectRadius1, mLeftCirleCenterY - mSelectRadius1, mPoints[i].x + mSelectRadius1, mLeftCirleCenterY + mSelectRadius1);
            mClickRectFs.add(rectF);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Stops parents such as scrolling containers from intercepting, so horizontal drags reach
        // this view.
        getParent().requestDisallowInterceptTouchEvent(true);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Logger.logInfo("handleActionUp ACTION_DOWN---");

                float x = event.getX();
                mStartX = x;
                mIsDragging = false;
                // With zero padding the bounds reduce to 0 < x < getWidth(), so only a press
                // exactly on an edge fails this test.
                mIsValidTouch = x > mLeftCirleCenterX - mSelectRadius1 && x < getWidth() - mLeftCirleCenterX + mSelectRadius1;

                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                Logger.logInfo("handleActionUp ACTION_MOVE---mIsDragging=" + mIsDragging);


                final float x = event.getX();
                // Until a drag starts, mStartX still holds the DOWN x, so the slop is measured
                // from the press point and not from the last move.
                final float deltaX = mStartX - x;

                if (!mIsDragging && mIsValidTouch) {
                    if (Math.abs(deltaX) > mTouchSlop) {
                        mIsDragging = true;
                    }
                }

                if (mIsDragging) {
                    // Once dragging, every move updates mStartX, so both the thumb position and
                    // the final snap use the latest finger x.
                    mStartX = x;
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_UP:

            // UP and CANCEL share this branch, so a cancelled gesture also snaps to a stop and
            // notifies the listener.
            case MotionEvent.ACTION_CANCEL: {
                Logger.logInfo("handleActionUp ACTION_UP---");
                mIsValidTouch = false;
                if (mIsDragging) {
                    mIsDragging = false;
                }

                // Runs for every release, even when the press was not a valid touch, so a tap
                // anywhere selects the stop nearest the DOWN x.
                handleActionUp();
                invalidate();

                break;
            }
        }
        // Returns true for every action so that the later MOVE and UP events are still delivered
        // to this view.
        return true;
    }

    /**
     * Chooses the stop whose centre is nearest mStartX. For width 300 and a left centre of 16.5,
     * the stops lie at 16.5, 150 and 283.5; mStartX 80 gives distances 63.5, 70 and 203.5, so the
     * result is stop 0.
     */
    private void handleActionUp() {

        float off1 = mStartX - mLeftCirleCenterX;
        float off2 = mStartX - (getWidth() * 1.0f / 2);
        float off3 = mStartX - (getWidth() - mLeftCirleCenterX);
        mClickPosition = 0;
        if (Math.abs(off1) < Math.abs(off2) && Math.abs(off1) < Math.abs(off3)) {
            mClickPosition = 0;
        }
        // This test uses <= while the others are strict, so a tie between the middle stop and
        // either end goes to the middle.
        if ((Math.abs(off2) <= Math.abs(off3)) && (Math.abs(off2) <= Math.abs(off1))) {
            mClickPosition = 1;
        }
        if (Math.abs(off3) < Math.abs(off1) && Math.abs(off3) < Math.abs(off2)) {
            mClickPosition = 2;
        }

        if (null != mOnButtonClickListener) {
            mOnButtonClickListener.onClick(mClickPosition);
        }
    }


    public void setOnButtonClickListener(OnButtonClickListener l) {
        mOnButtonClickListener = l;
    }

    /**
     * Takes any int without a range check and does not notify the listener; values other than 0 to
     * 2 draw no new thumb position.
     */
    public void setPosition(int clickPosition) {
        this.mClickPosition = clickPosition;
        invalidate();
    }

    public interface OnButtonClickListener {
        void onClick(int position);
    }

    public int getPosition() {
        return mClickPosition;
    }


    /**
     * Returns true for a hit on any rectangle, even the stop that is already selected, and false
     * when calculateClickedBounds has not run or the event is a CANCEL.
     */
    public boolean checkRects(MotionEvent event) {
        if (mClickRectFs != null && mClickRectFs.size() > 0) {
            for (int i = 0; i < mClickRectFs.size(); i++) {
                // The touch point is shifted by half a pixel before the RectF containment test.
                if (mClickRectFs.get(i).contains((event.getX() + 0.5f), (event.getY() + 0.5f))
                        && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    // Changing the stop redraws and notifies; tapping the stop that is already
                    // selected only consumes the event.
                    if (mClickPosition != i) {
                        //选中另一个
                        setPosition(i);
                        Logger.logInfo("setPosition i=" + i);
                        if (null != mOnButtonClickListener) {
                            mOnButtonClickListener.onClick(i);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }
}
