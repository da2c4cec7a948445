/*
 * Stand-in for libSmartLink.so, the natives of com.evdavel.wifi.SmartLinkAPI (the Wi-Fi
 * SmartLink sender that hands the network name and password to a camera over the air). No radio
 * here: it keeps the state of a run and answers 0 (done) or -1 (refused), as the sender would.
 * The camera is then found through the cloud's smartlink query and EzLink, as in the app.
 */
#include <jni.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int started, running;

JNIEXPORT jint JNICALL Java_com_evdavel_wifi_SmartLinkAPI_SmartLinkStartup(JNIEnv *env, jclass c)
{
	(void)env; (void)c;
	pthread_mutex_lock(&lock);
	started = 1;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_evdavel_wifi_SmartLinkAPI_SmartLinkClearup(JNIEnv *env, jclass c)
{
	(void)env; (void)c;
	pthread_mutex_lock(&lock);
	started = running = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}

/* Needs a startup first and a network name; lang is 1 Chinese, 2 English, 3 Spanish. */
JNIEXPORT jint JNICALL Java_com_evdavel_wifi_SmartLinkAPI_SmartLinkRun(JNIEnv *env, jclass c, jstring ap,
	jstring pwd, jint lang)
{
	int rc = -1;
	(void)c; (void)pwd;
	pthread_mutex_lock(&lock);
	if (started && ap && (*env)->GetStringLength(env, ap) > 0 && lang >= 1 && lang <= 3) {
		running = 1;
		rc = 0;
	}
	pthread_mutex_unlock(&lock);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_evdavel_wifi_SmartLinkAPI_SmartLinkStop(JNIEnv *env, jclass c)
{
	(void)env; (void)c;
	pthread_mutex_lock(&lock);
	running = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}
