package com.selravel.jwhelper.bookstyleView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Shows one paragraph. The paragraph id and the link ids are only stored here and read back
 * through the getters.
 */
public class singleParagraphView extends LinearLayout {
	protected Integer SourceParagraphId;
	/**
	 * Stays -1 until setLinkedListId is called, so -1 means no list has been linked yet.
	 */
	protected Integer LinkedBookListId=-1; // id of BookList, containing falidation info for links (need to be set, before any word in paragraph is displayed)
	/**
	 * Stays -1 until setLinkedItemId is called, so -1 means this view is not under a BookItem.
	 */
	protected Integer LinkedBookItemId=-1; // id of BookItem to if this view is child of BookItem like Glossary entries (need to be set, before any word in paragraph is displayed)
	/**
	 * New views start out marked invalid. The two setters below are the only switches this class
	 * offers.
	 */
	protected boolean contentInvalid=true;
	
	public singleParagraphView(Context context){
		super(context);
	}
	
	public singleParagraphView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }

	public singleParagraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    public void setParagraphId (Integer ParagraphId) {
  	  SourceParagraphId=ParagraphId;
    }
  
    public Integer getParagraphId () {
  	  return SourceParagraphId;
    }
  
    
    public void setLinkedListId (Integer GroupId) { // id of BookList, containing falidation info for links (need to be set, before any word in paragraph is displayed)
    	LinkedBookListId=GroupId;
    }
    
    public Integer getLinkedListId () { // id of BookList, containing falidation info for links (need to be set, before any word in paragraph is displayed)
    	return LinkedBookListId;
    }
    
    
    public void setLinkedItemId (Integer ListId) { // id of BookItem to if this view is child of BookItem like Glossary entries (need to be set, before any word in paragraph is displayed)
    	LinkedBookItemId=ListId;
    }
    
    public Integer getLinkedItemId () { // id of BookItem to if this view is child of BookItem like Glossary entries (need to be set, before any word in paragraph is displayed)
    	return LinkedBookItemId;
    }
    
     
    /**
     * Marks the paragraph content for redisplay. setContentValid clears the mark again.
     */
    public void setContentInvalid(){
  	  contentInvalid = true;
    }
    
    public void setContentValid () {
  	  contentInvalid = false;
    }
 }
