/*
 * Keeps touches in the middle band of the screen for this layout's children. Outside a strip of
 * swipe_back_edge_size at each side, it never intercepts, and on ACTION_DOWN it asks its ancestors
 * not to intercept the rest of the gesture. Touches inside the edge strips get normal FrameLayout
 * handling, so an ancestor can still take an edge swipe.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;

/**
 * Description: 限制不允许侧滑的FrameLayout
 */
public class BlockFrameLayout extends FrameLayout {

    public BlockFrameLayout(@NonNull Context context) {
        super(context);
    }

    public BlockFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BlockFrameLayout(@NonNull Context context,
                            @Nullable AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int width = getContext().getResources()
                .getDimensionPixelSize(R.dimen.swipe_back_edge_size);
        // Both bounds are strict: with a 20 px edge on a 1080 px screen, x must lie strictly
        // between 20 and 1060.
        if (ev.getX() > width && ev.getX() < DisplayUtils.getScreenWidth(getContext()) - width) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                ViewParent viewParent = getParent();
                if (viewParent != null) {
                    // The request lasts for the gesture this down event starts, so later moves in
                    // it need no repeat.
                    viewParent.requestDisallowInterceptTouchEvent(true);
                }
            }
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
