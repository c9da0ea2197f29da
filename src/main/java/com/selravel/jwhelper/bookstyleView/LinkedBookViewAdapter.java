/*
 * Lists the book links attached to one paragraph of a cache file: each list row is one link group
 * of that paragraph, and each row holds one entry per link in the group. An entry shows a caption
 * and a body, either a Bible verse range captioned with book, chapter and verses, or plain linked
 * text with an empty caption. The body carries the cache file's highlight and user-note styling
 * and sits next to a column of user notes. Body views use this adapter as their touch listener,
 * and setActiveIds, setActiveNoteId and updateUserNote record the selected link in the cache file
 * and create or change its notes from the touch positions TouchStart and TouchStop.
 */
package com.selravel.jwhelper.bookstyleView;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravel.jwhelper.BibleHandlingRoutines;
import com.selravel.jwhelper.BibleStringParser;
import com.selravel.jwhelper.CacheFileRoutines;
import com.selravel.jwhelper.ChapterData.BookLinkData;
import com.selravel.jwhelper.ChapterData.BookLinkGroupList;
import com.selravel.jwhelper.ChapterData.BookLinkList;
import com.selravel.jwhelper.ChapterData.Paragraph;
import com.selravel.jwhelper.ChapterData.UserNote;
import com.selravel.jwhelper.Debug;
import com.example.bibel.R;

public class LinkedBookViewAdapter extends BaseBookstyleViewAdapter {
	/**
	 * Id of the paragraph whose link groups are shown; the constructor sets it, and every cache
	 * file lookup here uses it.
	 */
	protected Integer LinkingParagraph = -1;

	public LinkedBookViewAdapter(Activity act, Integer ForParagraph, CacheFileRoutines cacheFile) {
		super(act);
		Debug.Print("new linked " + cacheFile);
		LinkingParagraph = ForParagraph;
		// The cache file must be set here because getCount, getParagraphIdByPosition and the row
		// builder all read from it.
		setCacheFile(cacheFile);
	}
	
	@Override
	protected Integer getParagraphIdByPosition(Integer position) {
		// Returns the group key at the row position, so the ids handed around as paragraph ids for
		// rows are link group ids of LinkingParagraph.
		return CacheFile.getParagraph(LinkingParagraph).getBookLinkGroupList().keyAt(position);
	}
	
	@Override
	protected singleParagraphView getSingleParagraphView(singleParagraphView convertView, Integer ListId) {
		System.out.println("booklink getview " + LinkingParagraph + " " + ListId);
        singleParagraphView linkedGroupLayout;
        if (convertView == null) {
            linkedGroupLayout = new singleParagraphView(activity);
            linkedGroupLayout.setOrientation(LinearLayout.VERTICAL);
            linkedGroupLayout.setId(R.id.booklinkGroupLayout);
        } else {
        	linkedGroupLayout = convertView;
        }
        linkedGroupLayout.removeAllViewsInLayout();
        BookLinkList bookLinkList = getViewContentData(ListId);
        TextView entryCaption;
    	TextView entryBody;
        LinearLayout UserNoteLayout;
        
        int listSize = bookLinkList.size();
        if (linkedGroupLayout.getChildCount() > listSize) {
        	linkedGroupLayout.removeViews(listSize, linkedGroupLayout.getChildCount()-listSize);
        }
        for (int i=0;i<listSize;i++) {
        	BookLinkData bookLink = bookLinkList.valueAt(i);
        	singleParagraphView linkListLayout = (singleParagraphView) linkedGroupLayout.getChildAt(i);
        	// A missing entry is built as a vertical layout: a bold caption, then a horizontal row
        	// holding the touchable body text (weight 1) and a vertical user-note column (weight
        	// 6); both texts use the shared base text size.
        	if (linkListLayout == null) {
	            linkListLayout = new singleParagraphView(activity);
	            linkListLayout.setOrientation(LinearLayout.VERTICAL);
	            linkListLayout.setId(R.id.booklinkListLayout);
	        	entryCaption = new TextView(activity);
	        	entryCaption.setId(R.id.booklinkListEntryCaption);
	        	entryCaption.setTextSize(BookStyleView.mBookStyleConfig.getBaseTextSize());
	        	entryCaption.setTypeface(null, Typeface.BOLD);
	        	linkListLayout.addView(entryCaption);
	        	LinearLayout linkItempBodyLayout = new LinearLayout(activity);
	        	linkItempBodyLayout.setOrientation(LinearLayout.HORIZONTAL);
		        entryBody = new TextView(activity);
		        entryBody.setId(R.id.bookstyleViewHighlightableEntry);
		        entryBody.setTextSize(BookStyleView.mBookStyleConfig.getBaseTextSize());
		        entryBody.setPadding(10, 0, 0, 10);
		    	entryBody.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		    	entryBody.setOnTouchListener(this);
		        linkItempBodyLayout.addView(entryBody);
		        UserNoteLayout = new LinearLayout(activity);
	        	UserNoteLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 6));
	        	UserNoteLayout.setOrientation(LinearLayout.VERTICAL);
	        	UserNoteLayout.setId(R.id.bookstyleViewUserNoteLayout);
            	linkItempBodyLayout.addView(UserNoteLayout);
		        linkListLayout.addView(linkItempBodyLayout);
		        linkedGroupLayout.addView(linkListLayout);
        	}else {
	        	entryCaption = (TextView)linkedGroupLayout.findViewById(R.id.booklinkListEntryCaption);
	            entryBody = (TextView)linkedGroupLayout.findViewById(R.id.bookstyleViewHighlightableEntry);
	            UserNoteLayout = (LinearLayout)linkedGroupLayout.findViewById(R.id.bookstyleViewUserNoteLayout);
        	}
        	// The entry records the paragraph, group and link it shows, so setActiveIds can later
        	// copy these ids into the cache file's selection.
        	linkListLayout.setParagraphId(LinkingParagraph);
        	linkListLayout.setLinkedListId(ListId);
        	linkListLayout.setLinkedItemId(bookLinkList.getBookLinkDataId(i));
        	
        	Debug.Print("fill item " + bookLink);

            SpannableStringBuilder Text;
        	
        	if (bookLink.LinkDataTyp == BookLinkData.LINKDATATYP_BIBLELINK) {
        		String Caption;
        		// Verse caption rule: equal start and end give one number, consecutive verses are
        		// joined by a comma and longer ranges by a hyphen, so 3 to 3 gives 3, 3 to 4 gives
        		// 3,4 and 3 to 7 gives 3-7. The equals check covers equal values held in different
        		// Integer objects.
        		if (bookLink.LinkedStartParagraph == bookLink.LinkedEndParagraph
        				|| (bookLink.LinkedStartParagraph != null && bookLink.LinkedStartParagraph.equals(bookLink.LinkedEndParagraph))) {
        			Caption = bookLink.LinkedStartParagraph + "";
        		}else if (bookLink.LinkedEndParagraph == bookLink.LinkedStartParagraph+1) {
        			Caption = bookLink.LinkedStartParagraph + "," + bookLink.LinkedEndParagraph;
        		}else {
        			Caption = bookLink.LinkedStartParagraph + "-" + bookLink.LinkedEndParagraph;
        		}
        		entryCaption.setText(BibleStringParser.getFullBiblebookName(bookLink.LinkedSubBookName) + " " + 
        				bookLink.LinkedChapterName + ":" + Caption);
        		
            	Text = BibleHandlingRoutines.getBibleVers(bookLink.LinkedSubBookName, bookLink.LinkedChapterName, bookLink.LinkedStartParagraph, bookLink.LinkedEndParagraph);
        	}else { //bookLink.LinkDataTyp == BookLinkData.LINKDATATYP_SIMPLETEXT or anything else (anything should not happen here)
        		entryCaption.setText("");
            	Text = new SpannableStringBuilder(bookLink.LinkedContentText);
        	}
        	// Highlight styling is applied first and user-note styling second, each keyed by the
        	// linking paragraph, the group id and the link key.
        	Text = CacheFile.applyStyle(Text, LinkingParagraph, ListId, bookLinkList.keyAt(i), CacheFileRoutines.STYLING_LINKEDBOOK_HIGHLIGHT);
        	Text = CacheFile.applyStyle(Text, LinkingParagraph, ListId, bookLinkList.keyAt(i), CacheFileRoutines.STYLING_USERNOTES);
         	entryBody.setText(Text);
            
         	int bookLinkId = bookLinkList.keyAt(i);
        	// getLinkedItemId and getLinkedGroupId read these tags back: the body holds the link
        	// key, and the entry layout holds the group id.
        	entryBody.setTag(bookLinkId);//tag holds the book link id
        	linkListLayout.setTag(ListId);
        	getTextNotesView(UserNoteLayout, bookLinkList.getBookLinkDataById(bookLinkId).getUserNoteList());
        }
        linkedGroupLayout.setParagraphId(LinkingParagraph);
		return linkedGroupLayout;
	}
	
	/**
	 * Reads the group id from the parent's tag, so the view passed must be a direct child of an
	 * entry layout, such as its body row; if the parent has no Integer tag, the cast or unboxing
	 * throws.
	 */
	protected int getLinkedGroupId(View view) {
		int tag = (Integer)((View)view.getParent()).getTag();
		return tag;
	}
	
	protected int getLinkedItemId(View view) {
		int tag = (Integer)view.getTag();
		return tag;
	}
	
	@Override
	public int getCount() {
		// The row count is the number of link groups the cache file holds for the linking
		// paragraph.
		return CacheFile.getLinkedBooksGroupCount(LinkingParagraph);
	}
	/**
	 * Clicking a row does nothing in this adapter.
	 */
	@Override
	protected void paragraphClick(singleParagraphView baseView) {
	}

	protected BookLinkList getViewContentData(Integer bookLinkListId) {
		Paragraph p = CacheFile.getParagraph(LinkingParagraph);
		BookLinkGroupList bookLinkGroups = p.getBookLinkGroupList();
		BookLinkList bookLinkList = bookLinkGroups.getBookLinkListById(bookLinkListId);
		return bookLinkList;
	}

	@Override
	protected int updateUserNote() {
		// Uses the selection last stored by setActiveIds, the touched text range and the current
		// highlight mode, then marks the returned note active for that same link.
		int activeNoteId = CacheFile.modifyLinkedBookUserNote(CacheFile.getSelectedParagraphId(), CacheFile.getSelectedLinkedListId(), CacheFile.getSelectedLinkedItemId(), CacheFile.getSelectedUserNoteId(), TouchStart, TouchStop, BookStyleView.highLightMode.getCurrentMode());
		CacheFile.setUserNoteActive(CacheFile.getSelectedParagraphId(), CacheFile.getSelectedLinkedListId(), CacheFile.getSelectedLinkedItemId(), activeNoteId);
		return activeNoteId;
	}

	@Override
	protected UserNote setActiveNoteId(int userNoteId) {
		// A negative id means no note was given, so the note at the touch start position within
		// the selected link's notes is looked up instead.
		if (userNoteId < 0) {
			userNoteId = CacheFile.getParagraph(CacheFile.getSelectedParagraphId()).getBookLinkGroupList().getBookLinkListById(CacheFile.getSelectedLinkedListId()).getBookLinkDataById(CacheFile.getSelectedLinkedItemId()).getUserNoteList().findNoteIdForTextPosition(TouchStart);
		}
		Debug.Print("search linked " + userNoteId);
		UserNote userNote = CacheFile.setUserNoteActive(CacheFile.getSelectedParagraphId(), CacheFile.getSelectedLinkedListId(), CacheFile.getSelectedLinkedItemId(), userNoteId);
		return userNote;
	}

	@Override
	protected void setActiveIds(singleParagraphView baseView) {
		Debug.Print("set linked ids " + baseView.getLinkedListId());
		CacheFile.setSelectedLinkedItem(baseView.getParagraphId(), baseView.getLinkedListId(), baseView.getLinkedItemId());
	}
	
	@Override
	protected void onHighLightModeChanged(Integer eventTyp) {
		//TODO higlight input
	}

	/**
	 * Nothing is written here, so the saveData(true) call that BookStyleView makes on a replaced
	 * adapter has no effect for this one.
	 */
	@Override
	public void saveData(boolean alwaysForce) {
	}
}
