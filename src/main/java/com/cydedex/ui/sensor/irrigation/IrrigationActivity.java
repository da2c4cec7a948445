/*
 * Hosts the irrigation screens for one device and accessory. A tab bar with three buttons (water,
 * schedule, history) swaps among four fragments that are built once at start-up. The action bar
 * menu switches the schedule tab between its list and calendar pages, or opens a settings screen.
 * showFragment hides the page at currentPageCode and then adds or shows the requested page, so
 * each page keeps its state between switches. updateTitleAndMenu stores the page code in nType and
 * invalidates the menu, and onPrepareOptionsMenu then shows the one menu item that fits that page.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.event.ErrorEvent;
import com.cydedex.library.event.EventDispatcher;
import com.cydedex.support.widget.itemview.RadioItemView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.fragment.BaseActionBarActivity;

public class IrrigationActivity extends BaseActionBarActivity implements View.OnClickListener {

    /**
     * Read from the extra_type extra and used at start-up both as a fragment index (showFragment)
     * and as a tab index (selectItem).
     */
    private int initialType = 0;
    private DeviceItem deviceItem;
    private AccessItem accessItem;
    // page opened by the schedule tab: 1 = list, 2 = calendar
    private static int nScheduleMode = 1;
    /**
     * Index into fragments of the visible page. It stays -1 until the first showFragment call, so
     * that first call hides nothing.
     */
    private int currentPageCode = -1;
    private RadioItemView riv_water;
    private RadioItemView riv_schedule;
    private RadioItemView riv_history;

    /**
     * Indexed by page code: 0 water, 1 schedule list, 2 schedule calendar, 3 history. The schedule
     * tab reaches 1 or 2 through nScheduleMode.
     */
    private Fragment[] fragments;
    /**
     * Page code that decides which menu items onPrepareOptionsMenu shows. It is set by
     * updateTitleAndMenu and by the menu handlers.
     */
    private int nType = 0;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        super.initViewsAndEvents(savedInstanceState);
        setContentView(R.layout.fragment_irrigation);
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        accessItem = (AccessItem) getSerializeFromExtra("extra_access_item");
        initialType = getIntFromExtra("extra_type", 0);

        //init group buttons
        riv_water = findViewById(R.id.riv_water);
        riv_schedule = findViewById(R.id.riv_schedule);
        riv_history = findViewById(R.id.riv_history);

        // All four fragments get the same device and accessory here. showFragment adds each one to
        // the container only the first time it is shown.
        fragments = new Fragment[]{
                IrrigationWaterFragment.newInstance(deviceItem, accessItem),
                IrrigationListFragment.newInstance(deviceItem, accessItem),
                IrrigationCalendarFragment.newInstance(deviceItem, accessItem),
                IrrigationHistoryFragment.newInstance(deviceItem, accessItem)
        };

        showFragment(initialType);
        getSupportActionBar().setTitle(R.string.title_irrigation_water);

        //add click listeners
        riv_water.setOnClickListener(this);
        riv_schedule.setOnClickListener(this);
        riv_history.setOnClickListener(this);

        selectItem(initialType);
        // Replaces the water title set above with the title for initialType and sets nType so the
        // menu matches; for example, initialType 3 gives the history title and only the history
        // menu item.
        updateTitleAndMenu(initialType);
    }

    /**
     * Clears all three tabs, then highlights the one for a tab index from 0 to 2. Any other value
     * leaves no tab selected.
     */
    private void selectItem(int page) {
        riv_water.setSelected(false);
        riv_schedule.setSelected(false);
        riv_history.setSelected(false);

        switch (page) {
            case 0:
                riv_water.setSelected(true);
                break;
            case 1:
                riv_schedule.setSelected(true);
                break;
            case 2:
                riv_history.setSelected(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.riv_water:
                selectItem(0);
                showFragment(0);
                getSupportActionBar().setTitle(R.string.title_irrigation_water);
                updateTitleAndMenu(0);
                break;
            case R.id.riv_schedule:
                // Tapping the schedule tab while it is already highlighted returns at once, so the
                // page, title and menu are not rebuilt.
                if (riv_schedule.isSelected()) {
                    return;
                }
                selectItem(1);
                // Reopens whichever schedule page was last chosen from the menu: 1 for the list, 2
                // for the calendar. Because nScheduleMode is static, that choice also carries over
                // to later instances of this activity in the same process.
                showFragment(nScheduleMode);
                getSupportActionBar().setTitle(R.string.title_irrigation_schedule);
                updateTitleAndMenu(nScheduleMode);
                break;
            case R.id.riv_history:
                selectItem(2);
                showFragment(3);
                getSupportActionBar().setTitle(R.string.title_irrigation_history);
                updateTitleAndMenu(3);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_irrigation_group, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.option_setting:
                nType = 0;
                // Settings open in a generic host activity, which is told which fragment class to
                // show through the extra_fragment extra.
                Intent intent = new Intent(mContext, StandardActivity.class);
                intent.putExtra("extra_fragment", IrrigationSettingFragment.class);
                intent.putExtra("device_item", deviceItem);
                intent.putExtra("access_item", accessItem);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                return true;
            case R.id.option_list:
                nType = 1;
                // Remembers the list as the schedule page, so a later tap on the schedule tab
                // returns to it.
                nScheduleMode = 1;
                updateTitleAndMenu(1);
                showFragment(1);
                return true;
            case R.id.option_history:
                nType = 3;
                //委托
                EventDispatcher.post(new ErrorEvent(28));
                return true;
            case R.id.option_cal:
                nType = 2;
                // Remembers the calendar as the schedule page, so a later tap on the schedule tab
                // returns to it.
                nScheduleMode = 2;
                updateTitleAndMenu(2);
                showFragment(2);
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The variable names do not follow the ids: lists holds option_setting and history holds
        // option_cal, so read the switch below by id.
        MenuItem lists = menu.findItem(R.id.option_setting);
        MenuItem list = menu.findItem(R.id.option_list);
        MenuItem history = menu.findItem(R.id.option_cal);
        MenuItem seeHistory = menu.findItem(R.id.option_history);
        MenuItem statis = menu.findItem(R.id.option_statis);

        // Each known page code makes one item visible: 0 shows settings, 1 (list page) shows
        // option_cal, 2 (calendar page) shows option_list, and 3 shows option_history.
        // option_statis is hidden in every case, and any other value leaves visibility as it was.
        switch (nType) {
            case 0:
                lists.setVisible(true);
                history.setVisible(false);
                list.setVisible(false);
                seeHistory.setVisible(false);
                statis.setVisible(false);
                break;
            case 1:
                lists.setVisible(false);
                history.setVisible(true);
                list.setVisible(false);
                seeHistory.setVisible(false);
                statis.setVisible(false);
                break;
            case 2:
                lists.setVisible(false);
                history.setVisible(false);
                list.setVisible(true);
                seeHistory.setVisible(false);
                statis.setVisible(false);
                break;
            case 3:
                lists.setVisible(false);
                history.setVisible(false);
                list.setVisible(false);
                seeHistory.setVisible(true);
                statis.setVisible(false);
                break;
            default:
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pages 1 and 2 both get the schedule title. supportInvalidateOptionsMenu makes
     * onPrepareOptionsMenu run again with the new nType.
     */
    public void updateTitleAndMenu(int currentType) {
        nType = currentType;

        switch (currentType) {
            case 2:
                getSupportActionBar().setTitle(R.string.title_irrigation_schedule);
                break;
            case 1:
                getSupportActionBar().setTitle(R.string.title_irrigation_schedule);
                break;
            case 0:
                getSupportActionBar().setTitle(R.string.title_irrigation_water);
                break;
            case 3:
                getSupportActionBar().setTitle(R.string.title_irrigation_history);
                break;
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * position must be 0 to 3, an index into fragments. Hiding the old page and adding or showing
     * the new one happen in a single transaction, so they are committed together.
     */
    public void showFragment(int position) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (currentPageCode != -1) {
            //hide current page
            ft.hide(fragments[currentPageCode]);
        }

        Fragment fragment = fragments[position];
        // The first visit adds the fragment to main_activity_content. Later visits only show it
        // again, which keeps its view and state.
        if (!fragment.isAdded()) {
            //add new page
            ft.add(R.id.main_activity_content, fragment).commit();
        } else {
            ft.show(fragment).commit();
        }
        currentPageCode = position;
    }

}
