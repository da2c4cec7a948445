package com.cydedex.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.MediaRecorder;

/**
 * @file AudioParam.java
 * @brief Audio param
 * @details This class defines the audio parameters
 */
@SuppressLint("InlinedApi")
public class AudioParam {
	
	/** Audio sample rate */
	public int sampleRate = 8000;
	
	/** Audio encode channel */
	public int channels = 2;
	
	/** Audio presentation encode sample size */
	public int sampleSize = AudioFormat.ENCODING_PCM_16BIT;
	
	/** Audio size of record buffer */
	public int bufferSize = 320;
	
	/** Audio source */
	public int audioSource;
	
	/**
	 * Instantiates a new audio param.
	 * 
	 * @param audioSource the audio source
	 * @param channel the channel
	 */
	public AudioParam(int audioSource, int channel) {
		super();
		this.audioSource = audioSource;
		// Stored as given, without a check; it replaces the default of 2.
		this.channels = channel;
	}
	
	/**
	 * Instantiates a new audio param.
	 */
	public AudioParam() {
		super();
		// The no-argument form records from the microphone and keeps the defaults of 8000 and 320.
		this.audioSource = MediaRecorder.AudioSource.MIC;
	}
}
