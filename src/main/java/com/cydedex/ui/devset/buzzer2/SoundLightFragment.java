/*
 * Hosts a two-tab pager for one device and accessory: an alarm page and a door-chime page, both
 * built from the same pair of items. It also adds a toolbar action that opens the accessory's
 * detail page. Tab labels come from string resources, in the same order as the pages array.
 */
package com.cydedex.ui.devset.buzzer2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.activity.TabPagerAdapter;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;
import com.cydedex.ui.devset.accessory.AccessoryDetailFragment;

public class SoundLightFragment extends BaseFragment2 {
	private DeviceItem device;
	private AccessItem accessItem;
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	private View rootView;
	private Fragment[] pages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, Android does not call onCreateOptionsMenu for this fragment, and the
		// settings action never appears.
		setHasOptionsMenu(true);
		device = serializeFromArguments("device_item");
		accessItem = serializeFromArguments("access_item");
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_tab_viewpager, null);
		return rootView;
	}

	@Override
	protected void onViewReady(Bundle savedInstanceState) {}

	/**
	 * The keys match those read in onCreate; the same device and accessory are passed on to both
	 * tab pages and to the detail page.
	 */
	public static SoundLightFragment newInstance(DeviceItem device, AccessItem accessItem) {
		SoundLightFragment fragment = new SoundLightFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", device);
		bundle.putSerializable("access_item", accessItem);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected void initViews() {
		setTitle(R.string.sound_light_alarm);

		// Initialize fragment pages
		pages = new Fragment[]{
				BuzzerAlarmFragment.newInstance(device,accessItem),
				DoorChimeFragment.newInstance(device,accessItem)
		};

		// Initialize tab strip
		tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);

		// Initialize view pager
		viewPager = (ViewPager)rootView.findViewById(R.id.view_pager);
		// Uses the child fragment manager because the pages are nested inside this fragment;
		// getFragments and getTitles must keep the same length and order.
		viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment[] getFragments() {
				return pages;
			}

			@Override
			public CharSequence[] getTitles() {
				// Index 0 labels the alarm page and index 1 labels the door-chime page, matching
				// the order of pages.
				return new CharSequence[] { getResources().getString(R.string.sound_light_setting_alarm_title), getResources().getString(R.string.sound_light_setting_door_chime_title) };
			}
		});

		// Bind viewpager to tabstrip
		tabStrip.setViewPager(viewPager);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 5 is the value that onOptionsItemSelected checks, so the two must change
		// together.
		menu.add(0, 5, 0, getString(R.string.txt_title_device_setting_general))
				.setIcon(R.drawable.menu_icon_setting).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 5) {
			pushFragment(AccessoryDetailFragment.newInstance(device, accessItem));
			return true;
		}
		// Any other item id is passed to the base class.
		return super.onOptionsItemSelected(item);
	}
}
