package xmlParsing;

import com.selravel.jwhelper.ReaderWriterRoutines;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

/**
 * main class to writ xml files. is not thread safe
 * to make sure that can only one thread of the app write at the same time create on object for each thread!
 * This class will not lock the file!
 */
public class WriteXML {
	FileWriter writer;
	protected String filePath;
	
	  public WriteXML(String filePath, boolean startWithTempFile) throws IOException {
		  this.filePath = filePath;
		  // With a temp file, all output goes to filePath.temp until moveTempFile2Main renames it.
		  // The gzip writer is created here, so the file is opened at construction.
		  String fileName = startWithTempFile?filePath+".temp":filePath;
		  writer = new FileWriter(fileName);
	  }

	
	/**
	 * close file access
	 */
	public void close() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * this function is to be used only for startWithTempFile == true
	 * @return true if success.
	 */
	public boolean moveTempFile2Main() {
		File from = new File(filePath+".temp");
		File to = new File(filePath);
		// Returns false when the rename fails; the temp file then stays in place.
		return from.renameTo(to);
	}
	public boolean deleteTempFile() {
		return ReaderWriterRoutines.removeFile(filePath+".temp");
	}
	
	
	 /**
	  * generates xml head (header line, root, file_content, file_version and start content tag)
	 * @throws IOException 
	  */
	  public void generateXMLHead(String contentTyp, String fileVersion) throws IOException {
		// Order must match ReadXML.startXmlParse: root first, and file_content before content.
		writer.append(XML_Const.XML_HEADER_LINE1);
		writer.append(makeStartTag(XML_Const.XML_TAG_ROOT));
		writer.append(makeXML(XML_Const.XML_TAG_CONTENTDESC_TYP, contentTyp));
		writer.append(makeXML(XML_Const.XML_TAG_CONTENTDESC_FILEVERSION, fileVersion));
		writer.append( makeStartTag(XML_Const.XML_TAG_CONTENT));
	  }
	  /**
	   * appends the xml
	   */
	public void append(String string) throws IOException {
		  writer.append(string);  
	}
	  
	public void generateXMLFoot() throws IOException {
		writer.append(makeEndTag(XML_Const.XML_TAG_CONTENT));
		writer.append(makeEndTag(XML_Const.XML_TAG_ROOT));
		// Closes the stream, so nothing can be appended after the foot.
		writer.close();
	}
	  
	protected static BufferedReader makeBackup(String FilePath) {
		File from = new File(FilePath);
		File to = new File(FilePath+".temp");
		// Uses the same .temp name as a startWithTempFile writer for this path. The rename result
		// is not checked; the reader opens the .temp path either way.
		from.renameTo(to);
		return ReaderWriterRoutines.getBufferedReaderOLD(FilePath+".temp");
		}
	
	//------------------------------------- XML Create Routine --------------------------------
	
	public static String makeXML(String TagString, String content) {
		// Content and attribute values are inserted as given, without escaping, so they must
		// already be valid XML.
		return "<"+TagString+">"+content+"</"+TagString+">\n";
		}
	public static String makeXML(String TagString, int Id, String content) {
		return "<"+TagString+" "+XML_Const.XML_ATTRIB_ID+"='"+Id+"'>"+content+"</"+TagString+">\n";
		}
	public static String makeXML(String TagString, int Id, String Attributes, String content) {
		// Attributes must be non-empty. A leading space is added if missing, e.g. Id 5 and "a='1'"
		// give <t id='5' a='1'>.
		return "<"+TagString+" "+XML_Const.XML_ATTRIB_ID+"='"+Id+"'"+((Attributes.charAt(0) != ' ')?" "+Attributes:Attributes)+">"+content+"</"+TagString+">\n";
		}
	public static String makeStartTag(String TagString){
		// Only the plain start tag and the end tag add a newline; the forms with id do not.
		return "<"+TagString+">\n";
	}
	public static String makeStartTag(String TagString, int Id){
		return "<"+TagString+" "+XML_Const.XML_ATTRIB_ID+"='"+Id+"'>";
	}
	public static String makeStartTag(String TagString, int Id, String Attributes){
		return "<"+TagString+" "+XML_Const.XML_ATTRIB_ID+"='"+Id+"'"+((Attributes.charAt(0) != ' ')?" "+Attributes:Attributes)+">";
	}
	public static String makeStartTag(String TagString, String Attributes){
		return "<"+TagString+" "+((Attributes.charAt(0) != ' ')?" "+Attributes:Attributes)+">";
	}
	public static String makeEndTag(String TagString){
		return "</"+TagString+">\n";
	}
	public static String makeAttribute(String attrName, Integer attrValue) {
		return makeAttribute(attrName, attrValue.toString());
	}
	public static String makeAttribute(String attrName, String attrValue) {
		// Starts with a space, so the result can be passed straight as Attributes.
		return " "+attrName+"='"+attrValue+"'";
	}
}
