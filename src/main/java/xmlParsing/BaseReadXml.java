package xmlParsing;

import android.util.Xml;

import com.selravel.jwhelper.Debug;
import com.selravel.jwhelper.ReaderWriterRoutines;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * base class to read xml structure from given stream
 */
public class BaseReadXml {
	/**
	 * Values are 1 and 2. setTyp acts only on these two constants and ignores any other value.
	 */
	public static final Integer SOURCETYPE_UNDEFINED = 1;
	public static final Integer SOURCETYPE_HTML = SOURCETYPE_UNDEFINED+1;
	
	protected BufferedInputStream fileReader;
	  /**
	   * Null namespace for require() and getAttributeValue(). With namespace processing off, tags
	   * and attributes are matched by their plain names.
	   */
	  public static final String ns = null;
	  XmlPullParser parser;
	  
	  /**
	   * Stack of depths. Each successful findTag or stepInToTag pushes one; stepOutToTag and
	   * findEndTag read the last entry and remove it.
	   */
	  protected ArrayList<Integer> findLevel = new ArrayList<>(); //used for findTag/stepInToTag/stepOutToTag/findEndTag
	  
	  public BaseReadXml(BufferedInputStream reader) throws XmlPullParserException, IOException {
	    // A null stream is reported as FileNotFoundException, so callers handle it like a missing
	    // file.
	    if (reader == null) {
	      throw new FileNotFoundException("FileNotFoundException: reader "+reader);
	    }
	    
	    fileReader = reader;
	    
	    initParser();
	  }

	  /**
	   * This is the default constructor
	   * uses gzip if possible (gzip prefered file!)
	   * @param filePath
	   * @throws XmlPullParserException
	   * @throws IOException
	   */
	  public BaseReadXml(String filePath) throws XmlPullParserException, IOException {
		// Gzip is tried first. Any IOException from it falls back to reading the same path
		// uncompressed.
		try {
			fileReader = ReaderWriterRoutines.getGzipFileReader(filePath);
		} catch (IOException e) {
			Debug.Print("gzip not found "+filePath);
			fileReader = ReaderWriterRoutines.getBufferedReader(filePath);
		}
	    
	    // Reached when the uncompressed reader also returned null.
	    if (fileReader == null) {
		      throw new FileNotFoundException("FileNotFoundException: File "+filePath);
		}
	    
	    try {
	    	initParser();
	    } catch (XmlPullParserException | IOException e) {
	    	closeParser(); // the caller gets no object to close the stream with
	    	throw e;
	    }
	  }
	  

	  /**
	   * initializes the parser
	   */
	  protected void initParser() throws XmlPullParserException, IOException {
		  parser = Xml.newPullParser();
		  // Namespaces are off, so prefixed names such as a:b are compared as whole strings.
		  parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		  // Input is decoded as UTF-8, matching the header line that WriteXML writes.
		  parser.setInput(new DataInputStream(fileReader), "UTF-8");	 
		  setTyp(SOURCETYPE_UNDEFINED);
		  parser.setFeature(Xml.FEATURE_RELAXED, true);
		  // Moves off START_DOCUMENT, so a new reader stands on the first element.
		  // ReadXML.startXmlParse requires that element to be root.
		  parser.next();
	  }
	  /**
	   * init parser to specific source type
	   * @param sourceTyp use define constants from this class
	   */
	  public void setTyp(Integer sourceTyp) throws XmlPullParserException {
		  // Both known types enable relaxed mode; any other value leaves the parser unchanged.
		  if (sourceTyp == SOURCETYPE_UNDEFINED) {
			  parser.setFeature(Xml.FEATURE_RELAXED, true);				  
		  } else if (sourceTyp == SOURCETYPE_HTML) {
			  parser.setFeature(Xml.FEATURE_RELAXED, true);
		  }		  
	  }
	  
	/**
	 * find next tag with given string
	 * @return true if tag found and current pos inside tag, false if tag not found
	 */
	public boolean findTag(String tagString) throws IOException, XmlPullParserException {
		return findTag(tagString, null, null);
	}
	/**
	 * find next tag with given string and attribute value
	 * @return true if tag found and current pos inside tag, false if tag not found
	 */
	public boolean findTag(String tagString, String expectedAttributeName, String expectedAttributeValue) throws IOException, XmlPullParserException {
		// The current event is tested too. The search walks into children and later siblings and
		// stops once depth drops below the start. For example, starting at depth 3 it stops at the
		// parent's end tag at depth 2.
		int startDepth = parser.getDepth();
        while (parser.getDepth()>=startDepth) {
        	int event = parser.getEventType();
        	if (parser.getEventType() == XmlPullParser.START_TAG) {
        		if (parser.getName().equals(tagString)) {
        			if (expectedAttributeName == null) {
        				// Position stays on the matched START_TAG, and its depth is pushed for
        				// findEndTag.
        				return addFindLevelAndReturn();
        			} else {
        				String attributeValue = parser.getAttributeValue(ns, expectedAttributeName);
        				// A given attribute name with a null expected value matches any value. An
        				// absent attribute never matches.
        				if (attributeValue != null) {
        					if (attributeValue==null || expectedAttributeValue == null) {
        						return addFindLevelAndReturn();
        					} else if (attributeValue.equals(expectedAttributeValue)) {
        						return addFindLevelAndReturn();
        					}
        				}
        			}
        		} 
        	} else if (event == XmlPullParser.END_DOCUMENT) {
        		break;
        	}
        	parser.next();
        }
        // Nothing is pushed on failure. Position is on the first event above the start depth, or
        // at END_DOCUMENT.
        Debug.Print("tag "+tagString+" not found");
        return false;
	}
	/**
	 * find next tag with given string and value.
	 * only searches inside the tag at current pos
	 * @return true if tag found and current pos inside tag, false if tag not found
	 */
	public boolean stepInToTag(String tagString, String expectedAttributeName, String expectedAttributeValue) throws IOException, XmlPullParserException {
        // Only descendants of the current element can match. The search ends at that element's
        // closing tag, where the parser is left.
        int startDepth = parser.getDepth();
        parser.next(); //if current pos is in requested tag already, ignore it, try to find a sub tag
		while ((parser.getDepth()>startDepth || (parser.getEventType() != XmlPullParser.END_TAG))) {
			int event = parser.getEventType();
    		if (parser.getEventType() == XmlPullParser.START_TAG) {
    			if (parser.getName().equals(tagString)) {
	    			if (expectedAttributeName == null) {
	    				return addStartTagLevelAndReturn();
	    			} else {
	    				String attributeValue = parser.getAttributeValue(ns, expectedAttributeName);
	    				if (attributeValue != null) {
	    					if (expectedAttributeValue == null) {
		    					return addStartTagLevelAndReturn();
	    					} else if (attributeValue.equals(expectedAttributeValue)) {
	    						return addStartTagLevelAndReturn();
	    					}
	    				}
	    			}
    			} 
    		} else if (event == XmlPullParser.END_TAG && parser.getDepth() == startDepth)  { //only search in tag boundary
    			return false;
    		} else if (event == XmlPullParser.END_DOCUMENT) {
    			break;
    		}
        	parser.next();
        }
        Debug.Print("tag "+tagString+" not found");
        return false;
	}
	/**
	 * Pushes the matched start tag's depth and returns true, so a match can return in one
	 * statement.
	 */
	protected boolean addStartTagLevelAndReturn() {
		findLevel.add(parser.getDepth());
		return true;
	}
	/**
	 * Same as addStartTagLevelAndReturn; findTag uses this one.
	 */
	protected boolean addFindLevelAndReturn() {
		findLevel.add(parser.getDepth());
		return true;
	}
	/**
	 * must be called after at least on successfully stepInToTag() has been executed
	 * pos will be at end tag
	 */
	public void stepOutToTag() throws XmlPullParserException, IOException {
		// Throws when no level is on the stack, that is, without an earlier successful search.
		if (findLevel.size()<=0) {
			throw new XmlPullParserException("findEndTag could only be used after stepInToTag()");
		}
		Integer baseLevel = findLevel.get(findLevel.size()-1);
		// Stops at the first END_TAG at or above the recorded depth, normally the matched tag's
		// own end tag, and stays on it.
		while (true) {
			int event = parser.getEventType();
			if (event == XmlPullParser.END_DOCUMENT) {
				// At END_DOCUMENT the level is not removed from the stack.
				return;
			} else if (event == XmlPullParser.END_TAG && parser.getDepth()<=baseLevel) { //only search in tag boundary
				break;
			}
	    	parser.next();
		}
		findLevel.remove(findLevel.size()-1);
	}
	/**
	 * moves pos until end of same level tag where pos currently is located in
	 */
	public void findEndTag() throws XmlPullParserException, IOException {
		if (findLevel.size()<=0) {
			throw new XmlPullParserException("findEndTag could only be used after findTag()");
		}
		Integer baseLevel = findLevel.get(findLevel.size()-1);
		while (true) {
			int event = parser.getEventType();
			if (event == XmlPullParser.END_DOCUMENT) {
				return;
			} else if (event == XmlPullParser.END_TAG && parser.getDepth()<=baseLevel) { //only search in tag boundary
				break;
			}
	    	parser.next();
		}
		findLevel.remove(findLevel.size()-1);
		// Unlike stepOutToTag, this moves one event past the end tag.
		parser.next();
	}
	public String getTagName() {
		return parser.getName();
	}
	public String getAttribute(String attributeName) {
		return parser.getAttributeValue(ns, attributeName);
	}
	public Integer getAttributeAsInteger(String attributeName) {
		String value = parser.getAttributeValue(ns, attributeName);
		// Null when the attribute is missing. A non-integer value throws NumberFormatException.
		return value!=null?Integer.parseInt(value):null;		
	}

	/**
	   * extracts raw data from current tag (outputs to debug). after extraction depth will be at state before extract was called
	   * @throws XmlPullParserException
	   * @throws IOException
	   */
	  public void extract() throws XmlPullParserException, IOException {
		  Debug.Print("xml extract "+parser.getDepth());
		  int startDepth = parser.getDepth();
		  // Must start on a START_TAG, else IllegalStateException.
		  if (parser.getEventType() != XmlPullParser.START_TAG) {
		      throw new IllegalStateException();
		  }	    
		  
		  do {
			  Debug.Print("raw "+parser.getText());
			  parser.next();
		  } while (parser.getDepth()>startDepth || parser.getEventType() == XmlPullParser.TEXT);
		  
	  }
	  
	  /**
	   * This function checks that the next event is of the specified type and associated with the given namespace and name.
	   * @param tag
	   */
	  public void requireStartTag(String tag) throws XmlPullParserException, IOException  {
		  parser.require(XmlPullParser.START_TAG, ns, tag);
	  }
	  
	  /**
	   * This function checks that the next event is of the specified type and associated with the given namespace and name.
	   * @param tag
	   */
	  public void requireEndTag(String tag) throws XmlPullParserException, IOException  {
		  parser.require(XmlPullParser.END_TAG, ns, tag);
	  }
	  
	  /**
	 * checks if xml pos is at end tag
		 * @return true if not end tag
	 */
	public boolean isNotEnd() throws XmlPullParserException {
		return parser.getEventType() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT;
	}
	public XmlPullParser getParser() {
		return parser;
	}

	  /**
	   * gets the tag name at current pos. BUT checks first if this is "content" tag
	   * this is convinience function. Usefull as long as parsing will check for each content tag.
	   * If content tag is to be ignored completly on true, better to handle it directly in file
	   * @return the current name or null if "content" tag is at pos
	   * @throws IOException
	   * @throws XmlPullParserException
	   */
	  public String readTag() throws IOException, XmlPullParserException {
		  // Call only on a tag event; elsewhere getName() returns null.
		  return parser.getName().equals(XML_Const.XML_TAG_CONTENT)?null:parser.getName();
	  }

	  /**
	   * reads text at current pos. After function depth will be as it before
	   * @return
	   * @throws IOException
	   * @throws XmlPullParserException
	   */
	  public String readText() throws IOException, XmlPullParserException {
		String result = "";
		// Returns text only when it directly follows, and the parser then moves to the next tag.
		// Otherwise it returns an empty string and stays on whatever event next() reached, e.g.
		// the END_TAG of an empty element.
		if (parser.next() == XmlPullParser.TEXT) {
		    result = parser.getText();
		    parser.nextTag();
		}
		return result;
	  }

	  /**
	   * 
	   * @return xml position debug info
	   */
	  public String getDebugInfo() {
		  return parser.getPositionDescription();
	  }
	  /**
	   * moves parser position
	   * @return true if parser could move to next event, false otherwise
	   */
	  public boolean nextEvent() throws XmlPullParserException, IOException  {
		  parser.next();
		  // Always true; failures surface as exceptions.
		  return true; 
	  }
	  /**
	   * moves parser to next start or end event tag
	   */
	  public int nextTag() throws XmlPullParserException, IOException {
		  return parser.nextTag();
	  }
	  /**
	   * moves parser to next event and returns its type. prints the tag name for debug
	   * @return type of the new event
	   */
	  public int next() throws XmlPullParserException, IOException {
		  int typ = parser.next();
		  // Null for text events, so those print as null.
		  String tag = parser.getName();
		  Debug.Print(tag);
		  return typ;
	  }
	  /**
	   * reads text content of the tag at current pos
	   * @return tag content
	   * @throws XmlPullParserException
	   * @throws IOException
	   */
	  public String nextText() throws XmlPullParserException, IOException {
		  return parser.nextText();
	  }
	  
	  public String getName() {
		  return parser.getName();
	  }
	
	  /**
	   * Skips current tag including all sub tags. pos must be at start tag
		 * @throws XmlPullParserException
		 * @throws IOException 
		 */
		public void skip() throws XmlPullParserException, IOException {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
			    throw new IllegalStateException();
			}
			// Counts open tags starting from the current one and ends on its matching END_TAG.
			int depth = 1;
			while (depth > 0) {
			    switch (parser.next()) {
			    case XmlPullParser.END_TAG:
			        depth--;
			        break;
			    case XmlPullParser.START_TAG:
			        depth++;
			        break;
			    }
			}
		}

	/**
	 * reads the file until and with close tag
	 */
	public void finishXmlParse(String contentDescription) {
		try {
			// Expects the position on the content end tag, then one nextTag() to the root end tag.
			// On a parse or IO error the stack trace is printed; the stream is closed either way.
			parser.require(XmlPullParser.END_TAG, ns, XML_Const.XML_TAG_CONTENT);
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, ns, XML_Const.XML_TAG_ROOT);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeParser();
		}
	}
	  
	/**
	 * call to free parser file stream
	 */
	public void closeParser() {
		try {
			fileReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	  
	  
	public static ArrayList<Integer> spaceSepString2IntegerArrayList(String spaceSepperatedSting) {
		ArrayList<Integer> result = new ArrayList<>();
		int start = 0;
		// Splits on single spaces, e.g. "3 14 15" gives [3, 14, 15]. An empty string, a doubled
		// space or a trailing space leaves an empty piece, which throws NumberFormatException.
		for (int pos = 0; pos < spaceSepperatedSting.length(); pos++){
			if (spaceSepperatedSting.charAt(pos) == ' ') {
				result.add(Integer.parseInt(spaceSepperatedSting.substring(start, pos)));
				start=pos+1; // skip separator
			}
		}
		result.add(Integer.parseInt(spaceSepperatedSting.substring(start, spaceSepperatedSting.length())));
		return result;		
	}
	  
}
