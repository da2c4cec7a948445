/*
 * Draws a weekly schedule grid with seven day rows and twenty-four hour columns, and puts a filled
 * circle showing a rounded temperature for each schedule point, shifted within its hour column by
 * the point's minute. setData groups the points by day and hour into a map, and onDraw walks every
 * day/hour cell, draws the points it finds and rebuilds a list of hit rectangles. When scrolling
 * is enabled, horizontal drags move the content through mOffset and scrollTo. A touch that ends
 * without dragging is tested against the hit rectangles; it notifies the listener and, in editable
 * mode, removes the point and regroups the rest.
 */
package com.cydedex.support.widget.timeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.CommonUtils;
import com.cydedex.ui.devset.thermostat.ThermoSchedulePoint;
import com.cydedex.ui.devset.thermostat.ThermoScheduleKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TimePointView extends View {

	/**
	 * Row i of the grid takes its label from index i, starting with Sunday at row 0, so this array
	 * must keep ROW_WEEKS entries.
	 */
	private static final int[] WEEK_TEXT_RES_ID = new int[]{R.string.sun, R.string.mon, R.string.tue,
			R.string.wed, R.string.thu, R.string.fri, R.string.sat};

	private static final int ROW_WEEKS = 7;
	private static final int COLUME_TIMES = 24;
	/**
	 * false -- points can not be edited; true -- clicked points are removed
	 **/
	private boolean mEditable = false;
	/**
	 * Called from checkRectClick for any hit, whether or not the view is editable.
	 */
	private OnPointItemClickListener mOnItemClickListener = null;
	/**
	 * When false, onTouchEvent hands every event to View, so there is no dragging and no point
	 * clicks.
	 */
	private boolean mScrollEnable = false;

	/**
	 * Held by reference; in editable mode a clicked point is removed from this same list.
	 */
	private List<ThermoSchedulePoint> mDataList = null;

	/**
	 * Captured in onDraw and used by handleTouchEvent to clamp scrolling, so it is zero until the
	 * first draw.
	 */
	private int mMeasuredWidth;
	/**
	 * every grid height
	 **/
	private int mUnitSize;// R.dimen.time_view_one_line_height

	/**
	 * week grid width
	 **/
	private int mWeekWidth;// R.dimen.time_view_week_width

	/**
	 * left and right spare size
	 **/
	private float mSpareSize;

	/**
	 * unit size per minute
	 **/
	private float mUnitSizeDis;

	/**
	 * radius of the point circle
	 **/
	private float mRadiusCircle;

	private float mStartY;
	private float mStartX;
	/**
	 * Reset to the x of each ACTION_DOWN; a move more than one pixel from it marks the gesture as
	 * a drag.
	 */
	private float mLastDragX = -1;
	private boolean mIsTouch;
	private boolean mIsDrag;
	/**
	 * display offset
	 **/
	private float mOffset;

	/**
	 * Maps ThermoScheduleKeys.getKey(week, hour) to every point in that cell, in list order;
	 * setData rebuilds it completely.
	 */
	private HashMap<Integer, List<ThermoSchedulePoint>> maps = new HashMap<Integer, List<ThermoSchedulePoint>>();

	/**
	 * Draw class
	 **/
	private Paint mWeekBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mPointBgPaint;
	private Paint mCirclePaint;
	private Paint mTextPaint;
	private Paint mDeletePaint;
	private Paint mDividerPaint;


	/**
	 * item data, contains item data and rect area
	 **/
	private List<ClickDataItem> mClickDataList = null; // click item data, contains item data and rect area

	public TimePointView(Context context) {
		this(context, null);
	}

	public TimePointView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimePointView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		mWeekBgPaint.setColor(getResources().getColor(R.color.smoke_white));

		mPointBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPointBgPaint.setColor(getResources().getColor(R.color.white));

		mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCirclePaint.setColor(getResources().getColor(R.color.blue));

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextSize(50);
		mTextPaint.setColor(getResources().getColor(R.color.text_color_white));

		mDeletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDeletePaint.setColor(Color.RED);

		mDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDividerPaint.setColor(getResources().getColor(R.color.divider_line));
	}

	/**
	 * dataList must not be null, because size() is called on it right away.
	 */
	public void setData(List<ThermoSchedulePoint> dataList) {
		mDataList = dataList;
		maps.clear();
		for (int i = 0; i < mDataList.size(); i++) {
			ThermoSchedulePoint point = mDataList.get(i);

			// The first point seen for a cell collects every later point with the same week and
			// timePosition, and containsKey skips those later ones; for example, Mon 8:00, Tue
			// 8:10 and Mon 8:30 give a Mon/8 list of two points.
			int mapKey = ThermoScheduleKeys.getKey(point.week, point.timePosition);
			if (!maps.containsKey(mapKey)) {
				List<ThermoSchedulePoint> valList = new ArrayList<ThermoSchedulePoint>();
				valList.add(point);
				for (int j = i + 1; j < mDataList.size(); j++) {
					ThermoSchedulePoint point1 = mDataList.get(j);

					if (point.week == point1.week && point.timePosition == point1.timePosition) {
						valList.add(point1);
					}
				}
				maps.put(mapKey, valList);
			}
		}

		invalidate();
	}

	public void setEditable(boolean editable) {
		mEditable = editable;
		invalidate();
	}

	public void setOnItemClickListener(OnPointItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/**
	 * Takes a color resource id, not a color value, and does not invalidate, so the change shows
	 * on the next draw.
	 */
	public void setPointColor(int id) {
		if (mCirclePaint != null)
			mCirclePaint.setColor(getResources().getColor(id));
	}

	public void setScrollEnable(boolean enable) {
		mScrollEnable = enable;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		mMeasuredWidth = getMeasuredWidth();
		// Sizes are reread on each draw, and the spare margin and circle radius are both half a
		// row; integer division means a row of 81 px gives 40.
		mUnitSize = getResources().getDimensionPixelOffset(R.dimen.time_view_one_line_height);
		mWeekWidth = getResources().getDimensionPixelOffset(R.dimen.time_view_week_width);
		mSpareSize = mUnitSize / 2;
		mRadiusCircle = mUnitSize / 2;
		mTextPaint.setTextSize(35);
		mUnitSizeDis = mUnitSize / 60f;

		// draw show points
		if (!CommonUtils.isEmpty(mClickDataList)) {
			mClickDataList.clear();
		}
		if (!CommonUtils.isEmpty(mDataList)) {
			for (int times = 0; times < COLUME_TIMES; times++) {
				for (int week = 0; week < ROW_WEEKS; week++) {
					int mapKey = ThermoScheduleKeys.getKey(week, times);

					if (maps.containsKey(mapKey)) {
						List<ThermoSchedulePoint> itemList = maps.get(mapKey);
						for (ThermoSchedulePoint item : itemList) {
							// Integer division again: a row of 80 gives a stroke of 10, so the
							// drawn radius is 40 - 10 = 30.
							float circleStrokeWidth1 = mUnitSize / 8;
							// With an 80 px row, one minute is 80/60 ≈ 1.33 px, so minute 45 moves
							// the circle 60 px right of its hour position.
							float offsetPixel = mUnitSizeDis * item.minute;
							// draw circle
							drawCircle(canvas, week, times, mWeekWidth, mUnitSize, mUnitSize, circleStrokeWidth1, offsetPixel);

							canvas.save();
							// draw schedule temperature text
							String temp = "" + (int) getShowTemp(item.temp);
							drawText(canvas, temp, week, times, mWeekWidth, mUnitSize, mUnitSize, offsetPixel);
							canvas.save();

							// draw delete circle
							if (mEditable) {
								// The delete icon sits at the cell's top-right corner whatever the
								// point's minute, so several points in one cell share one icon
								// spot.
								drawDelete(canvas, week, times, mWeekWidth, mUnitSize, mUnitSize, circleStrokeWidth1);
								canvas.save();
							}

							if (mClickDataList == null) {
								mClickDataList = new ArrayList<ClickDataItem>();
							}
							// With mUnitSize 80 and stroke 10, the hit square is 60 px wide,
							// centred on the circle centre plus mOffset.
							float clickCircleWidth = (mRadiusCircle - circleStrokeWidth1) * 2;
							// Only the horizontal position adds mOffset, because scrolling is
							// horizontal only.
							int clickLeft = (int) (mUnitSize * times + mWeekWidth + mSpareSize + offsetPixel + mOffset - clickCircleWidth / 2);
							int clickTop = (int) (mUnitSize * week + mUnitSize / 2 - (mRadiusCircle - circleStrokeWidth1));
							int clickSize = (int) clickCircleWidth;
							Rect rect = new Rect(clickLeft, clickTop, clickLeft + clickSize, clickSize + clickTop);
							ClickDataItem dataItem = new ClickDataItem(rect, item);
							mClickDataList.add(dataItem);
						}
						canvas.restore();
					}
				}
			}
		} else {
			// With no data the hit list is dropped, so checkRectClick finds nothing.
			mClickDataList = null;
		}

		// draw week column
		mTextPaint.setTextSize(25);
		mTextPaint.setColor(getResources().getColor(R.color.text_color_gray));
		for (int i = 0; i < ROW_WEEKS; i++) {
			// draw week background
			canvas.drawRect(0 - (int) mOffset, i * mUnitSize, mWeekWidth - (int) mOffset, i * mUnitSize + mUnitSize, mWeekBgPaint);

			// draw week text
			String text = getResources().getString(WEEK_TEXT_RES_ID[i]);
			float weekTextWidth = mTextPaint.measureText(text);
			// ascent is negative, so subtracting half of descent + ascent centres the text
			// vertically; with ascent -20 and descent 5 the baseline lands 7.5 px below the row
			// centre.
			float textYSpan = mTextPaint.descent() + mTextPaint.ascent();
			float weekTextX = (0 - (int) mOffset) + mWeekWidth / 2 - weekTextWidth / 2;
			float weekTextY = mUnitSize * i + mUnitSize / 2 - textYSpan / 2;
			canvas.drawText(text, weekTextX, weekTextY, mTextPaint);

			// draw every line
			canvas.drawLine(0, i * mUnitSize, mUnitSize * COLUME_TIMES + mSpareSize * 2 + mUnitSize, i * mUnitSize, mDividerPaint);
			// This vertical divider uses the same -mOffset shift as the day column, so it stays
			// pinned beside it.
			canvas.drawLine(mWeekWidth - (int) mOffset, i * mUnitSize, mWeekWidth - (int) mOffset, i * mUnitSize + mUnitSize, mDividerPaint);
		}

		// draw bottom line
		canvas.drawLine(0, ROW_WEEKS * mUnitSize, mUnitSize * COLUME_TIMES + mSpareSize * 2 + mUnitSize, ROW_WEEKS * mUnitSize, mDividerPaint);

		// draw time column
		mTextPaint.setTextSize(25);
		for (int times = 0; times < COLUME_TIMES; times++) {
			// Labels run from 00:00 to 23:00 and are centred half a column right of where a
			// minute-0 circle is centred.
			String text = String.format("%02d", times) + ":00";
			float timeTextWidth = mTextPaint.measureText(text);
			float timeTextYSpan = mTextPaint.descent() + mTextPaint.ascent();
			float timeTextX = mUnitSize * times + mUnitSize / 2 + mWeekWidth + mSpareSize - timeTextWidth / 2;
			float timeTextY = mUnitSize * ROW_WEEKS + mUnitSize / 2 - timeTextYSpan / 2;
			canvas.drawText(text, timeTextX, timeTextY, mTextPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mScrollEnable) return super.onTouchEvent(event);

		// Returning true keeps the MOVE and UP events of the gesture coming to this view.
		handleTouchEvent(event);
		return true;
	}

	/**
	 * deal with touch event
	 *
	 * @param event event
	 **/
	private void handleTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mStartY = event.getY();
				mStartX = event.getX();
				mLastDragX = mStartX;
				mIsTouch = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mIsTouch) {
					// mStartX is moved to the current x at every move, so distanceX is the step
					// since the last event and mOffset builds up from these steps.
					float distanceX = event.getX() - mStartX;

					// A one-pixel slop means almost any finger movement counts as a drag, and a
					// drag suppresses the click on release.
					float mTouchSlop = 1f;
					if (!mIsDrag) {
						if (Math.abs(event.getX() - mLastDragX) > mTouchSlop) {
							mIsDrag = true;
						}
					}
					if (mIsDrag) {
						mLastDragX = event.getX();
					}

					mStartX = event.getX();

					mOffset += distanceX;

					// Keeps mOffset between -canMoveSize and 0; with an 80 px row the hour area is
					// 24*80+80 = 2000 px, and with a 1080 px view and a 120 px day column 960 px
					// show, so mOffset stops at -1040.
					if (mOffset > 0) {
						mOffset = 0;
					} else {
						// check for right swipe
						float leftTotalSize = mUnitSize * COLUME_TIMES + mSpareSize * 2;
						float showSize = mMeasuredWidth - mWeekWidth;
						float canMoveSize = leftTotalSize - showSize;
						if (mOffset < -canMoveSize) {
							mOffset = -canMoveSize;
						}
					}
					// scrollTo moves the drawing left by -mOffset pixels; onDraw cancels this for
					// the day column.
					scrollTo(-(int) mOffset, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mIsTouch) {
					mStartY = event.getY();
					mStartX = event.getX();
				}

				// Only a gesture that never passed the slop counts as a tap.
				if (!mIsDrag) {
					// if not swipe, check for click event
					checkRectClick(event);
				}

				mIsTouch = false;
				mIsDrag = false;

				// Redrawing also rebuilds the hit rectangles after a scroll or a removal.
				invalidate();
				break;
			default:
				break;
		}
	}

	/**
	 * Scans from the last rectangle added, so the point drawn last wins where rectangles overlap;
	 * a CANCEL event never counts as a hit, and the result is ignored by the caller.
	 */
	private boolean checkRectClick(MotionEvent event) {

		if (!CommonUtils.isEmpty(mClickDataList)) {
			for (int i = mClickDataList.size() - 1; i >= 0; i--) {
				ClickDataItem clickDataItem = mClickDataList.get(i);
				if (clickDataItem.rect.contains((int) event.getX(), (int) event.getY()) && (event.getAction() != MotionEvent.ACTION_CANCEL)) {
					if (null != mOnItemClickListener)
						mOnItemClickListener.onClickItem(clickDataItem.data);

					if (mEditable) {
						// Removes the point from the caller's list with List.remove(Object), which
						// uses equals; setData then regroups and redraws.
						mDataList.remove(clickDataItem.data);
						setData(mDataList);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Centres the temperature string horizontally on the circle centre and vertically on the row,
	 * in white at size 35.
	 */
	private void drawText(Canvas canvas, String temperature, int rowPosition, int timeVal, int weekWidth, float solidWidht, float lineHeight, float offsetPixel) {
		float tempWidth = mTextPaint.measureText(temperature);
		float tempYSpan = mTextPaint.descent() + mTextPaint.ascent();

		float startCircleX = weekWidth + mSpareSize + solidWidht * timeVal + offsetPixel;
		mTextPaint.setTextSize(35);
		mTextPaint.setColor(getResources().getColor(R.color.white));
		canvas.drawText(temperature, startCircleX - tempWidth / 2, rowPosition * lineHeight + lineHeight / 2 - tempYSpan / 2, mTextPaint);
	}

	/**
	 * Fills a circle of radius mRadiusCircle - strokeWidth centred at the hour position plus the
	 * minute offset, in the middle of the row.
	 */
	private void drawCircle(Canvas canvas, int rowPosition, int timeVal, int weekWidth, float solidWidht, float lineHeight, float strokeWidth, float offsetPixel) {
		float radius = mRadiusCircle - strokeWidth;
		canvas.drawCircle(weekWidth + mSpareSize + solidWidht * timeVal + offsetPixel, lineHeight * rowPosition + lineHeight / 2, radius, mCirclePaint);
	}

	private void drawDelete(Canvas canvas, int rowPosition, int timeVal, int weekWidth, float solidWidht, float lineHeight, float strokeWidth) {
		float radius = solidWidht / 2 - strokeWidth;
		// Rounds the icon side down to an even number: a radius of 31 gives (int)15.5 * 2 = 30.
		int radius1 = (int) (radius / 2) * 2;

		// The icon's right edge is the cell's right edge, weekWidth + solidWidht * (timeVal + 1),
		// without the spare margin or minute offset.
		float startDeleteX = solidWidht * timeVal + solidWidht;
		int top = (int) (lineHeight * rowPosition);
		int left = (int) (startDeleteX - radius1) + weekWidth;
		int right = (int) startDeleteX + weekWidth;
		int bottom = radius1 + top;
		Drawable delDrawable = getResources().getDrawable(R.drawable.devset_schedule_del);
		delDrawable.setBounds(left, top, right, bottom);
		delDrawable.draw(canvas);
	}

	/**
	 * show temperature type, determine whether to convert
	 *
	 * @param temp temp
	 **/
	private double getShowTemp(double temp) {
		// A unit setting of 2 converts the value with CommonUtils.convertTemp before rounding; any
		// other setting rounds the stored value unchanged.
		if (CommonUtils.getTempUnit() == 2) {
			return Math.round(CommonUtils.convertTemp(temp));
		} else {
			return Math.round(temp);
		}
	}

	/**
	 * item data, contains item data and rect area
	 **/
	private class ClickDataItem {
		public Rect rect;
		public ThermoSchedulePoint data;

		public ClickDataItem(Rect rect, ThermoSchedulePoint data) {
			this.rect = rect;
			this.data = data;
		}
	}

	/**
	 * Gets the clicked point before any removal happens in editable mode.
	 */
	public interface OnPointItemClickListener {
		void onClickItem(ThermoSchedulePoint data);
	}
}
