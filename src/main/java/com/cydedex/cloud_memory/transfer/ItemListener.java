/*
 * Callback a transfer task uses to report a changed CloudFile. CloudMemoryDownloader writes it
 * back.
 */
package com.cydedex.cloud_memory.transfer;

import com.cydedex.cloud_memory.CloudFile;

public interface ItemListener {
	void onItemChanged(CloudFile item);
}
