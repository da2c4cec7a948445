/*
 * Turns horizontal drags detected by a GestureDetector into scrolling of the owning
 * TimeAxisScroll, working directly on its package-visible scroller, limits and edge listener;
 * flings, taps and long presses are ignored.
 */
package com.cydedex.support.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 自定义滑动手势监听器
 */
class CustomGestureListener implements GestureDetector.OnGestureListener {

    final TimeAxisScroll owner;

    CustomGestureListener(TimeAxisScroll impl) {
        owner = impl;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        //必须返回true，不然会阻塞onScroll事件
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        // dx is previous minus current x, so dragging left 10 pixels moves the axis 10 pixels
        // forward; after the clamped scroll, the updated final x plus the same offset is tested
        // against both limits to report the end or begin time.
        if (owner.isEnabled()) {
            int offset = (int) dx;
            owner.smoothScrollBy(offset);
            //触边事件处理
            if (owner.mEdgeListener != null) {
                if (owner.mMaxScroll < owner.mScroller.getFinalX() + offset) {
                    owner.mEdgeListener.onArrived(true, owner.mAxisContent.getEndTime());
                }
                if (owner.mScroller.getFinalX() + offset < owner.mMinScroll) {
                    owner.mEdgeListener.onArrived(false, owner.mAxisContent.getBeginTime());
                }
            }
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
