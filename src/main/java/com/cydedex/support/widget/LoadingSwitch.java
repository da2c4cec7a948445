/*
 * A switch that can show a "loading" spinner. It wraps a ToggleButton and two ProgressBars taken
 * from an inflated layout, with one ProgressBar on each side. setLoading(true) makes visible the
 * bar on the side that matches the toggle's current state. getState reports STATE_LOADING whenever
 * either bar is visible, and otherwise reports the toggle's position. setState(STATE_LOADING)
 * hides the bars and then posts a message delayed by 250 ms; mHandler turns that message into
 * setLoading(true). Any setLoading(false) before then removes the message, so a quick update never
 * shows the spinner. Both listener setters register their bridge through the toggle's
 * setOnCheckedChangedListener.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cydedex.R;

public class LoadingSwitch extends FrameLayout
{
	/** 开关状态 */
	public static final int STATE_OFF		= 0x0000; 
	/**
	 * STATE_OFF and STATE_ON are compared directly with values from the toggle's getState and
	 * getCurrentState, so they must equal that class's codes.
	 */
	public static final int STATE_ON 		= 0x0001;  
	public static final int STATE_LOADING   = 0x0002;
	public static final int STATE_CANCEL    = 0x0003;

	/**
	 * The what-code for the delayed message that setState(STATE_LOADING) posts and
	 * setLoading(false) removes.
	 */
	private static final int SET_LOADING_STATE = 1;

	/**
	 * Tinted with the toggle's sub color. The off-side bar gets the main color.
	 */
	private ProgressBar mOnSidePb;
	private ProgressBar mOffSidePb;
	private ToggleButton mToggleButton;

	public interface OnSwitchListener{
		/**
		 * 开关点击回调函数
		 * @param view 开关
		 * @param checked 开关状态
		 */
		public void onSwitchClick(View view,int checked);
	}

	/**
	 * Told the switch's new state (STATE_OFF, STATE_ON…) each time it changes.
	 */
	public interface OnCheckedChangedListener {
		void onCheckedChanged(View view, int state);
	}

	/**
	 * 开关状态改变的回调,通过该接口调用用户自定义的Listener
	 */
	protected OnCheckedChangedListener mOnCheckedChangedListener;

	/**
	 * 开关点击事件
	 */
	protected OnClickListener mOnClickListener = null;

	public LoadingSwitch(Context context)
	{
		super(context);
		initView(context, null);
	}

	public LoadingSwitch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context, attrs);
	}

	public LoadingSwitch(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	private void initView(Context con, AttributeSet attrs)
	{
		// Each constructor calls initView exactly once. This check only skips inflating when all
		// three children already exist.
		if(mToggleButton == null || mOffSidePb == null || mOnSidePb == null)
		{
			// Inflating with this as root attaches the layout's children to this FrameLayout. v is
			// therefore this view, and the lookups below search its subtree.
			View v = LayoutInflater.from(con).inflate(R.layout.loading_switch, this);
			mToggleButton = (ToggleButton) v.findViewById(R.id.toggle_btn);
			mOffSidePb = (ProgressBar) v.findViewById(R.id.pb_left);
			mOnSidePb = (ProgressBar) v.findViewById(R.id.pb_right);

			// The indeterminate tint setters exist from Lollipop on, so older versions keep the
			// bars' default look.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				mOffSidePb.setIndeterminateTintList(ColorStateList.valueOf(mToggleButton.getMainColor()));
				mOffSidePb.setIndeterminateTintMode(PorterDuff.Mode.SRC_ATOP);

				mOnSidePb.setIndeterminateTintList(ColorStateList.valueOf(mToggleButton.getsubColor()));
				mOnSidePb.setIndeterminateTintMode(PorterDuff.Mode.SRC_ATOP);
			}
		}
	}

	/**
	 * 取消显示"正在加载中"的状态
	 */
	public void cancel()
	{
		// Hides both bars and drops any pending delayed show. It then flips the toggle to the
		// opposite position through its WithoutCallback methods, so ON becomes OFF and OFF becomes
		// ON.
		setLoading(false);
		if (mToggleButton.getState() == STATE_ON)
		{
			mToggleButton.turnOffWithoutCallback();
		}
		else if (mToggleButton.getState() == STATE_OFF)
		{
			mToggleButton.turnOnWithoutCallback();
		}
	}

	/**
	 * 获取控件“正在加载中”或者开关的状态
	 */
	public int getState()
	{
		// Spinner visibility is checked first, so a visible bar wins over the switch position.
		if (mOnSidePb.getVisibility() == View.VISIBLE
				|| mOffSidePb.getVisibility() == View.VISIBLE)
		{
			return STATE_LOADING;
		}
		else if(mToggleButton.getCurrentState() == STATE_ON)
		{
			return STATE_ON;
		}
		else
		{
			return STATE_OFF;
		}
	}

	/**
	 * 获取开关的状态
	 */
	public int getSwitchState()
	{
		return mToggleButton.getState();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// View.setEnabled does not pass to child views, so the inner toggle must be enabled or
		// disabled explicitly.
		mToggleButton.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	/**
	 * 设置显示"正在加载中"的状态
	 */
	public void setLoading(boolean loading){
		if(loading){
			// Picks the bar on the side the switch currently sits on and leaves the other
			// INVISIBLE. Any state other than ON or OFF leaves both bars unchanged.
			int switchState = mToggleButton.getState();
			switch (switchState){
				case STATE_OFF:
					mOnSidePb.setVisibility(View.INVISIBLE);
					mOffSidePb.setVisibility(View.VISIBLE);
					break;
				case STATE_ON:
					mOnSidePb.setVisibility(View.VISIBLE);
					mOffSidePb.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
			}
		}else{
			// Dropping the pending message is what stops a delayed setState(STATE_LOADING) from
			// showing the spinner after it has been turned off.
			mHandler.removeMessages(SET_LOADING_STATE);
			mOnSidePb.setVisibility(View.GONE);
			mOffSidePb.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置开关状态(带加载状态)改变的回调函数
	 */
	public void setOnCheckedChangedListener (final OnCheckedChangedListener listener)	{
		mOnCheckedChangedListener = listener;
		mToggleButton.setOnCheckedChangedListener(new ToggleButton.OnCheckedChangedListener() {
			@Override
			public void onCheckedChanged(ToggleButton toggleButton, int int_state) {
				// Uses the listener captured in the closure and passes this LoadingSwitch, not the
				// inner toggle, as the view.
				listener.onCheckedChanged(LoadingSwitch.this, int_state);
			}
		});
	}

	@Override
	public void setOnClickListener (final OnClickListener listener) {
		// Clicks are reported from the toggle's checked-change callback. super.setOnClickListener
		// is never called, so the frame itself gets no click listener.
		mOnClickListener = listener;
		mToggleButton.setOnCheckedChangedListener(new ToggleButton.OnCheckedChangedListener() {
			@Override
			public void onCheckedChanged(ToggleButton toggleButton, int int_state) {
				listener.onClick(LoadingSwitch.this);
			}
		});
	}

	/**
	 * 设置控件状态
	 */
	public void setState(int state)
	{
		if (state == LoadingSwitch.STATE_OFF)
		{
			mToggleButton.turnOff();
			setLoading(false);
		}
		else if (state == LoadingSwitch.STATE_ON)
		{
			mToggleButton.turnOn();
			setLoading(false);
		}
		// This is a separate if, so STATE_CANCEL and unknown values match nothing and are ignored.
		if (state == LoadingSwitch.STATE_LOADING)
		{
		    Message msg = new Message();
            msg.what = SET_LOADING_STATE;
            // Clearing first also removes any earlier pending message, so repeated calls restart
            // the delay. For example, calls at 0 ms and 200 ms show the spinner at 450 ms.
            setLoading(false);  //don't show loading
			mHandler.sendMessageDelayed(msg, 250);
		}
	}

    /**
     * The no-argument Handler binds to the looper of the thread running this field initializer,
     * which is the thread constructing the view. Messages are therefore handled there.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what)
            {
                case SET_LOADING_STATE:
                {
                    setLoading(true);
                    break;
                }
            }
        }
    };

	/**
	 * 切换开关的状态
	 */
	public void setSwitchState(int state)
	{
		// Only moves the switch and leaves spinner visibility alone. Values other than ON or OFF
		// are ignored.
		if (state == STATE_ON)
		{
			if (mToggleButton.getState() != STATE_ON)	
				mToggleButton.turnOnWithoutCallback();
		}
		else if (state == STATE_OFF)
		{
			if (mToggleButton.getState() != STATE_OFF)	
				mToggleButton.turnOffWithoutCallback();
		}
	}

	/**
	 * 在开关“STATE_ON”和“STATE_OFF”的状态间切换
	 *
	 * @return 开关切换前的状态
	 */
	public int switchState()
	{
		int state;
		// While a spinner is visible this returns STATE_LOADING and changes nothing.
		state = getState();
		if (state == STATE_ON)
		{
			setState(STATE_OFF);
		}
		else if (state == STATE_OFF)
		{
			setState(STATE_ON);
		}

		return state;
	}

	/**
	 * 切换开关(携带回调)
	 */
	public void toggle() {
		mToggleButton.toggle();
	}
}
