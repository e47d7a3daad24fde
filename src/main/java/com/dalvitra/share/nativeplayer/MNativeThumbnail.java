/*
 * Loads the thumbnail libraries, creates a native instance on construction, and returns a
 * ThumbnailInfo for a file path and position.
 */
package com.dalvitra.share.nativeplayer;

public class MNativeThumbnail {
	public static final int THUMBNAIL_WIDTH = 176;
	public static final int THUMBNAIL_HEIGHT = 144;
	private static final String LOGTAG = "luber_sdk";
	
	static {
		System.loadLibrary("ffmpeg");
		System.loadLibrary("thumbnail");
	}
	
	public MNativeThumbnail() {
		nativeCreate();
	}
	
	public class ThumbnailInfo {
		public byte[]	thumbData = null;
		public int		thumbWidth;
		public int		thumbHeight;
		public int		duration;
		public int		bitRate;
		public int		videoCount;
		public int		audioCount;
		public String 	videoInfo;
		public String 	audioInfo;
		/**
		 * Holds an int flag filled by the native side.
		 */
		public int 	    getThumbnail;
		public String   streamInfo;
	}
	
	public native void nativeCreate();
	public native void nativeRelease();

	/**
	 * Takes a media path and a position and returns the filled-in thumbnail and stream details.
	 */
	public native ThumbnailInfo getThumbnailInfo(String path, int pos);
	
}
