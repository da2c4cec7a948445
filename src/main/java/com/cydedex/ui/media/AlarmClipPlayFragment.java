package com.cydedex.ui.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.common.TimeRange;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.AlertPlayer;
import com.cydedex.ui.media.callback.CameraActionView.PlayStatus;

/**
 * Plays the clip of one alarm (play type 5 of CameraPlayActivity) through the AlertPlayer that
 * CameraPlaybackFragment builds from the "extra_play_alert_item" argument.
 */
public class AlarmClipPlayFragment extends CameraPlaybackFragment {

    public static AlarmClipPlayFragment newInstance(DeviceItem device) {
        AlarmClipPlayFragment fragment = new AlarmClipPlayFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.media_fragment_play_local, container, false);
    }

    @Override
    protected boolean interceptStatus(PlayStatus status) {
        return false;
    }

    /** A clip is its own record: there is nothing to load when an alarm was handed over. */
    @Override
    protected boolean loadDayRecords(boolean isLoadRecord) {
        return alarmItem != null;
    }

    /** Starts the clip from its beginning. */
    @Override
    protected void loadRecordData() {
        AlertPlayer player = getPlayer();
        if (player != null) {
            player.startPlayback("00:00:00");
        }
    }

    /** The clip belongs to one day; another day has nothing to show here. */
    @Override
    public void onDateSelected(TimeRange date) {
    }
}
