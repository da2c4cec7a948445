/*
 * Draws a month bar chart from the static MonthRaceData. For each series and each entry, it paints
 * a gradient bar with a cap and percentage, or a placeholder text when the entry's time has no
 * value. It also draws a vertical time line and an x label near the top. initValue must run before
 * measuring or drawing: it sets the view size and y labels and computes the left offset that
 * centres each group of series bars. It then precomputes label y positions through help2getPoint
 * for getYDataPoint.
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
import com.cydedex.chart.BarChartLayout;
import com.cydedex.data.BarSeries;
import com.cydedex.data.BarChartDimens;
import com.cydedex.data.BarLayoutConfig;
import com.cydedex.data.MonthRaceData;

import java.util.Map;

public class RaceBarMonthView extends View {
	/**
	 * xPoint is the left inset, yPoint the baseline y and yLengh the chart height. initValue sets
	 * yPoint and yLengh to the same offset, so the baseline is the bottom edge.
	 */
	private float xPoint=0,yPoint=0,xLengh=0,yLengh=0;
	private float startPoint = 0;
	
	/**
	 * Y label values, treated as ascending; begins holds each label's pixel y and each the pixel
	 * gap between neighbours.
	 */
	private  int[] yLableArray;
	private float[] begins;
	private float each;
	private String text;
	
	private int widthBorder = 5;
	
	public Point mStartXy;
	
	/**
	 * text is drawn in place of a bar for entries without a value.
	 */
	public RaceBarMonthView(Context context,String text) {
		super(context);
		this.text = text;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawRect(canvas);
	}

	private void drawRect(Canvas canvas)
	{ 
		int i=0;
		for(BarSeries data:MonthRaceData.seriesList)
		{
			// Series i shifts right by i bar widths plus spacings, so series stand side by side
			// within each entry's span.
			float x = startPoint + (i * (BarLayoutConfig.barWidth + BarLayoutConfig.barSpacing));
			
			Paint linePaint = new Paint();
			Paint textPaint = new Paint();
			Paint iconPaint = new Paint();
			Paint barPaint = new Paint();
			linePaint.setStyle(Paint.Style.FILL);
			linePaint.setAntiAlias(true);
			linePaint.setStrokeWidth(1f);
			linePaint.setTextSize(Math.round(20 * HumidActivity.scale));
			
			textPaint.setColor(Color.WHITE);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(Math.round(24 * HumidActivity.scale));
			
			iconPaint.setColor(Color.WHITE);
			iconPaint.setStyle(Paint.Style.FILL);
			iconPaint.setAntiAlias(true);
			iconPaint.setStrokeWidth(3f);
			
			barPaint.setStyle(Paint.Style.FILL);
			barPaint.setStrokeWidth(3f);
			barPaint.setAntiAlias(true);
			barPaint.setColor(data.getColor());
			for(int j=0; j<data.getEntries().size(); j++)
			{
				// Each entry is a map whose VALUE is the x label and whose TIME is a decimal
				// string used as the getValuesByTime key; a TIME that does not parse makes
				// Long.valueOf throw.
				String xValue = (String) ((Map) data.getEntries().get(j)).get("VALUE");
				long time = Long.valueOf((String) ((Map) data.getEntries().get(j)).get("TIME"));
				float xValuePos = x + j * BarLayoutConfig.defaultSpan;
				if(data.getValuesByTime().get(time) != null)
				{
					int mColorBegin = getResources().getColor(R.color.humid_chart_gradient_begin);		
					int mColorEnd = getResources().getColor(R.color.humid_chart_gradient_end);	
					// The gradient spans y 15 to the chart bottom for every bar, so colour depends
					// on height rather than on the bar's value.
					barPaint.setShader(new LinearGradient(xValuePos+BarLayoutConfig.barWidth/2, 15, xValuePos+BarLayoutConfig.barWidth/2, yLengh, mColorBegin, mColorEnd, Shader.TileMode.CLAMP));
					int temp = (Integer) data.getValuesByTime().get(time);
					// The value is scaled by 4/5 in integer arithmetic before mapping, so 63 plots
					// as 50 while the label still shows 63%.
					float yValuePos =getYDataPoint(temp*4/5);
					canvas.drawRect(xValuePos, yValuePos, xValuePos+BarLayoutConfig.barWidth, yPoint, barPaint);
					// A 5 px white cap sits on the bar top, with the percentage 20 px above it.
					canvas.drawRect(xValuePos, yValuePos-5, xValuePos+BarLayoutConfig.barWidth, yValuePos, iconPaint);
					canvas.drawText(temp+"%", xValuePos+BarChartDimens.labelWidth/4, yValuePos-20, textPaint);
				}
				else
				{
					canvas.drawText(text, xValuePos + BarChartDimens.labelWidth/4 - getTextWidth(textPaint, text)/3 + BarChartLayout.monthLabelOffset, yLengh/2, textPaint);
				}
				linePaint.setColor(getResources().getColor(R.color.humid_time_line));
				canvas.drawLine(xValuePos+BarLayoutConfig.barWidth/2, BarChartLayout.axisTop, xValuePos+BarLayoutConfig.barWidth/2, yLengh, linePaint);
				linePaint.setColor(getResources().getColor(R.color.humid_value_text));
				canvas.drawText(xValue, xValuePos + BarChartDimens.labelWidth/4 - getTextWidth(linePaint, xValue)/3 + BarChartLayout.valueLabelOffset, BarChartLayout.axisTop-10, linePaint);
			}
			i++;
		}
	}
	
	/**
	 * Linearly interpolates between the first label above vol and the label before it. With labels
	 * 0,20,...,100 and height 500, each is 100 and begins run 500 down to 0. vol 50 finds 60 at
	 * index 3 and gives 200 + 100*10/20 = 250. Values at or above the last label return 0, the
	 * top; -1 returns the baseline.
	 */
	private float getYDataPoint(int vol)
	{
		float result = 0.0f;
		for(int i=0;i<yLableArray.length;i++)
		{
			if(vol == -1){
				result =  yPoint;
				break;
			}
			if(vol >= yLableArray[i])
			{
				continue;
			}else{
				result =  begins[i]+each*(yLableArray[i]-vol)/(yLableArray[i] - yLableArray[i-1]);
				break;
			}
		}
		return result; 
	}
	
	private void help2getPoint()
	{
		// begins[i] is yPoint minus i gaps. The last slot keeps its default 0, which matches
		// because yPoint equals yLengh.
		begins = new float[yLableArray.length];
		each = yLengh / (yLableArray.length-1);	
		for(int i=0; i<yLableArray.length -1; i++)
		{
			if(i == 0){
				begins[i] = yPoint;
			}else{
				begins[i] = begins[i-1] - each;
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Replaces whatever super measured with the size from initValue, so the view is 0 by 0
		// until it runs.
		setMeasuredDimension((int)xLengh, (int)yLengh);
	}
	
	/**
	 * Sums each character's width rounded up; null or empty text gives 0.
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
	
	public void initValue(int offset){
		this.xPoint = widthBorder;
		this.yPoint=offset;
		xLengh = MonthRaceData.chartWidth;
		yLengh=offset;
		yLableArray = MonthRaceData.yLabels;
		// Centres the group of series bars in the first span: span 100, bar 20, spacing 10 and two
		// series give 5 + (100 - 60)/2 = 25.
		startPoint = (xPoint + (BarLayoutConfig.defaultSpan - ((BarLayoutConfig.barWidth + BarLayoutConfig.barSpacing) * MonthRaceData.seriesList.size()))/2);
		help2getPoint();
		
		mStartXy = new Point();
	}
	
	class Point {
	    float x;
	    float y;
	}
}
