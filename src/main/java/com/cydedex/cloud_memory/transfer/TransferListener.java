/*
 * Lifecycle callbacks for one transfer. CloudMemoryDownloader's implementation updates the state
 * and the queue.
 */
package com.cydedex.cloud_memory.transfer;

public interface TransferListener {
	void onFinished();
	void onProgress(long progress);
	void onCancel();
	void onPause();
}
