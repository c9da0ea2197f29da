/*
 * Renders the book chooser as an expandable list whose children are media items with a name and a
 * thumbnail, and whose groups each carry a row of subgroup buttons. It draws on the group,
 * subgroup and item model kept by the parent adapter. Expanding a group or clicking one of its
 * subgroup buttons starts a LoadContentFromCache worker with the action that fills the chooser's
 * subgroups, so content is requested on demand. Subgroup clicks pass through the parent's
 * MidLevelClickListener into onMidLevelClick here, which changes the active subgroup and with it
 * the items that getChildrenCount and getChild report.
 */
package com.selravel.jwhelper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravel.jwhelper.datatypes.MediaData;
import com.example.bibel.R;

import java.io.File;

public class bookchooserExpandableListViewAdapter extends expandableListViewAdapter implements View.OnClickListener {
		
	public bookchooserExpandableListViewAdapter(Activity activity) {
		super(activity);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// The child comes from the group's active subgroup, so the same childPosition names a
		// different item once the active subgroup changes.
		MediaData item = getChild(groupPosition, childPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.main_exp_list_sub_item, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tvChild);
		tv.setText(item.getPrintableName());

        // The name colour alone marks whether the item is available: a bluish tint if it is,
        // near-white grey if not.
        if (item.isAvailable()) {
        	tv.setTextColor(Color.rgb(150, 150, 255));
        } else {
        	tv.setTextColor(Color.rgb(222, 222, 222));
        }
        // The .png thumbnail is tried first and .jpg second. If neither file exists, the ImageView
        // is cleared, as a recycled row may still show another item's thumbnail.
        String ImagePath = ReaderWriterRoutines.getFilePath_SubBookThumbnail(item.Book, item.SubBook, true) + ".png";
        if (!new File(ImagePath).exists()) {
        	ImagePath = ReaderWriterRoutines.getFilePath_SubBookThumbnail(item.Book, item.SubBook, true) + ".jpg";
		}
        if (new File(ImagePath).exists()) {
        	ImageView image = (ImageView)convertView.findViewById(R.id.TumbnailImage);
        	Bitmap bm = BitmapFactory.decodeFile(ImagePath);    		
    		image.setAdjustViewBounds(true);
    		image.setImageBitmap(bm);        	
        } else {
        	((ImageView)convertView.findViewById(R.id.TumbnailImage)).setImageDrawable(null);
        }
        // Any compound drawable is removed from the text, so the ImageView is the row's only
        // picture.
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // The row's tag holds the MediaData item, so code given the row view can get the item
        // back.
        convertView.setTag(item);
        return convertView;
	}

	
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		MediaData group = getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inf = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inf.inflate(R.layout.main_exp_list_group_item,
					null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tvGroup);
		// getGroup returns this same Description, so the row and its subgroup layout below carry
		// the same internal-name tag.
		tv.setText(content.getTopLevel(groupPosition).Description.getPrintableName());
		convertView.setTag(content.getTopLevel(groupPosition).Description.getInternalNameString());

		TopLevel topLevel = content.getTopLevel(groupPosition);
		ViewGroup subgroupLayout = (ViewGroup) convertView.findViewById(R.id.bookchoose_subgroup_layout);
		subgroupLayout.setTag(group.getInternalNameString());
		// The row may be recycled from another group, so old buttons are cleared before new ones
		// are built on every bind.
		subgroupLayout.removeAllViews();
		// A group with a single subgroup, such as the placeholder addItem creates, gets no buttons
		// and its layout is hidden.
		if (topLevel.size() > 1) {
		// create subButtons:
			int activeSubGroup = content.getTopLevel(groupPosition).getActiveMidLevel();
			// Buttons are added in subgroup order, so a button's child index in the layout equals
			// its subgroup index; onMidLevelClick relies on this when it updates the selection.
			for (int i = 0; i < topLevel.size(); i++) {
				Button subgroupView = new Button(activity);
		
				subgroupView.setText(getSubGroup(groupPosition, i).getPrintableName());
				subgroupView.setTextColor(Color.rgb(255, 255, 255));
				subgroupView.setTag(getSubGroup(groupPosition, i));
				subgroupView.setId(R.id.bookchooseSubGroupEntry);
				subgroupView.setBackgroundResource(R.drawable.bookchoose_midlevel_bg_selector);
	            if (i == activeSubGroup) {
	            	subgroupView.setSelected(true);
	            }
	    		// Each listener keeps the group and subgroup index fixed at this bind.
	    		subgroupView.setOnClickListener( new MidLevelClickListener(groupPosition, i));
			
				
				subgroupLayout.addView(subgroupView);
			}
	        // Subgroup buttons show only while their group is expanded.
	        if (isExpanded) {
	        	subgroupLayout.setVisibility(View.VISIBLE);
	        } else {
	        	subgroupLayout.setVisibility(View.GONE);
	        }
		} else {
			subgroupLayout.setVisibility(View.GONE);
		}
		
		((HorizontalScrollView)subgroupLayout.getParent()).fullScroll(View.FOCUS_RIGHT);
        return convertView;
	}




	@Override
	public void onGroupExpanded(int groupPosition) {
		// Each expansion starts a new load for the group, even if its items were loaded before.
		loadSubGroupChilds(groupPosition);
		super.onGroupExpanded(groupPosition);
	}
		
	
	/**
	 * Gives the worker only the book's internal name and no subgroup, unlike onMidLevelClick,
	 * which also names the active subgroup.
	 */
	public void loadSubGroupChilds(int groupId) {
		LoadContentFromCache worker = new LoadContentFromCache(MainActivity.activity);
		worker.Book2Load = getGroup(groupId).getInternalNameString();
		worker.execute(LoadContentFromCache.ACTION_FILL_BOOKCHOOSER_SUBGROUP);
	}



	@Override
	public void onClick(View view) {
		System.out.println("boockchooser onclick " + view.getTag());
		if (view.getId() ==  R.id.dialogBC_ItemReloadIssue) {
			System.out.println("refresh issue " + view.getTag());
		} else if (view.getId() == R.id.bookchooseSubGroupEntry) {
			System.out.println("subgroupclick " + ((ViewGroup) view.getParent()).getTag() + " " + view.getTag());
		}
		
	}


	@Override
	protected void onMidLevelClick(View v, int topLevelIndex, int midLevelIndex) {
		Debug.Print("custom click" + midLevelIndex);
		// v is the clicked subgroup button, so its parent is the layout built in getGroupView.
		ViewGroup subgroupLayout = (ViewGroup) v.getParent();
		
		// setActiveMidLevel ignores an index not below the subgroup count, in which case the
		// active index read back below is the old one.
		content.getTopLevel(topLevelIndex).setActiveMidLevel(midLevelIndex);
		// Selection is set by child index, so exactly one button ends up selected when
		// midLevelIndex is in range.
		for (int i = 0; i < subgroupLayout.getChildCount(); i ++) {
			if (i == midLevelIndex) {
				(subgroupLayout.getChildAt(i)).setSelected(true);
			} else {
				(subgroupLayout.getChildAt(i)).setSelected(false);
			}
		}
		
		// Here the worker gets both the book and the newly active subgroup's internal names.
		LoadContentFromCache worker = new LoadContentFromCache(activity);
		worker.Book2Load = content.getTopLevel(topLevelIndex).Description.getInternalNameString();
		worker.SubBook2Load = content.getTopLevel(topLevelIndex).getMidLevel(content.getTopLevel(topLevelIndex).getActiveMidLevel()).Description.getInternalNameString();
		worker.execute(LoadContentFromCache.ACTION_FILL_BOOKCHOOSER_SUBGROUP);
	}

	/**
	 * getGroup indexes the group list directly, so a position outside it throws.
	 */
	public String getBookInternalName(int GroupPosition) {
		return getGroup(GroupPosition).getInternalNameString();		
	}
}
