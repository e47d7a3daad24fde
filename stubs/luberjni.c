/*
 * libluberjni: a plain stand-in for the vendor's playback engine (a renderer, not rebuilt here),
 * written from the calls of com.dalvitra.share.nativeplayer.MNativePlayer and
 * MediaPlayerActivity. It opens the media (a local path or an smb:// URL) and reads its real
 * properties with libavformat; playback is a clock, nothing is decoded or drawn.
 *
 * nativeOpen probes on the caller's thread and reports there: luberPlayerInit() then
 * luberPlayerParsedChanged() (the video size) when the media is ready,
 * luberPlayerEnterError(errno) when it cannot be played. The engine's own thread, attached
 * to the VM, reports luberPlayerEndReached() once when the clock reaches the end, or when
 * nativeClose closes a media that had not ended. One engine serves the process.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include "media_open.h"

static JavaVM *vm;
static jobject player;
static jmethodID on_init, on_parsed, on_error, on_end;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t engine;
static int engine_alive, closing, opened, ended, running;
static double base_pos, started_at;

static struct {
	double duration;
	int audio_only, width, height, video_bitrate, sample_rate, channels, audio_tracks, sub_tracks;
	char demuxer[64], video_codec[64], audio_codec[64];
} media;

static double now(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* The play position in seconds; call with the lock held. */
static double position(void) {
	double pos = running ? base_pos + now() - started_at : base_pos;
	return pos > media.duration ? media.duration : pos;
}

static void *engine_run(void *unused) {
	JNIEnv *env;
	(*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
	for (;;) {
		pthread_mutex_lock(&lock);
		int report = 0, stop = closing;
		if (!ended && (stop || (running && position() >= media.duration))) {
			ended = 1;
			running = 0;
			base_pos = media.duration;
			report = 1;
		}
		pthread_mutex_unlock(&lock);
		if (report && player) {
			(*env)->CallVoidMethod(env, player, on_end);
		}
		if (stop) {
			break;
		}
		usleep(20000);
	}
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void close_media(void) {
	pthread_mutex_lock(&lock);
	int alive = engine_alive;
	closing = 1;
	pthread_mutex_unlock(&lock);
	if (alive) {
		pthread_join(engine, NULL);
	}
	engine_alive = closing = opened = running = 0;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_dalvitra_share_nativeplayer_MNativePlayer_##name

JNI(void, nativeCreate)(JNIEnv *env, jobject self) {
	(*env)->GetJavaVM(env, &vm);
	if (player) {
		(*env)->DeleteGlobalRef(env, player);
	}
	player = (*env)->NewGlobalRef(env, self);
	jclass cls = (*env)->GetObjectClass(env, self);
	on_init = (*env)->GetMethodID(env, cls, "luberPlayerInit", "()V");
	on_parsed = (*env)->GetMethodID(env, cls, "luberPlayerParsedChanged", "()V");
	on_error = (*env)->GetMethodID(env, cls, "luberPlayerEnterError", "(I)V");
	on_end = (*env)->GetMethodID(env, cls, "luberPlayerEndReached", "()V");
}

JNI(void, nativePreinit)(JNIEnv *env, jobject self, jstring config, jint width, jint height) {}

static void copy_name(char *dst, const char *src) {
	snprintf(dst, 64, "%s", src ? src : "");
}

JNI(jint, nativeOpen)(JNIEnv *env, jobject self, jstring jpath, jint start_seconds) {
	close_media();
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	media_t m;
	int ret = media_open(&m, path);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (ret < 0) {
		(*env)->CallVoidMethod(env, self, on_error, (jint) AVUNERROR(ret));
		return -1;
	}
	memset(&media, 0, sizeof(media));
	media.duration = m.fmt->duration > 0 ? (double) m.fmt->duration / AV_TIME_BASE : 0;
	copy_name(media.demuxer, m.fmt->iformat->name);
	int video = av_find_best_stream(m.fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
	int audio = av_find_best_stream(m.fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
	if (video >= 0 && (m.fmt->streams[video]->disposition & AV_DISPOSITION_ATTACHED_PIC)) {
		video = -1;
	}
	for (unsigned i = 0; i < m.fmt->nb_streams; i++) {
		enum AVMediaType type = m.fmt->streams[i]->codecpar->codec_type;
		media.audio_tracks += type == AVMEDIA_TYPE_AUDIO;
		media.sub_tracks += type == AVMEDIA_TYPE_SUBTITLE;
	}
	media.audio_only = video < 0;
	if (video >= 0) {
		AVCodecParameters *par = m.fmt->streams[video]->codecpar;
		media.width = par->width;
		media.height = par->height;
		media.video_bitrate = (int) (par->bit_rate > 0 ? par->bit_rate : m.fmt->bit_rate);
		copy_name(media.video_codec, avcodec_get_name(par->codec_id));
	}
	if (audio >= 0) {
		AVCodecParameters *par = m.fmt->streams[audio]->codecpar;
		media.sample_rate = par->sample_rate;
		media.channels = par->ch_layout.nb_channels;
		copy_name(media.audio_codec, avcodec_get_name(par->codec_id));
	}
	media_close(&m);
	if (video < 0 && audio < 0) {
		(*env)->CallVoidMethod(env, self, on_error, (jint) EINVAL);
		return -1;
	}
	pthread_mutex_lock(&lock);
	opened = 1;
	ended = running = 0;
	base_pos = start_seconds > 0 ? start_seconds : 0;
	engine_alive = pthread_create(&engine, NULL, engine_run, NULL) == 0;
	pthread_mutex_unlock(&lock);
	(*env)->CallVoidMethod(env, self, on_init);
	(*env)->CallVoidMethod(env, self, on_parsed);
	return 0;
}

JNI(void, nativeClose)(JNIEnv *env, jobject self) {
	close_media();
}

JNI(jint, nativePlay)(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	int ok = opened && !ended;
	if (ok && !running) {
		started_at = now();
		running = 1;
	}
	pthread_mutex_unlock(&lock);
	return ok ? 0 : -1;
}

/* Toggles: a running clock stops, a stopped one runs on. */
JNI(void, nativePause)(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	if (running) {
		base_pos = position();
		running = 0;
	} else if (opened && !ended) {
		started_at = now();
		running = 1;
	}
	pthread_mutex_unlock(&lock);
}

/* from_start 1 seeks from the start, 0 from the current place. */
JNI(void, nativeSeek)(JNIEnv *env, jobject self, jdouble seconds, jint from_start) {
	pthread_mutex_lock(&lock);
	if (opened && !ended) {
		double pos = from_start == 1 ? seconds : position() + seconds;
		base_pos = pos < 0 ? 0 : pos > media.duration ? media.duration : pos;
		started_at = now();
	}
	pthread_mutex_unlock(&lock);
}

JNI(jint, nativeGetCurrentTime)(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	int pos = (int) position();
	pthread_mutex_unlock(&lock);
	return pos;
}

JNI(jint, nativeIsPlaying)(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	int playing = running && position() < media.duration;
	pthread_mutex_unlock(&lock);
	return playing;
}

JNI(jdouble, nativeGetDuration)(JNIEnv *env, jobject self) { return media.duration; }
JNI(jint, nativeIsAudioOnly)(JNIEnv *env, jobject self) { return media.audio_only; }
JNI(jint, nativeGetVideoWidth)(JNIEnv *env, jobject self) { return media.width; }
JNI(jint, nativeGetVideoHeight)(JNIEnv *env, jobject self) { return media.height; }
JNI(jint, nativeGetVideoBitrate)(JNIEnv *env, jobject self) { return media.video_bitrate; }
JNI(jint, nativeGetAudioSampleRate)(JNIEnv *env, jobject self) { return media.sample_rate; }
JNI(jint, nativeGetAudioChannels)(JNIEnv *env, jobject self) { return media.channels; }
JNI(jint, nativeGetAudioTrackCount)(JNIEnv *env, jobject self) { return media.audio_tracks; }
JNI(jint, nativeGetSubtitleTrackCount)(JNIEnv *env, jobject self) { return media.sub_tracks; }

JNI(jstring, nativeGetDemuxerName)(JNIEnv *env, jobject self) {
	return (*env)->NewStringUTF(env, media.demuxer);
}

/* media_type 0 names the video codec, 1 the audio codec. */
JNI(jstring, nativeGetCodecName)(JNIEnv *env, jobject self, jint media_type, jint mode) {
	return (*env)->NewStringUTF(env, media_type == 0 ? media.video_codec : media.audio_codec);
}

/* Nothing is decoded or drawn, so track, subtitle and surface choices change nothing. */
JNI(jint, nativeSelectAudioTrack)(JNIEnv *env, jobject self, jint track) { return 0; }
JNI(void, nativeSelectSubtitleTrack)(JNIEnv *env, jobject self, jint track) {}
JNI(void, nativeSetEncodingMode)(JNIEnv *env, jobject self, jstring encoding) {}
JNI(void, nativeSetTextSize)(JNIEnv *env, jobject self, jint size) {}
JNI(void, nativeSetTextColor)(JNIEnv *env, jobject self, jint color) {}
JNI(void, nativeSetBackColor)(JNIEnv *env, jobject self, jint color) {}
JNI(void, nativeSetBackAlpha)(JNIEnv *env, jobject self, jint alpha) {}
JNI(void, nativeSetPreSeek)(JNIEnv *env, jobject self, jfloat seconds) {}
JNI(void, nativeSetSubtitleEnable)(JNIEnv *env, jobject self, jint enable) {}
JNI(void, nativeAttachSurface)(JNIEnv *env, jobject self, jobject s) {}
JNI(void, nativeDetachSurface)(JNIEnv *env, jobject self) {}

JNI(void, nativeRelease)(JNIEnv *env, jobject self) {
	close_media();
	if (player && (*env)->IsSameObject(env, player, self)) {
		(*env)->DeleteGlobalRef(env, player);
		player = NULL;
	}
}
