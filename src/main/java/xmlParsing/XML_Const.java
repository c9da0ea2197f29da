/*
 * Holds the tag and attribute names shared by WriteXML and ReadXML. Every file has the layout
 * root, file_content, file_version, then content holding the body. The file_content text must
 * equal one of the description values below for startXmlParse to accept the file.
 */
package xmlParsing;

public class XML_Const {
  public final static String XML_HEADER_LINE1 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"; //xml for android is utf-8
	/**
	 * The header's tags, written by WriteXML.generateXMLHead and read by ReadXML.startXmlParse.
	 */
	public final static String XML_TAG_CONTENTDESC_TYP = "file_content";
	public final static String XML_TAG_CONTENTDESC_FILEVERSION = "file_version";
	/**
	 * readTag returns null on this tag. finishXmlParse requires its end tag, followed directly by
	 * the root end tag.
	 */
	public final static String XML_TAG_CONTENT = "content";
	public final static String XML_TAG_ROOT = "root";

	/**
	 * These values are passed as contentTyp to generateXMLHead and compared by exact equality in
	 * startXmlParse, so changing one makes existing files fail the header check.
	 */
	public final static String XML_CONTENTDESC_INDEXFILE = "indexFile";
	public final static String XML_CONTENTDESC_BASESTYLINGS = "baseStylings";
	public final static String XML_CONTENTDESC_USERSTYLES = "userstyles";
	public final static String XML_CONTENTDESC_APPCONFIG = "appconfig";
	public final static String XML_CONTENTDESC_USERLINKEDBOOKSNOTES = "userLinkedBooksNotes";
	public final static String XML_CONTENTDESC_LINKEDBOOKS = "linkedBooks";
	public final static String XML_CONTENTDESC_USERPARAGRAPHNOTES = "userParagraphNotes";
	public final static String XML_CONTENTDESC_CHAPTERCONTENT = "chapterContent";
	public final static String XML_CONTENTDESC_MEDIAINDEXFILE = "mediaIndex";
	

	public final static String XML_TAG_TEXTDATA = "textData";
	public final static String XML_TAG_TEXT = "text";
	public final static String XML_TAG_STYLE = "style";
	public final static String XML_TAG_PARAGRAPH = "par";
	public final static String XML_TAG_USERNOTE = "note";
	public final static String XML_TAG_USERNOTE_STARTSTOPLIST = "startstop";
	public static final String XML_TAG_PATH = "path";
	public static final String XML_TAG_ITEM = "item";
	public static final String XML_TAG_PRINTABLENAME = "print";
	public static final String XML_TAG_STYLEGROUP = "stylegroup";
	public static final String XML_TAG_BOOKLINK_LIST = "list";
	public static final String XML_TAG_BOOKLINK_GROUP = "group";

	//--------------- XML File attributes ------------------------
	public final static String XML_ATTRIB_ID = "id";
	public final static String XML_ATTRIB_TYPE = "type";
	public final static String XML_ATTRIB_DEPRECATED_TYP = "typ";
	/**
	 * The same string is used as both an attribute name and a tag name. Reads tell them apart only
	 * by calling getAttribute or getName.
	 */
	public final static String XML_ATTRIB_LINKEDTOPAR = "link2";
	public final static String XML_ATTRIB_START = "start";
	public final static String XML_ATTRIB_END = "end";
	public final static String XML_ATTRIB_PARTYP = "parTyp";
	public final static String XML_TAG_LINKEDTO = "link2";
	public static final String XML_ATTRIB_PARINTERNALNUMBER = "intNum";

}
