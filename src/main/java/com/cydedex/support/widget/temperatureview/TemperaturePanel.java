/*
 * Draws a square dial with a background disk, 100 gray tick lines spread over mDialTotalDegree,
 * and the first mPercent ticks redrawn in a colour blended from the low colour to the high colour.
 * Styled attributes set the colours and sizes, and the low and high colours are split into RGB
 * parts once so onDraw can blend them. setPercent either redraws at once or animates the tick
 * count up from 0. Text values are animated the same way, through a separate animator per type.
 */
package com.cydedex.support.widget.temperatureview;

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

public class TemperaturePanel extends View {
    /**
     * Default sweep in degrees, which leaves a 60 degree gap.
     */
    private final float DIAL_TOTAL_DEGREE_DEFAULT=300f;
    private String mTextTitle = "Now 69°";
    private String mTextValue = "69";
    private String mTextUnit = "°";
    private int mTextTitleSize = 64;
    private int mTextValueSize = 144;
    private int mTextUnitSize = 64;
    /**
     * Sweep over which the 100 ticks are spread; only onDraw reads it, so changing it just needs a
     * redraw.
     */
    private float mDialTotalDegree=DIAL_TOTAL_DEGREE_DEFAULT;
    /**
     * Number of coloured ticks; values above 100 keep drawing past the gray track.
     */
    private int mPercent=69;
    private int mAllLineWidth = 2;
    private int mPercentLineWidth =3;
    private int mLineHeight = 80;
    private int mPercentLineColorLow;
    private int mPercentLineColorHigh;
    private int mAllLineColor;
    /**
     * Cached RGB parts of the low and high colours, kept in step by init and setLineColor and read
     * on every frame.
     */
    private int mLowR = 0;
    private int mLowG = 255;
    private int mLowB = 0;
    private int mHighR = 225;
    private int mHighG = 0;
    private int mHighB = 0;
    private Paint mPaintPercent;
    private Paint mPaintTextTitle;
    private Paint mPaintTextValue;
    private Paint mPaintTextUnit;
    private int titleColor;
    private int dataColor;
    private int titleMarginBottom = 0;
    private int circleMargin=20;
    private int bgDiskColor;
    private Paint mPaintBgDisk;
    private float mDialBorderWidth = 15;
    /**
     * Holds the most recently started animator of either type.
     */
    private ValueAnimator mProgressAnimator;
    /**
     * Kept per type, so a new percent animation cancels only the previous percent animation and
     * leaves a running text animation alone.
     */
    private ValueAnimator mPercentAnimator;
    private ValueAnimator mTextAnimator;
    private static final int TYPE_TEXT=1;
    private static final int TYPE_PERCENT=2;

    public TemperaturePanel(Context context) {
        this(context, null);
    }

    public TemperaturePanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TemperaturePanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    /**
     * Reads PercentDialView attributes; each default is the field's current initial value, or a
     * fixed colour.
     */
    private void init(AttributeSet attrs, int defStyleAttr) {
        final TypedArray ta = getContext().obtainStyledAttributes(attrs,
                R.styleable.PercentDialView, defStyleAttr, 0);
        // Stays null when the attribute is absent.
        mTextTitle=ta.getString(R.styleable.PercentDialView_textPercent);
        mPercent=ta.getInt(R.styleable.PercentDialView_percent, 69);
        mAllLineColor=ta.getColor(R.styleable.PercentDialView_allLineColor, Color.GRAY);
        mPercentLineColorLow =ta.getColor(R.styleable.PercentDialView_percentLineColorLow, Color.GREEN);
        mPercentLineColorHigh =ta.getColor(R.styleable.PercentDialView_percentLineColorHigh, Color.RED);
        mTextTitleSize = ta.getDimensionPixelSize(R.styleable.PercentDialView_titleTextSize, mTextTitleSize);
        mTextValueSize = ta.getDimensionPixelSize(R.styleable.PercentDialView_dataTextSize, mTextValueSize);
        mTextUnitSize = ta.getDimensionPixelSize(R.styleable.PercentDialView_unitTextSize, mTextUnitSize);
        titleColor = ta.getColor(R.styleable.PercentDialView_titleTextColor, Color.GRAY);
        dataColor = ta.getColor(R.styleable.PercentDialView_dataTextColor, Color.BLACK);
        mLineHeight = ta.getDimensionPixelOffset(R.styleable.PercentDialView_lineHeight, mLineHeight);
        mPercentLineWidth = ta.getDimensionPixelOffset(R.styleable.PercentDialView_percentLineWidth, mPercentLineWidth);
        bgDiskColor = ta.getColor(R.styleable.PercentDialView_bgDiskColor, Color.WHITE);
        titleMarginBottom = ta.getDimensionPixelOffset(R.styleable.PercentDialView_titleTextMarginBottom, titleMarginBottom);
        circleMargin = ta.getDimensionPixelOffset(R.styleable.PercentDialView_circleMargin, circleMargin);
        mDialBorderWidth = ta.getDimension(R.styleable.PercentDialView_dialBorderWidth, mDialBorderWidth);

        mLowR= Color.red(mPercentLineColorLow);
        mLowG= Color.green(mPercentLineColorLow);
        mLowB= Color.blue(mPercentLineColorLow);
        mHighR= Color.red(mPercentLineColorHigh);
        mHighG= Color.green(mPercentLineColorHigh);
        mHighB= Color.blue(mPercentLineColorHigh);

        // Recycled only after every read, because the TypedArray cannot be used afterwards.
        ta.recycle();
        initPaint();
    }

    private void initPaint(){
        mPaintPercent=new Paint();
        mPaintPercent.setAntiAlias(true);
        mPaintTextTitle= new Paint();
        mPaintTextTitle.setTextSize(mTextTitleSize);
        mPaintTextTitle.setAntiAlias(true);
        mPaintTextTitle.setColor(titleColor);
        mPaintTextValue= new Paint();
        mPaintTextValue.setTextSize(mTextValueSize);
        mPaintTextValue.setAntiAlias(true);
        mPaintTextValue.setColor(dataColor);
        mPaintTextUnit=new Paint();
        mPaintTextUnit.setTextSize(mTextUnitSize);
        mPaintTextUnit.setAntiAlias(true);
        mPaintBgDisk=new Paint();
        mPaintBgDisk.setAntiAlias(true);
        mPaintBgDisk.setColor(bgDiskColor);
    }

    /**
     * Cancels the previous animator of the same type, then animates from 0 (not the current value)
     * to value with deceleration, writing mPercent or mTextValue and invalidating on each frame.
     */
    private void setAnimation(int value, int duration, final int type){
        ValueAnimator previous=type==TYPE_PERCENT?mPercentAnimator:mTextAnimator;
        if(previous!=null){
            previous.cancel();
        }
        mProgressAnimator = ValueAnimator.ofInt(0, value);
        if(type==TYPE_PERCENT){
            mPercentAnimator=mProgressAnimator;
        }else{
            mTextAnimator=mProgressAnimator;
        }
        mProgressAnimator.setDuration(duration);
        mProgressAnimator.setTarget(value);
        mProgressAnimator.setInterpolator(new DecelerateInterpolator());
        mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if(type==TYPE_PERCENT){
                    mPercent=(Integer) animation.getAnimatedValue();
                }else{
                    mTextValue=""+(Integer) animation.getAnimatedValue();
                }
                invalidate();
            }
        });
        mProgressAnimator.start();
    }

    public int getPercent(){
        return mPercent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int contentWidth = getMeasuredWidth();
        int contentHeight = getMeasuredHeight();
        int dialCenterX = contentWidth / 2;
        int dialCenterY = contentHeight / 2;
        // Assumes a square view, which onMeasure enforces. Example: width 600, mLineHeight 80 and
        // border 15 give radius 300-80-30 = 190; the disk is then inset by circleMargin on each
        // side.
        float radius=contentWidth/2-mLineHeight-mDialBorderWidth*2;
        RectF rect=new RectF(dialCenterX-radius+circleMargin,dialCenterY-radius+circleMargin,dialCenterX+radius-circleMargin,dialCenterY+radius-circleMargin);
        canvas.drawOval(rect, mPaintBgDisk);
        // Degrees between ticks; the default 300 gives 3.
        float degree=mDialTotalDegree/100;
        // Default gives (360-300)/2-90 = -60. The tick drawn at the left edge is turned 60 degrees
        // counterclockwise, so the ticks start at the lower left and the unused 60 degrees sit
        // centred at the bottom.
        float startDegree= (360 - mDialTotalDegree) / 2f-90;

        mPaintPercent.setColor(mAllLineColor);
        mPaintPercent.setStrokeWidth(mAllLineWidth);
        canvas.save();
        // Moving the origin to the vertical centre lets each tick be drawn as a horizontal line at
        // y=0, inset mDialBorderWidth from the left edge, and rotated about the dial centre.
        canvas.translate(0, dialCenterY);
        canvas.rotate(startDegree, dialCenterX, 0);
        // 100 ticks leave 99 gaps, so the last tick sits at start + 297 degrees with the default
        // sweep.
        for (int i = 0; i < 100; i++) {
            canvas.drawLine(mDialBorderWidth,0, mDialBorderWidth+mLineHeight,0, mPaintPercent);
            canvas.rotate(degree, dialCenterX, 0);
        }
        canvas.restore();

        int r;
        int g;
        int b;
        Integer color;
        mPaintPercent.setStrokeWidth(mPercentLineWidth);
        canvas.save();
        canvas.translate(0, dialCenterY);
        canvas.rotate(startDegree, dialCenterX, 0);
        for (int i = 0; i < mPercent; i++) {
            // Linear blend by tick index using integer division. Example: green (0,255,0) to red
            // (255,0,0) at i=50 gives r=127 and g=255-127=128.
            r=mLowR+(mHighR-mLowR)*i/100;
            g=mLowG+(mHighG-mLowG)*i/100;
            b=mLowB+(mHighB-mLowB)*i/100;
            color=Color.rgb(r, g, b);
            mPaintPercent.setColor(color);
            canvas.drawLine(mDialBorderWidth,0, mDialBorderWidth+mLineHeight,0, mPaintPercent);
            canvas.rotate(degree, dialCenterX, 0);
        }
        canvas.restore();

    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Both sides take the smaller offered size, whatever the measure mode.
        int size=width>=height?height:width;
        this.setMeasuredDimension(size, size);
    }

    /**
     * set the width of dial
     *
     * @param width border width of the dial
     */
    public void setDialBorderWidth(float width) {
        this.mDialBorderWidth = width;
        this.invalidate();
    }
    /**
     * set the total degree of dial
     *
     * @param Degree total degree of the dial
     */
    public void setDialTotalDegree(float Degree) {
        this.mDialTotalDegree = Degree;
        this.invalidate();
    }

    /**
     * Takes the high colour first; only the cached components change, so the blend updates on the
     * next draw.
     */
    public void setLineColor(int highColor, int lowColor) {
        this.mLowR= Color.red(lowColor);
        this.mLowG= Color.green(lowColor);
        this.mLowB= Color.blue(lowColor);
        this.mHighR= Color.red(highColor);
        this.mHighG= Color.green(highColor);
        this.mHighB= Color.blue(highColor);
        this.invalidate();
    }

    /**
     * set the percent, animated if requested
     * @param percent
     */
    public void setPercent(int percent, boolean animation) {
        // Animated calls always count up from 0 over 2000 ms.
        if(animation){
            this.setAnimation(percent, 2000, TYPE_PERCENT);
        }else {
            this.mPercent=percent;
            this.invalidate();
        }
    }

    /**
     * this will set the unit text
     * @param text
     */
    public void setTextUnit(CharSequence text) {
        this.mTextUnit=text.toString();
        this.invalidate();
    }
    /**
     * this will set the text size of the unit
     * @param unitSize
     */
    public void setTextUnitSize(int unitSize) {
        this.mTextUnitSize=unitSize;
        // The paint is updated too, since initPaint runs only once.
        mPaintTextUnit.setTextSize(unitSize);
        this.invalidate();
    }

    public void setTextValue(int textValue) {
        // Always animated from 0 over 2000 ms.
        this.setAnimation(textValue, 2000, TYPE_TEXT);
    }
    /**
     * this will set the text size of the value
     * @param valueSize
     */
    public void setTextValueSize(int valueSize) {
        this.mTextValueSize=valueSize;
        mPaintTextValue.setTextSize(valueSize);
        this.invalidate();
    }


}
