/*
 * Draws, for each series, two temperature lines across time columns: one from the series'
 * max-value map and one from its min-value map. initValue must run first. It sets the geometry
 * from MonthRaceData, builds the label-to-y table, creates the two previous-point holders and
 * configures the field paints once. On each draw, every point gets a scale line and a time label.
 * Its max reading is then joined to the previous max point through mStartXy, and its min reading
 * to the previous min point through mMinStartXy. A missing max reading shows the constructor text
 * and breaks the max line.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.cydedex.R;
import com.cydedex.activity.TemperatureActivity;
import com.cydedex.report.ReportFragment;
import com.cydedex.report.TemperatureUnit;
import com.cydedex.report.ChartMargins;
import com.cydedex.data.BarSeries;
import com.cydedex.data.BarChartDimens;
import com.cydedex.data.BarLayoutConfig;
import com.cydedex.data.MonthRaceData;

public class LineRaceMonthBarView extends View {

	private float xPoint = 0;
	private float startPoint = 0;
	private float yPoint = 0;
	private float xLengh = 0;
	private float yLengh = 0;
	private String dataContent;
	private int widthBorder = 5;
	public LineRaceMonthBarView(Context context, String DataContent)
	{
		super(context);
		dataContent = DataContent;
	}

	/**
	 * Must be called before measure or draw. It also styles the shared paints, so drawRect relies
	 * on it having run.
	 */
	public void initValue(int height) {
		xPoint = widthBorder;
		yPoint = height;
		xLengh = MonthRaceData.chartWidth;
		yLengh = height;
		yLableArray = MonthRaceData.yLabels;
		// center the bars horizontally
		startPoint = xPoint + (BarLayoutConfig.availableWidth - (BarLayoutConfig.barWidth + BarLayoutConfig.barGap) * MonthRaceData.series.size()) / 2;
		help2getPoint();
		mStartXy = new Point();
		mMinStartXy = new Point();
		setPaintColor(paint_data_shader, paint_time_scale, paint_data_value, paint_data_line);
	}
	private float[] begins;
	private float each;
	private int[] yLableArray;

	public Point mMinStartXy;
	public Point mStartXy;

	private void help2getPoint() {
		begins = new float[yLableArray.length];
		each = yLengh / (yLableArray.length - 1);
		for (int i = 0; i < yLableArray.length - 1; i++) {
			if (i == 0) {
				begins[i] = yPoint;
			} else {
				begins[i] = begins[i - 1] - each;
			}
		}
	}

	// Maps a value to a y coordinate by interpolating between the y-axis labels
	private float getYDataPoint(int data) {
		// Interpolates between the first label above data and the one below it. With labels 0, 20,
		// 40 and height 200, begins is 200, 100, 0. Data 30 stops at label 40 and gives 0 + 100 ×
		// 10 / 20 = 50.
		for (int i = 0; i < yLableArray.length; i++) {
			if (data == -1) {
				return yPoint;
			} else if (data >= yLableArray[i]) {
				continue;
			} else {
				float begin = begins[i];
				float _each = each * (yLableArray[i] - data);
				float value = yLableArray[i] - yLableArray[i - 1];
				float result = begin + (_each / value);
				return result;
			}

		}
		return 0;
	}

	/**
	 * The paints are fields kept across draws, so paint_data_line stays in stroke mode after the
	 * first drawn point, for later points and later redraws alike.
	 */
	Paint paint_time_scale = new Paint();
	Paint paint_data_value = new Paint();
	Paint paint_data_line = new Paint();
	Paint paint_data_shader = new Paint();
	private void drawRect(Canvas canvas) {
		float x = -1;

		int i = -1;
		yLableArray = MonthRaceData.yLabels;
		String unit = ReportFragment.temperatureUnit == TemperatureUnit.DEGREE?"\u2103":"\u2109";
		// The multiplier is 0, so every series starts at the same x and the series overlap rather
		// than sitting side by side.
		float start = startPoint + (BarLayoutConfig.barGap + BarLayoutConfig.barWidth) * 0;
		for (BarSeries series : MonthRaceData.series) {

			i++;
			float firstX = start;

			boolean drawLine = false;
			boolean isDrawMinLin = false;

			for (int i1 = 0; i1 < series.getPoints().size(); i1++) {
				int data = 0;
				int minData;
				String value = series.getPoints().get(i1).get("VALUE");
				String key = series.getPoints().get(i1).get("TIME");
				Long xxx = Long.valueOf(key);

				x = firstX + BarLayoutConfig.availableWidth * i1;
				// Equal to x here, since firstX is start; the min line uses it for its own
				// coordinates.
				float x1 = startPoint + (BarLayoutConfig.barGap + BarLayoutConfig.barWidth) * 0 + BarLayoutConfig.availableWidth * i1;
				paint_time_scale.setColor(getResources().getColor(R.color.time_scale_color));
				canvas.drawLine(x + BarLayoutConfig.barWidth / 2, ChartMargins.marginTop, x + BarLayoutConfig.barWidth / 2, yLengh, paint_time_scale);
				paint_time_scale.setColor(getResources().getColor(R.color.text_color));
				canvas.drawText(value, x + BarChartDimens.barWidth / 4 - getTextWidth(paint_time_scale, value) / 3, ChartMargins.marginTop - 10, paint_time_scale);

				// -1000 marks a missing reading
				if(null != series.getMaxValues().get(xxx)) {
					data = series.getMaxValues().get(xxx);
				} else {
					data = -1000;
				}
				if(null != series.getMinValues().get(xxx)) {
					minData = series.getMinValues().get(xxx);
				} else {
					minData = -1000;
				}
				int level = 0;
				if (data != -1000) {
					level = ReportFragment.temperatureUnit == TemperatureUnit.DEGREE?data + 45:data + 49;
				}

				// Same mapping as the max line's: offset by 45 for DEGREE or 49 otherwise, times
				// 4/5 in integer math, then 35 pixels lower.
				float yPoint = getYDataPoint(level * 4 / 5);
				float yPoint1 = 35 + yPoint;

				// A max segment is drawn only when the previous max point was drawn and this one
				// has a reading. Its ends are inset 6 pixels on x.
				if (drawLine && data != -1000) {
					canvas.drawLine(6 + mStartXy.x, mStartXy.y, x + BarLayoutConfig.barWidth / 2 - 6, yPoint1, paint_data_line);
				}
				mStartXy.x = x + BarLayoutConfig.barWidth / 2;
				mStartXy.y = yPoint1;

				if (data != -1000) {
					// Max labels sit 25 pixels above their point and min labels 40 pixels below
					// theirs, which keeps the two texts apart.
					canvas.drawText(data + unit, x, yPoint1 - 25, paint_data_value);
					paint_data_line.setStyle(Paint.Style.STROKE);
					paint_data_line.setStrokeWidth(2);
					canvas.drawCircle(mStartXy.x , mStartXy.y , 5, paint_data_line);
					drawLine = true;
				}else{
					canvas.drawText(dataContent, ChartMargins.marginRight + x + BarChartDimens.barWidth / 4 - getTextWidth(paint_data_value, dataContent) / 3, yLengh / 2, paint_data_value);
					drawLine = false;
				}

				int minLevel = 0;
				if (minData != -1000) {
					minLevel = ReportFragment.temperatureUnit == TemperatureUnit.DEGREE?minData + 45:minData + 49;
				}
				float minYPoint = getYDataPoint(minLevel * 4 / 5);
				float yPoint2 = 35 + minYPoint;

				// This checks the max reading, data, not minData. A min segment therefore needs
				// the previous min point drawn and the current max reading present.
				if (isDrawMinLin && data != -1000) {
					canvas.drawLine(6 + mMinStartXy.x, mMinStartXy.y, x1 + BarLayoutConfig.barWidth / 2 - 6, yPoint2, paint_data_line);
				}
				mMinStartXy.x = x1 + BarLayoutConfig.barWidth / 2;
				mMinStartXy.y = yPoint2;

				if (minData != -1000) {
					canvas.drawText(minData + unit, x1, 40 + yPoint2, paint_data_value);
					paint_data_line.setStyle(Paint.Style.STROKE);
					paint_data_line.setStrokeWidth(2);
					canvas.drawCircle(mMinStartXy.x , mMinStartXy.y , 5, paint_data_line);
					isDrawMinLin = true;
				} else {
					isDrawMinLin = false;
				}

			}

		}
	}

	public int getTextWidth(Paint p, String str) {
		int iRet = 0;
		if (str != null && str.length() > 0) {
			int len = str.length();
			float[] widths = new float[len];
			p.getTextWidths(str, widths);
			for (int j = 0; j < len; j++) {
				iRet += (int) Math.ceil(widths[j]);
			}
		}
		return iRet;
	}
	/**
	 * The first parameter receives a fixed ARGB colour. Text sizes of 20 and 24 are multiplied by
	 * TemperatureActivity.scaleFactor and rounded.
	 */
	private void setPaintColor(Paint paint, Paint paint_time_scale , Paint paint_data_value , Paint paint_data_line){
		paint_time_scale.setStyle(Paint.Style.FILL);
		paint_time_scale.setAntiAlias(true);
		paint_time_scale.setStrokeWidth(1);
		paint_time_scale.setTextSize(Math.round(20 * TemperatureActivity.scaleFactor));


		paint_data_line.setColor(getResources().getColor(R.color.point_line_color));
		paint_data_line.setStyle(Paint.Style.FILL);
		paint_data_line.setAntiAlias(true);
		paint_data_line.setStrokeWidth(3);


		paint_data_value.setStyle(Paint.Style.FILL);
		paint_data_value.setAntiAlias(true);
		paint_data_value.setColor(getResources().getColor(R.color.white));
		paint_data_value.setTextSize(Math.round(24 * TemperatureActivity.scaleFactor));

		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(3);
		paint.setAntiAlias(true);
		paint.setColor(0xFF8D77EA);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawRect(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Reports the size from initValue, ignoring the measure specs; it is 0×0 before initValue.
		setMeasuredDimension((int) xLengh, (int) yLengh);
	}

	class Point {
		float x;
		float y;
	}

}
