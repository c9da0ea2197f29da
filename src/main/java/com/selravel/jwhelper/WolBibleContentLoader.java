/*
 * Downloads the Bible books not yet cached and stores them in the local "bible" cache, using
 * several independent chains of background jobs. loadBible creates the loader instances. Each
 * instance takes a book index from the shared remainingBooks counter, and each finished job asks
 * for the next index, so the chains work through the counter from the highest index down to 0. A
 * job reads a book's chapter-list page, or for single-chapter books the chapter page itself. It
 * parses each chapter's markup into Paragraph objects keyed by verse number and writes them
 * through CacheFileRoutines. The overridden parse hooks decide which spans start a verse and which
 * tags and links are dropped.
 */
package com.selravel.jwhelper;

import com.selravel.jwhelper.ChapterData.Chapter;
import com.selravel.jwhelper.ChapterData.Paragraph;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import xmlParsing.BaseReadXml;

public class WolBibleContentLoader extends WolContentLoader {
  /**
   * Number of loader instances loadBible creates; each runs its own sequential chain of jobs, so
   * at most this many books load at the same time.
   */
  final static int THREADS = 4;
  /**
   * Base path of a book's chapter-list page; getBookUrl appends the 1-based book number.
   */
  final static String BIBLE_URL = "/de/wol/binav/r10/lp-x/Rbi8/X/1986";
  /**
   * Base path for the single-chapter books; with the book number and "/1" appended it addresses
   * the chapter page directly.
   */
  final static String BIBLE_CHAPTER_URL = "/de/wol/b/r10/lp-x/Rbi8/X/1986";
  /**
   * Count of book indices not yet handed out, shared by all instances. It is set from the book
   * list size only while it is null, so later constructors continue the same countdown instead of
   * restarting it.
   */
  private static Integer remainingBooks = null;

  /**
   * Each new instance starts its own chain from its constructor, so no reference to the instances
   * is kept.
   */
  public static void loadBible() throws IOException {
    for (int i = 0; i < THREADS; i++) {
      Debug.Print("for " + i);
      new WolBibleContentLoader();
    }

  }

  /**
   * The counter must be set before processNextBook runs, because getNextBookToLoad synchronizes on
   * it and unboxes it.
   */
  private WolBibleContentLoader() throws IOException {
    super();
    checkHttpClient();
    if (remainingBooks == null) {
      remainingBooks = BibleStringParser.BibleBookPathNames.size();
    }

    processNextBook();
  }

  /**
   * The job's completion callback calls this method again, so a chain ends only when
   * getNextBookToLoad returns -1.
   */
  protected void processNextBook() {
    final int nextBook = getNextBookToLoad();
    Debug.Print("load bible process " + nextBook);
    if (nextBook >= 0) {
      CustomBaseAsyncTask job = new CustomBaseAsyncTask() {

        @Override
        protected ArrayList<Object> doInBackground(Integer... params) {
          String nextBookUrl = getBookUrl(nextBook);
          if (nextBookUrl == null) {
            Debug.Print("skip biblebook +" + nextBook + ", already present");
          } else {
            try {
              publishProgress("loading " + BibleStringParser.BibleBookFullNames.get(nextBook) + "...");

              // One cache writer per book. Each chapter is registered, filled by getChapter
              // through the openedChapter field, and then written. The book's index file is built
              // after all chapters.
              CacheFileRoutines cacheFile = new CacheFileRoutines("bible");
              cacheFile.setCurrentSubBookName("" + nextBook);
              // single-chapter books: load chapter 1 directly instead of reading the chapter list
              if (nextBook == 64 || nextBook == 63 || nextBook == 62 || nextBook == 56 || nextBook == 30) {
                openedChapter = new Chapter("bible", "" + nextBook, "1", "Kapitel 1");
                cacheFile.addChapter(openedChapter);
                getChapter(nextBookUrl + "/1", openedChapter);
                cacheFile.addCurrentChapter2File();
              } else {
                ArrayList<String> chapterURLs = getChapters(nextBookUrl);
                Debug.Print("chapters " + chapterURLs);

                // The i-th link in page order becomes chapter i+1; getChapters has already checked
                // that the link texts match this numbering.
                for (int i = 0; i < chapterURLs.size(); i++) {
                  openedChapter = new Chapter("bible", "" + nextBook, "" + (i + 1), "Kapitel " + (i + 1));
                  cacheFile.addChapter(openedChapter);

                  getChapter(chapterURLs.get(i), openedChapter);
                  cacheFile.addCurrentChapter2File();
                }
              }
              cacheFile.buildChapterIndexFile();

            } catch (XmlPullParserException e) {
              e.printStackTrace();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          return null;
        }

        @Override
        protected void actionOnPostExecute(ArrayList<Object> result) {
          processNextBook();
        }

      };
      job.execute(0, "", true);
    }
  }

  /**
   * Decrements first and returns the new value, so with N books the first call gives N-1 and the
   * last gives 0; after that every call returns -1.
   */
  protected int getNextBookToLoad() {
    synchronized (remainingBooks) {
      if (remainingBooks > 0) {
        remainingBooks--;
        return remainingBooks;
      }
      return -1;
    }
  }

  /**
   * Returns null when the book's chapter index file already exists, so that book is skipped. The
   * path uses the 1-based book number: index 0 gives BIBLE_URL + "/1". The single-chapter books
   * use BIBLE_CHAPTER_URL.
   */
  protected String getBookUrl(int bookIndex) {
    // Example: index 30 yields BIBLE_CHAPTER_URL + "/31", and the job then appends "/1"; index 5
    // yields BIBLE_URL + "/6", which is read as a chapter list.
    return ReaderWriterRoutines.fileExists(ReaderWriterRoutines.getFilePath_ChapterIndex("bible", "" + bookIndex, true)) ? null : 
      (bookIndex == 64 || bookIndex == 63 || bookIndex == 62 || bookIndex == 56 || bookIndex == 30 ? BIBLE_CHAPTER_URL + "/" + (bookIndex + 1) : BIBLE_URL + "/" + (bookIndex + 1));
  }

  /**
   * Only li elements whose class is exactly "chapter" count, and every other child is skipped.
   * Each link's text must be the next chapter number, so links must run 1, 2, 3 without gaps; a
   * mismatch throws, and non-numeric text makes parseInt throw. The stream is closed even when
   * parsing fails.
   */
  protected ArrayList<String> getChapters(String url) throws XmlPullParserException, IOException {
    BufferedInputStream reader = initReader(url);
    try {
      final BaseReadXml xmlParser = initParser(reader);
      xmlParser.stepInToTag("div", "id", "content");
      xmlParser.stepInToTag("ul", "class", "chapters");
      XmlPullParser parser = xmlParser.getParser();
      String ns = parser.getNamespace();

      String name;
      String clazz;
      ArrayList<String> chapterURLs = new ArrayList<String>();
      while (parser.nextTag() != XmlPullParser.END_TAG) {
        name = parser.getName();
        if (name.equals("li")) { 
          clazz = parser.getAttributeValue(ns, "class");
          if (clazz == null || !clazz.equals("chapter")) {
            xmlParser.skip();
            continue;
          }
        } else {
          xmlParser.skip();
          continue;
        }
        
        while (parser.nextTag() != XmlPullParser.END_TAG) {
          name = parser.getName();
          if (name.equals("a")) {
            String chapterUrl = parser.getAttributeValue(ns, "href");
            if (Integer.parseInt(parser.nextText().trim()) != chapterURLs.size() + 1) {
              throw new XmlPullParserException("parse chapter urls: chapterindex missmatch " + chapterUrl);
            }
            chapterURLs.add(chapterUrl);
            continue;  // nextText() already consumed the end tag, so no skip()
          }
          xmlParser.skip();
        }
      }
      xmlParser.closeParser();
      return chapterURLs;
    } finally {
      reader.close();
    }
  }


  /**
   * Reads only the child divs of the "document bible" div whose class starts with "par", and
   * within those only p elements. Verse paragraphs are created and added to openedChapter by
   * parseContentTag when verse spans appear.
   */
  protected void getChapter(String url, Chapter openedChapter) throws XmlPullParserException, IOException {
    Debug.Print("parse chapter " + url);
    BufferedInputStream reader = initReader(url);
    try {
      BaseReadXml xmlParser = initParser(reader);
      Debug.Print("parse chapter start");
      xmlParser.stepInToTag("div", "class", "document bible");
      XmlPullParser parser = xmlParser.getParser();
      String ns = parser.getNamespace();

      String name;
      String clazz;
      while (parser.nextTag() != XmlPullParser.END_TAG) {
        if (parser.getName().equals("div")) { 
          clazz = parser.getAttributeValue(ns, "class");
          if (clazz == null || !clazz.startsWith("par")) {
            xmlParser.skip();
            parser.require(XmlPullParser.END_TAG, ns, "div");
            continue;
          }
        } else {
          xmlParser.skip();
          continue;
        }
        name = parser.getName();

        while (parser.nextTag() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
          name = parser.getName();
          if (name.equals("p")) {
            // openedParagraph is a field that persists across p elements and chapters. A later p
            // adds a newline to the current paragraph so its text starts on a new line. Text
            // before the first verse span goes into a Paragraph that is not added to any chapter.
            if (openedParagraph == null) {
              openedParagraph = new Paragraph();
            } else if (!openedParagraph.Text.endsWith("\n")) {
              openedParagraph.Text += "\n";
            }
            parseParagraph(parser);
            parser.require(XmlPullParser.END_TAG, ns, "p");
          } else {
            Debug.Print("skip " + name);
            skipTag(parser);
          }
        }
        parser.require(XmlPullParser.END_TAG, ns, "div");
      }
      xmlParser.closeParser();
    } finally {
      reader.close();
    }
  }

  /**
   * Returning "" makes content of type -1 add no text while still consuming its tags.
   */
  @Override
  protected String parseParagraphContent(XmlPullParser parser) throws XmlPullParserException, IOException {
    String paragraphText;
    // content type -1 (paragraph class "ss") is skipped
    if (openedParagraph.ContentTyp.intValue() == -1) {
      paragraphText = "";
      Debug.Print("skip ContentTyp == -1");
      skipTag(parser);
    } else {
      paragraphText = super.parseParagraphContent(parser);
    }
    return paragraphText;
  }

  /**
   * A span whose class starts with "dv" or "dc" starts a new verse paragraph. Its number is the
   * part of the id after the last underscore: an id ending in "_12" gives 12, and the paragraph is
   * stored in openedChapter under that number. The span's content is then parsed like paragraph
   * content, and the parser must stop on the closing span tag.
   */
  @Override
  protected String parseContentTag(XmlPullParser parser) throws XmlPullParserException, IOException {
    String paragraphText;
    if (parser.getName().equals("span")) {
      String spanText = "";
      String attributeValue = parser.getAttributeValue(ns, "class");
      if (attributeValue != null && (attributeValue.startsWith("dv") || attributeValue.startsWith("dc"))) {
        // dv = versenumber, dc == chapternumber
        Debug.Print("extracted " + openedParagraph.Text);
        openedParagraph = new Paragraph();
        String id = parser.getAttributeValue(ns, "id");
        openedParagraph.ParagraphInternalNumber = Integer.parseInt(id.substring(id.lastIndexOf('_') + 1));
        openedParagraph.ContentTyp = CacheFileRoutines.CONTENTTYPE_PARAGRAPHTEXT;
        // An id ending in "_-3" parses to -3 and is rejected here; a non-numeric suffix already
        // fails in parseInt.
        if (openedParagraph.ParagraphInternalNumber < 0) {
          throw new XmlPullParserException("parse chapter: no paragraph number found");
        }
        openedChapter.addParagraph(openedParagraph.ParagraphInternalNumber, openedParagraph);
      }
      spanText += parseParagraphContent(parser);
      paragraphText = spanText;
      parser.require(XmlPullParser.END_TAG, ns, "span");
    } else {
      paragraphText = super.parseContentTag(parser);
    }

    return paragraphText;
  }

  /**
   * Class "ss" maps to -1, the type that parseParagraphContent skips; every other class counts as
   * ordinary paragraph text.
   */
  @Override
  protected Integer getParagraphTyp(String clazz) {
    return clazz.equals("ss") ? Integer.valueOf(-1) : CacheFileRoutines.CONTENTTYPE_PARAGRAPHTEXT;
  }

  /**
   * A link without a class contributes its inner text. Links of class "mr" or "fn" are skipped and
   * contribute nothing, and any other class throws. In every handled case the parser must end on
   * the closing a tag.
   */
  @Override
  protected String parseLink(XmlPullParser parser) throws XmlPullParserException, IOException {
    String paragraphText;
    String tagText = "";
    String findLinkClazz = parser.getAttributeValue(ns, "class");
    parser.getAttributeValue(ns, "href");
    if (findLinkClazz == null) {
      tagText = parseParagraphContent(parser);
    } else if (findLinkClazz.equals("mr")) {
      skipTag(parser);
    } else if (findLinkClazz.equals("fn")) {
      skipTag(parser);
    } else {
      Debug.printError("unknown link found " + parser.getPositionDescription());
      throw new XmlPullParserException("unknown link found");
    }
    paragraphText = tagText;
    parser.require(XmlPullParser.END_TAG, ns, "a");
    return paragraphText;
  }

}
