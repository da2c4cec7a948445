package com.cydedex.support.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.cydedex.R;

/**
 * A vertical layout around a scrolling view (see {@link #getRefreshableView()}). When that view
 * is at its top (or bottom) and the user drags further, a header (or footer) is pulled into view;
 * released past its height, the layout stays open on it, calls the refresh listener, and closes
 * again on {@link #onRefreshComplete()}. Which ends can be pulled is set with {@link #setMode}.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        /** No pulling at all. */
        DISABLED,
        /** Pull down at the top (refresh). */
        PULL_FROM_START,
        /** Pull up at the bottom (load more). */
        PULL_FROM_END,
        BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /** Called for a pull from either end. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Tells a pull from the top (down) from a pull from the bottom (up). */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** A pulled distance is divided by this, so the header moves slower than the finger. */
    private static final float FRICTION = 2.0f;
    private static final int SCROLL_DURATION = 250;
    private static final int INDICATOR_HEIGHT_DP = 60;

    private final T refreshableView;
    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;
    private final Scroller scroller;
    private final int touchSlop;

    private Mode mode = Mode.PULL_FROM_START;
    /** The end being pulled or refreshed: PULL_FROM_START, PULL_FROM_END, or null when idle. */
    private Mode currentEnd = null;
    private boolean refreshing = false;
    private boolean beingDragged = false;
    private float initialY;
    private float lastY;
    private float initialX;

    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        int indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                INDICATOR_HEIGHT_DP, getResources().getDisplayMetrics());

        headerLayout = new LoadingLayout(context, true);
        footerLayout = new LoadingLayout(context, false);
        refreshableView = createRefreshableView(context, attrs);

        super.addView(headerLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, indicatorHeight));
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        super.addView(footerLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, indicatorHeight));
        // The header sits above the top edge and the footer below the bottom one; scrolling this
        // layout brings them in.
        super.setPadding(0, -indicatorHeight, 0, -indicatorHeight);
    }

    /** Creates the wrapped view; called once from the constructor. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the wrapped view shows its first item at the top, so a pull down may start. */
    protected abstract boolean isReadyForPullStart();

    /** True when the wrapped view shows its last item at the bottom, so a pull up may start. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        if (mode != null) {
            this.mode = mode;
        }
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /** Ends a refresh: the header or footer slides back out of view. */
    public final void onRefreshComplete() {
        refreshing = false;
        currentEnd = null;
        headerLayout.setState(LoadingLayout.STATE_PULL);
        footerLayout.setState(LoadingLayout.STATE_PULL);
        smoothScrollTo(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = lastY = event.getY();
                initialX = event.getX();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (refreshing) {
                    // While refreshing the list scrolls as usual; nothing new is pulled.
                    return false;
                }
                float y = event.getY();
                float dy = y - lastY;
                float dx = Math.abs(event.getX() - initialX);
                if (Math.abs(dy) > touchSlop && Math.abs(dy) > dx) {
                    if (dy > 0 && mode.permitsPullFromStart() && isReadyForPullStart()) {
                        currentEnd = Mode.PULL_FROM_START;
                        beingDragged = true;
                        lastY = y;
                    } else if (dy < 0 && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
                        currentEnd = Mode.PULL_FROM_END;
                        beingDragged = true;
                        lastY = y;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = lastY = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (beingDragged) {
                    lastY = event.getY();
                    pullEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    releaseEvent();
                    return true;
                }
                break;
        }
        return false;
    }

    /** Moves the header or footer with the finger, showing whether a release would refresh. */
    private void pullEvent() {
        int offset;
        LoadingLayout indicator;
        if (currentEnd == Mode.PULL_FROM_START) {
            offset = Math.round(Math.min(initialY - lastY, 0) / FRICTION);
            indicator = headerLayout;
        } else {
            offset = Math.round(Math.max(initialY - lastY, 0) / FRICTION);
            indicator = footerLayout;
        }
        scrollTo(0, offset);
        if (offset != 0) {
            indicator.setState(Math.abs(offset) >= indicator.getHeight()
                    ? LoadingLayout.STATE_RELEASE : LoadingLayout.STATE_PULL);
        }
    }

    /** Past the indicator's height a release starts the refresh; short of it the pull is undone. */
    private void releaseEvent() {
        LoadingLayout indicator = currentEnd == Mode.PULL_FROM_START ? headerLayout : footerLayout;
        boolean hasListener = onRefreshListener != null || onRefreshListener2 != null;
        if (hasListener && Math.abs(getScrollY()) >= indicator.getHeight()) {
            refreshing = true;
            indicator.setState(LoadingLayout.STATE_REFRESHING);
            smoothScrollTo(currentEnd == Mode.PULL_FROM_START ? -indicator.getHeight() : indicator.getHeight());
            callRefreshListener();
        } else {
            indicator.setState(LoadingLayout.STATE_PULL);
            currentEnd = null;
            smoothScrollTo(0);
        }
    }

    private void callRefreshListener() {
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (currentEnd == Mode.PULL_FROM_START) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    private void smoothScrollTo(int y) {
        scroller.forceFinished(true);
        scroller.startScroll(0, getScrollY(), 0, y - getScrollY(), SCROLL_DURATION);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    /** The header or footer: a spinner and a line that says what a release will do. */
    static class LoadingLayout extends LinearLayout {
        static final int STATE_PULL = 0;
        static final int STATE_RELEASE = 1;
        static final int STATE_REFRESHING = 2;

        private final boolean header;
        private final ProgressBar progress;
        private final TextView label;
        private int state = -1;

        LoadingLayout(Context context, boolean header) {
            super(context);
            this.header = header;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            label = new TextView(context);
            label.setPadding(label.getPaddingLeft() + 16, 0, 0, 0);
            addView(progress);
            addView(label);
            setState(STATE_PULL);
        }

        void setState(int newState) {
            if (state == newState) {
                return;
            }
            state = newState;
            progress.setVisibility(newState == STATE_REFRESHING ? VISIBLE : GONE);
            if (newState == STATE_REFRESHING) {
                label.setText(R.string.pull_to_refresh_refreshing_label);
            } else if (newState == STATE_RELEASE) {
                label.setText(R.string.pull_to_refresh_release_label);
            } else {
                label.setText(header ? R.string.pull_to_refresh_pull_label : R.string.pull_to_refresh_from_bottom_pull_label);
            }
        }
    }
}
