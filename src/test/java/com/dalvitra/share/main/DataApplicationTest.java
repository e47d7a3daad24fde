/*
 * Checks that DataApplication writes its play lists, played positions, play modes and file lists
 * with saveData and gets them back with readData. It also checks that a save failing part way
 * leaves readData with the last whole record, and that a foreign data file leaves it with no play
 * list. AppHost.prepare mounts external storage, and the second test writes a
 * ShareBox/ShareBox.jk2 file there itself.
 */
package com.dalvitra.share.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dalvitra.share.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataApplicationTest {

	private DataApplication app;

	@Before
	public void setUp() {
		AppHost.prepare();
		app = (DataApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void savedPlayDataIsReadBack() {
		// readData runs first, so the test fills lists that a load has already set up.
		app.readData();
		app.playListItem.add("trip");
		app.playListType.add(2);
		app.playListFile[0] = new ArrayList<File>(List.of(new File("/sdcard/a.mp4"), new File("/sdcard/b.mp4")));
		app.playedFile.add(new PlayedItem(new File("/sdcard/a.mp4"), 300, 42));
		app.videoMode = 2;
		app.audioMode = 1;
		app.videoFileList.add(new File("/sdcard/a.mp4"));
		app.audioFileList.add(new File("/sdcard/s.mp3"));
		app.saveData();

		// Clearing these fields before reading shows that their values come back from the saved
		// file, not from memory.
		app.playListFile[0] = null;
		app.videoMode = 0;
		app.audioMode = 0;
		app.readData();
		assertEquals(List.of("trip"), app.playListItem);
		assertEquals(List.of(2), app.playListType);
		assertEquals(List.of(new File("/sdcard/a.mp4"), new File("/sdcard/b.mp4")), app.playListFile[0]);
		assertEquals(1, app.playedFile.size());
		assertEquals(300, app.playedFile.get(0).getDuration());
		assertEquals(42, app.playedFile.get(0).getCurtime());
		assertEquals(2, app.videoMode);
		assertEquals(1, app.audioMode);
		assertEquals(List.of(new File("/sdcard/a.mp4")), app.videoFileList);
		assertEquals(List.of(new File("/sdcard/s.mp3")), app.audioFileList);

		// A save that fails part way (a null entry) leaves the last whole record.
		app.videoFileList.add(null);
		app.saveData();
		app.readData();
		// The null is gone after reading, so readData replaced the in-memory list with the earlier
		// record.
		assertEquals(List.of(new File("/sdcard/a.mp4")), app.videoFileList);
		assertEquals(List.of(new File("/sdcard/s.mp3")), app.audioFileList);
	}

	@Test
	public void aDataFileHoldingAnythingButStringsIsRefused() throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "ShareBox");
		dir.mkdirs();
		// A hand-made data file: a first object "1", then a list where a string is expected.
		try (ObjectOutputStream out = new ObjectOutputStream(
				new FileOutputStream(new File(dir, "ShareBox.jk2")))) {
			out.writeObject("1");
			out.writeObject(new ArrayList<String>(List.of("not a string")));
		}
		app.readData();
		// The load is refused, so no play list is added, while dataExist still returns true.
		assertTrue(app.playListItem.isEmpty());
		assertTrue(app.dataExist());
	}
}
