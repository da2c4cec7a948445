/*
 * Draws a time scale over whatever the superclass draws. It places the labels 0, 15 and 30 with
 * long ticks, and 14 short ticks between each pair of labels, giving 31 evenly spaced ticks. The
 * line and text paints are created lazily on the first draw and then cached.
 */
package com.cydedex.support.widget.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import com.cydedex.support.widget.timeview.RoundColorDrawable;

public class TimeDurationDrawable extends RoundColorDrawable {

    public static final String[] sArrText = { "0", "15", "30" };
    public static final int TEXT_COLOR = Color.WHITE;

    private Paint mLinePaint = null;
    private TextInfo mTextInfo = null;

    public static final int LINE_COLOR = Color.WHITE;

    static class TextInfo {
        public int height;
        public Paint paint;

        public TextInfo(Paint p, int h) {
            paint = p;
            height = h;
        }
    }

    public TimeDurationDrawable(int color) {
        super(color, true);
    }

    private Paint getLinePaint() {
        if (mLinePaint == null) {
            mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mLinePaint.setAntiAlias(true);
            mLinePaint.setColor(LINE_COLOR);
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(2);
        }
        return mLinePaint;
    }

    private TextInfo getTextInfo() {
        if (mTextInfo == null) {
            TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(TEXT_COLOR);
            tp.setTextSize(32);
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setStrokeWidth(1);
            Paint.FontMetrics fontMetrics = tp.getFontMetrics();
            // Stores the distance from the baseline up to the font's top, which is used as the
            // baseline y so the labels sit against the top edge.
            mTextInfo = new TextInfo(tp, (int) (-fontMetrics.top));
        }
        return mTextInfo;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect b = getBounds();
        // Ticks start half the height in from the left, and 30 steps span the width minus the
        // height. For example, 200x40 bounds give x values from 20 to 180 in steps of about 5.33.
        float x = (float) (b.height() / 2);
        float step = (b.width() - b.height()) / 30f;
        int i = 0;
        for (; i < sArrText.length - 1; i++) {
            canvas.drawText(sArrText[i], x, getTextInfo().height, getTextInfo().paint);
            canvas.drawLine(x, b.height() / 2, x, b.height(), getLinePaint());
            x += step;
            for (int j = 0; j < 14; j++) {
                canvas.drawLine(x, b.height() / 1.5f, x, b.height(), getLinePaint());
                x += step;
            }
        }
        // After the loop, i is the last index, so the final label and long tick are drawn at the
        // scale's right end.
        canvas.drawText(sArrText[i], x, getTextInfo().height, getTextInfo().paint);
        canvas.drawLine(x, b.height() / 2, x, b.height(), getLinePaint());
    }

}
