/*
 * Serves a fixed array of views to a ViewPager as an effectively endless run of pages. Each page
 * position is mapped to a slot by position modulo the array length, so the same views are reused
 * in both directions.
 */
package com.cydedex.support.widget.calendar;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class CalendarViewAdapter<V extends View> extends PagerAdapter
{

    private V[] views;

    public CalendarViewAdapter(V[] views)
    {
        this.views = views;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        ((ViewPager) container).removeView((View) container);

    }

    /**
     * 页数无限，用于循环翻页
     */
    @Override
    public int getCount()
    {
        return Integer.MAX_VALUE;
    }

    /**
     * 获得所有界面
     */
    public V[] getAllItems()
    {
        return views;
    }

    /**
     * 初始化position位置的界面
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Once every view is attached, the view for this slot is detached before being re-added.
        // For example, with 3 views, position 1001 reuses views[2].
        if (((ViewPager) container).getChildCount() == views.length)
        {
            ((ViewPager) container).removeView(views[position % views.length]);
        }
        ((ViewPager) container).addView(views[position % views.length], 0);
        return views[position % views.length];
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == (View) object;
    }

}
