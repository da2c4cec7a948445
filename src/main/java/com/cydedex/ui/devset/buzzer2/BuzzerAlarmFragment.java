/*
 * Drives a sound-and-light alarm settings screen for one access item of a device. From it the user
 * can test the buzzer, test the doorbell, and open screens for trigger devices and buzz duration.
 * Buzzer testing is a three-state machine kept in buzzerState. A confirmed tap moves 0 to 1 and
 * sends operation 3 through DeviceAccSetEngine. A successful session 26 result moves 1 to 2 and
 * arms a CountdownTimer that calls onBuzzerToggle again, which sends operation 5; the next
 * successful result returns the state to 0. Leaving the screen, by back or by destroy, sends
 * operation 5 whenever the state is not 0.
 */
package com.cydedex.ui.devset.buzzer2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class BuzzerAlarmFragment extends BaseFragment2 implements View.OnClickListener, DeviceAccSetEngine.AccSetListener
{
	private DeviceItem deviceItem;
	private AccessItem accessItem;
	private LoadingBtn testBuzzerButton;
	private DeviceAccSetEngine engine;
	private View rootView;

	private TextTextItemView triggerDeviceView;
	private TextTextItemView lastForView;

	/**
	 * Holds the auto-stop callback armed after activation. It is cleared on manual stop, on
	 * confirmed back and on destroy, so it cannot fire onBuzzerToggle afterwards.
	 */
	private CountdownTimer timer;

	/**
	 * While the state is 1, taps on the test button fall through onBuzzerToggle's switch and do
	 * nothing, so operation 3 cannot be sent twice before a result arrives.
	 */
	private int buzzerState = 0; 	// 0:关闭；1：正在激活；2：激活成功

	/**
	 * Created anew for each activation and dismissed when the session 26 result arrives.
	 */
	private ProgressDialog progressDialog;
	
	public static BuzzerAlarmFragment newInstance(DeviceItem deviceItem, AccessItem accessItem)
	{
		BuzzerAlarmFragment buzzerAlarmFragment = new BuzzerAlarmFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", deviceItem);
		bundle.putSerializable("access_item", accessItem);
		buzzerAlarmFragment.setArguments(bundle);
		return buzzerAlarmFragment;
	}

	/**
	 * buzzer状态控制
	 */
	private void onBuzzerToggle()
	{
		// Only states 0 and 2 act here; state 1 waits for the device result.
		switch (buzzerState)
		{
		case 0:
			// 激活蜂鸣器
			DialogHelper.createTitledResourceDialog(getContext(),
					R.string.sound_light_dialog_activate_buzzer, R.string.cancel, R.string.ok,
					true, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Cancelling or dismissing the dialog leaves the state at 0 and sends
							// nothing.
							if (which == DialogInterface.BUTTON_POSITIVE)
							{
								buzzerState = 1;
								showActivatingDialog();
								// 发送激活指令
								engine.sendOperationWithId(3, accessItem.physical_id);
							}
						}
					});
			break;

		case 2:
			// 取消激活蜂鸣器
			timer.clearTimers();
			engine.sendOperationWithId(5, accessItem.physical_id);
			break;
		}
	}
	
	/**
	 * The dialog cannot be cancelled by back or by an outside touch, so it stays until onResult6
	 * dismisses it.
	 */
	private void showActivatingDialog(){
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(getResources().getString(R.string.buzzer_activating));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	

	@Override
	protected void initViews()
	{
		testBuzzerButton = (LoadingBtn) findView(R.id.ctv_test_buzzer);
		triggerDeviceView = (TextTextItemView) findView(R.id.ittav_trigger_device);
		lastForView = (TextTextItemView) findView(R.id.ittv_buzzing_last_for);
		triggerDeviceView.setOnClickListener(this);
		lastForView.setOnClickListener(this);
		testBuzzerButton.setOnClickListener(this);
		// buzzer_last is appended to "" so it is passed as a String format argument, matching the
		// String that onMessage passes for the same resource.
		lastForView.setValueText(getResources()
				.getString(R.string.txt_settting_buzzing_last_for_default_time, accessItem.buzzer_last + ""));
		
		
		//测试门铃
		Button test_doorBell_btn = (Button) findView(R.id.btn_test_doorbell);
		test_doorBell_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The doorbell test sends operation 4 without touching buzzerState or waiting for
				// a result.
				engine.sendOperationWithId(4, accessItem.physical_id);
			}
		});
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		rootView = inflater.inflate(R.layout.fragment_sound_light_alarm, null);
		return rootView;
	}

	@Override
	protected void initData(Bundle savedInstanceState)
	{

	}

	@Override
	public void onResult6(int sessionId, boolean bResult, String strMsg)
	{
		// Results for any other session are ignored.
		if (sessionId == 26)
		{
			if (bResult)
			{
				switch (buzzerState)
				{
				case 1:
					buzzerState = 2;
					testBuzzerButton.setText(R.string.sound_light_stop_buzzer);
					testBuzzerButton.setBackground(getResources().getDrawable(
							R.drawable.item_click_selector_orange_gray_with_radius));
					progressDialog.dismiss();

					// The timer calls onBuzzerToggle while the state is still 2, so the buzzer is
					// stopped after the 5000 given here unless the user stops it first.
					timer.postTimer(new CountdownTimer.TimerListener()
					{
						@Override
						public void onTimer(int leftTime)
						{
							onBuzzerToggle();
						}
					}, 5000);
					break;

				// A success while in state 2 confirms a stop; no progress dialog is shown for a
				// stop, so only the button is reset.
				case 2:
					buzzerState = 0;
					testBuzzerButton.setText(R.string.sound_light_activate_buzzer);
					testBuzzerButton.setBackground(getResources().getDrawable(
							R.drawable.item_click_selector_accent_gray_with_radius));
					break;
				}
			} else
			{
				// Any failure resets the state to 0 whatever the prior state was, so the user can
				// start again.
				buzzerState = 0;
				progressDialog.dismiss();
				AppUtils.showShortToastRes(R.string.errcode_100100107);
			}
		}

	}

	@Override
	protected boolean hasTitleBar()
	{
		return true;
	}

	@Override
	public boolean isSwipeBackEnabled()
	{
		return false;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ittav_trigger_device:
			pushFragment(TriggerDevicesFragment.newInstance(deviceItem, accessItem));
			break;

		case R.id.ctv_test_buzzer:
			onBuzzerToggle();
			break;
			
		case R.id.ittv_buzzing_last_for:
			pushFragment(BuzzerTimeFragment.newInstance(deviceItem, accessItem));
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem) serializeFromArguments("device_item");
		accessItem = (AccessItem) serializeFromArguments("access_item");
		// The engine is keyed by the device's physical_id, while each operation targets
		// accessItem.physical_id; results come back through onResult6.
		engine = new DeviceAccSetEngine(deviceItem.physical_id);
		engine.setCallback(this);
		timer = new CountdownTimer();
	}

	@Override
	public void onDestroy()
	{
		// The stop must be sent before release() and the null assignment below, because the engine
		// cannot be used after them.
		if (buzzerState != 0)
		{
			engine.sendOperationWithId(5, accessItem.physical_id);
		}
		engine.release();
		engine = null;
		// Clearing the timer keeps a pending auto-stop from calling onBuzzerToggle on the nulled
		// engine.
		timer.clearTimers();
		timer = null;
		super.onDestroy();
	}

	@Override
	protected void onMessage(EventMessage msg)
	{
		super.onMessage(msg);
		switch (msg.what)
		{
		// 蜂鸣时长设置成功
		case 10:
			lastForView.setValueText(getResources()
					.getString(R.string.txt_settting_buzzing_last_for_default_time, (String) msg.obj));
			// Keeps the shared accessItem in step with the saved value, so reopening
			// BuzzerTimeFragment preselects it.
			accessItem.buzzer_last = Integer.valueOf((String) msg.obj);
			AppUtils.showShortToastRes(R.string.errcode_100100074);
			break;
		}
	}

	@Override
	public boolean handleBack()
	{
		// With the buzzer idle, back behaves normally. Otherwise the user must confirm, and the
		// buzzer is stopped before leaving.
		if (buzzerState == 0)
		{
			return super.handleBack();
		}

		DialogHelper.createTitledResourceDialog(getContext(), R.string.confirm_to_exit, R.string.cancel, R.string.ok, true,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							engine.sendOperationWithId(5, accessItem.physical_id);
							buzzerState = 0;
							timer.clearTimers();
							// When this is the only back stack entry, popping would leave nothing
							// on screen, so the activity is finished instead.
							if (getParentFragmentManager().getBackStackEntryCount() > 1)
							{
								popFragment();
							} else
							{
								finishActivity();
							}
						}
					}
				});
		// Returning true consumes the back press while the dialog is up; leaving happens only from
		// its positive button.
		return true;
	}
}
