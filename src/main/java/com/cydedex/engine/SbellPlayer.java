/*
 * Drives a primary device stream, inherited from DbellPlayer, together with an optional second
 * DevicePlayer built from a second device item. Native events for the primary stream arrive in
 * handleEvent. A start success moves playState from 1 to 3, a start failure or a finish moves it
 * to 0, a broken stream moves it from 3 back to 1, and a stop moves it from 2 to 0; each change is
 * reported to the shared listener, and other events go to the superclass. The secondary player
 * reports through forwardingListener, which passes most callbacks on to the same listener but
 * drops some status and code results. startLiveStream, stop and release each act on both players,
 * primary first.
 */
package com.cydedex.engine;

import android.os.Bundle;
import android.os.Message;

import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.callback.BaseCallback;
import com.cydedex.callback.ExtendedCallback;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;

public class SbellPlayer extends DbellPlayer
{
	/**
	 * Null when constructed without a second device, and release sets it back to null, so every
	 * use checks it first.
	 */
	protected DevicePlayer secondaryPlayer;

	/**
	 * Each callback reads SbellPlayer.this.listener into a local at call time, so a listener set
	 * later is picked up and a null listener drops the event. onBytes is empty, so audio bytes
	 * from the secondary player are not forwarded.
	 */
	final ExtendedCallback forwardingListener = new ExtendedCallback() {
		@Override
		public void OnAbsoluteTime(int time)
		{
			ExtendedCallback listener = SbellPlayer.this.listener;
			if (listener != null)
			{
				listener.OnAbsoluteTime(time);
			}
		}

		@Override
		public void onBytes(byte[] bytes, int key) {
		}

		@Override
		public void onDataBlock(byte[] data, int len, int flag) 
		{
			ExtendedCallback listener = SbellPlayer.this.listener;
			if (listener != null)
			{
				listener.onDataBlock(data, len, flag);
			}
		}

		@Override
		public void onIntResult(int total_size, int large_size) 
		{
			ExtendedCallback listener = SbellPlayer.this.listener;
			if (listener != null)
			{
				listener.onIntResult(total_size, large_size);
			}
		}

		@Override
		public void onErrorMessage(int code, String content) 
		{
			BaseCallback listener = SbellPlayer.this.listener;
			if (listener != null)
			{
				listener.onErrorMessage(code, content);
			}
		}

		@Override
		public void onIntArray(int[] pixel_data, int play_time) 
		{
			ExtendedCallback listener = SbellPlayer.this.listener;
			if (listener != null)
			{
				listener.onIntArray(pixel_data, play_time);
			}
		}

		@Override
		public void onMediaData(byte[] y_data, byte[] u_data, byte[] v_data, int play_time)
		{
			ExtendedCallback listener = SbellPlayer.this.listener;
			if (listener != null)
			{
				listener.onMediaData(y_data, u_data, v_data, play_time);
			}
		}

		@Override
		public void onStatusChanged(int code, boolean is_success, String msg) 
		{
			BaseCallback listener = SbellPlayer.this.listener;
			if (listener != null)
			{
				// Code 1 passes only when is_success is true; codes 15, 17 and 6 through 10 are
				// dropped; any other code passes unchanged. For example (1, false) is swallowed,
				// while (33, true) reaches the listener.
				if (code != 1) {
					if (code == 15 || code == 17) {
						return;
					} else if (code != 6 && code != 7 && code != 8 && code != 9 && code != 10) {
						listener.onStatusChanged(code, is_success, msg);
					} else {
						return;
					}
				} else if (!is_success) {
					return;
				} else {
					listener.onStatusChanged(code, is_success, msg);
				}
			}
		}

		@Override
		public void onCodeResult(int state, int errorType)
		{
			BaseCallback listener = SbellPlayer.this.listener;
			// Code results with state 2, 4 or 32 are dropped; all others, including 32768, pass
			// through.
			if (listener != null && state != 2 && state != 4 && state != 32) {
				listener.onCodeResult(state, errorType);
			}
		}
	};
	public SbellPlayer(DeviceItem devItem1, DeviceItem devItem2)
	{
		this(devItem1, devItem2, 0);
	}

	/**
	 * The first device feeds the inherited primary player; the second, when not null, gets its own
	 * DevicePlayer with the same stream type.
	 */
	public SbellPlayer(DeviceItem devItem1, DeviceItem devItem2, int streamType)
	{
		super(devItem1, streamType);
		if (devItem2 == null)
		{
			this.secondaryPlayer = null;
		}
		else
		{
			this.secondaryPlayer = new DevicePlayer(devItem2, streamType);
		}
	}

	@Override
	protected void handleEvent(final ZEventCode code , final String content) 
	{
		switch (code) 
		{
			case Z_START_PLAY_OK: 
				// Only a pending start (playState 1) moves to 3 and reports status 33 with the
				// "desc" text. The sound step below runs on every start-ok event, even when
				// playState was not 1.
				if (this.playState == 1)
				{
					this.playState = 3;
					String info = JsonUtil.getString(content, "desc");
					this.connType = validateConnType(JsonUtil.getInt(content, "conn_type"));
					if (this.listener != null) 
					{
						this.listener.onStatusChanged(33, true, info);
					}
				}
				// Opens native sound on the handle and sets soundState to 1; soundPending is
				// cleared so a later start reopens sound only if soundEnabled is set.
				if (this.soundPending || this.soundEnabled) 
				{
					this.soundPending = false;
					ClientCore.OpenSound(this.handle);
					this.soundState = 1;
					break;
				}
				break;
			case Z_START_PLAY_FAILED: 
				// A failure counts only while starting: playState returns to 0, connType to -1,
				// and status 33 is reported as failed with the "reason" field.
				if (this.playState == 1)
				{
					this.playState = 0;
					this.connType = -1;
					if (this.listener != null) 
					{
						String reason = JsonUtil.getString(content, "reason");
						this.listener.onStatusChanged(33, false, reason);
					}
				}
				break;
			case Z_PLAY_BROKEN://播放断开
				// A broken stream drops back to 1, not 0, and clears soundState. Only a finish or
				// a stop returns to 0.
				if (this.playState == 3)
				{
					this.playState = 1;
					this.soundState = 0;
					this.connType = -1;
					if (this.listener != null) 
					{
						String desc = JsonUtil.getString(content, "desc");
						this.listener.onErrorMessage(4, desc);
					}
				}
				break;
			case Z_PLAY_FINISH://播放结束
				// A finish from state 3 goes to 0 and reports error 5; unlike a broken stream,
				// soundState is left as it was.
				if (this.playState == 3) 
				{
					this.playState = 0;
					this.connType = -1;
					if (this.listener != null) 
					{
						String desc = JsonUtil.getString(content, "desc");
						this.listener.onErrorMessage(5, desc);
					}
				}
				break;
			case Z_STOP_PLAY_OK: 
				// Only a stop issued by stopPlay (state 2) completes here, returning to 0,
				// clearing soundState and reporting status 34.
				if (this.playState == 2) 
				{
					this.playState = 0;
					this.soundState = 0;
					if (this.listener != null) 
					{
						String desc = JsonUtil.getString(content, "desc");
						this.listener.onStatusChanged(34, true, desc);
					}
				}
				break;
			// Any other event is left to the superclass.
			default:
				super.handleEvent(code, content);
				break;
		}
	}

	@Override
	public void create(ExtendedCallback cb) 
	{
		// The secondary player is created first with forwardingListener, so its callbacks pass
		// through the filters above to this player's listener.
		if (this.secondaryPlayer != null) 
		{
			this.secondaryPlayer.create(this.forwardingListener);
		}
		super.create(cb);
	}

	@Override
	public void release() 
	{
		// The primary is released before the secondary; nulling the field makes later
		// startSecondaryPlay, switchSecondary and create skip it.
		super.release();
		if (this.secondaryPlayer != null) 
		{
			this.secondaryPlayer.release();
			this.secondaryPlayer = null;
		}
	}

	/**
	 * Video, RGB and raw frame callbacks are ignored.
	 */
	@Override
	public void OnVideoData(byte[] yBuffer, byte[] uvBuffer, byte[] vBuffer,
			int frame_id, int param5, int param6) 
	{

	}
	@Override
	public void OnRGBData(int[] argb, int frame_id, int param4, int param5) 
	{

	}
	@Override
	public void OnAudioData(byte[] buffer, int frame_id) 
	{
		// Audio passes only while playing (3), with a listener, and with soundState 3; the 1 set
		// on start is not enough. The first such frame also posts message 2 with arg1 16, once,
		// guarded by firstFrameShown.
		if ((this.playState == 3) && (this.listener != null) && (this.soundState == 3)) 
		{
			if (!this.firstFrameShown) 
			{
				this.firstFrameShown = true;
				Message msg = this.handler.obtainMessage(2, "j_receive_first_audio_frame");
				msg.arg1 = 16;
				this.handler.sendMessage(msg);
			}
			this.listener.onBytes(buffer, frame_id);
		}
	}
	@Override
	public void OnRawData(byte[] data, int param2, int frame_id) 
	{

	}

	@Override
	public void saveState(Bundle bundle) 
	{
		super.saveState(bundle);
	}

	@Override
	public void startLiveStream(int streamType) 
	{
		// The primary starts before the secondary, both with the same stream type.
		startRealPlay(streamType);
		startSecondaryPlay(streamType);
	}

	@Override
	protected void configure(VideoPlayer.StreamConfig streamConfig)
	{
		String ip = this.device.upnp_ip;
		// Port is forced to 0 when ip is null. A non-null ip with upnp_port 0, or a null ip with
		// any port, ends as "" and 0.
		int port = (ip == null) ? 0 : this.device.upnp_port;
		// without a usable port the UPnP address is not passed on
		if (ip == null || port == 0) 
		{
			ip = "";
			port = 0;
		}
		// Callers must pass a SbellPlayRequest; another NetPlayParams type throws
		// ClassCastException.
		SbellPlayRequest requset = (SbellPlayRequest)streamConfig;
		// playType picks the native call: 0 live with the requested connect type, 1 playback with
		// an empty string and a fixed last argument of 0, 2 cloud; any other value starts nothing.
		switch (this.playType) 
		{
			case 0:
				ClientCore.StartRealPlay(this.handle, requset.timeout, requset.streamType, ip, port, requset.requestConnectType);
				break;
			case 1:
				ClientCore.StartPlayBack(this.handle, requset.timeout, "", ip, port, requset.streamType, 0);
				break;
			case 2:
				ClientCore.StartCloudPlay(this.handle, requset.timeout, "");
				break;
		}
	}

	public DevicePlayer getSecondaryPlayer() 
	{
		return this.secondaryPlayer;
	}

	@Override
	public void stop() 
	{
		// Stops talk, then the primary stream, then the secondary through switchSecondary.
		stopTalk();
		stopPlay();
		switchSecondary();
	}

	public void startSecondaryPlay(int streamType) 
	{
		if (this.secondaryPlayer != null)
		{
			this.secondaryPlayer.startLiveStream(streamType);
		}
	}

	public void startRealPlay(int streamType) 
	{
		Logger.logInfoWithCaller();
		SbellPlayRequest request = new SbellPlayRequest(streamType);
		// Connect type 4 reaches StartRealPlay only when playType is 0.
		request.requestConnectType = 4;
		request.set(this.device.upnp_ip, this.device.upnp_port);
		configure(request);
		// configure has already called the native start. onCodeResult(32768, 1) fires only on
		// entering state 1, not on a repeated start.
		int oldPlayState = this.playState;
		// Set to 1 whatever the prior state, so a start while playing (3) also re-enters 1 and
		// fires the code result.
		this.playState = 1;
		if ((this.listener != null) && (oldPlayState != 1))
		{
			this.listener.onCodeResult(32768, 1);
		}
	}

	public void switchSecondary() 
	{
		if (this.secondaryPlayer != null)
		{
			this.secondaryPlayer.stop();
		}
	}

	public void stopPlay() 
	{
		// Only state 3 or 4 is stopped; the state becomes 2 until Z_STOP_PLAY_OK moves it to 0,
		// and onCodeResult(32768, 2) reports the request. In any other state nothing happens.
		if ((this.playState == 3) || (this.playState == 4)) 
		{
			ClientCore.StopPlay(this.handle);
			this.playState = 2;
			if (null != this.listener)
			{
				this.listener.onCodeResult(32768, 2);
			}
		}
	}

	/**
	 * Carries the stream type and the connect type read in configure; the default 0 is replaced by
	 * 4 in startRealPlay.
	 */
	private class SbellPlayRequest extends NetPlayer.NetPlayParams
	{
		private static final long serialVersionUID = 1L;
		public int requestConnectType = 0;
		public SbellPlayRequest(int streamType)
		{
			this.streamType = streamType;
		}
	}
}
