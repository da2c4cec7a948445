/*
 * Draws temperature series as line charts, with a shaded area under each segment, laid out in
 * columns of time points. initValue must run first: it copies the height and the shared ChartData
 * width and labels into fields, builds the label-to-y table that getYDataPoint uses, and creates
 * mStartXy. onDraw then walks every series and point. It looks up each reading by its TIME key,
 * turns it into a y coordinate and joins it to the previous drawn point held in mStartXy. A
 * missing reading shows the constructor text and breaks the line.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

import com.cydedex.R;
import com.cydedex.activity.TemperatureActivity;
import com.cydedex.report.ReportFragment;
import com.cydedex.report.TemperatureUnit;
import com.cydedex.report.ChartMargins;
import com.cydedex.data.BarSeries;
import com.cydedex.data.BarChartDimens;
import com.cydedex.data.ChartData;

public class LineRaceBarView extends View {

	private float xPoint = 0;
	private float startPoint = 0;
	private float yPoint = 0;
	private float xLengh = 0;
	private float yLengh = 0;
	private String mDataContent;
	private int widthBorder = 5;
	private int[] yLableArray;

	public LineRaceBarView(Context context, String DataContent)
	{
		super(context);
		mDataContent = DataContent;
	}

	/**
	 * Call this before the view is measured or drawn: onMeasure, help2getPoint and drawRect read
	 * the fields set here, and mStartXy stays null until this runs.
	 */
	public void initValue(int height) {
		xPoint = widthBorder;
		yPoint = height;
		xLengh = ChartData.chartWidth;
		yLengh = height;
		yLableArray = ChartData.yLabels;
		// center the bars horizontally
		startPoint = xPoint + (BarChartDimens.availableWidth - (BarChartDimens.barWidth + BarChartDimens.barGap) * ChartData.series.size()) / 2;
		help2getPoint();
		mStartXy = new Point();
	}
	private float[] begins;
	private float each;

	public Point mStartXy;

	/**
	 * Spreads the labels evenly upward from the baseline. With height 400 and five labels, each is
	 * 100 and begins becomes 400, 300, 200, 100. The loop skips the last slot, which keeps its
	 * default 0, the same top value the spacing gives.
	 */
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
		// Finds the first label above data and interpolates down from that label's y. With labels
		// 0, 10, 20, 30, 40 and begins as above, data 15 stops at label 20 (y 200) and gives 200 +
		// 100 × 5 / 10 = 250. Data at or above every label falls through to y 0, the top.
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

	private void drawRect(Canvas canvas) {
		float x = -1;

		int i = -1;
		yLableArray = ChartData.yLabels;
		String unit = ReportFragment.temperatureUnit == TemperatureUnit.DEGREE ? "\u2103" : "\u2109";

		for (BarSeries series : ChartData.series) {

			i++;
			// Each series is shifted right by one bar plus gap, so the series sit side by side in
			// every time column, and each point moves one availableWidth column further right.
			float start = startPoint + (BarChartDimens.barGap + BarChartDimens.barWidth) * i;
			float firstX = start;
			Paint paint_time_scale = new Paint();
			Paint paint_data_value = new Paint();
			Paint paint_data_line = new Paint();
			Paint paint_data_shader = new Paint();
			int num = getResources().getColor(R.color.white);
			paint_time_scale.setStyle(Paint.Style.FILL);
			paint_time_scale.setAntiAlias(true);
			paint_time_scale.setStrokeWidth(1);
			paint_time_scale.setTextSize(Math.round(20 * TemperatureActivity.scaleFactor));


			paint_data_line.setColor(getResources().getColor(R.color.point_line_color));
			paint_data_line.setStyle(Paint.Style.FILL);
			paint_data_line.setAntiAlias(true);
			paint_data_line.setStrokeWidth(3);


			paint_data_value.setColor(num);
			paint_data_value.setStyle(Paint.Style.FILL);
			paint_data_value.setAntiAlias(true);
			paint_data_value.setTextSize(Math.round(24 * TemperatureActivity.scaleFactor));

			paint_data_shader.setStyle(Paint.Style.FILL);
			paint_data_shader.setStrokeWidth(3);
			paint_data_shader.setAntiAlias(true);
			paint_data_shader.setColor(series.getColor());

			boolean drawLine = false;

			for (int i1 = 0; i1 < series.getPoints().size(); i1++) {
				int data = 0;
				String value = series.getPoints().get(i1).get("VALUE");
				String key = series.getPoints().get(i1).get("TIME");
				// The TIME string is parsed to a Long to key the series value map; a non-numeric
				// TIME throws NumberFormatException.
				Long xxx = Long.valueOf(key);

				x = firstX + BarChartDimens.availableWidth * i1;
				paint_time_scale.setColor(getResources().getColor(R.color.time_scale_color));
				canvas.drawLine(x + BarChartDimens.barWidth / 2, ChartMargins.marginTop, x + BarChartDimens.barWidth / 2, yLengh, paint_time_scale);
				paint_time_scale.setColor(getResources().getColor(R.color.text_color));
				canvas.drawText(value, ChartMargins.marginLeft + x + BarChartDimens.barWidth / 4 - getTextWidth(paint_time_scale, value) / 3, ChartMargins.marginTop - 10, paint_time_scale);

				// -1000 marks a missing reading
				if(null != series.getValues().get(xxx)) {
					data = series.getValues().get(xxx);
				} else {
					data = -1000;
				}

				int level = 0;
				if (data != -1000) {
					// A reading is offset by 45 for DEGREE and by 49 otherwise, then scaled with
					// integer math. For example, DEGREE 25 gives level 70 and 70 × 4 / 5 = 56, and
					// the point is drawn 35 pixels below that position. A missing reading keeps
					// level 0.
					level = ReportFragment.temperatureUnit == TemperatureUnit.DEGREE? data + 45 : data + 49;
				}

				float yPoint = getYDataPoint(level * 4 / 5);
				float yPoint1 = 35 + yPoint;

				// Only when this point and the previous one both have readings, a closed shape is
				// filled with a gradient at alpha 200. It runs from the previous point to the
				// current one, straight down to the bottom, and back along the bottom.
				if (drawLine && data != -1000) {
					int mColoroffColor = getResources().getColor(R.color.weixin_item_off_color);
					int mColoronColor = getResources().getColor(R.color.weixin_item_on_color);
					Shader mShader = new LinearGradient(x + BarChartDimens.barWidth / 2, 15, x + BarChartDimens.barWidth / 2, yLengh, mColoroffColor, mColoronColor, Shader.TileMode.CLAMP);
					paint_data_shader.setShader(mShader);
					paint_data_shader.setAlpha(200);
					Path path = new Path();
					path.moveTo(mStartXy.x, mStartXy.y);
					path.lineTo(x + BarChartDimens.barWidth / 2, yPoint1);
					path.lineTo(x + BarChartDimens.barWidth / 2, yLengh);
					path.lineTo(mStartXy.x, yLengh);
					path.close();
					canvas.drawPath(path, paint_data_shader);
					canvas.drawCircle(mStartXy.x , mStartXy.y , 5, paint_data_line);
					// Both line ends are pulled in 5 pixels on x, the circle radius, so the line
					// meets the circles' edges.
					canvas.drawLine(mStartXy.x + 5, mStartXy.y , x + BarChartDimens.barWidth / 2 - 5, yPoint1, paint_data_line);
				}
				mStartXy.x = x + BarChartDimens.barWidth / 2;
				mStartXy.y = yPoint1;

				if (data != -1000) {
					canvas.drawText(data + unit, x + BarChartDimens.barWidth / 4, yPoint1 - 25, paint_data_value);

					paint_data_line.setStyle(Paint.Style.STROKE);
					paint_data_line.setStrokeWidth(2);
					canvas.drawCircle(mStartXy.x , mStartXy.y , 5, paint_data_line);
					drawLine = true;
				}else{
					// For a missing reading, the constructor text goes at half height and drawLine
					// is reset, so the next reading starts a fresh segment.
					canvas.drawText(mDataContent, ChartMargins.marginRight + x + BarChartDimens.barWidth / 4 - getTextWidth(paint_data_value, mDataContent) / 3, yLengh / 2, paint_data_value);
					drawLine = false;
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

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawRect(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The size comes from initValue, not from the measure specs, so the view reports 0×0 until
		// initValue runs.
		setMeasuredDimension((int) xLengh, (int) yLengh);
	}

	class Point {
		float x;
		float y;
	}

}
