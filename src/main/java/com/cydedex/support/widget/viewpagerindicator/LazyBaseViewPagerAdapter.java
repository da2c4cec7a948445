/*
 * A FragmentStatePagerAdapter that also tells one optional listener each time notifyDataSetChanged
 * runs, after the base class has handled the change.
 */
package com.cydedex.support.widget.viewpagerindicator;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public abstract class LazyBaseViewPagerAdapter extends FragmentStatePagerAdapter{

    private DataSetObserver mDataSetObserver;

    public LazyBaseViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if( mDataSetObserver != null )
        {
            mDataSetObserver.onDataSetChanged();
        }
    }

    /**
     * Holds a single observer; a new call replaces the previous one, and null stops the callbacks.
     */
    public void setDataSetObserver(DataSetObserver observer)
    {
        mDataSetObserver = observer;
    }

    public interface DataSetObserver
    {
        void onDataSetChanged();
    }
}
