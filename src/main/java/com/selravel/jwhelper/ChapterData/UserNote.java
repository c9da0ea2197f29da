/*
 * A BaseStyle that carries note text, a style id and a flat list of offsets read as start, end
 * pairs; the constructors and initUserNote fill these inherited fields.
 */
package com.selravel.jwhelper.ChapterData;

import android.text.SpannableStringBuilder;

import java.util.ArrayList;

public class UserNote extends BaseStyle {

    public UserNote() {
    }

    public UserNote(String text, ArrayList<Integer> spanStartEndList, Integer styleId) {
        initUserNote(text, spanStartEndList, styleId);
    }

    /**
     * Appends start and end to the inherited list, then hands that same list to initUserNote,
     * which stores it back as the field.
     */
    public UserNote(String text, int start, int end, Integer styleId) {
        SpanStartEndList.add(start);
        SpanStartEndList.add(end);
        initUserNote(text, SpanStartEndList, styleId);
    }

    protected void initUserNote(String text, ArrayList<Integer> spanStartEndList, Integer styleId) {
        NoteText = new SpannableStringBuilder(text);
        SpanStartEndList = spanStartEndList;
        StyleId = styleId;
    }


    public void setText(String text) {
        NoteText = new SpannableStringBuilder(text);
    }

    public SpannableStringBuilder getText() {
        return NoteText;
    }

    @Override
    public String toString() {
        return "UserNote: " + SpanStartEndList + " '" + NoteText + "'";
    }
}
