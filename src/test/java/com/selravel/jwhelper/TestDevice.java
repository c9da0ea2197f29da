/*
 * Shared set-up for the Robolectric tests: it brings the app's static state back to what a fresh
 * process has, picks storage location 0 as base folder and launches MainActivity through AppHost.
 * newProcess must run first because setBasePath and file() depend on a base path set in the same
 * test. startAtMainScreen also writes cacheFilesCheckNeeded = false into the config so the launch
 * skips the old-cache question. The helpers below build paths from the base path, write chapters
 * into the cache the way the app does, and drive the UI to a downloaded book.
 */
package com.selravel.jwhelper;

import android.app.Activity;
import android.app.Dialog;

import com.selravel.jwhelper.ChapterData.Chapter;
import com.selravel.jwhelper.ChapterData.Paragraph;

import com.selravel.jwhelper.bookstyleView.BookStyleConfig;
import com.selravel.jwhelper.bookstyleView.BookStyleView;
import com.selravel.jwhelper.bookstyleView.HighLightMode;
import com.selravel.jwhelper.bookstyleView.UserNoteDialog;
import com.selravel.jwhelper.bookstyleView.bookstyleListView;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** A device whose storage location was chosen before, so the app starts at its main screen. */
class TestDevice {
	/** The app's shared state as a new process has it (the tests share one process). */
	static void newProcess() {
		ReaderWriterRoutines.basePath = null;
		BookStyleView.highLightMode = new HighLightMode();
		BookStyleView.mBookStyleConfig = new BookStyleConfig();
		// These statics are set by reflection because the tests cannot reach them as fields.
		ReflectionHelpers.setStaticField(HighLightMode.class, "HighlightMode", HighLightMode.HIGHLIGHTMODE_NONE);
		ReflectionHelpers.setStaticField(bookstyleListView.class, "userNoteDialog", null);
		ReflectionHelpers.setStaticField(UserNoteDialog.class, "userNoteDialogParentView", null);
		MainActivity.BookChooseAdapter = null;
		MainActivity.ChapterChooseAdapter = null;
		MainActivity.chapterChooser = null;
		// Jobs left from an earlier test would otherwise still be queued in the loading view.
		MainActivity.manageLoadingView.jobList.clear();
	}

	/** A new process on a device whose storage location was chosen before. */
	static void storageChosen() throws Exception {
		newProcess();
		library.LibraryServer.start();
		// A bare Activity is the context setBasePath needs before MainActivity has been launched.
		MainActivity.activity = Robolectric.buildActivity(Activity.class).get();
		// Location 0 is the start; SettingsTest moves the folder to locations 1 and 2.
		AppSettingsRoutines.setBasePath(MainActivity.activity, ReaderWriterRoutines.getStorageLocations().get(0).getPath());
		WolContentLoader.workerWebDownload = new WorkerWebDownload(); // as in a new process
	}

	static AppHost startAtMainScreen() throws Exception {
		storageChosen();
		AppSettingsRoutines settings = new AppSettingsRoutines();
		AppSettingsRoutines.AppConfig config = settings.getAppConfigFromFile();
		// Without this the launch asks about converting old cache files, which
		// OldCacheAndCrashTest relies on.
		config.cacheFilesCheckNeeded = false;
		settings.generateAppConfigFile(config);
		AppHost host = new AppHost();
		host.launch();
		return host;
	}

	/** Downloads "Was lehrt die Bibel wirklich?" from the library and opens it at its first chapter. */
	static void readWasLehrt(AppHost host) {
		host.click("Bücher");
		host.click("Was lehrt"); // downloads it
		host.click("Books");
		host.click("Was lehrt"); // reads it: the spinner shows its first chapter
	}

	/** Writes a Bible chapter into the cache the way the Bible loader does: one paragraph per verse. */
	static void cacheBibleChapter(int bookIndex, String chapter, int firstVerse, String... verses) {
		// The index becomes the sub-book name, so book 42 is cached under content/bible/42.
		cacheChapter("bible", "" + bookIndex, chapter, firstVerse, verses);
	}

	static void cacheChapter(String book, String subBook, String chapter, int firstId, String... paragraphs) {
		CacheFileRoutines cacheFile = new CacheFileRoutines(book);
		cacheFile.setCurrentSubBookName(subBook);
		cacheFile.addChapter(new Chapter(book, subBook, chapter, "Kapitel " + chapter));
		for (int i = 0; i < paragraphs.length; i++)
			cacheFile.getCurrentChapter().addParagraph(firstId + i, new Paragraph(paragraphs[i], CacheFileRoutines.CONTENTTYPE_PARAGRAPHTEXT));
		cacheFile.addCurrentChapter2File();
	}

	static File file(String relativePath) {
		// getBasePath ends with a separator, so "content/x" simply becomes the base path followed
		// by "content/x".
		return new File(ReaderWriterRoutines.getBasePath() + relativePath);
	}

	static boolean dialogShowing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already have been dismissed, and is null if none was shown.
		return dialog != null && dialog.isShowing();
	}
}
