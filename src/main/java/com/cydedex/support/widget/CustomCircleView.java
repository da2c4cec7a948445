/*
 * Draws a filled circle of fixed radius at the center of the view and, while selected, an arrow
 * drawable centered over it. setCircleColor keeps the requested color for getCircleColor but
 * paints a version with at least 0.1 saturation. setSelected turns the arrow on or off, and both
 * setters redraw.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;

public class CustomCircleView extends View {
    private int mCircleColor;
    private int mRingColor;
    private Paint mCirclePaint;
    private Paint mRingPaint;
    private Paint mInPaint;
    private float mRadius;
    private float mRingRadius;
    private float mInRingRadius;
    private float mStrokeWidth;
    private float mInStrokeWidth;
    private int mXCenter;
    private int mYCenter;
    private boolean mSelected = false;
    private int mFlag = 0;

    public CustomCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        initVariable();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // The styled attributes are obtained and recycled without any being read; the radius and
        // colors come from resources instead.
        context.getTheme().obtainStyledAttributes(attrs, R.styleable.TasksCompletedView, 0, 0).recycle();
        // The radius comes from the x16 dimen whatever the view's size, so a view smaller than the
        // circle clips it.
        mRadius = getContext().getResources().getDimension(R.dimen.x16);
        mStrokeWidth = 2;
        mInStrokeWidth = 2;
        mCircleColor = getContext().getResources().getColor(R.color.color_accent);
        mRingColor = getContext().getResources().getColor(R.color.white);
        mRingRadius = mRadius + mStrokeWidth / 2;
        mInRingRadius = mRadius - mStrokeWidth / 2;
    }

    private void initVariable() {
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setStyle(Paint.Style.FILL);

        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true);
        mRingPaint.setColor(mRingColor);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);

        mInPaint = new Paint();
        mInPaint.setAntiAlias(true);
        mInPaint.setColor(mRingColor);
        mInPaint.setStyle(Paint.Style.STROKE);
        mInPaint.setStrokeWidth(2 * mInStrokeWidth);
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The center is recomputed on each draw from the current size.
        mXCenter = getWidth() / 2;
        mYCenter = getHeight() / 2;
        canvas.drawCircle(mXCenter, mYCenter, mRadius, mCirclePaint);
        if (mSelected) {
            // The drawable is loaded from resources on every draw while selected.
            Drawable drawable = getResources().getDrawable(R.drawable.arrow_custom_circle_view_selected);
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            int left = mXCenter - width / 2;
            int top = mYCenter - height / 2;
            drawable.setBounds(0, 0, width, height);// 此处必须设置Bounds参数，否则画布无法加载此图
            canvas.translate(left, top); // 因为最新设置的画布原点是原来(0,0)，所以需要重新设置画布的原点
            drawable.draw(canvas);
            canvas.translate(-left, -top); // 记得将画布的原点重新设置回到原来位置
        }

    }

    public void setCircleColor(int color, int flag) {
        mFlag = flag;
        mCircleColor = color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Near-gray colors get a minimum saturation of 0.1 for painting: a color at saturation
        // 0.05 is drawn at 0.1 with the same hue and value, while mCircleColor keeps the original.
        if (hsv[1] < 0.1f) {
            hsv[1] = 0.1f;
            int newColor = Color.HSVToColor(hsv);
            mCirclePaint.setColor(newColor);
        } else {
            mCirclePaint.setColor(mCircleColor);
        }
        // Uses postInvalidate rather than invalidate, so this may be called from a thread other
        // than the UI thread.
        postInvalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        // super.setSelected is not called, so View's own selected state is left as it was; only
        // the arrow follows this flag.
        mSelected = selected;
        invalidate();
    }

}
