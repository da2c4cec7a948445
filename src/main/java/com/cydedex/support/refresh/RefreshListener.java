/*
 * Callback invoked when releasing an armed pull starts a refresh.
 */
package com.cydedex.support.refresh;

public interface RefreshListener {
	/**
	 * 刷新操作
	 * 
	 */
	public void onRefresh();

}
