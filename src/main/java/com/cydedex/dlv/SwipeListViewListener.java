package com.cydedex.dlv;

/**
 * Callback methods to get the user interaction on the ListView
 */
public interface SwipeListViewListener {

	/**
	 * Called when the user choice some item
	 * @param position Position of the item in ListView
	 * @param selected If the item is selected
	 */
	public void onChoiceChanged(int position, boolean selected);
	
	/**
	 * Called when items are dismissed
	 * @param reverseSortedPositions Positions of the items in ListView
	 */
	public void onDismiss(int[] reverseSortedPositions);
	
	/**
	 * Called when the front view of an item is clicked
	 */
	public void onClickFrontView(int position);
	
	/**
	 * Called when the back view of an item is clicked
	 * @param position Position of the item in ListView
	 */
	public void onClickBackView(int position);

	/**
	 * Called when user open some item
	 * @param position Position of the item in ListView
	 * @param toRight If the item is opened to right
	 */
	public void onOpened(int position, boolean toRight);

	/**
	 * Called when user close some item
	 * @param position Position of the item in ListView
	 * @param fromRight If the item is opened to right
	 */
	public void onClosed(int position, boolean fromRight);

	/**
	 * Called when user change the choice mode
	 */
	public void onChoiceStarted();

	/**
	 * Called when user end up to change the choice mode
	 */
	public void onChoiceEnded();
	
	/**
	 * Called when user is in first item of the list
	 */
	public void onFirstListItem();
	
	/**
	 * Called when user is in last item of the list
	 */
	public void onLastListItem();

	/**
	 * Returns the back view type for the item at the given position
	 */
	public int getBackViewType(int position);
	
	/**
	 * Called when the list change
	 */
	public void onListChanged();
	
	/**
	 * Called when user move swipe
	 */
	public void onMove(int position, float x);
	
	/**
	 * Called when first down swipe
	 */
	public void onStartOpen(int position, int action, boolean right);

	/**
	 * Called when swipe finish
	 */
	public void onStartClose(int position, boolean right);
	
}
