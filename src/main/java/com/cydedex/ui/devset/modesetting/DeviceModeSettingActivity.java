/*
 * Shows one settings page per device mode, each page pairing a mode from the fetched mode list
 * with the push-alarm settings at the same index for this device. loadModeSettings starts two
 * requests in parallel: the push-alarm query for the device and the mode-list fetch. Each callback
 * sets its own loaded flag, and the callback that finishes second calls refreshModePages. That
 * method dismisses the loading dialog and shows either the tabbed pages or the failure view.
 */
package com.cydedex.ui.devset.modesetting;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.library.activity.TabPagerAdapter;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceModeSettingActivity extends BaseActivity2 {
    /**
     * Read from the "extra_device_item" extra; its physical_id keys both the push-alarm query and
     * the result map that comes back.
     */
    private DeviceItem deviceItem;
    private List<PushAlarmItem> pushAlarmItems = new ArrayList<>();
    private Dialog loadingDialog;
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private View failedView;

    /**
     * Stays null until a non-empty mode list arrives, and refreshModePages treats null as a
     * failure.
     */
    private List<ModeInfo> modeInfos;
    /**
     * Both loaded flags are reset at the start of each load, and the pages are built only once
     * both are true.
     */
    private boolean modeInfoLoaded;
    private boolean switchValueLoaded;
    /**
     * Set only from the push-alarm error code; an error from the mode-list fetch is not recorded
     * here.
     */
    private boolean switchValueFailed;


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_mode_setting);
        this.viewPager = (ViewPager) findViewById(R.id.view_pager);
        this.tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        failedView = findViewById(R.id.get_data_failed);
        setTitle(R.string.title_txt_setting_item_mode_setting);
        deviceItem = (DeviceItem) getSerializeFromExtra("extra_device_item");
        showUserSceneMode();
        loadModeSettings();
    }

    private void loadModeSettings() {
        Logger.logInfoMessage("getDeviceModeSwitchValue()");
        switchValueLoaded = false;
        modeInfoLoaded = false;
        DeviceManager.getInstance().queryPushAlarms(deviceItem.physical_id, -1, new DeviceManager.PushAlarmCallback() {
            @Override
            public void onPushAlarms(int error, Map<String, List<PushAlarmItem>> items) {
                switchValueLoaded = true;
                switchValueFailed = !ResponseUtils.isSuccess(error);
                // On a missing entry, pushAlarmItems keeps its previous value (an empty
                // list at first), which yields zero pages.
                if (ResponseUtils.isSuccess(error)) {
                    if (items != null && items.containsKey(deviceItem.physical_id)) {
                        pushAlarmItems = items.get(deviceItem.physical_id);
                    }
                }
                // Whichever callback sees both flags true builds the pages, so they are shown
                // once, after both requests have returned.
                if (switchValueLoaded && modeInfoLoaded) {
                    refreshModePages();
                }
            }
        });

        LoginManager.fetchModeList(new HttpCallbacks.ItemCallback<ModeInfo>() {
            @Override
            public void onResult(int error, List<ModeInfo> items) {
                modeInfoLoaded = true;
                // An empty or null mode list leaves modeInfos as it was, and the error code is not
                // checked.
                if (items != null && items.size() > 0) {
                    if (modeInfos == null)
                        modeInfos = new ArrayList<>();
                    else
                        modeInfos.clear();
                    modeInfos.addAll(items);
                }
                if (switchValueLoaded && modeInfoLoaded) {
                    refreshModePages();
                }
            }
        });
    }

    private void showUserSceneMode() {
        Logger.logInfoMessage("getUserSceneMode()");
        viewPager.setVisibility(View.VISIBLE);
        failedView.setVisibility(View.GONE);
        // Only creates the loading dialog; showModePages dismisses it once both results are in.
        loadingDialog = DialogHelper.createDefaultLoadingDialog(this);
    }

    private void showModePages(boolean isSucces) {
        loadingDialog.dismiss();
        if (isSucces) {
            viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()) {

                @Override
                public Fragment[] getFragments() {
                    // Pages pair modes and alarm items by position, so the count is the length of
                    // the shorter list: three modes and two alarm items give two pages, for the
                    // first two modes.
                    int mMin = Math.min(modeInfos.size(), pushAlarmItems.size());
                    Fragment[] fragments = new Fragment[mMin];
                    for (int i = 0; i < mMin; i++) {
                        fragments[i] = DeviceModeSettingsFragment.newInstance(deviceItem, modeInfos.get(i).mode_type, pushAlarmItems.get(i));
                    }
                    return fragments;
                }

                @Override
                public int getCount() {
                    return Math.min(modeInfos.size(), pushAlarmItems.size());
                }

                @Override
                public CharSequence[] getTitles() {
                    CharSequence[] charSequences = new CharSequence[modeInfos.size()];
                    for (int i = 0; i < modeInfos.size(); i++) {
                        charSequences[i] = modeInfos.get(i).mode_name;
                    }
                    return charSequences;
                }
            });
            // Tabs stretch to fill the strip only when the pager has four or fewer pages.
            tabStrip.setShouldExpand(viewPager.getAdapter().getCount() <= 4);
            // Attached after the adapter is set, so the strip builds its tabs from the pager's
            // pages.
            tabStrip.setViewPager(viewPager);
        } else {
            viewPager.setVisibility(View.GONE);
            failedView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshModePages() {
        // no mode list was received or the push-alarm query failed: show the failure view instead of the pages
        showModePages(modeInfos != null && !switchValueFailed);
    }
}
