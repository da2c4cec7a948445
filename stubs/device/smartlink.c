/*
 * Stand-in for libSmartLink.so, the natives of com.evdavel.wifi.SmartLinkAPI (the Wi-Fi
 * SmartLink sender that hands the network name and password to a camera over the air). No radio
 * here: it keeps the state of a run and answers 0 (done) or -1 (refused), as the sender would.
 * While a run lasts it sends the network name and password (split by a NUL) once a second as a
 * datagram to 127.0.0.1:18088, which stands for the air: a camera being set up listens there
 * (cloud.Camera in the tests). The camera is then found through the cloud's smartlink query and
 * EzLink, as in the app.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define AIR_PORT 18088

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int started, running, sending;
static char air[512];
static int air_len;

static void *send_air(void *arg)
{
	struct sockaddr_in to;
	int fd = socket(AF_INET, SOCK_DGRAM, 0);
	(void)arg;
	memset(&to, 0, sizeof to);
	to.sin_family = AF_INET;
	to.sin_port = htons(AIR_PORT);
	to.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	for (;;) {
		pthread_mutex_lock(&lock);
		if (!running) {
			sending = 0;
			pthread_mutex_unlock(&lock);
			break;
		}
		if (fd >= 0)
			sendto(fd, air, air_len, 0, (struct sockaddr *)&to, sizeof to);
		pthread_mutex_unlock(&lock);
		sleep(1);
	}
	if (fd >= 0)
		close(fd);
	return NULL;
}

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
	(void)c;
	pthread_mutex_lock(&lock);
	if (started && ap && (*env)->GetStringLength(env, ap) > 0 && lang >= 1 && lang <= 3) {
		const char *a = (*env)->GetStringUTFChars(env, ap, NULL);
		const char *p = pwd ? (*env)->GetStringUTFChars(env, pwd, NULL) : "";
		air_len = snprintf(air, sizeof air, "%s%c%s", a, 0, p);
		if (air_len >= (int)sizeof air)
			air_len = sizeof air - 1;
		(*env)->ReleaseStringUTFChars(env, ap, a);
		if (pwd)
			(*env)->ReleaseStringUTFChars(env, pwd, p);
		running = 1;
		rc = 0;
		if (!sending) {
			pthread_t t;
			sending = pthread_create(&t, NULL, send_air, NULL) == 0;
			if (sending)
				pthread_detach(t);
		}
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
