/*
 * Wraps one android.media.MediaPlayer per instance and forwards each of its callbacks to the
 * matching BaseMediaPlayer listener, passing the wrapper rather than the MediaPlayer as the
 * source. Each callback reads its listener field when it fires, so listeners may be set at any
 * time and a null field just drops the event. Calls go in MediaPlayer's order: mmSetDataSource,
 * then mmPrepare or mmPrepareAsync, then mmStart. An IOException from setDataSource or the
 * synchronous prepare reaches the error listener instead of being thrown. A finished seek becomes
 * a progress report, and mmRelease tells the close listener once the player is released.
 */
package com.dalvitra.share.nativeplayer;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.dalvitra.share.viewerengine.MediaPlayerActivity;

import java.io.IOException;

/**
 * The system backend: android.media.MediaPlayer behind BaseMediaPlayer. Positions and durations
 * are whole seconds, as MediaPlayerActivity uses them; the start position given with the data
 * source is sought when playback starts. The subtitle, codec and track calls have no system
 * counterpart and answer nothing.
 */
public class MSystemPlayer extends BaseMediaPlayer {

	private final MediaPlayer player = new MediaPlayer();
	/**
	 * Pending start position in seconds, taken from mmSetDataSource; 0 means no seek before
	 * playing.
	 */
	private int startSeconds = 0;
	/**
	 * Last size the video-size callback reported, kept so the width and height getters need not
	 * ask the player; 0 until the first report.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;
	private OnPreparedListener mOnPreparedListener = null;
	private OnCompletionListener mOnCompletionListener = null;
	private OnErrorListener mOnErrorListener = null;
	private OnInfoListener mOnInfoListener = null;
	private OnBufferingUpdateListener mOnBufferingUpdateListener = null;
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener = null;
	private OnProgressUpdateListener mOnProgressUpdateListener = null;
	private OnPlayerPlayingListener mOnPlayerPlayingListener = null;
	private OnPlayerCloseListener mOnPlayerCloseListener = null;

	protected MSystemPlayer(MediaPlayerActivity pa) {
		this.playerActivity = pa;
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(MSystemPlayer.this);
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (mOnCompletionListener != null) {
					mOnCompletionListener.onCompletion(MSystemPlayer.this);
				}
			}
		});
		// Returning false, when no listener is set or the listener declines, lets MediaPlayer go
		// on to call the completion listener, as it does for unhandled errors.
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return mOnErrorListener != null
						&& mOnErrorListener.onError(MSystemPlayer.this, what, extra);
			}
		});
		player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return mOnInfoListener != null
						&& mOnInfoListener.onInfo(MSystemPlayer.this, what, extra);
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (mOnBufferingUpdateListener != null) {
					mOnBufferingUpdateListener.onBufferingUpdate(MSystemPlayer.this, percent);
				}
			}
		});
		player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				videoWidth = width;
				videoHeight = height;
				if (mOnVideoSizeChangedListener != null) {
					mOnVideoSizeChangedListener.onVideoSizeChangedListener(MSystemPlayer.this,
							width, height);
				}
			}
		});
		// A finished seek is reported as a progress update in whole seconds, after mmSeekTo and
		// after the start-position seek in mmStart.
		player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			public void onSeekComplete(MediaPlayer mp) {
				if (mOnProgressUpdateListener != null) {
					mOnProgressUpdateListener.onProgressUpdate(MSystemPlayer.this,
							mmGetCurrentPosition(), mmGetDuration());
				}
			}
		});
	}

	/**
	 * Every call builds a new wrapper with its own MediaPlayer; instances share nothing.
	 */
	public static MSystemPlayer getInstance(MediaPlayerActivity pa) {
		return new MSystemPlayer(pa);
	}

	@Override
	public void mmRelease() {
		// The close listener is told after the release, when this MediaPlayer can no longer play
		// or be prepared again.
		player.release();
		if (mOnPlayerCloseListener != null) {
			mOnPlayerCloseListener.onPlayerClosed(this);
		}
	}

	@Override
	public void mmReset() {
		player.reset();
	}

	@Override
	public void mmSetDataSource(String path, int mode) {
		// The second argument is taken as the start position in seconds and applied by the next
		// mmStart.
		startSeconds = mode;
		try {
			player.setDataSource(path);
		} catch (IOException e) {
			// An IOException becomes an error callback with MEDIA_ERROR_UNKNOWN and extra 0;
			// setDataSource's other exceptions are not caught here.
			reportError();
		}
	}

	@Override
	public void mmPrepare() {
		try {
			player.prepare();
		} catch (IOException e) {
			reportError();
		}
	}

	private void reportError() {
		if (mOnErrorListener != null) {
			mOnErrorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void mmPrepareAsync() {
		player.prepareAsync();
	}

	@Override
	public int mmStart() {
		if (startSeconds > 0) {
			// Example: a start position of 90 seeks to 90000 ms before playing; clearing it keeps
			// a later mmStart from jumping back there.
			player.seekTo(startSeconds * 1000);
			startSeconds = 0;
		}
		player.start();
		if (mOnPlayerPlayingListener != null) {
			mOnPlayerPlayingListener.onPlayerPlaying(this);
		}
		return 0;
	}

	@Override
	public void mmStop() {
		player.stop();
	}

	/** Toggles, as the native engine does: a playing player pauses, a paused one plays on. */
	@Override
	public void mmPause(boolean mode) {
		// The mode argument is not read. Resuming calls player.start directly, so unlike mmStart
		// it neither applies a pending start position nor tells the playing listener.
		if (player.isPlaying()) {
			player.pause();
		} else {
			player.start();
		}
	}

	@Override
	public int mmGetVideoWidth() {
		return videoWidth;
	}

	@Override
	public int mmGetVideoHeight() {
		return videoHeight;
	}

	@Override
	public int mmGetVideoBitrate() {
		return 0;
	}

	@Override
	public int mmIsAudioOnly() {
		// Counts as audio only when neither the player nor the last size callback has a width; 1
		// means audio only, 0 means video.
		return (player.getVideoWidth() == 0 && videoWidth == 0) ? 1 : 0;
	}

	/** mode 1 seeks from the start, 0 from the current place. */
	@Override
	public void mmSeekTo(int position, int mode) {
		// Example: at 30 s with mode 0 and position -45, seconds is -15 and the seek goes to 0 ms;
		// mode 1 with position 90 goes to 90000 ms.
		int seconds = (mode == 1) ? position : mmGetCurrentPosition() + position;
		player.seekTo(Math.max(0, seconds) * 1000);
	}

	@Override
	public void mmSetDisplay(SurfaceHolder surface) {
		player.setDisplay(surface);
	}

	@Override
	public boolean mmIsLooping() {
		return player.isLooping();
	}

	@Override
	public void mmSetLooping(boolean mode) {
		player.setLooping(mode);
	}

	@Override
	public boolean mmIsPlaying() {
		return player.isPlaying();
	}

	@Override
	public String mmGetCodecName(int mediaType, int mode) {
		return "";
	}

	@Override
	public String mmGetDemuxerName() {
		return "";
	}

	@Override
	public void mmSetEncodingMode(String mode) {
	}

	@Override
	public int mmGetAudioTrackCount() {
		// Always reports one audio track; mmSetAudioTrack below changes nothing and returns 0.
		return 1;
	}

	@Override
	public int mmSetAudioTrack(int value) {
		return 0;
	}

	@Override
	public int mmGetAudioSampleRate() {
		return 0;
	}

	@Override
	public int mmGetAudioChannels() {
		return 0;
	}

	@Override
	public int mmGetSubtitleTrackCount() {
		return 0;
	}

	@Override
	public void mmSetSubtitleEnable(int value) {
	}

	@Override
	public void mmSetSubtitleTrack(int value) {
	}

	@Override
	public void mmSetTextSize(int value) {
	}

	@Override
	public void mmSetTextColor(int value) {
	}

	@Override
	public void mmSetBackColor(int value) {
	}

	@Override
	public void mmSetBackAlpha(int value) {
	}

	@Override
	public void mmSetPreSeek(float value) {
	}

	@Override
	public int mmGetCurrentPosition() {
		// Integer division truncates, so 12999 ms reads as 12 s; mmGetDuration does the same, and
		// the -1 MediaPlayer gives for an unknown duration comes out as 0.
		return player.getCurrentPosition() / 1000;
	}

	@Override
	public int mmGetDuration() {
		return player.getDuration() / 1000;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}

	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	@Override
	public void setOnProgressUpdateListener(OnProgressUpdateListener listener) {
		mOnProgressUpdateListener = listener;
	}

	@Override
	public void setOnPlayerPlayingListener(OnPlayerPlayingListener listener) {
		mOnPlayerPlayingListener = listener;
	}

	@Override
	public void setOnPlayerCloseListener(OnPlayerCloseListener listener) {
		mOnPlayerCloseListener = listener;
	}
}
