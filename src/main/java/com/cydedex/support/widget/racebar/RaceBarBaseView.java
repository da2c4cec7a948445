/*
 * Base for horizontally scrolling bar charts sized from the screen. The constructor reads the
 * RaceBar XML attributes and derives slot and bar widths from the screen width. It takes the
 * height as 5/13 of the screen height, sets up the paints, and finally calls the subclass hook
 * setBarWidth. initValue must run before the view has a useful width, because only it sets
 * viewWidth from the number of slots. It either publishes the series at once or animates its
 * status counts up from zero. The single series in mDataSeries is the drawing state, and onDraw
 * hands it to the subclass drawRect.
 */
package com.cydedex.support.widget.racebar;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.cydedex.R;
import com.cydedex.data.device.DeviceExtra;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.sensor.temperature.TemperatureBaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RaceBarBaseView为抽象类包括数据检测统计控件公共的主要参数；
 *
 */
public abstract class RaceBarBaseView extends View {
    /**
     * Sentinel the lookup helpers return when a timestamp has no entry; it lies well below
     * TEMP_DEGREE_MIN, so it cannot match a reading inside that range.
     */
    public static final int  NA_TEMP = -1000;
    public static final int VIEW_TYPE_TEMP_DAY = 1;
    public static final int VIEW_TYPE_TEMP_MONTH = 2;
    public static final int VIEW_TYPE_HUMID_DAY = 3;
    public static final int VIEW_TYPE_HUMID_MONTH = 4;

    public static final int  TEMP_DEGREE_MAX = 85;
    public static final int  TEMP_DEGREE_MIN = -45;
    /**
     * Chart height as a share of the screen height; RaceBarBgView uses the same ratio, so its
     * guide lines share this view's vertical scale. For a 1920 px screen this gives 1920 * 5 / 13
     * = 738.46.
     */
    public static final double HEIGHT_RADIO = 5.0/13;

    protected float startPoint = 0 ;//起始绘制位置
    protected float yPoint = 0;//y坐标值
    protected int layoutWidth = 0;
    protected int layoutHeight = 0;//控件加载X轴坐标
    protected float viewWidth = 0;//控件宽度
    protected float viewHeight = 0;//控件高度
    protected int widthBorder = 5;//边框宽度
    protected int barTopColor = 0xc000a8e2;
    protected int barBottomColor = 0xc067e1ff;
    protected int barBgColor = 0x00efeff4;
    protected int timeAxisColor = 0x00bdbdbd;//X轴颜色
    protected int dashLineColor = 0x00bdbdbd;//虚线的颜色
    protected int textColor = 0xff000000;
    protected int pointLineColor = 0x00bdbdbd;//变化点颜色
    protected int pointMaxLineColor = 0x00bdbdbd;//最大值点颜色
    protected int pointMinLineColor = 0x00bdbdbd;//最小值点颜色
    /**
     * initPaint applies this after the colors, so it replaces the alpha byte of barBgColor and of
     * the data shader paint.
     */
    protected int alpha = 180;//透明度
    protected int numPerScreen = 5; //控件宽度内显示的数量
    protected int raceWidth = 0;
    protected int barWidth = 0;//条柱宽度
    protected int space = 0;//间隔
    protected int pointRadius = 10;//圆圈半径
    protected int innerPointRadius = 6;//内圈圆圈半径
    protected int valueMarginBottom = 20;
    protected int minValueMarginTop = 70;
    protected int dashLineHeight = 20;//虚线高度
    protected int dashLineWidth = 2;//虚线宽度
    protected int pointLineWidth = 5;//线宽度
    protected int defaultTopBottomPadding = 56;

    protected Paint paintTimeAxis = new Paint( );//时间轴画笔
    protected Paint paintPointline = new Paint( );//温度变化点画笔
    protected Paint paintDataValue = new Paint( );//数据显示
    protected Paint paintDataShader = new Paint( );//数据显示
    protected Paint paintDashLine = new Paint(Paint.ANTI_ALIAS_FLAG);//虚线画笔
    protected Paint paintMaxDataLine = new Paint( );//最大值画笔
    protected Paint paintMinDataLine = new Paint( );//最小值画笔
    protected Paint paintBarBg = new Paint( );//条柱背景画笔
    protected Paint paintCircle = new Paint( );//圆圈画笔
    protected TemperatureBaseFragment.TemperatureUnit mUnitType;
    /**
     * Holds at most one series: both initValue and animateApply clear the list before adding, so
     * drawRect effectively iterates a single element.
     */
    protected List<DeviceExtra> mDataSeries = new ArrayList<>();
    protected String tipsNoData;
    protected PointF	mStartXy;
    protected PointF	mMinStartXy;

    /**
     * Kept so that a later initValue can cancel a running count-up before starting a new one.
     */
    private ObjectAnimator mAnimator = null;


    /**
     * Fixes the unit to DEGREE, which getTempStringValue prints as Celsius.
     */
    public void initData(int dataSize, DeviceExtra dataSeries, int viewType) {
        this.initValue(dataSize, dataSeries, TemperatureBaseFragment.TemperatureUnit.DEGREE, viewType);
    }

    /**
     * Each of the three lookups returns NA_TEMP when its map has no value for the timestamp, so
     * callers test against the sentinel, not null; they read timeCounts, idCounts and statusCounts
     * respectively.
     */
    protected int getTempMaxValue(DeviceExtra dataSeries, long timestamp) {
        return dataSeries.getTimeCounts().get(timestamp) == null ? NA_TEMP : (int)dataSeries.getTimeCounts().get(timestamp);
    }

    protected int getTempMinValue(DeviceExtra dataSeries, long timestamp) {
        return dataSeries.getIdCounts().get(timestamp) == null ? NA_TEMP : (int)dataSeries.getIdCounts().get(timestamp);
    }

    protected int getTempValue(DeviceExtra dataSeries, long timestamp) {
        return dataSeries.getStatusCounts().get(timestamp) == null ? NA_TEMP : (int)dataSeries.getStatusCounts().get(timestamp);
    }

    /**
     * Any unit other than FAHRENHEIT prints as Celsius, including a null unit before initValue has
     * run; FAHRENHEIT converts through SystemUtils first.
     */
    protected String getTempStringValue(int temp) {

        if (mUnitType != TemperatureBaseFragment.TemperatureUnit.FAHRENHEIT) {
            return temp + "\u2103";
        } else {
            return SystemUtils.celsiusToFahrenheit(temp) + "\u2109";
        }
    }

    /**
     * Must run after the attribute fields are read, because each paint copies the color and width
     * values at call time; changing a field later has no effect until this runs again.
     */
    protected void initPaint()
    {
        paintTimeAxis.setColor(timeAxisColor);
        paintTimeAxis.setStyle(Paint.Style.FILL);
        paintTimeAxis.setAntiAlias(true);
        paintTimeAxis.setStrokeWidth(1);
        paintTimeAxis.setTextSize(getResources().getDimension(R.dimen.text_size_24));

        paintDataValue.setColor(textColor);
        paintDataValue.setStyle(Paint.Style.FILL);
        paintDataValue.setAntiAlias(true);
        paintDataValue.setTextSize(getResources().getDimension(R.dimen.text_size_30));

        paintDataShader.setStyle(Paint.Style.FILL);
        paintDataShader.setStrokeWidth(3);
        paintDataShader.setAlpha(alpha);
        paintDataShader.setAntiAlias(true);

        paintDashLine.setStyle(Paint.Style.STROKE);
        paintDashLine.setColor(dashLineColor);
        paintDashLine.setStrokeWidth(dashLineWidth);
        // Dash and gap both equal dashLineHeight, for example 20 px on and 20 px off, with a 1 px
        // phase.
        PathEffect effects = new DashPathEffect(new float[]{dashLineHeight,dashLineHeight},1);//虚线宽度和空隙
        paintDashLine.setPathEffect(effects);

        paintPointline.setColor(pointLineColor);
        paintPointline.setStyle(Paint.Style.FILL);
        paintPointline.setAntiAlias(true);
        paintPointline.setStrokeWidth(pointLineWidth);

        paintMaxDataLine.setColor(pointMaxLineColor);
        paintMaxDataLine.setStyle(Paint.Style.FILL);
        paintMaxDataLine.setAntiAlias(true);
        paintMaxDataLine.setStrokeWidth(pointLineWidth);

        paintMinDataLine.setColor(pointMinLineColor);
        paintMinDataLine.setStyle(Paint.Style.FILL);
        paintMinDataLine.setAntiAlias(true);
        paintMinDataLine.setStrokeWidth(pointLineWidth);

        paintBarBg.setColor(barBgColor);
        paintBarBg.setStrokeWidth(3);
        // Comes after setColor so it overrides the color's own alpha; the default barBgColor has
        // zero alpha, which becomes 180 here.
        paintBarBg.setAlpha(alpha);
        paintBarBg.setAntiAlias(true);


        paintCircle.setColor(pointLineColor);
        paintCircle.setStyle(Paint.Style.FILL_AND_STROKE);
        paintCircle.setAntiAlias(true);
        paintCircle.setStrokeWidth(pointLineWidth);
    }

    /**
     * viewWidth spans dataSize slots plus a border on each side: with raceWidth 216, 7 entries and
     * a 10 px border this is 1532 px. startPoint moves the first bar a third of a slot in: 10 +
     * 216/3 = 82, using integer division.
     */
    public void initValue(int dataSize, DeviceExtra dataSeries, TemperatureBaseFragment.TemperatureUnit mUnitType, int viewType) {
        viewWidth = raceWidth*dataSize + widthBorder*2;
        startPoint = widthBorder + raceWidth/3;
        this.mUnitType = mUnitType;
        // Temperature-day and both humidity types count up from zero; VIEW_TYPE_TEMP_MONTH and any
        // unknown type take the else branch and draw the final data at once.
        if (viewType == VIEW_TYPE_TEMP_DAY || viewType == VIEW_TYPE_HUMID_DAY
                || viewType == VIEW_TYPE_HUMID_MONTH) {
            // Rebuilt on every call from the dataSeries passed, after stopping any earlier run.
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            mAnimator = getAnimation(dataSeries);
            mAnimator.setDuration(3000);
            mAnimator.setInterpolator(new DecelerateInterpolator());
            mAnimator.start();
        } else {
            mDataSeries.clear();
            mDataSeries.add(dataSeries);
            invalidate();
        }
    }

    /**
     * The start value has the same status-count keys as the source, each set to 0, and shares the
     * source's string and int map lists, so labels and times stay fixed while only the counts
     * move.
     */
    private ObjectAnimator getAnimation(DeviceExtra dataSeries) {
        DeviceExtra tmpDataSeries = new DeviceExtra();
        tmpDataSeries.setStringMapList(dataSeries.getStringMapList());
        tmpDataSeries.setIntMapList(dataSeries.getIntMapList());
        Map<Long, Integer> srcMap = dataSeries.getStatusCounts();
        Map<Long, Integer> destMap = new HashMap<>();
        for (Long key : srcMap.keySet()) {
            destMap.put(key, 0);
        }
        tmpDataSeries.setStatusCounts(destMap);

        // Every frame builds a fresh series over the start map's keys, which were copied from the
        // source's status counts. Only statusCounts, the two lists and position are set on frame
        // objects; the other count maps are not carried over.
        TypeEvaluator<DeviceExtra> evaluator = new TypeEvaluator<DeviceExtra>() {
            @Override
            public DeviceExtra evaluate(float fraction, DeviceExtra startValue, DeviceExtra endValue) {
                DeviceExtra data = new DeviceExtra();
                data.setIntMapList(startValue.getIntMapList());
                Map<Long, Integer> mapStart = startValue.getStatusCounts();
                Map<Long, Integer> mapEnd = endValue.getStatusCounts();
                Map<Long, Integer> mapMid = new HashMap<>();
                for (Long key : mapStart.keySet()) {
                    // Linear step, rounded half up: 0 to 45 at fraction 0.5 gives 23. Negative
                    // values round the same way.
                    int tmp = Math.round(mapStart.get(key) + (mapEnd.get(key) - mapStart.get(key))*fraction);
                    mapMid.put(key, tmp);
                }
                data.setStatusCounts(mapMid);
                data.setStringMapList(startValue.getStringMapList());
                data.setPosition(startValue.getPosition());
                return data;
            }
        };
        // Start and end values are both passed to ofObject, so the animator has no need for the
        // getter's value; each set replaces the drawn series and schedules a redraw.
        Property<RaceBarBaseView, DeviceExtra> property =
                new Property<RaceBarBaseView, DeviceExtra>(DeviceExtra.class, "PivotData") {
                    @Override
                    public void set(RaceBarBaseView view, DeviceExtra data) {
                        animateApply(view, data);
                    }

                    @Override
                    public DeviceExtra get(RaceBarBaseView view) {
                        return null;
                    }
                };
        ObjectAnimator oa = ObjectAnimator.ofObject(this, property,
                evaluator, tmpDataSeries, dataSeries);
        return oa;
    }

    /**
     * Runs once per animation frame with the interpolated series.
     */
    private void animateApply(RaceBarBaseView view, DeviceExtra data) {
        view.mDataSeries.clear();
        view.mDataSeries.add(data);
        view.invalidate();
    }

    public RaceBarBaseView(Context context)
    {
        this(context, null);
    }

    public RaceBarBaseView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Subclass constructors reach this through super, so setBarWidth runs here before the subclass
     * constructor body, with every size field already computed.
     */
    public RaceBarBaseView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RaceBar);
        barTopColor = typedArray.getColor(R.styleable.RaceBar_rb_background_top_color, barTopColor);
        barBottomColor = typedArray.getColor(R.styleable.RaceBar_rb_background_bottom_color, barBottomColor);
        barBgColor = typedArray.getColor(R.styleable.RaceBar_rb_background_bg_color, barBgColor);
        timeAxisColor = typedArray.getColor(R.styleable.RaceBar_rb_time_axis_color, timeAxisColor);
        dashLineColor = typedArray.getColor(R.styleable.RaceBar_rb_dash_line_color, dashLineColor);
        textColor = typedArray.getColor(R.styleable.RaceBar_rb_text_color, textColor);
        tipsNoData = typedArray.getString(R.styleable.RaceBar_rb_temp_no_data);
        numPerScreen = typedArray.getInteger(R.styleable.RaceBar_rb_number_per_screen, numPerScreen);
        pointLineColor = typedArray.getColor(R.styleable.RaceBar_rb_point_color, pointLineColor);
        pointMaxLineColor = typedArray.getColor(R.styleable.RaceBar_rb_point_max_color, pointMaxLineColor);
        pointMinLineColor = typedArray.getColor(R.styleable.RaceBar_rb_point_min_color, pointMinLineColor);
        pointRadius = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_rb_point_radius, pointRadius);
        valueMarginBottom = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_rb_value_margin_bottom, valueMarginBottom);
        minValueMarginTop = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_rb_value_margin_top, minValueMarginTop);
        dashLineHeight = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_rb_dash_line_height, dashLineHeight);
        dashLineWidth = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_rb_dash_line_width, dashLineWidth);
        pointLineWidth = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_rb_point_line_width, pointLineWidth);
        defaultTopBottomPadding = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_rb_top_bottom_padding, defaultTopBottomPadding);
        typedArray.recycle();

        // Derived after both attributes are read: with the defaults this is 10 - 5 = 5.
        innerPointRadius = pointRadius - pointLineWidth;

        layoutWidth = DisplayUtils.getScreenWidth(getContext());
        int screenHeight = DisplayUtils.getScreenHeight(getContext());
        // numPerScreen must be positive. On a 1080 px screen with 5 per screen, each slot is 216
        // px and each bar half of that, 108 px.
        raceWidth = layoutWidth/numPerScreen;
        barWidth = raceWidth/2;
        space = 0;
        // Overwrites the field default of 5 after the attribute pass, so initValue always sees
        // this dimension as the border.
        widthBorder = getResources().getDimensionPixelOffset(R.dimen.x10);
        // yPoint keeps the fractional height, while layoutHeight and viewHeight truncate it:
        // 738.46 versus 738.
        yPoint = (float) (screenHeight * HEIGHT_RADIO);
        layoutHeight = (int)(screenHeight * HEIGHT_RADIO);
        viewHeight = layoutHeight;
        mStartXy = new PointF();
        mMinStartXy = new PointF();
        initPaint();
        setBarWidth();
    }

    protected abstract void setBarWidth();
    protected abstract float getBarTopValue(double data);
    protected abstract void drawRect(Canvas canvas);

    /**
     * The incoming specs are ignored and the size is always viewWidth by viewHeight, so the width
     * stays 0 until initValue has run.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.setMeasuredDimension((int)viewWidth, (int)viewHeight);
    }

    public int getLayoutHeight()
    {
        return layoutHeight;
    }

    public int getLayoutWidth()
    {
        return layoutWidth;
    }

    public float getViewWidth()
    {
        return viewWidth;
    }

    public float getViewHeight()
    {
        return viewHeight;
    }

    /**
     * Rounds each character's width up before summing, so the result can exceed the string's true
     * width: 10.2 and 8.0 give 11 + 8 = 19. Null or empty text gives 0.
     */
    public int getTextWidth(Paint p, String text) {
        int where = 0;
        if (null != text && text.length() > 0) {
            int len = text.length();
            float[] widths = new float[len];
            p.getTextWidths(text, widths);
            for (int j = 0; j < len; j++) {
                where += (int) Math.ceil(widths[j]);
            }
        }
        return where;
    }

    /**
     * All chart drawing is left to the subclass drawRect.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRect(canvas);
    }
}
