/*
 * Robolectric tests for MediaPlayerActivity, the system-player backend and the thumbnail reader.
 * setUp copies an audio file and a video file from the test resources into external storage, adds
 * a byte copy of the video and a text file named like a video. The helpers build the activity from
 * an intent holding the file list, type, index and start time, then call the surface callbacks
 * themselves, because Robolectric's FakeSurfaceHolder only records them. Before each check the
 * tests wait for the preparing indicator to hide and the control popup to appear, then lay out the
 * popup so touches on the seek bar map to positions. Together they cover pausing, seeking,
 * stepping through a mixed list, screen modes, an unplayable file and a file on the share.
 */
package com.dalvitra.share.viewerengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvitra.share.AppHost;
import com.dalvitra.share.R;
import com.dalvitra.share.nativeplayer.BaseMediaPlayer;
import com.dalvitra.share.nativeplayer.MNativeThumbnail;
import com.dalvitra.share.nativeplayer.MSystemPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

	private File dir;

	@Before
	public void setUp() throws IOException {
		AppHost.prepare();
		// Set again before each test; path() builds every file name against it.
		dir = Environment.getExternalStorageDirectory();
		for (String name : new String[] { "tone.mp3", "clip.mp4" }) {
			try (InputStream in = getClass().getResourceAsStream("/media/" + name)) {
				// REPLACE_EXISTING lets each test overwrite the files left by the previous one.
				Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// A byte copy of the clip, so a list can end with a second video after the audio file.
		Files.copy(new File(dir, "clip.mp4").toPath(), new File(dir, "clip2.mp4").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// Text bytes under a video extension, used to trigger the player's error dialog.
		Files.write(new File(dir, "notes.mp4").toPath(), "not a movie".getBytes());
	}

	private String path(String name) {
		return new File(dir, name).getAbsolutePath();
	}

	/** Starts the player on the list as the tabs do, and lets the host create its surface. */
	private static MediaPlayerActivity play(int type, int index, String... paths) {
		// Starts at time 0; playFrom(2, …) starts so that the played time reads "00:02".
		return playFrom(0, type, index, paths);
	}

	private static MediaPlayerActivity playFrom(int playedTime, int type, int index, String... paths) {
		// file_path takes the whole list; file_index picks the entry to start with, and file_type
		// is 1 for the audio tests and 2 for the video ones.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class)
				.putExtra("file_path", paths).putExtra("file_type", type)
				.putExtra("file_index", index).putExtra("played_time", playedTime);
		MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.player_surface_native);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// surfaceChanged gives the surface a size of 480 by 320 right after it is created, as a
		// real host would.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 480, 320);
		}
		return activity;
	}

	private static View controls() {
		// The controls live in the latest popup window, which is never laid out under test;
		// without measure and layout the seek bar's width stays 0 and seekTo could not place a
		// touch.
		View controls = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		controls.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		controls.layout(0, 0, 480, controls.getMeasuredHeight());
		return controls;
	}

	private static void awaitStarted(Activity activity) {
		// Both are needed: the indicator hides once the file is prepared, and the popup must exist
		// before controls() can read it.
		AppHost.waitFor(() -> activity.findViewById(R.id.player_prepairing).getVisibility() != View.VISIBLE
				&& shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int image(View parent, int id) {
		// Returns the resource id the button's current drawable was created from, so icon states
		// can be compared with R.drawable values.
		return shadowOf(((ImageButton) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Touches the seek bar at the given share of its track, as a finger lifted there. */
	private static void seekTo(View controls, float share) {
		SeekBar bar = (SeekBar) controls.findViewById(R.id.seekbar);
		// Keeps 20 pixels clear at each end of the bar: on a 480-wide bar, share 0.5 gives 20 +
		// 0.5 × 440 = 240.
		float x = 20 + share * (bar.getWidth() - 40);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time act as a tap that sets the position there.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
	}

	@Test
	public void audioPlaysInTheAudioOnlyViewPausesSeeksAndStops() {
		// A single audio file: the screen-mode button is hidden and both list buttons are
		// disabled, since there is no previous or next file.
		MediaPlayerActivity activity = play(1, 0, path("tone.mp3"));
		awaitStarted(activity);
		View controls = controls();
		assertEquals("tone.mp3", text(activity.getWindow().getDecorView(), R.id.play_file_name));
		// The three-second tone shows as "00:03".
		assertEquals("00:03", text(controls, R.id.duration));
		assertEquals(View.INVISIBLE, controls.findViewById(R.id.screen_mode).getVisibility());
		assertFalse(controls.findViewById(R.id.prev_file).isEnabled());
		assertFalse(controls.findViewById(R.id.next_file).isEnabled());

		// The first click pauses, so the button shows the play icon; seeking to half of three
		// seconds then reads "00:01".
		controls.findViewById(R.id.play).performClick();
		assertEquals(R.drawable.button_play, image(controls, R.id.play));
		seekTo(controls, 0.5f);
		AppHost.waitFor(Duration.ofMillis(500), () -> "00:01".equals(text(controls, R.id.played_time)));
		controls.findViewById(R.id.play).performClick();
		assertEquals(R.drawable.button_pause, image(controls, R.id.play));

		// Stop finishes the activity; the calls below run after the player is gone.
		controls.findViewById(R.id.stop).performClick();
		AppHost.waitFor(activity::isFinishing);
		// turning the phone with no player left, then the screen going away
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idle();
		activity.onDestroy();
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// After onDestroy no phone-state events are being listened to any more.
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
	}

	@Test
	public void theNextFileStartsFromItsBeginning() {
		// The first file starts at two seconds, but the next file must start at "00:00", not
		// inherit that time.
		MediaPlayerActivity activity = playFrom(2, 2, 0, path("clip.mp4"), path("tone.mp3"));
		awaitStarted(activity);
		assertEquals("00:02", text(controls(), R.id.played_time));
		controls().findViewById(R.id.next_file).performClick();
		// Draining the main looper delivers the closed file's completion, which loads the next
		// file.
		shadowOf(Looper.getMainLooper()).idle();
		awaitStarted(activity);
		assertEquals("00:00", text(controls(), R.id.played_time));
	}

	@Test
	public void videoCyclesScreenModesStepsThroughTheListAndClosesAtTheEnd() {
		MediaPlayerActivity activity = play(2, 0, path("clip.mp4"), path("tone.mp3"), path("clip2.mp4"));
		awaitStarted(activity);
		// the engine reports the clip's size, so mode 0 fits its 96:64 into the window
		View surface = activity.findViewById(R.id.player_surface_native);
		View window = activity.getWindow().getDecorView();
		// Mode 0 fits a 96:64 clip to the window width: on a 480-wide window the surface is 480 by
		// 480 × 64 / 96 = 320.
		assertEquals(window.getWidth(), surface.getLayoutParams().width);
		assertEquals(window.getWidth() * 64 / 96, surface.getLayoutParams().height);
		View controls = controls();
		assertEquals(View.VISIBLE, controls.findViewById(R.id.screen_mode).getVisibility());
		// The button starts on the "full" icon; three clicks show none, fit and full, back where
		// it began.
		assertEquals(R.drawable.button_mode_full, image(controls, R.id.screen_mode));
		int[] cycle = { R.drawable.button_mode_none, R.drawable.button_mode_fit, R.drawable.button_mode_full };
		for (int mode : cycle) {
			controls.findViewById(R.id.screen_mode).performClick();
			assertEquals(mode, image(controls, R.id.screen_mode));
		}
		// At index 0 of three files, previous is disabled and next is enabled.
		assertFalse(controls.findViewById(R.id.prev_file).isEnabled());
		assertTrue(controls.findViewById(R.id.next_file).isEnabled());

		controls.findViewById(R.id.prev_file).performClick();
		// paused, then on to the audio file: it starts playing, not paused
		controls.findViewById(R.id.play).performClick();
		controls.findViewById(R.id.next_file).performClick();
		// the closed file's completion loads the next one
		shadowOf(Looper.getMainLooper()).idle();
		awaitStarted(activity);
		// The audio file hides the mode button; the first play click must pause it, showing the
		// play icon, which proves it started playing rather than paused.
		assertEquals(View.INVISIBLE, controls.findViewById(R.id.screen_mode).getVisibility());
		controls.findViewById(R.id.play).performClick();
		assertEquals(R.drawable.button_play, image(controls, R.id.play));
		controls.findViewById(R.id.play).performClick();

		// a video after the audio file shows the mode button again
		controls.findViewById(R.id.next_file).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		awaitStarted(activity);
		assertEquals(View.VISIBLE, controls.findViewById(R.id.screen_mode).getVisibility());
		// At the last of three files, previous is enabled and next is disabled; the activity must
		// still be running.
		assertTrue(controls.findViewById(R.id.prev_file).isEnabled());
		assertFalse(controls.findViewById(R.id.next_file).isEnabled());
		assertFalse(activity.isFinishing());

		// controls() is read afresh before seeking to the very end of the last file, whose
		// completion finishes the activity.
		seekTo(controls(), 1f);
		AppHost.waitFor(Duration.ofMillis(500), activity::isFinishing);
	}

	@Test
	public void aFileThatIsNoMediaShowsTheErrorDialogAndCloses() {
		// The player cannot open the text file, shows the error dialog and finishes.
		MediaPlayerActivity activity = play(2, 0, path("notes.mp4"));
		AppHost.waitFor(activity::isFinishing);
		assertEquals("This file cannot be played.",
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void mediaOnTheSharePlaysThroughTheEngine() throws IOException {
		// The file is placed in the directory the share serves, so the smb URL below reaches it
		// with the admin login.
		Files.copy(new File(dir, "tone.mp3").toPath(), new File(AppHost.SHARE_DIR, "tone.mp3").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		MediaPlayerActivity activity = play(1, 0, "smb://admin:admin@" + AppHost.BOX_ADDRESS + "/share/tone.mp3");
		awaitStarted(activity);
		assertEquals("00:03", text(controls(), R.id.duration));
		controls().findViewById(R.id.stop).performClick();
		AppHost.waitFor(activity::isFinishing);
	}

	@Test
	public void theSystemBackendPlaysThroughAndroidsMediaPlayer() {
		String file = path("tone.mp3");
		// ShadowMediaPlayer needs media info registered for the exact data source: 3000 ms of
		// duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The system mode yields the MSystemPlayer backend; the second argument is passed as null
		// here.
		BaseMediaPlayer player = BaseMediaPlayer.getMediaPlayer(BaseMediaPlayer.PLAYER_SYSTEM_MODE, null);
		assertTrue(player instanceof MSystemPlayer);
		// A two-slot array lets the listener lambdas record the prepared and completion events.
		boolean[] events = new boolean[2];
		player.setOnPreparedListener(mp -> events[0] = true);
		player.setOnCompletionListener(mp -> events[1] = true);
		player.mmSetDataSource(file, 1);
		player.mmPrepareAsync();
		AppHost.waitFor(() -> events[0]);
		// The shadow's 3000 ms come back as 3, so positions and durations from this backend are in
		// seconds.
		assertEquals(3, player.mmGetDuration());
		player.mmStart();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.mmIsPlaying());
		assertEquals(1, player.mmGetCurrentPosition());
		player.mmSeekTo(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Seeking to 0 and draining the looper brings the position back to 0.
		assertEquals(0, player.mmGetCurrentPosition());
		AppHost.waitFor(Duration.ofSeconds(1), () -> events[1]);
		// Released after completion, so the player is let go before the test ends.
		player.mmRelease();
	}

	@Test
	public void thumbnailsHoldAFrameAndTheRealMediaInfo() {
		MNativeThumbnail thumbnails = new MNativeThumbnail();
		// The second argument is 1, and getThumbnail comes back 1 along with the frame data.
		MNativeThumbnail.ThumbnailInfo info = thumbnails.getThumbnailInfo(path("clip.mp4"), 1);
		assertEquals(1, info.getThumbnail);
		// The frame holds two bytes per pixel, so its length is width × height × 2.
		assertEquals(MNativeThumbnail.THUMBNAIL_WIDTH * MNativeThumbnail.THUMBNAIL_HEIGHT * 2, info.thumbData.length);
		assertEquals(3, info.duration);
		assertEquals(1, info.videoCount);
		assertEquals(1, info.audioCount);
		// The strings give codec and size for video, and codec, sample rate and channels for
		// audio, read from the clip itself.
		assertEquals("mpeg4 96x64", info.videoInfo);
		assertEquals("aac 44100Hz 1ch", info.audioInfo);
		assertTrue(info.bitRate > 0);
	}
}
