/*
 * Draws a horizontal three-position selector: three small gray dots joined by a bar, a label under
 * each dot, and a larger ringed circle marking the current choice. onDraw first lays out the dots
 * and also computes the label positions and hit rectangles that the later drawing and checkRects
 * read. Touches drive a small state machine. A press inside the track starts a possible drag,
 * movement beyond the paging touch slop turns it into a drag that the circle follows, and release
 * snaps the circle to the nearest dot. The chosen index is kept in mClickPosition and reported
 * through OnButtonClickListener.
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
import com.cydedex.support.util.Logger;

import java.util.ArrayList;

public class ThreeButtonsView extends View {

    private final String TAG = getClass().getSimpleName();

    /**
     * Labels in left, middle, right slot order; drawText pairs slot i with mTextPositionPoints[i].
     */
    private String[] mTexts;

    private  int mBgDiameter,mSelectDiameter1,mSelectDiameter2,mSelectDiameter3,mBarWidth;

    private Paint mBgPaint,mFgPaint,mSelectPaint, mTextPaint;

    private float mHorizontalPadding;

    /**
     * Label anchor points, recomputed on every drawBackground call; they stay null until the first
     * draw.
     */
    private PointF[] mTextPositionPoints = new PointF[3];

    /**
     * Finger x from the latest down or drag event, also used as the dragged circle's centre;
     * drawSelectedCircle clamps it between the outer dot centres.
     */
    private float mStartX;

    private float mSelectRadius1,mSelectRadius2,mSelectRadius3;


    /**
     * Centre of the left dot: inset by the padding plus the largest select radius so the selected
     * circle fits inside the view, and placed one radius down so it touches the top edge.
     */
    private float mLeftCirleCenterX,mLeftCirleCenterY;

    private float mBgCircleRadius,mHalfBarWidth;

    private float mSelectCenterX,mSelectCenterY;

    /**
     * Selected index, expected to be 0, 1 or 2; other values leave mSelectCenterX where it last
     * was.
     */
    private int mClickPosition;

    private OnButtonClickListener mOnButtonClickListener;

    public static interface OnButtonClickListener {
        public void onClick(int position);
    }

    private boolean mIsDragging = false;

    private boolean mIsValidTouch = false;

    private int mTouchSlop;

    /**
     * Click areas of the three buttons, used to test whether a point falls in one of them
     */
    private ArrayList<RectF> mClickRectFs;

    public ThreeButtonsView(Context context) {
        this(context, null);
    }

    public ThreeButtonsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThreeButtonsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThreeButtonsView);
        // Styleable indices are read in the order 0, 2, 1, so slot 1 (middle) takes index 2 and
        // slot 2 (right) takes index 1.
        mTexts = new String[] {a.getString(0),
                a.getString(2),
                a.getString(1)};
        a.recycle();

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


        // The middle dot is placed at getWidth() / 2 and the right dot mirrors this value, so only
        // the left centre is stored.
        mLeftCirleCenterX = mHorizontalPadding + mSelectRadius1;
        mLeftCirleCenterY = mSelectRadius1;


        mBgCircleRadius = mBgDiameter * 1.0f / 2;
        mHalfBarWidth = mBarWidth * 1.0f / 2;


        mSelectCenterX = mLeftCirleCenterX;
        mSelectCenterY = mLeftCirleCenterY;

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // The paging slop is the distance a finger must travel from the down point before a drag
        // begins.
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Height defaults to this dimension and is capped by any AT_MOST or EXACTLY limit from the
        // parent. Width takes the parent's size, or stays 0 when the width spec is UNSPECIFIED.
        int heightDimensionPixelOffset = getResources().getDimensionPixelOffset(R.dimen.x54);
        int width = 0;
        int height = heightDimensionPixelOffset;
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        }

        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) {
            height = Math.min(heightSize, getResources().getDimensionPixelOffset(R.dimen.x54));
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: drawBackground fills mTextPositionPoints, which drawText reads, and the
        // selected circle must be painted over the track.
        drawBackground(canvas);
        drawSelectedCircle(canvas);
        drawText(canvas);
    }

    private void drawBackground(Canvas canvas){
        canvas.drawCircle(mLeftCirleCenterX, mLeftCirleCenterY,mBgCircleRadius, mBgPaint);
        canvas.drawCircle(getWidth() * 1.0f/ 2, mLeftCirleCenterY, mBgCircleRadius, mBgPaint);
        canvas.drawCircle(getWidth() - mLeftCirleCenterX, mLeftCirleCenterY, mBgCircleRadius, mBgPaint);

        canvas.drawRect(mLeftCirleCenterX, mLeftCirleCenterY - mHalfBarWidth, getWidth() - mLeftCirleCenterX,
                mLeftCirleCenterY + mHalfBarWidth, mBgPaint);


        // Labels are anchored at the bottom edge under each dot centre; drawText then lifts them
        // by a fraction of the text height.
        mTextPositionPoints[0] = new PointF(mLeftCirleCenterX, getHeight());
        mTextPositionPoints[1] = new PointF(getWidth() * 1.0f/ 2, getHeight());
        mTextPositionPoints[2] = new PointF(getWidth() - mLeftCirleCenterX, getHeight());

        // Hit rectangles follow the current width because they are rebuilt on each draw.
        calculateClickedBounds(mTextPositionPoints);
    }

    private void drawSelectedCircle(Canvas canvas) {
        if (mIsDragging || mIsValidTouch) {
            // Clamping writes back into mStartX, so a drag past either end keeps the circle on the
            // outermost dot.
            if (mStartX < mLeftCirleCenterX) {
                mStartX = mLeftCirleCenterX;
            }

            if (mStartX > getWidth() - mLeftCirleCenterX) {
                mStartX = getWidth() - mLeftCirleCenterX;
            }
            // 绘制拖动中圆
            canvas.drawCircle(mStartX, mSelectCenterY, mSelectRadius1, mBgPaint);
            // Three concentric circles drawn largest first: a gray outer ring, then white, then an
            // accent core on top.
            canvas.drawCircle(mStartX, mSelectCenterY, mSelectRadius2, mFgPaint);
            canvas.drawCircle(mStartX, mSelectCenterY, mSelectRadius3, mSelectPaint);
        }else {
            switch (mClickPosition) {
                case 0:
                    mSelectCenterX = mLeftCirleCenterX;
                    break;
                case 1:
                    mSelectCenterX = getWidth() * 1.0f/ 2;
                    break;
                case 2:
                    mSelectCenterX = getWidth() - mLeftCirleCenterX;
                    break;
            }

            canvas.drawCircle(mSelectCenterX, mSelectCenterY, mSelectRadius1, mBgPaint);
            canvas.drawCircle(mSelectCenterX, mSelectCenterY, mSelectRadius2, mFgPaint);
            canvas.drawCircle(mSelectCenterX, mSelectCenterY, mSelectRadius3, mSelectPaint);
        }
    }

    public void drawText(Canvas canvas) {
        for (int i = 0; i < mTexts.length; i++) {
            // A missing label is replaced by an empty string once, so later draws and measureText
            // get a non-null value.
            if (mTexts[i] == null)  mTexts[i] = "";
            float width = mTextPaint.measureText(mTexts[i]);
            // ascent is negative, so h is usually negative and adding h / 3 moves the baseline up
            // from the bottom edge.
            float h = mTextPaint.descent() + mTextPaint.ascent();
            canvas.drawText(mTexts[i], mTextPositionPoints[i].x - width / 2, mTextPositionPoints[i].y + h / 3, mTextPaint);
        }
    }

    public void calculateClickedBounds(PointF[] points){
        mClickRectFs = new ArrayList<RectF>();
        for (int i = 0; i < points.length; i++) {

            // Each hit area is a square with side mSelectDiameter1, centred on the dot at the
            // track's height.
            RectF rectF = new RectF(points[i].x - mSelectRadius1, mLeftCirleCenterY - mSelectRadius1,
                    points[i].x + mSelectRadius1, mLeftCirleCenterY + mSelectRadius1);
            mClickRectFs.add(rectF);
        }
    }

    public int getPosition(){
        return mClickPosition;
    }


    public boolean checkRects(MotionEvent event) {
        // The list is empty before the first draw, so a touch at that point matches nothing.
        if(mClickRectFs == null || mClickRectFs.size() <= 0){
            return false;
        }
        for (int i = 0; i < mClickRectFs.size(); i++) {
            if (mClickRectFs.get(i).contains(event.getX() + 0.5f,
                    event.getY() + 0.5f)
                    && MotionEvent.ACTION_CANCEL != event.getAction()) {
                // The listener fires only when the index changes, but any hit inside a rectangle
                // still returns true.
                if (mClickPosition != i) {
                    setPosition(i);

                    Logger.logInfo("setPosition i=" + i);
                    if (mOnButtonClickListener != null) {
                        mOnButtonClickListener.onClick(i);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Asks the parent not to intercept, so a scrolling container cannot take a horizontal drag
        // partway through.
        this.getParent().requestDisallowInterceptTouchEvent(true);

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                Logger.logInfo("handleActionUp ACTION_DOWN---");
                // 判断是否有效触摸点
                mStartX = event.getX();
                mIsDragging = false;

                // A press is valid only between the outer edges of the two end circles; outside
                // that band no drag can start.
                mIsValidTouch = mStartX > mLeftCirleCenterX - mSelectRadius1
                        && mStartX < getWidth() - mLeftCirleCenterX + mSelectRadius1;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                Logger.logInfo("handleActionUp ACTION_MOVE---mIsDragging=" + mIsDragging);
                // 假设没有进入拖动状态则根据滑动情况进入拖动状态
                final float x = event.getX();
                final float xDiff = mStartX - x;
                if (!mIsDragging && mIsValidTouch) {
                    if (Math.abs(xDiff) > mTouchSlop) {
                        mIsDragging = true;
                    }
                }

                // 若为拖动状态则重绘
                if (mIsDragging) {
                    mStartX = x;
                    invalidate();
                }

                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                Logger.logInfo("handleActionUp ACTION_UP---");
                // 初始化为无效触摸点
                mIsValidTouch = false;

                // A plain tap also ends here, so the snap uses the down x and selects the dot
                // nearest the tap.
                if (mIsDragging) {
                    // 设置为非拖动状态
                    mIsDragging = false;
                }

                // 吸附到最近的按钮并重绘
                handleActionUp();
                invalidate();
                return true;
        }

        return true;
    }

    private void handleActionUp() {

        // Each value is the signed distance from the finger to one dot centre. For example, with
        // centres at 40, 200 and 360 and mStartX 250, the distances are 210, 50 and 110, so index
        // 1 wins.
        float targetCriterionLeft = mStartX - mLeftCirleCenterX;
        float targetCriterionMiddle = mStartX - getWidth() * 1.0f / 2;
        float targetCriterionRight = mStartX - (getWidth() - mLeftCirleCenterX);
        mClickPosition = 0;

        if (Math.abs(targetCriterionRight) > Math.abs(targetCriterionLeft)
                && Math.abs(targetCriterionMiddle) > Math.abs(targetCriterionLeft)) {
            mClickPosition = 0;
        }

        // Using >= gives the middle dot every tie with either side. When left and right are
        // equally near and the middle is farther, no branch matches and the index stays 0.
        if (Math.abs(targetCriterionRight) >= Math.abs(targetCriterionMiddle)
                && Math.abs(targetCriterionLeft) >= Math.abs(targetCriterionMiddle)) {
            mClickPosition = 1;
        }

        if (Math.abs(targetCriterionLeft) > Math.abs(targetCriterionRight)
                && Math.abs(targetCriterionMiddle) > Math.abs(targetCriterionRight)) {
            mClickPosition = 2;
        }

        // Unlike checkRects, this calls the listener on every release, even when the index is
        // unchanged.
        if (mOnButtonClickListener != null) {
            mOnButtonClickListener.onClick(mClickPosition);
        }
    }


    public void setOnButtonClickListener(OnButtonClickListener l) {
        mOnButtonClickListener = l;
    }

    /**
     * The value is not range-checked and the listener is not called; only a redraw is requested.
     */
    public void setPosition(int position) {
        mClickPosition = position;
        invalidate();
    }


}
