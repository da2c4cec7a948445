/*
 * Plays one video URL in landscape on a SurfaceView through a VideoPlayer, with a play/pause
 * button and a seek bar. The URL comes from the intent or from saved state, is saved again in
 * onSaveInstanceState and is opened in onStart; playback pauses in onPause and the player is
 * released in onDestroy. Start and pause do nothing until player.mediaPlayer exists, and the
 * button's selected state follows playing.
 */
package com.cydedex.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.cydedex.R;

public class MediaPlayerActivity extends BaseActivity implements View.OnClickListener {

    private SurfaceView surfaceView;

    ProgressBar progressBar;

    private Button playButton;

    SeekBar seekBar;

    VideoPlayer player;

    private String videoUrl;

    protected void startPlayback() {
        if (player.mediaPlayer != null) {
            playButton.setSelected(true);
            player.mediaPlayer.start();
        }
    }

    protected void pausePlayback() {
        if (player.mediaPlayer != null) {
            playButton.setSelected(false);
            player.mediaPlayer.pause();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == playButton) {
            // Pauses when the video is playing, otherwise starts it.
            if (player.mediaPlayer != null && player.mediaPlayer.isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);

        Intent intent = getIntent();

        videoUrl = intent.getStringExtra("video_url");
        if (videoUrl == null && savedInstanceState != null) {
            videoUrl = savedInstanceState.getString("video_url");
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        surfaceView = (SurfaceView)findViewById(R.id.sur_surface);
        progressBar = (ProgressBar)findViewById(R.id.progress);
        playButton = (Button)findViewById(R.id.txt_play);
        playButton.setOnClickListener(this);
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Touching the bar pauses first, so the drag happens while paused; on release the
                // player seeks to the chosen position and resumes.
                if (player.mediaPlayer != null) {
                    player.mediaPlayer.seekTo(seekBar.getProgress());

                    startPlayback();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                pausePlayback();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The first progress change swaps the loading bar for the seek bar.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                    seekBar.setVisibility(View.VISIBLE);
                }
            }
        });

        player = new VideoPlayer(this, surfaceView);
    }

    @Override
    protected void onDestroy() {
        player.release();
        player = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        pausePlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("video_url", videoUrl);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every onStart, so the video is opened again each time the activity becomes
        // visible.
        player.open(videoUrl);
    }

}
