/*
 * Runs the first-launch introduction as swipeable pages with indicator dots. setupPages picks a
 * page count from the build type, builds one item per page from string resources named by index,
 * and adds one dot per page. The pager adapter reads the shared introduceItems map and makes an
 * IntroduceFragment for each page, marking the last one. Page changes move the selected dot.
 * initViewsAndEvents must create the adapter and find the dot container before setupPages runs,
 * because setupPages uses both.
 */
package com.cydedex.ui.guide;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.IntroduceItem;
import com.cydedex.library.activity.ActivityConfig;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class IntroduceActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private LinearLayout indicatorContainer;

    /**
     * This list is null when at most one page exists, and selectIndicator then does nothing.
     */
    private ArrayList<ImageView> indicators;
    private HashMap<Integer, IntroduceItem> introduceItems;
    private IntroducePagerAdapter pagerAdapter;

    private ViewPager viewPager;

    /**
     * The value 4 stays when no build check below matches.
     */
    private int pageCount = 4;

    /**
     * Every dot is deselected before the chosen one is selected, so exactly one is lit. index must
     * be below the number of dots.
     */
    private void selectIndicator(int index) {

        if(indicators != null) {

            for (int i = 0 ; i < indicators.size(); i++) {
                indicators.get(i).setSelected(false);
            }

            indicators.get(index).setSelected(true);
        }
    }

    private void setupPages() {

        introduceItems = new HashMap<Integer, IntroduceItem>();

        // Only the first matching build type sets the count.
        if (AppConfig.isCydedexBuild()) {
            pageCount = 4;
        } else if (AppConfig.isPartnerBuild()) {
            pageCount = 5;
        } else if (AppConfig.isResellerBuild()) {
            pageCount = 4;
        } else if (AppConfig.isDistributorBuild()) {
            pageCount = 4;
        } else if (AppConfig.isRetailerBuild()){
            pageCount = 3;
        } else if (AppConfig.isOperatorBuild()) {
            pageCount = 3;
        }

        for (int i = 0; i < pageCount; i++) {
            // For page i, the title and description come from the strings "introduce_i_title" and
            // "introduce_i_desc". image_type is 0 and url is "introduce_i", which the fragment
            // resolves as a drawable name.
            IntroduceItem item = new IntroduceItem(i, AppUtils.getStringById(AppUtils.getStringId(
                    "introduce_" + i + "_title")),AppUtils.getStringById(AppUtils.getStringId(
                            "introduce_" + i + "_desc")), 0, "introduce_" + i);
            introduceItems.put(i, item);

        }

        // A single page gets no dots.
        if (pageCount > 1) {
            for (int i = 0; i < pageCount; i++) {
                ImageView indicator = new ImageView(this);
                indicator.setImageResource(R.drawable.introduce_indicator_accent);
                indicator.setPadding(getResources().getDimensionPixelOffset(R.dimen.x6), 0, getResources().getDimensionPixelOffset(R.dimen.x6), 0);
                // Each dot gets x6 padding on both sides.
                indicatorContainer.addView(indicator, i);
                if(indicators == null) {
                    indicators = new ArrayList<ImageView>();
                }
                indicators.add(indicator);
            }
        }

        // The adapter was attached while the map was still null and it counted 0, so it is told
        // that the pages now exist.
        pagerAdapter.notifyDataSetChanged();
        selectIndicator(0);
    }

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

        setContentView(R.layout.activity_introduce);
        mImmersionBar.statusBarDarkFont(true, 0.2f).init();

        viewPager = (ViewPager)findViewById(R.id.view_pager);
        indicatorContainer = (LinearLayout)findViewById(R.id.ll_indicator_container);

        pagerAdapter = new IntroducePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        setupPages();

        // The dots are still built for this build type, but their container is hidden.
        if(AppConfig.isSmartzBuild())
            indicatorContainer.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The back key is ignored on the introduction pages.
    }

    @Override
    public void onPageScrollStateChanged(int state) {

        Logger.logInfo("state = " + state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        selectIndicator(position);
    }

    private class IntroducePagerAdapter extends FragmentStatePagerAdapter {

        public IntroducePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // A null map gives 0 pages.
            return introduceItems != null ? introduceItems.size() : 0;
        }

        @Override
        public Fragment getItem(int position) {

            // The page at position size-1 is flagged as last; for example, with 4 pages, position
            // 3 is last.
            return introduceItems != null ?
                    IntroduceFragment.newInstance(introduceItems.get(position), position == introduceItems.size() - 1) : null;
        }
    }
}
