/*
 * Draws a horizontal track with four stops and a three-ring selector that can be tapped or
 * dragged, and reports the chosen stop (0 to 3) to a listener. onDraw paints the track, then the
 * selector, then the labels. drawBackground also fills the label anchors and rebuilds the tap
 * squares, so drawText and checkRects rely on a draw having already run. During a drag, touch
 * handling moves mStartX; on release or cancel, handleActionUp turns mStartX into mClickPosition,
 * which the idle selector then follows.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.ViewConfigurationCompat;

import com.cydedex.R;

import java.util.ArrayList;

public class FourButtonsView extends View {
    /**
     * Anchor of each label, indexed by stop; drawBackground writes it and drawText reads it, so
     * drawBackground must run first inside onDraw.
     */
    private PointF[] mTextPositionPoints = new PointF[4];
    private String[] mTexts;

    private int mBgDiameter;
    private int mSelectDiameter1;
    private int mSelectDiameter2;
    private int mSelectDiameter3;

    /**
     * Finger x while a touch is in progress; drawSelectedCircle clamps it to the track ends, and
     * handleActionUp reads it to pick the stop.
     */
    private float mStartX;
    private float mHorizontalPadding;

    private float mSelectRadius1;
    private float mSelectRadius2;
    private float mSelectRadius3;
    private float mLeftCirleCenterX;
    private float mLeftCirleCenterY;
    private float mBgCircleRadius;
    private float mHalfBarWidth;

    private int mBarWidth;

    private float mSelectCenterX;
    private float mSelectCenterY;

    private int mTouchSlop;

    private Paint mBgPaint;
    private Paint mFgPaint;
    private Paint mSelectPaint;
    private Paint mTextPaint;
    /**
     * mIsValidTouch is set on ACTION_DOWN when the press lands on the track plus the outer ring
     * radius; mIsDragging turns on only after that, once the finger moves past mTouchSlop.
     */
    private boolean mIsDragging = false;
    private boolean mIsValidTouch = false;

    private OnButtonClickListener mOnButtonClickListener;

    /**
     * Selected stop. Touch gives 0 to 3, but setPosition accepts any int; values outside 0 to 3
     * leave the idle selector at its previous x.
     */
    private int mClickPosition;

    /**
     * Replaces the tap list with one square per point, of side twice mSelectRadius1, centred on
     * the point's x and on the track row rather than on the point's y.
     */
    public void calculateClickedBounds(PointF[] points) {
        mClickRectFs = new ArrayList<>();
        for (int i = 0; i < points.length; i++) {
            RectF rectF = new RectF(points[i].x - mSelectRadius1, mLeftCirleCenterY - mSelectRadius1,
                    points[i].x + mSelectRadius1, mLeftCirleCenterY + mSelectRadius1);
            mClickRectFs.add(rectF);
        }
    }

    private ArrayList<RectF> mClickRectFs;

    private void drawBackground(Canvas canvas) {
        //画第一个圆
        canvas.drawCircle(mLeftCirleCenterX, mLeftCirleCenterY, mBgCircleRadius, mBgPaint);
        // The inner circles sit one background radius inward from the one-third and two-thirds
        // lines; the outer two mirror each other about the view's centre.
        float centerX = (getWidth() * 1.0f / 3.0f) + mBgCircleRadius;
        canvas.drawCircle(centerX, mLeftCirleCenterY, mBgCircleRadius, mBgPaint);

        centerX = (getWidth() * 1.0f / 3.0f * 2) - mBgCircleRadius;
        canvas.drawCircle(centerX, mLeftCirleCenterY, mBgCircleRadius, mBgPaint);

        centerX = getWidth() - mLeftCirleCenterX;
        canvas.drawCircle(centerX, mLeftCirleCenterY, mBgCircleRadius, mBgPaint);

        canvas.drawRect(mLeftCirleCenterX, mLeftCirleCenterY - mHalfBarWidth,
                getWidth() - mLeftCirleCenterX, mLeftCirleCenterY + mHalfBarWidth,
                mBgPaint);

        // The view's bottom edge is used as the label baseline anchor.
        float textCenterY = getHeight();

        mTextPositionPoints[0] = new PointF(mLeftCirleCenterX, textCenterY);
        // The middle labels and tap squares centre on the exact one-third and two-thirds lines,
        // one background radius away from the circles drawn above.
        mTextPositionPoints[1] = new PointF(getWidth() * 1.0f / 3.0f, textCenterY);
        mTextPositionPoints[2] = new PointF(getWidth() * 1.0f / 3.0f * 2, textCenterY);
        mTextPositionPoints[3] = new PointF(getWidth() - mLeftCirleCenterX, textCenterY);
        calculateClickedBounds(mTextPositionPoints);
    }

    private void drawSelectedCircle(Canvas canvas) {
        // While a touch is live the selector follows the finger. The clamp writes back into
        // mStartX, so a release beyond either end still resolves to the end stop.
        if (mIsDragging || mIsValidTouch) {
            if (mStartX < mLeftCirleCenterX) {
                mStartX = mLeftCirleCenterX;
            }
            if (mStartX > getWidth() - mLeftCirleCenterX) {
                mStartX = getWidth() - mLeftCirleCenterX;
            }
            canvas.drawCircle(mStartX, mSelectCenterY, mSelectRadius1, mBgPaint);
            canvas.drawCircle(mStartX, mSelectCenterY, mSelectRadius2, mFgPaint);
            canvas.drawCircle(mStartX, mSelectCenterY, mSelectRadius3, mSelectPaint);
        } else {
            // Idle case: the selector snaps to the circle of mClickPosition, using the same x
            // formulas as drawBackground.
            switch (mClickPosition) {
                case 0:
                    mSelectCenterX = mLeftCirleCenterX;
                    break;
                case 1:
                    mSelectCenterX = getWidth() * 1.0f / 3.0f + mBgCircleRadius;
                    break;
                case 2:
                    mSelectCenterX = getWidth() * 1.0f / 3.0f * 2 - mBgCircleRadius;
                    break;
                case 3:
                    mSelectCenterX = getWidth() - mLeftCirleCenterX;
                    break;
                default:
                    break;
            }
            canvas.drawCircle(mSelectCenterX, mSelectCenterY, mSelectRadius1, mBgPaint);
            canvas.drawCircle(mSelectCenterX, mSelectCenterY, mSelectRadius2, mFgPaint);
            canvas.drawCircle(mSelectCenterX, mSelectCenterY, mSelectRadius3, mSelectPaint);
        }
    }

    public void drawText(Canvas canvas) {
        for (int i = 0; i < mTexts.length; i++) {
            // Null labels are replaced in the array itself, so measureText never receives null.
            if (mTexts[i] == null) {
                mTexts[i] = "";
            }
            float textWidth = mTextPaint.measureText(mTexts[i]);
            // ascent is negative, so this sum is usually negative, and adding a third of it lifts
            // the baseline above the anchor; each label is also centred by half its measured
            // width.
            float textHeigth = mTextPaint.descent() + mTextPaint.ascent();
            canvas.drawText(mTexts[i],
                    mTextPositionPoints[i].x - textWidth / 2, mTextPositionPoints[i].y + textHeigth / 3,
                    mTextPaint);
        }
    }

    private void handleActionUp() {

        // Each split is a reference x plus half of one third of (width minus the inner ring
        // diameter). For example, with width 900, mSelectRadius3 14 and mLeftCirleCenterX 36.5,
        // the half step is (900 - 28) / 3 / 2 ≈ 145.3. That gives splits ≈ 181.8, 459.3 and 731.3,
        // so a release at 400 picks stop 1 and one at 800 picks stop 3.
        float mLeftBarSplit = mLeftCirleCenterX;
        float mCenterBarSplit = (getWidth() * 1.0f / 3.0f + mSelectRadius3);
        float mRightBarSplit = (getWidth() * 1.0f / 3.0f * 2 - mSelectRadius3);
        mCenterBarSplit += (getWidth() - mSelectRadius3 * 2) / 3.0f / 2.0f;
        mRightBarSplit += (getWidth() - mSelectRadius3 * 2) / 3.0f / 2.0f;
        mLeftBarSplit += (getWidth() - mSelectRadius3 * 2) / 3.0f / 2.0f;

        mClickPosition = 0;

        if (mStartX < mLeftBarSplit) {
            mClickPosition = 0;
        } else if (mStartX < mCenterBarSplit) {
            mClickPosition = 1;
        } else if (mStartX < mRightBarSplit) {
            mClickPosition = 2;
        } else {
            mClickPosition = 3;
        }

        // The listener is called on every release or cancel, even when the stop is unchanged.
        if (mOnButtonClickListener != null) {
            mOnButtonClickListener.onClick(mClickPosition);
        }
    }

    public FourButtonsView(Context context) {
        this(context, null);
    }

    public FourButtonsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Labels come from the ThreeButtonsView attributes at indexes 0, 2 and 1, in that order;
        // the fourth label is fixed. All reads happen before recycle.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ThreeButtonsView);
        mTexts = new String[]{typedArray.getString(0),
                typedArray.getString(2),
                typedArray.getString(1),
                "10Min"};
        typedArray.recycle();

        Resources resources = getResources();

        mBgDiameter = resources.getDimensionPixelSize(R.dimen.x16);
        mSelectDiameter1 = resources.getDimensionPixelSize(R.dimen.x33);
        mSelectDiameter2 = resources.getDimensionPixelSize(R.dimen.x32);
        mSelectDiameter3 = resources.getDimensionPixelSize(R.dimen.x28);
        mBarWidth = resources.getDimensionPixelSize(R.dimen.x6);

        mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBgPaint.setColor(resources.getColor(R.color.gray_11));

        mFgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFgPaint.setColor(resources.getColor(R.color.white));

        mSelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectPaint.setColor(resources.getColor(R.color.color_accent));

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(resources.getColor(R.color.black));
        mTextPaint.setTextSize(resources.getDimension(R.dimen.text_size_26));

        mHorizontalPadding = resources.getDimension(R.dimen.x20);

        mSelectRadius1 = mSelectDiameter1 * 1.0f / 2;
        mSelectRadius2 = mSelectDiameter2 * 1.0f / 2;
        mSelectRadius3 = mSelectDiameter3 * 1.0f / 2;

        // Placing the first centre one outer radius in from the padding keeps the largest ring
        // inside the padded edge; the track row sits one outer radius below the top, so that ring
        // touches the top.
        mLeftCirleCenterX = mHorizontalPadding + mSelectRadius1;
        mLeftCirleCenterY = mSelectRadius1;

        mBgCircleRadius = mBgDiameter * 1.0f / 2;
        mHalfBarWidth = mBarWidth * 1.0f / 2;

        mSelectCenterX = mLeftCirleCenterX;
        mSelectCenterY = mLeftCirleCenterY;

        ViewConfiguration conf = ViewConfiguration.get(context);
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(conf);
    }

    public FourButtonsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int maxHeight = getResources().getDimensionPixelOffset(R.dimen.x54);
        // Width is the spec size when bounded, otherwise 0. Height is the spec size capped by the
        // x54 dimension, or that dimension alone when unspecified.
        int resultWidth = widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST ? widthSize : 0;
        int resultHeight = heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST ? Math.min(heightSize, getResources().getDimensionPixelOffset(R.dimen.x54)) : maxHeight;
        setMeasuredDimension(resultWidth, resultHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        drawSelectedCircle(canvas);
        drawText(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps ancestors from intercepting the gesture, so horizontal drags inside a scrolling
        // parent still reach this view.
        getParent().requestDisallowInterceptTouchEvent(true);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = event.getX();
                mIsDragging = false;
                // A press counts only between the outer edges of the first and last rings, yet an
                // outside press still ends in handleActionUp on release.
                mIsValidTouch = mStartX > mLeftCirleCenterX - mSelectRadius1
                        && mStartX < getWidth() - mLeftCirleCenterX + mSelectRadius1;
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                // Until a drag starts, mStartX still holds the down position, so this measures
                // total travel since the press.
                float deltaX = mStartX - x;
                if (!mIsDragging && mIsValidTouch) {
                    if (Math.abs(deltaX) > mTouchSlop) {
                        mIsDragging = true;
                    }
                }
                if (mIsDragging) {
                    mStartX = x;
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsValidTouch = false;
                if (mIsDragging) {
                    mIsDragging = false;
                }
                handleActionUp();
                invalidate();
                break;
        }

        return true;
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        mOnButtonClickListener = onButtonClickListener;
    }

    public interface OnButtonClickListener {
        void onClick(int position);
    }

    /**
     * No range check is made; the redraw shows the new stop, but the listener is not called.
     */
    public void setPosition(int position) {
        mClickPosition = position;
        invalidate();
    }

    public int getPosition() {
        return mClickPosition;
    }

    /**
     * Hit-tests a caller-supplied event against the tap squares. The first square containing the
     * point wins, and ACTION_CANCEL never counts. The listener fires only when the hit stop
     * differs from the current one. Returns whether any square was hit.
     */
    public boolean checkRects(MotionEvent event) {
        boolean isClick = false;
        if (mClickRectFs != null && mClickRectFs.size() > 0) {
            int k = 0;
            for (k = 0; k < mClickRectFs.size(); k++) {
                if (mClickRectFs.get(k).contains(event.getX() + 0.5f, event.getY() + 0.5f)
                        && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    isClick = true;
                    if (mClickPosition != k) {
                        setPosition(k);
                        if (mOnButtonClickListener != null) {
                            mOnButtonClickListener.onClick(k);
                        }
                    }
                    break;
                }
            }
        }
        return isClick;
    }
}
