/*
 * Builds the screen for adding or editing a camera preset. The screen shows live video with arrows
 * that steer the camera, a name field, a grid of access devices from the server, and a delete
 * action when editing. Arguments read in onCreate set the mode. initViews() binds the views, which
 * initViews(Bundle) then needs, and initViews(Bundle) fetches the access list into the adapter.
 * Saving needs a name and a selected device, and sends the request through one of two engines
 * chosen per device. The engine callback reports the result, closes the page on success, and
 * shares the engine and dialog fields that releaseEngines clears.
 */
package com.cydedex.ui.devset.preset;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PresetItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DeviceLanSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.ImageCache;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.ScrollableGridView;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.adapter.LayoutListAdapter;
import com.cydedex.ui.adapter.ViewHolder;
import com.cydedex.ui.media.playback.PlaybackFragment;
import com.cydedex.ui.media.view.CameraPlayView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays channel 0 of the device through the base playback fragment and receives its stream status
 * in onStatusChanged.
 */
public class PresetEditFragment extends PlaybackFragment implements View.OnClickListener {
    private TextView titleView;
    private TextView leftButton;
    private TextView rightButton;
    private EditText nameEditText;
    private ScrollableGridView gridView;
    private View emptyView;
    private View deleteView;
    private ProgressBar loadingBar;
    private ImageView leftArrow;
    private ImageView topArrow;
    private ImageView rightArrow;
    private ImageView bottomArrow;

    /**
     * Holds both the access list and the current selection, so save checks read
     * adapter.getSelected().
     */
    private AccessAdapter adapter;

    private DeviceItem deviceItem;
    private PresetItem presetItem;
    private boolean isAdd;
    /**
     * Loading dialog shared by delete, add and update; releaseEngines dismisses it, and so does
     * the delete callback.
     */
    private Dialog dialog;

    /**
     * Still image shown over the video; onStatusChanged hides it once the stream reports success.
     */
    private YuvImgView playImage = null;
    /**
     * At most one of these two engines is alive at a time, because addPreset and updatePreset call
     * releaseEngines before creating either.
     */
    private DeviceLanSetEngine lanEngine = null;
    private DeviceAccSetEngine accEngine = null;

    /**
     * Computes the grid height from the rounded-up row count; for example 7 items in 3 columns
     * give (7 + 2) / 3 = 3 rows, and the height is 3 times the item height plus 3 times the
     * divider height. A non-positive column count falls back to 3, so the division never uses
     * zero.
     */
    private int calculateGridHeight(int n, int columnCount) {
        if (columnCount <= 0) {
            columnCount = 3;
        }

        int rowCount = (n + columnCount - 1) / columnCount;
        float itemHeight = getDimension(R.dimen.setting_item_height_preset);
        float dividerHeight = getDimension(R.dimen.one_dip);
        return (int) (itemHeight * rowCount + dividerHeight * rowCount);
    }

    /**
     * The bundle keys must match those read in onCreate; presetItem is the preset being edited and
     * may be null only in add mode.
     */
    public static PresetEditFragment newInstance(DeviceItem devInfo, boolean isAdd, PresetItem presetItem) {
        PresetEditFragment instance = new PresetEditFragment();

        Bundle args = new Bundle();
        args.putSerializable("device_item", devInfo);
        args.putBoolean("extra_is_add", isAdd);
        args.putSerializable("extra_edit_preset_item", presetItem);

        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        isAdd = booleanFromArguments("extra_is_add", false);
        // In edit mode initViews() reads presetItem.preset_name, so callers opening an edit screen
        // must pass a preset.
        presetItem = (PresetItem) serializeFromArguments("extra_edit_preset_item");
    }

    @Override
    public void initPlayerView() {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start restarts the live stream, and onStop stops it again, so the stream runs only
        // while the fragment is visible.
        startPlay();
    }

    @Override
    public void onStop() {
        if (getPlayer() != null) {
            getPlayer().stop();
        }

        releaseTimer();

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Frees any engine still waiting on the device, and its loading dialog.
        releaseEngines();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_preset_delete: {
                // Deletes by preset name over HTTP. On success it posts event 211 carrying the
                // deleted preset and closes the page; otherwise it shows the server's error
                // message and the page stays open.
                dialog = DialogHelper.createDefaultLoadingDialog(activity);
                DeviceApi.deletePresetByName(deviceItem, presetItem.preset_name, new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int ret) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        if (ResponseUtils.isSuccess(ret)) {
                            PermissionResultPoster.postResult(new EventMessage(211, presetItem));
                            closePage();
                        } else {
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(ret));
                        }
                    }
                });
            }
            break;
            case R.id.text_left:
                closePage();
                break;
            case R.id.text_right: {
                // Saving does nothing unless the trimmed name is non-empty and a device is
                // selected; in edit mode it also needs a preset to edit.
                String name = nameEditText.getText().toString().trim();
                AccessItem2 access = adapter.getSelected();
                if (!TextUtils.isEmpty(name) && access != null) {
                    if (isAdd) {
                        addPreset(name, access);
                    } else if (presetItem != null) {
                        updatePreset(name, access);
                    }
                }
            }
            break;
        }
    }

    /**
     * Chooses the transport with deviceItem.isExtendValid(5, true): the acc engine takes the
     * trigger id and name directly, and the lan engine takes a JSON string with "name" and
     * "bindDevice". Returns true once a request is under way; the outcome arrives later in
     * accListener or lanListener.
     */
    private boolean addPreset(String name, AccessItem2 access) {
        // Drops any earlier engine and dialog first, so tapping save again does not leave an old
        // engine or a second loading dialog behind.
        releaseEngines();

        if (deviceItem.isExtendValid(5, true)) {
            accEngine = new DeviceAccSetEngine(deviceItem.physical_id);
            if (accEngine != null)  {
                accEngine.setCallback(accListener);
                accEngine.addPresetPoint(access.trigger_id, name);
                dialog = DialogHelper.createDefaultLoadingDialog(activity);
                return true;
            }
        } else {
            lanEngine = new DeviceLanSetEngine(deviceItem.physical_id);
            if (lanEngine != null) {
                lanEngine.createOperation(lanListener);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("name", name);
                    jsonObject.put("bindDevice", access.trigger_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The lan path shows the loading dialog only when the engine accepts the request;
                // a false return leaves no dialog and returns false.
                if (lanEngine.addPresetPoint(jsonObject.toString())) {
                    dialog = DialogHelper.createDefaultLoadingDialog(activity);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Works like addPreset, but identifies the preset by its current name and sends the new name
     * alongside it.
     */
    private boolean updatePreset(String name, AccessItem2 access) {
        releaseEngines();

        if (deviceItem.isExtendValid(5, true)) {
            accEngine = new DeviceAccSetEngine(deviceItem.physical_id);
            if (accEngine != null)  {
                accEngine.setCallback(accListener);
                accEngine.modifyPresetPoint(access.trigger_id, presetItem.preset_name, name);
                dialog = DialogHelper.createDefaultLoadingDialog(activity);
                return true;
            }
        } else {
            lanEngine = new DeviceLanSetEngine(deviceItem.physical_id);
            if (lanEngine != null) {
                lanEngine.createOperation(lanListener);
                JSONObject jsonObject = new JSONObject();
                try {
                    // "name" carries the existing preset name used to find the preset; "new_name"
                    // is the replacement typed by the user.
                    jsonObject.put("name", presetItem.preset_name);
                    jsonObject.put("new_name", name);
                    jsonObject.put("bindDevice", access.trigger_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (lanEngine.modifyPresetPoint(jsonObject.toString())) {
                    dialog = DialogHelper.createDefaultLoadingDialog(activity);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Handles results from the lan engine. Results that arrive after the view is gone are dropped,
     * and only operation types 22 and 23 end a save. Either way the engine is released, so a retry
     * builds a new one. Success posts event 210 and closes the page; failure shows a generic error
     * and keeps the form.
     */
    private final DeviceLanSetEngine.LanOperateCallback lanListener = new DeviceLanSetEngine.LanOperateCallback() {
        @Override
        public void onResult(int operaType, boolean success, String msg) {
            if (!isViewAlive()) {
                return;
            }

            if (operaType == 22 || operaType == 23) {
                releaseEngines();
                if (success) {
                    PermissionResultPoster.postResult(new EventMessage(210));
                    closePage();
                } else {
                    AppUtils.showShortToastRes(R.string.errcode_default_tip);
                }
            }
        }
    };

    /**
     * Mirrors lanListener for the acc engine, which reports operation types 24 and 25.
     */
    private final DeviceAccSetEngine.OperateCallback accListener = new DeviceAccSetEngine.OperateCallback() {
        @Override
        public void onResult6(int operaType, boolean success, String msg) {
            if (!isViewAlive()) {
                return;
            }

            if (operaType == 24 || operaType == 25) {
                releaseEngines();
                if (success) {
                    PermissionResultPoster.postResult(new EventMessage(210));
                    closePage();
                } else {
                    AppUtils.showShortToastRes(R.string.errcode_default_tip);
                }
            }
        }
    };

    @Override
    public void onStatusChanged(int type, boolean success, String status) {
        if (!isViewAlive()) {
            return;
        }

        switch(type) {
            case 1:
                if (success) {
                    break;
                }
                // a failure here is handled the same way as type 16
            case 16:
                leftArrow.setEnabled(success);
                rightArrow.setEnabled(success);
                if (success) {
                    playImage.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.INVISIBLE);
                } else {
                    loadingBar.setVisibility(View.VISIBLE);
                    addDelayedTimerCallback(timerTask, 800);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Kept as a single instance so every retry scheduled from onStatusChanged reuses the same
     * listener.
     */
    final CountdownTimer.TimerListener timerTask = new CountdownTimer.TimerListener() {
        @Override
        public void onTimer(int index) {
            startPlay();
        }
    };

    @Override
    public boolean isPlaybackSupported() {
        return false;
    }

    /**
     * The arrows get both a touch listener and this click listener; onClick has no case for arrow
     * ids, so steering comes only from DirectionTouchListener.
     */
    private void bindListeners() {
        final DirectionTouchListener onTouchListener = new DirectionTouchListener();

        leftArrow.setOnTouchListener(onTouchListener);
        topArrow.setOnTouchListener(onTouchListener);
        rightArrow.setOnTouchListener(onTouchListener);
        bottomArrow.setOnTouchListener(onTouchListener);

        leftArrow.setOnClickListener(this);
        topArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);
        bottomArrow.setOnClickListener(this);

        deleteView.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    // maps an arrow view to its PTZ direction code, 0 meaning stop
    private static int directionFromId(int id) {
        switch (id) {
            case R.id.iv_direction_left:
                return 1;

            case R.id.iv_direction_top:
                return 3;

            case R.id.iv_direction_right:
                return 2;

            case R.id.iv_direction_bottom:
                return 4;
        }

        // Any other view id gives 0, so an unknown view only sends a stop.
        return 0;
    }

    /**
     * Sends the arrow's direction on press and again on every move, and sends 0 (stop) on release
     * or cancel. The view's pressed state mirrors the touch. Exceptions are swallowed, and the
     * listener returns true so it consumes every event it sees.
     */
    class DirectionTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sendDirection(directionFromId(v.getId()));
                        v.setPressed(true);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        sendDirection(directionFromId(v.getId()));
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        sendDirection(0);
                        v.setPressed(false);
                        break;
                }
            } catch (Exception ex) {
            }

            return true;
        }
    }

    /**
     * Devices without PTZ hide all arrows; PTZ doorbells show only left and right, and other PTZ
     * devices show all four.
     */
    private void updateDirectionVisibility() {
        if (CameraPlayView.isSupportPtz(deviceItem)) {
            if (CameraPlayView.isDoorbellType(deviceItem)) {
                leftArrow.setVisibility(View.VISIBLE);
                topArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.VISIBLE);
                bottomArrow.setVisibility(View.GONE);
            } else {
                leftArrow.setVisibility(View.VISIBLE);
                topArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
                bottomArrow.setVisibility(View.VISIBLE);
            }
        } else {
            leftArrow.setVisibility(View.GONE);
            topArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
            bottomArrow.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while there is no player. Otherwise the left and right arrows stay disabled and
     * the spinner stays visible until onStatusChanged reports success; stream 0 matches the
     * channel given in createPlayer.
     */
    private void startPlay() {
        final DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            leftArrow.setEnabled(false);
            rightArrow.setEnabled(false);

            loadingBar.setVisibility(View.VISIBLE);
            player.startLiveStream(0);
        }
    }

    /**
     * Applies only in add mode; in edit mode the save button state is not changed here.
     */
    protected void updateSaveButton(AccessItem2 access) {
        if (isAdd) {
            String name = nameEditText.getText().toString().trim();
            rightButton.setEnabled(!TextUtils.isEmpty(name) && access != null);
        }
    }

    @Override
    protected YuvPlayView createRenderView(View v) {
        // Also captures playImage from the same layout, which initViews(Bundle) and
        // onStatusChanged later rely on.
        YuvPlayView yuvView = (YuvPlayView) v.findViewById(R.id.yuv_player_view);
        playImage = (YuvImgView) v.findViewById(R.id.yuv_play_image);
        return yuvView;
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        return new DevicePlayer(deviceItem, 0);
    }

    /**
     * Releases whichever engine is present and dismisses the dialog while it is showing; with
     * nothing pending, the call has no effect.
     */
    protected void releaseEngines() {
        if (lanEngine != null) {
            lanEngine.release();
            lanEngine = null;
        }

        if (accEngine != null) {
            accEngine.release();
            accEngine = null;
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Sends the PTZ command from a timer callback 10 ms later rather than inside the touch
     * handler. Each touch event creates its own task, and any exception, such as a missing player,
     * is printed and ignored.
     */
    protected void sendDirection(final int direction) {
        CountdownTimer.TimerListener task = new CountdownTimer.TimerListener() {
            @Override
            public void onTimer(int index) {
                try {
                    DevicePlayer player = (DevicePlayer) getPlayer();
                    player.configurePtz(direction, 0, 0, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        addDelayedTimerCallback(task, 10);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        titleView.setText(R.string.title_devset_pivot_preset_edit);

        gridView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);

        final Dialog loadingDialog = DialogHelper.createDefaultLoadingDialog(activity);
        DeviceApi.getHubSubDeviceCount(deviceItem, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int ret, JSONObject response) {
                if (!isViewAlive()) {
                    return;
                }

                loadingDialog.dismiss();
                if (ResponseUtils.isSuccess(ret)) {
                    List<AccessItem2> accessList = new ArrayList<AccessItem2>();
                    try {
                        // Each element of "data" is parsed on its own, so one bad entry is skipped
                        // without losing the rest.
                        JSONArray jsonArray = response.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                AccessItem2 accessItem = AccessItem2.createFromJson(jsonArray.getJSONObject(i));
                                if (accessItem != null) {
                                    accessList.add(accessItem);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Runs even when "data" is missing or not an array; in that case it
                        // receives whatever was parsed so far, possibly an empty list, which shows
                        // the empty view.
                        showPresets(accessList);
                    }
                } else {
                    // A failed request leaves the empty view in place and only shows the server's
                    // error message.
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(ret));
                }
            }

        });

        // Shows a cached frame for this channel until the live stream reports success.
        ImageCache.showImage(playImage, deviceItem, getPlayerChannel());
    }

    /**
     * Fills the grid and sets its height explicitly from the row count; for example, 4 items in 3
     * columns give 2 rows. An empty list hides the grid and shows the empty view instead.
     */
    protected void showPresets(List<AccessItem2> accessList) {
        if (!SystemUtils.isListEmpty(accessList)) {
            adapter.setItems(accessList);
            adapter.notifyDataSetChanged();

            emptyView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = gridView.getLayoutParams();
            params.height = calculateGridHeight(accessList.size(), gridView.getNumColumns());
            gridView.setLayoutParams(params);
        } else {
            gridView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        // Re-checks the save button after loading, because setItems may have auto-selected the
        // only free device.
        if (isAdd) {
            String name = nameEditText.getText().toString();
            rightButton.setEnabled(!TextUtils.isEmpty(name) && adapter.getSelected() != null);
        }
    }

    @Override
    protected void initViews() {
        titleView = (TextView) findViewById(R.id.text_title);
        leftButton = (TextView) findViewById(R.id.text_left);
        rightButton = (TextView) findViewById(R.id.text_right);
        nameEditText = (EditText) findViewById(R.id.et_preset_name);
        gridView = (ScrollableGridView) findViewById(R.id.access_conatiner);
        emptyView = findViewById(R.id.tv_access_empty);
        deleteView = findViewById(R.id.tv_preset_delete);

        // The spinner and the arrows sit inside the video container, so they are looked up there.
        View containerV = findViewById(R.id.video_container);
        loadingBar = (ProgressBar) containerV.findViewById(R.id.player_loading);
        leftArrow = (ImageView) containerV.findViewById(R.id.iv_direction_left);
        topArrow = (ImageView) containerV.findViewById(R.id.iv_direction_top);
        rightArrow = (ImageView) containerV.findViewById(R.id.iv_direction_right);
        bottomArrow = (ImageView) containerV.findViewById(R.id.iv_direction_bottom);

        bindListeners();

        // Add mode hides delete. Edit mode pre-fills the current preset name, which also fires
        // textWatcher, though that only acts in add mode.
        if (isAdd) {
            deleteView.setVisibility(View.GONE);
        } else {
            nameEditText.setText(presetItem.preset_name);
            deleteView.setVisibility(View.VISIBLE);
        }

        updateDirectionVisibility();

        // The adapter starts with no items until showPresets supplies the fetched list.
        adapter = new AccessAdapter(activity, null);
        gridView.setAdapter(adapter);

        // Keeps the soft keyboard closed when the page opens even though the name field is
        // editable.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        nameEditText.setOnEditorActionListener(new AppUtils.HideKeyboardOnDoneListener());
        nameEditText.addTextChangedListener(textWatcher);
    }

    /**
     * In add mode, every edit re-evaluates whether save is allowed, using the trimmed name and the
     * current selection.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if (isAdd) {
                String name = s.toString().trim();
                AccessItem2 access = adapter.getSelected();
                rightButton.setEnabled(!TextUtils.isEmpty(name) && access != null);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // The layout carries its own title and left and right buttons, so the base title bar is
        // hidden.
        setTitleBarVisible(false);
        return inflater.inflate(R.layout.fragment_preset_edit, null);
    }

    /**
     * Represents one access device parsed from the server list. Its trigger_id is what a preset
     * binds to, and its free flag decides whether another preset may claim it.
     */
    private static class AccessItem2 implements Serializable {

        private static final long serialVersionUID = 1L;

        public static final int STATE_OFF = 0;
        public static final int STATE_ON = 1;

        public final String hub_id;
        public final int device_type;
        public int free = 0;

        public String device_name;
        public String trigger_id;

        public AccessItem2(String hubId, int deviceType) {
            this.hub_id = hubId;
            this.device_type = deviceType;
        }

        /**
         * hub_id and device_type are required: if either is missing, the exception is caught and
         * null is returned, and the caller skips the entry. Optional fields are copied only when
         * present.
         */
        public static AccessItem2 createFromJson(JSONObject json) {
            AccessItem2 accessItem = null;
            try {
                accessItem = new AccessItem2(json.getString("hub_id"), json.getInt("device_type"));
                if (json.has("device_name")) {
                    accessItem.device_name = json.getString("device_name");
                }

                if (json.has("trigger_id")) {
                    accessItem.trigger_id = json.getString("trigger_id");
                }


                if (json.has("free")) {
                    accessItem.free = json.getInt("free");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            return accessItem;
        }

        /**
         * Because free defaults to 0, an entry without a "free" field counts as used.
         */
        public boolean isUsed() {
            return free == 0;
        }
    }

    /**
     * Keeps one selected item. Clicks compare it by reference, while binding compares it by
     * trigger_id, case-insensitively.
     */
    private class AccessAdapter extends LayoutListAdapter<AccessItem2> {
        private AccessItem2 selected = null;

        public AccessAdapter(Context context, List<AccessItem2> items) {
            super(context, items, R.layout.item_pivot_preset_access);
        }

        @Override
        public void setItems(List<AccessItem2> items) {
            // In add mode, a single free device is selected automatically; for example, one item
            // with free=1 becomes selected, so save enables as soon as a name is typed.
            super.setItems(items);
            // a single free access device is selected automatically when adding
            if (isAdd && getCount() == 1) {
                AccessItem2 access = getItem(0);
                if (selected == null && !access.isUsed()) {
                    selected = access;
                }
            }
        }

        @Override
        public void bindView(ViewHolder holder, AccessItem2 access, AccessItem2 oldAccess) {
            // Shading marks used devices, except the device already bound to the preset being
            // edited, which stays selectable.
            holder.setText(R.id.tv_access_name, access.device_name);
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrlById(access.device_type)), (SimpleDraweeView)holder.findView(R.id.iv_access_icon));

            if (!access.isUsed()) {
                holder.setVisibility(R.id.item_shading, View.GONE);
            } else if (presetItem != null && presetItem.trigger_id.equalsIgnoreCase(access.trigger_id)) {
                holder.setVisibility(R.id.item_shading, View.GONE);
            } else {
                holder.setVisibility(R.id.item_shading, View.VISIBLE);
            }

            // In edit mode with nothing selected yet, the row whose trigger_id matches the preset
            // becomes the selection while it is bound, so the selection exists only after that row
            // is rendered.
            if (selected == null) {
                if (presetItem == null) {
                    holder.setVisibility(R.id.iv_select, View.INVISIBLE);
                } else if (presetItem.trigger_id.equalsIgnoreCase(access.trigger_id)) {
                    selected = access;
                    holder.setVisibility(R.id.iv_select, View.VISIBLE);
                } else {
                    holder.setVisibility(R.id.iv_select, View.INVISIBLE);
                }
            } else {
                if (selected.trigger_id.equalsIgnoreCase(access.trigger_id)) {
                    holder.setVisibility(R.id.iv_select, View.VISIBLE);
                } else {
                    holder.setVisibility(R.id.iv_select, View.INVISIBLE);
                }
            }

            holder.setEnabled(R.id.item_container, true);
            // The item is stored as the tag so the shared click listener can tell which row was
            // tapped.
            holder.setTag(R.id.item_container, access);
            holder.setOnClickListener(R.id.item_container, itemClickListener);
        }

        /**
         * Tapping a free device, or the device bound to the edited preset, moves the selection and
         * refreshes the save button. Other used devices and the already selected item are ignored.
         * notifyDataSetChanged rebinds the rows to move the check mark.
         */
        final View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccessItem2 access = (AccessItem2) v.getTag();
                if (selected != access) {
                    if (!access.isUsed()) {
                        selected = access;
                        updateSaveButton(selected);
                        notifyDataSetChanged();
                    } else if (presetItem != null && presetItem.trigger_id.equalsIgnoreCase(access.trigger_id)) {
                        selected = access;
                        updateSaveButton(selected);
                        notifyDataSetChanged();
                    }
                }
            }
        };

        public AccessItem2 getSelected() {
            return selected;
        }
    }

}
