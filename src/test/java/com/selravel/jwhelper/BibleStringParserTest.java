/*
 * Checks how BibleStringParser turns typed references into book links, and how the suggestion
 * provider answers a query. links() writes each parsed link as [book chapter start end], so each
 * assert shows the whole parse in one string.
 */
package com.selravel.jwhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import com.selravel.jwhelper.ChapterData.BookLinkData;
import com.selravel.jwhelper.ChapterData.BookLinkList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BibleStringParserTest {

	/** the parsed links as "book chapter start end", one bracket each */
	static String links(String reference) {
		// The parser adds its links to a new empty list built with 0 and 0 as its span values.
		BookLinkList list = new BibleStringParser(reference).getResultAsBookLinkList(new BookLinkList(0, 0));
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			// Entries are read by position, so the output follows the list's own order.
			BookLinkData link = (BookLinkData) list.valueAt(i);
			result.append('[').append(link.LinkedSubBookName).append(' ').append(link.LinkedChapterName).append(' ')
					.append(link.LinkedStartParagraph).append(' ').append(link.LinkedEndParagraph).append(']');
		}
		return result.toString();
	}

	@Test
	public void referenceForms() {
		assertEquals("[johannes 3 16 16]", links("Joh 3:16"));
		assertEquals("[apostelgeschichte 2 3 3]", links("Apg 2:3"));
		assertEquals("[offenbarung 21 3 4]", links("Offb 21:3, 4"));
		assertEquals("[johannes 3 16 18]", links("Johannes 3:16-18"));
		// Verses 10 and 11 join into one range because they are adjacent; 54 is not adjacent, so
		// it stays a link of its own.
		assertEquals("only neighbours join", "[Matthäus 5 10 11][Matthäus 5 54 54]", links("Mat 5:10,11,54"));
		// A range across chapters is split at the chapter end: the first part runs to 999, and the
		// second starts at verse 1.
		assertEquals("into the next chapter", "[1-mose 1 1 999][1-mose 2 1 5]", links("1. Mose 1:1-2:5"));
		assertEquals("[1-korinther 13 4 7][galater 5 22 22]", links("1. Kor 13:4-7; Gal 5:22"));
		// After a verse reference such as 23:1, a bare 4 keeps the chapter. After a whole chapter,
		// a bare 5 names another chapter, which then runs from 1 to 999.
		assertEquals("a bare number after a verse is a verse", "[psalm 23 1 1][psalm 23 4 4]", links("Ps 23:1; 4"));
		assertEquals("a bare number after a whole chapter is a chapter", "[johannes 3 1 999][johannes 5 1 999]", links("Joh 3; 5"));
		assertEquals("a single verse before a range", "[johannes 3 5 5][johannes 3 16 18]", links("Joh 3:5,16-18"));
		assertEquals("a single verse after a range", "[johannes 3 16 18][johannes 3 20 20]", links("Joh 3:16-18,20"));
		assertEquals("an empty part drops nothing after it", "[johannes 3 16 16][galater 5 22 22]", links("Joh 3:16; ; Gal 5:22"));
		// With no book name in the text and none earlier in it, nothing is produced.
		assertEquals("no book named and none before", "", links("3:16"));
		assertEquals("", links("Hallo 3:4"));
		// A book name without a chapter is not valid data.
		assertFalse(new BibleStringParser("Johannes").dataValid());
	}

	@Test
	public void suggestionRowOnlyForReference() {
		// The provider's authority plus the standard suggestion path; the typed text is appended
		// as the last segment, which query() reads.
		Uri query = Uri.parse("content://com.selravel.jwhelper.BibleSuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.withAppendedPath(query, "Joh 3:16"), null, null, null, null)) {
			row.moveToFirst();
			assertEquals("Johannes 3", row.getString(row.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			assertEquals("bookLink", row.getString(row.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
			// Extra data: book 'bible', book index 42, chapter 3, and -1 for both the start and
			// the end verse.
			assertEquals("bible 42 3 -1 -1", row.getString(row.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
		}
		try (Cursor none = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.withAppendedPath(query, "Hallo"), null, null, null, null)) {
			// Text that is not a reference gives a cursor with no rows.
			assertEquals(0, none.getCount());
		}
	}
}
