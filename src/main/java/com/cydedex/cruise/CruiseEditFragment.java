/*
 * Hosts a live camera view for adding a new cruise preset or renaming and deleting an existing
 * one. The static factories store the device, preset id, name and coordinates in static fields
 * that later lifecycle calls read, so the latest factory call decides the mode. Player, status and
 * device-info events are funnelled through handleStatus, which forwards each status to the
 * MediaStatusDispatcher and also starts, resumes or stops the DevicePlayer. Preset commands go out
 * as JSON strings through a DeviceAccSetEngine, whose callback inspects the reply text to update
 * CruiseStore and leave the screen, while deletion goes through DeviceApi instead.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.cruise.favourite.CruiseStore;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.callback.CameraActionView;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.playback.PlaybackFragment;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraStatusView;
import com.cydedex.ui.media.view.MediaStatusDispatcher;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CruiseEditFragment extends PlaybackFragment implements ActionListener {
    private CameraStatusView statusView;
    /**
     * Static, so every instance shares it; newInstance clears it and newEditInstance sets it, and
     * it selects the toolbar title, the delete row's visibility and which preset command
     * saveCruiseName sends.
     */
    static boolean isEditMode;
    /**
     * Written only by newEditInstance; being static, these keep the last edit call's values until
     * another factory call overwrites them.
     */
    private static String presetId;
    private static String presetName;
    private static String cruiseName;
    private InputEditTextView nameInput;
    private static String coord;
    /**
     * Static copy of the device so the static disableAutoCruise can reach it without an instance.
     */
    private static DeviceItem deviceItem;
    /**
     * Set once the first device-info refresh has run; onResume uses it to choose between a full
     * refresh and simply resuming playback.
     */
    private boolean hasRefreshed = false;
    private DeviceAccSetEngine accSetEngine;
    private int lastAbsoluteTime = 0;
    /**
     * Holds the name sent with the last preset_set command so the engine callback can write it
     * into CruiseStore once the device confirms.
     */
    String newPresetName = "";
    protected MediaStatusDispatcher playPresenter;

    public static CruiseEditFragment newInstance(DeviceItem deviceItem) {

        CruiseEditFragment fragment = new CruiseEditFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        // Clearing the name and the edit flag stops an earlier edit session from pre-filling the
        // name field or showing the edit title.
        cruiseName = "";
        isEditMode = false;
        CruiseEditFragment.deviceItem = deviceItem;
        return fragment;
    }
    protected CameraPlayView cameraPlayView;
    public static CruiseEditFragment newEditInstance(DeviceItem deviceItem,
                                                     String presetId, String presetName, String name, String coord) {
        CruiseEditFragment fragment = new CruiseEditFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        CruiseEditFragment.presetId = presetId;
        CruiseEditFragment.presetName = presetName;
        CruiseEditFragment.cruiseName = name;
        CruiseEditFragment.coord = coord;
        isEditMode = true;
        CruiseEditFragment.deviceItem = deviceItem;
        // Auto cruise is switched off as soon as an edit instance is built; the request is
        // asynchronous and the fragment is returned without waiting for it.
        disableAutoCruise();
        return fragment;
    }

    public static void disableAutoCruise() {
        // Sends 0 with -1 for the other two settings; the local auto_cruise flag is cleared and
        // event 8 is posted with the device only when the reply is a success.
        DeviceApi.setCruiseSettings(deviceItem.physical_id,
                0,
                -1, -1, new RequestManager.HttpResultListener() {
                    @Override
                    public void onHttpResult(int ret, JSONObject result) {
                        if (ResponseUtils.isSuccess(ret)) {
                            deviceItem.auto_cruise = 0;
                            PermissionResultPoster.postResult(new EventMessage(8, deviceItem));
                        }
                    }
                });
    }

    @Override
    protected AbsPlayView createRenderView(View contentView) {

        // Creating the preset engine here ties it to view creation; in edit mode this also sends
        // the camera to the stored coordinates.
        initAccSetEngine();
        // Requires cameraPlayView to be assigned already, as initToolbar does from the layout, and
        // its play view to be a YuvPlayView or the cast throws.
        return (YuvPlayView) cameraPlayView.getPlayView();
    }

    Dialog loadingDialog;

    public void showLoading() {
        // Any dialog still open is dismissed first, so loadingDialog only ever tracks one dialog.
        dismissLoading();
        loadingDialog = DialogHelper.createLoadingDialog(getContext(), R.string.txt_wait_loading);
    }

    @Override
    public void OnAbsoluteTime(int time) {
        super.OnAbsoluteTime(time);
        if (time != lastAbsoluteTime) {
            lastAbsoluteTime = time;
        }
    }

    public void handleStatus(CameraActionView.PlayStatus status) {
        // Every status, including those raised by the recursive calls below, is forwarded to the
        // dispatcher first so the status and play views can update.
        if (playPresenter != null) {
            playPresenter.setActionListener(status);
        }

        switch (status) {
            case STATUS_REFRESH_DEV_INFO: {
                hasRefreshed = true;
                // A refresh starts playback right away instead of waiting for the device list; the
                // reply then runs through handleDeviceInfo and may stop the player again.
                handleStatus(CameraActionView.PlayStatus.STATUS_START_PLAY);
                DeviceItem deviceItem = getCurrentDevice();
                // Only new-platform devices get the device-list request here; onResume sends its
                // own request for every device.
                if (deviceItem.isNewPlatformDevice()) {
                    DeviceApi.getDeviceList(deviceItem.physical_id, new RequestManager.HttpResultListener() {
                        @Override
                        public void onHttpResult(int ret, JSONObject result) {
                            handleDeviceInfo(ret, result);
                        }
                    });
                }
                break;
            }
            case STATUS_RESUME_PLAYING:
            case STATUS_START_PLAY:
                // channelIndex drives both the play view's signal indicator and the channel switch
                // before a live stream is started.
                applyPlayMode(channelIndex);
                break;
            case STATUS_PAUSE_PLAYING:
                DevicePlayer devicePlayer = (DevicePlayer) getPlayer();
                if (null != devicePlayer) {
                    devicePlayer.stop();
                    // Pausing stops the stream and then calls stopRecord, but only when a player
                    // exists.
                    stopRecord();
                }
                break;
            default:
                break;
        }
    }

    private void applyPlayMode(int streamType) {
        cameraPlayView.onSignalChanged(streamType);
        switchChannel(streamType);

        DevicePlayer devicePlayer = (DevicePlayer) getPlayer();
        if (null == devicePlayer) {
            return;
        }

        // The player's current media type decides which stream to start; -1 means none has been
        // chosen yet.
        int type = devicePlayer.getMediaType();
        if (type != -1) {
            // Example: type 0 on a device supporting full-screen play starts stream 1 instead of
            // 0; type 1 falls back to 0 when full-screen play is unsupported or the device type is
            // 1; any other type is started unchanged.
            if (type == 0) {
                if (getCurrentDevice().isSupportFullScreenPlay()) {
                    devicePlayer.startLiveStream(1);
                } else
                    devicePlayer.startLiveStream(type);
            } else if (type == 1) {
                if (getCurrentDevice().isSupportFullScreenPlay() && device.type() != 1)
                    devicePlayer.startLiveStream(type);
                else
                    devicePlayer.startLiveStream(0);
            } else {
                devicePlayer.startLiveStream(type);
            }
        } else {
            // No stream type chosen yet: pick one from the device's capabilities
            if (device.type() != 1) {
                DeviceItem deviceItem = getCurrentDevice();
                if (device.isExtendValid(24, false)) {
                    Logger.logInfoWithCaller();
                    devicePlayer.startLiveStream(2);
                } else
                    if (deviceItem.isSupportFullScreenPlay())
                        devicePlayer.startLiveStream(1);
                    else
                        devicePlayer.startLiveStream(0);
            }
        }
    }

    private void stopPlayer() {
        DevicePlayer devicePlayer = (DevicePlayer) getPlayer();
        if (null != devicePlayer) {
            devicePlayer.stop();
        }
    }

    private void handleDeviceInfo(int ret, JSONObject result) {
        if (ResponseUtils.isSuccess(ret)) {

            try {
                // Only the first element of the data array is read; a missing key or an empty
                // array throws JSONException and is handled as a play failure.
                JSONArray array = result.getJSONArray("data");
                DeviceItem item = DeviceItem.createFromJson(array.getJSONObject(0));
                updateDeviceInfo(item);
            } catch (JSONException e) {
                // After a parse failure execution still continues to the state checks below, which
                // then use the device as it was before the update.
                stopPlayer();
                handleStatus(CameraActionView.PlayStatus.STATUS_PLAY_FAILED);
            }

            // The checks run in order and only the first match applies: offline, then camera
            // switched off, then shared video off; a device passing all three keeps playing.
            DeviceItem item = getCurrentDevice();
            if (!item.isOnline()) {
                stopPlayer();
                handleStatus(CameraActionView.PlayStatus.STATUS_OFFLINE);
            } else if (!item.isDeviceon()) {
                stopPlayer();
                handleStatus(CameraActionView.PlayStatus.STATUS_CAMERA_OFF);
            } else if (item.isSharedVideoOff()) {
                stopPlayer();
                handleStatus(CameraActionView.PlayStatus.STATUS_PERMISSION_LIMITED);
            }

        } else if (ResponseUtils.isNetworkUnavailable(ret)) {
            stopPlayer();
            handleStatus(CameraActionView.PlayStatus.STATUS_NETWORK_UNAVAILABLE);
        } else {
            stopPlayer();
            handleStatus(CameraActionView.PlayStatus.STATUS_PLAY_FAILED);
        }
        // Raised on every path, success or failure, so listeners always receive the device-info
        // update step.
        handleStatus(CameraActionView.PlayStatus.STATUS_UPDATE_DEV_INFO);
    }

    @Override
    public void stopSaving() {
        // playPresenter must already exist; its view is reset before the base class stops saving.
        playPresenter.onViewReset();
        super.stopSaving();
    }

    @Override
    protected VideoPlayer createPlayer(Bundle args) {
        // The player is built for the current device with two zero arguments and is handed to the
        // dispatcher only if the dispatcher already exists.
        DevicePlayer devicePlayer = new DevicePlayer(device, 0 , 0);
        if (null != playPresenter) {
            playPresenter.setPlayer(devicePlayer);
        }
        return devicePlayer;
    }

    @Override
    public void onErrorMessage(int errCode, String errMsg) {
        // Callbacks that arrive after the fragment stops being active are dropped.
        if (!isActive())
            return;
        if (null != playPresenter)
            playPresenter.onErrorMessage(errCode, errMsg);
    }

    @Override
    protected void initPresenter(Bundle savedInstanceState) {
        // The status view is registered first, then the play view if the layout held one; both
        // references are assigned in initToolbar.
        playPresenter =  new MediaStatusDispatcher();
        playPresenter.addListener(statusView);
        if (null != cameraPlayView) {
            playPresenter.addListener(cameraPlayView);
        }

        // The dispatcher receives this fragment twice, as host and as action listener, along with
        // the current player.
        playPresenter.bindPlayer(this, (DevicePlayer)getPlayer(), this);

        // STATUS_INITIAL hits the default branch of handleStatus, so it only reaches the
        // dispatcher.
        handleStatus(CameraActionView.PlayStatus.STATUS_INITIAL);
    }

    @Override
    public void onMessage(int what, Message msg) {
        if (null != playPresenter)
            playPresenter.onMessage(what, msg);
    }

    @Override
    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.common_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The home arrow is disabled; the left text view calls goBack instead.
        actionBar.setDisplayHomeAsUpEnabled(false);
        View mTvLeft = toolbar.findViewById(R.id.text_left);
        View mTvRight = toolbar.findViewById(R.id.text_right);
        TextView mTvTitle = (TextView) toolbar.findViewById(R.id.text_title);
        mTvTitle.setVisibility(View.VISIBLE);

        if (isEditMode) {
            mTvTitle.setText("Edit Position");
        } else {
            mTvTitle.setText(getResources().getString(R.string.txt_activity_cruise_add));

        }
        mTvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        mTvRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveCruiseName();
            }
        });
        // The delete row is visible only in edit mode, though its click listener is attached in
        // both modes.
        findViewById(R.id.mRlDelete).setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.mRlDelete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Two or fewer stored positions select a different warning text; either dialog
                // deletes only when the positive button is pressed.
                if (CruiseStore.getCount() <= 2) {
                    DialogHelper.createTitledTextDialog(getContext(), getResources().getString(R.string.txt_tip_cruise_position_more_than2), getResources().getString(R.string.cancel), getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deleteCruise();
                            }
                        }
                    });
                } else {
                    DialogHelper.createTitledTextDialog(getContext(), getResources().getString(R.string.txt_dialog_cruise_tip2), getResources().getString(R.string.cancel), getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deleteCruise();
                            }
                        }
                    });
                }
            }
        });
        // createRenderView, initPresenter and saveCruiseName read these fields, so this lookup has
        // to be done before they run.
        statusView = (CameraStatusView) findViewById(R.id.status_view);
        cameraPlayView = (CameraPlayView) findViewById(R.id.camera_play_view);
        nameInput = (InputEditTextView) findViewById(R.id.mEditName);
        // In add mode cruiseName is empty, so the input stays blank.
        if (!TextUtils.isEmpty(cruiseName)) {
            nameInput.setText(cruiseName);
        }

    }

    @Override
    public void onDestroy() {
        // Releases the dispatcher, the YUV view's sensor and the preset engine in that order; the
        // loading dialog is dismissed after the base class teardown.
        playPresenter.release();
        if (renderView instanceof YuvPlayView) {
            ((YuvPlayView)renderView).releaseSensor();
        }
        if (accSetEngine != null) {
            accSetEngine.release();
            accSetEngine = null;
        }
        super.onDestroy();
        dismissLoading();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops the stream and recording through the pause status.
        handleStatus(CameraActionView.PlayStatus.STATUS_PAUSE_PLAYING);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A full refresh runs on the first resume or while the device is offline; otherwise
        // playback resumes without fetching device info first.
        if (!hasRefreshed || isOfflineDevice()) {
            handleStatus(CameraActionView.PlayStatus.STATUS_REFRESH_DEV_INFO);
        } else {
            handleStatus(CameraActionView.PlayStatus.STATUS_RESUME_PLAYING);
        }

        // Sent on every resume, so a refresh on a new-platform device produces two device-list
        // replies and handleDeviceInfo runs twice.
        DeviceApi.getDeviceList(getCurrentDevice().physical_id, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int ret, JSONObject result) {
                handleDeviceInfo(ret, result);
            }
        });
    }

    @Override
    public void initPlayerView() {
    }

    @Override
    public void onMediaData(byte[] arg0, byte[] arg1, byte[] info, int encType) {
        super.onMediaData(arg0, arg1, info, encType);
        if(cameraPlayView!=null){
            // The encType argument is passed to setRecordTime unchanged.
            cameraPlayView.setRecordTime(encType);
        }
    }

    @Override
    public void onPcmData(byte[] data, int size) {
        super.onPcmData(data, size);

    }

    @Override
    public void onStatusChanged(int eventId, boolean success, String message) {
        if (!isActive())
            return;
        if (null != playPresenter)
            playPresenter.onStatusChanged(eventId, success, message);
        switch (eventId) {
            // Connection failures: tell an offline device apart from a timeout
            case 1:
            case 33:
                if (!success) {
                    // An empty message, or any text other than "Device is offline" compared
                    // case-insensitively, counts as a connection time-out.
                    if (TextUtils.isEmpty(message) || !message.equalsIgnoreCase("Device is offline"))
                        handleStatus(CameraActionView.PlayStatus.STATUS_CONNECTED_TIME_OUT);
                    else
                        handleStatus(CameraActionView.PlayStatus.STATUS_OFFLINE);
                }
                break;
            // Events 2 and 16 act only on success, mapping to stop-playing and playing; failures
            // of these and all other event ids are only forwarded to the dispatcher.
            case 2:
                if (success) {
                    handleStatus(CameraActionView.PlayStatus.STATUS_STOP_PLAYING);
                }
                break;
            case 16:
                if (success) {
                    handleStatus(CameraActionView.PlayStatus.STATUS_DO_PLAYING);
                }
                break;
        }
    }

    @Override
    public void onItemSelected(int position) {
        // The selected position becomes the message code, with no Message object.
        onMessage(position, null);
    }

    /** The bar shows its custom container: initToolbar binds its Cancel, title and save. */
    @Override
    protected boolean usesCustomToolbar() {
        return false;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.media_fragment_play_live_cruise_edit, container, false);
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onCodeResult(int msgId, int result) {
        if (!isActive())
            return;
        if (null != playPresenter)
            playPresenter.onCodeResult(msgId, result);
    }




    public void initAccSetEngine() {
        // The engine is keyed by the device's physical id and replaced each time this runs; the
        // callback is set before any command is sent, so no reply is missed.
        accSetEngine = new DeviceAccSetEngine(device.physical_id);
        presetListener = new DeviceAccSetEngine.OperateCallback() {
            @Override
            public void onResult6(int cmd, boolean ok, String msg) {
                if (!CruiseEditFragment.this.isActive())
                    return;
                Log.e("aaa", "查询结果a   " + msg);
                // Every engine reply is also routed through onStatusChanged with its command id.
                CruiseEditFragment.this.onStatusChanged(cmd, ok, msg);
                // Replies are matched as raw text, so this succeeds only when the JSON holds
                // exactly this key, value and spacing; a successful add shows a toast and leaves
                // the screen.
                if (msg.contains("\"preset_add_result\":\"ok\"")) {
                    Toast.makeText(getContext(), getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                    goBack();
                }
                // A rename counts as done only when the result and the reason appear together in
                // this order; the stored name is then replaced with newPresetName before leaving.
                if (msg.contains("\"preset_set_result\":\"ok\",\"result_reason\":\"OK\"")) {
                    Toast.makeText(getContext(), getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                    CruiseStore.updateName(presetId, newPresetName);
                    goBack();
                }
            }

        };
        accSetEngine.setCallback(presetListener);
        if (isEditMode) {
            // Turn the camera to the stored position of the preset being edited
            JSONObject jsonObject = new JSONObject();
            try {
                // The coord string is copied unchanged from newEditInstance; a JSONException is
                // swallowed, in which case no move is sent.
                jsonObject.put("msg_type", "ptz_move_to");
                jsonObject.put("coord", coord);
                Log.e("aaa", "转到某个位置   " + jsonObject.toString());
                accSetEngine.setCommonDevice(jsonObject.toString());
            } catch (JSONException e) {
            }

        }
    }

    private DeviceAccSetEngine.OperateCallback presetListener;

    public void deleteCruise() {
        // Deletion uses the HTTP API rather than the engine, keyed by the device's physical id and
        // the static presetId.
        DeviceApi.deletePreset(device.physical_id, presetId, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int ret, JSONObject result) {
                Log.e("aaa", "删除结果   " + result);
                // On failure the screen stays open with no message; on success the preset is
                // removed from CruiseStore by id and the screen closes.
                if (!ResponseUtils.isSuccess(ret)) {
                    return;
                }
                ArrayList<String> ids = new ArrayList<>();
                ids.add(presetId);
                CruiseStore.removeByIds(ids);
                goBack();

            }
        });
    }

    public void saveCruiseName() {
        String newName = nameInput.getContent();
        if (TextUtils.isEmpty(newName)) {
            Toast.makeText(getContext(), getResources().getString(R.string.txt_fragment_cruise_name1), Toast.LENGTH_SHORT).show();
            return;
        }
        // The limit counts encoded bytes, not characters: with Android's UTF-8 default, twenty
        // ASCII letters pass, while seven Chinese characters take 21 bytes and are rejected.
        if (newName.getBytes().length > 20) {
            Toast.makeText(getContext(), getResources().getString(R.string.txt_fragment_cruise_name2), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isEditMode) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msg_type", "preset_set");
                jsonObject.put("preset_id", presetId);
                jsonObject.put("preset_name", newName);
                // Stored before sending so the callback can save it once the device confirms the
                // rename.
                this.newPresetName = newName;
                Log.e("aaa", "修改预置位   " + jsonObject.toString());
                accSetEngine.setCommonDevice(jsonObject.toString());
            } catch (JSONException e) {
            }
        } else {
            JSONObject jsonObject = new JSONObject();
            try {

                jsonObject.put("msg_type", "preset_add");
                jsonObject.put("preset_name", newName);
                Log.e("aaa", "设置预置位   " + jsonObject.toString());
                accSetEngine.setCommonDevice(jsonObject.toString());
                // The loading dialog is shown only for adds, after the command has been handed to
                // the engine; the success callback leaves the screen without dismissing it.
                showLoading();

            } catch (JSONException e) {
            }
        }
    }
}
