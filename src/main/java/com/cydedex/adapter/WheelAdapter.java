package com.cydedex.adapter;

/**
 * Wheel adapter
 */
public interface WheelAdapter {
	/**
	 * Gets items count
	 * 
	 * @return the count of wheel items
	 */
	public int getItemCount();

	/**
	 * Gets a wheel item by index.
	 * 
	 * @param index
	 *            the item index
	 * @return the wheel item text
	 */
	public String getItem(int index);

	/**
	 * Returns the index of the current wheel item.
	 */
	public int getCurrentIndex();
}
