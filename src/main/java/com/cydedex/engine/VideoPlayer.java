package com.cydedex.engine;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.draralia.ChannelObserver;
import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.callback.ExtendedCallback;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Base class of video player
 */
@SuppressLint("HandlerLeak")
public abstract class VideoPlayer implements ChannelObserver, ConnectionClassManager.ConnectionClassStateChangeListener
{
	/** stream settings passed to configure() */
	static class StreamConfig implements Serializable {
		private static final long serialVersionUID = 1L;

		public StreamConfig (int type)
        {
            streamType = type;
        }

        public StreamConfig ()
        {
        }

        public int timeout = 25000;
		public int streamType = 0;
	}

	/** saved players */
	@SuppressLint("UseSparseArrays") 
	private static HashMap<Integer, VideoPlayer> playersByHandle = new HashMap<Integer, VideoPlayer>();
	public VideoPlayer() {
		super();
	}
	/** play handle, -1 if none */
	protected int handle = -1;
	/** video resolution  */
	protected int videoWidth = 0, videoHeight = 0;
	/** play state: 0 stopped, 1 waiting for play, 2 stopping, 3 playing, 5 paused, 6 resuming */
	protected int playState = 0;
	/** sound state: 0 off, 1 opening, 2 closing, 3 on */
	protected int soundState = 0;
	/** record state: 0 off, 1 starting, 2 stopping, 3 recording */
	private int recordState = 0;
	/** connect type, -1 if unknown */
	protected int connType = -1;
	/** callback to receive play state change event */
	protected ExtendedCallback listener = null;

	protected boolean firstFrameShown = false;

	private long lastEventTime = 0;
	private double playRatio = 0;

	private ConnectionClassManager connectionManager;
	private DeviceBandwidthSampler bandwidthSampler;

	@Override
	public void OnChannelEvent(int eventCode, String msg, int arg2) {
		Logger.logInfo("code = " + eventCode + " -- content = " + msg);
		// The event code travels in arg1 and the content in obj, and handling moves to the
		// handler's thread.
		Message message = handler.obtainMessage(1, msg);
		message.arg1 = eventCode;
		handler.sendMessage(message);
	}

	/**
	 * Built with no Looper argument, so events posted from the channel callbacks are handled on
	 * the thread that created this player.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {// receive play state event

				String content = (String) msg.obj;

				// msg.arg1 must be a valid ZEventCode ordinal; any other value throws
				// ArrayIndexOutOfBoundsException on the handler thread.
				ZEventCode eventCode = ZEventCode.values()[msg.arg1];

				handleEvent(eventCode, content);

				// handleEvent runs first, so the state change is applied before onPlayError. A
				// start failure falls through and also clears firstFrameShown, as the other ending
				// events do. The next frame is then reported as the first one again.
				switch (eventCode) {
				case Z_START_PLAY_FAILED:
					onPlayError(eventCode, content);

				case Z_PLAY_BROKEN:
				case Z_PLAY_FINISH:
				case Z_STOP_PLAY_OK:
				case Z_RESUME_PLAY_FAILED:
				firstFrameShown = false;
					break;
				}

			} else if (msg.what == 2) {
				String content = (String) msg.obj;
				int code = msg.arg1;

				listener.onStatusChanged(code, true, content);
			}

			// This check runs for both message kinds, so a first-frame message (arg1 16) leaves
			// sampling alone. 24 starts bandwidth sampling, and 25, 26 and 27 stop it and reset
			// the collected quality.
			Logger.logInfo("args = " + msg.arg1);

			if (msg.arg1 == 24) {
				bandwidthSampler.startSampling();
			} else if (msg.arg1 == 25 || msg.arg1 == 26
					|| msg.arg1 == 27) {
				bandwidthSampler.stopSampling();
				connectionManager.reset();
				
			}
		}
	};

	/**
	 * Create the play handle
	 * 
	 * @return play handle, -1 on error
	 */
	abstract protected int createHandle(int channelId);

	abstract protected void configure(StreamConfig config);

	protected abstract void onPlayError(ZEventCode code, String content);

	/**
	 * Create the play handle and register the listener
	 * 
	 * @param listener
	 *            the play state change listener
	 */
	public void create (ExtendedCallback listener){
		Logger.logInfoWithCaller();
			
		this.listener = listener;
		// A handle of -1 is not stored in playersByHandle, but the listener still gets code 15
		// below.
		handle = createHandle(0);
		connectionManager = ConnectionClassManager.getInstance();
        bandwidthSampler = DeviceBandwidthSampler.getInstance();

		connectionManager.register(this);

		//save to play list
		if (handle != -1){
			playersByHandle.put(handle, this);
		}

		if (this.listener != null) {
			this.listener.onStatusChanged(15, true, "j_create_device_handle");
		}
	}

	/**
	 * Create the play handle for the given channel and register the listener
	 *
	 * @param listener
	 *            the play state change listener
	 * @param channelId
	 *            the channel passed to createHandle
	 */
	public void createForChannel (ExtendedCallback listener, int channelId){
		Logger.logInfoWithCaller();

		this.listener = listener;
		// Same as create except that the channel id is passed through; create always uses channel
		// 0.
		handle = createHandle(channelId);
		connectionManager = ConnectionClassManager.getInstance();
        bandwidthSampler = DeviceBandwidthSampler.getInstance();

		connectionManager.register(this);

		//save to play list
		if (handle != -1){
			playersByHandle.put(handle, this);
		}

		if (this.listener != null) {
			this.listener.onStatusChanged(15, true, "j_create_device_handle");
		}
	}

	protected void destroy (){
		if (connectionManager != null) {
			connectionManager.remove(this);
		}
		// Recording and playback are stopped before the handle is destroyed. stop runs even when
		// there is no handle.
		stopRecord();
		stop();
		if (handle != -1){
			ClientCore.DestroyHandle(handle);
			playersByHandle.remove(handle);
			handle = -1;
			if (listener != null){
				listener.onStatusChanged(17, false, "j_from_VideoPlayer_onDestroy");
			}
		}

		if (handler != null){
			// Clears the queue, so any event not yet handled is discarded after destroy.
			handler.removeCallbacksAndMessages(null);
		}
	}

	/** Pause playing, skip if not playing */
	public void pause(){
		// Only playing (3) can pause, and the state moves to 5 before the native call.
		if (handle != -1 && playState == 3){
			playState = 5;
			ClientCore.PausePlay(handle);
			if (listener != null){
				listener.onCodeResult(1, playState);
			}
		}
	}

	/** Resume playing */
	public void resume(){
		if (handle != -1 && playState == 4){
			playState = 6;
			ClientCore.ResumePlay(handle);
			if (listener != null){
				listener.onCodeResult(1, playState);
			}
		}
	}

	/** Stop playing */
	public void stop() {
		ClientCore.StopPlay(handle);
		// State 2 is what lets a later Z_STOP_PLAY_OK move the player to 0. That event is ignored
		// in any other state.
		playState = 2;
		if (listener != null){
			listener.onCodeResult(1, 2);
		}
	}

	/** Stop playing and destroy handle, can be rebuilt later  */
	public void release (){
		destroy();
	}


	/** connect type, -1 if unknown */
	public int getConnType() {
		return connType;
	}

	/** get playing state */
	public int getPlayState() {
		return playState;
	}

	@Override
	public void OnRawData(byte[] data, int dataLength, int index) {
		// The first data while waiting (1) counts as playback started. Data in any other
		// non-playing state is dropped.
		if (playState == 1) {// Receiving data, means playing
			playState = 3;
		}
		if (playState == 3 && listener != null) {
			// call back the stream to caller
			listener.onDataBlock(data, dataLength, index);
		}
	}

	@Override
	public void OnVideoData(byte[] data, byte[] u, byte[] v, int width,int height, int stride) {
		if (playState == 1) {// Receiving data, means playing
			playState = 3;

		}
		if (playState == 3 && listener != null) {
			// call back the stream to caller
			if (videoWidth != width || videoHeight != height) {
				videoWidth = width;
				videoHeight = height;
				// notify to listener
				listener.onIntResult(width, height);

				// Holds the callback thread for 10 ms after a size change, before the frame is
				// delivered.
				try {
					// delay
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if(!firstFrameShown){
				Logger.logInfo("receive first frame data");
				firstFrameShown = true;
				// Sent through the handler (what 2, code 16), so the listener hears it on the
				// handler's thread. This happens once per playback, until a stop-type event clears
				// the flag.
				Message message = handler.obtainMessage(2, "j_receive_first_video_frame");
				message.arg1 = 16;
				handler.sendMessage(message);
			}

			listener.onMediaData(data, u, v, stride);

		}
	}

	/**
	 * open audio
	 */
	public void openSound (){
		if (handle != -1 && playState == 3 && soundState == 0){
			ClientCore.OpenSound(handle);
			soundState = 1;
			if (listener != null){
				listener.onCodeResult(2, 1);
			}
		}
	}

	/**
	 * close audio
	 */
	public void closeSound (){
		if (handle != -1 && playState == 3 && soundState == 3){
			ClientCore.CloseSound(handle);
			soundState = 2;
			if (listener != null){
				listener.onCodeResult(2, 2);
			}
		}
	}

	public int getSoundState() {
		return soundState;
	}


	@Override
	public void OnAudioData(byte[] data, int dataLength) {// only chunks up to 320 bytes are passed on
		if (playState == 3){
			// Chunks longer than 320 bytes are dropped, as is all data while sound is not fully on
			// (3).
			if (listener != null && soundState == 3 && dataLength <= 320){
				listener.onBytes(data, dataLength);
			}
		}
	}

	/**
	 * start record(In playing state)
	 *
	 * @param path : the path of record file to start record
	 */
	public void startRecord(String path) {
		if (handle != -1 && playState == 3 && recordState == 0) {
			ClientCore.StartRecord(handle, path, 0);
			recordState = 1;
			if (listener != null) {
				listener.onCodeResult(16, 1);
			}
		}
	}

	/**
	 * stop record
	 */
	public void stopRecord (){
		if (handle != -1 && recordState == 3){
			ClientCore.StopRecord(handle);
			recordState = 2;
			if (listener != null){
				listener.onCodeResult(16, 2);
			}
		}
	}

	/** the record state */
	public int getRecordState() {
		return recordState;
	}

	/**
	 * Save player state
	 * 
	 * @param bundle save state
	 */
	public void saveState(final Bundle bundle){
		bundle.putInt("audio_state", soundState);
	}

	/**
	 * Restore player state
	 *
	 * @param bundle load saved state data
	 */
	public void restoreState(final Bundle bundle){
	}

	/**
	 * Update the player state for a channel event and notify the listener
	 *
	 * @param event the channel event
	 * @param content the event content
	 */
	protected void handleEvent(ZEventCode event, String content) {
		switch (event){
		case Z_START_PLAY_OK:{// play success
			// Start results are only accepted while waiting (1) or already playing (3); results
			// that arrive in any other state are ignored.
			if (playState != 1 && playState != 3){
				break;
			}
			playState = 3;
			String desc = JsonUtil.getString(content, "desc");
			connType = validateConnType(JsonUtil.getInt(content, "conn_type"));
			if (listener != null) {
				listener.onStatusChanged(1, true, desc);
			}
			break;
		}
		case Z_START_PLAY_FAILED: {//start play failed
			if (playState != 1 && playState != 3){
				break;
			}
			playState = 0;
			connType = -1;
			if (listener != null){
				String reason = JsonUtil.getString(content, "reason");
				listener.onStatusChanged(1, false, reason);
			}
			break;
		}
		case Z_PLAY_BROKEN:{// play broken
			// A break from playing returns to waiting (1), so the next data block or
			// Z_START_PLAY_OK marks it as playing again.
			if (playState != 3){
				break;
			}
			playState = 1;
			connType = -1;
			if (listener != null){
				String reason = JsonUtil.getString(content, "reason");
				listener.onErrorMessage(1, reason);
			}
			break;
		}
		case Z_PLAY_FINISH:{// play finished,
			// Finish applies in any state.
			playState = 0;
			connType = -1;
			if (listener != null){
				String desc = JsonUtil.getString(content, "desc");
				listener.onErrorMessage(2, desc);
			}
			break;
		}
		case Z_STOP_PLAY_OK:{//  play stopped
			if (playState != 2){
				break;
			}
			playState = 0;
			if (listener != null){
				String desc = JsonUtil.getString(content, "desc");
				listener.onStatusChanged(2, true, desc);
			}
			break;
		}
		case Z_OPEN_SOUND_OK:{// open sound success
			if (soundState != 1){
				break;
			}
			soundState = 3;
			if (listener != null) {
				listener.onStatusChanged(6, true, content);
			}
			break;
		}
		case Z_OPEN_SOUND_FAILED: {// open sound failed
			if (soundState != 1){
				break;
			}
			soundState = 0;
			if (listener != null){
				String reason = JsonUtil.getString(content, "reason");
				listener.onStatusChanged(6, false, reason);
			}
			break;
		}
		case Z_CLOSE_SOUND_OK:{// close sound success
			if (soundState != 2){
				break;
			}
			soundState = 0;
			if (listener != null) {
				listener.onStatusChanged(7, true, content);
			}
			break;
		}
		case Z_START_RECORD_OK:{// start record success

			if (recordState != 1){
				break;
			}
			recordState = 3;
			if (listener != null) {
				listener.onStatusChanged(13, true, content);
			}
			break;
		}
		case Z_START_RECORD_FAILED:{// start record failed
			if (recordState != 1){
				break;
			}
			recordState = 0;
			if (listener != null){
				String reason = JsonUtil.getString(content, "reason");
				listener.onStatusChanged(13, false, reason);
			}
			break;
		}
		case Z_RECORD_BROKEN: {
			recordState = 0;
			if (listener != null){
				String reason = JsonUtil.getString(content, "reason");
				listener.onErrorMessage(3, reason);
			}
			break;
		}
		case Z_RECORD_OK: {
			recordState = 0;
			if (listener != null){
				String desc = JsonUtil.getString(content, "desc");
				listener.onStatusChanged(14, true, desc);
			}
			break;
		}
		case Z_RECORD_FAILED: {
			recordState = 0;
			if (listener != null){
				String desc = JsonUtil.getString(content, "desc");
				listener.onStatusChanged(14, false, desc);
			}
			break;
		}
		case Z_DESTROY_HANDLE_OK: {//Destroy play handle success
			videoWidth = videoHeight = 0;
			playState = 0;
			soundState = 0;
			connType = -1;
			if (listener != null){
				listener.onStatusChanged(17, true, "");
				// The listener is dropped after this, so no further callbacks reach the caller.
				listener = null;
			}
			break;
		}
		default:
			break;
		}

	}

	protected int validateConnType(final int nCode) {

		Logger.logInfoMessage("连接方式：nCode = " + nCode);
		// The raw code is posted as event 22 before validation, so out-of-range codes are still
		// published.
		PermissionResultPoster.postResult(new EventMessage(22 ,nCode));

		// Only 0 to 4 are kept; anything else becomes -1.
		switch (nCode) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			break;
		default:
			return -1;// unknown connection type
		}
		return nCode;
	}

    @Override
    public void onBandwidthStateChange(ConnectionQuality bandwidthState) {
        Logger.logInfo("bandwidthstate:"+bandwidthState.toString());
    }


	/**
	 * set decode mode
	 *
	 * @param hardwareDecode
	 *            if use hardware decode
	 * @param deviceId
	 *            second argument passed to ClientCore.SetDecodeMode
	 */
	public void setDecodeMode(boolean hardwareDecode, int deviceId) {
		// hardwareDecode is sent as 1 or 0.
		ClientCore.SetDecodeMode(hardwareDecode ? 1 : 0, deviceId);
	}

	@Override
	public void OnRGBData(int[] data, int width, int height, int format) {
		if (playState == 3 && listener != null) {
			// Unlike OnVideoData there is no move from 1 to 3 here, so RGB frames are only passed
			// on once playback is already marked as playing.
			if (videoWidth != width || videoHeight != height) {
				videoWidth = width;
				videoHeight = height;
				// notify to listener
				listener.onIntResult(width, height);
			}
			listener.onIntArray(data, format);
		}
	}

	@Override
	public void OnAbsoluteTime(int time) {
		ExtendedCallback currentListener = listener;
		if (currentListener != null) {
			currentListener.OnAbsoluteTime(time);
		}
	}
}
