/*
 * Turns a downward drag at the top of the scroll into a taller header and springs it back on
 * release. onFinishInflate finds the header and zoom views, and the first layout records the
 * header's resting height. Zooming starts in onTouchEvent only after that; until then touches go
 * to the plain ScrollView. The touch handler and restoreHeader share lastY, the zooming flag and
 * the running animator, and every height change goes through setHeaderHeight. Scroll changes
 * separately drive the parallax offset and the header and content callbacks.
 */
package com.cydedex.support.widget.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * A ScrollView whose header grows when the page is pulled down at its top and springs back when
 * released (the release is reported to {@link OnPullZoomListener#onZoomFinish()}, e.g. to reload).
 * The parts are found by tag: "header" (the view that grows), "zoom" (the picture inside it that
 * moves at half speed when parallax is on) and "content" (what follows). Without tags the first
 * child of the scrolled layout is the header and the zoom view.
 */
public class PullZoomView extends ScrollView {

    /**
     * Each scroll change reaches onScroll first; when a header exists, exactly one of the two
     * callbacks below follows.
     */
    public interface OnScrollListener {
        void onScroll(int l, int t, int oldl, int oldt);

        /** While the header is still (partly) on screen: how far it is scrolled, out of its height. */
        void onHeaderScroll(int currentY, int maxY);

        /** Once the header is scrolled away. */
        void onContentScroll(int l, int t, int oldl, int oldt);
    }

    /**
     * onPullZoom receives the resting and new heights on every change, both during the drag and
     * during the spring back.
     */
    public interface OnPullZoomListener {
        void onPullZoom(int originHeight, int currentHeight);

        void onZoomFinish();
    }

    private boolean isParallax = true;
    private boolean isZoomEnable = true;
    /** A pull of n pixels makes the header n / sensitive pixels taller. */
    private float sensitive = 1.5f;
    private int zoomTime = 500;

    private View headerView;
    private View zoomView;
    /**
     * Stays -1 until a layout gives the header a real height, and is never read again once set.
     */
    private int headerOriginHeight = -1;
    private boolean isZooming = false;
    /**
     * The Y that the current zoom is measured from; -1 between gestures.
     */
    private float lastY = -1;

    private OnScrollListener scrollListener;
    private OnPullZoomListener pullZoomListener;
    private ValueAnimator restoreAnimator;

    public PullZoomView(Context context) {
        super(context);
    }

    public PullZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullZoomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIsParallax(boolean isParallax) {
        this.isParallax = isParallax;
    }

    public void setIsZoomEnable(boolean isZoomEnable) {
        this.isZoomEnable = isZoomEnable;
    }

    public void setSensitive(float sensitive) {
        if (sensitive > 0) {
            this.sensitive = sensitive;
        }
    }

    public void setZoomTime(int zoomTime) {
        this.zoomTime = zoomTime;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setOnPullZoomListener(OnPullZoomListener listener) {
        this.pullZoomListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        headerView = findViewWithTag("header");
        zoomView = findViewWithTag("zoom");
        // The fallback takes the first child of the scrolled layout.
        if (headerView == null && getChildCount() > 0 && getChildAt(0) instanceof ViewGroup
                && ((ViewGroup) getChildAt(0)).getChildCount() > 0) {
            headerView = ((ViewGroup) getChildAt(0)).getChildAt(0);
        }
        if (zoomView == null) {
            zoomView = headerView;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The height is read only while it is unset and no zoom runs, so the enlarged heights set
        // during a pull never become the resting height.
        if (headerView != null && headerOriginHeight <= 0 && !isZooming) {
            headerOriginHeight = headerView.getHeight();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScroll(l, t, oldl, oldt);
        }
        if (headerView == null) {
            return;
        }
        int headerHeight = headerView.getHeight();
        if (t >= 0 && t <= headerHeight) {
            if (isParallax && zoomView != null) {
                // Moving the picture down by half the scrolled distance makes it drift up at half
                // the page's speed.
                zoomView.setTranslationY(t / 2f);
            }
            if (scrollListener != null) {
                scrollListener.onHeaderScroll(t, headerHeight);
            }
        } else if (scrollListener != null) {
            // Content offsets are measured from the header's bottom edge: with t of 300 and a 200
            // px header, the callback gets 100.
            scrollListener.onContentScroll(l, t - headerHeight, oldl, oldt - headerHeight);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A child may take the DOWN, so onTouchEvent may first see a MOVE; recording the start
            // here still gives the pull a base point.
            lastY = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isZoomEnable || headerView == null || headerOriginHeight <= 0) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Covers a MOVE that arrives while lastY is still -1 from an UP or CANCEL.
                if (lastY < 0) {
                    lastY = ev.getY();
                }
                // lastY stays fixed while zooming, so pulled is the whole drag since the zoom
                // began: with sensitive 1.5, a 150 px drag makes the header 100 px taller.
                float pulled = (ev.getY() - lastY) / sensitive;
                // Once zooming, dragging back up stays in this branch. The max then holds the
                // header at its resting height rather than shrinking it, and returning true keeps
                // the ScrollView from scrolling.
                if (getScrollY() == 0 && (pulled > 0 || isZooming)) {
                    isZooming = true;
                    // A new pull stops a spring that is still running, so the two don't fight over
                    // the height.
                    if (restoreAnimator != null) {
                        restoreAnimator.cancel();
                    }
                    setHeaderHeight(headerOriginHeight + (int) Math.max(pulled, 0));
                    return true;
                }
                // Outside a zoom the base follows the finger, so a zoom that starts when the page
                // reaches the top counts only the drag from there.
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (isZooming) {
                    isZooming = false;
                    // Returning true keeps the ScrollView from handling the release itself.
                    restoreHeader();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = headerView.getLayoutParams();
        lp.height = height;
        headerView.setLayoutParams(lp);
        if (pullZoomListener != null) {
            pullZoomListener.onPullZoom(headerOriginHeight, height);
        }
    }

    /** Springs the header back to its height in zoomTime ms, then reports the finished zoom. */
    private void restoreHeader() {
        int from = headerView.getLayoutParams().height;
        // A release after no growth returns here, so onZoomFinish is not reported.
        if (from <= headerOriginHeight) {
            return;
        }
        restoreAnimator = ValueAnimator.ofInt(from, headerOriginHeight);
        restoreAnimator.setDuration(zoomTime);
        restoreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderHeight((Integer) animation.getAnimatedValue());
            }
        });
        restoreAnimator.start();
        // This is reported just after the animation starts, while the header is still shrinking.
        if (pullZoomListener != null) {
            pullZoomListener.onZoomFinish();
        }
    }
}
