/*
 * Displays a horizontally scrollable time axis whose drawing, time-to-pixel mapping, scale and
 * offline regions are delegated to a TimeAxisContent, while this view owns scrolling, measuring,
 * background and touch input. Single-finger drags reach a GestureDetector whose listener calls
 * smoothScrollBy, which clamps the request to the scroll limits and drives a Scroller that
 * computeScroll turns into scrollTo calls. Two-finger gestures bypass the detector and go raw to
 * an OnTouchZoomListener. mMaxScroll has to be refreshed from the content whenever the time range
 * or scale changes, which setTimeRange and setStretchScale do.
 */
package com.cydedex.support.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Scroller;

import com.cydedex.R;
import com.cydedex.common.ScheduleItem;

import java.util.List;

/**
 * 时间轴展示控件，水平拖动时滚动时间轴。
 */

public class TimeAxisScroll extends View {
    public static final int DEF_PADDING_TOP = 0, DEF_PADDING_BOTTOM = 0;
    /**
     * 默认边框颜色
     */
    public static final int DEF_BOUND_COLOR = 0xffd0d0d0;
    /**
     * 默认背景填充色
     */
    public static final int DEF_BKG_FILL_COLOR = 0xffffffff;

    /**
     * 随着触摸手势动态改变的时间轴位置
     */
    private static final int MODE_DRAG = 0x01;
    /**
     * 随着缩放手势动态改变的缩放尺寸
     */
    private static final int MODE_ZOOM = 0x02;

    protected float mPaddingTop = DEF_PADDING_TOP;
    protected float mPadingBottom = DEF_PADDING_BOTTOM;
    protected int mBoundColor = DEF_BOUND_COLOR;
    protected int mBkgColor = DEF_BKG_FILL_COLOR;
    /**
     * Scroll limits in content pixels, checked against the scroller's final x; mMaxScroll is the
     * position of the end time and is recomputed only by setTimeRange and setStretchScale, while
     * nothing here changes mMinScroll from 0.
     */
    protected int mMinScroll = 0, mMaxScroll = 0;
    /**
     * 边框画笔
     */
    private Paint mBoundPaint;
    /**
     * 记录上当前的状态，目前只存在：滑动、缩放
     */
    private int mTouchMode = 0;
    /**
     * 缩放监听器，在缩放的手势过程中，中间状态不能从外部结构处获取。为方便缩放手势的使用，添加此接口
     */
    private OnTouchZoomListener mOnZoomListener = null;
    /**
     * 自定义手势监听器
     */
    private GestureDetector mGesDetector;

    /**
     * Shared with CustomGestureListener, which reads these package-private fields directly during
     * onScroll.
     */
    TimeAxisContent mAxisContent;
    Scroller mScroller;
    TimeAxisView.OnArrivedEdgeListener mEdgeListener = null;
    protected OnScrollListener mOnScrollListener;

    public TimeAxisScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * EXACTLY returns the spec size; any other mode, AT_MOST included, returns vertical padding
     * plus the content's own height.
     */
    private int calcLayoutHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specHeight = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            return specHeight;
        }
        //适配warp_content
        return getPaddingTop() + getPaddingBottom() + mAxisContent.calcContentHeight();
    }

    /**
     * 使用当前时间轴内容的尺寸、背景色等信息，绘制一个背景图
     *
     * @param w 期望的宽度
     * @param h 期望的高度
     * @return 背景图drawable
     */
    private Drawable createBackgroundDrawable(int w, int h) {
        // The lines sit on the bitmap's top and bottom edges, so only the inner half of each
        // 4-pixel stroke is visible.
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bm);
        cv.drawColor(mBkgColor);
        //绘制上下分隔带
        cv.drawLine(0, 0, w, 0, getBoundPaint());
        cv.drawLine(0, h, w, h, getBoundPaint());
        return new BitmapDrawable(bm);
    }

    private Paint getBoundPaint() {
        // Built lazily and cached; setBoundColor clears the cache so the next call picks up the
        // new colour.
        if (mBoundPaint == null) {
            mBoundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBoundPaint.setAntiAlias(true);
            mBoundPaint.setColor(mBoundColor);
            mBoundPaint.setStyle(Paint.Style.FILL);
            mBoundPaint.setStrokeWidth(4);
        }
        return mBoundPaint;
    }

    private void init(Context context, AttributeSet attrs) {
        initAttrs(attrs);
        mScroller = new Scroller(context);
        mGesDetector = new GestureDetector(context, new CustomGestureListener(this));
        //左右各添加半屏的填充，使两端的时间能显示到屏幕中间
        int screensWidth = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getWidth();
        mAxisContent = new TimeAxisContent(context, attrs);
        // Uses the screen width until the first onSizeChanged, which replaces it with half the
        // view's own width.
        mAxisContent.setPadding(screensWidth / 2, screensWidth / 2);
    }

    /**
     * 读取自定义布局属性，设置自定义属性
     *
     * @param attrs 属性数据集
     */
    private void initAttrs(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.TimeAxisView);

            try {
                // Values are read by fixed index into the TimeAxisView styleable and fall back to
                // the DEF_ constants; the recycle in finally runs even if a setter throws.
                float paddingTop = ta.getDimension(14, DEF_PADDING_TOP);
                float paddingBottom = ta.getDimension(15, DEF_PADDING_BOTTOM);
                int boundColor = ta.getColor(16, DEF_BOUND_COLOR);
                int bkgColor = ta.getColor(17, DEF_BKG_FILL_COLOR);
                setBoundColor(boundColor);
                setFillBgColor(bkgColor);
                setPaddingTB(paddingTop, paddingBottom);
            } finally {
                ta.recycle();
            }
        }
    }

    /**
     * 设置边框颜色
     *
     * @param boundColor 边框颜色值
     */
    private void setBoundColor(int boundColor) {
        if (mBoundColor != boundColor) {
            mBoundColor = boundColor;
            mBoundPaint = null;
        }
    }

    /**
     * 设置背景填充的颜色
     *
     * @param bkgColor 颜色值
     */
    private void setFillBgColor(int bkgColor) {
        if (mBkgColor != bkgColor) {
            mBkgColor = bkgColor;
        }
    }

    /**
     * 设置上下填充的间距
     *
     * @param top    上边距
     * @param bottom 下边距
     */
    private void setPaddingTB(float top, float bottom) {
        if (mPaddingTop != top) {
            mPaddingTop = top;
        }
        if (mPadingBottom != bottom) {
            mPadingBottom = bottom;
        }
        // Only the vertical padding is replaced; left and right padding keep their current values.
        setPadding(getPaddingLeft(), (int) mPaddingTop, getPaddingRight(), (int) mPadingBottom);
    }

    /**
     * 添加离线的时间段
     *
     * @param offtime 时间段集合
     */
    public void addSectionByOfftime(List<ScheduleItem> offtime) {
        mAxisContent.addRegionOfftime(offtime);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame advances the Scroller, jumps the view to its current position and requests
        // another frame until the animation ends.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    public long getBeginTime() {
        return mAxisContent.getBeginTime();
    }

    public long getEndTime() {
        return mAxisContent.getEndTime();
    }

    /**
     * 获取缩放的最小值及最大值，横向2个数值
     *
     * @return 缩放范围
     */
    public PointF getScaleRange() {
        return mAxisContent.getScaleRange();
    }

    /**
     * 获取离线的段
     *
     * @return 离线的时间段集合
     */
    public List<List<ScheduleItem>> getSectionByOfftime() {
        return mAxisContent.getRegionOfftime();
    }

    public float getStretchScale() {
        return mAxisContent.getStretchScale();
    }

    @Override
    @SuppressLint({"WrongCall", "DrawAllocation"})
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The canvas here is already shifted by the scroll offset, so the clip bounds' left edge
        // is the first visible content pixel; translating by it lets the content draw only the
        // visible window, passed as that left edge and the clip width.
        int sv = canvas.save();
        //适配裁剪区域，onDraw的canvas默认为当前视窗大小
        Rect clipRect = canvas.getClipBounds();
        //为了适应canvas与时间轴的像素坐标系统，此处需要做一次坐标转换
        canvas.translate(clipRect.left + getPaddingLeft(), getPaddingTop());
        mAxisContent.onDraw(canvas, clipRect.left, clipRect.width());
        canvas.restoreToCount(sv);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        int height = calcLayoutHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Vertical-only changes are filtered out; the listener gets the new and previous x
        // offsets.
        if (null != mOnScrollListener && l != oldl) {
            mOnScrollListener.onScrollChanged(l, oldl);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        //尺寸变化的时候，重新设置左右填充并重新生成背景图
        mAxisContent.setPadding(w / 2, w / 2);
        // Rebuilt on every size change so the bitmap matches the new bounds; the content padding
        // is reset first so it follows the new width.
        setBackgroundDrawable(createBackgroundDrawable(w, h));
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Multi-touch transitions are handled here and consumed: a second pointer switches to zoom
        // mode and starts the zoom listener, and lifting a pointer returns to drag mode and
        // finishes it. Down, up, cancel and single-pointer moves fall through to the gesture
        // detector, as does every event when the view is disabled.
        if (isEnabled()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchMode = MODE_DRAG;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    mTouchMode = MODE_ZOOM;
                    if (mOnZoomListener != null) {
                        mOnZoomListener.onStart(event);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mTouchMode = 0;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    mTouchMode = MODE_DRAG;
                    if (mOnZoomListener != null) {
                        mOnZoomListener.onFinish(event);
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // In zoom mode with at least two pointers, moves go only to the zoom listener,
                    // so the axis does not also scroll.
                    if (mTouchMode == MODE_ZOOM && 2 <= event.getPointerCount()) {
                        if (mOnZoomListener != null) {
                            mOnZoomListener.onMove(event);
                        }
                        return true;
                    }
                    break;

                default:
                    break;
            }
        }
        return mGesDetector.onTouchEvent(event);
    }

    public long positionToTime(int pos) {
        return mAxisContent.positionToTime(pos);
    }

    /**
     * 设置到达时间轴左右两端的监听事件
     *
     * @param listener 事件监听器
     */
    public void setOnArrivedEdgeListener(TimeAxisView.OnArrivedEdgeListener listener) {
        mEdgeListener = listener;
    }

    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    /**
     * 此事件由于支持双手缩放之后，为方便外部能够及时响应事件内容重置
     *
     * @param l 监听时时事件
     */
    public void setOnTouchZoomListener(OnTouchZoomListener l) {
        mOnZoomListener = l;
    }

    public void setScaleRange(float first, float last) {
        mAxisContent.setScaleRange(first, last);
    }

    /**
     * 设置离线的时间段
     *
     * @param offtime 多个时间段集合
     */
    public void setSectionByOfftime(List<List<ScheduleItem>> offtime) {
        mAxisContent.setRegionOfftime(offtime);
        invalidate();
    }

    /**
     * 设置延展尺寸，设置成功后滚动到指定时间对应的位置
     *
     * @param scale 缩放比例
     * @param time  指定时间
     * @return true 成功设置
     */
    public boolean setStretchScale(float scale, long time) {
        // After a successful rescale the end-time position changes, so mMaxScroll is recomputed; a
        // time at or after the begin time becomes a zero-length scroll whose start and final x are
        // its position, which computeScroll then applies. Earlier times leave the scroll position
        // unchanged.
        boolean ret = mAxisContent.setStretchScale(scale);
        if (ret) {
            mMaxScroll = mAxisContent.timeToPosition(mAxisContent.getEndTime());
            if (mAxisContent.getBeginTime() <= time) {
                int targetPos = mAxisContent.timeToPosition(time);
                mScroller.startScroll(targetPos, mScroller.getFinalY(), 0, 0);
            }
            postInvalidate();
        }
        return ret;
    }

    public void setTimeRange(long begin, long end) {
        mAxisContent.setTimeRange(begin, end);
        // mMaxScroll follows the new end position; no redraw is requested here.
        mMaxScroll = mAxisContent.timeToPosition(end);
    }

    /**
     * Works from the scroller's final x so repeated calls during an animation add up from its
     * target. Example with limits 0 and 1000: final x 950 and dx 100 gives 1050, so dx becomes 50
     * and the scroll ends at 1000; final x 20 and dx -50 gives -30, so dx becomes -20. A dx that
     * clamps to zero starts nothing.
     */
    public void smoothScrollBy(int dx) {
        if (0 != dx) {
            if (mMaxScroll < mScroller.getFinalX() + dx) {
                dx = mMaxScroll - mScroller.getFinalX();
            }
            if (mScroller.getFinalX() + dx < mMinScroll) {
                dx = mMinScroll - mScroller.getFinalX();
            }
        }
        if (0 != dx) {
            mScroller.startScroll(mScroller.getFinalX(), mScroller.getFinalY(), dx, 0);
            postInvalidate();
        }
    }

    public void smoothScrollTo(int taget) {
        // Converts an absolute target into a delta from the scroller's final x, so the same
        // clamping applies.
        smoothScrollBy(taget - mScroller.getFinalX());
    }

    public int timeToPosition(long time) {
        return mAxisContent.timeToPosition(time);
    }

    /**
     * 滚动位置变化的监听
     */
    public interface OnScrollListener {
        public void onScrollChanged(int newOffset, int prevOffset);
    }

    /**
     * 缩放手势监听，直接由View的TouchEvent驱动
     */
    public interface OnTouchZoomListener {
        public void onStart(MotionEvent ev);
        public void onMove(MotionEvent ev);
        public void onFinish(MotionEvent ev);
    }
}
