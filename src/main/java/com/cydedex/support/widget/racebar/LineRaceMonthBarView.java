package com.cydedex.support.widget.racebar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.cydedex.data.device.DeviceExtra;

/**
 * The month's temperature chart: for each day the highest reading (the series' time counts) and
 * the lowest (its id counts), each joined into a line of its own, with the values beside the
 * points and the day under them. Days without readings show the no-data text and break the lines.
 */
public class LineRaceMonthBarView extends RaceBarBaseView {

    public LineRaceMonthBarView(Context context) {
        super(context, null);
    }

    public LineRaceMonthBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineRaceMonthBarView(Context context, AttributeSet attrs, int defStyle) {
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
            boolean hasPreviousMax = false;
            boolean hasPreviousMin = false;
            for (int j = 0; j < data.getStringMapList().size(); j++) {
                long time = Long.valueOf(data.getStringMapList().get(j).get("TIME"));
                float x = startPoint + j * raceWidth + barWidth / 2f;
                int max = getTempMaxValue(data, time);
                int min = getTempMinValue(data, time);
                if (max == NA_TEMP && min == NA_TEMP && tipsNoData != null) {
                    canvas.drawText(tipsNoData, x - getTextWidth(paintTimeAxis, tipsNoData) / 2f, viewHeight / 2, paintTimeAxis);
                }
                if (max != NA_TEMP) {
                    float y = getBarTopValue(max);
                    if (hasPreviousMax) {
                        canvas.drawLine(mStartXy.x, mStartXy.y, x, y, paintMaxDataLine);
                    }
                    canvas.drawCircle(x, y, pointRadius, paintMaxDataLine);
                    String value = getTempStringValue(max);
                    canvas.drawText(value, x - getTextWidth(paintDataValue, value) / 2f, y - valueMarginBottom, paintDataValue);
                    mStartXy.set(x, y);
                }
                hasPreviousMax = max != NA_TEMP;
                if (min != NA_TEMP) {
                    float y = getBarTopValue(min);
                    if (hasPreviousMin) {
                        canvas.drawLine(mMinStartXy.x, mMinStartXy.y, x, y, paintMinDataLine);
                    }
                    canvas.drawCircle(x, y, pointRadius, paintMinDataLine);
                    String value = getTempStringValue(min);
                    canvas.drawText(value, x - getTextWidth(paintDataValue, value) / 2f, y + minValueMarginTop, paintDataValue);
                    mMinStartXy.set(x, y);
                }
                hasPreviousMin = min != NA_TEMP;
                String label = data.getStringMapList().get(j).get("VALUE");
                if (label != null) {
                    canvas.drawText(label, x - getTextWidth(paintTimeAxis, label) / 2f, layoutHeight, paintTimeAxis);
                }
            }
        }
    }
}
