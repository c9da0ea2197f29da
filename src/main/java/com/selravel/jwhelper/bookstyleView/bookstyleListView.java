package com.selravel.jwhelper.bookstyleView;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selravel.jwhelper.AppSettingsRoutines;
import com.selravel.jwhelper.Debug;
import com.selravel.jwhelper.MainActivity;
import com.example.bibel.R;

import java.util.ArrayList;

public class bookstyleListView extends ListView {

    private boolean scrollLock = false;  // disable scrolling if high light mode is active
    
    /**
     * -1 means no base distance yet. It is reset when a finger lifts, so each pinch starts from
     * its own distance.
     */
    int PinchZoomBaseDelta = -1;  // Base delta for calculating the relative UI scaling change
    protected Boolean zoomChanged = false;

    protected static UserNoteDialog userNoteDialog = null; // floating dialog window, shared by all instances
    
    public bookstyleListView(Context context) {
        super(context);
    }


    public bookstyleListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
	public bookstyleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
    }
	/**
	 * The first call creates the shared dialog; later calls only point it at a new parent.
	 */
	public void setUserNoteDialogParentView(ViewGroup parentView) {
        if (userNoteDialog == null)
            userNoteDialog = new UserNoteDialog(parentView);
        else
            userNoteDialog.setParentView(parentView);
	}
    
    /**
     * Restores state of userdialog.
     * This methode should not be called on creating the view, because it will 
     * create unwanted userNoteDialog
     */
    public void restoreState() {
        Debug.Print("restore " + "bookstyleListView"+userNoteDialog);
        if (userNoteDialog != null) {
            userNoteDialog.restoreState();
        }
    }   
	@Override
    public BaseBookstyleAdapter getAdapter() {
        return (BaseBookstyleAdapter) super.getAdapter();
    }
    
	/**
	 * not supported to set adapter without linked bookstyleView
	 */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // Always throws, so every adapter must come in through the typed overloads below.
        throw new IllegalStateException("setAdapter(ListAdapter adapter) not valid in bookstyleListView, use setAdapter(BaseBookstyleAdapter adapter) instead!");
    }
    public void setAdapter(BaseBookstyleAdapter adapter, BookStyleView linkedView) {
    	// The link is set before the adapter is attached.
    	adapter.setLinkedBookView(linkedView);
    	setAdapter(adapter);
    }
    /**
     * Sets the adapter, stopping high light mode and unlinking the
     * linked view of a previous adapter first
     */
    public void setAdapter(BaseBookstyleAdapter adapter) {
        if (adapter != null) {
            // The background image is hidden only when a non-null adapter is set; passing null
            // leaves it as it is.
            MainActivity.activity.findViewById(R.id.contentMain_bg_imageView).setVisibility(View.GONE);
        }
    	// The old adapter is read before super.setAdapter replaces it. Highlight mode is stopped
    	// and the old linked view is emptied before the swap.
    	BaseBookstyleAdapter oldAdapter = getAdapter();
    	if (oldAdapter != null) {
    		// stop high light mode first
    		BookStyleView.highLightMode.stopHighLightMode();
    		// unlink linked adapter first
    		if (oldAdapter.getLinkedBookView() != null)
    			oldAdapter.getLinkedBookView().setAdapter(null);
    	}
        super.setAdapter(adapter);
    }
    
    /**
     * @return the chapter/position name of the listview, otherwise if setAdapter not called with a adapter, null
     */
    public String getCurrentChapterName() {
        BaseBookstyleViewAdapter adapter = (BaseBookstyleViewAdapter) getAdapter();
        
        // Throws ClassCastException if the adapter is not a BaseBookstyleViewAdapter.
        return adapter != null ? adapter.getCurrentChapterName() : null;
    }

    /**
     * Get the item in current ListView, without message to adapter
     * @param paragraphId
     * @return matching singleParagraphView or null
     */
    public singleParagraphView getItemById(Integer paragraphId) {
    	singleParagraphView child;
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is expected to be a singleParagraphView. Ids are compared by intValue
            // because == on Integer objects compares references. A null paragraphId throws.
            child = (singleParagraphView)getChildAt(i);
            if (child.getParagraphId().intValue() == paragraphId.intValue())
                return child;
        }
        return null;
    }
    	
    /**
     * invalidates all items and force to clear all local adapter cache infos 
     */
    public void forceFullViewReload() {
        // Rows are marked invalid before the adapter is notified, so the reload rebuilds their
        // content.
        setAllItemInvalid();
        if (getAdapter() != null)
            getAdapter().notifyDataSetChangedForceReload();
    }
    /**
     * Marks content of all items as invalid
     * they be reloaded later, when its getView is called
     */
    public void setAllItemInvalid() {
        for (int i = 0; i < getChildCount(); i++) {
            ((singleParagraphView)getChildAt(i)).setContentInvalid();
        }
    }   
    
    /**
     * Set scrolling disabled, for example for disableing scrolling in high
     * light mode
     * @param noScrolling
     */
    public void setScrollLock(boolean noScrolling) {
        scrollLock = noScrolling;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, the list never takes over a gesture that started on a child, so drags stay
        // with the paragraph view.
        return scrollLock ? false : super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public int getFirstVisiblePosition() {
        // Shifted by one so position 0, the header, is skipped: a super value of 0 returns 1.
        return super.getFirstVisiblePosition() + 1; // +1 because list starts with 0:header
    }
    
    @Override
    public int getLastVisiblePosition() {
        int last = super.getLastVisiblePosition();
        // Shifted by one like getFirstVisiblePosition while the shifted position is below getCount().
        if (last + 1 < getCount()) // ok we didn't reach end:
            return super.getLastVisiblePosition() + 1;
        else // we might reach end, use normal value
            return super.getLastVisiblePosition();
    }
    /**
     * return a simple array with paragraph ids of visible paragraphs
     * 
     * @return id list of visible paragraphs
     */
    public ArrayList<Integer> getVisibleParagraphs() {
        ArrayList<Integer> visParagraphIds = new ArrayList<Integer>();
        // Ids are listed in child order, top row first.
        for (int i = 0; i < getChildCount(); i++) {
            visParagraphIds.add(((singleParagraphView)getChildAt(i)).getParagraphId());
        }
        return visParagraphIds;
    }
    /**
     * Convert MotionEvents contains 2 pointers to Pinch scale (Zoom) values.
     * @param event Motion event
     * @return Pinch scale in pixel
     */
    int getDistance(MotionEvent event) {
    	// Needs pointers 0 and 1; the caller checks for exactly two. dx=30 and dy=40 give 50,
    	// truncated to int.
    	int dx=(int)(event.getX(0) - event.getX(1));
    	int dy=(int)(event.getY(0) - event.getY(1));
    	return (int)(Math.sqrt(dx*dx + dy*dy));
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only two-finger events drive the zoom. Every event is still passed to the list
        // afterwards.
        if (getAdapter() != null && event.getPointerCount() == 2) {
            Debug.Print("listview touch");
                int action = event.getAction();
                // Masking strips the pointer index, so a lift of either finger matches
                // ACTION_POINTER_UP.
                int pureaction = action&MotionEvent.ACTION_MASK;
                if (pureaction == MotionEvent.ACTION_POINTER_UP) {
                    PinchZoomBaseDelta = -1; // Reset Base pinch value
                    if (zoomChanged) { // zoomchanged
                        // The config is marked changed once per pinch, when a finger lifts, and
                        // not on every step.
                        AppSettingsRoutines.configChanged = true;
                        zoomChanged = false;
                    }
                }
                else if (pureaction == MotionEvent.ACTION_MOVE)
                {
                    if (PinchZoomBaseDelta == -1) { // we need a base delta for scaling
                        PinchZoomBaseDelta = getDistance(event);
                    }
                    else
                    {
                        // change text size
                        final int unittocut = 22;
                        // int by int division, so the change is whole steps. With base 100, a
                        // distance of 120 gives 0 and the base is kept; 150 gives +2 and the base
                        // becomes 150, dropping the 6 px remainder.
                        float changeValue = (getDistance(event) - PinchZoomBaseDelta) / unittocut;
                        if (Math.abs(changeValue) >= 1) {
                            // size differs by at least one step - apply change
                            PinchZoomBaseDelta = getDistance(event);
                            BookStyleView.mBookStyleConfig.setBaseTextSize(BookStyleView.mBookStyleConfig.getBaseTextSize()+changeValue,true);
                            zoomChanged = true;
                        }
                    } 
                }
        }
        return super.onTouchEvent(event);
    }
    
    @Override
    public Parcelable onSaveInstanceState() {
        Debug.Print("onSaveInstanceState "+"BookStyleListView");
        /**
         * Allways make superinstance
         */
        Bundle bundle = new Bundle();

        // The flag is always true here. The adapter is held as an object reference in the state.
        State state = new State (super.onSaveInstanceState(), this.getAdapter(), true);
        bundle.putParcelable(State.STATE, state);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        try {
            // A state that is not a Bundle raises ClassCastException, and the list falls back to
            // its current state.
            Bundle bundle = (Bundle)state;
            State customViewState = bundle.getParcelable(State.STATE);
            // If the bundle has no State, nothing is restored and super is not called.
            if (customViewState != null) {
                // The adapter is set before super restores the list state, so the scroll state is
                // applied to content. This setAdapter also stops highlight mode and unlinks any
                // previous adapter. A state that was parcelled holds no adapter and keeps the
                // list's own.
                if (customViewState.getAdapter() != null)
                	setAdapter(customViewState.getAdapter());
                Debug.Print("onRestoreInstanceState "+"BookStyleListView" + customViewState.getAdapter());
                customViewState.isSomethingShowing();
                super.onRestoreInstanceState(customViewState.getSuperState());
            }
        } catch (ClassCastException e) {
            Debug.Print("ClassCastException, skiped restore instancestate "+this);
            super.onRestoreInstanceState(super.onSaveInstanceState());
        }
    }

    /**
     * Carries the list's own saved state together with the adapter and a showing flag. The
     * adapter is an object reference: a parcelled state comes back without it.
     */
    protected static class State extends BaseSavedState {
        protected static final String STATE = "BookStyleListView.STATE";
        private final boolean somethingShowing;
        private final BaseBookstyleAdapter adapter;
     
        public State(Parcelable superState, BaseBookstyleAdapter adapter, boolean somethingShowing) {
            super(superState);
            this.adapter = adapter;
            this.somethingShowing = somethingShowing;
        }
        public BaseBookstyleAdapter getAdapter() {
            return adapter;
        }
        public boolean isSomethingShowing() {
            return somethingShowing;
        }

        protected State(Parcel in, ClassLoader loader) {
            super(in, loader);
            this.adapter = null;
            this.somethingShowing = in.readInt() != 0;
        }
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(somethingShowing ? 1 : 0);
        }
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
