package com.cydedex.support.widget.lightcolor;

/**
 * 类注释：Light wheel的Adapter抽象
 * 
 */

public interface LightWheelAdapter {
	/**
	 * 获取条目数量
	 * 
	 * @return
	 */
	int getItemsCount();

	/**
	 * 获取条目项
	 * 
	 * @param index
	 *            第几个条目
	 * @return
	 */
	String getItem(int index);

	/**
	 * 获取条目项最大值长度
	 * 
	 * @return
	 */
	int getMaximumLength();
}
