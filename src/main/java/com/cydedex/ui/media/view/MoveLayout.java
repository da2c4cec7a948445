/*
 * Handles one touch gesture per box. ACTION_DOWN records the raw pointer position and picks move
 * or resize mode once, each ACTION_MOVE shifts the margins or size by the pointer delta, and
 * ACTION_UP decides deletion. The owner supplies the bounds, the delete-button size, the delete
 * view and the listener through the setters.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A box of DragView that the finger moves, or resizes from its bottom-right corner, inside the
 * DragView. Dropped on the shared delete button in the top-right corner, it asks its MoveListener
 * to remove it.
 */
public class MoveLayout extends RelativeLayout {

    public interface MoveListener {
        void removeMoveLayout(int identity);
    }

    /** Size in pixels of the bottom-right corner that resizes instead of moving. */
    private static final int CORNER = 60;

    private int identity;
    private int type;
    private boolean fixedSize;
    private int minWidth = 180;
    private int minHeight = 120;
    /**
     * Size of the area the box stays inside; 0 turns off that bound apart from keeping margins
     * non-negative.
     */
    private int viewWidth;
    private int viewHeight;
    private int deleteWidth;
    private int deleteHeight;
    private View deleteView;
    private MoveListener moveListener;

    private boolean resizing;
    /**
     * Height over width captured at touch down, used to keep the shape when fixedSize is set.
     */
    private float ratio;
    private float lastX;
    private float lastY;

    public MoveLayout(Context context) {
        super(context);
    }

    public MoveLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public int getIdentity() {
        return identity;
    }

    /** 1 for a box shown selected, 0 otherwise. */
    public void setType(int type) {
        this.type = type;
    }

    public void setFixedSize(boolean fixedSize) {
        this.fixedSize = fixedSize;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public void setViewWidthHeight(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void setDeleteWidthHeight(int width, int height) {
        this.deleteWidth = width;
        this.deleteHeight = height;
    }

    public void setDeleteView(View deleteView) {
        this.deleteView = deleteView;
    }

    public void setOnDeleteMoveLayout(MoveListener listener) {
        this.moveListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Claims the gesture from child views once the finger moves, so a drag that starts on a
        // child still moves the box.
        return event.getAction() == MotionEvent.ACTION_MOVE || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LayoutParams p = (LayoutParams) getLayoutParams();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                // The mode is fixed for the whole gesture: only a touch within 60 px of both the
                // right and bottom edges resizes.
                resizing = event.getX() > getWidth() - CORNER && event.getY() > getHeight() - CORNER;
                ratio = p.height / (float) Math.max(1, p.width);
                break;
            case MotionEvent.ACTION_MOVE: {
                int dx = (int) (event.getRawX() - lastX);
                int dy = (int) (event.getRawY() - lastY);
                // Advances by the truncated delta rather than to the raw position, so fractional
                // movement carries into the next event instead of being lost: a 2.6 px move shifts
                // the box 2 px and keeps 0.6 px.
                lastX += dx;
                lastY += dy;
                if (resizing) {
                    int width = Math.max(minWidth, p.width + dx);
                    int height = fixedSize ? Math.round(width * ratio) : Math.max(minHeight, p.height + dy);
                    // A resize that would cross the bounds, or drop the height below the smaller
                    // of minHeight and the current height, is discarded whole. For example, with
                    // fixedSize, ratio 0.5 and a box 100 tall, width 180 gives height 90, which is
                    // under min(120, 100), so nothing changes.
                    if (viewWidth > 0 && p.leftMargin + width > viewWidth || viewHeight > 0 && p.topMargin + height > viewHeight
                            || height < Math.min(minHeight, p.height)) {
                        break;
                    }
                    p.width = width;
                    p.height = height;
                } else {
                    p.leftMargin = clamp(p.leftMargin + dx, viewWidth - p.width);
                    p.topMargin = clamp(p.topMargin + dy, viewHeight - p.height);
                }
                setLayoutParams(p);
                if (deleteView != null) {
                    deleteView.setVisibility(overDelete(p) ? View.VISIBLE : View.INVISIBLE);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (deleteView != null) {
                    deleteView.setVisibility(View.INVISIBLE);
                }
                // Only a move, not a resize, that ends over the button removes the box.
                if (!resizing && overDelete(p) && moveListener != null) {
                    moveListener.removeMoveLayout(identity);
                }
                break;
        }
        return true;
    }

    private static int clamp(int value, int max) {
        // A max of 0 or below leaves only the lower bound of 0.
        return Math.max(0, max > 0 ? Math.min(value, max) : value);
    }

    /** True while the box's top-right corner lies on the delete button. */
    private boolean overDelete(LayoutParams p) {
        // With viewWidth 1000 and deleteWidth 100, a box at left 850 and width 200 reaches 1050,
        // past 900, so it counts if its top margin is under deleteHeight; a deleteWidth of 0 never
        // counts.
        return deleteWidth > 0 && viewWidth > 0 && p.leftMargin + p.width > viewWidth - deleteWidth && p.topMargin < deleteHeight;
    }
}
