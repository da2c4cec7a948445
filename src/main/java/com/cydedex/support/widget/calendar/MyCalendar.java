/*
 * Shows a month calendar in a ViewPager that recycles three CalendarCard views across an
 * effectively endless page range, and returns the date the user taps. onCreate reads an optional
 * date list and selected date from the launching Intent, sets the title, then builds the cards and
 * the pager. On each page selection the slide direction is recorded by comparing the new position
 * with the last one, and then the card in that slot is told to slide. Cards report month changes
 * through changeDate, which retitles the screen.
 */
package com.cydedex.support.widget.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.activity.ActbarActivity;
import com.cydedex.common.SimpleDate;

import java.util.List;

/**
 * @description 日历
 */
public class MyCalendar extends ActbarActivity implements CalendarCard.OnCellClickListener {
    public static final String EXTRA_SELECT_DATE = "select_date";
    public static final String EXTRA_DATE_LIST = "date_list";
    private ViewPager mViewPager;
    /**
     * Starts equal to the pager's initial item, so the first swipe compares against 1000: a move
     * to 1001 reads as RIGHT and a move to 999 reads as LEFT.
     */
    private int mCurrentIndex = 1000;
    private CalendarCard[] mShowViews;
    private CalendarViewAdapter<CalendarCard> adapter;
    private SildeDirection mDirection = SildeDirection.NO_SILDE;
    public String[] monthName = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    enum SildeDirection {
        RIGHT, LEFT, NO_SILDE;
    }
    
    protected SimpleDate mSelectDate = null;
    protected List<SimpleDate> mDateList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar);

        Intent it = getIntent();
        if (it != null && it.hasExtra(EXTRA_DATE_LIST)) {
            mDateList = (List<SimpleDate>) it.getSerializableExtra(EXTRA_DATE_LIST);
        }
        if (it != null && it.hasExtra(EXTRA_SELECT_DATE)) {
            mSelectDate = (SimpleDate) getSerializeFromExtra(EXTRA_SELECT_DATE);
        }
        // Falls back to a default-constructed date when none was passed, so the title below always
        // has a year and month.
        if (mSelectDate == null) {
            mSelectDate = new SimpleDate();
        }
        setTitleFormat(mSelectDate.getYear(), mSelectDate.getMonth());

        initView();

    }

    private void initView() {
        mViewPager = (ViewPager) findViewById(R.id.vp_calendar);
        // The adapter shares these three cards among all pages by position modulo 3, and each card
        // gets the same date list.
        CalendarCard[] views = new CalendarCard[3];
        for (int i = 0; i < 3; i++) {
            views[i] = new CalendarCard(MyCalendar.this, this);
            views[i].setDates(mDateList);
        }
        adapter = new CalendarViewAdapter<>(views);
        setViewPager();
    }

    /**
     * 计算方向
     * 
     * @param index
     */
    final void measureDirection(int index) {

        // An unchanged index leaves the previous direction as it is; updateCalendarView clears it
        // back to NO_SILDE afterwards.
        if (index > mCurrentIndex) {
            mDirection = SildeDirection.RIGHT;

        } else if (index < mCurrentIndex) {
            mDirection = SildeDirection.LEFT;
        }
        mCurrentIndex = index;
    }
    
    private void setTitleFormat(int year, int month) {
        // month is expected to be in 1..12, because the English branch indexes monthName with
        // month - 1.
        if (CydedexApp.getLanguage().equalsIgnoreCase("zh")) {
            setTitle(year + "年" + month +"月");
        } else {
            setTitle(monthName[month - 1] + " " + year);
        }
    }

    /**
     * 初始化ViewPager及翻页监听
     */
    private void setViewPager() {
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(1000);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Direction must be measured first, because updateCalendarView reads it and then
                // resets it.
                measureDirection(position);
                updateCalendarView(position);
            }
        });
    }

    /**
     * 更新日历视图
     * 
     * @param position
     */
    final void updateCalendarView(int position) {

        mShowViews = adapter.getAllItems();
        if (mDirection == SildeDirection.RIGHT) {
            mShowViews[position % mShowViews.length].rightSlide();

        } else if (mDirection == SildeDirection.LEFT) {
            mShowViews[position % mShowViews.length].leftSlide();
        }
        mDirection = SildeDirection.NO_SILDE;
    }

    @Override
    public void changeDate(CustomDate date) {
        setTitleFormat(date.year, date.month);
    }

    @Override
    public void clickDate(CustomDate date) {
        // Converts the tapped date to a SimpleDate, returns it under the "result" extra with
        // RESULT_OK, and closes the screen.
        SimpleDate tdate = SimpleDate.of(date.getYear(), date.getMonth(), date.getDay());
        Intent intent = new Intent();
        intent.putExtra("result", tdate);
        setResult(RESULT_OK, intent);
        finish();
    }

}
