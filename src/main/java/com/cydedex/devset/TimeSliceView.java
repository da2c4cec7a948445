/*
 * Draws time-of-day intervals as colored bands across the view's padded area, scaling seconds
 * within a day to pixels. Both lists are painted on every draw, level1 first and level2 second, so
 * level2 overlays level1. Each setter stores its list and requests a redraw.
 */
package com.cydedex.devset;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.common.ScheduleItem;

import java.util.List;

public class TimeSliceView extends View {

	/**
	 * When true, bands run left to right across the width. When false, they run top to bottom
	 * across the height.
	 */
	protected boolean vertical = true;
	//这里我们提供两层区段的显示, 底层区段level1, 覆盖区段level2
	protected List<ScheduleItem> level1Slices = null;
	protected List<ScheduleItem> level2Slices = null;
	private final Paint paint = new Paint();
	
	public TimeSliceView(Context context) {
		super(context);
		initAttrs(context, null);
	}
	public TimeSliceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}
	public TimeSliceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}
	
	private void initAttrs(Context context, AttributeSet attrs) {
	}
	
	/**
	 * Maps seconds to a pixel offset. Zero or negative gives 0, and a full day or more gives the
	 * whole range. For example, range 480 and 43200 s give 240.
	 */
	private long durationToPixels (int range, long duration) {
		if (duration <= 0) {
			return 0;
		}
		// 86400 = seconds in a day
		return 86400L <= duration? range : range * duration / 86400L;
	}
	private void drawSlices (Canvas canvas, List<ScheduleItem> slices) {
		int posLeft = getPaddingLeft();
		int posTop = getPaddingTop();
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (null != slices && 0 < w && 0 < h) {
			int posRight = posLeft + w;
			int posBottom = posTop + h;
			for (ScheduleItem slice : slices) {
				paint.setColor(slice.color);
				long sliceStart = 0;
				long sliceEnd = vertical ? w : h;
				// Equal start and end keep the defaults above, so the band fills the entire range.
				if (slice.start != slice.end) {
					sliceStart = durationToPixels(vertical ? w : h, slice.start);
					sliceEnd = durationToPixels(vertical ? w : h, slice.end);
				}
				if (vertical && (sliceStart <= sliceEnd)) {
					canvas.drawRect(posLeft + sliceStart, posTop, posLeft + sliceEnd, posBottom, paint);
				}
				else if (vertical) { // end <= start
					canvas.drawRect(posLeft, posTop, posLeft + sliceEnd, posBottom, paint);
					canvas.drawRect(posLeft + sliceStart, posTop, posLeft + w, posBottom, paint);
				}
				else if (sliceStart <= sliceEnd) {
					canvas.drawRect(posLeft, posTop + sliceStart, posRight, posTop + sliceEnd, paint);
				}
				else {
					canvas.drawRect(posLeft, posTop, posRight, posTop + sliceEnd, paint);
					canvas.drawRect(posLeft, posTop + sliceStart, posRight, posTop + h, paint);
				}
			}
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		drawSlices(canvas, level1Slices);
		// Drawn after level1 so these bands cover it where they overlap.
		drawSlices(canvas, level2Slices);
	}
	
	public void setLevel1Slices (List<ScheduleItem> slices) {
		// The lists are compared by reference. Passing the same list instance again, even after
		// changing its items, does not trigger a redraw.
		if (level1Slices != slices) {
			level1Slices = slices;
			invalidate();
		}
	}
	public void setLevel2Slices (List<ScheduleItem> slices) {
		if (level2Slices != slices) {
			level2Slices = slices;
			invalidate();
		}
	}

}
