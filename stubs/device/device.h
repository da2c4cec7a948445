/*
 * Stand-in for the camera device and its connection server behind the com.draralia natives
 * (ClientCore, ClientMsgCore). Not the real device library: a plain camera that connects,
 * answers each call through the Java observers, sends a few blank YUV420 frames and a little
 * silence, keeps presets and a short SD record list, and accepts talk data.
 * Shared by libcore.so and libmsgcore.so (each gets its own copy of the state).
 */
#ifndef STUB_DEVICE_H
#define STUB_DEVICE_H

#include <jni.h>

/* Ordinals of com.draralia.ZEventCode, in declaration order. */
enum {
	Z_CONN_ACC_SRV_OK, Z_CONN_ACC_SRV_FAILED, Z_CONN_ACC_TOKEN_INVALID, Z_CONN_ACC_SRV_BROKEN,
	Z_DISCONN_ACC_SRV_OK, Z_RECV_PUSH_ALARM, Z_RECV_PUSH_ALARM_BACK, Z_RECV_FORCE_OFFLINE,
	Z_RECV_FRIEND_ADD, Z_REFRESH_DEVLIST, Z_MODE_CHANGE, Z_CHAT_NEW_MSG, Z_RECV_WIFI_SIGNAL,
	Z_RECV_SHARE_OPERATE, Z_RECV_COMMON_MSG, Z_SCAN_LAN_DEVICES_OK, Z_EZ_LINK_LISTEN_OK,
	Z_EZ_LINK_LISTEN_FAILED, Z_EZ_LINK_LISTEN_STOP, Z_GET_VIDEO_INFO_OK, Z_GET_VIDEO_INFO_FAILED,
	Z_GET_MP4_NAME_OK, Z_GET_MP4_NAME_FAILED, Z_H264_TO_MP4_OK, Z_H264_TO_MP4_FAILED,
	Z_HANDLE_IS_INVALID, Z_GLOBAL_EVENT_BOUNDARY,
	Z_DESTROY_HANDLE_OK,
	Z_START_PLAY_OK, Z_START_PLAY_FAILED, Z_PLAY_BROKEN, Z_PLAY_FINISH, Z_PAUSE_PLAY_OK,
	Z_RESUME_PLAY_OK, Z_RESUME_PLAY_FAILED, Z_STOP_PLAY_OK, Z_CHANGE_STREAM_OK,
	Z_CHANGE_STREAM_FAILED, Z_OPEN_SOUND_OK, Z_OPEN_SOUND_FAILED, Z_CLOSE_SOUND_OK,
	Z_START_TALK_OK, Z_START_TALK_FAILED, Z_STOP_TALK_OK, Z_STOP_TALK_FAILED, Z_SEND_TALK_FAILED,
	Z_SD_QUERY_OK, Z_SD_QUERY_FAILED, Z_SD_OPERATE_OK, Z_SD_OPERATE_FAILED,
	Z_START_RECORD_OK, Z_START_RECORD_FAILED, Z_RECORD_BROKEN, Z_RECORD_OK, Z_RECORD_FAILED,
	Z_GET_RECORD_DATE_OK, Z_GET_RECORD_DATE_FAILED, Z_GET_RECORD_LIST_OK, Z_GET_RECORD_LIST_FAILED,
	Z_LAN_REMOTE_CTRL_OK, Z_LAN_REMOTE_CTRL_FAILED, Z_DOOR_LIGHT_CONTRL_OK, Z_DOOR_LIGHT_CONTRL_FAILED,
	Z_PTZ_CONFIG_OK, Z_PTZ_CONFIG_FAILED, Z_QUERY_PTZ_PRESET_OK, Z_QUERY_PTZ_PRESET_FAILED,
	Z_ANSWER_DOORBELL_OK, Z_ANSWER_DOORBELL_FAILED, Z_DAYNIGHT_SWITCH_OK, Z_DAYNIGHT_SWITCH_FAILED,
	Z_FLIP_VIDEO_IMAGE_OK, Z_FLIP_VIDEO_IMAGE_FAILED, Z_SET_IRCUT_MODE_OK, Z_SET_IRCUT_MODE_FAILED,
	Z_GET_IRCUT_MODE_OK, Z_GET_IRCUT_MODE_FAILED, Z_SEARCH_ACCESSORY_OK, Z_SEARCH_ACCESSORY_FAILED,
	Z_ADD_ACCESSORY_OK, Z_ADD_ACCESSORY_FAILED, Z_ADD_PRESET_POINT_OK, Z_ADD_PRESET_POINT_FAILED,
	Z_MODIFY_PRESET_POINT_OK, Z_MODIFY_PRESET_POINT_FAILED, Z_REMOTE_RESET_OK, Z_REMOTE_RESET_FAILED,
	Z_OPRATE_BUZZER_OK, Z_OPRATE_BUZZER_FAILED, Z_SET_DETECTION_AREA_OK, Z_SET_DETECTION_AREA_FAILED,
	Z_GET_DETECTION_AREA_OK, Z_GET_DETECTION_AREA_FAILED, Z_WATERING_OPERATE_OK,
	Z_WATERING_OPERATE_FAILED, Z_OPERATE_CURTAIN_OK, Z_OPERATE_CURTAIN_FAILED, Z_GET_CURTAIN_OK,
	Z_GET_CURTAIN_FAILED, Z_OPRATE_DOORLOCKS_OK, Z_OPRATE_DOORLOCKS_FAILED, Z_COMMON_SET_OK,
	Z_COMMON_SET_FAILED, Z_COMMON_GET_OK, Z_COMMON_GET_FAILED, Z_PLAY_VOICE_OK, Z_PLAY_VOICE_FAILED,
	Z_ANSWER_CALL_OK, Z_ANSWER_CALL_FAILED, Z_REFUSE_CALL_OK, Z_REFUSE_CALL_FAILED, Z_HANGUP_OK,
	Z_HANGUP_FAILED, Z_BLUETOOTH_PAIRING_OK, Z_BLUETOOTH_PAIRING_FAILED, Z_CHANNEL_EVENT_BOUNDARY
};

/* What a handle plays; the first values are the play types NetPlayer passes. */
enum { KIND_LIVE = 0, KIND_SD = 1, KIND_CLOUD = 2, KIND_SETTING = 3, KIND_APP_CLOUD = 4,
	KIND_FLASH = 5, KIND_LOCAL = 10, KIND_ALERT = 11, KIND_FAST_CLOUD = 12, KIND_CALL = 13 };

#define VIDEO_W 640
#define VIDEO_H 360

void dev_onload(JavaVM *vm);
/* Global observer: an object with void OnGlobalEvent(int, String). NULL clears it. */
void dev_set_global_observer(JNIEnv *env, int platform, jobject observer);
/* A channel observer (com.draralia.ChannelObserver); returns the handle (>= 1), or -1. */
int dev_handle_new(JNIEnv *env, jobject observer, const char *device_id, int kind);
void dev_handle_free(JNIEnv *env, int h);
int dev_handle_valid(int h);
int dev_handle_gen(int h); /* -1 when the handle is not in use */
const char *dev_handle_device(int h); /* device id of a valid handle, "" otherwise */
int dev_handle_kind(int h);

/* Queue an event for the native thread; json is copied. */
void dev_global(int code, const char *json);
/* A global event for the observer of one platform (0 new, 1 old). */
void dev_global_to(int platform, int code, const char *json);
void dev_channel(int h, int code, const char *json);
/* Call a channel observer right away, on the calling thread. */
void dev_channel_now(JNIEnv *env, int h, int code, const char *json);

/* Streams: start sends a few blank frames (then Z_PLAY_FINISH when finish is set). Frame times
 * count in seconds from time_base; a negative time_base goes on from the last frame sent. */
void dev_play_start(int h, int finish, int time_base);
void dev_play_stop(int h);
void dev_sound(int h, int on);
void dev_talk(int h, int on);
int dev_talking(int h);
void dev_talk_bytes(int h, int n);

/* Recording of the live stream into a raw H.264/H.265 file (written with ffmpeg at stop). */
int dev_record_start(int h, const char *path);
void dev_record_stop(int h);

/* Runs fn(a, b) later on the native thread; a and b are copied. */
void dev_later(int delay_ms, void (*fn)(const char *a, const char *b), const char *a, const char *b);
void dev_cancel_later(void (*fn)(const char *a, const char *b));

/* Presets kept per device id, in memory. */
int dev_preset_add(const char *device_id, const char *name, const char *bind);
int dev_preset_rename(const char *device_id, const char *name, const char *new_name, const char *bind);
void dev_preset_json(const char *device_id, char *out, int size);

/* The device the LAN scan and EzLink find: system property cydedex.device.id, else env
 * CYDEDEX_DEVICE_ID, else a fixed id. dev_lan_refresh reads them (on a Java thread). */
void dev_lan_refresh(JNIEnv *env);
const char *dev_lan_device_id(void);
void dev_lan_json(char *out, int size);

/* Small helpers. */
int json_str(const char *json, const char *key, char *out, int size);
long long json_num(const char *json, const char *key, long long dflt);
void json_escape(const char *in, char *out, int size);
char *jstr(JNIEnv *env, jstring s); /* malloc'd UTF-8 copy, "" for null */
int run_ffmpeg(const char *const argv[]);
int write_blank_clip(const char *path, int seconds);

#endif
