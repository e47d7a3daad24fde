package com.dalvitra.share.fileinfo;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug log kept in ShareBox/log.txt on external storage, written only once a LogFile has been
 * made with logging on.
 */
public class LogFile {

	private static boolean enabled = false;

	public LogFile(boolean enable) {
		enabled = enable;
	}

	public static synchronized void WriteLog(String text) {
		if (!enabled
				|| !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "ShareBox");
		dir.mkdirs();
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		try (FileWriter writer = new FileWriter(new File(dir, "log.txt"), true)) {
			writer.write(time + " " + text + "\n");
		} catch (IOException e) {
			// the log is a debugging aid: a failed write is dropped
		}
	}
}
