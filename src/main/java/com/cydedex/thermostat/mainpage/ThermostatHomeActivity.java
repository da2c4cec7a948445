/*
 * Hosts a thermostat's status and settings pages in a ViewPager, with two checkboxes acting as
 * tabs, and tints the screen by the device's work mode. The device item comes from the launch
 * extras, and its work_mode seeds the mode, which later event-bus messages can change. Tab clicks
 * move the pager and page changes check the matching box, so both paths end in updateModeColors,
 * which gives the checked tab's text the mode color. The toolbar settings icon opens a detail
 * screen for the current device item.
 */
package com.cydedex.thermostat.mainpage;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.j;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.ErrorEvent;
import com.cydedex.module.thermostat.ThermostatDetailFragment;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;
import java.util.List;

public class ThermostatHomeActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Root container whose background applyMode sets to the current mode color.
     */
    private LinearLayout rootLayout;
    private ViewPager viewPager;
    private DeviceItem devItem;
    private ThermostatStatusFragment statusFragment;
    private ThermostatSettingsFragment settingsFragment;
    /**
     * Left and right tab boxes for pager pages 0 and 1; onClick and onPageSelected keep one of
     * them checked.
     */
    private CheckBox cb1, cb2;
    private int mode;     //mode 取值当mode=0时，为auto,mode=1时，为滤冷,mode=2时,为滤热,mode=3时，为off
    /**
     * Pages in pager order: index 0 is the status page and index 1 the settings page. The adapter
     * reads this same list.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();

    /**
     * Recolors tab text only when exactly one box is checked: the checked one takes the mode color
     * and the other turns white. If both states match, or mode is outside 0 to 3, the colors stay
     * as they were.
     */
    public void updateModeColors() {
        if (this.cb1.isChecked() == this.cb2.isChecked()) {
            return;
        }
        switch (mode) {
            case 0:
                this.cb1.setTextColor(cb1.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_auto) : getResources().getColor(R.color.white));
                this.cb2.setTextColor(cb2.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_auto) : getResources().getColor(R.color.white));
                break;
            case 1:
                this.cb1.setTextColor(cb1.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_cool) : getResources().getColor(R.color.white));
                this.cb2.setTextColor(cb2.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_cool) : getResources().getColor(R.color.white));
                break;
            case 2:
                this.cb1.setTextColor(cb1.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_hot) : getResources().getColor(R.color.white));
                this.cb2.setTextColor(cb2.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_hot) : getResources().getColor(R.color.white));
                break;
            case 3:
                this.cb1.setTextColor(cb1.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_off) : getResources().getColor(R.color.white));
                this.cb2.setTextColor(cb2.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_off) : getResources().getColor(R.color.white));
                break;
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_thermostat_home);
        setTitle(R.string.txt_title_thermostat);

        // The launching intent must carry the device under "device_item"; the lines below pass it
        // to both fragments and read its work_mode.
        devItem = (DeviceItem) getSerializeFromExtra("device_item");
        cb1 = (CheckBox) findViewById(R.id.mCb_left);
        cb2 = (CheckBox) findViewById(R.id.mCb_right);
        cb1.setOnClickListener(this);
        cb2.setOnClickListener(this);
        statusFragment = ThermostatStatusFragment.newInstance(devItem);
        settingsFragment = ThermostatSettingsFragment.newInstance(devItem);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        fragments.add(statusFragment);
        fragments.add(settingsFragment);
        // The adapter holds this same fragments list, so pages are served in the order added
        // above.
        viewPager.setAdapter(new ThermostatPagerAdapter(getSupportFragmentManager(), fragments));
        viewPager.setOnPageChangeListener(this);
        rootLayout = (LinearLayout) findViewById(R.id.mRoot);
        // This runs after cb1, cb2 and rootLayout are looked up, because applyMode touches all
        // three.
        mode = devItem.work_mode;
        applyMode(mode);
    }

    /**
     * Stores the mode and paints the root background. A value outside 0 to 3 is still stored but
     * leaves the background unchanged. Called at start-up and when event 406 arrives.
     */
    public void applyMode(int m) {
        mode = m;
        switch (mode) {
            case 0:
                rootLayout.setBackgroundColor(ResourceHelper.getColor(R.color.bg_color_thermostat_mode_auto));
                break;
            case 1:
                rootLayout.setBackgroundColor(ResourceHelper.getColor(R.color.bg_color_thermostat_mode_cool));
                break;
            case 2:
                rootLayout.setBackgroundColor(ResourceHelper.getColor(R.color.bg_color_thermostat_mode_hot));
                break;
            case 3:
                rootLayout.setBackgroundColor(ResourceHelper.getColor(R.color.bg_color_thermostat_mode_off));
                break;
        }
        updateModeColors();
    }

    @Override
    public void onClick(View v) {
        // The setCurrentItem calls below fire onPageSelected whenever the page actually changes,
        // which sets the boxes again and recolors.
        updateModeColors();
        switch (v.getId()) {
            case R.id.mCb_left:
                // A CheckBox click toggles its own state, so the clicked box is forced back to
                // checked and the other is cleared.
                cb1.setChecked(true);
                cb2.setChecked(false);
                viewPager.setCurrentItem(0);
                break;
            case R.id.mCb_right:
                cb1.setChecked(false);
                cb2.setChecked(true);
                viewPager.setCurrentItem(1);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds one always-visible settings icon whose id is Menu.FIRST + 15, that is 16, which
        // onOptionsItemSelected matches.
        MenuItem item = menu.add(0, Menu.FIRST + 15, 0, "");
        item.setIcon(R.drawable.menu_icon_setting_white);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void onEventComming(ErrorEvent event) {
        super.onEventComming(event);
        // Event 406 carries a new mode in arg1 and reapplies the colors. Event 8 replaces the
        // device item when obj is non-null, so the settings screen later opens with the newer
        // item. Other codes get only the base handling above.
        switch (event.what) {
            case 406:
                applyMode(event.arg1);
                break;
            case 8:
                if (null != event.obj) {
                    devItem = (DeviceItem) event.obj;
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings icon opens StandardActivity, passing the current device item and the
        // fragment class to show.
        if (item.getItemId() == Menu.FIRST + 15) {
            Intent intent = new Intent(mContext, StandardActivity.class);
            intent.putExtra("device_item", devItem);
            intent.putExtra("extra_fragment", ThermostatDetailFragment.class);
            startActivity(intent);
            return true;
        }
        // Any other item closes this screen before the base handling runs.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // Keeps the tab boxes in step with swipes: page 0 checks cb1 and page 1 checks cb2.
        this.cb1.setChecked(arg0 == 0);
        this.cb2.setChecked(arg0 == 1);
        updateModeColors();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * Serves pages straight from the shared fragments list, so count and order follow that list.
     */
    public class ThermostatPagerAdapter extends j {
        private List<Fragment> fragments;

        public ThermostatPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int arg0) {
            return fragments.get(arg0);
        }
    }
}
