/*
 * A FrameLayout that keeps a linked SwipeRefreshLayout enabled while touches pass through it. Call
 * setSwipeRefreshLayout before the first touch arrives, because the intercept handler dereferences
 * the stored layout for the common actions.
 */
package com.cydedex.support.widget.device_swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class DeviceFrameLayout extends FrameLayout {

    private SwipeRefreshLayout mSwipeRefreshLayout;

    public DeviceFrameLayout(Context context) {
        super(context);
    }

    public DeviceFrameLayout(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    public DeviceFrameLayout(Context context, AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
    }


    /**
     * Down, move, cancel and up each re-enable the refresh layout; other actions, such as
     * secondary pointer events, leave it unchanged. Whether the event is intercepted is still
     * decided by FrameLayout's own return value.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                //当手指按下的时候
                mSwipeRefreshLayout.setEnabled(true);
                break;
            case MotionEvent.ACTION_MOVE:
                mSwipeRefreshLayout.setEnabled(true);
                break;

            case MotionEvent.ACTION_CANCEL:
                mSwipeRefreshLayout.setEnabled(true);
                break;
            case MotionEvent.ACTION_UP:
                //当手指松开的时候
                mSwipeRefreshLayout.setEnabled(true);
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }


    public void setSwipeRefreshLayout(SwipeRefreshLayout mSwipeRefreshLayout) {
        this.mSwipeRefreshLayout = mSwipeRefreshLayout;
    }



}
