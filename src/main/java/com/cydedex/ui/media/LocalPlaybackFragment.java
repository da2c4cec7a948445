/*
 * Plays recordings stored on the device itself (play mode 1) one day at a time, using the device's
 * clock. loadInitData starts with today. startPlayback marks the start, clears both timelines,
 * requests the day's record slices and, once they arrive, draws them and seeks the player to the
 * earliest one. Action 64 opens a date picker, and its result stops playback and restarts it on
 * the chosen day. updateFrameTime stretches the last slice whenever playback runs past it, so the
 * timelines keep up.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.common.TimeRange;
import com.cydedex.data.LocalRecordSlice;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.widget.timeview.Convertor;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.ui.media.callback.CameraActionView;
import com.cydedex.ui.media.calendar.PlayBackDateSelectActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;

@SuppressLint("ValidFragment")
public class LocalPlaybackFragment extends CameraPlaybackFragment2 {

    /**
     * Dates returned by the picker; null until a picker result provides them.
     */
    private List<TimeRange> dateList = null;
    private TimeRange selectedTime;
    List<LocalRecordSlice> recordSlices = new ArrayList<>();
    /**
     * Starts at Integer.MAX_VALUE so no stretching happens before a record list arrives;
     * afterwards it holds the last slice's end_time.
     */
    long maxEndTime  = 0x7FFFFFFF;

    @Override
    protected int getPlayMode() {
        return 1;
    }

    @Override
    public void updateFrameTime(int frameTime) {
        if (recordSlices == null || recordSlices.isEmpty()) {
            return;
        }


        // the frame runs past the last slice: stretch the slice so the time line keeps up
        if ( frameTime >= maxEndTime) {
            Log.e("aaa","处理特殊情况========================A  ");
            try {
                maxEndTime+=10;
                recordSlices.get(recordSlices.size()-1).end_time+=10;
                List<List<TimeSliceItem>> itemsList = Convertor.localToTime(recordSlices, 0L);
                portTimeView.setSectionByOfftime(itemsList);
                landTimeView.setSectionByOfftime(itemsList);
            }catch (Exception e) {
                Log.e("aaa","处理特殊情况========================B  ");
            }
        }
    }

    protected long getCurrentTime() {
        // Device time is now plus the device offset. Example: offset_seconds -18000 gives five
        // hours earlier.
        return System.currentTimeMillis() + getCurrentDevice().offset_seconds * 1000L;
    }

    public static LocalPlaybackFragment newInstance(DeviceItem deviceItem) {
        LocalPlaybackFragment fragment = new LocalPlaybackFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isTimeInRange() {
        // With no dates or no selection, any time counts as in range. Otherwise selectedTime must
        // compare no earlier than the first entry and no later than the last.
        if (dateList == null) return true;
        if (selectedTime == null) return true;
        if (dateList.size() == 0) return true;

        TimeRange first = dateList.get(0);
        TimeRange current = selectedTime;
        TimeRange last = dateList.get(dateList.size() - 1);

        int flag = current.compareTo(first);
        int flag2 = current.compareTo(last);
        if (flag < 0) {
            return false;
        }

        if (flag2 > 0) {
            return false;
        }

        return true;
    }

    @Override
    protected void loadInitData() {
        long currentTime = getCurrentTime();
        // The shifted time is placed in a GMT zone, so "today" follows the device's local day
        // rather than the phone's.
        TimeRange today = new TimeRange(currentTime, new SimpleTimeZone(0, "GMT"));
        startPlayback(today, true, -1);
    }

    @Override
    public void onDateSelected(TimeRange date) {

    }

    private void startPlayback(TimeRange date, final boolean showNoRecord, final long playTime) {
        // The timelines are cleared with a null section list and set to the day's range before the
        // request, so stale slices never show while the reply is pending.
        setPlaybackStatus(CameraActionView.PlayStatus.STATUS_START_PLAY);
        selectedTime = date;
        DevicePlayer player = (DevicePlayer) getPlayer();
        player.preferRelayConnect();
        List<List<TimeSliceItem>> itemsList = null;
        portTimeView.setSectionByOfftime(itemsList);
        landTimeView.setSectionByOfftime(itemsList);
        portTimeView.setTimeRange(selectedTime, selectedTime.getEndMillis(), selectedTime.getBeginMillis());
        landTimeView.setTimeRange(selectedTime, selectedTime.getEndMillis(), selectedTime.getBeginMillis());

        player.requestRecordList(selectedTime, new DevicePlayer.RecordListCallback() {

            @Override
            public void onRecordList(TimeRange request, List<LocalRecordSlice> list, long total, String message) {
                // A reply for a date other than selectedTime is reported as a failed fetch and
                // leaves the slices and timelines of selectedTime as they are.
                if (!selectedTime.equals(request)) {
                    setPlaybackStatus(CameraActionView.PlayStatus.STATUS_GET_RECORD_FAILED);
                    return;
                }
                if (list != null &&  !list.isEmpty())  {
                    long maxTime = list.get(list.size()-1).end_time;
                    maxEndTime = maxTime;
                    recordSlices = list;
                }

                long first_position = playTime;
                // A null list is reported as a failed fetch.
                if (selectedTime.equals(request) && list != null) {
                    // With playTime -1, the earliest slice start is chosen, clamped to at least 0.
                    // Example: slices starting at 3,600,000 and 7,200,000 give 3,600,000. An empty
                    // list with showNoRecord sets the no-record status.
                    if (!list.isEmpty() && first_position < 0) {
                        // start at the earliest recorded slice
                        for (LocalRecordSlice slice : list) {
                            if (first_position < 0 || slice.getStartTime() < first_position) {
                                first_position = Math.max(slice.getStartTime(), 0L);
                            }
                        }
                    } else if (showNoRecord) {
                        setPlaybackStatus(CameraActionView.PlayStatus.STATUS_NO_RECORD);
                    }
                } else {
                    setPlaybackStatus(CameraActionView.PlayStatus.STATUS_GET_RECORD_FAILED);
                }

                List<List<TimeSliceItem>> itemsList = Convertor.localToTime(list, 0L);

                portTimeView.setSectionByOfftime(itemsList);
                landTimeView.setSectionByOfftime(itemsList);

                if (first_position >= 0) {
                    // Slice times are offsets from the time axis begin. Both timelines scroll to
                    // the absolute time, the player seeks there, any recording stops, and
                    // needRestart is cleared.
                    long seek_time = portTimeView.getTimeAxisView().getBeginTime() + first_position;
                    portTimeView.scrollToTime(seek_time);
                    landTimeView.scrollToTime(seek_time);
                    seekPlayer(seek_time);
                    stopRecord();
                    needRestart = false;
                }

            }
        });
    }

    protected void openDateSelect(TimeRange currentTime) {
        DeviceItem deviceItem = device;
        int channel = channelIndex;

        // Groups and device_type 0 resolve to a hub and its channel. If either is missing, the
        // current device is used with channel 0. Request code 1 is matched in onActivityResult.
        if (device.isGroup() || device.device_type == 0) {
            deviceItem = getCurrentDevice();
            DeviceItem hub = getHubDevice(deviceItem);
            channel = getHubChannel(deviceItem);
            if (hub != null && channel != -1) {
                deviceItem = hub;
            } else {
                channel = 0;
            }
        }
        Intent datePicker = new Intent(activity, PlayBackDateSelectActivity.class);
        datePicker.putExtra("device_item", deviceItem);
        datePicker.putExtra("extra_device_time", currentTime);
        datePicker.putExtra("extra_date_list", (Serializable) dateList);
        datePicker.putExtra("extra_curr_time", selectedTime != null ? selectedTime : currentTime);
        datePicker.putExtra("extra_channel", channel);

        startActivityForResult(datePicker, 1);
    }

    protected void seekPlayer(long millisecond) {
        DevicePlayer player = (DevicePlayer) getPlayer();
        player.startPlaybackAt(millisecond);
    }
    @Override
    public void onMessage(int actionId, Message message) {
        super.onMessage(actionId, message);
        switch (actionId) {
            // Action 64 opens the picker with today according to the device clock.
            case 64:
                long currentTime = getCurrentTime();
                TimeRange today = new TimeRange(currentTime, new SimpleTimeZone(0, "GMT"));
                openDateSelect(today);
                break;
        }
    }
    @Override
    protected boolean initPlayerData(boolean flag) {

        DeviceItem deviceItem = device;
        // The same hub resolution as openDateSelect decides whose ownership, "pb" permission and
        // online state gate playback. Permission is checked before online state.
        if (device.isGroup() || device.device_type == 0) {
            deviceItem = getCurrentDevice();
            DeviceItem hub = getHubDevice(deviceItem);
            int channel = getHubChannel(deviceItem);
            if (hub != null && channel != -1) {
                deviceItem = hub;
            }
        }

        if (!deviceItem.isOwned() && !deviceItem.hasPermission("pb")) {
            setPlaybackStatus(CameraActionView.PlayStatus.STATUS_PERMISSION_LIMITED);
            return false;
        } else if (!deviceItem.isOnline()){
            setPlaybackStatus(CameraActionView.PlayStatus.STATUS_OFFLINE);
            return false;
        }
        return true;
    }

    @Override
    protected boolean shouldSkipStatus(CameraActionView.PlayStatus playStatus) {
        // Pause and resume statuses are skipped while a blocking status is shown, so they cannot
        // replace it.
        if (playStatus == CameraActionView.PlayStatus.STATUS_PAUSE_PLAYING
                || playStatus == CameraActionView.PlayStatus.STATUS_RESUME_PLAYING) {
            if (status == CameraActionView.PlayStatus.STATUS_NOT_SUB_CLOUD_SERVICE
                    || status == CameraActionView.PlayStatus.STATUS_PERMISSION_LIMITED
                    || status == CameraActionView.PlayStatus.STATUS_NO_RECORD_CLOUD
                    || status == CameraActionView.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW
                    || status == CameraActionView.PlayStatus.STATUS_OFFLINE) {
                return true;
            }
        }
        return false;
    }
    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // Both the portrait and landscape media views hide the items selected by this mask.
        portMediaView.setItemsVisibility(134299648, View.GONE);
        landMediaView.setItemsVisibility(134299648, View.GONE);
    }
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.media_fragment_play_local,
                container, false);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The current playback and recording stop before switching. dateList is replaced only if
        // the picker returned one, and playback restarts from the earliest slice of the chosen
        // date.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1:
                    DevicePlayer player = (DevicePlayer) getPlayer();
                    if (player != null) {
                        player.stop();
                        stopRecord();
                    }

                    if (data.hasExtra("extra_date_list")) {
                        dateList = (List<TimeRange>) data.getSerializableExtra("extra_date_list");
                    }

                    if (data.hasExtra("extra_result_date")) {
                        startPlayback((TimeRange) data.getSerializableExtra("extra_result_date"), true, -1);
                    }
                    break;

            }
        }
    }
}
