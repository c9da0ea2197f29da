/*
 * Holds a three-level model for an expandable list: groups, each holding subgroups, each holding
 * media items. The list is shown only the items of each group's active subgroup. addGroup,
 * addSubGroup and addItem build the model by position and return or take indices into the nested
 * lists. Subclasses supply the row views and can react to subgroup clicks by overriding
 * onMidLevelClick, which MidLevelClickListener calls. getCustomStates and setCustomStates save and
 * restore every group's active subgroup index as a list ordered by group position.
 */
package com.selravel.jwhelper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.selravel.jwhelper.datatypes.MediaData;

import java.util.ArrayList;

public class expandableListViewAdapter extends BaseExpandableListAdapter {
	protected Content content = new Content();
	protected Activity activity;
	public expandableListViewAdapter(Activity activity) {
		this.activity = activity;
	}
	
	public void addItem(int groupIndex, MediaData Child) {
		// A group with no subgroup first gets a placeholder one, so items can be added without
		// creating a subgroup; addMidLevel also makes it active.
		if (content.getTopLevel(groupIndex).size() == 0)
			content.getTopLevel(groupIndex).addMidLevel(new MediaData("dummy", "dummy")); 
		// Items always go into subgroup 0, which is the placeholder only if the group had no
		// subgroups; otherwise it is the first added subgroup.
		content.getTopLevel(groupIndex).getMidLevel(0).addItem(Child);
	}
	
	public void addItem(int groupIndex, int subGroupIndex, MediaData item) {
		content.getTopLevel(groupIndex).getMidLevel(subGroupIndex).addItem(item);
	}

	public int addGroup(MediaData GroupItem) {
		return content.addTopLevel(GroupItem);
	}
	
	public int addSubGroup(int groupIndex, MediaData subGroupItem) {
		return content.getTopLevel(groupIndex).addMidLevel(subGroupItem);
	}

	@Override
	public MediaData getChild(int groupPosition, int childPosition) {
		// Needs the group to have at least one subgroup, since with none the active index is -1
		// and the list lookup throws.
		return content.getTopLevel(groupPosition).getMidLevel(content.getTopLevel(groupPosition).getActiveMidLevel()).getItem(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Debug.Print("childcount " + content.getTopLevel(groupPosition).getActiveMidLevel() + " " + groupPosition);
		int active = content.getTopLevel(groupPosition).getActiveMidLevel();
		// A group with no subgroup yet has active index -1 and shows no children.
		return active != -1 ? content.getTopLevel(groupPosition).getMidLevel(active).size() : 0;
	}

	@Override
	public MediaData getGroup(int groupPosition) {
		return content.getTopLevel(groupPosition).Description;
	}

	@Override
	public int getGroupCount() {
		return content.size();
	}
	public int getActiveSubGroupIndex(int groupPosition) {
		return content.getTopLevel(groupPosition).getActiveMidLevel();		
	}
	/**
	 * Linear scan that returns the first group whose internal name matches, or -1 if none does.
	 */
	public int getGroupPositionByInternalName(String internalName) {
		for (int i = 0; i < content.size(); i ++) {
			if (content.getTopLevel(i).Description.getInternalNameString().equals(internalName)) {
				return i;
			}
		}
		return -1;
	}
	
	protected MediaData getSubGroup(int groupPosition, int subGroupPosition) {
		return content.getTopLevel(groupPosition).getMidLevel(subGroupPosition).Description;
	}
	
	public MediaData getActiveSubGroup(int groupPosition) {
		return content.getTopLevel(groupPosition).getMidLevel(content.getTopLevel(groupPosition).getActiveMidLevel()).Description;
	}
	
	public int getSubGroupCount(int groupPosition) {
		return content.getTopLevel(groupPosition).size();
	}
	

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		return null;
	}

    @Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
    
    /**
     * One entry per group in group order, with -1 for groups that have no subgroups.
     */
    public ArrayList<Integer> getCustomStates() {
    	ArrayList<Integer> result = new ArrayList<Integer>();
    	for (int i = 0; i < content.size(); i ++) {
    		result.add(content.getTopLevel(i).getActiveMidLevel());
    	}
    	Debug.Print("getstates " + result);
    	return result;
    }
    
    public void setCustomStates(ArrayList<Integer> states) {
    	Debug.Print("getstates " + states);
    	if (states != null) {
    		// Entries are applied by position, so the list must be no longer than the group count;
    		// each goes through setActiveMidLevel, which skips indices not below that group's
    		// subgroup count.
    		for (int i = 0; i < states.size(); i ++) {
    			content.getTopLevel(i).setActiveMidLevel(states.get(i));
    		} 
    	}
    }

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	/**
	 * Empty hook run by MidLevelClickListener; subclasses override it to act on subgroup clicks.
	 */
	protected void onMidLevelClick(View v, int topLevelIndex, int midLevelIndex) {
		
	}
	
	/**
	 * Being an inner class, its onClick calls the enclosing adapter's onMidLevelClick, including
	 * any subclass override.
	 */
	protected class MidLevelClickListener implements View.OnClickListener {
		protected int midLevelIndex;
		protected int topLevelIndex;
		public MidLevelClickListener(int topLevelIndex, int midLevelIndex) {
			this.midLevelIndex = midLevelIndex;
			this.topLevelIndex = topLevelIndex;
		}
		public void onClick(View v) {
			onMidLevelClick(v, topLevelIndex, midLevelIndex);
            
		}
		
	}
	
	class Content extends ArrayList<TopLevel> {
		private static final long serialVersionUID = 1L;
		public int addTopLevel(MediaData Description) {
			add(new TopLevel(Description));
			return size()-1;
		}
		public TopLevel getTopLevel(int TopLevelIndex) {
			return get(TopLevelIndex);
		}
	}

	class TopLevel extends ArrayList<MidLevel> {
		private static final long serialVersionUID = 1L;

		MediaData Description;
		/**
		 * Stays -1 until the first subgroup is added.
		 */
		int activeMidLevel = -1;
		
        public TopLevel(MediaData Description) {
			this.Description = Description;
		}
		public int addMidLevel(MediaData Description) {
			add(new MidLevel(Description));
			// Each new subgroup becomes the active one: adding subgroups a then b to a group
			// returns 0 and 1 and leaves b's items as the group's children.
			activeMidLevel = size()-1;
			return size()-1;
		}
		public MidLevel getMidLevel(int MidLevelIndex) {
			return get(MidLevelIndex);
		}
		
		public void setActiveMidLevel(int midLevelIndex) {
			// Rejects only indices at or above the subgroup count; negative values, including -1,
			// are stored.
			if (size() > midLevelIndex)
				activeMidLevel = midLevelIndex;
		}
		
		public int getActiveMidLevel() {
			return activeMidLevel;
		}
	}

	class MidLevel extends ArrayList<MediaData> {
		private static final long serialVersionUID = 1L;
		MediaData Description;
		public MidLevel(MediaData Description) {
			this.Description = Description;
		}
		public MediaData getItem(int itemIndex) {
			return get(itemIndex);
		}
		public void addItem(MediaData item) {
			add(item);
		}
	};


}
