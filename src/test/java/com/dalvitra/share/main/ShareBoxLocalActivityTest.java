/*
 * Drives the local file tab on Robolectric's external storage. Each test lays out a small tree of
 * folders and ten-byte files with no share connected. The tests cover the list's order and
 * filters, folder navigation and the back keys, which menu items the checked rows enable, making,
 * renaming and deleting files, and which viewer or intent a tapped file opens. Reading rows,
 * tapping, checking and the popup menu all go through the ListScreen helpers.
 */
package com.dalvitra.share.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvitra.share.AppHost;
import com.dalvitra.share.ListScreen;
import com.dalvitra.share.R;
import com.dalvitra.share.constant.AppEnvironment;
import com.dalvitra.share.setting.SettingActivity;
import com.dalvitra.share.viewerengine.ImageViewerAcitivity;
import com.dalvitra.share.viewerengine.MediaPlayerActivity;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareBoxLocalActivityTest {

	private File root;
	private ShareBoxLocalActivity activity;
	private ListView list;

	@Before
	public void setUp() throws IOException {
		AppHost.prepare();
		DataApplication.MediaType = 8;
		ShareBoxLocalActivity.setFileViewStatus();
		root = Environment.getExternalStorageDirectory();
		// .hidden does not appear among the root's rows, so a folder starting with a dot is kept
		// out of the list; Alpha/inner gives a second level to open.
		for (String dir : new String[] { "beta", "Alpha/inner", ".hidden" }) {
			new File(root, dir).mkdirs();
		}
		// Photo.png is listed as photo.png while its file keeps the capital, as the viewer's paths
		// below show; data.bin has none of the known endings.
		for (String name : new String[] { "zeta.jpg", "Photo.png", "song.mp3", "clip.mp4",
				"report.pdf", "data.bin", "Alpha/inner/deep.txt", "Alpha/top.mp3" }) {
			write(new File(root, name), 10);
		}
		// The tab screen opens on the local tab when no share is connected.
		AppEnvironment.setSmbConnect(false);
		Robolectric.buildActivity(ShareBoxTabActivity.class).setup();
		// Idling the main looper runs whatever setup posted before the list is read.
		activity = Robolectric.buildActivity(ShareBoxLocalActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) activity.findViewById(R.id.content_list);
	}

	/**
	 * Writes size zero bytes, replacing any file of that name.
	 */
	private static void write(File file, int size) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
	}

	private List<String> rows() {
		return ListScreen.rows(list);
	}

	private void tap(String name) {
		ListScreen.tap(list, name);
	}

	private void check(String... names) {
		ListScreen.check(list, names);
	}

	private ViewGroup menu() {
		return ListScreen.menu(activity);
	}

	private void menuAction(String title) {
		ListScreen.menuAction(activity, title);
	}

	@Test
	public void listsFoldersThenImagesAudioVideoDocumentsOthersAndFilters() {
		// Folders come first, sorted without regard to case, then images, audio, video, documents
		// and the rest, each group by name: Alpha before beta, photo.png before zeta.jpg.
		assertEquals(List.of("Alpha", "beta", "photo.png", "zeta.jpg", "song.mp3", "clip.mp4",
				"report.pdf", "data.bin"), rows());
		activity.findViewById(R.id.photo_label).performClick();
		// A type filter keeps the folders and drops every file of another kind.
		assertEquals(List.of("Alpha", "beta", "photo.png", "zeta.jpg"), rows());
		activity.findViewById(R.id.doc_label).performClick();
		assertEquals(List.of("Alpha", "beta", "report.pdf"), rows());
		activity.findViewById(R.id.all_label).performClick();
		((EditText) activity.findViewById(R.id.search_label)).setText("ZETA");
		assertEquals(List.of("zeta.jpg"), rows());
	}

	@Test
	public void opensFoldersGoesBackAndOpensSettingsAtTheRoot() {
		TextView title = (TextView) activity.findViewById(R.id.title_text);
		// Opening a folder puts its name in the title and lists its own entries, the folder inner
		// ahead of the file top.mp3.
		tap("Alpha");
		assertEquals("Alpha", title.getText().toString());
		assertEquals(List.of("inner", "top.mp3"), rows());
		// below the root every row is searched, the first one too
		((EditText) activity.findViewById(R.id.search_label)).setText("INN");
		assertEquals(List.of("inner"), rows());
		// The back key at Alpha returns to the root, whose title is Local.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Local", title.getText().toString());
		tap("beta");
		// Below the root, title_back goes up a level; at the root, the same button opens the
		// settings screen.
		activity.findViewById(R.id.title_back).performClick();
		assertEquals("Local", title.getText().toString());
		activity.findViewById(R.id.title_back).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuEnablesItemsByTheCheckedCount() {
		// Opening the popup marks popup_btn selected, and dismissing it clears the mark. With no
		// row checked, Rename, Delete, Upload and Transfers are disabled and Select all is
		// enabled.
		ViewGroup menu = menu();
		assertTrue(activity.findViewById(R.id.popup_btn).isSelected());
		assertFalse(ListScreen.menuItem(menu, "Rename").isEnabled());
		assertFalse(ListScreen.menuItem(menu, "Delete").isEnabled());
		assertTrue(ListScreen.menuItem(menu, "Select all").isEnabled());
		assertFalse(ListScreen.menuItem(menu, "Upload").isEnabled());
		assertFalse(ListScreen.menuItem(menu, "Transfers").isEnabled());
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		assertFalse(activity.findViewById(R.id.popup_btn).isSelected());

		check("zeta.jpg");
		menu = menu();
		assertTrue(ListScreen.menuItem(menu, "Rename").isEnabled());
		assertTrue(ListScreen.menuItem(menu, "Delete").isEnabled());
		// Upload stays disabled even with one row checked.
		assertFalse(ListScreen.menuItem(menu, "Upload").isEnabled());
		// Rename needs exactly one checked row, so two checked rows disable it.
		check("zeta.jpg", "song.mp3");
		assertFalse(ListScreen.menuItem(menu(), "Rename").isEnabled());

		menuAction("Select all");
		// The root lists eight rows, so Select all checks all eight and Deselect all clears them.
		boolean[] all = new boolean[8];
		java.util.Arrays.fill(all, true);
		assertArrayEquals(all, ((FileExplorerAdapter) list.getAdapter()).getCheckState());
		menuAction("Deselect all");
		assertArrayEquals(new boolean[8], ((FileExplorerAdapter) list.getAdapter()).getCheckState());
	}

	@Test
	public void createsRenamesKeepingTheExtensionAndDeletesRecursively() {
		menuAction("New folder");
		// An empty name creates nothing, so the row count stays at eight.
		ListScreen.answerDialog(R.id.folder_name_input, "");
		assertEquals(8, rows().size());
		menuAction("New folder");
		ListScreen.answerDialog(R.id.folder_name_input, "made");
		assertTrue(new File(root, "made").isDirectory());
		// The new folder sorts among the folders: Alpha, beta, made.
		assertEquals("made", rows().get(2));

		check("zeta.jpg");
		menuAction("Rename");
		// A rename keeps the file's old extension: trip.png becomes trip.jpg, and renamed, which
		// has no extension, becomes renamed.bin.
		ListScreen.answerDialog(R.id.rename_input, "trip.png");
		assertTrue(new File(root, "trip.jpg").isFile());
		assertFalse(new File(root, "zeta.jpg").exists());
		check("data.bin");
		menuAction("Rename");
		ListScreen.answerDialog(R.id.rename_input, "renamed");
		assertTrue(new File(root, "renamed.bin").isFile());

		check("Alpha", "song.mp3");
		// The deletion is waited for rather than assumed done when the action returns; Alpha goes
		// together with inner and the files inside them.
		menuAction("Delete");
		AppHost.waitFor(() -> !new File(root, "Alpha").exists());
		assertFalse(new File(root, "song.mp3").exists());
	}

	@Test
	public void tappingAFileOpensItsViewer() {
		// Tapping an image hands the viewer every image of the folder as absolute paths in list
		// order, Photo.png then zeta.jpg, with 1 as the position of the tapped one.
		tap("zeta.jpg");
		Intent image = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageViewerAcitivity.class.getName(), image.getComponent().getClassName());
		assertArrayEquals(new String[] { new File(root, "Photo.png").getAbsolutePath(),
				new File(root, "zeta.jpg").getAbsolutePath() },
				image.getStringArrayExtra("imagefile_path_key"));
		assertEquals(1, image.getIntExtra("imagefile_selected_position", -1));

		tap("clip.mp4");
		// A video opens the media player with file_type 2 and only the tapped file's path.
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaPlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(2, video.getIntExtra("file_type", 0));
		assertArrayEquals(new String[] { new File(root, "clip.mp4").getAbsolutePath() },
				video.getStringArrayExtra("file_path"));

		tap("report.pdf");
		// A document is handed to the system as a view intent carrying its MIME type.
		Intent doc = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, doc.getAction());
		assertEquals("application/pdf", doc.getType());

		tap("data.bin");
		// A file with no known ending gets an Unsupported file toast.
		assertEquals("Unsupported file", ShadowToast.getTextOfLatestToast());
	}
}
