/*
 * A RelativeLayout whose first child is a header and whose second child is the content; while the
 * DeviceListView is scrolled to its top, vertical drags push both down by pullDistance, with the
 * finger movement damped by dragRate. dispatchTouchEvent updates pullDistance and moves state
 * through INIT, RELEASE_TO_REFRESH and REFRESHING. onLayout places the header and content from
 * pullDistance and animates the header icon and text. After a release, a Timer task posts to the
 * handler, which shrinks pullDistance on each tick; during a refresh it stops at refreshDistance,
 * and finishRefresh lets it retract to zero. setListView and setDevAdapter must be called first,
 * since both are dereferenced without null checks.
 */
package com.cydedex.support.refresh;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.device_swipe.DeviceListView;
import com.cydedex.ui.event.Interpolation;
import com.cydedex.ui.homedevice.HomeDeviceAdapter;
import com.cydedex.ui.homedevice.SceneModeAdapter;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class PullToRefreshLayout extends RelativeLayout implements View.OnTouchListener {

	private Timer timer;
	private DeviceListView listView;
	private HomeDeviceAdapter devAdapter;
	SceneModeAdapter sceneAdapter;
	private View headerView;
	/**
	 * Starts at DONE, not INIT, and only the handler's retract-to-zero step sets INIT, so a
	 * refresh can be armed only after one release has retracted the header.
	 */
	private int state = 3;
	private View iconView, textView;
	public float pullDistance = 0;
	private RotateAnimation rotateAnimation;
	private RefreshTask refreshTask;
	/**
	 * Set on first layout to 0.6 of the inner header's height; pulling past it arms a refresh, and
	 * while refreshing the retraction stops here.
	 */
	private float refreshDistance = 0;
	public float scrollSpeed = 8;
	private float headerHeight;
	private boolean initialized = false;

	public boolean canPullDown = true;

	private float downY;
	private float lastTouchY;
	/**
	 * True only while the list is at its top; it gates both the drag accumulation and the custom
	 * placement in onLayout.
	 */
	public boolean pulling = true;
	/**
	 * Set when the user drags during a refresh and cleared only by a release above
	 * refreshDistance; while true, the handler does not pin the header at refreshDistance.
	 */
	private boolean dragging = false;

	/**
	 * Divisor for finger movement, recomputed on each move; with a height of 1000 and pullDistance
	 * 500, tan(π/4) = 1 gives a dragRate of 4, so a 40 px finger move adds 10 px.
	 */
	private float dragRate = 2;

	/**
	 * Runs on the Timer thread and only posts an empty message, so all state changes happen in the
	 * handler on the looper of the thread that built this view.
	 */
	class RefreshTask extends TimerTask {

		Handler handler;

		public RefreshTask(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {

			handler.sendMessage(handler.obtainMessage());
		}

	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Speed in px per 5 ms tick grows with the pull: 8 at zero, and 13 at half the
			// measured height.
			scrollSpeed = (float) (5 * Math.tan(Math.PI / 2 / getMeasuredHeight() * pullDistance) + 8);
			// While refreshing, once the retraction reaches refreshDistance and no drag is active,
			// the header is pinned there and the task stops.
			if (state == REFRESHING) {
				if (pullDistance <= refreshDistance && !dragging) {
					pullDistance = refreshDistance;
					refreshTask.cancel();
					requestLayout();
					return;
				}
			}
			if (pulling) {
				pullDistance -= scrollSpeed;
			}
			// At zero, any state other than REFRESHING goes back to INIT, which lets the next pull
			// arm a refresh.
			if (pullDistance <= 0) {
				pullDistance = 0;
				if (state != REFRESHING) {
					setState(INIT);
				}
				refreshTask.cancel();
				iconView.clearAnimation();
			}
			requestLayout();
		}

	};

	private RefreshListener refreshListener;

	private static final int INIT = 0;
	private static final int REFRESHING = 2;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int DONE = 3;

	public PullToRefreshLayout(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void findViews() {
		iconView = headerView.findViewById(R.id.mIv);
		textView = headerView.findViewById(R.id.mTv);
	}

	private void init(Context context) {

		timer = new Timer();
		refreshTask = new RefreshTask(handler);
		rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.rotating);
		LinearInterpolator lir = new LinearInterpolator();
		rotateAnimation.setInterpolator(lir);

	}

	public void setDevAdapter(HomeDeviceAdapter devAdapter) {
		this.devAdapter = devAdapter;
	}

	public void setListView(DeviceListView listView) {
		this.listView = listView;
	}

	public void setOnRefreshListener(RefreshListener listener) {
		this.refreshListener = listener;
	}

	public void setScenceAdapter(SceneModeAdapter scenceAdapter) {
		this.sceneAdapter = scenceAdapter;
	}

	/**
	 * Only REFRESHING has a side effect, a linear 2-second spin of the icon about its centre that
	 * repeats forever; the other states just store the value.
	 */
	private void setState(int state) {

		this.state = state;
		switch (this.state) {

		case REFRESHING:
			iconView.clearAnimation();
			RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			LinearInterpolator lir = new LinearInterpolator();
			rotateAnimation.setInterpolator(lir);
			rotateAnimation.setDuration(2000);
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			rotateAnimation.setFillAfter(true);
			iconView.setAnimation(rotateAnimation);
			break;
		case DONE:
			this.state = DONE;
			break;
		}
	}

	// Cancels the list's pending long press and touch mode through reflection while the layout is pulled
	private void resetListView() {
		// Looks the list up by id inside contentView rather than using the listView field; any
		// exception is logged and swallowed, so the drag continues.
		AbsListView listView = (AbsListView) contentView.findViewById(R.id.dev_list);

		try {
			Field[] fields = AbsListView.class.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].getName().equals("mPendingCheckForLongPress")) {
					fields[i].setAccessible(true);
					listView.getHandler().removeCallbacks((Runnable) fields[i].get(listView));

				} else if (fields[i].getName().equals("mTouchMode")) {
					fields[i].setAccessible(true);
					fields[i].set(listView, -1);
				}
			}

			listView.getSelector().setState(new int[] { 0 });

		} catch (Exception e) {
			Logger.logInfo("error : " + e.toString());
		}
	}

	/**
	 * A cancelled TimerTask cannot be scheduled again, so a new one is made each time; the Timer
	 * is also rebuilt if detaching cleared it. Ticks start at once and repeat every 5 ms.
	 */
	private void restartTimer() {
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
		refreshTask = new RefreshTask(handler);
		if (timer == null) {
			timer = new Timer();
		}
		timer.schedule(refreshTask, 0, 5);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Resumes the retraction if the view was detached mid-pull.
		if (pullDistance > 0) {
			restartTimer();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * The result argument is ignored. Once state leaves REFRESHING, the handler no longer pins at
	 * refreshDistance, so the header retracts to 0 and state returns to INIT.
	 */
	public void finishRefresh(int result) {
		restartTimer();
		setState(DONE);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (pullDistance == 0) {
		}
	}

	private View contentView;
	float prevX;
	float prevY;
	float downX;
	float downTouchY;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Recomputed on every event; an empty list, or one whose first item is not at the top,
		// gives false.
		if (canPullDown) {
			pulling = listView.getChildCount() > 0 && listView.getFirstVisiblePosition() == 0
					&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
		} else {
			pulling = false;
		}
		switch (ev.getActionMasked()) {

		case MotionEvent.ACTION_DOWN:
			prevX = ev.getX();
			prevY = ev.getY();
			downX = ev.getX();
			downTouchY = ev.getY();
			lastTouchY = downY = ev.getY();
			// Stops any retraction so the header holds still under the finger.
			if (refreshTask != null) {
				refreshTask.cancel();
			}
			// A press inside the exposed header area is consumed and not passed on to the
			// children.
			if (ev.getY() < pullDistance) {
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float x = ev.getX();
			float y = ev.getY();
			// Only mostly vertical moves re-check the top condition; reaching the top here also
			// sets canPullDown back to true, even if it was cleared from outside.
			if (Math.abs(x - prevX) < Math.abs(y - prevY)) {
				boolean res = listView.getChildCount() > 0 && listView.getFirstVisiblePosition() == 0
						&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
				pulling = res;
				if (pulling) {
					canPullDown = true;
					pulling = true;
				}
			}
			prevX = x;
			prevY = y;

			if (pulling) {
				// Upward finger moves shrink the pull; the result is clamped to between 0 and the
				// layout's measured height.
				pullDistance += (ev.getY() - lastTouchY) / dragRate;
				if (pullDistance < 0) {
					pullDistance = 0;
				}
				if (pullDistance > getMeasuredHeight()) {
					pullDistance = getMeasuredHeight();
				}
				if (state == REFRESHING) {
					dragging = true;
				}

			}
			lastTouchY = ev.getY();
			dragRate = (float) (2 * Math.tan(Math.PI / 2 / getMeasuredHeight() * pullDistance) + 2);
			requestLayout();
			// At exactly refreshDistance, RELEASE_TO_REFRESH first drops to INIT and then rises
			// again, so equality ends armed; DONE and REFRESHING are left unchanged.
			if (pullDistance <= refreshDistance && state == RELEASE_TO_REFRESH) {
				setState(INIT);
			}
			if (pullDistance >= refreshDistance && state == INIT) {
				setState(RELEASE_TO_REFRESH);
			}
			if (pullDistance > 4) {
				resetListView();
			}
			// Moves are consumed while any offset is showing, so the list does not scroll at the
			// same time.
			if (pullDistance > 0) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pullDistance > refreshDistance) {
				dragging = false;
			}
			// Releasing while armed starts the refresh and notifies the listener once; every
			// release then restarts the timer to retract or pin the header.
			if (state == RELEASE_TO_REFRESH) {
				setState(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			}
			canPullDown = true;
			pulling = true;
			restartTimer();
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// Runs once: the header must be a ViewGroup whose first child's height sets headerHeight;
		// for example, 100 px gives a refreshDistance of 60 px.
		if (!initialized) {
			headerView = getChildAt(0);
			contentView = getChildAt(1);
			contentView.setOnTouchListener(this);
			initialized = true;
			findViews();
			View internalHeaderView = ((ViewGroup) headerView).getChildAt(0);
			float smallDistance = internalHeaderView.getMeasuredHeight();
			refreshDistance = 0.6f * smallDistance;
			headerHeight = smallDistance;

		}
		if (pulling) {

			// Adapter clicks are disabled once the pull passes 10% of headerHeight, so item taps
			// do not fire mid-pull; progress is capped at 1 for the header animation.
			float progress = pullDistance / headerHeight;
			if (progress < 0.1f) {
				devAdapter.setClickEnabled(true);
				if (sceneAdapter != null) {
					sceneAdapter.clickable = true;
				}
			} else {
				devAdapter.setClickEnabled(false);
				if (sceneAdapter != null) {
					sceneAdapter.clickable = false;
				}
			}
			if (progress >= 1) {
				progress = 1;
			}

			iconView.setRotation(Interpolation.lerp(progress, 0, -360));
			iconView.setScaleX(Interpolation.lerp(progress, 0.2f, 1));
			iconView.setScaleY(Interpolation.lerp(progress, 0.2f, 1));
			textView.setTranslationY(Interpolation.lerp(progress, 0, 60));

			// The header's bottom stops at headerHeight, while the content always moves by the
			// full pullDistance, which opens a gap beyond the header's height.
			if (pullDistance - headerHeight > 0) { // 高度大于了headerHeight的大小
				headerView.layout(0, (int) headerHeight - headerView.getMeasuredHeight(),
						headerView.getMeasuredWidth(), (int) (headerHeight));
			} else {
				headerView.layout(0, (int) pullDistance - headerView.getMeasuredHeight(), headerView.getMeasuredWidth(),
						(int) (pullDistance));
			}
			contentView.layout(0, (int) pullDistance, contentView.getMeasuredWidth(), (int) pullDistance
					+ contentView.getMeasuredHeight());

		} else {
			// When not pulling, the default placement is used, which ignores pullDistance.
			super.onLayout(changed, l, t, r, b);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the content's touch events carry on to their normal handling.
		return false;
	}
}
