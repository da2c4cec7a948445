package com.cydedex.support.widget.racebar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.cydedex.data.device.DeviceExtra;

/**
 * The day's temperature chart: one point per time slot (the series' status counts), joined by a
 * line, with the value above each point, a dashed drop line to the time axis and the slot's time
 * under it. Slots without a reading show the no-data text and break the line.
 */
public class LineRaceBarView extends RaceBarBaseView {

    public LineRaceBarView(Context context) {
        super(context, null);
    }

    public LineRaceBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineRaceBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setBarWidth() {
        barWidth = raceWidth / 2;
    }

    /**
     * The y of a temperature: TEMP_DEGREE_MAX at the top of the padded band, TEMP_DEGREE_MIN at
     * its bottom.
     */
    @Override
    protected float getBarTopValue(double data) {
        double clamped = Math.max(TEMP_DEGREE_MIN, Math.min(data, TEMP_DEGREE_MAX));
        return (float) ((TEMP_DEGREE_MAX - clamped) * (viewHeight - 2 * defaultTopBottomPadding)
                / (TEMP_DEGREE_MAX - TEMP_DEGREE_MIN) + defaultTopBottomPadding);
    }

    @Override
    protected void drawRect(Canvas canvas) {
        for (DeviceExtra data : mDataSeries) {
            boolean hasPrevious = false;
            for (int j = 0; j < data.getStringMapList().size(); j++) {
                long time = Long.valueOf(data.getStringMapList().get(j).get("TIME"));
                float x = startPoint + j * raceWidth + barWidth / 2f;
                int temp = getTempValue(data, time);
                if (temp == NA_TEMP) {
                    hasPrevious = false;
                    if (tipsNoData != null) {
                        canvas.drawText(tipsNoData, x - getTextWidth(paintTimeAxis, tipsNoData) / 2f, viewHeight / 2, paintTimeAxis);
                    }
                } else {
                    float y = getBarTopValue(temp);
                    canvas.drawLine(x, y, x, yPoint - defaultTopBottomPadding, paintDashLine);
                    if (hasPrevious) {
                        canvas.drawLine(mStartXy.x, mStartXy.y, x, y, paintPointline);
                    }
                    canvas.drawCircle(x, y, pointRadius, paintCircle);
                    String value = getTempStringValue(temp);
                    canvas.drawText(value, x - getTextWidth(paintDataValue, value) / 2f, y - valueMarginBottom, paintDataValue);
                    mStartXy.set(x, y);
                    hasPrevious = true;
                }
                String label = data.getStringMapList().get(j).get("VALUE");
                if (label != null) {
                    canvas.drawText(label, x - getTextWidth(paintTimeAxis, label) / 2f, layoutHeight, paintTimeAxis);
                }
            }
        }
    }
}
