/*
 * Keeps one chapter of a book in memory and saves it, with its base stylings, linked-book
 * references, user notes and media index, as per-chapter files under the book's directory.
 * loadChapter fills currentChapter from the chapter XML, or from a line-based legacy format when
 * that file can't be read, then reads stylings and builds the paragraph sort order. The
 * linked-book and user-note loaders attach data to paragraphs already in currentChapter, so they
 * must run after the chapter is loaded. A SelectionState holds the active paragraph, link list,
 * link item and user note, and changes to it are sent to registered listeners. Note edits set
 * static unsaved flags and post one delayed save through a Handler, so several edits in that
 * window are written together.
 */
package com.selravel.jwhelper;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.selravel.jwhelper.ChapterData.BaseDataList;
import com.selravel.jwhelper.ChapterData.BaseStyle;
import com.selravel.jwhelper.ChapterData.BookLinkData;
import com.selravel.jwhelper.ChapterData.BookLinkGroupList;
import com.selravel.jwhelper.ChapterData.BookLinkList;
import com.selravel.jwhelper.ChapterData.Chapter;
import com.selravel.jwhelper.ChapterData.Paragraph;
import com.selravel.jwhelper.ChapterData.Style;
import com.selravel.jwhelper.ChapterData.StyleProperties;
import com.selravel.jwhelper.ChapterData.StylingList;
import com.selravel.jwhelper.ChapterData.UserNote;
import com.selravel.jwhelper.ChapterData.UserNoteList;
import com.selravel.jwhelper.ChapterData.UserStyles;
import com.selravel.jwhelper.bookstyleView.BookStyleView;
import com.selravel.jwhelper.bookstyleView.UserNoteDialog;
import com.selravel.jwhelper.datatypes.ContentImageData;
import com.selravel.jwhelper.datatypes.MediaData;
import com.selravel.jwhelper.datatypes.MediaDataList;
import com.example.bibel.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Scanner;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import xmlParsing.ReadXML;
import xmlParsing.WriteXML;

public class CacheFileRoutines {
	/**
	 * Book title stored by checkEnvironment and used as the book part of most file paths; note
	 * writing, media and base-styling reads take the book name from currentChapter instead.
	 */
	protected String BookTitleString;
	/**
	 * Set only through setCurrentSubBookName; loadChapter takes the sub-book as a parameter, while
	 * buildChapterIndexFile reads this field to build the chapter index path.
	 */
	protected String SubBookTitleString;
	
	/**
	 * Only prepares the book directory; currentChapter stays the empty Chapter from the field
	 * initializer until addChapter or loadChapter replaces it.
	 */
	public CacheFileRoutines(String BookTitle)
	{
		checkEnvironment(BookTitle);
	}
	/**
	 * After the directory is prepared, loadChapter reads the chapter unless currentChapter already
	 * holds the requested one; an XmlPullParserException from loading reaches the caller.
	 */
	public CacheFileRoutines(String BookTitle, String SubBookTitle, String ChapterTitle) throws XmlPullParserException
	{
		checkEnvironment (BookTitle);
		
		if (currentChapter.Chapter != ChapterTitle)
			loadChapter (BookTitle, SubBookTitle, ChapterTitle);
	}
	
	/**
	 * The result of mkdirs is ignored, so a directory that already exists is not treated as an
	 * error.
	 */
	private void checkEnvironment (String BookTitle)
	{
		BookTitleString = BookTitle;
		File myFileDir = new File(ReaderWriterRoutines.getFilePath_BookDir(BookTitle, true));
		myFileDir.mkdirs();
	}
	
	public String getCurrentBookName () {
		return BookTitleString;
	}
	
	public String getCurrentSubBookName () {
		return SubBookTitleString;
	}
	
	public void setCurrentSubBookName (String SubBookName) {
		SubBookTitleString = SubBookName;
	}
	
	/**
	 * Delegates to currentChapter, so the result changes whenever a chapter is loaded, added, or
	 * reset to empty at the end of addChapter2File.
	 */
	public String getCurrentChapterName () {
		return currentChapter.getChapterName();
	}
		
	public Chapter getCurrentChapter() {
		return currentChapter;
	}
	
	/**
	 * Replaces the in-memory chapter and registers it in chapterList under its file name and print
	 * name, setting id "0" on the entry at the index addNoDuplicates returns.
	 */
	public void addChapter (Chapter chapter) {
		this.currentChapter = chapter;
		addChapter2Chapterlist (chapter.Chapter, chapter.ChapterPrintName, "0");
	}
	
	/**
	 * Sorted positions run from 0 to getSortedParagraphsCount()-1; getSortedParagraphIdByPosition
	 * maps such a position to the paragraph id that getParagraph takes as key.
	 */
	public int getSortedParagraphsCount () {
		return currentChapter.getSortedParagraphsCount();
	}

	public int getSortedParagraphIdByPosition (Integer Position) {
		return currentChapter.getSortedParagraphIdByPosition(Position);
	}

	public Paragraph getParagraph (Integer ParagraphId) {
		return currentChapter.getParagraph(ParagraphId);
	}
	
	/**
	 * Selecting a bare paragraph sets link list and link item to -1, which the note methods read
	 * as "the paragraph's own notes" rather than a linked book's.
	 */
	public void setParagraphSelected (int ParagraphId) {
		setSelectedLinkedItem(ParagraphId, -1, -1);
	}
	/**
	 * The previous id is read before the state is overwritten, so listeners receive the paragraph
	 * that was selected before this call.
	 */
	public void setSelectedParagraphId (int ParagraphId) {
		Integer previousSelectedParId = getSelectedParagraphId();
		selectionState.activeParagraph = ParagraphId;
		notifySelectionChanged(previousSelectedParId);
	}

	/**
	 * The link fields are written before setSelectedParagraphId so that listeners notified from
	 * there already see the new link list and item.
	 */
	public void setSelectedLinkedItem (Integer ParagraphId, Integer LinkListId, Integer LinkItemId) {
		Debug.Print ("setSelectedLinkedItem "+ParagraphId+" "+LinkListId+" "+LinkItemId);
		selectionState.activeLinkList = LinkListId;
		selectionState.activeLinkItem = LinkItemId;
		setSelectedParagraphId(ParagraphId);
	}
	
	/**
	 * Disables the active user note, optionally saving the note dialog's text into it first.
	 */
    public void setNoUserNoteActive (boolean saveData) {
    	// Note id -1 differs from the active note whenever one is active, so setUserNoteActive
    	// takes its change branch and writes the dialog text before activeUserNote is reset below.
    	if (saveData)
    		setUserNoteActive(selectionState.activeParagraph, selectionState.activeLinkList, selectionState.activeLinkItem, -1); // flushes the dialog into the active note
    	// Listeners get the active paragraph as the previous one, because the paragraph id does
    	// not change here.
    	selectionState.activeUserNote = -1;
    	notifySelectionChanged(selectionState.activeParagraph);
	}
	/**
	 * Shorthand for a note on the paragraph itself, with link list and item both -1.
	 */
	public UserNote setUserNoteActive (int ParagraphId, int UserNoteId) {
		return setUserNoteActive (ParagraphId, -1, -1, UserNoteId);
	}

	/**
	 * When any part of the selection differs, the dialog text is first stored into the previously
	 * active note, looked up with the old selection, and only then is the selection switched;
	 * doing it the other way round would write the old text into the newly chosen note. When
	 * nothing differs, the currently selected note is returned without changes.
	 */
	public UserNote setUserNoteActive (int ParagraphId, int LinkListId, int LinkItemId, int UserNoteId) {
		Debug.Print ("try setNoteActive "+UserNoteId);
		if (selectionState.activeParagraph != ParagraphId || selectionState.activeLinkList != LinkListId ||
				selectionState.activeLinkItem != LinkItemId || selectionState.activeUserNote != UserNoteId) { // new userNote selected
			String oldNoteText = UserNoteDialog.flushUserNoteText(); // save potentially filled UserNoteDialog for active paragraph
			// Only a non-null flushed text is stored; the old activeLinkList decides whether it
			// goes into a linked-book note or a paragraph note.
			if (oldNoteText != null) {
				if (selectionState.activeLinkList != -1) 
					getParagraph (selectionState.activeParagraph).getBookLinkGroupList().getBookLinkListById(selectionState.activeLinkList).getBookLinkDataById(selectionState.activeLinkItem).getUserNoteList().getUserNote (selectionState.activeUserNote).setText(oldNoteText);
				else
					getParagraph (selectionState.activeParagraph).getUserNoteList().getUserNote (selectionState.activeUserNote).setText(oldNoteText);
			}
			// The note id is set before setSelectedLinkedItem so listeners notified there already
			// see the new note.
			selectionState.activeUserNote = UserNoteId;
			setSelectedLinkedItem(ParagraphId, LinkListId, LinkItemId); // update active paragraph if changed
			Debug.Print ("selected note "+selectionState.activeParagraph+" "+selectionState.activeUserNote);
			// With no active paragraph this branch returns nothing and the method falls through to
			// getSelectedUserNote below.
			if (selectionState.activeParagraph != -1) {
		    	if (LinkListId != -1) 
		    		return getParagraph (selectionState.activeParagraph).getBookLinkGroupList().getBookLinkListById(selectionState.activeLinkList).getBookLinkDataById(selectionState.activeLinkItem).getUserNoteList().getUserNote (selectionState.activeUserNote);
		    	else
		    		return getParagraph (selectionState.activeParagraph).getUserNoteList().getUserNote (selectionState.activeUserNote);
			}
		}
		Debug.Print ("already active note "+selectionState.activeParagraph+" "+selectionState.activeUserNote);
		return getSelectedUserNote();
	}
	public int getSelectedParagraphId () {
		return selectionState.activeParagraph;
	}
	public int getSelectedLinkedListId () {
		return selectionState.activeLinkList;
	}
	public int getSelectedLinkedItemId () {
		return selectionState.activeLinkItem;
	}
	public int getSelectedUserNoteId () {
		return selectionState.activeUserNote;
	}
	/**
	 * Returns a field-by-field copy, so the snapshot stays fixed while the live selection keeps
	 * changing; setSelectionData accepts such a snapshot back.
	 */
	public SelectionState getSelectionData () {
		Debug.Print ("getstates "+selectionState.activeParagraph);
		SelectionState copy = new SelectionState();
		copy.activeParagraph = selectionState.activeParagraph;
		copy.activeLinkList = selectionState.activeLinkList;
		copy.activeLinkItem = selectionState.activeLinkItem;
		copy.activeUserNote = selectionState.activeUserNote;
		return copy;
	}
	/**
	 * The argument is cast to SelectionState, so any other object throws ClassCastException, and
	 * the passed object itself becomes the live state. Listeners are notified with the old
	 * paragraph, and again with the new one when it differs: moving from paragraph 3 to 7 gives
	 * two calls, first 3 then 7, while a change of only the note gives one call with 3.
	 */
	public void setSelectionData (Object selection) {
		SelectionState newState = (SelectionState)selection;
		Debug.Print ("setSelectionData "+newState.activeParagraph+" "+selectionState.activeParagraph);
		if (newState.activeParagraph != selectionState.activeParagraph ||
				newState.activeLinkList != selectionState.activeLinkList ||
				newState.activeLinkItem != selectionState.activeLinkItem ||
				newState.activeUserNote != selectionState.activeUserNote) { // ignore if same selection set
			int oldParagraphId = selectionState.activeParagraph;
			selectionState = newState;
			notifySelectionChanged (oldParagraphId);
			if (selectionState.activeParagraph != oldParagraphId) // paragraphId changed, so notify new paragraph
				notifySelectionChanged (selectionState.activeParagraph);
			Debug.Print ("setstates "+selectionState.activeParagraph);
		}
	}
	/**
	 * Most callers pass the paragraph id selected before the change; setSelectionData also passes
	 * the newly selected id.
	 */
	public static interface onSelectionChangedListener {
	    void onSelectionChanged(Integer previousSelectedPar);
	}
	/**
	 * Listeners are appended to a list rather than replacing earlier ones, so registering the same
	 * listener twice makes it fire twice per change.
	 */
	public void setOnSelectionChangedListener(onSelectionChangedListener listener) {
		mSelectionChangeListener.add(listener);
	}
	public void removeOnSelectionChangedListener(onSelectionChangedListener listener) {
		mSelectionChangeListener.remove(listener);
	}
	/**
	 * Listeners are called by index in registration order, on the calling thread.
	 */
	public void notifySelectionChanged(Integer previousSelectedPar) {
		for (int i=0; i < mSelectionChangeListener.size(); i++)
			mSelectionChangeListener.get(i).onSelectionChanged(previousSelectedPar);
	}
	
	public int getLinkedBooksGroupCount (Integer ParagraphId) {
		return currentChapter.getLinkedBooksGroupCount (ParagraphId);
	}
	public BookLinkData getSingleBookLinkData(Integer ParagraphId, Integer BookLinkGroupId, Integer BookLinkItemId) {
		return currentChapter.getParagraph(ParagraphId).getBookLinkGroupList().get(BookLinkGroupId).get(BookLinkItemId);
	}
	
	/**
	 * Every call sets the current chapter's name to ChapterName before adding the paragraph.
	 */
	public void addParagraph (String SubBookTitle, String ChapterName, Integer ParagraphId, Paragraph paragraph) {
		currentChapter.Chapter = ChapterName;
		currentChapter.addParagraph(ParagraphId, paragraph);
	}
	
	/**
	 * Reads from UserStylings, which stays null until loadUserStyles, setUserStyles or
	 * getUserStyles() assigns it.
	 */
	public StyleProperties getUserStyles (Integer StyleId) {
		return UserStylings.getStyleProperties(StyleId);
	}
	
	/**
	 * Passes -1 for both link ids, which makes applyStyle use the paragraph's own user notes.
	 */
	public SpannableStringBuilder applyStyle (SpannableStringBuilder Text, Integer ParagraphId, Integer Profile) {
		return applyStyle (Text, ParagraphId, -1, -1, Profile);
	}
	
	/**
	 * Profile picks the span source: STYLING_USERNOTES lets the matching note list apply its
	 * styles, STYLING_BASE adds StyleSpans from the paragraph's base stylings, and any other
	 * profile returns Text untouched. LinkedBookGroupId -1 selects the paragraph's notes instead
	 * of a linked item's. The same builder is modified and returned.
	 */
	public SpannableStringBuilder applyStyle (SpannableStringBuilder Text, Integer ParagraphId, Integer LinkedBookGroupId, Integer LinkedBookListId, Integer Profile) {
		if (Profile == STYLING_USERNOTES) {
			if (LinkedBookGroupId == -1)
				currentChapter.getParagraph(ParagraphId).getUserNoteList().applyStyles(Text, UserStylings);
			else
				currentChapter.getParagraph(ParagraphId).getBookLinkGroupList().getBookLinkListById(LinkedBookGroupId).getBookLinkDataById(LinkedBookListId).getUserNoteList().applyStyles(Text, UserStylings);
		} else if (Profile == STYLING_BASE) {
			// Base stylings are keyed by style type, which for the spans below is a Typeface style
			// constant.
			StylingList StyleList = currentChapter.getParagraph(ParagraphId).getBaseStyles();
			for (int j=0; j < StyleList.size(); j++) {
				Integer StyleTyp = StyleList.keyAt(j);
				// The span list holds flat start/end pairs: [0, 5, 12, 20] gives spans 0 to 5 and
				// 12 to 20.
				ArrayList<Integer> startEndList = StyleList.getStyling(StyleTyp, false).getSpanStartEndList();
				// k steps by 2, so the list must have even length or get(k+1) throws
				// IndexOutOfBoundsException.
				for (int k=0; k < startEndList.size(); k+=2) {
					// only bold, italic and bold-italic are applied as StyleSpan
					if (StyleTyp == Typeface.BOLD || StyleTyp == Typeface.BOLD_ITALIC || StyleTyp == Typeface.ITALIC)
						Text.setSpan(new StyleSpan(StyleTyp), startEndList.get(k), startEndList.get(k+1), 0);
				}
			}
		}
		return Text;
	}
	
	/**
	 * Saved .xml formats (one file per chapter)
	 * 
	 * chapter content:
	 * <chapterContent>
	 *    <par id='{Integer}' [parTyp='{Integer}'] [intNum='{Integer}'] [link2='{Integer}']>
	 *        {ParagraphText}
	 *    </par>
	 *    ...
	 * </chapterContent>
	 * 
	 * base stylings:
	 * <baseStylings>
	 *    <par id='{Integer}'>
	 *       <style id='{Integer}'>
	 *          <startstop>{space separated start/end positions}</startstop>
	 *       </style>
	 *    </par>
	 *    ...
	 * </baseStylings>
	 */
	SaveDataThread mSaveDataThread;

	/**
	 * Single-character markers of the legacy line format; loadChapter checks MARKER_REALID and
	 * MARKER_LINKED in a paragraph header, each followed by a four-digit number.
	 */
	public static final char MARKER_DATAID = '@';
	public static final char MARKER_PARAGRAPHID = '§';
	public static final char MARKER_SPANSTARTENDLIST = '#';
	public static final char MARKER_DATASUBID = '^';
	public static final char MARKER_LINKED = '|';
	public static final char MARKER_PRINTNAME = '~';
	public static final char MARKER_REALID = '&';
	
	/**
	 * String markers used to build and match legacy div ids; ChapterMarker and FirstMarker hold
	 * the same character, as do ParagraphMarker and SecondMarker.
	 */
	public static final String ChapterMarker= "#";
	public static final String ParagraphMarker = "§";
	public static final String EndMarker = "$";
	public static final String FirstMarker = "#";
	public static final String SecondMarker = "§";

	/**
	 * Reader for the legacy chapter file; loadChapter opens it only while it is null and closes it
	 * after reading.
	 */
	private BufferedReader InBuffer;
	private FileInputStream fIn;

	/**
	 * Profile ids passed as Type or Profile: STYLING_BASE selects base stylings, STYLING_HIGHLIGHT
	 * the user stylings file, and STYLING_USERNOTES, which is 71, the note spans in applyStyle.
	 */
	public static final Integer STYLING_BASE = 10;
	public static final Integer STYLING_HIGHLIGHT = 50;
	public static final Integer STYLING_LINKEDBOOK_HIGHLIGHT = 70;
	public static final Integer STYLING_USERNOTES = STYLING_LINKEDBOOK_HIGHLIGHT + 1 ;
	
    /**
     * Content type codes stored as parTyp; the derived ones count up from their base, so
     * CONTENTTYPE_PARAGRAPHQUESTION is 10, CONTENTTYPE_PSALMCAPTION 22 and CONTENTTYPE_THINKABOUT
     * 35.
     */
    public static final Integer CONTENTTYPE_DEFAULT = -1;
    public static final Integer CONTENTTYPE_UNKNOWN = 0;
    public static final Integer CONTENTTYPE_PARAGRAPHTEXT = 1;
    public static final Integer CONTENTTYPE_IMAGETEXT = 2;
    public static final Integer CONTENTTYPE_PARAGRAPHQUESTION_CAPTION = 9;
    public static final Integer CONTENTTYPE_PARAGRAPHQUESTION = CONTENTTYPE_PARAGRAPHQUESTION_CAPTION+1;
    public static final Integer CONTENTTYPE_SUBHEADER_1 = 20;
    public static final Integer CONTENTTYPE_MAINSUBHEADER = CONTENTTYPE_SUBHEADER_1 + 1;
    public static final Integer CONTENTTYPE_PSALMCAPTION = CONTENTTYPE_SUBHEADER_1 + 2;
    public static final Integer CONTENTTYPE_BOXCONTENT = 30;
    public static final Integer CONTENTTYPE_OPENINGCONTENT = CONTENTTYPE_BOXCONTENT + 1;
    public static final Integer CONTENTTYPE_BYLINE = CONTENTTYPE_OPENINGCONTENT + 1;
    public static final Integer CONTENTTYPE_CONTEXT_TITLE = CONTENTTYPE_BYLINE + 1;
    public static final Integer CONTENTTYPE_FOOTNOTE = CONTENTTYPE_CONTEXT_TITLE + 1;
    public static final Integer CONTENTTYPE_THINKABOUT = CONTENTTYPE_FOOTNOTE + 1;
	
	/**
	 * Reader assigned on each readStylingsFromFile call and closed in that method's finally block.
	 */
	private BufferedReader StylesFile4Read;
	/**
	 * Static, so these flags are shared by all instances; the change methods set them and
	 * SaveUserNoteData clears each one only after its file was written.
	 */
	protected static boolean unsavedParagraphUserNote=false;
	protected static boolean unsavedLinkedBookUserNote=false;
	
	/**
	 * Live selection; setSelectionData replaces the whole object, and getSelectionData hands out
	 * copies.
	 */
	protected SelectionState selectionState = new SelectionState();
	
	private ArrayList<onSelectionChangedListener> mSelectionChangeListener = new ArrayList<onSelectionChangedListener>();
	
	/**
	 * getUserStyles() fills this with defaults on demand, but applyStyle and
	 * getUserStyles(Integer) use it as it stands.
	 */
	protected UserStyles UserStylings = null;
	protected String lastParagraph = "";
	protected SpannableStringBuilder lastParagraphCache = new SpannableStringBuilder();		

	/**
	 * Chapters registered through addChapter; buildChapterIndexFile writes this list as the
	 * chapter index.
	 */
	protected MediaDataList chapterList = new MediaDataList (); // byNameList
	
	/**
	 * The chapter that all accessors, loaders and writers work on; loadChapter and addChapter
	 * replace it, and addChapter2File resets it to an empty Chapter.
	 */
	protected Chapter currentChapter = new Chapter ();
	
	/**
	 * Builds currentChapter from the XML chapter file, or from the legacy file when opening or
	 * reading the XML throws IOException, then adds base and highlight stylings and generates the
	 * sort order. A NumberFormatException while parsing is printed and leaves the chapter without
	 * stylings or sort order, while an XmlPullParserException reaches the caller.
	 */
	protected void loadChapter(String BookTitle, String SubBookTitle, String ChapterTitle) throws XmlPullParserException {

		System.out.println("Chapter "+ChapterTitle+" not in Cache, loading Chaptertext "+ChapterTitle+" of subbook "+SubBookTitle+"\n(current is "+currentChapter.Chapter+")");

		Boolean ChapterFound = false;
		
		try {
			// Set only after the whole XML file was parsed, so an IOException at any point sends
			// loading to the legacy branch.
			boolean xmlLoaded = false;
			try {
				ReadXML chapterFile = new ReadXML(ReaderWriterRoutines.getFilePath_ChapterContent(BookTitleString, SubBookTitle, ChapterTitle, true));
				chapterFile.startXmlParse("chapterContent");
				
				// The new chapter is created only after the root element was accepted, so a
				// missing XML file leaves the previous chapter in place until the legacy branch
				// replaces it.
				currentChapter = new Chapter(BookTitle, SubBookTitle, ChapterTitle, "");
				
				// Each child must be a par element; the loop ends at the closing chapterContent
				// tag.
				while (chapterFile.nextTag() != XmlPullParser.END_TAG) {
					chapterFile.requireStartTag("par");
					Integer ParagraphId = chapterFile.getAttributeAsInteger("id");
					
					// parTyp, intNum and link2 are optional; a missing intNum or link2 comes back
					// as null and keeps the Paragraph default.
					Integer contentTyp = chapterFile.getAttributeAsInteger("parTyp");
					Integer paragraphInternalNum = chapterFile.getAttributeAsInteger("intNum");
					Integer linked2Par = chapterFile.getAttributeAsInteger("link2");
					Debug.Print("parid "+ParagraphId);
					// The paragraph text is consumed here, and requireEndTag below checks that the
					// closing par tag follows it.
					Paragraph paragraph = new Paragraph(chapterFile.nextText(), contentTyp);
					if (paragraphInternalNum != null)
						paragraph.ParagraphInternalNumber = paragraphInternalNum;
					if (linked2Par != null)
						paragraph.Linked2Paragraph = linked2Par;
					chapterFile.requireEndTag("par");
					currentChapter.addParagraph(ParagraphId, paragraph);
				}
				chapterFile.closeParser();
				xmlLoaded = true;
			} catch (IOException e) {
				// no xml file, fall back to legacy format below
			}
				
			if (!xmlLoaded) { // legacy cache format
				try {
					Debug.Print("loadChapter: xml not found, try old html format");
					if (InBuffer == null)
					{
						InBuffer = ReaderWriterRoutines.getBufferedReaderOLD(ReaderWriterRoutines.getFilePath_ChapterContentOLD(BookTitleString, SubBookTitle, ChapterTitle, true));
					}
						
					Debug.Print("path "+ReaderWriterRoutines.getFilePath_ChapterContentOLD(BookTitleString, SubBookTitle, ChapterTitle, true));
					currentChapter = new Chapter(BookTitle, SubBookTitle, ChapterTitle, "");
					// A null reader is treated as "chapter not found": the method returns with an
					// empty chapter and without reading stylings or building a sort order.
					if (InBuffer == null)
					{
						System.out.println("Chapter not found"); 
						return;
					}
						
					String readString;
						
					// Lines before the first paragraph header are skipped; once a paragraph was
					// read, any line that is not a new header ends the scan through the else-if
					// break, so only one contiguous run of paragraphs is taken.
					while (null != (readString = InBuffer.readLine()))
					{
						// A header has the four-digit paragraph id at characters 10 to 13 and the
						// three-digit content type at 15 to 17, with one separator character at
						// 14; "<div id='#0012x001" gives id 12 and type 1.
						if (readString.startsWith("<div id='#"))
						{
							String dataString="";
							Paragraph paragraph = new Paragraph();
							ChapterFound = true;
							Integer ParagraphId = Integer.parseInt(readString.substring(10, 14));
							paragraph.ContentTyp = Integer.parseInt(readString.substring(15, 18));
							
							// Scans header characters from index 18 up to index 49 or the end of
							// the line; "&" and "|" each consume themselves plus four digits, five
							// characters in all, and any other character is stepped over. "&0042"
							// sets ParagraphInternalNumber to 42.
							int MarkerPointer=18;
							char currentMarker;
							do
							{
								currentMarker = readString.charAt(MarkerPointer);
								if (currentMarker == MARKER_REALID) // toggle "&"
								{
									paragraph.ParagraphInternalNumber = Integer.parseInt(readString.substring(MarkerPointer+1,MarkerPointer+5));
									MarkerPointer+=5;
								}
								else if (currentMarker == MARKER_LINKED) // toggle "|"
								{
									paragraph.Linked2Paragraph = Integer.parseInt(readString.substring(MarkerPointer+1,MarkerPointer+5));
									MarkerPointer+=5;
								}
								else
									MarkerPointer = MarkerPointer+1;
							} while (MarkerPointer < readString.length() && MarkerPointer < 50);
							
							// The do-while appends the line after the header before testing it, so
							// the body always gets at least one line, each followed by a newline,
							// up to a line starting with "</div".
							readString = InBuffer.readLine();
							
							do
							{
								dataString = dataString + readString + "\n";
								readString = InBuffer.readLine();
							} while (readString != null && !readString.startsWith("</div"));
							paragraph.Text = dataString;
							currentChapter.addParagraph(ParagraphId, paragraph);
						}
						else if (ChapterFound)
							break;
					}
					InBuffer.close();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
			System.out.println(" done!");
			System.out.println("Read Stylings... ");
			loadBaseStylings();
			readBaseStylingsFromFile ();

			// Highlight stylings from the user stylings file are added to the same base-style
			// lists of each paragraph that the base stylings fill.
			readStylingsFromFile(BookTitleString, currentChapter.SubBook, currentChapter.Chapter, STYLING_HIGHLIGHT);

			System.out.println("Styles read!");
			// "wt-study" keeps the base order; every other book sorts questions before their
			// paragraphs.
			if (BookTitleString.equals("wt-study")) {
				currentChapter.generateSortOrder(Chapter.SORTORDER_BASE);
			} else
				currentChapter.generateSortOrder(Chapter.SORTORDER_QUESTIONBEFOREPARAGRAPH);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rewrites the legacy annotation stylings file without the block for ParagraphId: the file is
	 * renamed to .temp, copied back line by line while skipping the block whose header starts with
	 * #chapter§id$, and then addStylings2File runs. For chapter "3" and paragraph 12 the skipped
	 * header starts with <div id='#3§12$.
	 */
	public void replaceStylingsInFile (Integer ParagraphId) // used by selectable Highlight 
	{
		File from = new File (ReaderWriterRoutines.getFilePath_UserAnnotationsStylings(BookTitleString, currentChapter.SubBook, currentChapter.Chapter, true));
		File to = new File (ReaderWriterRoutines.getFilePath_UserAnnotationsStylings(BookTitleString, currentChapter.SubBook, currentChapter.Chapter, true)+".temp");

		from.renameTo(to);
		
		try (BufferedReader myStylesFile4Read =ReaderWriterRoutines.getBufferedReaderOLD(ReaderWriterRoutines.getFilePath_UserAnnotationsStylings(BookTitleString, currentChapter.SubBook, currentChapter.Chapter, true)+".temp");
			BufferedWriter myStylesFile4Write = ReaderWriterRoutines.getBufferedWriter(ReaderWriterRoutines.getFilePath_UserAnnotationsStylings(BookTitleString, currentChapter.SubBook, currentChapter.Chapter, true), true)) {
			if (myStylesFile4Read != null) {
				String readString;
			
				while (null != (readString = myStylesFile4Read.readLine())){
					if (readString.startsWith("<div id='#"+currentChapter.Chapter+SecondMarker+ParagraphId+EndMarker))
					{
						// Reads on up to and including the closing div line, so the whole block is
						// dropped.
						while (!myStylesFile4Read.readLine().startsWith("</div"))
							continue;
					} else {
						myStylesFile4Write.append(readString + "\n");
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		addStylings2File();
	}

	public void addStylings2File() {
		addStylings2File (false);
	}
	@SneakyThrows
	public void addStylings2File(Boolean includeBaseStyles) {
		WriteXML baseStylesWriter = null;
		try {
			System.out.println("addstyle "+currentChapter.Chapter);
			
			baseStylesWriter = new WriteXML(ReaderWriterRoutines.getFilePath_BaseStylings(BookTitleString, currentChapter.SubBook, currentChapter.Chapter, true), true);
			
			baseStylesWriter.generateXMLHead("baseStylings", "1.0");
			boolean stylingsStored = false;
			for (int i=0; i < currentChapter.getSortedParagraphsCount(); i++) {
				Integer ParagraphId = currentChapter.getSortedParagraphIdByPosition(i);
				StylingList stylingsList = currentChapter.getParagraph(ParagraphId).getBaseStyles();
				// Paragraphs without stylings produce no par element.
				if (stylingsList.size() > 0) {
					
					baseStylesWriter.append (WriteXML.makeStartTag("par", ParagraphId)+"\n");
					
					for (int s=0; s < stylingsList.size(); s++) {
						stylingsStored = true;
						BaseStyle styling = stylingsList.valueAt(s);
						baseStylesWriter.append (WriteXML.makeStartTag("style", stylingsList.keyAt(s))+"\n");
						// startstop holds the span list as text, which readBaseStylingsFromFile
						// parses back with spaceSepString2IntegerArrayList.
						baseStylesWriter.append (WriteXML.makeXML("startstop", styling.getSpanStartEndListAsString()));
						baseStylesWriter.append (WriteXML.makeEndTag("style"));
					}
					baseStylesWriter.append (WriteXML.makeEndTag("par"));
				}
			}
			if (stylingsStored) {
				baseStylesWriter.generateXMLFoot();
				baseStylesWriter.moveTempFile2Main();
			} else
				baseStylesWriter.deleteTempFile();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (baseStylesWriter != null)
				baseStylesWriter.close();
		}
	}
	
	/**
	 * Internal numbers are kept only when at least one paragraph has a number above 1; otherwise
	 * all are set to -1, and since addChapter2File writes intNum only for values above 0, none are
	 * saved. Numbers {0, 1, 1} all become -1, while {0, 1, 2} are kept as they are.
	 */
	public void addCurrentChapter2File() {
		
		boolean ParagraphInternalNumberValid=false;
		for (int i=0; i < currentChapter.getUnsortedParagraphsCount(); i++) {
			if (currentChapter.getParagraph(currentChapter.getUnsortedParagraphIdByPosition(i)).ParagraphInternalNumber > 1) // number bigger than 1 found, so its valid, 0 and 1 are not
			{
				ParagraphInternalNumberValid = true;
				break;
			}
		}
		if (!ParagraphInternalNumberValid) { // not valid, so clean up
			for (int i=0; i < currentChapter.getUnsortedParagraphsCount(); i++) {
				currentChapter.getParagraph(currentChapter.getUnsortedParagraphIdByPosition(i)).ParagraphInternalNumber = -1; //reset to unused defaultvalue
			}			
		}
		System.out.println ("saving chapter "+currentChapter.getChapterName()+" of subbook "+currentChapter.getSubBookName());
		addChapter2File(currentChapter.getSubBookName(), currentChapter.getChapterName());
	}
		
	/**
	 * Writes the current chapter with its stylings, linked books and media data to file
	 * and resets the current chapter afterwards.
	 * @param SubBookTitle
	 * @param ChapterName
	 */
	public void addChapter2File (String SubBookTitle, String ChapterName) {
		// Sub-book and chapter name are set before any path is built, because every writer below
		// reads them from currentChapter.
		currentChapter.SubBook = SubBookTitle;
		currentChapter.Chapter = ChapterName;

		// The sort order is regenerated as SORTORDER_BASE before writing, replacing the
		// question-first order that loadChapter sets for most books.
		currentChapter.generateSortOrder(Chapter.SORTORDER_BASE);
		
		try {
      		WriteXML chapterWriter = new WriteXML (ReaderWriterRoutines.getFilePath_ChapterContent(BookTitleString, currentChapter.SubBook, currentChapter.Chapter, true), true);
    		chapterWriter.generateXMLHead("chapterContent", "1.0");
    		
    		for (int i=0; i < currentChapter.getSortedParagraphsCount(); i++) {
    			Integer ParagraphId= currentChapter.getSortedParagraphIdByPosition(i);
    			
    			Paragraph paragraph = currentChapter.getParagraph(ParagraphId);
				
				String LinkedParagraphID;
    			// -1 marks "no linked paragraph" and is not written, and only positive internal
    			// numbers are written; missing attributes come back as null in loadChapter and
    			// keep the Paragraph defaults.
    			if (paragraph.Linked2Paragraph != -1)
    				LinkedParagraphID = WriteXML.makeAttribute("link2", paragraph.Linked2Paragraph.toString());
    			else
    				LinkedParagraphID = "";
    			
    			String ParagraphInternalNumber;
    			if (paragraph.ParagraphInternalNumber>0)
        			ParagraphInternalNumber = WriteXML.makeAttribute("intNum", paragraph.ParagraphInternalNumber.toString());
    			else
    				ParagraphInternalNumber = "";

    			
    			String contentTyp = WriteXML.makeAttribute("parTyp", paragraph.ContentTyp);
    			
    			chapterWriter.append(WriteXML.makeStartTag("par", ParagraphId, contentTyp+ParagraphInternalNumber+LinkedParagraphID));
    			chapterWriter.append(paragraph.Text);
    			chapterWriter.append(WriteXML.makeEndTag("par"));
    		}
    		
    		chapterWriter.generateXMLFoot();
    		// The move runs only after the footer was written, so an IOException earlier in the
    		// loop skips it.
    		chapterWriter.moveTempFile2Main();
		} catch (IOException e) { 
			e.printStackTrace();
		} 

		System.out.println("add styles");
		// Stylings, linked books and media are still written when the content write failed, since
		// each step catches its own exceptions.
		addStylings2File(true);
		
		
		System.out.println("add linkedbooks");
		
		addLinkedBooks2File();
        
        try {
			addMediaData2File ();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
		// After the reset, accessors see an empty chapter until one is loaded or added again.
		currentChapter = new Chapter ();
	}
	
	/**
	 * The result of the rename is only appended to the debug message.
	 */
	public static void renameSubBook (String oldName, String newName) {
		Debug.Print("rename Subbook "+oldName+" to "+newName+ReaderWriterRoutines.renameFile (oldName, newName));
	}
	
	/**
	 * Falls back to generateDefaultStyles when reading fails and returns null, then calls
	 * notifyDataComplete on whichever set is used.
	 */
	public void loadUserStyles () {
		Debug.Print("load UserStyles...");
		UserStylings = readUserStylesFromFile (ReaderWriterRoutines.getFilePath_UserStylesGlobal(true));
		Debug.Print("loaded UserStyles "+UserStylings);
		if (UserStylings == null)
			UserStylings = generateDefaultStyles();
		UserStylings.notifyDataComplete ();
		Debug.Print("load UserStyles finished "+UserStylings.size());
	}
	/**
	 * Parses stylegroup elements, each holding style children whose id attribute and integer text
	 * become one property of that group. Any IllegalArgumentException, which includes a
	 * NumberFormatException from parseInt, as well as IOException or XmlPullParserException makes
	 * it return null; the parser is closed in finally in every case.
	 */
	public static UserStyles readUserStylesFromFile (String FilePath) {
		UserStyles userStyles; 
		ReadXML xmlReader = null;
		try {
			Debug.Print("read UserStyles");
			xmlReader = new ReadXML(ReaderWriterRoutines.getFilePath_UserStylesGlobal(true));
			xmlReader.startXmlParse("userstyles");
			
			userStyles = new UserStyles ();
			XmlPullParser parser = xmlReader.getParser();
			
			String ns = parser.getNamespace();
			while (parser.nextTag() != XmlPullParser.END_TAG) {
		        parser.require(XmlPullParser.START_TAG, ns, "stylegroup");
		        int styleGroupId = xmlReader.readId();
				Debug.Print("load UserStyles style found group "+styleGroupId);
		        StyleProperties styleProperties = new StyleProperties ();
				while (parser.nextTag() != XmlPullParser.END_TAG) {
			        parser.require(XmlPullParser.START_TAG, ns, "style");
			        int id = Integer.parseInt(parser.getAttributeValue(ns, "id"));
			        int value = Integer.parseInt(parser.nextText());
			        Debug.Print("load UserStyles style found item "+id+" "+value);
			        styleProperties.addStyleProperty(id, value);
			        parser.require(XmlPullParser.END_TAG, ns, "style");
				}
				userStyles.addUserStyle(styleGroupId, styleProperties);
				parser.require(XmlPullParser.END_TAG, ns, "stylegroup");
			}
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			Debug.Print("UserStyles could not be read");
			e.printStackTrace();
			return null;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (xmlReader != null)
				xmlReader.closeParser();
		}
		Debug.Print("styles read "+userStyles.size());
		return userStyles; 
	}
	public UserStyles getUserStyles () {
		if (UserStylings == null)
			UserStylings = generateDefaultStyles ();
		return UserStylings;
	}
	public void setUserStyles (UserStyles userStyles) {
		UserStylings = userStyles;
	}
    /**
     * Three default styles with ids 1000 to 1002: two background colors, and one that gets two
     * setStyleProperty calls, combining underline with a red foreground.
     */
    public static UserStyles generateDefaultStyles () {
    	UserStyles userStyles = new UserStyles ();
    	userStyles.setStyleProperty(1000, StyleProperties.STYLE_TYP_BACKGROUNDCOLOR, Color.GREEN);    	
    	userStyles.setStyleProperty(1001, StyleProperties.STYLE_TYP_BACKGROUNDCOLOR, Color.rgb(180, 180, 255));    	
    	
    	userStyles.setStyleProperty(1002, StyleProperties.STYLE_TYP_UNDERLINE);    	
    	userStyles.setStyleProperty(1002, StyleProperties.STYLE_TYP_FOREGROUNDCOLOR, Color.RED);    	
    	return userStyles;
    }
    
	/**
	 * Attaches linked-book groups to the paragraphs of currentChapter, reading the XML file when
	 * it exists and otherwise the legacy file, which is then written out again as XML through
	 * addLinkedBooks2File. The chapter must be loaded first, because each par id is looked up with
	 * getParagraph. With neither file present nothing is read.
	 */
	public void loadLinkedBooks() throws IOException { 
		System.out.println("Read linkedBooks... "+ReaderWriterRoutines.getFilePath_LinkedBooks(BookTitleString, currentChapter.SubBook, currentChapter.Chapter, true));
		BufferedReader linkedBooks4Read;

		/**
		 * new format
		 */
		if (ReaderWriterRoutines.fileExists(ReaderWriterRoutines.getFilePath_LinkedBooks(BookTitleString, currentChapter.SubBook, currentChapter.Chapter, true))) {
			Debug.Print("XML found");
			try {
				ReadXML reader = new ReadXML(ReaderWriterRoutines.getFilePath_LinkedBooks(BookTitleString, currentChapter.SubBook, currentChapter.Chapter, true));
				reader.startXmlParse("linkedBooks");

				XmlPullParser parser = reader.getParser();
				String ns = parser.getNamespace();
				while (parser.nextTag() != XmlPullParser.END_TAG) {
					parser.require(XmlPullParser.START_TAG, ns, "par");
					Integer paragraphId = reader.getAttributeAsInteger("id");
					Paragraph paragraph = currentChapter.getParagraph(paragraphId);
					
					while (parser.nextTag() != XmlPullParser.END_TAG) {
						parser.require(XmlPullParser.START_TAG, ns, "group");
						Integer listId = reader.getAttributeAsInteger("id");
						BookLinkList bookLinkList = new BookLinkList (reader.getAttributeAsInteger("start"), reader.getAttributeAsInteger("end"));
						// Each group stores the start and end of the paragraph span it links from
						// and is put under its id attribute.
						paragraph.getBookLinkGroupList().put(listId, bookLinkList);
						
						while (parser.nextTag() != XmlPullParser.END_TAG) {
							parser.require(XmlPullParser.START_TAG, ns, "list");
							Integer itemId = reader.getAttributeAsInteger("id");
							Integer linkTyp = reader.getAttributeAsInteger("type");
							String content = parser.nextText();
							
							// Bible links are put under their item id; direct-text and unknown
							// types are appended with add, so their id attribute is not passed on.
							if (linkTyp == BookLinkData.LINKDATATYP_BIBLELINK) {
								
								// content is "{Book} {SubBook} {Chapter} {StartParagraph} {EndParagraph}"
								int pointerStart = 0;
								// Fields are cut at each space, so names must contain no spaces;
								// "bk sb 2 3 5" gives book bk, sub-book sb, chapter 2, paragraphs
								// 3 to 5.
								int pointerEnd = content.indexOf(' ', pointerStart);
								String LinkedBookName = content.substring(pointerStart, pointerEnd);
								pointerStart = pointerEnd+1;
								pointerEnd = content.indexOf(' ', pointerStart);
								String LinkedSubBookName = content.substring(pointerStart, pointerEnd);
								pointerStart = pointerEnd+1;
								pointerEnd = content.indexOf(' ', pointerStart);
								String LinkedChapterName = content.substring(pointerStart, pointerEnd);
								pointerStart = pointerEnd+1;
								pointerEnd = content.indexOf(' ', pointerStart);
								int LinkedStartParagraph = Integer.parseInt(content.substring(pointerStart, pointerEnd));
								pointerStart = pointerEnd+1;
								int LinkedEndParagraph = Integer.parseInt(content.substring(pointerStart));
								bookLinkList.put(itemId, new BookLinkData(LinkedBookName, LinkedSubBookName, LinkedChapterName, LinkedStartParagraph, LinkedEndParagraph));

							} else if (linkTyp == BookLinkData.LINKDATATYP_DIRECTTEXT) {
								
								bookLinkList.add(new BookLinkData(content, BookLinkData.LINKDATATYP_DIRECTTEXT));
							} else { // should not happen 
								bookLinkList.add(new BookLinkData(content, linkTyp));
								Debug.printError ("loadLinkedBooks, unknown type: "+content);
							}
							parser.require(XmlPullParser.END_TAG, ns, "list");
						}
						parser.require(XmlPullParser.END_TAG, ns, "group");
					}
					parser.require(XmlPullParser.END_TAG, ns, "par");
				}
				reader.closeParser();
				
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
		} else if (ReaderWriterRoutines.fileExists(ReaderWriterRoutines.getFilePath_LinkedBooksOLD(BookTitleString, currentChapter.SubBook, currentChapter.Chapter, true))) { // legacy
			Debug.Print("XML not found, old format"); 
			linkedBooks4Read = ReaderWriterRoutines.getBufferedReaderOLD(ReaderWriterRoutines.getFilePath_LinkedBooks(BookTitleString, currentChapter.SubBook, currentChapter.Chapter, true));
			linkedBooks4Read = ReaderWriterRoutines.getBufferedReaderOLD(ReaderWriterRoutines.getFilePath_LinkedBooksOLD(BookTitleString, currentChapter.SubBook, currentChapter.Chapter, true));

			if (linkedBooks4Read != null) {
				Integer LinkedBookGroupId=-1, LinkedBookId=-1;
				Integer LinkID=-1;
				String ReadString;
				boolean LinkFound=false; // group is only added if it contains a valid link
				try {
					while (null != (ReadString = linkedBooks4Read.readLine())) {
						// A legacy paragraph block starts with a four-digit id at characters 10 to
						// 13; inside it, each section line holds a three-digit group id at 18 to
						// 20 and six-digit span start and end at 24 to 29 and 31 to 36.
						if (ReadString.startsWith("<div id='§"))
						{
							Integer ParagraphId = Integer.parseInt(ReadString.substring(10, 14));
							LinkID = 0;
							BookLinkGroupList bookLinkGroups = new BookLinkGroupList ();
							while (ReadString != null && !ReadString.startsWith("</div>"))
							{
								// linked Books
								ReadString = linkedBooks4Read.readLine();
								if (ReadString != null && ReadString.startsWith("<section"))
								{
									LinkID = 0;
									LinkedBookGroupId = Integer.parseInt(ReadString.substring(18, 21));
									Integer SpanStart = Integer.parseInt(ReadString.substring(24, 30));
									Integer SpanEnd = Integer.parseInt(ReadString.substring(31, 37));
									
									BookLinkList bookLinkList = new BookLinkList(SpanStart, SpanEnd);
									ReadString = linkedBooks4Read.readLine();
									if (ReadString == null)
										break;
									while (!ReadString.startsWith("</sect"))
									{
										// Each item line starts with a three-digit link type and
										// one separator; only Bible links are kept, read as five
										// whitespace-separated fields, and every line, kept or
										// not, advances LinkID, so item ids follow line positions.
										LinkedBookId = Integer.parseInt(ReadString.substring(0, 3));
										ReadString = ReadString.substring(4);
										if (LinkedBookId == BookLinkData.LINKDATATYP_BIBLELINK) // Linked Book ID
										{
											Scanner s = new Scanner(ReadString);
											String LinkedBookName = s.next();
											String LinkedSubBookName = s.next();
											String LinkedChapterName = s.next();
											Integer LinkedStartParagraph = s.nextInt();
											Integer LinkedEndParagraph = s.nextInt();
											
											bookLinkList.put(LinkID, new BookLinkData(LinkedBookName, LinkedSubBookName, LinkedChapterName, LinkedStartParagraph, LinkedEndParagraph));
											LinkFound = true;
										}
										else // unknown LinkTyp
											LinkedBookId = -1;
										LinkID++;
										System.out.println("read linked "+ReadString);
										ReadString = linkedBooks4Read.readLine();
										if (ReadString == null)
											break;
									}
									// A group without any Bible link is dropped, and LinkFound is
									// reset for the next section.
									if (LinkFound)
										bookLinkGroups.put(LinkedBookGroupId, bookLinkList);
									LinkFound=false;
								}
							}
							// The paragraph's group list is added even when all of its groups were
							// dropped.
							bookLinkGroups.notifyDataComplete();
							currentChapter.addBookLinkData(ParagraphId, bookLinkGroups);
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				// Writing the converted data as XML makes the next load take the XML branch.
				addLinkedBooks2File();
			}
			try {
				linkedBooks4Read.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println("LinkedBooks read!");
	}
	
	/**
	 * Reads the legacy linked-book stylings in the layout replaceLinkedBookStylingsInFile writes:
	 * a header line with four-digit paragraph, group and item ids at characters 9 to 12, 14 to 17
	 * and 19 to 22, then a line of whitespace-separated start/end pairs turned into Style objects,
	 * then a closing line that is skipped.
	 */
	public void loadUserStylesLinkedBooksFromFile() {
		System.out.println("Read Stylings for linked books ... ");
		BufferedReader linkedBooksStyles4Read = ReaderWriterRoutines.getBufferedReaderOLD(ReaderWriterRoutines.getFilePath_LinkedBooksStylings(BookTitleString, currentChapter.SubBook, currentChapter.Chapter, true));
		String readString;
		if (linkedBooksStyles4Read != null) {

			try {
				while (null != (readString = linkedBooksStyles4Read.readLine())){
					if (readString.startsWith("<div id"))
					{
						Integer ParagraphId = Integer.parseInt(readString.substring(9, 13));
						Integer LinkedGroupId = Integer.parseInt(readString.substring(14, 18));
						Integer LinkedItemId = Integer.parseInt (readString.substring(19, 23));
						
						readString = linkedBooksStyles4Read.readLine(); // line with space separated start/end pairs
						ArrayList<Style> StyleArray = new ArrayList<Style>();
						Scanner scanner = new Scanner (readString);
						while (scanner.hasNext()) {
							// Numbers are taken two at a time, so an odd count makes the second
							// nextInt throw NoSuchElementException.
							StyleArray.add(new Style(scanner.nextInt(), scanner.nextInt()));
						}
						currentChapter.addLinkedBookStyle(ParagraphId, LinkedGroupId, LinkedItemId, StyleArray);
						readString = linkedBooksStyles4Read.readLine(); // skip closing tag
					}
				}
				// close file
			linkedBooksStyles4Read.close();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println("LinkedStyles read!");
	}
	
	public void loadUserNotes() throws IOException {
		Debug.Print("loading UserNotes...");
		readUserNotesFromFile ();
		Debug.Print("load UserNotes finished");
	}
	
	
	/**
	 * Each note list is marked writeable when its file loads without error or does not exist; when
	 * loading throws, that call is skipped. The note writers throw AccessControlException while a
	 * list reports itself protected, and the modify and remove methods check the same state.
	 */
	protected void readUserNotesFromFile() throws IOException{

		try {
			if (ReaderWriterRoutines.fileExists(ReaderWriterRoutines.getFilePath_UserParagraphNotes(BookTitleString, currentChapter.SubBook, currentChapter.Chapter, true))) {
				loadParagraphUserNotes ();
				currentChapter.setParagraphUserNotesWriteable();
			} else { // file doesn't exist
				currentChapter.setParagraphUserNotesWriteable();
			}
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}   catch (ReadXML.FileVersionMissmatchException e) {
			fileVersionMissmatch (e);
		}
		
		try {
			if (ReaderWriterRoutines.fileExists(ReaderWriterRoutines.getFilePath_UserLinkedBooksNotes(BookTitleString, currentChapter.SubBook, currentChapter.Chapter, true))) {
				loadLinkedBooksUserNotes ();
				currentChapter.setLinkedBooksUserNotesWriteable();
			} else { // file doesn't exist
				currentChapter.setLinkedBooksUserNotesWriteable();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}   catch (ReadXML.FileVersionMissmatchException e) {
			fileVersionMissmatch (e);
		}
	}
	/**
	 * Shows a UI message only for files that are too new or too old; the stack trace is printed in
	 * every case.
	 */
	protected void fileVersionMissmatch (ReadXML.FileVersionMissmatchException e) {
		if (e.isToNew()) {
			MainActivity.showUiMessage(R.string.error_file_version_toNew);
		} else if (e.isToOld()) {
			MainActivity.showUiMessage(R.string.error_file_version_toOld);
		}
		e.printStackTrace();
	}

	/**
	 * Each par holds note elements whose id keys the note in that paragraph's list; the style id
	 * comes from the type attribute. notifyDataComplete runs once per paragraph after all its
	 * notes were set.
	 */
	protected void loadParagraphUserNotes () throws XmlPullParserException, IOException, ReadXML.FileVersionMissmatchException {
		ReadXML reader = new ReadXML(ReaderWriterRoutines.getFilePath_UserParagraphNotes(BookTitleString, currentChapter.SubBook, currentChapter.Chapter, true));
		reader.startXmlParse("userParagraphNotes", 1.0F, 1.0F); 

		while (reader.nextTag() != XmlPullParser.END_TAG) {
			reader.requireStartTag("par");
			Integer paragraphId = reader.getAttributeAsInteger("id");
			Paragraph paragraph = currentChapter.getParagraph(paragraphId);

			while (reader.nextTag() != XmlPullParser.END_TAG) {
				reader.requireStartTag("note");
				Integer noteId = reader.getAttributeAsInteger("id");
				Integer noteTyp = reader.getAttributeAsInteger("type");
				if (noteTyp == null) // legacy
					noteTyp = reader.getAttributeAsInteger("typ");
				
				UserNote userNote = readUserNoteEntry (reader);
				userNote.setStyleId(noteTyp);

				reader.requireEndTag("note");
				
				paragraph.getUserNoteList().setUserNote(noteId, userNote);
			}
			reader.requireEndTag("par");
			paragraph.getUserNoteList().notifyDataComplete ();

		}
		reader.closeParser();
	}
	/**
	 * Linked-book notes are nested as par, group, list and note, the layout
	 * writeUserLinkedBooksNotesFile produces. Groups and lists are looked up by id in the
	 * paragraph, so linked books must be loaded before this runs.
	 */
	protected void loadLinkedBooksUserNotes () throws XmlPullParserException, IOException, ReadXML.FileVersionMissmatchException {
		ReadXML reader = new ReadXML(ReaderWriterRoutines.getFilePath_UserLinkedBooksNotes(BookTitleString, currentChapter.SubBook, currentChapter.Chapter, true));
		reader.startXmlParse("userLinkedBooksNotes", 1.0F, 1.0F); 

		while (reader.nextTag() != XmlPullParser.END_TAG) {
			reader.requireStartTag("par");
			Integer paragraphId = reader.getAttributeAsInteger("id");
			Paragraph paragraph = currentChapter.getParagraph(paragraphId);
			
			while (reader.nextTag() != XmlPullParser.END_TAG) {
				reader.requireStartTag("group");
				Integer groupId = reader.getAttributeAsInteger("id");
				
				BookLinkList bookLinkList = paragraph.getBookLinkGroupList().getBookLinkListById(groupId);
				
				while (reader.nextTag() != XmlPullParser.END_TAG) {
					reader.requireStartTag("list");
					Integer listId = reader.getAttributeAsInteger("id");
					
					UserNoteList userNoteList = bookLinkList.getBookLinkDataById(listId).getUserNoteList();
					
					while (reader.nextTag() != XmlPullParser.END_TAG) {
						reader.requireStartTag("note");
						
						Integer noteId = reader.getAttributeAsInteger("id");
						Integer noteTyp = reader.getAttributeAsInteger("type");
						if (noteTyp == null) // legacy
							noteTyp = reader.getAttributeAsInteger("typ");
						
						UserNote userNote = readUserNoteEntry (reader);
						userNote.setStyleId(noteTyp);
						
						reader.requireEndTag("note");
						
						userNoteList.setUserNote(noteId, userNote);
					}
					reader.requireEndTag("list");
				}
				reader.requireEndTag("group");
			}
			reader.requireEndTag("par");
			paragraph.getUserNoteList().notifyDataComplete ();
		}
		reader.closeParser();
	}

	/**
	 * Accepts startstop and text children in any order; any other child throws, which
	 * readUserNotesFromFile catches, so that note list is not marked writeable.
	 */
	protected UserNote readUserNoteEntry (ReadXML reader) throws XmlPullParserException, IOException {
		UserNote userNote = new UserNote ();
		while (reader.nextTag() != XmlPullParser.END_TAG) {
			String tagName = reader.getName();				
			if (tagName.equals("startstop")) {
				userNote.setSpanStartEndList(ReadXML.StartEndList2ArrayList(reader.nextText()));
			} else if (tagName.equals("text")) {
				userNote.setText(reader.nextText());
			} else { // unknown tag, abort to prevent data loss
				throw new XmlPullParserException ("unknown note tag found, stoped to prevent data loss");
			}
		}
		return userNote;
	}
	
	/**
	 * Returns -1 while paragraph notes are write protected, else the key that addParagraphUserNote
	 * returns; the style comes from the current highlight mode of BookStyleView.
	 */
	public int modifyParagraphUserNote(Integer ParagraphId, Integer UserNoteId, int start, int stop, Integer StyleId) {
		int keyOfNote = -1;
		if (!checkParagraphNoteWriteProtect ()){
			Debug.Print("modNotePar "+UserNoteId);
			keyOfNote = currentChapter.addParagraphUserNote (ParagraphId, UserNoteId, start, stop,  BookStyleView.highLightMode.getCurrentMode());
			System.out.println("modifyParagraphUserNote "+ParagraphId+" "+keyOfNote);
			triggerSaveUserNoteData ();
			setParagraphUserNoteChanged();
		}
		return keyOfNote;
	}
	
	/**
	 * Same as modifyParagraphUserNote, but for the note list of one linked-book item, checked
	 * against the linked-book protection.
	 */
	public int modifyLinkedBookUserNote(Integer ParagraphId, Integer LinkedGroupId, Integer LinkedItemId, Integer UserNoteId, int start, int stop, Integer StyleId) {
		int keyOfNote = -1;
		if (!checkLinkedBookNoteWriteProtect ()){
			Debug.Print("modNoteLink "+ParagraphId+" "+LinkedGroupId+" "+LinkedItemId+" "+UserNoteId);
			keyOfNote = currentChapter.addLinkedBookUserNote (ParagraphId, LinkedGroupId, LinkedItemId, UserNoteId, start, stop, BookStyleView.highLightMode.getCurrentMode());
			System.out.println("modifyLinkedBookUserNote "+ParagraphId+" "+keyOfNote);
			setLinkedBookUserNoteChanged();
		}
		return keyOfNote;
	}
	
	/**
	 * The flag is set before the trigger, because triggerSaveUserNoteData only schedules a save
	 * while a flag is set.
	 */
	protected void setParagraphUserNoteChanged () {
		unsavedParagraphUserNote = true;
		triggerSaveUserNoteData();
	}
	protected void setLinkedBookUserNoteChanged () {
		unsavedLinkedBookUserNote=true;
		triggerSaveUserNoteData();
	}
	protected boolean checkParagraphNoteWriteProtect () {
		if (this.getCurrentChapter().isParagraphUserNotesProtected()) {
			Debug.printError("notes write protected");
			return true;
		} else {
			return false;
		}
	}
	protected boolean checkLinkedBookNoteWriteProtect () {
		if (this.getCurrentChapter().isLinkedBooksUserNotesProtected()) {
			Debug.printError("notes write protected");
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Removes all user note spans of the active selection that lie within the touched range.
	 * @param touchStart
	 * @param touchStop
	 * @return always -1
	 */
	public int removeUserNoteHighlight (int touchStart, int touchStop) {
		// A negative activeLinkList selects the paragraph's own notes. removeUserNoteSpan is
		// called until it returns false, so every matching span in the touched range is removed,
		// each removal scheduling a save.
		if (selectionState.activeLinkList < 0) {
			if (!checkParagraphNoteWriteProtect ()) {
				while (getParagraph(selectionState.activeParagraph).getUserNoteList().removeUserNoteSpan(touchStart, touchStop)) {
					setParagraphUserNoteChanged();
				}
			}
		} else {
			if (!checkLinkedBookNoteWriteProtect ()) {
				while (getParagraph(selectionState.activeParagraph).getBookLinkGroupList().getBookLinkListById(selectionState.activeLinkList).getBookLinkDataById(selectionState.activeLinkItem).getUserNoteList().removeUserNoteSpan(touchStart, touchStop)) {
					setLinkedBookUserNoteChanged();
				}
			}
		}
		
		return -1;
	}
	/**
	 * Needs an active note: with activeUserNote at -1 getSelectedUserNote returns null and setText
	 * throws NullPointerException.
	 */
	public void modifyUserNoteText (String Text) {

		UserNote userNote = getSelectedUserNote();
		userNote.setText(Text);
		setSelectedUserNote(userNote);
	}

	/**
	 * Returns null when activeUserNote is -1 or below; otherwise looks in the linked item's list
	 * when activeLinkList is not -1, else in the paragraph's own list.
	 */
	public UserNote getSelectedUserNote () {
		UserNote userNote=null;
		if (selectionState.activeUserNote > -1) {
			Debug.Print("getnote "+selectionState.activeParagraph+" "+selectionState.activeLinkList+" "+selectionState.activeLinkItem+" "+selectionState.activeUserNote);
			if (selectionState.activeLinkList != -1) {
				userNote = getParagraph (selectionState.activeParagraph).getBookLinkGroupList().getBookLinkListById(selectionState.activeLinkList).getBookLinkDataById(selectionState.activeLinkItem).getUserNoteList().getUserNote (selectionState.activeUserNote);
			} else {
				userNote = getParagraph (selectionState.activeParagraph).getUserNoteList().getUserNote (selectionState.activeUserNote);
			}
		}
		return userNote;
	}
	/**
	 * Stores the note under the active id and marks the matching list as unsaved, which schedules
	 * a save.
	 */
	protected void setSelectedUserNote (UserNote userNote) {
		
		if (selectionState.activeLinkList != -1) {
			getParagraph (selectionState.activeParagraph).getBookLinkGroupList().getBookLinkListById(selectionState.activeLinkList).getBookLinkDataById(selectionState.activeLinkItem).getUserNoteList().setUserNote (selectionState.activeUserNote, userNote);
			setLinkedBookUserNoteChanged();
		} else {
			getParagraph (selectionState.activeParagraph).getUserNoteList().setUserNote (selectionState.activeUserNote, userNote);
			setParagraphUserNoteChanged();
		}
	}

	/**
	 * Does nothing unless a paragraph and a note are both selected and the target list is not
	 * write protected; activeUserNote keeps the removed id afterwards.
	 */
	public void removeSelectedUserNote() {
		if (selectionState.activeParagraph != -1 && selectionState.activeUserNote != -1) {
			if (selectionState.activeLinkList != -1) {
				if (!checkLinkedBookNoteWriteProtect ()) {
					getParagraph (selectionState.activeParagraph).getBookLinkGroupList().getBookLinkListById(selectionState.activeLinkList).getBookLinkDataById(selectionState.activeLinkItem).getUserNoteList().removeUserNote (selectionState.activeUserNote);
					setLinkedBookUserNoteChanged();
				}
			} else {
				if (!checkParagraphNoteWriteProtect ()) {
					getParagraph (selectionState.activeParagraph).getUserNoteList().removeUserNote (selectionState.activeUserNote);
					setParagraphUserNoteChanged();
				}
			}
		}
		
	}
	
	/**
	 * SaveDataThread is created once and its run() executes on the calling thread; it only posts a
	 * delayed save on its Handler.
	 */
	public void triggerSaveUserNoteData () {
		if (unsavedParagraphUserNote || unsavedLinkedBookUserNote) {
			if (mSaveDataThread == null)
				mSaveDataThread = new SaveDataThread ();
			mSaveDataThread.run();
		}
	}
	/**
	 * Holds the Handler and at most one pending SaveUserNoteData; while one is pending, further
	 * triggers post nothing, and the pending run writes every change made up to then.
	 */
	class SaveDataThread extends Thread {
		protected SaveUserNoteData mDataSaveRunnable;

		protected Handler dataSaveHandler;

		@Override
		public void run() {
			// The no-argument Handler binds to the Looper of the thread that makes the first call,
			// and later saves are posted there.
			if (this.dataSaveHandler == null)
				dataSaveHandler = new Handler();
			
			// save is delayed, further changes in between are saved together
			if (mDataSaveRunnable == null) {
				mDataSaveRunnable = new SaveUserNoteData ();
				// 4000 ms delay: edits made within four seconds of the first one are written in
				// the same save.
				dataSaveHandler.postDelayed(mDataSaveRunnable, 4000);
			}
			
			Debug.Print("save data in thread");
		}
		@Override
		protected void finalize() throws Throwable {
			Debug.Print("thread finalize");
			super.finalize();
		}
		class SaveUserNoteData implements Runnable{
	        @Override
	        public void run() {
	            Debug.Print("save UsernoteData on thread");
	            // Runs under the pending runnable's lock; removeCallbacks drops any other posting
	            // of this runnable from the Handler.
	            synchronized (mDataSaveRunnable) {
	                dataSaveHandler.removeCallbacks(this);
	                try {
	                    	if (unsavedParagraphUserNote) {
	                    		long time = System.currentTimeMillis();
			                    writeUserParagraphNotesFile();
			                    // A flag is cleared only after its write returns, so a failed
			                    // write leaves it set and the next trigger schedules another save.
			                    unsavedParagraphUserNote = false;
		                		Debug.Print("time for save notes: "+(System.currentTimeMillis()-time)+" ms");
		                    }
	                    	if (unsavedLinkedBookUserNote) {
	                    		long time = System.currentTimeMillis();
			                    writeUserLinkedBooksNotesFile();
	                    		Debug.Print("time for save notes: "+(System.currentTimeMillis()-time)+" ms");
			                    unsavedLinkedBookUserNote = false;
		                    }
	                } catch (AccessControlException e) {
	                    MainActivity.showUiMessage("Error, Usernotes are write protected and couldn't be saved!");
	                    e.printStackTrace();
	                } catch (IOException e) {
	                	MainActivity.showUiMessage("Error, Usernotes could not be saved! Check free space!");
	                    e.printStackTrace();
					}
	                // Clearing the reference lets the next trigger post a fresh save.
	                mDataSaveRunnable = null;
	            }
	        }
			@Override
			protected void finalize() throws Throwable {
				Debug.Print("Runnable finalize");
				super.finalize();
			}
		}
	}
	
	/**
	 * Throws AccessControlException while paragraph notes are protected; otherwise writes, in
	 * unsorted order, one par element for each paragraph that has notes, each holding its note
	 * entries, then moves the result into place.
	 */
	protected void writeUserParagraphNotesFile() throws IOException {
		if (currentChapter.isParagraphUserNotesProtected())
			throw (new AccessControlException("UserParagraphNotes are write protected!"));
		WriteXML myNewNotesFile = new WriteXML(ReaderWriterRoutines.getFilePath_UserParagraphNotes(currentChapter.Book, currentChapter.SubBook, currentChapter.Chapter, true), true);
    	
		long time = System.currentTimeMillis();

    	myNewNotesFile.generateXMLHead("userParagraphNotes", "1.0");
    	
		for (int i=0; i < currentChapter.getUnsortedParagraphsCount(); i++) {
			Integer ParagraphId = currentChapter.getUnsortedParagraphIdByPosition(i);
			Paragraph paragraph = currentChapter.getParagraph(ParagraphId);
			
			UserNoteList userNoteList = paragraph.getUserNoteList();
			// The list is locked while its size and entries are read, so code that locks the same
			// list waits until the paragraph is written.
			synchronized (userNoteList) {
				
				if (userNoteList.size() > 0) {
					myNewNotesFile.append(WriteXML.makeStartTag("par", "id='"+ParagraphId+"'"));
					
					for (int j=0; j < userNoteList.size(); j++) {
						Integer NoteId = userNoteList.getUserNoteId(j);
						UserNote userNote = userNoteList.getUserNote(NoteId);
						appendNoteXml(myNewNotesFile, userNote, NoteId);
					}
					myNewNotesFile.append(WriteXML.makeEndTag("par"));
				}
			}
		}
		myNewNotesFile.generateXMLFoot();
		
		Debug.Print("time for note xml: "+(System.currentTimeMillis()-time)+" ms");
		myNewNotesFile.moveTempFile2Main();
	}
	/**
	 * The par, group and list start tags are written only before the first note beneath them, so
	 * groups and lists without notes produce no elements; the three flags track which tags are
	 * open so each is closed once. A paragraph whose only note sits in group 2, list 0 yields one
	 * par, one group 2 and one list 0.
	 */
	protected void writeUserLinkedBooksNotesFile() throws IOException {
		if (currentChapter.isLinkedBooksUserNotesProtected())
			throw new AccessControlException("LinkedBooksUserParagraphNotes are write protected!");
		boolean paragraphTag = false, groupTag = false, listTag = false;
		WriteXML myNewNotesFile = new WriteXML(ReaderWriterRoutines.getFilePath_UserLinkedBooksNotes(currentChapter.Book, currentChapter.SubBook, currentChapter.Chapter, true), true);

	    myNewNotesFile.generateXMLHead("userLinkedBooksNotes", "1.0");
		for (int i=0; i < currentChapter.getUnsortedParagraphsCount(); i++) {
			Integer ParagraphId = currentChapter.getUnsortedParagraphIdByPosition(i);
			Paragraph paragraph = currentChapter.getParagraph(ParagraphId);
			
			BookLinkGroupList bookLinkGroups = paragraph.getBookLinkGroupList();
			
			if (bookLinkGroups.size() > 0) {
				for (int k=0; k < bookLinkGroups.size(); k++) {
					
					Integer LinkedGroupId = bookLinkGroups.getBookLinkGroupId(k);
					BookLinkList bookLinkList = bookLinkGroups.getBookLinkList(k);
					
					for (int l=0; l < bookLinkList.size(); l++) {
						Integer LinkedListId = bookLinkList.getBookLinkDataId(l);
						
						UserNoteList userNoteList = bookLinkList.getBookLinkData(l).getUserNoteList();
						synchronized (userNoteList) {
							for (int m=0; m< userNoteList.size(); m++) {
								
								Integer NoteId = userNoteList.getUserNoteId(m);
								if (!paragraphTag) {
									myNewNotesFile.append(WriteXML.makeStartTag("par", "id='"+ParagraphId+"'"));
									paragraphTag=true;
								}
								if (!groupTag) {
									myNewNotesFile.append(WriteXML.makeStartTag("group", LinkedGroupId));
									groupTag=true;
								}
								if (!listTag) {
									myNewNotesFile.append(WriteXML.makeStartTag("list", LinkedListId));
									listTag=true;
								}
								UserNote userNote = userNoteList.getUserNote(NoteId);
								appendNoteXml(myNewNotesFile, userNote, NoteId);
							}
							if (listTag) {
								myNewNotesFile.append(WriteXML.makeEndTag("list"));
								listTag=false;
							}
						}
					}
					if (groupTag) {
						myNewNotesFile.append(WriteXML.makeEndTag("group"));
						groupTag=false;
					}
				}
				if (paragraphTag) { // tag could be opened by any item, so it must be closed here
					myNewNotesFile.append(WriteXML.makeEndTag("par"));
					paragraphTag=false;
				}
			}
				
		}
		myNewNotesFile.generateXMLFoot();
		myNewNotesFile.moveTempFile2Main();
	}
	/**
	 * The type attribute carries the note's style id, which the loaders read back.
	 */
	private static void appendNoteXml(WriteXML myNewNotesFile, UserNote userNote, int NoteId) throws IOException {

		myNewNotesFile.append(WriteXML.makeStartTag("note", "id='"+NoteId+"' type='"+userNote.getStyleId()+"'"));
		
		myNewNotesFile.append(WriteXML.makeXML("startstop", userNote.getSpanStartEndListAsString()));
		// Text is written only when non-empty, so a note without text has no text element.
		if (userNote.getText().length() > 0)
			myNewNotesFile.append(WriteXML.makeXML("text", userNote.getText().toString()));
		myNewNotesFile.append(WriteXML.makeEndTag("note"));
	}

	/**
	 * Writes nothing when there are no image entries. Each item holds path, link2 and a text
	 * inside textData, the layout parseContentImageItem reads back.
	 */
	protected void addMediaData2File () throws IOException {
    	BaseDataList<ContentImageData> dataList = currentChapter.getContentImageDataList();
    	if (dataList != null && dataList.size() > 0) { // dont create a file with no Image data contained
			WriteXML writer = new WriteXML (ReaderWriterRoutines.getFilePath_ChapterMediaIndex(currentChapter.getBookName(), currentChapter.getSubBookName(), currentChapter.getChapterName(), true),false);
			writer.generateXMLHead("mediaIndex", "1.0");
    	
			for (int i=0; i < dataList.size(); i++) {
				writer.append(WriteXML.makeStartTag("item", dataList.keyAt(i)));
				ContentImageData data = dataList.valueAt(i);
				writer.append(WriteXML.makeXML("path", data.getFilePath()));
				
				writer.append(WriteXML.makeXML("link2", ""+data.getLinkedTo()));
				
				writer.append(WriteXML.makeStartTag("textData"));
				writer.append(WriteXML.makeXML("text", ""+data.getText()));
				writer.append(WriteXML.makeEndTag("textData"));
				
				writer.append(WriteXML.makeEndTag("item"));
			}
			writer.generateXMLFoot();
    	}
	}
	
	/**
	 * Returns null when the media index can't be read or parsed; an IOException is taken as "no
	 * media data".
	 */
	public BaseDataList<ContentImageData> getMediaData () {
		BaseDataList<ContentImageData> list = null;
		try {
			list = getMediaDataFromFile(null);
		} catch (IOException e) {
			Debug.Print ("No media data found, skip");
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Returns the entry with mediaId, or null when it is absent or reading fails.
	 */
	public ContentImageData getMediaData (Integer mediaId) {
		try {
			BaseDataList<ContentImageData> result = getMediaDataFromFile (mediaId);
			if (result.size() > 0)
				return result.valueAt(0);
			else
				return null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * With a null mediaId every item is collected; otherwise reading stops at the first matching
	 * id, so later items are not parsed.
	 */
	protected BaseDataList<ContentImageData> getMediaDataFromFile (Integer mediaId) throws IOException, XmlPullParserException {
		ReadXML xmlReader = new ReadXML(ReaderWriterRoutines.getFilePath_ChapterMediaIndex(currentChapter.getBookName(), currentChapter.getSubBookName(), currentChapter.getChapterName(), true));
		xmlReader.startXmlParse("mediaIndex");
		BaseDataList<ContentImageData> dataList = new BaseDataList<ContentImageData>();
		XmlPullParser parser = xmlReader.getParser();
		while (parser.nextTag() != XmlPullParser.END_TAG) {
			Integer itemId = xmlReader.readId();
			ContentImageData item = parseContentImageItem (xmlReader); 
			// Ids are compared with intValue, since == on Integer objects compares references
			// outside the small cached range.
			if (mediaId == null) // add all
				dataList.put(itemId, item);
			else if (itemId.intValue() == mediaId.intValue()) { // add only selected id
				dataList.put(itemId, item);
				break;
			}
		}
		xmlReader.closeParser();
		return dataList;
	}

	/**
	 * link2 text must be an integer; unknown children, and any child of textData other than text,
	 * are skipped.
	 */
	protected ContentImageData parseContentImageItem (ReadXML xmlReader) throws XmlPullParserException, IOException {
		xmlReader.requireStartTag("item");
		ContentImageData imageData = new ContentImageData();
		while (xmlReader.nextTag() != XmlPullParser.END_TAG) {
			String tagName = xmlReader.getName();
			if (tagName.equals("path")) {
				imageData.setFilePath(xmlReader.nextText());
			} else if (tagName.equals("link2")) {
				imageData.linkTo(Integer.parseInt(xmlReader.nextText()));
			} else if (tagName.equals("textData")) {
				while (xmlReader.nextTag() != XmlPullParser.END_TAG) {
					if (xmlReader.getName().equals("text")) {
						imageData.setText(xmlReader.nextText());
					} else {
						xmlReader.skip();
					}
				}
				
			} else { // unknown, skip this  group
				xmlReader.skip();
			}
			// After each child the parser must stand on a closing tag, whatever its name.
			xmlReader.requireEndTag(null);
		}
		xmlReader.requireEndTag("item");
		return imageData;
	}
	
	public ContentImageData getContentImageData (Integer mediaId) {
		return null;
	}
	
	public String getMediaBasePath() {
		return ReaderWriterRoutines.getFilePath_ChapterMedia(currentChapter.getBookName(), currentChapter.getSubBookName(), currentChapter.getChapterName(), "", true);
	}
	
	public static void buildBookIndexFile (MediaDataList BookList) throws IOException {
		buildIndexFile(ReaderWriterRoutines.getFilePath_BookIndex(true), BookList);
	}
	public void buildChapterIndexFile () throws IOException {
		buildIndexFile(ReaderWriterRoutines.getFilePath_ChapterIndex(BookTitleString, getCurrentSubBookName(), true), chapterList);
	}
	public static void buildSubBookIndexFile (String BookTitle, MediaDataList SubBookList) throws IOException {
		buildIndexFile(ReaderWriterRoutines.getFilePath_SubBookIndex(BookTitle, true), SubBookList);
	}
	/**
	 * Writes one par per entry with its list position as id, holding print and path;
	 * getContentData reads the same layout back.
	 */
	protected static void buildIndexFile (String filePath, MediaDataList List) throws IOException {
		System.out.println("indexfile "+List.size());
	
		WriteXML writer = new WriteXML(filePath, false);
		writer.generateXMLHead("indexFile", "1.0");
		
		for (int i=0; i < List.size(); i++) {
			writer.append(WriteXML.makeStartTag("par", i));
			writer.append(WriteXML.makeXML("print", List.get(i).PrintableName));
			writer.append(WriteXML.makeXML("path", List.get(i).getInternalNameString()));
			
			writer.append(WriteXML.makeEndTag("par"));
		}
		writer.generateXMLFoot();
	}
	
	/**
	 * Writes linked-book groups in unsorted paragraph order. Each paragraph's XML is first built
	 * in ParagraphEntry and appended only when it holds at least one list item, so paragraphs
	 * whose groups are all empty are left out. Ids are zero-padded: paragraph 7, group 2, item 1
	 * give id='0007', id='002' and id='001'.
	 */
	public void addLinkedBooks2File() {		
		System.out.println("addLinkedBooks2File ");
		if (currentChapter.hasBookLinks())
		{
			try {
				WriteXML myLinkedBooksFile = new WriteXML (ReaderWriterRoutines.getFilePath_LinkedBooks(BookTitleString, currentChapter.SubBook, currentChapter.Chapter, true), false);
				myLinkedBooksFile.generateXMLHead("linkedBooks", "1.0");
				
				boolean dataFound=false;
				String ParagraphEntry = ""; // paragraph entry is only written if it contains at least one link
				for (int i=0; i < currentChapter.getUnsortedParagraphsCount(); i++) { // current content(=original) order is used here, not base sortorder
					Integer ParagraphId = currentChapter.getUnsortedParagraphIdByPosition(i);
					ParagraphEntry = ParagraphEntry+"<par id='"+String.format("%04d", ParagraphId)+"'>\n";

					BookLinkGroupList BookLinkGroups = currentChapter.getParagraph(ParagraphId).getBookLinkGroupList();
					
					for (int j=0; j < BookLinkGroups.size(); j++)
					{
						Integer LinkedGroupId = BookLinkGroups.getBookLinkGroupId(j);
						
						ParagraphEntry = ParagraphEntry+"<group id='"+String.format("%03d", LinkedGroupId)+
								"' "+"start='"+String.format("%06d", BookLinkGroups.getBookLinkList(j).LinkingSpanStart)+
								"' "+"end='"+String.format("%06d", BookLinkGroups.getBookLinkList(j).LinkingSpanEnd)+"'>\n";

						BookLinkList bookLinkList = BookLinkGroups.getBookLinkList (j);
						
						for (int k=0; k < bookLinkList.size(); k++) {
							Integer LinkedListId = bookLinkList.getBookLinkDataId(k);
							BookLinkData bookLinkData = bookLinkList.getBookLinkData(k);
							ParagraphEntry = ParagraphEntry+"<list id='"+String.format("%03d", LinkedListId)+
									"' "+" type='"+String.format("%03d", bookLinkData.LinkDataTyp)+
									"'>"+bookLinkData.writeToString()+"</list>\n";
							dataFound = true;
						}
						ParagraphEntry = ParagraphEntry+"</group>\n";
					}
					ParagraphEntry = ParagraphEntry+"</par>\n";
					if (dataFound) {
						myLinkedBooksFile.append(ParagraphEntry);
					}
					ParagraphEntry="";
					dataFound = false;
				}
				myLinkedBooksFile.generateXMLFoot();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else
			Debug.Print("skipped, no bookLinks found");
	}
	
	/**
	 * Closes fIn when it is set; the other readers are closed where they are used.
	 */
	public void close () {
		System.out.println ("Close CacheFile");

		try {
			if (fIn != null)
				fIn.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renames the legacy stylings file to .temp, copies it back without the block for the given
	 * paragraph, group and item, then appends a new block built from that item's BookLinkStyles as
	 * start/end pairs separated by spaces. Paragraph 12, group 2, item 1 give the header <div
	 * id='0012#0002§0001'>000.
	 */
	public void replaceLinkedBookStylingsInFile(Integer ParagraphId, Integer LinkedGroupId, Integer LinkedItemId) {
		File from = new File (ReaderWriterRoutines.getFilePath_LinkedBooksStylings(BookTitleString,currentChapter.SubBook,  currentChapter.Chapter, true));
		File to = new File (ReaderWriterRoutines.getFilePath_LinkedBooksStylings(BookTitleString,currentChapter.SubBook,  currentChapter.Chapter, true)+".temp");
		from.renameTo(to);
		
		String readString;
		try (BufferedReader myStylesFile4Read =ReaderWriterRoutines.getBufferedReaderOLD(ReaderWriterRoutines.getFilePath_LinkedBooksStylings(BookTitleString,currentChapter.SubBook,  currentChapter.Chapter, true)+".temp");
			BufferedWriter myStylesFile4Write = ReaderWriterRoutines.getBufferedWriter(ReaderWriterRoutines.getFilePath_LinkedBooksStylings(BookTitleString, currentChapter.SubBook,currentChapter.Chapter, true), false)) {
			if (myStylesFile4Read != null) {
				while (null != (readString = myStylesFile4Read.readLine())){
					if (!readString.startsWith("<div id='"+String.format("%04d", ParagraphId)+ChapterMarker+String.format("%04d", LinkedGroupId)+SecondMarker+String.format("%04d", LinkedItemId)+"'>000"))
						myStylesFile4Write.append (readString+"\n");
					else
					{
						while (!myStylesFile4Read.readLine().startsWith("</div"))
							continue;
					}
				}
				
			}
			// The new block is written even when no old file existed; an item without styles gets
			// an empty pair line.
			BookLinkGroupList BookLinkGroups = currentChapter.getParagraph(ParagraphId).getBookLinkGroupList();
			ArrayList<Style> Styles4Linked = BookLinkGroups.get(LinkedGroupId).get(LinkedItemId).BookLinkStyles;
			String StyleList="";
			for (int i=0; i < Styles4Linked.size(); i++)
				StyleList+=Styles4Linked.get(i).Start+" "+Styles4Linked.get(i).End+" ";
			myStylesFile4Write.append("<div id='"+String.format("%04d", ParagraphId)+ChapterMarker+String.format("%04d", LinkedGroupId)+SecondMarker+String.format("%04d", LinkedItemId)+"'>000\n"+StyleList+"\n"+"</div>\n");

		}catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void loadBaseStylings () {
		Debug.Print("loading base chapter stylings...");
		readBaseStylingsFromFile ();
		Debug.Print("loading base chapter stylings finished");
	}
	
	/**
	 * Fills each paragraph's base-style lists from the XML base stylings file, keyed by the style
	 * id attribute; unknown children of style are skipped. An IOException, for example a missing
	 * file, falls back to the legacy file through readStylingsFromFile with STYLING_BASE, while an
	 * XmlPullParserException is only printed.
	 */
	protected void readBaseStylingsFromFile () {
        try {
        	
        	ReadXML stylingsFile = new ReadXML (ReaderWriterRoutines.getFilePath_BaseStylings(currentChapter.getBookName(), currentChapter.getSubBookName(), currentChapter.getChapterName(), true));

        	stylingsFile.startXmlParse("baseStylings");
        	
			XmlPullParser parser = stylingsFile.getParser();
        	
        	String ns = parser.getNamespace();
        	while (parser.nextTag() != XmlPullParser.END_TAG) {
        		parser.require(XmlPullParser.START_TAG, ns, "par");
				Integer paragraphId = stylingsFile.getAttributeAsInteger("id");
				Paragraph paragraph = currentChapter.getParagraph (paragraphId);
        		while (parser.nextTag() != XmlPullParser.END_TAG) {
        			parser.require(XmlPullParser.START_TAG, ns, "style");
        			Integer styleId = stylingsFile.getAttributeAsInteger("id");
        			while (parser.nextTag() != XmlPullParser.END_TAG) {
        				parser.require(XmlPullParser.START_TAG, ns, null);
        				String tagName = parser.getName();
                		if (tagName.equals("startstop")) {
                			ArrayList<Integer> startEndList = ReadXML.spaceSepString2IntegerArrayList(parser.nextText());
                			paragraph.getBaseStyles().getStyling(styleId, true).setSpanStartEndList(startEndList);
        					parser.require(XmlPullParser.END_TAG, ns, "startstop");
        				} else {
            				stylingsFile.skip ();
        				}
        			}
        			parser.require(XmlPullParser.END_TAG, ns, "style");
        		}
        		parser.require(XmlPullParser.END_TAG, ns, "par");
        	}

			stylingsFile.closeParser();
			
        	
        } catch (XmlPullParserException e) {
			e.printStackTrace();
        } catch (IOException e) {
        	Debug.Print("read base stylings, xml file not found, try old html file...");
        	readStylingsFromFile (currentChapter.getBookName(), currentChapter.getSubBookName(), currentChapter.getChapterName(), STYLING_BASE);
			e.printStackTrace();
		}
	}
		
	/**
	 * Type picks the legacy file, base stylings or user stylings. The BookTitleString parameter
	 * shadows the field, so the path uses the caller's value. Each block is a header with a
	 * four-digit paragraph id at characters 10 to 13, a line with the style id followed by
	 * space-separated positions, and a skipped closing line; "2 0 5 9 14" gives style 2 with spans
	 * 0 to 5 and 9 to 14.
	 */
	protected void readStylingsFromFile (final String BookTitleString, final String SubBook, final String chapterName, final Integer Type) {
		Debug.Print("read stylings...");
		String FileName = "";
		if (Type == STYLING_BASE) {
			FileName = ReaderWriterRoutines.getFilePath_BaseStylingsOLD(BookTitleString, SubBook, chapterName, true);
		} else if (Type == STYLING_HIGHLIGHT) {
			FileName = ReaderWriterRoutines.getFilePath_UserStylings(BookTitleString, SubBook, chapterName, true);
		}
		StylesFile4Read = ReaderWriterRoutines.getBufferedReaderOLD(FileName);
		String readString;
		if (StylesFile4Read != null)
		{
			try
			{
				while (null != (readString = StylesFile4Read.readLine())){
					if (readString.startsWith("<div id='#"))
					{
						Integer ParagraphId = Integer.parseInt(readString.substring(10, 14));
						
						readString = StylesFile4Read.readLine();
						int index = readString.indexOf(' ');
						Integer StyleId = Integer.parseInt(readString.substring(0, index));
						currentChapter.getParagraph(ParagraphId).getBaseStyles().getStyling(StyleId, true).setSpanStartEndList(ReadXML.spaceSepString2IntegerArrayList(readString.substring(index+1).trim()));
						StylesFile4Read.readLine();
					}
				}
				
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				try {
					StylesFile4Read.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Debug.Print("read stylings finished");
	}
	
	/**
	 * Reads the legacy media index: each header holds a four-digit paragraph id at characters 10
	 * to 13 and the file name after the first ">", followed by caption lines up to the closing
	 * div. Only paragraphs from FirstParagraph to LastParagraph inclusive are returned, as
	 * MediaData with the full media path and the caption without its last newline.
	 */
	protected MediaDataList getMediaRessources(Integer FirstParagraph,Integer LastParagraph){
		MediaDataList result= new MediaDataList (); 
		BufferedReader MediaFile4Read =ReaderWriterRoutines.getBufferedReaderOLD(ReaderWriterRoutines.getFilePath_ChapterMediaIndex(currentChapter.Book, currentChapter.SubBook, currentChapter.Chapter, true));
		
		if (MediaFile4Read != null)
		{
			try
			{
				String Text="", readString;
				while (null != (readString = MediaFile4Read.readLine())){
						if (readString.startsWith("<div id='§"))
					{
						Integer ParagraphId = Integer.parseInt(readString.substring(10, 14));
						
						// Blocks outside the range are dropped at their header; their caption
						// lines don't start a header, so the outer loop passes over them.
						if (ParagraphId < FirstParagraph || ParagraphId > LastParagraph)
							continue;
							
						String FileName = readString.substring(readString.indexOf(">")+1);
						do
						{
							readString = MediaFile4Read.readLine();
							if (readString == null || readString.startsWith("</div"))
								break;
							Text+=readString+"\n";
						} while (true);
						if (Text.endsWith("\n"))
							Text=Text.substring(0, Text.length()-1);
						
						result.add(new MediaData(ReaderWriterRoutines.getFilePath_ChapterMedia(currentChapter.Book, currentChapter.SubBook, currentChapter.Chapter, FileName, true), Text));

						Text="";
					}
				}
				MediaFile4Read.close();
				
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	// New Index management
	protected static MediaDataList getBookData() throws XmlPullParserException, IOException {
		Debug.printError("getBookData");
		MediaDataList data = getContentData(ReaderWriterRoutines.getFilePath_BookIndex(true));
		return data;
	}
	/**
	 * Stores the book name on the returned list.
	 */
	protected static MediaDataList getSubBookData(String Book) throws XmlPullParserException, IOException {
		MediaDataList data = getContentData(ReaderWriterRoutines.getFilePath_SubBookIndex(Book, true));
		data.Book = Book;
		return data;
	}
	protected static MediaDataList getChapterData(String Book, String SubBook) throws XmlPullParserException, IOException {
		MediaDataList data = getContentData(ReaderWriterRoutines.getFilePath_ChapterIndex(Book, SubBook, true)); 
		data.Book = Book;
		data.SubBook = SubBook;
		return data;
	}
	
	/**
	 * Parses the indexFile layout that buildIndexFile writes into MediaData entries in file order,
	 * with print filling the printable name and path the internal name.
	 */
	protected static MediaDataList getContentData(String mediaFile4Read) throws XmlPullParserException, IOException {
		MediaDataList result= new MediaDataList (); 
		ReadXML reader = new ReadXML(mediaFile4Read);
		reader.startXmlParse("indexFile");
		XmlPullParser parser = reader.getParser();
		String ns = parser.getNamespace();
		while (parser.nextTag() != XmlPullParser.END_TAG) {
			parser.require(XmlPullParser.START_TAG, ns, "par");
			MediaData data = new MediaData ();
			while (parser.nextTag() != XmlPullParser.END_TAG) {
				parser.require(XmlPullParser.START_TAG, ns, null);
				String tagName = parser.getName();
				if (tagName.equals("print")) {
					data.setPrintableName(parser.nextText());
					parser.require(XmlPullParser.END_TAG, ns, "print");
				} else if (tagName.equals("path")) {
					data.setInternalNameString(parser.nextText());
					parser.require(XmlPullParser.END_TAG, ns, "path");
				}

			}
			parser.require(XmlPullParser.END_TAG, ns, "par");
			result.add(data);
		}
		reader.closeParser();
		return result;
	}
	
    /**
     * Sets Id on the entry at the index that addNoDuplicates returns.
     */
    protected void addChapter2Chapterlist (String ChapterFileName, String ChapterPrintName, String ChapterId) {
    	int index = chapterList.addNoDuplicates(ChapterFileName, ChapterPrintName);
    	chapterList.get(index).Id = ChapterId;
    }
}
