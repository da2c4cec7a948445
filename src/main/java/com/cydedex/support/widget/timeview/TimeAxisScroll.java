/*
 * Android view that shows a horizontally scrolling time axis. It hands layout height, drawing and
 * time/pixel conversion to a TimeAxisController and handles touch, scrolling and the background
 * itself. Touch events switch a mode between none, drag and zoom. One-finger drags reach the
 * GestureDetector, whose onScroll calls smoothScrollBy; that clamps the Scroller target to
 * [mMinScroll, mMaxScroll], and computeScroll applies the animated offset with scrollTo.
 * Multi-finger events go only to the zoom listener, and setStretchScale applies a new scale and
 * recomputes the scroll limit. A delayed handler message clears zoom mode after the last extra
 * pointer lifts.
 */
package com.cydedex.support.widget.timeview;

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
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Scroller;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

import java.util.List;

public class TimeAxisScroll extends View
{
    /**
     * Milliseconds zoom mode lasts after a pointer lifts, so the finger still down is not taken as
     * a scroll by onScroll, which ignores zoom mode.
     */
    private static final int ACTION_POINTER_UP_DELAY_INTERVAL = 1000;

    private static final int MODE_NULL = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;
    public static final int DEF_BKG_FILL_COLOR = 0xff181b1c;

    private static final int MSG_DEAL_ACTION_POINTER_UP_DELAY = 1;

    public static final int DEF_BOUND_COLOR = 0xffd0d0d0;
    public static final int DEF_PADDING_TOP = 0;
    public static final int DEF_PADDING_BOTTOM = 0;

    private Scroller mScroller;
    private GestureDetector mGesDetector;
    private TimeAxisController mTimeAxisController;

    protected float mPaddingTop = DEF_PADDING_TOP;
    protected float mPaddingBottom = DEF_PADDING_BOTTOM;
    protected int mBoundColor = DEF_BOUND_COLOR;
    protected int mBkgColor = DEF_BKG_FILL_COLOR;
    /**
     * Scroll limits in pixels. mMinScroll stays 0 here; mMaxScroll is 0 until setTimeRange or
     * setStretchScale sets it, so every scroll is clamped to 0 before that.
     */
    protected int mMinScroll = 0;
    protected int mMaxScroll = 0;

    private int mTouchMode = MODE_NULL;

    public interface OnScrollListener {
        /**
         * Called from onScrollChanged with the new and the previous horizontal scroll offsets in
         * pixels.
         */
        void onScrollChanged(int newFirstVisible, int oldLastVisible);
    }

    private OnScrollListener mOnScrollListener = null;

    public interface OnTouchDragListener {
        void onTouchStart(MotionEvent me);
        void onDragFinish(MotionEvent me);
    }

    private OnTouchDragListener mOnDragListener = null;

    public interface OnTouchZoomListener {
        void onZoomStart(MotionEvent me);
        void onZoomMove(MotionEvent me);
        void onZoomFinish(MotionEvent me);
    }

    private OnTouchZoomListener mOnZoomListener = null;

    public interface OnArrivedEdgeListener {
        /**
         * rightEdge is true with the end time when a drag would pass mMaxScroll, and false with
         * the begin time when it would pass mMinScroll.
         */
        void onArrived(boolean rightEdge, long time);
    }

    private OnArrivedEdgeListener mEdgeListener = null;

    private Paint mBoundPaint;

    /**
     * Attributes are read first so padding and colours are set before drawing. The controller's
     * side padding starts at half the display width; onSizeChanged replaces it with half the
     * view's real width.
     */
    public TimeAxisScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
        mScroller = new Scroller(context);
        mGesDetector = new GestureDetector(context, new CustomGestureListener());
        WindowManager wManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        int winWidth = wManager.getDefaultDisplay().getWidth();
        mTimeAxisController = new TimeAxisController(context, attrs);
        mTimeAxisController.setPadding(winWidth / 2, winWidth / 2);
    }

    /**
     * Without attributes the default padding and colours stay. The TypedArray is recycled in
     * finally, so it is released even if a read throws.
     */
    private void initAttrs(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.TimeAxisView);

            try {
                // attributes of the TimeAxisView styleable
                float paddingTop = ta.getDimension(R.styleable.TimeAxisView_timeAxisPaddingTop, DEF_PADDING_TOP);
                float paddingBottom = ta.getDimension(R.styleable.TimeAxisView_timeAxisPaddingBottom, DEF_PADDING_BOTTOM);
                int bColor = ta.getColor(R.styleable.TimeAxisView_timeAxisBoundColor, DEF_BOUND_COLOR);
                int bgColor = ta.getColor(R.styleable.TimeAxisView_timeAxisFillColor, DEF_BKG_FILL_COLOR);

                setBoundColor(bColor);
                setFillBgColor(bgColor);
                setPaddingTB(paddingTop, paddingBottom);

            } finally {
                ta.recycle();
            }
        }
    }

    private void setBoundColor(int color) {
        if (mBoundColor != color) {
            mBoundColor = color;
            // Dropping the cached paint makes getBoundPaint rebuild it with the new colour.
            mBoundPaint = null;
        }
    }

    private void setFillBgColor(int color) {
        if (mBkgColor != color) {
            mBkgColor = color;
        }
    }

    private void setPaddingTB(float pt, float pb) {
        if (mPaddingTop != pt) {
            mPaddingTop = pt;
        }

        if (mPaddingBottom != pb) {
            mPaddingBottom = pb;
        }

        // The float padding is truncated for setPadding, e.g. 3.7 becomes 3; left and right
        // padding are kept.
        setPadding(getPaddingLeft(), (int)mPaddingTop, getPaddingRight(), (int)mPaddingBottom);
    }

    public void addSectionByOfftime(List<TimeSliceItem> sections) {
        mTimeAxisController.addRegionOfftime(sections);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Runs on each draw pass; while the Scroller is animating, the view moves to its current
        // point and asks for another frame, and it stops once computeScrollOffset returns false.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    public long getBeginTime() {
        return mTimeAxisController.getBeginTime();
    }

    public long getEndTime() {
        return mTimeAxisController.getEndTime();
    }

    public PointF getScaleRange() {
        return mTimeAxisController.getScaleRange();
    }

    public List<List<TimeSliceItem>> getSectionByOfftime() {
        return mTimeAxisController.getRegionOfftime();
    }

    public float getStretchScale() {
        return mTimeAxisController.getStretchScale();
    }

    @SuppressLint({"WrongCall", "DrawAllocation"})
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The clip's left edge follows the scroll offset, so the controller draws from the visible
        // window's left (plus padding) and is told that offset and the visible width.
        int save = canvas.save();
        Rect clipRegion = canvas.getClipBounds();
        canvas.translate(clipRegion.left + getPaddingLeft(), mPaddingTop);
        mTimeAxisController.onDraw(canvas, clipRegion.left, clipRegion.width());
        canvas.restoreToCount(save);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), calcLayoutHeight(heightMeasureSpec));
    }

    /**
     * EXACTLY uses the given size. AT_MOST and UNSPECIFIED both use padding plus content height,
     * even above an AT_MOST limit; e.g. padding 10 + 10 with content 80 gives 100.
     */
    private int calcLayoutHeight(int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            return heightSize;
        } else {
            return getPaddingTop() + getPaddingBottom() + mTimeAxisController.calcContentHeight();
        }
    }

    /**
     * Bitmap of the view's size, filled with the background colour, with a line along the top and
     * the bottom. Each 4 px stroke is centred on y = 0 or y = height, so about half of it falls
     * inside the bitmap.
     */
    private Drawable createBackgroundDrawable(int width, int height) {
        Logger.logInfo("width = " + width + " -- height = " + height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(mBkgColor);
        Paint bp = getBoundPaint();
        canvas.drawLine(0, 0, width, 0, bp);
        canvas.drawLine(0, height, width, height, getBoundPaint());
        return new BitmapDrawable(bitmap);
    }

    /**
     * Built lazily and cached until setBoundColor clears it.
     */
    private Paint getBoundPaint() {
        if (mBoundPaint == null) {
            mBoundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBoundPaint.setAntiAlias(true);
            mBoundPaint.setColor(mBoundColor);
            mBoundPaint.setStyle(Paint.Style.FILL);
            mBoundPaint.setStrokeWidth(4);
        }
        return mBoundPaint;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Offset changes made during a pinch, or in the delay after it, are not reported, and
        // vertical-only changes are skipped.
        if (mTouchMode != MODE_ZOOM) {
            if (mOnScrollListener != null && l != oldl) {
                mOnScrollListener.onScrollChanged(l, oldl);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Half the width on each side, e.g. a 1080 px view gets 540 px either side; the background
        // bitmap is rebuilt for the new size.
        mTimeAxisController.setPadding(w / 2, w / 2);
        setBackgroundDrawable(createBackgroundDrawable(w, h));
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // When disabled, no mode changes happen, but events still reach the detector, whose
        // onScroll also checks isEnabled.
        if (isEnabled()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchMode = MODE_DRAG;
                    if (mOnDragListener != null) {
                        mOnDragListener.onTouchStart(event);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A move with two or more fingers in zoom mode goes only to the zoom listener.
                    // With one finger left it falls through to the detector, whose onScroll
                    // ignores it while zoom mode holds.
                    if (mTouchMode == MODE_ZOOM && 2 <= event.getPointerCount()) {
                        if (mOnZoomListener != null) {
                            mOnZoomListener.onZoomMove(event);
                        }
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A new finger within the delay cancels the pending reset, so back-to-back
                    // pinches stay in zoom mode.
                    mHandler.removeMessages(MSG_DEAL_ACTION_POINTER_UP_DELAY);
                    mTouchMode = MODE_ZOOM;
                    if (mOnZoomListener != null) {
                        mOnZoomListener.onZoomStart(event);
                    }
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    mTouchMode = MODE_ZOOM;
                    if (mOnZoomListener != null) {
                        mOnZoomListener.onZoomFinish(event);
                    }
                    // Zoom mode is kept and cleared later by mHandler. Pointer events return early
                    // and never reach the GestureDetector.
                    mHandler.sendEmptyMessageDelayed(MSG_DEAL_ACTION_POINTER_UP_DELAY, ACTION_POINTER_UP_DELAY_INTERVAL);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // After a pinch the mode is still zoom, so lifting the last finger does not
                    // report onDragFinish.
                    if (mTouchMode == MODE_DRAG) {
                        mTouchMode = MODE_NULL;
                        if (mOnDragListener != null) {
                            mOnDragListener.onDragFinish(event);
                        }
                    }
                    break;
            }
        }
        // onDown returns true, so ACTION_DOWN is consumed here and the view keeps getting the rest
        // of the gesture.
        return mGesDetector.onTouchEvent(event);
    }

    public long positionToTime(int position) {
        return mTimeAxisController.positionToTime(position);
    }

    public void removeClipTimeRegion() {
        mTimeAxisController.removeClipTimeRegion();
        invalidate();
    }

    public void setClipTimeRegion(TimeSliceItem region) {
        mTimeAxisController.setClipRegionTime(region);
        invalidate();
    }

    public void setOnArrivedEdgeListener(OnArrivedEdgeListener listener) {
        mEdgeListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    public void setOnTouchDragListener(OnTouchDragListener listener) {
        mOnDragListener = listener;
    }

    public void setOnTouchZoomListener(OnTouchZoomListener listener) {
        mOnZoomListener = listener;
    }

    public void setScaleRange(float low, float high) {
        mTimeAxisController.setScaleRange(low, high);
    }

    public void setSectionByOfftime(List<List<TimeSliceItem>> sections) {
        mTimeAxisController.setRegionOfftime(sections);
        invalidate();
    }

    /**
     * Returns false and changes nothing if the controller rejects the scale. On success, the end
     * time's pixel position changes with the scale, so mMaxScroll is recomputed.
     */
    public boolean setStretchScale(float scale, long focusTime) {
        boolean rs = mTimeAxisController.setStretchScale(scale);
        if (rs) {
            mMaxScroll = mTimeAxisController.timeToPosition(mTimeAxisController.getEndTime());
            if (mTimeAxisController.getBeginTime() <= focusTime) {
                // A zero-length startScroll moves the view straight to the focus time's position
                // on the next computeScroll and sets getFinalX there for later clamping. This
                // position is not clamped.
                int curX = mTimeAxisController.timeToPosition(focusTime);
                mScroller.startScroll(curX, mScroller.getFinalY(), 0, 0);
            }
            postInvalidate();
            return true;
        }
        return false;
    }

    public void setTimeAxisScrollOnlyContentVisible(boolean contentOnly) {
        if (contentOnly) {
            mPaddingTop = 0;
            mPaddingBottom = 0;
        } else {
            // Padding comes from resources; setPaddingTB then applies it to the view.
            mPaddingTop = getResources().getDimensionPixelOffset(R.dimen.TimeAxisViewNew_scrollPaddingTop);
            mPaddingBottom = getResources().getDimensionPixelOffset(R.dimen.TimeAxisViewNew_scrollPaddingBottom);
        }
        mTimeAxisController.setTimeAxisScrollOnlyContentVisible(contentOnly);
        setPaddingTB(mPaddingTop, mPaddingBottom);
        invalidate();
    }

    public void setTimeRange(long begin, long end) {
        mTimeAxisController.setTimeRange(begin, end);
        // Sets the right scroll limit to the end time's position at the current scale; nothing is
        // redrawn here.
        mMaxScroll = mTimeAxisController.timeToPosition(end);
    }

    public void smoothScrollBy(int dx) {
        if (dx != 0) {
            // Clamping uses the Scroller's final X, the target of any running animation, not the
            // current scroll. E.g. max 1000, final 950, dx 100 gives dx 50; min 0, final 20, dx
            // -50 gives -20.
            if (mMaxScroll < mScroller.getFinalX() + dx) {
                dx = mMaxScroll - mScroller.getFinalX();
            }
            if ((mScroller.getFinalX() + dx) < mMinScroll) {
                dx = mMinScroll - mScroller.getFinalX();
            }
        }
        Logger.logInfoWithTag("TimeAxisView", "----------dx:" + dx);

        // A delta of zero, including one clamped to zero at an edge, starts no animation.
        if (dx != 0) {
            mScroller.startScroll(mScroller.getFinalX(), mScroller.getFinalY(), dx, 0);
            postInvalidate();
        }
    }

    public void smoothScrollTo(int x) {
        // Measured from the Scroller's final target, so a running animation is redirected to x.
        smoothScrollBy(x - mScroller.getFinalX());
    }

    public int timeToPosition(long time) {
        return mTimeAxisController.timeToPosition(time);
    }

    /**
     * No-arg Handler binds to the looper of the thread that builds the view. It only ends zoom
     * mode.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MSG_DEAL_ACTION_POINTER_UP_DELAY) {
                mTouchMode = MODE_NULL;
            }
        }
    };

    class CustomGestureListener implements GestureDetector.OnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
        @Override
        public void onLongPress(MotionEvent e) {}

        @Override
        public void onShowPress(MotionEvent e) {}

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous minus the current finger X, so dragging left makes it
            // positive and scrolls toward later times.
            if (isEnabled() && mTouchMode != MODE_ZOOM) {
                smoothScrollBy((int)distanceX);
                if (mEdgeListener != null) {
                    // Checked after smoothScrollBy has moved the clamped target, so an edge is
                    // reported when one more step of the same size would pass it. E.g. max 1000,
                    // final 980, step 30: the target clamps to 1000, then 1000 + 30 > 1000 reports
                    // the right edge.
                    if (mMaxScroll < mScroller.getFinalX() + (int)distanceX) {
                        mEdgeListener.onArrived(true, mTimeAxisController.getEndTime());
                    }
                    if ((mScroller.getFinalX() + (int)distanceX) < mMinScroll) {
                        mEdgeListener.onArrived(false, mTimeAxisController.getBeginTime());
                    }
                }
            }
            return false;
        }
    }
}
