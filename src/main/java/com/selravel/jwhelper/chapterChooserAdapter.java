/*
 * Adapts a list of MediaData chapters for a chooser that has both a closed view and a drop-down
 * list. Each row shows the entry's printable name in white and is tagged with the entry's media
 * file. Both views reuse a passed row when one is given, and both read from the same list the base
 * ArrayAdapter was built with.
 */
package com.selravel.jwhelper;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selravel.jwhelper.datatypes.MediaData;
import com.example.bibel.R;

import java.util.ArrayList;

class chapterChooserAdapter extends ArrayAdapter<MediaData> {
		public String Book;
		public String SubBook;
		/**
		 * Applied to both views at each bind; setTextSize reads it as scaled pixels, and a change
		 * shows only on the next rebind.
		 */
		public Integer TextSize = 18;
	    private Activity activity;
	    /**
	     * The same list object is handed to the base adapter, so positions here match the
	     * adapter's own items.
	     */
	    ArrayList<MediaData> chapterList;
	    
	    public chapterChooserAdapter(Activity act, int resourceLayout, int ressourceTextViewId, ArrayList<MediaData> chapterList) {
	      super(act, resourceLayout, ressourceTextViewId, chapterList);
	      activity = act;
	      this.chapterList = chapterList;
	    }
	    
		@Override
	    public final View getView(int position, View convertView, ViewGroup parent) {
	      View row = convertView;
	      
	      if (row == null) {
	        LayoutInflater inflater = activity.getLayoutInflater();
	        row = inflater.inflate(R.layout.chapterchooser_list_item, parent, false);
	      }
	      MediaData current = chapterList.get(position);
	      TextView name = (TextView) row.findViewById(R.id.ChapterChooserItemText);
	      name.setText(current.PrintableName);
          name.setTypeface(null, Typeface.BOLD);
		  // The tag is the media file rather than the MediaData, so code given the row gets the
		  // file directly.
		  row.setTag(current.MediaFile);
          name.setTextSize(TextSize);
          // setHeight takes pixels; the closed view is 40 high and bold, while drop-down rows are
          // 50 high and leave the typeface as the layout or a recycled row has it.
          name.setHeight(40);
          name.setTextColor(Color.WHITE);
	      return row;
	    }
		
	    @Override
	    public View getDropDownView(int position, View convertView,ViewGroup parent) {
	      View row = convertView;
	      if (row == null) {
	        LayoutInflater inflater = activity.getLayoutInflater();
	        row = inflater.inflate(R.layout.chapterchooser_list_item, parent, false);
	      }
	      MediaData current = chapterList.get(position);
	      TextView name = (TextView) row.findViewById(R.id.ChapterChooserItemText);
	      name.setText(current.PrintableName);	      
          name.setTextSize(TextSize);
          name.setTextColor(Color.WHITE);
          name.setHeight(50);
		  row.setTag(current.MediaFile);
	      return row;
	    }
	}
