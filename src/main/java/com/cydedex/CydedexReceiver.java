/*
 * Reacts to system and app broadcasts to start, stop or nudge the background service. After boot
 * it starts the service only while the "run_after_exit" preference is true, and after login it
 * always starts it. On logout it runs exit handling, clears that preference and stops the service.
 * Wi-Fi signal changes are forwarded to a live server engine only while on Wi-Fi.
 */
package com.cydedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.cydedex.engine.ServerEngine;
import com.cydedex.network.AppExitHandler;
import com.cydedex.support.preference.PreferenceStore;
import com.cydedex.support.util.NetworkUtils;

public class CydedexReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Defaults to true, so the service starts after boot until a logout has written false.
			if(PreferenceStore.getBoolean("run_after_exit", true)) {
				Intent sintent = new Intent("com.cydedex.service.CYDEDEX_SERVICE.ACTION");
				// Binds the intent to this app's package so the action resolves only to its own
				// service.
				sintent.setPackage(context.getPackageName());
				context.startService(sintent);
			}
		}
		else if(action.equals("com.cydedex.receiver.TOKENID_INVALID.ACTION")) {
		}
		else if(action.equals("com.cydedex.receiver.LOGIN_SUCCESS.ACTION")) {
			Intent sintent = new Intent("com.cydedex.service.CYDEDEX_SERVICE.ACTION");
			sintent.setPackage(context.getPackageName());
			context.startService(sintent);
		}
		else if(action.equals("com.cydedex.receiver.LOGOUT_SUCCESS.ACTION")) {
			AppExitHandler.handleExit();
			// Clearing the flag keeps the boot branch above from restarting the service for a
			// logged-out user.
			PreferenceStore.putBoolean("run_after_exit", false);
			Intent sintent = new Intent("com.cydedex.service.CYDEDEX_SERVICE.ACTION");
			sintent.setPackage(context.getPackageName());
			context.stopService(sintent);
		}
		else if(action.equals(WifiManager.RSSI_CHANGED_ACTION)){
			ServerEngine serverEngine = ServerEngine.getInstance();
			if(serverEngine != null){
				if(NetworkUtils.isWifi(context)){
					serverEngine.onWifiRssiChanged();
				}
			}
		}
	}
}
