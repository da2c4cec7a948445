/*
 * Shows a device's alerts as swipeable tabs of list fragments and lets the owner select and delete
 * entries. onCreate resolves the device from the intent extra or saved state, binds the toolbar
 * and tab views, builds the tabs, then leaves edit mode. That order matters because tab setup
 * needs the pager and strip, and setEditMode touches the buttons and every tab fragment. The
 * device type picks which set of tab ids is used, and a static table maps each id to its config.
 * One page listener is shared and attached only to the selected page, while select-all, delete and
 * refresh act on the pager's current item.
 */
package com.cydedex.alert;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import com.cydedex.R;
import com.cydedex.activity.BaseActivity;
import com.cydedex.data.DeviceItem;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.NetworkUtils;
import com.cydedex.support.widget.DeleteNumView;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class DevAlertActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Tab id sets. Array order is the order in which tabs are added, and so their pager order. The
	 * default set applies to any device type that setupTabs does not match.
	 */
	static final int[] defaultTabIds = { R.id.id_tab_btn1, R.id.id_tab_btn4,
			R.id.id_tab_btn2, R.id.id_tab_btn5, };
	static final int[] pendingTabIds = { R.id.id_tab_btn1, R.id.id_tab_btn3,
			R.id.id_tab_btn4, };
	static final int[] hiddenTabIds = { R.id.id_tab_btn6, };

	/**
	 * Maps each tab id to the config whose mask and emptyTip are passed to that tab's fragment.
	 * Every id in the three sets above has an entry.
	 */
	static final SparseArray<TabConfig> tabConfigs = new SparseArray<TabConfig>();
	static {
		tabConfigs.put(R.id.id_tab_btn1, new TabConfig(R.drawable.abc_motion_tab, R.string.id_msg_txt_motion, 0, 2131165981));
		tabConfigs.put(R.id.id_tab_btn4, new TabConfig(R.drawable.abc_voice_tab, R.string.id_msg_txt_sound_alert, 65537,  2131165981));
		tabConfigs.put(R.id.id_tab_btn2, new TabConfig(R.drawable.abc_device_tab, R.string.id_device_alert, 12288, R.string.id_device_no_alert));
		tabConfigs.put(R.id.id_tab_btn5, new TabConfig(2130837666, R.string.id_face_alert, Integer.MIN_VALUE,  R.string.id_face_alert_no));
		tabConfigs.put(R.id.id_tab_btn3, new TabConfig(2130837657, R.string.id_pending_alert, 3200, 2131165981));
		tabConfigs.put(R.id.id_tab_btn6, new TabConfig(R.drawable.abc_motion_tab, R.string.id_msg_txt_motion, 0x80000001, R.string.id_hidden_no_alert));
	}

	protected DeviceItem deviceItem = null;
	/**
	 * Starts true so that the setEditMode(false) call at the end of onCreate passes the equality
	 * check and actually applies the non-edit visibilities.
	 */
	protected boolean editMode = true;
	protected View toolbar, backButton, editButton, doneButton,
			selectAllButton;
	protected DeleteNumView deleteNumView;
	private PagerSlidingTabStrip tabStrip;
	protected ViewPager viewPager;
	final List<AlertTab> tabs = new ArrayList<AlertTab>();

	/**
	 * A single listener that selectPage moves between fragments, so only the selected page holds
	 * it.
	 */
	final AlertPageListener pageChangeListener = new DevAlertPageListener(this);

	//
	// Lifecycle
	//

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the extra yields null, falls back to the copy stored by onSaveInstanceState.
		// setupTabs dereferences deviceItem, so it must be resolved by then.
		deviceItem = (DeviceItem)getSerializeFromExtra("device_item");
        if (deviceItem == null) {
            if (savedInstanceState != null) {
                deviceItem = (DeviceItem) savedInstanceState.getSerializable("savedInstanceState_deviceitem");
            }
        }
		setContentView(R.layout.activity_dev_alert_new);
		bindViews();
		findTabViews();
		setupTabs();
		setEditMode(false);
	}

	@Override
	protected void onDestroy() {
		// Drops the references to the tab fragments before the activity is torn down.
		tabs.clear();
		super.onDestroy();
	}

	//
	// Tabs
	//

	private void setupTabs() {
		int[] ids = defaultTabIds;
		// Types 3 and 8 use the pending set. Type 6 shows a single hidden-alert tab and removes
		// the strip. Any other type uses the default set.
		switch (deviceItem.getDeviceType()) {
		case 3:
		case 8:
			ids = pendingTabIds;
			break;
		case 6:
			ids = hiddenTabIds;
			tabStrip.setVisibility(View.GONE);
			break;
		}
		for (int id : ids) {
			TabConfig config = tabConfigs.get(id);
			AlertTab tab = new AlertTab(config);
			// These two ids get OtherAlertListFragment with a fixed 0 in place of the config's
			// mask. The rest get AlertListFragment built with the config's mask.
			if (id == R.id.id_tab_btn5 || id == R.id.id_tab_btn6) {
				tab.fragment = OtherAlertListFragment.create(deviceItem, 0, config.emptyTip);
			} else {
				tab.fragment = AlertListFragment.newInstance(deviceItem, config.mask, config.emptyTip);
			}
			tabs.add(tab);
		}
		// The adapter is created after tabs is filled, and the strip is attached last so that it
		// sees the adapter's pages.
		viewPager.setAdapter(new AlertPagerAdapter(this, getSupportFragmentManager()));
		tabStrip.setViewPager(viewPager);
	}

	// Lay cac view tren man hinh ra de hien
	private void findTabViews() {
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.id_tab);
		viewPager = (ViewPager) findViewById(R.id.id_pager);
		deleteNumView = (DeleteNumView) findViewById(R.id.id_delnumview);
		deleteNumView.setOnClickListener(this);
	}

	protected void selectPage(int position) {
		// Out-of-range positions are ignored; for example, 3 is ignored when only three tabs
		// exist.
		if (position < 0 || position >= tabs.size()) {
			return;
		}
		for (int i = 0; i < tabs.size(); i++) {
			AlertListFragment page = tabs.get(i).fragment;
			if (i == position) { // Update Tab properties
				page.setListener(pageChangeListener);
				// In edit mode the counter mirrors the page's selection. Otherwise the edit button
				// is offered only if the page has items.
				if (editMode) {
					deleteNumView.setDeleNum(page.getSelectedItems().size());
				} else {
					boolean show = !NetworkUtils.isEmpty(page
							.getItems());
					updateEditButton(show);
				}
			} else {
				page.setListener(null);
			}
		}
	}

	//
	// Edit mode
	//

	public void setEditMode(boolean edit) {
		if (editMode == edit) {
			return;
		}
		// Edit mode hides the toolbar, back and edit buttons and shows done, select-all and the
		// delete counter. Leaving edit mode reverses each of these.
		toolbar.setVisibility(edit ? View.GONE : View.VISIBLE);
		backButton.setVisibility(edit ? View.GONE : View.VISIBLE);
		editButton.setVisibility(edit ? View.GONE : View.VISIBLE);
		doneButton.setVisibility(edit ? View.VISIBLE : View.GONE);
		selectAllButton.setVisibility(edit ? View.VISIBLE : View.GONE);
		deleteNumView.setVisibility(edit ? View.VISIBLE : View.GONE);
		for (int i = 0; i < tabs.size(); i++) {
			AlertListFragment page = tabs.get(i).fragment;
			page.setEditMode(edit);
		}
		// Assigned after the loop, so every fragment already matches the new mode.
		editMode = edit;
	}

	final void updateEditButton(boolean isOwner) {
		// The button is visible only when the device is known, the user owns it, and the caller's
		// condition (named isOwner here) is true. Anything else hides it.
		if (deviceItem != null && deviceItem.isOwner() && isOwner) {
			editButton.setVisibility(View.VISIBLE);
		} else {
			editButton.setVisibility(View.GONE);
		}
	}

	private void bindViews() {
		toolbar = findViewById(R.id.id_toolbar_layout);
		backButton = findViewById(R.id.id_top_title_txt);
		editButton = findViewById(R.id.id_edit);
		doneButton = findViewById(R.id.id_done);
		selectAllButton = findViewById(R.id.id_selectall);
		backButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
	}

	//
	// Event handler
	//

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_top_title_txt:
			onBackPressed();
			break;
		case R.id.id_edit:
			setEditMode(true);
			break;
		case R.id.id_done:
			setEditMode(false);
			break;
		case R.id.id_selectall:
			// Indexes tabs by the pager's current item, so the pager pages must stay in tabs
			// order.
			AlertListFragment page = tabs.get(viewPager.getCurrentItem()).fragment;
			page.selectAll();
			deleteNumView.setDeleNum(page.getSelectedItems().size());
			break;
		case R.id.id_delnumview:
			// Deletion waits for the user's confirmation, which DeleteConfirmListener handles.
			DialogUtils.showConfirmDialog(this, R.string.id_sure_delete_image, R.string.sure, R.string.cancel,
					new DeleteConfirmListener(this));
			break;
		}
	}

	final void refreshCurrentPage() {
		AlertTab tab = tabs.get(viewPager.getCurrentItem());
		tab.fragment.refresh();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the key that onCreate reads back.
		outState.putSerializable("savedInstanceState_deviceitem", deviceItem);
		
	}
}
