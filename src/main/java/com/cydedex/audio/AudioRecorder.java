/*
 * Captures microphone PCM on a background thread and hands fixed-size frames to an
 * AudioDataListener. The constructor sets a voice-communication config and builds the AudioRecord.
 * When a recorder exists, start() begins recording and launches a thread running readLoop. pause()
 * stops that thread and the recorder but keeps the recorder for the next start(), while release()
 * frees it. The recording flag is set by start() and cleared by pause() and release(), and it also
 * cuts the inner read loop short.
 */
package com.cydedex.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

@SuppressLint("InlinedApi")
public class AudioRecorder {

	protected AudioConfig config;

	protected AudioRecord audioRecord;

	protected Runnable recordTask;

	protected AudioDataListener dataListener;

	protected Thread recordThread;

	protected int bufferSize;

	protected boolean recording = false;

	public interface AudioDataListener {
		public void onAudioData(byte[] buffer, int length);
	}

	public AudioRecorder(AudioDataListener listener) {
		setConfig(new AudioConfig(AudioSource.VOICE_COMMUNICATION,
				AudioFormat.CHANNEL_CONFIGURATION_MONO));
		init(listener);
	}

	private void init(AudioDataListener listener) {
		dataListener = listener;

		recordTask = new Runnable() {
			@Override
			public void run() {
				try {
					android.os.Process.setThreadPriority(-1);
					readLoop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		createAudioRecord();
	}

	@SuppressLint("InlinedApi")
	private void createAudioRecord() {
		try {
			bufferSize = AudioRecord.getMinBufferSize(config.sampleRate,
					config.channelConfig, config.audioFormat);

			if (null == audioRecord) {
				audioRecord = new AudioRecord(config.streamType,
						config.sampleRate, config.channelConfig,
						config.audioFormat, bufferSize);
			}

			// A recorder that failed to initialize is released and left null, so a later start()
			// does nothing.
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				audioRecord.release();
				audioRecord = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void start() {
		try {
			// Interrupts any earlier read thread; its loop ends the next time it checks the
			// interrupt flag.
			if (recordThread != null) {

				recordThread.interrupt();
				recordThread = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (audioRecord != null) {
				audioRecord.startRecording();
				recording = true;
				recordThread = new Thread(recordTask, "record");
				recordThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void release() {
		recording = false;

		if (recordThread != null) {
			recordThread.interrupt();
			recordThread = null;
		}

		if (audioRecord != null) {
			audioRecord.stop();
			synchronized (audioRecord) {
				audioRecord.release();
			}
			audioRecord = null;
		}
	}

	/**
	 * Unlike release(), this keeps audioRecord so that start() can resume.
	 */
	public void pause() {
		try {
			if (recordThread != null && recording) {
				recordThread.interrupt();
				recordThread = null;
				recording = false;
				if (audioRecord != null) {
					audioRecord.stop();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void readLoop() {
		int target = config.frameSize;
		try {
			while (!Thread.currentThread().isInterrupted()) {
				if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
					byte[] frame = new byte[target];
					int total = 0;

					// Fill the frame until it is full, recording stops or a read fails
					while (total < target && recording == true) {
						int received = audioRecord.read(frame, total, target
								- total);
						if (received <= 0) {
							break;
						}
						total += received;
					}
					if (null != dataListener) {
						dataListener.onAudioData(frame, target);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A recorder left uninitialized, for instance after release(), is dropped and
			// recording is marked off.
			if (audioRecord != null
					&& audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
				audioRecord = null;
				recording = false;
			}
		}
	}

	public void setConfig(AudioConfig cfg) {
		config = cfg;
	}
}
