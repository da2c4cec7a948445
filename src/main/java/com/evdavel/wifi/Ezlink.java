/*
 * Runs one device-discovery session at a time through the ServerEngine listener. start silences
 * any earlier session's callback, then registers a new one with a 105-second timeout, and stop
 * unregisters and drops it. The callback collects discovered devices without duplicates and hands
 * the caller the whole list each time it grows. On result code -2 it reports once and then goes
 * silent. Session state lives in two static fields shared by start and stop.
 */
package com.evdavel.wifi;

import android.annotation.SuppressLint;

import com.cydedex.data.device.AddDevInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.CountdownTimer;

import java.util.ArrayList;
import java.util.List;

public class Ezlink {
	/**
	 * Listen timeout handed to ServerEngine: 105 × 1000 = 105000 ms.
	 */
	private static final int TOTAL_TIME_OUT = 105 * 1000;
    private static final int MONITOR_START_TIME = 20000;
    private static final int MONITOR_INTERVAL_TIME = 5000;

    /**
     * Set by start and cleared by stop; here it only records whether a session is active.
     */
    protected static boolean mIsRunning = false;
    
    /**
     * The callback currently registered with ServerEngine, or null when no session runs.
     */
    protected static OnEzLinkCallback mOnEzCallback = null;
    
    /** 协助EzLink取得ServerEngine实例 */
    private static ServerEngine serverEngine(){
    	return ServerEngine.getInstance();
    }

    public static interface OnRespondListener {
        void onResult(int code, List<AddDevInfo> list);
    }

    public static void start(OnRespondListener listener) {
        if (!mIsRunning) {
            mIsRunning = true;

        }

        // Detaching the old callback first means results that arrive for the earlier session never
        // reach its listener after a restart.
        if (mOnEzCallback != null) {
            mOnEzCallback.stopTimer();

            serverEngine().stopEzLinkListen();
        }

        mOnEzCallback = new OnEzLinkCallback(listener);
        
        serverEngine().startEzLinkListen(mOnEzCallback, TOTAL_TIME_OUT);

    }

    public static void stop() {
        if (mOnEzCallback != null) {
            
        	if( null!=serverEngine() )
        		serverEngine().stopEzLinkListen();

            mOnEzCallback.stopTimer();
            mOnEzCallback = null;
        }

        if (mIsRunning) {
            mIsRunning = false;
        }
    }

    @SuppressLint("DefaultLocale")
    static class OnEzLinkCallback implements ServerEngine.OnEzLinkListener,
            CountdownTimer.TimerListener {
        /**
         * Devices found so far in this session; every onResult call passes this same list object.
         */
        ArrayList<AddDevInfo> mList = new ArrayList<AddDevInfo>();

        private String smartLinkTask = null;
        private CountdownTimer mTimer = null;

        private OnRespondListener mListener = null;

        public OnEzLinkCallback(OnRespondListener listener) {
            mListener = listener;
        }

        /**
         * Clears the listener so later results are dropped, and cancels the timer if one was set.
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
                // Device ids compare case-insensitively, so "AB" and "ab" count as one device.
                if (info.device_id.equalsIgnoreCase(item.device_id)) {
                    addable = false;
                    break;
                }
            }

            if (addable) {
            	mList.add(item);
            }
        }

        private void mergeLanDevItems(List<AddDevInfo> list) {
            if (list == null)
                return;
            
            int count = mList.size();
            for (AddDevInfo info : list) {
                addLanDevItem(info);
            }
            // Reports with code 0 only when at least one new id arrived; for example, 3 known
            // devices plus a batch of 2 repeats stays at 3 and stays silent.
            if (count < mList.size() && mListener != null) {
                mListener.onResult(0, mList);
            }
        }

		@Override
		public void onCallback(int resultCode, List<AddDevInfo> list) {
			if (ResponseUtils.isSuccess(resultCode)) {
				mergeLanDevItems(list);
			} else if (resultCode == -2) {
				// The listener is saved first because stopTimer nulls mListener, so -2 is reported
				// once and any later batches are merged without notice.
				OnRespondListener listener = mListener;
				stopTimer();
				if (listener != null)
					listener.onResult(resultCode, mList);
			}
		}

		/**
		 * No periodic work happens here; discovery relies only on the ServerEngine callbacks.
		 */
		@Override
		public void onTimer(int secondsLeft) {
		}
    }

}
