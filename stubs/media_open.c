/* Opening media for the stand-ins libluberjni and libthumbnail; see media_open.h. */
#include <errno.h>
#include <fcntl.h>
#include <string.h>
#include <sys/stat.h>
#include "media_open.h"

#define IO_BUFFER (64 * 1024)

/* The login travels in the URL, so nothing is filled in here. */
static void auth(SMBCCTX *c, const char *server, const char *share, char *workgroup, int wglen,
		char *username, int unlen, char *password, int pwlen) {
}

static int smb_read(void *opaque, uint8_t *buf, int size) {
	media_t *m = opaque;
	ssize_t n = smbc_getFunctionRead(m->smb)(m->smb, m->file, buf, size);
	return n < 0 ? AVERROR(EIO) : n == 0 ? AVERROR_EOF : (int) n;
}

static int64_t smb_seek(void *opaque, int64_t offset, int whence) {
	media_t *m = opaque;
	if (whence == AVSEEK_SIZE) {
		struct stat st;
		return smbc_getFunctionFstat(m->smb)(m->smb, m->file, &st) == 0 ? st.st_size : -1;
	}
	return smbc_getFunctionLseek(m->smb)(m->smb, m->file, offset, whence & ~AVSEEK_FORCE);
}

int media_open(media_t *m, const char *path) {
	memset(m, 0, sizeof(*m));
	if (strncmp(path, "smb://", 6) == 0) {
		m->smb = smbc_new_context();
		smbc_setFunctionAuthDataWithContext(m->smb, auth);
		if (smbc_init_context(m->smb) == NULL) {
			smbc_free_context(m->smb, 1);
			m->smb = NULL;
			return AVERROR(EIO);
		}
		m->file = smbc_getFunctionOpen(m->smb)(m->smb, path, O_RDONLY, 0);
		if (m->file == NULL) {
			media_close(m);
			return AVERROR(ENOENT);
		}
		m->io = avio_alloc_context(av_malloc(IO_BUFFER), IO_BUFFER, 0, m, smb_read, NULL, smb_seek);
		m->fmt = avformat_alloc_context();
		m->fmt->pb = m->io;
	}
	int ret = avformat_open_input(&m->fmt, path, NULL, NULL);
	if (ret >= 0) {
		ret = avformat_find_stream_info(m->fmt, NULL);
	}
	if (ret < 0) {
		media_close(m);
	}
	return ret < 0 ? ret : 0;
}

void media_close(media_t *m) {
	if (m->fmt) {
		avformat_close_input(&m->fmt);
	}
	if (m->io) {
		av_freep(&m->io->buffer);
		avio_context_free(&m->io);
	}
	if (m->file) {
		smbc_getFunctionClose(m->smb)(m->smb, m->file);
	}
	if (m->smb) {
		smbc_free_context(m->smb, 1);
	}
	memset(m, 0, sizeof(*m));
}
