/*
 * Covers the settings screen: moving the app's base folder to another storage location, the
 * book-style text size, editing user styles and a failed save of them. Each test starts at the
 * main screen and answers the first question with No. host.settings holds the settings activity
 * while it is open and is null again once the app restarts.
 */
package com.selravel.jwhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.example.bibel.R;
import com.selravel.jwhelper.ChapterData.StyleProperties;
import com.selravel.jwhelper.ChapterData.UserStyles;
import com.selravel.jwhelper.bookstyleView.BookStyleView;
import com.selravel.jwhelper.settings.SettingsActivity;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class SettingsTest {
	AppHost host;

	@Before
	public void startAtMainScreen() throws Exception {
		host = TestDevice.startAtMainScreen();
		host.click("No");
	}

	@Test
	public void baseFolderMovesToAnotherLocation() {
		ArrayList<File> locations = ReaderWriterRoutines.getStorageLocations();
		String oldPath = ReaderWriterRoutines.getBasePath();
		// Creating the app folder at location 2 beforehand turns that location into a target the
		// move must refuse.
		new File(locations.get(2), ReaderWriterRoutines.APP_PATH_SEGMENT).mkdirs();

		host.menu("Settings");
		host.select(locations.get(2).getName());
		assertFalse("a target that holds the app folder is refused", TestDevice.dialogShowing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There is already a folder JW_Helper"));

		host.select(locations.get(1).getName());
		// Yes confirms the move to location 1; leaving the copy dialog afterwards makes the app
		// restart, which the null host.settings shows.
		host.click("Yes");
		host.back(); // the copy dialog is closed: the app restarts
		assertNull(host.settings);
		String newPath = locations.get(1).getAbsolutePath() + "/" + ReaderWriterRoutines.APP_PATH_SEGMENT + "/";
		assertEquals(newPath, ReaderWriterRoutines.getBasePath());
		assertTrue(new File(newPath + "content/books.xml.gz").exists());
		// The old folder is kept as a backup: the base path without its trailing slash plus
		// ".bak", so ".../JW_Helper/" becomes ".../JW_Helper.bak".
		assertTrue(new File(oldPath.substring(0, oldPath.length() - 1) + ".bak").isDirectory());
	}

	@Test
	public void textSizeRememberedOrFixed() {
		TestDevice.readWasLehrt(host);
		host.select("Die Bibel");
		host.menu("Settings");
		host.click("book style");
		// Turning "Remember last" on means a pinched size is written to the app config when the
		// activity pauses, cut to an int.
		host.click("Remember last");
		host.back();
		host.pinch(2);
		float pinched = BookStyleView.mBookStyleConfig.getBaseTextSize();
		host.main.pause();
		assertEquals((int) pinched, new AppSettingsRoutines().getAppConfigFromFile().bookStyleViewTextSize);
		host.main.resume();

		host.menu("Settings");
		host.click("book style");
		// The second click turns "Remember last" off again, so the slider's size is stored as
		// fixed.
		host.click("Remember last");
		host.slide(26);
		host.back();
		AppSettingsRoutines.AppConfig config = new AppSettingsRoutines().getAppConfigFromFile();
		assertFalse(config.bookStyleViewTextSizeRememberLast);
		assertEquals("the slider's size reaches the app config", 30, config.bookStyleViewTextSize);
		// Relaunching reads the size back from the config file, not from memory.
		host.relaunch();
		assertEquals(30, BookStyleView.mBookStyleConfig.getBaseTextSize(), 0);
	}

	@Test
	public void userStylesEditedSavedAndApplied() {
		TestDevice.readWasLehrt(host);
		host.menu("Settings");
		host.click("user stylings");
		host.click("+");
		host.click("bold");
		host.click("ok");
		// The new style's bold is kept while the first style's background colour is removed, which
		// is why style 1000 ends with one property.
		host.click("delete"); // the first style's background colour
		host.click("Add style");
		// Going to another page saves the styles, so the file read below holds the edits.
		host.click("about");
		assertNotNull(host.findText("Version: 0.1.6.1"));

		UserStyles saved = CacheFileRoutines.readUserStylesFromFile(ReaderWriterRoutines.getFilePath_UserStylesGlobal(true));
		assertEquals(4, saved.size());
		StyleProperties first = saved.getStyleProperties(1000);
		assertEquals(1, first.size());
		assertEquals(StyleProperties.STYLE_TYP_BOLD, first.getStyleId(0));
		host.back();
		// Five keys: the four saved styles plus the remove key.
		assertEquals("a key per style and remove", 5, ((ViewGroup) host.main.get().findViewById(R.id.Layout_HighlightKeys)).getChildCount());
	}

	@Test
	public void unwritableUserStylesStayUnsaved() {
		// Saving is expected to write to this .temp path first; a folder there makes that write
		// fail.
		new File(ReaderWriterRoutines.getFilePath_UserStylesGlobal(true) + ".temp").mkdirs(); // no file can be written there
		host.menu("Settings");
		host.click("user stylings");
		host.click("delete");
		host.click("about");
		assertTrue(SettingsActivity.unsavedData);
		assertEquals("user styles could not be saved!", ShadowToast.getTextOfLatestToast());
		// unsavedData is static, so it is reset to keep later tests in the same process from
		// seeing it.
		SettingsActivity.unsavedData = false;
	}
}
