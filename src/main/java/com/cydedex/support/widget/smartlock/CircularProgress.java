/*
 * Draws a 270-degree arc in a square centred in the view and moves its start angle on by 6 degrees
 * each frame while the view is shown, with onDraw itself asking for the next frame. The paint is
 * fixed in the constructor, and bounds stays all zero until onSizeChanged sets it.
 */
package com.cydedex.support.widget.smartlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** An endless progress ring: an arc that turns while the view is shown (the lock is busy). */
public class CircularProgress extends View {

    private static final int DEGREES_PER_FRAME = 6;
    private static final int SWEEP = 270;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int startAngle = 0;

    public CircularProgress(Context context) {
        this(context, null);
    }

    public CircularProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.parseColor("#3399ff"));
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half the stroke plus one pixel keeps the round-capped stroke inside the view: at density
        // 2 the stroke is 8 px, so the inset is 5.
        float inset = paint.getStrokeWidth() / 2 + 1;
        float size = Math.min(w, h);
        float left = (w - size) / 2f;
        float top = (h - size) / 2f;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(bounds, startAngle, SWEEP, false, paint);
        if (isShown()) {
            // The modulo keeps the angle in 0..354: for example, 354 + 6 wraps to 0.
            startAngle = (startAngle + DEGREES_PER_FRAME) % 360;
            postInvalidateOnAnimation();
        }
    }
}
