/*
 * Stops the parent from intercepting touches whose y falls inside the visible vertical band of a
 * registered LoopViewPager, so the pager's own gestures are not taken by an enclosing container.
 * The check runs in dispatch, intercept and touch handling, and it does nothing until setViewPager
 * has been called.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class BlockSlideMenuLinearLayout extends LinearLayout {
	private LoopViewPager mViewPager;
	
	public BlockSlideMenuLinearLayout(Context context) {
		super(context);
	}
	
	public BlockSlideMenuLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BlockSlideMenuLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private void blockParent(MotionEvent ev) {
		if (mViewPager != null) {
			Rect rect = new Rect();
			mViewPager.getLocalVisibleRect(rect);
			// The pager's visible rect is converted into this layout's coordinates so that it can
			// be compared with ev.getY(), which is relative to this view.
			offsetDescendantRectToMyCoords(mViewPager, rect);
			
			// Only y is compared, and strictly. With a band from 100 to 300, y=150 blocks the
			// parent, while y=100 or y=300 does not.
			if (ev.getY() > rect.top && ev.getY() < rect.bottom) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		blockParent(ev);
		
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		blockParent(ev);
		
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		blockParent(ev);
		
		return super.onTouchEvent(ev);
	}
	
	public void setViewPager(LoopViewPager pager) {
		mViewPager = pager;
	}
}
