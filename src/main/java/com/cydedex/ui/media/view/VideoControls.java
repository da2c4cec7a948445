/*
 * Wraps two alternative control bars and a separate fullscreen button, so that callers set icons,
 * listeners and enabled state once and both copies follow. barOne holds play, share, save and
 * fullscreen. barTwo holds play, audio and save, and the separate button is shown and hidden with
 * it. setPlaybackMode switches which set is visible. Any of the three constructor views may be
 * null, and every method skips the buttons that are null.
 */
package com.cydedex.ui.media.view;

import android.view.View;
import android.widget.ImageView;

import com.cydedex.R;

/**
 * 视频控制工具类
 * 管理视频播放、保存、全屏等控制按钮
 */
public class VideoControls {
    private ImageView playButton;
    private ImageView shareButton;
    private ImageView saveButton;
    private ImageView fullscreenButton;
    private View barOne;
    private ImageView videoPlayButton;
    private ImageView videoAudioButton;
    private ImageView videoSaveButton;
    private ImageView videoFullscreenButton;
    private View barTwo;

    /**
     * Buttons are looked up inside their bar, while the third view is itself the fullscreen button
     * and is only cast.
     */
    public VideoControls(View view, View view2, View fullscreenView) {
        barOne = view;
        playButton = barOne != null ? (ImageView) barOne.findViewById(R.id.item_play) : null;
        shareButton = barOne != null ? (ImageView) barOne.findViewById(R.id.item_share) : null;
        saveButton = barOne != null ? (ImageView) barOne.findViewById(R.id.item_save) : null;
        fullscreenButton = barOne != null ? (ImageView) barOne.findViewById(R.id.item_fullscreen) : null;

        barTwo = view2;
        videoPlayButton = barTwo != null ? (ImageView) barTwo.findViewById(R.id.video_btn_play) : null;
        videoAudioButton = barTwo != null ? (ImageView) barTwo.findViewById(R.id.video_btn_audio) : null;
        videoSaveButton = barTwo != null ? (ImageView) barTwo.findViewById(R.id.video_btn_save) : null;
        videoFullscreenButton = (ImageView) fullscreenView;
    }

    /**
     * Share on barOne and audio on barTwo get the same listener, so it has to tell them apart by
     * view id if they should act differently.
     */
    public void setShareAndAudioListener(View.OnClickListener onClickListener) {
        if (shareButton != null) shareButton.setOnClickListener(onClickListener);
        if (videoAudioButton != null) videoAudioButton.setOnClickListener(onClickListener);
    }

    /**
     * true shows barTwo with its fullscreen button and hides barOne; false does the reverse.
     */
    public void setPlaybackMode(boolean playback) {
        if (playback) {
            if (barOne != null) barOne.setVisibility(View.GONE);
            if (barTwo != null) barTwo.setVisibility(View.VISIBLE);
            if (videoFullscreenButton != null) videoFullscreenButton.setVisibility(View.VISIBLE);
        } else {
            if (barOne != null) barOne.setVisibility(View.VISIBLE);
            if (barTwo != null) barTwo.setVisibility(View.GONE);
            if (videoFullscreenButton != null) videoFullscreenButton.setVisibility(View.GONE);
        }
    }

    public void setPlayIcon(int iconRes) {
        if (playButton != null)      playButton.setImageResource(iconRes);
        if (videoPlayButton != null) videoPlayButton.setImageResource(iconRes);
    }

    public void setPlayClickListener(View.OnClickListener onClickListener) {
        if (playButton != null)      playButton.setOnClickListener(onClickListener);
        if (videoPlayButton != null) videoPlayButton.setOnClickListener(onClickListener);
    }

    public void setSaveEnabled(boolean enabled) {
        if (saveButton != null)      saveButton.setEnabled(enabled);
        if (videoSaveButton != null) videoSaveButton.setEnabled(enabled);
    }

    /**
     * Affects only barOne's fullscreen button; the separate one follows setPlaybackMode.
     */
    public void setFullscreenVisibility(int visibility) {
        if (fullscreenButton != null) fullscreenButton.setVisibility(visibility);
    }

    public void setSaveClickListener(View.OnClickListener onClickListener) {
        if (saveButton != null)      saveButton.setOnClickListener(onClickListener);
        if (videoSaveButton != null) videoSaveButton.setOnClickListener(onClickListener);
    }

    public void setFullscreenClickListener(View.OnClickListener onClickListener) {
        if (fullscreenButton != null)      fullscreenButton.setOnClickListener(onClickListener);
        if (videoFullscreenButton != null) videoFullscreenButton.setOnClickListener(onClickListener);
    }
}
