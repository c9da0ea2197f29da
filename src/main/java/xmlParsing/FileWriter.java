package xmlParsing;

import com.selravel.jwhelper.ReaderWriterRoutines;

import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * writes strings gzip compressed to a file
 */
public class FileWriter {
	GZIPOutputStream writer;
	String prepareBuffer = "";
	
	FileWriter(String filePath) throws IOException {
		writer = ReaderWriterRoutines.getGzipFileWriter(filePath);
	}
	
	public void prepare(String string) {
		
	}
	
	/**
	 * writes the string UTF-8 encoded
	 * @param string
	 * @throws IOException
	 */
	public void append(String string) throws IOException {
		if (prepareBuffer.length()>0) {
			writer.write(prepareBuffer.getBytes());
		}
		// Bytes go through the gzip stream, so the file is a complete gzip file only after close()
		// writes its trailer.
		writer.write(string.getBytes("UTF-8"));
	}
	
	public void close() throws IOException {
		writer.close();
	}
}
