/*
 * A ListView that takes every touch away from its child views. Once it is scrolled off its top, it
 * asks its parent not to intercept, so the list scrolls instead of the parent moving.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {

    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isAtEdge(AbsListView listView) {
        if (listView != null && listView.getChildCount() > 0) {
            // True unless the first item is visible and its top sits exactly at 0, i.e. true
            // whenever the list is scrolled away from its top.
            boolean mIsNotAtTop = !(listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0);
            // Requires mIsNotAtTop, so the returned result always equals mIsNotAtTop.
            boolean mIsAtBottom =
                    mIsNotAtTop && (listView.getLastVisiblePosition() == listView.getChildCount());
            if (mIsNotAtTop || mIsAtBottom) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true routes every gesture to this list's own onTouchEvent rather than to its
        // item views.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isAtEdge(this)) {
            // Applied on each event while scrolled off the top. At the very top the parent may
            // still intercept and take over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(ev);
    }
}
