/*
 * Shows a hub lock's lock and unlock alerts in a pull-to-refresh list, with an empty tip in place
 * of the list when there is nothing to show. Pull-down and the first load fetch the fingerprint
 * list through FingerPrintRepository and only then query the newest alarms from AlarmManager.
 * Pull-up requests alarms starting at the create_time of the last shown row and appends them. Each
 * row names who acted: the fingerprint name when finger_id matches a loaded fingerprint, otherwise
 * the user name. It also shows a date header only where the day changes, and a lock or unlock
 * icon.
 */
package com.cydedex.smartlock;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.fingerprint.FingerListResponse.FingerItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.session.AlarmManager;
import com.cydedex.session.AlarmManager.OnAlarmListResultListener;
import com.cydedex.smartlock.FingerPrintRepository.FingerPrintListCallback;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase.Mode;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for show all alerts for this hublock
 */
public class SmartLockAlertActivity extends BaseActivity {

	/* List view for alert: support pull to refresh now */
	private PullToRefreshListView listView;

	/* list adapter */
	private AlertAdapter adapter;

	/* Device item for this time line */
	private DeviceItem deviceItem;

	/* id for the fingerprint */
	private String fingerId = "";

	/**
	 * Shown in place of the list by showListOrTip when there are no rows.
	 */
	private LinearLayout emptyTipView;

	/**
	 * Set on each successful fingerprint load and null before then; getView checks it before
	 * looking names up.
	 */
	private List<FingerItem> fingerprints;

	/**
	 * Scans the whole list, so when several entries share the id the last one wins; returns ""
	 * when none matches.
	 */
	public String findFingerName(AlarmItem item,
			List<FingerItem> fingerprints) {
		String name = "";
		for (FingerItem fingerItem : fingerprints) {
			if (fingerItem.getFinger_id().contentEquals(
					item.finger_id)) {
				name = fingerItem.getFinger_name();
			}
		}
		return name;
	}

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_smart_lockalert);
		setTitle(R.string.txt_smartlock_title_alert);
		deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
		adapter = new AlertAdapter();
		listView = (PullToRefreshListView) findViewById(R.id.mLv_alarm);
		emptyTipView = (LinearLayout) findViewById(R.id.mLL_tip);
		listView.setAdapter(adapter);
		// BOTH enables pull-down for the newest page and pull-up for older ones.
		listView.setMode(Mode.BOTH);
		listView.setOnRefreshListener(refreshListener);
		// The first load takes the same path as a pull-down.
		loadLatestAlarms();
	}

	/* Refresh listener for list view */
	private OnRefreshListener2 refreshListener = new OnRefreshListener2() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase refreshView) {
			loadLatestAlarms();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase refreshView) {
			loadOlderAlarms();
		}
	};

	/**
	 * Load latest alarm for this hublock
	 */
	private void loadLatestAlarms() {
		// Alarms are queried only after the fingerprint load succeeds; on failure the spinner
		// stops, a toast shows and the current rows stay.
		FingerPrintRepository.getInstance().loadFingerPrints(deviceItem,
				new FingerPrintListCallback() {
					@Override
					public void onResult(boolean success,
							List<FingerItem> fingerPrints) {
						if (success) {
							fingerprints = fingerPrints;
							// fingerId stays "" in this class and is passed as the fingerprint
							// filter, and 0L is the start time used for the newest page.
							AlarmManager.getInstance().queryLatestAlarms(
									deviceItem.hub_id,
									deviceItem.physical_id, null, fingerId, 0L,
									new LatestAlarmCallback());
						} else {
							listView.onRefreshComplete();
							showToast(getString(R.string.tip_operation_failed));
						}
					}
				});

	}

	/**
	 * Load older alarm for this hublock
	 */
	private void loadOlderAlarms() {
		// With no rows there is no time to page from, so the spinner stops and the empty tip is
		// shown.
		if (adapter.getAlerts().isEmpty()) {
			listView.onRefreshComplete();
			showListOrTip(false);
			return;
		}
		// The create_time of the last row is the start time of the next page.
		long ts = adapter.getAlerts().get(adapter.getAlerts().size() - 1).create_time;
		AlarmManager.getInstance().queryLatestAlarms(deviceItem.hub_id,
				deviceItem.physical_id, null, fingerId, ts,
				new OlderAlarmCallback());
	}

	/**
	 * Switch between list view if the list is not empty and tip if list is
	 * empty
	 */
	private void showListOrTip(boolean haveList) {
		listView.setVisibility(haveList ? View.VISIBLE : View.GONE);
		emptyTipView.setVisibility(haveList ? View.GONE : View.VISIBLE);
	}

	/**
	 * Callback for older alarm request
	 */
	private class OlderAlarmCallback implements OnAlarmListResultListener {

		@Override
		public void onAlarmListResult(int requestType, List<AlarmItem> alarms,
				int count) {
			// The spinner stops for every reply; a failed or empty page leaves the list unchanged.
			listView.onRefreshComplete();
			if (ResponseUtils.isSuccess(requestType)) {
				if (alarms.isEmpty()) {
					return;
				}
				// The query starts at the last shown alarm, so skip it if repeated
				if (alarms.get(0).id.contentEquals(adapter.getAlerts()
						.get(adapter.getAlerts().size() - 1).id)) {
					// E.g. last shown id "a9" and a page of ["a9","b1"]: "a9" is dropped and only
					// "b1" is appended.
					alarms.remove(0);
				}
				// Appends in place to whatever list the adapter currently holds, which after
				// setAlerts is the list AlarmManager returned.
				adapter.appendAlerts(alarms);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
			}
		}
	}

	/**
	 * Callback for latest alarm request
	 */
	private class LatestAlarmCallback implements OnAlarmListResultListener {

		@Override
		public void onAlarmListResult(int requestType, List<AlarmItem> alarms,
				int count) {
			listView.onRefreshComplete();
			if (ResponseUtils.isSuccess(requestType)) {
				// The returned list replaces the adapter's list itself rather than being copied
				// in.
				adapter.setAlerts(alarms);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				// An empty newest page shows the tip instead of the list.
				showListOrTip(!alarms.isEmpty());
			} else {
				// On failure the view matches the rows already held, so earlier results stay
				// visible.
				showListOrTip(!adapter.getAlerts().isEmpty());
			}
		}
	}

	/**
	 * Adapter for alert list
	 */
	class AlertAdapter extends BaseAdapter {
		/**
		 * Starts empty, not null, so getCount and loadOlderAlarms work before the first reply.
		 */
		List<AlarmItem> alerts = new ArrayList<AlarmItem>();

		private void setAlerts(List<AlarmItem> alerts) {
			this.alerts = alerts;
		}

		private void appendAlerts(List<AlarmItem> alerts) {
			this.alerts.addAll(alerts);
		}

		private List<AlarmItem> getAlerts() {
			return alerts;
		}

		/**
		 * True for the first row, or when the GMT day string differs from the previous row's; e.g.
		 * rows at 23:50 and 00:10 GMT on the next day put a header on the second row.
		 */
		boolean showDateHeader(List<AlarmItem> alarms, int position) {
			if (position == 0) {
				return true;
			}
			return !TimeUtils.formatGmtValue("MMM dd, yyyy",
					alarms.get(position - 1).create_time).contentEquals(
					TimeUtils.formatGmtValue("MMM dd, yyyy",
							alarms.get(position).create_time));
		}

		@Override
		public int getCount() {
			return alerts.size();
		}

		@Override
		public Object getItem(int i) {
			// Rows read alerts directly, so getItem is not used and returns null.
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View v, ViewGroup vg) {
			AlertViewHolder holder;

			// Inflates a row only when none is offered to recycle, caching its four views in the
			// tag.
			if (v == null) {
				holder = new AlertViewHolder();
				v = View.inflate(SmartLockAlertActivity.this,
						R.layout.item_layout_lockalarm, null);
				holder.dateText = (TextView) v.findViewById(R.id.tv_item_date);
				holder.iconView = (ImageView) v
						.findViewById(R.id.alarm_type_icon);
				holder.typeText = (TextView) v.findViewById(R.id.tv_alarm_type);
				holder.descText = (TextView) v.findViewById(R.id.tv_alarm_desc);

				v.setTag(holder);
			} else {
				holder = (AlertViewHolder) v.getTag();
			}
			AlarmItem alarm = alerts.get(i);
			String fingerName = "";
			String userName = alarm.from_username;
			// A fingerprint name is looked up only when the alarm has a finger_id and fingerprints
			// have been loaded.
			if (!TextUtils.isEmpty(alarm.finger_id)
					&& fingerprints != null && !fingerprints.isEmpty()) {
				fingerName = findFingerName(alarm,
						fingerprints);
			}
			// Priority is the fingerprint name, then the user name, then the time alone.
			if (!TextUtils.isEmpty(fingerName)) {
				holder.typeText
						.setText(TimeUtils
								.formatGmtValue("hh:mm:ss a", alarm.create_time)
								+ " by " + fingerName);
			} else if (!TextUtils.isEmpty(userName)) {
				holder.typeText
						.setText(TimeUtils
								.formatGmtValue("hh:mm:ss a", alarm.create_time)
								+ " by " + userName);
			} else {
				holder.typeText.setText(TimeUtils.formatGmtValue("hh:mm:ss a",
						alarm.create_time));
			}

			holder.dateText.setText(TimeUtils.formatGmtValue("MMM dd, yyyy",
					alerts.get(i).create_time));
			holder.dateText.setVisibility(showDateHeader(alerts, i) ? View.VISIBLE
					: View.GONE);
			// The description pairs the time with the device name that AlarmItem resolves against
			// this device item.
			holder.descText.setText(String.format("%s - %s",
					TimeUtils.formatGmtValue("hh:mm:ss a",
							alerts.get(i).create_time),
					alerts.get(i).getDeviceName(deviceItem)));
			// Type 38 shows the unlock icon, every other type the lock icon
			holder.iconView
					.setImageResource(alerts.get(i).type == 38 ? R.drawable.icon_alarm_smartlock_unlock
							: R.drawable.icon_alarm_smartlock_lock);
			return v;
		}

		class AlertViewHolder {
			public TextView dateText = null;

			public ImageView iconView = null;

			public TextView typeText = null;

			public TextView descText = null;
		}
	}
}
