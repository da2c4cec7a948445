package com.draralia;

public class ClientMsgCore {
	public static final int Z_OK = 0;
	public static final int Z_ERROR = 1;

	static {
		System.loadLibrary("stlport_shared");
		System.loadLibrary("jingle");
		System.loadLibrary("msgcore");
	}

	/**
	 * 初始化
	 * 
	 * @param observer
	 *            自定义对象，请查看接口{@link GlobalObserver}
	 */
	public static native void Initialize(GlobalObserver observer);

	/**
	 * 反初始化
	 */
	public static native void UnInitialize();

	/**
	 * log输出设置
	 */
	public static native void SetLogOption(String level0, String level1,
			String level2);

	/**
	 * 获取当前库版本信息
	 */
	public static native String GetVersion();

	/**
	 * 连接逻辑服务器
	 * 
	 * @param strJsonInfo
	 *            JSON格式的连接信息
	 */
	public static native void ConnectServer(String strJsonInfo);

	/**
	 * 断开连接逻辑服务器
	 */
	public static native void DisConnectServer();

	/**
	 * 打开设备逻辑通道
	 * 
	 * @param callback
	 *            消息回调
	 */
	public static native int CreateDeviceHandle(String uuid, int subType,
			ChannelObserver callback, int user_data, int decoder);

	/**
	 * 关闭设备逻辑通道
	 */
	public static native void DestroyHandle(int handle);

	/**
	 * 呼叫对讲时应答
	 * 
	 * @param handle
	 */
	public static native void AnswerCall(int handle);

	/**
	 * 呼叫对讲时挂断
	 * 
	 * @param handle
	 */
	public static native void HangUp(int handle);

	/**
	 * 呼叫对讲时拒绝
	 * 
	 * @param handle
	 */
	public static native void RefuseCall(int handle);

	/**
	 * 播放音频
	 * 
	 * @param handle
	 *            当前句柄
	 * @param file_path
	 *            音频路径
	 */
	public static native void PlayVoice(int handle, String file_path);
}
