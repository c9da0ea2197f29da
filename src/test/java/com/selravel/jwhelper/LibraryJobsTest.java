package com.selravel.jwhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.example.bibel.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
	AppHost host;

	@Before
	public void startAtMainScreen() throws Exception {
		host = TestDevice.startAtMainScreen();
		host.click("No"); // the Bible is not loaded here
	}

	@Test
	public void publicationListFillsChooserAndReloads() {
		assertNotNull(host.findText("Bücher"));
		assertNotNull(host.findText("Der Wachtturm"));
		assertTrue(TestDevice.file("content/books.xml.gz").exists());
		assertTrue(TestDevice.file("content/Bücher/subbooks.xml.gz").exists());
		assertTrue(TestDevice.file("content/Bücher/bh-x_thumbnail.png").exists());

		TestDevice.file("content/Bücher/subbooks.xml.gz").delete();
		host.longClick("Bücher");
		host.click("reload");
		assertTrue(TestDevice.file("content/Bücher/subbooks.xml.gz").exists());
	}

	@Test
	public void subBookDownloadsAndIsMarkedCached() {
		host.click("Bücher");
		host.click("Was lehrt die Bibel");

		assertTrue(TestDevice.file("content/Bücher/bh-x.xml.gz").exists());
		assertTrue(TestDevice.file("content/Bücher/bh-x/WieistGottwirklich_content.xml.gz").exists());
		assertTrue(TestDevice.file("content/Bücher/bh-x/WieistGottwirklich_linkedBooks.xml.gz").exists());
		assertTrue(TestDevice.file("content/Bücher/bh-x/WieistGottwirklich_Media.xml.gz").exists());
		assertEquals(1, TestDevice.file("content/Bücher/bh-x/WieistGottwirklich_Media").list().length);
		assertTrue(MainActivity.BookChooseAdapter.getChild(0, 0).isAvailable());

		TestDevice.file("content/Bücher/bh-x.xml.gz").delete();
		host.click("Books");
		host.longClick("Was lehrt die Bibel");
		host.click("reload");
		assertTrue(TestDevice.file("content/Bücher/bh-x.xml.gz").exists());
	}

	@Test
	public void periodicalIssueFoundByDate() {
		host.click("Der Wachtturm");
		assertNotNull(host.findText("2001"));
		host.click("WT 2014-01-15");
		assertTrue(TestDevice.file("content/DerWachtturm/w20140115.xml.gz").exists());
		assertTrue(TestDevice.file("content/DerWachtturm/w20140115/Wachsambleiben_content.xml.gz").exists());
	}

	@Test
	public void runningJobShowsInActionBar() {
		MainActivity.manageLoadingView.addJob(4711);
		MainActivity.manageLoadingView.updateJobStatusString(4711, "loading Kap 1");
		android.view.Menu menu = new android.widget.PopupMenu(host.main.get(), host.findText("Bücher")).getMenu();
		host.main.get().getMenuInflater().inflate(R.menu.actionbar_main, menu);
		host.main.get().onPrepareOptionsMenu(menu);
		assertEquals("loading Kap 1", menu.findItem(R.id.item1).getTitle().toString());
		assertTrue(menu.findItem(R.id.item1).isVisible());
		MainActivity.manageLoadingView.finishJob(4711);
		host.main.get().onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.item1).isVisible());
	}
}
