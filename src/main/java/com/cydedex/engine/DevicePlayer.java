/*
 * Runs one device channel through the native client library in one of four modes picked by
 * playType: 0 is live, 1 is playback from the device, 2 is cloud playback and 4 is app cloud
 * playback. Each start method builds a request object and hands it to requestPlay, and configure
 * then turns that request into the matching ClientCore start call. Results come back as events in
 * handleEvent, which moves playState, talkState and pendingStreamType and then informs the
 * listener or the single pending record-date or record-list callback. Cloud record slices, from
 * the cloud API or from the local DAO, are kept in cloudRecordInfo. The seek helpers and configure
 * read that list, and configure uses its OffsetTime to turn a wall-clock time into a stream start
 * time. Talk is driven by startTalk, then the talk events, then sendTalkData, then stopTalk.
 */
package com.cydedex.engine;

import android.os.Bundle;
import android.text.TextUtils;

import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.api.CloudApi;
import com.cydedex.common.TimeRange;
import com.cydedex.data.LocalRecordSlice;
import com.cydedex.data.RecordSlice;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.session.BaseDaoManager;
import com.cydedex.session.RecordSliceDao;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备播放器
 *
 */
public class DevicePlayer extends NetPlayer {
    /**
     * It is set only by preferRelayConnect() and read only by startLiveStream. Once set, every
     * later live start on this player asks for connect type 2.
     */
    private boolean preferRelayConnect = false;
    /**
     * Time-zone difference in hours, computed when a cloud record query succeeds and 0 before
     * that. It is removed from slice times as hours times 3600 seconds, and from the offset passed
     * to StartAppCloudPlay.
     */
    int timeZoneOffset = 0;

    public DevicePlayer(DeviceItem device, int channel) {
        super(device, channel);
    }

    public DevicePlayer(DeviceItem device, int channel, int type) {
        super(device, channel, type);
    }

    /**
     * 设备点播
     *
     */
    static class DevicePlaybackRequest extends NetPlayer.NetPlayParams {
        private static final long serialVersionUID = 1L;

        /**
         * Holds the text made by TimeUtils.formatUtc in startPlaybackAt. remote is 1 when device
         * extension 21 is valid, otherwise 0.
         */
        public String starttime = "";
        public int remote = 0;

        public DevicePlaybackRequest(String starttime, int remote) {
            super();
            this.remote = remote;
            this.starttime = starttime;
            // Device playback always requests stream type 2, and configure copies that value into
            // mediaType.
            streamType = 2;
        }
    }

    /**
     * 直播请求
     */
    static class LiveStreamRequest extends NetPlayParams {
        private static final long serialVersionUID = 1L;

        /**
         * 连接类型
         */
        public int requestConnectType = 0;

        /**
         * For live play, streamType may already have been replaced by the saved per-device
         * preference in startLiveStream.
         */
        public LiveStreamRequest(int streamType) {
            super();
            this.streamType = streamType;
        }
    }

    /**
     * 云录点播
     */
    static class CloudPlayRequest extends VideoPlayer.StreamConfig {
        private static final long serialVersionUID = 1L;

        /**
         * The url comes from the address that startCloudPlayback caches. starttime is in
         * milliseconds, and configure shifts it by OffsetTime.
         */
        public String url = "";

        public long starttime = 0;

        public CloudPlayRequest(long starttime, String url) {
            super();
            this.starttime = starttime;
            this.url = url;
        }
    }

    /**
     * app云录点播
     *
     */
    static class AppCloudPlayRequest extends VideoPlayer.StreamConfig {
        private static final long serialVersionUID = 1L;

        public long starttime = 0;

        public AppCloudPlayRequest(long starttime) {
            super();
            this.starttime = starttime;
        }
    }

    /**
     * 设备云录信息
     *
     */
    static class CloudRecordInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Stored in milliseconds: device.offset_seconds × 1000 minus timeZoneOffset × 3,600,000.
         * RecordList is the same list object that callbacks receive.
         */
        public long OffsetTime = 0;
        public List<RecordSlice> RecordList = null;
    }

    /**
     * 设备点播进度
     *
     */
    static class PlaybackProgress implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * StartTime is the requested position. Increment adds up the gaps skipped by
         * advanceToNextRecord. CurrSlice is the slice the position is in, or null when none
         * matched at start.
         */
        public PlaybackProgress(long startTime) {
            super();
            StartTime = startTime;
        }

        public long StartTime = 0;
        public long Increment = 0;
        public RecordSlice CurrSlice = null;
    }

    /**
     * Talk state as moved by this class: 0 idle, 1 start sent, 3 talking, 2 stop sent. The talk
     * events act only when the state matches the step they expect.
     */
    protected int talkState = 0;
    /**
     * -1 means no stream change is outstanding. A value here blocks further changeStreamType calls
     * until a CHANGE_STREAM event arrives.
     */
    protected int pendingStreamType = -1;
    private String cloudAddress = null;
    private boolean privateStream = false;
    /**
     * Holds only one pending request. A new requestRecordDates call replaces it, and it is cleared
     * once a result is delivered.
     */
    private RecordDateCallback recordDateCallback = null;

    /**
     * 设备录像列表
     *
     * @see RecordListRequest
     * @see RecordListCallback
     */
    public static interface RecordListCallback {
        /**
         * @param date    录像日期
         * @param records 录像列表
         * @param offset  时间偏移
         * @param error   错误原因
         */
        public void onRecordList(TimeRange date, List<LocalRecordSlice> records, long offset, String error);
    }

    /**
     * Keeps the requested date so that failure reports can name it, since the device's reply is
     * not parsed on failure.
     */
    private static class RecordListRequest {
        final RecordListCallback listener;
        public TimeRange date;

        public RecordListRequest(RecordListCallback listener, TimeRange date) {
            this.listener = listener;
            this.date = date;
        }
    }

    public static interface RecordDateCallback {
        public void onRecordDates(List<TimeRange> dates, String error);
    }

    /**
     * Holds one pending device record-list request. A newer request replaces it, and the replaced
     * listener is never called.
     */
    private RecordListRequest recordListRequest = null;
    protected CloudRecordInfo cloudRecordInfo = null;
    protected PlaybackProgress playbackProgress = null;

    public static interface RecordSliceCallback {
        public void onRecordSlices(TimeRange date, List<RecordSlice> records, long offset, String error);
    }

    /**
     * 云录查询
     *
     * @param deviceId
     * @param dateRange
     * @param callback
     * @return
     */
    public boolean queryRecordList(final String deviceId, final TimeRange date, final TimeRange dateRange,
                                   final RecordSliceCallback callback) {
        // Returns what CloudApi.queryRecordList returns. The callback is reached only on a success
        // code. Each slice is shifted by the reply's offset minus the zone difference. For
        // example, with offset 28800 and timeZoneOffset 1, a start_time of 0 becomes 25200.
        return CloudApi.queryRecordList(deviceId, channel, date, new CloudApi.RecordListCallback() {
            @Override
            public void onRecordList(int code, List<RecordSlice> recordSlices, int offset) {
                if (ResponseUtils.isSuccess(code)) {
                    timeZoneOffset = TimeUtils.compareDateToNow(date.year(), date.month(), date.day(), device.time_zone);
                    for (RecordSlice rec : recordSlices) {
                        rec.setStartTime(rec.start_time + offset - timeZoneOffset * 3600L);
                        rec.setEndTime(rec.end_time + offset - timeZoneOffset * 3600L);
                    }
                    // When info already exists, the list is cleared and refilled in place. Holders
                    // of the list from an earlier callback therefore see the new slices.
                    if (cloudRecordInfo == null) {
                        cloudRecordInfo = new CloudRecordInfo();
                        cloudRecordInfo.OffsetTime = device.offset_seconds * 1000L - timeZoneOffset * 3600000L;
                        cloudRecordInfo.RecordList = recordSlices;
                    } else {
                        cloudRecordInfo.OffsetTime = device.offset_seconds * 1000L - timeZoneOffset * 3600000L;
                        cloudRecordInfo.RecordList.clear();
                        cloudRecordInfo.RecordList.addAll(recordSlices);
                    }
                    // The callback receives device.offset_seconds as its offset, not the offset
                    // from the reply.
                    callback.onRecordSlices(date, cloudRecordInfo.RecordList, device.offset_seconds, null);
                    RecordSliceDao recordSliceDao = RecordSliceDao.getInstance();
                    if (null != recordSliceDao) {
                        Logger.logInfoWithTag("cloudrec", "-------CloudRecordMgr--------1");
                        // The shifted slices are also written to the local DAO, where
                        // queryLocalRecords reads them back.
                        recordSliceDao.insertSlices(recordSlices, new BaseDaoManager.OnCompletedListener() {
                            @Override
                            public void onCompleted(boolean success) {
                                Logger.logInfoWithTag("cloudrec", "-------CloudRecordMgr--------2");
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 从本地缓存读取云录片段（查询日期前后各扩展一天）
     *
     * @param date     录像日期
     * @param range    过滤的时间范围，为 null 时返回全部
     * @param callback 结果回调
     */
    public void queryLocalRecords(final TimeRange date, final TimeRange range, final RecordSliceCallback callback) {
        // The query window is widened by one day (86,400,000 ms) on each side and then converted
        // to seconds. For example, a begin of 1,000,000,000 ms gives (1,000,000,000 − 86,400,000)
        // / 1000 = 913,600.
        RecordSlice query = new RecordSlice(getDeviceId(), (date.getBeginMillis() - 86400000L) / 1000L,
                (date.getEndMillis() + 86400000L) / 1000L);
        RecordSliceDao recordSliceDao = RecordSliceDao.getInstance();
        if (null != recordSliceDao) {
            recordSliceDao.queryOverlapping(query, new BaseDaoManager.OnListLoadListener<RecordSlice>() {
                @Override
                public void onResult(List<RecordSlice> list) {
                    if (list == null)
                        return;

                    // An empty result keeps any earlier cloudRecordInfo, so the callback may then
                    // get the older list. A null result returns without calling the callback at
                    // all.
                    if (list.size() > 0) {
                        cloudRecordInfo = new CloudRecordInfo();
                        cloudRecordInfo.OffsetTime = device.offset_seconds * 1000L;
                        cloudRecordInfo.RecordList = list;
                    }
                    if (null != callback) {
                        // With no cached info at all, the callback gets a null list and an empty
                        // error string.
                        if (null == cloudRecordInfo) {
                            callback.onRecordSlices(date, null, 0, "");
                        } else if (null != range) {
                            List<RecordSlice> matched = new ArrayList<RecordSlice>();
                            for (RecordSlice rs : cloudRecordInfo.RecordList) {
                                // This is a strict overlap test, so slices that only touch the
                                // range edge are left out. For example, with a range of 1000–2000,
                                // a slice of 2000–3000 is excluded.
                                if (range.getBeginMillis() < rs.getEndTime() && range.getEndMillis() > rs.getStartTime())
                                    matched.add(rs);
                            }
                            callback.onRecordSlices(date, matched, device.offset_seconds, null);
                        } else {
                            callback.onRecordSlices(date, cloudRecordInfo.RecordList, device.offset_seconds, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * 设备录像查询
     *
     * @param timeRange
     * @param callback
     * @return
     */
    public boolean requestRecordList(TimeRange timeRange, RecordListCallback callback) {
        // Works only in device playback mode with an open handle; otherwise it returns false
        // without calling the listener.
        if (!isPlaybackMode() || handle == -1)
            return false;

        recordListRequest = new RecordListRequest(callback, timeRange);
        if (null != device.upnp_ip && 0 != device.upnp_port) {
            // The UPnP address is used only when both the IP and the port are known; otherwise an
            // empty IP and port 0 are sent. The last argument is 1 when extension 21 is valid.
            ClientCore.GetRecordList(handle, device.upnp_ip, device.upnp_port, timeRange.toString(), device.isExtendValid(21, false) ? 1 : 0);
        } else {
            Logger.logInfoWithTag("DevicePlayer", "---isExtendValid:" + device.isExtendValid(21, false));
            ClientCore.GetRecordList(handle, "", 0, timeRange.toString(), device.isExtendValid(21, false) ? 1 : 0);
        }
        return true;
    }

    /** The next live stream asks for a relayed connection (request type 2). */
    public void preferRelayConnect() {
        preferRelayConnect = true;
    }

    public int getTalkState() {
        // Outside live mode this reports 0, whatever talkState holds.
        return (isLiveMode()) ? talkState : 0;
    }

    @Override
    protected void handleEvent(ZEventCode code, String result) {
        switch (code) {
            // A successful pause moves playState from 5 to 4. The listener hears status 3 with
            // success even when the state was not 5.
            case Z_PAUSE_PLAY_OK: {
                if (playState == 5)
                    playState = 4;

                if (null != listener)
                    listener.onStatusChanged(3, true, result);
            }
            break;
            case Z_RESUME_PLAY_OK: {
                // A successful resume moves playState from 6 to 3.
                if (playState == 6)
                    playState = 3;

                if (null != listener)
                    listener.onStatusChanged(4, true, result);
            }
            break;
            case Z_RESUME_PLAY_FAILED: {
                // A failed resume leaves the player at 4 instead of 3, and the listener gets the
                // reply's reason.
                if (playState == 6)
                    playState = 4;

                if (null != listener)
                    listener.onStatusChanged(4, false, JsonUtil.getString(result, "reason"));
            }
            break;
            case Z_GET_RECORD_DATE_OK: {
                List<TimeRange> dates = new ArrayList<TimeRange>();
                try {
                    JSONObject json = new JSONObject(result);
                    JSONArray array = json.getJSONArray("record_date");
                    // If parsing fails, the dates collected so far are still delivered, possibly
                    // an empty list, with a null error.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        dates.add(TimeRange.fromString(array.getJSONObject(i).getString("date")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (null != recordDateCallback) {
                    recordDateCallback.onRecordDates(dates, null);
                    // The callback is cleared after one delivery, so a late duplicate event
                    // reaches nobody.
                    recordDateCallback = null;
                }
            }
            break;
            case Z_GET_RECORD_DATE_FAILED: {
                if (null != recordDateCallback) {
                    recordDateCallback.onRecordDates(null, JsonUtil.getString(result, "reason"));
                    recordDateCallback = null;
                }
            }
            break;
            case Z_GET_RECORD_LIST_OK: {
                TimeRange date = null;
                List<LocalRecordSlice> recordList = null;
                try {
                    JSONObject json = new JSONObject(result);
                    // On success, the date passed to the listener is the one parsed from the
                    // reply, not the stored request date. The offset is always 0.
                    date = TimeRange.fromString(json.getString("date"));
                    recordList = JsonUtil.getSerializableList(json, "play_list", LocalRecordSlice.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (null != recordListRequest && null != recordListRequest.listener) {
                        recordListRequest.listener.onRecordList(recordListRequest.date, null, 0, e.toString());
                        recordListRequest = null;
                    }
                    // Leaving the switch here skips the success delivery below, because the
                    // parse-error branch has already used up the request.
                    break;
                }
                // A parse error is reported above as an error with the stored request date.
                if (null != recordListRequest && null != recordListRequest.listener) {
                    recordListRequest.listener.onRecordList(date, recordList, 0, null);
                    recordListRequest = null;
                }
            }
            break;
            case Z_GET_RECORD_LIST_FAILED: {
                if (null != recordListRequest && null != recordListRequest.listener) {
                    recordListRequest.listener.onRecordList(recordListRequest.date, null, 0, JsonUtil.getString(result, "reason"));
                    recordListRequest = null;
                }
            }
            break;
            case Z_START_PLAY_OK: {
                super.handleEvent(code, result);
                // Sound is opened only after the parent has handled the start event. A soundState
                // of 3 at this point becomes 1.
                if (soundState == 3) {
                    ClientCore.OpenSound(handle);
                    soundState = 1;
                }
            }
            break;
            case Z_STOP_PLAY_OK: {
                // Talk is reset before the parent handles the stop, so getTalkState already reads
                // 0 afterwards.
                talkState = 0;
                super.handleEvent(code, result);
            }
            break;

            case Z_CHANGE_STREAM_OK: {
                // mediaType changes only when this class asked for the change. The pending slot is
                // freed for the next change either way.
                if (-1 != pendingStreamType) {
                    mediaType = pendingStreamType;
                    pendingStreamType = -1;
                }
                if (null != listener)
                    listener.onStatusChanged(5, true, result);
            }
            break;

            case Z_CHANGE_STREAM_FAILED: {
                if (-1 != pendingStreamType)
                    pendingStreamType = -1;

                if (null != listener)
                    listener.onStatusChanged(5, false, JsonUtil.getString(result, "reason"));
            }
            break;

            case Z_START_TALK_OK: {
                // The event is accepted only after startTalk has set state 1. If stopTalk ran in
                // the meantime, the state is 2 and this success is ignored.
                if (talkState == 1) {
                    talkState = 3;
                    if (null != listener)
                        listener.onStatusChanged(8, true, JsonUtil.getString(result, "desc"));
                }
            }
            break;
            case Z_START_TALK_FAILED: {
                if (talkState == 1) {
                    talkState = 0;
                    if (null != listener)
                        listener.onStatusChanged(8, false, JsonUtil.getString(result, "reason"));
                }
            }
            break;
            case Z_STOP_TALK_OK: {
                if (talkState == 2) {
                    talkState = 0;
                    if (null != listener)
                        listener.onStatusChanged(9, true, result);
                }
            }
            break;
            case Z_STOP_TALK_FAILED: {
                if (talkState == 2) {
                    // A failed stop returns to state 3, so talk data can still be sent.
                    talkState = 3;
                    if (null != listener)
                        listener.onStatusChanged(9, false, JsonUtil.getString(result, "reason"));
                }
            }
            break;
            case Z_SEND_TALK_FAILED: {
                // Send failures are reported only while talking; in any other state they are
                // dropped silently.
                if (talkState == 3) {
                    if (null != listener)
                        listener.onStatusChanged(10, false, JsonUtil.getString(result, "reason"));
                }
            }
            break;

            case Z_PLAY_BROKEN:
                // A broken stream ends any talk session before the parent handles the break.
                talkState = 0;
                super.handleEvent(code, result);
                break;
            default:
                super.handleEvent(code, result);
                break;
        }
    }

    @Override
    protected boolean canStartPlay() {
        // 回放 / 云录 / app云录模式下，恢复中的播放不能重新开始
        switch (playType) {
            // Playback mode refuses to start while playState is 1 or 6. The two cloud modes refuse
            // only at 6. Live mode and any other type use the parent's rule.
            case 1:
                return playState != 1 && playState != 6;
            case 2:
                return playState != 6;
            case 4:
                return playState != 6;
        }
        return super.canStartPlay();
    }

    public boolean isAppCloudMode() {
        return playType == 4;
    }

    public boolean isCloudMode() {
        return playType == 2;
    }

    public boolean isPlaybackMode() {
        return playType == 1;
    }

    /**
     * @return true 是直播模式，否则为 false
     */
    public boolean isLiveMode() {
        return playType == 0;
    }

    /**
     * Uses a half-open test, start ≤ time < end, over video slices only. Outside the two cloud
     * modes, or with no cached slices, it answers false.
     */
    public boolean hasVideoRecordAt(long time) {
        if (!isCloudMode() && !isAppCloudMode())
            return false;

        if (null == cloudRecordInfo || SystemUtils.isListEmpty(cloudRecordInfo.RecordList))
            return false;

        for (RecordSlice rs : cloudRecordInfo.RecordList) {
            if (rs.isVideoRecord() && rs.getStartTime() <= time && time < rs.getEndTime())
                return true;
        }

        return false;
    }

    public void setPrivateStream(boolean flag) {
        privateStream = flag;
    }

    protected void startAppCloudPlayback(long time) {
        // stop() also ends any talk. The listener gets code (1, 1) and playState is 1 before the
        // request is sent.
        stop();
        playState = 1;
        if (null != listener)
            listener.onCodeResult(1, 1);

        requestPlay(new AppCloudPlayRequest(time));
    }

    protected void startCloudPlayback(long time) {
        stop();
        playState = 1;
        if (null != listener)
            listener.onCodeResult(1, 1);

        // The playback address is built once and reused for every later cloud playback on this
        // player.
        if (TextUtils.isEmpty(cloudAddress)) {
            cloudAddress = CloudApi.buildPlaybackUrl(device.cvr_addr, getDeviceId(), 0);
        }
        requestPlay(new CloudPlayRequest(time, cloudAddress));
    }

    /**
     * 开始回放
     *
     * @param time 回放起始时间
     */
    public void startPlaybackAt(long time) {
        // Live mode and any other playType fall through, so nothing happens there.
        switch (playType) {
            case 2:
                startCloudPlayback(time);
                break;
            case 4:
                startAppCloudPlayback(time);
                break;
            case 1:
                startDevicePlayback(TimeUtils.formatUtc(time));
                break;
        }
    }

    protected void startDevicePlayback(String time) {
        // remote is 1 when extension 21 is valid. The request carries the device's UPnP IP and
        // port.
        final DevicePlaybackRequest request = new DevicePlaybackRequest(time, device.isExtendValid(21, false) ? 1 : 0);
        request.set(device.upnp_ip, device.upnp_port);
        requestPlay(request);
    }

    /**
     * 保存当前播放状态
     *
     * @see #restoreState
     */
    @Override
    public void saveState(android.os.Bundle outState) {
        // The cloud slices are saved with the state so that a restore for the same device can seek
        // again without a new query.
        outState.putInt("talk_state", talkState);
        outState.putSerializable("cloud_record", cloudRecordInfo);
        super.saveState(outState);
    }

    /**
     * 恢复播放状态
     *
     * @see #saveState
     */
    @Override
    public void restoreState(android.os.Bundle inState) {
        super.restoreState(inState);
        // The snapshot is used only when it holds cloud records and a device_id equal to this
        // player's device; otherwise the current info is kept.
        if (inState == null || !inState.containsKey("cloud_record") || !inState.containsKey("device_id")
                || !getDeviceId().equals(inState.getString("device_id"))) {
            return;
        }
        cloudRecordInfo = (CloudRecordInfo) inState.getSerializable("cloud_record");
    }

    /**
     * 开始直播
     *
     * @param streamType 直播码流
     *
     * @see #changeStreamType
     */
    public void startLiveStream(int streamType) {
        // The saved stream type overrides the argument unless the stream is private. For example,
        // device "abc" on channel 1 uses the key "videa_media_stream_type_liveabc-1".
        if (!privateStream) {
            streamType = CommonPrefs.getInt("videa_media_stream_type_live" + deviceId + "-" + channel, streamType);
        }

        if (playType != 0)
            return;

        final LiveStreamRequest request = new LiveStreamRequest(streamType);
        request.set(device.upnp_ip, device.upnp_port);
        // Connect type is 2 when relay is preferred, 4 for device types 3 and 8, and 5 for every
        // other type.
        if (preferRelayConnect) {
            request.requestConnectType = 2;
        } else if (device.type() == 3 || device.type() == 8) {
            request.requestConnectType = 4;
        } else {
            request.requestConnectType = 5;
        }
        requestPlay(request);
    }

    /**
     * 切换码率
     *
     * @see #startLiveStream
     */
    public void changeStreamType(int streamType) {
        // The preference is saved before any checks, so it is stored even when the change below is
        // rejected.
        if (playType == 0 && !privateStream)
            CommonPrefs.putInt("videa_media_stream_type_live" + deviceId + "-" + channel, streamType);

        if (handle == -1 || isCloudMode() || isAppCloudMode())
            return;

        // A change is sent only while playState is 3 or 4, with no change pending and a type other
        // than -1.
        if ((playState != 3 && playState != 4) || (-1 != pendingStreamType)
                || streamType == -1)
            return;

        pendingStreamType = streamType;
        ClientCore.ChangeStream(handle, streamType);
    }

    /**
     * 开始通话
     */
    public void startTalk() {
        if (handle == -1 || !isLiveMode())
            return;

        if (playState != 3 || null == device || talkState == 3)
            return;

        // The audio_encrypt flag follows extension 18, which defaults to true when absent. It is
        // set before the talk start call.
        if (device.isExtendValid(18, true)) {
            Logger.logInfoWithTag("DevicePlayer", "audio_encrypt true");
            ClientCore.SetParams(handle, String.format("{\"audio_encrypt\":%d}", 1));
        } else {
            Logger.logInfoWithTag("DevicePlayer", "audio_encrypt false");
            ClientCore.SetParams(handle, String.format("{\"audio_encrypt\":%d}", 0));
        }

        // Device type 2 uses the DVR talk calls, both here and in stopTalk and sendTalkData.
        if (device.type() == 2) {
            ClientCore.StartDVRTalk(handle);
        } else
            ClientCore.StartTalk(handle);
        // The state stays 1 until a START_TALK event moves it to 3 or back to 0.
        talkState = 1;
        if (null != listener) {
            listener.onCodeResult(4, 1);
        }
    }

    /**
     * 停止通话
     */
    public void stopTalk() {
        if (handle == -1 || !isLiveMode() || null == device)
            return;

        // A stop is sent from any of states 1, 2 or 3, which sets state 2 until a STOP_TALK event
        // arrives.
        if (talkState == 0)
            return;

        if (device.type() == 2) {
            ClientCore.StopDVRTalk(handle);
        } else
            ClientCore.StopTalk(handle);
        talkState = 2;
        if (null != listener) {
            listener.onCodeResult(4, 2);
        }
    }

    /**
     * 向设备发送语音通话数据
     *
     * @param data 语音数据
     * @param size 语音数据大小
     */
    public void sendTalkData(byte[] data, int size) {
        if (handle == -1 || !isLiveMode())
            return;

        // Audio is forwarded only while the stream is at playState 3 and talk is at state 3;
        // otherwise the data is dropped.
        if (playState == 3 && null != device && talkState == 3) {
            if (device.type() == 2) {
                ClientCore.DVRTalkSendData(handle, data, size);
            } else
                ClientCore.TalkSendData(handle, data, size);
        }
    }

    @Override
    public void pause() {
        // Pause and resume are ignored in live mode.
        if (isPlaybackMode() || isCloudMode() || isAppCloudMode()) {
            super.pause();
        }
    }

    @Override
    public void resume() {
        if (isPlaybackMode() || isCloudMode() || isAppCloudMode()) {
            super.resume();
        }
    }

    @Override
    public void stop() {
        // Any active talk session is closed first, so that stopping the stream also ends the talk.
        stopTalk();
        super.stop();
    }

    /**
     * 请求指定时间范围的录像日期，需要等回调才能获取录像
     *
     * @param begin    开始时间
     * @param end      结束时间
     * @param callback 记录在列表{@link RecordDateCallback#onRecordDates}
     * @return true 成功，否则 false
     * @see RecordDateCallback
     */
    public boolean requestRecordDates(TimeRange begin, TimeRange end, RecordDateCallback callback) {
        Logger.logInfoWithCaller();
        // Like requestRecordList, this needs playback mode and an open handle. The callback
        // replaces any earlier pending one.
        if (isPlaybackMode() && handle != -1) {
            recordDateCallback = callback;
            if (null != device.upnp_ip && 0 != device.upnp_port) {
                ClientCore.GetRecordDate(handle, device.upnp_ip, device.upnp_port, begin.toString(), end.toString(), device.isExtendValid(21, false) ? 1 : 0);
            } else {
                ClientCore.GetRecordDate(handle, "", 0, begin.toString(), end.toString(), device.isExtendValid(21, false) ? 1 : 0);
            }
            return true;
        }
        return false;
    }

    /**
     * 根据播放进度计算录像时间，越过录像片段之间的空隙
     *
     * @return 对应的录像时间
     */
    public long advanceToNextRecord(long time) {
        // Maps elapsed play time to record time, skipping gaps. For example, with slices A 0–10000
        // and B 20000–30000, StartTime 5000 and time 6000, ret is 11000, which is past A. The
        // forward gap gives adv 10000, so ret becomes 21000, Increment becomes 10000 and CurrSlice
        // becomes B.
        if (null == playbackProgress)
            return 0;
        // Without a current slice, no gap skipping is possible, so the start time plus elapsed
        // time is returned.
        if (null == playbackProgress.CurrSlice) {
            return playbackProgress.StartTime + time;
        }

        long ret = playbackProgress.StartTime + playbackProgress.Increment + time;
        if (playbackProgress.CurrSlice.getStartTime() <= ret && ret <= playbackProgress.CurrSlice.getEndTime())
            return ret;

        long adv = 0;
        boolean forward = (playbackProgress.CurrSlice.getEndTime() < ret);

        // 找到当前下标
        int idx = cloudRecordInfo.RecordList.indexOf(playbackProgress.CurrSlice);

        idx += forward ? 1 : -1;

        while (idx >= 0 && idx < cloudRecordInfo.RecordList.size()) {
            RecordSlice rs = cloudRecordInfo.RecordList.get(idx);
            if (rs.isTypeNormalRecord()) {
                if (forward && ret < rs.getStartTime())
                    adv = rs.getStartTime() - playbackProgress.CurrSlice.getEndTime();
                else if (!forward && rs.getEndTime() < ret)
                    adv = rs.getEndTime() - playbackProgress.CurrSlice.getStartTime();
                else
                    adv = 0;

                // adv stays 0 when this slice does not lie beyond ret. The search then moves on.
                // If no slice qualifies, ret and CurrSlice are left as they were.
                if (adv != 0) {
                    // 找到下一个匹配录象
                    ret = ret + adv;
                    playbackProgress.Increment += adv;
                    playbackProgress.CurrSlice = rs;
                    break;
                }
            }
            if (forward)
                ++idx;
            else
                --idx;
        }

        return ret;
    }

    /**
     * Returns the start of the first main slice in list order that contains time or lies within 15
     * s of it. For example, a slice of 100000–200000 gives 100000 for time 90000 and also for time
     * 210000.
     */
    public long findPlayableRecordTime(long time) {
        if (!isCloudMode() && !isAppCloudMode())
            return time;

        if (null == cloudRecordInfo || SystemUtils.isListEmpty(cloudRecordInfo.RecordList))
            return time;

        for (RecordSlice rs : cloudRecordInfo.RecordList) {
            if (!rs.isTypeMainRecord())
                continue;

            if (rs.getStartTime() <= time && time <= rs.getEndTime()) {
                return rs.getStartTime();
            } else if (rs.getStartTime() > time && rs.getStartTime() - time <= 15 * 1000L) {
                return rs.getStartTime();
            } else if (rs.getEndTime() < time && time - rs.getEndTime() <= 15 * 1000L) {
                return rs.getStartTime();
            }
        }

        return time;
    }

    /**
     * Returns time itself if any slice contains it. Otherwise it returns the earliest slice start
     * in the next 24 h (86,400,000 ms), or 0 if there is none. For example, time 1000 with starts
     * 5000 and 3000 gives 3000.
     */
    public long findNextRecordStart(long time) {
        long ret = 0;
        if (isCloudMode() || isAppCloudMode()) {
            if (null == cloudRecordInfo || SystemUtils.isListEmpty(cloudRecordInfo.RecordList))
                return ret;

            for (RecordSlice rs : cloudRecordInfo.RecordList) {
                if (ret == 0) {
                    if (time >= rs.getStartTime() && time <= rs.getEndTime())
                        ret = time;
                    else if (time <= rs.getStartTime() && rs.getStartTime() <= time + 24 * 3600000)
                        ret = rs.getStartTime();
                }

                if (ret != 0) {
                    if (time >= rs.getStartTime() && time <= rs.getEndTime())
                        ret = time;
                    else if (time <= rs.getStartTime() && rs.getStartTime() <= time + 24 * 3600000 && ret > rs.getStartTime())
                        ret = rs.getStartTime();
                }
            }
        }
        return ret;
    }

    /**
     * Returns the largest slice end from time to time + 24 h. A slice that reaches past the window
     * end makes the result the window end minus 1000 ms. Slices ending before time are ignored,
     * and the result is 0 if nothing matches.
     */
    public long findRecordEndTime(long time) {
        long ret = 0;
        if (isCloudMode() || isAppCloudMode()) {
            if (null == cloudRecordInfo || SystemUtils.isListEmpty(cloudRecordInfo.RecordList))
                return ret;

            for (RecordSlice rs : cloudRecordInfo.RecordList) {
                if (ret == 0) {
                    if (time <= rs.getEndTime() && rs.getEndTime() <= time + 24 * 3600000)
                        ret = rs.getEndTime();
                    else if (rs.getStartTime() <= time + 24 * 3600000 && rs.getEndTime() >= time + 24 * 3600000)
                        ret = time + 24 * 3600000 - 1000;
                }

                if (ret != 0) {
                    if (time <= rs.getEndTime() && rs.getEndTime() <= time + 24 * 3600000) {
                        if (ret < rs.getEndTime())
                            ret = rs.getEndTime();
                    } else if (rs.getStartTime() <= time + 24 * 3600000 && rs.getEndTime() >= time + 24 * 3600000)
                        ret = time + 24 * 3600000 - 1000;
                }
            }
        }
        return ret;
    }

    @Override
    protected void configure(VideoPlayer.StreamConfig config) {
        long time = 0;
        switch (playType) {
            case 1:
                DevicePlaybackRequest request = (DevicePlaybackRequest) config;
                Logger.logInfo("timeout = " + config.timeout + " -- starttime = " + request.starttime + " -- ip = " + request.getIp() + " -- port = " + request.port);
                ClientCore.StartPlayBack(handle, config.timeout, request.starttime, request.getIp(), request.port, config.streamType, request.remote);
                mediaType = config.streamType;
                break;
            case 2:
                CloudPlayRequest cloudPlayRequest = (CloudPlayRequest) config;
                if (null != cloudRecordInfo) {
                    // CurrSlice becomes the first video slice that contains the start. Without
                    // cached info, CurrSlice stays null and no gap skipping happens later.
                    playbackProgress = new PlaybackProgress(cloudPlayRequest.starttime);
                    for (RecordSlice rs : cloudRecordInfo.RecordList) {
                        if (!rs.isVideoRecord())
                            continue;
                        if (rs.getStartTime() <= cloudPlayRequest.starttime
                                && cloudPlayRequest.starttime <= rs.getEndTime()) {
                            playbackProgress.CurrSlice = rs;
                            break;
                        }
                    }
                    // Removes OffsetTime to get the stream's own time. For example, a start of
                    // 36,000,000 with OffsetTime 28,800,000 gives 7,200,000.
                    time = playbackProgress.StartTime - cloudRecordInfo.OffsetTime;
                } else {
                    playbackProgress = new PlaybackProgress(cloudPlayRequest.starttime);
                    time = playbackProgress.StartTime;
                }
                String cloudStartTime = TimeUtils.formatUtc(time);
                // The start time and encrypt=1 are appended to the cached address as fields
                // separated by semicolons.
                String cloudUrl = cloudPlayRequest.url + ";start_time=" + cloudStartTime + ";encrypt=1";
                Logger.logInfo("timeout = " + config.timeout + " -- url = " + cloudUrl);
                ClientCore.StartCloudPlay(handle, config.timeout, cloudUrl);
                mediaType = config.streamType;
                break;
            case 4:
                AppCloudPlayRequest appCloudPlayRequest = (AppCloudPlayRequest) config;

                if (null != cloudRecordInfo) {
                    playbackProgress = new PlaybackProgress(appCloudPlayRequest.starttime);
                    // 找到当前时戳的片段
                    for (RecordSlice rs : cloudRecordInfo.RecordList) {
                        if (!rs.isVideoRecord())
                            continue;
                        if (rs.getStartTime() <= appCloudPlayRequest.starttime
                                && appCloudPlayRequest.starttime <= rs.getEndTime()) {
                            playbackProgress.CurrSlice = rs;
                            break;
                        }
                    }

                    time = playbackProgress.StartTime - cloudRecordInfo.OffsetTime;
                } else {
                    playbackProgress = new PlaybackProgress(appCloudPlayRequest.starttime);
                    time = playbackProgress.StartTime;
                }

                // App cloud playback takes the start time as whole seconds in text form.
                String sTime = time / 1000 + "";
                Logger.logInfo("timeout = " + config.timeout + " -- startTime = " + sTime + " -- offset_seconds = " + device.offset_seconds);
                // The offset is device seconds minus the zone hours in seconds. For example, 28800
                // − 1 × 3600 gives 25200.
                ClientCore.StartAppCloudPlay(handle, config.timeout, sTime, (int) device.offset_seconds - (timeZoneOffset * 3600));
                mediaType = config.streamType;
                break;
            case 0:
                final LiveStreamRequest liveStreamRequest = (LiveStreamRequest) config;
                // Live play passes the connect type chosen in startLiveStream together with the
                // UPnP address.
                ClientCore.StartRealPlay(handle, config.timeout, config.streamType, liveStreamRequest.getIp(), liveStreamRequest.port,
                        liveStreamRequest.requestConnectType);
                mediaType = config.streamType;
                break;
        }
    }
}
