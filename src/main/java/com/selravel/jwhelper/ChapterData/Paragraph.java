/*
 * Holds one chapter entry's text, content type, numbering and footnote links, plus its styles,
 * book link groups and user notes. Name and id lookups go through the LibraryListener that
 * Chapter.addParagraph sets. Until the paragraph has been added, they throw IllegalStateException.
 */
package com.selravel.jwhelper.ChapterData;

public class Paragraph {
    /**
     * Implemented by Chapter, which answers with its own names and the key under which this
     * paragraph is stored.
     */
    public interface LibraryListener {



        /**
         *
         * @return BookName
         */
        String getBookName();
        /**
         *
         * @return SubBookName
         */
        String getSubBookName();
        /**
         *
         * @return chapter name
         */
        String getChapterName();
        /**
         * @return this paragraph's id inside chapter library
         */
        Integer getParagraphId(Paragraph paragraph);
    }

    public String Text = "";
    public Integer ContentTyp = -1;
    // Paragraph Number, only if Paragraph
    public Integer ParagraphInternalNumber = -1;
    /**
     * Count of footnote references in this entry. Chapter.generateParagraphLinks uses it to pair
     * footnotes with paragraphs in order.
     */
    public Integer FootnoteCount = 0;
    /**
     * For a footnote, the id of the referencing paragraph. For a question, the 1-based position of
     * its numbered paragraph, as read by Chapter.generateSortOrder. -1 means no link.
     */
    public Integer Linked2Paragraph = -1;
    //Styles
    protected StylingList baseStyleList = new StylingList();
    //Links
    protected BookLinkGroupList bookLinkGroups = new BookLinkGroupList();
    private UserNoteList userNoteList = new UserNoteList();
    public String AlternateText;
    protected LibraryListener mLibraryNames;


    public Paragraph() {

    }

    public Paragraph(String PlainText, Integer ContentTyp) {
        this.Text = PlainText;
        this.ContentTyp = ContentTyp;
    }

    /**
     * tells paragraph about library (means name and id in library data). Note, use add to library instead. This method is used by it.
     */
    public void setLibrary(LibraryListener library) {
        this.mLibraryNames = library;
    }

    public String getBookName() {
        if(mLibraryNames == null) {
            throw new IllegalStateException("LibraryListener not set, add Paragraph to Chapter before calling getBookName()");
        }
        return mLibraryNames.getBookName();
    }

    public String getSubBookName() {
        if(mLibraryNames == null) {
            throw new IllegalStateException("LibraryListener not set, add Paragraph to Chapter before calling getSubBookName()");
        }
        return mLibraryNames.getSubBookName();
    }

    public String getChapterName() {
        if(mLibraryNames == null) {
            throw new IllegalStateException("LibraryListener not set, add Paragraph to Chapter before calling getChapterName()");
        }
        return mLibraryNames.getChapterName();
    }

    public Integer getParagraphId() {
        if(mLibraryNames == null) {
            throw new IllegalStateException("LibraryListener not set, add Paragraph to Chapter before calling getParagraphId()");
        }
        return mLibraryNames.getParagraphId(this);
    }





    /**
     * Installs a new list, so a StylingList obtained earlier from getBaseStyles keeps the old
     * styles.
     */
    public void clearStyles() {
        baseStyleList = new StylingList();
    }

    public StylingList getBaseStyles() {
        return baseStyleList;
    }

    public BookLinkGroupList getBookLinkGroupList() {
        return bookLinkGroups;
    }

    public UserNoteList getUserNoteList() {
        synchronized (userNoteList) {
            return userNoteList;
        }
    }


    public void addStyle(Integer StyleId, Integer start, Integer end) {
        BaseStyle stlye = baseStyleList.getStyling(StyleId, true);
        // BaseStyle.addSpan does not store a span whose start is after its end.
        stlye.addSpan(start,end);
    }


    @Override
    public String toString() {
        // AlternateText is not set in this class, so it prints as null unless assigned from
        // outside.
        return "ParTyp: " +ContentTyp + "  '" + Text + "' (" + AlternateText + ")";
    }


}
