/*
 * Serializable holder for a list of CloudFile entries plus a result string; only data has
 * accessors.
 */
package com.cydedex.cloud_memory;

import java.io.Serializable;
import java.util.List;

public class CloudFileResult implements Serializable
{
	private List<CloudFile> data = null;

	private String result;

	public List<CloudFile> getData()
	{
		return data;
	}

	public void setData(List<CloudFile> data)
	{
		this.data = data;
	}

}
