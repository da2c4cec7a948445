/*
 * Supplies ViewPager pages from a list of MediaItem: a VideoBrowseFragment for video items, a
 * PictureFragment for all others. Alongside the fragments the base class keeps, it holds its own
 * position-to-fragment map, filled in getItem and instantiateItem and emptied in destroyItem, so
 * getFragment can return the live page for a position. instantiateItem and destroyItem also report
 * to a FragmentListener. getItemPosition looks fragments up in this map, so after clearFragments
 * every page reports POSITION_NONE and the next notifyDataSetChanged recreates all pages.
 */
package com.cydedex.ui.event.browser;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.cydedex.data.MediaItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lint suppression covers the Integer-keyed HashMap used for fragments.
 */
@SuppressLint("UseSparseArrays")
public class MediaPagerAdapter extends FragmentStatePagerAdapter {

    private FragmentListener listener = null;

    private List<MediaItem> mediaList = null;
    /**
     * Position to fragment for the pages that currently exist.
     */
    private Map<Integer, Fragment> fragments = null;

    public MediaPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments = new HashMap<Integer, Fragment>();
    }

    /***
     * notify listener that this fragment has been released by viewpager
     * @param fragment
     * @param position
     */
    private void notifyFragmentReleased(Fragment fragment, int position) {
        if (listener != null) {
            listener.onFragmentReleased(fragment, position);
        }
    }

    /***
     * notify listener that this fragment will be displayed by view pager, called when instantiate item
     * @param fragment
     * @param position
     */
    private void notifyFragmentActivated(Fragment fragment, int position) {
        if (listener != null) {
            listener.onFragmentActivated(fragment, position);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Removes the page from the map before the listener hears of it, so getFragment returns
        // null for a released position.
        fragments.remove(position);
        notifyFragmentReleased((Fragment) object, position);
    }

    /***
     * get fragment with position in view pager
     * @param position
     * @return null if the fragment has been destroyed
     */
    public Fragment getFragment(int position) {
        // Returns null both for positions never instantiated and for positions already destroyed.
        return fragments.containsKey(position) ? fragments.get(position) : null;
    }

    @Override
    public int getCount() {
        return mediaList != null ? mediaList.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        // A position outside the list yields null. A null item, or one that is not a video, gets a
        // PictureFragment.
        if (mediaList != null && position < mediaList.size()) {
            MediaItem bean = mediaList.get(position);
            if (bean != null && bean.isVideo()) {
                fragment = VideoBrowseFragment.newInstance(bean);
            } else {
                fragment = PictureFragment.newInstance(bean);
            }
        }

        // The base class calls getItem only when it has no fragment for the position.
        // instantiateItem stores the fragment as well, so restored fragments also reach the map.
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {

        Fragment fragment = (Fragment) object;
        // Returns the fragment's stored position. A fragment that is not in the map is reported as
        // POSITION_NONE and gets recreated.
        for (Map.Entry<Integer, Fragment> entry : fragments.entrySet()) {
            if (entry.getValue() == fragment) {
                return entry.getKey();
            }
        }

        return POSITION_NONE;
    }

    public void clearFragments() {
        if (fragments != null && fragments.size() > 0) {
            fragments.clear();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class either reuses a saved fragment or calls getItem. Either way the result is
        // recorded and the listener is told it is active.
        Object object = super.instantiateItem(container, position);
        fragments.put(position, (Fragment) object);
        notifyFragmentActivated((Fragment) object, position);
        return object;
    }

    /**
     * Keeps the caller's list itself, so items the activity removes show up in getCount at the
     * next notifyDataSetChanged.
     */
    public void setMediaList(List<MediaItem> mediaList) {
        this.mediaList = mediaList;
    }

    public void setListener(FragmentListener listener) {
        this.listener = listener;
    }

    public static interface FragmentListener {

        public void onFragmentReleased(Fragment fragment, int position);

        public void onFragmentActivated(Fragment fragment, int position);
    }
}
