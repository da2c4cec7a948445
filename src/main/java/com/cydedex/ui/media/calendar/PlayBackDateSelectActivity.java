/*
 * Lets the user pick a playback day from a paged month calendar and returns it as the activity
 * result. Extras supply the device, its clock, the current time and any known recording days. The
 * pager starts at page 12, and each swipe moves the shared calendar month by one. Each rebuilt
 * month comes back through onDateChanged, which updates the title and, for a month not after the
 * clock's, asks CalendarDataCache for its recording days; a non-empty answer replaces the marks
 * and resets the pager. Tapping a day in the month ends the activity with that day and the mark
 * list.
 */
package com.cydedex.ui.media.calendar;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.common.TimeRange;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.media.calendar.cache.CalendarDataCache;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

public class PlayBackDateSelectActivity extends BaseActivity2 implements CalendarCard.DateListener {

    private ViewPager viewPager;

    private CalendarPagerAdapter<CalendarCard> adapter;

    // 记录当前页码滑动方向
    enum SlideDirection {
        RIGHT, LEFT, NO_SLIDE
    }

    private String[] monthNames;
    private Dialog loadingDialog;

    // date
    protected List<TimeRange> markedDates;
    private TimeRange currentTime;
    private TimeRange deviceTime;
    private TimeRange oneYearAgo;

    private DeviceItem deviceItem;
    private int channel;

    /**
     * Last page seen. It is compared with the new page to tell the swipe direction and is reset to
     * 12 whenever the pager is reset.
     */
    private int currentPage = 12;
    private SlideDirection slideDirection = SlideDirection.NO_SLIDE;

    private void updateTitle(int year, int month) {
        // Chinese titles read year, year word, month name; other languages read month name then
        // year. Month must be 1 to 12.
        if (CydedexApp.getLanguageCode().equalsIgnoreCase("zh")) {
            setTitle(year + getString(R.string.year) + monthNames[month - 1]);
        } else {
            setTitle(monthNames[month - 1] + " " + year);
        }
    }

    private void showLoading() {
        // Keeps a second dialog from being created while one is showing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        loadingDialog = DialogHelper.createDefaultLoadingDialog(mContext);
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private DevicePlayer createPlayer() {
        DevicePlayer player = null;
        // Without a device no player is made, and null is passed to the cache.
        if (deviceItem != null) {
            player = new DevicePlayer(deviceItem, 1, channel);
            player.create(null);
        }
        return player;
    }

    private void initView() {
        // Reset cache
        CalendarDataCache.getInstance().clearCache();

        viewPager = (ViewPager) findViewById(R.id.vp_calendar);
        adapter = new CalendarPagerAdapter<>(this, currentTime, this);
        adapter.setDates(markedDates);
        viewPager.setAdapter(adapter);

        // start at page 12 so the user can scroll backwards
        viewPager.setCurrentItem(12);
        loadMarkedDates(TimeRange.fromYMD(currentTime.year(), currentTime.month(), 1));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                Logger.logInfo("onPageSelected position=" + position + ",count" + viewPager.getChildCount());
                // The direction is worked out before the card moves and cleared afterwards, so a
                // later call with no page change moves nothing.
                updateSlideDirection(position);
                CalendarCard card = null;
                for (int i = 0; i < viewPager.getChildCount(); i++) {
                    View subV = viewPager.getChildAt(i);
                    // instantiateItem tags each card with its page position, so the matching child
                    // is the card for the selected page.
                    int tag = (Integer) subV.getTag();
                    if (tag == position) {
                        card = (CalendarCard) subV;
                    }
                }
                if (card != null) {
                    // Stepping the month rebuilds that card, which fires onDateChanged and may
                    // load that month's marks.
                    if (slideDirection == SlideDirection.RIGHT) {
                        card.nextMonth();
                    } else if (slideDirection == SlideDirection.LEFT) {
                        card.previousMonth();
                    }
                }
                slideDirection = SlideDirection.NO_SLIDE;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    private void updateSlideDirection(int position) {
        // Equal positions keep the previous direction, which onPageSelected clears after each use.
        if (position > currentPage) {
            slideDirection = SlideDirection.RIGHT;
        } else if (position < currentPage) {
            slideDirection = SlideDirection.LEFT;
        }
        currentPage = position;
    }

    @Override
    public void onDateConfirmed(CalendarDate date) {
        TimeRange playbackday = TimeRange.fromYMD(date.getYear(), date.getMonth(), date.getDay());
        Intent result = new Intent();
        // The current mark list goes back under extra_date_list alongside the chosen day.
        result.putExtra("extra_date_list", (Serializable) markedDates);
        result.putExtra("extra_result_date", playbackday);
        setResult(RESULT_OK, result);
        finish();
    }

    String lastDateKey = "";

    @Override
    public void onDateChanged(CalendarDate date) {
        // A refresh that reports the same date as last time returns early, so the same month is
        // not loaded twice in a row.
        if (lastDateKey.equals(date.toString())) {
            return;
        }
        lastDateKey = date.toString();
        // update title
        updateTitle(date.year, date.month);

        // skip months after the current one
        final Calendar curCale = Calendar.getInstance();
        // Months after the local clock's month are not loaded. Calendar.MONTH is 0-based, hence
        // the + 1.
        if (date.year > curCale.get(Calendar.YEAR)) {
            return;
        }
        if (date.year == curCale.get(Calendar.YEAR)) {
            if (date.month > (curCale.get(Calendar.MONTH) + 1)) {
                return;
            }
        }

        // load marked dates of this month
        loadMarkedDates(TimeRange.fromYMD(date.year, date.month, 1));
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_calendar);
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        markedDates = (List<TimeRange>) getSerializeFromExtra("extra_date_list");
        deviceTime = (TimeRange) getSerializeFromExtra("extra_device_time");
        channel = getIntFromExtra("extra_channel", 0);
        // The year before a February 29 is never a leap year, so the 28th is used instead.
        if (deviceTime.month() == 2 && deviceTime.day() == 29) {
            oneYearAgo = TimeRange.fromYMD(deviceTime.year() - 1, deviceTime.month(), deviceTime.day() - 1);
        } else {
            oneYearAgo = TimeRange.fromYMD(deviceTime.year() - 1, deviceTime.month(), deviceTime.day());
        }
        currentTime = (TimeRange) getSerializeFromExtra("extra_curr_time");
        monthNames = getResources().getStringArray(R.array.twelve_month);
        updateTitle(deviceTime.year(), deviceTime.month());
        initView();
    }

    public void loadMarkedDates(TimeRange timeRange) {
        showLoading();
        CalendarDataCache.getInstance().loadMonth(createPlayer(), timeRange, new DevicePlayer.RecordDateCallback() {

            @Override
            public void onRecordDates(List<TimeRange> records, String err) {
                hideLoading();
                // An empty or null answer keeps the marks already shown.
                if (records == null || records.isEmpty()) {
                    return;
                }
                markedDates = records;
                adapter.setDates(markedDates);
                // Setting the adapter again drops the existing pages so new cards get the new
                // list. currentPage is reset before setCurrentItem so that updateSlideDirection
                // sees no movement.
                viewPager.setAdapter(adapter);
                currentPage = 12;
                viewPager.setCurrentItem(12);
            }
        });
    }
}
