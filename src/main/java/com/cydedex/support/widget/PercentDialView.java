/*
 * Draws a square dial: two translucent white circles, a tinted disc, a centered title, value and
 * unit, and a scale of 100 ticks spread over mDialTotalDegree degrees, with the first mPercent
 * ticks recolored along a gradient from the low color to the high color. init reads every XML
 * attribute once and then builds the paints from those values. Plain setters change a field and
 * call invalidate. setPercent and setTextValue instead start a 2000 ms decelerating ValueAnimator
 * from 0, which writes mPercent or mTextValue on each frame and redraws. onMeasure keeps the view
 * square so the circles fit.
 */
package com.cydedex.support.widget;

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

public class PercentDialView extends View {

    /**
     * With 300 degrees the scale leaves a 60-degree gap centered at the bottom of the dial.
     */
    private final float DIAL_TOTAL_DEGREEN_DEFAULT = 300;

    private Paint mPaintCircle;//类似背景圆形盘
    private Paint mPaintBgDisk;//背景圆色
    private Paint mPaintTextTitle;//标题
    private Paint mPaintTextValue;//数值
    private Paint mPaintTextUnit;//单位
    private Paint mPaintPercent;//刻度、进度与进度百分比 
    /**
     * Holds whichever animator was created last; the two typed fields below keep each kind apart
     * so a new call cancels only the earlier animation of the same kind.
     */
    private ValueAnimator mProgressAnimator;//动画
    private ValueAnimator mPercentAnimator;//百分比动画
    private ValueAnimator mTextAnimator;//数据动画

    private String mTextTitle = "";//标题文字
    private String mTextValue = "";//数据
    private String mTextUnit = "";//单位
    private int mTextTitleSize = 64;//标题字体大小
    private int mTextValueSize = 144;//数据字体大小
    private int mTextUnitSize = 64;//单位文字大小
    private int dataColor;//数据文字颜色
    private int titleColor;// 标题颜色
    private int bgDiskColor;// 盘颜色

    private float mDialTotalDegree = DIAL_TOTAL_DEGREEN_DEFAULT;//刻度尺总角度，默认300度
    /**
     * onDraw reads this as a tick count and colors ticks 0 to mPercent-1.
     */
    private int mPercent = 0;//进度（百分比）
    private int mAllLineColor;//刻度线颜色
    private int mPercentLineColorLow;//进度（百分比）颜色1,开始设置的颜色
    private int mPercentLineColorHigh;//进度（百分比）颜色2，当动画执行后，颜色渐变
    private int mAllLineWidth = 3;//刻度线宽度
    private int mPercentLineWidth = 3;//进度（百分比）线宽度
    private int mLineHeight = 80;//刻度线长度

    private int titleMarginiBottom = 0;// 标题文字的下面距离
    private int circleMargin = 20;// 外层盘size调节值
    private float mDialBorderWidth = 15;// 刻度盘边框( 进度分划线与圆的边的距离 )

    private static final int TYPE_TEXT = 1;//执行百分比数据动画用到参数
    private static final int TYPE_PERCENT = 2;//执行百分比角度动画用到参数

    //进度（百分比）颜色渐变公式用到参数
    private int mLowR = 0x00, mLowG = 0xff, mLowB = 0x00; //开始渐变颜色值，绿色
    /**
     * init always overwrites these with the channels of mPercentLineColorLow and
     * mPercentLineColorHigh, whose attribute defaults are green and red.
     */
    private int mHighR = 0xe1, mHighG = 0x00, mHighB = 0x00; //结束渐变颜色值，红色

    public PercentDialView(Context context) {
        this(context, null);
    }

    public PercentDialView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors chain here, so init runs exactly once per instance.
     */
    public PercentDialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    /**
     * Each attribute falls back to the field's current value when absent, so the field
     * initializers act as defaults; the paints are built last because initPaint reads these sizes
     * and colors.
     */
    private void init(AttributeSet attrs, int defStyleAttr) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PercentDialView,    //获取自定义的属性
                defStyleAttr, 0);

        // getString gives null for a missing attribute; it is replaced with an empty string
        // because onDraw measures and draws the title unconditionally.
        mTextTitle = a.getString(R.styleable.PercentDialView_textTitle);//文字
        if (mTextTitle == null) {
            mTextTitle = "";
        }
        mPercent = a.getInt(R.styleable.PercentDialView_percentage, 0);//百分比
        mAllLineColor = a.getColor(R.styleable.PercentDialView_allLineColor,//刻度线颜色
                Color.GRAY);

        mPercentLineColorLow = a.getColor(R.styleable.PercentDialView_percentLineColorLow,// 百分比颜色
                Color.GREEN);//开始时颜色
        mPercentLineColorHigh = a.getColor(R.styleable.PercentDialView_percentLineColorHigh,//百分比颜色
                Color.RED);//结束后颜色

        mTextTitleSize = a.getDimensionPixelSize(R.styleable.PercentDialView_textTitleSize, mTextTitleSize);// 标题文字尺寸
        mTextValueSize = a.getDimensionPixelSize(R.styleable.PercentDialView_textValueSize, mTextValueSize);// 动态文字尺寸
        mTextUnitSize = a.getDimensionPixelSize(R.styleable.PercentDialView_textUnitSize, mTextUnitSize);// 单位文字尺寸

        titleColor = a.getColor(R.styleable.PercentDialView_titleColor, Color.GRAY); // 标题颜色
        dataColor = a.getColor(R.styleable.PercentDialView_dataColor, Color.BLACK); // 动态数字颜色

        // getDimensionPixelOffset truncates to whole pixels, unlike mDialBorderWidth below, which
        // keeps a float from getDimension.
        mLineHeight = a.getDimensionPixelOffset(R.styleable.PercentDialView_lineHeight,//刻度线长度
                mLineHeight);
        mPercentLineWidth = a.getDimensionPixelOffset(R.styleable.PercentDialView_percentLineWidth,//进度线宽度
                mPercentLineWidth);

        bgDiskColor = a.getColor(R.styleable.PercentDialView_bgDiskColor, Color.GRAY);// 盘颜色
        titleMarginiBottom = a.getDimensionPixelOffset(R.styleable.PercentDialView_titleMarginBottom, titleMarginiBottom);
        circleMargin = a.getDimensionPixelOffset(R.styleable.PercentDialView_dialMargin, circleMargin);
        mDialBorderWidth = a.getDimension(R.styleable.PercentDialView_dialBorderWidth, mDialBorderWidth);

        // The gradient in onDraw works on these separate channels; the alpha of both colors is
        // dropped.
        mLowR = Color.red(mPercentLineColorLow);//提取颜色RGB值
        mLowG = Color.green(mPercentLineColorLow);
        mLowB = Color.blue(mPercentLineColorLow);

        mHighR = Color.red(mPercentLineColorHigh);
        mHighG = Color.green(mPercentLineColorHigh);
        mHighB = Color.blue(mPercentLineColorHigh);

        // The TypedArray must not be touched after this point.
        a.recycle();//回收资源

        initPaint();
    }

    /**
     * mPaintPercent gets its color and stroke width inside onDraw, since one paint serves both
     * tick passes; mPaintTextUnit gets no color, so it keeps the Paint default of black.
     */
    private void initPaint() {
        mPaintCircle = new Paint();
        mPaintCircle.setAntiAlias(true);
        mPaintCircle.setColor(Color.WHITE);
        // mPaintCircle is shared by both translucent circles in onDraw, so this alpha applies to
        // both.
        mPaintCircle.setAlpha(127);
        mPaintCircle.setStyle(Paint.Style.FILL);

        mPaintPercent = new Paint();
        mPaintPercent.setAntiAlias(true);

        mPaintTextTitle = new Paint();
        mPaintTextTitle.setTextSize(mTextTitleSize);
        mPaintTextTitle.setAntiAlias(true);
        mPaintTextTitle.setColor(titleColor);

        mPaintTextValue = new Paint();
        mPaintTextValue.setTextSize(mTextValueSize);
        mPaintTextValue.setAntiAlias(true);
        mPaintTextValue.setColor(dataColor);

        mPaintTextUnit = new Paint();
        mPaintTextUnit.setTextSize(mTextUnitSize);
        mPaintTextUnit.setAntiAlias(true);

        mPaintBgDisk = new Paint();
        mPaintBgDisk.setAntiAlias(true);
        mPaintBgDisk.setColor(bgDiskColor);
        // setAlpha must follow setColor, because setColor also replaces the alpha with that of
        // bgDiskColor.
        mPaintBgDisk.setAlpha(0xB4);
    }

    /**
     * end_value is the final value, times the duration in ms, and type picks which field the
     * frames write.
     */
    private void setAnimation(int end_value, int times, final int type) {
        // Only the earlier animator of the same type is cancelled, so a percent animation and a
        // text animation can run at the same time.
        ValueAnimator previous = type == TYPE_PERCENT ? mPercentAnimator : mTextAnimator;
        if (previous != null) {
            previous.cancel();
        }
        // The animation always starts at 0, not at the current value, so every call replays from
        // an empty dial or from zero.
        mProgressAnimator = ValueAnimator.ofInt(0, end_value);
        if (type == TYPE_PERCENT) {
            mPercentAnimator = mProgressAnimator;
        } else {
            mTextAnimator = mProgressAnimator;
        }
        mProgressAnimator.setDuration(times);
        mProgressAnimator.setTarget(end_value);
        // DecelerateInterpolator moves quickly at first and slows toward end_value.
        mProgressAnimator.setInterpolator(new DecelerateInterpolator());//设置减速器
        mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (type == TYPE_PERCENT) {
                    // ofInt produces Integer values, so the cast unboxes the current frame value.
                    mPercent = (int) animation.getAnimatedValue();//下面会画百分比刻度
                } else {
                    // The value is shown as a plain decimal string, for example 42 becomes "42".
                    mTextValue = (int) animation.getAnimatedValue() + "";//下面会画中心数据
                }
                // Each frame requests a redraw so the dial follows the animation.
                invalidate();
            }
        });
        mProgressAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // onMeasure sets both measured sizes equal, so width alone can size the radii.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int cBorder = width / 2;

        int cx = width / 2;// 中心点X
        int cy = height / 2;// 中心点Y

        float cr = cBorder;
        canvas.save();
        canvas.drawCircle(cx, cy, cr, mPaintCircle); // 半透明背景

        // Inner radius is half the width minus the tick length and twice the border; for example,
        // width 600, mLineHeight 80 and border 15 give 300 - 80 - 30 = 190, while the ticks span
        // radii 285 down to 205.
        cr = width / 2 - mLineHeight - mDialBorderWidth * 2;
        canvas.save();
        canvas.drawCircle(cx, cy, cr, mPaintCircle); // 半透明背景

        // The tinted disc is inset by circleMargin from the inner circle; with the numbers above
        // its radius is 190 - 20 = 170.
        RectF r = new RectF(cx - cr + circleMargin, cy - cr + circleMargin, cx + cr - circleMargin, cy + cr - circleMargin);
        canvas.drawOval(r, mPaintBgDisk); // 中心点附近灰色背景

        float textValueWditTitle = mPaintTextTitle.measureText(mTextTitle);//标题
        Paint.FontMetrics fontTitle = mPaintTextTitle.getFontMetrics();
        // Text height is measured from bottom to top, excluding leading, and is used for vertical
        // placement.
        float textTitleHeight = fontTitle.bottom - fontTitle.top - fontTitle.leading;

        // These are the value paint's metrics, so textUnitHeight is the height of the value text.
        Paint.FontMetrics fontUnit = mPaintTextValue.getFontMetrics();
        float textUnitHeight = fontUnit.bottom - fontUnit.top - fontUnit.leading;

        // The title baseline sits above cy and the value and unit share a baseline below it; the
        // unit starts where the centered value text ends.
        float textValueWidth = mPaintTextValue.measureText(mTextValue);//数值
        // 画标题
        canvas.drawText(mTextTitle, cx - textValueWditTitle / 2, cy - ((textUnitHeight - (textTitleHeight + textUnitHeight) / 2) + circleMargin) / 2 - titleMarginiBottom, mPaintTextTitle);
        // 画动态数值值
        canvas.drawText(mTextValue, cx - textValueWidth / 2, ((textTitleHeight + textUnitHeight) / 2 + circleMargin) / 2 + cy, mPaintTextValue);
        // 画单位
        canvas.drawText(mTextUnit, cx - textValueWidth / 2 + mPaintTextValue.measureText(mTextValue), ((textTitleHeight + textUnitHeight) / 2 + circleMargin) / 2 + cy, mPaintTextUnit);

        // 100 ticks share the sweep; with 300 degrees each step is 3 degrees.
        float degreen = mDialTotalDegree / 100;//刻度尺单位刻度角度，总刻度格数100
        // Ticks are drawn to the left of center, so a start of (360 - 300) / 2 - 90 = -60 turns
        // the first tick 60 degrees counterclockwise and leaves the gap at the bottom.
        float startDegreen = (360 - mDialTotalDegree) / 2 - 90;//刻度尺开始绘制角度

        mPaintPercent.setColor(mAllLineColor);//刻度线颜色
        mPaintPercent.setStrokeWidth(mAllLineWidth);//刻度线宽度

        canvas.save();
        // After this translate, y = 0 runs through the center, and each tick is a horizontal
        // segment mDialBorderWidth in from the left edge, rotated about (cx, 0).
        canvas.translate(0, cy);//平移到刻度尺中心点
        canvas.rotate(startDegreen, cx, 0);//旋转到刻度尺开始处
        // Tick i sits at startDegreen + i * degreen, so with the default the last tick lands 297
        // degrees past the first.
        for (int i = 0; i < 100; i++) {
            canvas.drawLine(mDialBorderWidth, 0, mLineHeight + mDialBorderWidth, 0, mPaintPercent);
            canvas.rotate(degreen, cx, 0);//每次旋转一格刻度角度
        }

        // The restore undoes the full turn of the grey pass so the colored pass starts from the
        // same origin.
        canvas.restore();//恢复画布

        mPaintPercent.setStrokeWidth(mPercentLineWidth);//设置百分比刻度宽度
        canvas.save();
        canvas.translate(0, cy);//平移到刻度尺中心点
        canvas.rotate(startDegreen, cx, 0);//旋转到刻度尺开始处
        Integer colorInt;//百分比颜色
        // This pass redraws over the first mPercent grey ticks at the same angles, changing the
        // color on every tick.
        for (int i = 0; i < mPercent; i++) {
            //进度（百分比）颜色渐变公式
            int redColor = mLowR + (mHighR - mLowR) * i / 100;
            // Integer interpolation over 100 steps; with green (0,255,0) to red (255,0,0), tick 50
            // gets red 255*50/100 = 127 and green 255 - 127 = 128.
            int greenColor = mLowG + (mHighG - mLowG) * i / 100;
            int blueColor = mLowB + (mHighB - mLowB) * i / 100;
            colorInt = Color.rgb(redColor, greenColor, blueColor);
            mPaintPercent.setColor(colorInt);
            canvas.drawLine(mDialBorderWidth, 0, mLineHeight + mDialBorderWidth, 0, mPaintPercent);
            canvas.rotate(degreen, cx, 0);//每次旋转一各刻度角度
        }
        canvas.restore();//恢复画布
    }


    /**
     * The smaller of the two spec sizes is used for both sides whatever the spec mode; for
     * example, 1080 by 600 becomes 600 by 600.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        widthSize = widthSize < heightSize ? widthSize : heightSize;
        // 设置view的宽和高
        setMeasuredDimension(widthSize, widthSize);
    }


    /**
     * Changing this moves every tick and the inner circle on the next draw.
     */
    public void setDialBorderWidth(float dialBorderWidth) {
        mDialBorderWidth = dialBorderWidth;
        invalidate();
    }

    /**
     * This changes both the step and the start angle; for example, 240 gives 2.4 degrees per tick
     * and a start of -30.
     */
    public void setDialTotalDegree(float dialTotalDegree) {
        mDialTotalDegree = dialTotalDegree;
        invalidate();
    }

    /**
     * mPercent is not set at once; it climbs from 0 to percent over 2000 ms.
     */
    public void setPercent(int percent) {
        setAnimation(percent, 2000, TYPE_PERCENT);
    }

    public void setTextUnit(CharSequence textUnit) {
        mTextUnit = textUnit.toString();
        invalidate();
    }

    /**
     * The value goes straight to setTextSize, which takes pixels.
     */
    public void setTextUnitSize(int dp) {
        mTextUnitSize = dp;
        mPaintTextUnit.setTextSize(dp);
        invalidate();
    }

    /**
     * The center text counts up from 0 to textValue over 2000 ms.
     */
    public void setTextValue(int textValue) {
        setAnimation(textValue, 2000, TYPE_TEXT);
    }

    public void setTextValueSize(int dp) {
        mTextValueSize = dp;
        mPaintTextValue.setTextSize(dp);
        invalidate();
    }

}
