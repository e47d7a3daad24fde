package com.dalvitra.share.nativeplayer;

import android.view.SurfaceHolder;

import com.dalvitra.share.viewerengine.MediaPlayerActivity;

/**
 * Common interface over the system and native players. Callers pick a backend through
 * getMediaPlayer and then use only these methods.
 */
public abstract class BaseMediaPlayer {
	private static final String LOGTAG = "luber_sdk: BaseMediaPlayer";
	
	int screenWidth;
	int screenHeight;
	MediaPlayerActivity playerActivity;
	
	/**
	 * Delegates to the implementation's getInstance, which decides whether an existing player is
	 * returned.
	 */
	protected static BaseMediaPlayer getSystemPlayer(MediaPlayerActivity mediaPlayerActivity) {
		return MSystemPlayer.getInstance(mediaPlayerActivity);
	}
	
	protected static BaseMediaPlayer getNativePlayer(MediaPlayerActivity mediaPlayerActivity) {
		return MNativePlayer.getInstance(mediaPlayerActivity);
	}
	
	
	
	/**
	 * Mode values for getMediaPlayer. Only PLAYER_SYSTEM_MODE is tested, so any other value,
	 * unknown ones included, selects the native player.
	 */
	public static final int PLAYER_NATIVE_MODE = 0;
	public static final int PLAYER_SYSTEM_MODE = 1;

	/**
	 * The base class never assigns playerActivity or the screen sizes, so they stay null and 0
	 * unless the implementations assign them.
	 */
	public BaseMediaPlayer() {
		playerActivity = null;
	}
	
	public static BaseMediaPlayer getMediaPlayer(int mode, MediaPlayerActivity mediaPlayerActivity) {
		BaseMediaPlayer player = null;
		if (mode == PLAYER_SYSTEM_MODE) {
			// 当获取为PLAYER_SYSTEM_MODE时创建系统MediaPlayer
			player = getSystemPlayer(mediaPlayerActivity);
		} else {
			// 其他方式创建native MediaPlayer
			player = getNativePlayer(mediaPlayerActivity);
		}
		return player;
	}
	
	public abstract void mmRelease();
	public abstract void mmReset();
	public abstract void mmSetDataSource(String path, int mode);
	public abstract void mmPrepare();
	public abstract void mmPrepareAsync();
	public abstract int mmStart();
	public abstract void mmStop();
	public abstract void mmPause(boolean mode);
	public abstract int mmGetVideoWidth();
	public abstract int mmGetVideoHeight();
	public abstract int mmGetVideoBitrate();
	public abstract int mmIsAudioOnly();
	public abstract void mmSeekTo(int position, int mode);
	public abstract void mmSetDisplay(SurfaceHolder surface);
	
	public abstract boolean mmIsLooping();
	public abstract void mmSetLooping(boolean mode);
	public abstract boolean mmIsPlaying();
	public abstract String mmGetCodecName(int mediaType, int mode);

	public abstract String mmGetDemuxerName();
	public abstract void mmSetEncodingMode(String mode);
	
	public abstract int mmGetAudioTrackCount();
	public abstract int mmSetAudioTrack(int value);
	public abstract int mmGetAudioSampleRate();
	public abstract int mmGetAudioChannels();
	
	public abstract int mmGetSubtitleTrackCount();
	public abstract void mmSetSubtitleEnable(int value);
	public abstract void mmSetSubtitleTrack(int value);
	public abstract void mmSetTextSize(int value);
	public abstract void mmSetTextColor(int value);
	public abstract void mmSetBackColor(int value);
	public abstract void mmSetBackAlpha(int value);
	public abstract void mmSetPreSeek(float value);
	
	public abstract int mmGetCurrentPosition();
	public abstract int mmGetDuration();
	
	public abstract void setOnPreparedListener(OnPreparedListener listener);
	public abstract void setOnCompletionListener(OnCompletionListener listener);
	public abstract void setOnBufferingUpdateListener(
			OnBufferingUpdateListener listener);
	public abstract void setOnVideoSizeChangedListener(
			OnVideoSizeChangedListener listener);
	public abstract void setOnInfoListener(OnInfoListener listener);
	public abstract void setOnErrorListener(OnErrorListener listener);
	public abstract void setOnProgressUpdateListener(
			OnProgressUpdateListener listener);

	public abstract void setOnPlayerPlayingListener(
			OnPlayerPlayingListener listener);
	public abstract void setOnPlayerCloseListener(
			OnPlayerCloseListener listener);

	/**
	 * Every callback receives the BaseMediaPlayer that raised it, so one listener can serve either
	 * backend.
	 */
	public interface OnPreparedListener {
		public void onPrepared(BaseMediaPlayer mp);
	}

	/**
	 * Interface definition of a callback to be invoked indicating the
	 * completion of the media stream.
	 */
	public interface OnCompletionListener {
		public void onCompletion(BaseMediaPlayer mp);
	}

	/**
	 * Interface definition of a callback to be invoked indicating buffering
	 * status of a media resource.
	 */
	public interface OnBufferingUpdateListener {
		/**
		 * Called to update status in buffering a media stream.
		 * 
		 * @param mp
		 *            the player the update pertains to.
		 * @param percent
		 *            the buffering percentage.
		 */
		public void onBufferingUpdate(BaseMediaPlayer mp, int percent);
	}

	public interface OnVideoSizeChangedListener {
		/**
		 * Reports the new video dimensions, in the same units as mmGetVideoWidth and
		 * mmGetVideoHeight.
		 */
		public void onVideoSizeChangedListener(BaseMediaPlayer mp, int width,
				int height);
	}

	/**
	 * Interface definition of a callback to be invoked to communicate some
	 * info and/or warning about the player.
	 */
	public interface OnInfoListener {
		/**
		 * Called to indicate an info or a warning.
		 * 
		 * @param mp
		 *            the player the info pertains to.
		 * @param what
		 *            the type of info or warning.
		 * @param extra
		 *            an extra code, specific to the info.
		 * @return True if the method handled the info, false if it didn't.
		 */
		public boolean onInfo(BaseMediaPlayer mp, int what, int extra);
	}

	/**
	 * Interface definition of a callback to be invoked to communicate some
	 * error and/or warning about media playback.
	 */
	public interface OnErrorListener {
		/**
		 * Called to indicate an error.
		 * 
		 * @param mp
		 *            the player the error pertains to
		 * @param what
		 *            the type of error that has occurred
		 * @param extra
		 *            an extra code, specific to the error.
		 * @return True if the method handled the error, false if it didn't.
		 */
		public boolean onError(BaseMediaPlayer mp, int what, int extra);

	}

	public interface OnPlayerPlayingListener {
		public void onPlayerPlaying(BaseMediaPlayer mp);

	}

	public interface OnPlayerCloseListener {
		public void onPlayerClosed(BaseMediaPlayer mp);

	}

	public interface OnProgressUpdateListener {

		/**
		 * Receives position and duration together, so a listener can update a seek bar without
		 * querying the player.
		 */
		public void onProgressUpdate(BaseMediaPlayer mp, int position,
				int duration);
	}

	/**
	 * This class declares no setter for this callback.
	 */
	public interface OnAudioAirplayOutCallback {
		/**
		 * Handle audio data Airplay output
		 * 
		 * @param opaque
		 * user defined data block
		 * @param buffer
		 * audio data buffer
		 */
		public void onAirplayOut(BaseMediaPlayer mp, int opaque, byte[] buffer);
	}
	
}
