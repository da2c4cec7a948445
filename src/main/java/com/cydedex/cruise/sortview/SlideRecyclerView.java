/*
 * A RecyclerView whose rows slide left to reveal an action view. A row can slide only when its
 * root ViewGroup has exactly two children, and the width of the second child sets how far it can
 * slide. onInterceptTouchEvent records the down point and the touched row, closes a different row
 * that is open, and takes over the gesture once horizontal motion is fast enough or passes the
 * touch slop. onTouchEvent then moves the row with the finger and, on release, animates it fully
 * open or shut through a Scroller that computeScroll drives frame by frame. Positions are mapped
 * to children through LinearLayoutManager, so that layout manager is required.
 */
package com.cydedex.cruise.sortview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 左滑显示子布局的RecyclerView
 */

public class SlideRecyclerView extends RecyclerView {

    private int touchSlop;
    /**
     * -1 means the touched row cannot slide; every drag step and release checks this before
     * touching openedItem.
     */
    private int maxScrollX; // item最大可滑动的距离
    private VelocityTracker velocityTracker;
    private boolean isDragging;
    private float downX; // 按下的x
    private float downY; // 按下的y
    private float lastX; // 移动中的x

    /**
     * Adapter position under the last down event, or NO_POSITION, which equals pointToPosition's
     * -1.
     */
    private int touchedPosition;

    /**
     * The row last touched; animations, drag scrolling and closeOpenedItem all act on this view.
     */
    private ViewGroup openedItem;
    private Scroller scroller;

    /**
     * Reused across hit tests so each touch does not allocate a Rect.
     */
    private Rect hitRect;

    public SlideRecyclerView(Context context) {
        this(context, null);
    }

    public SlideRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The platform's minimum finger travel before a move counts as a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
    }

    // ----------------------------- velocity ----------------------------- //

    private void trackVelocity(MotionEvent event) {
        // Obtained lazily on the first tracked event and released on up or cancel, so each gesture
        // starts with fresh samples.
        if(velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void releaseVelocityTracker() {
        if(velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            // Cleared so the next trackVelocity obtains a new tracker instead of using a recycled
            // one.
            velocityTracker = null;
        }
    }

    // ----------------------------- scroll ----------------------------- //

    @Override
    public void computeScroll() {
        // Called during drawing: each frame moves openedItem to the scroller's current x, and
        // invalidate schedules the next frame until the animation ends.
        if(scroller.computeScrollOffset()) {
            openedItem.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    public void closeOpenedItem() {
        // Snaps the row shut without animation.
        if(openedItem != null && openedItem.getScrollX() != 0){
            openedItem.scrollTo(0,0);
        }
    }

    // ----------------------------- hit ----------------------------- //

    public int pointToPosition(int x, int y) {
        // A child index becomes an adapter position by adding the first visible position; for
        // example, with first visible 5 and the hit at child index 2, the result is 7. Children
        // are checked from last to first so the one drawn on top wins if rows overlap.
        int firstChildPosition = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
        Rect frame = hitRect;
        if(frame == null){
            frame = new Rect();
            hitRect = frame;
        }
        for(int i = getChildCount() - 1; i >= 0; i--) {
            View childView = getChildAt(i);
            if(childView.getVisibility() == View.VISIBLE) {
                childView.getHitRect(frame);
                if(frame.contains(x, y)){
                    return firstChildPosition + i;
                }
            }
        }
        return -1;
    }

    // ----------------------------- 触摸事件 ----------------------------- //

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        trackVelocity(event);

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Stops an open or close animation still running so the new gesture starts from
                // the row's current scroll.
                if (!scroller.isFinished()){
                    scroller.abortAnimation();
                }

                lastX = downX = x;
                downY = y;
                touchedPosition = pointToPosition(x, y);

                if(touchedPosition != NO_POSITION){
                    // Turns the adapter position back into a child index, undoing the offset added
                    // in pointToPosition.
                    ViewGroup newOpenedItem = (ViewGroup) getChildAt(touchedPosition - ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition());
                    // Touching a different row snaps the previously revealed one shut, so at most
                    // one row stays open.
                    if(openedItem != null && newOpenedItem != openedItem && openedItem.getScrollX() != 0){
                        openedItem.scrollTo(0, 0);
                    }
                    openedItem = newOpenedItem;
                    // Child 0 is the content and child 1 is the action; for example, an action 160
                    // px wide lets the row scroll from 0 to 160.
                    if(openedItem.getChildCount() == 2){
                        View action = openedItem.getChildAt(1);
                        maxScrollX = action.getWidth();
                    }else {
                        maxScrollX = -1;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_UP:
                releaseVelocityTracker();
                break;
            case MotionEvent.ACTION_MOVE:
                // Units of 1000 give pixels per second, which the 600 threshold uses.
                velocityTracker.computeCurrentVelocity(1000);
                float curVelocityX = velocityTracker.getXVelocity();
                float curVelocityY = velocityTracker.getYVelocity();
                // A horizontal fling faster than 600 px/s that is stronger than the vertical speed
                // takes the gesture; returning true sends the rest of it to onTouchEvent.
                if(Math.abs(curVelocityX) > 600 && Math.abs(curVelocityX) > Math.abs(curVelocityY)){
                    isDragging = true;
                    return true;
                }
                // A slower drag is taken once it has moved at least touchSlop sideways and farther
                // sideways than vertically.
                if(Math.abs(x - downX) >= touchSlop && Math.abs(x - downX) > Math.abs(y - downY)){
                    isDragging = true;
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Slide handling runs only for a drag that began on a row; any other touch snaps the open row
     * shut and drops velocity tracking.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isDragging && touchedPosition != NO_POSITION) {
            float x = event.getX();

            trackVelocity(event);

            switch (event.getAction()){
                case MotionEvent.ACTION_CANCEL:
                    if (maxScrollX != -1) {
                        int currentScrollX = openedItem.getScrollX();
                        // Cancel animates back to 0, with a duration in milliseconds equal to the
                        // distance; for example, 120 px takes 120 ms.
                        scroller.startScroll(currentScrollX, 0, -currentScrollX, 0, Math.abs(currentScrollX));
                        invalidate();
                    }
                    maxScrollX = -1;
                    isDragging = false;
                    touchedPosition = NO_POSITION;
                    releaseVelocityTracker();
                    break;
                case MotionEvent.ACTION_UP:
                    if (maxScrollX != -1) {
                        int currentScrollX = openedItem.getScrollX();
                        // A negative x velocity means the finger moved left, which opens the row;
                        // a fast move right closes it.
                        velocityTracker.computeCurrentVelocity(1000);
                        float curVelocityX = velocityTracker.getXVelocity();
                        // 向左滑动
                        if (curVelocityX < -600f) {
                            scroller.startScroll(currentScrollX, 0, maxScrollX - currentScrollX, 0, Math.abs(maxScrollX - currentScrollX));
                        }
                        // 向右滑动
                        else if (curVelocityX >= 600f) {
                            scroller.startScroll(currentScrollX, 0, -currentScrollX, 0, Math.abs(currentScrollX));
                        }
                        else if (currentScrollX >= maxScrollX / 2) {
                            scroller.startScroll(currentScrollX, 0, maxScrollX - currentScrollX, 0, Math.abs(maxScrollX - currentScrollX));
                        } else {
                            scroller.startScroll(currentScrollX, 0, -currentScrollX, 0, Math.abs(currentScrollX));
                        }
                        invalidate();
                    }
                    maxScrollX = -1;
                    isDragging = false;
                    touchedPosition = NO_POSITION;

                    releaseVelocityTracker();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (maxScrollX != -1) {
                        // Moving the finger left makes dx positive, which scrolls the content left
                        // and reveals the action.
                        float dx = lastX - x;
                        // A step that would end outside (0, maxScrollX] is skipped rather than
                        // clamped; lastX is still updated, so the skipped distance is not applied
                        // later.
                        if (openedItem.getScrollX() + dx <= maxScrollX && openedItem.getScrollX() + dx > 0) {
                            openedItem.scrollBy((int) dx, 0);
                        }
                        lastX = x;
                    }
                    break;
            }
        } else {
            closeOpenedItem();
            releaseVelocityTracker();
        }

        // The event is still passed to RecyclerView's own touch handling in every case.
        return super.onTouchEvent(event);
    }

}
