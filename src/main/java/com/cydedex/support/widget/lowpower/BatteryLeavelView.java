/*
 * Draws a battery icon sized to the view. The outlined white body spans the left part0 of the
 * width, and a small solid white terminal sits just to its right. An inner fill has a width that
 * follows progress: it is white above 0.2 and red at or below it. setProgress stores a percentage
 * as a fraction and invalidates, and onDraw re-reads the view size through init before drawing.
 */
package com.cydedex.support.widget.lowpower;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BatteryLeavelView extends View {


    public BatteryLeavelView(Context context) {
        this(context, null);
    }

    public BatteryLeavelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryLeavelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    int width = 0;
    int height = 0;
    int linesize = 3;
    int margin = 4;
    float progress = 0.2f;
    float part0 = 0.8f;
    float part1 = 0.2f;

    public void init() {
        width = this.getWidth();
        height = this.getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        init();
        //外框

        // 画笔
        Paint paint0 = new Paint();
        paint0.setColor(Color.WHITE);
        paint0.setStyle(Paint.Style.STROKE);
        paint0.setStrokeWidth(linesize);

        // Only the body outline is stroked with linesize; the terminal and the fill are drawn with
        // the default fill style.
        RectF r0 = new RectF(0, 0, width * part0, height);
        canvas.drawRect(r0, paint0);


        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        //绘制矩形
        RectF r = new RectF(width * part0 + 4, height / 3 - 1,
                (part0 * width + 8), height / 3 * 2 + 1);
        // The terminal is 4 px wide, starting 4 px past the body, and spans the middle third of
        // the height; height / 3 is integer division.
        canvas.drawRect(r, paint);


        Paint paint2 = new Paint();
        paint2.setColor(progress > 0.2f ? Color.WHITE : Color.RED);
        // radius is the right edge x of the fill, not a radius. For example, width 100 and
        // progress 0.5 give 0.5 * 0.8 * 100 = 40; the value is capped at 80 - 4 = 76.
        float radius = progress * part0 * width;
        float dis = (part0 * width - margin);
        if (radius > dis) {
            radius = dis;
        }
        //最小值
        if (radius < margin) {
            // A fill narrower than margin is widened to margin + 2, so 0% still shows a 2 px red
            // sliver from x 4 to 6.
            radius = margin + 2;
        }

        RectF r2 = new RectF(margin, margin, radius, height - margin);
        canvas.drawRect(r2, paint2);

    }


    public void setProgress(int progress) {
        // Values outside 0 to 100 are ignored, so the previous progress and drawing stay as they
        // were.
        if (progress < 0) {
            return;
        }

        if (progress > 100) {
            return;
        }
        this.progress = progress / 100f;
        this.invalidate();
    }

}
