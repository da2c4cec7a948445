/*
 * Shows an emergency alarm raised by a push notification and keeps it sounding until the user
 * leaves. onPreInit reads the alarm from the fragment arguments, starts looping vibration and an
 * alarm sound, and builds an AlarmItem from the push data. It then queries all devices; the
 * callback collects the cameras the user may watch, finds the device that raised the alarm and
 * binds the text, time and icon. The view-video button opens the single viewable camera or a
 * device list. The release button, or event 213, clears the stored urgent time and closes the
 * screen, and onDestroy stops the sound and vibration.
 */
package com.cydedex.ui.devset;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.playback.CameraPlayLauncher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EmergencyFragment extends BaseFragment2 implements View.OnClickListener
{
    /**
     * Push payload read from the "extra_alarm_info" argument; its alarm type, creation time in
     * seconds and device id seed alarmItem.
     */
    private PushAlarmInfo alarmInfo;

    private ImageView icon;

    private TextView desc;

    private TextView target;

    private TextView timeAndHome;

    private View dividerLine;

    private TextView viewVideoButton;

    private LoadingBtn releaseButton;

    private ProgressBar iconLoading;

    private long urgentTime;

    /**
     * Built in onPreInit from alarmInfo with the time converted to milliseconds, then rendered by
     * bindAlarm once devices are known.
     */
    private AlarmItem alarmItem;

    /**
     * Set by startAlarm and cancelled and nulled by stopAlarm, so a second stopAlarm call does
     * nothing.
     */
    private Vibrator vibrator = null;

    /**
     * Created and looped by startAlarm, then stopped, released and nulled by stopAlarm.
     */
    private MediaPlayer mediaPlayer = null;


    /**
     * Cameras the user may view, filled by the device query callback. It stays null until the
     * first non-empty result, and its size decides what the view-video button does.
     */
    private List<DeviceItem> devices;
    /**
     * Device whose physical id matches the alarm's from_id. It stays null if none matches, and
     * then bindAlarm leaves the description and target text unset.
     */
    private DeviceItem alarmDevice;
    private DeviceManager deviceManager;

    @Override
    protected boolean isTitleBarEnabled()
    {
        return true;
    }

    @Override
    public boolean isBackEnabled()
    {
        return true;
    }

    /**
     * The stored urgent time is reset to 0 and the screen closed only when the account request
     * succeeds. On failure a toast is shown and the alarm keeps sounding.
     */
    private void clearUrgentAlarm()
    {
        Logger.logInfoWithCaller();
        LoginManager.fetchAccountBasic(new RequestManager.HttpResultListener()
        {
            @Override
            public void onHttpResult(int errCode, JSONObject responseData)
            {
                if (ResponseUtils.isSuccess(errCode))
                {
                    UserPrefs.putLong("key_urgent_time", 0L);
                    finish();
                }
                else
                {
                    AppUtils.showShortToastRes(R.string.emergency_clear_urgent_failure);
                }
            }
        });
    }

    /**
     * Levels 1 to 5 and -1, overflow, each have their own icon; any other level leaves the icon
     * unchanged.
     */
    private void setWaterLevelIcon(int level)
    {
        switch (level)
        {
            case -1://漫水
                icon.setImageResource(R.drawable.icon_emer_water_overflow);
                break;
            case 1:
                icon.setImageResource(R.drawable.icon_emer_water_level_1);
                break;
            case 2:
                icon.setImageResource(R.drawable.icon_emer_water_level_2);
                break;
            case 3:
                icon.setImageResource(R.drawable.icon_emer_water_level_3);
                break;
            case 4:
                icon.setImageResource(R.drawable.icon_emer_water_level_4);
                break;
            case 5:
                icon.setImageResource(R.drawable.icon_emer_water_level_5);
                break;
        }
    }

    /**
     * Called from the device query callback after devices and alarmDevice are filled. The
     * view-video row appears only when at least one viewable camera exists. Unknown alarm types
     * keep the icon already set, and type 28 picks its icon from the water level. In every case
     * the icon then replaces the loading spinner.
     */
    private void bindAlarm(AlarmItem alarmItem)
    {
        if (alarmDevice != null)
        {
            desc.setText(alarmItem.getDescribe(alarmDevice));
            target.setText(alarmItem.getAccessoryName(alarmDevice));
        }

        // create_time is in milliseconds here and is shown as 12-hour time with an AM/PM marker.
        String time = TimeUtils.formatGmtValue("hh:mm:ss a", alarmItem.create_time);
        timeAndHome.setText(time);
        if (devices != null && devices.size() > 0)
        {
            dividerLine.setVisibility(View.VISIBLE);
            viewVideoButton.setVisibility(View.VISIBLE);
        }
        else
        {
            dividerLine.setVisibility(View.GONE);
            viewVideoButton.setVisibility(View.GONE);
        }

        switch (alarmItem.type)
        {
            case 12:
                icon.setImageResource(R.drawable.icon_emer_door_opened);
                break;
            case 13:
                icon.setImageResource(R.drawable.icon_emer_door_closed);
                break;
            case 26:
                icon.setImageResource(R.drawable.icon_emer_pir);
                break;
            case 17:
                icon.setImageResource(R.drawable.icon_emer_smoke);
                break;
            case 18:
                icon.setImageResource(R.drawable.icon_emer_gas);
                break;
            case 24:
                icon.setImageResource(R.drawable.icon_emer_sound_light);
                break;
            case 19:
                icon.setImageResource(R.drawable.icon_emer_emergency_button);
                break;
            case 27:
                icon.setImageResource(R.drawable.icon_emer_remoter);
                break;
            case 28:
                setWaterLevelIcon(alarmItem.water_level);
                break;
            default:
                break;
        }

        icon.setVisibility(View.VISIBLE);
        iconLoading.setVisibility(View.INVISIBLE);
    }


    /**
     * Vibration repeats the CallingController pattern from index 0, so it runs until cancelled.
     * Returns false if the media player throws IllegalStateException, and the vibration started
     * just before stays on in that case.
     */
    public boolean startAlarm()
    {
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(CallingController.VIBRATE_PATTERN, 0);
        try
        {
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.sound_alarm);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
        catch (IllegalStateException ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public void stopAlarm()
    {
        if (vibrator != null)
        {
            vibrator.cancel();
            vibrator = null;
        }

        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onPreInit(Bundle arguments)
    {
        Logger.logInfoWithCaller();
        // The arguments must carry "extra_alarm_info", because alarmInfo's fields are read just
        // below.
        urgentTime = longFromArguments("extra_urgent_time", 0L);
        alarmInfo = (PushAlarmInfo) serializeFromArguments("extra_alarm_info");
        startAlarm();

        alarmItem = new AlarmItem();
        alarmItem.type = alarmInfo.alarm_type;
        // The push time is in seconds and AlarmItem uses milliseconds, so 1700000000 becomes
        // 1700000000000.
        alarmItem.create_time = alarmInfo.create_time * 1000L;
        alarmItem.from_id = alarmInfo.dev_id;

        deviceManager = DeviceManager.getInstance();
        deviceManager.queryAllDevices(new DeviceManager.DeviceItemsCallback()
        {
            @Override
            public void onResult(List<DeviceItem> items)
            {
                // A null or empty result leaves devices untouched and skips bindAlarm, so the
                // loading state stays on screen.
                if (items != null && items.size() > 0)
                {
                    // The list is reused on later callbacks and cleared first, so repeated results
                    // do not add duplicates.
                    if (devices == null)
                    {
                        devices = new ArrayList<DeviceItem>();
                    }
                    else
                    {
                        devices.clear();
                    }

                    for (DeviceItem item : items)
                    {
                        // A device counts as viewable when capability 0 is valid and it is either
                        // owned or shared with video on. The id match below runs for every item,
                        // so the alarm device is found even if it is not viewable.
                        if (item.isFuncCapacityValid(0) && (item.isOwned() || !item.isSharedVideoOff()))
                            devices.add(item);
                        if (item.physical_id.equals(alarmItem.from_id))
                            alarmDevice = item;
                    }
                    bindAlarm(alarmItem);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.logInfoWithCaller();
        // Swipe-back is turned off on both the fragment and the host activity, which must be a
        // StandardActivity or the cast throws.
        setSwipeBackEnabled(false);
        ((StandardActivity) getActivity()).setSwipeBackEnable(false);
    }

    @Override
    public void onDestroy()
    {
        Logger.logInfoWithCaller();
        super.onDestroy();
        // Releases the vibrator and the media player that onPreInit started.
        stopAlarm();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_emergency, null);
    }

    @Override
    protected void init()
    {
        icon = (ImageView) findView(R.id.emergency_icon);
        desc = (TextView) findView(R.id.emergency_desc);
        target = (TextView) findView(R.id.emergency_target);
        timeAndHome = (TextView) findView(R.id.emergency_time_and_home);
        dividerLine = findView(R.id.emergency_divider_line);
        viewVideoButton = (TextView) findView(R.id.emergency_view_video);
        releaseButton = (LoadingBtn) findView(R.id.release_emergency_state);
        iconLoading = (ProgressBar) findView(R.id.emergency_icon_loading);

        viewVideoButton.setOnClickListener(this);
        releaseButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        Logger.logInfoWithCaller();
        switch (v.getId())
        {
            case R.id.emergency_view_video:
                // With several cameras the user picks one from DeviceListFragment; with exactly
                // one, that camera plays directly.
                if (devices != null && devices.size() > 0)
                {
                    if (devices.size() > 1)
                    {
                        startFragment(DeviceListFragment.class);
                    }
                    else
                    {
                        if (devices.get(0) != null)
                        {
                            CameraPlayLauncher.playCamera(mContext, devices.get(0), 0, 0, 0l);
                        }
                    }
                }
                break;
            case R.id.release_emergency_state:
                clearUrgentAlarm();
                break;
            default:
                break;
        }
    }

    @Override
    protected void handleMessage(EventMessage msg)
    {
        switch (msg.what)
        {
            // Event 213 has the same effect as a successful release: the urgent time is cleared
            // and the screen closes.
            case 213:
                UserPrefs.putLong("key_urgent_time", 0L);
                finish();
                break;
            default:
        }
    }
}
