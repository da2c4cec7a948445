/*
 * Builds a cross of four arrow ImageViews inside a RelativeLayout and turns touches on them into
 * pan-tilt direction callbacks. initView creates and positions the arrows and attaches one shared
 * touch listener; after that, calling it again only replaces the listener. The listener keeps the
 * held direction in mCurrDirection and a pressed flag in mRunning. It reports press and release
 * through onStatusChanged, and held or changed directions through onDirectionPressed. A visibility
 * change while pressed resets both fields and reports a stop.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydedex.R;

public class PtzControl extends RelativeLayout {
	
	// 上下左右
	private static final int PT_LEFT_ID = 1;
	private static final int PT_TOP_ID = 2;
	private static final int PT_RIGHT_ID = 3;
	private static final int PT_BOTTOM_ID = 4;
	
	protected ImageView mIvLeft;
	protected ImageView mIvRight;
	protected ImageView mIvTop;
	protected ImageView mIvBottom;
	
	/**
	 * Receives the callbacks; null is allowed and every call site checks it first.
	 */
	OnControlListener mListener = null;
	
	/**
	 * Direction code of the arrow currently held, as returned by getDirection, or -1 when nothing
	 * is pressed.
	 */
	int mCurrDirection = -1;
	
	/**
	 * True between a press and its release; onVisibilityChanged reads it to decide whether a stop
	 * must be reported.
	 */
	boolean mRunning = false;
	
	/**
	 * No constructor creates the arrows, and initAttrs does nothing, so initView must be called
	 * before the control shows or reacts to anything.
	 */
	public PtzControl(Context context) {
		super(context);
		initAttrs(context, null);
	}
	
	public PtzControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}
	
	public PtzControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}
	
	/**
	 * Maps an arrow's view id to the code sent to the listener: left 1, right 2, top 3, bottom 4,
	 * the same codes PtzControlView uses for its steering directions. Any other id yields -1.
	 */
	final int getDirection(int id) {
		int direction = -1;
		switch (id) {
		case PT_LEFT_ID:
			direction = 1;
			break;
		case PT_TOP_ID:
			direction = 3;
			break;
		case PT_RIGHT_ID:
			direction = 2;
			break;
		case PT_BOTTOM_ID:
			direction = 4;
			break;
		}
		
		return direction;
	}
	
	@SuppressWarnings("unused")
	private void initAttrs(Context context, AttributeSet attrs) {
	}
	
	/**
	 * The arrows are built while any arrow field is still null. Each is pinned to its edge of the
	 * layout and centred on the other axis. Its id is set to the PT_*_ID constant that
	 * getDirection decodes.
	 */
	public void initView(OnControlListener listener) {
		if (mIvLeft == null || mIvTop == null || mIvRight == null || mIvBottom == null) {
			mIvLeft = new ImageView(getContext());
			mIvLeft.setId(PT_LEFT_ID);
			mIvLeft.setImageResource(R.drawable.ptl_ctrls_direction_arrow_left);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			mIvLeft.setLayoutParams(params);
			addView(mIvLeft);
			
			mIvTop = new ImageView(getContext());
			mIvTop.setId(PT_TOP_ID);
			mIvTop.setImageResource(R.drawable.ptl_ctrls_direction_arrow_top);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mIvTop.setLayoutParams(params);
			addView(mIvTop);
			
			mIvRight = new ImageView(getContext());
			mIvRight.setId(PT_RIGHT_ID);
			mIvRight.setImageResource(R.drawable.ptl_ctrls_direction_arrow_right);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			mIvRight.setLayoutParams(params);
			addView(mIvRight);
			
			mIvBottom = new ImageView(getContext());
			mIvBottom.setId(PT_BOTTOM_ID);
			mIvBottom.setImageResource(R.drawable.ptl_ctrls_direction_arrow_bottom);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mIvBottom.setLayoutParams(params);
			addView(mIvBottom);
			
			// One listener serves all four arrows and tells them apart by view id.
			mIvLeft.setOnTouchListener(onTouchListener);
			mIvTop.setOnTouchListener(onTouchListener);
			mIvRight.setOnTouchListener(onTouchListener);
			mIvBottom.setOnTouchListener(onTouchListener);
		}
		mListener = listener;
	}
	
	/**
	 * Returns true for every event so the touched arrow keeps receiving the rest of the gesture;
	 * any exception, including one from the sleep, is swallowed.
	 */
	final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View pv, MotionEvent event) {
			try {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// Release resets mCurrDirection to -1, so a press on any arrow counts as a
					// change. Only onStatusChanged(true) fires here; direction callbacks come from
					// MOVE events.
					int direction = getDirection(pv.getId());
					if (mCurrDirection != direction) {
						mCurrDirection = direction;
						mRunning = true;
						if (mListener != null)
							mListener.onStatusChanged(mRunning);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Move events go to the arrow that took the DOWN, so the direction normally
					// matches and the else branch resends the same code on every move while the
					// finger is held.
					direction = getDirection(pv.getId());
					if (mCurrDirection != direction) {
						mCurrDirection = direction;
						if (mListener != null) {
							// stop first, then start the new direction
							mListener.onDirectionPressed(0);
							mListener.onDirectionPressed(mCurrDirection);
						}
					} else if (mCurrDirection != -1) {
						if (mListener != null)
							mListener.onDirectionPressed(mCurrDirection);
					}
					
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Clearing to -1 makes the next DOWN register as a change; running=false is
					// then reported.
					mCurrDirection = -1;
					mRunning = false;
					if (mListener != null)
						mListener.onStatusChanged(mRunning);
					break;
				}
				// Blocks the thread handling touches for 40 ms after each event, which caps
				// callbacks at roughly 25 per second.
				Thread.sleep(40);
			} catch (Exception e) {
			}
			return true;
		}
	};
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// Only a pressed control reports a stop here, so a visibility change while idle sends
		// nothing.
		if (mRunning) {
			mRunning = false;
			mCurrDirection = -1;
			if (mListener != null)
				mListener.onStatusChanged(mRunning);
		}
		super.onVisibilityChanged(changedView, visibility);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Each arrow is null-checked because this may run before initView has created them.
		if (mIvLeft != null)
			mIvLeft.setEnabled(enabled);
		if (mIvTop != null)
			mIvTop.setEnabled(enabled);
		if (mIvRight != null)
			mIvRight.setEnabled(enabled);
		if (mIvBottom != null)
			mIvBottom.setEnabled(enabled);
		super.setEnabled(enabled);
	}
	
	/**
	 * Replaces the listener without creating arrows, unlike initView.
	 */
	public void setOnControlListener(OnControlListener mListener) {
		this.mListener = mListener;
	}
	
	/**
	 * direction is a code from getDirection, or 0 for stop, which is sent just before switching
	 * directions. running is true on press and false on release or on a visibility change while
	 * pressed.
	 */
	public interface OnControlListener {
		
		public void onDirectionPressed(final int direction);
		
		public void onStatusChanged(boolean running);
		
	}
	
}
