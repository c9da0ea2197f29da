/*
 * Stores user notes keyed by note id and maps each note's span pairs onto chapter text.
 * applyStyles resolves every note's style group through UserStyles and paints its ranges, while
 * addUserNote, removeUserNoteSpan and findNoteIdForTextPosition edit or query the pairs. Each
 * SpanStartEndList is read as start, end pairs, so its size must stay even.
 */
package com.selravel.jwhelper.ChapterData;

import android.text.SpannableStringBuilder;

import com.selravel.jwhelper.Debug;
import com.selravel.jwhelper.MainActivity;

import java.util.ArrayList;

public class UserNoteList extends BaseDataList<UserNote> {

    public SpannableStringBuilder applyStyles(SpannableStringBuilder text, UserStyles userStylings) {
        // apply stylings/notes
        if (userStylings != null) {
            for (int h = 0; h < this.size(); h++) {
                // getStyleProperties creates an empty group for an unknown style id, so a note
                // whose style was never defined paints nothing instead of failing.
                StyleProperties styleProperties = userStylings.getStyleProperties(this.valueAt(h).StyleId);
                ArrayList<Integer> spanStartEnd = this.valueAt(h).SpanStartEndList;
                for (int i = 0; i < spanStartEnd.size(); i += 2) {
                    text = styleProperties.applyStyleProperties(text, spanStartEnd.get(i), spanStartEnd.get(i + 1));
                    // The note matching the main view's selected note id also gets a blue
                    // foreground over each range, applied after its own styles.
                    if (getUserNoteId(h) == MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN).getAdapter().getCacheFile().getSelectedUserNoteId()) {
                        text = styleProperties.applySelectedStyle(text, spanStartEnd.get(i), spanStartEnd.get(i + 1));
                    }
                }
            }
            return text;
        }
        return text;
    }

    public int addUserNote(Integer userNoteId, String noteText, int start, int end, Integer styleId) {
        Debug.Print("note " + this.size() + noteText);
        // An existing note keeps its id and gains another span; otherwise getFreeKey picks an id
        // and an empty note is stored under it.
        UserNote changedNote = super.get(userNoteId);

        if (changedNote == null) {
            userNoteId = getFreeKey(userNoteId);
            this.put(userNoteId, new UserNote());
            changedNote = this.get(userNoteId);
        }

        // -1 from getFreeKey means no id was found, and then nothing is written. Text is set only
        // while the note has none, so later calls never overwrite it.
        if (userNoteId != -1) {
            changedNote.StyleId = styleId;
            changedNote.SpanStartEndList.add(start);
            changedNote.SpanStartEndList.add(end);
            if (changedNote.NoteText.length() <= 0 && noteText != null) {
                changedNote.NoteText = new SpannableStringBuilder(noteText);
            }
            Debug.Print("changedNote: " + changedNote + " " + this.size());
        }

        return userNoteId;
    }

    public int getUserNoteId(int index) {
        return keyAt(index);
    }

    public UserNote getUserNote(int userNoteId) {
        return get(userNoteId);
    }

    public void setUserNote(int userNoteId, UserNote userNote) {
        put(userNoteId, userNote);
    }

    public void removeUserNote(int userNoteId) {
        remove(userNoteId);
    }

    public int findNoteIdForTextPosition(int selectedStart) {
        for (int h = 0; h < this.size(); h++) {
            ArrayList<Integer> startEndList = this.valueAt(h).SpanStartEndList;
            for (int i = 0; i < startEndList.size(); i += 2) {
                // Both bounds are strict: with span 10–20, position 15 finds the note, while 10
                // and 20 do not.
                if (startEndList.get(i) < selectedStart && startEndList.get(i + 1) > selectedStart) {
                    return this.keyAt(h);
                }
            }
        }
        return -1;
    }

    public boolean removeUserNoteSpan(int selectedStart, int selectedEnd) {
        Debug.Print("removeUserNoteSpan " + selectedStart + " " + selectedEnd);
        for (int h = 0; h < this.size(); h++) {
            UserNote userNote = this.valueAt(h);
            ArrayList<Integer> startEndList = userNote.SpanStartEndList;
            for (int i = 0; i < startEndList.size(); i += 2) {
                int startFound = startEndList.get(i);
                int endFound = startEndList.get(i + 1);
                Debug.Print("startend " + startFound + " " + endFound);
                // Only the first span the selection touches is changed. Full cover drops the pair;
                // removing index i twice works because the end shifts into i once the start is
                // gone.
                if (selectedStart <= startFound && selectedEnd >= endFound) {
                    startEndList.remove(i);
                    startEndList.remove(i);
                    if (startEndList.size() == 0 && userNote.getText().length() == 0) {
                        // no spans and no text left, drop the note
                        removeAt(h);
                    }
                    return true;
                } else if ((selectedStart <= startFound && selectedEnd > startFound) && selectedEnd < endFound) {
                    startEndList.set(i, selectedEnd);
                    return true;
                } else if (selectedStart > startFound && selectedStart < endFound && selectedEnd >= endFound) {
                    startEndList.set(i + 1, selectedStart);
                    return true;
                } else if (selectedStart > startFound && selectedEnd < endFound) {
                    startEndList.set(i, startFound);
                    startEndList.set(i + 1, selectedStart);
                    startEndList.add(selectedEnd);
                    startEndList.add(endFound);
                    return true;
                }
            }
        }
        return false;
    }

    protected Integer getFreeKey(int currentId) {
        // A non-negative unused id is kept; otherwise ids are drawn at random from 0–99, or
        // 100–199 when the request is -2, for up to 1000 tries before returning -1.
        if (currentId >= 0 && indexOfKey(currentId) <= -1) {
            return currentId;
        }
        int maxTry = 1000;
        int idStart = 0;
        if (currentId == -2) {
            idStart = 100;
        }
        while (maxTry > 0) {
            maxTry--;
            int key = (int)(Math.random() * 100 + idStart);
            if (indexOfKey(key) <= -1) {
                return key;
            }
        }
        return -1;
    }
}
