/*
 * libsmbjni: a replacement for the box vendor's SMB JNI library, written from the callers of
 * com.dalvitra.share.smbclient.NativeSambaInterface. Every call is handed on to Debian's
 * libsmbclient. There is one SMB state for the process (one open file), as the app expects: it
 * pauses its transfer queue before any other SMB work.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <libsmbclient.h>

#define CHUNK (64 * 1024)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int ready = 0;
static SMBCCTX *context = NULL;
static int open_fd = -1;

/* The login travels in the URL (smb://user:pass@host/...), so nothing is filled in here. */
static void auth(const char *server, const char *share, char *workgroup, int wglen,
		char *username, int unlen, char *password, int pwlen) {
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_dalvitra_share_smbclient_NativeSambaInterface_##name

JNI(void, nativeInit)(JNIEnv *env, jobject self) {}
JNI(void, nativeRelease)(JNIEnv *env, jobject self) {}

JNI(jint, nativeSmbInit)(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	if (!ready) {
		/* A wrong login is refused, not retried as an anonymous one. */
		context = smbc_new_context();
		smbc_setFunctionAuthData(context, auth);
		smbc_setOptionNoAutoAnonymousLogin(context, 1);
		if (smbc_init_context(context) != NULL) {
			smbc_set_context(context);
			ready = 1;
		}
	}
	pthread_mutex_unlock(&lock);
	return ready;
}

/*
 * libsmbclient reuses a cached connection to a server whatever password a later URL gives, so
 * the cache is purged whenever the login in the URL changes: a wrong password is then refused.
 */
static void use_login(const char *url) {
	static char last[512];
	const char *start = strstr(url, "://");
	const char *at = start ? strchr(start + 3, '@') : NULL;
	char login[512] = "";
	if (at && at - (start + 3) < (long) sizeof(login)) {
		memcpy(login, start + 3, at - (start + 3));
		login[at - (start + 3)] = 0;
	}
	pthread_mutex_lock(&lock);
	if (strcmp(login, last) != 0) {
		smbc_getFunctionPurgeCachedServers(context)(context);
		strcpy(last, login);
	}
	pthread_mutex_unlock(&lock);
}

static jstring str(JNIEnv *env, const char *s) {
	return (*env)->NewStringUTF(env, s);
}

/* Every caller passes the URL to list as host; the other arguments are unused. */
JNI(jobjectArray, nativeSmbOpenDir)(JNIEnv *env, jobject self, jstring smbPath, jint serialNo,
		jstring userID, jstring password, jstring host) {
	if (host == NULL || !Java_com_dalvitra_share_smbclient_NativeSambaInterface_nativeSmbInit(env, self)) {
		return NULL;
	}
	const char *url = (*env)->GetStringUTFChars(env, host, NULL);
	use_login(url);
	int dir = smbc_opendir(url);
	if (dir < 0) {
		(*env)->ReleaseStringUTFChars(env, host, url);
		return NULL;
	}
	jclass cls = (*env)->FindClass(env, "com/dalvitra/share/smbclient/SmbEntry");
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
	jfieldID fType = (*env)->GetFieldID(env, cls, "entryType", "I");
	jfieldID fName = (*env)->GetFieldID(env, cls, "entryName", "Ljava/lang/String;");
	jfieldID fExt = (*env)->GetFieldID(env, cls, "entryExt", "Ljava/lang/String;");
	jfieldID fSize = (*env)->GetFieldID(env, cls, "entrySize", "J");
	jfieldID fDate = (*env)->GetFieldID(env, cls, "entryDate", "J");
	jfieldID fPath = (*env)->GetFieldID(env, cls, "entryPath", "Ljava/lang/String;");

	jobject *entries = NULL;
	int count = 0, cap = 0;
	struct smbc_dirent *d;
	while ((d = smbc_readdir(dir)) != NULL) {
		int type;
		if (d->smbc_type == SMBC_DIR || d->smbc_type == SMBC_FILE_SHARE
				|| d->smbc_type == SMBC_IPC_SHARE) {
			type = 3;
		} else if (d->smbc_type == SMBC_FILE) {
			type = 2;
		} else {
			continue;
		}
		jobject e = (*env)->NewObject(env, cls, ctor);
		(*env)->SetIntField(env, e, fType, type);
		(*env)->SetObjectField(env, e, fName, str(env, d->name));
		const char *dot = strrchr(d->name, '.');
		(*env)->SetObjectField(env, e, fExt, str(env, dot ? dot + 1 : ""));
		(*env)->SetObjectField(env, e, fPath, host);
		if (d->smbc_type == SMBC_DIR || d->smbc_type == SMBC_FILE) {
			size_t len = strlen(url) + strlen(d->name) + 2;
			char *path = malloc(len);
			struct stat st;
			snprintf(path, len, "%s/%s", url, d->name);
			if (smbc_stat(path, &st) == 0) {
				(*env)->SetLongField(env, e, fSize, (jlong) st.st_size);
				(*env)->SetLongField(env, e, fDate, (jlong) st.st_mtime * 1000);
			}
			free(path);
		}
		if (count == cap) {
			cap = cap ? cap * 2 : 32;
			entries = realloc(entries, cap * sizeof(jobject));
		}
		entries[count++] = e;
	}
	smbc_closedir(dir);
	(*env)->ReleaseStringUTFChars(env, host, url);

	jobjectArray result = (*env)->NewObjectArray(env, count, cls, NULL);
	for (int i = 0; i < count; i++) {
		(*env)->SetObjectArrayElement(env, result, i, entries[i]);
		(*env)->DeleteLocalRef(env, entries[i]);
	}
	free(entries);
	return result;
}

/* The listing is read whole by nativeSmbOpenDir, so there is nothing left to close. */
JNI(void, nativeSmbCloseDir)(JNIEnv *env, jobject self) {}

/* 0 read, 1 write (create or truncate), 2 append; the file stays the process's one open file. */
JNI(jint, SmbOpen)(JNIEnv *env, jobject self, jstring smb_url, jint flags) {
	if (!Java_com_dalvitra_share_smbclient_NativeSambaInterface_nativeSmbInit(env, self)) {
		return -1;
	}
	/* libsmbclient has no O_APPEND: appending opens the file and seeks to its end. */
	static const int modes[] = { O_RDONLY, O_WRONLY | O_CREAT | O_TRUNC, O_RDWR | O_CREAT };
	if (flags < 0 || flags > 2) {
		return -1;
	}
	const char *url = (*env)->GetStringUTFChars(env, smb_url, NULL);
	use_login(url);
	pthread_mutex_lock(&lock);
	if (open_fd >= 0) {
		smbc_close(open_fd);
	}
	open_fd = smbc_open(url, modes[flags], 0666);
	if (open_fd >= 0 && flags == 2 && smbc_lseek(open_fd, 0, SEEK_END) < 0) {
		smbc_close(open_fd);
		open_fd = -1;
	}
	int fd = open_fd;
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, smb_url, url);
	return fd < 0 ? -1 : fd;
}

/* The next chunk; an empty array at the end of the file, null on an error. */
JNI(jbyteArray, SmbRead)(JNIEnv *env, jobject self) {
	static char buf[CHUNK];
	pthread_mutex_lock(&lock);
	ssize_t n = open_fd < 0 ? -1 : smbc_read(open_fd, buf, CHUNK);
	jbyteArray out = NULL;
	if (n >= 0) {
		out = (*env)->NewByteArray(env, (jsize) n);
		(*env)->SetByteArrayRegion(env, out, 0, (jsize) n, (const jbyte *) buf);
	}
	pthread_mutex_unlock(&lock);
	return out;
}

JNI(jint, SmbWrite)(JNIEnv *env, jobject self, jbyteArray data) {
	jsize len = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	jsize done = 0;
	pthread_mutex_lock(&lock);
	while (open_fd >= 0 && done < len) {
		ssize_t n = smbc_write(open_fd, bytes + done, len - done);
		if (n <= 0) {
			done = -1;
			break;
		}
		done += (jsize) n;
	}
	if (open_fd < 0) {
		done = -1;
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return done;
}

JNI(jint, SmbSeek)(JNIEnv *env, jobject self, jint whence, jint offset) {
	pthread_mutex_lock(&lock);
	off_t pos = open_fd < 0 ? -1 : smbc_lseek(open_fd, offset, whence);
	pthread_mutex_unlock(&lock);
	return pos < 0 ? -1 : (jint) pos;
}

JNI(void, SmbClose)(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	if (open_fd >= 0) {
		smbc_close(open_fd);
		open_fd = -1;
	}
	pthread_mutex_unlock(&lock);
}

#define URL_CALL(ret, name, expr) \
	JNI(ret, name)(JNIEnv *env, jobject self, jstring smb_url) { \
		if (!Java_com_dalvitra_share_smbclient_NativeSambaInterface_nativeSmbInit(env, self)) return -1; \
		const char *url = (*env)->GetStringUTFChars(env, smb_url, NULL); \
		use_login(url); \
		ret r = (expr); \
		(*env)->ReleaseStringUTFChars(env, smb_url, url); \
		return r; \
	}

static jlong entry_size(const char *url) {
	struct stat st;
	return smbc_stat(url, &st) == 0 ? (jlong) st.st_size : -1;
}

URL_CALL(jlong, SmbEntrySize, entry_size(url))
URL_CALL(jint, SmbRemoveFile, smbc_unlink(url) == 0 ? 0 : -1)
URL_CALL(jint, SmbRemoveDir, smbc_rmdir(url) == 0 ? 0 : -1)

JNI(jint, SmbCreateDir)(JNIEnv *env, jobject self, jstring smb_url, jint mode) {
	if (!Java_com_dalvitra_share_smbclient_NativeSambaInterface_nativeSmbInit(env, self)) return -1;
	const char *url = (*env)->GetStringUTFChars(env, smb_url, NULL);
	use_login(url);
	int r = smbc_mkdir(url, (mode_t) mode);
	(*env)->ReleaseStringUTFChars(env, smb_url, url);
	return r == 0 ? 0 : -1;
}

JNI(jint, SmbRenameFile)(JNIEnv *env, jobject self, jstring o_url, jstring n_url) {
	if (!Java_com_dalvitra_share_smbclient_NativeSambaInterface_nativeSmbInit(env, self)) return -1;
	const char *from = (*env)->GetStringUTFChars(env, o_url, NULL);
	const char *to = (*env)->GetStringUTFChars(env, n_url, NULL);
	use_login(from);
	int r = smbc_rename(from, to);
	(*env)->ReleaseStringUTFChars(env, o_url, from);
	(*env)->ReleaseStringUTFChars(env, n_url, to);
	return r == 0 ? 0 : -1;
}
