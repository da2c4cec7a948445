/*
 * Stand-in for libmsgcore.so, the natives of com.draralia.ClientMsgCore (the camera's message
 * link for doorbell calls; a host, not rebuilt). It connects, opens a handle per device and
 * answers calls through the observers like the ClientCore stand-in. Not the maker's library.
 */
#define _GNU_SOURCE
#include "device.h"

#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_draralia_ClientMsgCore_##name
#define OK_JSON "{\"desc\":\"ok\",\"result\":0}"

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void)reserved;
	dev_onload(vm);
	return JNI_VERSION_1_6;
}

JNIEXPORT void FN(Initialize)(JNIEnv *env, jclass c, jobject observer)
{
	(void)c;
	dev_set_global_observer(env, 0, observer);
}

JNIEXPORT void FN(UnInitialize)(JNIEnv *env, jclass c)
{
	(void)c;
	dev_set_global_observer(env, 0, NULL);
}

JNIEXPORT void FN(SetLogOption)(JNIEnv *env, jclass c, jstring a, jstring b, jstring d)
{
	(void)env; (void)c; (void)a; (void)b; (void)d;
}

JNIEXPORT jstring FN(GetVersion)(JNIEnv *env, jclass c)
{
	(void)c;
	return (*env)->NewStringUTF(env, "1.0.0-stub");
}

/* The connection JSON carries token_id; without one the token is refused. */
JNIEXPORT void FN(ConnectServer)(JNIEnv *env, jclass c, jstring info)
{
	char *p = jstr(env, info), token[256];
	(void)c;
	if (json_str(p, "token_id", token, sizeof token) == 0 && token[0] && strcmp(token, "null"))
		dev_global(Z_CONN_ACC_SRV_OK, "{\"desc\":\"connected\",\"result\":0}");
	else
		dev_global(Z_CONN_ACC_TOKEN_INVALID, "{\"reason\":\"token invalid\",\"result\":1}");
	free(p);
}

JNIEXPORT void FN(DisConnectServer)(JNIEnv *env, jclass c)
{
	(void)env; (void)c;
	dev_global(Z_DISCONN_ACC_SRV_OK, "{\"desc\":\"disconnected\",\"result\":0}");
}

JNIEXPORT jint FN(CreateDeviceHandle)(JNIEnv *env, jclass c, jstring uuid, jint subType, jobject callback,
	jint userData, jint decoder)
{
	char *d = jstr(env, uuid);
	int h;
	(void)c; (void)subType; (void)userData; (void)decoder;
	h = dev_handle_new(env, callback, d, KIND_CALL);
	free(d);
	return h;
}

JNIEXPORT void FN(DestroyHandle)(JNIEnv *env, jclass c, jint h)
{
	(void)c;
	if (!dev_handle_valid(h))
		return;
	dev_play_stop(h);
	dev_channel_now(env, h, Z_DESTROY_HANDLE_OK, OK_JSON);
	dev_handle_free(env, h);
}

/* Answering opens the call: talk is on and a few blank frames and silence come. */
JNIEXPORT void FN(AnswerCall)(JNIEnv *env, jclass c, jint h)
{
	(void)env; (void)c;
	if (!dev_handle_valid(h))
		return;
	dev_talk(h, 1);
	dev_channel(h, Z_ANSWER_CALL_OK, OK_JSON);
	dev_play_start(h, 0, 0);
	dev_sound(h, 1);
}

JNIEXPORT void FN(HangUp)(JNIEnv *env, jclass c, jint h)
{
	(void)env; (void)c;
	if (!dev_handle_valid(h))
		return;
	dev_play_stop(h);
	dev_channel(h, Z_HANGUP_OK, OK_JSON);
}

JNIEXPORT void FN(RefuseCall)(JNIEnv *env, jclass c, jint h)
{
	(void)env; (void)c;
	if (!dev_handle_valid(h))
		return;
	dev_play_stop(h);
	dev_channel(h, Z_REFUSE_CALL_OK, OK_JSON);
}

JNIEXPORT void FN(PlayVoice)(JNIEnv *env, jclass c, jint h, jstring path)
{
	(void)env; (void)c; (void)path;
	if (dev_handle_valid(h))
		dev_channel(h, Z_PLAY_VOICE_OK, OK_JSON);
}
