/*
 * Runs the full Bible download from the main screen's prompt, then checks the cache layout,
 * whether the prompt comes back on later starts, and the removal of the bible folder.
 */
package com.selravel.jwhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BibleLoadTest {

	@Test
	public void yesLoadsEveryBookAndReloadDeletesTheCache() throws Exception {
		AppHost host = TestDevice.startAtMainScreen();
		// Answering Yes loads every book. The served chapter list of book 0 has a gap, so that
		// book's index file must not be written.
		host.click("Yes");

		assertFalse("a chapter list with a gap (1. Mose 1, 3) is refused", TestDevice.file("content/bible/0.xml.gz").exists());
		for (int book = 1; book < 66; book++)
			assertTrue("index of book " + book, TestDevice.file("content/bible/" + book + ".xml.gz").exists());
		assertTrue(TestDevice.file("content/bible/42/3_content.xml.gz").exists());
		assertTrue(TestDevice.file("content/bible/64/1_content.xml.gz").exists());
		assertEquals("16 Denn Gott hat die Welt so sehr geliebt, dass er seinen einziggezeugten Sohn gab.",
				BibleHandlingRoutines.getBibleVers("johannes", "3", 16, 16).toString());

		host.relaunch();
		assertTrue("asked again while a book is missing", TestDevice.dialogShowing());
		host.click("No");
		// Copying another book's index into the place of book 0 makes all 66 index files present
		// without a second download.
		Files.copy(TestDevice.file("content/bible/1.xml.gz").toPath(), TestDevice.file("content/bible/0.xml.gz").toPath());
		host.relaunch();
		assertFalse("not asked once all 66 books are there", TestDevice.dialogShowing());

		host.menu("reload Bible");
		File bible = TestDevice.file("content/bible");
		// The removal may finish after the menu call returns, so the test polls for up to about
		// five seconds, 50 waits of 100 ms.
		for (int wait = 0; wait < 50 && bible.exists(); wait++)
			Thread.sleep(100);
		assertFalse(bible.exists());

		// A folder name with a space checks that removeDir handles such paths as well.
		File withSpace = TestDevice.file("content/mit Leerzeichen");
		new File(withSpace, "a").mkdirs();
		ReaderWriterRoutines.removeDir(withSpace.getPath());
		for (int wait = 0; wait < 50 && withSpace.exists(); wait++)
			Thread.sleep(100);
		assertFalse(withSpace.exists());
	}
}
