/*
 * Exercises reading: the book chooser, a downloaded chapter in the main BookStyleView, its images,
 * saved view state, verse lookup in the second view, search and rotation. Each test starts at the
 * main screen, answers the first question with No and caches two verses of Bible book 42, chapter
 * 3, which the tap and search tests show as Johannes 3. Most state is read through MainActivity's
 * static fields, which TestDevice.newProcess resets between tests because they outlive any single
 * activity.
 */
package com.selravel.jwhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.example.bibel.R;
import com.selravel.jwhelper.bookstyleView.BaseBookstyleAdapter;
import com.selravel.jwhelper.bookstyleView.BaseContentImageAdapter;
import com.selravel.jwhelper.bookstyleView.BaseContentImageView;
import com.selravel.jwhelper.bookstyleView.BookStyleView;

import java.io.FileWriter;
import java.io.Writer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class ReadingTest {
	AppHost host;

	@Before
	public void startAtMainScreen() throws Exception {
		host = TestDevice.startAtMainScreen();
		host.click("No");
		// With firstVerse 16 the two texts are stored under paragraph ids 16 and 17, matching the
		// verse numbers at the start of each text.
		TestDevice.cacheBibleChapter(42, "3", 16, "16 Denn Gott hat die Welt geliebt.", "17 Er sandte seinen Sohn.");
	}

	/**
	 * The adapter is looked up again on each call because choosing a chapter can replace it; tests
	 * compare the instances with assertSame.
	 */
	BaseBookstyleAdapter mainAdapter() {
		return MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN).getAdapter();
	}

	@Test
	public void chooserShowsThumbnailsYearsIssuesAndOldStudyGroup() throws Exception {
		host.click("Bücher");
		// The book row is kept so it can be passed to getChildView below as a view to reuse.
		View row = (View) host.findText("Was lehrt").getParent();
		assertNotNull("thumbnail", ((ImageView) row.findViewById(R.id.TumbnailImage)).getDrawable());

		TestDevice.file("content/DerWachtturm").mkdirs();
		// An empty cache file is enough: the chooser is expected to mark child 1 of the group as
		// available.
		TestDevice.file("content/DerWachtturm/w20140115.xml.gz").createNewFile();
		host.click("Der Wachtturm");
		assertNotNull(host.findText("2001"));
		int group = MainActivity.BookChooseAdapter.getGroupPositionByInternalName("DerWachtturm");
		assertEquals(24, MainActivity.BookChooseAdapter.getChildrenCount(group));
		assertTrue("cached issue marked", MainActivity.BookChooseAdapter.getChild(group, 1).isAvailable());
		// Hands over the book row, which has a thumbnail, as the view to reuse; an issue row built
		// from it must not keep that drawable.
		View reused = MainActivity.BookChooseAdapter.getChildView(group, 0, false, row, null);
		assertNull("an issue has no thumbnail", ((ImageView) reused.findViewById(R.id.TumbnailImage)).getDrawable());
		host.click("Der Wachtturm");
		host.click("Erwachet!");
		assertEquals(12, MainActivity.BookChooseAdapter.getChildrenCount(MainActivity.BookChooseAdapter.getGroupPositionByInternalName("Erwachet")));

		TestDevice.file("content/wt-study").mkdirs();
		TestDevice.file("content/wt-study/w1999_thumbnail.jpg").createNewFile();
		// A folder holding only a thumbnail file must still yield a wt-study group once the
		// chooser is reloaded; settle lets the reload finish first.
		MainActivity.reloadBookChooser();
		host.settle();
		assertTrue(MainActivity.BookChooseAdapter.getGroupPositionByInternalName("wt-study") >= 0);
	}

	@Test
	public void chapterShowsStyledParagraphsQuestionsFirstAndImages() {
		TestDevice.readWasLehrt(host);
		assertEquals("WieistGottwirklich", MainActivity.listViewMain.getCurrentChapterName());
		// Expected paragraph ids by position: id 12 is the footnote linked to paragraph 4 (see
		// WolContentLoaderTest), so it comes right after 4, at position 4, and ids 5 to 11 each
		// move one place later.
		int[] order = {1, 2, 3, 4, 12, 5, 6, 7, 8, 9, 10, 11};
		for (int position = 0; position < order.length; position++)
			assertEquals(order[position], mainAdapter().getCacheFile().getSortedParagraphIdByPosition(position));
		Spanned paragraph = (Spanned) ((TextView) host.findText("Gott liebt die Menschen")).getText();
		// One span is expected for the paragraph number and one for a bold word.
		assertEquals("bold paragraph number and word", 2, paragraph.getSpans(0, paragraph.length(), StyleSpan.class).length);
		assertTrue(((ViewGroup) host.main.get().findViewById(R.id.ContentImageLandscapeView)).getChildCount() > 0);
		mainAdapter().highlightRow(0, 1);
		// Selecting the last row must not make the list report a visible position at or past
		// getCount().
		MainActivity.listViewMain.setSelection(mainAdapter().getCount() - 1);
		host.settle();
		assertTrue("no position past the last", MainActivity.listViewMain.getLastVisiblePosition() < mainAdapter().getCount());

		BaseBookstyleAdapter shown = mainAdapter();
		host.select("Wie ist Gott");
		// Selecting the chapter that is already shown must keep the same adapter rather than
		// reading the cache again.
		assertSame("the shown chapter is not loaded again", shown, mainAdapter());
		host.select("Die Bibel");
		assertEquals("DieBibeleinBuchvonGott", MainActivity.listViewMain.getCurrentChapterName());
	}

	@Test
	public void imagesFoundByTheirParagraphAndShownFullScreen() {
		TestDevice.readWasLehrt(host);
		BaseContentImageAdapter images = new BaseContentImageAdapter(mainAdapter().getCacheFile());
		// Paragraph 7 is the chapter's image (its type in WolContentLoaderTest is the one marked
		// as image), so it sits at image position 0.
		assertEquals("compared by value", 0, images.getPositionOfLinkedId(new Integer(7), BaseContentImageAdapter.MODE_ALL));

		BaseContentImageView strip = (BaseContentImageView) host.main.get().findViewById(R.id.ContentImageLandscapeView);
		// The strip's adapter is read by reflection so its text size can be compared before and
		// after the full-screen dialog.
		BaseContentImageAdapter stripImages = ReflectionHelpers.getField(strip, "mAdapter");
		int textSize = stripImages.getImageTextSize();
		long down = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a tap on the first image, which must
		// open a dialog.
		strip.onTouch(strip.getChildAt(0), MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		strip.onTouch(strip.getChildAt(0), MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		host.settle();
		assertTrue(TestDevice.dialogShowing());
		host.back();
		// Closing the full-screen dialog must leave the strip's adapter with the text size it had
		// before.
		assertEquals("the strip's text size is back", textSize, stripImages.getImageTextSize());
	}

	@Test
	public void savedViewStateSurvivesParcelling() {
		TestDevice.readWasLehrt(host);
		BookStyleView view = MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN);
		TextView caption = (TextView) view.findViewById(R.id.BookstyleView_Caption);
		caption.setText("Kapitel 1");
		// Row 5 is selected so the saved first position differs from the 0 set before restoring.
		MainActivity.listViewMain.setSelection(5);
		host.settle();
		int first = MainActivity.listViewMain.getFirstVisiblePosition();
		SparseArray<Parcelable> states = new SparseArray<Parcelable>();
		// The state is saved first, then caption and list are changed, so the restore has
		// something to undo.
		view.saveHierarchyState(states);
		caption.setText("");
		MainActivity.listViewMain.setSelection(0);
		host.settle();
		Parcel parcel = Parcel.obtain();
		// The raw cast is needed because writeSparseArray takes SparseArray<Object>; writing and
		// reading back proves the saved states survive parcelling, not only being held in memory.
		parcel.writeSparseArray((SparseArray) states);
		parcel.setDataPosition(0);
		// The test's class loader must be able to find the views' SavedState classes when they are
		// read back.
		view.restoreHierarchyState(parcel.readSparseArray(getClass().getClassLoader()));
		host.settle();
		assertEquals("Kapitel 1", caption.getText().toString());
		assertEquals("the list's place", first, MainActivity.listViewMain.getFirstVisiblePosition());
		// Guards the check above: if the list had stayed at 0 or 1, equal positions would prove
		// nothing.
		assertTrue(first > 1);
		assertNotNull("the shown chapter stays", mainAdapter());
		// The call must not throw.
		MainActivity.listViewMain.onRestoreInstanceState(View.BaseSavedState.EMPTY_STATE); // not its own kind of state
	}

	@Test
	public void missingChapterListIsReported() {
		host.click("Bücher");
		host.click("Was lehrt"); // downloads it
		// Removes the downloaded chapter list of bh-x, so opening the book again must end in the
		// toast below.
		TestDevice.file("content/Bücher/bh-x.xml.gz").delete();
		host.click("Books");
		host.click("Was lehrt");
		assertEquals("chapter list could not be loaded!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chapterInOldHtmlFormatOpens() throws Exception {
		TestDevice.readWasLehrt(host);
		TestDevice.file("content/Bücher/bh-x/DieBibeleinBuchvonGott_content.xml.gz").delete();
		TestDevice.file("content/Bücher/bh-x/DieBibeleinBuchvonGott_BaseStylings.xml.gz").delete();
		try (Writer old = new FileWriter(TestDevice.file("content/Bücher/bh-x/DieBibeleinBuchvonGott_content.html"))) {
			// Only the old .html file is left, so selecting the chapter must read this format;
			// both div texts must appear as rows.
			old.write("<div id='#0001#021'>\nAlte Überschrift\n</div>\n<div id='#0002#001&0001'>\nEin alter Absatz\n</div>\n");
		}
		host.select("Die Bibel");
		assertNotNull(host.findText("Alte Überschrift"));
		assertNotNull(host.findText("Ein alter Absatz"));
	}

	@Test
	public void tappedParagraphShowsItsVersesInSecondView() {
		TestDevice.readWasLehrt(host);
		// The tap must fill the second view with a caption naming the paragraph, the reference,
		// and the cached verses joined with one space.
		host.tap("Gott liebt die Menschen");
		assertNotNull(host.findText("Zu Absatz 1"));
		assertNotNull(host.findText("Johannes 3:16,17"));
		assertNotNull(host.findText("16 Denn Gott hat die Welt geliebt. 17 Er sandte seinen Sohn."));

		// Emptying the bible/42 folder removes the cached verses, so the second tap can show the
		// reference but no verse text.
		for (java.io.File cached : TestDevice.file("content/bible/42").listFiles())
			cached.delete();
		host.tap("Gott liebt die Menschen");
		assertNotNull("the caption stays when the chapter is not cached", host.findText("Johannes 3:16,17"));
		assertNull(host.findText("16 Denn Gott"));
	}

	@Test
	public void searchedReferenceOpensBibleChapter() {
		// search returns the title it opened; with no chapter open, the Bible chapter goes into
		// the main view.
		assertEquals("Johannes 3", host.search("Joh 3:16"));
		assertEquals("bible", mainAdapter().getBookName());
		assertNotNull(host.findText("16 Denn Gott hat die Welt geliebt."));

		TestDevice.readWasLehrt(host);
		host.search("Joh 3:16");
		// With a book chapter shown, the search result must go to the second view instead.
		assertEquals("a chapter of its own stays in the main view", "WieistGottwirklich", MainActivity.listViewMain.getCurrentChapterName());
		assertEquals("bible", MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_SEC).getAdapter().getBookName());
		// A query that is not a reference returns null.
		assertEquals(null, host.search("Hallo"));

		// The PopupMenu only supplies a Menu for onCreateOptionsMenu to fill, so the search item's
		// view can be reached.
		Menu menu = new PopupMenu(host.main.get(), host.main.get().getWindow().getDecorView()).getMenu();
		host.main.get().onCreateOptionsMenu(menu);
		SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
		search.setQuery("Joh 3:", false);
		Spanned typed = (Spanned) search.getQuery();
		// A partial reference such as "Joh 3:" must get exactly one colour span.
		assertEquals("the reference typed so far is coloured", 1, typed.getSpans(0, typed.length(), ForegroundColorSpan.class).length);
	}

	@Test
	public void turnKeepsChooserSpinnerKeysAndChapter() {
		TestDevice.readWasLehrt(host);
		host.click("Books");
		BaseBookstyleAdapter shown = mainAdapter();
		Object chapters = MainActivity.chapterChooser.getAdapter();
		Object books = MainActivity.BookChooseAdapter;

		// highLightMode is static and outlives the activity, so the count is taken before
		// rotating; each old view that kept observing would raise it.
		int observers = BookStyleView.highLightMode.countObservers();
		host.rotate();
		MainActivity turned = host.main.get();
		assertEquals("the old views no longer listen", observers, BookStyleView.highLightMode.countObservers());
		// The static adapters survive rotation and the new activity's views must be given the same
		// instances.
		assertSame("the chapter is not loaded again", shown, mainAdapter());
		assertSame(chapters, MainActivity.chapterChooser.getAdapter());
		assertSame(books, ((android.widget.ExpandableListView) turned.findViewById(R.id.ListView_BookChooser)).getExpandableListAdapter());
		assertEquals(View.VISIBLE, turned.findViewById(R.id.Ref_Layout_Bookchooser).getVisibility());
		// Four keys: the three stored user styles (SettingsTest saves a fourth) plus the remove
		// key.
		assertEquals(4, ((ViewGroup) turned.findViewById(R.id.Layout_HighlightKeys)).getChildCount());
		// After rotation the spinner must be as wide as ContentMain_Layout and the action bar's
		// book button as wide as Land_Left_Layout.
		assertEquals(turned.findViewById(R.id.ContentMain_Layout).getWidth(), MainActivity.chapterChooser.getLayoutParams().width);
		assertEquals(turned.findViewById(R.id.Land_Left_Layout).getWidth(),
				turned.getActionBar().getCustomView().findViewById(R.id.Button_Choose_Book).getLayoutParams().width);
		assertNotSame(0, MainActivity.chapterChooser.getLayoutParams().width);
	}
}
