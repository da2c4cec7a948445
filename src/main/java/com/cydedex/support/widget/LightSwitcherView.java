/*
 * Draws a pill-shaped switch two view heights wide, with a square knob drawable on its right half
 * when on and on its left half when off. setLightOn changes the state and setBgColor changes the
 * on-state fill, and each requests a redraw. Touches are left to the default View handling.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

/**
 * @description 绘制一个自定义开关
 */
public class LightSwitcherView extends View {

    private Paint mBackgroudPaint;

    /**
     * Track fill while on; while off, onDraw uses the gray_2 color instead.
     */
    private int mBgColor = Color.WHITE;

    private boolean isLightOn = true;

    public LightSwitcherView(Context context) {
        super(context);
        init();
    }

    public LightSwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LightSwitcherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mBackgroudPaint = new Paint();
        // This blue is replaced in every onDraw by mBgColor or gray_2 before the path is drawn.
        mBackgroudPaint.setColor(Color.BLUE);
        mBackgroudPaint.setAntiAlias(true);
    }

    public boolean isLightOn() {
        return isLightOn;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Everything scales from the height, not the width. A height of 40 gives a track from x 0
        // to 80, with the knob at 40 to 80 when on or 0 to 40 when off.
        int height = getMeasuredHeight();
        Logger.logInfo("height:" + height + ",measuredWidth" + getMeasuredWidth());
        Drawable lightSwitchDrawable = getResources().getDrawable(R.drawable.icon_light_switcher);
        if (isLightOn) {
            lightSwitchDrawable.setBounds(height, 0, height * 2, height);
            mBackgroudPaint.setColor(mBgColor);
        } else {
            lightSwitchDrawable.setBounds(0, 0, height, height);
            mBackgroudPaint.setColor(getResources().getColor(R.color.gray_2));
        }

        // Two contours, the top edge with the right half circle and the bottom edge with the left
        // half circle, meet along a diagonal and together fill the pill.
        Path path = new Path();
        path.moveTo(height * 1f / 2, 0);
        path.lineTo(height * 1.5f, 0);
        RectF right = new RectF(height * 1f, 0, height * 2f, height);
        path.arcTo(right, -90f, 180);
        path.moveTo(height * 1.5f, height);
        path.lineTo(height * 1f / 2, height);
        RectF left = new RectF(0, 0, height, height);
        path.arcTo(left, 90f, 180);
        path.close();
        canvas.drawPath(path, mBackgroudPaint);
        // draw switch drawable
        lightSwitchDrawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }

    public void setBgColor(int bgColor) {
        mBgColor = bgColor;
        invalidate();
    }

    public void setLightOn(boolean lightOn) {
        isLightOn = lightOn;
        invalidate();
    }
}
