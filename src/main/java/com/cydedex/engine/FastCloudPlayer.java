/*
 * Plays cloud-stored recordings of one device through the ClientCore fast cloud player.
 * createHandle opens a native handle for the device id and applies the device AES key and a
 * flash_back setting. startPlayback builds and caches the playback URL and passes it, with the
 * time range, to configure, which sends one JSON request to ClientCore. Native events come back
 * through handleEvent, which moves playState between its numbered values and tells the listener
 * before passing other events to VideoPlayer.
 */
package com.cydedex.engine;

import android.text.TextUtils;

import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.api.CloudApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FastCloudPlayer extends VideoPlayer
{
	/**
	 * Must be non-null, because createHandle and startPlayback read its fields without checking.
	 */
	private DeviceItem device = null;
	private int channel;
	private String deviceId = "";
	/**
	 * Built on the first startPlayback call and reused afterwards, so later changes to the device
	 * address are not picked up.
	 */
	private String playbackUrl = null;
	
	public FastCloudPlayer(DeviceItem testDevice,int testChannel,String testDeviceId)
	{
		super();
		device = testDevice;
		channel = testChannel;
		deviceId = testDeviceId;
	}
	
	@Override
	protected int createHandle(int fds)
	{
		int localHandle = ClientCore.CreateFastCloudPlayHandle(0, deviceId, this, 0);
	    if (!TextUtils.isEmpty(device.aes_key))
		{ 
	    	// set key here.
	    	String aes_key_setting = String.format("{\"aes_key\":\"%s\"}", device.aes_key);
	    	ClientCore.SetParams(localHandle, aes_key_setting);
	    }
		
		int flashBack = 1;
		ClientCore.SetParams(localHandle, String.format("{\"flash_back\":%d}", flashBack));
		
		return localHandle;
	}
	
	@Override
	protected void handleEvent(ZEventCode msgId, String jStr)
	{
		switch (msgId)
		{
		case Z_PLAY_FINISH:
			playState = 0;
			soundState = 0;
			if(null != listener)
			{
				listener.onErrorMessage(2, jStr);
			}
			break;
		case Z_RESUME_PLAY_OK:
			// Only playState 6 moves to 3; from any other state playState is left as is, but the
			// listener is still told the resume succeeded.
			if (playState == 6)
			{
				playState = 3;
			}
			if (listener != null)
				listener.onStatusChanged(4, true, jStr);
			break;
		case Z_RESUME_PLAY_FAILED:
			if (playState == 6)
			{
				playState = 4;
			}
			if (listener != null)
			{
				String reason = JsonUtil.getString(jStr, "reason");
				listener.onStatusChanged(4, false, reason);
			}
			break;
		case Z_PAUSE_PLAY_OK:
			if (playState == 5)
			{
				playState = 4;
			}
			if (listener != null)
				listener.onStatusChanged(3, true, jStr);
			break;
		// Delegates to VideoPlayer exactly like default; unlike LocalPlayer, no sound is opened
		// here.
		case Z_START_PLAY_OK:
			super.handleEvent(msgId, jStr);			
			break;
		default:
			super.handleEvent(msgId, jStr);
			break;
		}	
	}
	
	public void startPlayback(long startTime, long endTime)
	{
	    // playState becomes 1 and the listener is notified even when handle is -1, in which case
	    // no request is sent.
	    playState = 1;
		if(null != listener)
		{
			listener.onCodeResult(1, 1);
		}
		
	    if (TextUtils.isEmpty(playbackUrl))
		{
		    playbackUrl = CloudApi.buildPlaybackUrl(device.cvr_addr, device.physical_id, 0);
		}
	    if (handle != -1)
		{
		    configure(new CloudPlayParams(playbackUrl, startTime, endTime));
		}
	}
	
	@Override
	protected void configure(StreamConfig params) 
	{
		// Only CloudPlayParams is accepted; any other StreamConfig throws ClassCastException.
		CloudPlayParams localParams = (CloudPlayParams)params;
		
		JSONObject jsonObject = new JSONObject();
		try {
			String mBeginTime = TimeUtils.formatUtc(localParams.startTime);
			String mEndTime = TimeUtils.formatUtc(localParams.endTime);
			jsonObject.put("server_url", localParams.serverUrl);
			jsonObject.put("start_time", mBeginTime);
			jsonObject.put("end_time", mEndTime);
			jsonObject.put("encrypt", 1);
			int speed = 2700;
			jsonObject.put("speed", speed);
			
			Logger.logInfo("timeout = " + params.timeout + " -- params = " + jsonObject.toString());
			ClientCore.StartFastCloudPlay(handle, params.timeout, jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Does nothing, so cloud playback errors are not passed to ArrayRecordSender as they are in
	 * NetPlayer.
	 */
	@Override
	protected void onPlayError(ZEventCode msgId, String jStr) 
	{
	}

	class CloudPlayParams extends StreamConfig
	{
		private static final long serialVersionUID = 1L;

		public String serverUrl = "";
		public long startTime;
		public long endTime;
		
		public CloudPlayParams(String url, long start, long end)
		{
			serverUrl = url;
			startTime = start;
			endTime = end;
		}	
	}
}
