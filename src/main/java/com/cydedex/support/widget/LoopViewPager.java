package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager for pages that turn by themselves (a slide show). While the user touches it,
 * {@link #getAutoLoopFlag()} is false so the owner holds the turning; a tap (a touch that does
 * not move) outside any clickable view of the page is reported to the {@link OnItemDownListener}.
 */
public class LoopViewPager extends ViewPager {

    public interface OnItemDownListener {
        void onItemDownChanged();
    }

    private OnItemDownListener itemDownListener;
    private boolean autoLoopFlag = true;
    private float downX;
    private float downY;
    private boolean moved;
    private final int touchSlop;

    public LoopViewPager(Context context) {
        this(context, null);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnItemSelListener(OnItemDownListener listener) {
        this.itemDownListener = listener;
    }

    /** False while the user touches the pager. */
    public boolean getAutoLoopFlag() {
        return autoLoopFlag;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                autoLoopFlag = false;
                moved = false;
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                autoLoopFlag = true;
                if (!moved && itemDownListener != null && !isOverClickableView(this, ev.getX(), ev.getY())) {
                    itemDownListener.onItemDownChanged();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                autoLoopFlag = true;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Whether a clickable view of the pages is under (x, y), given in group's coordinates. */
    private static boolean isOverClickableView(ViewGroup group, float x, float y) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            float localX = x + group.getScrollX() - child.getLeft();
            float localY = y + group.getScrollY() - child.getTop();
            if (localX < 0 || localY < 0 || localX >= child.getWidth() || localY >= child.getHeight()) {
                continue;
            }
            if (child.isClickable()
                    || (child instanceof ViewGroup && isOverClickableView((ViewGroup) child, localX, localY))) {
                return true;
            }
        }
        return false;
    }
}
