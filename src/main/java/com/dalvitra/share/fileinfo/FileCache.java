package com.dalvitra.share.fileinfo;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Local files that documents and images from the share are downloaded into: under ShareBox on
 * external storage (the folders DataApplication makes), else in the app's cache folder.
 */
public class FileCache {

	private File docDir;
	private File imageDir;

	public FileCache(Context context) {
		File base;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			base = new File(Environment.getExternalStorageDirectory(), "ShareBox");
		} else {
			base = context.getCacheDir();
		}
		docDir = new File(base, "download");
		imageDir = new File(base, "image");
		docDir.mkdirs();
		imageDir.mkdirs();
	}

	/** The document keeps its name, so its extension still tells its type. */
	public File getDocFile(String name) {
		return new File(docDir, name);
	}

	/** The smb:// path holds the login, so the file is named by its hash, not by the path. */
	public File getImageFile(String smbPath) {
		return new File(imageDir, String.valueOf(smbPath.hashCode()));
	}
}
