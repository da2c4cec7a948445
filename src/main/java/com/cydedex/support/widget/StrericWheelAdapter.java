/*
 * Serves a string array as wheel items, returning null for any index outside the current array and
 * reporting a fixed maximum length of 5.
 */
package com.cydedex.support.widget;

public class StrericWheelAdapter implements WheelAdapter
{
	private String[] strContents;

	public StrericWheelAdapter(String[] strContents)
	{
		this.strContents = strContents;
	}

	@Override
	public String getItem(int index)
	{
		// The bounds check uses the current array, so after setStrContents the indexes follow the
		// new array.
		if (index >= 0 && index < getItemsCount())
		{
			return strContents[index];
		}
		return null;
	}

	@Override
	public int getItemsCount()
	{
		return strContents.length;
	}

	@Override
	public int getMaximumLength()
	{
		return 5;
	}

	public String[] getStrContents() {
		return strContents;
	}

	public void setStrContents(String[] strContents) {
		this.strContents = strContents;
	}
}
