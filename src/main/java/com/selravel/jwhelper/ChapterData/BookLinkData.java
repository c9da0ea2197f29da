/*
 * Describes one link target, either as a book, sub-book, chapter and paragraph range or as plain
 * text, and carries the target's styles and user notes. The type code set at construction decides
 * what writeToString returns. readFromString parses the five-field form that writeToString builds
 * for range links.
 */
package com.selravel.jwhelper.ChapterData;

import java.util.ArrayList;

public class BookLinkData
{
    /**
     * Three consecutive type codes. LinkDataTyp stays -1 when none of them is set.
     */
    public static final Integer LINKDATATYP_BIBLELINK = 100;
    public static final Integer LINKDATATYP_BOOKLINK_FROMSTRING = LINKDATATYP_BIBLELINK + 1;
    public static final Integer LINKDATATYP_DIRECTTEXT = LINKDATATYP_BOOKLINK_FROMSTRING + 1;

    public Integer LinkedStartParagraph = -1;
    public Integer LinkedEndParagraph = -1;
    public String LinkedContentText = "";

    public Integer LinkDataTyp = -1;

    public ArrayList<Style> BookLinkStyles = new ArrayList<Style>();
    //Usernotes
    protected UserNoteList userNoteList = new UserNoteList();

    public String LinkedBookName;
    public String LinkedSubBookName;
    public String LinkedChapterName;

    /**
     * Only the direct-text and from-string codes are handled, and any other code leaves every
     * field at its default. readFromString does not set LinkDataTyp, so a link built from a string
     * keeps -1 and writeToString returns LinkedContentText for it.
     */
    public BookLinkData(String linkedContentText, Integer linkDataTyp) {

        if (linkDataTyp == LINKDATATYP_DIRECTTEXT) {
            LinkDataTyp = linkDataTyp;
            LinkedContentText = linkedContentText;
        }
        else if (linkDataTyp == LINKDATATYP_BOOKLINK_FROMSTRING) {
            readFromString(linkedContentText);
        }
    }
    public BookLinkData(String BookName, String SubBookName, String Chapter, Integer StartParagraph, Integer EndParagraph) {
        LinkDataTyp = LINKDATATYP_BIBLELINK;

        LinkedBookName = BookName;
        LinkedSubBookName = SubBookName;
        LinkedChapterName = Chapter;
        LinkedStartParagraph = StartParagraph;
        LinkedEndParagraph = EndParagraph;
    }

    public UserNoteList getUserNoteList() {
        return userNoteList;
    }

    public String writeToString() {
        if (LinkDataTyp == LINKDATATYP_BIBLELINK) {
            // Names Gen, B and 3 with range 5 to 7 give "Gen B 3 5 7".
            return LinkedBookName + " " + LinkedSubBookName + " " + LinkedChapterName + " " + LinkedStartParagraph + " " + LinkedEndParagraph;
        }
        else if (LinkDataTyp == LINKDATATYP_DIRECTTEXT) {
            return LinkedContentText;
        }
        return LinkedContentText;
    }


    /**
     * parses the space separated format written by writeToString() for bible links
     */
    public void readFromString(String bookLinkString) {
        // The input needs five space-separated fields with no spaces inside the names, and the
        // last field runs to the end. A missing space makes indexOf return -1, so substring throws
        // StringIndexOutOfBoundsException, and a non-numeric range field throws
        // NumberFormatException.
        int start = 0;
        int stop = bookLinkString.indexOf(' ', start);
        LinkedBookName = bookLinkString.substring(start, stop);

        start = stop + 1;
        stop = bookLinkString.indexOf(' ', start);
        LinkedSubBookName = bookLinkString.substring(start, stop);

        start = stop + 1;
        stop = bookLinkString.indexOf(' ', start);
        LinkedChapterName = bookLinkString.substring(start, stop);

        start = stop + 1;
        stop = bookLinkString.indexOf(' ', start);
        LinkedStartParagraph = Integer.parseInt(bookLinkString.substring(start, stop));

        start = stop + 1;
        stop = bookLinkString.length();
        LinkedEndParagraph = Integer.parseInt(bookLinkString.substring(start, stop));
    }


    @Override
    public String toString() {
        // Debug form: the range bounds get the prefixes S and E, and the text follows "Span:".
        return LinkedBookName + " " + LinkedSubBookName + " " + LinkedChapterName + " S" + LinkedStartParagraph + " E" + LinkedEndParagraph + " Span: " + LinkedContentText;
    }
}
