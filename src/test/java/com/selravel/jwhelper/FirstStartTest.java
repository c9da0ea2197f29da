/*
 * Starts the app as a new process with no storage chosen and works through the first-start storage
 * chooser. It picks the first location, keeps the dialog across a rotation, and checks that
 * storage which cannot be listed gives no locations.
 */
package com.selravel.jwhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.example.bibel.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	@Test
	public void firstStartPicksStorageAndShowsBookChooser() {
		TestDevice.newProcess();
		AppHost host = new AppHost();
		MainActivity activity = host.launch();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// The chooser's list items are File objects; the first one is clicked by its path text.
		File location = (File) chooser.getListView().getAdapter().getItem(0);

		host.click(location.getPath());

		// Built from the absolute path with the app folder and a trailing slash, the form
		// setBasePath stores.
		String basePath = location.getAbsolutePath() + "/" + ReaderWriterRoutines.APP_PATH_SEGMENT + "/";
		assertEquals(basePath, AppSettingsRoutines.getBasePath(activity));
		assertTrue(new File(basePath).isDirectory());
		// Choosing storage also writes a config in which cacheFilesCheckNeeded is false instead of
		// its default true.
		assertFalse(new AppSettingsRoutines().getAppConfigFromFile().cacheFilesCheckNeeded);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Ref_Layout_Bookchooser).getVisibility());
		assertFalse(activity.mCancelUserInputBlocked);
	}

	@Test
	public void storageChooserSurvivesTurnAndUnlistableStorage() {
		TestDevice.newProcess();
		AppHost host = new AppHost();
		host.launch();
		host.rotate();
		assertTrue(TestDevice.dialogShowing());

		// External storage pointing at a folder that does not exist must give an empty list, not
		// an exception.
		ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get("/nonexistent/storage/emulated"));
		assertTrue(ReaderWriterRoutines.getStorageLocations().isEmpty());
	}
}
