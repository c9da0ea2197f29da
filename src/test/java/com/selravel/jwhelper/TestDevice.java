package com.selravel.jwhelper;

import android.app.Activity;
import android.app.Dialog;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** A device whose storage location was chosen before, so the app starts at its main screen. */
class TestDevice {
	static AppHost startAtMainScreen() throws Exception {
		library.LibraryServer.start();
		MainActivity.activity = Robolectric.buildActivity(Activity.class).get();
		AppSettingsRoutines.setBasePath(MainActivity.activity, ReaderWriterRoutines.getStorageLocations().get(0).getPath());
		AppSettingsRoutines settings = new AppSettingsRoutines();
		AppSettingsRoutines.AppConfig config = settings.getAppConfigFromFile();
		config.cacheFilesCheckNeeded = false;
		settings.generateAppConfigFile(config);
		AppHost host = new AppHost();
		host.launch();
		return host;
	}

	static File file(String relativePath) {
		return new File(ReaderWriterRoutines.getBasePath() + relativePath);
	}

	static boolean dialogShowing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing();
	}
}
