/*
 * Plays an alarm's video inside a fragment. newInstance stores the AlarmItem in the arguments
 * under "extra_alarm_item", and initViews reads it back from there, so the fragment has to be
 * built through newInstance or with that same key. initViews chooses the source, starts playback
 * and attaches listeners. A tap on the root toggles the media controller, reaching the end or
 * releasing Back closes the page, and a playback error shows a toast instead.
 */
package com.cydedex.ui.event.playback;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.VideoFileManager;
import com.cydedex.support.widget.playview.VideoViewEx;

public class AlarmConverter extends BaseFragment2 {

    private AlarmItem alarmItem;
    private String videoUrl;
    private VideoViewEx videoView;
    private Dialog loadingDialog;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_alarm_play_mp4, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        alarmItem = (AlarmItem) serializeFromArguments("extra_alarm_item");
        videoUrl = alarmItem.video_url;
        // When VideoFileManager reports a stored copy for this URL, that local path replaces the
        // remote address, so playback reads from the device.
        if(VideoFileManager.isPhotoExists(getContext(), alarmItem.video_url)) {
            videoUrl = VideoFileManager.getPhotoPath(alarmItem.video_url);
        }
        loadingDialog = DialogHelper.createLoadingDialog(getContext(), R.string.txt_wait_please);
        videoView = (VideoViewEx) findView(R.id.video_view);
        videoView.setVideoPath(videoUrl);
        final MediaController controller = new MediaController(getContext());
        videoView.setMediaController(controller);
        videoView.start();
        findView(R.id.root_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(controller.isShowing()) {
                    controller.hide();
                } else {
                    controller.show();
                }
            }
        });
        // The loading dialog is dismissed once the source is ready; the isShowing check skips the
        // call when it is not on screen.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if(loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reaching the end of the video closes the page, so the alarm clip plays once.
                closePage();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if(loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                AppUtils.showCenteredToastRes(R.string.tip_media_play_failed);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener, and the page stays open with the toast.
                return true;
            }
        });
        videoView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed on both its down and up events, and the page closes only on the
                // up event, so one press closes it once.
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        closePage();
                    }
                    return true;
                }
                // Returning false lets other keys go on to other handlers.
                return false;
            }
        });
    }

    /**
     * The alarm goes into the argument Bundle because fragment arguments are kept when the
     * fragment is recreated, while plain fields are not.
     */
    public static AlarmConverter newInstance(AlarmItem alarmItem) {
        AlarmConverter fragment = new AlarmConverter();

        Bundle argument = new Bundle();
        argument.putSerializable("extra_alarm_item", alarmItem);
        fragment.setArguments(argument);

        return fragment;
    }
}
