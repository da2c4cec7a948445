/*
 * Draws a red circle outline fitted to the smaller side of the padded view, with a text string
 * centred inside it in the colour R.color.text_color_black. Sizes are converted from dp when the
 * fields initialise, and both paints are built once in the constructor. setText stores the string
 * and schedules a redraw.
 */
package com.cydedex.support.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;

/**
 * 圆形数字展示（带描边）
 *
 */
public class CircleNum extends View
{
    private Paint      mColorWheelPaint;
    private RectF      mColorWheelRectangle = new RectF();
    private float mColorWheelRadius;
    private Paint      textPaint;
    private String     mText                = "";
    /**
     * Width of circle.
     */
    private float      circleStrokeWidth    = dip2px(getContext(), 1f);
    /**
     * Extra inset added to the stroke width when placing the circle. Both values are 1 dp.
     * getContext can supply the context here because field initialisers run after the View
     * constructor has stored it.
     */
    private float      pressExtraStrokeWidth = dip2px(getContext(), 1f);
    private int        mTextSize            = dip2px(getContext(), 10);

    /**
     * dp 转 px
     *
     * @param context
     * @param dp
     * @return int px
     */
    public static int dip2px(Context context, float dp)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating so the result rounds to the nearest pixel. With density 2.75,
        // 1 dp gives 3.25 and becomes 3 px, and 10 dp gives 28 px.
        return (int) (dp * scale + 0.5f);
    }

    public CircleNum(Context context)
    {
        this(context, null);
    }

    public CircleNum(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CircleNum(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // init paint
        mColorWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorWheelPaint.setColor(0xFFFF0000);
        mColorWheelPaint.setStyle(Paint.Style.STROKE);
        mColorWheelPaint.setStrokeWidth(circleStrokeWidth);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | 1 << 6);
        textPaint.setColor(getResources().getColor(R.color.text_color_black));
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // onDraw relies on left alignment when it subtracts half the measured width to centre the
        // text.
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(mTextSize);
    }

    @SuppressLint("DrawAllocation") @Override
    protected void onDraw(Canvas canvas)
    {
        // The drawing area is the smaller of the padded width and the padded height.
        float mWidth = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());

        // This value is used as the right and bottom edge of the circle's box. With a 100 px area
        // and 3 px stroke plus 3 px extra, the box runs from 6 to 94 on both axes.
        mColorWheelRadius = mWidth - circleStrokeWidth - pressExtraStrokeWidth;

        mColorWheelRectangle.set(
                circleStrokeWidth + pressExtraStrokeWidth,
                circleStrokeWidth + pressExtraStrokeWidth,
                mColorWheelRadius,
                mColorWheelRadius);

        canvas.drawArc(
                mColorWheelRectangle,
                0,
                360,
                false,
                mColorWheelPaint);

        Rect rect = new Rect(0, 0, 0, 0);
        // Concatenating with an empty string means a null mText is drawn as the text null instead
        // of throwing in getTextBounds.
        String text = "" + mText;
        textPaint.getTextBounds(text, 0, text.length(), rect);
        // measureText centres the string horizontally. Adding half the bound height to the box
        // centre places the baseline so the glyphs sit roughly in the middle of the circle.
        canvas.drawText("" + text, mColorWheelRectangle.centerX() - textPaint.measureText(text) / 2,
                mColorWheelRectangle.centerY() + rect.height() / 2, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public void setText(String text)
    {
        mText = text;
        // invalidate schedules onDraw, which measures the new text again.
        invalidate();
    }

}
