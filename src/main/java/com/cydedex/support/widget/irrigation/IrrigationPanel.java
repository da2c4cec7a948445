/*
 * Draws a square dial of 100 tick marks spread over an arc of mDialTotalDegree degrees, with the
 * gap centred at the bottom, plus a filled inner disk. All ticks are first drawn in one base
 * colour. The first mPercent ticks are then drawn again, each blended from the low colour toward
 * the high colour. Values come from XML attributes at construction and from the setters, and
 * setPercent can animate mPercent up from 0, redrawing on each frame.
 */
package com.cydedex.support.widget.irrigation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.cydedex.R;

public class IrrigationPanel extends View {

    private final float DIAL_TOTAL_DEGREEN_DEFAULT = 300;
    private float mDialTotalDegree = DIAL_TOTAL_DEGREEN_DEFAULT;
    private Paint mPaintPercent;

    private int bgDiskColor;
    private Paint mPaintBgDisk;

    private int mPercent = 69;          // 进度百分比
    private int mAllLineColor;             //  全部刻度线的颜色
    private int mAllLineWidth = 8;

    //  百分比折线包裹的圆圈
    private Paint mPaintCircle;
    private int mPercentLineColorLow;
    private int mPercentLineColorHigh;
    private int mPercentLineWidth = 8;
    private int mLineHeight = 80;  //折线的长度
    private int mLowR = 0;
    private int mLowG = 255;
    private int mLowB = 0;
    private int mHighR = 225;
    private int mHighG = 0;
    private int mHighB = 0;
    private int titleMarginiBottom = 0;
    //间隔，
    private int circleMargin = 20;
    private float mDialBorderWidth = 15;  //小刻度距离边缘的大小

    private ValueAnimator mProgressAnimator;

    public IrrigationPanel(Context context) {
        this(context, null);
    }

    public IrrigationPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IrrigationPanel(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyle) {

        // Attributes are read by position, so each number here must match the place of that
        // field's attribute within R.styleable.PercentDialView.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PercentDialView, defStyle, 0);
        mPercent = a.getInt(9, 69);
        mAllLineColor = a.getColor(0, Color.GRAY);
        mPercentLineColorLow = a.getColor(11, Color.GREEN);
        mPercentLineColorHigh = a.getColor(10, Color.RED);
        mLineHeight = a.getDimensionPixelOffset(6, mLineHeight);
        mPercentLineWidth = a.getDimensionPixelOffset(7, mPercentLineWidth);
        bgDiskColor = a.getColor(1, Color.WHITE);
        titleMarginiBottom = a.getDimensionPixelOffset(13, titleMarginiBottom);
        circleMargin = a.getDimensionPixelOffset(2, circleMargin);
        mDialBorderWidth = a.getDimension(5, mDialBorderWidth);

        // The colour parts are stored separately so onDraw can blend them per tick.
        mLowR = Color.red(mPercentLineColorLow);
        mLowG = Color.green(mPercentLineColorLow);
        mLowB = Color.blue(mPercentLineColorLow);

        mHighR = Color.red(mPercentLineColorHigh);
        mHighG = Color.green(mPercentLineColorHigh);
        mHighB = Color.blue(mPercentLineColorHigh);

        a.recycle();
        initPaint();
    }

    private void initPaint() {

        //  折线包裹圆的画笔
        mPaintCircle = new Paint();
        mPaintCircle.setAntiAlias(true);
        // Transparent, so the two circles drawn with this paint leave no visible mark.
        mPaintCircle.setColor(Color.TRANSPARENT);
        mPaintCircle.setStyle(Paint.Style.FILL);

        //  刻度线的画笔
        mPaintPercent = new Paint();
        mPaintPercent.setAntiAlias(true);

        //  背景圆饼的画笔
        mPaintBgDisk = new Paint();
        mPaintBgDisk.setAntiAlias(true);
        mPaintBgDisk.setColor(bgDiskColor);
    }

    private void setAnimation(int last, int time) {
        // Cancelling first keeps an older animation from writing mPercent after the new one
        // starts.
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
        }
        // Always counts up from 0, whatever is shown now, easing out over time milliseconds.
        mProgressAnimator = ValueAnimator.ofInt(0, last);
        mProgressAnimator.setDuration(time);
        mProgressAnimator.setTarget(last);
        mProgressAnimator.setInterpolator(new DecelerateInterpolator());
        mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 获得当前动画的进度值，整型，0-n
                int currentPercent = (int) animation.getAnimatedValue();
                mPercent = currentPercent;
                //  重绘
                IrrigationPanel.this.invalidate();
            }
        });
        mProgressAnimator.start();
    }

    //  获取当前显示的百分比
    public int getPercent() {
        return mPercent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //  获取画布宽高
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        //获取画布中心点x，y
        final int xpoint = width / 2;
        final int ypoint = height / 2;


        //画圆，也就是背景
        canvas.save();
        //圆心坐标  和圆的半径
        float radius = xpoint;
        canvas.drawCircle(xpoint, ypoint, radius, mPaintCircle);


        //画内圈圆和背景圆盘
        //半径
        radius = radius - mLineHeight - mDialBorderWidth * 2;
        canvas.save();
        //圆心坐标  和圆的半径
        canvas.drawCircle(xpoint, ypoint, radius, mPaintCircle);
        canvas.drawOval(
                new RectF(xpoint - radius + circleMargin, ypoint - radius + circleMargin,
                        xpoint + radius - circleMargin, ypoint + radius - circleMargin)
                , mPaintBgDisk);


        // With the default 300 degrees, ticks are 3 degrees apart and the start is (360 - 300) / 2
        // - 90 = -60.
        float radialDegree = mDialTotalDegree / (float) 100; // 每个刻度的角度
        float radialStartDegree = (360 - mDialTotalDegree) / 2 - 90; // 圆弧开始度数
        mPaintPercent.setColor(mAllLineColor);
        mPaintPercent.setStrokeWidth(mAllLineWidth);
        canvas.save();
        //画布平移到 选装原点  高度居中
        canvas.translate(0, ypoint);
        //画布沿圆心顺时针旋转
        canvas.rotate(radialStartDegree, xpoint, 0);
        for (int j = 0; j < 100; j++) {
            //画线
            canvas.drawLine(mDialBorderWidth, 0, mDialBorderWidth + mLineHeight, 0, mPaintPercent);
            canvas.rotate(radialDegree, xpoint, 0);
        }

        canvas.restore();
        mPaintPercent.setStrokeWidth(mPercentLineWidth);
        canvas.save();
        //画布平移到 选装原点  高度居中
        canvas.translate(0, ypoint);
        //画布沿圆心顺时针旋转
        canvas.rotate(radialStartDegree, xpoint, 0);
        // mPercent is not clamped: 0 or less colours no tick, and more than 100 keeps drawing past
        // the last tick.
        for (int j = 0; j < mPercent; j++) {
            //画线
            Integer color = Color.rgb((mLowR + (mHighR - mLowR) * j / 100),
                    (mLowG + (mHighG - mLowG) * j / 100), (mLowB + (mHighB - mLowB) * j / 100));
            mPaintPercent.setColor(color);
            canvas.drawLine(mDialBorderWidth, 0, mDialBorderWidth + mLineHeight, 0, mPaintPercent);
            canvas.rotate(radialDegree, xpoint, 0);
        }

        canvas.restore();
    }

    /**
     * 取宽高中较小的值，保持控件为正方形
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec modes are ignored; the smaller of the two sizes is used for both, keeping the view
        // square.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (width < height) {
            height = width;
        } else {
            width = height;
        }
        setMeasuredDimension(width, height);
    }

    public void setLineColor(int startColor, int endColor) {
        // endColor becomes the colour of the first tick, and startColor is the one approached by
        // tick 99.
        this.mLowR = Color.red(endColor);
        this.mLowG = Color.green(endColor);
        this.mLowB = Color.blue(endColor);

        this.mHighR = Color.red(startColor);
        this.mHighG = Color.green(startColor);
        this.mHighB = Color.blue(startColor);
        invalidate();
    }

    /**
     * 设置比例
     *
     * @param percent
     * @param animal  是否有动画效果
     */
    public void setPercent(int percent, boolean animal) {
        // The animated path ignores the value shown now and runs from 0 to percent over 2000
        // milliseconds.
        if (animal) {
            setAnimation(percent, 2000);
        } else {
            this.mPercent = percent;
            invalidate();
        }
    }

    public void setDialBorderWidth(float dialBorderWidth) {
        mDialBorderWidth = dialBorderWidth;
        invalidate();
    }

    public void setDialTotalDegree(float dialTotalDegree) {
        mDialTotalDegree = dialTotalDegree;
        invalidate();
    }
}
