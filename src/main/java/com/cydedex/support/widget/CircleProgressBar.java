/*
 * Draws a circular progress indicator as either a filled pie or a stroked ring, chosen by whether
 * brushWidth is negative, with an optional bold percentage in the middle. Colours, stroke width,
 * start angle, maximum and percent display can come from the CricleProgress XML attributes. Text
 * colour and size can come from the cydedex attributes. Each falls back to its field default.
 * setProgress clamps the value, stores it and posts a redraw, and onDraw derives the sweep angle
 * from progress and maxProgress on every pass.
 */
package com.cydedex.support.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;

/**
 * 圆形进度条
 * 
 * 
 */
public class CircleProgressBar extends View
{
    private int   fillColor      = 0xffE9E9E9;
    
    private int   progressColor  = 0xffff0000;
    
    private int   textColor      = 0xff00ff00;
    
    private float textSize       = 15;
    
    /**
     * A negative value, including the default -1, selects the filled pie style. Zero or more
     * selects a ring drawn with that stroke width.
     */
    private float brushWidth     = -1;
    
    private int   maxProgress    = 100;
    
    private int   progress       = 0;
    
    /**
     * Angle in degrees where the sweep begins. Canvas measures angles clockwise from three
     * o'clock, so -90 starts the sweep at twelve o'clock.
     */
    private int   startAngle     = -90;
    
    private Paint paint;
    
    private boolean showPercent = false;
    
    public CircleProgressBar(Context context)
    {
        this(context, null);
    }
    
    public CircleProgressBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        paint = new Paint();
        TypedArray a = null;
        if (attrs != null)
        {
            // Each styleable set is read and recycled before the next is obtained. An absent
            // attribute keeps the default already held in the field.
            a = context.obtainStyledAttributes(attrs, R.styleable.CricleProgress);
            
            fillColor = a.getColor(R.styleable.CricleProgress_circle_fill_color, fillColor);
            progressColor = a.getColor(R.styleable.CricleProgress_progress_color, progressColor);
            brushWidth = a.getDimension(R.styleable.CricleProgress_brush_width, brushWidth);
            startAngle = a.getInteger(R.styleable.CricleProgress_start_Angle, startAngle);
            maxProgress = a.getInteger(R.styleable.CricleProgress_max_progress, maxProgress);
            showPercent = a.getBoolean(R.styleable.CricleProgress_show_percent, showPercent);
            
            a.recycle();
            
            a = context.obtainStyledAttributes(attrs, R.styleable.cydedex);
            textColor = a.getColor(R.styleable.cydedex_text_color, textColor);
            textSize = a.getDimension(R.styleable.cydedex_text_size, textSize);
            a.recycle();
        }
    }
    
    public float getBrushWidth()
    {
        return brushWidth;
    }
    
    public int getFillColor()
    {
        return fillColor;
    }
    
    /**
     * Reads share the lock used by setMaxProgress and setProgress.
     */
    public synchronized int getMaxProgress()
    {
        return maxProgress;
    }
    
    public synchronized int getProgress()
    {
        return progress;
    }
    
    public int getProgressColor()
    {
        return progressColor;
    }
    
    public boolean getShowPercent()
    {
        return showPercent;
    }
    
    public int getTextColor()
    {
        return textColor;
    }
    
    public float getTextSize()
    {
        return textSize;
    }
    
    @SuppressLint("DrawAllocation") @Override
    protected void onDraw(Canvas canvas)
    {
        // draw circle
        
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // center is the largest radius that fits the padded area. A view with no room left after
        // padding draws nothing.
        final int center = Math.min(width, height) / 2;
        if (center <= 0) return;
        int x = getPaddingLeft() + width / 2;
        int y = getPaddingTop() + height / 2;
        
        paint.setAntiAlias(true);
        
        // Pie mode draws a full filled circle in fillColor, then a filled wedge in progressColor
        // starting at startAngle.
        if (brushWidth < 0)
        {
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            canvas.drawCircle(x, y, center, paint);
            
            if(progress > 0){
                RectF oval = new RectF(x - center, y - center, x + center, y + center);
                paint.setColor(progressColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // The sweep uses integer arithmetic: progress 25 of 100 gives 360 * 25 / 100 = 90
                // degrees, a quarter wedge. Passing true for useCenter closes the arc to the
                // centre to form the wedge.
                canvas.drawArc(oval, startAngle, 360 * progress / maxProgress, true, paint);
            }
        }
        else
        {
            // The ring's centre line sits brushWidth inside the edge. A 100 px area gives center
            // 50, and brushWidth 10 gives radius 40, so the 10 px stroke covers 35 to 45 px from
            // the middle.
            int radius = (int) (center - brushWidth);
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(brushWidth);
            canvas.drawCircle(x, y, radius, paint);
            
            if (progress > 0)
            {
                RectF oval = new RectF(x - radius, y - radius, x + radius, y + radius); 
                paint.setColor(progressColor);
                // The arc keeps the stroke style and width set for the track, so progress is drawn
                // over the track as a ring segment with no centre.
                canvas.drawArc(oval, startAngle, 360 * progress / maxProgress, false, paint);
            }
        }
        
        if (showPercent)
        {
            paint.setStrokeWidth(0);
            paint.setColor(textColor);
            paint.setTextSize(textSize);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // Computed in float and then truncated, so progress 2 of 3 gives 66.66 and shows 66%.
            final int percent = (int) (((float) progress / maxProgress) * 100f);
            float textWidth = paint.measureText(percent + "%");
            // Half the text width is subtracted to centre the text horizontally. Half of textSize
            // is added to y to place the baseline near the vertical middle.
            canvas.drawText(percent + "%", x - textWidth / 2f, y + textSize / 2f, paint);
        }
        
    }
    
    public void setBrushWidth(float brushWidth)
    {
        // This setter, like the other plain setters here, only stores the value; the change shows
        // at the next draw.
        this.brushWidth = brushWidth;
    }
    
    public void setFillColor(int fillColor)
    {
        this.fillColor = fillColor;
    }
    
    public synchronized void setMaxProgress(int max)
    {
        if (max < 0)
        {
            throw new IllegalArgumentException("max not less than 0");
        }
        // Lowering the maximum leaves any existing progress as it is; only setProgress clamps
        // progress.
        maxProgress = max;
    }
    
    public synchronized void setProgress(int progress)
    {
        if (progress < 0)
        {
            throw new IllegalArgumentException("progress not less than 0");
        }
        // Values above the maximum are clamped to it, so setProgress(150) with a maximum of 100
        // stores 100.
        if (progress > maxProgress)
        {
            progress = maxProgress;
        }
        // Redraws only when the value actually changes. postInvalidate lets this be called from a
        // thread other than the UI thread.
        if (progress <= maxProgress && this.progress != progress)
        {
            this.progress = progress;
            postInvalidate();
        }
    }
    
    public void setShowPercent(boolean showPercent)
    {
        this.showPercent = showPercent;
    }
    
    public void setTextColor(int textColor)
    {
        this.textColor = textColor;
    }
    
    public void setTextSize(float textSize)
    {
        this.textSize = textSize;
    }
    
    public void setpProgressColor(int color)
    {
        progressColor = color;
    }
}
