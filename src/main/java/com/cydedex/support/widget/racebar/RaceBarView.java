/*
 * Humidity bar chart. For each time entry of the held series, it draws a background band above the
 * bar, a gradient bar whose top reflects the percentage, a value label above the bar, and a time
 * label at the bottom. Values come from the status counts, keyed by the entry's TIME string parsed
 * as a long. Entries without a value show the no-data text instead of a bar.
 */
package com.cydedex.support.widget.racebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.cydedex.data.device.DeviceExtra;

/**
 * RaceBarView为图形部分控件；
 *
 */
public class RaceBarView extends RaceBarBaseView {

    public RaceBarView(Context context)
    {
        super(context, null);
    }


    public RaceBarView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RaceBarView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Gives the same half-slot width the base constructor sets; it is invoked from that
     * constructor.
     */
    protected void setBarWidth(){
        barWidth = raceWidth/2;
    }

    /**
     * 获取条柱顶部坐标值
     * @param data    :当前数值
     * @return  :顶部坐标值
     */
    protected float getBarTopValue(double data){
        float barTopValue = (float) (100 - ((data == -1) ? 0.0 : data));
        return (barTopValue * (viewHeight - 2 * defaultTopBottomPadding)/100.0f + defaultTopBottomPadding);
    }

    /**
     * 绘制湿度背景和数值
     * @param canvas  :canvas
     */
    protected void drawRect(Canvas canvas){
        int i = 0;
        for (DeviceExtra data : mDataSeries) {
            // Offsets by space + barWidth per series, but mDataSeries holds at most one series, so
            // i is 0 in practice.
            float startX = startPoint+ i*(space+barWidth);
            for (int j = 0; j < data.getStringMapList().size(); j++) {
                // TIME must be a numeric string, or Long.valueOf throws NumberFormatException.
                long tempTime = Long.valueOf(data.getStringMapList().get(j).get("TIME"));
                // Despite its name, this is the bar's left x: slot j starts j * raceWidth to the
                // right.
                float barStartY = startX + j*raceWidth;
                if (data.getStatusCounts().get(tempTime) != null) {
                    // Vertical gradient along the bar's center line from y 15 to the bottom; CLAMP
                    // holds the end colors beyond that span.
                    LinearGradient shader = new LinearGradient(barStartY+barWidth/2,15,barStartY+barWidth/2,viewHeight,
                            barTopColor,barBottomColor, Shader.TileMode.CLAMP);
                    paintDataShader.setShader(shader);
                    int tempHumidity = data.getStatusCounts().get(tempTime);
                    float barTopValue = getBarTopValue(tempHumidity);
                    // 绘制湿度背景
                    canvas.drawRect(barStartY, defaultTopBottomPadding, barStartY + barWidth, barTopValue, paintBarBg);
                    // 绘制湿度数值条柱
                    canvas.drawRect(barStartY, barTopValue, barStartY + barWidth, yPoint - defaultTopBottomPadding, paintDataShader);
                    String barValue = tempHumidity + "%";
                    canvas.drawText(barValue, barStartY + barWidth / 8, barTopValue - valueMarginBottom, paintDataValue);
                } else {
                    canvas.drawText(tipsNoData, barStartY + barWidth / 4 - getTextWidth(paintDataValue, tipsNoData) / 3,
                                                            viewHeight / 2, paintTimeAxis);
                }
                String tempText = data.getStringMapList().get(j).get("VALUE");
                // Time label baseline sits at layoutHeight, the view's bottom edge; the x offset
                // subtracts a third of the text width rather than half.
                canvas.drawText(tempText, barStartY + barWidth/4 - getTextWidth(paintTimeAxis, tempText)/3, layoutHeight, paintTimeAxis);
            }
            i++;
        }
    }
}
