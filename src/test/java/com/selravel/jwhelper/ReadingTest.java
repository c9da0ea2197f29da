package com.selravel.jwhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.bibel.R;
import com.selravel.jwhelper.bookstyleView.BaseBookstyleAdapter;

import java.io.FileWriter;
import java.io.Writer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class ReadingTest {
	AppHost host;

	@Before
	public void startAtMainScreen() throws Exception {
		host = TestDevice.startAtMainScreen();
		host.click("No");
		TestDevice.cacheBibleChapter(42, "3", 16, "16 Denn Gott hat die Welt geliebt.", "17 Er sandte seinen Sohn.");
	}

	BaseBookstyleAdapter mainAdapter() {
		return MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN).getAdapter();
	}

	@Test
	public void chooserShowsThumbnailsYearsIssuesAndOldStudyGroup() throws Exception {
		host.click("Bücher");
		View row = (View) host.findText("Was lehrt").getParent();
		assertNotNull("thumbnail", ((ImageView) row.findViewById(R.id.TumbnailImage)).getDrawable());

		TestDevice.file("content/DerWachtturm").mkdirs();
		TestDevice.file("content/DerWachtturm/w20140115.xml.gz").createNewFile();
		host.click("Der Wachtturm");
		assertNotNull(host.findText("2001"));
		int group = MainActivity.BookChooseAdapter.getGroupPositionByInternalName("DerWachtturm");
		assertEquals(24, MainActivity.BookChooseAdapter.getChildrenCount(group));
		assertTrue("cached issue marked", MainActivity.BookChooseAdapter.getChild(group, 1).isAvailable());
		host.click("Der Wachtturm");
		host.click("Erwachet!");
		assertEquals(12, MainActivity.BookChooseAdapter.getChildrenCount(MainActivity.BookChooseAdapter.getGroupPositionByInternalName("Erwachet")));

		TestDevice.file("content/wt-study").mkdirs();
		TestDevice.file("content/wt-study/w1999_thumbnail.jpg").createNewFile();
		MainActivity.reloadBookChooser();
		host.settle();
		assertTrue(MainActivity.BookChooseAdapter.getGroupPositionByInternalName("wt-study") >= 0);
	}

	@Test
	public void chapterShowsStyledParagraphsQuestionsFirstAndImages() {
		TestDevice.readWasLehrt(host);
		assertEquals("WieistGottwirklich", MainActivity.listViewMain.getCurrentChapterName());
		int[] order = {1, 2, 3, 4, 12, 5, 6, 7, 8, 9, 10, 11};
		for (int position = 0; position < order.length; position++)
			assertEquals(order[position], mainAdapter().getCacheFile().getSortedParagraphIdByPosition(position));
		Spanned paragraph = (Spanned) ((TextView) host.findText("Gott liebt die Menschen")).getText();
		assertEquals("bold paragraph number and word", 2, paragraph.getSpans(0, paragraph.length(), StyleSpan.class).length);
		assertTrue(((ViewGroup) host.main.get().findViewById(R.id.ContentImageLandscapeView)).getChildCount() > 0);

		BaseBookstyleAdapter shown = mainAdapter();
		host.select("Wie ist Gott");
		assertSame("the shown chapter is not loaded again", shown, mainAdapter());
		host.select("Die Bibel");
		assertEquals("DieBibeleinBuchvonGott", MainActivity.listViewMain.getCurrentChapterName());
	}

	@Test
	public void chapterInOldHtmlFormatOpens() throws Exception {
		TestDevice.readWasLehrt(host);
		TestDevice.file("content/Bücher/bh-x/DieBibeleinBuchvonGott_content.xml.gz").delete();
		TestDevice.file("content/Bücher/bh-x/DieBibeleinBuchvonGott_BaseStylings.xml.gz").delete();
		try (Writer old = new FileWriter(TestDevice.file("content/Bücher/bh-x/DieBibeleinBuchvonGott_content.html"))) {
			old.write("<div id='#0001#021'>\nAlte Überschrift\n</div>\n<div id='#0002#001&0001'>\nEin alter Absatz\n</div>\n");
		}
		host.select("Die Bibel");
		assertNotNull(host.findText("Alte Überschrift"));
		assertNotNull(host.findText("Ein alter Absatz"));
	}

	@Test
	public void tappedParagraphShowsItsVersesInSecondView() {
		TestDevice.readWasLehrt(host);
		host.tap("Gott liebt die Menschen");
		assertNotNull(host.findText("Zu Absatz 1"));
		assertNotNull(host.findText("Johannes 3:16,17"));
		assertNotNull(host.findText("16 Denn Gott hat die Welt geliebt. 17 Er sandte seinen Sohn."));

		for (java.io.File cached : TestDevice.file("content/bible/42").listFiles())
			cached.delete();
		host.tap("Gott liebt die Menschen");
		assertNotNull("the caption stays when the chapter is not cached", host.findText("Johannes 3:16,17"));
		assertNull(host.findText("16 Denn Gott"));
	}

	@Test
	public void searchedReferenceOpensBibleChapter() {
		assertEquals("Johannes 3", host.search("Joh 3:16"));
		assertEquals("bible", mainAdapter().getBookName());
		assertNotNull(host.findText("16 Denn Gott hat die Welt geliebt."));

		TestDevice.readWasLehrt(host);
		host.search("Joh 3:16");
		assertEquals("a chapter of its own stays in the main view", "WieistGottwirklich", MainActivity.listViewMain.getCurrentChapterName());
		assertEquals("bible", MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_SEC).getAdapter().getBookName());
		assertEquals(null, host.search("Hallo"));
	}

	@Test
	public void turnKeepsChooserSpinnerKeysAndChapter() {
		TestDevice.readWasLehrt(host);
		host.click("Books");
		BaseBookstyleAdapter shown = mainAdapter();
		Object chapters = MainActivity.chapterChooser.getAdapter();
		Object books = MainActivity.BookChooseAdapter;

		host.rotate();
		MainActivity turned = host.main.get();
		assertSame("the chapter is not loaded again", shown, mainAdapter());
		assertSame(chapters, MainActivity.chapterChooser.getAdapter());
		assertSame(books, ((android.widget.ExpandableListView) turned.findViewById(R.id.ListView_BookChooser)).getExpandableListAdapter());
		assertEquals(View.VISIBLE, turned.findViewById(R.id.Ref_Layout_Bookchooser).getVisibility());
		assertEquals(4, ((ViewGroup) turned.findViewById(R.id.Layout_HighlightKeys)).getChildCount());
		assertEquals(turned.findViewById(R.id.ContentMain_Layout).getWidth(), MainActivity.chapterChooser.getLayoutParams().width);
		assertEquals(turned.findViewById(R.id.Land_Left_Layout).getWidth(),
				turned.getActionBar().getCustomView().findViewById(R.id.Button_Choose_Book).getLayoutParams().width);
		assertNotSame(0, MainActivity.chapterChooser.getLayoutParams().width);
	}
}
