package com.draralia;

/**
 * Ordinals follow declaration order from 0. Inserting or reordering constants shifts every later
 * ordinal, and any mapping from an int to a constant by position shifts with it.
 */
public enum ZEventCode
{
	Z_CONN_ACC_SRV_OK,
	Z_CONN_ACC_SRV_FAILED,
	Z_CONN_ACC_TOKEN_INVALID,
	Z_CONN_ACC_SRV_BROKEN,
	Z_DISCONN_ACC_SRV_OK,
	Z_RECV_PUSH_ALARM,
	Z_RECV_PUSH_ALARM_BACK,
	Z_RECV_FORCE_OFFLINE,
	Z_RECV_FRIEND_ADD,
	
	Z_REFRESH_DEVLIST,
	Z_MODE_CHANGE,
	Z_CHAT_NEW_MSG,
	Z_RECV_WIFI_SIGNAL,
	Z_RECV_SHARE_OPERATE,
    Z_RECV_COMMON_MSG,

	/***** 局域网相关 *****************/
	Z_SCAN_LAN_DEVICES_OK,

	/**** EzLink 监听 ***************/
	Z_EZ_LINK_LISTEN_OK,
	Z_EZ_LINK_LISTEN_FAILED,
	Z_EZ_LINK_LISTEN_STOP,

	/****** 视频信息 *****************/
	Z_GET_VIDEO_INFO_OK,
	Z_GET_VIDEO_INFO_FAILED,

	Z_GET_MP4_NAME_OK,
	Z_GET_MP4_NAME_FAILED,
	Z_H264_TO_MP4_OK,			/**<h264 转化 MP4 成功>*/
	Z_H264_TO_MP4_FAILED,		/**<h264 转化 MP4 失败>*/

	/******* 全局事件的边界 ************/
	Z_HANDLE_IS_INVALID,
	/**
	 * Constants above this boundary are global events; those below, up to
	 * Z_CHANNEL_EVENT_BOUNDARY, are channel events. By position this boundary is ordinal 26 and
	 * Z_CHANNEL_EVENT_BOUNDARY is 115. Z_HANDLE_IS_INVALID, at 25, falls in the global range.
	 */
	Z_GLOBAL_EVENT_BOUNDARY,

	/**** 播放句柄相关 ****************/
	Z_DESTROY_HANDLE_OK,

	/**** 播放相关 ****************/
	Z_START_PLAY_OK,			/**<开始播放成功>*/
	Z_START_PLAY_FAILED,		/**<开始播放失败>*/
	Z_PLAY_BROKEN,				/**<异常播放错误>*/
	Z_PLAY_FINISH,				/**<播放结束>*/
	Z_PAUSE_PLAY_OK,			/**<暂停播放成功>*/
	Z_RESUME_PLAY_OK,			/**<恢复播放成功>*/
	Z_RESUME_PLAY_FAILED,		/**<恢复播放失败>*/
	Z_STOP_PLAY_OK,				/**<结束播放成功>*/
	Z_CHANGE_STREAM_OK,			/**<切换码流成功>*/
	Z_CHANGE_STREAM_FAILED,		/**<切换码流失败>*/
	Z_OPEN_SOUND_OK,			/**<打开声音成功>*/
	Z_OPEN_SOUND_FAILED,		/**<打开声音失败>*/
	Z_CLOSE_SOUND_OK,			/**<关闭声音成功>*/

	/**** 对讲相关 ****************/
	Z_START_TALK_OK,			/**<开始对讲成功>*/
	Z_START_TALK_FAILED,		/**<开始对讲失败>*/
	Z_STOP_TALK_OK,				/**<关闭对讲成功>*/
	Z_STOP_TALK_FAILED,			/**<关闭对讲失败>*/
	Z_SEND_TALK_FAILED,			/**<发送对讲数据失败>*/

	/**** 查询sd信息 ****************/
	Z_SD_QUERY_OK,				/**<查询 sd 成功>*/
	Z_SD_QUERY_FAILED,			/**<查询 sd 失败>*/

	/**** 操作sd卡 ****************/
	Z_SD_OPERATE_OK,			/**<操作 sd 成功>*/
	Z_SD_OPERATE_FAILED,		/**<操作 sd 失败>*/

	/***** 启动录像 *****************/
	Z_START_RECORD_OK,			/**<开始录像成功>*/
	Z_START_RECORD_FAILED,		/**<开始录像失败>*/
	Z_RECORD_BROKEN,			/**<异常录像错误>*/
	Z_RECORD_OK,				/**<录像结束对外事件>*/
	Z_RECORD_FAILED,

	/***** 录像日期 *****************/
	Z_GET_RECORD_DATE_OK,
	Z_GET_RECORD_DATE_FAILED,

	/****回放录制的文件 *****************/
	Z_GET_RECORD_LIST_OK,
	Z_GET_RECORD_LIST_FAILED,

	/****远程操作设备 *****************/
	Z_LAN_REMOTE_CTRL_OK,
	Z_LAN_REMOTE_CTRL_FAILED,

	/***** 远程开/关灯 *****************/
	Z_DOOR_LIGHT_CONTRL_OK,
	Z_DOOR_LIGHT_CONTRL_FAILED,
	
	/***** PTZ 控制 *****************/
	Z_PTZ_CONFIG_OK,
	Z_PTZ_CONFIG_FAILED,

	/***** PTZ 预置点列表 *****************/
	Z_QUERY_PTZ_PRESET_OK,
	Z_QUERY_PTZ_PRESET_FAILED,

	/****远程应答门铃 *****************/
	Z_ANSWER_DOORBELL_OK,
	Z_ANSWER_DOORBELL_FAILED,
	
	Z_DAYNIGHT_SWITCH_OK,
	Z_DAYNIGHT_SWITCH_FAILED,
	Z_FLIP_VIDEO_IMAGE_OK,
	Z_FLIP_VIDEO_IMAGE_FAILED,
	Z_SET_IRCUT_MODE_OK,
	Z_SET_IRCUT_MODE_FAILED,
	Z_GET_IRCUT_MODE_OK,
	Z_GET_IRCUT_MODE_FAILED,
	Z_SEARCH_ACCESSORY_OK,
	Z_SEARCH_ACCESSORY_FAILED,
	Z_ADD_ACCESSORY_OK,
	Z_ADD_ACCESSORY_FAILED,

	/**** 添加预置点 ****************/
	Z_ADD_PRESET_POINT_OK,
	Z_ADD_PRESET_POINT_FAILED,

	/**** 修改预置点 ****************/
	Z_MODIFY_PRESET_POINT_OK,
	Z_MODIFY_PRESET_POINT_FAILED,

	/**** 远程重启 ****************/
	Z_REMOTE_RESET_OK,
	Z_REMOTE_RESET_FAILED,

	/**** 远程操作蜂鸣器 ****************/
	Z_OPRATE_BUZZER_OK,
	Z_OPRATE_BUZZER_FAILED,

	/**** 远程设置检测区域 ****************/
	Z_SET_DETECTION_AREA_OK,
	Z_SET_DETECTION_AREA_FAILED,
	
	//***** 获取检测区域状态 *******************//
	Z_GET_DETECTION_AREA_OK,
	Z_GET_DETECTION_AREA_FAILED,

	/**** 浇水操作 ****************/
	Z_WATERING_OPERATE_OK,
	Z_WATERING_OPERATE_FAILED,

	/**** 窗帘操作 ****************/
	Z_OPERATE_CURTAIN_OK,
	Z_OPERATE_CURTAIN_FAILED,

	Z_GET_CURTAIN_OK,
	Z_GET_CURTAIN_FAILED,

	/**** 操作门锁 ****************/
	Z_OPRATE_DOORLOCKS_OK,
	Z_OPRATE_DOORLOCKS_FAILED,

    /***** 通用的命令设置 ******/
    Z_COMMON_SET_OK,
    Z_COMMON_SET_FAILED,
    /***** 通用的命令获取 ******/
    Z_COMMON_GET_OK,
    Z_COMMON_GET_FAILED,

	/**** 语音提示 ****************/
	Z_PLAY_VOICE_OK,
	Z_PLAY_VOICE_FAILED,
	
	/**** 应答呼叫 ****************/
	Z_ANSWER_CALL_OK,
	Z_ANSWER_CALL_FAILED,
	
	/**** 拒绝呼叫 ****************/
	Z_REFUSE_CALL_OK,
	Z_REFUSE_CALL_FAILED,
	
	/**** 呼叫挂断 ****************/
	Z_HANGUP_OK,
	Z_HANGUP_FAILED,

    /**** 蓝牙配对 ****************/
    Z_BLUETOOTH_PAIRING_OK,
    /**
     * New channel events belong after this one, before the channel boundary. That keeps them
     * inside the channel range and leaves every earlier ordinal unchanged.
     */
    Z_BLUETOOTH_PAIRING_FAILED,

	/******* 频道事件的边界 ************/
	Z_CHANNEL_EVENT_BOUNDARY,

}
