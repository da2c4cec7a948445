/*
 * Hosts the device-adding fragment flow and runs several polling loops on one Handler, collecting
 * candidate devices into a single map keyed by device id. Local network searches and server
 * queries for devices being added each reschedule themselves through handler messages. Paired
 * timeout messages bound how long some loops run, and finished or success messages cancel those
 * timeouts; each outcome is announced by posting an EventMessage code. Callers start a loop with
 * startSearch or startAddingDevices, register devices to exclude, and read back found but not
 * excluded devices through getPendingDevices or getFirstPendingDevice. onDestroy drops every
 * pending message and nulls the handler so late callbacks stop rescheduling.
 */
package com.cydedex.ui.devadd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.LanDevInfo;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.manager.BrandManager;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.support.util.DeviceSearcher;
import com.cydedex.ui.devadd.qrcode.PowerUpGuideFragment;
import com.cydedex.ui.fragment.FragmentHostActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * 设备添加Activity
 */
public class AddDeviceActivity extends FragmentHostActivity {

    /**
     * Devices to leave out of the pending results, keyed by device_id; stays null until the first
     * exclusion is added, and the getters treat null as meaning no exclusions.
     */
    private HashMap<String, AddDevInfo> excludedDevices;
    /**
     * Every candidate from any search or query loop, keyed by device_id; the first entry for an id
     * is kept, later duplicates are ignored, and nothing in this class removes entries.
     */
    private HashMap<String, AddDevInfo> foundDevices = new HashMap<String, AddDevInfo>();

	/**
	 * Set by searchUnboundDevices once a result leaves at least one non-excluded device; never
	 * reset here, and checked on the following result to declare the local search finished.
	 */
	private boolean hasFoundDevices = false;

    private DeviceSearcher deviceSearcher;

    private static final int MSG_ADD_DEV_TIMEOUT = 1;
    private static final int MSG_ADD_DEV_TIMEOUT_REPEAT = 2;
    private static final int MSG_ADD_DEV_SUCCESSED = 3;
    private static final int MSG_ADD_DEV_QUERY = 4;
    private static final int MSG_ADD_DEV_REFRESH = 5;

    private static final int MSG_LOCAL_DEV_TIMEOUT = 6;
    private static final int MSG_LOCAL_DEV_FINISHED = 7;
    private static final int MSG_LOCAL_DEV_SEARCH_START = 8;

    private static final int MSG_CLOUD_DEV_ADDING_QUERY = 9;
    private static final int MSG_CLOUD_DEV_ADDING_TIMEOUT = 10;
    private static final int MSG_CLOUD_DEV_ADDING_FINISHED = 11;

    /**
     * Built with the no-argument constructor, so it delivers to the looper of the thread creating
     * the activity, the main thread; every loop and timeout below runs through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
            // First timeout of the adding query, 90 s after startAddingDevices: posts one event,
            // then starts a repeat every 30 s that continues until MSG_ADD_DEV_SUCCESSED removes
            // it.
            case MSG_ADD_DEV_TIMEOUT:
                PermissionResultPoster.postResult(new EventMessage(323));
                handler.sendEmptyMessageDelayed(MSG_ADD_DEV_TIMEOUT_REPEAT, 30 * 1000);
                break;
            case MSG_ADD_DEV_TIMEOUT_REPEAT:
                PermissionResultPoster.postResult(new EventMessage(324));
                handler.sendEmptyMessageDelayed(MSG_ADD_DEV_TIMEOUT_REPEAT, 30 * 1000);
                break;
            // Cancels both adding timeouts but not MSG_ADD_DEV_QUERY or MSG_ADD_DEV_REFRESH, so
            // those loops keep polling every 2 s until messages are cleared.
            case MSG_ADD_DEV_SUCCESSED:
                handler.removeMessages(MSG_ADD_DEV_TIMEOUT);
                handler.removeMessages(MSG_ADD_DEV_TIMEOUT_REPEAT);
                PermissionResultPoster.postResult(new EventMessage(325));
                break;
            case MSG_ADD_DEV_QUERY:
                queryAddingDevicesAccount();
                break;
            case MSG_ADD_DEV_REFRESH:
                searchNotBoundDevices();
                break;
            // Ends the local search after the 60 s set by startSearch; a search already in flight
            // may still add devices, but it will not reschedule because the timeout is no longer
            // pending.
            case MSG_LOCAL_DEV_TIMEOUT:
                handler.removeMessages(MSG_LOCAL_DEV_SEARCH_START);
                PermissionResultPoster.postResult(new EventMessage(336));
                break;
            // Removing the timeout here is what stops the loop for good, since
            // searchUnboundDevices reschedules only while MSG_LOCAL_DEV_TIMEOUT is pending.
            case MSG_LOCAL_DEV_FINISHED:
                handler.removeMessages(MSG_LOCAL_DEV_TIMEOUT);
                handler.removeMessages(MSG_LOCAL_DEV_SEARCH_START);
                PermissionResultPoster.postResult(new EventMessage(337));
                break;
            case MSG_LOCAL_DEV_SEARCH_START:
                searchUnboundDevices();
                break;
            case MSG_CLOUD_DEV_ADDING_QUERY:
            	queryAddingDevices();
                break;
            case MSG_CLOUD_DEV_ADDING_TIMEOUT:
                // Drops the queued cloud query so queryAddingDevices stops polling.
                handler.removeMessages(MSG_CLOUD_DEV_ADDING_QUERY);
                PermissionResultPoster.postResult(new EventMessage(339));
                break;
            case MSG_CLOUD_DEV_ADDING_FINISHED:
                handler.removeMessages(MSG_CLOUD_DEV_ADDING_QUERY);
                handler.removeMessages(MSG_CLOUD_DEV_ADDING_TIMEOUT);
                PermissionResultPoster.postResult(new EventMessage(325));
                break;
            default:
                break;
            }
        }
    };


	/**
     * <p>
     * 功能:<br>
     * 查询未被任何账号绑定的设备
     * <pre>
     */
    private void searchUnboundDevices() {
        // Each result schedules another search after 500 ms while MSG_LOCAL_DEV_TIMEOUT
        // is still pending, so this polls until
        // MSG_LOCAL_DEV_FINISHED or MSG_LOCAL_DEV_TIMEOUT removes the pending
        // MSG_LOCAL_DEV_SEARCH_START.
        deviceSearcher = new DeviceSearcher();
        deviceSearcher.searchOnlineDevices(new DeviceSearcher.ListResultListener() {

			@Override
			public void onResult(List<AddDevInfo> devices) {
				if (devices != null) {
                    for (AddDevInfo device : devices) {
                        // Keeps only devices that notBindByAny reports as free, and never replaces
                        // an id already in foundDevices.
                        if (device.notBindByAny() && !foundDevices.containsKey(device.device_id)) {
                            foundDevices.put(device.device_id, device);
                        }
                    }

					// hasFoundDevices still holds the previous result's value here, so finishing
					// takes two results: the result that first adds a pending device sets the flag
					// below, and the next one, 500 ms later, sends MSG_LOCAL_DEV_FINISHED if the
					// timeout has not yet fired.
					if (hasFoundDevices && handler != null && handler.hasMessages(MSG_LOCAL_DEV_TIMEOUT)) {
						Message msg = new Message();
						msg.what = MSG_LOCAL_DEV_FINISHED;
						if (handler != null) {
							handler.sendMessage(msg);
						}
					}

					// getPendingDevices returns null when every found device is excluded, so finds
					// made up only of excluded devices do not set the flag.
					if (foundDevices.size() > 0 && getPendingDevices() != null) {
						hasFoundDevices = true;
                    }
                }

				if (handler != null && handler.hasMessages(MSG_LOCAL_DEV_TIMEOUT)) {
					handler.sendEmptyMessageDelayed(MSG_LOCAL_DEV_SEARCH_START, 500);
                }
			}
		});
    }

    /**
     * <p>
     * 功能:<br>
     * 查询还没有被绑定的设备
     * <pre>
     */
    private void searchNotBoundDevices() {
        // Polls the local search every 2 s through MSG_ADD_DEV_REFRESH with no timeout or stop
        // condition of its own; only clearPendingMessages or onDestroy ends it.
        deviceSearcher = new DeviceSearcher();
        deviceSearcher.searchLocalDevices(new DeviceSearcher.ListResultListener() {

			@Override
			public void onResult(List<AddDevInfo> devices) {
				if (devices != null) {
                    for (AddDevInfo device : devices) {
					// Filters with hasBind, unlike the notBindByAny check in searchUnboundDevices.
					if (!device.hasBind() && !foundDevices.containsKey(device.device_id)) {
						foundDevices.put(device.device_id, device);
                        }
                    }
					// Tests all of foundDevices, including earlier and excluded finds, so after
					// the first find every round sends MSG_ADD_DEV_SUCCESSED again.
					if (foundDevices.size() > 0) {
						Message msg = new Message();
						msg.what = MSG_ADD_DEV_SUCCESSED;
						if (handler != null) {
							handler.sendMessage(msg);
                        }
                    }
                }

				if (handler != null) {
					handler.sendEmptyMessageDelayed(MSG_ADD_DEV_REFRESH, 2000);
                }
			}
		});
    }

    /**
     * Polls the server's list of devices being added every 2 s; unlike queryAddingDevicesAccount
     * it accepts every item regardless of device_state and reports through the cloud finished
     * message.
     */
    private void queryAddingDevices() {
		DeviceApi.getAddingDevices(true, new HttpCallbacks.ListIntResultListener<AddingDeviceItem>() {
            @Override
			public void onListResultWithInt(int error_code, List<AddingDeviceItem> list, int permission) {
				// A failed or empty response adds nothing but still falls through to the
				// reschedule below.
				if (ResponseUtils.isSuccess(error_code)) {
					if (list != null && list.size() > 0) {

                        for (AddingDeviceItem info : list) {
                            AddDevInfo mInfo = new AddDevInfo(info.physical_id, info.device_type, info.pic_url, info.physical_id, info.trial_duration);
							if (!foundDevices.containsKey(mInfo.device_id)) {
								foundDevices.put(mInfo.device_id, mInfo);
							}
                        }
						// Always true after the loop above: the list was non-empty and each item
						// was either added or already had an entry.
						if (foundDevices.size() > 0) {
                            Message msg = new Message();
                            msg.what = MSG_CLOUD_DEV_ADDING_FINISHED;
                            if (handler != null) handler.sendMessage(msg);
                        }
					}
                }
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(MSG_CLOUD_DEV_ADDING_QUERY, 2000);
                }
            }
        });
    }

    /**
     * <p>
     * 功能:<br>
     * fragment启动函数
     * @param context
     * @param requestCode - 请求编码
     *
     */
    public static void start(Fragment fragment, Context context, int requestCode) {
        Intent intent = new Intent(context, AddDeviceActivity.class);
        // Primary, partner and alternate brands all open on PowerUpGuideFragment, and any other
        // build gets AddDeviceFragment; the result returns to the given fragment's
        // onActivityResult with requestCode.
        if (AppConfig.isPrimaryBrand() || AppConfig.isPartnerBrand()) {
            intent.putExtra("extra_fragment", PowerUpGuideFragment.class);
        } else if (AppConfig.isAltBrand()){
            intent.putExtra("extra_fragment", PowerUpGuideFragment.class);
        } else {
            intent.putExtra("extra_fragment", AddDeviceFragment.class);
        }
        intent.putExtra("add_to_back_stack", true);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Polls the account's adding devices every 2 s once startAddingDevices queues the first query;
     * items with device_state 2 are skipped with a toast on each poll, so the toast repeats for as
     * long as the server keeps returning that item.
     */
    private void queryAddingDevicesAccount() {
		DeviceApi.getAddingDevices(true, new HttpCallbacks.ListIntResultListener<AddingDeviceItem>() {
            @Override
            public void onListResultWithInt(int error_code, List<AddingDeviceItem> list, int device_type) {
                if (ResponseUtils.isSuccess(error_code)) {
                    if (list != null && list.size() > 0) {

                        for (AddingDeviceItem info : list) {
                        	if (info.device_state == 2){
                                Log.e("aaa","其他账号添加A   ========  " + info.physical_id);
                                Toast.makeText(CydedexApp.getAppContext(), "The device is already linked to another account.", Toast.LENGTH_SHORT).show();
                        		continue;
                        	}
                            AddDevInfo mInfo = new AddDevInfo(info.physical_id, info.device_type, info.pic_url, info.physical_id, info.trial_duration);
                            if (!foundDevices.containsKey(mInfo.device_id)) {
                                foundDevices.put(mInfo.device_id, mInfo);
                            }
                        }

                        // Unlike queryAddingDevices, this can be false when every item was skipped
                        // for device_state 2 and nothing had been found earlier.
                        if (foundDevices.size() > 0) {
                            Message msg = new Message();
                            msg.what = MSG_ADD_DEV_SUCCESSED;
                            if (handler != null) handler.sendMessage(msg);
                        }
                    }
                }
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(MSG_ADD_DEV_QUERY, 2000);
                }
            }
        });
    }

	/**
     * <p>
     * 功能:<br>
	 * 开始自动搜索未绑定的设备
     * <pre>
     */
    public void startSearch() {
        // The timeout is queued before the first search so the search callback sees it pending and
        // keeps rescheduling; searches then run for up to 60 s.
        handler.sendEmptyMessageDelayed(MSG_LOCAL_DEV_TIMEOUT, 60 * 1000);
        handler.sendEmptyMessage(MSG_LOCAL_DEV_SEARCH_START);
    }

    /**
     * <p>
     * 功能:<br>
     * 开始查询正在添加的设备
     * <pre>
     */
    public void startAddingDevices() {
        // First query after 2 s; if nothing is found, the first timeout fires at 90 s and then
        // repeats every 30 s.
        handler.sendEmptyMessageDelayed(MSG_ADD_DEV_TIMEOUT, 90 * 1000);
        handler.sendEmptyMessageDelayed(MSG_ADD_DEV_QUERY, 2000);
    }

    /**
     * <p>
     * 功能:<br>
     * 添加排除的设备
     * @param info - 排除的设备信息
     * <pre>
     */
    public void addExcludedDevice(AddDevInfo info) {
        // Lazily creates the map; a null info is ignored, and an existing entry with the same
        // device_id is replaced.
        if (excludedDevices == null) {
            excludedDevices = new HashMap<String, AddDevInfo>();
        }
        if (info != null) {
            excludedDevices.put(info.device_id, info);
        }
    }

    /**
     * <p>
     * 功能:<br>
     * 取消发送消息
     * <pre>
     */
    public void clearPendingMessages() {
        if(null != handler){
            // Removes every pending loop and timeout message, stopping all polling until a start
            // method is called again; the handler itself stays usable.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * <p>
     * 功能:<br>
     * 添加排除的设备
     * @param devices
     * <pre>
     */
    public void addExcludedDevices(ArrayList<AddDevInfo> devices) {
        if (excludedDevices == null) {
            excludedDevices = new HashMap<String, AddDevInfo>();
        }

        // devices and each element must be non-null, as the enhanced for loop and info.device_id
        // throw NullPointerException otherwise; entries with an existing device_id replace the old
        // ones.
        for (AddDevInfo info : devices) {
            excludedDevices.put(info.device_id, info);
        }
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack there is no fragment step to pop, so the activity closes.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            List<Fragment> array = getSupportFragmentManager().getFragments();
            boolean unhandled = true;
            // every visible step fragment gets the chance to consume the back press
            for (int i = 0; i < array.size(); i++) {
                if (array.get(i) != null && array.get(i) instanceof AddDeviceBaseFragment) {
                    if (array.get(i).isVisible()) {
                        boolean handled = ((AddDeviceBaseFragment) array.get(i)).handleBackPressed();
                        if (handled) {
                            unhandled = false;
                        }
                    }
                }
            }
            // With one entry left and no fragment consuming the press, the activity finishes and
            // super.onBackPressed still runs afterwards; with more entries, such as two, only
            // super runs and pops the top fragment.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1 && unhandled) {
                finish();
            }
            if (unhandled) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen awake and turns it on for the whole time this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        super.onCreate(savedInstanceState);
        // This preference stays false for the activity's lifetime and is set back to true in
        // onDestroy.
        CommonPrefs.putBoolean("key_wait_random_second", false);
        if (AppConfig.isPartnerBrand()) {
            BrandManager.init(null);
        }
    }

    @Override
    protected void onDestroy() {
        CommonPrefs.putBoolean("key_wait_random_second", true);
        if (handler != null) {
            // Nulling the handler after clearing it makes the null checks in the search and query
            // callbacks skip rescheduling when a result arrives after destruction.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onEventComming(EventMessage event) {
        // Adds no handling beyond the parent's.
        super.onEventComming(event);
    }

    public HashMap<String, AddDevInfo> getExcludedDevices() {
        // Returns the live map, or null when no exclusion has been added.
        return excludedDevices;
    }

    /**
     * <p>
     * 功能:<br>
     * 获取未被排除的已发现设备
     * @return ArrayList<AddDevInfo> 未被排除的设备集合，没有时为null
     * <pre>
     */
    public ArrayList<AddDevInfo> getPendingDevices() {
        // Returns null, not an empty list, when nothing is pending; searchUnboundDevices relies on
        // that null check.
        ArrayList<AddDevInfo> devices = null;         // 默认值为null
        if (foundDevices != null && foundDevices.size() > 0) {

            if (excludedDevices == null) {
                // Order follows HashMap iteration, not discovery order.
                for (AddDevInfo info : foundDevices.values()) {
                    if (devices == null) {
                        devices = new ArrayList<AddDevInfo>();
                    }

                    devices.add(info);
                }
            } else {
                for (AddDevInfo info : foundDevices.values()) {
                    if (!excludedDevices.containsKey(info.device_id)) {
                        if (devices == null) {
                            devices = new ArrayList<AddDevInfo>();
                        }

                        devices.add(info);
                    }
                }
            }
        }
        return devices;
    }

    /**
     * <p>
     * 功能:<br>
     * 获取第一个未被排除的已发现设备
     * @return AddDevInfo   第一个未被排除的设备，没有时为null
     * <pre>
     */
    public AddDevInfo getFirstPendingDevice() {
        // First means first in HashMap iteration order, which need not be the earliest discovered
        // device; with exclusions present, the first non-excluded value in that order is returned.
        if (foundDevices != null && foundDevices.size() > 0) {

            if (excludedDevices == null) {
                Iterator<AddDevInfo> iter = foundDevices.values().iterator();
                while (iter.hasNext()) {
                    // Returns on the first pass, so the while never loops.
                    return iter.next();
                }
            } else for (AddDevInfo info : foundDevices.values()) {
                if (!excludedDevices.containsKey(info.device_id)) {
                    return info;
                }
            }
        }
        return null;
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }
}
