/*
 * An ExpandableListView that listens to its own child clicks and sends taps on the book chooser
 * list to MainActivity loaders. On save it bundles the superclass state with whatever the shared
 * MainActivity.BookChooseAdapter reports from getCustomStates. On restore it first hands back the
 * superclass state, then asks the adapter to reload the children of each group that came back
 * expanded. The extra object lives only in memory: writeToParcel is not overridden and the Parcel
 * constructor reads nothing for it, so a state rebuilt from a Parcel reports null.
 */
package com.selravel.jwhelper;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;

import com.selravel.jwhelper.datatypes.MediaData;
import com.example.bibel.R;

public class CustomExpandableListView extends ExpandableListView implements OnChildClickListener{

	public CustomExpandableListView(Context context) {
		super(context);
		// Each constructor registers the view as its own child-click listener, so onChildClick
		// runs without outside wiring; a later setOnChildClickListener call would replace it.
		this.setOnChildClickListener(this);
	}

	public CustomExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnChildClickListener(this);
	}

	public CustomExpandableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.setOnChildClickListener(this);
	}
    
	@Override
	public Parcelable onSaveInstanceState() {

       customSavedState ss = null;
       Object customStates = null;
  
       // The adapter is a static field that may not be set yet; customStates then stays null in
       // the saved state.
       if (MainActivity.BookChooseAdapter != null){
    	   customStates = MainActivity.BookChooseAdapter.getCustomStates();
       }
       Parcelable p = super.onSaveInstanceState();
       ss = new customSavedState(p, customStates);
       return ss;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
       // The cast requires the state produced by onSaveInstanceState above; any other Parcelable
       // throws ClassCastException.
       customSavedState ss = (customSavedState)state;
       
       Debug.Print("restore states " + ss.getCustomStates());
       // The superclass restore must come first, because it reapplies the saved expansion that
       // isGroupExpanded checks in the loop below.
       super.onRestoreInstanceState(ss.getSuperState());
       // Without an adapter there are no groups to reload, and only the superclass state is
       // restored.
       if (this.getExpandableListAdapter() != null){
    	   Debug.Print("groupcount " + this.getExpandableListAdapter().getGroupCount());
    	   // reload the children of every group that was restored as expanded
    	   for (int i = 0; i < this.getExpandableListAdapter().getGroupCount(); i++) {
    		   Debug.Print("expanded " + this.isGroupExpanded(i));
    		   if (this.isGroupExpanded(i)){
    			   ((bookchooserExpandableListViewAdapter)this.getExpandableListAdapter()).loadSubGroupChilds(i);
    		   }
    		   
    	   }

       }

       return;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View view,
			int groupPosition, int childPosition, long row) {
		// The id check limits the routing to the book chooser list; clicks in other lists pass
		// through untouched.
		if (parent.getId() == R.id.ListView_BookChooser){
			MediaData listItem = MainActivity.BookChooseAdapter.getChild(groupPosition, childPosition);
			
			String Book = MainActivity.BookChooseAdapter.getGroup(groupPosition).getInternalNameString();
			
			String SubBook = listItem.getInternalNameString();
			// Traced by case: for "wt-study" an available item loads via loadSubbook and an
			// unavailable one does nothing. For any other book an unavailable item is fetched with
			// loadSubbookInCache and an available one loads via loadSubbook.
			if (Book.equals("wt-study") && listItem.isAvailable()){
				MainActivity.loadSubbook("wt-study", listItem.getInternalNameString());
			}else {
				if (!Book.equals("wt-study") && !listItem.isAvailable()){
					// not loaded yet
					MainActivity.loadSubbookInCache(Book, SubBook);
					
				}else if (listItem.isAvailable()){
					MainActivity.loadSubbook(Book, SubBook);
				}			
			}
		}
		// Returning false reports the click as unhandled, so the list's default child-click
		// handling still runs.
		return false;
	}
	

	/**
	 * Saved state that carries the adapter's extra object beside the superclass state; the raw
	 * Creator needs the unchecked suppression.
	 */
	static class customSavedState extends BaseSavedState {
        protected Object customStates;
             
        customSavedState(Parcelable superState, Object customStates) {
            super(superState);
            this.customStates = customStates;
        }
             
        private customSavedState(Parcel in) {
            super(in);
        }
      
        public Object getCustomStates() {
            return customStates;
        }
       
        @SuppressWarnings("unchecked")
        public static final Parcelable.Creator<customSavedState> CREATOR = new Creator() {
             
            @Override
            public customSavedState createFromParcel(Parcel in) {
                return new customSavedState(in);
            }
       
            @Override
            public customSavedState[] newArray(int size) {
                return new customSavedState[size];
            }
        };
    }
}
