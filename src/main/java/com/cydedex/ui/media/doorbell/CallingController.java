package com.cydedex.ui.media.doorbell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import androidx.fragment.app.FragmentManager;

import com.draralia.ChannelObserver;
import com.draralia.ClientCore;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.api.VoiceMessageApi;
import com.cydedex.data.VoiceMessage;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.widget.NoVoiceMsgPopupWnd;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton for the one active doorbell call. States: 0 idle, 1 ringing, 2 talking,
 * 3 voice message played, 4 ended, 5 ended by an alarm. getInstance is not synchronized, so it
 * should be called from one thread.
 */
public class CallingController {

    public interface CallStateListener {
        void onCallStateChanged(int state);
    }

    private static CallingController instance = null;

    /**
     * Waits 100 ms, then alternates 2000 ms on and 3000 ms off. One pass is 100 + 8×2000 + 7×3000
     * = 37100 ms, then it repeats from index 0.
     */
    public static final long[]  VIBRATE_PATTERN = {100, 2000, 3000, 2000, 3000, 2000, 3000, 2000, 3000,
            2000, 3000, 2000, 3000, 2000, 3000, 2000};
    private Context      appContext;
    private Vibrator     vibrator = null;
    private MediaPlayer  mediaPlayer = null;
    private int          callState = 0;
    private final List<CallStateListener> listeners = new ArrayList<CallStateListener>();
    private int          handle = -1;
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private DeviceItem    deviceItem;

    // list of all the voice messages.
    List<VoiceMessage> voiceMsgList = null;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Nobody answered within the timeout: the ringing call ends.
            if (callState == 1) {
                stopVibrateAndRing();
                updateCallState(4);
                stopCalling();
            }
        }
    };

    private CallingController(Context context) {
        // The application context is kept because the singleton outlives any activity that created
        // it.
        appContext = context.getApplicationContext();
    }

    public static CallingController getInstance() {
        if (instance == null) {
            instance = new CallingController(CydedexApp.getInstance());
        }
        return instance;
    }

    /** Ends what is left of the call and drops the singleton. */
    public static void release() {
        if (instance != null) {
            instance.stopVibrateAndRing();
            instance.releaseResources();
            instance = null;
        }
    }

    /**
     * Fields are reset after release, so calling this twice does nothing the second time.
     */
    private void releaseResources() {
        timeoutHandler.removeCallbacks(timeoutTask);
        if (handle != -1) {
            ClientCore.DestroyHandle(handle);
            handle = -1;
        }
    }

    private void loadVoiceMsgList() {
        VoiceMessageApi.queryVoiceMessages(deviceItem.physical_id, new HttpCallbacks.ListResultCallback<VoiceMessage>() {
            @Override
            public void onResult(int result, List<VoiceMessage> list) {
                if (ResponseUtils.isSuccess(result)) {
                    voiceMsgList = list;
                }
            }
        });
    }

    public void setDevice(DeviceItem item) {
        deviceItem = item;
    }

    public void addCallStateListener(CallStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeCallStateListener(CallStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Opens the link to the bell, asks for the voice messages and ends the call if it is not
     * answered within 30 s. setDevice must come first.
     */
    public void initData() {
        releaseResources();
        // The call is signalled only; the media callbacks are not used here.
        handle = ClientCore.CreateDeviceHandle(0, deviceItem.physical_id, 0, new ChannelObserver() {
            public void OnAbsoluteTime(int seconds) {
            }

            public void OnVideoData(byte[] y, byte[] u, byte[] v, int nWidth, int nHeigth, int masktoInt) {
            }

            public void OnRGBData(int[] rgb, int nWidth, int nHeigth, int masktoInt) {
            }

            public void OnAudioData(byte[] pcm, int size) {
            }

            public void OnChannelEvent(int event, String msg, int value) {
            }

            public void OnRawData(byte[] data, int dataSize, int dataType) {
            }
        }, 0, 0);
        voiceMsgList = null;
        loadVoiceMsgList();
        // Timeout after 30 × 1000 = 30000 ms.
        timeoutHandler.postDelayed(timeoutTask, 30 * 1000L);
    }

    public void stopCalling() {
        // notify listeners that the calling has stopped.
        Intent broadcast = new Intent("com.cydedex.receive.CALLING_STOPPED.ACTION");
        appContext.sendBroadcast(broadcast);
        releaseResources();
    }

    public void acceptCall() {
        updateCallState(2);
        stopVibrateAndRing();
        timeoutHandler.removeCallbacks(timeoutTask);
        if (handle != -1) {
            ClientCore.AnswerCall(handle);
        }
    }

    public void refuseCall() {
        updateCallState(4);
        stopVibrateAndRing();
        if (handle != -1) {
            ClientCore.RefuseCall(handle);
        }
        stopCalling();
    }

    public void hangUp() {
        stopVibrateAndRing();
        if (handle != -1) {
            ClientCore.HangUp(handle);
        }
        updateCallState(4);
        stopCalling();
    }

    /** The call ends because an alarm took its place; nothing is sent to the bell. */
    public void dismissWithAlarm() {
        stopVibrateAndRing();
        stopCalling();
    }

    public void stop() {
        stopVibrateAndRing();
    }

    public void updateCallState(int newState) {
        // update as provided.
        callState = newState;

        // store the call state in the preferences.
        switch (callState) {
            // States 1 and 2 are stored as they are, and 0, 4 and 5 collapse to 0. State 3 is not
            // stored, so the previous stored value remains.
            case 2:
                UserPrefs.putInt("callingcontroller_bell_call_state", 2);
                break;
            case 1:
                UserPrefs.putInt("callingcontroller_bell_call_state", 1);
                break;
            case 0:
            case 4:
            case 5:
                UserPrefs.putInt("callingcontroller_bell_call_state", 0);
                break;
            default:
                break;
        }

        for (CallStateListener listener : new ArrayList<CallStateListener>(listeners)) {
            listener.onCallStateChanged(callState);
        }
    }

    public boolean startVibrateAndRing() {

        boolean res = false;
        stopVibrateAndRing();

        // use the vibrator firstly
        vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        // A repeat index of 0 loops the pattern until stopVibrateAndRing cancels it.
        if (vibrator != null) {
            vibrator.vibrate(VIBRATE_PATTERN, 0);
        }

        // and then play the ringing
        try {
            mediaPlayer = MediaPlayer.create(appContext, R.raw.doorbell);
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
                res = true;
            }
        } catch (IllegalStateException e) {
            res = false;
        }

        return res;
    }

    /**
     * Each resource is released and nulled, so later calls are no-ops.
     */
    public void stopVibrateAndRing() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public int getCallState() {
        return callState;
    }

    /**
     * Offers the device's voice messages; the one picked is played to the visitor. With none
     * recorded, a popup says so.
     */
    public void showVoiceMessageSheet(Activity act, FragmentManager mgr) {
        if (voiceMsgList == null || voiceMsgList.isEmpty()) {
            new NoVoiceMsgPopupWnd(act, act.getWindow().getDecorView()).show();
            return;
        }
        final List<VoiceMessage> messages = voiceMsgList;
        String[] items = new String[messages.size()];
        for (int i = 0; i < messages.size(); i++) {
            items[i] = messages.get(i).name;
        }
        new AlertDialog.Builder(act).setTitle(R.string.devset_alert_msg_voice).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                if (handle != -1) {
                    ClientCore.PlayVoice(handle, messages.get(index).id);
                }
                updateCallState(3);
            }
        }).show();
    }
}
