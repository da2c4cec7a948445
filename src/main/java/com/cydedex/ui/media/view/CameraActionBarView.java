/*
 * Camera control bar shown over a playback screen, with stream-quality, full-screen and
 * multi-screen buttons plus Wi-Fi, battery and angle indicators. The host calls bindPlayer first
 * to store the fragment, player and action listener and to set up items for the device type. It
 * then drives the bar through setActionListener with PlayStatus values, onMessage for signal and
 * battery, onStatusChanged for stream-switch results, setBarMode and applyOrientation. Clicks go
 * back to the listener as bit flags: 4 for stream, 8 for full screen and 0x1000000 for
 * multi-screen. The setItems methods take the same flags, where 12 means 4 and 8 together.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.NetPlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.n.preference.PlayerPrefs;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.AngleIndicator;
import com.cydedex.support.widget.lowpower.BatteryLeavelView;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraActionView;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.multichannel.SingleLivePlayFragment;
import com.cydedex.ui.media.playback.PlaybackFragment;

public class CameraActionBarView extends LinearLayout implements View.OnClickListener, CameraActionView {

    private ImageView streamButton;
    private ImageView fullScreenButton;
    private ImageView multiScreenButton;

    private Context context;


    private ImageView wifiLevelIcon;
    private ImageView batteryIcon;
    private BatteryLeavelView batteryLevelView;
    /**
     * Set by bindPlayer. updateStreamButton, onMessage 4096 and onStatusChanged 14 dereference it,
     * so they need binding to have happened first.
     */
    private PlaybackFragment playerHost;
    private ActionListener actionListener;
    /**
     * Replaced by setPlayer without refreshing the buttons; the next updateStreamButton reads the
     * new value.
     */
    private DevicePlayer player;
    private RelativeLayout barContainer;
    private AngleIndicator angleIndicator;

    public CameraActionBarView(Context context) {
        this(context, null);
    }

    public CameraActionBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraActionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Logger.logInfoWithCaller();
        this.context = context;
        // inflate the layout.
        inflate(context, R.layout.media_view_camera_bar, this);
        barContainer = findViewById(R.id.view_camera_bar_container_rl);
        streamButton = findViewById(R.id.item_stream);
        fullScreenButton = findViewById(R.id.item_enter_full_screen);
        multiScreenButton = findViewById(R.id.item_multi_screen);
        angleIndicator = findViewById(R.id.angle_indicator);


        wifiLevelIcon = (ImageView) findViewById(R.id.item_wifi_level);
        batteryIcon = (ImageView) findViewById(R.id.item_battery_leavel);
        batteryLevelView = (BatteryLeavelView) findViewById(R.id.mBatteryLeavelView);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewCameraBar);
        typedArray.recycle();

        streamButton.setOnClickListener(this); // 画质
        fullScreenButton.setOnClickListener(this);
        multiScreenButton.setOnClickListener(this);
    }


    /**
     * Refreshes the stream button's icon and enabled state from the current player and device; it
     * does nothing when there is no player.
     */
    private void updateStreamButton() {
        NetPlayer player = this.player;
        // For this player type the stream quality is read from its secondary player.
        if(player instanceof SbellPlayer){
            player = ((SbellPlayer)player).getSecondaryPlayer();
        }
        if (player != null) {
            // Media type 2 shows the HD icon, and any other value shows LD.
            if(player.getMediaType() == 2) {
                setItemsImageRes(4, R.drawable.play_stream_hd);
                // Only device type 36 persists the choice, under "streamtype_" plus the physical
                // id, as 2 for HD or 0 for LD.
                if(playerHost.getCurrentDevice().device_type == 36){
                    UserPrefs.getPrefs().putInt("streamtype_" + playerHost.getCurrentDevice().physical_id,2);
                }
            } else {
                setItemsImageRes(4, R.drawable.play_stream_ld);
                if(playerHost.getCurrentDevice().device_type == 36){
                    UserPrefs.getPrefs().putInt("streamtype_" + playerHost.getCurrentDevice().physical_id,0);
                }
            }
            // Enabled only while the device is on, so this can undo an enable made just before it.
            setItemsEnable(4, playerHost.getCurrentDevice().isDeviceon());
        }
    }

    @Override
    public void setActionListener(PlayStatus status) {
        Logger.logInfo("111111111111111111115>"+status);
        switch (status) {
            case STATUS_INITIAL:
                setItemsEnable(4, false);

                break;
            case STATUS_START_PLAY:
                setItemsEnable(4, false);
                break;
            case STATUS_DO_PLAYING:
                setItemsEnable(4, true);
                updateStreamButton();
                break;
            case STATUS_PAUSE_PLAYING:
                setItemsEnable(4, false);
                break;

            case STATUS_STOP_PLAYING:
                // Stopping does not disable the button; it ends up enabled if the device is on.
                updateStreamButton();
                break;
            case STATUS_CHANGE_STREAM:
                setItemsEnable(4, false);
                break;
            case STATUS_PERMISSION_LIMITED:
            case STATUS_CAMERA_OFF:
            case STATUS_CAMERA_OPEN_FAILED:
            case STATUS_OFFLINE:
            case STATUS_CONNECTION_BROKEN:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_PLAY_FAILED:
            case STATUS_WAKE_UP_FAILED:
            case STATUS_SLEEP:
                setItemsEnable(4, false);
                break;
            // These statuses, like every unlisted one, leave the bar as it is.
            case STATUS_PLAY_FINISHED:
            case STATUS_HIDE_ALERT_VIEW:
                break;

            default:
                break;
        }
    }

    @Override
    public void onViewReset() {

    }

    @Override
    public void applyOrientation(Configuration newConfig) {
        boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        if(isPortrait && CallingController.getInstance().getCallState()==0) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    @Override
    public void bindPlayer(PlaybackFragment host, DevicePlayer player, ActionListener actionListener) {
        this.playerHost = host;
        this.player = player;
        this.actionListener =  actionListener;
        DeviceItem playDev = host.getCurrentDevice();
        // Type 30 shows only the full-screen button, types 36 and 37 keep the layout's own
        // visibility, and every other type shows both buttons.
        if(playDev.type() == 30) {
            setVisibleItems(8);
        }else if (playDev.type() != 36 &&
                playDev.type() != 37) {
            setVisibleItems(12);
        }
        // Narrow devices (type 6 not wide, or types 3 and 8 without a wide doorbell screen) get a
        // transparent bar background.
        if((playDev.type() == 6 && !playDev.isWideScreen())
                || ((playDev.type() == 3 || playDev.type() == 8)
                && !playDev.isDoorbellWideScreen())){
            barContainer.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
        boolean isMultiChannel = host instanceof SingleLivePlayFragment;
        if(isMultiChannel){
            // playerHost is already this host, so the angle-indicator flag in the next call is
            // skipped by setItemsVisibility's guard; the else branch below hides the indicator
            // instead.
            setItemsVisibility(0x1000000,View.VISIBLE);
            setItemsVisibility(0x800000,View.GONE);
        }
        // Full screen is disabled only when the host does not support it, the device lacks full-screen
        // support, and the device is one of the non-wide types above.
        if(!host.isFullScreenSupported() && !playDev.isSupportFullScreenPlay() && ((playDev.type() == 6 && !playDev.isWideScreen())
                || ((playDev.type() == 3 || playDev.type() == 8)
                && !playDev.isDoorbellWideScreen()))){
            setItemsEnable(8,false);
        }
        // A 180-degree camera outside multi-channel mode shows the angle indicator when the render
        // view is a YuvPlayView. That view's angle changes are forwarded to the indicator.
        if(playDev.is180IpcCam() && !isMultiChannel){
            AbsPlayView playView = playerHost.getRenderView();
            if(angleIndicator!=null && playView!=null && playView instanceof YuvPlayView){
                angleIndicator.setVisibility(View.VISIBLE);
                final YuvPlayView tyuvPlayView = (YuvPlayView) playView;
                tyuvPlayView.setPlayerObserver(new AbsPlayView.PlayerObserver() {
                    @Override
                    public void onAngleChanged(float rx, float ry) {
                        angleIndicator.setAngle(rx, ry);
                    }
                });

                // The gyroscope sensor starts unless the "use_gyroscope" preference is false; the
                // preference defaults to true.
                if (PlayerPrefs.getBoolean("use_gyroscope", true)) {
                    tyuvPlayView.initSensor();
                }
            }
        }else{
            angleIndicator.setVisibility(View.GONE);
        }
    }

    // 4: 画质按钮, 8: 全屏按钮
    public void setItemsImageRes(int flag, int resId) {
        if ((flag & 4) != 0) { // 筛选 画质high  low
            streamButton.setImageResource(resId);
            // The accessibility text follows the icon: "HD" only for the HD drawable, "LD" for
            // anything else.
            streamButton.setContentDescription(resId == R.drawable.play_stream_hd ? "HD" : "LD");
        }
        if ((flag & 8) != 0) {
            fullScreenButton.setImageResource(resId);
        }
    }

    /**
     * Only toggles the stream button's enabled state and leaves its image alone.
     */
    public void setItemsImageRes(boolean enable) {
        streamButton.setEnabled(enable);
    }

    // 0x800000: 角度指示, 0x1000000: 多画面按钮
    public void setItemsVisibility(int flag, int visibility) {
        // The angle indicator changes only when it exists and the host is not a multi-channel
        // fragment.
        if((flag&0x800000) != 0 && angleIndicator!=null && !(playerHost instanceof SingleLivePlayFragment)){
            angleIndicator.setVisibility(visibility);
        }
        if ((flag & 0x1000000) != 0 && multiScreenButton != null) {
            multiScreenButton.setVisibility(visibility);
        }
        if ((flag & 4) != 0) {
            streamButton.setVisibility(visibility);
        }
        if ((flag & 8) != 0) {
            fullScreenButton.setVisibility(visibility);
        }
    }

    /**
     * Only flags 4 and 8 have an effect here; other bits are ignored.
     */
    public void setItemsEnable(int flag, boolean enable) {
        if ((flag & 4) != 0) {
            streamButton.setEnabled(enable);
        }
        if ((flag & 8) != 0) {
            fullScreenButton.setEnabled(enable);
        }
    }

    public void setItemsSelected(int flag, boolean select) {
        if ((flag & 4) != 0) {
            streamButton.setSelected(select);

        }
        if ((flag & 8) != 0) {
            fullScreenButton.setSelected(select);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks before bindPlayer supplies a listener are logged and dropped.
        if(actionListener == null) {
            Logger.logError("this.mActionListener == null");
            return;
        }
        switch (v.getId()) {
            case R.id.item_stream:
                // Sends the same flag values that the setItems methods use for these buttons.
                actionListener.onItemSelected(4);
                break;
            case R.id.item_enter_full_screen:
                actionListener.onItemSelected(8);
                break;
            case R.id.item_multi_screen:
                actionListener.onItemSelected(0x1000000);
                break;
            default:
                break;
        }
    }

    @Override
    public void setPlayer(DevicePlayer player) {
        this.player = player;
    }

    /**
     * Unlike setItemsVisibility, this sets both buttons: present bits show a button and absent
     * bits hide it, so 8 shows full screen and hides stream.
     */
    public void setVisibleItems(int visibleItems) {
        streamButton.setVisibility((visibleItems & 4) != 0 ? VISIBLE : GONE);
        fullScreenButton.setVisibility((visibleItems & 8) != 0 ? VISIBLE : GONE);
    }

    /**
     * The what argument selects the update, and msg.what carries its value.
     */
    @Override
    public void onMessage(int what, Message msg) {

        switch (what) {
            case 4096:
                // On nine-to-sixteen devices msg.what is used directly as this bar's visibility
                // constant.
                if(playerHost.isNineToSixteenDevice()){
                    setVisibility(msg.what);
                }

                break;
            case 23456:
                int wifiSpeedLevel = msg.what;
                wifiLevelIcon.setVisibility(VISIBLE);
                // Levels 1 to 4 map to wifi_speed_0 through wifi_speed_3. Any other level still
                // shows the icon with its previous image.
                if (wifiSpeedLevel == 1) {
                    wifiLevelIcon.setImageResource(R.drawable.wifi_speed_0);
                } else if (wifiSpeedLevel == 2) {
                    wifiLevelIcon.setImageResource(R.drawable.wifi_speed_1);
                } else if (wifiSpeedLevel == 3) {
                    wifiLevelIcon.setImageResource(R.drawable.wifi_speed_2);
                } else if (wifiSpeedLevel == 4) {
                    wifiLevelIcon.setImageResource(R.drawable.wifi_speed_3);
                }
                break;
            case 12345:
                batteryIcon.setVisibility(GONE);
                batteryLevelView.setVisibility(VISIBLE);
                // The battery percentage arrives in msg.what and replaces the icon with the level
                // view.
                int percent = msg.what;
                batteryLevelView.setProgress(percent);
                break;
            case 34567:
                // Charging shows the charge icon and hides the level view.
                batteryIcon.setVisibility(VISIBLE);
                batteryLevelView.setVisibility(GONE);
                batteryIcon.setImageResource(R.drawable.icon_battery_level_charge);
                break;
            default:
                break;
        }

    }

    @Override
    public void setBarMode(int modeType) {
        Logger.logInfo("11111111111111111113>"+modeType);
        switch (modeType) {
            case 0:
                setVisibility(VISIBLE);
                setItemsVisibility(12, VISIBLE);
                break;

            case 2:
                setVisibility(VISIBLE);
                setItemsVisibility(12, GONE);
                break;

            case 1:
            case 3:
            case 4:
            case 5:
                setVisibility(GONE);
                break;
        }
    }

    @Override
    public void onCodeResult(int type, int result) {

    }

    @Override
    public void onErrorMessage(int stringId, String extraMsg) {
    }

    @Override
    public void onStatusChanged(int code, boolean succ, String message) {

        switch (code){
            // Code 5 reports a stream switch: success refreshes the stream button, and failure
            // shows the message as a toast.
            case 5:
                if(succ){
                    updateStreamButton();
                }else {
                    AppUtils.showShortToast(message);
                }
                break;
            case 13:
                // Code 13 disables the stream button.
                setItemsEnable(4,false);
                break;
            case 14:
                // Code 14 re-enables the stream button only while the host is playing.
                if(playerHost.isPlaying()){
                    setItemsEnable(4,true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSignalChanged(int signal) {

    }

    @Override
    public void onDeviceChanged(DeviceItem deviceItem) {

    }

}
