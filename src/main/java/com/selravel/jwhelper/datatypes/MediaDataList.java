/*
 * Builds a list of media entries from URL and name pairs, with a variant that skips entries whose
 * URL is already present. Index-based getters read single fields of an entry.
 */
package com.selravel.jwhelper.datatypes;

import java.util.ArrayList;

public class MediaDataList extends ArrayList<MediaData> {
	private static final long serialVersionUID = 1L;
	public String Book;
	public String SubBook;

	public boolean add(String Url, String Name){
		add(new MediaData(Url, Name));
		return true;
	}
	
	/**
	 * Scans in order and compares URLs with equals; on a match the existing index is returned and
	 * the list and its name stay unchanged. For example, with "a" at index 0, adding "a" again
	 * returns 0, while a new URL is appended and gets size()-1.
	 */
	public int addNoDuplicates(String Url, String Name){
		for (int i=0; i<size(); i++){
			if (get(i).Url.equals(Url)){
				return i;
			}
		}
		add(new MediaData(Url, Name));
		return size()-1;
	}
	public boolean add(String Url, String Name, String InternalName){
		add(new MediaData(Url, Name, InternalName));
		return true;
	}
	
	public String getSubUrl(int index){
		return get(index).Url;
	}
	
	public String getInternalName(int index){
		return get(index).getInternalNameString();
	}
	
	public String getId(int index){
		return get(index).Id;
	}

	public String getPrintName(int index){
		return get(index).PrintableName;
	}
}
