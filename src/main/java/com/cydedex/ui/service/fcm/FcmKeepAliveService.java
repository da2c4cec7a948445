/*
 * Job id 10 sends two heartbeat broadcasts each time it runs. On Android N and later it also
 * schedules its own next run, which forms a repeating chain.
 */
package com.cydedex.ui.service.fcm;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import com.cydedex.support.util.Logger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FcmKeepAliveService extends JobService {

	private String logTag = "FcmKeepAliveService";

	private void sendHeartbeats() {
		Intent activeIntent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
		Intent gcmIntent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
		getApplicationContext().sendBroadcast(activeIntent);
		getApplicationContext().sendBroadcast(gcmIntent);
	}

	private void scheduleJob() {
		JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE);
		// Cancelling id 10 first leaves at most one pending run of this job.
		jobScheduler.cancel(10);
		JobInfo.Builder builder = new JobInfo.Builder(10, new ComponentName(getPackageName(), FcmKeepAliveService.class.getName()));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

			// The next run comes after 5 to 6 minutes (300000 to 360000 ms).
			builder.setMinimumLatency(300000).setOverrideDeadline(360000).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		}
		JobInfo ji = builder.build();
		int result = jobScheduler.schedule(ji);
		if (result <= 0)
			Logger.logInfoWithTag(logTag, "---startFcmJobService--fail-");
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		sendHeartbeats();
		// jobFinished is called with wantsReschedule true before scheduling. On N and later,
		// scheduleJob then cancels and re-registers id 10 with the delayed window; on older
		// versions no new JobInfo is built.
		jobFinished(params, true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			scheduleJob();
		}
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
