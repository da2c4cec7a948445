/*
 * Draws a bar chart straight onto its canvas from static chart data, and initValue must run before
 * any measure or draw. initValue sizes the view from the given height and ChartData.chartWidth,
 * works out where the first bar starts, and computes the y position of each label line. onDraw
 * then walks each series in ChartData.seriesList in turn. For each entry it either writes the
 * placeholder text, when the series has no value for the entry's time, or fills a gradient bar
 * with a white cap and a percent label. Every entry also gets a gray vertical grid line with its
 * value label above it.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.cydedex.R;
import com.cydedex.activity.HumidActivity;
import com.cydedex.d.BarChartLayout;
import com.cydedex.data.BarChartDimens;
import com.cydedex.data.BarSeries;
import com.cydedex.data.ChartData;

import java.util.Map;

public class RaceBarView extends View
{
    private float xPoint         = 0f; // 坐标图开始显示点X坐标
    private float startPoint     = 0f; // 每组柱形图开始显示点的X坐标 因为显示几组数据，每组什么时候开始  初始化的时候已经计算好了
    private float yPoint         = 0f; // y轴原点
    private float xLengh         = 0f; // x轴总长度
    private float yLengh         = 0f; // y轴总长度

    private int[] yLableArray;

    private String text;

    public RaceBarView(Context context, String text)
    {
        super(context);
        this.text = text;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Reports xLengh by yLengh, which stay 0 until initValue runs, so a measure before that
        // gives an empty view.
        setMeasuredDimension((int) xLengh, (int) yLengh);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawRect(canvas);
    }

    /**
     * x轴原点
     */
    private int widthBorder = 5;

    /**
     * 初始化参数
     */
    public void initValue(int height)
    {
        xPoint = widthBorder; // 设置坐标图开始显示点X坐标
        yPoint = height;
        xLengh = ChartData.chartWidth;
        yLengh = height;
        yLableArray = ChartData.yLabels;

        // Centres the bars of all series inside one slot: with slotWidth 100, barWidth 20, barGap
        // 10 and two series this gives 5 + (100 - 60) / 2 = 25.
        startPoint = xPoint + (BarChartDimens.slotWidth - (BarChartDimens.barWidth + BarChartDimens.barGap) * ChartData.seriesList.size()) / 2;

        // Must come after the assignments above, since it reads yLableArray, yLengh and yPoint.
        help2getPoint();
        mStartXy = new Point();
    }

    public Point mStartXy;

    /**
     * 坐标轴和格线
     *
     * @param canvas
     */
    private void drawRect(Canvas canvas)
    {
        int count = 0;
        for (BarSeries barSeries : ChartData.seriesList)
        {
            // Series sit side by side within each slot, each shifted by barGap + barWidth per
            // series index.
            float left = startPoint + (BarChartDimens.barGap + BarChartDimens.barWidth) * count;            // 每一组的左范围

            // The paints are created again for each series on every draw.
            Paint paintGrid = new Paint();
            Paint paintTextX = new Paint();
            Paint paintAVG = new Paint();
            Paint yelloRect = new Paint();


            paintGrid.setStyle(Paint.Style.FILL);
            paintGrid.setAntiAlias(true);
            paintGrid.setStrokeWidth(1);
            paintGrid.setTextSize(Math.round(20 * HumidActivity.scale));

            paintTextX.setColor(Color.WHITE);
            paintTextX.setStyle(Paint.Style.FILL);
            paintTextX.setAntiAlias(true);
            paintTextX.setTextSize(Math.round(24 * HumidActivity.scale));

            paintAVG.setColor(Color.WHITE);
            paintAVG.setStyle(Paint.Style.FILL);
            paintAVG.setAntiAlias(true);
            paintAVG.setStrokeWidth(3);

            yelloRect.setStyle(Paint.Style.FILL);
            yelloRect.setStrokeWidth(3);
            yelloRect.setAntiAlias(true);

            for (int i = 0; i < barSeries.getEntries().size(); i++)
            {
                // Each entry is a map whose VALUE is the x label and whose TIME, a numeric string,
                // is the key into getValues(); a TIME that is not a number makes Long.valueOf
                // throw.
                String timeStr = (String) ((Map) barSeries.getEntries().get(i)).get("VALUE");
                long time = Long.valueOf((String) ((Map) barSeries.getEntries().get(i)).get("TIME"));

                // Entry i of every series sits one slotWidth further right.
                float base0 = left + BarChartDimens.slotWidth * i;


                // When there is no value for this time, the view's text is drawn at half height in
                // place of a bar.
                if (barSeries.getValues().get(time) == null)
                {
                    canvas.drawText(text, base0 + BarChartDimens.barWidth / 4 - getTextWidth(paintTextX, text) / 3 + BarChartLayout.noDataOffsetX,
                                    yLengh / 2, paintTextX);
                }
                else
                {
                    int color1, color2;
                    color1 = getResources().getColor(R.color.humidstatus_yellow_start);
                    color2 = getResources().getColor(R.color.humidstatus_yellow_end);
                    // A vertical gradient from y 15 down to the baseline, clamped outside that
                    // range.
                    yelloRect.setShader(new LinearGradient(base0 + BarChartDimens.barWidth / 2, 15, base0 + BarChartDimens.barWidth / 2, yLengh, color1, color2,
                                    Shader.TileMode.CLAMP));
                    int p = (Integer) barSeries.getValues().get(time);
                    // The Integer percentage is scaled to four fifths before it is mapped, so 50
                    // is plotted as 40 while the label still reads 50%.
                    float top = getYDataPoint(p * 4 / 5);

                    // 画矩形，也就是柱状图的形状
                    canvas.drawRect(base0, top, base0 + BarChartDimens.barWidth, yPoint, yelloRect);
                    // A 5-pixel white strip caps the bar just above its top edge.
                    canvas.drawRect(base0, top - 5, base0 + BarChartDimens.barWidth, top, paintAVG);

                    canvas.drawText(p + "%", base0 + BarChartDimens.barWidth / 4, top - 20, paintTextX);
                }


                int gray = getResources().getColor(R.color.humidstatus_gray);

                paintGrid.setColor(gray);
                // Grid line through the bar's centre, from gridTop down to the bottom of the view.
                canvas.drawLine(base0 + BarChartDimens.barWidth / 2, BarChartLayout.gridTop, base0 + BarChartDimens.barWidth / 2, yLengh, paintGrid);

                int white = getResources().getColor(R.color.humidstatus_white);
                paintGrid.setColor(white);
                canvas.drawText(timeStr, base0 + BarChartDimens.barWidth / 4 - getTextWidth(paintGrid, timeStr) / 3 + BarChartLayout.labelOffsetX, BarChartLayout.gridTop - 10,
                                paintGrid);
            }
            count++;
        }
    }

    /**
     * Adds up each character's width rounded up, so the total can be larger than the string's
     * measured width; null or empty input returns 0.
     */
    public int getTextWidth(Paint paint, String str)
    {
        int iRet = 0;
        if (str != null && str.length() > 0)
        {
            int len = str.length();
            float[] widths = new float[len];
            paint.getTextWidths(str, widths);
            for (int j = 0; j < len; j++)
            {
                iRet += (int) Math.ceil(widths[j]);
            }
        }
        return iRet;
    }

    private float[] begins;
    private float each;

    /**
     * Spaces the label lines evenly over yLengh from the bottom up: five labels and a height of
     * 400 give each = 100 and begins = 400, 300, 200, 100. The loop stops before the last index,
     * which keeps its default of 0.
     */
    private void help2getPoint()
    {
        begins = new float[yLableArray.length];
        each = yLengh / (yLableArray.length - 1);
        for (int i = 0; i < yLableArray.length - 1; i++)
        {
            if (i == 0)
            {
                begins[i] = yPoint;
            }
            else
            {
                begins[i] = begins[i - 1] - each;
            }
        }
    }

    /**
     * Finds the first label above the value and interpolates between that label's line and the one
     * below it; -1 maps to the baseline, and a value at or above every label returns 0. With
     * labels 0, 25, 50, 75, 100 and the begins above, 40 first falls below label 50 at index 2,
     * giving 200 + 100 * (50 - 40) / 25 = 240.
     */
    private float getYDataPoint(int i)
    {
        float y = 0f;
        for (int j = 0; j < yLableArray.length; j++)
        {
            if (i == -1)
            {
                y = yPoint;
                break;
            }
            if (i < yLableArray[j])
            {
                y = begins[j] + (each * (yLableArray[j] - i)) / (yLableArray[j] - yLableArray[j - 1]);
                break;
            }

        }
        return y;
    }

    class Point
    {
        float x;                // x轴起点
        float y;                // y轴起点
    }

}
