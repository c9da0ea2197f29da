/*
 * Parses library pages into the app's lists and chapters. setUp runs TestDevice.storageChosen,
 * which also starts library.LibraryServer, so the loader gets the pages these tests expect. The
 * list tests chain getBookData, getSubBookData and getChapterData, passing each entry's sub URL on
 * to the next call, and getChapter then reads one chapter. parseParagraphContainer writes into
 * openedChapter and openedParagraph, so a test calling it directly must set both first.
 */
package com.selravel.jwhelper;

import static org.junit.Assert.assertEquals;

import com.selravel.jwhelper.ChapterData.BookLinkList;
import com.selravel.jwhelper.ChapterData.Chapter;
import com.selravel.jwhelper.ChapterData.Paragraph;
import com.selravel.jwhelper.datatypes.MediaDataList;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xmlParsing.BaseReadXml;

/** The library's pages (served by the stand-in) parsed into the app's data. */
@RunWith(RobolectricTestRunner.class)
public class WolContentLoaderTest {
	WolContentLoader loader;

	@Before
	public void setUp() throws Exception {
		TestDevice.storageChosen();
		loader = new WolContentLoader();
	}

	@Test
	public void listTitlesToNames() throws Exception {
		MediaDataList books = loader.getBookData();
		assertEquals("Bibel is left out", "Bücher", books.getPrintName(0));
		MediaDataList subBooks = loader.getSubBookData(books.getSubUrl(0));
		assertEquals("bh-x", subBooks.getInternalName(0));
		// The trailing space is part of the expected print name.
		assertEquals("Was lehrt die Bibel wirklich? ", subBooks.getPrintName(0));

		MediaDataList chapters = loader.getChapterData(subBooks.getSubUrl(0));
		assertEquals("Wie ist Gott wirklich?", chapters.getPrintName(0));
		// The internal name is the print name without spaces and "?": "Wie ist Gott wirklich?"
		// becomes "WieistGottwirklich".
		assertEquals("WieistGottwirklich", chapters.getInternalName(0));
		// Here a second sub-book level lies between the sub-book list and the chapter list.
		MediaDataList issues = loader.getSubBookData(loader.getSubBookData(books.getSubUrl(2)).getSubUrl(0));
		assertEquals("Wachsam bleiben", loader.getChapterData(issues.getSubUrl(0)).getPrintName(0));
	}

	@Test
	public void elementsWithoutClassOrTargetParsed() throws Exception {
		String container = "<div class=\"par\"><div>Rand</div><p>Ohne Klasse <a>ohne Ziel</a></p>"
				+ "<div class=\"imageContainer\"><div><a href=\"/img/bild1.png\">Bild</a></div><div class=\"caption\">Ein Bild</div></div></div>";
		BaseReadXml xml = new BaseReadXml(new BufferedInputStream(new ByteArrayInputStream(container.getBytes(StandardCharsets.UTF_8))));
		xml.setTyp(BaseReadXml.SOURCETYPE_HTML);
		loader.openedChapter = new Chapter("Bücher", "bh-x", "K1", "Kapitel 1");
		loader.openedParagraph = new Paragraph();
		// Hooking the paragraph into the chapter first lets the parser store the image in the
		// chapter's image list.
		loader.openedChapter.addParagraph(1, loader.openedParagraph);
		loader.parseParagraphContainer(xml.getParser());
		assertEquals(CacheFileRoutines.CONTENTTYPE_DEFAULT, loader.openedParagraph.ContentTyp);
		// Text of nested elements without class or href is joined in order: "Ohne Klasse " and
		// "ohne Ziel".
		assertEquals("Ohne Klasse ohne Ziel", loader.openedParagraph.Text);
		// The image container's caption becomes the text of the chapter's first image.
		assertEquals("Ein Bild", loader.openedChapter.getContentImageDataList().valueAt(0).getText());
	}

	@Test
	public void linksOfAnOldPageCoverTheirText() {
		Paragraph paragraph = LoadOnlineContentInCache.stripHtml("Lies <strong>dazu</strong> <a class='jsBibleLink' bookURL='johannes' startChapter='3' "
				+ "startVerse='16' endVerse='16'>Joh 3:16</a> und <a href='/x'>Mehr</a>.", CacheFileRoutines.CONTENTTYPE_PARAGRAPHTEXT);
		BookLinkList bible = paragraph.getBookLinkGroupList().get(0), other = paragraph.getBookLinkGroupList().get(1);
		// The spans are offsets into the text after tags are stripped: if it reads "Lies dazu Joh
		// 3:16 und Mehr.", the Bible link covers 10 to 18.
		assertEquals("Joh 3:16", paragraph.Text.substring(bible.LinkingSpanStart, bible.LinkingSpanEnd));
		assertEquals("Mehr", paragraph.Text.substring(other.LinkingSpanStart, other.LinkingSpanEnd));
	}

	@Test
	public void chapterParagraphsTypedAndLinked() throws Exception {
		MediaDataList chapters = loader.getChapterData(loader.getSubBookData(loader.getBookData().getSubUrl(0)).getSubUrl(0));
		Chapter chapter = loader.getChapter("Bücher", "bh-x", chapters.getSubUrl(0), chapters.getPrintName(0));

		// Index id - 1 holds the expected type of paragraph id.
		Integer[] types = {CacheFileRoutines.CONTENTTYPE_MAINSUBHEADER, CacheFileRoutines.CONTENTTYPE_OPENINGCONTENT,
				CacheFileRoutines.CONTENTTYPE_PARAGRAPHQUESTION, CacheFileRoutines.CONTENTTYPE_PARAGRAPHTEXT,
				CacheFileRoutines.CONTENTTYPE_PARAGRAPHTEXT, CacheFileRoutines.CONTENTTYPE_SUBHEADER_1,
				CacheFileRoutines.CONTENTTYPE_DEFAULT /* image */, CacheFileRoutines.CONTENTTYPE_PARAGRAPHQUESTION,
				CacheFileRoutines.CONTENTTYPE_PARAGRAPHTEXT, CacheFileRoutines.CONTENTTYPE_SUBHEADER_1,
				CacheFileRoutines.CONTENTTYPE_THINKABOUT, CacheFileRoutines.CONTENTTYPE_FOOTNOTE};
		for (int id = 1; id <= types.length; id++)
			assertEquals("type of paragraph " + id, types[id - 1], chapter.getParagraph(id).ContentTyp);
		// Linked2Paragraph holds a ParagraphInternalNumber, not an id: question id 8 links to 3,
		// which is the number of paragraph id 9.
		assertEquals("question 1, 2 to paragraph number 1", 1, (int) chapter.getParagraph(3).Linked2Paragraph);
		assertEquals("question 3 to paragraph number 3", 3, (int) chapter.getParagraph(8).Linked2Paragraph);
		assertEquals(3, (int) chapter.getParagraph(9).ParagraphInternalNumber);
		assertEquals("footnote to the paragraph with its mark", 4, (int) chapter.getParagraph(12).Linked2Paragraph);
		assertEquals(1, chapter.getLinkedBooksGroupCount(4));
		assertEquals(1, chapter.getContentImageDataList().size());

		chapter.generateSortOrder(Chapter.SORTORDER_QUESTIONBEFOREPARAGRAPH);
		// After sorting, question 3 sits just before paragraph 4 and footnote 12 just after it.
		assertEquals("question before its paragraph", 3, chapter.getSortedParagraphIdByPosition(chapter.getSortedPositionByParagraphId(4) - 1));
		assertEquals("footnote after its paragraph", 12, chapter.getSortedParagraphIdByPosition(chapter.getSortedPositionByParagraphId(4) + 1));
	}
}
