/*
 * Empty placeholder for the native libraries that the app loads only as dependencies of its own
 * JNI libraries (iconv, smbclient, ffmpeg, mpcdec, mpg123, faad, live555, freetype, luber). The
 * JNI stand-ins beside this file link Debian's real libraries directly, so these hold nothing.
 */
void placeholder_library(void) {}
