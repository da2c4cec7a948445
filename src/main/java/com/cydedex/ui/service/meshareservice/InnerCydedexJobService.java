/*
 * Repeats every 30 s as a self-scheduled chain. The check only logs; nothing here starts
 * CydeDexJobService when it is absent.
 */
package com.cydedex.ui.service.meshareservice;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.os.Build;

import com.cydedex.support.util.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Job id 3. Each run logs whether CydeDexJobService is among the running services, then schedules
 * the next run.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class InnerCydedexJobService extends JobService {

	private String logTag = "InnerCydedexJobService";

	private void scheduleJob() {
		JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE);

		JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(getPackageName(), InnerCydedexJobService.class.getName()));
		// On N and later, each run is a one-shot job at least 30 s later on any network, renewed
		// by onStartJob. Older versions get a periodic job every 30 s, with no cancel before it is
		// scheduled again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			builder.setMinimumLatency(TimeUnit.MILLISECONDS.toMillis(30000)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		} else {
			builder.setPeriodic(30000);
		}

		JobInfo ji = builder.build();
		if (jobScheduler != null && jobScheduler.schedule(ji) > 0) {
			Logger.logInfoWithTag(logTag, "---startInnerJobService--success-2");
		} else {
			Logger.logInfoWithTag(logTag, "---startInnerJobService--fail-2");
		}
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		boolean isLive = false;
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Compares each running service's class name with the full name of CydeDexJobService, and
		// the first match ends the loop.
		for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (runningServiceInfo.service.getClassName().equals("com.cydedex.ui.service.meshareservice.CydeDexJobService")) {
				isLive = true;
				break;
			}
		}
		Logger.logInfoWithTag(logTag, "------isLive:" + isLive);

		// Passing false requests no reschedule, since scheduleJob registers the next run itself.
		jobFinished(params, false);
		scheduleJob();
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}

	private final int jobId = 3;
}
