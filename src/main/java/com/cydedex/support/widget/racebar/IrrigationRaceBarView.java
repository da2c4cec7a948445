/*
 * Draws the irrigation series as vertical bars: each series is shifted right by its index times
 * (space + barWidth), and each of its items is placed one raceWidth further along. It overrides
 * the drawing, scaling and bar-width hooks of RaceBarBaseView. Bars use a fixed 0 to 60 scale, and
 * a no-data label is drawn where a series has no value for an item's time key.
 */
package com.cydedex.support.widget.racebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.cydedex.data.device.RaceDataSeries;

import java.util.Map;

/**
 *  Irrigation race bar view
 */
public class IrrigationRaceBarView extends RaceBarBaseView
{
    public IrrigationRaceBarView(Context context)
    {
        super(context, null);
    }

    public IrrigationRaceBarView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public IrrigationRaceBarView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawRect(Canvas canvas)
    {
        int index = 0;
        for (RaceDataSeries rs : mDataSeries)
        {
            float start = startPoint + (space + barWidth) * index;
            for (int j = 0; j < rs.getItems().size(); j++)
            {
                // Each item is a Map whose "TIME" string is parsed to a long and used as the key
                // into getValueMap; a missing or non-numeric TIME throws here.
                long time = Long.valueOf((String) ((Map) rs.getItems().get(j)).get("TIME"));
                float left = start + raceWidth * j;
                float right = left + barWidth;
                if (rs.getValueMap().get(time) != null)
                {
                    // A new top-to-bottom gradient is built for every bar because its x position
                    // depends on that bar's left edge.
                    Shader shader = new LinearGradient(left + barWidth / 2, 15, left + barWidth / 2, viewHeight, barTopColor, barBottomColor, Shader.TileMode.CLAMP);
                    paintDataShader.setShader(shader);

                    int vlue = (Integer) rs.getValueMap().get(time);
                    float top = getBarTopValue(vlue);
                    float bottom = yPoint - defaultTopBottomPadding;
                    // The background fill runs from the top padding down to the value's top, then
                    // the gradient fills from there to the baseline.
                    canvas.drawRect(left, defaultTopBottomPadding, right, top, paintBarBg);
                    canvas.drawRect(left, top, right, bottom, paintDataShader);
                    canvas.drawText(String.valueOf(vlue), left + (barWidth / 8), top - valueMarginBottom, paintDataValue);
                }
                else
                {
                    canvas.drawText(tipsNoData, (left + barWidth / 4) - (getTextWidth(paintDataValue, tipsNoData) / 3), viewHeight / 2f, paintTimeAxis);
                }
                String value = (String) ((Map) rs.getItems().get(j)).get("VALUE");
                // The item's "VALUE" text is drawn at layoutHeight under every slot, whether or
                // not data exists.
                canvas.drawText(value, (left + barWidth / 4) - (getTextWidth(paintTimeAxis, value) / 3), layoutHeight, paintTimeAxis);
            }
            index++;
        }
    }

    @Override
    protected float getBarTopValue(double value)
    {
        // -1 is drawn as 0. Example with viewHeight 300 and padding 15: value 30 gives
        // (60-30)*270/60+15 = 150, value 60 gives 15 (top) and value 0 gives 285; values above 60
        // rise past the top padding.
        value = value == -1 ? 0 : value;
        value = 60 - value;
        return (float) value * ((float) viewHeight - 2 * defaultTopBottomPadding) / 60f + defaultTopBottomPadding;
    }

    @Override
    protected void setBarWidth()
    {
        // Each bar takes half of its race slot.
        barWidth = raceWidth / 2;
    }
}
