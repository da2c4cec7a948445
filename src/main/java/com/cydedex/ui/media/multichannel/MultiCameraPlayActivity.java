/*
 * Builds a pager of channel pages from the device's channel count, and a channel grid that the
 * toolbar toggles. Tapping a channel in the grid jumps to the page that holds it. The page index
 * is the channel index divided by four, both for the channel passed in the intent and for grid
 * taps. The back key and the toolbar both use isChannelPanelVisible to decide whether the grid is
 * showing.
 */
package com.cydedex.ui.media.multichannel;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.R;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.viewpagerindicator.LazyBaseViewPagerAdapter;
import com.cydedex.support.widget.viewpagerindicator.LazyViewPager;
import com.cydedex.ui.adapter.MultiCameraAdapter;
import com.cydedex.ui.media.playback.DeviceActivity;

/**
 * Live view of a new-platform NVR or group, four channels a page (MultiChannelPlayFragment).
 * Tapping the title opens a panel of all channels; picking one turns to its page.
 */
public class MultiCameraPlayActivity extends DeviceActivity {

    private LazyViewPager playerPager;
    private VisibilityListenerFrameLayout channelPanel;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_single_camera_play);
        setTitle(device.device_name);
        setFullScreen(AppUtils.isPortrait());

        // Rounds up so a partial last page still exists: 9 channels give (9 + 3) / 4 = 3 pages, 8
        // give 2, and 0 channels give an empty pager.
        final int pages = (device.channelCount() + 3) / 4;
        playerPager = (LazyViewPager) findViewById(R.id.vp_player);
        playerPager.setAdapter(new LazyBaseViewPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return pages;
            }

            @Override
            public Fragment getItem(int position) {
                return MultiChannelPlayFragment.newInstance(device, position, 0);
            }
        });
        // Opens on the page holding the requested channel, defaulting to channel 0; channel 5
        // lands on page 1.
        playerPager.setCurrentItem(getIntent().getIntExtra("device_channel", 0) / 4);

        channelPanel = (VisibilityListenerFrameLayout) findViewById(R.id.fl_scroll_grid_view_multi_row);
        // The grid starts hidden; only a toolbar tap shows it.
        channelPanel.setVisibility(View.GONE);
        RecyclerView channelList = (RecyclerView) findViewById(R.id.scroll_grid_view_multi_row);
        MultiCameraAdapter adapter = new MultiCameraAdapter(this, device);
        adapter.setOnCameraClickListener(new MultiCameraAdapter.OnCameraClickListener() {
            @Override
            public void onCameraClick(View convertView, int position) {
                // Jumps without the page animation, then hides the grid so the chosen page is
                // seen.
                playerPager.setCurrentItem(position / 4, false);
                channelPanel.setVisibility(View.GONE);
            }
        });
        channelList.setLayoutManager(new GridLayoutManager(this, 2));
        channelList.setAdapter(adapter);
        mToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                channelPanel.setVisibility(isChannelPanelVisible() ? View.GONE : View.VISIBLE);
            }
        });
    }

    public boolean isChannelPanelVisible() {
        return channelPanel != null && channelPanel.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open grid and leaves the activity only when the grid is already
        // hidden.
        if (isChannelPanelVisible()) {
            channelPanel.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Follows rotation the same way initViewsAndEvents sets the first state, passing true in
        // portrait.
        setFullScreen(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }
}
