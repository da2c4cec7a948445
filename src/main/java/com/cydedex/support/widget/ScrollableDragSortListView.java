/*
 * A list view with drag-to-sort from its parent class that measures tall enough to show all its
 * rows, so it can sit inside a scrolling container.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.cydedex.support.widget.dragsortlistview.DragSortListView;

public class ScrollableDragSortListView extends DragSortListView {
	public ScrollableDragSortListView(Context context) {
		super(context, null);
	}

	public ScrollableDragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// measure with the full content height
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		// An AT_MOST spec with a huge bound lets the list size itself to its full content height;
		// the shift keeps the value inside the spec's size bits.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
