/*
 * Abstract list adapter that shows one row per paragraph: a horizontal layout holding the
 * paragraph's text view and a vertical column of user-note text views. It turns touches on those
 * views into highlight ranges and note actions. Subclasses map list positions to paragraph ids,
 * mark the touched ids active and pick the active note; the paragraph, note and selection state
 * lives in CacheFile, which calls back onSelectionChanged so the affected rows get rebuilt. A
 * touch runs down, move, up: down records the start character offset and sets skipViewUpdates,
 * move widens the TouchStart..TouchStop range and repaints it, and up either treats a short press
 * as a click on a note or paragraph or ends a highlight by updating or removing note ranges.
 */
package com.selravel.jwhelper.bookstyleView;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravel.jwhelper.CacheFileRoutines;
import com.selravel.jwhelper.ChapterData.StyleProperties;
import com.selravel.jwhelper.ChapterData.UserNote;
import com.selravel.jwhelper.ChapterData.UserNoteList;
import com.selravel.jwhelper.ChapterData.UserStyles;
import com.selravel.jwhelper.Debug;
import com.selravel.jwhelper.SelectionState;
import com.example.bibel.R;

import java.util.Arrays;

import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseBookstyleViewAdapter extends BaseBookstyleAdapter implements View.OnTouchListener, CacheFileRoutines.onSelectionChangedListener {
	
	/**
	 * Character offsets of the current drag range in the touched paragraph text. They are static,
	 * so every adapter instance shares them. The move logic keeps TouchStart <= TouchStop: from
	 * 10..10, a move to 15 gives 10..15, and a later move to 12 gives 12..15.
	 */
	protected static int TouchStart = 0;
	protected static int TouchStop = 0;
	public Activity activity;
	/**
	 * Event time of the last accepted down. A move that changes the offset sets it to 0, so the
	 * following up is not taken as a click.
	 */
	protected static long downTime = -1;
	/**
	 * One level per row, reallocated whenever the row count changes.
	 */
	private Integer[] mRowLevels;
	public Integer StartParagraph = 1;
	public Integer StopParagraph = -1;    
    /**
     * Holds the local Y of the down event, not a raw screen Y. Moves reuse it, so the range
     * follows the finger horizontally along the line where the drag started.
     */
    protected float TouchStartRawY = 0;
    
	protected int BasePaddingLeft = 20;
	protected int BasePaddingRight = 20;
	protected int BasePaddingTop = 5;
	protected int BasePaddingBottom = 20;
	
	public BaseBookstyleViewAdapter(Activity act)
	{
		super(act);
		activity = act;
	}

	/**
	 * Builds the cache for one chapter of a sub-book and registers this adapter as its selection
	 * listener. The declared XmlPullParserException propagates to the caller.
	 */
	public BaseBookstyleViewAdapter(Activity act, String BookTitleFileName,
			String SubBookName, String Chapter) throws XmlPullParserException {
		super(act);
    	System.out.println("new ViewAdapter");
		activity = act;
    	setCacheFile(new CacheFileRoutines(BookTitleFileName, SubBookName, Chapter));
    	CacheFile.setOnSelectionChangedListener(this);
	}
	
	protected void setCacheFile(CacheFileRoutines cacheFile) {
		CacheFile = cacheFile;
	}
	
	public String getCurrentChapterName() {
		// Returns null while no cache file is set.
		return CacheFile != null? CacheFile.getCurrentChapter().Chapter : null;
	}

	@Override
	public UserStyles getUserStyles() {
		// Falls back to an empty style set while no cache file is set.
		return CacheFile != null? CacheFile.getUserStyles() : new UserStyles();
	}
	
	@Override
	protected ViewGroup getTextNotesView(ViewGroup parentView, UserNoteList userNoteList) {
		parentView.removeAllViews();
		if (userNoteList != null) {
			for (int i = 0; i < userNoteList.size(); i++) {
				UserNote userNote = userNoteList.valueAt(i);
				if (userNote.getText().length() > 0) {
					TextView UserNoteView = new TextView(activity);
					UserNoteView.setText(userNote.getText());
					// onTouch reads this tag back as the note id when the note is clicked.
					UserNoteView.setTag(userNoteList.keyAt(i)); // to easy click detection
					UserNoteView.setId(R.id.bookstyleViewUserNoteEntry);
					UserNoteView.setMinWidth(350);
					UserNoteView.setGravity(Gravity.RIGHT);
					UserNoteView.setTextSize(BookStyleView.mBookStyleConfig.getBaseTextSize() - 4);
					// Each further note gets a colder red, e.g. note 0 is (220,120,120) and note 1
					// is (220,110,100); from note 6 on blue stays 0.
					UserNoteView.setTextColor(Color.rgb(220, Math.max(0, 120 - (i * 10)), Math.max(0, 120 - (i * 20))));
					UserNoteView.setTypeface(Typeface.create("sans", Typeface.NORMAL));
					UserNoteView.setPadding(10, 10, 10, 0);
					UserNoteView.setOnTouchListener(this);
					parentView.addView(UserNoteView);
				}
			}
			if (parentView.getChildCount() > 0) {
				parentView.setVisibility(View.VISIBLE);
				return parentView;
			}
		}
		parentView.setVisibility(View.GONE);
		return parentView;
	}
	
	@Override
	public ViewGroup getView(int position, View convertView, ViewGroup parent) {
		long startTime = System.currentTimeMillis();
		singleParagraphView paragraphView = (singleParagraphView)convertView;
		
		if (convertView != null && isUpToDate(paragraphView)
				&& getParagraphIdByPosition(position).intValue() == paragraphView.getParagraphId().intValue())
		{
			paragraphView = (singleParagraphView)convertView;
		}
		else 
		{
			Debug.Print("return updated view "+ getParagraphIdByPosition(position));
			paragraphView = getSingleParagraphView(paragraphView, getParagraphIdByPosition(position));
			paragraphView.setContentValid();
			
			// Logs rebuilds that take more than 10 ms.
			if (System.currentTimeMillis() > startTime + 10)
				Debug.Print("long delay bookstyleview getView "+ (System.currentTimeMillis() - startTime));
		}
		return paragraphView;
	}
	
	abstract protected Integer getParagraphIdByPosition(Integer mPos);
	
	/**
	 * get styleviev for essay (converts textview object in needed the textspans for user style
	 * @param mainLayout
	 * @return
	 */
	protected singleParagraphView getSingleParagraphView(singleParagraphView mainLayout, Integer ParagraphId) {
		TextView v;
		LinearLayout UserNoteLayout;
		if (mainLayout == null)
		{
			mainLayout = new singleParagraphView(activity);
			mainLayout.setOrientation(LinearLayout.HORIZONTAL);
			v = new TextView(activity);
			v.setId(R.id.bookstyleViewHighlightableEntry);
			v.setOnTouchListener(this);
			mainLayout.addView(v);
    		
    		//add sub layout for user notes
			UserNoteLayout = new LinearLayout(activity);
			UserNoteLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
                    LinearLayout.LayoutParams.WRAP_CONTENT, 6));
			UserNoteLayout.setOrientation(LinearLayout.VERTICAL);
			UserNoteLayout.setId(R.id.bookstyleViewUserNoteLayout);
			mainLayout.addView(UserNoteLayout);
		}
		else
		{
			v = (TextView)mainLayout.findViewById(R.id.bookstyleViewHighlightableEntry);
			UserNoteLayout = (LinearLayout)mainLayout.findViewById(R.id.bookstyleViewUserNoteLayout);
		}
		
		mainLayout.setParagraphId(ParagraphId);
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		
		v.setText("empty");
		v.setTag(ParagraphId);
		
		getTextNotesView(UserNoteLayout, null);
		return mainLayout;
	}
	
	protected boolean isUpToDate(View convertView) {
		// False for null and for any view that is not a singleParagraphView.
		return (convertView instanceof singleParagraphView && !((singleParagraphView)convertView).contentInvalid);
	}

    @Override
	public int getCount() {
		// Requires CacheFile to be set.
		return CacheFile.getSortedParagraphsCount();
	}

	@Override
	public void highlightRow(Integer position, Integer level){
		System.out.println("highlightrowbookstyle");
		if(position >= 0){
			if (mRowLevels == null || mRowLevels.length != getCount())
				mRowLevels = new Integer[getCount()];
			Arrays.fill(mRowLevels, 0);
			mRowLevels[position] = level;
			notifyDataSetChanged();
		}
	}
	
	public void removeSelectedUserNote() {
		Debug.Print("remove note");
		CacheFile.getSelectedParagraphId();
		// Hides the dialog, removes the note, then clears the no-active-note flag.
		UserNoteDialog.hideUserNoteDialog(false);
		CacheFile.removeSelectedUserNote();
		CacheFile.setNoUserNoteActive(false);
	}

	protected void saveLastHighlightData() {
		CacheFile.triggerSaveUserNoteData();
	}
    
    @Override
    public boolean onTouch(View touchedView, MotionEvent event) {
    	long startTime = System.currentTimeMillis();
    	singleParagraphView baseView = null;
		View tempView = touchedView;
		int levels = 5;
		// walk up at most 5 parents to find the paragraph view
		do {
			if (tempView.getClass() == singleParagraphView.class)
			{
				baseView = (singleParagraphView)tempView;
				break;
			}
			tempView = (View)tempView.getParent();
		}while (--levels > 0);
		if (baseView != null) {	
			skipViewUpdates = true;
			// findViewById returns the view itself when its id matches. For the text entry, v is
			// touchedView and the correction below is zero.
			View v = touchedView.findViewById(R.id.bookstyleViewHighlightableEntry);
    		float PosX = -1;
    		float PosY = -1;
    		Integer ParagraphId = baseView.getParagraphId();
    		
    		if(touchedView.getId() == R.id.bookstyleViewHighlightableEntry){
    			PosX = event.getX() - (v.getLeft() - touchedView.getLeft());
    			PosY = event.getY() - (v.getTop() - touchedView.getTop());
    		}
    		Debug.Print("on touch3 " + event.getPointerId(0) );

			// A down is consumed only on the text or a note entry, so that view keeps receiving
			// move and up. A down anywhere else ends the marker and re-enables view updates.
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			{
	    		if(event.getAction() == MotionEvent.ACTION_DOWN && (touchedView.getId() == R.id.bookstyleViewHighlightableEntry || touchedView.getId() == R.id.bookstyleViewUserNoteEntry)){
	    			BookStyleView.highLightMode.markerTouchStart();
	    			BaseBookstyleViewAdapter.downTime = event.getEventTime();
	    			Debug.Print("action down start "+ CacheFile.getSelectedParagraphId() +" "+ ParagraphId +" "+ HighLightMode.isHighlightMode() +" "+ skipViewUpdates);

	    			//touch on another paragraph while in highlight mode: save and unselect the current note
		    		if(CacheFile.getSelectedParagraphId() != ParagraphId.intValue() || ParagraphId < 0){
		    			if(HighLightMode.isHighlightMode()){
		    				if (CacheFile.getSelectedParagraphId() >= 0) {
				    			Debug.Print("save data, unselect note");
		    					saveData(true); //NOTE is this code performant?
		    				}
		    			}
		    		}

		    		setActiveIds(baseView);

		    		if(touchedView.getId() == R.id.bookstyleViewHighlightableEntry){
		    			this.TouchStartRawY = PosY;
		    			// Start and stop begin at the same offset, which is an empty range.
		    			TouchStart = ((TextView)v).getOffsetForPosition(PosX, PosY);
		    			TouchStop = TouchStart;
		    		}
		    		
		    		return true;
	    		}
	    		else
		    	{
		    		Debug.Print("action down end "+ CacheFile.getSelectedParagraphId() +" "+ CacheFile.getSelectedUserNoteId());
		    		BookStyleView.highLightMode.markerTouchStop();
		    		skipViewUpdates = false;
		    		return false;
		    	}
			}
			else if(event.getActionMasked() == MotionEvent.ACTION_MOVE && touchedView.getId() == R.id.bookstyleViewHighlightableEntry){
	    				Debug.Print("action move");
	    				if(HighLightMode.isHighlightMode()){
	    					// Uses the down's Y, so only horizontal movement changes the offset.
	    					int TouchNew = ((TextView)v).getOffsetForPosition(PosX, TouchStartRawY);
	    					if(TouchNew != TouchStart)
	    						downTime = 0;
	    					
	    					SpannableStringBuilder Text = new SpannableStringBuilder(((TextView)v).getText());
	    					if(TouchNew < TouchStop)
	    						TouchStart = TouchNew;
	    					else
	    						TouchStop = TouchNew;
	    					// The widened range is painted only while a highlight mode is active.
	    					if(BookStyleView.highLightMode.getCurrentMode() != HighLightMode.HIGHLIGHTMODE_NONE)
	    						Text = setHighlight(Text, TouchStart, TouchStop);
	    					
	    					//dont update splittedTextUserNotes - they where changed on down. 
	    					((TextView)v).setText(Text);
	    				}
    				return true;
			}
			// Only reached for up events, because the move branch has already returned.
			if(event.getAction() == MotionEvent.ACTION_UP){
				BookStyleView.highLightMode.markerTouchStop();
	    		Debug.Print("action up "+ CacheFile.getSelectedParagraphId() +" "+ CacheFile.getSelectedUserNoteId() +" "+ BookStyleView.highLightMode.getCurrentMode());
	    		// Taps shorter than 200 ms count as clicks. A down at 1000 and an up at 1150 give
	    		// 150, a click. After a drag, downTime is 0, so the difference is the full event
	    		// time.
	    		if(event.getEventTime() - downTime < 200){ //just a click event
					UserNote userNote;
					if (touchedView.getId() == R.id.bookstyleViewUserNoteEntry) {
						// A note entry passes the note key from its tag; a tap on the text passes
						// -1.
						userNote = changeActiveNoteId((Integer)touchedView.getTag());
					} else {
						userNote = changeActiveNoteId(-1);
					}
		    		
		    		Debug.Print("action up foundusernote "+ userNote);
		    		if(userNote != null){
		    			//check for highlight mode
		    			if(BookStyleView.highLightMode.getCurrentMode().intValue() == HighLightMode.HIGHLIGHTMODE_REMOVE.intValue()){
		    				removeSelectedUserNote();
		    			}
		    			else{
		    				// The selection captured before the call is put back when
		    				// startHighLightMode returns true.
		    				SelectionState lastStates = CacheFile.getSelectionData();
		    				
		    				if(BookStyleView.highLightMode.startHighLightMode(userNote.getStyleId()))
		    					CacheFile.setSelectionData(lastStates);
		    			}
		    		}
		    		else{
		    			// A tap that hits no note stops the highlight mode and leaves the click to
		    			// the subclass.
		    			BookStyleView.highLightMode.stopHighLightMode();
		    			paragraphClick(baseView);
		    		}
	    		}
	    		else{
	    			if(BookStyleView.highLightMode.getCurrentMode() != HighLightMode.HIGHLIGHTMODE_REMOVE // Ugly hack to prevent user note creation on user highlight removal
	    						&& HighLightMode.isHighlightMode()){ //end of highlight action
	    				// Stores the dragged range through the subclass, then shows the dialog for
	    				// the selected note, if any.
	    				updateUserNote();
	    				if (CacheFile.getSelectedUserNote() != null)
	    					UserNoteDialog.showUserNoteDialog(CacheFile.getSelectedUserNote().getText().toString());
	    			}else if(BookStyleView.highLightMode.getCurrentMode().intValue() == HighLightMode.HIGHLIGHTMODE_REMOVE.intValue()){
	    				// In remove mode, the dragged range is cleared and the row rebuilt
	    				// instead.
	    				CacheFile.removeUserNoteHighlight(TouchStart, TouchStop);
	    				notifyParagraphViewInvalid(ParagraphId);
	    			}
	    		}
	    		//force update
	    		notifyDataSetChangedIfNeeded();
			}
		}
		
		if (System.currentTimeMillis() > startTime + 10)
			Debug.Print("long delay bookstyleadapter ontouch "+ (System.currentTimeMillis() - startTime));
    	// Up events and touches without a paragraph ancestor are not consumed.
    	return false;
    }
	
    protected SpannableStringBuilder setHighlight(SpannableStringBuilder Text, Integer Start, Integer Stop)
    {
    	// In remove mode, background spans that start exactly at Start are dropped, and the range
    	// is covered with translucent orange to mark what will be removed.
    	if(BookStyleView.highLightMode.getCurrentMode() == HighLightMode.HIGHLIGHTMODE_REMOVE){
    		Integer color = Color.argb(180, 255, 120, 0);
			BackgroundColorSpan [] spans = Text.getSpans(0, Text.length(), BackgroundColorSpan.class);
			for(int i = 0; i < spans.length; i++){
				if(Start == Text.getSpanStart(spans[i])){
					Text.removeSpan(spans[i]);
				}
			}
    		Text = setSpan(Text, Start, Stop, color);
    		return Text;
    	}

    	// In other modes, the user style of the current mode is applied to the range, plus its
    	// selected-state styling.
    	StyleProperties styleProperties = CacheFile.getUserStyles(BookStyleView.highLightMode.getCurrentMode());
    	styleProperties.applyStyleProperties(Text, Start, Stop);
    	styleProperties.applySelectedStyle(Text, Start, Stop);
    	
    	return Text;
    }
    
    
    protected SpannableStringBuilder setSpan(SpannableStringBuilder Text, Integer Start, Integer Stop, Integer Color)
    {
    	// Flags 0, so the span uses the default behaviour when text is inserted at its edges.
    	Text.setSpan(new BackgroundColorSpan(Color), Start, Stop, 0);
    	
    	return Text;
    }

    public void fillLinkedBookView(Integer ForParagraphId) {
    	// Swaps the linked view's adapter for one bound to the same CacheFile and the given
    	// paragraph. The old adapter is unregistered first so it stops receiving selection
    	// callbacks. The caption appears only for internal numbers above 0, e.g. 3 gives "Zu
    	// Absatz 3".
    	if (linkedBookView != null) {
    		BaseBookstyleViewAdapter oldAdapter = (BaseBookstyleViewAdapter)linkedBookView.getAdapter();
    		if (oldAdapter != null)
    			CacheFile.removeOnSelectionChangedListener(oldAdapter);
    		LinkedBookViewAdapter adapter = new LinkedBookViewAdapter(activity, ForParagraphId, CacheFile);
    		if (CacheFile.getParagraph(ForParagraphId).ParagraphInternalNumber > 0)
    			adapter.setCaptionString("Zu Absatz " + CacheFile.getParagraph(ForParagraphId).ParagraphInternalNumber);
    		CacheFile.setOnSelectionChangedListener(adapter);
    		linkedBookView.setAdapter(adapter);
    	}
    }
    
    protected abstract void setActiveIds(singleParagraphView baseView);
	
	protected UserNote changeActiveNoteId(int noteId) {
		// The current note's data is saved before the active note changes.
		saveData(false);
		UserNote activeNote = setActiveNoteId(noteId);
		return activeNote;
	}
	protected abstract UserNote setActiveNoteId(int noteId);
	/**
	 * Default hooks: no note update, returning -1, and nothing happens on a paragraph click.
	 */
	protected int updateUserNote() {return -1;}
	protected void paragraphClick(singleParagraphView baseView) {}

	@Override
	protected void onHighLightModeChanged(Integer eventTyp) {
		if (eventTyp == HighLightMode.NOTIFY_MODE_WILL_CHANGE) {
			//stop - save current style
			saveData(false);
		} else if (eventTyp == HighLightMode.NOTIFY_MODE_HAS_CHANGED) {
			//start - if current states are for other than selected style, invalidate selection
			//so next save will generate new note
			UserNote userNote = CacheFile.getSelectedUserNote();
			if (userNote != null && userNote.getStyleId() != BookStyleView.highLightMode.getCurrentMode()) {
				CacheFile.setNoUserNoteActive(true);
			}
		}
	}
	
	@Override
	public void onSelectionChanged(Integer previousSelectedParId) {
		notifyParagraphViewInvalid(previousSelectedParId);
		Integer currentParagraphId = CacheFile.getSelectedParagraphId();
		notifyParagraphViewInvalid(currentParagraphId);
		Debug.Print("selection changed "+ previousSelectedParId +" "+ currentParagraphId +" "+ skipViewUpdates);
			if (CacheFile.getSelectedUserNote() != null)
				UserNoteDialog.showUserNoteDialog(CacheFile.getSelectedUserNote().getText().toString());
		if (!skipViewUpdates) {
			notifyDataSetChanged();
		}
	}
}
