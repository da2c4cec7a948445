package com.draralia;

import android.graphics.Bitmap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 客户端 JNI 接口定义.
 */
public class ClientCore
{
	/**
	 * Source retention means the annotation is gone after compilation, and its empty body
	 * restricts nothing. A caller can pass any int, not just PLATFORM_NEW or PLATFORM_OLD.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface PlatformType {

	}


	/**
	 * These values reach native code as plain ints through Initialize, and through
	 * CreateDeviceHandle's unannotated platformType. Changing them changes what the native side
	 * receives.
	 */
	public static final int PLATFORM_NEW = 0;
	public static final int PLATFORM_OLD = 1;



	/**
	 * Like PlatformType, this marker leaves no trace in the class file and checks nothing at
	 * compile time.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface RemoteOperateType {

	}

	/**
	 * Consecutive codes 0 to 11 that cross into native code as ints. New codes go after 11;
	 * renumbering an existing one changes the operation the native side performs.
	 */
	public static final int CMD_QUERY_SD_STATUS			= 0;	/** SD 卡状态查询 */
	public static final int CMD_OPERATE_SD				= 1;  /** 格式化,挂载,卸载 */
	public static final int CMD_RESET					= 2;  /** 远程重启 */
	public static final int CMD_ADD_PRESET_POINT_EX		= 3;  /** 新增预置点 */
	public static final int CMD_MODIFY_PRESET_POINT_EX	= 4;  /** 修改预置点 */
	public static final int CMD_BUZZER					= 5;  /** 蜂鸣器控制 */
	public static final int CMD_SET_DETECTION_AREA		= 6;  /** 设置检测区域 */
	public static final int CMD_GET_DETECTION_AREA		= 7;  /** 查询检测区域 */
	public static final int CMD_WATERING_OPERATION		= 8;  /** 浇水操作 */
	public static final int CMD_DOOR_LOCKS				= 9;  /** 门锁操作 */
	public static final int CMD_GET_CURTAIN                = 10;/** 检测门窗帘状态 */
	public static final int CMD_OPERATE_CURTAIN            = 11;/** 操作门帘 */

	public static final int Z_OK = 0;
	public static final int Z_ERROR = 1;

	// 加载内核依赖的本地库
	static {
		// stlport_shared is the shared C++ runtime and is loaded before the libraries that link
		// against it. If any library is missing, System.loadLibrary throws UnsatisfiedLinkError
		// during class initialization and no method of this class can be used. With default JNI
		// binding, each native symbol is built from the package, class and method name, so
		// renaming any of them fails with UnsatisfiedLinkError on first call.
		System.loadLibrary("stlport_shared");
		System.loadLibrary("jingle");
		System.loadLibrary("core");
	}


	/**
	 * 全局初始化.
	 * <p>
	 * 初始化内核必要的资源并启动长连接子线程,使用前必须调用.
	 *
	 *
	 * @param globalObserver    获取客户端事件的回调.
	 */
	public static native void Initialize(@PlatformType int platformType, GlobalObserver globalObserver,
                                         String appPath, int sdcard);

	/**
	 * 创建设备句柄
	 * <p>
	 * 创建设备对应的句柄，成功返回句柄
	 *
	 * @param userId          用户 ID.
	 * @param deviceId        设备序列号.
	 * @param deviceType      设备类型
	 * @param observer        获取频道事件回调
     * @param channelId       通道ID
     * @param platformType    平台类型
     * @return                句柄
     */
	public static native int CreateDeviceHandle(int userId,
                                                String deviceId, int deviceType, ChannelObserver observer, int channelId, int platformType);

	/**
	 * 云点播句柄.
	 * <p>
	 * 创建云存储点播句柄 userId TF号 channelId 通道号
	 *
	 */
	public static native int CreateFastCloudPlayHandle(int userId, String deviceId, ChannelObserver observer,int channelId);

	/**
	 * 本地播放句柄.
	 * <p>
	 * 创建本地播放句柄
	 *
	 */
	public static native int CreateLocalPlayHandle(int userId, String deviceId, ChannelObserver observer,int channelId);

	/**
	 * 告警消息句柄
	 * <p>
	 * 创建告警消息句柄
	 *
	 */
	public static native int CreateAlertPlayHandle(int userId, String deviceId, ChannelObserver observer, int type);

	/**
	 * 销毁句柄.
	 */
	public static native void DestroyHandle(int handle);

	/**
	 * 反初始化.
	 * <p>
	 * 释放内核所有资源并退出长连接子线程,应用程序退出之前必须调用.
	 *
	 */
	public static native void UnInitialize(int userId);

	/**
	 * 开始实时播放.
	 * <p>
	 * 启动通道、触发建立通道连接并取流.
	 *
	 * @param handle        设备句柄，该句柄由 CreateDeviceHandle 创建.
	 * @param linkType      链接类型( 0:快连 1:桥连接).
	 * @param address       桥地址或者IP地址.
	 * @param decodeMode    解码模式，GPU默认,0 手动解码模式保持默认值（0或1），自动模式参考IPCFeature.
	 */
	public static native void StartRealPlay(int handle, int linkType, //
                                            int streamType, String address,   //
                                            int decodeMode, int channelId);

	/**
	 * 通道暂停播放.
	 * <p>
	 * 通道任务暂停,所有通道设置参数和查询请求必须在暂停后才能执行.
	 *
	 * @param handle        设备句柄，该句柄由 CreateDeviceHandle 创建.
	 */
	public static native void PausePlay(int handle);

	/**
	 * 通道继续播放.
	 * <p>
	 * 通道任务恢复正常.
	 *
	 * @param handle        设备句柄，该句柄由 CreateDeviceHandle 创建.
	 */
	public static native void ResumePlay(int handle);

	/**
	 * 通道停止播放.
	 * <p>
	 * 停止通道,释放线程及链接资源.
	 *
	 * @param handle          设备句柄，该句柄由 CreateDeviceHandle 创建.
	 */
	public static native void StopPlay(int handle);

	/**
	 * 通道切换码流.
	 * <p>
	 * 播放过程中动态切换码流
	 *
	 * @param handle          设备句柄，该句柄由 CreateDeviceHandle 创建.
	 */
	public static native void ChangeStream(int handle, int index);

	/**
	 * 通道开启语音.
	 * <p>
	 * 开启回放时音频的播放
	 *
	 * @param handle        设备句柄，该句柄由 CreateDeviceHandle 创建.
	 * @note 语音控制和对讲不会互斥，可以同时允许
	 */
	public static native void OpenSound(int handle);

	/**
	 * 通道关闭语音.
	 * <p>
	 * 关闭回放时音频的播放.
	 *
	 * @param handle        设备句柄，该句柄由 CreateDeviceHandle 创建.
	 * @note 语音控制和对讲不会互斥，可以同时允许
	 */
	public static native void CloseSound(int handle);

	/**
	 * 通道开启对讲.
	 * <p>
	 * 开启音频采集并发送给设备端
	 *
	 * 如果之前处于录像状态，则对讲时录像数据被丢弃.
	 *
	 * @param handle        设备句柄，该句柄由 CreateDeviceHandle 创建.
	 * @note 语音控制和对讲不会互斥，可以同时允许
	 */
	public static native void StartTalk(int handle);

	/**
	 * 通道停止对讲.
	 * <p>
	 * 停止音频采集，停止录像数据发送给设备端.
	 *
	 * @param handle        设备句柄，该句柄由 CreateDeviceHandle 创建.
	 * @note 语音控制和对讲不会互斥，可以同时允许
	 */
	public static native void StopTalk(int handle);

	/**
	 * 发送对讲数据.
	 *
	 * @param handle        设备句柄，该句柄由 CreateDeviceHandle 创建.
	 * @param data          pcm 数据
	 * @param size          数据大小
	 */
	public static native void TalkSendData(int handle, byte[] data, int size);

	/**
	 * 连接服务器.
	 * <p>
	 * 内核执行连接服务器的动作.
	 * <p>
	 */
	public static native void ConnectServer(int userId, String token);

	/**
	 * 断开服务器.
	 * <p>
	 * 将断开服务器的动作传递给内核执行.
	 *
	 */
	public static native void DisConnectServer(int userId);

	/**
	 * 开始录像.
	 * <p>
	 *
	 * @param filePath 保存录像文件名
	 */
	public static native void StartRecord(int handle, String filePath,int sdcard);

	/**
	 * 停止录像.
	 */
	public static native void StopRecord(int handle);


	/**
	 * 设置解码模式.
	 */
	public static native void SetDecodeMode(int handle, int videoCodeType);

	/**
	 * 设置网络状态
	 */
	public static native void NetworkChanged(int userId);

	/**
	 * 设置参数
	 */
	public static native void SetParams(int userId, String params);
	/*************************************************************************************************************
	 * 本地播放的接口。
	 *************************************************************************************************************/
	/**
	 * 启动本地播放.
	 * <p>
	 *
	 * @param handle 句柄
	 * @param filePath 文件路径（TF卡文件路径）
	 */
	public static native void StartLocalPlay(int handle, String filePath);
	/**回放
	 * 启动设备回放.
	 *
	 * @param channel       通道号( 0: 全部 1~15: 当前所选通道).
	 * @param date          日期( 格式 YYYYMMDD).
	 * @param time          开始时间( 当天偏移秒数).
	 * @param searchType    查询类型
	 * @param enable        存储卡使能,决定播放时是以文件系统还是以回放方式播放.
	 */
	public static native void StartPlayBack(int handle, int channel, String date, String time, int enable, int searchType, int recode);
	/**查询当月回放日期
	 * 查询当月录像列表.
	 * <p>
	 * 批量搜索设备当前月份录像列表
	 *
	 * @param channel       通道号( 0: 全部 1~15: 当前所选通道).
	 * @param date          日期 格式( YYYYMMDD).
	 */
	public static native void GetRecordDate(int handle, String date,int channel,String token,String deviceId,int deviceType);


	/****
	 * 查询当日录制文件列表
	 *
	 */
	public static native void GetRecordList(int handle, String date,int channel,String deviceId,int deviceType);

	/**
	 * 远程操作.
	 * <p>
	 * 将远程操作的动作传递给内核执行.
	 *
	 */
	public static native void RemoteOperation(int userId, int operation, String notePadReq);


	/**
	 * 将h264裸流转换成MP4格式.
	 * <p>
	 */
	public static native void H264toMP4( String path);

	/**
	 * 将h264裸流转换成MP4格式.
	 * <p>
	 */

	public static native void H264ToMP4(String src,String target);

	/**
	 * 扫描局域网设备.
	 * <p>
	 * 局域网开始扫描.
	 *
	 */
	public static native void ScanLanDevices();

	/**
	 * 启动 EzLink 监听.
	 *
	 */
	public static native void StartEzLinkListen(int userId);


	/**
	 * 停止 EzLink 监听.
	 *
	 */
	public static native void StopEzLinkListen();

	/**
	 * Declared void, so nothing comes back here. ZEventCode defines Z_GET_VIDEO_INFO_OK and
	 * Z_GET_VIDEO_INFO_FAILED as the matching outcomes.
	 */
	public static native void GetVideoInfo(String path);


	/**
	 * 开关灯.
	 * <p>
	 * 开关灯
	 *
	 * @param lightMode       有线：0 无线：1 关闭0 打开1
	 * @param lightSwitch   常开0 定时1 动态检测2
	 * @param Brightness    亮度 0~225
	 * @param color         0：彩色  1：黑白（仅网桥有线有效）
	 * @param usrId
	 * @param deviceId
	 */


	public static native void  DoorLightContrl(int handle, int lightMode, int lightSwitch,
											   int Brightness, int color,int isDefault,int usrId,String deviceId,int defaultBrightness);


	/**
	 * 新增预置点.
	 */
	public static native void AddPresetPoint(int handle, String presetInfo);

	/**
	 * 修改预置点.
	 */
	public static native void ModifyPresetPoint(int handle, String presetInfo);

	/**
	 * 开始告警消息播放.
	 */
	public static native void StartAlertPlay(int handle, String deviceId, String alertInfo);

	/**
	 * 开始云存储播放.
	 */
	public static native void StartCloudPlay(int handle, int userId, String recordInfo);

	/**
	 * 快速开始云存储播放.
	 */
	public static native void StartFastCloudPlay(int handle, int userId, String recordInfo);

	/**
	 * Same parameter list as StartFastCloudPlay, but it binds to its own native symbol, so each
	 * method needs its own native implementation.
	 */
	public static native void StartFastCloudPlay2(int handle, int userId, String recordInfo);

	/**
	 * 快速开始播放.
	 * <p>
	 *
	 * @param handle          设备句柄，该句柄由 CreateDeviceHandle 创建.
	 */
	public static native void StartAppCloudPlay(int handle, int userId, String recordInfo,int nStreamId);

	/**
	 * set ptz config.
	 * <p>
	 * @param handle          设备句柄，该句柄由 CreateDeviceHandle 创建.
	 * @param action          1开始,02停止
	 * @param command
	 * @param speed
	 */
	public static native void PtzConfig(int handle, int action, int command, int speed);

	/**
	 * Same four ints as PtzConfig but a separate native function. Nothing shown says PtzConfig's
	 * action values (1 start, 2 stop) carry over here.
	 */
	public static native void PtzConfigEx(int handle, int action, int command, int speed);

	/**
	 * Returns nothing. ZEventCode has Z_QUERY_PTZ_PRESET_OK and Z_QUERY_PTZ_PRESET_FAILED for this
	 * query.
	 */
	public static native void QueryPtzPreset(int handle);

	/**
	 * The y, u and v planes with nW and nH mirror OnVideoData's parameters. Target size w and h is
	 * passed separately from the frame size.
	 */
	public static native int Yuv2Rgb32(byte[] y, byte[] u, byte[] v, int nW, int nH, Bitmap rgb, int w, int h);

	/**
	 * G.711 stores one byte per sample; with 16-bit PCM each sample takes two bytes, so 160 G.711
	 * bytes need a 320-byte pcm array.
	 */
	public static native int G7112PCM(byte[] g711, byte[] pcm);

	/**
	 * The reverse of G7112PCM: with 16-bit PCM, 320 pcm bytes fill 160 G.711 bytes.
	 */
	public static native int PCM2G711(byte[] pcm, byte[] g7111);

	/** 开始语音呼叫播放 */
	public static native void StartCallPlay(int handle,int callType, String voiceDeviceId, int userId, String createTime);

	/** 挂断语音呼叫 */
	public static native void HangUp(int handle);

	/** 拒绝语音呼叫 */
	public static native void RefuseCall(int handle);

	/** 应答语音呼叫 */
	public static native void AnswerCall(int handle);

	/**播放语音提示 */
	public static native void PlayVoice(int handle, String url);

	/**
	 * 开启 DVR 对讲.
	 *
	 * @return void
	 */
	public static native void StartDVRTalk(int value);

	/**
	 * 停止 DVR 对讲.
	 *
	 * @return void
	 */
	public static native void StopDVRTalk(int value);

	/**
	 * 发送 DVR 对讲数据.
	 * @param data
	 *            pcm 数据
	 * @param size
	 *            数据大小
	 * @return void
	 */
	public static native void DVRTalkSendData(int value, byte[] data, int size);


	/**
	 * 远程应答门铃.
	 *
	 * @return void
	 */
	public static native void AnswerDoorbell(int value);
	/**
	 * 设置日志的等级
	 * @param dir 等级目录
	 * @param logLevel 对应的等级
	 * @param logName 日志的名字
	 */
	public static native void SetLogOption(String dir, String logLevel, String logName);
	/**
	 * 获取本地的JNi版本
	 */
	public static native String GetVersion();

	/**
	 * 设置参数到底层
	 * @param userId
	 * @param opcodeParam
	 * */
	public static native void CommonSetDevice(int userId, String opcodeParam);


	/**
	 * 从底层获取参数
	 * @param userId
	 * @param opcodeParam
	 * */
	public static native void CommonGetDevice(int userId, String opcodeParam);


	/**
	 * 触发测试崩溃
	 */

	public static native void TestCrash();


    /**
     * 设置dumpPath
     */

    public static native void InitBreakpad(String dumpPath);


	/**
	 * des encryption Method
	 * @param key 密钥
	 * @param srcBuff 源文件
	 * @param srcSize 大小
	 *  @param enBuff	destbuff
	 */
	public static native int desEncryptEnc(String key, byte[] srcBuff, int srcSize, byte[] enBuff);

	/**
	 * des decryption Method
	 * @param key 密钥
	 * @param srcBuff 源文件
	 * @param srcSize 大小
	 * @param deBuff	destbuff
	 */
	public static native int desEncryptDec(String key, byte[] srcBuff, int srcSize, byte[] deBuff);


    /**
     * 蓝牙配对结果
     * @param status
     */
    public static native void BluetoothPairing(int status);

}
