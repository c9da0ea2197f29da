/*
 * Holds one chapter's paragraphs keyed by id, with book and chapter names, optional image data and
 * a separate display order in SortedParagraphIDs. Each added paragraph gets this chapter as its
 * LibraryListener, so it can report its names and id. generateParagraphLinks ties footnotes to the
 * paragraphs that reference them, and generateSortOrder rebuilds the display order from those
 * links. Book links, their styles and user notes are reached through the paragraph stored under an
 * id.
 */
package com.selravel.jwhelper.ChapterData;

import android.util.SparseArray;

import com.selravel.jwhelper.CacheFileRoutines;
import com.selravel.jwhelper.Debug;
import com.selravel.jwhelper.datatypes.ContentImageData;

import java.util.ArrayList;

public class Chapter implements Paragraph.LibraryListener {
    public static final Integer SORTORDER_BASE = 1;
    public static final Integer SORTORDER_QUESTIONBEFOREPARAGRAPH = SORTORDER_BASE + 1;


    /**
     * SparseArray keeps keys ascending, so the unsorted position methods, firstParagraphNumber and
     * lastParagraphNumber all follow id order.
     */
    private SparseArray<Paragraph> Paragraphs = new SparseArray<Paragraph>();
    //images data of whole chapter
    protected BaseDataList<ContentImageData> mContentImageDataList = null;
    /**
     * Filled in add order by addParagraph and replaced as a whole by generateSortOrder.
     */
    public ArrayList<Integer> SortedParagraphIDs = null;


    public String Chapter = "";
    public String ChapterPrintName = "";


    public String SubBook = "";
    public String Book = "";
    private boolean paragraphUserNotesWriteProtect = true;
    private boolean linkedBooksUserNotesWriteProtect = true;


    public Chapter() {
        SortedParagraphIDs = new ArrayList<Integer>();
    }

    public Chapter(String Book, String SubBook, String chapterName, String ChapterPrintName) {
        Chapter = chapterName;
        this.Book = Book;
        this.SubBook = SubBook;
        this.ChapterPrintName = ChapterPrintName;
        SortedParagraphIDs = new ArrayList<Integer>();
        Debug.Print("new chapter " + Chapter + " of " + SubBook);
    }


    /**
     * SortedParagraphIDs keeps listing the id until generateSortOrder rebuilds it.
     */
    public void removeParagraph(Integer ParagraphId) {
        Paragraphs.remove(ParagraphId);
    }

    public void removeStyling(Integer ParagraphId) {
        Paragraphs.get(ParagraphId).clearStyles();
    }


    public void addParagraph(Integer Id, String Text, Integer ContentTyp) {
        addParagraph(Id, new Paragraph(Text, ContentTyp));
    }

    public void addParagraph(Integer ParagraphId, Paragraph paragraph) {
        // Putting an existing id replaces the paragraph but appends the id a second time.
        Paragraphs.put(ParagraphId, paragraph);

        SortedParagraphIDs.add(ParagraphId);

        paragraph.setLibrary(this);
    }



    public void addMediaData(String fileName, String imageText, Integer forParagraphId) {
        if (mContentImageDataList == null) {
            mContentImageDataList = new BaseDataList<>();
        }
        ContentImageData data = new ContentImageData();
        data.setText(imageText);
        data.setFilePath(fileName);
        data.linkTo(forParagraphId);
        // BaseDataList.add keys each image by the current size, so images are numbered 0, 1, 2 in
        // call order.
        mContentImageDataList.add(data);
    }

    public BaseDataList<ContentImageData> getContentImageDataList() {

        return mContentImageDataList;
    }

    public void generateSortOrder(Integer SortOrder) {
        // SORTORDER_BASE lists ids ascending. The question order moves linked footnotes after
        // their paragraph and linked questions before it, and leaves question captions out. Any
        // other value only logs and keeps the old order.
        ArrayList<Integer> Other = new ArrayList<Integer>();
        ArrayList<Integer> Footnotes = new ArrayList<Integer>();
        ArrayList<Integer> Questions = new ArrayList<Integer>();
        ArrayList<Integer> RealParagraphNumbers = new ArrayList<Integer>();
        if (SortOrder == SORTORDER_BASE) {
            for (int i = 0; i < Paragraphs.size(); i++) {
                Other.add(Paragraphs.keyAt(i));
            }
            SortedParagraphIDs = Other;
        } else if (SortOrder == SORTORDER_QUESTIONBEFOREPARAGRAPH) {
            int i;
            Paragraph paragraph;
            // Footnote placement relies on Linked2Paragraph, which generateParagraphLinks sets. A
            // footnote or question without a link keeps its id position in Other.
            for (i = 0; i < Paragraphs.size(); i++) {
                paragraph = Paragraphs.valueAt(i);
                if (paragraph.ContentTyp == CacheFileRoutines.CONTENTTYPE_FOOTNOTE) {
                    if (Paragraphs.valueAt(i).Linked2Paragraph > 0) {
                        Footnotes.add(Paragraphs.keyAt(i));
                    } else { //should not happen
                        Other.add(Paragraphs.keyAt(i));
                    }
                } else if (paragraph.ContentTyp == CacheFileRoutines.CONTENTTYPE_PARAGRAPHQUESTION) {
                    if (paragraph.Linked2Paragraph > 0) {
                        Questions.add(Paragraphs.keyAt(i));
                    } else { //should not happen
                        Other.add(Paragraphs.keyAt(i));
                    }
                } else if (paragraph.ContentTyp != CacheFileRoutines.CONTENTTYPE_PARAGRAPHQUESTION_CAPTION) {
                    Other.add(Paragraphs.keyAt(i));
                }

                // Ids of numbered text paragraphs in id order. Entry n-1 is the paragraph used for
                // a question linked to n.
                if (Paragraphs.valueAt(i).ContentTyp == CacheFileRoutines.CONTENTTYPE_PARAGRAPHTEXT && Paragraphs.valueAt(i).ParagraphInternalNumber > 0) {
                    RealParagraphNumbers.add(Paragraphs.keyAt(i));
                }

            }
            Debug.Print("sort1 " + RealParagraphNumbers);
            Debug.Print("sort2 " + Footnotes);
            Debug.Print("sort3 " + Questions);
            Debug.Print("sort4 " + Other);
            // Example: ids 1 and 2 are numbered text, 3 is a footnote linked to 1, and 4 is a
            // question linked to 2. Other [1,2] becomes [1,3,2]. The question maps 2 to
            // RealParagraphNumbers.get(1)=2 and gives [1,3,4,2].
            if (RealParagraphNumbers.size() > 0) {
                // footnotes go after their paragraph
                for (i = 0; i < Footnotes.size(); i++) {
                    int ParId = Paragraphs.get(Footnotes.get(i)).Linked2Paragraph;
                    int index = Other.indexOf(ParId);
                    Debug.Print("Footnotes " + ParId + " " + index);
                    // Each footnote goes straight after its paragraph, so footnotes 5 then 6 on
                    // paragraph 1 end as [1,6,5]. An id missing from Other gives index -1, so that
                    // footnote goes to the front.
                    Other.add(index + 1, Footnotes.get(i));
                }
                Debug.Print("footnote fin");
                // questions go before their paragraph, linked by paragraph number
                for (i = 0; i < Questions.size(); i++) {
                    int ParId = Paragraphs.get(Questions.get(i)).Linked2Paragraph;
                    // The link is a 1-based position, not an id. A value above the list size
                    // throws IndexOutOfBoundsException, and so does inserting at -1 when the
                    // mapped id is not in Other.
                    ParId = RealParagraphNumbers.get(ParId - 1);
                    int index = Other.indexOf(ParId);
                    Debug.Print("Questions " + ParId + " " + index);
                    Other.add(index, Questions.get(i));
                }
            } else {
                    // With no numbered paragraphs to map to, questions and then footnotes go after
                    // all other entries.
                    Other.addAll(Questions);
                    Other.addAll(Footnotes);
            }
            SortedParagraphIDs = Other;
        } else {
            System.err.println("generateSortOrder: Sortorder not valid! " + SortOrder);
        }


    }

    public Paragraph getParagraph(Integer ParagraphId) {
        return Paragraphs.get(ParagraphId);
    }

    public int getSortedParagraphsCount() {
        return SortedParagraphIDs.size();
    }

    public int getSortedParagraphIdByPosition(Integer Position) {
        return SortedParagraphIDs.get(Position);
    }

    public int getSortedPositionByParagraphId(Integer ParagraphId) {
        return SortedParagraphIDs.indexOf(ParagraphId);
    }

    public int getUnsortedParagraphsCount() {
        return Paragraphs.size();
    }

    public int getUnsortedParagraphIdByPosition(Integer Position) {
        return Paragraphs.keyAt(Position);
    }

    /**
     *
     * @return true as soon as one of the paragraphs have booklinks
     */
    public boolean hasBookLinks() {
        for (int i = 0; i < getUnsortedParagraphsCount(); i++) {
            if (Paragraphs.valueAt(i).getBookLinkGroupList().size() > 0) {
                return true;
            }
        }
        return false;
    }


    public int getLinkedBooksGroupCount(Integer ParagraphId) {
        // An unknown ParagraphId throws NullPointerException here.
        if (Paragraphs.get(ParagraphId).bookLinkGroups != null) {
            return Paragraphs.get(ParagraphId).bookLinkGroups.size();
        }
        return 0;
    }


    public void addLinkedBookStyle(Integer LinkingParagraphId, Integer LinkedGroupId, Integer LinkedItemId, ArrayList<Style> styleArray) {
        try {
            // Replaces the item's whole style list, found by group key and item key. A missing
            // paragraph, group or item is only logged.
            Paragraphs.get(LinkingParagraphId).bookLinkGroups.get(LinkedGroupId).get(LinkedItemId).BookLinkStyles = styleArray;
        }
        catch (NullPointerException ex) {
            Debug.Print("NullPointerException, addLinkedBookStyle " + LinkingParagraphId + " " + LinkedGroupId + " " + LinkedItemId + " " + styleArray);
        }
    }


    public boolean isParagraphUserNotesProtected() {
        return paragraphUserNotesWriteProtect;
    }

    public void setParagraphUserNotesWriteable() {
        paragraphUserNotesWriteProtect = false;
    }

    public boolean isLinkedBooksUserNotesProtected() {
        return linkedBooksUserNotesWriteProtect;
    }

    public void setLinkedBooksUserNotesWriteable() {
        linkedBooksUserNotesWriteProtect = false;
    }


    public void addBookLinkData(Integer ParagraphId, BookLinkGroupList bookLinkGroups) {
        Paragraphs.get(ParagraphId).bookLinkGroups = bookLinkGroups;
    }

    /**
     * @param UserNoteId is UserNoteId to save as, NOT index number
     */
    public int addParagraphUserNote(Integer ParagraphId, Integer UserNoteId, int start, int end, Integer StyleId) {
        Paragraph paragraph = Paragraphs.get(ParagraphId);
        return paragraph.getUserNoteList().addUserNote(UserNoteId, null, start, end, StyleId);
    }


    public int addLinkedBookUserNote(Integer ParagraphId, Integer LinkedGroupId, Integer LinkedItemId, Integer UserNoteId, int start, int end, Integer StyleId) {
        Debug.Print("addLinkedBookUserNote " + ParagraphId + " " + LinkedGroupId + " " + LinkedItemId + " " + Paragraphs.get(ParagraphId).bookLinkGroups.keyAt(0));

        // Group and item are looked up by key. A missing one leaves linkData null, and the return
        // line then throws NullPointerException.
        BookLinkData linkData = Paragraphs.get(ParagraphId).bookLinkGroups.get(LinkedGroupId).get(LinkedItemId);

            Debug.Print("addLinkedBookUserNote2 " + linkData);
        // Unlike paragraph notes, linked-book notes pass an id of -1 on as -2.
        if (UserNoteId == -1) { //save as -2
            UserNoteId = -2;
        }
        return linkData.userNoteList.addUserNote(UserNoteId, null, start, end, StyleId);
    }


    public int firstParagraphNumber() {
        return Paragraphs.keyAt(0);
    }

    public int lastParagraphNumber() {
        return Paragraphs.keyAt(Paragraphs.size() - 1);
    }

    public void generateParagraphLinks() {
        System.out.println("generate ParagraphLinks");
        ArrayList<Integer> tempFootnoteIndex = new ArrayList<Integer>();
        // Each paragraph adds its id FootnoteCount times in id order, and the k-th footnote gets
        // the k-th id. Paragraph 1 with count 2 and footnotes 10 and 11 gives [1,1], so both
        // footnotes link to 1.
        int FootNoteCounter = 0;
        int i = 0;
        for (i = 0; i < Paragraphs.size(); i++) {
            for (int j = 0; j < Paragraphs.valueAt(i).FootnoteCount; j++) {
                tempFootnoteIndex.add(Paragraphs.keyAt(i));
            }

            if (Paragraphs.valueAt(i).ContentTyp == CacheFileRoutines.CONTENTTYPE_FOOTNOTE) {
                FootNoteCounter++;
            }
        }
        int IndexPointer = 0;
        // Three footnotes with two references give [-1,1,1], so the first footnote keeps its old
        // link. Only one -1 is added, so a fourth footnote reads past the end.
        if (tempFootnoteIndex.size() < FootNoteCounter)
        { // more footnotes than references: leave the first footnote unlinked
            tempFootnoteIndex.add(0, -1);
        }

        // Reading past the end throws IndexOutOfBoundsException, which stops the loop and leaves
        // the remaining footnotes unchanged.
        try {
            for (i = 0; i < Paragraphs.size(); i++) {
                if (Paragraphs.valueAt(i).ContentTyp == CacheFileRoutines.CONTENTTYPE_FOOTNOTE) {
                    if (tempFootnoteIndex.get(IndexPointer) != -1) {
                        Paragraphs.valueAt(i).Linked2Paragraph = tempFootnoteIndex.get(IndexPointer);
                    }
                    IndexPointer++;
                }
            }
        }
        catch (IndexOutOfBoundsException ex) {
            // remaining footnotes stay unlinked
        }
    }

    @Override
    public String getBookName() {
        return Book;
    }

    @Override
    public String getSubBookName() {
        return SubBook;
    }

    @Override
    public String getChapterName() {
        return Chapter;
    }

    @Override
    public Integer getParagraphId(Paragraph paragraph) {
        // SparseArray.indexOfValue searches linearly with ==, so it finds the key under which this
        // exact object was put.
        return Paragraphs.keyAt(Paragraphs.indexOfValue(paragraph));
    }

    @Override
    public String toString() {
        return Paragraphs.toString();
    }
}
