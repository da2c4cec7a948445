package com.cydedex.support.widget.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that builds a page only when it becomes the current one: the neighbours that a
 * ViewPager keeps ready stay empty until the user settles on them, so an adapter's getItem runs
 * for the shown page alone (a player page does not start its stream in the background). A page that
 * stops being the shown one is handed back to the adapter and built again when shown. It can
 * also be made to ignore swipes ({@link #setTouchable(boolean)}).
 */
public class LazyViewPager extends ViewPager {

    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public static class SimpleOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener
            implements OnPageChangeListener {
    }

    private boolean touchable = true;
    private LazyAdapter lazyAdapter;

    public LazyViewPager(@NonNull Context context) {
        super(context);
    }

    public LazyViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** False makes the pager ignore swipes; pages then change only through setCurrentItem. */
    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return touchable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return touchable && super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(@Nullable PagerAdapter adapter) {
        LazyAdapter old = lazyAdapter;
        lazyAdapter = adapter == null ? null : new LazyAdapter(adapter);
        super.setAdapter(lazyAdapter);
        if (old != null) {
            old.unregister();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (lazyAdapter != null && lazyAdapter.register()) {
            lazyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (lazyAdapter != null) {
            lazyAdapter.unregister();
        }
        super.onDetachedFromWindow();
    }

    /** What the pager holds for a page: the adapter's own object once the page has been built. */
    private static final class Page {
        final int position;
        Object object;
        boolean built;

        Page(int position) {
            this.position = position;
        }
    }

    /** Hands each call on to the caller's adapter, putting off instantiateItem for off-screen pages. */
    private final class LazyAdapter extends PagerAdapter {
        private final PagerAdapter real;
        private Page shown;
        private final DataSetObserver observer;
        private boolean registered;

        LazyAdapter(PagerAdapter real) {
            this.real = real;
            observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    LazyAdapter.this.notifyDataSetChanged();
                }
            };
            real.registerDataSetObserver(observer);
            registered = true;
        }

        /** Returns true if the observer was not registered before this call. */
        boolean register() {
            if (registered) {
                return false;
            }
            real.registerDataSetObserver(observer);
            registered = true;
            return true;
        }

        void unregister() {
            if (registered) {
                real.unregisterDataSetObserver(observer);
                registered = false;
            }
        }

        private void build(ViewGroup container, Page page) {
            if (!page.built) {
                page.object = real.instantiateItem(container, page.position);
                page.built = true;
            }
        }

        @Override
        public int getCount() {
            return real.getCount();
        }

        @Override
        public void startUpdate(@NonNull ViewGroup container) {
            real.startUpdate(container);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Page page = new Page(position);
            if (position == getCurrentItem()) {
                build(container, page);
            }
            return page;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            Page page = (Page) object;
            if (shown != null && shown != page) {
                destroyItem(container, shown.position, shown);
            }
            shown = page;
            build(container, page);
            real.setPrimaryItem(container, position, page.object);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            Page page = (Page) object;
            if (page.built) {
                real.destroyItem(container, position, page.object);
                page.built = false;
            }
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            real.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            Page page = (Page) object;
            return page.built && real.isViewFromObject(view, page.object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            Page page = (Page) object;
            return page.built ? real.getItemPosition(page.object) : POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return real.getPageTitle(position);
        }

        @Override
        public float getPageWidth(int position) {
            return real.getPageWidth(position);
        }

        @Override
        public Parcelable saveState() {
            return real.saveState();
        }

        @Override
        public void restoreState(@Nullable Parcelable state, @Nullable ClassLoader loader) {
            real.restoreState(state, loader);
        }
    }
}
