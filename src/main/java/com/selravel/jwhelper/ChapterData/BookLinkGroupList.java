/*
 * Keyed collection of BookLinkLists: the index methods follow SparseArray position order, and
 * getBookLinkListById looks up by key.
 */
package com.selravel.jwhelper.ChapterData;

public class BookLinkGroupList extends BaseDataList<BookLinkList> {


	public BookLinkList getBookLinkList(int index) {
		return valueAt(index);
	}

	public BookLinkList getBookLinkListById(int BookLinkListId) {
		return get(BookLinkListId);
	}

	public int getBookLinkGroupId (int index) {
		return keyAt(index);
	}

}
