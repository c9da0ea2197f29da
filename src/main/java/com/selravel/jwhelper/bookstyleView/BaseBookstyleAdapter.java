/*
 * Abstract ArrayAdapter that builds one row per sorted paragraph of a chapter, taking the row
 * count and text from a CacheFileRoutines object made from book, sub-book and chapter names. Each
 * row is a horizontal container holding a touchable text view and a vertical column of user-note
 * text views, and both kinds of view send their touches to this adapter. While the static
 * skipViewUpdates flag is set, notifyDataSetChanged only marks views stale, and
 * notifyDataSetChangedIfNeeded clears the flag and replays the update. A forced reload asks the
 * linked BookStyleView to refresh its paragraph views before notifying the list. The adapter
 * observes BookStyleView.highLightMode and passes each new value to a subclass hook.
 */
package com.selravel.jwhelper.bookstyleView;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravel.jwhelper.CacheFileRoutines;
import com.selravel.jwhelper.ChapterData.UserNote;
import com.selravel.jwhelper.ChapterData.UserNoteList;
import com.selravel.jwhelper.ChapterData.UserStyles;
import com.selravel.jwhelper.Debug;
import com.example.bibel.R;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class provides the layout for single paragraphs for the BookStyleView.
 * It sets up the following view (single row):
 * singleParagraphView (container)
 *  textView (highlightable)
 *  LinearLayout (User note entries)
 * 
 * You have to implement your own paragraph text loading and modifying methods:
 * getUserStyles() public methods without parameters for access to all notes of a chapter
 */
public abstract class BaseBookstyleAdapter extends ArrayAdapter implements View.OnTouchListener, Observer {
	public Integer StartParagraph = 1;
	public Integer StopParagraph = -1;
	/**
	 * Static, so every adapter instance shares one touch state.
	 */
	protected static int TouchStart = 0;
	protected static int TouchStop = 0;
	protected static long downTime = -1;
	/**
	 * if set, notifyDataSetChanged will only mark the views invalid
	 * set this to true if a whole bunch of data changes are part of one user interaction, 
	 * call notifyDataSetChangedIfNeeded to do an update later
	 */
	protected static boolean skipViewUpdates = false;

	protected float TouchStartRawY = 0;
	
	/**
	 * if skipViewUpdates is on, single view updates will be done even for changed views
	 */
	protected boolean singleViewInvalid = false;

	protected int BasePaddingLeft = 20;
	protected int BasePaddingRight = 20;
	protected int BasePaddingTop = 5;
	protected int BasePaddingBottom = 0;

	/**
	 * Stays null with the Activity-only constructor; getBookName and getSubBookName check for
	 * null, while getCount and getParagraphText need it set.
	 */
	protected CacheFileRoutines CacheFile;
	
	protected BookStyleView linkedBookView = null;
	protected String captionString = null;

	/**
	 * Highlight level per row position, reallocated whenever the row count changes.
	 */
	private Integer[] mRowLevels;
	
	public BaseBookstyleAdapter(Activity act){
		super(act, 0);
		System.out.println("new empty ViewAdapter");
	}
	
	public BaseBookstyleAdapter(Activity act, String BookTitleFileName, String SubBookName, String Chapter) throws XmlPullParserException {
		super(act, 0);
		System.out.println("new ViewAdapter");
		// An XmlPullParserException from building the cache propagates to the caller.
		CacheFile = new CacheFileRoutines(BookTitleFileName, SubBookName, Chapter);
	}

	public BaseBookstyleAdapter(Activity act, String BookTitleFileName, String SubBookName, String Chapter, String captionString) throws XmlPullParserException {
		super(act, 0);
		System.out.println("new ViewAdapter");
		this.captionString = captionString;
		CacheFile = new CacheFileRoutines(BookTitleFileName, SubBookName, Chapter);
	}

	public void setCaptionString(String captionString) {
		this.captionString = captionString;
	}
	
	public String getCaptionString() {
		return captionString;
	}
	
	public CacheFileRoutines getCacheFile(){
		return CacheFile;
	}

	public String getBookName(){
		return CacheFile != null ? CacheFile.getCurrentBookName() : null;
	}
	public String getSubBookName(){
		return CacheFile != null ? CacheFile.getCurrentSubBookName() : null;
	}
	
	public void setLinkedBookView(BookStyleView view){
		linkedBookView = view;
	}

	/**
	 * Clears the stale mark first so a later notifyDataSetChangedIfNeeded does not reload again,
	 * refreshes the linked view's paragraph views, then notifies list observers through
	 * ArrayAdapter's own method rather than the override below.
	 */
	protected void notifyDataSetChangedForceReload(){
		Debug.Print("bookstyle force reload");
		singleViewInvalid = false;
		if (linkedBookView != null)
			linkedBookView.updateAllParagraphViews();
		super.notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged(){
		Debug.Print("notifyDataSetChanged" + skipViewUpdates + " " + singleViewInvalid);
		// skipViewUpdates is static, so setting it defers updates in every adapter instance, while
		// the stale mark belongs to each instance.
		if (!skipViewUpdates){
			notifyDataSetChangedForceReload();
		} else {
			singleViewInvalid = true;
		}
	}
	
	/**
	 * Call after a batch of changes made with skipViewUpdates set. The flag must be cleared before
	 * the call below, or notifyDataSetChanged would only mark the view stale again.
	 */
	protected void notifyDataSetChangedIfNeeded(){
		Debug.Print("notifyDataSetChangedIfNeeded " + singleViewInvalid);
		skipViewUpdates = false;
		if (singleViewInvalid)
			notifyDataSetChanged();
	}
	
	
	public BookStyleView getLinkedBookView(){
		return linkedBookView;
	}
	
	/**
	 * Rebuilds the note column from scratch. Each note with non-empty text becomes a right-aligned
	 * text view tagged with its list key, and the column is hidden when nothing was added, which
	 * includes a null list.
	 */
	protected ViewGroup getTextNotesView(ViewGroup parentView, UserNoteList userNoteList){
		parentView.removeAllViews();
		if (userNoteList != null){
			for (int i = 0; i < userNoteList.size(); i++){
				UserNote userNote = userNoteList.valueAt(i);
				if (userNote.getText().length() > 0){
					TextView UserNoteView = new TextView(parentView.getContext());
					UserNoteView.setText(userNote.getText());
					UserNoteView.setTag(userNoteList.keyAt(i));
					UserNoteView.setId(R.id.bookstyleViewUserNoteEntry);
					UserNoteView.setMinWidth(300);
					UserNoteView.setGravity(Gravity.RIGHT);
					// Notes use a text size 4 smaller than the configured base size.
					UserNoteView.setTextSize(BookStyleView.mBookStyleConfig.getBaseTextSize() - 4.f);
					// The color shifts with the entry index, and i also counts skipped empty
					// notes. For example, i=0 gives rgb(220,120,120) and i=3 gives rgb(220,90,60);
					// from i=6 on blue stays 0.
					UserNoteView.setTextColor(Color.rgb(220, Math.max(0, 120 - i * 10), Math.max(0, 120 - i * 20)));
					UserNoteView.setTypeface(Typeface.create("sans", Typeface.NORMAL));
					UserNoteView.setPadding(10, 10, 10, 0);
					// The key in the tag lets the touch handler tell which note was touched, since
					// every entry has the same view id.
					UserNoteView.setOnTouchListener(this);

					parentView.addView(UserNoteView);
				}
			}
			if (parentView.getChildCount() > 0){
				parentView.setVisibility(View.VISIBLE);
				return parentView;
			}
		}
		parentView.setVisibility(View.GONE);
		return parentView;
	}

	public abstract UserStyles getUserStyles();

	public abstract void saveData(boolean async);

	@Override
    public ViewGroup getView(int position, View convertView, ViewGroup parent) {
		singleParagraphView mainLayout;
		TextView v;
		LinearLayout UserNoteLayout;
		if (convertView == null){  // if it's not recycled, initialize some attributes
			Context context = parent.getContext();
			mainLayout = new singleParagraphView(context);
			mainLayout.setOrientation(LinearLayout.HORIZONTAL);
			v = new TextView(context);
			v.setId(R.id.bookstyleViewHighlightableEntry);
			v.setOnTouchListener(this);
			mainLayout.addView(v);
			UserNoteLayout = new LinearLayout(context);
			// Weight 6 here is set against the text view's weight of 1, which getView applies on
			// every bind.
			UserNoteLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 6));
			UserNoteLayout.setOrientation(LinearLayout.VERTICAL);
			UserNoteLayout.setId(R.id.bookstyleViewUserNoteLayout);
			mainLayout.addView(UserNoteLayout);
		} else {
			mainLayout = ((singleParagraphView)convertView);
			v = (TextView)mainLayout.findViewById(R.id.bookstyleViewHighlightableEntry);
			UserNoteLayout = (LinearLayout)mainLayout.findViewById(R.id.bookstyleViewUserNoteLayout);
		}
		Integer ParagraphId = -1;
		mainLayout.setParagraphId(ParagraphId);
		v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		v.setText(getParagraphText(position));
		v.setTag(ParagraphId);
		
		getTextNotesView(UserNoteLayout, null);
		return mainLayout;
	}
	
	/**
	 * The position is mapped to a paragraph id through the cache's sorted order, and that id is
	 * used to look up the text.
	 */
	protected String getParagraphText(int position){
		int ParagraphId = CacheFile.getSortedParagraphIdByPosition(position);
		return CacheFile.getParagraph(ParagraphId).Text;
	}
	
	
	@Override
	public int getCount() {
		return CacheFile.getSortedParagraphsCount();
	}
	
	/**
	 * Only one row holds a level at a time, because every entry is reset to 0 first. For example,
	 * highlightRow(2, 3) on 5 rows leaves {0,0,3,0,0}. A negative position changes nothing, and a
	 * position at or above getCount throws.
	 */
	public void highlightRow(Integer position, Integer level){
		System.out.println("highlightrowbookstyle");
		if (position >= 0){
			if (mRowLevels == null || mRowLevels.length != getCount())
				mRowLevels = new Integer[getCount()];
			Arrays.fill(mRowLevels, 0);
			mRowLevels[position] = level;
			
			notifyDataSetChanged();
		}
	}
	
	protected abstract void onHighLightModeChanged(Integer newHighlightMode);
	
	// user interaction events for highlighting
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs.
		return false; // by default do nothing
	}

	@Override
	public void update(Observable observable, Object data) {
        // Compares by identity with the shared static observable, then casts the pushed value to
        // Integer.
        if (observable == BookStyleView.highLightMode){
           onHighLightModeChanged((Integer)data);
        }
    }
	
	// public functions for paragraph views handling
	public interface onParagraphInvalidListener {
		public void ParagraphViewInvalid(Integer ParagraphId);
	}
	protected onParagraphInvalidListener mParagraphInvalidListener = null;
	/**
	 * Holds one listener only, and a new one replaces the previous one.
	 */
	public void setParagraphViewInvalidListener(onParagraphInvalidListener listener){
		mParagraphInvalidListener = listener;
	}
	/**
	 * Clears whatever listener is set, whatever argument is given.
	 */
	public void removeParagraphViewInvalidObserver(onParagraphInvalidListener listener){
		mParagraphInvalidListener = null;
	}
	/**
	 * Notify invalidate of single paragraph view.
	 */
	protected void notifyParagraphViewInvalid(Integer ParagraphId){
		// The stale mark is set even when no listener is registered, so a later
		// notifyDataSetChangedIfNeeded still reloads.
		singleViewInvalid = true;
		if (mParagraphInvalidListener != null)
			mParagraphInvalidListener.ParagraphViewInvalid(ParagraphId);
	}
}
