/*
 * Sparse list of BookLinkData keyed by item id, tied to the start and end of the linking span.
 */
package com.selravel.jwhelper.ChapterData;

import android.util.SparseArray;

public class BookLinkList extends SparseArray<BookLinkData> {
    public Integer LinkingSpanStart = -1;
    public Integer LinkingSpanEnd = -1;




    public BookLinkList(Integer SpanStart, Integer SpanEnd) {
        LinkingSpanStart = SpanStart;
        LinkingSpanEnd = SpanEnd;
    }


    /**
     * The current size is used as the key, so keys follow add order. If keys 0 and 2 remain after
     * a removal, the next add uses 2 and replaces that entry.
     */
    public void add(BookLinkData bookLinkData) {
        put(size(), bookLinkData);
    }

    public BookLinkData getBookLinkDataById(int BookLinkDataId) {
        return get(BookLinkDataId);
    }

    public BookLinkData getBookLinkData(int index) {
        return valueAt(index);
    }
    public int getBookLinkDataId (int index) {
        return keyAt(index);
    }


    /**
     * tries random keys between 1 and 50
     * @return an unused key or -1 if none was found
     */
    protected Integer getFreeKey() {
        // Each draw truncates Math.random()*50+1 to a value from 1 to 50. indexOfKey is negative
        // for an unused key.
        for (int maxTry = 1000; maxTry > 0; maxTry--) {
            int i = (int)(Math.random() * 50 + 1);
            if (indexOfKey(i) <= -1) {
                return i;
            }
        }
        return -1;
    }


    @Override
    public String toString() {
        String result = "";
        for (int i = 0; i < size(); i++) {
            result += valueAt(i).toString() + "\n";
        }
        return result;
    }
}
