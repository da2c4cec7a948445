/*
 * Turns a device's buzzer on and off through a native ClientCore device handle and shows a volume
 * value the user can adjust. createHandle opens the handle with this fragment as its
 * ChannelObserver. Channel events become handler messages, and handleEvent then dismisses the
 * loading dialog and updates the switch. The switch changes only after a success event, not on the
 * tap that sends the command. The picker, its label and currentValue move together, reload asks
 * ChartApi for "buzzer_last" with currentValue, and onDestroy releases the handle.
 */
package com.cydedex.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.TextView;

import com.draralia.ChannelObserver;
import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.DeviceRecord;
import com.cydedex.fragment.BaseSettingFragment;
import com.cydedex.request.ChartApi;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ToastUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextArrowItemView;
import com.cydedex.support.widget.itemview.TextTextItemView;

@SuppressLint("ValidFragment")
public class BuzzerSettingFragment extends BaseSettingFragment implements OnClickListener
																		, OnValueChangeListener
																		, ChannelObserver{

	private TextTextArrowItemView arrowItem;
	private TextTextItemView buzzerItem;
	private View pickerPanel;
	private LoadingBtn loadingButton;
	private CheckedTextView switchView;
	private TextView valueText;
	private NumberPicker volumePicker;
	
	protected DeviceRecord deviceItem;
	private Dialog progressDialog = null;
	/**
	 * Last volume shown. It starts from deviceItem.volume and follows every picker change.
	 */
	private int currentValue = 0;

	/**
	 * -1 means no handle is open. createHandle and onDestroy both check for it before destroying.
	 */
	private int  mBuzzerHandle = -1;
	
	

	/**
	 * handler消息
	 * **/
	final Handler handler = new EventHandler(this);
	/**
	 * Does nothing when no dialog was created or it is already closed.
	 */
	final void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	/**
	 * On success the switch flips from its current state: a checked switch becomes unchecked with
	 * the off text and toast, and the reverse. Codes other than OK and FAILED are only logged.
	 */
	final void handleEvent(ZEventCode nCode, String content)
	{		
		
		Logger.log("onEventCallback:nCode-" + nCode + "====content:" + content);
		dismissProgress();
		
		switch(nCode) {
		case Z_OPRATE_BUZZER_OK:
			
			if(switchView.isChecked() == false)
			{
				//已开启
				ToastUtils.show(getActivity(),R.string.devsetting_alarm_on);
						
				switchView.setText(R.string.general_switch_on);
				switchView.setChecked(true);
			}
			else{
				//已关闭
				ToastUtils.show(getActivity(), R.string.general_switch_off);
						
				switchView.setText(R.string.general_switch_off);
				switchView.setChecked(false);
			}
			break;
		case Z_OPRATE_BUZZER_FAILED:
			ToastUtils.show(getActivity(), R.string.notify_login_failed);
			break;
		default:
			Logger.log("nCode-" + nCode + "====content:" + content);
			break;
		}
	}
	
	/**
	 * The device travels in the arguments so that onCreate can read it back under "device_item".
	 */
	public static BuzzerSettingFragment newInstance(DeviceItem device) {
		BuzzerSettingFragment fragment = new BuzzerSettingFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", device);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	protected View createView(LayoutInflater inflater,ViewGroup parent)
	{
		// Any earlier handle is destroyed first, so rebuilding the view keeps at most one handle
		// open.
		createHandle();
		View contentView = inflater.inflate(R.layout.fragment_buzzer_setting, null);
		
		return contentView;
	}
	
	@Override
	protected void loadPresets(Bundle savedInstanceState)
	{
		setTitle(R.string.devsetting_buzzer);
	}
	
	@Override
	protected void bindViews(View view, Bundle savedInstanceState)
	{
		initViews(view);
		updateViews();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reload:
			loadLastState();
			pickerPanel.setVisibility(View.GONE);
			break;

		case R.id.switch_view:
			// An unchecked switch sends command 1 and a checked one sends 2. The dialog stays up
			// until handleEvent gets a reply.
			progressDialog = DialogUtils.showLoading(getActivity());
			//更新
			boolean isOpen = switchView.isChecked();
			Logger.log("handle=" + mBuzzerHandle);
			if(isOpen == false)
			{
				ClientCore.Buzzer(mBuzzerHandle,1);
			}
			else{
				ClientCore.Buzzer(mBuzzerHandle, 2);
			}
			break;
		default:
			break;
		}
		// These checks run after the id switch and compare view identity. Tapping the value text
		// toggles the panel between VISIBLE and INVISIBLE, while reload hides it with GONE.
		if (v == valueText) {		
			if (pickerPanel.getVisibility() != View.VISIBLE) {
				pickerPanel.setVisibility(View.VISIBLE);
			} else {
				pickerPanel.setVisibility(View.INVISIBLE);
			}
		}
		if(v == arrowItem)
		{
			showOptions(BuzzerOptions.createOptions(deviceItem));
		}
	}

	private void initViews(View parent) 
	{
		arrowItem = (TextTextArrowItemView) parent.findViewById(R.id.buzzer_effect);
		buzzerItem = (TextTextItemView) parent.findViewById(R.id.phone_buzzer);
		valueText = buzzerItem.getRightView();
		pickerPanel = findView(R.id.value_setting_panel);
		loadingButton = (LoadingBtn) findView(R.id.reload);
		volumePicker = (NumberPicker)parent.findViewById(R.id.volume_setting);
		switchView = (CheckedTextView) parent.findViewById(R.id.switch_view);

		setupPicker();
		bindListeners(); 
	}
	/**
	 * NumberPicker clamps setValue to its current range. With the maximum already at 60, a stored
	 * volume of 75 shows as 60 on the picker.
	 */
	private void setupPicker() 
	{
		volumePicker.setMaxValue(60);
		volumePicker.setValue(deviceItem.volume);
		volumePicker.setMinValue(0);
	}

	private void updateViews()
	{
		setupPicker();
		valueText.setText(getResources().getString(R.string.devsetting_volumn, deviceItem.volume));
		currentValue = deviceItem.volume;
	}	
	
	private void bindListeners() 
	{
		arrowItem.setOnClickListener(this);
		valueText.setOnClickListener(this);
		
		volumePicker.setOnValueChangedListener(this);
		loadingButton.setOnClickListener(this);
		switchView.setOnClickListener(this);
	}
	/**
	 * Each load replaces progressDialog with a new loading dialog, and the reply goes to
	 * BuzzerStateCallback for this fragment.
	 */
	private void loadLastState() {
		progressDialog = DialogUtils.showLoading(getActivity());
		ChartApi.getSetting(deviceItem, "buzzer_last", currentValue, new BuzzerStateCallback(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// Arguments are tried first; saved state is used only when they yield no device.
		deviceItem = (DeviceRecord) bundle.getSerializable("device_item");
		if (deviceItem == null) {
			deviceItem = (DeviceRecord) savedInstanceState.getSerializable("device_item");
		}
		
		Logger.log("mDeviceItem " +deviceItem.volume );
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		if (mBuzzerHandle != -1)
			ClientCore.DestroyHandle(mBuzzerHandle);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("device_item", deviceItem);
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		valueText.setText(getResources().getString(R.string.devsetting_volumn, newVal));

		currentValue = newVal;
	}
	/**
	 * If deviceItem is null, no handle is opened and mBuzzerHandle stays -1, which later Buzzer
	 * calls receive.
	 */
	private void createHandle(){
		if (mBuzzerHandle != -1)
			ClientCore.DestroyHandle(mBuzzerHandle);
		mBuzzerHandle = -1;
		 if (deviceItem != null)
			 mBuzzerHandle = ClientCore.CreateDeviceHandle(deviceItem.physicalId, 0, this, 3, 0);
	}

	@Override
	public void OnChannelEvent(int channelId, String content, int type) {
		// message 1: channel event callback
		Message m = handler.obtainMessage(1, content);
		// The channel id goes in arg1 and the event text in obj. Updating views is left to
		// handler, not done in this callback.
		m.arg1 = channelId;
		handler.sendMessage(m);
	}
	
	/**
	 * Only channel events are used; the audio, video, raw and RGB callbacks are empty.
	 */
	@Override
	public void OnAudioData(byte[] data, int datalen) {
		
	}
	@Override
	public void OnVideoData(byte[] data, byte[] u, byte[] v, int datalen,int width, int height) {
		
	}
	@Override
	public void OnRawData(byte[] data, int dataType) {
		
	}
	@Override
	public void OnRGBData(int[] nRgb, int width, int height, int datalen) {
		
	}
}
