/*
 * Shows a device's voice messages as a list with an on/off switch, and lets the user choose the
 * message in use, add new ones up to five, delete on long press, and play them. setMessages wraps
 * each server message in a VoiceMessageItem, and the adapter draws each item from its state field.
 * bindView starts a file download for items with no local file, and VoiceItemListener moves them
 * to ready or failed when the download ends. Playback runs in the single PlayVoiceTask held in
 * playTask. Choosing another item stops that task and queues the new item, which onPostExecute
 * then starts. Calling broadcasts and turning the switch off both stop playback. deviceItem is
 * read in onCreate and must exist before setupView uses it.
 */
package com.cydedex.ui.media.doorbell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.draralia.ClientCore;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.api.VoiceMessageApi;
import com.cydedex.data.VoiceMessage;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.adapter.LayoutListAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class VoiceMessageSetFragment extends BaseFragment2 implements View.OnClickListener {

    private LoadingSwitch loadingSwitch;
    private ListView recordList;
    private ImageView addMessageButton;

    private VoiceMessageAdapter adapter = null;
    /**
     * Non-null from playItem until the task's onPostExecute clears it; playItem decides whether to
     * start a new task or queue on this one by testing it.
     */
    private PlayVoiceTask playTask = null;
    /**
     * Comes from the fragment arguments and is replaced by the server copy when the device list
     * loads.
     */
    private DeviceItem deviceItem = null;

    public static VoiceMessageSetFragment newInstance(DeviceItem deviceItem) {
        VoiceMessageSetFragment fragment = new VoiceMessageSetFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    // 计算item总高度
    private int calcListHeight(int itemCount) {
        // The item height is a float dimension and adding 0.5 rounds to the nearest pixel: 3 items
        // of 48.4 px give 145.2 + 0.5, cast to 145.
        return (int) (itemCount * getDimension(R.dimen.voicemsg_item_height) + 0.5f);
    }

    /**
     * Sends two separate requests. The device reply refreshes deviceItem and the switch, and the
     * message reply fills the list. Only the message reply dismisses the loading dialog.
     */
    private void loadVoiceMessages() {
        Dialog dialog = DialogHelper.createDefaultLoadingDialog(context);
        DeviceApi.getDeviceList(deviceItem.physical_id, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int rspCode, JSONObject rspData) {
                if (ResponseUtils.isSuccess(rspCode)) {
                    try {
                        // Uses the first entry of "data". If parsing throws, deviceItem keeps its
                        // old value and the switch below shows that value.
                        JSONObject jDevice = rspData.getJSONArray("data").getJSONObject(0);
                        deviceItem = DeviceItem.createFromJson(jDevice);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    updateSwitchState(deviceItem.use_voice_message != 0);
                }
            }
        });

        // isSuccess tests the callback's first argument as a result code.
        VoiceMessageApi.queryVoiceMessages(deviceItem.physical_id, new HttpCallbacks.ListResultCallback<VoiceMessage>() {
            @Override
            public void onResult(int count, List<VoiceMessage> voiceMessages) {
                // Replies that arrive after the fragment is gone return here, so no views are
                // touched.
                if (!isAlive()) return;
                dialog.dismiss();
                if (ResponseUtils.isSuccess(count)) {
                    // The order comes from VoiceMessage's own compareTo.
                    Collections.sort(voiceMessages);
                    setMessages(voiceMessages);
                    // Runs after setMessages, so the height counts the new items.
                    refreshListHeight();
                } else {
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(count));
                }
            }
        });
    }


    // 设置开关状态和语音列表的可用性
    private void updateSwitchState(boolean isOpen) {
        // Switching off stops playback first. INVISIBLE keeps the list's space in the layout, and
        // the add button is disabled and dimmed to 0.3 alpha.
        if (isOpen) {
            loadingSwitch.setSwitchState(1);
            recordList.setVisibility(View.VISIBLE);
            addMessageButton.setEnabled(true);
            addMessageButton.setAlpha(1f);
        } else {
            stopPlaying();
            loadingSwitch.setSwitchState(0);
            recordList.setVisibility(View.INVISIBLE);
            addMessageButton.setEnabled(false);
            addMessageButton.setAlpha(0.3f);
        }
    }

    // 播放音频, 如果已经在播放则切换到新的音频
    private void playItem(VoiceMessageItem item) {
        // With no task, a new one starts on a new cached thread pool. A task on another item is
        // told to stop and to play this item next. Tapping the item that is already playing does
        // nothing here.
        if (null == playTask) {
            playTask = new PlayVoiceTask(item);
            playTask.executeOnExecutor(Executors.newCachedThreadPool());
        } else if (playTask.item != item) {
            playTask.playNext(item);
        }
    }

    private void stopPlaying() {
        // Only raises the stop flag. The background loop ends at its next chunk, and onPostExecute
        // does the cleanup.
        if (null != playTask) {
            playTask.stop();
        }
    }

    @Override
    protected void setupView(Bundle savedInstanceState) {
        setTitle(R.string.txt_device_set_voice_msg);
        // Shows the switch from the argument copy straight away. loadVoiceMessages corrects it
        // once the server replies.
        updateSwitchState(deviceItem.use_voice_message != 0);

        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConfig.receiveCallingAction);
        filter.addAction(AppConfig.receiveCallingActionAlt);
        // Paired with unregisterReceiver in onDestroy. Each setupView call registers the same
        // receiver again.
        getActivity().registerReceiver(receiver, filter);

        loadVoiceMessages();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_set_message, null);
    }

    @Override
    protected void initViews() {
        ((TextTextItemView) findView(R.id.item_set_message)).setBgColor(Color.BLACK);
        loadingSwitch = ((TextTextItemView) findView(R.id.item_set_message)).getLoadingSwitchView();
        recordList = (ListView) findView(R.id.record_list);
        addMessageButton = (ImageView) findView(R.id.btn_add_message);

        // Starts with no list. setMessages provides the items after the first load.
        adapter = new VoiceMessageAdapter(context, null);
        recordList.setAdapter(adapter);

        loadingSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View view, final int isCheck) {
                // The spinner stays until the server replies. If the request fails, deviceItem
                // keeps its old value, so updateSwitchState puts the switch back to where it was.
                loadingSwitch.setLoading(true);
                DeviceManager.getInstance().setHubDeviceAttribute(deviceItem, "use_voice_message", isCheck, new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int requestCode) {
                        // Cleared before the isAlive check, so the spinner also stops when the
                        // reply comes after the fragment is gone.
                        loadingSwitch.setLoading(false);
                        if (!isAlive()) return;
                        if (ResponseUtils.isSuccess(requestCode)) {
                            deviceItem.use_voice_message = isCheck;
                        }
                        updateSwitchState(deviceItem.use_voice_message != 0);
                    }
                });
            }
        });

        addMessageButton.setOnClickListener(this);
    }

    // 刷新消息列表高度
    protected void refreshListHeight() {
        ViewGroup.LayoutParams param = recordList.getLayoutParams();
        // The list is given an explicit height of item count times row height, e.g. 4 items get
        // room for exactly 4 rows.
        param.height = calcListHeight(adapter.getCount());
        recordList.setLayoutParams(param);
        adapter.notifyDataSetChanged();
    }

    // 设置消息列表
    protected void setMessages(List<VoiceMessage> messages) {
        // A null message list passes null to the adapter rather than an empty list.
        List<VoiceMessageItem> items = null;
        if (null != messages) {
            items = new ArrayList<>();
            for (VoiceMessage msg : messages) {
                items.add(new VoiceMessageItem(msg));
            }
        }
        adapter.setItems(items);
    }

    // 删除选中的语音消息
    protected void deleteVoiceMessage(final VoiceMessageItem item) {
        final Dialog dialog = DialogHelper.createDefaultLoadingDialog(context);
        // On success the item is removed at once, which also stops it if it is playing. The list
        // is then reloaded from the server.
        VoiceMessageApi.deleteVoiceMessages(deviceItem, item.message.id, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int code) {
                if (!isAlive()) return;
                dialog.dismiss();
                if (ResponseUtils.isSuccess(code)) {
                    adapter.removeItem(item);
                    loadVoiceMessages();
                } else {
                    AppUtils.showShortToastRes(R.string.tip_delete_failed);
                }
            }
        });
    }

    // 提交选中的语音消息
    protected void updateMessageList(String ids, final VoiceMessageItem item) {
        final Dialog dialog = DialogHelper.createDefaultLoadingDialog(context);
        // ids is the JSON array built in VoiceItemListener.onClick. Only after the server accepts
        // it does markSelected change the local use flags.
        VoiceMessageApi.updateVoiceList(deviceItem, ids, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int requestCode) {
                if (!isAlive()) return;
                dialog.dismiss();
                if (ResponseUtils.isSuccess(requestCode)) {
                    // 修改选择的音频文件
                    adapter.markSelected(item);
                    adapter.notifyDataSetChanged();
                } else {
                    AppUtils.showShortToastRes(R.string.tip_delete_failed);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches startForResult in onClick. The add button is enabled again
        // whatever the result, because onClick disabled it.
        if (requestCode == 1) {
            addMessageButton.setEnabled(true);
            if (Activity.RESULT_OK == resultCode && null != data) {
                VoiceMessage message = (VoiceMessage) data.getSerializableExtra("result");
                if (null != message) {
                    // A returned message goes to the top of the list with no server call.
                    // RESULT_OK with no message reloads everything instead.
                    adapter.insert(0, new VoiceMessageItem(message));
                    refreshListHeight();
                    adapter.notifyDataSetChanged();
                } else {
                    // 从服务器重新加载
                    loadVoiceMessages();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_message:
                // The limit of five is counted from the items the adapter holds now.
                if (adapter.getCount() < 5)
                {
                    //点击时不能再添加，防止多次点击
                    addMessageButton.setEnabled(false);
                    stopPlaying();
                    startForResult(VoiceMessageAddFragment.newInstance(deviceItem), 1);
                } else {
                    AppUtils.showShortToastRes(R.string.txt_doorbell_record_up_5_voice_msgs);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setupView, which needs deviceItem.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the receiver registered in setupView. If it was not registered, Android throws
        // IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onDestroyView() {
        //结束相关操作
        stopPlaying();
        // Stopping first lets the background loop end while the views still exist. onPostExecute
        // checks isAlive before it touches the adapter.
        super.onDestroyView();
    }

    /**
     * state holds one of the FILE_STATE_* values. An empty cached path gives FILE_STATE_NONE, so
     * the first bindView starts the download.
     */
    private class VoiceMessageItem {

        public final VoiceMessage message;
        public int state;
        public String localPath;

        public VoiceMessageItem(VoiceMessage message) {
            this.message = message;
            localPath = VoiceMessageApi.getCachedFilePath(message.url);
            if (TextUtils.isEmpty(localPath)) {
                state = FILE_STATE_NONE;
            } else {
                state = FILE_STATE_READY;
            }
        }
    }

    // 所有item的处理器
    class VoiceItemListener implements View.OnClickListener, View.OnLongClickListener, VoiceMessageApi.FilePathCallback {
        /**
         * The adapter creates one listener per item and reuses it on every rebind. The same object
         * also receives the download result for that item.
         */
        final VoiceMessageItem item;

        public VoiceItemListener(VoiceMessageItem item) {
            this.item = item;
        }

        @Override
        public void onFileReady(int arg, String filePath) {
            // Ready only when the code is a success and a path is given; any other result marks
            // the item failed. The notify redraws the row in its new state.
            if (ResponseUtils.isSuccess(arg) && null != filePath) {
                item.state = FILE_STATE_READY;
                item.localPath = filePath;
            } else {
                item.state = FILE_STATE_FAIL;
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_select:
                    // Tapping the message already in use sends nothing. Otherwise every item is
                    // listed with use 1 for the tapped one only: items A, B, C and a tap on B give
                    // [{"id":A,"use":0},{"id":B,"use":1},{"id":C,"use":0}].
                    if (!item.message.isUsed()) {
                        try {
                            // 改变音频选择状态
                            JSONArray jsonArr = new JSONArray();
                            for (VoiceMessageItem msg : adapter.getItems()) {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("id", msg.message.id);
                                jsonObj.put("use", item == msg ? 1 : 0);
                                jsonArr.put(jsonObj);
                            }
                            updateMessageList(jsonArr.toString(), item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case R.id.iv_icon:
                    switch (item.state) {
                        case FILE_STATE_NONE:
                            // 文件读取尚未开始, 忽略本次处理
                            break;
                        case FILE_STATE_FAIL:
                            // 文件读取失败, 更新为NONE准备重试
                            item.state = FILE_STATE_NONE;
                            adapter.notifyDataSetChanged();
                            break;
                        case FILE_STATE_READY:
                            // 播放音频
                            playItem(item);
                            break;
                        case FILE_STATE_PLAYING:
                            stopPlaying();
                            break;
                        default:
                    }
                    break;
                default:
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Asks for confirmation, and only the positive button deletes. Returning true consumes
            // the long press, so no click follows it.
            DialogHelper.createResourceDialogWithButtons(context, R.string.txt_events_delete_item,
                    R.string.cancel, R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deleteVoiceMessage(item);
                            }
                        }
                    });
            return true;
        }
    }

    /**
     * Plays one item's local file as 8000 Hz mono 16-bit audio. playState is volatile because
     * stop() writes it on the UI thread while the loop reads it in the background. pendingItem
     * holds the item to play once this task ends.
     */
    class PlayVoiceTask extends AsyncTask<Void, Integer, Void> {

        public final VoiceMessageItem item;
        private final File file;
        private volatile int playState = STATE_PREPARE;

        private VoiceMessageItem pendingItem;

        public PlayVoiceTask(VoiceMessageItem item) {
            this.item = item;
            this.file = new File(item.localPath);
        }

        @Override
        protected Void doInBackground(Void... params) {
            DataInputStream stream = null;
            AudioTrack track = null;
            try {
                // onPreExecute has already set START_PLAY. A stop before the background work
                // begins makes it return without opening the file.
                if (playState != STATE_START_PLAY) {
                    return null;
                }

                stream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

                // Each pass reads 160 G.711 bytes, and each byte becomes one 16-bit sample,
                // filling these 320 bytes. At 8000 Hz, 160 samples last 20 ms.
                int bufferLen = 320;

                byte[] buffer = new byte[bufferLen];

                int minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

                track = new AudioTrack(AudioManager.STREAM_MUSIC,
                        8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);

                byte[] audioBuffer = new byte[bufferLen / 2];

                track.play();

                // G.711 数据解码为 PCM 后写入播放
                while (playState == STATE_START_PLAY && stream.available() > 0) {
                    int read = stream.read(audioBuffer, 0, bufferLen / 2);
                    if (read <= 0) break;
                    ClientCore.G7112PCM(audioBuffer, buffer);
                    // Only read * 2 bytes are written, so a short last read, e.g. 60 bytes giving
                    // 120, never plays the rest of the buffer left from the previous pass.
                    track.write(buffer, 0, read * 2);
                }

                track.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs whether playback ended, was stopped or threw, so the file stream is closed
                // and the AudioTrack released each time.
                try {
                    if (stream != null) stream.close();

                    if (track != null) track.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            playState = STATE_PREPARE;
            // Clearing playTask before playItem makes pendingItem start in a new task instead of
            // being queued again on this finished one.
            playTask = null;
            // The played item goes back to ready, so its icon shows play again.
            item.state = FILE_STATE_READY;
            if (isAlive()) {
                if (null != pendingItem) {
                    playItem(pendingItem);
                }
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            playState = STATE_START_PLAY;
            item.state = FILE_STATE_PLAYING;
            if (isAlive()) {
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * The queued item starts only from onPostExecute, after this task has finished. A second
         * call before then replaces the queued item.
         */
        public void playNext(VoiceMessageItem item) {
            stop();
            pendingItem = item;
        }

        public void stop() {
            playState = STATE_STOP_PLAY;
        }

    }

    /**
     * Items go from NONE to LOADING in bindView, then to READY or FAIL in onFileReady.
     * PlayVoiceTask moves them between READY and PLAYING, and a tap on a failed item sets NONE
     * again.
     */
    private static final int FILE_STATE_NONE = 0;        //< 文件读取尚未开始
    private static final int FILE_STATE_LOADING = 1;    //< 正在读取文件
    private static final int FILE_STATE_FAIL = 2;        //< 文件读取失败
    private static final int FILE_STATE_READY = 3;        //< 文件已经准备好
    private static final int FILE_STATE_PLAYING = 4;    //< 正在播放音频

    /**
     * The playback states are only compared for equality, so their order does not matter.
     */
    private static final int STATE_PREPARE = 1; // 播放任务准备就绪
    private static final int STATE_START_PLAY = 3; //  开始播放
    private static final int STATE_STOP_PLAY = 2; //  停止播放

    class VoiceMessageAdapter extends LayoutListAdapter<VoiceMessageItem> {

        /**
         * VoiceMessageItem does not override equals or hashCode, so listeners are looked up by the
         * item object itself.
         */
        final HashMap<VoiceMessageItem, VoiceItemListener> holderMap = new HashMap<>();

        public VoiceMessageAdapter(Context context, List<VoiceMessageItem> messages) {
            super(context, messages, R.layout.item_voice_message);
        }

        @Override
        public void bindView(ViewHolder holder, VoiceMessageItem data, VoiceMessageItem preData) {
            if (holder.getPosition() == getCount() - 1) {
                holder.setVisibility(R.id.bottom_line, View.VISIBLE);
            } else {
                holder.setVisibility(R.id.bottom_line, View.VISIBLE);
            }

            VoiceItemListener listener = getOrCreateListener(data);

            holder.setText(R.id.tv_name, data.message.name);
            holder.setVisibility(R.id.iv_select, data.message.isUsed() ? View.VISIBLE : View.INVISIBLE);

            holder.setVisibility(R.id.tv_fail, data.state == FILE_STATE_FAIL ? View.VISIBLE : View.GONE);
            holder.setOnClickListener(R.id.item_select, listener);
            holder.setOnLongClickListener(R.id.item_select, listener);

            switch (data.state) {
                case FILE_STATE_PLAYING:
                    holder.setTextColor(R.id.tv_name, AppUtils.getColorValue(R.color.black));
                    holder.setImageRes(R.id.iv_icon, R.drawable.voice_msg_stop);
                    break;
                // The state is set to LOADING before the request, so later rebinds fall into
                // LOADING and do not start a second download. NONE falls through on purpose to
                // draw the loading row.
                case FILE_STATE_NONE:
                    // trigger loader
                    data.state = FILE_STATE_LOADING;
                    VoiceMessageApi.loadVoiceFile(data.message.url, listener);
                case FILE_STATE_LOADING:
                    holder.setTextColor(R.id.tv_name, AppUtils.getColorValue(R.color.text_color_gray));
                    holder.setVisibility(R.id.iv_icon, View.INVISIBLE);
                    holder.setVisibility(R.id.pbar_loading, View.VISIBLE);
                    // Returns before the icon is shown and before it gets its click listener, so a
                    // loading row has only the spinner.
                    return;
                case FILE_STATE_READY:
                    holder.setTextColor(R.id.tv_name, AppUtils.getColorValue(R.color.black));
                    holder.setImageRes(R.id.iv_icon, R.drawable.voice_msg_play);
                    break;
                case FILE_STATE_FAIL:
                    holder.setTextColor(R.id.tv_name, AppUtils.getColorValue(R.color.text_color_gray));
                    holder.setImageRes(R.id.iv_icon, R.drawable.voice_msg_load);
                    break;
                default:
            }
            // The READY, PLAYING and FAIL cases reach this point: the icon is shown, the spinner
            // is hidden, and icon taps go to the item's listener.
            holder.setVisibility(R.id.iv_icon, View.VISIBLE);
            holder.setVisibility(R.id.pbar_loading, View.INVISIBLE);
            holder.setOnClickListener(R.id.iv_icon, listener);
        }

        public VoiceItemListener getOrCreateListener(VoiceMessageItem item) {
            // The listener is created on first bind and then kept until removeItem drops it.
            if (!holderMap.containsKey(item)) {
                holderMap.put(item, new VoiceItemListener(item));
            }
            return holderMap.get(item);
        }

        public boolean removeItem(VoiceMessageItem item) {
            // The listener is dropped and playback stopped only when the item really was in the
            // list; if not, the result is false and nothing else changes.
            if (super.remove(item)) {
                if (holderMap.containsKey(item)) {
                    holderMap.remove(item);
                }
                if (item.state == FILE_STATE_PLAYING) {
                    stopPlaying();
                }
                return true;
            }
            return false;
        }

        public void markSelected(VoiceMessageItem item) {
            // items is the adapter's list and stays null until setItems provides one. The loop
            // leaves exactly the given item with use 1, or none at all if the item is not in the
            // list.
            if (null != items) {
                for (VoiceMessageItem msg : items) {
                    if (msg == item) {
                        msg.message.use = 1;
                    } else {
                        msg.message.use = 0;
                    }
                }
            }
        }

    }

    // 收到这些广播时停止播放
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only the two calling actions registered in setupView reach here, and either one
            // stops playback.
            if (action.equals(AppConfig.receiveCallingAction) || action.equals(AppConfig.receiveCallingActionAlt)) {
                stopPlaying();
            }
        }

    };

}
