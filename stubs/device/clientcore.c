/*
 * Stand-in for libcore.so, the natives of com.draralia.ClientCore (the camera device and its
 * connection server are a host, not rebuilt). A plain camera: it connects, answers each call
 * through the observers (GlobalObserver.OnGlobalEvent, ChannelObserver.OnChannelEvent) with the
 * ZEventCode ordinals, sends a few blank 640x360 YUV420 frames and a little silence, keeps
 * presets (a cruise camera's favourite positions too), zone and settings in memory (a smart lock behind a hub: its lock state and the
 * fingers it takes), lists a short SD record list for today, accepts talk data, and writes
 * recordings and MP4s with ffmpeg. Not the maker's library.
 */
#define _GNU_SOURCE
#include "device.h"

#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>

#define FN(name) JNICALL Java_com_draralia_ClientCore_##name
#define OK_JSON "{\"desc\":\"ok\",\"result\":0}"

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void)reserved;
	dev_onload(vm);
	return JNI_VERSION_1_6;
}

static void ok(int h, int code) { dev_channel(h, code, OK_JSON); }

static void fail(int h, int code, const char *reason)
{
	char j[512], r[400];
	json_escape(reason, r, sizeof r);
	snprintf(j, sizeof j, "{\"reason\":\"%s\",\"result\":1}", r);
	dev_channel(h, code, j);
}

/* ---- settings kept per device: key -> JSON text ---- */

#define MAX_STORE 64
static struct { char device[128], key[32]; char *value; } g_store[MAX_STORE];
static pthread_mutex_t g_store_lock = PTHREAD_MUTEX_INITIALIZER;

static void store_set(const char *device, const char *key, const char *value)
{
	int i, free_slot = -1;
	pthread_mutex_lock(&g_store_lock);
	for (i = 0; i < MAX_STORE; i++) {
		if (g_store[i].value && !strcmp(g_store[i].device, device) && !strcmp(g_store[i].key, key)) {
			free(g_store[i].value);
			g_store[i].value = strdup(value);
			pthread_mutex_unlock(&g_store_lock);
			return;
		}
		if (!g_store[i].value && free_slot < 0)
			free_slot = i;
	}
	if (free_slot >= 0) {
		snprintf(g_store[free_slot].device, sizeof g_store[0].device, "%s", device);
		snprintf(g_store[free_slot].key, sizeof g_store[0].key, "%s", key);
		g_store[free_slot].value = strdup(value);
	}
	pthread_mutex_unlock(&g_store_lock);
}

/* A malloc'd copy of the value, or NULL. */
static char *store_get(const char *device, const char *key)
{
	int i;
	char *v = NULL;
	pthread_mutex_lock(&g_store_lock);
	for (i = 0; i < MAX_STORE; i++)
		if (g_store[i].value && !strcmp(g_store[i].device, device) && !strcmp(g_store[i].key, key)) {
			v = strdup(g_store[i].value);
			break;
		}
	pthread_mutex_unlock(&g_store_lock);
	return v;
}

/* ---- the camera's reports to its cloud ----
 * What the camera keeps for the cloud (its presets, a cruise camera's favourite positions, the
 * state of a lock behind a hub) it reports to the connection server that ConnectServer names
 * (acc_srv_ip, acc_srv_port), with that session's token: a form POST. Only a loopback address is
 * reached. */

static char g_srv_ip[64], g_srv_token[256];
static int g_srv_port;
static pthread_mutex_t g_srv_lock = PTHREAD_MUTEX_INITIALIZER;

static void form_add(char *out, int size, const char *key, const char *value)
{
	int n = strlen(out);
	const char *p;
	n += snprintf(out + n, size > n ? size - n : 0, "%s%s=", n ? "&" : "", key);
	for (p = value; *p && n < size - 4; p++) {
		unsigned char ch = (unsigned char)*p;
		if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || strchr("-_.~", ch))
			out[n++] = ch;
		else
			n += snprintf(out + n, size - n, "%%%02X", ch);
	}
	out[n < size ? n : size - 1] = 0;
}

/* Posts the form, after the session's token, to the path and waits for the answer; a cloud out of
 * reach is let be. */
static void report_cloud(const char *path, const char *fields)
{
	char ip[64], req[4096], buf[512], form[2560] = "";
	int port, fd, n, off;
	struct sockaddr_in a;
	struct timeval tv = { 5, 0 };
	pthread_mutex_lock(&g_srv_lock);
	snprintf(ip, sizeof ip, "%s", g_srv_ip);
	port = g_srv_port;
	form_add(form, sizeof form, "token", g_srv_token);
	pthread_mutex_unlock(&g_srv_lock);
	snprintf(form + strlen(form), sizeof form - strlen(form), "&%s", fields);
	memset(&a, 0, sizeof a);
	a.sin_family = AF_INET;
	a.sin_port = htons(port);
	if (port <= 0 || inet_pton(AF_INET, ip, &a.sin_addr) != 1 || (ntohl(a.sin_addr.s_addr) >> 24) != 127)
		return;
	if ((fd = socket(AF_INET, SOCK_STREAM, 0)) < 0)
		return;
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	if (connect(fd, (struct sockaddr *)&a, sizeof a) == 0) {
		n = snprintf(req, sizeof req, "POST %s HTTP/1.0\r\nHost: %s:%d\r\n"
			"Content-Type: application/x-www-form-urlencoded\r\nContent-Length: %d\r\n\r\n%s",
			path, ip, port, (int)strlen(form), form);
		for (off = 0; off < n;) {
			int w = write(fd, req + off, n - off);
			if (w <= 0)
				break;
			off += w;
		}
		while (read(fd, buf, sizeof buf) > 0)
			;
	}
	close(fd);
}

/* A preset the camera keeps (renamed from old when old is set), bound to an accessory. */
static void report_preset(const char *device, const char *name, const char *bind, const char *old)
{
	char form[2048] = "";
	form_add(form, sizeof form, "hub_id", device);
	form_add(form, sizeof form, "preset_name", name);
	form_add(form, sizeof form, "trigger_id", bind ? bind : "");
	if (old)
		form_add(form, sizeof form, "old_name", old);
	report_cloud("/device/pt_preset_report", form);
}

/* A favourite position that a cruise camera keeps where it looks now (preset_add), or renames
 * (preset_set: id names it). */
static void report_position(const char *device, const char *name, const char *id)
{
	char form[2048] = "";
	form_add(form, sizeof form, "physical_id", device);
	form_add(form, sizeof form, "pp_name", name);
	if (id)
		form_add(form, sizeof form, "pp_id", id);
	report_cloud("/device/preset_pos_report", form);
}

/* A lock behind the hub was locked (lock_switch 0) or opened (1). */
static void report_lock(const char *hub, const char *lock, long long lock_switch)
{
	char form[512] = "";
	form_add(form, sizeof form, "hub_id", hub);
	form_add(form, sizeof form, "physical_id", lock);
	form_add(form, sizeof form, "locked", lock_switch ? "0" : "1");
	report_cloud("/device/lock_report", form);
}

/* The lock deleted fingers: the finger_id array of the op's data, as its JSON text. */
static void report_finger_delete(const char *hub, const char *lock, const char *data)
{
	char form[1024] = "", ids[512] = "";
	const char *q = strstr(data, "\"finger_id\"");
	q = q ? strchr(q, '[') : NULL;
	if (q)
		snprintf(ids, sizeof ids, "%.*s", (int)strcspn(q, "]") + 1, q);
	form_add(form, sizeof form, "hub_id", hub);
	form_add(form, sizeof form, "physical_id", lock);
	form_add(form, sizeof form, "finger_id", ids);
	report_cloud("/device/finger_delete_report", form);
}

/* ---- global: init and the connection server ---- */

JNIEXPORT void FN(Initialize)(JNIEnv *env, jclass c, jint platform, jobject observer, jstring appPath, jint sdcard)
{
	(void)c; (void)appPath; (void)sdcard;
	dev_set_global_observer(env, platform, observer);
}

JNIEXPORT void FN(UnInitialize)(JNIEnv *env, jclass c, jint userId)
{
	(void)c;
	dev_set_global_observer(env, userId, NULL);
}

/*
 * The link to the connection server (acc_srv_ip:acc_srv_port, the cloud stand-in): an HTTP/1.0
 * GET of /acc_srv/link whose answer stays open, one line "<ZEventCode ordinal> <json>" for each
 * event the server pushes; each line is handed to the global observer of the platform.
 */
static struct { int fd, gen; } g_link[2] = { { -1, 0 }, { -1, 0 } };
static pthread_mutex_t g_link_lock = PTHREAD_MUTEX_INITIALIZER;

struct link_args { int platform, gen, port; char ip[64], token[256]; };

static int link_current(int p, int gen)
{
	int cur;
	pthread_mutex_lock(&g_link_lock);
	cur = g_link[p].gen == gen;
	pthread_mutex_unlock(&g_link_lock);
	return cur;
}

static void *link_run(void *arg)
{
	struct link_args *a = arg;
	struct sockaddr_in sa;
	char req[512], *line = NULL, *sp;
	size_t cap = 0;
	int fd = socket(AF_INET, SOCK_STREAM, 0), last = -1, ok = 0, cur;
	FILE *in = NULL;
	memset(&sa, 0, sizeof sa);
	sa.sin_family = AF_INET;
	sa.sin_port = htons((unsigned short)a->port);
	/* a link already ended by DisConnectServer does not connect */
	pthread_mutex_lock(&g_link_lock);
	cur = g_link[a->platform].gen == a->gen;
	if (cur)
		g_link[a->platform].fd = fd;
	pthread_mutex_unlock(&g_link_lock);
	if (cur && fd >= 0 && inet_pton(AF_INET, a->ip, &sa.sin_addr) == 1
			&& connect(fd, (struct sockaddr *)&sa, sizeof sa) == 0) {
		snprintf(req, sizeof req, "GET /acc_srv/link?token_id=%s HTTP/1.0\r\nHost: %s:%d\r\n\r\n",
			a->token, a->ip, a->port);
		in = write(fd, req, strlen(req)) == (ssize_t)strlen(req) ? fdopen(fd, "r") : NULL;
		/* status line, then the headers up to the blank line */
		ok = in && getline(&line, &cap, in) > 0 && strstr(line, " 200 ") != NULL;
		while (ok && getline(&line, &cap, in) > 0 && strcmp(line, "\r\n") && strcmp(line, "\n"))
			;
	}
	while (ok && getline(&line, &cap, in) > 0) {
		line[strcspn(line, "\r\n")] = 0;
		sp = strchr(line, ' ');
		last = atoi(line);
		if (link_current(a->platform, a->gen))
			dev_global_to(a->platform, last, sp ? sp + 1 : "{}");
	}
	pthread_mutex_lock(&g_link_lock);
	if (g_link[a->platform].gen == a->gen) {
		g_link[a->platform].fd = -1;
		/* Ended by the server, not by DisConnectServer: a refused connect fails, a dropped link
		 * breaks, and a link that the server ended itself (token invalid, forced offline) says
		 * no more. */
		if (!ok)
			dev_global_to(a->platform, Z_CONN_ACC_SRV_FAILED, "{\"reason\":\"connect failed\",\"result\":1}");
		else if (last != Z_CONN_ACC_TOKEN_INVALID && last != Z_RECV_FORCE_OFFLINE)
			dev_global_to(a->platform, Z_CONN_ACC_SRV_BROKEN, "{\"reason\":\"link broken\",\"result\":1}");
	}
	pthread_mutex_unlock(&g_link_lock);
	if (in)
		fclose(in);
	else if (fd >= 0)
		close(fd);
	free(line);
	free(a);
	return NULL;
}

/* Ends the platform's link, if any: its reader thread sees the end and reports nothing. */
static void link_end(int p)
{
	pthread_mutex_lock(&g_link_lock);
	g_link[p].gen++;
	if (g_link[p].fd >= 0)
		shutdown(g_link[p].fd, SHUT_RDWR);
	g_link[p].fd = -1;
	pthread_mutex_unlock(&g_link_lock);
}

JNIEXPORT void FN(ConnectServer)(JNIEnv *env, jclass c, jint userId, jstring params)
{
	char *p = jstr(env, params), token[256], ip[64];
	struct link_args *a;
	pthread_t t;
	int i, plat = userId == 1;
	(void)c;
	/* The connection JSON from ServerEngine carries token_id; a plain token string is taken as is. */
	if (json_str(p, "token_id", token, sizeof token) != 0)
		snprintf(token, sizeof token, "%s", p[0] == '{' ? "" : p);
	if (userId == 0) {
		pthread_mutex_lock(&g_srv_lock);
		json_str(p, "acc_srv_ip", g_srv_ip, sizeof g_srv_ip);
		g_srv_port = (int)json_num(p, "acc_srv_port", 0);
		snprintf(g_srv_token, sizeof g_srv_token, "%s", token);
		pthread_mutex_unlock(&g_srv_lock);
	}
	for (i = 0; token[i]; i++)
		if (!((token[i] >= '0' && token[i] <= '9') || (token[i] >= 'a' && token[i] <= 'z') || (token[i] >= 'A' && token[i] <= 'Z')))
			token[0] = 0;
	if (!token[0] || !strcmp(token, "null")) {
		dev_global_to(userId, Z_CONN_ACC_TOKEN_INVALID, "{\"reason\":\"token invalid\",\"result\":1}");
	} else if (json_str(p, "acc_srv_ip", ip, sizeof ip) != 0) {
		/* no server named: the old platform's plain token */
		dev_global_to(userId, Z_CONN_ACC_SRV_OK, "{\"desc\":\"connected\",\"result\":0}");
	} else {
		link_end(plat);
		a = calloc(1, sizeof *a);
		a->platform = plat;
		snprintf(a->ip, sizeof a->ip, "%s", ip);
		a->port = (int)json_num(p, "acc_srv_port", 0);
		snprintf(a->token, sizeof a->token, "%s", token);
		pthread_mutex_lock(&g_link_lock);
		a->gen = g_link[plat].gen;
		pthread_mutex_unlock(&g_link_lock);
		if (pthread_create(&t, NULL, link_run, a) == 0)
			pthread_detach(t);
		else
			free(a);
	}
	free(p);
}

JNIEXPORT void FN(DisConnectServer)(JNIEnv *env, jclass c, jint userId)
{
	(void)env; (void)c;
	link_end(userId == 1);
	dev_global_to(userId, Z_DISCONN_ACC_SRV_OK, "{\"desc\":\"disconnected\",\"result\":0}");
}

JNIEXPORT void FN(NetworkChanged)(JNIEnv *env, jclass c, jint userId) { (void)env; (void)c; (void)userId; }
JNIEXPORT void FN(SetDecodeMode)(JNIEnv *env, jclass c, jint a, jint b) { (void)env; (void)c; (void)a; (void)b; }
JNIEXPORT void FN(SetLogOption)(JNIEnv *env, jclass c, jstring a, jstring b, jstring d) { (void)env; (void)c; (void)a; (void)b; (void)d; }
JNIEXPORT void FN(InitBreakpad)(JNIEnv *env, jclass c, jstring dir) { (void)env; (void)c; (void)dir; }
/* No crash is raised: the stand-in runs inside the test JVM. */
JNIEXPORT void FN(TestCrash)(JNIEnv *env, jclass c) { (void)env; (void)c; }

JNIEXPORT jstring FN(GetVersion)(JNIEnv *env, jclass c)
{
	(void)c;
	return (*env)->NewStringUTF(env, "1.0.0-stub");
}

/* SetParams carries aes_key, flash_back, audio_encrypt: kept for the handle's device. */
JNIEXPORT void FN(SetParams)(JNIEnv *env, jclass c, jint h, jstring params)
{
	char *p = jstr(env, params);
	(void)c;
	if (dev_handle_valid(h))
		store_set(dev_handle_device(h), "params", p);
	free(p);
}

/* ---- handles ---- */

static int new_handle(JNIEnv *env, jstring id, jobject observer, int kind)
{
	char *d = jstr(env, id);
	int h = dev_handle_new(env, observer, d, kind);
	free(d);
	return h;
}

/* Called as CreateDeviceHandle(oldPlatform, deviceId, channel, observer, playType, decoder). */
JNIEXPORT jint FN(CreateDeviceHandle)(JNIEnv *env, jclass c, jint userId, jstring deviceId, jint deviceType,
	jobject observer, jint playType, jint platformType)
{
	(void)c; (void)userId; (void)deviceType; (void)platformType;
	return new_handle(env, deviceId, observer, playType);
}

JNIEXPORT jint FN(CreateFastCloudPlayHandle)(JNIEnv *env, jclass c, jint userId, jstring deviceId, jobject observer, jint ch)
{
	(void)c; (void)userId; (void)ch;
	return new_handle(env, deviceId, observer, KIND_FAST_CLOUD);
}

JNIEXPORT jint FN(CreateLocalPlayHandle)(JNIEnv *env, jclass c, jint userId, jstring path, jobject observer, jint ch)
{
	(void)c; (void)userId; (void)ch;
	return new_handle(env, path, observer, KIND_LOCAL);
}

JNIEXPORT jint FN(CreateAlertPlayHandle)(JNIEnv *env, jclass c, jint userId, jstring deviceId, jobject observer, jint type)
{
	(void)c; (void)userId; (void)type;
	return new_handle(env, deviceId, observer, KIND_ALERT);
}

/* The destroy answer is given on the calling thread, before the observer is let go. */
JNIEXPORT void FN(DestroyHandle)(JNIEnv *env, jclass c, jint h)
{
	(void)c;
	if (!dev_handle_valid(h))
		return;
	dev_record_stop(h);
	dev_play_stop(h);
	dev_channel_now(env, h, Z_DESTROY_HANDLE_OK, OK_JSON);
	dev_handle_free(env, h);
}

/* ---- playing ---- */

static void start_play(int h, int conn_type, int finish, int time_base)
{
	char j[128];
	if (!dev_handle_valid(h))
		return;
	snprintf(j, sizeof j, "{\"desc\":\"start play ok\",\"conn_type\":%d,\"result\":0}", conn_type);
	dev_channel(h, Z_START_PLAY_OK, j);
	dev_play_start(h, finish, time_base);
}

/* Seconds from local midnight of that day: the frame time the playback time axis expects. */
static int day_seconds(time_t t)
{
	struct tm tm;
	time_t midnight;
	localtime_r(&t, &tm);
	tm.tm_hour = tm.tm_min = tm.tm_sec = 0;
	midnight = mktime(&tm);
	return (int)(t - midnight);
}

/* Called as StartRealPlay(handle, timeout, streamType, ip, port, connectType). */
JNIEXPORT void FN(StartRealPlay)(JNIEnv *env, jclass c, jint h, jint timeout, jint streamType, jstring ip,
	jint port, jint connectType)
{
	char *a = jstr(env, ip);
	(void)c; (void)timeout; (void)streamType; (void)connectType;
	/* 0: straight to the address given (LAN), 1: through the server. */
	start_play(h, a[0] && port ? 0 : 1, 0, 0);
	free(a);
}

/* Called as StartPlayBack(handle, timeout, "yyyy-MM-dd HH:mm:ss" in UTC, ip, port, streamType, remote). */
JNIEXPORT void FN(StartPlayBack)(JNIEnv *env, jclass c, jint h, jint timeout, jstring start, jstring ip, jint port,
	jint streamType, jint remote)
{
	char *s = jstr(env, start);
	struct tm tm;
	int base = 0;
	(void)c; (void)timeout; (void)ip; (void)port; (void)streamType; (void)remote;
	memset(&tm, 0, sizeof tm);
	if (strptime(s, "%Y-%m-%d %H:%M:%S", &tm))
		base = day_seconds(timegm(&tm));
	start_play(h, 1, 0, base);
	free(s);
}

JNIEXPORT void FN(StartLocalPlay)(JNIEnv *env, jclass c, jint h, jstring path)
{
	(void)env; (void)c; (void)path;
	start_play(h, 0, 1, 0);
}

/* Called as StartAlertPlay(handle, the event clip's file, time). The clip (an MP4, as its cloud
 * keeps it) starts at its header's creation time (mvhd, seconds from 1904); its frames are stamped
 * from that time of its GMT day, which the clip page adds to the event's GMT day. */
JNIEXPORT void FN(StartAlertPlay)(JNIEnv *env, jclass c, jint h, jstring deviceId, jstring info)
{
	char *path = jstr(env, deviceId);
	unsigned char head[4096], *m;
	FILE *f = fopen(path, "rb");
	size_t n = f ? fread(head, 1, sizeof head, f) : 0;
	long long t = 0;
	(void)c; (void)info;
	if (f)
		fclose(f);
	m = memmem(head, n, "mvhd", 4);
	if (m && m + 12 <= head + n && !m[4])
		t = ((long long)m[8] << 24 | m[9] << 16 | m[10] << 8 | m[11]) - 2082844800LL;
	start_play(h, 1, 1, t > 0 ? (int)(t % 86400) : 0);
	free(path);
}

JNIEXPORT void FN(StartCloudPlay)(JNIEnv *env, jclass c, jint h, jint timeout, jstring info)
{
	(void)env; (void)c; (void)timeout; (void)info;
	start_play(h, 1, 0, 0);
}

/* Called as StartAppCloudPlay(handle, timeout, start in epoch seconds, offset seconds). */
JNIEXPORT void FN(StartAppCloudPlay)(JNIEnv *env, jclass c, jint h, jint timeout, jstring start, jint offset)
{
	char *s = jstr(env, start);
	(void)c; (void)timeout; (void)offset;
	start_play(h, 1, 0, s[0] ? day_seconds((time_t)strtoll(s, NULL, 10)) : 0);
	free(s);
}

/* The flash-back download: the clip played is also saved to the file_path, else to the file that
 * a flash back's handle is made with (FastCloudPlayer names it by the file the page saves from). */
static void fast_cloud(JNIEnv *env, jint h, jstring info)
{
	char *p = jstr(env, info), path[1024];
	long long from = json_num(p, "start_time", 0), to = json_num(p, "end_time", 0);
	int secs = to > from ? (int)(to - from) : 1;
	if (!dev_handle_valid(h)) {
		free(p);
		return;
	}
	if (json_str(p, "file_path", path, sizeof path) != 0 || !path[0])
		snprintf(path, sizeof path, "%s", dev_handle_kind(h) == KIND_FAST_CLOUD ? dev_handle_device(h) : "");
	if (path[0]) {
		if (write_blank_clip(path, secs > 60 ? 60 : secs) != 0) {
			fail(h, Z_START_PLAY_FAILED, "cannot write clip");
			free(p);
			return;
		}
	}
	start_play(h, 1, 1, 0);
	free(p);
}

JNIEXPORT void FN(StartFastCloudPlay)(JNIEnv *env, jclass c, jint h, jint timeout, jstring info)
{
	(void)c; (void)timeout;
	fast_cloud(env, h, info);
}

JNIEXPORT void FN(StartFastCloudPlay2)(JNIEnv *env, jclass c, jint h, jint timeout, jstring info)
{
	(void)c; (void)timeout;
	fast_cloud(env, h, info);
}

JNIEXPORT void FN(PausePlay)(JNIEnv *env, jclass c, jint h)
{
	(void)env; (void)c;
	if (!dev_handle_valid(h))
		return;
	dev_play_stop(h);
	ok(h, Z_PAUSE_PLAY_OK);
}

JNIEXPORT void FN(ResumePlay)(JNIEnv *env, jclass c, jint h)
{
	(void)env; (void)c;
	if (!dev_handle_valid(h))
		return;
	ok(h, Z_RESUME_PLAY_OK);
	dev_play_start(h, 0, -1);
}

JNIEXPORT void FN(StopPlay)(JNIEnv *env, jclass c, jint h)
{
	(void)env; (void)c;
	if (!dev_handle_valid(h))
		return;
	dev_play_stop(h);
	dev_channel(h, Z_STOP_PLAY_OK, "{\"desc\":\"stop play ok\",\"result\":0}");
}

JNIEXPORT void FN(ChangeStream)(JNIEnv *env, jclass c, jint h, jint index)
{
	char j[96];
	(void)env; (void)c;
	if (!dev_handle_valid(h))
		return;
	snprintf(j, sizeof j, "{\"desc\":\"ok\",\"stream_type\":%d,\"result\":0}", index);
	dev_channel(h, Z_CHANGE_STREAM_OK, j);
	dev_play_start(h, 0, -1);
}

JNIEXPORT void FN(OpenSound)(JNIEnv *env, jclass c, jint h)
{
	(void)env; (void)c;
	if (!dev_handle_valid(h))
		return;
	ok(h, Z_OPEN_SOUND_OK);
	dev_sound(h, 1);
}

JNIEXPORT void FN(CloseSound)(JNIEnv *env, jclass c, jint h)
{
	(void)env; (void)c;
	if (!dev_handle_valid(h))
		return;
	dev_sound(h, 0);
	ok(h, Z_CLOSE_SOUND_OK);
}

/* ---- talk ---- */

static void talk(int h, int on)
{
	if (!dev_handle_valid(h))
		return;
	dev_talk(h, on);
	dev_channel(h, on ? Z_START_TALK_OK : Z_STOP_TALK_OK,
		on ? "{\"desc\":\"talk started\",\"result\":0}" : "{\"desc\":\"talk stopped\",\"result\":0}");
}

static void talk_data(JNIEnv *env, int h, jbyteArray data, int size)
{
	if (!dev_handle_valid(h))
		return;
	if (!dev_talking(h) || !data) {
		fail(h, Z_SEND_TALK_FAILED, "talk not started");
		return;
	}
	if (size > (*env)->GetArrayLength(env, data))
		size = (*env)->GetArrayLength(env, data);
	dev_talk_bytes(h, size);
}

JNIEXPORT void FN(StartTalk)(JNIEnv *env, jclass c, jint h) { (void)env; (void)c; talk(h, 1); }
JNIEXPORT void FN(StopTalk)(JNIEnv *env, jclass c, jint h) { (void)env; (void)c; talk(h, 0); }
JNIEXPORT void FN(StartDVRTalk)(JNIEnv *env, jclass c, jint h) { (void)env; (void)c; talk(h, 1); }
JNIEXPORT void FN(StopDVRTalk)(JNIEnv *env, jclass c, jint h) { (void)env; (void)c; talk(h, 0); }

JNIEXPORT void FN(TalkSendData)(JNIEnv *env, jclass c, jint h, jbyteArray data, jint size)
{
	(void)c;
	talk_data(env, h, data, size);
}

JNIEXPORT void FN(DVRTalkSendData)(JNIEnv *env, jclass c, jint h, jbyteArray data, jint size)
{
	(void)c;
	talk_data(env, h, data, size);
}

/* ---- recording to the phone ---- */

JNIEXPORT void FN(StartRecord)(JNIEnv *env, jclass c, jint h, jstring path, jint sdcard)
{
	char *p = jstr(env, path), j[1200], e[1100];
	(void)c; (void)sdcard;
	if (dev_handle_valid(h)) {
		if (dev_record_start(h, p) == 0) {
			json_escape(p, e, sizeof e);
			snprintf(j, sizeof j, "{\"desc\":\"%s\",\"result\":0}", e);
			dev_channel(h, Z_START_RECORD_OK, j);
		} else
			fail(h, Z_START_RECORD_FAILED, "cannot create record file");
	}
	free(p);
}

JNIEXPORT void FN(StopRecord)(JNIEnv *env, jclass c, jint h)
{
	(void)env; (void)c;
	dev_record_stop(h);
}

/* ---- the SD card: a few records for today ---- */

static void today(char *out, int size)
{
	time_t now = time(NULL);
	struct tm tm;
	localtime_r(&now, &tm);
	strftime(out, size, "%Y-%m-%d", &tm);
}

/* Called as GetRecordDate(handle, ip, port, begin, end, remote); dates are YYYY-MM-DD. */
JNIEXPORT void FN(GetRecordDate)(JNIEnv *env, jclass c, jint h, jstring ip, jint port, jstring begin, jstring end,
	jint remote)
{
	char *b = jstr(env, begin), *e = jstr(env, end), d[16];
	(void)c; (void)ip; (void)port; (void)remote;
	if (dev_handle_valid(h)) {
		today(d, sizeof d);
		if ((!b[0] || strcmp(b, d) <= 0) && (!e[0] || strcmp(d, e) <= 0)) {
			char j[96];
			snprintf(j, sizeof j, "{\"record_date\":[{\"date\":\"%s\"}],\"result\":0}", d);
			dev_channel(h, Z_GET_RECORD_DATE_OK, j);
		} else
			dev_channel(h, Z_GET_RECORD_DATE_OK, "{\"record_date\":[],\"result\":0}");
	}
	free(b);
	free(e);
}

/* Called as GetRecordList(handle, ip, port, date, remote). Today holds up to three records that
 * end before now: 10 minutes each, 20 minutes apart, the middle one an alert. */
JNIEXPORT void FN(GetRecordList)(JNIEnv *env, jclass c, jint h, jstring ip, jint port, jstring date, jint remote)
{
	char *dt = jstr(env, date), d[16], j[2048], id[256];
	int n, i, first = 1;
	(void)c; (void)ip; (void)port; (void)remote;
	if (!dev_handle_valid(h)) {
		free(dt);
		return;
	}
	today(d, sizeof d);
	json_escape(dev_handle_device(h), id, sizeof id);
	n = snprintf(j, sizeof j, "{\"date\":\"%s\",\"play_list\":[", dt);
	if (!strcmp(dt, d)) {
		time_t now = time(NULL), midnight;
		struct tm tm;
		localtime_r(&now, &tm);
		tm.tm_hour = tm.tm_min = tm.tm_sec = 0;
		midnight = mktime(&tm);
		for (i = 2; i >= 0; i--) {
			long end = (long)now - 60 - i * 1200, start = end - 600;
			if (start < (long)midnight)
				continue;
			n += snprintf(j + n, sizeof j - n,
				"%s{\"physical_id\":\"%s\",\"start_time\":%ld,\"end_time\":%ld,\"file_type\":%d,\"level\":0}",
				first ? "" : ",", id, start, end, i == 1 ? 1 : 0);
			first = 0;
		}
	}
	snprintf(j + n, sizeof j - n, "],\"result\":0}");
	dev_channel(h, Z_GET_RECORD_LIST_OK, j);
	free(dt);
}

/* ---- remote operations (ClientCore.CMD_*) ---- */

JNIEXPORT void FN(RemoteOperation)(JNIEnv *env, jclass c, jint cmd, jint h, jstring params)
{
	char *p = jstr(env, params), name[128], nname[128], bind[128];
	const char *dev;
	(void)c;
	if (!dev_handle_valid(h)) {
		free(p);
		return;
	}
	dev = dev_handle_device(h);
	switch (cmd) {
	case 0: { /* SD status: a 30436 MB card (sd_card 0: in and ready), empty once formatted */
		char *fmt = store_get(dev, "sd_formatted"), j[256];
		int used = fmt ? 0 : 2324;
		snprintf(j, sizeof j, "{\"desc\":\"query SD card status ok\",\"free\":%d,\"result_code\":0,"
			"\"result_reason\":\"OK\",\"sd_card\":0,\"used\":%d,\"result\":0}", 30436 - used, used);
		dev_channel(h, Z_SD_QUERY_OK, j);
		free(fmt);
		break;
	}
	case 1: { /* op_type 1 formats the card */
		if (json_num(p, "op_type", -1) == 1)
			store_set(dev, "sd_formatted", "1");
		ok(h, Z_SD_OPERATE_OK);
		break;
	}
	case 2: ok(h, Z_REMOTE_RESET_OK); break;
	case 3:
		json_str(p, "preset_name", name, sizeof name);
		json_str(p, "passive_id", bind, sizeof bind);
		if (dev_preset_add(dev, name, bind) == 0) {
			report_preset(dev, name, bind, NULL);
			ok(h, Z_ADD_PRESET_POINT_OK);
		} else
			fail(h, Z_ADD_PRESET_POINT_FAILED, "preset not added");
		break;
	case 4:
		json_str(p, "preset_name", name, sizeof name);
		json_str(p, "preset_new_name", nname, sizeof nname);
		json_str(p, "passive_id", bind, sizeof bind);
		if (dev_preset_rename(dev, name, nname, bind) == 0) {
			report_preset(dev, nname, bind, name);
			ok(h, Z_MODIFY_PRESET_POINT_OK);
		} else
			fail(h, Z_MODIFY_PRESET_POINT_FAILED, "preset not modified");
		break;
	case 5: ok(h, Z_OPRATE_BUZZER_OK); break;
	case 6:
		store_set(dev, "area", p);
		ok(h, Z_SET_DETECTION_AREA_OK);
		break;
	case 7: {
		char *area = store_get(dev, "area");
		/* Until a zone is set, the whole picture is watched. */
		dev_channel(h, Z_GET_DETECTION_AREA_OK,
			area ? area : "{\"data_type\":0,\"x\":0,\"y\":0,\"width\":1,\"height\":1}");
		free(area);
		break;
	}
	case 8: ok(h, Z_WATERING_OPERATE_OK); break;
	case 9: ok(h, Z_OPRATE_DOORLOCKS_OK); break;
	case 10: {
		char *st = store_get(dev, "curtain");
		dev_channel(h, Z_GET_CURTAIN_OK, st ? st : "{\"curtain_status\":0,\"screen_status\":0,\"result\":0}");
		free(st);
		break;
	}
	case 11: {
		/* op_type 0 stop, 1 open, 2 close; is_curtain 1 the curtain, 2 the sheer. The motor is
		 * done at once, so the status read back is idle (0). */
		ok(h, Z_OPERATE_CURTAIN_OK);
		store_set(dev, "curtain", "{\"curtain_status\":0,\"screen_status\":0,\"result\":0}");
		break;
	}
	default:
		fail(h, Z_LAN_REMOTE_CTRL_FAILED, "unknown operation");
		break;
	}
	free(p);
}

JNIEXPORT void FN(DoorLightContrl)(JNIEnv *env, jclass c, jint h, jint a1, jint a2, jint a3, jint a4, jint a5, jint a6,
	jstring s, jint a7)
{
	(void)env; (void)c; (void)a1; (void)a2; (void)a3; (void)a4; (void)a5; (void)a6; (void)s; (void)a7;
	if (dev_handle_valid(h))
		ok(h, Z_DOOR_LIGHT_CONTRL_OK);
}

/* ---- PTZ and presets ---- */

JNIEXPORT void FN(PtzConfig)(JNIEnv *env, jclass c, jint h, jint action, jint command, jint speed)
{
	(void)env; (void)c; (void)action; (void)command; (void)speed;
	if (dev_handle_valid(h))
		ok(h, Z_PTZ_CONFIG_OK);
}

JNIEXPORT void FN(PtzConfigEx)(JNIEnv *env, jclass c, jint h, jint action, jint command, jint speed)
{
	(void)env; (void)c; (void)action; (void)command; (void)speed;
	if (dev_handle_valid(h))
		ok(h, Z_PTZ_CONFIG_OK);
}

JNIEXPORT void FN(QueryPtzPreset)(JNIEnv *env, jclass c, jint h)
{
	char j[8192];
	(void)env; (void)c;
	if (!dev_handle_valid(h))
		return;
	dev_preset_json(dev_handle_device(h), j, sizeof j);
	dev_channel(h, Z_QUERY_PTZ_PRESET_OK, j);
}

/* {"name":..., "bindDevice":...} from the LAN engine. */
JNIEXPORT void FN(AddPresetPoint)(JNIEnv *env, jclass c, jint h, jstring info)
{
	char *p = jstr(env, info), name[128], bind[128];
	(void)c;
	if (dev_handle_valid(h)) {
		if (json_str(p, "name", name, sizeof name) != 0)
			json_str(p, "preset_name", name, sizeof name);
		json_str(p, "bindDevice", bind, sizeof bind);
		if (dev_preset_add(dev_handle_device(h), name, bind) == 0) {
			report_preset(dev_handle_device(h), name, bind, NULL);
			ok(h, Z_ADD_PRESET_POINT_OK);
		} else
			fail(h, Z_ADD_PRESET_POINT_FAILED, "preset not added");
	}
	free(p);
}

/* {"name": old, "new_name": new, "bindDevice":...} */
JNIEXPORT void FN(ModifyPresetPoint)(JNIEnv *env, jclass c, jint h, jstring info)
{
	char *p = jstr(env, info), name[128], nname[128], bind[128];
	(void)c;
	if (dev_handle_valid(h)) {
		json_str(p, "name", name, sizeof name);
		json_str(p, "new_name", nname, sizeof nname);
		json_str(p, "bindDevice", bind, sizeof bind);
		if (dev_preset_rename(dev_handle_device(h), name, nname, bind) == 0) {
			report_preset(dev_handle_device(h), nname, bind, name);
			ok(h, Z_MODIFY_PRESET_POINT_OK);
		} else
			fail(h, Z_MODIFY_PRESET_POINT_FAILED, "preset not modified");
	}
	free(p);
}

/* ---- settings through the device link ---- */

/* ---- a smart lock behind the hub: lock state and fingerprints, kept by the lock's id ---- */

/* The request_data of a common call, sent as a JSON string or as an object: its text, malloc'd. */
static char *request_data(const char *p)
{
	const char *q = strstr(p, "\"request_data\"");
	char *out = malloc(strlen(p) + 1);
	q = q ? strchr(q + 14, ':') : NULL;
	while (q && (*++q == ' '))
		;
	if (q && *q == '"')
		json_str(p, "request_data", out, (int)strlen(p) + 1);
	else
		strcpy(out, q ? q : "");
	return out;
}

static void lock_answer(int h, int code, const char *desc, long long op, const char *more)
{
	char j[512];
	snprintf(j, sizeof j, "{\"desc\":\"%s\",\"op_type\":%lld%s,\"result\":%d}", desc, op, more,
		code == Z_COMMON_SET_FAILED || code == Z_COMMON_GET_FAILED);
	dev_channel(h, code, j);
}

/* op_type 8 locks (lock_switch 0) or unlocks (1); 4 starts taking a finger, 5 stops; 7 deletes
 * fingers. Answers 1 when the call was for a lock. */
static int lock_set(int h, long long op, const char *lock, const char *data)
{
	char more[64];
	long long sw;
	switch (op) {
	case 8:
		sw = json_num(data, "lock_switch", -1);
		if (sw != 0 && sw != 1) {
			lock_answer(h, Z_COMMON_SET_FAILED, "common set failed", op, "");
			return 1;
		}
		store_set(lock, "lock", sw ? "1" : "0");
		report_lock(dev_handle_device(h), lock, sw);
		snprintf(more, sizeof more, ",\"lock_switch\":%lld", sw);
		lock_answer(h, Z_COMMON_SET_OK, "common set ok", op, more);
		return 1;
	case 4:
	case 5:
		store_set(lock, "enrol", op == 4 ? "1" : "0");
		lock_answer(h, Z_COMMON_SET_OK, "common set ok", op, "");
		return 1;
	case 7:
		report_finger_delete(dev_handle_device(h), lock, data);
		lock_answer(h, Z_COMMON_SET_OK, "common set ok", op, "");
		return 1;
	}
	return 0;
}

/* op_type 2: the lock state (locked until it is opened); 3: the finger being taken, which the
 * lock has read by the first question (status 1, with its new finger id). */
static int lock_get(int h, long long op, const char *lock)
{
	char more[160], *v;
	int n;
	if (op == 2) {
		v = store_get(lock, "lock");
		snprintf(more, sizeof more, ",\"result_data\":\"{\\\"current_lock_status\\\":%s}\"", v ? v : "0");
		free(v);
		lock_answer(h, Z_COMMON_GET_OK, "common get ok", op, more);
		return 1;
	}
	if (op == 3) {
		v = store_get(lock, "enrol");
		if (v && !strcmp(v, "1")) {
			char *last = store_get(lock, "fingers"), id[16];
			n = (last ? atoi(last) : 0) + 1;
			snprintf(id, sizeof id, "%d", n);
			store_set(lock, "fingers", id);
			store_set(lock, "enrol", "0");
			snprintf(more, sizeof more,
				",\"result_data\":\"{\\\"cur_fingerprint_status\\\":1,\\\"finger_id\\\":\\\"%d\\\"}\"", n);
			free(last);
		} else
			snprintf(more, sizeof more, ",\"result_data\":\"{\\\"cur_fingerprint_status\\\":0}\"");
		free(v);
		lock_answer(h, Z_COMMON_GET_OK, "common get ok", op, more);
		return 1;
	}
	return 0;
}

JNIEXPORT void FN(CommonSetDevice)(JNIEnv *env, jclass c, jint h, jstring params)
{
	char *p = jstr(env, params), *data = request_data(p), lock[128], type[32], name[128], id[64], reply[256];
	(void)c;
	json_str(data, "passive_id", lock, sizeof lock);
	json_str(p, "msg_type", type, sizeof type);
	if (dev_handle_valid(h) && (!strcmp(type, "preset_add") || !strcmp(type, "preset_set"))) {
		/* a cruise camera keeps where it looks as a favourite position (preset_add), or renames the
		 * one that preset_id (its pp_id) names (preset_set), and its cloud lists it */
		json_str(p, "preset_id", id, sizeof id);
		json_str(p, "preset_name", name, sizeof name);
		report_position(dev_handle_device(h), name, strcmp(type, "preset_set") ? NULL : id);
		snprintf(reply, sizeof reply,
			"{\"msg_type\":\"%s\",\"%s_result\":\"ok\",\"result_reason\":\"OK\",\"result\":0}", type, type);
		dev_channel(h, Z_COMMON_SET_OK, reply);
	} else if (dev_handle_valid(h) && !(lock[0] && lock_set(h, json_num(p, "op_type", -1), lock, data))) {
		store_set(dev_handle_device(h), "common", p);
		dev_channel(h, Z_COMMON_SET_OK, p[0] ? p : OK_JSON);
	}
	free(data);
	free(p);
}

/* Answers with the last setting sent (a lock answers for itself); op_type 6 asks for the battery, which is full. */
JNIEXPORT void FN(CommonGetDevice)(JNIEnv *env, jclass c, jint h, jstring params)
{
	char *p = jstr(env, params), j[512], *data = request_data(p), lock[128];
	(void)c;
	json_str(data, "passive_id", lock, sizeof lock);
	if (dev_handle_valid(h) && !(lock[0] && lock_get(h, json_num(p, "op_type", -1), lock))) {
		char *last = store_get(dev_handle_device(h), "common");
		long long op = json_num(p, "op_type", -1);
		if (op == 6) {
			snprintf(j, sizeof j, "{\"op_type\":6,\"battery_percent\":100,\"result\":0}");
			dev_channel(h, Z_COMMON_GET_OK, j);
		} else
			dev_channel(h, Z_COMMON_GET_OK, last ? last : (p[0] ? p : OK_JSON));
		free(last);
	}
	free(data);
	free(p);
}

/* Called with the handle of the settings engine. */
JNIEXPORT void FN(BluetoothPairing)(JNIEnv *env, jclass c, jint h)
{
	(void)env; (void)c;
	if (dev_handle_valid(h))
		ok(h, Z_BLUETOOTH_PAIRING_OK);
}

JNIEXPORT void FN(AnswerDoorbell)(JNIEnv *env, jclass c, jint h)
{
	(void)env; (void)c;
	if (dev_handle_valid(h))
		ok(h, Z_ANSWER_DOORBELL_OK);
}

/* ---- doorbell calls ---- */

JNIEXPORT void FN(StartCallPlay)(JNIEnv *env, jclass c, jint h, jint callType, jstring voiceId, jint userId, jstring time)
{
	(void)env; (void)c; (void)callType; (void)voiceId; (void)userId; (void)time;
	start_play(h, 1, 0, 0);
}

JNIEXPORT void FN(AnswerCall)(JNIEnv *env, jclass c, jint h)
{
	(void)env; (void)c;
	if (!dev_handle_valid(h))
		return;
	dev_talk(h, 1);
	ok(h, Z_ANSWER_CALL_OK);
}

JNIEXPORT void FN(RefuseCall)(JNIEnv *env, jclass c, jint h)
{
	(void)env; (void)c;
	if (!dev_handle_valid(h))
		return;
	dev_play_stop(h);
	ok(h, Z_REFUSE_CALL_OK);
}

JNIEXPORT void FN(HangUp)(JNIEnv *env, jclass c, jint h)
{
	(void)env; (void)c;
	if (!dev_handle_valid(h))
		return;
	dev_play_stop(h);
	ok(h, Z_HANGUP_OK);
}

JNIEXPORT void FN(PlayVoice)(JNIEnv *env, jclass c, jint h, jstring url)
{
	(void)env; (void)c; (void)url;
	if (dev_handle_valid(h))
		ok(h, Z_PLAY_VOICE_OK);
}

/* ---- LAN scan and EzLink ---- */

JNIEXPORT void FN(ScanLanDevices)(JNIEnv *env, jclass c)
{
	char j[1024];
	(void)c;
	dev_lan_refresh(env);
	dev_lan_json(j, sizeof j);
	dev_global(Z_SCAN_LAN_DEVICES_OK, j);
}

/*
 * EzLink: a camera that has just joined the Wi-Fi announces its id on the LAN, a datagram to
 * 127.0.0.1:18089 (cloud.Camera in the tests). While listening, the socket is checked twice a
 * second and each camera heard is reported.
 */
#define EZ_PORT 18089
static int ez_fd = -1;

static void ez_close(void)
{
	if (ez_fd >= 0)
		close(ez_fd);
	ez_fd = -1;
}

static void ez_found(const char *a, const char *b)
{
	char id[128], esc[256], j[1024];
	ssize_t n;
	(void)a; (void)b;
	while (ez_fd >= 0 && (n = recv(ez_fd, id, sizeof id - 1, MSG_DONTWAIT)) > 0) {
		id[n] = 0;
		json_escape(id, esc, sizeof esc);
		/* dev_type carries the kind in bits 16..23: 1 is an IPC. */
		snprintf(j, sizeof j, "{\"devices\":[{\"device_id\":\"%s\",\"dev_type\":%d,\"dev_name\":\"IPC\","
			"\"ip\":\"127.0.0.1\",\"port\":8000,\"channel_count\":1}]}", esc, 0x00010000);
		dev_global(Z_EZ_LINK_LISTEN_OK, j);
	}
	if (ez_fd >= 0)
		dev_later(500, ez_found, NULL, NULL);
}

static void ez_timeout(const char *a, const char *b)
{
	(void)a; (void)b;
	dev_cancel_later(ez_found);
	ez_close();
	dev_global(Z_EZ_LINK_LISTEN_STOP, "{\"desc\":\"listen timeout\"}");
}

/* Called with the listen time in ms. */
JNIEXPORT void FN(StartEzLinkListen)(JNIEnv *env, jclass c, jint timeMs)
{
	struct sockaddr_in at;
	int one = 1;
	(void)env; (void)c;
	dev_cancel_later(ez_found);
	dev_cancel_later(ez_timeout);
	ez_close();
	ez_fd = socket(AF_INET, SOCK_DGRAM, 0);
	memset(&at, 0, sizeof at);
	at.sin_family = AF_INET;
	at.sin_port = htons(EZ_PORT);
	at.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	if (ez_fd >= 0 && (setsockopt(ez_fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one) < 0
			|| bind(ez_fd, (struct sockaddr *)&at, sizeof at) < 0)) {
		ez_close();
		dev_global(Z_EZ_LINK_LISTEN_FAILED, "{\"desc\":\"listen failed\"}");
		return;
	}
	dev_later(500, ez_found, NULL, NULL);
	if (timeMs > 1000 && timeMs <= 600000)
		dev_later(timeMs, ez_timeout, NULL, NULL);
}

JNIEXPORT void FN(StopEzLinkListen)(JNIEnv *env, jclass c)
{
	(void)env; (void)c;
	dev_cancel_later(ez_found);
	dev_cancel_later(ez_timeout);
	ez_close();
}

/* ---- local files: MP4 conversion (ffmpeg) and video info ---- */

static int remux(const char *src, const char *dst)
{
	struct stat st;
	size_t n = strlen(src);
	const char *fmt = (n > 5 && !strcasecmp(src + n - 5, ".h265")) ? "hevc" : "h264";
	const char *argv[] = { "ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-r", "5", "-f", fmt, "-i", src,
		"-c", "copy", dst, NULL };
	if (stat(src, &st) != 0 || st.st_size == 0)
		return -1;
	return run_ffmpeg(argv);
}

static void to_mp4(const char *src, const char *dst)
{
	char j[1200], e[1100];
	json_escape(dst, e, sizeof e);
	snprintf(j, sizeof j, "{\"file_path\":\"%s\"}", e);
	dev_global(remux(src, dst) == 0 ? Z_H264_TO_MP4_OK : Z_H264_TO_MP4_FAILED, j);
}

/* The MP4 goes beside the source, under the same name with .mp4. */
static void name_mp4(const char *src, const char *unused)
{
	char dst[1100], j[1200], e[1100];
	const char *dot = strrchr(src, '.'), *slash = strrchr(src, '/');
	size_t base = dot && (!slash || dot > slash) ? (size_t)(dot - src) : strlen(src);
	(void)unused;
	snprintf(dst, sizeof dst, "%.*s.mp4", (int)base, src);
	json_escape(dst, e, sizeof e);
	snprintf(j, sizeof j, "{\"file_path\":\"%s\"}", e);
	dev_global(remux(src, dst) == 0 ? Z_GET_MP4_NAME_OK : Z_GET_MP4_NAME_FAILED, j);
}

JNIEXPORT void FN(H264ToMP4)(JNIEnv *env, jclass c, jstring src, jstring dst)
{
	char *s = jstr(env, src), *d = jstr(env, dst);
	(void)c;
	dev_later(0, to_mp4, s, d);
	free(s);
	free(d);
}

JNIEXPORT void FN(H264toMP4)(JNIEnv *env, jclass c, jstring src)
{
	char *s = jstr(env, src);
	(void)c;
	dev_later(0, name_mp4, s, NULL);
	free(s);
}

/* Begin and end clock time of a recorded file: it ends when it was last written, and runs for
 * the duration ffprobe reads (5 frames a second when ffprobe is missing). */
static void video_info(const char *path, const char *unused)
{
	struct stat st;
	char j[1400], e[1100], cmd[1300];
	double dur = 0;
	time_t end, begin;
	struct tm tb, te;
	FILE *f;
	(void)unused;
	json_escape(path, e, sizeof e);
	if (stat(path, &st) != 0) {
		snprintf(j, sizeof j, "{\"file_path\":\"%s\",\"reason\":\"no such file\"}", e);
		dev_global(Z_GET_VIDEO_INFO_FAILED, j);
		return;
	}
	if (!strchr(path, '\'')) {
		snprintf(cmd, sizeof cmd, "ffprobe -v error -show_entries format=duration -of csv=p=0 '%s' 2>/dev/null", path);
		if ((f = popen(cmd, "r"))) {
			if (fscanf(f, "%lf", &dur) != 1)
				dur = 0;
			pclose(f);
		}
	}
	end = st.st_mtime;
	begin = end - (time_t)(dur + 0.5);
	localtime_r(&begin, &tb);
	localtime_r(&end, &te);
	snprintf(j, sizeof j, "{\"file_path\":\"%s\",\"data\":{\"begin_hour\":%d,\"begin_minute\":%d,\"begin_second\":%d,"
		"\"end_hour\":%d,\"end_minute\":%d,\"end_second\":%d}}", e, tb.tm_hour, tb.tm_min, tb.tm_sec,
		te.tm_hour, te.tm_min, te.tm_sec);
	dev_global(Z_GET_VIDEO_INFO_OK, j);
}

JNIEXPORT void FN(GetVideoInfo)(JNIEnv *env, jclass c, jstring path)
{
	char *p = jstr(env, path);
	(void)c;
	dev_later(0, video_info, p, NULL);
	free(p);
}

/* ---- pixels and audio samples ---- */

static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

/* YUV420 planes (nW x nH) to ARGB into the Bitmap (w x h, nearest sample), through
 * Bitmap.setPixels. Returns 0 (Z_OK) or 1 (Z_ERROR). */
JNIEXPORT jint FN(Yuv2Rgb32)(JNIEnv *env, jclass c, jbyteArray y, jbyteArray u, jbyteArray v, jint nW, jint nH,
	jobject bitmap, jint w, jint h)
{
	jclass bc;
	jmethodID set;
	jintArray pixels;
	jint *px;
	jbyte *py, *pu, *pv;
	int i, j, cw = nW / 2;
	(void)c;
	if (!y || !u || !v || !bitmap || nW <= 0 || nH <= 0 || w <= 0 || h <= 0)
		return 1;
	if ((*env)->GetArrayLength(env, y) < nW * nH || (*env)->GetArrayLength(env, u) < cw * (nH / 2)
		|| (*env)->GetArrayLength(env, v) < cw * (nH / 2))
		return 1;
	bc = (*env)->GetObjectClass(env, bitmap);
	set = (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V");
	if (!set) {
		(*env)->ExceptionClear(env);
		return 1;
	}
	pixels = (*env)->NewIntArray(env, w * h);
	if (!pixels)
		return 1;
	px = malloc(sizeof(jint) * w * h);
	py = (*env)->GetByteArrayElements(env, y, NULL);
	pu = (*env)->GetByteArrayElements(env, u, NULL);
	pv = (*env)->GetByteArrayElements(env, v, NULL);
	for (j = 0; j < h; j++) {
		int sy = j * nH / h;
		for (i = 0; i < w; i++) {
			int sx = i * nW / w;
			int Y = (unsigned char)py[sy * nW + sx] - 16;
			int U = (unsigned char)pu[(sy / 2) * cw + sx / 2] - 128;
			int V = (unsigned char)pv[(sy / 2) * cw + sx / 2] - 128;
			int r = clamp((298 * Y + 409 * V + 128) >> 8);
			int g = clamp((298 * Y - 100 * U - 208 * V + 128) >> 8);
			int b = clamp((298 * Y + 516 * U + 128) >> 8);
			px[j * w + i] = (jint)(0xff000000u | (unsigned)r << 16 | (unsigned)g << 8 | (unsigned)b);
		}
	}
	(*env)->ReleaseByteArrayElements(env, y, py, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, u, pu, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, v, pv, JNI_ABORT);
	(*env)->SetIntArrayRegion(env, pixels, 0, w * h, px);
	free(px);
	(*env)->CallVoidMethod(env, bitmap, set, pixels, (jint)0, w, (jint)0, (jint)0, w, h);
	(*env)->DeleteLocalRef(env, pixels);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

/* G.711 A-law, one byte a sample, to and from 16-bit little-endian PCM. */
static short alaw_to_pcm(unsigned char a)
{
	int t, seg;
	a ^= 0x55;
	t = (a & 0x0f) << 4;
	seg = (a & 0x70) >> 4;
	if (seg == 0)
		t += 8;
	else if (seg == 1)
		t += 0x108;
	else
		t = (t + 0x108) << (seg - 1);
	return (short)((a & 0x80) ? t : -t);
}

static unsigned char pcm_to_alaw(short pcm)
{
	static const int seg_end[8] = { 0x1f, 0x3f, 0x7f, 0xff, 0x1ff, 0x3ff, 0x7ff, 0xfff };
	int mask, seg, v = pcm >> 3;
	unsigned char aval;
	if (v >= 0)
		mask = 0xd5;
	else {
		mask = 0x55;
		v = -v - 1;
	}
	for (seg = 0; seg < 8 && v > seg_end[seg]; seg++)
		;
	if (seg >= 8)
		return (unsigned char)(0x7f ^ mask);
	aval = (unsigned char)(seg << 4);
	aval |= seg < 2 ? (v >> 1) & 0x0f : (v >> seg) & 0x0f;
	return aval ^ mask;
}

JNIEXPORT jint FN(G7112PCM)(JNIEnv *env, jclass c, jbyteArray g711, jbyteArray pcm)
{
	jint n, m, i;
	jbyte *in, *out;
	(void)c;
	if (!g711 || !pcm)
		return 0;
	n = (*env)->GetArrayLength(env, g711);
	m = (*env)->GetArrayLength(env, pcm) / 2;
	if (n > m)
		n = m;
	in = (*env)->GetByteArrayElements(env, g711, NULL);
	out = (*env)->GetByteArrayElements(env, pcm, NULL);
	for (i = 0; i < n; i++) {
		short s = alaw_to_pcm((unsigned char)in[i]);
		out[2 * i] = (jbyte)(s & 0xff);
		out[2 * i + 1] = (jbyte)((s >> 8) & 0xff);
	}
	(*env)->ReleaseByteArrayElements(env, g711, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, pcm, out, 0);
	return n * 2;
}

JNIEXPORT jint FN(PCM2G711)(JNIEnv *env, jclass c, jbyteArray pcm, jbyteArray g711)
{
	jint n, m, i;
	jbyte *in, *out;
	(void)c;
	if (!g711 || !pcm)
		return 0;
	n = (*env)->GetArrayLength(env, pcm) / 2;
	m = (*env)->GetArrayLength(env, g711);
	if (n > m)
		n = m;
	in = (*env)->GetByteArrayElements(env, pcm, NULL);
	out = (*env)->GetByteArrayElements(env, g711, NULL);
	for (i = 0; i < n; i++) {
		short s = (short)((unsigned char)in[2 * i] | ((unsigned char)in[2 * i + 1] << 8));
		out[i] = (jbyte)pcm_to_alaw(s);
	}
	(*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, g711, out, 0);
	return n;
}

/* DES is not part of the stand-in (nothing in the app calls it): it reports Z_ERROR. */
JNIEXPORT jint FN(desEncryptEnc)(JNIEnv *env, jclass c, jstring key, jbyteArray src, jint size, jbyteArray dst)
{
	(void)env; (void)c; (void)key; (void)src; (void)size; (void)dst;
	return 1;
}

JNIEXPORT jint FN(desEncryptDec)(JNIEnv *env, jclass c, jstring key, jbyteArray src, jint size, jbyteArray dst)
{
	(void)env; (void)c; (void)key; (void)src; (void)size; (void)dst;
	return 1;
}
