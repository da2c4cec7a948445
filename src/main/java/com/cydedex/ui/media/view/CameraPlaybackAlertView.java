/*
 * Lists a device's alarm events for one day, either in a pull-to-refresh vertical list or in a
 * horizontal scroll grid, with both backed by one AlarmListAdapter2. init must run first, because
 * it stores the device, the orientation flag, the view type and the clicked alarm, and then builds
 * the adapter. selectDay, a filter choice or a pull gesture then calls loadAlerts or
 * loadAlertsByType, which ask AlarmManager for a page bounded by dayStartTime and a cursor.
 * AlertLoadCallback filters the result by view type, merges it into the adapter, moves the cursor
 * forward and switches the progress, footer and list views. Taps report an alarm's time or the
 * alarm itself to the registered listeners, and long presses offer the alarm's recognised faces.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cydedex.R;
import com.cydedex.common.TimeRange;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.FaceSearchResponse.FaceSearchData.RegisteredFace;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.face.FaceProfileFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.AlarmManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.HorizontalScrollGridView;
import com.cydedex.support.widget.PlayAlarmFacesPopupWnd;
import com.cydedex.support.widget.PlayAlarmFilterPopupWnd;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.event.adapter.AlarmListAdapter2;

import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;

public class CameraPlaybackAlertView extends LinearLayout implements AdapterView.OnItemClickListener, HorizontalScrollGridView.OnSelectListener, View.OnClickListener, AdapterView.OnItemLongClickListener {

	private View filterButton;
	private View verticalLayout;
	private PullToRefreshListView listView;
	private ProgressBar verticalProgress;

	private View emptyView;

	private View footerView;

	private View horizontalLayout;
	private HorizontalScrollGridView gridView;
	private ProgressBar horizontalProgress;

	private AlarmListAdapter2 adapter;
	private DeviceItem deviceItem;
	private AlarmItem alarmItem;

	private PlayAlarmFilterPopupWnd filterPopup;
	private PlayAlarmFacesPopupWnd facesPopup;

	private OnTimeSelectListener timeListener;
	private OnAlarmItemClickListener itemClickListener;

	/**
	 * Type and event chosen in the filter popup; every query passes both, and an empty value means
	 * no filter was chosen.
	 */
	private String filterType = "";
	private String filterEvent = "";
	private AlarmManager alarmLoader = null;
	/**
	 * Paging cursor in seconds, taken from the create_time of the last item loaded (divided by
	 * 1000); reset() sets it back to 0.
	 */
	private long lastLoadedTime = 0;
	/**
	 * Start of the selected day in seconds, because selectDay divides its millisecond value by
	 * 1000.
	 */
	private long dayStartTime = 0;
	private boolean isVertical = true;

	private long selectedDayTime = 0;// 当前选中的一天

	private boolean isSelecting = false;

	/**
	 * With 0, queries are sent and taps report times. With any other value, no query is sent, data
	 * arrives through setData, and taps go to itemClickListener.
	 */
	private int viewType = 0;

	private int targetPos = -1;

	/**
	 * Last type passed to loadAlertsByType; the pull handlers check it to decide which loader to
	 * call again.
	 */
	private String aiType = "";

	public CameraPlaybackAlertView(Context context) {
		this(context, null);
	}

	public CameraPlaybackAlertView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CameraPlaybackAlertView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context, R.layout.media_view_playback_alert, this);
		filterButton = findViewById(R.id.tv_filter);
		verticalLayout = findViewById(R.id.alert_vertical);
		listView = (PullToRefreshListView) findViewById(R.id.dev_play_alert_list_view);
		verticalProgress = (ProgressBar) findViewById(R.id.pbar_loading_vertical);
		emptyView = findViewById(R.id.tv_no_content);

		// BOTH turns on pull-down, which reloads the day, and pull-up, which loads the next page.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		footerView = LayoutInflater.from(context).inflate(R.layout.layout_camera_play_back_alert_footer, null);
		// The footer is added to the inner ListView and stays hidden until a load result decides
		// whether to show it.
		listView.getRefreshableView().addFooterView(footerView);
		footerView.setVisibility(View.GONE);

		horizontalLayout = findViewById(R.id.alert_horizontal);
		gridView = (HorizontalScrollGridView) findViewById(R.id.alert_horizontal_scroll_grid_view);
		horizontalProgress = (ProgressBar) findViewById(R.id.pbar_loading_horizontal);

		filterButton.setOnClickListener(this);

	}

	public void init(DeviceItem devItem, boolean isVertical, int viewtype, AlarmItem clicked) {
		deviceItem = devItem;
		this.isVertical = isVertical;
		this.viewType = viewtype;
		this.alarmItem = clicked;
		setupAdapter();
	}

	public List<AlarmItem> getList() {
		if (adapter != null) {
			return adapter.copyAlarmItems();
		}

		return null;
	}

	protected void loadAlerts(boolean isRefresh) {
		if (isRefresh) {
			footerView.setVisibility(View.GONE);
		}

		// A refresh starts from the end of the day, dayStartTime plus 86400 seconds; a next page
		// continues from lastLoadedTime. For example, dayStartTime 1000000 gives a refresh cursor
		// of 1086400.
		long nextPage = isRefresh ? (dayStartTime + 24 * 3600) : lastLoadedTime;

		// The singleton is fetched on first use; the second null check stops the load if
		// getInstance returned null.
		if (alarmLoader == null) {
			alarmLoader = AlarmManager.getInstance();
		}

		if (alarmLoader == null) {
			return;
		}
		if (viewType == 0) {
			// Only view type 0 sends a query; the callback keeps isRefresh so it knows whether to
			// replace or add to the list.
			alarmLoader.queryAlarmsSorted(deviceItem.physical_id, null, null, filterEvent, filterType, nextPage, dayStartTime, nextPage, new AlertLoadCallback(isRefresh));
		}

	}

	/**
	 * Works like loadAlerts, but stores the type in aiType for later pull gestures and queries
	 * through queryAlarmsWithPage.
	 */
	protected void loadAlertsByType(boolean isRefresh, String type) {
		aiType = type;
		if (isRefresh) {
			footerView.setVisibility(View.GONE);
		}

		long nextPage = isRefresh ? (dayStartTime + 24 * 3600) : lastLoadedTime;

		if (alarmLoader == null) {
			alarmLoader = AlarmManager.getInstance();
		}

		if (alarmLoader == null) {
			return;
		}

		if (viewType == 0) {
			alarmLoader.queryAlarmsWithPage(deviceItem.physical_id, null, null, filterEvent, filterType, type, nextPage, dayStartTime, nextPage, new AlertLoadCallback(isRefresh));
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_filter:
			View root = getRootView();
			// A new popup is built on each tap and anchored to the root view.
			filterPopup = new PlayAlarmFilterPopupWnd(getContext(), root);
			filterPopup.setOnFilterListener(new PlayAlarmFilterPopupWnd.OnFilterListener() {

				@Override
				public void onFilterResult(String type, String event) {
					filterType = type;
					filterEvent = event;
					if (verticalProgress != null) {
						listView.setVisibility(View.GONE);
						verticalProgress.setVisibility(View.VISIBLE);
					}
					// A filter change hides the list behind the progress bar and reloads from the
					// end of the current day.
					loadAlerts(true);
				}

				@Override
				public void onDismiss() {

				}
			});
			filterPopup.show();
			break;
		}
	}

	@Override
	public void dismiss() {
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// A vertical instance is visible only in portrait, and a horizontal instance hides on any
		// configuration change.
		if (isVertical) {
			setVisibility(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
		} else {
			setVisibility(View.GONE);
		}
	}

	protected void setupAdapter() {
		if (viewType == 0) {
			// The three-argument constructor is used for view type 0 and the four-argument one for
			// other types; view mode 2 is the grid and 1 is the list.
			adapter = new AlarmListAdapter2(getContext(), null, alarmItem);
		} else {
			adapter = new AlarmListAdapter2(getContext(), null, alarmItem, 1);
		}

		if (!isVertical) {
			adapter.setViewMode(2);

			verticalLayout.setVisibility(View.GONE);
			horizontalLayout.setVisibility(View.VISIBLE);
			if (horizontalProgress != null) {
				gridView.setVisibility(View.GONE);
				horizontalProgress.setVisibility(View.VISIBLE);
			}
			// In grid mode, no refresh listener is attached, so the grid is filled only through
			// selectDay or setUpdateDeviceItem.
			gridView.setAdapter(adapter);
			gridView.setOnSelectListener(this);
		} else {
			adapter.setViewMode(1);
			verticalLayout.setVisibility(View.VISIBLE);
			horizontalLayout.setVisibility(View.GONE);
			if (verticalProgress != null) {
				// The list is hidden and the progress bar shown until the first load result
				// arrives.
				listView.setVisibility(View.GONE);
				verticalProgress.setVisibility(View.VISIBLE);
			}

			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.getRefreshableView().setOnItemLongClickListener(this);
			listView.setOnRefreshListener(refreshListener);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position is moved down by one before the adapter is indexed, while
		// setTargetPosition gets the original value; for example, a tap at 3 reads item 2 and
		// marks target 3.
		position -= 1;
		if (position >= 0 && position < adapter.getCount()) {
			adapter.setTargetPosition(position + 1);
			adapter.notifyDataSetChanged();
			// validatePosition may change the index, and a negative result ends the handling.
			position = adapter.validatePosition(position);
			if (position >= 0 && adapter.copyAlarmItems() != null && adapter.copyAlarmItems().get(position) != null) {
				if (viewType == 0) {
					long dateTime = adapter.copyAlarmItems().get(position).create_time;
					if (timeListener != null) {
						timeListener.onTimeSelected(dateTime);
					}
					// Posts event 424 with the tapped item as its payload.
					PermissionResultPoster.postResult(new EventMessage(424, adapter.getItem(position)));
				} else {
					if (itemClickListener != null) {
						itemClickListener.onAlarmClick(adapter.copyAlarmItems().get(position));
					}
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
		// The same one-row shift as in onItemClick.
		i -= 1;
		if (i >= 0 && i < adapter.getCount()) {
			i = adapter.validatePosition(i);
			if (i >= 0) {
				List<AlarmItem> list = adapter.copyAlarmItems();
				if (list != null) {

				} else {

					return true;
				}
				AlarmItem alarmItem = list.get(i);
				// The faces popup opens only for an alarm that has people in people_list and no
				// entries in stranger_list.
				if (alarmItem == null || SystemUtils.isListEmpty(alarmItem.people_list) || !SystemUtils.isListEmpty(alarmItem.stranger_list)) {
					return true;
				}

				View root = getRootView();
				facesPopup = new PlayAlarmFacesPopupWnd(getContext(), root, alarmItem.people_list);
				facesPopup.setOnFilterListener(new PlayAlarmFacesPopupWnd.OnSelectListener() {
					@Override
					public void onSelectResult(RegisteredFace faceItem) {
						Intent intent = new Intent(getContext(), StandardActivity.class);
						// The face profile fragment is opened through StandardActivity, with the
						// chosen face passed under the "device_item" extra.
						intent.putExtra("extra_fragment", FaceProfileFragment.class);
						intent.putExtra("device_item", faceItem);
						getContext().startActivity(intent);
					}

					@Override
					public void onDismiss() {

					}
				});
				facesPopup.show();
			}
		}
		// Returning true consumes the long press in every case, so the item click does not fire as
		// well.
		return true;
	}

	@Override
	public void onSelected(int position, boolean fromUser) {
		// Grid positions index the adapter directly, with no header shift.
		if (position >= 0 && adapter.copyAlarmItems() != null && adapter.copyAlarmItems().get(position) != null) {
			long dateTime = adapter.copyAlarmItems().get(position).create_time;
			if (timeListener != null) {
				timeListener.onTimeSelected(dateTime);
			}
		}
	}

	protected class AlertLoadCallback implements AlarmManager.OnAlarmListResultListener {
		private boolean isRefresh;

		public AlertLoadCallback(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		@Override
		public void onAlarmListResult(int result, List<AlarmItem> lst, int remain) {
			if (ResponseUtils.isSuccess(result)) {
				Logger.logInfo("---------lst----:" + lst.size() + " remain:" + remain);

				// Iterator.remove filters lst in place: view type 0 keeps only alarms whose
				// cloud_playback is nonzero, and other types keep only alarms whose view_type is
				// 0.
				if (viewType == 0) {
					Iterator<AlarmItem> it = lst.iterator();
					while (it.hasNext()) {
						AlarmItem ai = it.next();
						if (ai.cloud_playback == 0) {
							it.remove();
						}
					}

				} else {
					Iterator<AlarmItem> it = lst.iterator();
					while (it.hasNext()) {
						AlarmItem ai = it.next();
						Logger.logInfo("ai.view_type:" + ai.view_type);
						if (ai.view_type != 0) {
							it.remove();
						}
					}

				}

				// 筛选后加载新数据进行排序；非筛选状态则以请求回数据排序为基础
				if (filterType == "" && !lst.isEmpty()) {
					adapter.setAlarmSequence(lst);
				}
				Logger.logInfo("---------lst----:" + lst.size() + " remain:" + remain);

				if (!SystemUtils.isListEmpty(lst)) {
					// create_time is in milliseconds; for example, a last item at 5000000 sets the
					// cursor to 5000 seconds.
					lastLoadedTime = lst.get(lst.size() - 1).create_time / 1000;
				}

				// A refresh replaces the adapter's contents and a next page adds to them, with
				// view type 0 using its own setter and filter methods for each case.
				if (isRefresh) {
					if (viewType == 0) {
						adapter.setAlarmItems(lst);
					} else {
						adapter.replaceAlarmItems(lst);
					}
				} else {
					if (viewType == 0) {
						adapter.filterAlarmItems(lst);
					} else {
						adapter.appendAlarmItems(lst);
					}
				}

				// The footer is shown when the list is empty or remain is negative, and hidden
				// when there are items and remain is 0 or more.
				if (!SystemUtils.isListEmpty(CameraPlaybackAlertView.this.getList())) {
					if (remain >= 0) {
						footerView.setVisibility(View.GONE);
					} else {
						footerView.setVisibility(View.VISIBLE);
					}
				} else {
					Logger.logInfo("---mListViewFooter-visible-");
					footerView.setVisibility(View.VISIBLE);
				}

				if (!isVertical) {
					horizontalProgress.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
				} else {
					verticalProgress.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					gridView.setVisibility(View.GONE);
				}

				if (isVertical) {
					// The list ends its pull animation, while the grid is resized to the current
					// item count.
					listView.onRefreshComplete();
				} else {
					List<AlarmItem> list = getList();
					if (list != null) {
						gridView.setSize(list.size());
					}
				}

				adapter.notifyDataSetChanged();

				// After each successful non-empty load, the first item of the page is posted as
				// event 424.
				if (!lst.isEmpty()) {
					PermissionResultPoster.postResult(new EventMessage(424, lst.get(0)));
				}

			} else {
				// On failure, the progress bar is hidden and the earlier contents are shown again;
				// the list also ends its pull animation.
				if (!isVertical) {
					horizontalProgress.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
				} else {
					verticalProgress.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					listView.onRefreshComplete();
				}
			}
		}
	}

	/*************************************** interfaces **********************************/

	public interface OnTimeSelectListener {
		public void onTimeSelected(long time);
	}

	public interface OnAlarmItemClickListener {
		public void onAlarmClick(AlarmItem item);
	}

	/*************************************** public methods ******************************/

	/***
	 * 选择某一天，并加载该天的事件
	 * 
	 * @param clickTime
	 */
	public void selectDay(long clickTime) {
		// Selecting the same day again is ignored; the caller passes milliseconds, and 0 means the
		// device's current day.
		if (selectedDayTime != clickTime) {
			selectedDayTime = clickTime;
			emptyView.setVisibility(View.GONE);
			if (!isVertical) {
				if (horizontalProgress != null) {
					gridView.setVisibility(View.GONE);
					horizontalProgress.setVisibility(View.VISIBLE);
				}
			} else {
				if (verticalProgress != null) {
					listView.setVisibility(View.GONE);
					verticalProgress.setVisibility(View.VISIBLE);
				}
			}
			// 将开始时间设置成 clickTime 此时的日期的开始时间
			if (clickTime != 0) {
				dayStartTime = clickTime;
			} else {
				// The current time is shifted by the device's offset_seconds and wrapped in a GMT
				// TimeRange, so the day's start follows the device's local day rather than the
				// phone's.
				long now = (System.currentTimeMillis() + deviceItem.offset_seconds * 1000L);
				TimeRange range = new TimeRange(now, new SimpleTimeZone(0, "GMT"));

				dayStartTime = range.getBeginMillis();
			}

			// Both branches give milliseconds, so the value is converted to seconds here before
			// loadAlerts uses it.
			dayStartTime = dayStartTime / 1000;
			loadAlerts(true);
		}
	}

	protected PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {

		/** {@inheritDoc} */
		@Override
		public void onPullDownToRefresh(PullToRefreshBase refreshView) {
			if (true)
				Logger.logInfo("--onPullDownToRefresh--gAiType:" + aiType);
			if (TextUtils.isEmpty(aiType)) {
				loadAlerts(true);
			} else {
				loadAlertsByType(true, aiType);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void onPullUpToRefresh(PullToRefreshBase refreshView) {
			if (true)
				Logger.logInfo("--onPullUpToRefresh--gAiType:" + aiType);
			// A pull-up on an empty list does a full reload from the end of the day; otherwise it
			// loads the next page from the cursor.
			if (SystemUtils.isListEmpty(getList())) {
				if (TextUtils.isEmpty(aiType)) {
					loadAlerts(true);
				} else {
					loadAlertsByType(true, aiType);
				}
			} else {
				if (TextUtils.isEmpty(aiType)) {
					loadAlerts(false);
				} else {
					loadAlertsByType(false, aiType);
				}
			}
		}
	};

	public void setOnItemClickListener(OnTimeSelectListener listener) {
		timeListener = listener;
	}

	public void setNewOnItemClickListener(OnAlarmItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setNeedOsd(boolean isNeedOsd) {
		// Requires init to have run, because the adapter is created there.
		adapter.setNeedOsd(isNeedOsd);
	}

	public void stopSelecting() {
		isSelecting = false;
	}

	/***
	 * reset views
	 */
	public void reset() {
		if (adapter != null) {
			adapter.releaseResources();
		}
		// Only the cursor is cleared, so selectedDayTime stays the same and a later selectDay call
		// with the same day is still ignored.
		lastLoadedTime = 0;
	}

	public void setData(List<AlarmItem> items) {
		verticalProgress.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.GONE);

		// indexOf compares with equals and returns -1 when the alarm given to init is not in the
		// list.
		targetPos = items.indexOf(alarmItem);
		Logger.logInfo("targetPos:" + targetPos);
		adapter.replaceAlarmItems(items);
		adapter.notifyDataSetChanged();
	}

	public void setInitView() {
		verticalProgress.setVisibility(View.VISIBLE);
		listView.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.GONE);
	}

	public void setUpdateDeviceItem(DeviceItem devItem) {
		this.deviceItem = devItem;
		// Reloads the current day for the new device from the end of the day.
		loadAlerts(true);
	}
}
