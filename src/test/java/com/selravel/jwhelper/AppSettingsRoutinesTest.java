/*
 * Checks AppSettingsRoutines under Robolectric after TestDevice has chosen a storage location. It
 * covers how the base path is formed and cached, that a deleted base folder is not returned, and
 * that the config falls back to defaults and survives a write and a read.
 */
package com.selravel.jwhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsRoutinesTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts with a storage location already chosen, so a base path and its folder
		// exist.
		TestDevice.storageChosen();
	}

	@Test
	public void basePathFormsOfStorageLocationAndMovedFolder() {
		// Expected form: the first storage location, then the app folder segment, then a trailing
		// slash.
		String appFolder = ReaderWriterRoutines.getStorageLocations().get(0).getPath() + "/" + ReaderWriterRoutines.APP_PATH_SEGMENT + "/";
		assertEquals(appFolder, ReaderWriterRoutines.getBasePath());
		assertTrue(new File(appFolder).isDirectory());

		String moved = ReaderWriterRoutines.getStorageLocations().get(0).getPath() + "/other/" + ReaderWriterRoutines.APP_PATH_SEGMENT + "/";
		// The moved path already ends with the app folder, so setBasePath keeps it instead of
		// appending another segment.
		assertTrue(AppSettingsRoutines.setBasePath(MainActivity.activity, moved));
		assertEquals(moved, AppSettingsRoutines.getBasePath(MainActivity.activity));
		// ReaderWriterRoutines.getBasePath gives the new path only because setBasePath cleared its
		// cached value.
		assertEquals("the cached path does not survive a change", moved, ReaderWriterRoutines.getBasePath());
	}

	@Test
	public void missingBasePathIsNotKept() {
		String missing = ReaderWriterRoutines.getStorageLocations().get(0).getPath() + "/gone/" + ReaderWriterRoutines.APP_PATH_SEGMENT + "/";
		// The folder is made here and then deleted, so the stored preference points at a folder
		// that no longer exists.
		AppSettingsRoutines.setBasePath(MainActivity.activity, missing);
		new File(missing).delete();
		assertNull(ReaderWriterRoutines.getBasePath());
		assertNull("asked again, not taken from before", ReaderWriterRoutines.getBasePath());
	}

	@Test
	public void missingConfigFileGivesDefaults() {
		AppSettingsRoutines.AppConfig config = new AppSettingsRoutines().getAppConfigFromFile();
		assertEquals(18, config.bookStyleViewTextSize);
		assertFalse(config.bookStyleViewTextSizeRememberLast);
		assertEquals(500, config.userNoteDialog_Land_PosY);
		assertEquals(300, config.userNoteDialog_Port_PosY);
		assertTrue(config.cacheFilesCheckNeeded);
	}

	@Test
	public void configWrittenAndReadBack() {
		AppSettingsRoutines settings = new AppSettingsRoutines();
		AppSettingsRoutines.AppConfig config = settings.getAppConfigFromFile();
		// Every field is set to a value that differs from its default, so a field lost in writing
		// or reading fails its assert.
		config.bookStyleViewTextSize = 25;
		config.bookStyleViewTextSizeRememberLast = true;
		config.userNoteDialog_Land_PosX = 11;
		config.userNoteDialog_Land_PosY = 12;
		config.userNoteDialog_Port_PosX = 13;
		config.userNoteDialog_Port_PosY = 14;
		config.cacheFilesCheckNeeded = false;
		settings.generateAppConfigFile(config);

		// Reading through a new instance checks what is in the file, not the object that wrote it.
		AppSettingsRoutines.AppConfig read = new AppSettingsRoutines().getAppConfigFromFile();
		assertEquals(25, read.bookStyleViewTextSize);
		assertTrue(read.bookStyleViewTextSizeRememberLast);
		assertEquals(11, read.userNoteDialog_Land_PosX);
		assertEquals(12, read.userNoteDialog_Land_PosY);
		assertEquals(13, read.userNoteDialog_Port_PosX);
		assertEquals(14, read.userNoteDialog_Port_PosY);
		assertFalse(read.cacheFilesCheckNeeded);
		assertTrue(new File(ReaderWriterRoutines.getFilePath_AppSettings(true)).exists());
	}
}
