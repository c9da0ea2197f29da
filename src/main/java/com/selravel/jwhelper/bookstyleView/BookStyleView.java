/*
 * Hosts a caption and a scrolling paragraph list inside a LinearLayout, and ties the list's
 * adapter to the shared highlight-mode and style-config observables. setAdapter is the main entry
 * point: it saves and unregisters the previous adapter, installs the new one on the list and
 * registers it with the highlight mode. It also gives each image view added through
 * addContentImageView an image adapter built from the new adapter's cache file. While attached,
 * the view reacts to three events: a base text size change resizes the caption and reloads the
 * list, a highlight-mode change locks or unlocks scrolling, and a scroll-state change sends the
 * visible paragraph ids to each image view. The caption text survives configuration changes
 * through the nested State parcel.
 */
package com.selravel.jwhelper.bookstyleView;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravel.jwhelper.Debug;
import com.example.bibel.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

//scrolling content is defined by a list adapter, which is owned by this class
//registered content image views follow the paragraphs visible in the list
public class BookStyleView extends LinearLayout implements Observer, BaseBookstyleAdapter.onParagraphInvalidListener, AbsListView.OnScrollListener, HighLightMode.HighLightModeChangeListener{

	/**
	 * Shared by all instances, so a mode switch made anywhere reaches every attached view and
	 * every adapter installed through setAdapter.
	 */
	public static HighLightMode highLightMode = new HighLightMode();
	
	/**
	 * One config for all instances; its base text size sets the caption and list text sizes, and a
	 * change to it reaches each registered view through update.
	 */
	public static BookStyleConfig mBookStyleConfig = new BookStyleConfig();
	
	/**
	 * Only stored here and read back by keepCurrentBook(); the one-argument setAdapter sets it to
	 * true, and the other overloads take it from the caller.
	 */
	protected boolean keepCurrentBook = false;
	/**
	 * Image views that follow the list; they get a new image adapter on each setAdapter call and
	 * the visible paragraph ids on each scroll-state change.
	 */
	protected ArrayList<BaseContentImageView> mContentImageViews = new ArrayList<BaseContentImageView>();
	protected bookstyleListView listView = null;

	public BookStyleView(Context context) {
		super(context);
		initViews();
	}

	public BookStyleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public BookStyleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	void initViews() {
		// Both registrations ignore duplicates (the listener list checks contains, and
		// Observable.addObserver does too), so registering again in onAttachedToWindow still
		// leaves a single entry.
		highLightMode.addOnHighLightModeChangeListener(this);
		highLightMode.addObserver(this);
		
		mBookStyleConfig.addObserver(this);
		// listView is still null on the first call, so the layout is inflated once; the caption
		// starts hidden until an adapter with a caption and at least one item is set.
		if (listView == null) {
			View content = LayoutInflater.from(getContext()).inflate(R.layout.bookstyleview, null);
			addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			TextView caption = (TextView)findViewById(R.id.BookstyleView_Caption);
			caption.setVisibility(GONE);
			caption.setTextSize(mBookStyleConfig.getBaseTextSize());
			caption.setTypeface(null, Typeface.BOLD);
		}
		// getAdapter, getListView and every listener callback rely on this reference, so the
		// inflated layout must contain this list id.
		listView = (bookstyleListView)findViewById(R.id.BookstyleView_Content);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A view that comes back after being detached listens again.
		highLightMode.addOnHighLightModeChangeListener(this);
		highLightMode.addObserver(this);
		mBookStyleConfig.addObserver(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The observables are static, so a registered view would outlive its activity.
		highLightMode.removeOnHighLightModeChangeListener(this);
		highLightMode.deleteObserver(this);
		mBookStyleConfig.deleteObserver(this);
		super.onDetachedFromWindow();
	}

	protected TextView getCaptionView() {
		return (TextView)findViewById(R.id.BookstyleView_Caption);
	}
	
	public void setAdapter(BaseBookstyleAdapter adapter, boolean keepContentBook) {
		keepCurrentBook = keepContentBook;
		setAdapter(adapter, null);
	}
	public void setAdapter(BaseBookstyleAdapter adapter) {
		keepCurrentBook = true;
		setAdapter(adapter, null);
	}
	
	public void setAdapter(BaseBookstyleAdapter adapter, BookStyleView linkedBookstyleView, boolean keepContentBook) {
		keepCurrentBook = keepContentBook;
		setAdapter(adapter, linkedBookstyleView);
	}
	
	public void setAdapter(BaseBookstyleAdapter adapter, BookStyleView linkedBookstyleView) {
		TextView caption = (TextView)findViewById(R.id.BookstyleView_Caption);
		if (adapter != null) {
			adapter.setLinkedBookView(linkedBookstyleView);
			// The caption is shown only when the adapter returns a non-null caption and has at
			// least one item; a caption on an adapter with zero items stays hidden.
			String captionString = adapter.getCaptionString();
			if (captionString != null
					&& adapter.getCount() > 0) {
				caption.setText(captionString);
				caption.setVisibility(VISIBLE);
			} else {
				caption.setVisibility(GONE);
			}
			adapter.setParagraphViewInvalidListener(this);
		} else {
			caption.setVisibility(GONE);
		}
		
		// The old adapter is read before the list switches so that it can save its data with force
		// and stop observing the highlight mode; otherwise a replaced adapter would keep receiving
		// mode events.
		BaseBookstyleAdapter oldAdapter = getAdapter();
		if (oldAdapter != null) {
			oldAdapter.saveData(true);
			highLightMode.deleteObserver(oldAdapter);
		}
		getListView().setAdapter(adapter);
		if (adapter != null) {
			highLightMode.addObserver(adapter);
			// Only image views already in the list are updated, so a view added after this call
			// has no adapter until setAdapter runs again.
			setContentViewsAdapter(new BaseContentImageAdapter(adapter.getCacheFile()));
			getListView().setOnScrollListener(this);
		}else {
			setContentViewsAdapter(null);
		}
	}
	
	protected void setContentViewsAdapter(BaseContentImageAdapter adapter) {
		for (int i=0;i<mContentImageViews.size();i++) {
			mContentImageViews.get(i).setAdapter(adapter);
		}
	}
	
	/**
	 * The mode is passed through unchanged and the maximum height is fixed at 450; duplicates are
	 * not checked, so a view added twice receives each update twice.
	 */
	public void addContentImageView(BaseContentImageView view, int mode) {
		view.setMode(mode);
		view.setMaxHeight(450);
		mContentImageViews.add(view);
	}
	
	public BaseBookstyleAdapter getAdapter() {
		return getListView().getAdapter();
	}
	
	public bookstyleListView getListView() {
		return listView;
	}

	public String getCurrentBookName() {
		BaseBookstyleAdapter adapter = getAdapter();
		return adapter!=null?adapter.getBookName():null;
	}
	
	public String getCurrentSubBookName() {
		BaseBookstyleAdapter adapter = getAdapter();
		return adapter!=null?adapter.getSubBookName():null;
	}
	
	public boolean keepCurrentBook() {
		return keepCurrentBook;
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		// Only the Observable registration is dropped here and restored in onRestoreInstanceState;
		// the mode change listener stays registered.
		highLightMode.deleteObserver(this);
		Debug.Print("onSaveInstanceState BookStyleView");
		Bundle bundle = new Bundle();
		TextView caption = (TextView)findViewById(R.id.BookstyleView_Caption);
		CharSequence captionText = caption.getText();
		boolean somethingShown = true;
		// The State is wrapped in a Bundle under State.STATE, so onRestoreInstanceState expects a
		// Bundle; any other type takes the ClassCastException path.
		State state = new State(super.onSaveInstanceState(), captionText, somethingShown);
		bundle.putParcelable(State.STATE, state);
		return bundle;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		highLightMode.addObserver(this);
		try {
			Bundle bundle = (Bundle) state;
			State customViewState = bundle.getParcelable(State.STATE);
			if (customViewState != null) {
				TextView caption = (TextView)findViewById(R.id.BookstyleView_Caption);
				caption.setText(customViewState.getCaptionString());
				Debug.Print("onRestoreInstanceState BookStyleView" + customViewState.getCaptionString());
				customViewState.isSomethingShowing();
				super.onRestoreInstanceState(customViewState.getSuperState());
			}
		} catch (ClassCastException e) {
			// state of unexpected type, restore an empty state instead
			Debug.Print("ClassCastException, skiped restore instancestate " + this);
			super.onRestoreInstanceState(BaseSavedState.EMPTY_STATE);
		}
	}

	/**
	 * Marks every list item invalid first, then clears the static skipViewUpdates flag shared by
	 * all adapters before notifyDataSetChanged; with no adapter set, only the invalidation
	 * happens.
	 */
	public void updateAllParagraphViews() {
		setAllParagraphViewInvalid();
		BaseBookstyleAdapter adapter = getAdapter();
		if (adapter != null) {
			BaseBookstyleAdapter.skipViewUpdates = false;
			adapter.notifyDataSetChanged();
		}
	}
	
	//BookStyleConfig update
	@Override
	public void update(Observable observable, Object eventTypObject) {
		// Highlight-mode notifications are ignored here because mode changes arrive through
		// onHighlightModeChanged. A config notification must carry an Integer event type or the
		// cast throws, and only the base text size event is acted on.
		if (observable != highLightMode) {
			if (observable == mBookStyleConfig) {
				Debug.Print("bookstyle config changed");
				Integer eventTyp = (Integer) eventTypObject;
				if (eventTyp == BookStyleConfig.VALUE_BASE_TEXTSIZE) {
					getCaptionView().setTextSize(mBookStyleConfig.getBaseTextSize());
					getListView().forceFullViewReload();
				}
			}
		}
	}

	@Override
	public void ParagraphViewInvalid(Integer paragraphId) {
		Debug.Print("view invalid " + paragraphId);
		// getItemById may return null when the list holds no item view for that paragraph, and
		// then nothing is marked.
		singleParagraphView view = getListView().getItemById(paragraphId);
		if (view != null) {
			view.setContentInvalid();
		}
	}

	public void setAllParagraphViewInvalid() {
		Debug.Print("all view invalid " + getListView().getAdapter());
		getListView().setAllItemInvalid();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		//nothing
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Runs on every scroll-state change, including when scrolling stops, so each image view
		// gets the current visible paragraph ids every time.
		ArrayList<Integer> pIds = getListView().getVisibleParagraphs();
		Debug.Print("scroll changed " + pIds);
		for (int i=0;i<mContentImageViews.size();i++) { //pass the visible paragraphIds to each content view
			mContentImageViews.get(i).requestImageJump(pIds);
		}
	}
	
	@Override
	public void onHighlightModeChanged(HighLightMode highLightMode) {
		// Reads the static mode rather than the argument; any mode other than none locks list
		// scrolling.
		if (HighLightMode.isHighlightMode()) {
			getListView().setScrollLock(true);
		}else {
			getListView().setScrollLock(false);
		}
	}
	
	 /**
	  * Saved view state made of the superclass state, the caption text and a flag. writeToParcel
	  * and the Parcel constructor must use the same order: super state, caption, then the flag as
	  * an int.
	  */
	 protected static class State extends BaseSavedState {
		 protected static final String STATE = "BookStyleView.STATE";

		 final private CharSequence captionString;
		 final private boolean somethingShowing;

	        public State(Parcelable superState, CharSequence captionString, boolean somethingShowing) {
	            super(superState);
	            this.captionString = captionString;
	            this.somethingShowing = somethingShowing;
	        }
	        
	        public CharSequence getCaptionString() {
	        	return captionString;
	        }
	        
	        public boolean isSomethingShowing() {
	        	return somethingShowing;
	        }

	        protected State(Parcel in, ClassLoader loader) {
	        	super(in, loader);
	        	// TextUtils handles CharSequence parceling, so supported spans on the caption text
	        	// are kept as well as the plain text.
	        	this.captionString = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
	        	this.somethingShowing = in.readInt() != 0;
	        }
	        @Override
	        public void writeToParcel(Parcel out, int flags) {
	        	super.writeToParcel(out, flags);
	        	TextUtils.writeToParcel(captionString, out, flags);
	        	out.writeInt(somethingShowing ? 1 : 0);
	        }
	        /**
	         * ClassLoaderCreator lets the platform supply a class loader for restoring the nested
	         * super state; the plain variant passes null.
	         */
	        public static final Parcelable.Creator<State> CREATOR = new Parcelable.ClassLoaderCreator<State>() {
	        	@Override
	        	public State createFromParcel(Parcel in, ClassLoader loader) {
	        		return new State(in, loader);
	        	}
	        	@Override
	        	public State createFromParcel(Parcel in) {
	        		return new State(in, null);
	        	}
	        	@Override
	        	public State[] newArray(int size) {
	        		return new State[size];
	        	}
	        };
	    }
}
