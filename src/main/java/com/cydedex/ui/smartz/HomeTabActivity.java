/*
 * Hosts the three-tab home screen: a ViewPager of three pre-built fragments with a TabLayout whose
 * labels come from the adapter's page titles. It greets the signed-in user by username when one
 * exists. A dismissible tip is shown once per username; its seen flag is stored in user
 * preferences under a key that includes that username. The add button forwards to the home
 * fragment's add-device flow and also dismisses the tip. initFragments and initTabTitles must run
 * before the adapter is built, because the adapter keeps references to the same two lists.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.session.LoginManager;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.smartz.fragments.SmartzBlankFragmentB;
import com.cydedex.ui.smartz.fragments.SmartzBlankFragmentC;
import com.cydedex.ui.smartz.fragments.SmartzHomeFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * my home tab container activity
 *
 */
public class HomeTabActivity extends BaseActivity2 {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private String[] tabTitles = null;
    private android.widget.TextView nameText;
    View tipLayout;
    private List<String> tabTitleList = new ArrayList<String>();
    private List<Fragment> fragmentList = new ArrayList<Fragment>();
    private SmartzHomeFragment myHomeFragment;
    private SmartzBlankFragmentB devicesFragment;
    private SmartzBlankFragmentC propertiesFragment;
    private TabPagerAdapter pagerAdapter;
    /**
     * Index of the page shown first; 0 selects the my-home tab, the first entry in both lists.
     */
    private int currentPage = 0;
    /**
     * Stays empty unless a non-empty username is found, so every user without a username shares
     * one tip-seen preference key.
     */
    String userName = "";

    /**
     * Fills tabTitleList from string resources, clearing it first so a repeat call does not append
     * duplicate titles; the order must match the fragments in initFragments.
     */
    private void initTabTitles() {
        tabTitles = new String[]{getResources().getString(R.string.txt_activity_tab_my_home), getResources().getString(R.string.txt_activity_tab_devices),
                getResources().getString(R.string.txt_activity_tab_properites)};
        tabTitleList.clear();
        for (int i = 0; i < tabTitles.length; i++) {
            tabTitleList.add(tabTitles[i]);
        }
    }

    /**
     * Builds one instance of each tab fragment and keeps direct references, so listeners can call
     * into the home fragment without looking it up through the fragment manager.
     */
    private void initFragments() {
        fragmentList.clear();
        myHomeFragment = SmartzHomeFragment.newInstance();
        devicesFragment = SmartzBlankFragmentB.newInstance();
        propertiesFragment = SmartzBlankFragmentC.newInstance();
        fragmentList.add(myHomeFragment);
        fragmentList.add(devicesFragment);
        fragmentList.add(propertiesFragment);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_h);
        initFragments();
        initTabTitles();
        tipLayout = findViewById(R.id.mLL_tip);
        nameText = (TextView) findViewById(R.id.mTv_name);
        // Starts from a resource default, which is replaced only by a non-empty username, so the
        // greeting still has a name when the login info has no user.
        String name = getResources().getString(R.string.txt_activity_welcome_user);
        UserInfo userInfo = LoginManager.getLoginInfoLazy().user;
        if (userInfo != null && !TextUtils.isEmpty(userInfo.username)) {
            name = userInfo.username;
            userName = name;
        }
        String text = "";
        // The comma form is used whenever name is non-empty; a username "amy" gives the welcome
        // string followed by ", amy".
        if (TextUtils.isEmpty(name)) {
            text = getResources().getString(R.string.txt_activity_welcome);
            nameText.setText(text);
        } else {
            text = getResources().getString(R.string.txt_activity_welcome) + ", " + name;
            nameText.setText(text);
        }

        // the tip is shown until the user dismisses it once
        boolean first = UserPrefs.getPrefs().getBoolean("key_user_frist" + userName, true);
        // A missing key reads as true, so a new username sees the tip until it is tapped or the
        // add button is used.
        if (first) {
            tipLayout.setVisibility(View.VISIBLE);
        } else {
            tipLayout.setVisibility(View.GONE);
        }
        tipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipLayout.setVisibility(View.GONE);
                UserPrefs.getPrefs().putBoolean("key_user_frist" + userName, false);
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.tab);
        this.viewPager = (ViewPager) this.findViewById(R.id.vp);
        // With three pages, a limit of 3 keeps every tab fragment alive while the user swipes, so
        // none are destroyed and recreated.
        viewPager.setOffscreenPageLimit(3);
        viewPager.requestDisallowInterceptTouchEvent(true);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // These tabs are labelled from tabTitleList; once the pager is attached below, the tabs
        // follow the adapter's getPageTitle values, which come from the same list.
        for (int i = 0; i < tabTitles.length; i++) {
            tabLayout.addTab(tabLayout.newTab().setText(tabTitleList.get(i)));
        }

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragmentList, tabTitleList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);

        findViewById(R.id.mBtn_devlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new android.content.Intent(HomeTabActivity.this, MainActivity.class));
            }
        });
        findViewById(R.id.mTv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on initFragments having run, since myHomeFragment is assigned there; the
                // tip is hidden and its flag cleared just as in the tip's own click handler.
                myHomeFragment.startAddDevice();
                findViewById(R.id.mLL_tip).setVisibility(View.GONE);
                UserPrefs.getPrefs().putBoolean("key_user_frist" + userName, false);
            }
        });
    }

    /**
     * Serves the activity's fragment and title lists by reference, so changing those lists changes
     * what the pager reports.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;
        private List<String> titles;

        public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {

            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
