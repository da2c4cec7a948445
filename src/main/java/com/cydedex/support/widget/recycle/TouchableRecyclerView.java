/*
 * A RecyclerView that watches gestures in onInterceptTouchEvent and tells a CannPullListener
 * whether pulling is allowed. A press disables it, a mostly horizontal move disables it and a
 * mostly vertical move enables it. A release first reports whether the gesture was a tap, then
 * enables it. setCannPullListener must be called before any touch arrives, because every
 * intercepted event calls the listener.
 */
package com.cydedex.support.widget.recycle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class TouchableRecyclerView extends RecyclerView {

	public TouchableRecyclerView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public TouchableRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchableRecyclerView(Context context) {
		super(context);
	}


	public interface CannPullListener {
		void enable();

		void disable();

		void checking(boolean check);
	}

	private CannPullListener listener;
	/**
	 * Xdown and Ydown hold the press point. XdownLast and YdownLast hold the previous sample, so
	 * each move is judged against the last sample, not the press.
	 */
	float Xdown;
	float Ydown;
	float XdownLast;
	float YdownLast;

	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			listener.disable();
			XdownLast = event.getX();
			YdownLast = event.getY();
			Xdown = event.getX();
			Ydown = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			XdownLast = event.getX();
			YdownLast = event.getY();
			// Example: a press at (100,100) and a release at (105,103) differ by 5 and 3 pixels,
			// both under 8, so checking(true) is reported.
			float Xup = event.getX();
			float Yup = event.getY();
			// A release close to the press point counts as a tap
			if (Math.abs(Xdown - Xup) < 8 && Math.abs(Ydown - Yup) < 8) {
				listener.checking(true);
			} else {
				listener.checking(false);
			}
			listener.enable();
			break;
		case MotionEvent.ACTION_MOVE:
			float Xmove = event.getX();
			float Ymove = event.getY();
			// Mostly horizontal movement disables pulling
			if (Math.abs(Xmove - XdownLast) > Math.abs(Ymove - YdownLast)) {
				listener.disable();
			} else {
				listener.enable();
			}
			XdownLast = Xmove;
			YdownLast = Ymove;
			break;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Allows ancestor views to intercept this gesture again on every event this view handles.
		getParent().requestDisallowInterceptTouchEvent(false);
		return super.onTouchEvent(e);
	}

	public void setCannPullListener(CannPullListener listener) {
		this.listener = listener;
	}

}
