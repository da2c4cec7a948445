/*
 * Downloads an upgrade APK in a started service and reports progress through notification id 16,
 * so each update replaces the previous one. onStartCommand sets notificationManager and starts
 * FileDownloader with downloadListener. That listener throttles progress into progressHandler and,
 * on completion, posts an install or failure notification, then stops the service. When started as
 * a forced upgrade, progress, failure and the finished file's URI are also forwarded to
 * MainActivity.upgradeHandler.
 */
package com.cydedex.ui.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.content.FileProvider;

import com.cydedex.ConfigStrings;
import com.cydedex.R;
import com.cydedex.http.FileDownloader;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.ui.MainActivity;

import java.io.File;

@SuppressLint("NewApi")
public class UpgradeService extends Service
{

	private NotificationManager notificationManager = null;
	/**
	 * Static, so other classes can read it; set from each message handled by progressHandler.
	 */
	public static int downloadState = 1;
	private boolean forceUpgrade = false;
	private int lastProgress = 0;
	FileDownloader.ProgressCallback downloadListener = new FileDownloader.ProgressCallback() {

		@Override
		public void onProgress( long total, long current )
		{
			int progress = 0;
			// A total of zero or less leaves progress at 0 and avoids dividing by zero.
			if( 0 < total )
				progress = (int)((current * 100) / total);

			// Posts only when progress rises by 2 or more points, or falls, as when a new download
			// restarts; for example, with last 22, a reading of 23 is skipped and 24 is sent.
			if( (progress - lastProgress >= 2) || (progress - lastProgress < 0) )
			{
				lastProgress = progress;
				Message msg = progressHandler.obtainMessage();
				msg.what = 0;
				msg.arg1 = progress;
				progressHandler.sendMessage(msg);
				if (forceUpgrade && MainActivity.upgradeHandler != null) {
					Message msgb = MainActivity.upgradeHandler.obtainMessage();
					msgb.what = 1;
					msgb.arg1 = progress;
					MainActivity.upgradeHandler.sendMessage(msgb);
				}
			}
		}

		@Override
		public void onComplete( int errCode, File file )
		{
			if( ResponseUtils.isSuccess(errCode) && file != null )
			{
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri apkUri = null;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					apkUri = Uri.fromFile(file);
				} else {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// From Android 7.0, a content URI through FileProvider is used; the authority
					// must match the provider declared for the app.
					apkUri = FileProvider.getUriForFile(UpgradeService.this, "com.cydedex.provider", file);
				}
				intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
				final PendingIntent	contentIntent = PendingIntent.getActivity(UpgradeService.this, 0, intent, 0);
				final Notification.Builder completeBuilder = new Notification.Builder(UpgradeService.this);
				completeBuilder.setSmallIcon(R.drawable.ic_statusbar)
					.setTicker(getString(R.string.txt_download_begin))
					.setDefaults(Notification.DEFAULT_SOUND)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.txt_download_complete_manual_install))
					.setContentIntent(contentIntent);
				
				// The Handler binds to the current thread's looper and after one second replaces
				// the progress notification with the install one, since both use id 16.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// Depends on notificationManager having been set in onStartCommand before
						// the download began.
						notificationManager.notify(16, completeBuilder.build());
					}
				}, 1000);
				
				// Forced-upgrade messages to MainActivity: what 1 carries progress, 2 means
				// failure and 3 carries the APK URI in obj.
				if (forceUpgrade && MainActivity.upgradeHandler != null) {
					Message msgc = MainActivity.upgradeHandler.obtainMessage();
					msgc.what = 3;
					msgc.obj = apkUri;
					MainActivity.upgradeHandler.sendMessage(msgc);
				}
			}
			else
			{
				final Notification.Builder failBuilder = new Notification.Builder(UpgradeService.this);
				failBuilder.setSmallIcon(R.drawable.ic_logo)
					.setTicker(getString(R.string.txt_download_begin))
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.txt_download_failed))
					.setContentIntent(null);
				notificationManager.notify(16, failBuilder.build());
				if (forceUpgrade && MainActivity.upgradeHandler != null) {
					Message msg = MainActivity.upgradeHandler.obtainMessage();
					msg.what = 2;
					MainActivity.upgradeHandler.sendMessage(msg);
				}
			}
			stopSelf();
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if( progressHandler != null )
		{
			// Drops queued progress messages so none posts a notification after the service is
			// destroyed.
			progressHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public boolean onUnbind( Intent intent )
	{
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand( Intent intent, int flag, int startId )
	{
		AppUtils.startForegroundNotification(this);
		if( intent != null )
		{
			// A previous forced value is kept if the extra is absent.
			if (intent.hasExtra("is_force_upgrade_app")) {
				forceUpgrade = intent.getBooleanExtra("is_force_upgrade_app", false);
			}
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			final Notification.Builder riseBuilder = new Notification.Builder(UpgradeService.this);
			riseBuilder.setSmallIcon(R.drawable.ic_statusbar)
				.setTicker(getString(R.string.txt_download_begin))
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.txt_download_downloading)+" "+"0%")
				.setContentIntent(null);
			notificationManager.notify(16, riseBuilder.build());

			String state = Environment.getExternalStorageState();
			// The download starts only when external storage is mounted; the file name joins app
			// name and upgrade version.
			if( state.equals(Environment.MEDIA_MOUNTED) )
			{
				ConfigStrings.apkFilePath = CacheFileUtils.getDirPath("/cydedex/download/")
					+ getString(R.string.app_name) + "_" + ConfigStrings.upgradeVersion + ".apk";
				FileDownloader.download(ConfigStrings.apkDownloadUrl, ConfigStrings.apkFilePath, downloadListener);
			}
		}

		return super.onStartCommand(intent, flag, startId);
	}

	@SuppressLint("HandlerLeak")
	private Handler progressHandler = new Handler(){
		@Override
		public void handleMessage( Message msg )
		{
			// Only onProgress posts to this handler, always with what 0, so this branch redraws
			// the percentage from arg1.
			downloadState = msg.what;
			if( downloadState == 0 )
			{
				final Notification.Builder updateBuilder = new Notification.Builder(UpgradeService.this);
				updateBuilder.setSmallIcon(R.drawable.ic_logo)
					.setTicker(getString(R.string.txt_download_begin))
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.txt_download_downloading)+" "+msg.arg1+"%")
					.setContentIntent(null);
				
				notificationManager.notify(16, updateBuilder.build());
			}
		}
	};

	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}
}
