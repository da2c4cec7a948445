/*
 * Drives a Wi-Fi provisioning session. Native SmartLink code is started and handed the network
 * name and password, while two channels gather devices that joined. ServerEngine pushes results to
 * the callback, and the callback also polls an HTTP endpoint, first after 20 seconds and then 5
 * seconds after each reply, under a task id hashed from the credentials. Both channels feed one
 * deduplicated list, which is reported to the caller as it grows. start and stop share the static
 * running flag and callback, and the native library is started once per running period and cleaned
 * up by stop.
 */
package com.evdavel.wifi;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartLink extends SmartLinkAPI {
    private static final int TOTAL_TIME_OUT = 105 * 1000;
    private static final int MONITOR_START_TIME = 20000;
    private static final int MONITOR_INTERVAL_TIME = 5000;

    protected static boolean mIsRunning = false;
    
    protected static OnEzLinkCallback mOnEzCallback = null;
    
    /** 协助EzLink取得ServerEngine实例 */
    private static ServerEngine serverEngine(){
    	return ServerEngine.getInstance();
    }

    public static interface OnRespondListener {
        void onResult(int code, List<AddDevInfo> list);
    }

    /**
     * Posts the task id, the login token and the current Wi-Fi BSSID to the smart-link endpoint,
     * then turns each "data" entry into an AddDevInfo with its physical id, type and model.
     */
    private static void smartLink(final String task, final ServerEngine.OnEzLinkListener callback) {
        HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_USER_MGR, ApiUrls.smartLinkPath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("smartlink_task", task);
        request.addParam("gateway_mac", SystemUtils.getWifiBssid(CydedexApp.getContext()));
        
        RequestManager.sendRequest(request, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject body) {
                List<AddDevInfo> list = null;
                try {
                    if (ResponseUtils.isSuccess(resultCode)) {

                        JSONArray jsonArray = body.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            String mac = json.getString("physical_id");
                            int type = json.getInt("device_type");
                            AddDevInfo item = new AddDevInfo(mac, type);
                            item.devModel = json.getString("device_model");
                            // list stays null on failure or when the array is empty, and
                            // mergeLanDevItems ignores a null list.
                            if (list == null) {
                                list = new ArrayList<AddDevInfo>();
                            }

                            list.add(item);
                        }

                    }
                } catch (Exception e) {
                    // A parse error is only logged; entries read before it stay in list and are
                    // still delivered.
                    e.printStackTrace();
                } finally {
                    // Running the callback in finally means every reply, failed or not, reaches
                    // it, and that is what keeps the polling loop in onTimer going.
                    if (callback != null) {
                        callback.onCallback(resultCode, list);
                    }
                }
            }
        });
    }

    public static void start(String ap, String ap_pwd, OnRespondListener listener) {
        // The native startup runs only on the first start since the last stop; later starts reuse
        // it.
        if (!mIsRunning) {
            SmartLinkAPI.SmartLinkStartup();
            mIsRunning = true;

        }

        // Silencing and unregistering the old callback first keeps a previous session's results
        // away from the new listener.
        if (mOnEzCallback != null) {
            mOnEzCallback.stopTimer();

               	serverEngine().stopEzLinkListen();	/* 停止接收数据的接口回调 */ 
            
        }

        mOnEzCallback = new OnEzLinkCallback(listener);
        
        // Any non-Chinese locale is sent as English.
        SmartLinkAPI.SmartLinkRun(ap, ap_pwd, SystemUtils.isChineseLocale() ? SmartLinkAPI.SYS_LANG_CHINESE : SmartLinkAPI.SYS_LANG_ENGLISH);
        
        serverEngine().startEzLinkListen(mOnEzCallback, TOTAL_TIME_OUT);

        // Polling begins only after the native run has been issued and the listen has been
        // registered.
        mOnEzCallback.startTimer(ap, ap_pwd);
    }

    public static void stop() {
        // SmartLinkStop runs only when a callback exists, while SmartLinkClearup depends only on
        // the running flag, so both checks together undo what start did.
        if (mOnEzCallback != null) {
            SmartLinkAPI.SmartLinkStop();
            
        	if( null!=serverEngine() )
        		serverEngine().stopEzLinkListen();

            mOnEzCallback.stopTimer();
            mOnEzCallback = null;
        }

        if (mIsRunning) {
            SmartLinkAPI.SmartLinkClearup();
            mIsRunning = false;
        }
    }

    @SuppressLint("DefaultLocale")
    static class OnEzLinkCallback implements ServerEngine.OnEzLinkListener,
            CountdownTimer.TimerListener {
        ArrayList<AddDevInfo> mList = new ArrayList<AddDevInfo>();

        private String smartLinkTask = null;
        private CountdownTimer mTimer = null;

        private OnRespondListener mListener = null;

        public OnEzLinkCallback(OnRespondListener listener) {
            mListener = listener;
        }

        /**
         * Schedules the first poll 20 seconds out. The task id is the upper-case MD5 of the
         * network name, with the password appended when it is non-empty, so with no password only
         * the name is hashed.
         */
        public void startTimer(String ap, String ap_pwd) {
            mTimer = new CountdownTimer();
            mTimer.postTimer(this, MONITOR_START_TIME);
            if (TextUtils.isEmpty(ap_pwd)) {
                smartLinkTask = CryptoUtil.md5(ap).toUpperCase();
            } else {
                smartLinkTask = CryptoUtil.md5(ap + ap_pwd).toUpperCase();
            }
        }

        /**
         * Nulling mTimer here is what ends polling, since the reply handler in onTimer reschedules
         * only while mTimer is set.
         */
        public void stopTimer() {
            mListener = null;
            if (mTimer != null) {
                mTimer.clearTimers();
                mTimer = null;
            }
        }

        private void addLanDevItem(AddDevInfo item) {
            if (item == null)
                return;

            boolean addable = true;
            for (AddDevInfo info : mList) {
                if (info.device_id.equalsIgnoreCase(item.device_id)) {
                    addable = false;
                    break;
                }
            }

            if (addable) {
            	mList.add(item);
            }
        }

        /**
         * Both the push channel and the poll replies feed this method, so a device reported by
         * both is announced only once.
         */
        private void mergeLanDevItems(List<AddDevInfo> list) {
            if (list == null)
                return;
            
            int count = mList.size();
            for (AddDevInfo info : list) {
                addLanDevItem(info);
            }
            if (count < mList.size() && mListener != null) {
                mListener.onResult(0, mList);
            }
        }

		@Override
		public void onCallback(int resultCode, List<AddDevInfo> list) {
			if (ResponseUtils.isSuccess(resultCode)) {
				mergeLanDevItems(list);
			} else if (resultCode == -2) {
				OnRespondListener listener = mListener;
				stopTimer();
				if (listener != null)
					listener.onResult(resultCode, mList);
			}
		}

		@Override
		public void onTimer(int secondsLeft) {
			// Each tick sends one request, and the next is queued only after its reply, so polls
			// run 5 seconds after each reply rather than at a fixed rate.
			smartLink(smartLinkTask, new ServerEngine.OnEzLinkListener() {
				@Override
				public void onCallback(int resultCode, List<AddDevInfo> list) {
					// A failed poll adds nothing but still reschedules the next one.
					if (ResponseUtils.isSuccess(resultCode)) {
						mergeLanDevItems(list);
					}
					if (mTimer != null) {
						mTimer.postTimer(OnEzLinkCallback.this, MONITOR_INTERVAL_TIME);
					}
				}
			});
		}
    }

}
