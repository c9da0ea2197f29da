/*
 * Answers the search suggestion query by parsing the typed text with BibleStringParser and
 * returning at most one row. The row shows the full book name with the chapter. Its intent data is
 * the fixed word 'bookLink', and its extra data is the parsed link written as a string: 'Joh 3:16'
 * gives 'Johannes 3' and 'bible 42 3 -1 -1'. The provider keeps no data: insert, update and delete
 * change nothing.
 */
package com.selravel.jwhelper;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Search suggestions for the action bar's search (res/xml/searchable.xml): one row for a typed
 * Bible reference with book and chapter, none for other text. Choosing the row sends the intent
 * that MainActivity.handleIntent opens as that Bible chapter.
 */
public class BibleSuggestionProvider extends ContentProvider {

	/**
	 * Needs no setup, so it reports itself as loaded at once.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	/** The typed text is the last path segment of the suggestion query. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// These are the columns the search framework reads for a suggestion: the row id, the shown
		// text, and the data and extra data placed on the intent when the row is chosen.
		MatrixCursor suggestions = new MatrixCursor(new String[] {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA});
		BibleStringParser parser = new BibleStringParser(uri.getLastPathSegment());
		// Text that is not a valid reference gives an empty cursor rather than null.
		if (parser.dataValid()) {
			suggestions.addRow(new Object[] {0, parser.getFullBiblebookName() + " " + parser.getChapter(), "bookLink",
					parser.getBookLinkData().writeToString()});
		}
		return suggestions;
	}

	@Override
	public String getType(Uri uri) {
		return SearchManager.SUGGEST_MIME_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
