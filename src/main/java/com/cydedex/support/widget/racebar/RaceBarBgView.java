/*
 * Static background for the bar chart that draws evenly spaced, horizontal dashed guide lines
 * across the screen width. It reads the same RaceBar attributes and uses the same height ratio and
 * top/bottom padding as RaceBarBaseView. With two lines, they therefore fall at the 100% and 0%
 * levels to which RaceBarView maps its bars. Size and paint are fixed in the constructor, and
 * onDraw only places the lines.
 */
package com.cydedex.support.widget.racebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;

/**
 * RaceBarBgView为湿度统计背景控件包括数据检测统计控件公共的主要参数；
 *
 */
public class RaceBarBgView extends View {
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;//控件高度
    private int dashLineNumber = 2;//虚线显示数量
    private int dashLineColor;//虚线的颜色
    private int dashLineHeight = 20;//虚线高度 虚线宽度和空隙
    private int dashLineWidth = 2;//虚线宽度
    private int defaultTopBottomPadding = 56;

    private Paint paintDashLine = new Paint(Paint.ANTI_ALIAS_FLAG);//虚线画笔

    public RaceBarBgView(Context context)
    {
        this(context, null);
    }

    public RaceBarBgView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RaceBarBgView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RaceBar);
        // Defaults to 0xFF888888 here, unlike the base view, whose default dash color has zero
        // alpha.
        dashLineColor = typedArray.getColor(R.styleable.RaceBar_rb_dash_line_color, 0xFF888888);
        dashLineNumber = typedArray.getInteger(R.styleable.RaceBar_rb_dash_line_number, dashLineNumber);
        dashLineHeight = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_rb_dash_line_height, dashLineHeight);
        dashLineWidth = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_rb_dash_line_width, dashLineWidth);
        defaultTopBottomPadding = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_rb_top_bottom_padding, defaultTopBottomPadding);

        screenWidth = DisplayUtils.getScreenWidth(getContext());
        screenHeight = DisplayUtils.getScreenHeight(getContext());
        viewWidth = screenWidth;
        // Truncated the same way as the base view's layoutHeight, so both views have the same
        // pixel height.
        viewHeight = (int)(screenHeight * RaceBarBaseView.HEIGHT_RADIO);

        paintDashLine.setStyle(Paint.Style.STROKE);
        paintDashLine.setColor(dashLineColor);
        paintDashLine.setStrokeWidth(dashLineWidth);
        PathEffect effects = new DashPathEffect(new float[]{dashLineHeight,dashLineHeight},1);//虚线宽度和空隙
        paintDashLine.setPathEffect(effects);
        typedArray.recycle();
    }

    /**
     * The specs are ignored; the view is always screen width by chart height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Path path = new Path();
        for (int i = 0; i < dashLineNumber; i++) {
            // Needs at least two lines, since dashLineNumber - 1 is an integer divisor. With a
            // height of 738, padding of 56 and three lines, y is 56, then 56 + 626/2 = 369, then
            // 56 + 2*626/2 = 682.
            float y = defaultTopBottomPadding + i*(viewHeight - 2*defaultTopBottomPadding)/(dashLineNumber - 1);
            path.moveTo(0, y);
            path.lineTo(screenWidth, y);
            canvas.drawPath(path, paintDashLine);
        }
    }
}
