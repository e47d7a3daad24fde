/*
 * Wraps a native playback engine behind the BaseMediaPlayer interface. The mm* methods forward to
 * matching native calls, and the private luberPlayer* handlers turn engine events into calls on
 * the registered listeners. Construction creates the native instance and then pre-initialises it
 * with the screen size, and mmRelease closes and frees it. Each handler checks its listener for
 * null first, so an event with no listener is dropped. The mTime field carries state between
 * time-change events so that the first time update also reports the video size.
 */
package com.dalvitra.share.nativeplayer;

import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.dalvitra.share.viewerengine.MediaPlayerActivity;

public class MNativePlayer extends BaseMediaPlayer {

	static {
		// Loading happens once, at class initialisation; if any library is missing,
		// UnsatisfiedLinkError is thrown there and the class cannot be used.
		System.loadLibrary("mpcdec");
		System.loadLibrary("mpg123");
		System.loadLibrary("faad");
		System.loadLibrary("live555");
		System.loadLibrary("iconv");
		System.loadLibrary("freetype");
		System.loadLibrary("ffmpeg");
		System.loadLibrary("smbclient");
		System.loadLibrary("luber");
		// The JNI bridge is loaded last, after all the other libraries.
		System.loadLibrary("luberjni");
	}

	private static final String LOGTAG = "luber_sdk";

	/**
	 * Cleared by mmRelease; nothing shown here sets it to true.
	 */
	protected boolean mmplayerRunning;

	// Callbacks
	protected OnPlayerPlayingListener mOnPlayerPlayingListener = null;
	
	protected OnBufferingUpdateListener mOnBufferingUpdateListener = null;
	protected OnCompletionListener mOnCompletionListener = null;
	protected OnErrorListener mOnErrorListener = null;
	protected OnInfoListener mOnInfoListener = null;
	protected OnPreparedListener mOnPreparedListener = null;
	protected OnProgressUpdateListener mOnProgressUpdateListener = null;
	protected OnVideoSizeChangedListener mOnVideoSizeChangedListener = null;
	protected OnPlayerCloseListener mOnPlayerCloseListener = null;
	protected OnAudioAirplayOutCallback mOnAirplayOutCallback = null;
	
	// Constructor
	protected MNativePlayer(MediaPlayerActivity pa) {
		Log.d(LOGTAG, "MNativePlayer MNativePlayer() called 1");
		// The native instance must exist before nativePreinit below is called.
		this.nativeCreate();

		this.playerActivity = pa;
		// With a null activity both dimensions fall back to 0, and 0 x 0 is then passed to
		// nativePreinit.
		this.screenWidth = (this.playerActivity != null) ? this.playerActivity.getWindowManager().getDefaultDisplay().getWidth(): 0;
		this.screenHeight = (this.playerActivity != null) ? this.playerActivity.getWindowManager().getDefaultDisplay().getHeight(): 0;
		Log.d(LOGTAG, "MNativePlayer MNativePlayer() called 2");

		this.nativePreinit(null, this.screenWidth, this.screenHeight);
	}
	
	/**
	 * Returns a new player on every call, not a shared singleton, so each caller owns and must
	 * release its own native instance.
	 */
	public static MNativePlayer getInstance(MediaPlayerActivity pa) {
		return new MNativePlayer(pa);
	}
	
	private void luberPlayerInit() {
		
		// Forwards the init event as the "prepared" callback; mmPrepare and mmPrepareAsync do
		// nothing themselves.
		if(this.mOnPreparedListener != null) {
			this.mOnPreparedListener.onPrepared(this);
		}
	}

	private void luberPlayerOpening() {
		
	}
	
	private void luberPlayerParsedChanged() {

		if(this.mOnVideoSizeChangedListener != null) {
			// Size is read back from the engine at event time, not carried in the event.
			int lWidth = this.mmGetVideoWidth();
			int lHeight = this.mmGetVideoHeight();
			Log.d(LOGTAG, String.format("MMPlayerParsedChanged: width=%d height=%d", lWidth, lHeight));

			this.mOnVideoSizeChangedListener.onVideoSizeChangedListener(this, lWidth, lHeight);
		}
	}
	
	private void luberPlayerPlaying(){
		Log.d(LOGTAG, "luberPlayerPlaying");
		if(this.mOnPlayerPlayingListener != null){
			this.mOnPlayerPlayingListener.onPlayerPlaying(this);
		}
	}

	/**
	 * The percent value is passed through unchanged.
	 */
	private void luberPlayerBuffering(int percent) {
		Log.d(LOGTAG, "luberPlayerBuffering");
		if (mOnBufferingUpdateListener != null) {
			this.mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
		}
	}

	private void luberPlayerClose() {
		Log.d(LOGTAG, "luberPlayerClose");
	}

	private void luberPlayerEndReached() {
		if(this.mOnCompletionListener != null){
			this.mOnCompletionListener.onCompletion(this);
		}
	}

	private void luberPlayerEnterError(int errno) {
		if (this.mOnErrorListener != null) {
			// The listener always receives the fixed arguments 1 and 0.
			this.mOnErrorListener.onError(this, 1, 0);
		}
	}

	private void luberPlayerTimeChanged(int postime) {
		Log.d(LOGTAG, "luberPlayerTimeChanged: " + postime);

		if (mOnProgressUpdateListener != null) {
			// Passes -1 in the duration slot, meaning only the position is reported here;
			// luberPlayerLengthChanged does the reverse.
			this.mOnProgressUpdateListener.onProgressUpdate(this, postime, -1);
		}

		// mTime starts at -1, so the first event also reports the video size. For example,
		// postime=0 arrives: -1 < 0 fires the size callback, then mTime becomes 0, and later
		// events skip it unless a negative postime was stored.
		if (mTime < 0 && this.mOnVideoSizeChangedListener != null) {
			int lWidth = this.mmGetVideoWidth();
			int lHeight = this.mmGetVideoHeight();
			this.mOnVideoSizeChangedListener.onVideoSizeChangedListener(this, lWidth, lHeight);
		}

		mTime = postime;
	}
	
	private void luberPlayerSeekChanged(int seek) {
		if(this.mOnInfoListener != null){
			// The seek value is not forwarded; the listener gets the constant 801 with extra 0.
			this.mOnInfoListener.onInfo(this, 801, 0);
		}
	}

	private void luberPlayerLengthChanged(int length) {
		if (this.mOnProgressUpdateListener != null) {
			// Passes -1 as the position so that only the length is reported.
			this.mOnProgressUpdateListener.onProgressUpdate(this, -1, length);
		}
	}

	private void luberPlayerDrawSubtitle(int x, int y, int t, int b, int w, int h, byte[] overlay) {
		
	}
	
	private void luberPlayerAudioAirplayOut(int from, byte[] buffer) {
		
		if(mOnAirplayOutCallback != null) {
			mOnAirplayOutCallback.onAirplayOut(this, from, buffer);
		}
		
	}

	@Override
	public int mmGetAudioTrackCount() {
		return this.nativeGetAudioTrackCount();
	}

	@Override
	public int mmGetCurrentPosition() {
		return this.nativeGetCurrentTime();
	}

	@Override
	public int mmGetDuration() {
		// The native duration is a double and the cast truncates toward zero, e.g. 1234.9 becomes
		// 1234.
		return (int) this.nativeGetDuration();
	}

	@Override
	public int mmGetVideoHeight() {
		return this.nativeGetVideoHeight();
	}

	@Override
	public int mmGetVideoWidth() {
		return this.nativeGetVideoWidth();
	}

	@Override
	public boolean mmIsLooping() {
		return false;
	}

	@Override
	public boolean mmIsPlaying() {
		int playing = this.nativeIsPlaying();
		// Only a native result of exactly 1 counts as playing; 0, 2 or any other value gives
		// false.
		return (playing == 1);
	}

	@Override
	public void mmPause(boolean fireEvent) {
		this.nativePause();
	}

	@Override
	public void mmPrepare() {

	}

	@Override
	public void mmPrepareAsync() {

	}

	@Override
	public void mmRelease() {
		Log.d(LOGTAG, "MNativePlayer mmRelease() called");

		// The flag is cleared before the native close, and the close comes before the release that
		// frees the native instance.
		this.mmplayerRunning = false;
		nativeClose();

		this.nativeRelease();
	}

	@Override
	public void mmReset() {

	}

	@Override
	public void mmSeekTo(int msec, int seek) {
		// msec is widened to double for the native call; seek is passed as its int argument.
		this.nativeSeek(msec, seek);
	}

	@Override
	public void mmSetDataSource(String strPath, int idCodecSW) {
		// The return value of nativeOpen is discarded.
		this.nativeOpen(strPath, idCodecSW);
	}

	@Override
	public void mmSetDisplay(SurfaceHolder mSurfaceHolder) {
		// A non-null holder attaches its Surface, and null detaches the current one, so passing
		// null clears the display.
		if (mSurfaceHolder != null) {
			nativeAttachSurface(mSurfaceHolder.getSurface());
		} else {
			nativeDetachSurface();
		}
	}

	@Override
	public void mmSetLooping(boolean status) {

	}

	@Override
	public int mmStart() {
		return this.nativePlay();
	}

	@Override
	public void mmStop() {
		this.nativePause();
	}

	@Override
	public int mmSetAudioTrack(int audio) {
		return this.nativeSelectAudioTrack(audio);
	}

	@Override
	public int mmGetSubtitleTrackCount() {
		this.nativeGetSubtitleTrackCount();
		return this.nativeGetSubtitleTrackCount();
	}

	@Override
	public void mmSetSubtitleTrack(int track) {
		this.nativeSelectSubtitleTrack(track);
	}

	@Override
	public int mmIsAudioOnly() {
		return this.nativeIsAudioOnly();
	}

	@Override
	public String mmGetDemuxerName() {
		return this.nativeGetDemuxerName();
	}

	@Override
	public String mmGetCodecName(int audio, int video) {
		return this.nativeGetCodecName(audio, video);
	}

	@Override
	public int mmGetVideoBitrate() {
		return this.nativeGetVideoBitrate();
	}

	@Override
	public int mmGetAudioSampleRate() {
		return this.nativeGetAudioSampleRate();
	}

	@Override
	public int mmGetAudioChannels() {
		return this.nativeGetAudioChannels();
	}

	@Override
	public void mmSetEncodingMode(String encoding) {
		this.nativeSetEncodingMode(encoding);
	}
	
	@Override
	public void mmSetTextSize(int textSize) {
		this.nativeSetTextSize(textSize);
	}
	
	@Override
	public void mmSetTextColor(int textColor) {
		this.nativeSetTextColor(textColor);
	}
	
	@Override
	public void mmSetBackColor(int backColor) {
		this.nativeSetBackColor(backColor);
	}
	
	@Override
	public void mmSetBackAlpha(int backColor) {
		this.nativeSetBackAlpha(backColor);
	}
	
	@Override
	public void mmSetPreSeek(float preseek) {
		this.nativeSetPreSeek(preseek);
	}
	
	@Override
	public void mmSetSubtitleEnable(int enable) {
		this.nativeSetSubtitleEnable(enable);
	}

	@Override
	public void setOnPlayerPlayingListener(
			OnPlayerPlayingListener playingListener) {
		this.mOnPlayerPlayingListener = playingListener;
	}

	@Override
	public void setOnBufferingUpdateListener(
			BaseMediaPlayer.OnBufferingUpdateListener listener) {
		this.mOnBufferingUpdateListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		this.mOnCompletionListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		this.mOnErrorListener = listener;
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		this.mOnInfoListener = listener;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		this.mOnPreparedListener = listener;
	}

	@Override
	public void setOnProgressUpdateListener(OnProgressUpdateListener listener) {
		this.mOnProgressUpdateListener = listener;
	}

	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		this.mOnVideoSizeChangedListener = listener;
	}

	@Override
	public void setOnPlayerCloseListener(OnPlayerCloseListener listener) {
		this.mOnPlayerCloseListener = listener;
	}
	
	// private
	private int mTime = -1;

	/**
	 * Event type codes with a gap between 9 and 16, plus one value slot per type; every slot
	 * starts at -1, false or null.
	 */
	private class MMPlayerEvent {
		public static final int MMPlayerPlayInit = 1;
		public static final int MMPlayerOpening = 2;
		public static final int MMPlayerParsedChanged = 3;
		public static final int MMPlayerPlaying = 4;
		public static final int MMPlayerBuffering = 5;
		public static final int MMPlayerPlayClose = 6;
		public static final int MMPlayerEndReached = 7;
		public static final int MMPlayerPaused = 8;
		public static final int MMPlayerStopped = 9;
		public static final int MMPlayerForward = 16;
		public static final int MMPlayerBackward = 17;
		public static final int MMPlayerDurationChanged = 18;
		public static final int MMPlayerTimeChanged = 19;
		public static final int MMPlayerPositionChanged = 20;
		public static final int MMPlayerSeekableChanged = 21;
		public static final int MMPlayerPausableChanged = 22;
		public static final int MMPlayerTitleChanged = 23;
		public static final int MMPlayerLengthChanged = 24;
		public static final int MMPlayerEnterError = 25;

		public int eventType = -1;
		public boolean booleanValue = false;
		public int intValue = -1;
		public long longValue = -1;
		public float floatValue = -1;
		public String stringValue = null;
	}

	// native mmplayer engine
	public native int nativeOpen(String path, int idCodecSW);
	public native void nativeClose();
	public native void nativePreinit(String configString, int width, int height);
	public native double nativeGetDuration();
	public native void nativeSeek(double seek, int pos);
	public native int nativePlay();
	public native void nativePause();
	public native int nativeIsPlaying();
	public native int nativeGetAudioTrackCount();
	public native int nativeSelectAudioTrack(int audio);
	public native int nativeGetSubtitleTrackCount();
	public native void nativeSelectSubtitleTrack(int track);
	// resolution
	public native int nativeGetVideoWidth();
	public native int nativeGetVideoHeight();
	// info
	public native int nativeIsAudioOnly();
	public native String nativeGetDemuxerName();
	public native String nativeGetCodecName(int audio, int video);
	public native int nativeGetVideoBitrate();
	public native int nativeGetAudioSampleRate();
	public native int nativeGetAudioChannels();
	// subtitle option
	public native void nativeSetEncodingMode(String encoding);
	public native void nativeSetTextSize(int faceSize);
	public native void nativeSetTextColor(int textColor);
	public native void nativeSetBackColor(int backColor);
	public native void nativeSetBackAlpha(int alpha);
	public native void nativeSetPreSeek(float preseek);
	public native void nativeSetSubtitleEnable(int status);

	protected native void nativeCreate();
	public native int nativeGetMMPlayerStatus();
	public native int nativeGetCurrentTime();
	protected native void nativeAttachSurface(Surface surface);
	protected native void nativeDetachSurface();
	protected native void nativeRelease();
}
