/*
 * Runs one incoming doorbell call as a single instance for the whole process. It rings the phone,
 * opens a device channel through CallingEngine, fetches the device's voice messages and keeps the
 * call state that a CallStateDisplay shows. A caller sets the device and the display, then calls
 * initData2, which starts the engine, the voice list fetch and a ChatPoller. acceptCall2,
 * refuseCall2 and endCall each end in releaseResources, which destroys the engine and stops the
 * poller. Every state change goes through updateCallState2, which also stores a reduced state in
 * AppSettings.
 */
package com.cydedex.ui.doorbell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;

import com.cydedex.MessageEngine;
import com.cydedex.R;
import com.cydedex.common.AlarmTypes;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.VoiceMessage;
import com.cydedex.listener.CallStateListener;
import com.cydedex.request.VoiceMsgRepository;
import com.cydedex.support.prefs.AppSettings;
import com.cydedex.support.util.ChatPoller;
import com.cydedex.support.util.NetworkUtils;
import com.cydedex.support.util.ReasonParser;
import com.cydedex.support.widget.NoVoiceMsgPopupWnd;
import com.draralia.ChannelObserver;
import com.draralia.ClientCore;
import com.draralia.ClientMsgCore;
import com.draralia.ZEventCode;

import java.util.List;

public class CallingController {

    private static CallingController instance = null;

    /**
     * Android vibrate pattern: the first entry is the delay before starting, then on and off times
     * alternate in ms. The phone waits 100 ms, vibrates 2 s, pauses 3 s, and so on.
     */
    private static final long[]  VIBRATE_PATTERN = {100, 2000, 3000, 2000, 3000, 2000, 3000, 2000, 3000,
            2000, 3000, 2000, 3000, 2000, 3000, 2000};
    private Context      appContext;
    private Vibrator     vibrator = null;
    private MediaPlayer  mediaPlayer = null;
    /**
     * Last state passed to updateCallState2; it starts at 0 and setCallback replays it to each new
     * display.
     */
    private int          callState = 0;
    private CallStateDisplay   callback;
    private CallingEngine callingEngine = null;
    private ChatPoller   timeoutTask = null;
    private DeviceItem    deviceItem;

    // list of all the voice messages.
    List<VoiceMessage> voiceMsgList = null;
    /**
     * Passed to AlarmTypes.supportsVoiceMsg to decide whether voice messages may be offered;
     * nothing in this class assigns it after -1.
     */
    int                selectedIndex = -1;
    /**
     * Holds the result of the builder chain in showVoiceSelectDialog, so onVoiceSelected can
     * ignore events from any other source.
     */
    com.a.a.a dialog = null;

    private void log(String s) {
    }

    /**
     * Keeps only the application context, so the instance does not hold on to the Activity passed
     * in.
     */
    private CallingController(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Creates the instance on the first call; later calls return it and ignore their context
     * argument.
     */
    public static CallingController getInstance(Context context) {
        if (instance == null) {
            instance = new CallingController(context);
        }
        return instance;
    }

    /**
     * Destroying the engine may send a state-1 callback. Both references are then set to null, so
     * a second call does nothing.
     */
    private void releaseResources() {
        log("clear()");

        if ( callingEngine != null ) {

            callingEngine.destroy();
            callingEngine = null;
        }

        if ( timeoutTask != null ) {
            timeoutTask.stop();
            timeoutTask = null;
        }
    }

    private void loadVoiceMsgList() {
        log("getVoiceMsgList()");

        // Requires setDeviceItem to have been called first, because it reads
        // deviceItem.physicalId.
        VoiceMsgRepository.fetchVoiceMsgList(
                deviceItem.physicalId,
                new VoiceMsgListCallback(this)
        );
    }

    private void startCallingEngine() {
        log("initCallingEngine()");

        // Requires deviceItem. start creates the channel handle and reports the outcome to
        // EngineListener.
        callingEngine = new CallingEngine(this, deviceItem.physicalId);
        callingEngine.start(new EngineListener(this));
    }

    public void setDeviceItem(DeviceItem item) {
        deviceItem = item;
    }

    public void setCallback(CallStateDisplay callback) {
        this.callback = callback;
        // Pushes the current state at once, so a display attached mid-call shows the right state;
        // callback must not be null.
        this.callback.updateCallState(callState);
    }

    /**
     * Call only after setDeviceItem and setCallback. Steps run in order: engine first, then the
     * message list, then a ChatPoller given TimeoutTask and 30 * 1000 = 30000 ms.
     */
    public void initData2() {
        log("initData()");

        // create the connection with bell.
        startCallingEngine();

        // query the voice msg list.
        voiceMsgList = null;
        loadVoiceMsgList();

        // start the timeout detection;
        timeoutTask = new ChatPoller();
        timeoutTask.start(new TimeoutTask(this, 1), 30 * 1000L);
    }

    public void endCall() {
        stopRinging();
        stopCalling2();
    }

    public void stopCalling2() {
        log("stopCalling()");

        // notify listeners that the calling has stopped.
        Intent broadcast = new Intent("com.cydedex.receive.CALLING_STOPPED.ACTION");
        appContext.sendBroadcast(broadcast);
        releaseResources();
    }

    public void acceptCall2() {
        log("acceptCall()");

        // State 2 is set and stored before answering. answerCall must run before releaseResources,
        // which destroys the handle it needs. Unlike refuseCall2, no stop broadcast is sent here.
        updateCallState2(2);
        stopRinging();
        callingEngine.answerCall();
        releaseResources();
    }

    public void refuseCall2() {
        log("refuseCall()");

        // State 4 is stored as 0. The refusal goes out on the live handle before stopCalling2
        // broadcasts and tears it down.
        updateCallState2(4);
        stopRinging();
        callingEngine.refuseCall();
        stopCalling2();
    }

    public void updateCallState2(int newState) {
        log("updateCallState() -- callState = " + newState);

        // update as provided.
        callState = newState;

        // store the call state in the preferences.
        switch (callState) {
            case 2:
                AppSettings.putInt("callingcontroller_bell_call_state", 2);
                break;
            case 1:
                AppSettings.putInt("callingcontroller_bell_call_state", 1);
                break;
            case 0:
            case 4:
            case 5:
                AppSettings.putInt("callingcontroller_bell_call_state", 0);
                break;
            default:
                break;
        }

        // update the call state.
        callback.updateCallState(callState);
    }

    public boolean startRinging() {

        boolean res = false;

        // use the vibrator firstly
        vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_PATTERN, 0);

        // and then play the ringing
        try {
            // MediaPlayer.create returns null when the sound cannot be prepared, so true is
            // returned only once looping playback has started.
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
     * Each part is null-checked and then nulled, so calls after the first do nothing.
     */
    public void stopRinging() {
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

    public void showVoiceSelectDialog(Activity act, FragmentManager mgr){
        // Offers voice messages only when selectedIndex allows them. A non-empty list opens the
        // chooser, an empty one shows the popup, and otherwise nothing happens.
        if (AlarmTypes.supportsVoiceMsg(selectedIndex) && !NetworkUtils.isListEmpty(voiceMsgList)) {
            // pop up the selection dialog and wait for user's action.
            String[] items = new String[voiceMsgList.size()];
            for(int i = 0; i < voiceMsgList.size(); i++){
                items[i] = voiceMsgList.get(i).name;
            }

            dialog = com.a.a.a.do__3(act, mgr).do__3(R.string.devset_alert_msg_voice)
                    .do__7(items).do__6(true).do__4(
                            new VoiceSelectListener(this)
                    ).if_();

        } else if (AlarmTypes.supportsVoiceMsg(selectedIndex) && NetworkUtils.isListEmpty(voiceMsgList)) {
            // pop windows to alert user.
            new NoVoiceMsgPopupWnd(act, act.getWindow().getDecorView()).show();
        }
    }

    public void onVoiceSelected(com.a.a.a dlgSource, int index) {

        // Handles only events from the object stored in dialog. The index must also be below the
        // list size, e.g. index 2 with three messages plays the third.
        if (dlgSource == dialog && index < voiceMsgList.size() ) {

            // play the selected voice message.
            VoiceMessage msg = voiceMsgList.get(index);
            callingEngine.playVoice(msg.id);
            // State 3 reaches the display but does not change the value in AppSettings.
            updateCallState2(3);
        }
    }

    /**
     * Wraps one device channel handle, using ClientMsgCore when a MessageEngine instance exists at
     * construction and ClientCore otherwise. A handle of -1 means none, and every action checks
     * for it, so actions after destroy or a failed create do nothing. Channel events come in
     * through OnChannelEvent and are queued on a Handler. handleEvent turns event codes into
     * numbered CallStateListener callbacks.
     */
    static class CallingEngine implements ChannelObserver {


            protected final String deviceId;
            protected CallStateListener callback;
            @SuppressLint("HandlerLeak")
            final Handler handler;
            protected int handle;
            final CallingController owner;
            // true when the calls go through ClientMsgCore instead of ClientCore.
            final boolean usesMessageEngine;

            public CallingEngine(CallingController owner, String deviceId){
                this.owner = owner;
                handle = -1;
                callback = null;
                handler = new CallingEngineHandler(this);

                this.deviceId = deviceId;
                // Checked once, so every later call uses the same core even if a MessageEngine
                // appears later.
                usesMessageEngine = (MessageEngine.getInstance() != null);
            }

            public void destroy() {
                destroyHandle();
            }

            public void start(CallStateListener callback) {
                this.callback = callback;
                // Reports state 0, with success true only when CreateDeviceHandle returned
                // something other than -1.
                handle = createHandle();
                if ( this.callback != null ) {
                    this.callback.onCallStateChanged(0, handle != -1, "");
                }
            }

            public void playVoice(String id) {
                if ( handle != -1 ) {
                    if (usesMessageEngine) {
                        ClientMsgCore.PlayVoice(handle, id);
                    } else {
                        ClientCore.PlayVoice(handle, id);
                    }
                }
            }

            public void refuseCall() {
                if ( handle != -1 ) {
                    if (usesMessageEngine) {
                        ClientMsgCore.RefuseCall(handle);
                    } else {
                        ClientCore.RefuseCall(handle);
                    }
                }
            }

            public void answerCall() {
                if ( handle != -1 ) {
                    if (usesMessageEngine) {
                        ClientMsgCore.AnswerCall(handle);
                    } else {
                        ClientCore.AnswerCall(handle);
                    }
                }
            }

            protected int createHandle() {
                if (usesMessageEngine) {
                    return ClientMsgCore.CreateDeviceHandle(deviceId, 0, this, 0, 0);
                } else {
                    return ClientCore.CreateDeviceHandle(deviceId, 0, this, 0, 0);
                }
            }

            /**
             * Reports state 1 only when a handle existed, so a second destroy sends no callback.
             */
            protected void destroyHandle(){
                if ( handle != -1 ) {
                    if (usesMessageEngine) {
                        ClientMsgCore.DestroyHandle(handle);
                    } else {
                        ClientCore.DestroyHandle(handle);
                    }
                    handle = -1;
                    if ( callback != null ) {
                        callback.onCallStateChanged(1, true, "");
                    }
                }
            }

            protected void handleEvent(ZEventCode ec, String reason) {
                // Answer results report 5, refuse results and hangup success report 6, and hangup
                // failure reports 7. Each failure passes its reason string to ReasonParser with
                // the key "reason".
                switch (ec) {
                    case Z_ANSWER_CALL_OK:
                        if (callback != null) {
                            callback.onCallStateChanged(5, true, "");
                        }
                        break;
                    case Z_ANSWER_CALL_FAILED:
                        if (callback != null) {
                            String reasonText = ReasonParser.parse(reason, "reason");
                            callback.onCallStateChanged(5, false, reasonText);
                        }
                        break;
                    case Z_REFUSE_CALL_OK:
                        if (callback != null) {
                            callback.onCallStateChanged(6, true, "");
                        }
                        break;
                    case Z_REFUSE_CALL_FAILED:
                        if (callback != null) {
                            String reasonText = ReasonParser.parse(reason, "reason");
                            callback.onCallStateChanged(6, false, reasonText);
                        }
                        break;
                    case Z_HANGUP_OK:
                        if (callback != null) {
                            callback.onCallStateChanged(6, true, "");
                        }
                        break;
                    case Z_HANGUP_FAILED:
                        if (callback != null) {
                            String reasonText = ReasonParser.parse(reason, "reason");
                            callback.onCallStateChanged(7, false, reasonText);
                        }
                        break;
                    default:
                        break;
                }
            }

            /**
             * The engine ignores all media data; only channel events are acted on.
             */
            @Override
            public void OnAudioData(byte[] data, int len) {
                return;
            }

            @Override
            public void OnChannelEvent(int type, String result, int handle) {
                // Event type goes in arg1 and the result in obj of a what=1 message. It is then
                // handled later on the handler's thread, not inside this callback.
                Message msg = handler.obtainMessage(1, result);
                msg.arg1 = type;
                handler.sendMessage(msg);
            }

            @Override
            public void OnRGBData(int[] data, int width, int heigth, int handle) {
                return;
            }

            @Override
            public void OnRawData(byte[] data, int handle) {
                return;
            }

            @Override
            public void OnVideoData(byte[] header, byte[] data, byte[] mask,
                                    int width, int heigth, int handle) {
                return;
            }
    }
}
