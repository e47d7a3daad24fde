package com.dalvitra.share.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvitra.share.AppHost;
import com.dalvitra.share.R;
import com.dalvitra.share.constant.AppEnvironment;
import com.dalvitra.share.setting.SettingActivity;
import com.dalvitra.share.smbclient.SambaExplorerAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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
		AppEnvironment.setSmabConnect(true);
		Robolectric.buildActivity(ShareBoxTabActivity.class).setup();
		activity = Robolectric.buildActivity(ShareBoxSambaActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.content_list);
		waitForRows(List.of("share"));
	}

	private List<String> rows() {
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.item_name)).getText().toString());
		}
		return names;
	}

	private void waitForRows(List<String> expected) {
		try {
			AppHost.waitFor(() -> rows().equals(expected));
		} catch (AssertionError e) {
			assertEquals(expected, rows());
		}
	}

	private void tap(String name) {
		int position = rows().indexOf(name);
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void menuAction(String title) {
		activity.findViewById(R.id.popup_btn).performClick();
		ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		for (int i = 0; i < menu.getChildCount(); i++) {
			View row = menu.getChildAt(i);
			if (((TextView) row.findViewById(R.id.tv_title)).getText().toString().equals(title)) {
				row.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private void answerDialog(int inputId, String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (inputId != 0) {
			((EditText) dialog.findViewById(inputId)).setText(text);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void check(String... names) {
		List<String> shown = rows();
		for (String name : names) {
			((SambaExplorerAdapter) list.getAdapter()).getCheckState()[shown.indexOf(name)] = true;
		}
	}

	@Test
	public void browsesSharesFoldersAndCategoriesAndGoesBackUp() {
		tap("share");
		waitForRows(List.of("docs", "Music", "a.png", "b.jpg", "song.mp3", "clip.mp4", "notes.txt", "blob.bin"));
		activity.findViewById(R.id.photo_label).performClick();
		waitForRows(List.of("docs", "Music", "a.png", "b.jpg"));
		activity.findViewById(R.id.all_label).performClick();
		((EditText) activity.findViewById(R.id.search_label)).setText("SONG");
		assertEquals(List.of("song.mp3"), rows());
		((EditText) activity.findViewById(R.id.search_label)).setText("");

		tap("docs");
		waitForRows(List.of("deep", "readme.pdf"));
		assertEquals("docs", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForRows(List.of("docs", "Music", "a.png", "b.jpg", "song.mp3", "clip.mp4", "notes.txt", "blob.bin"));
		activity.findViewById(R.id.title_back).performClick();
		waitForRows(List.of("share"));
		activity.findViewById(R.id.title_back).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFolderThatCannotBeListedShowsTheConnectFailedDialog() {
		tap("share");
		waitForRows(List.of("docs", "Music", "a.png", "b.jpg", "song.mp3", "clip.mp4", "notes.txt", "blob.bin"));
		new File(AppHost.SHARE_DIR, "Music").delete();
		tap("Music");
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		answerDialog(0, null);
		assertFalse(AppEnvironment.getSmabConnect());
		assertEquals(0, ShareBoxTabActivity.getTabHostFunction().getCurrentTab());
	}

	@Test
	public void createsRenamesAndDeletesOnTheShare() {
		tap("share");
		waitForRows(List.of("docs", "Music", "a.png", "b.jpg", "song.mp3", "clip.mp4", "notes.txt", "blob.bin"));
		menuAction("New folder");
		answerDialog(R.id.folder_name_input, "made");
		waitForRows(List.of("docs", "made", "Music", "a.png", "b.jpg", "song.mp3", "clip.mp4", "notes.txt", "blob.bin"));
		assertTrue(new File(AppHost.SHARE_DIR, "made").isDirectory());

		check("b.jpg");
		menuAction("Rename");
		answerDialog(R.id.rename_input, "trip.png");
		waitForRows(List.of("docs", "made", "Music", "a.png", "trip.jpg", "song.mp3", "clip.mp4", "notes.txt", "blob.bin"));
		assertTrue(new File(AppHost.SHARE_DIR, "trip.jpg").isFile());

		check("docs", "blob.bin");
		menuAction("Delete");
		answerDialog(0, null);
		waitForRows(List.of("made", "Music", "a.png", "trip.jpg", "song.mp3", "clip.mp4", "notes.txt"));
		assertFalse(new File(AppHost.SHARE_DIR, "docs").exists());
		assertFalse(new File(AppHost.SHARE_DIR, "blob.bin").exists());
	}
}
