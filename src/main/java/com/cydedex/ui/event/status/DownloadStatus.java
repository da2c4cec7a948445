/*
 * Names four download states: invalid, failed, downloading and complete.
 */
package com.cydedex.ui.event.status;

public enum DownloadStatus {
	INVALID, FAILED, DOWNLOADING, COMPLETE;
}
