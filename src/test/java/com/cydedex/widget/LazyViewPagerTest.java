package com.cydedex.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cydedex.support.widget.viewpagerindicator.LazyBaseViewPagerAdapter;
import com.cydedex.support.widget.viewpagerindicator.LazyViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The light's control pages (LightControlActivity): its adapter's getItem marks the tab of
 * the page it builds, so the pager must build the shown page alone, never its neighbours, and with
 * swipes turned off only the tabs change the page.
 */
@RunWith(RobolectricTestRunner.class)
public class LazyViewPagerTest {

    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            TextView text = new TextView(inflater.getContext());
            text.setText("page " + getArguments().getInt("n"));
            return text;
        }
    }

    @Test
    public void onlyTheShownPageIsBuiltAndSwipesAreIgnored() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LazyViewPager pager = new LazyViewPager(activity);
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        List<Integer> built = new ArrayList<>();
        pager.setTouchable(false);
        pager.setAdapter(new LazyBaseViewPagerAdapter(activity.getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public Fragment getItem(int position) {
                built.add(position);
                Page page = new Page();
                Bundle args = new Bundle();
                args.putInt("n", position);
                page.setArguments(args);
                return page;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[0]", built.toString());
        assertEquals("[page 0]", shownTexts(pager).toString());

        // The light is on in colour: the activity turns to page 2, which alone is built and shown.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[0, 2]", built.toString());
        assertEquals("[page 2]", shownTexts(pager).toString());

        // A swipe does not turn the page.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 300 - 25 * i, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());

        // Back to a neighbour: it is built now.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[0, 2, 1]", built.toString());
        assertEquals("[page 1]", shownTexts(pager).toString());

        // Going back to the page left behind builds it again, so the light's tabs follow getItem.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[0, 2, 1, 2]", built.toString());
        assertEquals("[page 2]", shownTexts(pager).toString());
    }

    /** The texts of the pages that are laid out inside the pager's visible area. */
    private static List<String> shownTexts(LazyViewPager pager) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() - pager.getScrollX() == 0 && child instanceof TextView) {
                texts.add(((TextView) child).getText().toString());
            }
        }
        return texts;
    }
}
