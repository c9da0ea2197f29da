/*
 * Checks two start-up paths: an uncompressed subbooks.xml left in the cache, and the app's crash
 * handler. startWithOldCache sets up storage as TestDevice.storageChosen does but skips the config
 * write that TestDevice.startAtMainScreen makes, so cacheFilesCheckNeeded keeps its value and the
 * app asks whether to convert. Answering Yes must leave a .gz and a .bak copy, clear the flag and
 * restart into the book chooser. Answering No must finish the activity without converting.
 */
package com.selravel.jwhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;

import com.example.bibel.R;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OldCacheAndCrashTest {

	AppHost startWithOldCache() throws Exception {
		TestDevice.storageChosen();
		TestDevice.file("content/Bücher").mkdirs();
		// The file's content does not matter here: the tests only look for the .gz and .bak files
		// that conversion leaves behind.
		Files.write(TestDevice.file("content/Bücher/subbooks.xml").toPath(), "<root/>".getBytes());
		AppHost host = new AppHost();
		host.launch();
		return host;
	}

	@Test
	public void oldCacheConvertedOnYes() throws Exception {
		AppHost host = startWithOldCache();
		host.click("Yes");
		assertTrue(TestDevice.file("content/Bücher/subbooks.xml.gz").exists());
		assertTrue(TestDevice.file("content/Bücher/subbooks.xml.bak").exists());
		assertFalse(new AppSettingsRoutines().getAppConfigFromFile().cacheFilesCheckNeeded);
		assertEquals("restarted into the main screen", View.VISIBLE, host.main.get().findViewById(R.id.Ref_Layout_Bookchooser).getVisibility());
	}

	@Test
	public void oldCacheNotConvertedClosesApp() throws Exception {
		AppHost host = startWithOldCache();
		host.click("No");
		assertTrue(host.main.get().isFinishing());
		assertFalse(TestDevice.file("content/Bücher/subbooks.xml.gz").exists());
	}

	@Test
	public void crashWrittenToDebugLogAndHandedOn() throws Exception {
		Throwable[] handedOn = new Throwable[1];
		// The array lets the lambda record what reaches the previous default handler, so the test
		// can see that the app passes the crash on after logging it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
		AppHost host = TestDevice.startAtMainScreen();
		host.main.newIntent(new android.content.Intent(host.main.get(), MainActivity.class)); // the app's restart
		IllegalStateException crash = new IllegalStateException("kaputt");
		// Calls whatever handler is the default after launch, as the runtime would for an uncaught
		// exception on the main thread.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), crash);
		assertTrue(new String(Files.readAllBytes(TestDevice.file("debug.log").toPath())).contains("kaputt"));
		assertSame(crash, handedOn[0]);
		// The default handler is process-wide, so it is reset to keep later tests from writing
		// into this test's array.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}
}
