/*
 * Plays a local video file through ClientCore and, separately, looks up a file's recorded start
 * and end clock times. requestVideoInfo registers a one-shot VideoInfoObserver on ServerEngine and
 * then asks ClientCore for the info; the observer matches the reply by file path, calls the
 * VideoInfoCallback and unregisters itself. For playback, createHandle opens a native handle for
 * videoPath, playFile starts it through configure, and handleEvent turns native events into
 * playState changes and listener calls.
 */
package com.cydedex.engine;

import android.text.TextUtils;

import com.draralia.ClientCore;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.common.ClockTime;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;

import org.json.JSONObject;
import org.json.JSONTokener;

public class LocalPlayer extends VideoPlayer
{
	protected String videoPath;  // 播放器需要的操作路径
	private int channel = 0;
	
	public LocalPlayer(String path,int ch)
	{
		super();
		videoPath = path;
		channel = ch;
	}
	
	/**
	 * Static, so it holds no player; it lives from requestVideoInfo until a matching reply or a
	 * failure event, then removes itself from ServerEngine.
	 */
	static class VideoInfoObserver implements GlobalObserver.OnServerObserver
	{
		String videoPath;
		VideoInfoCallback callback = null;
		
		public VideoInfoObserver(String path,VideoInfoCallback info)
		{
			videoPath = path;
			callback  = info;
		}
		
		@Override
		public void onEvent(ZEventCode msgId, String jStr)
		{
			switch(msgId)
			{
			case Z_GET_VIDEO_INFO_OK:
				// An empty reply is ignored and the observer stays registered.
				if(!TextUtils.isEmpty(jStr))
				{
					JSONObject jsonObject = null;
					String file_path = null;  // 过滤是否为想要的视频
					ClockTime begin = null;
					ClockTime end = null;
					boolean result = false;
					
					try
					{
						JSONTokener jsonParser = new JSONTokener(jStr);
						jsonObject = (JSONObject) jsonParser.nextValue();
						file_path  = jsonObject.getString("file_path");
						JSONObject dataInfo = jsonObject.getJSONObject("data");
						int beginHour = dataInfo.getInt("begin_hour");
						int beginMinute = dataInfo.getInt("begin_minute");
						int beginSecond = dataInfo.getInt("begin_second");
						int endHour = dataInfo.getInt("end_hour");
						int endMinute = dataInfo.getInt("end_minute");
						int endSecond = dataInfo.getInt("end_second");
						begin = ClockTime.fromHMS(beginHour, beginMinute, beginSecond);
						end = ClockTime.fromHMS(endHour, endMinute, endSecond);
						result = true;
					}catch(Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						// If parsing failed before file_path was read, file_path is null,
						// equalsIgnoreCase returns false and the observer stays registered without
						// calling back; a reply for another file likewise leaves it waiting.
						if (videoPath.equalsIgnoreCase(file_path))  // 过滤掉请求目录下的其他文件
						{
							if(null != callback)
							{
								// end is passed only when every field parsed; a failure after
								// file_path was read reports false with whatever begin had been
								// set.
								callback.onVideoInfo(result, begin, result ? end : null);
							}
							ServerEngine.getInstance().removeObserver(this);
						}
					}
						
				}
				break;
			case Z_GET_VIDEO_INFO_FAILED:
				// There is no path check here, so any failure event this observer receives ends
				// its request with false.
				if(null != callback)
				{
					callback.onVideoInfo(false, null, null);
				}
				ServerEngine.getInstance().removeObserver(this);
				break;
			default:
				break;
			}
		}
	}

	public static void requestVideoInfo(String videoLocalPath,VideoInfoCallback callback)
	{
		Logger.logInfoWithCaller();
		// An empty or null path returns without registering anything, so the callback is never
		// called.
		if (!TextUtils.isEmpty(videoLocalPath))
		{
			// The observer is added before GetVideoInfo so that a reply arriving right after the
			// call already finds it.
			ServerEngine.getInstance().addObserver(new VideoInfoObserver(videoLocalPath, callback));
			ClientCore.GetVideoInfo(videoLocalPath);
		}
	}

	@Override
	protected int createHandle(int fds) 
	{
		int localHandle = -1;
		if(TextUtils.isEmpty(videoPath))
			return localHandle;
		Logger.logInfo("mVideoPath:"+videoPath+" vType:"+channel);
		// channel 1 passes 1 as the last argument to CreateLocalPlayHandle; every other value
		// passes 0.
		if(channel == 1)
		{
			localHandle = ClientCore.CreateLocalPlayHandle(0, videoPath, this, 1);
		}
		else
		{	
			localHandle = ClientCore.CreateLocalPlayHandle(0, videoPath, this, 0);
		}
		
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
		case Z_PAUSE_PLAY_OK:
			if (playState == 5)
			{
				playState = 4;
			}
			if (listener != null)
				listener.onStatusChanged(3, true, jStr);
			break;
		case Z_RESUME_PLAY_OK:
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
		case Z_START_PLAY_OK:
			super.handleEvent(msgId, jStr);
			// Sound is opened only after the base class has handled the start event.
			openSound();
			break;
		default:
			super.handleEvent(msgId, jStr);
			break;
		}	
	}
	
	public void playFile(String videoLocalPath)
	{
		// Calls made without a handle, or outside playState 0 or 4, are dropped silently with no
		// listener call.
		if (handle != -1 && (playState == 0 || playState == 4))
		{
			// The path is carried in the starttime field of LocalPlayParams and handed to
			// StartLocalPlay.
			configure(new LocalPlayParams(videoLocalPath));
		    playState = 1;
			if(null != listener)
			{
				listener.onCodeResult(1, 1);
			}
		}
	}

	@Override
	protected void configure(StreamConfig params)
	{
		LocalPlayParams localParams = (LocalPlayParams)params;
	    ClientCore.StartLocalPlay(handle, localParams.starttime);
	}

	@Override
	protected void onPlayError(ZEventCode msgId, String jStr){}
	
	class LocalPlayParams extends StreamConfig
	{
		private static final long serialVersionUID = 1L;
		public String starttime = "";
		
		public LocalPlayParams(String starttime)
		{
			this.starttime = starttime;
		}
	}
	
	public interface VideoInfoCallback
	{
		public void onVideoInfo(boolean result,ClockTime begin,ClockTime end);
	}
}
