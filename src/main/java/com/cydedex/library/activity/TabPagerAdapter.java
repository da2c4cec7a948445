/*
 * Serves a fixed set of pager pages whose fragments and titles come from two parallel arrays
 * supplied by the subclass.
 */
package com.cydedex.library.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public abstract class TabPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment[] getFragments();
    public abstract CharSequence[] getTitles();

    @Override
    public int getCount() {
        // Both arrays are re-read on every call, so getTitles needs at least as many entries as
        // getFragments.
        return getFragments().length;
    }

    @Override
    public Fragment getItem(int i) {
        return getFragments()[i];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getTitles()[position];
    }
}
