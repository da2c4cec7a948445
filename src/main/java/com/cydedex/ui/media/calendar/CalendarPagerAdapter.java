/*
 * Feeds CalendarCard pages to a ViewPager with an effectively endless page count, reusing cards
 * that leave the pager. Each card is tagged with its page position, which the hosting activity
 * uses to find the card for a selected page.
 */
package com.cydedex.ui.media.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.cydedex.common.TimeRange;

import java.util.LinkedList;
import java.util.List;

/**
 * Pager Adapter
 *
 * @param <V> CalendarCard
 */
public class CalendarPagerAdapter<V extends View> extends PagerAdapter {

    private Context context;
    private CalendarCard primaryCard;
    private CalendarCard.DateListener listener;
    private TimeRange today;
    /**
     * Cards removed by destroyItem wait here, and instantiateItem takes the oldest first.
     */
    private LinkedList<View> recycledViews;
    private List<TimeRange> dates;

    public CalendarPagerAdapter(Context context, TimeRange today, CalendarCard.DateListener listener) {
        this.context = context;
        this.today = today;
        this.listener = listener;
        recycledViews = new LinkedList<View>();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        recycledViews.add(view);
    }

    public void setDates(List<TimeRange> dates) {
        // Only stored here; a card receives the list the next time instantiateItem runs.
        this.dates = dates;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        CalendarCard card;
        // A reused card shows whatever month the shared static month holds; setDates below
        // rebuilds its grid.
        if (recycledViews.size() == 0) {
            card = new CalendarCard(context, today, listener);
        } else {
            card = (CalendarCard) recycledViews.removeFirst();
        }

        card.setTag(position);
        // setDates refreshes the card, which also reports its month to the listener.
        card.setDates(dates);
        container.addView(card);
        return card;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        primaryCard = (CalendarCard) object;
    }

    // virtually infinite
    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
