/*
 * Started-only service that downloads an upgrade APK. Each start with a non-null intent posts
 * notification 16 showing 0% progress. When external storage is mounted, it builds the save path
 * from the download directory, app name and UpgradeInfo.version, then hands the URL and path to
 * FileDownloader with progressListener. Binding is not supported.
 */
package com.cydedex;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import com.cydedex.network.DownloadCallback;
import com.cydedex.network.FileDownloader;
import com.cydedex.support.util.PathUtils;

@SuppressLint("NewApi")
public class UpgradeService extends Service 
{
	/** Notification manager to display notifications */
	NotificationManager notificationManager = null;
	
	public static int downloadStatus = 1;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null) {
			notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder noti = new Notification.Builder(this);
			noti.setSmallIcon(R.drawable.icon)
				.setTicker(getString(R.string.notifi_version))
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.upgrade)+" 0%")
				.setContentIntent(null);
			notificationManager.notify(16, noti.build());

			String sdCardStatus = Environment.getExternalStorageState();
			// When storage is not mounted, no download starts and the notification stays at 0%.
			if (sdCardStatus.equals(Environment.MEDIA_MOUNTED)) // 检测sd是否可用
			{
				// Example: app name A and version 2 give a file named A_2.apk inside the download
				// directory.
				UpgradeInfo.savePath = PathUtils.getDownloadDir("/cydedex/download/") 
									+ getString(R.string.app_name) + "_" + UpgradeInfo.version + ".apk";
				
				FileDownloader.download(UpgradeInfo.url, UpgradeInfo.savePath, progressListener);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public boolean onUnbind(Intent intent) 
	{
		return super.onUnbind(intent);
	}

	/**
	 * Initialized at construction, so the listener exists before onStartCommand passes it to the
	 * downloader.
	 */
	DownloadCallback progressListener = new ProgressListener(this);
	/** Progress handler */
	@SuppressLint("HandlerLeak")
	Handler progressHandler = new ProgressHandler(this);
}
