/*
 * Mirrors a ViewPager as TextView tabs in a LinearLayout inside a horizontal scroll view.
 * notifyDataSetChanged rebuilds the tabs from the adapter and has to run again whenever the pages
 * change; setViewPager and setShouldExpand call it. The pager listener stores the position and
 * fraction that onDraw uses to slide the indicator, scrolls the row to keep that tab in view, and
 * recolours the tabs when a page is selected. Taps travel the other way, through setCurrentItem.
 */
package com.cydedex.support.widget.pageslidetabview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;

/**
 * A row of tabs, one for each page of a ViewPager and titled by the adapter's getPageTitle. A
 * tap selects the page; a line under the tabs follows the pager as it scrolls. The row scrolls
 * sideways when the tabs don't fit, or the tabs share the width ({@link #setShouldExpand}).
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Holds the tabs in page order, so child i is the tab for page i.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int indicatorHeight;
    private final int tabPadding;
    private final int selectedColor;
    private final int textColor;

    private ViewPager pager;
    /**
     * Number of tabs last built; it is checked before getChildAt, so a stale position scrolls and
     * draws nothing.
     */
    private int tabCount;
    private int currentPosition = 0;
    /**
     * Fraction from 0 to 1 of the way from currentPosition to the next page.
     */
    private float currentPositionOffset = 0f;
    private boolean shouldExpand = false;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            scrollToChild(position, positionOffset);
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            updateTabStyles(position);
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Stretches the container to at least the strip's width, which the equal-weight tabs need
        // in order to fill it.
        setFillViewport(true);
        // HorizontalScrollView skips onDraw by default, and the indicator is drawn there.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);

        indicatorHeight = dp(3);
        tabPadding = dp(16);
        selectedColor = getResources().getColor(R.color.color_accent);
        // The theme's default text colour, read from a TextView that is never attached.
        textColor = new TextView(context).getCurrentTextColor();
        indicatorPaint.setColor(selectedColor);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager pager) {
        if (this.pager != null) {
            // Detaches from the old pager so it no longer moves this strip.
            this.pager.removeOnPageChangeListener(pageListener);
        }
        this.pager = pager;
        // A pager without an adapter is rejected with IllegalStateException before the listener is
        // added.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        pager.addOnPageChangeListener(pageListener);
        notifyDataSetChanged();
    }

    /** True makes the tabs share the strip's width equally instead of taking their text's width. */
    public void setShouldExpand(boolean shouldExpand) {
        if (this.shouldExpand != shouldExpand) {
            this.shouldExpand = shouldExpand;
            if (pager != null) {
                notifyDataSetChanged();
            }
        }
    }

    public boolean getShouldExpand() {
        return shouldExpand;
    }

    /** Rebuilds the tabs from the pager's adapter (after pages or titles changed). */
    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        tabCount = adapter == null ? 0 : adapter.getCount();
        // Tabs are rebuilt from scratch, so the tab views and their click handlers match the
        // current adapter.
        for (int i = 0; i < tabCount; i++) {
            CharSequence title = adapter.getPageTitle(i);
            // Untitled pages are numbered from 1, so page 0 shows "1".
            addTab(i, title == null ? String.valueOf(i + 1) : title);
        }
        currentPosition = pager == null ? 0 : pager.getCurrentItem();
        currentPositionOffset = 0f;
        updateTabStyles(currentPosition);
        // Posted because the new tabs have no positions until the next layout.
        post(new Runnable() {
            @Override
            public void run() {
                scrollToChild(currentPosition, 0);
            }
        });
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager changes page, and its listener then moves the indicator and updates
                // the colours.
                pager.setCurrentItem(position);
            }
        });
        // Width 0 with weight 1 gives each tab an equal share; otherwise each tab is as wide as
        // its text plus padding.
        LinearLayout.LayoutParams lp = shouldExpand
                ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        tabsContainer.addView(tab, position, lp);
    }

    private void updateTabStyles(int selected) {
        for (int i = 0; i < tabCount; i++) {
            View v = tabsContainer.getChildAt(i);
            if (v instanceof TextView) {
                ((TextView) v).setTextColor(i == selected ? selectedColor : textColor);
            }
        }
    }

    /** Keeps the selected tab in view while the pager moves. */
    private void scrollToChild(int position, float offset) {
        if (tabCount == 0 || position >= tabCount) {
            return;
        }
        View tab = tabsContainer.getChildAt(position);
        // Follows the tab's left edge plus the fraction of its width already travelled.
        int target = tab.getLeft() + (int) (offset * tab.getWidth());
        if (position > 0 || offset > 0) {
            // Except at rest on the first tab, subtracts half the spare width to centre the tab: a
            // 400-wide strip, a tab at 300 of width 100 and offset 0.5 give 350 - 150 = 200.
            target -= (getWidth() - tab.getWidth()) / 2;
        }
        // Negative results for tabs near the start are clamped to 0.
        scrollTo(Math.max(target, 0), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws no indicator in the layout editor, with no tabs, or when the position is beyond
        // the tabs last built.
        if (isInEditMode() || tabCount == 0 || currentPosition >= tabCount) {
            return;
        }
        int height = getHeight();
        View current = tabsContainer.getChildAt(currentPosition);
        float left = current.getLeft();
        float right = current.getRight();
        // Between two pages the line is drawn part-way from one tab to the next.
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            // A linear mix: with the current tab spanning 0 to 100, the next spanning 100 to 250
            // and offset 0.4, the line spans 40 to 160.
            left = currentPositionOffset * next.getLeft() + (1f - currentPositionOffset) * left;
            right = currentPositionOffset * next.getRight() + (1f - currentPositionOffset) * right;
        }
        // A band indicatorHeight pixels tall along the bottom edge.
        canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
    }
}
