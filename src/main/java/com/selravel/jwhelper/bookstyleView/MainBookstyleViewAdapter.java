/*
 * Renders each paragraph of the main reading view as a horizontal row: a styled text view followed
 * by a vertical column of user notes. Rows are bound in list order through
 * getParagraphIdByPosition and getSingleParagraphView, reading paragraphs and styles from the
 * shared CacheFile. A touch first selects a paragraph through setActiveIds, and setActiveNoteId,
 * updateUserNote and saveData then act on that selected paragraph id. Note text itself passes
 * through the static UserNoteDialog, which saveData closes with saving.
 */
package com.selravel.jwhelper.bookstyleView;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravel.jwhelper.CacheFileRoutines;
import com.selravel.jwhelper.ChapterData.Paragraph;
import com.selravel.jwhelper.ChapterData.UserNote;
import com.selravel.jwhelper.Debug;
import com.example.bibel.R;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles mainview specific functions, such like saving of user notes
 */
public class MainBookstyleViewAdapter  extends BaseBookstyleViewAdapter implements View.OnTouchListener {

    public MainBookstyleViewAdapter(Activity act, CacheFileRoutines cacheFile) {
        super(act);
    }

    public MainBookstyleViewAdapter(Activity act, String BookTitleFileName,
            String SubBookName, String Chapter)
            throws XmlPullParserException {
        super(act, BookTitleFileName, SubBookName, Chapter);
    }

    
    @Override
    protected Integer getParagraphIdByPosition(Integer position) {
        // List positions are mapped through the cache file's sorted paragraph order, so a row's
        // position and its paragraph id can differ.
        return CacheFile.getSortedParagraphIdByPosition(position);
    }

    /**
     * Set the correct view type, depending on paragraph typ
     */
    @Override
    protected singleParagraphView getSingleParagraphView(singleParagraphView convertView, Integer ParagraphId) {
        singleParagraphView mainLayout = null;
        TextView textView = null;
        LinearLayout UserNoteLayout = null;
        Paragraph paragraph;
        
        // A new row is built only when no recycled view is offered; the ids given to its children
        // let a recycled row find them again in the else branch.
        if (convertView == null) {
            mainLayout = new singleParagraphView(activity);
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);
            textView = new TextView(activity);
            textView.setId(R.id.bookstyleViewHighlightableEntry);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            // Touches on the paragraph text go to this adapter, which acts as the row's
            // OnTouchListener.
            textView.setOnTouchListener(this);
            mainLayout.addView(textView);
            
            // paragraphs TextNote side
            UserNoteLayout = new LinearLayout(activity);
            UserNoteLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 6f));
            UserNoteLayout.setOrientation(LinearLayout.VERTICAL);
            UserNoteLayout.setId(R.id.bookstyleViewUserNoteLayout);
            mainLayout.addView(UserNoteLayout);
            
        }
        else {
        	mainLayout = (singleParagraphView)convertView;
        	textView = (TextView) mainLayout.findViewById(R.id.bookstyleViewHighlightableEntry);
            UserNoteLayout = (LinearLayout) mainLayout.findViewById(R.id.bookstyleViewUserNoteLayout);
        }
        
        paragraph = CacheFile.getParagraph(ParagraphId);
    	// The row carries its paragraph id so later lookups, such as setActiveIds, know which
    	// paragraph it shows.
    	mainLayout.setParagraphId(ParagraphId);

        // TEXT CONFIG
        // base style
        SpannableStringBuilder paragraphText = new SpannableStringBuilder(paragraph.Text);
        // User-note styling is applied after the base styling, on the same builder, so note spans
        // lie on top of the base spans.
        paragraphText = CacheFile.applyStyle(paragraphText, ParagraphId, CacheFileRoutines.STYLING_BASE);
        // handle user notes
        paragraphText = CacheFile.applyStyle(paragraphText, ParagraphId, CacheFileRoutines.STYLING_USERNOTES);
        textView.setText(paragraphText);
        
        // configure text
        // default
        textView.setTextSize(BookStyleView.mBookStyleConfig.getBaseTextSize());
        textView.setPadding(BasePaddingLeft, BasePaddingTop, BasePaddingRight, BasePaddingBottom);
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setGravity(Gravity.LEFT);
        textView.setBackgroundColor(Color.WHITE);
        // save id
        textView.setTag(ParagraphId);


        // paragraph type specific styling
        if (paragraph.ContentTyp == CacheFileRoutines.CONTENTTYPE_PARAGRAPHQUESTION) {
            textView.setBackgroundColor(Color.LTGRAY);
        }
        else if (paragraph.ContentTyp == CacheFileRoutines.CONTENTTYPE_BOXCONTENT) {
            // Box content gets a light grey background and 10 extra pixels of padding on each
            // side.
            textView.setBackgroundColor(Color.rgb(245, 245, 245));
            textView.setPadding(BasePaddingLeft + 10, BasePaddingTop, BasePaddingRight + 10, BasePaddingBottom);
        }
        else if (paragraph.ContentTyp == CacheFileRoutines.CONTENTTYPE_MAINSUBHEADER) {
            // Headers grow from the base size; with a base of 16 the main subheader is 22 and a
            // level-1 subheader at 112 is 20.
            textView.setTextSize(BookStyleView.mBookStyleConfig.getBaseTextSize() + 6);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setPadding(BasePaddingLeft, BasePaddingTop + 20, BasePaddingRight, BasePaddingBottom);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        else if (paragraph.ContentTyp == CacheFileRoutines.CONTENTTYPE_SUBHEADER_1) {
            textView.setTextSize(BookStyleView.mBookStyleConfig.getBaseTextSize() + 4);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setPadding(BasePaddingLeft, BasePaddingTop + 20, BasePaddingRight, BasePaddingBottom);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        else if (paragraph.ContentTyp == CacheFileRoutines.CONTENTTYPE_FOOTNOTE) {
            // The footnote is shrunk by 3 only when the result stays above zero; with a base of 16
            // it becomes 13, and with a base of 3 it keeps 3.
            if (BookStyleView.mBookStyleConfig.getBaseTextSize() > 3)
                textView.setTextSize(BookStyleView.mBookStyleConfig.getBaseTextSize() - 3);
            textView.setPadding(BasePaddingLeft + 50, 0, BasePaddingRight + 10, BasePaddingBottom);
        }

        /**
         * User notes
         */
        getTextNotesView(UserNoteLayout, paragraph.getUserNoteList());
        
        return mainLayout;
    }

    @Override
    public void saveData(boolean unselect) {
        // save user note
        CacheFile.getSelectedParagraphId();
        // Hiding with true writes the dialog text into the selected note, but only while highlight
        // mode is active.
        UserNoteDialog.hideUserNoteDialog(true); // saves data
        
        // in case user note was added, no highlighting etc done the
        // last data should be saved here
        saveLastHighlightData();
        // Only when unselect is true is the active-note state cleared after saving.
        if (unselect)
            CacheFile.setNoUserNoteActive(false);
    }
    
    @Override
    protected int updateUserNote() {
        CacheFile.getSelectedUserNoteId();
        // The selected note is updated with the touch range TouchStart to TouchStop and the
        // current highlight mode, and the id of the note that ends up active is returned.
        int activeNoteId = CacheFile.modifyParagraphUserNote(
                CacheFile.getSelectedParagraphId(), CacheFile.getSelectedUserNoteId(), TouchStart, TouchStop, BookStyleView.highLightMode.getCurrentMode());
        // reload, so that selected note is recognized as highlighteable again:
        CacheFile.setUserNoteActive(CacheFile.getSelectedParagraphId(), activeNoteId);
        return activeNoteId;
    }

    
    /*
     * if userNoteId < 0 activate note on current touch position
     */
    @Override
    protected UserNote setActiveNoteId(int userNoteId) {
    	Debug.Print("setActiveNoteId "+CacheFile.getSelectedParagraphId()+" "+userNoteId);
    	// A negative id means "the note under the touch": the note covering TouchStart in the
    	// selected paragraph is looked up.
    	if (userNoteId < 0) {
    		userNoteId = CacheFile.getParagraph(CacheFile.getSelectedParagraphId()).getUserNoteList().findNoteIdForTextPosition(TouchStart);
    	}
        UserNote userNote = CacheFile.setUserNoteActive(CacheFile.getSelectedParagraphId(), userNoteId);
    	Debug.Print("setActiveNoteId "+userNote);
        return userNote;
    }
    @Override
    protected void setActiveIds(singleParagraphView baseView) {
    	Debug.Print("setActiveIds "+baseView.getParagraphId());
        // Selecting the paragraph here must come first, since the note methods above read
        // getSelectedParagraphId.
        CacheFile.setParagraphSelected(baseView.getParagraphId());
    }

    @Override
    protected void paragraphClick(singleParagraphView baseView) {
        // A click on a paragraph fills the linked book view for that paragraph id.
        fillLinkedBookView(baseView.getParagraphId());
    }
}
