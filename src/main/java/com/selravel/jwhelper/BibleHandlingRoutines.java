/*
 * Collects a range of verses from one cached Bible chapter into a single text, joined by single
 * spaces. The book's path name is turned into its position in
 * BibleStringParser.BibleBookPathNames, and that number names the cache sub-book under book
 * 'bible'.
 */
package com.selravel.jwhelper;

import android.text.SpannableStringBuilder;

import com.selravel.jwhelper.ChapterData.Paragraph;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads verses from the cached Bible: book "bible", sub-book = index of the book's path name,
 * one paragraph per verse with the verse number as its id.
 */
public class BibleHandlingRoutines {
	/** EndVers value that means "to the end of the chapter" */
	public static final int VERS_CHAPTER_END = 999;

	/**
	 * @return the text of the verses StartVers to EndVers, empty when the chapter is not cached
	 */
	public static SpannableStringBuilder getBibleVers(String SubBookPathName, String Chapter, Integer StartVers, Integer EndVers) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		// Example: 'johannes' gives '42'. A name not in the list gives '-1', whose chapter is then
		// not found.
		String bookIndex = "" + BibleStringParser.BibleBookPathNames.indexOf(SubBookPathName);
		try {
			CacheFileRoutines cacheFile = new CacheFileRoutines("bible", bookIndex, Chapter);
			// Paragraphs are visited in sorted order, so the joined text keeps verse order.
			for (int i = 0; i < cacheFile.getSortedParagraphsCount(); i++) {
				int vers = cacheFile.getSortedParagraphIdByPosition(i);
				// With verses 15 to 18 cached, a range of 17 to 999 takes 17 and 18, because 999
				// passes the end test for every verse.
				if (vers >= StartVers && (vers <= EndVers || EndVers == VERS_CHAPTER_END)) {
					Paragraph paragraph = cacheFile.getParagraph(vers);
					// The space goes only between verses, so the text never starts or ends with
					// one.
					if (text.length() > 0)
						text.append(' ');
					text.append(paragraph.Text.trim());
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return text;
	}
}
