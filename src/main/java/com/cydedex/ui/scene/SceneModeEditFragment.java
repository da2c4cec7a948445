/*
 * Lets the user edit one scene mode: rename it, review each device's settings and the mode's
 * schedules, then save, delete or restore it. initData reads the ModeInfo from the arguments, and
 * loadSchedules requests both the mode's device settings and its schedules. Device results are
 * sorted on a worker thread and reach the screen through uiHandler message 1, which copies
 * deviceList into displayedDeviceList for DeviceAdapter. Schedules go straight into scheduleList
 * for ScheduleAdapter, always followed by one add placeholder. EventMessages handled in
 * onEventReceived patch deviceList or scheduleList, and the right toolbar button sends deviceList
 * and the name to the server.
 */
package com.cydedex.ui.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.sceneschedule.ScheduleInfo;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.ScrollableListView;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mode is edited in place through modeInfo and deviceList; nothing reaches the server until
 * onRightClick or the delete or restore actions.
 */
public class SceneModeEditFragment extends ToolbarFragment implements View.OnClickListener
{
	/**
	 * Parsed from the "extra_mode_info" argument; its mode_type selects every request below, and
	 * the rename dialog changes its mode_name in place.
	 */
	private ModeInfo modeInfo;

	private ScrollableListView deviceListView;
	private ScrollableListView scheduleListView;

	private LoadingBtn deleteOrRestoreButton;
	private TextView noDeviceTips;
	private TextTextItemView modeNameItem; // 记录模式名

	private boolean isDeletableMode; // mode_type 不为 0、1 时为 true，此时可改名和删除
	/**
	 * Saving, deleting and loading each create a new dialog into this field, and the response
	 * callbacks dismiss whatever it holds at that moment.
	 */
	private Dialog loadingDialog;

	private DeviceAdapter deviceAdapter;
	/**
	 * Full per-device settings in sorted order; this is what onRightClick serializes and what
	 * event 316 updates.
	 */
	private ArrayList<PushAlarmItem> deviceList = new ArrayList<>();
	private DeviceManager deviceInfoManager;
	/**
	 * Copy of deviceList that DeviceAdapter and the item click read; it is refreshed only by
	 * uiHandler message 1, so changes to deviceList show once that message has run.
	 */
	private ArrayList<PushAlarmItem> displayedDeviceList = new ArrayList<>();

	private ScheduleAdapter scheduleAdapter;
	/**
	 * Fetched schedules followed by one placeholder with fakeType 1 that renders as the add row;
	 * inserting code expects that placeholder to be last.
	 */
	private ArrayList<ScheduleInfo> scheduleList = new ArrayList<>();

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		View view = inflater.inflate(R.layout.fragment_scene_mode_infos, null);
		return view;
	}

	@Override
	protected void bindViews()
	{
		modeNameItem = (TextTextItemView) findViewById(R.id.item_mode_name);
		deviceListView = (ScrollableListView) findViewById(R.id.lv_device);
		scheduleListView = (ScrollableListView) findViewById(R.id.lv_schedule);
		deleteOrRestoreButton = (LoadingBtn) findViewById(R.id.button_delete_or_restore);
		noDeviceTips = (TextView) findViewById(R.id.text_no_dev_tips);

		modeNameItem.setOnClickListener(this);

		modeNameItem.setBgColor(getContext().getResources().getColor(R.color.window_background));
	}

	@Override
	protected void initData(Bundle savedInstanceState)
	{
		// The arguments must hold a ModeInfo under "extra_mode_info", as newInstance puts it;
		// without one the next line throws.
		modeInfo = (ModeInfo) parcelableFromArguments("extra_mode_info");
		isDeletableMode = modeInfo.mode_type != 0
				&& modeInfo.mode_type != 1;
		// Modes 0 and 1 can't be renamed, so the arrow is hidden and onClick ignores taps on the
		// name; the same flag turns the bottom button into delete or restore.
		modeNameItem.setRightArrowVisibility(isDeletableMode);
		deleteOrRestoreButton.setText(isDeletableMode ? R.string.delete_mode : R.string.restore_recommended_settings);
		setTitle(R.string.edit_mode);
		modeNameItem.setKeyText(modeInfo.mode_name);

		deviceInfoManager = DeviceManager.getInstance();

		deviceAdapter = new DeviceAdapter();
		scheduleAdapter = new ScheduleAdapter();
		// Adapters are attached before loadSchedules starts, because its callbacks call
		// notifyDataSetChanged on them.
		deviceListView.setAdapter(deviceAdapter);
		scheduleListView.setAdapter(scheduleAdapter);
		setListeners();
		loadSchedules();
	}

	private void setListeners()
	{
		deleteOrRestoreButton.setOnClickListener(this);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Reads displayedDeviceList, the list the rows were built from, so the position
				// matches the row that was tapped.
				SceneModeEditFragment.this.addFragment(SceneModeDeviceSwitchFragment.newInstance(modeInfo,
						displayedDeviceList.get(position)));

			}
		});

		scheduleListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The trailing placeholder opens the add screen with no schedule, and a real row
				// opens it with that schedule; both use request code 10001.
				if (scheduleList.get(position).fakeType == 1)
				{
					SceneModeEditFragment.this.startFragmentForResult(SceneScheduleAddFragment.newInstance(
							modeInfo.mode_type, null), 10001);
				}
				else
				{
					SceneModeEditFragment.this.startFragmentForResult(SceneScheduleAddFragment.newInstance(
							modeInfo.mode_type, scheduleList.get(position)), 10001);
				}
			}
		});
	}

	@Override
	protected void onLeftClick()
	{
		// Leaves without sending the update request that onRightClick builds.
		finishEditing();
	}

	@Override
	protected void onRightClick()
	{
		loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
		loadingDialog.setCancelable(true);

		JSONArray deviceInfos = new JSONArray();
		try
		{
			for (int i = 0; i < deviceList.size(); i++)
			{
				PushAlarmItem deviceInfo = deviceList.get(i);
				// Entries of type 9 are left out of the request entirely.
				if (deviceInfo.device_type == 9)
				{
					continue;
				}

				JSONObject deviceInfoJson = new JSONObject();
				deviceInfoJson.put("physical_id", deviceInfo.physical_id);
				deviceInfoJson.put("device_type", deviceInfo.device_type);

				// Passive or shared devices send only alarm_push; owned non-passive devices also
				// send device_on. An alarm_push of 2 or 3 leaves that key out.
				if (deviceInfo.is_passive == 1 || deviceInfo.is_owner == 0)
				{
					if (deviceInfo.alarm_push != 2 && deviceInfo.alarm_push != 3)
						deviceInfoJson.put("alarm_push", deviceInfo.alarm_push);
				}
				else
				{
					if (deviceInfo.alarm_push != 2 && deviceInfo.alarm_push != 3)
						deviceInfoJson.put("alarm_push", deviceInfo.alarm_push);
					deviceInfoJson.put("device_on", deviceInfo.device_on);
				}
				// A use_on or motion_detection of -1 is not sent, and both keys go only for owned
				// devices.
				if (deviceInfo.is_owner == 1)
				{
					if (deviceInfo.use_on != -1)
						deviceInfoJson.put("use_on", deviceInfo.use_on);
				}

				// share_on is sent only for owned, non-passive devices.
				if (deviceInfo.is_owner == 1 && deviceInfo.is_passive == 0)
				{
					deviceInfoJson.put("share_on", deviceInfo.share_on);
				}
				if (deviceInfo.is_owner == 1)
				{
					if (deviceInfo.motion_detection != -1)
						deviceInfoJson.put("motion_detection", deviceInfo.motion_detection);
				}
				// light_switch goes only for types 14 and 6, the same types whose value event 316
				// copies.
				if (deviceInfo.device_type == 14
						|| deviceInfo.device_type == 6)
					deviceInfoJson.put("light_switch", deviceInfo.light_switch);
				deviceInfos.put(deviceInfoJson);
			}
		}
		catch (JSONException e)
		{
			// On a JSON error the array keeps the entries added before the failing one, and the
			// update is still sent.
			e.printStackTrace();
		}

		// Modes 0 and 1 send a null name, so only deletable modes carry a rename; an empty array
		// is sent as null. For example, mode_type 3 with two devices, neither of type 9, sends the
		// edited name and a two-element array.
		LoginManager.updateMode(modeInfo.mode_type,
				modeInfo.mode_type == 0 || modeInfo.mode_type == 1 ? null
						: modeInfo.mode_name, deviceInfos.length() > 0 ? deviceInfos.toString() : null,
				new RequestManager.HttpResultListener()
				{
					@Override
					public void onHttpResult(int statusCode, JSONObject response)
					{
						if (loadingDialog != null)
							loadingDialog.dismiss();
						if (ResponseUtils.isSuccess(statusCode))
						{
							// Event 27 is posted before the fragment closes; on failure a toast
							// shows and the screen stays open for another try.
							PermissionResultPoster.postResult(new EventMessage(27));
							finishEditing();
						}
						else
						{
							AppUtils.showShortToastRes(R.string.operate_failed);
						}
					}
				});
	}

	@Override
	protected boolean handlesEvents()
	{
		return true;
	}


	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.button_delete_or_restore)
		{
			// Deletable modes ask for confirmation and then go through uiHandler message 2; fixed
			// modes restore at once through message 3.
			if (isDeletableMode)
			{
				DialogHelper.createResourceDialogWithButtons(context, R.string.delete_mode_tips, R.string.cancel,
						R.string.txt_confirm, new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								if (which == DialogInterface.BUTTON_POSITIVE)
									uiHandler.sendEmptyMessage(2);
							}
						});
			}
			else
				uiHandler.sendEmptyMessage(3);

		}
		else if (v.getId() == R.id.item_mode_name)
		{
			if (isDeletableMode)
				showModeNameDialog();
		}
	}

	private void deleteMode()
	{
		loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
		loadingDialog.setCancelable(true);

		// Only the status code of this request is used; the response body is not read.
		LoginManager.fetchModeByType(modeInfo.mode_type, new RequestManager.HttpResultListener()
		{
			@Override
			public void onHttpResult(int statusCode, JSONObject response)
			{

				if (loadingDialog != null)
					loadingDialog.dismiss();
				// On success the local entry for this mode_type is removed, and the edited
				// modeInfo is returned to the caller under "extra_data_mode_info" with RESULT_OK.
				if (ResponseUtils.isSuccess(statusCode))
				{
					ModeInfo.delModeInfo(modeInfo.mode_type);
					Intent intent = new Intent();
					intent.putExtra("extra_data_mode_info", (Parcelable) modeInfo);
					setResult(Activity.RESULT_OK, intent);
					finishEditing();
				}
				else
				{
					AppUtils.showShortToastRes(R.string.errcode_100100107);
				}
			}
		});

	}

	private void showModeNameDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.mode_name);
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_edit, null);
		final EditText editText = (EditText) layout.findViewById(R.id.edit);

		editText.setText(modeInfo.mode_name);
		// Names are capped at 15 characters while typing, and the cursor starts at the end of the
		// current name.
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
		editText.setSelection(modeInfo.mode_name.length());

		builder.setView(layout);
		// A null listener here, with the real one attached to the button after show(), keeps the
		// dialog open when a name is rejected; getButton returns null before show().
		builder.setPositiveButton(R.string.ok, null);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				hideKeyboard(editText);
			}
		});
		builder.setCancelable(true);
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both checks show the same toast: the first rejects an empty field, the second a
				// field of spaces only; other whitespace such as tabs passes.
				if (TextUtils.isEmpty(editText.getText().toString()))
				{
					Toast.makeText(getContext(),
							getResources().getString(R.string.tip_mode_name_empty),
							Toast.LENGTH_SHORT).show();
				}
				else if (TextUtils.isEmpty(editText.getText().toString().replace(" ", "")))
				{
					Toast.makeText(getContext(),
							getResources().getString(R.string.tip_mode_name_empty),
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Only modeInfo and the label change here; the new name reaches the server
					// when onRightClick runs.
					modeInfo.mode_name = editText.getText().toString();
					modeNameItem.setKeyText(modeInfo.mode_name);
					hideKeyboard(editText);
					dialog.dismiss();
				}
			}
		});
	}

	private void hideKeyboard(final EditText editText)
	{
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Built without a Looper argument, so it runs on the thread that creates the fragment; the
	 * list and view changes below all happen there.
	 */
	private Handler uiHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				// Rebuilds the displayed copy from deviceList and swaps the empty tip with the
				// list; it runs after each device load and after each event 316.
				Logger.logInfo("mDeviceModeInfoList = " + deviceList.size());
				displayedDeviceList.clear();
				for (PushAlarmItem alarmItem : deviceList)
					displayedDeviceList.add(alarmItem);
				if (deviceList.size() > 0)
				{
					noDeviceTips.setVisibility(View.GONE);
					deviceListView.setVisibility(View.VISIBLE);
				}
				else
				{
					noDeviceTips.setVisibility(View.VISIBLE);
					deviceListView.setVisibility(View.GONE);
				}
				deviceAdapter.notifyDataSetChanged();
				break;
			case 2:
				// Reached only from the confirmed delete dialog.
				deleteMode();

				break;
			case 3:
				// Restore shows no loading dialog; on success device settings and schedules are
				// fetched again, and a failure shows nothing.
				DeviceApi.switchMode(modeInfo.mode_type, new HttpCallbacks.ResultCallback()
				{
					@Override
					public void onResult(int errcode)
					{
						if (ResponseUtils.isSuccess(errcode))
						{
							AppUtils.showShortToastRes(R.string.restore_success);
							loadSchedules();
						}
					}
				});

				break;

			default:
				break;
			}
		}
	};
	/**
	 * Dismisses the shared loading dialog whatever the result; on failure or a null list
	 * deviceList keeps its old contents and no refresh message is sent.
	 */
	private HttpCallbacks.ItemCallback<PushAlarmItem> loadDevicesCallback = new HttpCallbacks.ItemCallback<PushAlarmItem>()
	{
		@Override
		public void onResult(int errcode, final List<PushAlarmItem> deviceInfos)
		{
			if (loadingDialog != null)
				loadingDialog.dismiss();

			if (ResponseUtils.isSuccess(errcode) && deviceInfos != null)
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// The list is rebuilt in order: owned and shared non-passive devices
						// first, then passive ones. The UI picks it up through message 1.
						// 非被动设备在前，被动设备在后
						ArrayList<PushAlarmItem> otherList = new ArrayList<>();
						ArrayList<PushAlarmItem> ownList = new ArrayList<>();
						for (int i = 0; i < deviceInfos.size(); i++)
						{
							PushAlarmItem deviceInfo = deviceInfos.get(i);
							// Type 31 always goes into the first group, and its is_passive is
							// cleared to 0 here, so later checks in this file treat it as
							// non-passive.
							if (deviceInfo.is_passive == 0 || deviceInfo.device_type == 31)
							{
								if (deviceInfo.device_type == 31)
									deviceInfo.is_passive = 0;
								// Owned devices are kept; shared ones are kept unless their type
								// is 30, 15, 16 or 2. An is_owner other than 0 or 1 drops the
								// entry.
								if (deviceInfo.is_owner == 1)
								{
									ownList.add(deviceInfo);
								}
								if (deviceInfo.is_owner == 0
										&& (deviceInfo.device_type != 30
												&& deviceInfo.device_type != 15
												&& deviceInfo.device_type != 16 && deviceInfo.device_type != 2))
								{
									ownList.add(deviceInfo);
								}
							}
							else
							{
								// Passive devices of types 17, 18 and 29 are not listed.
								if (deviceInfo.device_type == 17
										|| deviceInfo.device_type == 18
										|| deviceInfo.device_type == 29)
									continue;
								otherList.add(deviceInfo);
							}
						}
						// For example, input [passive P, owned A, shared S] becomes [A, S, P].
						final ArrayList<PushAlarmItem> sortedList = new ArrayList<>(ownList);
						sortedList.addAll(otherList);
						// deviceList is replaced on the handler's thread rather than from this
						// worker; message 1 then copies it for display.
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								deviceList.clear();
								deviceList.addAll(sortedList);
								Message msg = Message.obtain();
								msg.what = 1;
								uiHandler.sendMessage(msg);
							}
						});

					}
				}).start();
			}
		}
	};

	private void loadSchedules()
	{
		// Both requests share this one loadingDialog field, and whichever callback arrives first
		// dismisses it.
		loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
		DeviceApi.getPushAlarms(null, modeInfo.mode_type, loadDevicesCallback);

		LoginManager.fetchSchedules(modeInfo.mode_type, new HttpCallbacks.ItemCallback<ScheduleInfo>()
		{
			@Override
			public void onResult(int errcode, List<ScheduleInfo> schedules)
			{
				if (loadingDialog != null)
					loadingDialog.dismiss();
				// The list is cleared even on failure, so a failed fetch leaves only the add row.
				scheduleList.clear();
				if (ResponseUtils.isSuccess(errcode) && schedules != null && schedules.size() > 0)
				{
					scheduleList.addAll(schedules);
				}
				// The placeholder is appended in every case; event 318 and the click handler rely
				// on it being last.
				ScheduleInfo fakeSchedule = new ScheduleInfo();
				fakeSchedule.fakeType = 1;
				scheduleList.add(fakeSchedule);
				scheduleAdapter.notifyDataSetChanged();
			}
		});
	}

	private class ScheduleAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return scheduleList.size();
		}

		@Override
		public ScheduleInfo getItem(int position)
		{
			return scheduleList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ScheduleViewHolder holder = null;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.item_scene_mode_info_schedule, null);
				holder = new ScheduleViewHolder();
				holder.contentLayout = convertView.findViewById(R.id.ll_schedule_content);
				holder.addScheduleView = convertView.findViewById(R.id.ll_add_schedule);
				holder.timeText = (TextView) convertView.findViewById(R.id.tv_time_info);
				holder.weekText = (TextView) convertView.findViewById(R.id.tv_week_info);
				holder.dividerLine = convertView.findViewById(R.id.divider_line);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ScheduleViewHolder) convertView.getTag();
			}
			// Position 0 gets the top background, the last row the bottom one and others the
			// middle one; the divider is then hidden for a single row and for the row just above
			// the add row. With three schedules plus the add row, rows 0 and 1 show a divider and
			// row 2 does not.
			if (position == 0)
			{
				holder.contentLayout.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
				holder.dividerLine.setVisibility(View.VISIBLE);
			}
			else if (position == getCount() - 1)
			{
				holder.contentLayout.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
				holder.dividerLine.setVisibility(View.GONE);
			}
			else
			{
				holder.contentLayout.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
				holder.dividerLine.setVisibility(View.VISIBLE);
			}

			if (getCount() == 1)
			{
				holder.dividerLine.setVisibility(View.GONE);
			}
			if (position == getCount() - 2)
			{
				holder.dividerLine.setVisibility(View.GONE);
			}

			ScheduleInfo schedule = getItem(position);
			// Both views are set on every bind, because a recycled row may last have shown the
			// other kind.
			if (schedule.fakeType == 1)
			{
				holder.addScheduleView.setVisibility(View.VISIBLE);
				holder.addScheduleView.setBackgroundResource(R.drawable.bg_home_function_mode_new);
				holder.contentLayout.setVisibility(View.GONE);
			}
			else
			{
				holder.addScheduleView.setVisibility(View.GONE);
				holder.contentLayout.setVisibility(View.VISIBLE);
				bindScheduleItem(holder, schedule);
			}

			return convertView;
		}

		private class ScheduleViewHolder
		{
			View addScheduleView;
			TextView timeText;
			TextView weekText;
			View contentLayout;
			View dividerLine;
		}

		private void bindScheduleItem(ScheduleViewHolder holder, ScheduleInfo schedule)
		{
			// getOffset gives the offset in milliseconds at the current moment, daylight saving
			// included, not at the schedule's own time.
			int timeZone = TimeZone.getDefault().getOffset(System.currentTimeMillis());

			// The schedule start is shifted by the device's current offset from UTC, in minutes.
			// For example, start 22:00 with an offset of +8 h gives hour 30, start 2:00 with −5 h
			// gives −3, and 18:30 with +5:30 gives 24:00.
			int minutes = schedule.start[0] * 60 + schedule.start[1] + timeZone / 1000 / 60;
			// floorDiv and floorMod keep the minute in 0..59 for negative totals: start 1:30 with
			// an offset of −5 h gives −210 minutes, so hour −4 and minute 30, which the branch
			// below turns into 20:30.
			int hour = Math.floorDiv(minutes, 60);
			int minute = Math.floorMod(minutes, 60);
			int repeatDay = schedule.repeat_day;
			// 换算到本地时间后跨天时，重复日整体前移或后移一天
			if (hour < 0)
			{
				// For an earlier day, bit i of repeat_day is written to bit i − 1 and bit 0 wraps
				// to bit 6, so a schedule with only bit 1 set shows with only bit 0 set.
				hour = 24 + hour;
				repeatDay = 0;
				for (int i = 0; i < 7; i++)
				{
					int next = i - 1;
					if (next < 0)
						next = 6;
					repeatDay = (int) SystemUtils.setBit(repeatDay, SystemUtils.getBit(schedule.repeat_day, i),
							(next) % 7);
				}
			}
			else if (hour >= 24)
			{
				// For a later day, bit i moves to bit i + 1 and bit 6 wraps to bit 0, so only bit
				// 6 set becomes only bit 0 set.
				hour = hour - 24;
				repeatDay = 0;
				for (int i = 0; i < 7; i++)
				{
					int next = i + 1;
					if (next > 6)
						next = 0;
					repeatDay = (int) SystemUtils.setBit(repeatDay, SystemUtils.getBit(schedule.repeat_day, i),
							(next) % 7);
				}
			}

			String time = formatTime(hour, minute);

			String amPm = getAmPmText(hour);

			// The format string takes the 12-hour time first and the AM or PM text second; the
			// 24-hour hour decides the suffix.
			String timeText = String.format(getResources().getString(R.string.scene_schedule_time_format), time, amPm);
			holder.timeText.setText(timeText);
			holder.weekText.setText(ScheduleInfo.getDaysString(repeatDay));
		}

		/**
		 * 返回 12 小时制的 hh:mm 字符串
		 */
		private String formatTime(int hour, int minute)
		{
			// 12 hour format
			int ret = hour;
			// Hours 13–23 map to 1–11, and 12 stays 12. Hour 0 becomes 12, so 0:05 prints as "12:05".
			if (hour >= 12)
			{
				if (hour > 12)
				{
					ret -= 12;
				}
			}
			else if (hour == 0)
			{
				ret = 12;
			}
			// Both parts are padded to two digits, so hour 9 and minute 5 give "09:05".
			return new StringBuilder().append(ret < 10 ? "0" + ret : ret).append(":")
					.append(minute < 10 ? "0" + minute : minute).toString();
		}

		private String getAmPmText(int hour)
		{
			// Hour 12 counts as PM and hour 0 as AM, matching the 12 that formatTime shows for
			// both.
			if (hour >= 12)
			{
				return AppUtils.getStringById(R.string.pm);
			}
			else
			{
				return AppUtils.getStringById(R.string.am);
			}
		}

	}

	private class DeviceAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return displayedDeviceList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return displayedDeviceList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			DeviceViewHolder holder = null;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.item_scene_mode_device, null);
				holder = new DeviceViewHolder();
				holder.deviceIcon = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
				holder.deviceNameText = (TextView) convertView.findViewById(R.id.tv_device_name);
				holder.sharedByText = (TextView) convertView.findViewById(R.id.tv_shared_by);
				holder.cameraStatus = (TextView) convertView.findViewById(R.id.tv_camera_status);
				holder.accessStatus = (TextView) convertView.findViewById(R.id.tv_access_status);
				holder.motionDetectionStatus = (TextView) convertView.findViewById(R.id.tv_motion_detection_status);
				holder.notificationStatus = (TextView) convertView.findViewById(R.id.tv_notification_status);
				holder.shareStatus = (TextView) convertView.findViewById(R.id.tv_share_status);
				holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.ll);
				holder.dividerLine = convertView.findViewById(R.id.divider_line);
				convertView.setTag(holder);
			}
			else
			{
				holder = (DeviceViewHolder) convertView.getTag();
			}

			// Same top, middle and bottom backgrounds as the schedule list; with no placeholder
			// here, the divider is hidden on the last row only, and a single row takes the top
			// branch and keeps it.
			if (position == 0)
			{
				holder.rootLayout.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
				holder.dividerLine.setVisibility(View.VISIBLE);
			}
			else if (position == getCount() - 1)
			{
				holder.rootLayout.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
				holder.dividerLine.setVisibility(View.GONE);
			}
			else
			{
				holder.rootLayout.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
				holder.dividerLine.setVisibility(View.VISIBLE);
			}
			bindDeviceItem(position, holder);
			return convertView;
		}

		private class DeviceViewHolder
		{
			SimpleDraweeView deviceIcon;
			TextView deviceNameText;
			TextView sharedByText;
			TextView cameraStatus;
			TextView accessStatus;
			TextView motionDetectionStatus;
			TextView notificationStatus;
			TextView shareStatus;
			LinearLayout rootLayout;
			View dividerLine;
		}

		private void bindDeviceItem(final int position, final DeviceViewHolder holder)
		{
			PushAlarmItem deviceInfo = displayedDeviceList.get(position);
			if (deviceInfo == null)
				return;

			// 显示设备基本信息
			holder.deviceNameText.setText(deviceInfo.device_name);

			String id = deviceInfo.physical_id;
			// Passive devices with a hub_id are looked up by the hub's id, so the shared-by line
			// comes from the hub's record.
			if (deviceInfo.is_passive == 1 && !TextUtils.isEmpty(deviceInfo.hub_id))
				id = deviceInfo.hub_id;
			DeviceManager.getInstance().getDeviceAsync(id, new DeviceManager.DeviceItemCallback()
			{
				@Override
				public void onDeviceLoaded(DeviceItem deviceItem)
				{
					// The shared-by line shows only when the loaded record has a from_email.
					if (deviceItem != null && !TextUtils.isEmpty(deviceItem.from_email))
					{
						holder.sharedByText.setVisibility(View.VISIBLE);
						String text = String.format(getResources().getString(R.string.txt_item_device_mode_from),
								deviceItem.from_email);
						holder.sharedByText.setText(text);
					}
					else
					{
						holder.sharedByText.setVisibility(View.GONE);
					}
				}
			});

			// 根据设备类型执行不同操作
			int deviceType = deviceInfo.device_type;
			// Type 36 never shows the camera line; other types show it only for owned, non-passive
			// devices whose device_on is not -1 and whose type is outside the listed set.
			if (deviceType == 36)
			{
				holder.cameraStatus.setVisibility(View.GONE);
			}
			else
			{
				if (deviceInfo.is_owner == 1
						&& deviceInfo.device_on != -1
						&& deviceType != 6
						&& deviceType != 3
						&& deviceType != 8
						&& deviceType != 1
						&& deviceType != 30
						&& deviceType != 15
						&& deviceType != 16
						&& deviceType != 2
						&& deviceType != 19
						&& deviceInfo.is_passive == 0)
				{
					holder.cameraStatus.setVisibility(View.VISIBLE);
					if (deviceInfo.device_on == 1)
						holder.cameraStatus.setText(getString(R.string.switch_type_camera) + " "
								+ getString(R.string.status_turn_on));
					else
						holder.cameraStatus.setText(getString(R.string.switch_type_camera) + " "
								+ getString(R.string.status_turn_off));
				}
				else
					holder.cameraStatus.setVisibility(View.GONE);
			}

			// The access line needs an owned device, a use_on other than -1 and a type outside the
			// listed set; use_on 1 reads on, any other value off.
			if (deviceInfo.is_owner == 1
					&& deviceInfo.use_on != -1
					&& deviceType != 20
					&& deviceType != 19
					&& deviceType != 28
					&& deviceType != 31
					&& deviceType != 33
					&& deviceType != 32
					&& deviceType != 25)
			{
				if (deviceInfo.use_on == 1)
					holder.accessStatus.setText(getString(R.string.switch_type_access) + " "
							+ getString(R.string.status_turn_on));
				else
					holder.accessStatus.setText(getString(R.string.switch_type_access) + " "
							+ getString(R.string.status_turn_off));
				holder.accessStatus.setVisibility(View.VISIBLE);
			}
			else
				holder.accessStatus.setVisibility(View.GONE);

			// The motion line appears only for owned type 31 devices with a motion_detection other
			// than -1.
			if (deviceInfo.is_owner == 1 && deviceInfo.motion_detection != -1
					&& deviceInfo.device_type == 31)
			{
				if (deviceInfo.motion_detection == 1)
					holder.motionDetectionStatus.setText(getString(R.string.switch_type_motion_detection) + " "
							+ getString(R.string.status_turn_on));
				else
					holder.motionDetectionStatus.setText(getString(R.string.switch_type_motion_detection) + " "
							+ getString(R.string.status_turn_off));
				holder.motionDetectionStatus.setVisibility(View.VISIBLE);
			}
			else
				holder.motionDetectionStatus.setVisibility(View.GONE);

			// Types 30, 15, 16, 19 and 2 never show a notification line; for other types only
			// alarm_push 1 or 0 shows it, and any other value hides it.
			if (deviceInfo.device_type == 30
					|| deviceInfo.device_type == 15 || deviceInfo.device_type == 16
					|| deviceInfo.device_type == 19 || deviceInfo.device_type == 2)
			{
				holder.notificationStatus.setVisibility(View.GONE);
			}
			else
			{
				if (deviceInfo.alarm_push == 1)
				{
					holder.notificationStatus.setText(getString(R.string.switch_type_notification) + " "
							+ getString(R.string.status_turn_on));
					holder.notificationStatus.setVisibility(View.VISIBLE);
				}
				else if (deviceInfo.alarm_push == 0)
				{
					holder.notificationStatus.setText(getString(R.string.switch_type_notification) + " "
							+ getString(R.string.status_turn_off));
					holder.notificationStatus.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.notificationStatus.setText(getString(R.string.status_no_change));
					holder.notificationStatus.setVisibility(View.GONE);

				}

			}

			// The share line appears for owned, non-passive devices except type 31.
			if (deviceInfo.is_owner == 1 && deviceInfo.is_passive == 0 && deviceInfo.device_type != 31)
			{
				holder.shareStatus.setVisibility(View.VISIBLE);
				if (deviceInfo.share_on == 1)
					holder.shareStatus.setText(getString(R.string.switch_type_share) + " "
							+ getString(R.string.status_turn_on));
				else
					holder.shareStatus.setText(getString(R.string.switch_type_share) + " "
							+ getString(R.string.status_turn_off));
			}
			else
				holder.shareStatus.setVisibility(View.GONE);

			// The local drawable is set first; a remote icon replaces it when device_model is
			// known, or once it is fetched for a non-passive device. Passive devices without a
			// model keep the drawable.
			holder.deviceIcon.setActualImageResource(getDeviceIcon(deviceInfo));
			if (SystemUtils.isNullOrEmpty(deviceInfo.device_model))
			{
				if (deviceInfo.is_passive == 0)
				{
					deviceInfoManager.getDeviceAsync(deviceInfo.physical_id, new DeviceManager.DeviceItemCallback()
					{
						@Override
						public void onDeviceLoaded(DeviceItem deviceItem)
						{
							if (deviceItem != null)
								ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls
										.getIconUrl(deviceItem.device_model)), holder.deviceIcon);
						}
					});
				}
			}
			else
			{
				ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(deviceInfo.device_model)),
						holder.deviceIcon);
			}
		}

		/**
		 * Unlisted types get the camera icon when non-passive and AccessItem's icon when passive;
		 * type 31, made non-passive on load, gets the camera icon.
		 */
		private int getDeviceIcon(PushAlarmItem item)
		{
			int iconId = R.drawable.dev_icon_ipc;
			switch (item.device_type)
			{
			case 1:
				iconId = R.drawable.dev_icon_nvr;
				break;
			case 2:
				iconId = R.drawable.dev_icon_dvr;
				break;
			case 3:
			case 8:
				iconId = R.drawable.dev_icon_bell;
				break;
			case 6:
			case 14:
				iconId = R.drawable.dev_icon_lamp;
				break;
			case 7:
				iconId = R.drawable.dev_icon_pivot;
				break;
			case 28:
			case 33:
				iconId = R.drawable.dev_icon_curtain;
				break;
			case 32:
				iconId = R.drawable.dev_icon_ceiling_lamp;
				break;
			case 29:
				iconId = R.drawable.product_icon_lock;
				break;
			default:
				if (item.is_passive == 0)
				{
					iconId = R.drawable.dev_icon_ipc;
				}
				else
				{
					iconId = AccessItem.getAccIcon(item.device_type);
				}
				break;
			}
			return iconId;
		}
	}

	/**
	 * Pairs with initData, which reads the same "extra_mode_info" key.
	 */
	public static SceneModeEditFragment newInstance(ModeInfo modeInfo)
	{

		SceneModeEditFragment fragment = new SceneModeEditFragment();
		Bundle args = new Bundle();
		args.putParcelable("extra_mode_info", modeInfo);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected void onEventReceived(EventMessage eventAction)
	{
		super.onEventReceived(eventAction);
		// Copies settings from the event's item onto the deviceList entry with the same
		// physical_id; device_on is taken only for owned non-passive entries, light_switch only
		// for types 14 and 6.
		if (eventAction.what == 316)
		{
			PushAlarmItem deviceInfo = (PushAlarmItem) eventAction.obj;
			for (PushAlarmItem item : deviceList)
			{
				if (!deviceInfo.physical_id.equals(item.physical_id))
					continue;
				Logger.logInfo("Dev name = " + deviceInfo.device_name + " -- device_on = " + deviceInfo.device_on
						+ " -- alarm_push = " + deviceInfo.alarm_push);
				if (item.is_owner == 1 && item.is_passive == 0)
				{
					item.device_on = deviceInfo.device_on;
					item.alarm_push = deviceInfo.alarm_push;
				}
				else
				{
					item.alarm_push = deviceInfo.alarm_push;
				}
				if (deviceInfo.device_type == 14
						|| deviceInfo.device_type == 6)
					item.light_switch = deviceInfo.light_switch;
				item.motion_detection = deviceInfo.motion_detection;
				item.use_on = deviceInfo.use_on;
				item.share_on = deviceInfo.share_on;
				break;
			}

			// Sent even when no physical_id matched, so the displayed list is re-copied after
			// every event 316.
			Message msg = Message.obtain();
			msg.what = 1;
			uiHandler.sendMessage(msg);
		}
		else if (eventAction.what == 320)
		{
			// Removes the first schedule whose id equals arg1; with no match the list is
			// unchanged.
			int scheduleId = eventAction.arg1;
			for (int i = 0; i < scheduleList.size(); i++)
			{
				ScheduleInfo schedule = scheduleList.get(i);
				if (schedule.id == scheduleId)
				{
					scheduleList.remove(i);
					break;
				}
			}
			scheduleAdapter.notifyDataSetChanged();
		}
		else if (eventAction.what == 318)
		{
			// Inserts before the last element, the add placeholder, so the add row stays at the
			// bottom.
			scheduleList.add(scheduleList.size() - 1, (ScheduleInfo) eventAction.obj);
			scheduleAdapter.notifyDataSetChanged();
		}
		else if (eventAction.what == 319)
		{
			final ScheduleInfo newSchedule = (ScheduleInfo) eventAction.obj;
			for (int i = 0; i < scheduleList.size(); i++)
			{
				ScheduleInfo schedule = scheduleList.get(i);
				// Only real schedules with the same id are replaced; the placeholder, with
				// fakeType 1, is never matched.
				if (schedule.id == newSchedule.id && schedule.fakeType == 0)
				{
					scheduleList.set(i, newSchedule);
					break;
				}
			}
			scheduleAdapter.notifyDataSetChanged();
		}
	}
}
