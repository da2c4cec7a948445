/*
 * Shows which permissions a shared device grants, as a grid of icons, and opens schedule editors
 * for the ones that have schedules. The device type picks one of the permission-id arrays, and
 * buildItemList maps those ids onto the static catalogue. The resulting copies feed an
 * AuthorAdapter. onCreate must set deviceItem before initViews and shareInfo before
 * fetchShareDetail, since each reads them. Share details are then requested through ShareApi with
 * an AuthorListCallback.
 */
package com.cydedex.devset;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.activity.ActbarActivity;
import com.cydedex.data.ChildDeviceItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.ShareInfo;
import com.cydedex.manager.DeviceManager;
import com.cydedex.manager.ShareApi;
import com.cydedex.support.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class AuthorMgrActivity extends ActbarActivity implements AdapterView.OnItemClickListener {
	// Permission ids: 1 playback, 2 alarm, 3 privacy, 4 two-way talk, 5 rotation, 6 lighting, 7 video download
	static final int[] defaultPerms = new int[]{1, 2, 3, 7};
	static final int[] typeThreePerms = new int[]{1, 2, 3, 4, 6, 7};
	static final int[] typeSixPerms = new int[] {1, 2, 3, 6, 7};
	static final int[] typeSevenPerms = new int[] {1, 2, 3, 5, 7};
	static final int[] typeFourteenPerms = new int[] {1, 2, 3, 6, 5, 7};
	static final int[] flaggedPerms = new int[]{1, 2, 3, 5, 7};
	/**
	 * Catalogue of every permission, keyed by its first argument. The last flag marks whether a
	 * tap opens a schedule screen, which is true for ids 1, 2 and 4 only.
	 */
	@SuppressLint("UseSparseArrays")
	static final ArrayList<AuthorItem> allItems = new ArrayList<AuthorItem>();
	static {
		allItems.add(new AuthorItem(1, R.drawable.ic_perm_video_replay, R.string.author_record_playback, "rb", true));
		allItems.add(new AuthorItem(2, R.drawable.ic_perm_pd, R.string.author_alarm, "al", true));
		allItems.add(new AuthorItem(3, R.drawable.ic_perm_privacy, R.string.author_privacy, "pb", false));
		allItems.add(new AuthorItem(4, R.drawable.ic_perm_messages, R.string.author_twoway_talk, "answering", true));
		allItems.add(new AuthorItem(5, R.drawable.ic_perm_plus, R.string.author_tilt_plus, "rotation", false));
		allItems.add(new AuthorItem(6, R.drawable.ic_perm_light, R.string.author_lighting, "lighting", false));
		allItems.add(new AuthorItem(7, R.drawable.ic_perm_video_upload, R.string.author_upload_video, "vdownload", false));
	}
	
	
	protected AuthorAdapter adapter;
	protected GridView gridView;
	protected TextView label1View;
	protected TextView label2View;
	protected ImageView icon1View;
	protected ImageView icon2View;
	protected ShareInfo shareInfo;
	protected DeviceItem deviceItem;
	
	private void initViews() {
		icon1View = (ImageView) findViewById(R.id.share_icon1);
		icon2View = (ImageView) findViewById(R.id.share_icon2);
		label1View = (TextView) findViewById(R.id.share_label1);
		label2View = (TextView) findViewById(R.id.share_label2);
		gridView = (GridView) findViewById(R.id.grid_view);
		List<AuthorItem> items = buildItemList();
		// With an empty list the grid is hidden and adapter stays null, so onItemClick is never
		// wired up.
		if (NetworkUtils.isEmpty(items)) {
			gridView.setVisibility(View.GONE);
		} else {
			adapter = new AuthorAdapter(this, items);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(this);
			gridView.setVisibility(View.VISIBLE);
		}
	}
	
	private void fetchShareDetail() {
		String friend = shareInfo.deviceId;
		ShareApi.getShareDetail(friend, new AuthorListCallback(this));
	}
	
	/**
	 * Items follow the order of the chosen id array, not the catalogue order, so type 14 lists
	 * lighting (6) before rotation (5).
	 */
	private List<AuthorItem> buildItemList() {
		final ArrayList<AuthorItem> items= new ArrayList<AuthorItem>();
		int [] actions;
		// Types 3 and 8 share one array. Every other type falls back to flaggedPerms or
		// defaultPerms, depending on capability 9.
		switch(deviceItem.getDeviceType()) {
		case 3:
		case 8:
			actions = typeThreePerms;
			break;
		case 6:
			actions = typeSixPerms;
			break;
		case 7:
			actions = typeSevenPerms;
			break;
		case 14:
			actions = typeFourteenPerms;
			break;
		default: {
				if (deviceItem.hasCapability(9)) {
					actions = flaggedPerms;
				} else {
					actions = defaultPerms;
				}
			}
			break;
		}
		
		// Each id is matched against the catalogue, and the inner loop stops at the first hit. An
		// id with no catalogue entry adds nothing.
		for (int action : actions) {
			for (AuthorItem item : allItems) {
				if (action ==  item.id) {
					// lighting is only offered for type 6 devices and type 8 children of a type 6 parent
					if (item.id == 6) {
						if (deviceItem.getDeviceType() == 8)
						{
							// Assumes a type-8 device is a ChildDeviceItem. For example, type 8
							// under a type-6 parent gives ids 1, 2, 3, 4, 6, 7. A plain type-3
							// device gets 1, 2, 3, 4, 7, because lighting is dropped.
							ChildDeviceItem childDevice = (ChildDeviceItem)deviceItem;
							if (childDevice.getParentDevice() != null && childDevice.getParentDevice().getDeviceType() == 6) 
								items.add(item.copy());
						}
						if (deviceItem.getDeviceType() == 6) 
							items.add(item.copy());
					}
					else
						items.add(item.copy());
					break;
				}
			}
		}
		return items;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_mangement);
		setTitle(R.string.title_activity_auth_mgr);
		deviceItem = DeviceManager.getDevice(getIntentExtraId());
		shareInfo = (ShareInfo) getIntent().getSerializableExtra("share_info");
		initViews();
		fetchShareDetail();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AuthorItem item = (AuthorItem) adapter.getItem(position);
		// Items 3, 5, 6 and 7 are not clickable, so taps on them are ignored.
		if (!item.clickable) 
			return ;
		Intent intent;
		// Ids 1, 2 and 4 all open ScheduleActivity with the same device and share extras. Only
		// schedule_type differs: 4, 1 and 8 respectively.
		switch (item.id) {
		case 1:
			intent = new Intent(this, ScheduleActivity.class);
			intent.putExtra("device_id", deviceItem.physicalId);
			intent.putExtra("share_info", shareInfo);
			intent.putExtra("schedule_type", 4);
			startActivity(intent);
			break;
		case 2:
			intent = new Intent(this, ScheduleActivity.class);
			intent.putExtra("device_id", deviceItem.physicalId);
			intent.putExtra("share_info", shareInfo);
			intent.putExtra("schedule_type", 1);
			startActivity(intent);
			break;
		case 4:
			intent = new Intent(this, ScheduleActivity.class);
			intent.putExtra("device_id", deviceItem.physicalId);
			intent.putExtra("share_info", shareInfo);
			intent.putExtra("schedule_type", 8);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
