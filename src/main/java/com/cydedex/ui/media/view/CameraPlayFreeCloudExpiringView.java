/*
 * Shows a one-time banner warning that a device's cloud recording service ends within three days,
 * with a subscribe link and a close button. bindPlayer runs the check: it finds the device's cloud
 * record in CloudDeviceCache, subtracts the current time in seconds from its end time and, if no
 * banner has yet been shown for that physical id, stores a flag in CommonPrefs, fills in the
 * message and makes the view visible. Subscribe and close both hide the banner, and subscribe also
 * opens the cloud page for the device. The view is registered with the default EventBus while it
 * is attached.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.library.event.EventMessage;
import com.cydedex.session.CloudDeviceCache;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.ui.fragment.BrowserLauncher;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraActionView;
import com.cydedex.ui.media.playback.PlaybackFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *
 * 即将过期的免费云
 */

public class CameraPlayFreeCloudExpiringView extends RelativeLayout implements View.OnClickListener, CameraActionView {

	private PlaybackFragment host;//当前的PlayBack型Fragment
	private ActionListener listener;//接口，用来点击请求回调
	private DevicePlayer player;
	private TextView messageText;//显示的文字
	private TextView subscribeView;//订阅的按钮的控件
	private ImageView closeView;//关闭的按钮的控件


	public CameraPlayFreeCloudExpiringView(Context context) {
		this(context, null);
	}

	public CameraPlayFreeCloudExpiringView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CameraPlayFreeCloudExpiringView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		inflate(context, R.layout.media_merge_cloud_expiring_soon, this);

		messageText = (TextView) findViewById(R.id.tv_free_cloud_expiring_soon);
		subscribeView = (TextView) findViewById(R.id.tv_free_cloud_expiring_soon_subscribe);
		closeView = (ImageView) findViewById(R.id.iv_free_cloud_expiring_soon_close);

		// Html.fromHtml treats raw newlines as plain whitespace, so they are turned into <br/>
		// first to keep the line breaks from the string resource.
		subscribeView.setText(Html.fromHtml(getResources().getString(R.string.txt_free_cloud_expiring_soon_subscribe).replace("\n", "<br/>")));// 将订阅文字中的换行转换成HTML格式

		subscribeView.setOnClickListener(this);
		closeView.setOnClickListener(this);
		// Registers at construction; onAttachedToWindow registers only when not already
		// registered, so the first attach does not register twice, which EventBus would reject.
		EventBus.getDefault().register(this); //注册EventBus
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_free_cloud_expiring_soon_close:
				setVisibility(View.GONE);
				break;
			case R.id.tv_free_cloud_expiring_soon_subscribe:
				setVisibility(View.GONE);
				// Uses the host set in bindPlayer to get the current device's physical id for the
				// cloud page.
				BrowserLauncher.openCloudPage(getContext(), host.getCurrentDevice().physical_id);
				break;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleEventBus(EventMessage e) {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregisters on detach; if the view is attached again, the isRegistered check in
		// onAttachedToWindow registers it again.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void bindPlayer(PlaybackFragment ui, DevicePlayer devicePlayer, ActionListener listener) {
		host = ui;
		this.player = devicePlayer;
		this.listener = listener;
		DeviceItem device = host.getCurrentDevice();//得到当前的设备
		// Devices the user does not own return before any cloud check, and the banner's visibility
		// is left as it was.
		if (!device.isOwned()){//当前的设备不是自己拥有的设备
			return;
		}

		if (device.support_cvr==1){//设备支持云录像
			if (device.if_cvr==1){
				// The cloud record is looked up by physical id; a missing record or any status
				// other than 1 ends the check.
				CloudDeviceItem clouditem= CloudDeviceCache.getInstance().findByPhysicalId(device.physical_id);
				if (clouditem==null || clouditem.status!=1){
					return;
				}
				// Current time in seconds; end_time is also treated as seconds, because it is
				// multiplied by 1000 only when it is formatted as a date.
				long serviceleftsec=(System.currentTimeMillis())/1000L;
				long serviceleft=clouditem.end_time-serviceleftsec;
				// 259200 seconds. For example, an end_time 100000 seconds from now falls in (0,
				// 259200] and shows the banner, while a service that has already ended (0 or less)
				// or has more than three days left does not.
				long threeday=3*24*60*60;//3天
				String pid=device.physical_id;
				// The key joins a fixed prefix with the physical id, so the banner is tracked per
				// device and appears at most once for each device.
				boolean isfreeCloudExpiringShown= CommonPrefs.getBoolean("free_cloud_expiring"+pid,false);
				if (serviceleft>0 && serviceleft<=threeday && !isfreeCloudExpiringShown ){//剩余时间在3天以内且尚未提示过
					// The flag is saved before the banner is filled in, so later bindPlayer calls
					// for the same device skip it.
					CommonPrefs.putBoolean("free_cloud_expiring"+pid,true);//记录已经提示过
					setVisibility(VISIBLE);
					String freeCloudExpiringInfo = getResources().getString(R.string.txt_free_cloud_expiring_soon);
					String endtiem=TimeUtils.formatLocal("MM/dd/yyyy",clouditem.end_time*1000L);//转化截至时间
					// The format string takes the device name first and the end date second.
					String formatString = String.format(freeCloudExpiringInfo, device.getDeviceName(),endtiem );
					messageText.setText(formatString);//设置要显示的文字的界面


				}
			}
		}



	}

	/** {@inheritDoc} */
	@Override
	public void onMessage(int what, Message msg) {

	}

	/** {@inheritDoc} */
	@Override
	public void onErrorMessage(int errorCode, String text) {

	}

	/** {@inheritDoc} */
	@Override
	public void applyOrientation(Configuration newConfig) {

	}

	public void setItemsEnable(int position, boolean enable) {

	}

	public void setItemsVisibility(int position, int visibility) {

	}

	public void setItemsImageRes(int position, int resId) {

	}

	public void setItemsSelected(int position, boolean selected) {

	}

	/** {@inheritDoc} */
	@Override
	public void setBarMode(int mode) {

	}

	/** {@inheritDoc} */
	@Override
	public void setActionListener(PlayStatus status) {

	}

	@Override
	public void setPlayer(DevicePlayer player) {
		// Replaces the player stored by bindPlayer.
		this.player = player;
	}

	/** {@inheritDoc} */
	@Override
	public void onViewReset() {

	}

	/** {@inheritDoc} */
	@Override
	public void onSignalChanged(int signal) {

	}

	/** {@inheritDoc} */
	@Override
	public void onStatusChanged(int mode, boolean bLand, String act) {

	}

	@Override
	public void onCodeResult(int code, int timestamp) {

	}

	@Override
	public void onDeviceChanged(DeviceItem deviceItem) {

	}


}
