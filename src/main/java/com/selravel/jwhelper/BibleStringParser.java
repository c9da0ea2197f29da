/*
 * Turns a German Bible reference string, such as "Joh 3:16; 18" or "1. Mose 2,4-7", into
 * BookLinkData entries. replaceRawString trims the text and splitSubLinks cuts it at ';'. Each
 * part goes to parseSubString, which runs parseBibleBookString, parseBibleChapter and
 * parseBibleVerses in that order; each step reads the offsets the previous one stored in an
 * ExtractedData. The fields lastBibleBookIndex, lastBibleChapter and lastBibleStringTyp carry
 * context from part to part, so a part without a book name reuses the previous book and chapter.
 * When a NumberFormatException escapes, the whole string is parsed again after German connective
 * words are turned into punctuation.
 */
package com.selravel.jwhelper;

import com.selravel.jwhelper.ChapterData.BookLinkData;
import com.selravel.jwhelper.ChapterData.BookLinkList;

import java.util.ArrayList;
import java.util.Arrays;

public class BibleStringParser {

	/**
	 * Path names used in links. Index i here and in BibleBookFullNames is the same book, so both
	 * lists must keep the same order and 66 entries.
	 */
	public static final ArrayList<String> BibleBookPathNames = new ArrayList<String>(Arrays.asList("1-mose", "2-mose", "3-mose", "4-mose", "5-mose", "josua", "richter", "ruth", "1-samuel", "2-samuel", "1-Könige", "2-Könige", "1-chronika", "2-chronika", "esra", "nehemia", "esther", "hiob", 
			"psalm", "Sprüche", "prediger", "hohes-lied", "jesaja", "jeremia", "klagelieder", "hesekiel", "daniel", "hosea", "joel", "amos", "obadja", "jona", "micha", "nahum", "habakuk", "zephanja", "haggai", "sacharja", "maleachi", 
			"Matthäus", "markus", "lukas", "johannes", "apostelgeschichte", "Römer", "1-korinther", "2-korinther", "galater", "epheser", "philipper", "kolosser", "1-thessalonicher", "2-thessalonicher", "1-timotheus", "2-timotheus", 
			"titus", "philemon", "Hebräer", "jakobus", "1-petrus", "2-petrus", "1-johannes", "2-johannes", "3-johannes", "judas", "offenbarung"));
	/**
	 * Display names. Lowercased and stripped of spaces they also form the prefix table of
	 * getBaseBookList, and the fixed indices 43 and 65 in findBibleBookIndex depend on this order.
	 */
	public static final ArrayList<String> BibleBookFullNames = new ArrayList<String>(Arrays.asList("1. Mose", "2. Mose", "3. Mose", "4. Mose", "5. Mose", "Josua", "Richter", "Ruth", "1. Samuel", "2. Samuel", "1. Könige", "2. Könige", "1. Chronika", "2. Chronika", "Esra", "Nehemia", "Esther", "Hiob", 
            "Psalm", "Sprüche", "Prediger", "Hohes Lied", "Jesaja", "Jeremia", "Klagelieder", "Hesekiel", "Daniel", "Hosea", "Joel", "Amos", "Obadja", "Jona", "Micha", "Nahum", "Habakuk", "Zephanja", "Haggai", "Sacharja", "Maleachi", "Matthäus", 
            "Markus", "Lukas", "Johannes", "Apostelgeschichte", "Römer", "1. Korinther", "2. Korinther", "Galater", "Epheser", "Philipper", "Kolosser", "1. Thessalonicher", "2. Thessalonicher", "1. Timotheus", "2. Timotheus", "Titus", 
            "Philemon", "Hebräer", "Jakobus", "1. Petrus", "2. Petrus", "1. Johannes", "2. Johannes", "3. Johannes", "Judas", "Offenbarung"));
	/**
	 * Built lazily by getBaseBookList and null until the first book lookup.
	 */
	protected static ArrayList<String> baseBookList = null;
	/**
	 * Values for lastBibleStringTyp: UNKNOWN (1) after a verse part, WHOLECHAPTER (2) after a part
	 * that named only a chapter; the field starts at -1 before any part is parsed.
	 */
	static final Integer STRING_TYP_UNKNOWN = 1;
	static final Integer STRING_TYP_WHOLECHAPTER = STRING_TYP_UNKNOWN+1;
	
	/**
	 * One entry per ';'-separated part in input order, including empty or unparsable parts. It is
	 * recreated by each splitSubLinks call and is null before the first one.
	 */
	protected ArrayList<ExtractedData> foundData;
	String rebuildRawString;
	/**
	 * Context shared across parts and across the retry pass: the book index into
	 * BibleBookPathNames and the chapter of the latest part that set them; -1 means unknown.
	 */
	int lastBibleBookIndex = -1;
	int lastBibleChapter = -1;
	int lastBibleStringTyp = -1;
	
	BibleStringParser() {
	}
	
	BibleStringParser(String RawString) {
		replaceRawString(RawString, false);
	}
	/**
	 * Seeds the context so that a string like "18" can refer to an earlier book and chapter.
	 * lastBibleBook is a path name such as "johannes" and becomes -1 if it is not in the list.
	 * lastBibleChapter must not be null, because it is unboxed into an int.
	 */
	BibleStringParser(String RawString, String lastBibleBook, Integer lastBibleChapter) {
	Debug.Print("new parser " + RawString + " last " + lastBibleBook);
	if (lastBibleBook != null) {
		this.lastBibleBookIndex = BibleBookPathNames.indexOf(lastBibleBook);
	}
	Debug.Print("new parser 2");
	this.lastBibleChapter = lastBibleChapter;
	Debug.Print("new parser 3");
	replaceRawString(RawString, false);
	}
	
	/**
	 * Appends every link of every part, in part order, to the given list and returns that same
	 * list. foundData must already exist, so replaceRawString has to have run first.
	 */
	public BookLinkList getResultAsBookLinkList(BookLinkList bookLinkList) {
		ExtractedData item;
		for (int i=0; i<foundData.size(); i++) {
			item = foundData.get(i);
			for (int j=0; j<item.bookLinkList.size(); j++) {
				Debug.Print("parsed add " + item.bookLinkList.valueAt(j));
				bookLinkList.add(item.bookLinkList.valueAt(j));
			}
			
		}
		return bookLinkList;
	}
	
	/**
	 * The trimmed input, rewritten in extended mode; dataRawStart and dataRawEnd index into it.
	 */
	String baseRawString = "";
	public void replaceRawString(String ExtendedRawString) {
		replaceRawString(ExtendedRawString, false);
	}
	/**
	 * Parses the string and replaces any earlier result. A NumberFormatException in the first pass
	 * triggers one second pass with ExtendedAnalysis true. A failure in that pass is swallowed,
	 * leaving the parts already added to foundData.
	 */
	public void replaceRawString(String ExtendedRawString, boolean ExtendedAnalysis) {
		// extract all important strings or Char...
		if (ExtendedAnalysis) {
			ExtendedRawString = ExtendedRawString.replace("und", ",");
			ExtendedRawString = ExtendedRawString.replace("bis", "-");
			ExtendedRawString = ExtendedRawString.replace("oder", ";");
			// "Verse" must be replaced before "Vers"; the other order would turn "Verse 5" into
			// ":e 5".
			ExtendedRawString = ExtendedRawString.replace("Verse", ":");
			ExtendedRawString = ExtendedRawString.replace("Vers", ":");
			// With the replacements above, "Kapitel 3 Vers 16" becomes "3 : 16" once trimmed.
			ExtendedRawString = ExtendedRawString.replace("Kapitel", "");
		}
		ExtendedRawString = ExtendedRawString.trim();
		Debug.Print("replace rawstring " + ExtendedRawString + " last was " + lastBibleBookIndex + " " + lastBibleChapter);
		baseRawString = ExtendedRawString;
		try {
			splitSubLinks(ExtendedAnalysis);
		}
		catch (NumberFormatException ex) {
			// The guard ends the recursion: the retry passes true, so a second failure stops here.
			if (!ExtendedAnalysis) {
				Debug.Print("bible string parse with error, try second time with extended analysis");
				replaceRawString(ExtendedRawString, true);
			}
		}
		Debug.Print("extended");
	}
	

	public String getRebuildRawString() {
		return this.rebuildRawString;
	}
	/**
	 * Gives each part between ';' characters to parseSubString, then the tail after the last ';'
	 * (the whole string when there is none). A StringIndexOutOfBoundsException from any part skips
	 * the remaining parts but keeps those already in foundData.
	 */
	protected void splitSubLinks(boolean ExtendedAnalysis) {
		int shiftStartIndex = 0;
		int splitFindIndex;
		int subLinkEndIndex;
		foundData = new ArrayList<ExtractedData>();
		try {
			while ((splitFindIndex = baseRawString.indexOf(';', shiftStartIndex)) >= 0) {
				subLinkEndIndex = splitFindIndex;
				// In extended mode, a part whose '-' is followed later by ':' is read as two
				// references: "Joh 3:10-Joh 7:20;" yields "Joh 3:10" and "Joh 7:20". This split
				// applies only to parts ending in ';', not to the tail.
				if (ExtendedAnalysis) {
					// find additional '-' (means link to other book)
					String subString = baseRawString.substring(shiftStartIndex, subLinkEndIndex);
					int dashIndex = subString.indexOf('-');
					if (dashIndex != -1) {
						// check if ':' is available -> so its a linked item: Joh 3,10-Joh 7,20
						int colonIndex = subString.indexOf(":", dashIndex);
						if (colonIndex != -1) {
							// split at '-'
							parseSubString(shiftStartIndex, shiftStartIndex + dashIndex, ExtendedAnalysis);
							
							shiftStartIndex = shiftStartIndex + dashIndex + 1;
						}
						// else ignore and use whole substring
					}
				}
				
				parseSubString(shiftStartIndex, subLinkEndIndex, ExtendedAnalysis);

				shiftStartIndex = splitFindIndex + 1;
			}
			
			// process rest
			subLinkEndIndex = baseRawString.length();
			parseSubString(shiftStartIndex, subLinkEndIndex, ExtendedAnalysis);
		}
		catch (StringIndexOutOfBoundsException ex) {
			Debug.Print("splitSubLinks, last part not valid " + ex.getCause());
		}
	}
	
	/**
	 * The part is registered in foundData before parsing, so even a part that yields no link keeps
	 * its slot; later steps fill the same ExtractedData.
	 */
	private void parseSubString(int startIndex, int subLinkEndIndex, boolean ExtendedAnalysis) {
		ExtractedData subData = new ExtractedData();
		subData.dataRawStart = startIndex;
		subData.dataRawEnd = subLinkEndIndex;
		foundData.add(subData);
		
		// ignore witespaces, '(', ')' +%^...
		
		while (subData.dataRawStart < subData.dataRawEnd && !isCharOrNumber(baseRawString.charAt(subData.dataRawStart))) {
			subData.dataRawStart++;
		}
		if (subData.dataRawStart == subData.dataRawEnd) {
			return; // an empty part yields nothing
		}
		// check if bookname is found
		if (isChar(baseRawString.charAt(subData.dataRawStart)) || (isNumber(baseRawString.charAt(subData.dataRawStart)) && (baseRawString.length() > (subData.dataRawStart+1)) && baseRawString.charAt(subData.dataRawStart+1) == '.')) {
			// can be a new book
			if (parseBibleBookString(subData)) {
				// A part starts with a book when its first character is a letter, or a digit
				// followed by '.' as in "1. Mose"; a plain number such as "18" goes to the
				// last-book branch. Each step runs only if the previous one succeeded.
				if (parseBibleChapter(subData)) {
					parseBibleVerses(subData, ExtendedAnalysis);
				}
			}
		}
		else if (lastBibleBookIndex >= 0) {
			// no new book, either same book and chapter or new chapter or else expect versString
			subData.bookIndex = lastBibleBookIndex; // assume last book
			// bookEndIndex and chapterEndIndex are still 0 here, so parsing starts at the part's
			// first character. With ':' the part is read as chapter:verses, so "4:2" after "Joh
			// 3:16" gives Johannes 4:2.
			if (baseRawString.substring(subData.dataRawStart, subData.dataRawEnd).contains(":")) {
				// as there is a ":" its assumed that new chapter follows
				if (parseBibleChapter(subData)) {
					parseBibleVerses(subData, ExtendedAnalysis);
				}
			}
			else {
				// its assumed that no new chapter
				if (lastBibleStringTyp == STRING_TYP_WHOLECHAPTER) {
					// ok chapter is given in string, parse
					if (parseBibleChapter(subData)) {
						// After a whole-chapter part, a bare number is also a chapter: "Joh 3; 5"
						// yields whole chapters 3 and 5 of Johannes.
						parseBibleVerses(subData, ExtendedAnalysis);
					}
				}
				else {
					// whole chapter was not linked earlier, so keep chapter and parse string
					subData.chapter = lastBibleChapter;
					parseBibleVerses(subData, ExtendedAnalysis);
				}
			}
		}
	}
	
	/**
	 * Reads the book name at the start of the part and stores its index. It returns false only
	 * when neither the name nor a fallback to the last book gives an index; on success the index
	 * also becomes lastBibleBookIndex.
	 */
	protected boolean parseBibleBookString(ExtractedData ResultData) {
		int findIndex=2;
		boolean valid = false;

		String subString = baseRawString.substring(ResultData.dataRawStart, ResultData.dataRawEnd);
		subString = subString.toLowerCase();
		
		if (subString.length() >= 1) {
			try {
				
				// A leading digit means a numbered book, so the scan starts at index 3, past "1.
				// "; otherwise it starts at 2.
				if (subString.charAt(0) >= '0' && subString.charAt(0) <= '9') {
					// '2.' e.g.
					findIndex = 3;
				}
				// The name ends at the first character outside a–z found below index 20, e.g. "joh
				// 3:16" gives 3. Characters before findIndex are not checked, so "röm 8:1" still
				// gives 3. If the part ends first, the catch sets bookEndIndex to its length; if
				// no end is found below 20, bookEndIndex keeps its earlier value.
				for (int i=findIndex; i<20; i++) {
					if (subString.charAt(i) < 'a' || subString.charAt(i) > 'z') {
						ResultData.bookEndIndex = i;
						break;
					}
				}
			}
			catch (StringIndexOutOfBoundsException e) {
				ResultData.bookEndIndex = subString.length();
			}
			
			int resultIndex = 0;
			// Spaces and no-break spaces are removed to match the space-free base list, so "1.
			// joh" becomes "1.joh", which gives 61.
			int bookIndex = findBibleBookIndex(subString.substring(0, ResultData.bookEndIndex).replaceAll("[ \u00A0]", ""));
			// An unknown name with a known last book counts as no book at all: bookEndIndex 0
			// makes chapter parsing start at the part's beginning.
			if ((bookIndex == -1) && (lastBibleBookIndex >= 0)) {
				// unknown book name, fall back to last book
				resultIndex = lastBibleBookIndex;
				ResultData.bookEndIndex = 0;
			}
			else {
				resultIndex = bookIndex;
			}
			ResultData.bookIndex = resultIndex;
			Debug.Print("found bookindex: " + resultIndex);
			if (ResultData.bookIndex >= 0) {
				lastBibleBookIndex = ResultData.bookIndex;
				valid = true;
			}
		}
		return valid;
	}

	/**
	 * Stores the first run of digits at or after bookEndIndex as the chapter, with its offsets:
	 * "joh 3:16" gives chapter 3, chapterStartIndex 4 and chapterEndIndex 5. A letter after the
	 * digits, as in "11a", just ends the number. On success lastBibleChapter is updated.
	 */
	public boolean parseBibleChapter(ExtractedData ResultData) {
		boolean valid = false;
		ResultData.chapter = -1;
		String subString = baseRawString.substring(ResultData.dataRawStart, ResultData.dataRawEnd);
		try {
			// parse kapitel number
			ResultData.chapterStartIndex = ResultData.bookEndIndex;
			while (!isNumber(subString.charAt(ResultData.chapterStartIndex))) {
				ResultData.chapterStartIndex++;
				// If no digit follows, the scan runs off the end and the substring below throws
				// StringIndexOutOfBoundsException; this returns false with chapter -1.
				if (ResultData.chapterStartIndex >= subString.length()) {
					break;
				}
			}
			ResultData.chapterEndIndex = ResultData.chapterStartIndex;
			do {
				// parse to end of number
				ResultData.chapterEndIndex++;
				if (ResultData.chapterEndIndex >= subString.length()) {
					break;
				}
			} while (isNumber(subString.charAt(ResultData.chapterEndIndex)));
			if (ResultData.chapterStartIndex < ResultData.chapterEndIndex) {
				// chapterstring is a-la 11 or 11a
				try {
					// Only digits reach this parse, so it fails only for numbers beyond int range.
					ResultData.chapter = Integer.parseInt(subString.substring(ResultData.chapterStartIndex, ResultData.chapterEndIndex));
				} catch (NumberFormatException e) {
					// e.g. chapter is a.
					Debug.Print("no chapter found (NumberFormatException)");
					return valid;
				}
			}
		} catch (StringIndexOutOfBoundsException e) {
			// e.g. only book with right firstName is entered but no chapter
			ResultData.chapter = -1;
			Debug.Print("no chapter found (StringIndexOutOfBoundsException)");
			return valid;
		}

		Debug.Print("found chapter: " + ResultData.chapter);

		lastBibleChapter = ResultData.chapter;

		return true;
	}

	
	/**
	 * Turns the text after chapterEndIndex into links for this part's book and chapter, and sets
	 * lastBibleStringTyp for the next part. NumberFormatExceptions in the cross-chapter and
	 * two-piece forms are not caught here; they reach replaceRawString. The method returns true on
	 * every path that ends normally.
	 */
	public boolean parseBibleVerses(ExtractedData ResultData, boolean ExtendedAnalysis) {
		Debug.Print("parseBibleVerses " + ResultData);
		String StrVers = baseRawString.substring(ResultData.dataRawStart, ResultData.dataRawEnd);
		StrVers = StrVers.substring(ResultData.chapterEndIndex);
		
		int pointer = 0;
		try {
			while (!isNumber(StrVers.charAt(pointer))) {
				pointer++;
			}
		}
		catch (IndexOutOfBoundsException e) {
			// no number is following, so assume whole chapter
			Debug.Print("Vers not found, assume whole chapter " + StrVers);
			// WHOLECHAPTER makes a following bare number count as a chapter in parseSubString.
			lastBibleStringTyp = STRING_TYP_WHOLECHAPTER; // chapter is important now
			ResultData.bookLinkList.add(new BookLinkData("bible", BibleBookPathNames.get(ResultData.bookIndex), "" + ResultData.chapter, 1, BibleHandlingRoutines.VERS_CHAPTER_END)); // assume the chapter's last vers
			return true;
		}
		
		StrVers = StrVers.substring(pointer, StrVers.length());
		
		String subString = "";
		Integer StartVers = -1;
		Integer EndVers = -1;
		// Removes spaces and the letters a, b and c, so "16b" becomes "16" and "3 - 5" becomes
		// "3-5".
		StrVers = StrVers.replaceAll("[abc ]", "");
		int indexKomma = StrVers.indexOf(',');
		int indexDash = StrVers.indexOf('-');
		// A single verse: "16" gives 16 to 16. If parsing fails, "V." and one trailing non-digit
		// are removed and it is tried again, so "16f" gives 16; if that also fails, a "dummy" link
		// with zeros is added.
		if ((indexKomma == -1) && (indexDash == -1)) {
			// parse the last entry without komma or -
			Debug.Print("parse no komma/dash ");
			try {
				StartVers = Integer.parseInt(StrVers);
				EndVers = StartVers;
				ResultData.bookLinkList.add(new BookLinkData("bible", BibleBookPathNames.get(ResultData.bookIndex), "" + ResultData.chapter, StartVers, EndVers));
			} catch (NumberFormatException e) {
				// maybe single string and vers without any additional parameter (also allow e.g. 'V.8')
				StrVers = StrVers.replace("V.", "");
				StrVers = StrVers.trim();
				if (!isNumber(StrVers.charAt(StrVers.length()-1))) {
					// remove last char, its a,b,c
					StrVers = StrVers.substring(0, StrVers.length()-1);
				}
				try {
					StartVers = Integer.parseInt(StrVers);
					EndVers = StartVers;
					ResultData.bookLinkList.add(new BookLinkData("bible", BibleBookPathNames.get(ResultData.bookIndex), "" + ResultData.chapter, StartVers, EndVers));
				} catch (NumberFormatException e2) {
					Debug.Print("not parseable CaseA, insert dummy " + StrVers);
					ResultData.bookLinkList.add(new BookLinkData("bible", "dummy", "0", 0, 0));
				}
			}
		}
		else if ((indexKomma != -1) && (indexDash == -1)){
			// parse only komma (e.g. 10,11,54)
			try {
				// Pairs neighbours: a verse directly followed by its successor becomes a two-verse
				// range, and other verses stand alone. "10,11,54" gives 10-11 and 54-54;
				// "10,11,12" gives 10-11 and 12-12, because a pair closes after two verses.
				int tempStart = 0;
				do {
					subString = StrVers.substring(tempStart, indexKomma);
					subString = skipToFirstNumber(subString);
					Debug.Print("handle single vers " + subString);
					if (subString.length() > 0) {
						int tempVers = Integer.parseInt(subString);
						if (StartVers == -1) {
							// save start vers
							StartVers = tempVers;
						}
						else {
							// second vers
							if (tempVers == (StartVers + 1)) {
								// is continuing, create list entry
								ResultData.bookLinkList.add(new BookLinkData("bible", BibleBookPathNames.get(ResultData.bookIndex), "" + ResultData.chapter, StartVers, tempVers));
								StartVers = -1;
							}
							else {
								// new start, write last vers
								ResultData.bookLinkList.add(new BookLinkData("bible", BibleBookPathNames.get(ResultData.bookIndex), "" + ResultData.chapter, StartVers, StartVers));
								StartVers = tempVers;
							}
						}
					}
					// After the last ',' indexKomma becomes the string length, so the final verse
					// is read to the end.
					tempStart = indexKomma + 1;
					indexKomma = StrVers.indexOf(',', tempStart);
					if (indexKomma == -1) {
						indexKomma = StrVers.length();
					}
					
				} while (tempStart < StrVers.length());
				if (StartVers != -1) {
					ResultData.bookLinkList.add(new BookLinkData("bible", BibleBookPathNames.get(ResultData.bookIndex), "" + ResultData.chapter, StartVers, StartVers));
				}
			} catch (NumberFormatException e) {
				Debug.printError("vers not parseable " + e.getCause());
			}
		}
		else if (indexDash != -1){
			// parse '-'
			Debug.Print("parse '-' ");
			// A plain range "12-14" gives 12 to 14. Any other text after the '-' makes the second
			// parse throw, and the catch handles it.
			try {
				// a-la. 12-14
				StartVers = Integer.parseInt(StrVers.substring(0, indexDash));
				EndVers = Integer.parseInt(StrVers.substring(indexDash+1, StrVers.length()));
				ResultData.bookLinkList.add(new BookLinkData("bible", BibleBookPathNames.get(ResultData.bookIndex), "" + ResultData.chapter, StartVers, EndVers));
			}
			catch (NumberFormatException e) {
				// e.g. 1-2:5 || 16-31,33-35
				int indexRefChapter = StrVers.indexOf(':', indexDash);
				// A cross-chapter range: "1-4:5" in chapter 3 gives chapter 3 from verse 1 to its
				// end, plus chapter 4 verses 1 to 5.
				if (indexRefChapter != -1) {
					// it is '1-2:5', range reaching into the next chapter
					StartVers = Integer.parseInt(StrVers.substring(0, indexDash)); // missuse StartVers
					ResultData.bookLinkList.add(new BookLinkData("bible", BibleBookPathNames.get(ResultData.bookIndex), "" + ResultData.chapter, StartVers, BibleHandlingRoutines.VERS_CHAPTER_END)); // whole rest of chapter
					
					// chapter number after '-' has to be a number
					int nextChapter = Integer.parseInt(StrVers.substring(StrVers.indexOf('-') + 1, StrVers.indexOf(':')));
					
					int tempStart = 1;
					int tempEnd = Integer.parseInt(StrVers.substring(StrVers.indexOf(':')+1, StrVers.length()));
					ResultData.bookLinkList.add(new BookLinkData("bible", BibleBookPathNames.get(ResultData.bookIndex), "" + nextChapter, tempStart, tempEnd));
					
				}
				else {
					// it is e.g. '16-31,33-35', '16-31,33' or '5,16-18' -> we build 2 separate entries
					indexKomma = StrVers.indexOf(',');
					if (indexKomma != -1) {
						StartVers = Integer.parseInt(StrVers.substring(0, Math.min(indexDash, indexKomma)));
						int tempEnd = Integer.parseInt(StrVers.substring((indexDash < indexKomma) ? indexDash+1 : 0, indexKomma));
						ResultData.bookLinkList.add(new BookLinkData("bible", BibleBookPathNames.get(ResultData.bookIndex), "" + ResultData.chapter, StartVers, tempEnd));
						
						// Either comma-separated piece may be a range or a single verse.
						indexDash = StrVers.indexOf('-', indexKomma+1);
						StartVers = Integer.parseInt(StrVers.substring(indexKomma+1, (indexDash != -1) ? indexDash : StrVers.length()));
						tempEnd = (indexDash != -1) ? Integer.parseInt(StrVers.substring(indexDash+1, StrVers.length())) : StartVers;
						ResultData.bookLinkList.add(new BookLinkData("bible", BibleBookPathNames.get(ResultData.bookIndex), "" + ResultData.chapter, StartVers, tempEnd));
					}
					else {
                        Debug.printError("vers not parseable " + e.getCause());
					}
				}
			}
		}
		else {
			System.err.println(StrVers+" could not be decoded!");
		}
				
		// A verse part resets the type, so a bare number in the next part is read as a verse of
		// lastBibleChapter.
		lastBibleStringTyp = STRING_TYP_UNKNOWN;	// chapter is NOT important now
		return true;
	}
	
	/**
	 * Returns the index of the first base name that starts with BookString, so list order settles
	 * shared prefixes: "jo" gives 5 (Josua), not Johannes. Input shorter than two characters gives
	 * -1.
	 */
	protected static int findBibleBookIndex(String BookString) {
		if (BookString.length() >= 2) { // for two chars or longer, not only single char
			BookString = BookString.toLowerCase();
			ArrayList<String> bookList = getBaseBookList();
			for(int i=0; i < bookList.size(); i++) {
				if (bookList.get(i).startsWith(BookString)) {	// abbreviation matches start of book name
					return i;
				}

				// add exceptions for abbreviations that are not a prefix of the book name
				if (BookString.startsWith("apg")) {
					return 43; // Apostelgeschichte
				}
				if (BookString.startsWith("offb")) {
					return 65; // Offenbarung
				}
			}
			Debug.printError("findBibleBookIndex " + BookString + " not found");
			return -1; // unexpected
		}
		return -1;
	}
	
	protected boolean isCharOrNumber(char c) {
		return isChar(c) || isNumber(c);
	}
	protected boolean isChar(char c) {
		if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
			return true;
		}
		return false;
	}
	protected boolean isNumber(char c) {
		if (c >= '0' && c <= '9') {
			return true;
		}
		return false;
	}
	
	/**
	 * The input must contain a digit; otherwise charAt throws StringIndexOutOfBoundsException.
	 */
	protected String skipToFirstNumber(String StrRef) {
		int i;
		for (i=0; !isNumber(StrRef.charAt(i)); i++) {
		}
		return StrRef.substring(i);
	}
	
	/**
	 * The accessors below report only the first part. With no parts, a blank ExtractedData makes
	 * them report -1 or an empty name; foundData must already exist.
	 */
	private ExtractedData getFirstEntry() {
		return (foundData.size()>0) ? foundData.get(0) : new ExtractedData();
	}
	public boolean dataValid() {
		ExtractedData firstEntry = getFirstEntry();
		return (firstEntry.bookIndex >= 0 && firstEntry.chapter >= 0);
	}
	public boolean bookFound() {
		ExtractedData firstEntry = getFirstEntry();
		return (firstEntry.bookIndex >= 0);
	}
	public boolean chapterFound() {
		ExtractedData firstEntry = getFirstEntry();
		return (firstEntry.chapter >= 0);
	}
	
	public static String getFullBiblebookName(String PathName) {
		int index = BibleBookPathNames.indexOf(PathName);
		return (index != -1) ? BibleBookFullNames.get(index) : "";
	}
	public static String getFullBiblebookName(Integer BookIndex) {
		return BibleBookFullNames.get(BookIndex);
	}
	public String getFullBiblebookName() {
		ExtractedData firstEntry = getFirstEntry();
		return (firstEntry.bookIndex >= 0) ? BibleBookFullNames.get(firstEntry.bookIndex) : "";
	}
	/**
	 * Call this only when bookFound() is true; an index of -1 makes the list lookup throw
	 * IndexOutOfBoundsException.
	 */
	public String getSubBookInternalName() {
		ExtractedData firstEntry = getFirstEntry();
		return getSubBookInternalName(firstEntry.bookIndex);
	}
	public Integer getBookIndex() {
		ExtractedData firstEntry = getFirstEntry();
		return firstEntry.bookIndex;
	}
	public static String getSubBookInternalName(Integer BookIndex) {
		return BibleBookPathNames.get(BookIndex);
	}
	public String getChapter() {
		ExtractedData firstEntry = getFirstEntry();
		return "" + firstEntry.chapter;
	}
	
	public BookLinkData getBookLinkData() {
		// Carries the book index as text, e.g. "42" for Johannes, with -1 for both verse bounds.
		return new BookLinkData("bible", "" + getBookIndex(), getChapter(), -1, -1);
	}
	public int getBookEndIndex() {
		ExtractedData firstEntry = getFirstEntry();
		return firstEntry.bookEndIndex;
	}
	public int getChapterEndIndex() {
		ExtractedData firstEntry = getFirstEntry();
		return firstEntry.chapterEndIndex;
	}
	
	/**
	 * Keys are the full names lowercased with spaces removed, e.g. "1. Mose" becomes "1.mose", at
	 * the same indices as the source list.
	 */
	protected static ArrayList<String> getBaseBookList() {
		if (baseBookList == null) {
			baseBookList = new ArrayList<String>();
			for (int i=0; i<BibleBookFullNames.size(); i++) {
				String string = BibleBookFullNames.get(i);
				string = string.toLowerCase();
				baseBookList.add(string.replace(" ", ""));
			}
		}
		return baseBookList;
	}
	
	
	/**
	 * dataRawStart and dataRawEnd index baseRawString, while bookEndIndex, chapterStartIndex and
	 * chapterEndIndex are offsets from dataRawStart. bookEndIndex and chapterEndIndex default to
	 * 0, so a part without a book name is parsed from its start.
	 */
	class ExtractedData {	// STRUCT
		int dataRawStart = -1;
		int dataRawEnd = -1;
		int bookEndIndex = 0;		// index where number in string follows
		int chapterStartIndex = -1;
		int chapterEndIndex = 0;
		BookLinkList bookLinkList = new BookLinkList(0, 0);
		
		int bookIndex = -1;
		int chapter = -1;
		
		ExtractedData() {
		}
	}
}
