/*
 * Tests the update check on the about page of settings: it must show the newer version in blue,
 * load the stable version history, enqueue one APK download when tapped, and, when a download
 * completes, offer the install only if the APK is signed like the installed app. FinishedDownloads
 * answers every query with one successful row pointing to APK_FILE and keeps the cursor, so the
 * test can check that the app closes it. installOffered counts the intents started in answer to
 * each completion broadcast.
 */
package com.selravel.jwhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.bibel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateCheckTest.FinishedDownloads.class)
public class UpdateCheckTest {
	/** Android's download manager, here with every download finished into APK_FILE */
	@Implements(DownloadManager.class)
	public static class FinishedDownloads extends ShadowDownloadManager {
		static final String APK_FILE = "/tmp/latest_version.apk";
		/**
		 * Kept so the test can check that the app closed the cursor it was given.
		 */
		static Cursor lastCursor;

		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_FILENAME});
			cursor.addRow(new Object[] {DownloadManager.STATUS_SUCCESSFUL, APK_FILE});
			return lastCursor = cursor;
		}
	}

	@Test
	public void newerVersionShownAndApkDownloadEnqueued() throws Exception {
		AppHost host = TestDevice.startAtMainScreen();
		host.click("No");
		host.menu("Settings");
		host.click("about");
		host.click("Check for updates");

		TextView available = (TextView) host.settings.get().findViewById(R.id.SettingsVerViewAvailableVersion);
		assertEquals("Available version: 0.1.7.0", available.getText().toString());
		assertTrue(available.isEnabled());
		assertEquals(Color.BLUE, available.getCurrentTextColor());
		WebView history = (WebView) host.settings.get().findViewById(R.id.VersionHistoryView);
		assertEquals(LoadOnlineContentInCache.UpdateSiteURL + "version_history_stable.html", shadowOf(history).getLastLoadedUrl());

		host.click("Available version");
		DownloadManager downloads = (DownloadManager) host.settings.get().getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		host.click("Available version"); // tapped again: still one prompt

		assertFalse("a foreign signer is refused", installOffered(host, "0bad"));
		assertTrue(installOffered(host, "0a0b"));
		assertTrue(FinishedDownloads.lastCursor.isClosed());
		host.back();
		// Cleared so only intents started after Settings was left are counted.
		host.otherIntents.clear();
		host.main.get().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		host.settle();
		// An empty list shows the download receiver was unregistered together with the settings
		// activity.
		assertTrue("no receiver outlives Settings", host.otherIntents.isEmpty());
	}

	/** The APK of the finished download is signed with apkSigner, the app with "0a0b". */
	boolean installOffered(AppHost host, String apkSigner) {
		ShadowPackageManager packages = shadowOf(host.settings.get().getPackageManager());
		// The installed package is given the signature "0a0b" on every call, so only apkSigner
		// decides the outcome.
		packages.getInternalMutablePackageInfo("com.example.bibel").signatures = new Signature[] {new Signature("0a0b")};
		PackageInfo apk = new PackageInfo();
		apk.packageName = "com.example.bibel";
		apk.signatures = new Signature[] {new Signature(apkSigner)};
		packages.setPackageArchiveInfo(FinishedDownloads.APK_FILE, apk);
		// Cleared so only intents from this broadcast are counted.
		host.otherIntents.clear();
		host.settings.get().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		host.settle();
		// An offer is exactly one ACTION_VIEW intent with the APK MIME type; none, or any other
		// intent, counts as refused.
		return host.otherIntents.size() == 1 && Intent.ACTION_VIEW.equals(host.otherIntents.get(0).getAction())
				&& "application/vnd.android.package-archive".equals(host.otherIntents.get(0).getType());
	}
}
