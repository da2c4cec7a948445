/*
 * Plays one video, local or remote, named by the "video_url" extra, with the action bar hidden and
 * a standard media controller. onCreate takes the url from the intent or from saved state.
 * startPlayback starts the view and attaches listeners for taps, preparation, completion, errors
 * and keys. onSaveInstanceState keeps the url so the screen can be recreated.
 */
package com.cydedex.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;

import com.cydedex.R;
import com.cydedex.support.widget.playview.VideoViewEx;

/**
 * Activity for playing video alarms
 */
public class AlarmPlayMp4Activity extends ActbarActivity {
    private String videoUrl = "";

    /**
     * Starts video playback
     */
    private void startPlayback() {
        View progressBar = findViewById(R.id.player_progress_bar);
        VideoViewEx videoViewEx = (VideoViewEx) findViewById(R.id.play_videoview);
        videoViewEx.setVideoPath(videoUrl);
        MediaController mediaController = new MediaController(this);
        mediaController.setBackgroundResource(R.color.alarm_content_bg);
        videoViewEx.setMediaController(mediaController);
        videoViewEx.start();

        // Taps anywhere on the window go to PlayerTapListener with the controller; the progress
        // bar is handed to the prepared and error listeners.
        getDecorView().setOnClickListener(new PlayerTapListener(this, mediaController));
        videoViewEx.setOnPreparedListener(new PlayerPreparedListener(this, progressBar));
        videoViewEx.setOnCompletionListener(new PlayerCompletionListener(this));
        videoViewEx.setOnErrorListener(new PlayerErrorListener(this, progressBar));
        videoViewEx.setOnKeyListener(new PlayerKeyListener(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_mp4play);

        if (getIntent() != null && getIntent().hasExtra("video_url")) {
            videoUrl = getIntent().getStringExtra("video_url");
        }

        // Saved state is read only when the intent gave no url.
        if (TextUtils.isEmpty(videoUrl) && savedInstanceState != null) {
            videoUrl = savedInstanceState.getString("video_url");
        }

        startPlayback();
        setActbarVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle onSavedInstance) {
        super.onSaveInstanceState(onSavedInstance);
        // Stored with putSerializable but read with getString in onCreate; this works because a
        // String is Serializable and Bundle.getString returns it.
        onSavedInstance.putSerializable("video_url", videoUrl);
    }
}
