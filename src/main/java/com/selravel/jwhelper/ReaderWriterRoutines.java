/*
 * Static file and HTTP helper routines: a cached base storage directory, relative or absolute path
 * builders for content and user annotation files, buffered and gzip readers and writers, file
 * copy, rename and delete, a recursive tree copy with progress callbacks, discovery of writable
 * storage folders, and web page fetching. Every path builder goes through checkAbsolutePath, which
 * calls getBasePath only when an absolute path is requested. For HTTP, callers keep one client:
 * getHttpClient creates it lazily, getHttpContent sends requests with per-request timeouts through
 * getResponse and follows at most one Location header, and shutdownHttpClient releases it.
 */
package com.selravel.jwhelper;

import android.net.http.AndroidHttpClient;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ReaderWriterRoutines {
	public static final String APP_PATH_SEGMENT = "JW_Helper";
	public static final String WOL_BASE_URL = "http://wol.jw.org";
	/**
	 * Lazily filled cache of the storage root. Null means it has not been resolved yet or the last
	 * lookup found no existing directory, so the next getBasePath call looks it up again.
	 */
	static String basePath = null;
	/**
	 * Returns the cached root, or reads it from the app settings on first use. A null or
	 * nonexistent directory triggers storage initialisation and returns null without caching, so a
	 * later call can pick up the new location.
	 */
	public static String getBasePath() {
		if (basePath == null) {
			basePath = AppSettingsRoutines.getBasePath(MainActivity.activity);
			Debug.Print("app basepath " + basePath);
			if (basePath == null || !(new File(basePath).exists())){
				System.err.println("Error, basepath invalid: " + basePath);
				HelperRoutines.initStorageLocation(MainActivity.activity);
				basePath = null; // looked up again on the next call
				return null;
			}
		}
		return basePath;
	}
	/**
	 * Callback that moveFileOrFolder invokes with a human-readable message before it handles each
	 * directory entry.
	 */
	public interface ProgressState{
		public void onProgressUpdate(String message);
	}
	
	/**
	 * Deletes a whole tree by starting an external "rm -r" process. The call returns once the
	 * process has started, without waiting for it to exit. A path that does not exist is ignored,
	 * and a failure to start the process is only printed.
	 */
	public static void removeDir(String AbsoluteFilePath){
		
		File myFileDir = new File(AbsoluteFilePath);
		if (myFileDir.exists()){
			Runtime runtime = Runtime.getRuntime();
		      try {
		          runtime.exec(new String[] {"rm", "-r", myFileDir.getPath()});
		      } catch (IOException e) {
		          e.printStackTrace();
		      }
		}
	}
	/**
	 * Returns File.delete's result, so a missing file or a failed delete both give false.
	 */
	public static boolean removeFile(String filePath){
		File file=new File(filePath);  
		return file.delete();

	}
	/**
	 * Creates or truncates Destination and copies Source into it in 1024-byte chunks. Errors are
	 * printed and not thrown, so the caller gets no signal that the copy failed.
	 */
	public static void copyFile(String Source, String Destination){
		try (InputStream in = new FileInputStream(Source);
			OutputStream out = new FileOutputStream(Destination)) {
	
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, so the loop stops there. A zero-length read also
			// ends it.
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
		}
		catch(java.io.FileNotFoundException f){
		    f.printStackTrace();
		}
		catch(java.io.IOException e){    
		    e.printStackTrace();
		}
	}
	
	/**
	 * Returns File.renameTo's result, so false means nothing was renamed.
	 */
	public static boolean renameFile(String Source, String Destination){
		File from =new File(Source);  
		File to = new File(Destination);
		return from.renameTo(to);
	}

	public static boolean fileExists(String AbsolutFilePath) {
		File myFileDir = new File(AbsolutFilePath);
		return myFileDir.exists();
	}
	/**
	 * Not implemented, does nothing.
	 * @param sourceFolder	a file object to full source path
	 * @param destinationFolder	a file object to full destination path
	 */
	public static void moveFileOrFolder(File sourceFolder, File destinationFolder) {
	}
	/**
	 * Recursively copies source to destination. Directories are recreated with a single mkdir, so
	 * the destination's parent must already exist. Files are copied in 4096-byte chunks, and the
	 * source is left in place. I/O errors propagate, and try-with-resources closes both streams.
	 */
	public static void moveFileOrFolder(File source, File destination, ProgressState progress) throws IOException {
		// Entries ending in ".bak" or ".temp" are skipped at every level, including the top-level
		// source itself, so neither they nor anything under them is copied.
		if (source.getName().endsWith(".bak") || source.getName().endsWith(".temp"))
			return;
		if (source.isDirectory()) {
		    //if target doesnt exist, then create it
		    if (!destination.exists()) {
		        destination.mkdir();
		    }
		    //create and add filelist into string array
		    String files[] = source.list();
		    for (int i = 0; i < files.length; i++) {
		    	if (progress != null) {
		    		// Reported before each child is processed. For source "/a" and child "x" the
		    		// message reads "copy /a/x", then "to", then the destination directory, on
		    		// separate lines.
		    		progress.onProgressUpdate("copy " + source +"/" + files[i]+"\nto\n " + destination);
		    	}
		        //construct src and target files
		        File src = new File(source, files[i]);
		        File tar = new File(destination, files[i]);
		        // Each child maps to the same name under destination, so the tree shape is kept
		        // one level at a time.
		        moveFileOrFolder(src, tar, progress);
		    }
		} else {//if source is a file then write it to target file
	        try (InputStream in = new FileInputStream(source);//create inputstream for source file
	        	OutputStream out = new FileOutputStream(destination)) {//create outputstream for target file
	        	Debug.Print("copy from "+source + " to "+destination);
	        	// To read and write the contents to the target file
	        	byte[] buf = new byte[4096];
	        	int len;

	        	//read contents to buffer
	        	while ((len = in.read(buf)) > 0) {
	        		out.write(buf, 0, len);
	        	}
	        }
		}
	}
	/**
	 * Lists the siblings of the external storage directory that are readable, writable
	 * directories. For example, if external storage is /storage/emulated/0, the children of
	 * /storage/emulated are checked.
	 */
	public static ArrayList<File> getStorageLocations() {
		File path = Environment.getExternalStorageDirectory();
		Debug.Print(path);
		File file = new File(path.getParent());
		Debug.Print(file.listFiles());
		File[] pathList = file.listFiles(); 
		ArrayList<File> pathArrayList = new ArrayList<File>();
		// listFiles returns null when the parent cannot be read; the null test then yields an
		// empty list instead of failing.
		for (int i=0; pathList != null && i < pathList.length; i++) {
			File location = pathList[i];
			Debug.Print("path "+ location + " "+ location.isDirectory()+ " "+ location.canRead()+ " "+ location.canWrite());
			if (location.isDirectory() && location.canRead() && location.canWrite()) {
				pathArrayList.add(location);	
			}
		}
		Debug.Print("found " + pathArrayList.size() + " possible locations");
		return pathArrayList;
	}

	
	/**
	 * Reads the secified file and returns buffered stream
	 * @param AbsolutePath
	 * @return the stream, or null if the file does not exist
	 */
	public static BufferedInputStream getBufferedReader(String AbsolutePath) {
		// Public entry point that delegates unchanged to InternalGetBufferedReader.
		return InternalGetBufferedReader(AbsolutePath);
	}
	
	/**
	 * Correctly closes the BufferedReader, use it instead of direct close
	 * @param reader
	 */
	public static void closeBufferedReader(BufferedReader reader){
		// Close errors are printed instead of thrown. The reader must not be null, because close
		// is called on it directly.
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the secified file and returns buffered stream
	 * @param Path
	 * @return the stream, or null if the file does not exist
	 */
	protected static BufferedInputStream InternalGetBufferedReader(String Path){
		// Stays null when the file does not exist. The FileNotFoundException branch covers a file
		// that vanishes or cannot be opened after the exists check.
		BufferedInputStream stream=null;
		try {
			File InputFile = new File(Path);
			if (InputFile.exists()){
				FileInputStream fIn = new FileInputStream(InputFile);
				stream = new BufferedInputStream(fIn);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.out.println("getBufferedReader: Buffer could not be createt, return null");
		}
		return stream;
	}
	
	/**
	 * deprecate
	 * @param AbsolutePath
	 * @return
	 */
	public static BufferedReader getBufferedReaderOLD(String AbsolutePath){
		BufferedReader reader=null;
		try {
			File InputFile = new File(AbsolutePath);
			if (InputFile.exists()){
				FileInputStream fIn = new FileInputStream(InputFile);
				// Decodes bytes with the platform default charset.
				reader = new BufferedReader(new InputStreamReader(fIn));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.out.println("getBufferedReader: Buffer could not be createt, return null");
		}
		return reader;		
	}
	public static BufferedInputStream getGzipFileReader(String path) throws IOException {
		FileInputStream src = new FileInputStream(path);
		// The constructor reads the gzip header, so a missing or non-gzip file fails here with an
		// IOException rather than on the first read; the file is closed then.
		try {
			GZIPInputStream gZipIn = new GZIPInputStream(src);
			// The caller owns the returned stream, and closing it also closes the gzip and file
			// streams beneath it.
			return new BufferedInputStream(gZipIn);
		} catch (IOException e) {
			src.close();
			throw e;
		}
	}
	public static BufferedReader getGzipFileReaderOLD(String path) throws IOException {
		FileInputStream src = new FileInputStream(path);
		GZIPInputStream gZipIn = new GZIPInputStream(src);
		// No header-failure cleanup here, and text is decoded with the platform default charset.
		return new BufferedReader(new InputStreamReader(gZipIn));
	}
	
	/**
	 * Creates a new BufferedWriter for the specified path
	 * @param Path
	 * @param appendExistingFile true to keep and append to already existing file content
	 * @return
	 */
	public static BufferedWriter getBufferedWriter(String Path, Boolean appendExistingFile){
		// Public entry point that delegates to InternalGetBufferedWriter. appendExistingFile is
		// unboxed, so it must not be null.
		return InternalGetBufferedWriter(Path, appendExistingFile);
	}
	/**
	 * Creates a new BufferedWriter for the specified path
	 * @param Path
	 * @return
	 */
	protected static BufferedWriter InternalGetBufferedWriter(String Path, Boolean appendExistingFile){
		BufferedWriter writer;
		try {
			File myFileDir = new File(Path);
			// Creates any missing parent directories first so that opening the file does not fail
			// for a new book or chapter folder. The mkdirs result is not checked.
			new File(myFileDir.getParent()).mkdirs();
			// With append true, new text goes after the existing content; with false, the file is
			// truncated.
			FileOutputStream fOut = new FileOutputStream(new File(Path), appendExistingFile);
			// Encodes with the platform default charset, and text reaches the file only after
			// flush or close.
			writer = new BufferedWriter(new OutputStreamWriter(fOut));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.out.println("getBufferedWriter: Buffer could not be createt, return null");
			// Null tells the caller that the file could not be opened.
			writer = null;
		}
		return writer;
	}
	/**
	 * The path builders below only concatenate strings. For example,
	 * getFilePath_ChapterContent("b", "s", "c", false) gives "content/b/s/c_content.xml.gz". With
	 * absolute set, the base path is put in front.
	 */
	public static String getFilePath_BookIndex(boolean absolute){
		return checkAbsolutePath("content/books.xml.gz", absolute);
	}
	public static String getFilePath_SubBookIndex(String Book, boolean absolute) {
		return checkAbsolutePath("content/"+ Book +"/subbooks.xml.gz", absolute);
	}
	public static String getFilePath_ContentDir(boolean absolute) {
		return checkAbsolutePath("content/", absolute);
	}

	public static String getFilePath_BookDir(String Book, boolean absolute) {
		return checkAbsolutePath("content/" + Book +"/", absolute);
	}
	public static String getFilePath_SubBookDir(String Book, String SubBook, boolean absolute) {
		return checkAbsolutePath("content/" + Book + "/" + SubBook + "/", absolute);
	}

	public static String getFilePath_SubBookThumbnail(String Book, String SubBook, boolean absolute) {
		return checkAbsolutePath("content/" + Book + "/" + SubBook + "_thumbnail", absolute);
	}

	public static String getFilePath_ChapterIndex(String Book, String SubBook, boolean absolute) {
		return checkAbsolutePath("content/" + Book + "/" + SubBook + ".xml.gz", absolute);
	}
	public static String getFilePath_AppSettingsOLD(boolean absolute) {
		return checkAbsolutePath("global_settings.conf", absolute);
	}
	public static String getFilePath_AppSettings(boolean absolute) {
		return checkAbsolutePath("global_settings.xml.gz", absolute);
	}
	public static String getFilePath_UserStylesGlobal(boolean absolute) {
		return checkAbsolutePath("settings/userstyles.xml.gz", absolute);
	}
	public static String getFilePath_ChapterContent(String Book, String SubBook, String Chapter, boolean absolute) {
		return checkAbsolutePath("content/" + Book + "/" + SubBook + "/" + Chapter + "_content.xml.gz", absolute);
	}
	public static String getFilePath_ChapterContentOLD(String Book, String SubBook, String Chapter, boolean absolute) {
		return checkAbsolutePath("content/" + Book + "/" + SubBook + "/" + Chapter + "_content.html", absolute);
	}
	public static String getFilePath_LinkedBooks(String Book, String SubBook, String Chapter, boolean absolute) {
		return checkAbsolutePath("content/" + Book + "/" + SubBook + "/" + Chapter + "_linkedBooks.xml.gz", absolute);
	}
	public static String getFilePath_LinkedBooksOLD(String Book, String SubBook, String Chapter, boolean absolute) {
		return checkAbsolutePath("content/" + Book + "/" + SubBook + "/" + Chapter + "_linkedBooks.html", absolute);
	}
	public static String getFilePath_BaseStylings(String Book, String SubBook, String Chapter, boolean absolute) {
		return checkAbsolutePath("content/" + Book + "/" + SubBook + "/" + Chapter + "_BaseStylings.xml.gz", absolute);
	}
	public static String getFilePath_BaseStylingsOLD(String Book, String SubBook, String Chapter, boolean absolute) {
		return checkAbsolutePath("content/" + Book + "/" + SubBook + "/" + Chapter + "_BaseStylings.html", absolute);
	}
	public static String getFilePath_ChapterMediaIndex(String Book, String SubBook, String Chapter, boolean absolute) {
		return checkAbsolutePath("content/" + Book + "/" + SubBook + "/" + Chapter + "_Media.xml.gz", absolute);
	}
	public static String getFilePath_ChapterMedia(String Book, String SubBook, String Chapter, String MediaFile, boolean absolute) {
		return checkAbsolutePath("content/" + Book + "/" + SubBook + "/" + Chapter + "_Media/" + MediaFile, absolute);
	}
	public static String getFilePath_UserNotesDir(String Book, String SubBook, boolean absolute) {
		return checkAbsolutePath("user_annotations/" + Book + "/" + SubBook + "/", absolute);
	}
	
	public static String getFilePath_UserStylings(String Book, String SubBook,
			String Chapter, boolean absolute) {
		// Produces exactly the same path as getFilePath_UserAnnotationsStylings for the same
		// arguments.
		return checkAbsolutePath("user_annotations/" + Book + "/" + SubBook + "/" + Chapter + "_UserAnnotations.html", absolute);
	}
	public static String getFilePath_UserAnnotationsStylings(String Book, String SubBook,
			String Chapter, boolean absolute) {
		return checkAbsolutePath("user_annotations/" + Book + "/" + SubBook + "/" + Chapter + "_UserAnnotations.html", absolute);
	}
	public static String getFilePath_LinkedBooksStylings(String Book, String SubBook,
			String Chapter, boolean absolute) {
		return checkAbsolutePath("user_annotations/" + Book + "/" + SubBook + "/" + Chapter + "_UserAnnotations_linkedBooks.html", absolute);
	}

	public static String getFilePath_UserParagraphNotes(String Book,
			String subBook, String href, boolean absolute) {
		return checkAbsolutePath("user_annotations/" + Book + "/" + subBook + "/" + href + "_UserParagraphNotes.xml.gz", absolute);
	}
	public static String getFilePath_UserLinkedBooksNotes(String Book,
			String subBook, String href, boolean absolute) {
		return checkAbsolutePath("user_annotations/" + Book + "/" + subBook + "/" + href + "_UserLinkedBooksNotes.xml.gz", absolute);
	}
	/**
	 * Joins the base and relative path with no separator, so the base path must end with its own
	 * separator. For example, "/x/" plus "content/" gives "/x/content/".
	 */
	protected static String checkAbsolutePath(String relativePath, boolean absolute) {
		return absolute ? (getBasePath() + relativePath) : relativePath;
	}
	
	public static BufferedWriter getGzipFileWriterOLD(String path) throws IOException{
		File myFileDir = new File(path);
		// Parent directories are created first, as in InternalGetBufferedWriter.
		new File(myFileDir.getParent()).mkdirs();
		FileOutputStream dest = new FileOutputStream(path);
		GZIPOutputStream gZipOut = new GZIPOutputStream(dest);
		return new BufferedWriter(new OutputStreamWriter(gZipOut));
	}
	/**
	 * Opens a gzip stream with a 4096-byte buffer and logs how long construction took. The caller
	 * must close it so that the compressed data and the gzip trailer are written.
	 */
	public static GZIPOutputStream getGzipFileWriter(String path) throws IOException{
		long time = System.currentTimeMillis();
		File myFileDir = new File(path);
		new File(myFileDir.getParent()).mkdirs();
		FileOutputStream dest = new FileOutputStream(path);
		GZIPOutputStream gZipOut = new GZIPOutputStream(dest, 4096);
		Debug.Print("time for gzip init: "+(System.currentTimeMillis() - time) + " ms");
		return gZipOut;
	}
	/**
	 * Uses a new client for each call and decodes the body as UTF-8 without checking the status
	 * code. Any listed exception is printed, and null is returned instead.
	 */
	public static BufferedReader getWebsite(URI url) {
		DefaultHttpClient http = new DefaultHttpClient();
	    HttpGet httpMethod = new HttpGet();
	    httpMethod.setURI(url);

	    try{
	    	HttpResponse response = http.execute(httpMethod);
	        return new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	    }catch(UnsupportedEncodingException e){
	        e.printStackTrace();
	    }catch(ClientProtocolException e){
	        e.printStackTrace();
	    }catch(IllegalStateException e){
	        e.printStackTrace();
	    }catch(IOException e){
	        e.printStackTrace();
	    }
		return null;
	}
	
	/**
	 * Returns the given client, or a new one if it is null. The caller must store the returned
	 * instance to reuse it and later pass it to shutdownHttpClient.
	 */
	public static AndroidHttpClient getHttpClient(AndroidHttpClient httpClient) {
		if (httpClient == null) {
			httpClient = createHttpClient();
		}
		return httpClient;
	}
	private static AndroidHttpClient createHttpClient() {
		// Creates the client with a fixed User-Agent string. The rest of the method only logs the
		// default schemes and parameters and changes none of them.
		final AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Mozilla/5.0 (Windows NT 6.1; rv:9.0) Gecko/20100101 Firefox/9.0");
		
		ClientConnectionManager conMgr = httpClient.getConnectionManager();
		SchemeRegistry schReg = conMgr.getSchemeRegistry();  
		for (String scheme: schReg.getSchemeNames()) {
			Debug.Print("new HTTP-Client Scheme: "+scheme + ", port: " +schReg.getScheme(scheme).getDefaultPort() + ", factory: "+schReg.getScheme(scheme).getSocketFactory().getClass().getName());
		}
		
		HttpParams params = httpClient.getParams();
		Debug.Print("params null "+params.getParameter("http.useragent"));
		System.out.println("http.protocol.version: "+params.getParameter("http.protocol.version")); // get/set the HTTP protocol version used or to be used, e.g. "HttpVersion.HTTP_1_1" 
		System.out.println("http.protocol.content-charset: "+params.getParameter("http.protocol.content-charset")); // get/set the default charset to be used, has to be a String.
		System.out.println("http.protocol.handle-redirects: "+params.getParameter("http.protocol.handle-redirects")); // get/set whether consumers of the client methods should redirect to create methods in order to follow the redirect. Boolean value
		System.out.println("http.conn-manager.timeout: "+params.getParameter("http.conn-manager.timeout")); // the maximum period to wait for a connection manager, get/set would be a long
		System.out.println("http.socket.timeout: "+params.getParameter("http.socket.timeout")); // get/set the socket timeout (SO_TIMEOUT) in milliseconds, would be integer
		System.out.println("http.connection.timeout: "+params.getParameter("http.connection.timeout")); // get/set the connection timeout in milliseconds, would be an integer
		
		return httpClient;
	}

	/**
	 * Fetches URL and returns its body as a stream. For any non-200 status, the last Location
	 * header is requested once, and that second response's body is returned whatever its status. A
	 * non-200 reply without a Location header raises an IOException.
	 */
	public static BufferedInputStream getHttpContent(String URL, AndroidHttpClient httpClient) throws IOException {
		Debug.Print("load url "+URL);

		
		HttpResponse response = getResponse(httpClient, URL);
		
		Debug.Print("statusCode" + response.getStatusLine().getStatusCode());
		if (response.getStatusLine().getStatusCode() != 200) {
			// page may have been moved, try to find new location
			final Header[] headers = response.getHeaders("Location");

			if (headers == null || headers.length == 0) {
				throw new IOException("getHttpContent failure");
			}
			for (int i=0;i<headers.length;i++) {
				Debug.Print("headers " + headers[i].toString());
			}
			// If several Location headers are present, the last one wins.
			URL = headers[headers.length-1].getValue();
			
			Debug.Print("changed to Url " + URL);
			// The first response's entity is drained so that its connection returns to the
			// client's manager before the second request goes out on the same client.
			if (response.getEntity() != null) response.getEntity().consumeContent(); // frees the connection
			response = getResponse(httpClient, URL);
		}

		// The caller must close the stream to release the connection.
		return new BufferedInputStream(response.getEntity().getContent());
	}
	/**
	 * Same flow as getHttpContent, but it returns a UTF-8 reader and rethrows an unknown host as a
	 * plain IOException with the original cause.
	 */
	public static BufferedReader getHttpContentOLD(String URL, AndroidHttpClient httpClient) throws IOException {
		Debug.Print("load url "+URL);

		try {
			
			HttpResponse response = getResponse(httpClient, URL);
			
			Debug.Print("statusCode" + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() != 200) {
				// page may have been moved, try to find new location
				final Header[] headers = response.getHeaders("Location");

				if (headers == null || headers.length == 0) {
					throw new IOException("getHttpContent failure");
				}
				for (int i=0;i<headers.length;i++) {
					Debug.Print("headers " + headers[i].toString());
				}
				URL = headers[headers.length-1].getValue();
				
				Debug.Print("changed to Url " + URL);
				if (response.getEntity() != null) response.getEntity().consumeContent(); // frees the connection
				response = getResponse(httpClient, URL);
			}

			return new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		} catch (UnknownHostException uhe) {
			Debug.Print("connect error ");
			uhe.printStackTrace();
			throw new IOException(uhe);
		}
	}

	/**
	 * Each request gets its own parameters: a 10 s limit to connect and a 60 s limit between
	 * received data. setParams replaces the request's parameters with this fresh set.
	 */
	private static HttpResponse getResponse(AndroidHttpClient httpClient, String URL) throws IOException {
		HttpGet request = new HttpGet(URL);
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 10000); // timeout until connection established
        HttpConnectionParams.setSoTimeout(params, 60000); // timeout in connection
        request.setParams(params);
		return httpClient.execute(request);
	}
	
	/**
	 * A null client is ignored. The connection manager is shut down before the client is closed,
	 * so open connections are dropped; the client must not be used afterwards.
	 */
	public static void shutdownHttpClient(AndroidHttpClient httpClient) {
		if (httpClient != null) {
			if (httpClient.getConnectionManager() != null) {
				httpClient.getConnectionManager().shutdown();
			}
			httpClient.close();
		}
 	}
}
