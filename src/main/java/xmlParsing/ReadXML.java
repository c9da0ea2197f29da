/*
 * Validates the header of an XML file opened through BaseReadXml and leaves the parser on the
 * content start tag for the body reader. startXmlParse walks the root's children in order:
 * file_content must match before content is reached, file_version is range-checked, and any other
 * tag is skipped whole. Version failures raise the inner FileVersionMissmatchException, which the
 * single-argument overload turns into false.
 */
package xmlParsing;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * file to read xml hierarchical structured file. Also implements some content specific parsing
 */
public class ReadXML extends BaseReadXml {
	String FileContent = null;
	float fileVers = -1;

	  public ReadXML(String filePath) throws XmlPullParserException, IOException {
		  super(filePath);
	  }

	/**
	 * check that header matches given content description
	 */
	public boolean startXmlParse(String contentDescription) throws XmlPullParserException {
		boolean result;
		try {
			// Passing -1 for both bounds turns the range check off, so only a non-numeric version
			// fails here, and that still throws XmlPullParserException.
			result = startXmlParse(contentDescription, -1, -1);
		} catch (FileVersionMissmatchException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	/**
	 * checks that header matches given content description (throws xml file version missmatch)
	 */
	public boolean startXmlParse(String contentDescription, float minVers, float maxVers) throws XmlPullParserException, FileVersionMissmatchException {
		try {
			boolean contentDesciptionMatch = false;
			parser.require(XmlPullParser.START_TAG, ns, XML_Const.XML_TAG_ROOT);
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
			    if (parser.getEventType() != XmlPullParser.START_TAG) {
			        continue;
			    }
			    if (parser.getName().equals(XML_Const.XML_TAG_CONTENTDESC_TYP)) {
			    	String fileContent = readText();
			    	if (fileContent.equals(contentDescription)) {
				    	FileContent = fileContent;
			    		contentDesciptionMatch = true;
			    	}
			    } else if (parser.getName().equals(XML_Const.XML_TAG_CONTENTDESC_FILEVERSION)) {
			    	String versionString = nextText();
			    	try {
				    	float fileVers = Float.parseFloat(versionString);
						// A bound of -1 disables that side: with minVers 2 and maxVers -1, version
						// 1.5 throws while 9.0 passes.
						if ((minVers>-1 && fileVers<minVers) || (maxVers>-1 && fileVers>maxVers)) {
				    		throw new FileVersionMissmatchException("xml header file_version missmatch! "+fileVers, fileVers, minVers, maxVers);
				    	}
			    	} catch (NumberFormatException e) {
			    		throw new XmlPullParserException("XmlPullParserException: xml header file_version invalid! '"+versionString+"'");
			    	}
			    } else if (parser.getName().equals(XML_Const.XML_TAG_CONTENT)) {
					parser.require(XmlPullParser.START_TAG, ns, XML_Const.XML_TAG_CONTENT);
			    	// If content comes before a matching file_content, the loop walks on into the
			    	// body and ends at END_DOCUMENT with the no-match exception.
			    	if (contentDesciptionMatch) return true;
			    } else {
			        // Calls the private static skip on the raw parser, which leaves the position
			        // on the skipped tag's end tag.
			        skip(parser);
			    }
			}
		} catch (IOException e) {
			// An IO error is printed and then reported as a header mismatch below.
			e.printStackTrace();
		}
		throw new XmlPullParserException("XmlPullParserException: xml header no match! "+contentDescription);
	}
	public Integer readId() {
		// A missing id attribute gives null, which Integer.parseInt rejects with
		// NumberFormatException.
		return Integer.parseInt(parser.getAttributeValue(ns, "id"));		
	}
	
	public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	  String result = "";
	  // Returns an empty string for an empty element; otherwise nextTag leaves the parser on the
	  // end tag.
	  if (parser.next() == XmlPullParser.TEXT) {
	      result = parser.getText();
	      parser.nextTag();
	  }
	  return result;
	}
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        throw new IllegalStateException();
	    }
	    int depth = 1;
	    // Counts the open tags from the current one: for a, b, /b, /a the depth goes 2, 1, 0 and
	    // stops on /a.
	    while (depth != 0) {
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
	 * creates an ArrayList from string with int list and space as separator
	 * @param StartEndString
	 */
	public static ArrayList<Integer> StartEndList2ArrayList(String StartEndString) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		String integerString = "";
		for (int pointer = 0; pointer < StartEndString.length(); pointer++){
			if (StartEndString.charAt(pointer) == ' ') {
				// For example, "3 7 12" gives [3, 7, 12]. A trailing space is tolerated, but two
				// spaces in a row pass an empty string to parseInt, which throws.
				result.add(Integer.parseInt(integerString));
				integerString = "";
			} else {
				integerString = integerString + StartEndString.charAt(pointer);
			}
		}
		if (integerString.length()>0) {
			result.add(Integer.parseInt(integerString));
		}
		return result;
	}
	public class FileVersionMissmatchException extends Exception {

		private static final long serialVersionUID = 1L;
		float fileVersion = -1;
		float minValid = -1;
		float maxValid = -1;
		public FileVersionMissmatchException(String message, float found, float minValid, float maxValid) {
			super(message);
			fileVersion = found;
			this.minValid = minValid;
			this.maxValid = maxValid;
		}
		
		public boolean isToOld() {
			return fileVersion < minValid;
		}
		public boolean isToNew() {
			return fileVersion > maxValid;
		}
	}
}
