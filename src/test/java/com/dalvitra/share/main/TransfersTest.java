package com.dalvitra.share.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.dalvitra.share.AppHost;
import com.dalvitra.share.ListScreen;
import com.dalvitra.share.R;
import com.dalvitra.share.constant.AppEnvironment;
import com.dalvitra.share.fileinfo.FileCache;
import com.dalvitra.share.viewerengine.ImageViewerAcitivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransfersTest {

	private BackgroundService service;
	private File local;
	private File share;

	@Before
	public void setUp() throws IOException {
		service = AppHost.prepare();
		AppHost.clearShare();
		DataApplication.MediaType = 8;
		ShareBoxLocalActivity.setFileViewStatus();
		ShareBoxSambaActivity.setFileViewStatus();
		local = Environment.getExternalStorageDirectory();
		share = AppHost.SHARE_DIR;
		// Connected: the tab screen opens on the remote tab.
		AppEnvironment.setSmbConnect(true);
		Robolectric.buildActivity(ShareBoxTabActivity.class).setup();
	}

	private static byte[] write(File file, int size, long seed) throws IOException {
		byte[] data = new byte[size];
		new Random(seed).nextBytes(data);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return data;
	}

	private static boolean holds(File file, byte[] data) {
		try {
			return file.isFile() && java.util.Arrays.equals(Files.readAllBytes(file.toPath()), data);
		} catch (IOException e) {
			return false;
		}
	}

	private boolean queueEmpty() {
		return service.getLoadingItems() == null;
	}

	/** Waits for the queue to empty, and for the tab to answer the last transfer's report. */
	private void awaitQueueEmpty() {
		AppHost.waitFor(this::queueEmpty);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShareBoxLocalActivity localTab() {
		// The person switches to the local tab.
		TabHost tabs = ShareBoxTabActivity.getTabHostFunction();
		tabs.setCurrentTab(0);
		return Robolectric.buildActivity(ShareBoxLocalActivity.class).setup().get();
	}

	private ShareBoxSambaActivity remoteTabIn(String folder, List<String> rows) {
		ShareBoxSambaActivity activity = Robolectric.buildActivity(ShareBoxSambaActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.content_list);
		AppHost.waitFor(() -> ListScreen.rows(list).contains(folder));
		ListScreen.tap(list, folder);
		AppHost.waitFor(() -> ListScreen.rows(list).equals(rows));
		return activity;
	}

	private static ListView popupList() {
		return (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_explorer);
	}

	/** Checks the files on the local tab, chooses share/up in the upload popup and confirms. */
	private static void upload(ShareBoxLocalActivity activity, String... names) {
		ListView list = (ListView) activity.findViewById(R.id.content_list);
		ListScreen.check(list, names);
		ListScreen.menuAction(activity, "Upload");
		ListView popup = popupList();
		AppHost.waitFor(() -> ListScreen.rows(popup).equals(List.of("readonly", "share")));
		ListScreen.tap(popup, "share");
		AppHost.waitFor(() -> ListScreen.rows(popup).contains("up"));
		ListScreen.tap(popup, "up");
		AppHost.waitFor(() -> ListScreen.rows(popup).contains("keep.txt"));
		ListScreen.answerDialog(0, null);
	}

	/** Checks the files on the remote tab, chooses the local folder dl in the popup and confirms. */
	private static void download(ShareBoxSambaActivity activity, String... names) {
		ListScreen.check((ListView) activity.findViewById(R.id.content_list), names);
		ListScreen.menuAction(activity, "Download");
		ListScreen.tap(popupList(), "dl");
		ListScreen.answerDialog(0, null);
	}

	private static void answerOverwrite(int button) {
		awaitOverwriteQuestion();
		ListScreen.answerDialog(0, null, button);
	}

	private static void awaitOverwriteQuestion() {
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "A file of the same size already exists. Overwrite it?".equals(String.valueOf(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void uploadSendsTheCheckedFilesWholeAndAsksBeforeOverwriting() throws IOException {
		byte[] big = write(new File(local, "big.bin"), 300 * 1024 + 7, 1);
		byte[] small = write(new File(local, "small.txt"), 5000, 2);
		new File(local, "dir").mkdirs();
		write(new File(share, "up/keep.txt"), 10, 3);
		ShareBoxLocalActivity activity = localTab();
		upload(activity, "big.bin", "small.txt", "dir");
		awaitQueueEmpty();
		assertTrue(holds(new File(share, "up/big.bin"), big) && holds(new File(share, "up/small.txt"), small));
		assertFalse(new File(share, "up/dir").exists());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Upload finished"));

		// The same size on the share: cancel keeps the share's copy, OK overwrites it.
		byte[] changed = write(new File(local, "small.txt"), 5000, 4);
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			upload(activity, "small.txt");
			answerOverwrite(button);
			awaitQueueEmpty();
			assertTrue(holds(new File(share, "up/small.txt"), button == DialogInterface.BUTTON_NEGATIVE ? small : changed));
		}
	}

	@Test
	public void downloadFetchesTheCheckedFilesWholeAndAsksBeforeOverwriting() throws IOException {
		byte[] movie = write(new File(share, "movie.bin"), 400 * 1024 + 3, 5);
		byte[] doc = write(new File(share, "doc.txt"), 3000, 6);
		new File(local, "dl").mkdirs();
		ShareBoxSambaActivity activity = remoteTabIn("share", List.of("doc.txt", "movie.bin"));
		download(activity, "movie.bin", "doc.txt");
		awaitQueueEmpty();
		assertTrue(holds(new File(local, "dl/movie.bin"), movie) && holds(new File(local, "dl/doc.txt"), doc));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Download finished"));

		byte[] changed = write(new File(share, "doc.txt"), 3000, 7);
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			download(activity, "doc.txt");
			answerOverwrite(button);
			awaitQueueEmpty();
			assertTrue(holds(new File(local, "dl/doc.txt"), button == DialogInterface.BUTTON_NEGATIVE ? doc : changed));
		}
	}

	@Test
	public void otherSmbWorkPausesTheQueueAndTheTransfersResume() throws IOException {
		byte[] movie = write(new File(share, "movie.bin"), 4 * 1024 * 1024 + 11, 8);
		new File(share, "sub").mkdirs();
		new File(local, "dl").mkdirs();
		ShareBoxSambaActivity remote = remoteTabIn("share", List.of("sub", "movie.bin"));
		download(remote, "movie.bin");
		AppHost.waitFor(() -> !queueEmpty() && service.getLoadingItems()[0].write_size > 0);
		ListView list = (ListView) remote.findViewById(R.id.content_list);
		ListScreen.tap(list, "sub");
		assertTrue("paused mid-file", service.getLoadingItems()[0].write_size < movie.length);
		AppHost.waitFor(() -> ListScreen.rows(list).isEmpty());
		awaitQueueEmpty();
		assertTrue(holds(new File(local, "dl/movie.bin"), movie));

		byte[] big = write(new File(local, "big.bin"), 24 * 1024 * 1024 + 5, 9);
		write(new File(share, "up/keep.txt"), 10, 3);
		ShareBoxLocalActivity activity = localTab();
		upload(activity, "big.bin");
		AppHost.waitFor(() -> !queueEmpty() && service.getLoadingItems()[0].write_size > 0);
		ListScreen.menuAction(activity, "Upload");
		assertTrue("paused mid-file", service.getLoadingItems()[0].write_size < big.length);
		AppHost.waitFor(() -> ListScreen.rows(popupList()).equals(List.of("readonly", "share")));
		awaitQueueEmpty();
		assertTrue(holds(new File(share, "up/big.bin"), big));
	}

	@Test
	public void theTransferListShowsAndCancelsItems() throws IOException {
		write(new File(share, "movie.mp4"), 4 * 1024 * 1024, 10);
		write(new File(share, "doc.txt"), 3000, 11);
		new File(local, "dl").mkdirs();
		ShareBoxSambaActivity remote = remoteTabIn("share", List.of("movie.mp4", "doc.txt"));
		download(remote, "movie.mp4", "doc.txt");
		AppHost.waitFor(() -> service.getLoadingItems()[0].write_size > 0);

		ListScreen.menuAction(remote, "Transfers");
		Intent transfers = shadowOf(remote).getNextStartedActivity();
		ViewDownloadActivity view = Robolectric.buildActivity(ViewDownloadActivity.class, transfers).setup().get();
		AppHost.waitFor(() -> view.getListAdapter() != null && view.getListAdapter().getCount() == 2);
		ListView list = view.getListView();
		android.view.View first = view.getListAdapter().getView(0, null, list);
		android.view.View second = view.getListAdapter().getView(1, null, list);
		assertEquals("movie.mp4", text(first, R.id.dwld_item_filename));
		assertEquals("Download", text(first, R.id.dwld_item_state));
		assertEquals("4.0 MB | mp4", text(first, R.id.dwld_item_info));
		assertTrue(((android.widget.ProgressBar) first.findViewById(R.id.item_loading_progress)).getMax() > 0);

		second.findViewById(R.id.dwld_cancel_button).performClick();
		assertEquals(1, service.getLoadingItems().length);
		first.findViewById(R.id.dwld_cancel_button).performClick();
		awaitQueueEmpty();
		// the worker deletes the partial copy once it has closed it and left the queue
		AppHost.waitFor(() -> !new File(local, "dl/movie.mp4").exists());
		assertFalse(new File(local, "dl/doc.txt").exists());
	}

	private static String text(android.view.View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void aFileInTransferCannotBeRenamed() throws IOException {
		write(new File(share, "movie.bin"), 4 * 1024 * 1024, 12);
		new File(local, "dl").mkdirs();
		ShareBoxSambaActivity remote = remoteTabIn("share", List.of("movie.bin"));
		download(remote, "movie.bin");
		AppHost.waitFor(() -> service.getLoadingItems()[0].write_size > 0);
		ListScreen.check((ListView) remote.findViewById(R.id.content_list), "movie.bin");
		ListScreen.menuAction(remote, "Rename");
		assertEquals("movie.bin is being transferred",
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		service.smbCancelLoad(0);
		awaitQueueEmpty();
	}

	@Test
	public void anUnwritableDestinationFailsAndACancelledWaitingItemLetsTheQueueGoOn() throws IOException {
		write(new File(share, "bad.bin"), 1000, 16);
		write(new File(share, "doc.txt"), 3000, 17);
		byte[] tune = write(new File(share, "tune.mp3"), 200, 18);
		// dl/bad.bin is a folder that is not empty, so the download cannot open it.
		write(new File(local, "dl/bad.bin/inside"), 10, 19);
		byte[] doc = write(new File(local, "dl/doc.txt"), 3000, 20);
		ShareBoxSambaActivity remote = remoteTabIn("share", List.of("tune.mp3", "doc.txt", "bad.bin"));
		download(remote, "bad.bin");
		AppHost.waitFor(() -> "bad.bin Download failed".equals(ShadowToast.getTextOfLatestToast()));
		awaitQueueEmpty();

		// The overwrite question is put away with the back key, and the waiting item cancelled.
		download(remote, "doc.txt");
		awaitOverwriteQuestion();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		service.smbCancelLoad(0);
		awaitQueueEmpty();
		download(remote, "tune.mp3");
		awaitQueueEmpty();
		assertTrue(holds(new File(local, "dl/tune.mp3"), tune) && holds(new File(local, "dl/doc.txt"), doc));
	}

	@Test
	public void eachQueuedFileIsNamedInItsOwnAlert() throws IOException {
		write(new File(share, "up/keep.txt"), 10, 3);
		String[] names = { "keep.txt", "a.txt", "b.txt" };
		for (String name : names) {
			write(new File(local, name), 10, 21);
		}
		ShareBoxLocalActivity activity = localTab();
		// The head waits for its overwrite answer, so a.txt and b.txt stay queued behind it.
		for (String name : names) {
			service.addLoadingItem(name, new File(local, name).getAbsolutePath(), "smb://admin:admin@127.0.0.1/share/up/" + name, 1, 4, 10);
		}
		awaitOverwriteQuestion();
		upload(activity, "a.txt", "b.txt");
		List<String> alerts = new java.util.ArrayList<String>();
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			alerts.add(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()));
		}
		assertTrue(alerts.toString(), alerts.containsAll(List.of("a.txt is being transferred", "b.txt is being transferred")));
		service.UPLoadingCancel();
		awaitQueueEmpty();
	}

	@Test
	public void aVanishedSourceOrARefusingShareFails() throws IOException {
		write(new File(share, "gone.bin"), 1000, 13);
		new File(local, "dl").mkdirs();
		ShareBoxSambaActivity remote = remoteTabIn("share", List.of("gone.bin"));
		new File(share, "gone.bin").delete();
		download(remote, "gone.bin");
		AppHost.waitFor(() -> "gone.bin Download failed".equals(ShadowToast.getTextOfLatestToast()));
		awaitQueueEmpty();

		write(new File(local, "small.txt"), 100, 14);
		ShareBoxLocalActivity activity = localTab();
		ListScreen.check((ListView) activity.findViewById(R.id.content_list), "small.txt");
		ListScreen.menuAction(activity, "Upload");
		ListView popup = popupList();
		AppHost.waitFor(() -> ListScreen.rows(popup).contains("readonly"));
		ListScreen.tap(popup, "readonly");
		AppHost.waitFor(() -> !ListScreen.rows(popup).contains("share"));
		ListScreen.answerDialog(0, null);
		AppHost.waitFor(() -> "small.txt Upload failed".equals(ShadowToast.getTextOfLatestToast()));
		awaitQueueEmpty();
	}

	@Test
	public void imagesAndDocumentsOpenFromTheShare() throws IOException {
		for (String name : new String[] { "a.png", "b.png", "c.png" }) {
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(share, name));
		}
		byte[] notes = write(new File(share, "notes.txt"), 2000, 15);
		ShareBoxSambaActivity remote = remoteTabIn("share", List.of("a.png", "b.png", "c.png", "notes.txt"));
		ListView list = (ListView) remote.findViewById(R.id.content_list);

		ListScreen.tap(list, "notes.txt");
		File cached = new FileCache(RuntimeEnvironment.getApplication()).getDocFile("notes.txt");
		Intent view = awaitStarted(remote);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertTrue(holds(cached, notes));
		new File(share, "notes.txt").delete();
		ListScreen.tap(list, "notes.txt");
		assertEquals(Intent.ACTION_VIEW, awaitStarted(remote).getAction());

		ListScreen.tap(list, "a.png");
		Intent images = awaitStarted(remote);
		assertEquals(ImageViewerAcitivity.class.getName(), images.getComponent().getClassName());
		// b.png is cut short on the share after the listing.
		File b = new File(share, "b.png");
		Files.write(b.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(b.toPath()), (int) b.length() / 2));
		Activity viewer = Robolectric.buildActivity(ImageViewerAcitivity.class, images).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.imagesomepager);
		assertEquals(3, pager.getAdapter().getCount());
		FileCache cache = new FileCache(viewer);
		String first = "smb://admin:admin@127.0.0.1/share/a.png";
		// the page shows the image once it has arrived from the share
		ImageView page = (ImageView) pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.image);
		AppHost.waitFor(() -> page.getDrawable() != null && page.getDrawable().getIntrinsicWidth() > 0);
		assertTrue(cache.getImageFile(first).length() > 0);
		// decoded at half size at least
		assertEquals(20, page.getDrawable().getIntrinsicWidth());
		pager.setCurrentItem(1);
		AppHost.waitFor(() -> cache.getImageFile("smb://admin:admin@127.0.0.1/share/c.png").length() > 0);
		// the images come one after another, so b.png has ended by now: no part of it is kept
		assertFalse(cache.getImageFile("smb://admin:admin@127.0.0.1/share/b.png").exists());
	}

	private static Intent awaitStarted(Activity activity) {
		Intent[] started = new Intent[1];
		AppHost.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}
}
