/*
 * Shows the push-alarm items of one mode, each with its settings for that mode, and can send
 * edited settings back as a mode update. The arguments carry the mode, a save-button flag and an
 * optional item list. When that list is empty, initData fetches items through DeviceApi, a worker
 * thread filters and orders them, and a handler message with what = 1 fills the pushAlarmItems
 * list that the adapter reads. Tapping a row opens SceneModeDeviceSwitchFragment, and event 316
 * copies changed settings back into the matching entry. Save turns every item into a JSON array
 * for LoginManager.updateMode, while handler messages 2 and 3 delete the mode or switch to it and
 * reload.
 */
package com.cydedex.ui.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, and onClick only handles the save button.
 */
public class ModeDeviceListFragment extends BaseFragment2 implements View.OnClickListener
{
	// 显示保存按钮
    private boolean showSaveButton = false;
	
    /**
     * Shared by loading, deleting and saving: each flow creates a new dialog here, and its
     * callback dismisses whichever dialog is stored when the result arrives.
     */
    private Dialog loadingDialog;
    
    // 提示文字
    private TextView tipView;
    // 设备列表
    private ListView deviceListView;
    // 保存按钮
    private LoadingBtn saveButton;
    /**
     * Reads rows from the outer pushAlarmItems field on every call, so it keeps no copy of its
     * own.
     */
    private DeviceAdapter adapter;

    /**
     * Assigned from the arguments in initData, and every request, the title and the tip use its
     * mode_type or mode_name, so it must not be null by then.
     */
    private ModeInfo modeInfo;
    private DeviceManager deviceManager;
    /**
     * Backs the adapter. After initData it is never null, because a missing or empty argument is
     * replaced with a new list.
     */
    private ArrayList<PushAlarmItem> pushAlarmItems;
    
    /**
     * Stores the three values in the arguments under the keys initData reads. pushAlarmItems may
     * be null or empty, and in that case the fragment fetches the items itself.
     */
    public static ModeDeviceListFragment newInstance(ModeInfo modeInfo, boolean showSaveButton, ArrayList<PushAlarmItem> pushAlarmItems)
    {
    	ModeDeviceListFragment fragment = new ModeDeviceListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_mode_info", modeInfo);
        bundle.putBoolean("extra_show_save_button", showSaveButton);
        bundle.putParcelableArrayList("extra_push_alarm_list", pushAlarmItems);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_scene_mode_all_devs, null);
    }
    
    @Override
	protected boolean shouldShowTitle() {
		return true;
	}
    
    /**
     * Reads the arguments, fills the tip and the title, then either uses the supplied items or
     * fetches them. It uses tipView, saveButton and deviceListView, so findViews must have
     * assigned them before this runs.
     */
    @Override
    protected void initData(Bundle savedInstanceState)
    {
    	Logger.logInfoWithCaller();
    	modeInfo = (ModeInfo) parcelableFromArguments("extra_mode_info");
    	showSaveButton = booleanFromArguments("extra_show_save_button", false);
    	pushAlarmItems = parcelableArrayListFromArguments("extra_push_alarm_list");
    	
    	// The mode_edit_tip resource is a format string that takes the mode name as its argument.
    	tipView.setText(String.format(getResources().getString(R.string.mode_edit_tip), modeInfo.mode_name));
    	saveButton.setVisibility(showSaveButton ? View.VISIBLE : View.GONE);

    	// The title parses mode_name as HTML and keeps only its text, so "&amp;" shows as "&",
    	// while the tip above uses the raw name.
    	setTitle(Html.fromHtml(modeInfo.mode_name).toString());

    	deviceManager = DeviceManager.getInstance();

    	setListeners();

    	// Both branches install an adapter. With no supplied items, the adapter starts over an
    	// empty list and fills once the fetch result comes back through the handler.
    	if(pushAlarmItems == null || pushAlarmItems.size() == 0) {
    		pushAlarmItems = new ArrayList<PushAlarmItem>();
    		loadDeviceList();
    		adapter = new DeviceAdapter();
            deviceListView.setAdapter(adapter);
		} else {
			// Supplied items are shown as given, without the filtering and ordering that the fetch
			// path applies.
			Logger.logInfo("mDeviceModeInfoList = " + pushAlarmItems.size());
			adapter = new DeviceAdapter();
            deviceListView.setAdapter(adapter);
		}
    }
    
    @Override
    protected void findViews() {
    	Logger.logInfoWithCaller();
        tipView = (TextView) findView(R.id.tv_mode_edit_mode);
        deviceListView = (ListView) findView(R.id.lv_device);
        saveButton = (LoadingBtn) findView(R.id.button_save);
    }
    
    /**
     * A row click passes the item at the same position of pushAlarmItems. This matches the
     * displayed row because the adapter reads from that same list.
     */
    private void setListeners() {
    	saveButton.setOnClickListener(this);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	addFragment(SceneModeDeviceSwitchFragment.newInstance(modeInfo, pushAlarmItems.get(position)));
            }
        });
    }
    
    @Override
    public void onStop() {
    	super.onStop();
        Logger.logInfo("isShowSaveButton = " + showSaveButton);
    }
    
    // 1: refresh the list, 2: delete the mode, 3: restore the mode and reload
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                	// A what = 1 message without obj, as handleEvent sends, only redraws the rows.
                	// With obj, the contents of the same list object are replaced.
                	if (msg.obj != null) {
                		pushAlarmItems.clear();
                		pushAlarmItems.addAll((List<PushAlarmItem>) msg.obj);
                	}
                	Logger.logInfo("mDeviceModeInfoList = " + pushAlarmItems.size());
                    adapter.notifyDataSetChanged();
                    break;

                case 2:
                    deleteMode();
                    break;
                    
                case 3:
                	// Only a successful switch shows a toast and fetches the items again. A failed
                	// switch does nothing.
                	DeviceApi.switchMode(modeInfo.mode_type, new HttpCallbacks.ResultCallback() {
                		
                		@Override
                		public void onResult(int rescode) {
                			if(ResponseUtils.isSuccess(rescode)) {
                                AppUtils.showShortToastRes(R.string.restore_success);
                                loadDeviceList();
                            }
                		}
                	});
                	break;
                	
                default:
                	break;
            }
        };
    };
    
    /**
     * Requests the mode by its type. On success it removes the mode from the local ModeInfo store,
     * returns it as the result and closes. On failure it shows an error toast.
     */
    private void deleteMode() {
        loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
        // The user can dismiss the dialog while the request runs, but the callback still acts when
        // the result arrives.
        loadingDialog.setCancelable(true);
        LoginManager.fetchModeByType(modeInfo.mode_type, new RequestManager.HttpResultListener() {

            @Override
            public void onHttpResult(int rescode, JSONObject json) {
                loadingDialog.dismiss();
                if (ResponseUtils.isSuccess(rescode)) {
                    ModeInfo.delModeInfo(modeInfo.mode_type);
                    Intent intent = new Intent();
                    intent.putExtra("extra_data_mode_info", (Parcelable) modeInfo);
                    // The deleted mode is returned under
                    // "extra_data_mode_info".
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }
    
    /**
     * The result goes to pushAlarmListCallback. This dialog keeps its default cancelability,
     * unlike the ones made for deleting and saving.
     */
    private void loadDeviceList() {
    	loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
    	DeviceApi.getPushAlarms(null, modeInfo.mode_type, pushAlarmListCallback);
    }
        
    /**
     * Dismisses the dialog for any result. Only a success with non-null data starts the worker
     * thread; otherwise the list and the rows stay as they were.
     */
    private HttpCallbacks.ItemCallback<PushAlarmItem> pushAlarmListCallback = new HttpCallbacks.ItemCallback<PushAlarmItem>() {
        @Override
        public void onResult(final int rescode, final List<PushAlarmItem> data) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            if (ResponseUtils.isSuccess(rescode) && data != null) {
                new Thread(new Runnable() {
					
					@Override
					public void run() {
						// active devices first, passive accessories after them
						List<PushAlarmItem> devList = new ArrayList<PushAlarmItem>();
	                    List<PushAlarmItem> passiveList = new ArrayList<PushAlarmItem>();
	                    Logger.logInfo("data = " + data.size());
	                    for (int index = 0; index < data.size(); index++) {
	                        PushAlarmItem item = data.get(index);
	                        // Items with is_passive 0, and all items of type 31, go to the first
	                        // group. For example, a type 31 item with is_passive 1 and is_owner 0
	                        // gets is_passive 0 and, since 31 is not an excluded type, lands in
	                        // devList.
	                        if (item.is_passive == 0 || item.device_type == 31) {
	                            if (item.device_type == 31) {
	                                // This changes the item object itself, so the adapter and the
	                                // save code later treat it as active.
	                                item.is_passive = 0;
	                            }
	                            // Owned items are always kept. Items whose is_owner is neither 0
	                            // nor 1 fall through both checks and are dropped.
	                            if (item.is_owner == 1) {
	                                devList.add(item);
	                            }
	                            if (item.is_owner == 0) {
	                            	int deviceType = item.device_type;
									// Unowned active items of types 30, 15, 16 and 2 are dropped.
									if(deviceType != 30 && deviceType != 15 && deviceType != 16 && deviceType != 2) {
										devList.add(item);
									}
	                            }
	                        } else {
	                        	int deviceType = item.device_type;
								// Passive items of types 17, 18 and 29 are dropped, and the rest
								// are kept for the tail of the list.
								if(deviceType != 17 && deviceType != 18 && deviceType != 29) {
									passiveList.add(item);
								}
	                        }
	                    }
	                    // Keeps relative order within each group, so data [passive A, owned active
	                    // B, passive C] becomes [B, A, C].
	                    devList.addAll(passiveList);
	                    Logger.logInfo("mDeviceModeInfoList = " + devList.size());
	                    // The list is swapped in and the adapter refreshed through the handler
	                    // with what = 1 rather than from this worker thread.
	                    Message message = Message.obtain();
	            		message.what = 1;
	            		message.obj = devList;
	            		handler.sendMessage(message);
					}
				}).start();
            }
        }
    };
    
    /**
     * Only the save button is handled here. It serializes the current items, sends them with the
     * mode, and on success asks whether to add a schedule.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.button_save:
                loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
                loadingDialog.setCancelable(true);
                JSONArray array = new JSONArray();
                try {
                    for (int index = 0; index < pushAlarmItems.size(); index++) {
                        PushAlarmItem item = pushAlarmItems.get(index);
                        // Type 9 items are left out of the request entirely.
                        if(item.device_type != 9) {
                            JSONObject json = new JSONObject();
                            json.put("physical_id", item.physical_id);
                            json.put("device_type", item.device_type);
                            // Passive or unowned items send only alarm_push, while owned active
                            // items also send device_on. In both branches, an alarm_push of 2 or 3
                            // is omitted, so an owned active item with alarm_push 2 and device_on
                            // 1 sends device_on but no alarm_push.
                            if(item.is_passive == 1 || item.is_owner == 0) {
                                if(item.alarm_push != 2 && item.alarm_push != 3) {
                                    json.put("alarm_push", item.alarm_push);
                                }
                            } else {
                            	int deviceOn = item.device_on;
                            	int alarmPush = item.alarm_push;
                            	if(alarmPush != 2 && alarmPush != 3) {
                            		json.put("alarm_push", item.alarm_push);
                            	}
                            	json.put("device_on", deviceOn);
                            }
                            int useOn = item.use_on;
                            // use_on and motion_detection go only for owned items, and are left
                            // out when their value is -1.
                            if(item.is_owner == 1 && useOn != -1) {
                            	json.put("use_on", item.use_on);
                            }
                            // share_on goes for owned active items, with no check for -1.
                            if (item.is_owner == 1 && item.is_passive == 0) {
                                json.put("share_on", item.share_on);
                            }
                            int motionDetection = item.motion_detection;
                            if(item.is_owner == 1 && motionDetection != -1) {
                                json.put("motion_detection", motionDetection);
                            }
                            int deviceType = item.device_type;
                            // light_switch is sent only for types 14 and 6, the same types whose
                            // light_switch handleEvent copies.
                            if(deviceType == 14 || deviceType == 6) {
                                json.put("light_switch", item.light_switch);
                            }
                            array.put(json);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                int modeType = modeInfo.mode_type;
                String modeName = modeInfo.mode_name;
                // For mode types 0 and 1 the name is sent as null. Other types send their current
                // name.
                if (modeType == 1 || modeType == 0) {
                    modeName = null;
                }
                // An empty array sends null instead of "[]", for example when the list is empty or
                // every item is of type 9.
                LoginManager.updateMode(modeInfo.mode_type, modeName, array.length() > 0 ? array.toString() : null, new RequestManager.HttpResultListener() {

                    @Override
                    public void onHttpResult(int rescode, JSONObject json) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        if (ResponseUtils.isSuccess(rescode)) {
                            // On success, the dialog's negative button goes back. The positive
                            // button replaces this fragment with SceneScheduleAddFragment for the
                            // same mode type, with false passed to replaceFragment.
                            DialogHelper.createResourceDialogWithButtons(context, R.string.create_mode_set_schedule, 
                                R.string.later, 
                                R.string.set_now,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Any other button value does nothing.
                                        if(which == DialogInterface.BUTTON_NEGATIVE) {
                                            goBack();
                                        } else if (which == DialogInterface.BUTTON_POSITIVE) {
                                            replaceFragment(SceneScheduleAddFragment.newInstance(modeInfo.mode_type, null), false);
                                        }
                                    }
                                });
                        } else {
                            AppUtils.showShortToastRes(R.string.operate_failed);
                        }
                    }

                });
                break;
        }
    }
    
    @Override
    protected void handleEvent(EventMessage event) {
        super.handleEvent(event);
        switch (event.what) {
            case 316: {
                PushAlarmItem item = (PushAlarmItem) event.obj;
                for (Iterator<PushAlarmItem> iterator = pushAlarmItems.iterator(); iterator.hasNext();) {
					PushAlarmItem push = (PushAlarmItem) iterator.next();
					if(item.physical_id.equals(push.physical_id)) {
						Logger.logInfo("Dev name = " + item.device_name + " -- " + "device_on = " + item.device_on + " -- " + "alarm_push = " + item.alarm_push);
	                	// device_on is copied only into owned active entries, matching the save
	                	// rule that only those send device_on.
	                	if (push.is_owner == 1 && push.is_passive == 0) {
	                		push.device_on = item.device_on;
	                		push.alarm_push = item.alarm_push;
	                	} else {
	                		push.alarm_push = item.alarm_push;
	                	}
						int deviceType = item.device_type;
						if(deviceType == 14 || deviceType == 6) {
							push.light_switch = item.light_switch;
						}
						// These three fields are copied whatever the entry's type or ownership.
						// The save step then decides which of them to send.
						push.motion_detection = item.motion_detection;
						push.use_on = item.use_on;
						push.share_on = item.share_on;
						break;
					}
				}
				// The rows are redrawn even when no entry matched.
				Message message = Message.obtain();
			    message.what = 1;
			    handler.sendMessage(message);
            	break;
            }
            default:
                break;
        }
    }
    
    /**
     * Uses the row position as the item id, so ids change when the list is refilled.
     */
    private class DeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pushAlarmItems.size();
        }

        @Override
        public Object getItem(int position) {
            return pushAlarmItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses a view holder stored in the tag of a recycled row. The background depends on
         * position: the first row gets the "up" drawable, the last gets "down" and the rest get
         * "lr". A single row is position 0 and gets "up".
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {            
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_scene_mode_device, null);
                holder = new ViewHolder();
                holder.icon = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
                holder.name = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.sharedBy = (TextView) convertView.findViewById(R.id.tv_shared_by);
                holder.cameraStatus = (TextView) convertView.findViewById(R.id.tv_camera_status);
                holder.accessStatus = (TextView) convertView.findViewById(R.id.tv_access_status);
                holder.motionDetectionStatus = (TextView) convertView.findViewById(R.id.tv_motion_detection_status);
                holder.notificationStatus = (TextView) convertView.findViewById(R.id.tv_notification_status);
                holder.shareStatus = (TextView) convertView.findViewById(R.id.tv_share_status);
                holder.layout = (LinearLayout) convertView.findViewById(R.id.ll);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.layout.setBackgroundColor(R.color.white);
            if (position == 0) {
            	holder.layout.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
            } else if (position == getCount() - 1) {
            	holder.layout.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
            } else {
            	holder.layout.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
            }
            bindView(position, holder);

            return convertView;
        }

		/**
		 * Sets the name, the shared-by line, five status lines and the icon. Each status line is
		 * shown or set to GONE based on is_owner, is_passive, device_type and the setting's value.
		 */
		private void bindView(int position, final ViewHolder holder) {
			PushAlarmItem item = (PushAlarmItem) getItem(position);
                if (item != null) {
                	holder.name.setText(item.device_name);
                    String physicalId = item.physical_id;
                    // A passive item with a hub_id looks up the hub's device instead of its own
                    // for the shared-by line.
                    if (item.is_passive == 1 && !TextUtils.isEmpty(item.hub_id)) {
                        physicalId = item.hub_id;
                    }
                    DeviceManager.getInstance().getDeviceAsync(physicalId, new DeviceManager.DeviceItemCallback() {
                        @Override
                        public void onDeviceLoaded(DeviceItem dev) {
                            // The shared-by line appears only when the looked-up device has a
                            // non-empty from_email, which fills the txt_item_device_mode_from
                            // format.
                            if (dev != null && !TextUtils.isEmpty(dev.from_email)) {
                            	holder.sharedBy.setVisibility(View.VISIBLE);
                                String fromEmailFormat = getResources().getString(R.string.txt_item_device_mode_from);
                                String fromEmail = String.format(fromEmailFormat, dev.from_email);
                                holder.sharedBy.setText(fromEmail);
                            } else {
                            	holder.sharedBy.setVisibility(View.GONE);
                            }
                        }
                    });
                    // The camera line is shown for owned active items with device_on other than -1
                    // whose type is not in the listed set. It reads on for 1 and off for 0.
                    if (item.is_owner == 1&& item.device_on != -1) {
                    	int deviceType = item.device_type;
						if (deviceType == 14 || deviceType == 6 || deviceType == 3 || deviceType == 8 || deviceType == 1 || deviceType == 30 || deviceType == 15 || (deviceType == 16) || deviceType == 2 || item.is_passive != 0) {
							holder.cameraStatus.setVisibility(View.GONE);
                        } else {
                        	holder.cameraStatus.setVisibility(View.VISIBLE);
                        	int deviceOn = item.device_on;
                            if (deviceOn == 1) {
                            	holder.cameraStatus.setText(getString(R.string.switch_type_camera) + " " + getString(R.string.status_turn_on));
                            } else if (deviceOn == 0) {
                            	holder.cameraStatus.setText(getString(R.string.switch_type_camera) + " " + getString(R.string.status_turn_off));
                            }
                        }
                    } else {
                    	holder.cameraStatus.setVisibility(View.GONE);
                    }
                    int useOn = item.use_on;
                    int deviceType = item.device_type;
					// The access line is shown for owned items with use_on other than -1, except
					// types 20, 19, 28, 31, 33 and 32. Any value other than 1 reads as off, so a
					// use_on of 2 shows "off".
					if(item.is_owner == 1 && useOn != -1 && deviceType != 20 && deviceType != 19 && deviceType != 28 && deviceType != 31 
							&& deviceType != 33 && deviceType != 32) {
                        if (useOn == 1) {
                        	holder.accessStatus.setText(getString(R.string.switch_type_access) + " " + getString(R.string.status_turn_on));
                        } else {
                        	holder.accessStatus.setText(getString(R.string.switch_type_access) + " " + getString(R.string.status_turn_off));
                        }
                        holder.accessStatus.setVisibility(View.VISIBLE);
                    } else {
                    	holder.accessStatus.setVisibility(View.GONE);
                    }
                    int motionDetection = item.motion_detection;
                    // The motion detection line appears only for owned type 31 items whose value
                    // is not -1. Any value other than 1 reads as off.
                    if (item.is_owner == 1 && motionDetection != -1 && item.device_type == 31) {
                        if (motionDetection == 1) {
                        	holder.motionDetectionStatus.setText(getString(R.string.switch_type_motion_detection) + " " + getString(R.string.status_turn_on));
                        } else {
                        	holder.motionDetectionStatus.setText(getString(R.string.switch_type_motion_detection) + " " + getString(R.string.status_turn_off));
                        }
                        holder.motionDetectionStatus.setVisibility(View.VISIBLE);
                    } else {
                    	holder.motionDetectionStatus.setVisibility(View.GONE);
                    }
                    int alarmPush = item.alarm_push;
                    // Types 30, 15, 16 and 2 never show a notification status. Otherwise only
                    // alarm_push 0 and 1 show it. Any other value hides the line.
					if(deviceType == 30 || deviceType == 15 || (deviceType == 16) || deviceType == 2) {
                    	holder.notificationStatus.setVisibility(View.GONE);
                    } else if (alarmPush == 1) {
                    	holder.notificationStatus.setText(getString(R.string.switch_type_notification) + " " + getString(R.string.status_turn_on));
                        holder.notificationStatus.setVisibility(View.VISIBLE);
                    } else if (alarmPush == 0) {
                    	holder.notificationStatus.setText(getString(R.string.switch_type_notification) + " " + getString(R.string.status_turn_off));
                        holder.notificationStatus.setVisibility(View.VISIBLE);
                    } else {
                        holder.notificationStatus.setText(getString(R.string.status_no_change));
                        holder.notificationStatus.setVisibility(View.GONE);
                    }
                    // The share line is shown for owned active items other than type 31. A
                    // share_on of anything but 1 reads as off.
                    if (item.is_owner == 1 && item.is_passive == 0 && item.device_type != 31) {
                    	holder.shareStatus.setVisibility(View.VISIBLE);
                        int shareOn = item.share_on;
                        if (shareOn == 1) {
                        	holder.shareStatus.setText(getString(R.string.switch_type_share) + " " + getString(R.string.status_turn_on));
                        } else {
                        	holder.shareStatus.setText(getString(R.string.switch_type_share) + " " + getString(R.string.status_turn_off));
                        }
                    } else {
                    	holder.shareStatus.setVisibility(View.GONE);
                    }
                    // A local icon is set first and then replaced by a remote one built from
                    // device_model with a token. When the model is empty, active items fetch their
                    // device to get its model, and passive items keep the local icon.
                    holder.icon.setActualImageResource(getDeviceIcon(item));
                    if (SystemUtils.isNullOrEmpty(item.device_model)) {
                        if (item.is_passive == 0) {
                            deviceManager.getDeviceAsync(item.physical_id, new DeviceManager.DeviceItemCallback() {
                                @Override
                                public void onDeviceLoaded(DeviceItem item) {
                                    if (item != null) {
                                        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(item.device_model)), holder.icon);
                                    }
                                }
                            });
                        }
                    } else {
                        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(item.device_model)), holder.icon);
                    }
                }
            
		}

        /**
         * Types 1, 2, 3, 8, 7, 6, 14, 28, 33, 29 and 32 get fixed icons whether or not the item is
         * passive. Any other type gets the ipc icon when is_passive is 0, and otherwise the icon
         * from AccessItem.getAccIcon for that type.
         */
        private int getDeviceIcon(PushAlarmItem item) {
			int device_type = item.device_type;
			switch (device_type) {
			case 1:
				return R.drawable.dev_icon_nvr;

			case 2:
				return R.drawable.dev_icon_dvr;

			case 3:
			case 8:
				return R.drawable.dev_icon_bell;
			case 7:
				return R.drawable.dev_icon_pivot;
			case 6:
			case 14:
				return R.drawable.dev_icon_lamp;
			case 28:
			case 33:
				return R.drawable.dev_icon_curtain;
			case 29:
				return R.drawable.product_icon_lock;
			case 32:
				return R.drawable.dev_icon_ceiling_lamp;

			default:
				if(item.is_passive == 0) {
					return R.drawable.dev_icon_ipc;
				} else {
					return AccessItem.getAccIcon(device_type);
				}
			}
		}
        
        /**
         * Kept as the row view's tag, so recycled rows skip the findViewById lookups.
         */
        private class ViewHolder {
        	SimpleDraweeView icon;
            TextView name;
            TextView sharedBy;
            TextView cameraStatus;
            TextView accessStatus;
            TextView motionDetectionStatus;
            TextView notificationStatus;
            TextView shareStatus;
            LinearLayout layout;
        }
    }
}
