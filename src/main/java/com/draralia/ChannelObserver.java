package com.draralia;

/**
 * Instances are handed to native code through the Create*Handle methods of ClientCore. Native code
 * can call them only by JNI method name and signature, so renaming a method or changing its
 * parameters breaks those callbacks.
 */
public interface ChannelObserver
{
	/**
	 * 时间有更新 	
	 * @param seconds
	 * @return void
	 */
	void OnAbsoluteTime(int seconds);
	
	/**
	 * YUV 播放数据
	 * @param y
	 * @param u
	 * @param v
	 * @param nWidth
	 * @param nHeigth
	 * @param masktoInt
	 * @return void
	 */
	void OnVideoData(byte[] y, byte[] u, byte[] v, int nWidth, int nHeigth, int masktoInt);
	
	/**
	 * RGB 播放数据
	 * @param rgb
	 * @param nWidth
	 * @param nHeigth
	 * @param masktoInt
	 * @return void
	 */
	void OnRGBData(int rgb[], int nWidth, int nHeigth, int masktoInt);
	
	/**
	 * 音频数据
	 * @param pcm
	 * @param size
	 * @return void
	 */
	void OnAudioData(byte[] pcm, int size);

	/**
	 * 频道事件回调
	 * @param event
	 * @param msg
	 * @param value
	 * @return void
	 */
	void OnChannelEvent(int event, String msg, int value);

    void OnRawData(byte[] data, int dataSize, int dataType);
}
