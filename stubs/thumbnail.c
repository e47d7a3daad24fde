/*
 * libthumbnail: a replacement for the vendor's thumbnail library, written from
 * com.dalvitra.share.nativeplayer.MNativeThumbnail. getThumbnailInfo reads the media's real
 * properties with libavformat and decodes the frame at pos seconds with libavcodec, scaled by
 * libswscale to THUMBNAIL_WIDTH x THUMBNAIL_HEIGHT as RGB565 (2 bytes a pixel, little-endian).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/imgutils.h>
#include "media_open.h"

#define WIDTH 176
#define HEIGHT 144

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_dalvitra_share_nativeplayer_MNativeThumbnail_##name

JNI(void, nativeCreate)(JNIEnv *env, jobject self) {}
JNI(void, nativeRelease)(JNIEnv *env, jobject self) {}

/* The frame at pos seconds of the video stream, scaled; NULL when none could be decoded. */
static jbyteArray thumbnail(JNIEnv *env, AVFormatContext *fmt, int stream, int pos) {
	AVStream *st = fmt->streams[stream];
	const AVCodec *codec = avcodec_find_decoder(st->codecpar->codec_id);
	AVCodecContext *dec = codec ? avcodec_alloc_context3(codec) : NULL;
	if (!dec || avcodec_parameters_to_context(dec, st->codecpar) < 0 || avcodec_open2(dec, codec, NULL) < 0) {
		avcodec_free_context(&dec);
		return NULL;
	}
	int64_t target = av_rescale_q((int64_t) pos * AV_TIME_BASE, AV_TIME_BASE_Q, st->time_base);
	av_seek_frame(fmt, stream, target, AVSEEK_FLAG_BACKWARD);
	AVPacket *pkt = av_packet_alloc();
	AVFrame *frame = av_frame_alloc();
	jbyteArray out = NULL;
	int got = 0;
	while (!got && av_read_frame(fmt, pkt) >= 0) {
		if (pkt->stream_index == stream && avcodec_send_packet(dec, pkt) >= 0) {
			while (!got && avcodec_receive_frame(dec, frame) >= 0) {
				got = frame->best_effort_timestamp == AV_NOPTS_VALUE || frame->best_effort_timestamp >= target;
			}
		}
		av_packet_unref(pkt);
	}
	if (!got) {
		/* the wanted place lies past the last frame: take what the decoder still holds */
		avcodec_send_packet(dec, NULL);
		got = avcodec_receive_frame(dec, frame) >= 0;
	}
	if (got) {
		struct SwsContext *sws = sws_getContext(frame->width, frame->height, frame->format,
				WIDTH, HEIGHT, AV_PIX_FMT_RGB565LE, SWS_BILINEAR, NULL, NULL, NULL);
		uint8_t *dst[4];
		int lines[4];
		int size = av_image_alloc(dst, lines, WIDTH, HEIGHT, AV_PIX_FMT_RGB565LE, 1);
		if (sws && size > 0) {
			sws_scale(sws, (const uint8_t *const *) frame->data, frame->linesize, 0, frame->height, dst, lines);
			out = (*env)->NewByteArray(env, size);
			(*env)->SetByteArrayRegion(env, out, 0, size, (const jbyte *) dst[0]);
		}
		if (size > 0) {
			av_freep(&dst[0]);
		}
		sws_freeContext(sws);
	}
	av_frame_free(&frame);
	av_packet_free(&pkt);
	avcodec_free_context(&dec);
	return out;
}

static void describe(char *buf, size_t len, AVCodecParameters *par) {
	if (par->codec_type == AVMEDIA_TYPE_VIDEO) {
		snprintf(buf, len, "%s %dx%d", avcodec_get_name(par->codec_id), par->width, par->height);
	} else {
		snprintf(buf, len, "%s %dHz %dch", avcodec_get_name(par->codec_id), par->sample_rate,
				par->ch_layout.nb_channels);
	}
}

JNI(jobject, getThumbnailInfo)(JNIEnv *env, jobject self, jstring jpath, jint pos) {
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	media_t m;
	int ret = media_open(&m, path);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (ret < 0) {
		return NULL;
	}
	jclass cls = (*env)->FindClass(env, "com/dalvitra/share/nativeplayer/MNativeThumbnail$ThumbnailInfo");
	jobject info = (*env)->NewObject(env, cls,
			(*env)->GetMethodID(env, cls, "<init>", "(Lcom/dalvitra/share/nativeplayer/MNativeThumbnail;)V"), self);
#define SET_INT(name, value) (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, name, "I"), value)
#define SET_STR(name, value) (*env)->SetObjectField(env, info, \
		(*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"), (*env)->NewStringUTF(env, value))
	char video_info[128] = "", audio_info[128] = "", stream_info[512] = "";
	int videos = 0, audios = 0, video = -1;
	for (unsigned i = 0; i < m.fmt->nb_streams; i++) {
		AVCodecParameters *par = m.fmt->streams[i]->codecpar;
		char one[128];
		describe(one, sizeof(one), par);
		if (par->codec_type == AVMEDIA_TYPE_VIDEO && !(m.fmt->streams[i]->disposition & AV_DISPOSITION_ATTACHED_PIC)) {
			if (videos++ == 0) {
				video = i;
				strcpy(video_info, one);
			}
		} else if (par->codec_type == AVMEDIA_TYPE_AUDIO) {
			if (audios++ == 0) {
				strcpy(audio_info, one);
			}
		} else {
			continue;
		}
		snprintf(stream_info + strlen(stream_info), sizeof(stream_info) - strlen(stream_info),
				"%s#%u: %s", stream_info[0] ? "; " : "", i, one);
	}
	SET_INT("duration", m.fmt->duration > 0 ? (int) (m.fmt->duration / AV_TIME_BASE) : 0);
	SET_INT("bitRate", (int) m.fmt->bit_rate);
	SET_INT("videoCount", videos);
	SET_INT("audioCount", audios);
	SET_STR("videoInfo", video_info);
	SET_STR("audioInfo", audio_info);
	SET_STR("streamInfo", stream_info);
	jbyteArray data = video >= 0 ? thumbnail(env, m.fmt, video, pos) : NULL;
	(*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "thumbData", "[B"), data);
	SET_INT("thumbWidth", WIDTH);
	SET_INT("thumbHeight", HEIGHT);
	SET_INT("getThumbnail", data != NULL);
	media_close(&m);
	return info;
}
