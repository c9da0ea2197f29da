package com.selravel.jwhelper;

import android.graphics.Typeface;
import android.net.http.AndroidHttpClient;

import com.selravel.jwhelper.ChapterData.BookLinkData;
import com.selravel.jwhelper.ChapterData.BookLinkList;
import com.selravel.jwhelper.ChapterData.Chapter;
import com.selravel.jwhelper.ChapterData.Paragraph;
import com.selravel.jwhelper.datatypes.MediaDataList;

import java.io.BufferedInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import xmlParsing.BaseReadXml;

/**
 * Handle all communication commands to wol homepage, load content data
 */
public class WolContentLoader {
	/**
	 * The overview parse only starts inside the element div id="content"; stepInToTag is given
	 * these three values.
	 */
	final static String baseTag = "div";
	final static String baseAttributeName = "id";
	final static String baseAttributeValue = "content";
	public static final String BASE_URL = System.getProperty("wol.baseUrl", "https://wol.jw.org");

	protected final static int TYP_BOOK          = 1;
	protected final static int TYP_SUBBOOK       = 2;
	protected final static int TYP_CHAPTER       = 3;

	protected AndroidHttpClient httpClient = null;

	/**
	 * Static, so every loader instance shares one download queue and one background worker.
	 */
	protected static WorkerWebDownload workerWebDownload = new WorkerWebDownload();
	/**
	 * Static image counter shared by all instances, so file names do not repeat within one
	 * process; the first image is saved as 1001.jpg.
	 */
	protected static int MediaFileName = 1000;

	Chapter openedChapter;
	Paragraph openedParagraph;
	String lastBibleBookName = null;
	Integer lastBibleChapter = -1;
	String ns = null;
	BibleStringParser bibleStringParser = new BibleStringParser();

	public WolContentLoader() {
		checkHttpClient();
	}
	
	/**
	 * The client is created lazily and reused until finalize() shuts it down.
	 */
	protected void checkHttpClient() {
		if (httpClient == null) {
			httpClient = ReaderWriterRoutines.getHttpClient(httpClient);
		}
	}
	
	public MediaDataList getBookData() throws IOException, XmlPullParserException {
		return getWolContentData("/de/wol/pref/r10/lp-x?site=desktop&url=/de/wol/lv/r10/lp-x/0", TYP_BOOK);
	}

	public MediaDataList getSubBookData(String URL) throws IOException, XmlPullParserException {
		return getWolContentData(URL, TYP_SUBBOOK);		
	}
	
	public MediaDataList getChapterData(String URL) throws IOException, XmlPullParserException {
		return getWolContentData(URL, TYP_CHAPTER);
	}

	/**
	 * open data stream to WOL service
	 * @param URL path on the wol server
	 * @return reader
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected BufferedInputStream initReader(String URL) throws XmlPullParserException, IOException {
		Debug.Print("WolContentLoader initParser");
		BufferedInputStream reader = ReaderWriterRoutines.getHttpContent(WolContentLoader.BASE_URL + URL, httpClient);
		return reader;
	}

	/**
	 * initializes xml base parser
	 * @param reader
	 * @return pull parser started on top
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected BaseReadXml initParser(BufferedInputStream reader) throws XmlPullParserException, IOException {
		BaseReadXml xmlParser = new BaseReadXml(reader);
		xmlParser.setTyp(BaseReadXml.SOURCETYPE_HTML);
		// ns is read once per parse, and every require() call in this class uses it.
		ns = xmlParser.getParser().getNamespace();
		return xmlParser;
	}

	/**
	 * Read data from wol server for content overview
	 * @param URL
	 * @param Typ
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public MediaDataList getWolContentData(String URL, int Typ) throws IOException, XmlPullParserException {
		checkHttpClient();
		Debug.Print("WOL get ChapterData " + httpClient);
		MediaDataList result = new MediaDataList();

		BufferedInputStream reader = initReader(URL);
		try {
			BaseReadXml xmlParser = initParser(reader);
			XmlPullParser parser = xmlParser.getParser();

			//advance parser to requested hierarchy - probably test if we are already there?
			xmlParser.stepInToTag(baseTag, baseAttributeName, baseAttributeValue);

			//assume parser now in base
			parser.require(XmlPullParser.START_TAG, ns, WolContentLoader.baseTag);
			//check for every list element in
			while (xmlParser.stepInToTag("li", "role", "presentation")) {
				// The expected nesting is li role="presentation" > a href > li class="title". Each
				// level is closed with stepOutToTag() plus a require() on its end tag.
				parser.require(XmlPullParser.START_TAG, ns, "li");
				String Title, InternalName, SubURL;
				while (xmlParser.stepInToTag("a", "href", null)) {
					parser.require(XmlPullParser.START_TAG, ns, "a");
					SubURL = xmlParser.getAttribute("href");
					//found link
					while (xmlParser.stepInToTag("li", "class", "title")) {
						Title = xmlParser.readText();
						Debug.Print("found2 " + SubURL + " " + Title + " ");
						// Example: "Genesis (ge)" gives the internal name "ge-x" and the title
						// "Genesis " (the space before the bracket stays).
						if (Typ == TYP_SUBBOOK && Title.endsWith(")")) { //id in bracket to easy select book and Title
							// makeInternalName drops underscores and every character that is not a
							// word character, digit, German umlaut, '+' or '-'. Example: "Gen_1 (a)"
							// becomes "Gen1a".
							InternalName = makeInternalName(Title.substring(Title.lastIndexOf('(') + 1, Title.lastIndexOf(')')));
							InternalName += "-x";
							Title = Title.substring(0, Title.lastIndexOf('('));
							result.add(SubURL, Title, InternalName.trim());
						} else if (Typ == TYP_CHAPTER) {
							//remove leading chapter numbering from title
							if (Title.length() > 7 && Title.substring(3, 8).contains(".")) {
								// Example: in "Kap 12. Anfang", chars 3..7 are " 12. ", so the title
								// becomes "Anfang".
								Title = Title.substring(Title.indexOf('.', 3) + 1).trim();
							} else if (Title.length() > 6 && Title.substring(0, 4).contains("/")) {
								// Example: "1/2 Anfang" becomes "Anfang". With no space at all,
								// indexOf gives -1 and the whole title is kept.
								Title = Title.substring(Title.indexOf(' ') + 1).trim();
							}
							InternalName = makeInternalName(Title);
							result.add(SubURL, Title, InternalName);
						} else {
							//1 standard -> choose by name
							if (!Title.equals("Bibel") && !Title.startsWith("Index") && !Title.startsWith("Täglich")) {
								// For TYP_BOOK, only the entries "Bibel", "Index..." and "Täglich..."
								// are filtered out by name.
								result.add(SubURL, Title, makeInternalName(Title).trim());
							}
						}
						// The parser must end on this li's end tag, or the next stepInToTag search
						// starts from the wrong place.
						xmlParser.stepOutToTag();
						parser.require(XmlPullParser.END_TAG, ns, "li");
					}
					xmlParser.stepOutToTag();
					parser.require(XmlPullParser.END_TAG, ns, "a");
				}
				xmlParser.stepOutToTag();
				parser.require(XmlPullParser.END_TAG, ns, "li");
			}

			xmlParser.closeParser();
			return result;
		} finally {
			reader.close();
		}

	}

	/**
	 * Loads the chapter data into the stored class variable openedChapter
	 * @param SubURL
	 * @param ChapterPrintName
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public Chapter getChapter(String Book, String SubBook, String SubURL, String ChapterPrintName) throws IOException, XmlPullParserException {
		checkHttpClient();

		System.err.println("WOL getChapter: '" + ChapterPrintName + "'");

		// Each call replaces openedChapter, and paragraph ids restart at 1.
		openedChapter = new Chapter(Book, SubBook, makeInternalName(ChapterPrintName), ChapterPrintName);
		Integer ParagraphId = 1;
		BaseReadXml xmlParser = new BaseReadXml(ReaderWriterRoutines.getHttpContent(WolContentLoader.BASE_URL + SubURL, httpClient));
		try {

			xmlParser.setTyp(BaseReadXml.SOURCETYPE_HTML);

			// When either div is missing, the chapter is returned with no paragraphs.
			if (xmlParser.findTag("div", "id", "content") && xmlParser.findTag("div", "class", "par")) {
				XmlPullParser parser = xmlParser.getParser();

				// After each container the parser sits on a closing div. nextTag() then moves to the
				// next sibling start tag, or to the parent's end tag, which ends the loop.
				while (parser.getEventType() != XmlPullParser.END_TAG) {
					openedParagraph = new Paragraph();
					// openedParagraph must be set before parsing, because all the parse helpers write
					// into it.
					openedChapter.addParagraph(ParagraphId, openedParagraph);
					parseParagraphContainer(parser);
					ParagraphId++;
					// nextTag() throws if non-whitespace text sits between paragraph containers.
					parser.nextTag();
				}
			} 
		} finally {
			xmlParser.closeParser();
		}

		Debug.Print("parse chapter fin");
		openedChapter.generateParagraphLinks();
		return openedChapter;
	}


	/**
	 * Remove special signs from string to make it usable
	 * as name in filesystem
	 * @param PrintName
	 * @return
	 */
	public static String makeInternalName(String PrintName) {
		// caution, its is case sensitive!
		return PrintName.replaceAll("[_[^\\w\\d\u00E4\u00FC\u00F6\u00C4\u00DC\u00D6\\+\\-]]","");
	}

	/**
	 * after calling have to work like:
	 * caller calls 'parser.next();' after this method got control (p or div may not be called)!
	 *
	 * @param parser has to be at div.par begin, after call ends at corresponding div close tag
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected void parseParagraphContainer(XmlPullParser parser) throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, ns, "div");

		while (parser.nextTag() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
			// Only p and divs whose class starts with "imageContainer" are parsed. Every other
			// child is consumed whole by skipTag.
			String tagName = parser.getName();

			if (tagName.equals("p")) {
				parseParagraph(parser);
			} else if (tagName.equals("div") && parser.getAttributeValue(ns, "class") != null && parser.getAttributeValue(ns, "class").startsWith("imageContainer")) {
				parseImage(parser);
			} else {
				Debug.Print("skip " + tagName);
				skipTag(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, ns, "div");
		Debug.Print("parseParagraph end");
	}

	/**
	 * after calling have to work like:
	 * caller calls 'parser.next();' after this method got control (p may not be called)!
	 *
	 * @param parser has to be at p begin, after call ends at corresponding p close tag
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected void parseParagraph(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		Debug.Print("parser " + parser);
		parser.require(XmlPullParser.START_TAG, ns, "p");
		String parTyp = parser.getAttributeValue(ns, "class");
		Debug.Print("parser parTyp" + parTyp + " " + openedParagraph);

		// The type is set before the content is parsed, because the sup handling and the later
		// checks depend on it.
		openedParagraph.ContentTyp = getParagraphTyp(parTyp != null ? parTyp : "");
		
		parseParagraphContent(parser);
		Debug.Print("parser3");

		if (openedParagraph.ContentTyp == CacheFileRoutines.CONTENTTYPE_PARAGRAPHTEXT && openedParagraph.ParagraphInternalNumber <= 0) {
			//unset, html style without footnotes
			openedParagraph.ParagraphInternalNumber = 1;
		}
		Debug.Print("endtag p="+parser.getEventType());
		parser.require(XmlPullParser.END_TAG, ns, "p");
		if (openedParagraph.ContentTyp == CacheFileRoutines.CONTENTTYPE_PARAGRAPHQUESTION && openedParagraph.Linked2Paragraph < 0) {
			try {
				// Example: "12, 13. Was ..." gives RawNumber "12,13" and Linked2Paragraph 12;
				// "3-5. ..." gives 3. An empty RawNumber throws NumberFormatException, and the
				// link stays unset.
				String RawNumber = openedParagraph.Text.substring(0, openedParagraph.Text.indexOf('.'))
										.replaceAll("[ .\u00A0]", "");   //search for closing point in name, remove spaces, points and no-break spaces
				int index = RawNumber.indexOf(',');
				if (index == -1) index = RawNumber.indexOf('-');
				if (index == -1) index = RawNumber.indexOf('—');
				if (index == -1) index = RawNumber.length();

				openedParagraph.Linked2Paragraph = Integer.parseInt(RawNumber.substring(0, index));
			} catch (NumberFormatException e) {
				//wrong int...
			} catch (IndexOutOfBoundsException e) { // might occur if no point found
				//change paragraph style to caption
				if (openedParagraph.Text.startsWith("[") && openedParagraph.Text.endsWith("]")) {
					// With no '.', substring(0, -1) throws. A text wrapped in brackets is then
					// retyped as a caption.
					openedParagraph.ContentTyp = CacheFileRoutines.CONTENTTYPE_PARAGRAPHQUESTION_CAPTION;
				}
			}
		}
	}
	
	protected Integer getParagraphTyp(String parTypString) {
		// "ss" and "sd" both map to SUBHEADER_1. Any unknown class maps to CONTENTTYPE_DEFAULT.
		return (parTypString.equals("st")) ? CacheFileRoutines.CONTENTTYPE_MAINSUBHEADER :
			   (parTypString.equals("sa")) ? CacheFileRoutines.CONTENTTYPE_OPENINGCONTENT :
			   (parTypString.equals("sb")) ? CacheFileRoutines.CONTENTTYPE_PARAGRAPHTEXT :
			   (parTypString.equals("sq")) ? CacheFileRoutines.CONTENTTYPE_PARAGRAPHQUESTION :
			   (parTypString.equals("so")) ? CacheFileRoutines.CONTENTTYPE_THINKABOUT :
			   (parTypString.equals("ss")) ? CacheFileRoutines.CONTENTTYPE_SUBHEADER_1 :
			   (parTypString.equals("sd")) ? CacheFileRoutines.CONTENTTYPE_SUBHEADER_1 :
			   (parTypString.equals("sf")) ? CacheFileRoutines.CONTENTTYPE_FOOTNOTE :
			   CacheFileRoutines.CONTENTTYPE_DEFAULT;
	}

	/**
	 * 
	 * @param parser has to be at paragraph content start
	 * @return 
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected String parseParagraphContent(XmlPullParser parser) throws XmlPullParserException, IOException {

		String baseText = "";

		// This moves off the element's start tag. Nested handlers return on their own END_TAG, and
		// the next() call below steps past it. So the loop stops only at this element's closing
		// tag.
		parser.next();
		while (parser.getEventType() != XmlPullParser.END_TAG) {

			int eventTyp = parser.getEventType();
			if (eventTyp == XmlPullParser.TEXT) {
				baseText += addParagraphText(parser.getText());

			} else if (eventTyp == XmlPullParser.START_TAG) {
				baseText += parseContentTag(parser);
			}
			parser.next(); // needed to get START_TAG..
		}
		Debug.Print("parseParagraphContent fin2 " + parser.getPositionDescription());
		return baseText;
	}


	protected String parseContentTag(XmlPullParser parser) throws XmlPullParserException, IOException {
		String tagName = parser.getName();
		Debug.Print("starttag " + tagName);
		String baseText = "";
		if (tagName.equals("a")) {
			baseText += parseLink(parser);
		} else if (tagName.equals("i") || tagName.equals("em") || tagName.equals("b") || tagName.equals("strong")) {
			baseText += parseStyle(parser);
		} else if (tagName.equals("sup")) {
			// A negative number means "not yet found", so only the first sup sets the number and
			// gets styled.
			if (openedParagraph.ParagraphInternalNumber < 0) {
				try {
					String numberString = parser.nextText();
					int start = openedParagraph.Text.length();
					baseText += addParagraphText(numberString);
					openedParagraph.addStyle(Typeface.BOLD, start, openedParagraph.Text.length());
					openedParagraph.ParagraphInternalNumber = Integer.parseInt(numberString.trim());
					Debug.Print("ParagraphInternalNumber found " + openedParagraph.ParagraphInternalNumber);
				} catch (NumberFormatException e) {
					Debug.Print("ParagraphInternalNumber not parseable, skip " + e);
				}
				parser.require(XmlPullParser.END_TAG, ns, "sup");
			} else { //multiple sub tags sounds strange....
				// Later sup text is returned but not appended to openedParagraph.Text.
				baseText += skipTag(parser);
			}
		} else {
			// Unknown inline tags keep their text in the paragraph, but their markup is dropped.
			baseText += addParagraphText(skipTag(parser));
		}

		return baseText;
	}

	protected String parseStyle(XmlPullParser parser) throws XmlPullParserException, IOException {
		int start = -1, type = -1;
		String baseText = "";

		// A null name accepts any start tag; a tag other than i/em/b/strong leaves type and start
		// at -1.
		parser.require(XmlPullParser.START_TAG, ns, null);
		String tagName = parser.getName();
		if (tagName.equals("i") || tagName.equals("em")) {
			type = Typeface.ITALIC;
			start = openedParagraph.Text.length();
		} else if (tagName.equals("b") || tagName.equals("strong")) {
			type = Typeface.BOLD;
			start = openedParagraph.Text.length();
		}
		baseText = parseParagraphContent(parser);
		parser.require(XmlPullParser.END_TAG, ns, null);

		// The range spans all text that the nested content appended, including text from nested
		// tags.
		openedParagraph.addStyle(type, start, openedParagraph.Text.length());

		return baseText;
	}

	/**
	 * Parse the link, if link is footnote add footnote caption
	 * Links not ended with: </code>
	 * parser.next(); throws "ns, attributes expected, END_TAG is current" afterwards
	 * </code>
	 *
	 * @param parser
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected String parseLink(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		//starttag, check attributes
		String baseText = "";
		
		parser.require(XmlPullParser.START_TAG, ns, "a");
		if (parser.getAttributeValue(ns, "href") != null && parser.getAttributeValue(ns, "href").contains("/bc/")) {   //check in bible
			baseText = parseBibleLink(parser);
		} else {
			String link = parser.getAttributeValue(ns, "class");
			if (link != null) {
				// Only class "fn" counts as a footnote. In both branches the link text stays in
				// the paragraph.
				if (link.equals("fn")) {
					openedParagraph.FootnoteCount++;
					Debug.Print("FootnoteCount " + openedParagraph.FootnoteCount);
				}
				baseText += parseParagraphContent(parser);
			} else {
				baseText += parseParagraphContent(parser);
				Debug.printError("link skipped " + parser.getPositionDescription() + ": " + baseText);
			}
		}
		parser.require(XmlPullParser.END_TAG, ns, "a");

		return baseText;
	}

	protected String parseBibleLink(XmlPullParser parser) throws XmlPullParserException, IOException {

		int start = openedParagraph.Text.length();  //do it now, parseParagraphContent may eat following links
		String baseText;
		if (openedParagraph.getSubBookName().startsWith("si-")) {
			//if si (song) start with chapter, create bookname out of chapter name

			//WORKAROUND find si chapter
			Debug.Print("case si chapter ");
			// This branch runs only when the second-to-last char of the paragraph text is '('.
			if (openedParagraph.Text.length() > 5 && openedParagraph.Text.charAt(openedParagraph.Text.length()-2) == '(') {
				String chapter = openedParagraph.getChapterName();
				String bookIndex = "" + chapter.charAt(0);
				// Chars 48..57 are '0'..'9'. Example: chapter "12-..." gives bookIndex "12", and
				// book index 11 is looked up.
				if (chapter.charAt(1) >= 48 && chapter.charAt(1) <= 57) {
					bookIndex += chapter.charAt(1);  // next digit is number
				}
				try {
					lastBibleBookName = BibleStringParser.getSubBookInternalName((Integer.parseInt(bookIndex)-1));
					Debug.Print("case si " + lastBibleBookName);
				} catch (NumberFormatException e) {
					Debug.Print("case si " + bookIndex + " invalid");
				}
			}
			baseText = parseParagraphContent(parser); // followed by si tag??
			if (!"a".equals(parser.getName())) {
				baseText += workarroundSiBook(parser);
			}
			
		} else {
			baseText = parseParagraphContent(parser);
		}
		bibleStringParser.replaceRawString(baseText);
		// The list covers the text range from start to the current end of the paragraph text.
		BookLinkList bookLinkList = bibleStringParser.getResultAsBookLinkList(new BookLinkList(start, openedParagraph.Text.length()));

		if (bookLinkList == null) {
			bookLinkList = new BookLinkList(start, openedParagraph.Text.length());
			bookLinkList.add(new BookLinkData("link could not be found", BookLinkData.LINKDATATYP_DIRECTTEXT));
			Debug.printError("biblelink parse error '" + baseText + "' create dummy");
		}

		if (bookLinkList.size() > 0) {  //can be changed to List in bibleStringParser?
			// The last parsed reference is remembered as the book and chapter for the links that
			// follow.
			lastBibleBookName = bookLinkList.valueAt(bookLinkList.size()-1).LinkedSubBookName;
			lastBibleChapter = Integer.parseInt(bookLinkList.valueAt(bookLinkList.size()-1).LinkedChapterName);
		}

		// Lists are keyed by the current size, so the keys run 0, 1, 2 in the order the links
		// appear.
		openedParagraph.getBookLinkGroupList().put(openedParagraph.getBookLinkGroupList().size(), bookLinkList);

		return baseText;
	}


	/**
	 * Parse an image in paragraph.
	 * Download the image from server (worker-thread) and
	 * add description to chapter data object.
	 * @param parser pull parser activated on top of div class="imageContainer... "
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected void parseImage(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		Debug.Print("parse image");

		String ns = parser.getNamespace();
		parser.require(XmlPullParser.START_TAG, ns, "div");
		String link = null;
		String imageCaption = "";
		int depth = 1;
		// The a and caption divs are consumed by skipTag, so only other nested tags change depth.
		// Depth reaches 0 at the container's own closing div.
		while (depth > 0) {
			parser.nextTag();
			String tagName = parser.getName();
			int eventTyp = parser.getEventType();
			if (eventTyp == XmlPullParser.END_TAG) {
				depth--;
			} else if (eventTyp == XmlPullParser.START_TAG) {
				if (tagName.equals("a")) {
					link = parser.getAttributeValue(ns, "href");
					skipTag(parser);
				} else if (tagName.equals("div") && "caption".equals(parser.getAttributeValue(ns, "class"))) {
					// skipTag returns the concatenated text of the caption div.
					imageCaption = skipTag(parser); // get text => image caption
				} else {
					depth++;
				}
			}

		}

		if (link != null) {
			// The counter goes up before use, so the queued file and the media entry share one
			// name.
			MediaFileName++;
			workerWebDownload.addJob(WolContentLoader.BASE_URL + link, ReaderWriterRoutines.getFilePath_ChapterMedia(
					openedParagraph.getBookName(), openedParagraph.getSubBookName(), openedParagraph.getChapterName(),
					MediaFileName + ".jpg", true));
			System.err.println("image found " + imageCaption + " " + openedChapter + " " + openedParagraph);

			openedChapter.addMediaData(MediaFileName + ".jpg", imageCaption, openedParagraph.getParagraphId());
		}
		parser.require(XmlPullParser.END_TAG, ns, "div");
	}

	/**
	 * Expects begin of new tag, i.e. just call after parser.getEventType() is START_TAG
	 * 
	 * @param parser
	 * @return text contained in the skipped tag
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected String skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Callers must be on a START_TAG; the method returns on its matching END_TAG.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException("at " + parser.getPositionDescription());
		}
		String text = "";
		int depth = 1;
		// Example: <span>a<b>b</b></span> yields "ab" and ends on the closing span.
		while (depth != 0) {

			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				Debug.Print("skip tag " + parser.getName());
				depth++;
				break;
			case XmlPullParser.TEXT:
				text += parser.getText();
			}
		}
		return text;
	}

	/**
	 * Adds text to paragraph text.
	 * Replace &amp;nbsp; with space
	 *
	 * @param appendText
	 * @return appended text
	 */
	protected String addParagraphText(String appendText) {
		// Only the literal text "&nbsp;" is replaced. The converted text is both appended and
		// returned.
		appendText = appendText.replaceAll("&nbsp;"," ");

		openedParagraph.Text += appendText;
		return appendText;
	}


	/**
	 * Workarround for links like '<a href "jw/rsuzzy/si/22-Uzzia">Uzzia</a>-<a>',
	 * Tag links wrongly as end of chapter, causing skipTag to wrongly jump out of search for end tag
	 *
	 * Caution, modifies nearly any xml stream events for the rest!
	 *
	 * @param parser
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected String workarroundSiBook(XmlPullParser parser) throws XmlPullParserException, IOException {
		// With ns set to null, every later require() in this instance skips the namespace check.
		ns = null; //dangerrous, might be better to close and reopen xml reader
		String text = "";
		// At most 50 events are read looking for the closing a; if it is not found, the method
		// throws.
		for (int maxStep = 50; maxStep > 0; maxStep--) {
			if (XmlPullParser.END_TAG == parser.getEventType() && "a".equals(parser.getName())) {
				return text;
			} else {
				if (parser.getEventType() == XmlPullParser.TEXT) {
					text += parser.getText();
				}
				parser.next();
			}
		}
		throw new XmlPullParserException("workarround si-book not working");
	}

	/**
	 * Close http connection on completion.
	 */
	@Override
	protected void finalize() throws Throwable {
		// The loader shuts down the HTTP client it used.
		ReaderWriterRoutines.shutdownHttpClient(httpClient);
		httpClient = null;
		super.finalize();
	}
}
