/*
 * A horizontal pager that never intercepts touches from its children and reports a tap through a
 * listener. onTouchEvent records where a press starts and treats it as a drag once the finger
 * moves more than 50 pixels sideways. On release it fires onItemDownChanged only if the press
 * stayed a click, and every event still reaches ViewPager's own handling.
 */
package com.cydedex.support.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cydedex.data.device.DeviceItem;

/**
 * rec 屏蔽界面滑动
 *
 */
@SuppressLint("ClickableViewAccessibility")
public class ImagesViewPager extends ViewPager {
	private static final int CLICK = 1;
	private static final int DRAG = 2;
	private int mode = CLICK;
	private float mDownX;
	protected onItemHoverMoveListener mHmListener;			// 触摸监听
	protected onItemDownListener mListener;					// 按下监听
	protected DeviceItem mDeviceItem;
	
	public interface onItemDownListener{
		void onItemDownChanged();
	}
	
	public interface onItemHoverMoveListener{
		void onItemHoverMoveChanged();
	}
	
	public ImagesViewPager(Context context) {
		super(context);

	}
	
	public ImagesViewPager(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false lets child views receive every touch first; the pager only sees the
		// events they leave unconsumed.
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		final float curX = event.getX();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(false);
			mode = CLICK;
			mDownX = curX;
			// 继续执行 MOVE 的判断
			
		case MotionEvent.ACTION_MOVE:
			// Past 50 pixels the press becomes a drag, and the parent is told not to intercept so
			// that the swipe stays with this pager.
			if(mode == CLICK && Math.abs(curX - mDownX)>50){
				mode = DRAG;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
			
		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			break;

		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(false);
			if(mode == CLICK && Math.abs(curX - mDownX)<50 && mListener!=null){
				mListener.onItemDownChanged();
			}
			
			break;

		
		default:
			break;
		}
		
		return super.onTouchEvent(event);
	}
	
	@Override
	public void setCurrentItem(int item){
		// The one-argument form always jumps to the item without animation.
		super.setCurrentItem(item, false);
	}
	
	@Override
	public void setCurrentItem(int item, boolean smoothScroll){
		super.setCurrentItem(item, smoothScroll);
	}
	
	public void setOnItemHoverMoveListener(onItemHoverMoveListener hmListener){
		 mHmListener = hmListener;
	}
	
	public void setOnItemSelListener(DeviceItem device, onItemDownListener listener){
		mDeviceItem = device;
		 mListener = listener;
	}
	
}
