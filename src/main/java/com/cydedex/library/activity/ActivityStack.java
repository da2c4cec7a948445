/*
 * Keeps one shared stack of activities so any code can finish one, finish all, read the top one,
 * or end the process. pushActivity is protected, so activities are added from this package or
 * subclasses.
 */
package com.cydedex.library.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import java.util.Stack;

public class ActivityStack {

	private static ActivityStack instance;

	private Stack<Activity> activities = null;

	private ActivityStack() {
	}

	protected static ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}

		return instance;
	}

	public static void finishActivity(final Activity activity) {
		getInstance().removeActivity(activity);
	}

	public static void finishAll() {
		getInstance().clearActivities();
	}

	public static Activity getTopActivity() {
		return getInstance().peekTopActivity();
	}

	public static void exitApp(final Context context) {
		getInstance().killProcess(context);
	}

	protected void pushActivity(final Activity target) {
		if(activities == null) {
			activities = new Stack<Activity>();
		}
		activities.add(target);
	}

	/**
	 * Removing from the stack alone does not close the activity, so finish is called unless it is
	 * already finishing.
	 */
	protected void removeActivity(final Activity target) {
		if(target != null && activities != null) {
			activities.remove(target);
			if(!target.isFinishing()) {
				target.finish();
			}
		}
	}

	protected Activity peekTopActivity() {
		return activities.lastElement();
	}

	/**
	 * Finishes every tracked activity from the bottom of the stack up, then empties it.
	 */
	protected synchronized void clearActivities() {
		if(activities != null) {
			try {
				int len = activities.size();
				for(int i = 0; i < len; i++) {
					Activity target = activities.get(i);
					if(target != null && !target.isFinishing()) {
						target.finish();
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				activities.clear();
			}
			activities.clear();
		}
	}

	/**
	 * Finishes all tracked activities first, then kills the process. System.exit runs only if
	 * killProcess has not already ended it.
	 */
	protected void killProcess(final Context context) {
		try {
			clearActivities();
			Process.killProcess(Process.myPid());

			System.exit(0);
		} catch (Exception e) {

		}
	}
}
