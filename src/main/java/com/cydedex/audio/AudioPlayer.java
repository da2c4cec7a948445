/*
 * Plays queued PCM audio through a streaming AudioTrack. Each write() copies bytes into an
 * AudioFrame, queues it and makes sure a PlayThread is alive. That thread takes frames, passes
 * them to an optional PcmListener and writes them to the track while playing. stop() on a playing
 * player releases the track and empties the queue, and the next play() builds a new track.
 */
package com.cydedex.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingDeque;

public class AudioPlayer {

	protected AudioConfig config;
	
	protected AudioTrack track;
	protected boolean prepared = false;
	
	protected boolean threadStarted = false;
	protected boolean enabled = true;
	/**
	 * 0 before any track exists, 1 after the track is built or stopped, 2 after play(); the play
	 * thread keeps looping only while this is 2.
	 */
	protected int state = 0;
	protected Thread playThread = null;
	
	protected PcmListener pcmListener = null;
	final LinkedBlockingDeque<AudioFrame> pendingFrames =  new LinkedBlockingDeque<AudioFrame>();

	public AudioPlayer() {
		configure(new AudioConfig(AudioManager.STREAM_MUSIC,
				AudioFormat.CHANNEL_OUT_MONO));
	}

	private void createTrack() {
		if (!prepared) {
			int buffsize = AudioTrack.getMinBufferSize(config.sampleRate,
					config.channelConfig, config.audioFormat);
			track = new AudioTrack(config.streamType, config.sampleRate,
					config.channelConfig, config.audioFormat, buffsize,
					AudioTrack.MODE_STREAM);
			prepared = true;
			state = 1;
		}
	}

	public void stop() {
		if (!prepared || state != 2) {
			return;
		}

		track.stop();
		track.release();
		prepared = false;
		state = 1;
		pendingFrames.clear();
	}

	public void clearQueue() {
		pendingFrames.clear();
	}

	public void setEnabled(boolean enable) {
		enabled = enable;
		if (!enabled) {
			pendingFrames.clear();
		}
	}

	public void configure(AudioConfig cfg) {
		config = cfg;
		createTrack();
	}

	public void write(byte[] buffer, int length) {
		// Frames beyond a queue of 50 are dropped
		if (enabled) {
			// With full 320-byte frames at the default 8000 Hz 16-bit mono, the 50-frame cap holds
			// about one second of audio, and write() never blocks on a full queue.
			if (pendingFrames.size() < 50) {
				pendingFrames.addLast(new AudioFrame(buffer, length));
			}
		}

		// Start the playback thread, or restart it if it has ended
		if (!threadStarted && playThread == null) {
			threadStarted = true;
			playThread = new PlayThread();
			playThread.start();
		} else {
			if (!playThread.isAlive()
					|| playThread.getState() == Thread.State.TERMINATED) {
				playThread = null;
				playThread = new PlayThread();
				playThread.start();
			}
		}
	}

	class PlayThread extends Thread {
		@Override
		public void run() {
			// The do-while takes at least one frame before it checks state; take() blocks until a
			// frame arrives, and once the loop ends the next write() starts a new thread.
			do {
				try {
					AudioFrame frame = pendingFrames.take();
					if (enabled && frame != null) {
						if (pcmListener != null) {
							pcmListener.onPcmData(frame.data, frame.length);
						}
						track.write(frame.data, 0, frame.length);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (state == 2 && !Thread.currentThread().isInterrupted());

		}
	}

	public void setPcmListener(PcmListener listener) {
		pcmListener = listener;
	}

	public void play() {
		createTrack();
		if (prepared && state == 1) {
			if (track != null) {
				track.play();
				state = 2;
			}
		}
	}

	public interface PcmListener {
		public void onPcmData(byte[] buffer, int length);
	}
}
