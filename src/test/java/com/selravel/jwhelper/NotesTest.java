package com.selravel.jwhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.example.bibel.R;
import com.selravel.jwhelper.ChapterData.UserNoteList;
import com.selravel.jwhelper.bookstyleView.BookStyleView;
import com.selravel.jwhelper.bookstyleView.UserNoteDialog;

import org.junit.Before;
import org.junit.Test;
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
		TestDevice.cacheBibleChapter(42, "3", 16, "16 Denn Gott hat die Welt geliebt.", "17 Er sandte seinen Sohn.");
		TestDevice.readWasLehrt(host);
	}

	UserNoteList notesOfParagraph(int paragraphId) {
		return MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN).getAdapter().getCacheFile().getParagraph(paragraphId).getUserNoteList();
	}

	@Test
	public void highlightWithNoteIsSavedAndComesBack() {
		assertEquals("a key per style and remove", 4, ((ViewGroup) host.main.get().findViewById(R.id.Layout_HighlightKeys)).getChildCount());
		host.key(0);
		host.drag("Gott liebt die Menschen", 0.1f, 0.6f);
		host.type("Meine Notiz");
		host.click("Add");
		assertTrue(TestDevice.file("user_annotations/Bücher/bh-x/WieistGottwirklich_UserParagraphNotes.xml.gz").exists());

		host.select("Die Bibel");
		host.select("Wie ist Gott");
		assertNotNull("the note is shown beside its paragraph", host.findText("Meine Notiz"));
		assertEquals(1, notesOfParagraph(4).size());
		assertEquals(1000, (int) notesOfParagraph(4).valueAt(0).getStyleId());

		host.key(0);
		host.drag("Kümmert sich Gott", 0.1f, 0.5f);
		host.type("verworfen");
		host.click("Cancel");
		assertNull(host.findText("verworfen"));

		String spans = notesOfParagraph(4).valueAt(0).getSpanStartEndList().toString();
		host.key(3); // remove
		host.drag("Gott liebt die Menschen", 0.1f, 0.3f);
		assertNotEquals("the highlight was cut", spans, notesOfParagraph(4).size() == 0 ? "" : notesOfParagraph(4).valueAt(0).getSpanStartEndList().toString());
	}

	@Test
	public void noteOnLinkedVerseIsSaved() {
		host.tap("Gott liebt die Menschen");
		host.key(1);
		host.drag("16 Denn Gott hat", 0.1f, 0.5f);
		host.type("Vers-Notiz");
		host.click("Add");
		assertTrue(TestDevice.file("user_annotations/Bücher/bh-x/WieistGottwirklich_UserLinkedBooksNotes.xml.gz").exists());
	}

	@Test
	public void draggedNoteDialogKeepsItsPlace() {
		host.key(0);
		host.drag("Gott liebt die Menschen", 0.1f, 0.6f);
		View caption = host.main.get().findViewById(R.id.dialogUserNoteLayoutCaption);
		long down = SystemClock.uptimeMillis();
		caption.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		caption.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 40, 30, 0));
		caption.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, 40, 30, 0));
		host.settle();

		AppSettingsRoutines.AppConfig config = new AppSettingsRoutines().getAppConfigFromFile();
		assertEquals(UserNoteDialog.dialogUserNoteMarginY_Landscape, config.userNoteDialog_Land_PosY);
		assertTrue(config.userNoteDialog_Land_PosY != 500);
		host.main.pause().stop().destroy();
		TestDevice.newProcess();
		UserNoteDialog.dialogUserNoteMarginY_Landscape = 0;
		host.launch();
		assertEquals("the place comes back at the next start", config.userNoteDialog_Land_PosY, UserNoteDialog.dialogUserNoteMarginY_Landscape);
	}

	@Test
	public void pinchChangesTextSizeOfBothViews() {
		host.select("Die Bibel");
		float size = BookStyleView.mBookStyleConfig.getBaseTextSize();
		host.pinch(2);
		assertTrue(BookStyleView.mBookStyleConfig.getBaseTextSize() > size);
		host.pinch(0.5f);
		assertTrue(BookStyleView.mBookStyleConfig.getBaseTextSize() < size + 2);
	}
}
