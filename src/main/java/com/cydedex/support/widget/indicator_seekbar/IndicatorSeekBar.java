/*
 * Keeps an integer progress within min..max and draws it as a track with a dot per step, a filled
 * part up to the thumb, and a bubble showing the value above the thumb. Every change, from a touch
 * or from setProgress, goes through updateProgress, which clamps, skips repeats, redraws and
 * notifies the listener. xOf and valueAt map between values and x positions on the track from
 * trackLeft to trackRight. Builder edits this view's paints directly.
 */
package com.cydedex.support.widget.indicator_seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar over whole steps from min to max (by default 1 to 5, the clip length in minutes),
 * with a tick for each step and the current value written above the thumb. The thumb always rests
 * on a step.
 */
public class IndicatorSeekBar extends View {

    public interface OnSeekBarChangeListener {
        /**
         * progressFloat always equals progress, since updateProgress passes the same int for both.
         */
        void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch);

        /** The thumb reached another step; text is the step's value as shown. */
        void onSectionChanged(IndicatorSeekBar seekBar, int thumbPosOnTick, String textBelowTick, boolean fromUserTouch);

        /**
         * thumbPosOnTick is progress - min, taken before the touch moves the thumb.
         */
        void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick);

        /**
         * Called on both up and cancel, after the last value is applied.
         */
        void onStopTrackingTouch(IndicatorSeekBar seekBar);
    }

    /** Changes the look; {@link #apply()} redraws the bar with it. */
    public class Builder {
        public Builder setIndicatorTextColor(int color) {
            indicatorPaint.setColor(color);
            return this;
        }

        /**
         * thumbPaint also fills the value bubble, so this recolours both.
         */
        public Builder setThumbColor(int color) {
            thumbPaint.setColor(color);
            return this;
        }

        public IndicatorSeekBar apply() {
            requestLayout();
            invalidate();
            return IndicatorSeekBar.this;
        }
    }

    private int min = 1;
    private int max = 5;
    private int progress = 1;
    private OnSeekBarChangeListener listener;
    private final Builder builder = new Builder();

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float trackHeight;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Converted with the display density: at density 2, the thumb radius is 20 px and the
        // track is 6 px.
        thumbRadius = dp(10);
        trackHeight = dp(3);
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(trackHeight);
        progressPaint.setColor(Color.parseColor("#3399ff"));
        progressPaint.setStrokeWidth(trackHeight);
        thumbPaint.setColor(Color.parseColor("#3399ff"));
        indicatorPaint.setColor(Color.WHITE);
        indicatorPaint.setTextAlign(Paint.Align.CENTER);
        // The bubble radius equals this size, so it also sets the bubble's size and the measured
        // height.
        indicatorPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public Builder getBuilder() {
        return builder;
    }

    public void setOnSeekChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    /** Sets the value (kept within min..max) without it counting as the user's. */
    public void setProgress(int value) {
        updateProgress(value, false);
    }

    private void updateProgress(int value, boolean fromUser) {
        // Out-of-range values are clamped, not rejected: 9 in the default range stores 5.
        int clamped = Math.max(min, Math.min(value, max));
        // Listeners fire only on a real change; dragging within one step sends nothing.
        if (clamped == progress) {
            return;
        }
        progress = clamped;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, progress, fromUser);
            // The section index counts from 0: value 3 in 1..5 gives 2 and the text "3".
            listener.onSectionChanged(this, progress - min, String.valueOf(progress), fromUser);
        }
    }

    private float trackLeft() {
        // Insetting the ends by the thumb radius keeps the thumb inside the padding at min and
        // max.
        return getPaddingLeft() + thumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float xOf(int value) {
        // For example, a bar 300 px wide with no padding and a 20 px radius has a track from 20 to
        // 280. Value 3 in 1..5 then sits at 20 + 260 * 2 / 4 = 150. The equality check avoids
        // dividing by zero.
        return max == min ? trackLeft() : trackLeft() + (trackRight() - trackLeft()) * (value - min) / (max - min);
    }

    /** The step nearest to x on the track. */
    private int valueAt(float x) {
        // Math.max(1f, ...) avoids dividing by zero or a negative width when the view is narrower
        // than the thumb. Clamping to 0..1 sends touches past either end to min or max, and
        // rounding picks the nearest step. On the track above, x = 100 gives 80 / 260 * 4 = 1.23,
        // which rounds to 1, so the value is 2.
        float fraction = (x - trackLeft()) / Math.max(1f, trackRight() - trackLeft());
        return min + Math.round(Math.max(0f, Math.min(fraction, 1f)) * (max - min));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height fits the thumb's diameter, the bubble's diameter (twice the text size) and 8 dp
        // of spacing; the width follows the parent's spec.
        int desired = (int) (thumbRadius * 2 + indicatorPaint.getTextSize() * 2 + dp(8)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desired, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The track sits one thumb radius above the bottom padding so the thumb fits under it.
        float trackY = getHeight() - getPaddingBottom() - thumbRadius;
        canvas.drawLine(trackLeft(), trackY, trackRight(), trackY, trackPaint);
        float thumbX = xOf(progress);
        canvas.drawLine(trackLeft(), trackY, thumbX, trackY, progressPaint);
        for (int v = min; v <= max; v++) {
            canvas.drawCircle(xOf(v), trackY, trackHeight, v <= progress ? progressPaint : trackPaint);
        }
        canvas.drawCircle(thumbX, trackY, thumbRadius, thumbPaint);
        // The value in a bubble above the thumb.
        float bubbleRadius = indicatorPaint.getTextSize();
        // The bubble's centre is its radius plus 4 dp above the top of the thumb.
        float bubbleY = trackY - thumbRadius - dp(4) - bubbleRadius;
        canvas.drawCircle(thumbX, bubbleY, bubbleRadius, thumbPaint);
        canvas.drawText(String.valueOf(progress), thumbX,
                bubbleY - (indicatorPaint.descent() + indicatorPaint.ascent()) / 2, indicatorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps scrolling parents from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, progress - min);
                }
                updateProgress(valueAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateProgress(valueAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                updateProgress(valueAt(event.getX()), true);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
