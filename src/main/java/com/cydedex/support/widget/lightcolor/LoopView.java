/*
 * Keeps one pixel offset as the wheel's state and derives the selected value from it by rounding
 * offset / itemHeight. Dragging moves the offset directly through moveTo. On release, a
 * VelocityTracker reading starts either a Scroller fling or a short snap, and computeScroll feeds
 * the Scroller's positions back through moveTo until snap finds the offset on a value and ends the
 * settling. The touching and settling flags decide whether computeScroll may move the wheel, so
 * any outside change of position stops the Scroller and clears settling first.
 */
package com.cydedex.support.widget.lightcolor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * A vertical wheel of the values 0 to 100 (a percentage). The value in the middle is the
 * selected one; the wheel is dragged or flung and always comes to rest on a value. The listener
 * hears each value the middle passes while the user moves it (fromUser true) and values set with
 * {@link #setPosition(int)} (fromUser false); the motion listener hears a touch begin (true) and
 * the wheel come to rest after it (false).
 */
public class LoopView extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(int index, boolean fromUser);
    }

    public interface motionAction_up_listener {
        void actionUpListener(boolean isUp);
    }

    public static final int MAX_VALUE = 100;
    /**
     * Five rows fit in the measured height; onDraw still fills whatever height the view is given.
     */
    private static final int VISIBLE_ITEMS = 5;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * Twice the text size: at 18sp on a screen with 2 pixels per sp, textSize is 36 pixels and
     * each value takes 72.
     */
    private final float itemHeight;
    private final float textSize;

    private VelocityTracker velocityTracker;
    /** How far the wheel is turned, in pixels; value i is in the middle at i * itemHeight. */
    private float offset = 0;
    /**
     * After moveTo this always equals Math.round(offset / itemHeight); the listener hears only
     * changes to it.
     */
    private int selectedItem = 0;
    private float lastY;
    /**
     * True between a down and an up or cancel; computeScroll does nothing while it is set.
     */
    private boolean touching = false;
    /**
     * True from release until snap lands on a value; only then may computeScroll drive the
     * Scroller.
     */
    private boolean settling = false;

    private OnItemSelectedListener listener;
    private motionAction_up_listener motionUpListener;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        itemHeight = textSize * 2;
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(2);
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setMotionUp(motionAction_up_listener listener) {
        this.motionUpListener = listener;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    /** Turns the wheel to a value (clamped to 0..100) and tells the listener, with fromUser false. */
    public void setPosition(int position) {
        setInitPosition(position);
        if (listener != null) {
            listener.onItemSelected(selectedItem, false);
        }
    }

    /** Turns the wheel to a value without telling the listener. */
    public void setInitPosition(int position) {
        // Stops any fling or snap first, or computeScroll would move the wheel away from the new
        // value on the next frame.
        scroller.forceFinished(true);
        settling = false;
        selectedItem = Math.max(0, Math.min(position, MAX_VALUE));
        // Places the value exactly in the middle, so no snap is needed afterwards.
        offset = selectedItem * itemHeight;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for five rows plus padding; resolveSize lets an exact or smaller size from the
        // parent win.
        int desiredHeight = (int) (itemHeight * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
        // Rows that can be visible. For example, height 360 (centerY 180), itemHeight 72 and
        // offset 720 give first floor(7.5) = 7 and last ceil(12.5) = 13, which the loop then
        // clamps to 0..100.
        int first = (int) Math.floor((offset - centerY) / itemHeight);
        int last = (int) Math.ceil((offset + centerY) / itemHeight);
        for (int i = Math.max(0, first); i <= Math.min(MAX_VALUE, last); i++) {
            // Value i sits at centerY when offset is i * itemHeight; for offset 720 and i = 10, y
            // = 180.
            float y = centerY + i * itemHeight - offset;
            // Goes from 0 in the middle to 1 at the top or bottom edge; at the edge the text
            // shrinks to 70% of its size and alpha to 102 of 255.
            float distance = Math.min(1f, Math.abs(y - centerY) / centerY);
            boolean middle = Math.abs(y - centerY) < itemHeight / 2;
            textPaint.setColor(middle ? Color.BLACK : Color.GRAY);
            textPaint.setTextSize(textSize * (1f - 0.3f * distance));
            textPaint.setAlpha((int) (255 * (1f - 0.6f * distance)));
            // Moves the baseline by half of ascent plus descent, so the glyphs are centred on y.
            canvas.drawText(String.valueOf(i), centerX, y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                settling = false;
                touching = true;
                lastY = event.getY();
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (motionUpListener != null) {
                    motionUpListener.actionUpListener(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up lowers getY, which raises the offset and brings larger values
                // to the middle.
                moveTo(offset + lastY - event.getY(), true);
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                // Pixels per second, capped at the system maximum; the tracker is released here
                // and obtained again on the next event.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                settling = true;
                if (Math.abs(velocity) > minFlingVelocity) {
                    // The velocity is negated to match the offset's direction, and the fling is
                    // bounded to the same 0 to 100 * itemHeight range that moveTo clamps to.
                    scroller.fling(0, (int) offset, 0, (int) -velocity, 0, 0, 0, (int) (MAX_VALUE * itemHeight));
                    postInvalidateOnAnimation();
                } else {
                    snap();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Moves the wheel, telling the listener each time another value reaches the middle. */
    private void moveTo(float newOffset, boolean fromUser) {
        // Clamping stops the wheel at 0 and at 100 instead of wrapping round.
        offset = Math.max(0, Math.min(newOffset, MAX_VALUE * itemHeight));
        // Nearest value: offset 100 with itemHeight 72 gives round(1.39) = 1.
        int item = Math.round(offset / itemHeight);
        if (item != selectedItem) {
            selectedItem = item;
            if (listener != null) {
                listener.onItemSelected(selectedItem, fromUser);
            }
        }
        invalidate();
    }

    /** Brings the nearest value exactly to the middle. */
    private void snap() {
        // Pixel position of the nearest value; offset 100 and itemHeight 72 give 72, so
        // startScroll moves by -28 over 200 ms.
        int target = Math.round(Math.round(offset / itemHeight) * itemHeight);
        // Compared in whole pixels, as the Scroller's positions are; a fractional offset inside
        // the target pixel counts as landed and is set exactly.
        if ((int) offset == target) {
            offset = target;
            finishSettling();
        } else {
            scroller.startScroll(0, (int) offset, 0, target - (int) offset, 200);
            postInvalidateOnAnimation();
        }
    }

    /**
     * Ends a release: the motion listener hears false after the last value of the settle has been
     * reported.
     */
    private void finishSettling() {
        settling = false;
        invalidate();
        if (motionUpListener != null) {
            motionUpListener.actionUpListener(false);
        }
    }

    @Override
    public void computeScroll() {
        // Runs on every draw, but acts only from a release until the wheel has settled.
        if (touching || !settling) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            // Values passed during a fling or snap are reported with fromUser true.
            moveTo(scroller.getCurrY(), true);
            postInvalidateOnAnimation();
        } else {
            // Fling or snap finished: snap either lands and ends settling, or starts the final
            // short scroll.
            snap();
        }
    }
}
