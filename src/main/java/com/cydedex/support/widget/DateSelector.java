/*
 * Lets the user pick a date on three wheels (year, month and day) and keeps the day wheel's length
 * matched to the chosen year and month. Every constructor runs init, which inflates the layout,
 * sizes the day wheel for today, attaches the listeners and selects today. Wheel indexes map to
 * values by offsets: the year index plus 1900, and the month and day indexes plus 1.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.cydedex.R;
import com.cydedex.adapter.NumberWheelAdapter;
import com.cydedex.common.SimpleDate;

import java.util.Calendar;

/**
 * 日期选择控件 类似于DatePikcer，可以选择年月日，包括闰年判断
 * 
 *
 */
public class DateSelector extends FrameLayout {
	/** 每月天数 **/
	public static final int   MONTH_DAYS[] = {0,31,28,31,30,31,30,31,31,30,31,30,31};
	
	/** 年合法区间 **/
	public static final int VALID_YEAR_START = 1900;
	/**
	 * The year wheel covers 1900 to 2099, so its indexes run from 0 to 199; setSelDate turns a
	 * year into an index by subtracting the start.
	 */
	public static final int VALID_YEAR_END   = 2099;
	
	/** 当前时间 **/
	protected Calendar      mTodayDate;
	
	protected int     curr_year;
	protected int     curr_month;
	protected int     curr_day;
	
	protected WheelView wv_year;
	protected WheelView wv_month;
	protected WheelView wv_day;
	
	
	
	public DateSelector(Context context) {
		super(context);
		init(context,null);
	}
	
	public DateSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}
	
	public DateSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
	}
	
	/**
	 * Only February's length depends on the year, so the day wheel is rebuilt only while month
	 * index 1 is selected; year index 100 gives 2000, a leap year, and so 29 days.
	 */
	WheelView.OnWheelChangedListener wheelListener_year = new WheelView.OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {

			// 如果是2月
			if ((wv_month.getCurrentIndex() + 1) == 2) {
				// 判断闰年
				int day = daysOfMonth(newValue + VALID_YEAR_START, 2);
				wv_day.setAdapter(new NumberWheelAdapter( 1, day));
			}
			
		}
	};
	
	/** 月份选择监听器 **/
	WheelView.OnWheelChangedListener wheelListener_month = new WheelView.OnWheelChangedListener() {
		// newValue is zero-based, so index 1 asks for month 2; the year is read from the year
		// wheel with the same 1900 offset as VALID_YEAR_START.
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// 获取当前选择的年份
			int year = wv_year.getCurrentIndex()+1900;
			// 获取当前年份、所选月的天数.
			int day = daysOfMonth(year, newValue + 1);
			wv_day.setAdapter(new NumberWheelAdapter(1, day));
		}
	};
	
	/**
	 * 计算某年某月天数.
	 */
	final int daysOfMonth(int year, int month) {
		// Any month outside 1 to 12 falls back to 31. February gains one day in a leap year, so
		// 1900 stays at 28 and 2000 gets 29.
		int days = 31;
		if (month == 2 && isLeapYear(year))
			days = MONTH_DAYS[month] + 1;
		else if (1 <= month && month <= 12)
			days = MONTH_DAYS[month];
			
		return days;
	}
	
	private void init(Context context,AttributeSet atts){
		mTodayDate = Calendar.getInstance();
		int nYears = mTodayDate.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so one is added to get the 1 to 12 range that daysOfMonth
		// and SimpleDate expect.
		int nMonth = mTodayDate.get(Calendar.MONTH) + 1;
		final int nDays = mTodayDate.get(Calendar.DATE);
		
		View view = LayoutInflater.from(context).inflate(R.layout.date_selector, null);
		this.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
		wv_year = (WheelView)view.findViewById(R.id.idselect_year);
		wv_year.setAdapter(new NumberWheelAdapter(VALID_YEAR_START, VALID_YEAR_END));
		wv_year.setCyclic(true);
		
		wv_month = (WheelView)view.findViewById(R.id.idselect_month);
		wv_month.setAdapter(new NumberWheelAdapter( 1, 12));
		wv_month.setCyclic(true);
		
		wv_day = (WheelView)view.findViewById(R.id.idselect_day);
		wv_day.setAdapter(new NumberWheelAdapter( 1, daysOfMonth(nYears, nMonth)));
		wv_day.setCyclic(true);
		
		// 年、月变化时更新天数
		wv_year.addChangingListener(wheelListener_year);
		wv_month.addChangingListener(wheelListener_month);
		
		// 设置初始时间.
		setSelDate(SimpleDate.of(nYears, nMonth, nDays) );
	}
	
	/**
	 * 判断闰年
	 */
	private boolean isLeapYear(int year) {
		return((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0);
	}
	
	/**
	 * 获取当日
	 */
	public int getDayOfMonth() {
		return wv_day.getCurrentIndex() + 1;
	}
	
	/**
	 * 获取当月
	 */
	public int getMonth() {
		// Returns the zero-based wheel index, so January is 0; getSelDate adds 1 when it builds a
		// date.
		return wv_month.getCurrentIndex();
	}
	
	/**
	 * 获取当前选择的日期
	 * 
	 */
	public SimpleDate getSelDate(){
		return SimpleDate.of(getYear(), getMonth() + 1, getDayOfMonth() ) ;
	}
	
	/**
	 * 获取当年
	 */
	public int getYear() {
		return wv_year.getCurrentIndex() + 1900;
	}
	
	/**
	 * 设置日期
	 * @param sd
	 */
	public void setSelDate( SimpleDate sd ){
		if ( null != wv_year && null != wv_month && null != wv_day) {
			// Each value becomes a wheel index by its offset; for example, 2024-03-15 selects
			// indexes 124, 2 and 14.
			wv_year.setCurrentIndex(sd.getYear()-VALID_YEAR_START);
			wv_month.setCurrentIndex(sd.getMonth() - 1);
			wv_day.setCurrentIndex(sd.getDay()-1);
		}

	}
	
}
