/*
 * Base for players that stream from a networked device through ClientCore, sharing handle
 * creation, server-connection handling and PTZ control. createHandle opens the native device
 * handle and registers serverObserver with ServerEngine; destroy removes it. requestPlay sends a
 * request at once when the server is connected or a direct ip and port are known; otherwise it
 * stores the request in pendingRequest and connects, and serverObserver replays or drops it once
 * the connection result arrives.
 */
package com.cydedex.engine;

import android.os.Bundle;
import android.text.TextUtils;

import com.draralia.ClientCore;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.api.ArrayRecordSender;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetPlayer extends VideoPlayer
{
	public interface PtzCallback
	{
		public void onPtzResult(boolean result, String jStr);
	}

	/**
	 * Null when built from a bare device id; the H.265, platform and AES-key steps in createHandle
	 * are then skipped.
	 */
	final protected DeviceItem device;
	
	final protected String deviceId;
	final protected int playType;
	final protected int channel;
	protected int mediaType = -1;
	/**
	 * Holds at most one deferred request; a newer requestPlay while disconnected replaces it.
	 */
	protected StreamConfig pendingRequest = null;
	
	PtzCallback ptzCallback = null;
	GlobalObserver.OnServerObserver serverObserver = new GlobalObserver.OnServerObserver()
	{
		@Override
		public void onEvent(ZEventCode msgId, String jStr)
		{
			switch (msgId)
			{
			case Z_CONN_ACC_SRV_OK:
				// Sends only if a request was deferred; a connection made for any other reason
				// does nothing here.
				if (pendingRequest != null)
				{
					configure(pendingRequest);
					pendingRequest = null;
				}
				break;
			case Z_CONN_ACC_SRV_FAILED:
				// Only playState 1 is reset; the listener hears of the failure only when a request
				// was actually waiting.
				if (playState == 1)
				{
					playState = 0;
					if (pendingRequest != null && listener != null)
					{
						String reason = JsonUtil.getString(jStr, "reason");
						listener.onStatusChanged(1, false, reason);
					}
					pendingRequest = null;
				}
				break;
			default:
				break;
			}
		}		
	};
	
	NetPlayer(DeviceItem devItem, int playtype)
	{
		this(devItem, playtype, 0);
	}
	
	NetPlayer(DeviceItem devItem, int playtype, int channel)
	{
		device   = devItem;
		deviceId = devItem.physical_id;
		this.playType = playtype;
		this.channel = channel;
	}

	NetPlayer(String devId, int playtype)
	{
		this(devId, playtype, 0);
	}
	
	NetPlayer(String devId, int playtype, int channel)
	{
		this.device = null;
		deviceId = devId;
		this.playType = playtype;
		this.channel = channel;
	}
	
	public static ServerEngine getServerEngine()
	{
		return ServerEngine.getInstance();
	}
	
	@Override
	protected int createHandle(int fds)
	{
		int localHandle = -1;
	    if (deviceId != null)
	    {
	    	boolean isOldPlatform = false;
	    	int dec_type = 0;
	        if (this.device != null && this.device.isSupportH265())
			{
	        	dec_type = 1;
	        }
	        	
	    	// A player with no DeviceItem counts as new platform, so the first argument is 0.
	    	if(this.device != null && !this.device.isNewPlatformDevice())
	    		isOldPlatform = true;
	    	Logger.logInfo("CreateDeviceHandle() -- isOldPlatform = " + (isOldPlatform == true ? 1 : 0) +
	    			" -- mDeviceId = " + deviceId + " -- mChannel =  " + channel + " -- mPlayType = " + playType + " -- dec_type = " + dec_type + "  type=" + fds);
	    	// fds picks the decoder argument: 0 uses dec_type (1 for an H.265-capable device), 1
	    	// forces 0 and 2 forces 1; any other value leaves localHandle at -1.
	    	switch(fds)
	    	{
		    	case 0:
		    		localHandle = ClientCore.CreateDeviceHandle(isOldPlatform?1:0, deviceId, channel, this, playType,dec_type);
		    		break;
		    	case 1:
		    		localHandle = ClientCore.CreateDeviceHandle(isOldPlatform?1:0, deviceId, channel, this, playType,0);
		    		break;
		    	case 2:
		    		localHandle = ClientCore.CreateDeviceHandle(isOldPlatform?1:0, deviceId, channel, this, playType,1);
		    		break;
	    	}
	    	
			if (device != null && !SystemUtils.isNullOrEmpty(device.aes_key))
			{
				String aes_key_setting = String.format("{\"aes_key\":\"%s\"}", device.aes_key);
				ClientCore.SetParams(localHandle, aes_key_setting);
			}
	    	// Removed again in destroy; this observer is what lets deferred requests from
	    	// requestPlay proceed.
	    	getServerEngine().addObserver(serverObserver);
	    }
		return localHandle;
	}
	
	@Override
	protected void destroy()
	{
		if (getServerEngine() != null)
		{
			getServerEngine().removeObserver(serverObserver);
		}
		
		super.destroy();
	}
	
	@Override
	protected void handleEvent(ZEventCode msgId, String jStr)
	{
		switch (msgId)
		{
		case Z_PTZ_CONFIG_OK:
			// ptzCallback is not cleared after a result, so later PTZ events also reach the last
			// callback given to configurePtz.
			if (ptzCallback != null)
				ptzCallback.onPtzResult(true, jStr);
			break;
			
		case Z_PTZ_CONFIG_FAILED:
			if (ptzCallback != null)
				ptzCallback.onPtzResult(false, jStr);
			break;
			
		case Z_QUERY_PTZ_PRESET_OK:
			if (ptzCallback != null)
				ptzCallback.onPtzResult(true, jStr);
			break;
			
		case Z_QUERY_PTZ_PRESET_FAILED:
			if (ptzCallback != null)
				ptzCallback.onPtzResult(false, jStr);
			break;
            
        default:
        	super.handleEvent(msgId, jStr);
        	break;
		}	
	}

	protected boolean canStartPlay()
	{
		return playState == 0 || playState == 4;
	}
	
	public void configurePtz(int uid, int config_type, int param, PtzCallback cb)
	{
		// Without a handle or a server connection the callback gets false and an empty string
		// right away, and ptzCallback keeps its old value.
		if (handle != -1 && getServerEngine().isConnected())
		{
			// Replaces any earlier callback, so results of an unfinished earlier PTZ call arrive
			// here too.
			ptzCallback = cb;
			ClientCore.PtzConfig(handle, uid, config_type, param);
		}
		else if (cb != null)
		{
			cb.onPtzResult(false, "");
		}
	}
	
	public int getChannel()
	{
		return channel;
	}
	
	public String getDeviceId()
	{
		return deviceId;
	}
	
	@Override
	public void saveState(Bundle extras)
	{
		extras.putInt("play_type", playType);
		extras.putInt("dev_channel", channel);
		extras.putInt("media_type", mediaType);
		extras.putString("device_id", deviceId);
		extras.putSerializable("device_item", device);
		
		super.saveState(extras);
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public int getPlayType()
	{
		return playType;
	}

	protected void requestPlay(StreamConfig params)
	{
		if (handle != -1 && canStartPlay())
		{
			if (getServerEngine().isConnected())
			{
				configure(params);
			}
			else
			{				
				if (params instanceof NetPlayParams)
				{
					NetPlayParams npp = (NetPlayParams)params;
					// Both a non-empty ip and a nonzero port are needed to skip the server; for
					// example an ip with port 0 still waits for the connection.
					if (!TextUtils.isEmpty(npp.ip) && npp.port != 0)
					{
						configure(params);
					}
					else
					{
						// played once the server connection succeeds
						pendingRequest = params;
						getServerEngine().connect(LoginManager.getLoginInfoLazy());
					}
				}
				else
				{
					pendingRequest = params;
					getServerEngine().connect(LoginManager.getLoginInfoLazy());
				}
			}
		    // playState becomes 1 on all three paths, including the deferred one; lastState is
		    // read after configure, so the listener is skipped if playState is already 1 by then.
		    int lastState = playState;
		    playState = 1;
			if(null != listener && lastState != 1)
			{
				listener.onCodeResult(1, 1);
			}
		}
	}
	
	static class NetPlayParams extends StreamConfig
	{
		private static final long serialVersionUID = 1L;
		protected String ip = "";
		public int port = 0;
		
		public NetPlayParams()
		{
			
		}
		
		public String getIp()
		{
			return ip == null ? "" : ip;
		}
		
		/**
		 * A null ip or a zero port leaves both fields unchanged, so set only ever updates the two
		 * together.
		 */
		public void set(String ip, int port)
		{
			if (ip != null && port != 0)
			{
				this.ip = ip;
				this.port = port;
			}
		}
	}
	
	@Override
	protected void onPlayError(ZEventCode msgId, String jStr)
	{
		if(getPlayType() == 0)
		{
			JSONArray array = new JSONArray();
			try
			{
				array.put(new JSONObject(jStr));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			// msgId.ordinal() depends on ZEventCode's declaration order; a jStr that does not
			// parse as a JSON object sends an empty array.
			ArrayRecordSender.sendRecordsByCode("VOD_FAILED", getDeviceId(), msgId.ordinal(), array);
		}
	}
}
