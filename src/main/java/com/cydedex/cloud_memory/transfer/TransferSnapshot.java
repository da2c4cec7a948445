/*
 * Serializable holder for an upload list and a download list of CloudFile. Both stay null until
 * set, and each setter stores the list it is given.
 */
package com.cydedex.cloud_memory.transfer;

import com.cydedex.cloud_memory.CloudFile;

import java.io.Serializable;
import java.util.List;

public class TransferSnapshot implements Serializable {

	/**
	 * A fixed id stops Java serialization from deriving one from the shape of the class.
	 */
	private static final long serialVersionUID = 8648579914315976271L;
	private List<CloudFile> upload = null;
	private List<CloudFile> download = null;

	public List<CloudFile> getDownload() {
		return download;
	}

	public List<CloudFile> getUpload() {
		return upload;
	}

	public void setDownload(List<CloudFile> download) {
		this.download = download;
	}

	public void setUpload(List<CloudFile> upload) {
		this.upload = upload;
	}
	
}
