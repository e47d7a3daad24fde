package com.dalvitra.share.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvitra.share.AppHost;
import com.dalvitra.share.ListScreen;
import com.dalvitra.share.R;
import com.dalvitra.share.constant.AppEnvironment;
import com.dalvitra.share.fileinfo.FileCache;
import com.dalvitra.share.setting.SettingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareBoxSambaActivityTest {

	private ShareBoxSambaActivity activity;
	private ListView list;

	@Before
	public void setUp() throws IOException {
		AppHost.prepare();
		AppHost.clearShare();
		DataApplication.MediaType = 8;
		ShareBoxSambaActivity.setFileViewStatus();
		new File(AppHost.SHARE_DIR, "docs/deep").mkdirs();
		new File(AppHost.SHARE_DIR, "Music").mkdirs();
		for (String name : new String[] { "b.jpg", "A.png", "song.mp3", "clip.mp4", "notes.txt",
				"blob.bin", "docs/readme.pdf", "docs/deep/x.txt" }) {
			try (FileOutputStream out = new FileOutputStream(new File(AppHost.SHARE_DIR, name))) {
				out.write(new byte[100]);
			}
		}
		// The tab screen opens on the remote tab after a connect; the host starts the tab's activity.
		AppEnvironment.setSmbConnect(true);
		Robolectric.buildActivity(ShareBoxTabActivity.class).setup();
		activity = Robolectric.buildActivity(ShareBoxSambaActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.content_list);
		waitForRows(List.of("readonly", "share"));
	}

	private List<String> rows() {
		return ListScreen.rows(list);
	}

	private void waitForRows(List<String> expected) {
		try {
			AppHost.waitFor(() -> rows().equals(expected));
		} catch (AssertionError e) {
			assertEquals(expected, rows());
		}
	}

	@Test
	public void browsesSharesFoldersAndCategoriesAndGoesBackUp() {
		ListScreen.tap(list, "share");
		waitForRows(List.of("docs", "Music", "a.png", "b.jpg", "song.mp3", "clip.mp4", "notes.txt", "blob.bin"));
		activity.findViewById(R.id.photo_label).performClick();
		waitForRows(List.of("docs", "Music", "a.png", "b.jpg"));
		activity.findViewById(R.id.all_label).performClick();
		((EditText) activity.findViewById(R.id.search_label)).setText("SONG");
		assertEquals(List.of("song.mp3"), rows());
		((EditText) activity.findViewById(R.id.search_label)).setText("");

		ListScreen.tap(list, "docs");
		waitForRows(List.of("deep", "readme.pdf"));
		ListScreen.tap(list, "deep");
		waitForRows(List.of("x.txt"));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForRows(List.of("deep", "readme.pdf"));
		assertEquals("docs", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
		// A document that can no longer be read is reported, and neither opened nor cached.
		new File(AppHost.SHARE_DIR, "docs/readme.pdf").delete();
		ListScreen.tap(list, "readme.pdf");
		AppHost.waitFor(() -> "readme.pdf Download failed".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(new FileCache(activity).getDocFile("readme.pdf").exists());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForRows(List.of("docs", "Music", "a.png", "b.jpg", "song.mp3", "clip.mp4", "notes.txt", "blob.bin"));
		activity.findViewById(R.id.title_back).performClick();
		waitForRows(List.of("readonly", "share"));
		activity.findViewById(R.id.title_back).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFolderThatCannotBeListedShowsTheConnectFailedDialog() throws IOException {
		ListScreen.tap(list, "share");
		waitForRows(List.of("docs", "Music", "a.png", "b.jpg", "song.mp3", "clip.mp4", "notes.txt", "blob.bin"));
		new File(AppHost.SHARE_DIR, "Music").delete();
		ListScreen.tap(list, "Music");
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ListScreen.answerDialog(0, null);
		assertFalse(AppEnvironment.getSmbConnect());
		assertEquals(0, ShareBoxTabActivity.getTabHostFunction().getCurrentTab());

		// A refresh that fails leaves the next refresh working.
		ShareBoxSambaActivity.RefreshFunction();
		AppHost.waitFor(() -> ShadowAlertDialog.getShownDialogs().size() == 2);
		new File(AppHost.SHARE_DIR, "Music/new.mp3").getParentFile().mkdirs();
		new File(AppHost.SHARE_DIR, "Music/new.mp3").createNewFile();
		ShareBoxSambaActivity.RefreshFunction();
		waitForRows(List.of("new.mp3"));
	}

	@Test
	public void theMenuOpensBeforeTheFirstListingAndLeavingThenUnbinds() {
		int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		ActivityController<ShareBoxSambaActivity> fresh = Robolectric.buildActivity(ShareBoxSambaActivity.class).setup();
		assertFalse(ListScreen.menuItem(ListScreen.menu(fresh.get()), "Delete").isEnabled());
		fresh.pause().stop();
		Robolectric.buildActivity(ShareBoxSambaActivity.class).create().start().stop();
		Robolectric.buildActivity(ViewDownloadActivity.class).create().start().stop();
		assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void createsRenamesAndDeletesOnTheShare() {
		ListScreen.tap(list, "share");
		waitForRows(List.of("docs", "Music", "a.png", "b.jpg", "song.mp3", "clip.mp4", "notes.txt", "blob.bin"));
		ListScreen.menuAction(activity, "New folder");
		ListScreen.answerDialog(R.id.folder_name_input, "made");
		waitForRows(List.of("docs", "made", "Music", "a.png", "b.jpg", "song.mp3", "clip.mp4", "notes.txt", "blob.bin"));
		assertTrue(new File(AppHost.SHARE_DIR, "made").isDirectory());

		ListScreen.check(list, "b.jpg");
		ListScreen.menuAction(activity, "Rename");
		ListScreen.answerDialog(R.id.rename_input, "trip.png");
		waitForRows(List.of("docs", "made", "Music", "a.png", "trip.jpg", "song.mp3", "clip.mp4", "notes.txt", "blob.bin"));
		assertTrue(new File(AppHost.SHARE_DIR, "trip.jpg").isFile());

		ListScreen.check(list, "docs", "blob.bin");
		ListScreen.menuAction(activity, "Delete");
		ListScreen.answerDialog(0, null);
		waitForRows(List.of("made", "Music", "a.png", "trip.jpg", "song.mp3", "clip.mp4", "notes.txt"));
		assertFalse(new File(AppHost.SHARE_DIR, "docs").exists());
		assertFalse(new File(AppHost.SHARE_DIR, "blob.bin").exists());
	}
}
