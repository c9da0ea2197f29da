package com.selravel.jwhelper.ChapterData;

import android.util.SparseArray;

/**
 * This class is kind of SparseArray&lt;T>, but adding isDataComplete loading state to it
 * used for lists which are updated
 */
public class BaseDataList<T> extends SparseArray<T> {
	protected boolean isDataComplete = false;
	
	public void notifyDataComplete() {
	    isDataComplete = true;
	}
	
	public boolean isDataComplete() {
	    return isDataComplete;
	}

	/**
	 * Appends at key size(), so keys must run 0,1,2... without gaps; e.g. keys 0 and 2 give size
	 * 2, key 2 is taken and this throws.
	 */
	public void add(T data) {
		if (get(size()) != null) {
			throw new IllegalStateException("Data at key already present, you could not use BaseDataList.add() if this list has no sorted keys, starting with 0");
		}
		put(size(), data);
	}
}
