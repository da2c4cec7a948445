/*
 * Holds DownloadTask objects in a HashMap keyed by task id, with one task per id, behind a lazily
 * created single instance. addTask builds each task from a TaskInfo, the record and both
 * listeners. The control methods accept several ids and skip any id that has no task.
 */
package com.cydedex.cloud_memory.transfer;

import android.text.TextUtils;

import com.cydedex.cloud_memory.CloudFile;
import com.cydedex.support.util.CacheFileUtils;

import java.util.HashMap;
import java.util.Map;

public class TransferTaskPool {

	private Map<String, DownloadTask> tasks = new HashMap<>();
	private static TransferTaskPool instance;
	
	public static TransferTaskPool getInstance() {
		if (instance == null) {
			synchronized (TransferTaskPool.class) {
				if (instance == null) {
					instance = new TransferTaskPool();
				}
			}
		}
		return instance;
	}

	public boolean hasTask(String taskId) {
		return tasks.get(taskId) != null;
	}

	public void addTask(String taskId, String path, String name, CloudFile item, TransferListener listener, ItemListener info) {
		// A null or empty path falls back to the cloudMemory cache directory.
		if (TextUtils.isEmpty(path)) {
			path = CacheFileUtils.getDirPath("/cydedex/cloudMemory/");
		}
		
		DownloadTask task = new DownloadTask(new TaskInfo(taskId, path, name), item, listener, info);
		// Replaces any task already stored under the same id.
		tasks.put(taskId, task);
		
	}

	public void resume(String... taskIds) {
		for (String taskId : taskIds) {
			if (tasks.containsKey(taskId)) {
				tasks.get(taskId).pause();
			}
		}
	}

	public void cancel(String... taskIds) {
		for (String taskId : taskIds) {
			if (tasks.containsKey(taskId)) {
				tasks.get(taskId).start();
			}
		}
	}

	public void resumeAll() {

		for (Map.Entry<String, DownloadTask> entry : tasks.entrySet()) {
			entry.getValue().pause();
		}
	}

	public void pause(String... taskIds) {
		for (String taskId : taskIds) {
			if (tasks.containsKey(taskId)) {
				tasks.get(taskId).cancel();
			}
		}
	}

	/**
	 * Returns the running state of the last matching id, in argument order. It is false when no id
	 * matches or no ids are given.
	 */
	public boolean isRunning(String... taskIds) {
		boolean result = false;

		for (String taskId : taskIds) {
			if (tasks.containsKey(taskId)) {
				result = tasks.get(taskId).isRunning();
			}
		}

		return result;
	}

}
