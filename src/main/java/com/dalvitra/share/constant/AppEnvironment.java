package com.dalvitra.share.constant;

import com.dalvitra.share.fileinfo.UDPClient;

/**
 * State and constants shared across the app: the box's control client, the file kinds by name
 * ending, and whether the SMB share is connected.
 */
public class AppEnvironment {

	/** The control client shared by the device-info and Wi-Fi bridge screens. */
	public static UDPClient udpClient = null;

	/** Lower-case name endings, matched with endsWith on the lower-cased file name. */
	public static final String[] VIDEO_EXTENSIONS = { ".avi", ".mp4", ".mkv", ".mov", ".wmv",
			".flv", ".mpg", ".mpeg", ".3gp", ".m4v", ".ts", ".rmvb", ".rm", ".vob", ".webm" };
	public static final String[] AUDIO_EXTENSIONS = { ".mp3", ".wav", ".wma", ".aac", ".m4a",
			".ogg", ".flac", ".ape", ".mpc", ".amr" };
	public static final String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif", ".bmp" };
	public static final String[] DOC_EXTENSIONS = { ".doc", ".docx", ".ppt", ".pptx", ".xls",
			".xlsx", ".pdf", ".txt" };

	private static boolean smbConnect = false;

	public static void setSmbConnect(boolean connect) {
		smbConnect = connect;
	}

	public static boolean getSmbConnect() {
		return smbConnect;
	}
}
