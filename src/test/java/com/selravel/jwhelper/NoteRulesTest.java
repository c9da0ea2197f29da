/*
 * Checks the note and annotation data rules without the UI. It covers how removing a range cuts a
 * note's spans, how note ids are chosen, and how note, styling and linked-book files are written
 * and read back, including older and newer file versions. It also checks the lower limit of the
 * base text size.
 */
package com.selravel.jwhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.selravel.jwhelper.ChapterData.BookLinkData;
import com.selravel.jwhelper.ChapterData.BookLinkList;
import com.selravel.jwhelper.ChapterData.UserNote;
import com.selravel.jwhelper.ChapterData.UserNoteList;
import com.selravel.jwhelper.bookstyleView.BookStyleConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xmlParsing.WriteXML;

@RunWith(RobolectricTestRunner.class)
public class NoteRulesTest {

	/**
	 * Builds one note with id 1, text 'text' and the span 10 to 30, removes the range start to
	 * end, and returns the spans left, or 'note removed' when the list is empty.
	 */
	static String spansAfterRemoving(int start, int end) {
		UserNoteList notes = new UserNoteList();
		notes.addUserNote(1, "text", 10, 30, 1000);
		notes.removeUserNoteSpan(start, end);
		return notes.size() == 0 ? "note removed" : notes.getUserNote(1).getSpanStartEndList().toString();
	}

	@Test
	public void spanRemoval() {
		// Span lists are flat start and end pairs: cutting 15 to 20 out of 10 to 30 leaves 10 to
		// 15 and 20 to 30.
		assertEquals("inside", "[10, 15, 20, 30]", spansAfterRemoving(15, 20));
		assertEquals("over the start", "[20, 30]", spansAfterRemoving(5, 20));
		assertEquals("over the end", "[10, 20]", spansAfterRemoving(20, 35));
		// A note with text stays even with no span left. Only a note with neither text nor spans
		// is dropped, as the next case shows.
		assertEquals("covering, the text stays", "[]", spansAfterRemoving(5, 35));
		UserNoteList withoutText = new UserNoteList();
		withoutText.addUserNote(1, null, 10, 30, 1000);
		withoutText.removeUserNoteSpan(10, 30);
		assertEquals("no spans and no text left", 0, withoutText.size());
	}

	@Test
	public void noteIdsKeptOrReplacedByFreeKey() {
		UserNoteList notes = new UserNoteList();
		// A free id is used as given.
		assertEquals(7, notes.addUserNote(7, null, 1, 2, 1000));
		assertEquals("an existing note gets the span", 7, notes.addUserNote(7, null, 5, 6, 1001));
		assertEquals("[1, 2, 5, 6]", notes.getUserNote(7).getSpanStartEndList().toString());
		// -1 asks for a free key; the result lies in 0 to 99 and is not the taken id 7.
		int free = notes.addUserNote(-1, null, 1, 2, 1000);
		assertTrue(free >= 0 && free < 100 && free != 7);
	}

	@Test
	public void notesWrittenAndReadBack() throws Exception {
		TestDevice.storageChosen();
		// One cached paragraph with id 1 in chapter K1 of sub-book bh-x.
		TestDevice.cacheChapter("Bücher", "bh-x", "K1", 1, "Ein Absatz mit Text");
		CacheFileRoutines written = new CacheFileRoutines("Bücher", "bh-x", "K1");
		written.loadUserNotes();
		// Note 3 on paragraph 1 covers 4 to 10 with style 1001.
		written.getParagraph(1).getUserNoteList().setUserNote(3, new UserNote("Notiz", 4, 10, 1001));
		written.writeUserParagraphNotesFile();

		CacheFileRoutines read = new CacheFileRoutines("Bücher", "bh-x", "K1");
		read.loadUserNotes();
		UserNote note = read.getParagraph(1).getUserNoteList().getUserNote(3);
		assertEquals("Notiz", note.getText().toString());
		assertEquals("[4, 10]", note.getSpanStartEndList().toString());
		assertEquals(1001, (int) note.getStyleId());
		// A file written by the current code is not marked protected, so later edits can be saved
		// to it.
		assertFalse(read.getCurrentChapter().isParagraphUserNotesProtected());

		// A version 1.0 file that names the style with the attribute 'typ' must still give style
		// 1002.
		writeNotesFile("1.0", "typ");
		read = new CacheFileRoutines("Bücher", "bh-x", "K1");
		read.loadUserNotes();
		assertEquals("legacy attribute typ", 1002, (int) read.getParagraph(1).getUserNoteList().getUserNote(5).getStyleId());

		// A version 2.0 file loads no notes and marks the chapter's notes protected.
		writeNotesFile("2.0", "type");
		read = new CacheFileRoutines("Bücher", "bh-x", "K1");
		read.loadUserNotes();
		assertEquals(0, read.getParagraph(1).getUserNoteList().size());
		assertTrue("a newer file is kept read-only", read.getCurrentChapter().isParagraphUserNotesProtected());
	}

	static void writeNotesFile(String version, String typeAttribute) throws Exception {
		WriteXML file = new WriteXML(ReaderWriterRoutines.getFilePath_UserParagraphNotes("Bücher", "bh-x", "K1", true), false);
		file.generateXMLHead("userParagraphNotes", version);
		// Paragraph 1 holding note 5 with span 1 to 3. The style attribute's name is a parameter,
		// so both spellings can be written.
		file.append("<par id='1'><note id='5' " + typeAttribute + "='1002'><startstop>1 3</startstop></note></par>");
		file.generateXMLFoot();
	}

	@Test
	public void stylingAndLinkFilesKeepTheirOtherEntries() throws Exception {
		TestDevice.storageChosen();
		TestDevice.cacheChapter("Bücher", "bh-x", "K1", 1, "Absatz eins", "Absatz zwei");
		CacheFileRoutines cache = new CacheFileRoutines("Bücher", "bh-x", "K1");
		File stylings = new File(ReaderWriterRoutines.getFilePath_UserAnnotationsStylings("Bücher", "bh-x", "K1", true));
		stylings.getParentFile().mkdirs();
		// Two blocks, one for each paragraph of chapter K1, with ids naming paragraphs 1 and 2.
		Files.write(stylings.toPath(), "<div id='#K1§1$'>\n1 3\n</div>\n<div id='#K1§2$'>\n2 4\n</div>\n".getBytes(StandardCharsets.UTF_8));
		// Replacing paragraph 1's stylings must rewrite only its block; the expected file keeps
		// just paragraph 2's.
		cache.replaceStylingsInFile(1);
		assertEquals("the other paragraph's block stays", "<div id='#K1§2$'>\n2 4\n</div>\n", new String(Files.readAllBytes(stylings.toPath()), StandardCharsets.UTF_8));

		// A link group over characters 2 to 6 of paragraph 2, holding one link to verse 16 of
		// chapter 3, stored under group id 5.
		BookLinkList group = new BookLinkList(2, 6);
		group.add(new BookLinkData("bible", "johannes", "3", 16, 16));
		cache.getParagraph(2).getBookLinkGroupList().put(5, group);
		cache.addLinkedBooks2File();
		CacheFileRoutines read = new CacheFileRoutines("Bücher", "bh-x", "K1");
		read.loadLinkedBooks();
		// The group must come back under id 5, not by its position, with span start 2.
		assertEquals("group found by its id", 2, (int) read.getParagraph(2).getBookLinkGroupList().getBookLinkListById(5).LinkingSpanStart);

		WriteXML linked = new WriteXML(ReaderWriterRoutines.getFilePath_LinkedBooks("Bücher", "bh-x", "K1", true), false);
		linked.generateXMLHead("linkedBooks", "1.0");
		// Paragraph 1 holds a list of type 999, which the reader does not know; paragraph 2 holds
		// a bible link of type 100 that must still be read.
		linked.append("<par id='1'><group id='0' start='0' end='4'><list id='0' type='999'>fremd</list></group></par>"
				+ "<par id='2'><group id='0' start='0' end='4'><list id='0' type='100'>bible johannes 3 16 16</list></group></par>");
		linked.generateXMLFoot();
		read = new CacheFileRoutines("Bücher", "bh-x", "K1");
		read.loadLinkedBooks();
		assertEquals("an unknown type does not end the reading", 1, read.getParagraph(2).getBookLinkGroupList().size());

		new File(ReaderWriterRoutines.getFilePath_LinkedBooks("Bücher", "bh-x", "K1", true)).delete();
		// Only the old-format linked books file is present, and it stops after its first opening
		// tag; loading must end without throwing.
		Files.write(new File(ReaderWriterRoutines.getFilePath_LinkedBooksOLD("Bücher", "bh-x", "K1", true)).toPath(),
				"<div id='§0001'>\n".getBytes(StandardCharsets.UTF_8));
		new CacheFileRoutines("Bücher", "bh-x", "K1").loadLinkedBooks(); // an old file cut off before its end
	}

	@Test
	public void textSizeFloor() {
		BookStyleConfig config = new BookStyleConfig();
		// 7 is the lowest size accepted.
		assertEquals(7, config.setBaseTextSize(7, true), 0);
		// A request of 6 returns the unchanged 7 and leaves nothing unsaved.
		assertEquals("6 and less are ignored", 7, config.setBaseTextSize(6, false), 0);
		assertFalse(config.unsavedData());
		assertNotEquals(6, config.getBaseTextSize(), 0);
	}
}
