package com.cydedex.support.widget.dragsortlistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.cydedex.R;

/**
 * A ListView whose rows are reordered by dragging: a row is picked up by its handle (the view
 * with id drag_handle inside the row, or the whole row when it has none), follows the finger,
 * and on release the {@link DropListener} is told where it moved, so the adapter can reorder its
 * data. The list scrolls when the row is held near its top or bottom.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        /** from and to are adapter positions (headers not counted). */
        void drop(int from, int to);
    }

    private DropListener dropListener;

    /** Adapter position (with headers) of the dragged row, or INVALID_POSITION. */
    private int dragPos = INVALID_POSITION;
    private int targetPos = INVALID_POSITION;
    private Bitmap floatBitmap;
    private int floatOffsetY;
    private int touchY;
    private final Paint floatPaint = new Paint();
    private final Paint linePaint = new Paint();
    private final Rect hitRect = new Rect();

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        floatPaint.setAlpha(200);
        linePaint.setColor(0xff3399ff);
        linePaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public boolean isDragging() {
        return dragPos != INVALID_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return isDragging() || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isDragging()) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
                return true;
            }
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                touchY = (int) ev.getY();
                updateTarget();
                autoScroll();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touchY = (int) ev.getY();
                updateTarget();
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
        }
        return true;
    }

    /** Picks up the row under (x, y) when the touch is on its handle. */
    private boolean startDrag(int x, int y) {
        if (dropListener == null) {
            return false;
        }
        int pos = pointToPosition(x, y);
        int headers = getHeaderViewsCount();
        if (pos == INVALID_POSITION || pos < headers || pos >= getCount() - getFooterViewsCount()) {
            return false;
        }
        View row = getChildAt(pos - getFirstVisiblePosition());
        if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
            return false;
        }
        View handle = row.findViewById(R.id.drag_handle);
        if (handle != null) {
            if (handle.getVisibility() != VISIBLE) {
                return false;
            }
            handle.getHitRect(hitRect);
            offsetDescendantRectToMyCoords((View) handle.getParent(), hitRect);
            if (!hitRect.contains(x, y)) {
                return false;
            }
        }
        floatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(floatBitmap));
        floatOffsetY = y - row.getTop();
        touchY = y;
        dragPos = pos;
        targetPos = pos;
        getParent().requestDisallowInterceptTouchEvent(true);
        invalidateViews();
        return true;
    }

    /** The row the dragged one would take if dropped now. */
    private void updateTarget() {
        int pos = pointToPosition(getWidth() / 2, touchY);
        int first = getHeaderViewsCount();
        int last = getCount() - getFooterViewsCount() - 1;
        if (pos == INVALID_POSITION) {
            pos = touchY < 0 ? first : (touchY >= getHeight() ? last : targetPos);
        }
        targetPos = Math.max(first, Math.min(pos, last));
    }

    private void autoScroll() {
        int edge = getHeight() / 6;
        if (touchY < edge) {
            smoothScrollBy(-(edge - touchY), 0);
        } else if (touchY > getHeight() - edge) {
            smoothScrollBy(touchY - (getHeight() - edge), 0);
        }
    }

    private void stopDrag(boolean drop) {
        int from = dragPos - getHeaderViewsCount();
        int to = targetPos - getHeaderViewsCount();
        dragPos = INVALID_POSITION;
        targetPos = INVALID_POSITION;
        if (floatBitmap != null) {
            floatBitmap.recycle();
            floatBitmap = null;
        }
        invalidateViews();
        if (drop && from != to && dropListener != null) {
            dropListener.drop(from, to);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The dragged row is left blank in the list while its picture follows the finger.
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(isDragging() && first + i == dragPos ? 0f : 1f);
        }
        super.dispatchDraw(canvas);
        if (!isDragging() || floatBitmap == null) {
            return;
        }
        View target = getChildAt(targetPos - first);
        if (target != null && targetPos != dragPos) {
            float lineY = targetPos > dragPos ? target.getBottom() : target.getTop();
            canvas.drawLine(0, lineY, getWidth(), lineY, linePaint);
        }
        canvas.drawBitmap(floatBitmap, 0, touchY - floatOffsetY, floatPaint);
    }
}
