/*
 * Lets a text view be dragged inside its parent by shifting its own layout bounds by the change in
 * raw screen coordinates between touch events, clamped so it stays wholly inside the parent.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 移动的TextView控件.
 */
public class MoveTextView extends TextView {
    /**
     * Raw screen position of the previous event; each move uses only the delta from it.
     */
    private int lastRawX = 0;
    private int lastRawY = 0;

    public MoveTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Drags by raw screen deltas and lays itself out directly, clamped to the parent's bounds.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action is not masked, so secondary-pointer events match no case and change nothing.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int rawX = (int) event.getRawX();
                int rawY = (int) event.getRawY();
                // Raw coordinates are used because coordinates relative to the view shift as the
                // view itself moves.
                int offsetX = rawX - lastRawX;
                int offsetY = rawY - lastRawY;
                int left = getLeft() + offsetX;
                int top = getTop() + offsetY;
                int right = getRight() + offsetX;
                int bottom = getBottom() + offsetY;
                int parentWidth = ((View) getParent()).getWidth();
                int parentHeight = ((View) getParent()).getHeight();

                // Each clamp keeps the size: with parent width 500 and view width 100, a left of
                // 450 gives right 550, clamped to 500 with left 400.
                if (left < 0) {
                    left = 0;
                    right = left + getWidth();
                }

                if (right > parentWidth) {
                    right = parentWidth;
                    left = right - getWidth();
                }

                if (top < 0) {
                    top = 0;
                    bottom = top + getHeight();
                }

                if (bottom > parentHeight) {
                    bottom = parentHeight;
                    top = bottom - getHeight();
                }

                layout(left, top, right, bottom);

                // Updated after every move so the next delta starts from this event.
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                break;
        }
        return true;
    }
}
