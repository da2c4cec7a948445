package com.cydedex.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;

/**
 * Audio configuration shared by playback and recording.
 *
 */
@SuppressLint("InlinedApi")
public class AudioConfig {
    /**
     * With the default 16-bit mono format, 8000 Hz gives 16000 bytes per second, so one 320-byte
     * frame is 160 samples, or 20 ms.
     */
    public int sampleRate = 8000;

    // Stream type for playback, audio source for recording
    public int streamType;

    //一般默认为单声道
    public int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

    //音频位数
    public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    public int frameSize = 320;

    /**
     * Only the stream and channel are set here; the rate, format and frame size keep their
     * defaults.
     */
    public AudioConfig(int stream, int channelCnofig) {
        streamType = stream;
        channelConfig = channelCnofig;
    }
}
