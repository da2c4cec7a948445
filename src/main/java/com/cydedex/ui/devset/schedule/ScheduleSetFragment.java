/*
 * Shows a device's weekly schedule as seven day rows and lets the user toggle it and open the
 * schedule editor. The fragment reads its schedule type and device from the arguments. It binds
 * the views, sets titles and tips for the type, then mirrors the device flags into the switches
 * and fetches the schedule lists. A switch change sends one device attribute through the device
 * manager. The ScheduleSetCallback writes the result back into the shared DeviceItem and
 * re-derives the switches and menu from it. The editor's result replaces the notification slices
 * and redraws the rows.
 */
package com.cydedex.ui.devset.schedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.ScheduleUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.TipsColorTextView;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.support.widget.timeview.TimeSliceView;
import com.cydedex.support.widget.timeview.TxtArrayView;

import java.io.Serializable;
import java.util.List;

/**
 * 调度设置
 *
 */
@SuppressLint("ValidFragment")
public class ScheduleSetFragment extends BaseFragment2 implements View.OnClickListener {
	protected int scheduleType = 0;
	protected DeviceManager scheduleController;
	protected DeviceItem deviceItem;
	protected LoadingBtn clearAllButton;
	protected LinearLayout switchContainer;
	protected TextTextItemView cameraItem;
	protected TextTextItemView notificationItem;
	protected LoadingSwitch cameraSwitch;
	protected LoadingSwitch notificationSwitch;
	protected View scheduleContainer;
	protected View colorTipsContainer;
	protected TxtArrayView weekTabView;// 刻度
	protected View addScheduleButton;// 添加调度按钮
	/**
	 * Sized from the static dayContainerIds, which is set before any instance exists, so it always
	 * holds seven entries, one per Monday-first row.
	 */
	protected View[] daySegmentViews = new View[dayContainerIds.length];// 时间
	protected TipsColorTextView onTipView;//在选中时间段内
	protected TipsColorTextView offTipView;//不在选中时间段内
	protected TipsColorTextView restrictedRangeTip; //访客

	/**日排布的控件id*/
	public static final int[] dayContainerIds = { R.id.item_mon, R.id.item_tue, R.id.item_wed,
		R.id.item_thu, R.id.item_fri, R.id.item_sat, R.id.item_sun };
	/**周几显示的字符串资源id*/
	public static final int[] dayNameRes = { R.string.mon, R.string.tue, R.string.wed, R.string.thu,
		R.string.fri, R.string.sat, R.string.sun };
	/**周排布的刻度表示*/
	public static final String[] hourLabels = { "0", "4", "8", "12", "16", "20", "24" };

	/**
	 * Each outer list is indexed Sunday-first through toScheduleIndex and needs at least seven
	 * entries; null draws every row without slices.
	 */
	protected List<List<TimeSliceItem>> notificationSlices = null;
	/**
	 * Filled from the second, limit list returned by getScheduleList and sent to the editor as
	 * "schedule_limit".
	 */
	protected List<List<TimeSliceItem>> cameraSlices = null;
	protected SharingInfo sharingInfo = null;

	public List<List<TimeSliceItem>> getSlices(boolean isCameraSlices) {
		return isCameraSlices ? cameraSlices : notificationSlices;
	}

	/**
	 * The "type" and "device_item" keys must match the ones onCreate reads back; a missing type
	 * falls back to 0.
	 */
	public static ScheduleSetFragment newInstance(int scheduleType, DeviceItem deviceItem) {
		ScheduleSetFragment fragment = new ScheduleSetFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("type", scheduleType);
		bundle.putSerializable("device_item", deviceItem);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called,
		// so the edit item never appears.
		setHasOptionsMenu(true);

		scheduleType = intFromArguments("type", 0);
		deviceItem = (DeviceItem)serializeFromArguments("device_item");
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		scheduleController  = DeviceManager.getInstance();
		return inflater.inflate(R.layout.fragment_schedule_set, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK && data != null) {
			if(requestCode == 1 || requestCode == 2) {
				// Both request codes replace only the notification slices; the camera slices keep
				// their loaded value.
				notificationSlices = (List<List<TimeSliceItem>>)data.getSerializableExtra("result");
				refreshSliceViews();
			}
		}
	}

	public void setSlices(List<List<TimeSliceItem>> notificationSlices, List<List<TimeSliceItem>> cameraSlices) {
		this.notificationSlices = notificationSlices;
		this.cameraSlices = cameraSlices;
	}

	public void setSharingInfo(SharingInfo sharingInfo) {
		this.sharingInfo = sharingInfo;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 2 is the key that onOptionsItemSelected and onPrepareOptionsMenu use to find
		// this edit item.
		MenuItem item = menu.add(Menu.NONE, 2,
				0, getString(R.string.edit));
		item.setIcon(R.drawable.menu_icon_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Opens the editor with edit_isedit false and both slice lists, under request code 2,
		// which onActivityResult accepts.
		if(item.getItemId() == 2) {
			List<List<TimeSliceItem>> notificationSlices = getSlices(false);
			List<List<TimeSliceItem>> cameraSlices = getSlices(true);

			Intent intent = new Intent(getActivity(), ScheduleEditActivity.class);
			intent.putExtra("edit_isedit", false);
			intent.putExtra("schedule_type", scheduleType);
			intent.putExtra("extra_device_id", deviceItem.physical_id);
			intent.putExtra("schedule_data", (Serializable)notificationSlices);
			intent.putExtra("schedule_limit", (Serializable)cameraSlices);
			intent.putExtra("share_info", getSharingInfo());
			startActivityForResult(intent, 2);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public SharingInfo getSharingInfo() {
		return sharingInfo;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// When the item is absent the method returns before touching visibility.
		MenuItem editItem = menu.findItem(2);
		boolean isShow = true;
		if(editItem == null)
			return;
		// Shared schedules always show the edit item; otherwise it follows the device flag of the
		// schedule type, e.g. the capture type shows it only when device_on is 1 and the schedule
		// flag is on.
		if (sharingInfo == null) {
			switch (scheduleType) {
				case 1:// 通知调度
					isShow = deviceItem.isAlerton();
					break;
				case 2:// 拍摄调度
					isShow = deviceItem.device_on == 1 && deviceItem.isScheduleon();
					break;
				case 8:// 应答服务
					if (deviceItem.type() == 3
							|| deviceItem.type() == 8) {
						isShow = deviceItem.isAnsweron();
					} else {
						// other device types leave the item as it is
						return;
					}
					break;
				default:
					isShow = true;
					break;
			}
			editItem.setVisible(isShow);
		} else
			editItem.setVisible(true);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		// 共享的' 只有一个调度
		if (sharingInfo == null) {
			notificationItem.setVisibility(View.VISIBLE);

			if (scheduleType == 2) {
				cameraItem.setVisibility(View.VISIBLE);
				notificationItem.setTopLineVisibility(true);
			} else {
				cameraItem.setVisibility(View.GONE);
				notificationItem.setTopLineVisibility(false);

			}
		} else {
			notificationItem.setVisibility(View.GONE);
			cameraItem.setVisibility(View.GONE);
		}

		switch(scheduleType) {
			case 1: {// 通知调度
				notificationItem.setKeyText(R.string.txt_one_key_schedule_use_schedule);
				cameraItem.setKeyText(R.string.txt_one_key_schedule_Notifications);
				onTipView.setTips(R.string.tip_schedule_notify_on);
				offTipView.setTips(R.string.tip_schedule_notify_off);

				if (deviceItem.isShared()){
					restrictedRangeTip.setTips(R.string.tip_schedule_doorbell_restricted_range);
				}else {
					if (sharingInfo != null) {
						onTipView.setTips(R.string.tip_schedule_permission_on);
						offTipView.setTips(R.string.tip_schedule_permission_off);
					}

					// Non-shared devices get the camera-off tip, except device types 3, 8, 15 and
					// 16, which hide it.
					restrictedRangeTip.setTips(R.string.tip_schedule_camera_off);
					if (deviceItem.type() == 3
							|| deviceItem.type() == 8
							|| deviceItem.type() == 15
							|| deviceItem.type() == 16) {
						restrictedRangeTip.setVisibility(View.GONE);
					}
				}
			}
			break;
			case 2: {// 拍摄调度
				notificationItem.setKeyText(R.string.txt_notify_schedule_camera);
				cameraItem.setKeyText(R.string.txt_one_key_schedule_camera);
				onTipView.setTips(R.string.tip_schedule_camera_on);
				offTipView.setTips(R.string.tip_schedule_camera_off);
				restrictedRangeTip.setVisibility(View.GONE);
			}
			break;
			// The restricted-range text is set and then hidden, so it does not appear for this
			// type.
			case 4: {// 直播
				onTipView.setTips(R.string.tip_schedule_livevideo_on);
				offTipView.setTips(R.string.tip_schedule_livevideo_off);
				restrictedRangeTip.setTips(R.string.tip_schedule_restricted_range);
				restrictedRangeTip.setVisibility(View.GONE);
			}
			break;
			case 8: {// 应答服务
				notificationItem.setKeyText(R.string.txt_one_key_schedule_answering);
				cameraItem.setKeyText(R.string.txt_one_key_schedule_ring_alert);
				onTipView.setTips(R.string.tip_schedule_answer_on);
				offTipView.setTips(R.string.tip_schedule_answer_off);

				if (deviceItem.isShared()){
					restrictedRangeTip.setTips(R.string.tip_schedule_doorbell_restricted_range);
				}else {
					restrictedRangeTip.setVisibility(View.GONE);
				}
			}
			break;
		}

		// Switch states are set from the device before the fetch so the rows' containers are shown
		// or hidden while the list loads.
		updateSwitchStates();
		loadSchedules();
	}

	protected TimeSliceView getDaySegmentView(int dayIndex) {
		return (TimeSliceView) daySegmentViews[dayIndex].findViewById(R.id.segment_day);
	}

	protected void loadSchedules() {
		// The cancel listener redraws the rows from whatever slices are already held, so a
		// cancelled load leaves the previous schedule visible.
		final Dialog dialog = DialogHelper.createDefaultLoadingDialog(context);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				refreshSliceViews();
			}
		});

		// A shared schedule is fetched for the sharing user's id; an unshared one passes null.
		DeviceApi.getScheduleList(deviceItem, sharingInfo != null ? sharingInfo.user_id : null, scheduleType, new DeviceApi.ScheduleListCallback() {
			@Override
			public void onScheduleList(int resultCode, List<ScheduleData> scheduls, List<ScheduleData> limitScheduls) {
				dialog.dismiss();
				// On failure the old slices are kept and an error toast is shown; the rows are
				// redrawn in both cases.
				if(ResponseUtils.isSuccess(resultCode)) {
					List<List<TimeSliceItem>> notificationSlices_ = ScheduleUtils.buildWeekSlices(context, scheduls);
					List<List<TimeSliceItem>> cameraSlices_ = ScheduleUtils.buildWeekSlices(context, limitScheduls);

					ScheduleSetFragment.this.setSlices(notificationSlices_, cameraSlices_);
				} else {
					AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));
				}

				refreshSliceViews();
			}
		});
	}

	/**
	 * Synchronized on the fragment, so the load callback, dialog cancel and editor result cannot
	 * interleave their redraws.
	 */
	protected synchronized void refreshSliceViews() {
		for(int dayIdx = 0; dayIdx < daySegmentViews.length; ++dayIdx) {
			// Row order is Monday-first while the slice lists are Sunday-first, e.g. Monday row 0
			// reads index 1 and Sunday row 6 reads index 0.
			int index = toScheduleIndex(dayIdx);
			TimeSliceView v = getDaySegmentView(dayIdx);
			v.setNotificationSlices(notificationSlices != null ? notificationSlices.get(index) : null);
			v.setCameraSlices(cameraSlices != null ? cameraSlices.get(index) : null);
		}
	}

	/**
	 * Any value of 6 or more maps to 0; smaller values shift up by one, so Saturday row 5 maps to
	 * 6.
	 */
	public static int toScheduleIndex(int dayIdx) {
		// Monday-first row index to Sunday-first schedule index
		if(6 <= dayIdx)
			return 0;
		else
			return dayIdx + 1;
	}

	@Override
	protected void bindViews() {
		initTitle();

		clearAllButton = (LoadingBtn)findView(R.id.button_clear_all);

		switchContainer = (LinearLayout)findView(R.id.item_switch_container);
		cameraItem = (TextTextItemView)findView(R.id.item_camera);
		cameraSwitch = cameraItem.getLoadingSwitchView();
		notificationItem = (TextTextItemView)findView(R.id.item_notification);
		notificationSwitch = notificationItem.getLoadingSwitchView();
		scheduleContainer = findView(R.id.schedule_container);
		colorTipsContainer = findView(R.id.color_tips_container);

		weekTabView = (TxtArrayView)findView(R.id.tav_weeks);

		// Each day container gets its localized day name and a TimeSliceView; only the first and
		// last rows change their border drawing.
		for(int i = 0; i<dayContainerIds.length; ++i) {
			//7个排班
			daySegmentViews[i] = scheduleContainer.findViewById(dayContainerIds[i]);
			((TextView)daySegmentViews[i].findViewById(R.id.tv_day)).setText(dayNameRes[i]);

			TimeSliceView v = (TimeSliceView)daySegmentViews[i].findViewById(R.id.segment_day);
			if(i == 0) {
				//第一个没有上面
				v.setDrawLineOverTop(false);
			} else if(i==dayContainerIds.length-1) {
				//最后一个不画下面，
				v.setDrawLineOverBottom(false);
				v.setDrawBottomLine(true);
			}
			// Forces a redraw so the changed line flags take effect.
			v.invalidate();
		}

		onTipView = (TipsColorTextView)colorTipsContainer.findViewById(R.id.color_tip_on);
		offTipView = (TipsColorTextView)colorTipsContainer.findViewById(R.id.color_tip_off);
		restrictedRangeTip = (TipsColorTextView)colorTipsContainer.findViewById(R.id.color_tip_invalid);

		addScheduleButton = findView(R.id.btn_add_schedule);

		// Seven hour marks at four-hour steps label the 0 to 24 hour axis above the rows.
		weekTabView.setStrings(hourLabels);
		initListener();
	}

	/**
	 * The notification switch mirrors the enabled state. The schedule and tips become INVISIBLE
	 * rather than GONE, so they keep their layout space, while the add button is removed.
	 */
	protected void setScheduleEnabled(boolean enabled) {
		if(enabled) {
			notificationSwitch.setSwitchState(1);
			scheduleContainer.setVisibility(View.VISIBLE);
			colorTipsContainer.setVisibility(View.VISIBLE);
			addScheduleButton.setVisibility(View.VISIBLE);
		} else {
			notificationSwitch.setSwitchState(0);
			scheduleContainer.setVisibility(View.INVISIBLE);
			colorTipsContainer.setVisibility(View.INVISIBLE);
			addScheduleButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the notification row when the camera is off; the schedule shows only when the camera
	 * is on and the device schedule flag is also on.
	 */
	protected void updateCameraState(boolean enabled) {
		cameraSwitch.setSwitchState(enabled ? 1 : 0);
		notificationItem.setVisibility(enabled ? View.VISIBLE : View.GONE);

		boolean isScheduleOn = enabled && deviceItem.isScheduleon();
		setScheduleEnabled(isScheduleOn);
	}

	protected void updateSwitchStates() {
		if (sharingInfo == null) {
			// Each type reads its own device flag; for the answering type, devices other than
			// types 3 and 8 leave the switches as they are.
			switch (scheduleType) {
				case 1:// 通知调度
					boolean isScheduleOn = deviceItem.isAlerton();
					setScheduleEnabled(isScheduleOn);
					break;
				case 2:// 拍摄调度
					boolean isCamOn = (deviceItem.device_on == 1);
					updateCameraState(isCamOn);
					break;
				case 8:// 应答服务
					if (deviceItem.type() == 3
							|| deviceItem.type() == 8) {
						boolean isOn = deviceItem.isAnsweron();
						setScheduleEnabled(isOn);
					}
					break;
				default:
					setScheduleEnabled(true);
					break;
			}

		} else {
			setScheduleEnabled(true);
		}
	}

	protected void initListener() {
		cameraSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
			@Override
			public void onCheckedChanged(View v, int state) {
				// The loading state stays until ScheduleSetCallback clears it on the reply.
				cameraSwitch.setLoading(true);

				switch(scheduleType) {
					case 2: {// 拍摄调度
						scheduleController.setHubDeviceAttribute(deviceItem, "device_on", state,
								new ScheduleSetCallback("device_on", state));
					}
					break;
				}
			}
		});
		notificationSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
			@Override
			public void onCheckedChanged(View v, int state) {
				// enable is 1 only for state 1; any other state sends 0.
				int enable = (state==1) ? 1 : 0;
				notificationSwitch.setLoading(true);
				switch(scheduleType) {
					case 1: {// 通知调度
						scheduleController.setDeviceAttribute(deviceItem, "notification", enable,
								new ScheduleSetCallback("notification", enable));
					}
					break;
					case 2: {// 拍摄调度
						// The value is inverted for the capture type: state 0 sends 2, and any
						// other state sends 0.
						scheduleController.setHubDeviceAttribute(deviceItem, "device_schedule", state==0?2:0,
								new ScheduleSetCallback("device_schedule", state==0?2:0));
					}
					break;
					case 8: {// 应答服务
						scheduleController.setDeviceAttribute(deviceItem, "answering", enable,
								new ScheduleSetCallback("answering", enable));
					}
					break;
				}
			}
		});
		addScheduleButton.setOnClickListener(this);
	}

	/**
	 * Carries the attribute key and sent value so the reply can be written back to the matching
	 * DeviceItem field.
	 */
	final class ScheduleSetCallback implements HttpCallbacks.ResultCallback {
		final String key;
		final int value;

		public ScheduleSetCallback(String key, int value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public void onResult(int resultCode) {
			// Both switches leave the loading state, since only one request is expected at a time.
			notificationSwitch.setLoading(false);
			cameraSwitch.setLoading(false);
			if(ResponseUtils.isSuccess(resultCode)) {
				switch(scheduleType) {
					case 1: {// 通知调度
						deviceItem.notification = value;
					}
					break;
					case 2: {// 拍摄调度
						// For the capture type the key picks the field: "device_schedule" goes to
						// device_schedule, and anything else goes to device_on.
						if(key.equals("device_schedule")) {
							deviceItem.device_schedule = value;
						} else {
							deviceItem.device_on = value;
						}
					}
					break;
					case 8: {// 应答服务
						if (deviceItem.type() == 3
								|| deviceItem.type() == 8) {
							deviceItem.answering = value;
						}
					}
					break;
				}
			} else {
				// On failure the switch that sent the request is reverted: "device_on" came from
				// the camera switch and every other key from the notification switch.
				if(key.equals("device_on")) {
					cameraSwitch.cancel();
				} else {
					notificationSwitch.cancel();
				}
				AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));
			}

			// Re-derives the switches and schedule visibility from the updated DeviceItem, then
			// rebuilds the menu so the edit item's visibility follows the new flags.
			updateSwitchStates();
			// The reply can arrive after the fragment has left its activity, so the null check
			// avoids invalidating a missing menu.
			if(getActivity() != null) {
				getActivity().supportInvalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			// Opens the editor with edit_isedit true under request code 1; only the notification
			// slices are passed, with no limit list.
			case R.id.btn_add_schedule: {// 添加调度按钮
				Intent intent = new Intent(context, ScheduleEditActivity.class);
				intent.putExtra("edit_isedit", true);
				intent.putExtra("schedule_type", scheduleType);
				intent.putExtra("extra_device_id", deviceItem.physical_id);
				intent.putExtra("schedule_data", (Serializable)this.notificationSlices);
				intent.putExtra("share_info", sharingInfo);
				startActivityForResult(intent, 1);
			}
			break;
		}
	}

	private void initTitle() {
		// A schedule type with no case here leaves the title unset.
		switch(scheduleType) {
			case 1: {// 通知调度
				setTitle(R.string.title_schedule_notify);
			}
			break;
			case 2: {// 拍摄调度
				setTitle(R.string.title_schedule_camera);
			}
			break;
			case 4: {// 直播
				setTitle(R.string.title_schedule_livevideo);
			}
			break;
			case 8: {// 应答服务
				setTitle(R.string.title_schedule_answer);
			}
			break;
		}
	}
}
