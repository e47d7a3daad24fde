/*
 * Opening a media file for the stand-ins libluberjni and libthumbnail: a local path, or an
 * smb:// URL read through libsmbclient by a custom AVIOContext, then probed by libavformat.
 */
#ifndef MEDIA_OPEN_H
#define MEDIA_OPEN_H

#include <libavformat/avformat.h>
#include <libsmbclient.h>

typedef struct {
	AVFormatContext *fmt;
	AVIOContext *io;
	SMBCCTX *smb;
	SMBCFILE *file;
} media_t;

/* 0 on success, with the streams' parameters read, for a local path and an smb:// URL alike;
 * else a negative AVERROR, with nothing left open. */
int media_open(media_t *m, const char *path);
void media_close(media_t *m);

#endif
