/*
 * A horizontal slider whose value runs from mStartProgress to mMaxProgress. It is drawn as a
 * rounded track with a filled progress part and an optional bitmap thumb. Attributes and paints
 * are set up once at construction, and onSizeChanged stores the size. Each onDraw recomputes every
 * rectangle from the current value through initValues. judgePosition maps a touch back to a
 * rounded value and passes it through setSelectProgress, so the value is clamped and the listener
 * is told. The vertical layout is built around the thumb bitmap's height rather than the view's
 * height.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;

import java.math.BigDecimal;

public class ClipSeekBar extends View {

    private static final String TAG = ClipSeekBar.class.getSimpleName();
    private static final int DEFAULT_MAX_VALUE = 10;
    /**
     * 最大值
     */
    private int mMaxProgress = DEFAULT_MAX_VALUE;
    /**
     * 已选择值
     */
    private int mSelectProgress;

    /**
     * Lower bound of the range; the stored value is never below it, and the left end of the
     * thumb's travel stands for it.
     */
    private int mStartProgress;
    private Paint mProgressPaint;
    private int mHeight;
    private int mWidth;
    private RectF mProgressRecf;
    private Bitmap mBitmap;
    private int mBitmapWidth;
    private int mBitmapHeight;
    private RectF mCircleRecf;
    /**
     * Thumb center x in pixels, recomputed on every draw.
     */
    private float mCirclePotionX;
    private float mProgressHeight;
    private int mProgressColor;
    private Paint mTickBarPaint;
    private int mTickBarColor;
    private RectF mTickBarRecf;
    private OnProgressChangeListener mOnProgressChangeListener;
    private int mViewWidth;
    private int mViewHeight;


    public ClipSeekBar(Context context) {
        this(context, null);
    }

    public ClipSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Uses the spec size only when the mode is EXACTLY and the size is at least defaultSize.
     * Otherwise it returns defaultSize, so AT_MOST and UNSPECIFIED give width 0 and height equal
     * to the bitmap height.
     */
    private int getMySize(int measureSpec, int defaultSize) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY && size >= defaultSize) {
            defaultSize = size;
        }
        return defaultSize;
    }

    /**
     * Clamps into [mStartProgress, mMaxProgress]: with start 2 and max 10, 12 becomes 10 and 1
     * becomes 2.
     */
    private void getSelectProgressValue(int progress) {
        mSelectProgress = progress;
        if (progress > mMaxProgress) {
            mSelectProgress = mMaxProgress;
        } else if (mSelectProgress <= mStartProgress) {
            mSelectProgress = mStartProgress;
        }
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ClipSeekBar);
        mTickBarColor = ta.getColor(R.styleable.ClipSeekBar_tick_background,
                getResources().getColor(R.color.orange));
        mProgressHeight = ta.getDimensionPixelOffset(R.styleable.ClipSeekBar_progress_height,0);
        mProgressColor = ta.getColor(R.styleable.ClipSeekBar_progress_background,
                getResources().getColor(R.color.white));
        mSelectProgress = ta.getInt(R.styleable.ClipSeekBar_select_progress, 0);
        mStartProgress = ta.getInt(R.styleable.ClipSeekBar_start_progress, 0);

        mMaxProgress = ta.getInt(R.styleable.ClipSeekBar_max, DEFAULT_MAX_VALUE);
        // The drawable is cast to BitmapDrawable to get the bitmap; without slider_icon the thumb
        // size stays 0 and no thumb is drawn.
        Drawable mDrawable = ta.getDrawable(R.styleable.ClipSeekBar_slider_icon);
        if (mDrawable != null) {
            mBitmap = ((BitmapDrawable) mDrawable).getBitmap();
            mBitmapWidth = mBitmap.getWidth();
            mBitmapHeight = mBitmap.getHeight();
        }
        // Creates the paints with the colors just read, plus the rectangles that initValues fills
        // in later.
        initView();
        ta.recycle();
    }

    private void initValues(int viewWidth, int viewHeight) {
        mViewWidth=viewWidth;
        // Vertical positions use the bitmap height, not viewHeight, so the track and thumb are
        // centered in the top mBitmapHeight pixels.
        mViewHeight=mBitmapHeight;
        // e.g. width 300, start 0, max 10, select 5 with a 40 px bitmap gives x = 20 + 0.5*260 = 150;
        // the track spans 20..280 and x is clamped into it.
        mCirclePotionX = mBitmapWidth / 2 + ((float) (mSelectProgress-mStartProgress) / (mMaxProgress-mStartProgress)) * (viewWidth - mBitmapWidth / 2 - mBitmapWidth / 2);
        // The unfilled track spans the thumb center's limits and is mProgressHeight tall, centered
        // in that bitmap-high band.
        mTickBarRecf.set(mBitmapWidth / 2,
                (mViewHeight-mProgressHeight)/2,
                viewWidth -  mBitmapWidth / 2,
                mProgressHeight/2+mViewHeight/2);
        if (mCirclePotionX < mTickBarRecf.left){
            mCirclePotionX = mTickBarRecf.left;
        }else if (mCirclePotionX > mTickBarRecf.right){
            mCirclePotionX = mTickBarRecf.right;
        }
        // The filled part shares the track's top and bottom and ends at the thumb center.
        mProgressRecf.set(mBitmapWidth / 2,
                (mViewHeight-mProgressHeight)/2,
                mCirclePotionX,
                mProgressHeight/2+mViewHeight/2);
        // The thumb box is one bitmap wide, centered on mCirclePotionX, and runs from 0 down to
        // the bitmap height.
        mCircleRecf.set(mCirclePotionX -  mBitmapWidth / 2, 0,
                mCirclePotionX +  mBitmapWidth / 2, mBitmapHeight);
        // Both bars grow 20 px on each side only after the thumb is placed, so the rounded ends
        // reach past the thumb's travel without changing the thumb's limits.
        mTickBarRecf.left-=20;
        mTickBarRecf.right+=20;
        mProgressRecf.left-=20;
        mProgressRecf.right+=20;

    }

    /**
     * 初始化画笔，矩形
     */
    private void initView() {
        mProgressPaint = new Paint();
        mProgressPaint.setColor(mProgressColor);
        mProgressPaint.setStyle(Paint.Style.FILL);
        mProgressPaint.setAntiAlias(true);
        mTickBarPaint = new Paint();
        mTickBarPaint.setColor(mTickBarColor);
        mTickBarPaint.setStyle(Paint.Style.FILL);
        mTickBarPaint.setAntiAlias(true);
        mTickBarRecf= new RectF();
        mProgressRecf = new RectF();
        mCircleRecf = new RectF();
    }

    /**
     * 判断当前位置属于进度条的位置
     *
     * @param xPosition
     */
    private void judgePosition(float xPosition) {
        // These limits subtract the horizontal padding, which initValues does not.
        float minProgressPosition = getPaddingLeft() + mBitmapWidth / 2;
        float maxProgressPosition = mViewWidth - getPaddingRight() - mBitmapWidth / 2;
        int mCurrentSelectProgress = mSelectProgress;
        // Example with width 300, a 40 px bitmap, no padding, start 0 and max 10: the limits are
        // 20 and 280, so x 150 gives 130/260*10 = 5, and x 163 gives 5.5, which rounds half up to
        // 6.
        if (xPosition >= minProgressPosition && xPosition <= maxProgressPosition) {
            // 获取当前触摸点所占total宽度的百分比
            final float progressTotalWidth = maxProgressPosition - minProgressPosition;
            // 以当前百分比值 计算出当前触摸点占用的进度
            final double progress = mStartProgress + (((xPosition - minProgressPosition) / progressTotalWidth)) * (mMaxProgress - mStartProgress);

            //四舍五入
            BigDecimal bigDecimal = new BigDecimal(progress);
            mCurrentSelectProgress = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

        } else if (xPosition < minProgressPosition) {
            // A touch left of the track yields 0; setSelectProgress then raises it to
            // mStartProgress if that is positive.
            mCurrentSelectProgress = 0;
        } else if (xPosition > maxProgressPosition) {
            mCurrentSelectProgress = mMaxProgress;
        }
        // Only a changed value calls setSelectProgress, so during a drag the listener fires once
        // per step, not once per move event.
        if (mCurrentSelectProgress != mSelectProgress) {
            setSelectProgress(mCurrentSelectProgress, true);
        }


    }

    public int getMaxProgress() {
        return mMaxProgress;
    }

    public int getSelectProgress() {
        return mSelectProgress;
    }

    public int getStartProgress() {
        return mStartProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Geometry is rebuilt from mWidth and mHeight on every draw, so a value change needs only
        // invalidate, not a relayout.
        initValues(mWidth, mHeight);

        canvas.drawRoundRect(mTickBarRecf, mProgressHeight/2, mProgressHeight/2, mTickBarPaint);
        //添加图标区域的进度
        if (mSelectProgress > mStartProgress) {
            // 新建一个图层
            final int layerCount = canvas.saveLayer(mProgressRecf,mProgressPaint, Canvas.ALL_SAVE_FLAG);
            // Inside a layer bounded by mProgressRecf, the whole rounded track is painted first.
            // SRC_ATOP then paints the rectangle only where that shape already has pixels, so the
            // fill keeps the rounded left end and stops at the thumb.
            canvas.drawRoundRect(mTickBarRecf, mProgressHeight/2, mProgressHeight/2, mProgressPaint);
            // 设置图层交集的混合模式
            mProgressPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            // 画出图标部分
            canvas.drawRect(mProgressRecf, mProgressPaint);
            // 去除混合模式
            mProgressPaint.setXfermode(null);

            // 恢复图层
            canvas.restoreToCount(layerCount);
        }
        // The same paint draws the bitmap, which is why its xfermode is cleared first; the offsets
        // put the bitmap's top-left at mCircleRecf's top-left.
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, mCircleRecf.centerX()-mBitmapWidth/2, mCircleRecf.centerY()-mBitmapHeight/2, mProgressPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMySize(widthMeasureSpec, 0);
        int defalutBarHeight = mBitmapHeight;
        int height = getMySize(heightMeasureSpec, defalutBarHeight);
        setMeasuredDimension(width, height);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Stops parents such as scroll containers from taking over the drag once this view has the
        // touch.
        getParent().requestDisallowInterceptTouchEvent(true);
        float xPosition = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                judgePosition(xPosition);
                return true;
            case MotionEvent.ACTION_UP:
                // On lift the listener gets the final value again, even if it was already reported
                // during the drag.
                if (mOnProgressChangeListener != null) {
                    mOnProgressChangeListener.onChange(mSelectProgress);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                judgePosition(xPosition);
                return true;

        }
        // Other actions, such as CANCEL, fall through to View's handling.
        return super.onTouchEvent(event);
    }

    public void setMaxProgress(int maxProgress) {
        // Neither clamps the current value nor redraws; the new max shows on the next draw.
        mMaxProgress = maxProgress;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.mOnProgressChangeListener = listener;
    }

    public void setProgress(int progress, int max) {
        // The max is set before the clamp, so progress is checked against the new max; the
        // listener, if set, is always notified.
        mMaxProgress = max;
        setSelectProgress(progress, true);
    }

    public void setSelectProgress(int progress) {
        setSelectProgress(progress, true);
    }

    public void setSelectProgress(int progress, boolean isCallBack) {
        // Clamps, notifies only if isCallBack is true, then invalidates; onDraw derives the thumb
        // position from the stored value.
        getSelectProgressValue(progress);
        if (mOnProgressChangeListener != null && isCallBack) {
            mOnProgressChangeListener.onChange(mSelectProgress);
        }
        invalidate();
    }

    public interface OnProgressChangeListener {
        void onChange(int position);
    }


}
