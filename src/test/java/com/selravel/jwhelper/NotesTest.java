/*
 * Drives note editing in the reading view on a fixed screen size with native graphics. A sub-book
 * chapter is open, the Bible prompt is declined, and two verses of chapter 3 of book 42 are cached
 * for the chapter's links. The tests cover highlighting with a note, saving and showing notes,
 * which note gets the dialog's text, notes on linked verses, the note dialog's stored position and
 * pinch zoom.
 */
package com.selravel.jwhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.bibel.R;
import com.selravel.jwhelper.ChapterData.UserNoteList;
import com.selravel.jwhelper.bookstyleView.BookStyleView;
import com.selravel.jwhelper.bookstyleView.UserNoteDialog;

import org.junit.Before;
import org.junit.Test;

import xmlParsing.WriteXML;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesTest {
	AppHost host;

	@Before
	public void openChapter() throws Exception {
		host = TestDevice.startAtMainScreen();
		host.click("No");
		// Verses 16 and 17 are cached so a paragraph linking to them can show their text.
		TestDevice.cacheBibleChapter(42, "3", 16, "16 Denn Gott hat die Welt geliebt.", "17 Er sandte seinen Sohn.");
		TestDevice.readWasLehrt(host);
	}

	/**
	 * Reads the notes of one paragraph straight from the main reading view's cache, to check what
	 * the UI stored.
	 */
	UserNoteList notesOfParagraph(int paragraphId) {
		return MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN).getAdapter().getCacheFile().getParagraph(paragraphId).getUserNoteList();
	}

	@Test
	public void highlightWithNoteIsSavedAndComesBack() {
		// The highlight bar holds one key for each style plus a remove key, four in all; key 3 is
		// the remove key used below.
		assertEquals("a key per style and remove", 4, ((ViewGroup) host.main.get().findViewById(R.id.Layout_HighlightKeys)).getChildCount());
		host.key(0);
		host.drag("Gott liebt die Menschen", 0.1f, 0.6f);
		host.type("Meine Notiz");
		host.click("Add");
		// Adding the note writes the chapter's note file under user_annotations, in the same
		// folder layout as the content.
		assertTrue(TestDevice.file("user_annotations/Bücher/bh-x/WieistGottwirklich_UserParagraphNotes.xml.gz").exists());

		// Opening another book and then the chapter again checks that the note is still shown
		// after the chapter is reloaded.
		host.select("Die Bibel");
		host.select("Wie ist Gott");
		assertNotNull("the note is shown beside its paragraph", host.findText("Meine Notiz"));
		assertEquals(1, notesOfParagraph(4).size());
		// Highlight key 0 gives style 1000.
		assertEquals(1000, (int) notesOfParagraph(4).valueAt(0).getStyleId());

		host.key(0);
		host.drag("Kümmert sich Gott", 0.1f, 0.5f);
		host.type("verworfen");
		// Cancel drops the typed text, so it must appear nowhere.
		host.click("Cancel");
		assertNull(host.findText("verworfen"));

		// The spans are kept before the remove key is used, so the before and after lists can be
		// compared.
		String spans = notesOfParagraph(4).valueAt(0).getSpanStartEndList().toString();
		host.key(3); // remove
		host.drag("Gott liebt die Menschen", 0.1f, 0.3f);
		// If the cut removed the whole note, an empty string stands in for its spans.
		assertNotEquals("the highlight was cut", spans, notesOfParagraph(4).size() == 0 ? "" : notesOfParagraph(4).valueAt(0).getSpanStartEndList().toString());
	}

	@Test
	public void dialogTextGoesToTheNoteThatWasActive() {
		ViewGroup root = (ViewGroup) host.main.get().findViewById(R.id.Main_Root_Layout);
		int dialogs = 0;
		// Counts the root's direct children that carry the note dialog id; exactly one must exist.
		for (int i = 0; i < root.getChildCount(); i++)
			dialogs += root.getChildAt(i).getId() == R.id.UserNote_Dialog_Layout ? 1 : 0;
		assertEquals("one note dialog", 1, dialogs);

		CacheFileRoutines cacheFile = MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN).getAdapter().getCacheFile();
		host.key(0);
		host.drag("Gott liebt die Menschen", 0.1f, 0.6f);
		host.type("erste Notiz");
		// Deactivating the note must leave the typed text in the note that was active.
		cacheFile.setNoUserNoteActive(true);
		assertEquals("erste Notiz", notesOfParagraph(4).valueAt(0).getText().toString());

		host.drag("Gott liebt die Menschen", 0.7f, 0.9f);
		// Id of the note the second drag made active, read before typing.
		int note = cacheFile.getSelectedUserNoteId();
		host.type("zweite Notiz");
		// Switching to a note of the linked verses must store the text in the paragraph note that
		// was active, not in the new one.
		cacheFile.setUserNoteActive(4, 0, 0, -1); // a note of the paragraph's linked verses
		assertEquals("zweite Notiz", notesOfParagraph(4).getUserNote(note).getText().toString());
	}

	@Test
	public void manyNotesKeepTheirRed() throws Exception {
		// Writes the note file by hand before the chapter is opened again: eight notes of style
		// 1000 on paragraph 4.
		WriteXML file = new WriteXML(ReaderWriterRoutines.getFilePath_UserParagraphNotes("Bücher", "bh-x", "WieistGottwirklich", true), false);
		file.generateXMLHead("userParagraphNotes", "1.0");
		StringBuilder notes = new StringBuilder("<par id='4'>");
		for (int i = 0; i < 8; i++)
			notes.append("<note id='" + i + "' type='1000'><text>Notiz " + i + "</text><startstop>1 3</startstop></note>");
		file.append(notes.append("</par>").toString());
		file.generateXMLFoot();
		host.select("Die Bibel");
		host.select("Wie ist Gott");
		// The eighth note's text must still be drawn with a red value of 220.
		assertEquals(220, Color.red(((TextView) host.findText("Notiz 7")).getCurrentTextColor()));
	}

	@Test
	public void noteOnLinkedVerseIsSaved() {
		// Tapping the paragraph's link first puts the verse text on screen for the drag.
		host.tap("Gott liebt die Menschen");
		host.key(1);
		host.drag("16 Denn Gott hat", 0.1f, 0.5f);
		host.type("Vers-Notiz");
		host.click("Add");
		// A note on a linked verse goes to its own file, apart from the paragraph notes file.
		assertTrue(TestDevice.file("user_annotations/Bücher/bh-x/WieistGottwirklich_UserLinkedBooksNotes.xml.gz").exists());
	}

	@Test
	public void draggedNoteDialogKeepsItsPlace() {
		host.key(0);
		host.drag("Gott liebt die Menschen", 0.1f, 0.6f);
		View caption = host.main.get().findViewById(R.id.dialogUserNoteLayoutCaption);
		long down = SystemClock.uptimeMillis();
		// A down, a move and an up on the caption drag the dialog by 30 by 20 pixels.
		caption.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		caption.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 40, 30, 0));
		caption.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, 40, 30, 0));
		host.settle();

		AppSettingsRoutines.AppConfig config = new AppSettingsRoutines().getAppConfigFromFile();
		// The stored landscape Y must equal the dialog's current margin and differ from the
		// default 500.
		assertEquals(UserNoteDialog.dialogUserNoteMarginY_Landscape, config.userNoteDialog_Land_PosY);
		assertTrue(config.userNoteDialog_Land_PosY != 500);
		host.main.pause().stop().destroy();
		// A new process and a zeroed margin mean the value at the next launch can only come from
		// the config file.
		TestDevice.newProcess();
		UserNoteDialog.dialogUserNoteMarginY_Landscape = 0;
		host.launch();
		assertEquals("the place comes back at the next start", config.userNoteDialog_Land_PosY, UserNoteDialog.dialogUserNoteMarginY_Landscape);
	}

	@Test
	public void pinchChangesTextSizeOfBothViews() {
		host.select("Die Bibel");
		float size = BookStyleView.mBookStyleConfig.getBaseTextSize();
		// A pinch by factor 2 must raise the shared base text size, and a pinch of 0.5 must bring
		// it back below the start value plus 2.
		host.pinch(2);
		assertTrue(BookStyleView.mBookStyleConfig.getBaseTextSize() > size);
		host.pinch(0.5f);
		assertTrue(BookStyleView.mBookStyleConfig.getBaseTextSize() < size + 2);
	}
}
