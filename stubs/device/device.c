/*
 * Stand-in for the camera device and its connection server behind the com.draralia natives
 * (ClientCore, ClientMsgCore): the handle table, one native thread that calls the Java observers
 * (attached with AttachCurrentThreadAsDaemon), blank YUV420 frames, silence, presets, recording.
 * Not the real device library.
 */
#define _GNU_SOURCE
#include "device.h"

#include <pthread.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <sys/wait.h>
#include <fcntl.h>
#include <time.h>
#include <unistd.h>

extern char **environ;

#define MAX_HANDLES 64
#define VIDEO_FRAMES 15    /* blank frames per start, 200 ms apart */
#define AUDIO_CHUNKS 50    /* 320-byte chunks of silence (20 ms each) after the sound opens */
#define AUDIO_CHUNK 320

typedef struct {
	int used;
	int gen;        /* bumped when the handle is freed */
	int stream;     /* bumped when a stream stops, so its queued frames are dropped */
	int audio;      /* same for audio */
	jobject obs;
	jmethodID on_event, on_video, on_audio, on_time;
	char device[1024]; /* a flash back names its handle by the clip's file path */
	int kind;
	int talking;
	long talk_bytes;
	char rec_path[1024];
	time_t rec_start;
	long long play_start_ms;
	int time_base;  /* frame time of the first frame, in seconds */
	int last_time;  /* frame time of the last frame sent */
} handle_t;

enum { T_GLOBAL, T_CHANNEL, T_VIDEO, T_AUDIO, T_FINISH, T_FUNC };

typedef struct task {
	struct task *next;
	long long due;
	int type, h, gen, stream, code, seq;
	char *json, *a, *b;
	void (*fn)(const char *, const char *);
} task_t;

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;
static pthread_t g_thread;
static int g_started;
static task_t *g_tasks;
static handle_t g_handles[MAX_HANDLES + 1];
/* One global observer per platform (ClientCore's first argument: 0 new, 1 old platform). */
static jobject g_global_obs[2];
static jmethodID g_on_global[2];
static int g_global_gen[2];

static unsigned char g_y[VIDEO_W * VIDEO_H];
static unsigned char g_uv[VIDEO_W * VIDEO_H / 4];
static unsigned char g_silence[AUDIO_CHUNK];

static long long now_ms(void)
{
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return (long long)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static char *dup0(const char *s) { return strdup(s ? s : ""); }

static void push(task_t *t, int delay_ms)
{
	task_t **p;
	t->due = now_ms() + delay_ms;
	pthread_mutex_lock(&g_lock);
	for (p = &g_tasks; *p && (*p)->due <= t->due; p = &(*p)->next)
		;
	t->next = *p;
	*p = t;
	pthread_cond_signal(&g_cond);
	pthread_mutex_unlock(&g_lock);
}

static void free_task(task_t *t)
{
	free(t->json);
	free(t->a);
	free(t->b);
	free(t);
}

static void check(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static jbyteArray bytes(JNIEnv *env, const void *data, int n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);
	if (a)
		(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)data);
	return a;
}

/* Takes a local reference to the observer of a live handle, or NULL when it is gone. */
static jobject observer_of(JNIEnv *env, task_t *t, handle_t *copy)
{
	jobject o = NULL;
	pthread_mutex_lock(&g_lock);
	if (t->h >= 1 && t->h <= MAX_HANDLES && g_handles[t->h].used && g_handles[t->h].gen == t->gen) {
		handle_t *hd = &g_handles[t->h];
		if ((t->type != T_VIDEO && t->type != T_FINISH) || hd->stream == t->stream)
			if (t->type != T_AUDIO || hd->audio == t->stream) {
				o = (*env)->NewLocalRef(env, hd->obs);
				*copy = *hd;
			}
	}
	pthread_mutex_unlock(&g_lock);
	return o;
}

static void run_task(JNIEnv *env, task_t *t)
{
	handle_t hd;
	jobject o;
	if (t->type == T_FUNC) {
		t->fn(t->a, t->b);
		return;
	}
	if (t->type == T_GLOBAL) {
		jobject g = NULL;
		jmethodID m = NULL;
		pthread_mutex_lock(&g_lock);
		if (g_global_obs[t->h] && t->gen == g_global_gen[t->h]) {
			g = (*env)->NewLocalRef(env, g_global_obs[t->h]);
			m = g_on_global[t->h];
		}
		pthread_mutex_unlock(&g_lock);
		if (g) {
			(*env)->CallVoidMethod(env, g, m, (jint)t->code, (*env)->NewStringUTF(env, t->json));
			check(env);
		}
		return;
	}
	o = observer_of(env, t, &hd);
	if (!o)
		return;
	switch (t->type) {
	case T_CHANNEL:
		(*env)->CallVoidMethod(env, o, hd.on_event, (jint)t->code, (*env)->NewStringUTF(env, t->json), (jint)0);
		break;
	case T_VIDEO: {
		/* The last argument is the frame time in seconds: the start position plus the time played. */
		int secs = hd.time_base + (int)((now_ms() - hd.play_start_ms) / 1000);
		jbyteArray y = bytes(env, g_y, sizeof g_y), u = bytes(env, g_uv, sizeof g_uv),
			v = bytes(env, g_uv, sizeof g_uv);
		pthread_mutex_lock(&g_lock);
		if (g_handles[t->h].gen == t->gen)
			g_handles[t->h].last_time = secs;
		pthread_mutex_unlock(&g_lock);
		(*env)->CallVoidMethod(env, o, hd.on_video, y, u, v, (jint)VIDEO_W, (jint)VIDEO_H, (jint)secs);
		break;
	}
	case T_AUDIO:
		(*env)->CallVoidMethod(env, o, hd.on_audio, bytes(env, g_silence, AUDIO_CHUNK), (jint)AUDIO_CHUNK);
		break;
	case T_FINISH:
		(*env)->CallVoidMethod(env, o, hd.on_event, (jint)Z_PLAY_FINISH,
			(*env)->NewStringUTF(env, "{\"desc\":\"play finished\"}"), (jint)0);
		break;
	}
	check(env);
}

static void *worker(void *arg)
{
	JNIEnv *env = NULL;
	(void)arg;
	if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	for (;;) {
		task_t *t;
		pthread_mutex_lock(&g_lock);
		for (;;) {
			long long now = now_ms();
			if (g_tasks && g_tasks->due <= now)
				break;
			if (g_tasks) {
				struct timespec ts;
				long long due = g_tasks->due;
				ts.tv_sec = due / 1000;
				ts.tv_nsec = (due % 1000) * 1000000L;
				pthread_cond_timedwait(&g_cond, &g_lock, &ts);
			} else
				pthread_cond_wait(&g_cond, &g_lock);
		}
		t = g_tasks;
		g_tasks = t->next;
		pthread_mutex_unlock(&g_lock);
		if ((*env)->PushLocalFrame(env, 16) == 0) {
			run_task(env, t);
			(*env)->PopLocalFrame(env, NULL);
		}
		free_task(t);
	}
	return NULL;
}

void dev_onload(JavaVM *vm)
{
	g_vm = vm;
	/* A blank frame: mid grey, no colour. */
	memset(g_y, 0x80, sizeof g_y);
	memset(g_uv, 0x80, sizeof g_uv);
	pthread_mutex_lock(&g_lock);
	if (!g_started) {
		pthread_attr_t attr;
		pthread_attr_init(&attr);
		pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
		g_started = pthread_create(&g_thread, &attr, worker, NULL) == 0;
		pthread_attr_destroy(&attr);
	}
	pthread_mutex_unlock(&g_lock);
}

void dev_set_global_observer(JNIEnv *env, int platform, jobject observer)
{
	jmethodID m = NULL;
	jobject ref = NULL, old;
	if (observer) {
		jclass c = (*env)->GetObjectClass(env, observer);
		m = (*env)->GetMethodID(env, c, "OnGlobalEvent", "(ILjava/lang/String;)V");
		if (!m) {
			check(env);
			return;
		}
		ref = (*env)->NewGlobalRef(env, observer);
	}
	pthread_mutex_lock(&g_lock);
	platform = platform == 1;
	old = g_global_obs[platform];
	g_global_obs[platform] = ref;
	g_on_global[platform] = m;
	g_global_gen[platform]++;
	pthread_mutex_unlock(&g_lock);
	if (old)
		(*env)->DeleteGlobalRef(env, old);
}

int dev_handle_new(JNIEnv *env, jobject observer, const char *device_id, int kind)
{
	jclass c;
	handle_t hd;
	int i, h = -1;
	if (!observer)
		return -1;
	memset(&hd, 0, sizeof hd);
	c = (*env)->GetObjectClass(env, observer);
	hd.on_event = (*env)->GetMethodID(env, c, "OnChannelEvent", "(ILjava/lang/String;I)V");
	hd.on_video = (*env)->GetMethodID(env, c, "OnVideoData", "([B[B[BIII)V");
	hd.on_audio = (*env)->GetMethodID(env, c, "OnAudioData", "([BI)V");
	hd.on_time = (*env)->GetMethodID(env, c, "OnAbsoluteTime", "(I)V");
	if (!hd.on_event || !hd.on_video || !hd.on_audio || !hd.on_time) {
		check(env);
		return -1;
	}
	snprintf(hd.device, sizeof hd.device, "%s", device_id ? device_id : "");
	hd.kind = kind;
	hd.used = 1;
	pthread_mutex_lock(&g_lock);
	for (i = 1; i <= MAX_HANDLES; i++)
		if (!g_handles[i].used) {
			hd.gen = g_handles[i].gen + 1;
			hd.obs = (*env)->NewGlobalRef(env, observer);
			g_handles[i] = hd;
			h = i;
			break;
		}
	pthread_mutex_unlock(&g_lock);
	return h;
}

int dev_handle_valid(int h)
{
	int ok;
	pthread_mutex_lock(&g_lock);
	ok = h >= 1 && h <= MAX_HANDLES && g_handles[h].used;
	pthread_mutex_unlock(&g_lock);
	return ok;
}

int dev_handle_gen(int h)
{
	int gen = -1;
	pthread_mutex_lock(&g_lock);
	if (h >= 1 && h <= MAX_HANDLES && g_handles[h].used)
		gen = g_handles[h].gen;
	pthread_mutex_unlock(&g_lock);
	return gen;
}

const char *dev_handle_device(int h)
{
	return dev_handle_valid(h) ? g_handles[h].device : "";
}

int dev_handle_kind(int h)
{
	return dev_handle_valid(h) ? g_handles[h].kind : -1;
}

void dev_handle_free(JNIEnv *env, int h)
{
	jobject obs = NULL;
	pthread_mutex_lock(&g_lock);
	if (h >= 1 && h <= MAX_HANDLES && g_handles[h].used) {
		obs = g_handles[h].obs;
		g_handles[h].obs = NULL;
		g_handles[h].used = 0;
		g_handles[h].gen++;
	}
	pthread_mutex_unlock(&g_lock);
	if (obs)
		(*env)->DeleteGlobalRef(env, obs);
}

void dev_global(int code, const char *json)
{
	dev_global_to(0, code, json);
}

void dev_global_to(int platform, int code, const char *json)
{
	task_t *t = calloc(1, sizeof *t);
	t->type = T_GLOBAL;
	t->h = platform == 1;
	t->code = code;
	t->json = dup0(json);
	pthread_mutex_lock(&g_lock);
	t->gen = g_global_gen[t->h];
	pthread_mutex_unlock(&g_lock);
	push(t, 0);
}

static task_t *handle_task(int h, int type)
{
	task_t *t;
	pthread_mutex_lock(&g_lock);
	if (h < 1 || h > MAX_HANDLES || !g_handles[h].used) {
		pthread_mutex_unlock(&g_lock);
		return NULL;
	}
	t = calloc(1, sizeof *t);
	t->type = type;
	t->h = h;
	t->gen = g_handles[h].gen;
	t->stream = type == T_AUDIO ? g_handles[h].audio : g_handles[h].stream;
	pthread_mutex_unlock(&g_lock);
	return t;
}

void dev_channel(int h, int code, const char *json)
{
	task_t *t = handle_task(h, T_CHANNEL);
	if (!t)
		return;
	t->code = code;
	t->json = dup0(json);
	push(t, 0);
}

void dev_channel_now(JNIEnv *env, int h, int code, const char *json)
{
	task_t t;
	handle_t hd;
	jobject o;
	memset(&t, 0, sizeof t);
	t.type = T_CHANNEL;
	t.h = h;
	pthread_mutex_lock(&g_lock);
	if (h >= 1 && h <= MAX_HANDLES)
		t.gen = g_handles[h].gen;
	pthread_mutex_unlock(&g_lock);
	o = observer_of(env, &t, &hd);
	if (!o)
		return;
	(*env)->CallVoidMethod(env, o, hd.on_event, (jint)code, (*env)->NewStringUTF(env, json), (jint)0);
	(*env)->DeleteLocalRef(env, o);
}

void dev_play_start(int h, int finish, int time_base)
{
	int i;
	pthread_mutex_lock(&g_lock);
	if (h >= 1 && h <= MAX_HANDLES && g_handles[h].used) {
		g_handles[h].stream++;
		g_handles[h].play_start_ms = now_ms();
		g_handles[h].time_base = time_base < 0 ? g_handles[h].last_time : time_base;
		g_handles[h].last_time = g_handles[h].time_base;
	}
	pthread_mutex_unlock(&g_lock);
	/* The first frame comes after the Java side has marked the player as waiting. */
	for (i = 0; i < VIDEO_FRAMES; i++) {
		task_t *t = handle_task(h, T_VIDEO);
		if (!t)
			return;
		t->seq = i;
		push(t, 300 + 200 * i);
	}
	if (finish) {
		task_t *t = handle_task(h, T_FINISH);
		if (t)
			push(t, 300 + 200 * VIDEO_FRAMES);
	}
}

void dev_play_stop(int h)
{
	pthread_mutex_lock(&g_lock);
	if (h >= 1 && h <= MAX_HANDLES && g_handles[h].used) {
		g_handles[h].stream++;
		g_handles[h].audio++;
		g_handles[h].talking = 0;
	}
	pthread_mutex_unlock(&g_lock);
}

void dev_sound(int h, int on)
{
	int i;
	pthread_mutex_lock(&g_lock);
	if (h >= 1 && h <= MAX_HANDLES && g_handles[h].used)
		g_handles[h].audio++;
	pthread_mutex_unlock(&g_lock);
	if (!on)
		return;
	/* Silence starts once the Java side has taken the sound as open. */
	for (i = 0; i < AUDIO_CHUNKS; i++) {
		task_t *t = handle_task(h, T_AUDIO);
		if (!t)
			return;
		t->seq = i;
		push(t, 500 + 20 * i);
	}
}

void dev_talk(int h, int on)
{
	pthread_mutex_lock(&g_lock);
	if (h >= 1 && h <= MAX_HANDLES && g_handles[h].used) {
		g_handles[h].talking = on;
		if (on)
			g_handles[h].talk_bytes = 0;
	}
	pthread_mutex_unlock(&g_lock);
}

int dev_talking(int h)
{
	int on;
	pthread_mutex_lock(&g_lock);
	on = h >= 1 && h <= MAX_HANDLES && g_handles[h].used && g_handles[h].talking;
	pthread_mutex_unlock(&g_lock);
	return on;
}

void dev_talk_bytes(int h, int n)
{
	pthread_mutex_lock(&g_lock);
	if (h >= 1 && h <= MAX_HANDLES && g_handles[h].used && n > 0)
		g_handles[h].talk_bytes += n;
	pthread_mutex_unlock(&g_lock);
}

int dev_record_start(int h, const char *path)
{
	int fd;
	if (!dev_handle_valid(h) || !path || !*path)
		return -1;
	fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
	if (fd < 0)
		return -1;
	close(fd);
	pthread_mutex_lock(&g_lock);
	snprintf(g_handles[h].rec_path, sizeof g_handles[h].rec_path, "%s", path);
	g_handles[h].rec_start = time(NULL);
	pthread_mutex_unlock(&g_lock);
	return 0;
}

static void record_done(const char *path, const char *handle)
{
	/* b holds "handle:gen:seconds" */
	int h = 0, gen = 0, secs = 1, ok;
	char json[2400], esc[1100];
	sscanf(handle, "%d:%d:%d", &h, &gen, &secs);
	json_escape(path, esc, sizeof esc);
	ok = write_blank_clip(path, secs) == 0;
	/* The clip is written even when the player has gone; the answer only goes to that player. */
	if (dev_handle_gen(h) != gen)
		return;
	if (ok) {
		snprintf(json, sizeof json, "{\"desc\":\"%s\",\"file_path\":\"%s\"}", esc, esc);
		dev_channel(h, Z_RECORD_OK, json);
	} else {
		snprintf(json, sizeof json, "{\"desc\":\"record failed\",\"reason\":\"record failed\",\"file_path\":\"%s\"}", esc);
		dev_channel(h, Z_RECORD_FAILED, json);
	}
}

void dev_record_stop(int h)
{
	char path[1024], arg[64];
	int secs;
	pthread_mutex_lock(&g_lock);
	if (h < 1 || h > MAX_HANDLES || !g_handles[h].used || !g_handles[h].rec_path[0]) {
		pthread_mutex_unlock(&g_lock);
		return;
	}
	snprintf(path, sizeof path, "%s", g_handles[h].rec_path);
	g_handles[h].rec_path[0] = 0;
	secs = (int)(time(NULL) - g_handles[h].rec_start);
	snprintf(arg, sizeof arg, "%d:%d:%d", h, g_handles[h].gen, secs < 1 ? 1 : secs > 600 ? 600 : secs);
	pthread_mutex_unlock(&g_lock);
	dev_later(0, record_done, path, arg);
}

void dev_later(int delay_ms, void (*fn)(const char *, const char *), const char *a, const char *b)
{
	task_t *t = calloc(1, sizeof *t);
	t->type = T_FUNC;
	t->fn = fn;
	t->a = dup0(a);
	t->b = dup0(b);
	push(t, delay_ms);
}

void dev_cancel_later(void (*fn)(const char *, const char *))
{
	task_t **p, *t;
	pthread_mutex_lock(&g_lock);
	for (p = &g_tasks; (t = *p);) {
		if (t->type == T_FUNC && t->fn == fn) {
			*p = t->next;
			free_task(t);
		} else
			p = &t->next;
	}
	pthread_mutex_unlock(&g_lock);
}

/* ---- presets ---- */

#define MAX_PRESETS 64
static struct preset { char device[128], name[128], bind[128]; } g_presets[MAX_PRESETS];
static int g_npresets;

int dev_preset_add(const char *device_id, const char *name, const char *bind)
{
	int i, ret = -1;
	if (!name || !*name)
		return -1;
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < g_npresets; i++)
		if (!strcmp(g_presets[i].device, device_id) && !strcmp(g_presets[i].name, name))
			break;
	if (i < g_npresets) {
		snprintf(g_presets[i].bind, sizeof g_presets[i].bind, "%s", bind ? bind : "");
		ret = 0;
	} else if (g_npresets < MAX_PRESETS) {
		struct preset *p = &g_presets[g_npresets++];
		snprintf(p->device, sizeof p->device, "%s", device_id);
		snprintf(p->name, sizeof p->name, "%s", name);
		snprintf(p->bind, sizeof p->bind, "%s", bind ? bind : "");
		ret = 0;
	}
	pthread_mutex_unlock(&g_lock);
	return ret;
}

int dev_preset_rename(const char *device_id, const char *name, const char *new_name, const char *bind)
{
	int i;
	if (!new_name || !*new_name)
		return -1;
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < g_npresets; i++)
		if (!strcmp(g_presets[i].device, device_id) && !strcmp(g_presets[i].name, name ? name : "")) {
			snprintf(g_presets[i].name, sizeof g_presets[i].name, "%s", new_name);
			if (bind && *bind)
				snprintf(g_presets[i].bind, sizeof g_presets[i].bind, "%s", bind);
			pthread_mutex_unlock(&g_lock);
			return 0;
		}
	pthread_mutex_unlock(&g_lock);
	/* A preset the device has not seen yet (made before this run) is taken in under its new name. */
	return dev_preset_add(device_id, new_name, bind);
}

void dev_preset_json(const char *device_id, char *out, int size)
{
	int i, n, first = 1;
	char a[256], b[256];
	n = snprintf(out, size, "{\"presets\":[");
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < g_npresets && n < size; i++) {
		if (strcmp(g_presets[i].device, device_id))
			continue;
		json_escape(g_presets[i].name, a, sizeof a);
		json_escape(g_presets[i].bind, b, sizeof b);
		n += snprintf(out + n, size - n, "%s{\"preset_name\":\"%s\",\"bindDevice\":\"%s\"}", first ? "" : ",", a, b);
		first = 0;
	}
	pthread_mutex_unlock(&g_lock);
	if (n < size)
		snprintf(out + n, size - n, "]}");
}

/* ---- the device on the LAN ---- */

static char g_lan_id[128];

/* Java system property cydedex.device.id, read on the calling thread; else env CYDEDEX_DEVICE_ID. */
void dev_lan_refresh(JNIEnv *env)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
	jstring v = NULL;
	const char *id = getenv("CYDEDEX_DEVICE_ID");
	if (get)
		v = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "cydedex.device.id"));
	check(env);
	pthread_mutex_lock(&g_lock);
	if (v) {
		const char *c = (*env)->GetStringUTFChars(env, v, NULL);
		snprintf(g_lan_id, sizeof g_lan_id, "%s", c ? c : "");
		if (c)
			(*env)->ReleaseStringUTFChars(env, v, c);
	} else
		snprintf(g_lan_id, sizeof g_lan_id, "%s", id ? id : "");
	pthread_mutex_unlock(&g_lock);
}

const char *dev_lan_device_id(void)
{
	return g_lan_id[0] ? g_lan_id : "0A1B2C3D4E5F";
}

void dev_lan_json(char *out, int size)
{
	char id[256];
	json_escape(dev_lan_device_id(), id, sizeof id);
	/* dev_type carries the kind in bits 16..23: 1 is an IPC. */
	snprintf(out, size, "{\"devices\":[{\"device_id\":\"%s\",\"dev_type\":%d,\"dev_name\":\"IPC\","
		"\"ip\":\"127.0.0.1\",\"port\":8000,\"channel_count\":1,\"device_mac\":\"02:00:00:00:00:01\"}]}",
		id, 0x00010000);
}

/* ---- helpers ---- */

static const char *json_value(const char *json, const char *key)
{
	char pat[128];
	const char *p;
	size_t n;
	if (!json)
		return NULL;
	snprintf(pat, sizeof pat, "\"%s\"", key);
	n = strlen(pat);
	for (p = strstr(json, pat); p; p = strstr(p + 1, pat)) {
		const char *q = p + n;
		while (*q == ' ' || *q == '\t' || *q == '\n' || *q == '\r')
			q++;
		if (*q != ':')
			continue;
		q++;
		while (*q == ' ' || *q == '\t' || *q == '\n' || *q == '\r')
			q++;
		return q;
	}
	return NULL;
}

int json_str(const char *json, const char *key, char *out, int size)
{
	const char *q = json_value(json, key);
	int n = 0;
	out[0] = 0;
	if (!q)
		return -1;
	if (*q != '"') {
		/* a number or literal, taken as text */
		while (*q && *q != ',' && *q != '}' && *q != ']' && n < size - 1)
			out[n++] = *q++;
		while (n > 0 && out[n - 1] == ' ')
			n--;
		out[n] = 0;
		return 0;
	}
	for (q++; *q && *q != '"' && n < size - 1; q++) {
		if (*q == '\\' && q[1]) {
			q++;
			out[n++] = *q == 'n' ? '\n' : *q == 't' ? '\t' : *q == '/' ? '/' : *q;
		} else
			out[n++] = *q;
	}
	out[n] = 0;
	return 0;
}

long long json_num(const char *json, const char *key, long long dflt)
{
	const char *q = json_value(json, key);
	if (!q)
		return dflt;
	if (*q == '"')
		q++;
	if ((*q < '0' || *q > '9') && *q != '-')
		return dflt;
	return strtoll(q, NULL, 10);
}

void json_escape(const char *in, char *out, int size)
{
	int n = 0;
	for (; in && *in && n < size - 7; in++) {
		unsigned char c = (unsigned char)*in;
		if (c == '"' || c == '\\') {
			out[n++] = '\\';
			out[n++] = c;
		} else if (c < 0x20)
			n += snprintf(out + n, size - n, "\\u%04x", c);
		else
			out[n++] = c;
	}
	out[n] = 0;
}

char *jstr(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;
	if (!s)
		return strdup("");
	c = (*env)->GetStringUTFChars(env, s, NULL);
	r = strdup(c ? c : "");
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

/* Runs ffmpeg (the Debian tool) quietly; 0 when it exits with 0. */
int run_ffmpeg(const char *const argv[])
{
	posix_spawn_file_actions_t fa;
	pid_t pid;
	int st = -1, rc;
	posix_spawn_file_actions_init(&fa);
	posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
	posix_spawn_file_actions_addopen(&fa, 1, "/dev/null", O_WRONLY, 0);
	posix_spawn_file_actions_addopen(&fa, 2, "/dev/null", O_WRONLY, 0);
	rc = posix_spawnp(&pid, "ffmpeg", &fa, NULL, (char *const *)argv, environ);
	posix_spawn_file_actions_destroy(&fa);
	if (rc != 0)
		return -1;
	while (waitpid(pid, &st, 0) < 0)
		;
	return WIFEXITED(st) && WEXITSTATUS(st) == 0 ? 0 : -1;
}

static int ends_with(const char *s, const char *suffix)
{
	size_t a = strlen(s), b = strlen(suffix);
	return a >= b && !strcasecmp(s + a - b, suffix);
}

/* Writes `seconds` of the blank picture as raw H.264 (H.265 for .h265), or MP4 for .mp4. */
int write_blank_clip(const char *path, int seconds)
{
	char src[64], dur[16];
	const char *codec = "libx264", *fmt = "h264";
	snprintf(src, sizeof src, "color=c=gray:s=%dx%d:r=5", VIDEO_W, VIDEO_H);
	snprintf(dur, sizeof dur, "%d", seconds < 1 ? 1 : seconds);
	if (ends_with(path, ".h265") || ends_with(path, ".hevc")) {
		codec = "libx265";
		fmt = "hevc";
	} else if (ends_with(path, ".mp4"))
		fmt = "mp4";
	{
		const char *argv[] = { "ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i", src,
			"-t", dur, "-c:v", codec, "-pix_fmt", "yuv420p", "-f", fmt, path, NULL };
		return run_ffmpeg(argv);
	}
}
