/*
 * Runs library download jobs from the main screen with the Bible prompt declined. It covers the
 * publication list and its reload, a sub-book download with its chapter files, a job queued just
 * as the download worker stops, an HTTP redirect, choosing a periodical issue, and the job status
 * shown in the action bar.
 */
package com.selravel.jwhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.example.bibel.R;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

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
		// The publication list and the books category's sub-book list are stored gzip-compressed,
		// next to the thumbnail of bh-x.
		assertTrue(TestDevice.file("content/books.xml.gz").exists());
		assertTrue(TestDevice.file("content/Bücher/subbooks.xml.gz").exists());
		assertTrue(TestDevice.file("content/Bücher/bh-x_thumbnail.png").exists());

		// After the sub-book list is deleted, choosing reload from the category's long-click menu
		// must download it again.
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
		// A chapter leaves content, linked books and media index files, plus a media folder that
		// here holds one file.
		assertTrue(TestDevice.file("content/Bücher/bh-x/WieistGottwirklich_content.xml.gz").exists());
		assertTrue(TestDevice.file("content/Bücher/bh-x/WieistGottwirklich_linkedBooks.xml.gz").exists());
		assertTrue(TestDevice.file("content/Bücher/bh-x/WieistGottwirklich_Media.xml.gz").exists());
		assertEquals(1, TestDevice.file("content/Bücher/bh-x/WieistGottwirklich_Media").list().length);
		// Group 0, child 0 is the sub-book just downloaded, and it must now be reported as
		// available.
		assertTrue(MainActivity.BookChooseAdapter.getChild(0, 0).isAvailable());

		// After the sub-book index is deleted, choosing reload from its long-click menu brings it
		// back.
		TestDevice.file("content/Bücher/bh-x.xml.gz").delete();
		host.click("Books");
		host.longClick("Was lehrt die Bibel");
		host.click("reload");
		assertTrue(TestDevice.file("content/Bücher/bh-x.xml.gz").exists());
	}

	@Test
	public void imageQueuedAsTheWorkerEndsIsStillDownloaded() throws Exception {
		// The worker is built directly, without the UI, so the test decides when each job is
		// added.
		WorkerWebDownload worker = new WorkerWebDownload();
		File first = TestDevice.file("img/erstes.png"), second = TestDevice.file("img/zweites.png");
		worker.addJob(WolContentLoader.BASE_URL + "/img/bild1.png", first.getPath());
		// Waits up to about five seconds for the first image to arrive and the job list to empty.
		for (int wait = 0; wait < 50 && !(first.exists() && worker.jobList.isEmpty()); wait++)
			Thread.sleep(100);
		Thread.sleep(300); // the worker has left its loop; the main thread has not heard of it yet
		// The test passes only if this second file arrives, so a job added after the worker's loop
		// has ended must still be run.
		worker.addJob(WolContentLoader.BASE_URL + "/img/bild1.png", second.getPath());
		host.settle();
		for (int wait = 0; wait < 50 && !second.exists(); wait++)
			Thread.sleep(100);
		assertTrue(second.exists());
	}

	@Test
	public void movedPageIsFetchedFromItsNewPlace() throws Exception {
		// Port 0 lets the system choose a free port, which is read back to build the URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String site = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/alt", exchange -> {
			// /alt answers status 300 with a Location header pointing to /neu, so the client reads
			// 'hier' only if it follows the header.
			exchange.getResponseHeaders().add("Location", site + "/neu");
			answer(exchange, 300, "verschoben");
		});
		server.createContext("/neu", exchange -> answer(exchange, 200, "hier"));
		server.start();
		// The stream is closed by try-with-resources, and the server is stopped even when the
		// assert fails.
		try (BufferedInputStream page = ReaderWriterRoutines.getHttpContent(site + "/alt", ReaderWriterRoutines.getHttpClient(null))) {
			assertEquals("hier", new String(page.readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Sends the status and the exact body length before the body, as HttpExchange requires, then
	 * closes the exchange to finish the response.
	 */
	static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Test
	public void periodicalIssueFoundByDate() {
		host.click("Der Wachtturm");
		// The issue list must show its entries before an issue is chosen by its label.
		assertNotNull(host.findText("2001"));
		host.click("WT 2014-01-15");
		// The issue is stored under a name built from its date, with its chapter files in a folder
		// of the same name.
		assertTrue(TestDevice.file("content/DerWachtturm/w20140115.xml.gz").exists());
		assertTrue(TestDevice.file("content/DerWachtturm/w20140115/Wachsambleiben_content.xml.gz").exists());
	}

	@Test
	public void runningJobShowsInActionBar() {
		// The id passed to addJob is the key that the status and finish calls below use.
		MainActivity.manageLoadingView.addJob(4711);
		MainActivity.manageLoadingView.updateJobStatusString(4711, "loading Kap 1");
		// A popup menu supplies a Menu to inflate the action bar menu into, so
		// onPrepareOptionsMenu can be called directly.
		android.view.Menu menu = new android.widget.PopupMenu(host.main.get(), host.findText("Bücher")).getMenu();
		host.main.get().getMenuInflater().inflate(R.menu.actionbar_main, menu);
		host.main.get().onPrepareOptionsMenu(menu);
		// item1 shows the status text of the running job and is visible while the job runs.
		assertEquals("loading Kap 1", menu.findItem(R.id.item1).getTitle().toString());
		assertTrue(menu.findItem(R.id.item1).isVisible());
		MainActivity.manageLoadingView.finishJob(4711);
		// Once the job is finished, preparing the menu again must hide the item.
		host.main.get().onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.item1).isVisible());
	}
}
