/*
 * Downloads online book data in the background and writes it into the local cache, then updates
 * the UI once the job ends. execute stores the action and, optionally, a book and subbook, then
 * hands the action to the base task. doInBackground branches on the action code, may fill
 * resultData and records a follow-up code in ActionOnPostExec. onPostExecute reads that code on
 * the UI thread to reload the book chooser, show the available version or show an error. The
 * static stripHtml turns one paragraph's HTML into plain text with style ranges, link ranges, an
 * image name and a paragraph number, using getRealCharCount and parseBibleLink as helpers.
 */
package com.selravel.jwhelper;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.http.AndroidHttpClient;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.selravel.jwhelper.ChapterData.BookLinkData;
import com.selravel.jwhelper.ChapterData.BookLinkList;
import com.selravel.jwhelper.ChapterData.Chapter;
import com.selravel.jwhelper.ChapterData.Paragraph;
import com.selravel.jwhelper.datatypes.MediaDataList;
import com.example.bibel.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class LoadOnlineContentInCache extends CustomBaseAsyncTask {
	protected WorkerWebDownload workerWebDownload = new WorkerWebDownload();
	/**
	 * Result handed to onPostExecute. It stays null unless the content-error branch or the
	 * update-check branch creates it, so follow-up actions that read it are only chosen on those
	 * paths.
	 */
	protected ArrayList<Object> resultData;
	protected String Book2Load;
	protected String SubBook2Load;
	protected Integer IntegerData;
	/**
	 * Written only on the worker thread in doInBackground and read in onPostExecute; the initial
	 * -1 matches no branch there, so a job that never sets it ends with no UI follow-up.
	 */
	private Integer ActionOnPostExec = -1;
	public Activity activity;
	public final static String WebSiteBaseURL = "http://www.jw.org/";
	/**
	 * Taken from the system property "update.siteUrl" when it is set, otherwise from the default;
	 * file names are appended directly, so the value must end with '/'.
	 */
	public final static String UpdateSiteURL = System.getProperty("update.siteUrl", "http://update-server.example:8010/jw_helper/");


	/**
	 * The activity must be non-null for the actions whose handling reads resource strings or finds
	 * views through it.
	 */
	public LoadOnlineContentInCache(Activity act)
	{
		activity = act;
	}

	/**
	 * load stuff
	 */
	public void execute(Integer action)
	{
		// Adding this task's hash code to the status text tells concurrent jobs apart.
		StatusText = "running job... "+this.hashCode();
		boolean Multithreaded = true;
		super.execute(action, StatusText, Multithreaded);
	}
	/**
	 * load stuff with additional info in Book2Load, SubBook2Load, ...
	 */
	public void execute(Integer action, String book, String subBook)
	{
		// Both values must be set before the task starts, because doInBackground reads them later
		// on the worker thread; the content action does nothing if either is null.
		Book2Load = book;
		SubBook2Load = subBook;
		execute(action);
	}

	public void setIntegerData(Integer data)
	{
		IntegerData = data;
	}
	@Override
	protected ArrayList<Object> doInBackground(Integer ... params)
	{
		if (params[0] == LoadContentFromCache.ACTION_GET_DAILYTEXT)
		{
			//not implemented
		}
		else if (params[0] == LoadContentFromCache.ACTION_GET_AVAILABLE_BOOKS)
		{
			System.out.println("load list of available books ");

			InputStream input = null;
			OutputStream output = null;

			try
			{
				// The downloaded image is saved as thumbnail.png under the base path and is later
				// copied as the thumbnail of each subbook.
				input = new URL(WolContentLoader.BASE_URL + "/img/wt-57.png").openStream(); // init meta data for thumbnail
				String FileName = ReaderWriterRoutines.getBasePath()+"thumbnail.png";
				// The parent folder is the file name cut at its last '/', so a base path ending in
				// "cache/" yields the "cache" folder, which is created before the file is opened.
				File FileDir = new File(FileName.substring(0, FileName.lastIndexOf("/")));
				FileDir.mkdirs();

				output = new FileOutputStream(FileName);


				byte data[] = new byte[1024];

				int count;
				// read returns -1 only at end of stream; a read of 0 bytes writes nothing and
				// loops again.
				while ((count = input.read(data, 0, data.length)) >= 0)
				{
					output.write(data, 0, count);
				}
				WolContentLoader WolConnection = new WolContentLoader();

				MediaDataList BookList = WolConnection.getBookData();
				Debug.Print(BookList.toString());

				CacheFileRoutines.buildBookIndexFile(BookList);
				// Set before the subbook loop, so the chooser still reloads when a later step
				// throws any IOException after at least one book was indexed.
				if (BookList.size() > 0)
					ActionOnPostExec = LoadContentFromCache.ACTION_FILL_BOOKCHOOSER;

				String SubBook;

				for (int j=0; j < BookList.size(); j++)
				{
					String Book = BookList.get(j).getInternalNameString();
					MediaDataList subBookList = WolConnection.getSubBookData(BookList.get(j).getUrl());

					// "DerWachtturm" gets no subbook index, folders or thumbnails here.
					if (!Book.equals("DerWachtturm"))
					{

						Debug.Print(subBookList);
						for (int i=0; i < subBookList.size(); i++)
						{
							// Of the remaining books, "Erwachet" gets only the index file; every
							// other book also gets one folder per subbook holding a copy of the
							// shared thumbnail.
							if (!Book.equals("DerWachtturm") && !Book.equals("Erwachet"))
							{
								SubBook = subBookList.getInternalName(i);
								// create metadata page for subbook

								(new File(ReaderWriterRoutines.getFilePath_BookDir(Book, true)+SubBook)).mkdirs();
								ReaderWriterRoutines.copyFile(ReaderWriterRoutines.getBasePath()+"thumbnail.png", ReaderWriterRoutines.getFilePath_SubBookThumbnail(Book, SubBook, true)+".png");
							}

							// This call sits inside the loop, so it runs once per subbook entry
							// with the whole list, and not at all when the list is empty.
							CacheFileRoutines.buildSubBookIndexFile(Book, subBookList);
						}
					}
				}
				ActionOnPostExec = LoadContentFromCache.ACTION_FILL_BOOKCHOOSER;
			} 
			catch (IOException e)
			{
				// The exact class is compared, so subclasses of FileNotFoundException take the
				// else branch; the exact class still counts as success and reloads the chooser.
				if (e.getClass() == FileNotFoundException.class)
				{
					System.out.println("last available issue reached " + e.getClass());
					ActionOnPostExec = LoadContentFromCache.ACTION_FILL_BOOKCHOOSER;
				}
				else
				{
					e.printStackTrace();
				}
			} 
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			} 
			finally
			{
				// Either stream can still be null here when the download or file creation failed
				// before it was assigned.
				try
				{
					if (input != null)
						input.close();
					if (output != null)
						output.close();
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		else if (params[0] == LoadContentFromCache.ACTION_GET_WOL_CONTENT)
		{
			// Resolves the subbook's chapter list URL from the book list, then replaces the cached
			// subbook with freshly downloaded chapters.
			if ((Book2Load != null) && (SubBook2Load != null))
			{
				String SubBookURL = null;
				// find the url of the book
				try
				{
					CacheFileRoutines CacheFile = new CacheFileRoutines(Book2Load);
					CacheFile.setCurrentSubBookName(SubBook2Load);

					WolContentLoader WolConnection = new WolContentLoader();
					// fetch data
					MediaDataList BookList = WolConnection.getBookData();
					Debug.Print("found booklist "+BookList);
					// The first book whose internal name equals Book2Load supplies the URL; no
					// match leads to the ParseException below.
					for (int i=0; i < BookList.size(); i++)
					{
						if (BookList.getInternalName(i).equals(Book2Load))
						{
							Debug.Print("BookList "+BookList.getSubUrl(i)+" "+BookList.getInternalName(i));
							SubBookURL = BookList.getSubUrl(i);
							break;
						}
					}
					if (SubBookURL == null)
					{	
						throw new ParseException("Warning: book "+Book2Load+" not found on jw.org", 0);
					}
					else
					{
						// Ordinary books resolve the subbook by internal name in one lookup; the
						// two periodicals need two levels, year and then issue, matched by print
						// name.
						if (!Book2Load.equals("DerWachtturm") && !Book2Load.equals("Erwachet"))
						{
							// find the url of the subbook (in Book)
							publishProgress("Loading available chapters of "+SubBook2Load+"...");
							MediaDataList subBookList = WolConnection.getSubBookData(SubBookURL);

							SubBookURL = null;
							for (int i=0; i < subBookList.size(); i++)
							{
								if (subBookList.getInternalName(i).equals(SubBook2Load))
								{
									SubBookURL = subBookList.getSubUrl(i);
									break;
								}
							}
							Debug.Print("subbook "+SubBookURL);
						}
						else
						{
							Date BookDate = null;
							SimpleDateFormat dateFormat =  null;
							// SubBook2Load holds a letter followed by eight digits for year, month
							// and day; the quoted letter in the pattern must match it, and a null
							// pattern for any other book name cannot happen because this branch is
							// reached only for those two names.
							if (Book2Load.equals("DerWachtturm"))
								dateFormat = new SimpleDateFormat("'w'yyyyMMdd");
							else if (Book2Load.equals("Erwachet"))
								dateFormat = new SimpleDateFormat("'g'yyyyMMdd");
							// SubBook2Load is like wYYYYMMDD
							BookDate = dateFormat.parse(SubBook2Load);
							Debug.Print("search issue "+BookDate);
							SimpleDateFormat dateFormatYear = new SimpleDateFormat("yyyy", Locale.GERMANY); 

							// find the current year (in Book)
							MediaDataList subBookList = WolConnection.getSubBookData(SubBookURL);

							SubBookURL = null;
							for (int i=0; i < subBookList.size(); i++)
							{
								// Either periodical's year label is accepted, formed as its title,
								// a space and the four-digit year of the parsed date.
								if ((subBookList.getPrintName(i).equals("Der Wachtturm "+dateFormatYear.format(BookDate))) || (subBookList.getPrintName(i).equals("Erwachet! "+dateFormatYear.format(BookDate))))
								{
									SubBookURL = subBookList.getSubUrl(i);
									break;
								}
							}
							// Issue labels differ: "DerWachtturm" issues are named by day and
							// German month name, "Erwachet" issues by month name only.
							if (Book2Load.equals("DerWachtturm"))
								dateFormat = new SimpleDateFormat("d. MMMM", Locale.GERMANY); 
							else if (Book2Load.equals("Erwachet"))
								dateFormat = new SimpleDateFormat("MMMM", Locale.GERMANY); 

							// When no year entry matched, SubBookURL stays null and the check
							// below throws.
							if (SubBookURL != null)
							{
								// find the current issue (in year)
								publishProgress("Loading available chapters of "+SubBook2Load+"...");
								subBookList = WolConnection.getSubBookData(SubBookURL);

								SubBookURL = null;
								for (int i=0; i < subBookList.size(); i++)
								{
									Debug.Print("test1 "+subBookList.getPrintName(i));
									Debug.Print("test2 "+SubBook2Load);
									Debug.Print("equals "+dateFormat.format(BookDate));
									if (subBookList.getPrintName(i).equals(dateFormat.format(BookDate)))
									{
										SubBookURL = subBookList.getSubUrl(i);
										break;
									}
								}
								Debug.Print("subbook "+SubBookURL);
							}
						}
						// Thrown ParseExceptions are caught below, which shows a message but
						// leaves ActionOnPostExec unchanged, so onPostExecute does nothing.
						if (SubBookURL == null)
						{	
							throw new ParseException("Warning: subbook "+SubBook2Load+" not found on jw.org", 0);
						}
						else
						{
							// Old data is deleted only after the URL is resolved, so a failed
							// lookup keeps the existing cache; a failure during download leaves
							// just the chapters written so far.
							ReaderWriterRoutines.removeDir(ReaderWriterRoutines.getFilePath_SubBookDir(Book2Load, SubBook2Load, true)); // removing old data
							
							MediaDataList chapterList = WolConnection.getChapterData(SubBookURL);
							Debug.Print("chapterList "+chapterList.size());
							for (int i=0; i < chapterList.size(); i++)
							{
								publishProgress("loading "+chapterList.getPrintName(i)+"...");
								// Each chapter is added to the cache object and written before the
								// next is fetched; the chapter index is built only after the loop.
								Chapter chapter = WolConnection.getChapter(Book2Load, SubBook2Load, chapterList.getSubUrl(i), chapterList.getPrintName(i));

								CacheFile.addChapter(chapter);
								Debug.Print("save chapter "+chapter.Chapter);
								CacheFile.addCurrentChapter2File();
							}
							CacheFile.buildChapterIndexFile();
							ActionOnPostExec = LoadContentFromCache.TRIGGER_REFRESH_BOOKCHOOSER;
						}
					}
				}
				catch (IOException e)
				{
					// The same message goes to showUiMessage now and, through resultData, to
					// onPostExecute via the ACTION_SHOW_ERROR branch.
					e.printStackTrace();
					ActionOnPostExec = LoadContentFromCache.ACTION_SHOW_ERROR;
					resultData = new ArrayList<Object>();
					MainActivity.showUiMessage(activity.getResources().getString(R.string.error_content_could_not_be_loaded));
					resultData.add(activity.getResources().getString(R.string.error_content_could_not_be_loaded));
				}
				catch (ParseException e)
				{
					// Parse and XML errors show the message but set no follow-up action or result.
					MainActivity.showUiMessage(activity.getResources().getString(R.string.error_content_could_not_be_loaded));
					e.printStackTrace();
				}
				catch (XmlPullParserException e)
				{
					MainActivity.showUiMessage(activity.getResources().getString(R.string.error_content_could_not_be_loaded));
					e.printStackTrace();
				}
			}
		}
		else if (params[0] == LoadContentFromCache.ACTION_CHECK_UPDATES)
		{
			AndroidHttpClient httpClient = null;
			try
			{
				httpClient = ReaderWriterRoutines.getHttpClient(null);
				BufferedReader website = ReaderWriterRoutines.getHttpContentOLD(UpdateSiteURL+"latest_version.html", httpClient);
				String BufferString;
				// Defaults keep the list at three entries, so onPostExecute's size check passes
				// even when no line matches, and the version code then stays 0.
				resultData = new ArrayList<Object>();
				resultData.add(0);
				resultData.add("unknown");
				resultData.add("...");

				while ((BufferString = website.readLine()) != null)
				{
					// parsing here!
					System.out.println(BufferString);
					if (BufferString.startsWith("<div id='versioncode"))
					{
						// The prefix "<div id='versioncode'>" is 22 characters long, so the value
						// runs from index 22 to the last '<'; for example "<div
						// id='versioncode'>42</div>" gives 42. The version name line has the same
						// length of prefix.
						resultData.set(0, Integer.parseInt(BufferString.substring(22, BufferString.lastIndexOf('<'))));
					}
					else if (BufferString.startsWith("<div id='versionname"))
					{
						resultData.set(1, BufferString.substring(22, BufferString.lastIndexOf('<')));
					}
				}

				ActionOnPostExec = LoadContentFromCache.ACTION_CHECK_UPDATES;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Runs after the try block whether or not an IOException occurred.
			if (httpClient != null)
			{
				ReaderWriterRoutines.shutdownHttpClient(httpClient);
			}
		}
		else if (params[0] != LoadContentFromCache.ACTION_TEST)
		{
			// just end the job and let onPostExecute handle the action
			ActionOnPostExec = params[0];
		}
		// Null for every action that did not create resultData.
		return resultData;
	}
	/**
	 * this method is called in ui thread after finishing download
	 */
	@Override
	protected void onPostExecute(ArrayList<Object> result)
	{
		super.onPostExecute(result);
		// The null check on the adapter skips the reload while no book chooser exists.
		if ((ActionOnPostExec == LoadContentFromCache.ACTION_FILL_BOOKCHOOSER) && (MainActivity.BookChooseAdapter != null))
		{
			// refresh book chooser to see the new books
			MainActivity.reloadBookChooser();
			System.out.println("BookChooser update");
		}
		else if ((ActionOnPostExec == LoadContentFromCache.ACTION_CHECK_UPDATES) && (result.size() >= 3))
		{
			// index 0 is the version code, 1 the version name
			System.out.println("found Version "+result.get(0));
			Integer VersionCode = (Integer)result.get(0);
			// Only a newer code enables and colours the label; the version name text is set in
			// both cases.
			if (VersionCode > MainActivity.APPVERION_CODE)
			{
				TextView view = (TextView)activity.findViewById(R.id.SettingsVerViewAvailableVersion);
				view.setEnabled(true);
				view.setTextColor(Color.BLUE);
			}
			TextView view = (TextView)activity.findViewById(R.id.SettingsVerViewAvailableVersion);
			view.setText("Available version: "+result.get(1));

			// load changelog
			WebView myWebView = (WebView) activity.findViewById(R.id.VersionHistoryView);
			myWebView.setVisibility(View.VISIBLE);
			// The changelog page is loaded from the same update site base.
			myWebView.loadUrl(LoadOnlineContentInCache.UpdateSiteURL+"version_history_stable.html");
		}
		else if (ActionOnPostExec == LoadContentFromCache.TRIGGER_REFRESH_BOOKCHOOSER)
		{
			MainActivity.reloadBookChooser();
		}
		else if ((ActionOnPostExec == LoadContentFromCache.ACTION_SHOW_ERROR) && (result.size() > 0))
		{
			MainActivity.showUiMessage(result.get(0).toString());
		}
	}

	@Override
	protected void onPreExecute()
	{
	}
	@Override
	protected void onProgressUpdate(Object ... values)
	{
		super.onProgressUpdate(values);
	}

	/**
	 * returns stripped text with added Bible Link data
	 */
	public static Paragraph stripHtml(String ParagraphRawText, Integer ParagraphTyp)
	{
		// The client argument is only passed on; the conversion itself never uses it.
		return stripHtml(ParagraphRawText, ParagraphTyp, null);
	}
	/**
	 * returns stripped text with added Bible Link data (httpClient is not used)
	 */
	public static Paragraph stripHtml(String ParagraphRawText, Integer ParagraphTyp, AndroidHttpClient httpClient)
	{
		// Scanning keeps EndPointer as the position where copying resumes; each pass copies the
		// text up to the next '<' and then decides, per tag, where to resume. Tags whose inner
		// text must stay visible resume just after their opening tag, and their closing tags fall
		// into the end-tag branch.
		Paragraph paragraph = new Paragraph("", ParagraphTyp);
		Integer StartPointer;
		Integer EndPointer = Integer.valueOf(-1);
		String StrippedString = "";
		int MyBookLinkCounter = 0;
		int LinkBookPosition = 0;

		EndPointer = 0;
		// parse html 
		ParagraphRawText = ParagraphRawText.trim();
		do
		{
			StartPointer = ParagraphRawText.indexOf('<', EndPointer);
			if (StartPointer != -1)
			{
				StrippedString = StrippedString + ParagraphRawText.substring(EndPointer, StartPointer);
				// Default resume point just past the tag's '>'; any tag not matched below is
				// dropped this way, keeping its following text.
				EndPointer = ParagraphRawText.indexOf('>',StartPointer+1)+1;
				if (ParagraphRawText.startsWith("/", StartPointer+1))
				{ // end tag
					EndPointer = ParagraphRawText.indexOf('>',StartPointer+1);
					EndPointer++;
				}
				else if (ParagraphRawText.startsWith("a class='jsBibleLink", StartPointer+1))
				{ // bible link information
					// Length is the raw distance from the end of the opening tag to "</a>", so any
					// tags inside the link text are counted too.
					Integer LinkTextLen = ParagraphRawText.indexOf("</a>", EndPointer)-EndPointer;
					// parseBibleLink receives the opening tag without its '<'.
					BookLinkData BookLink = parseBibleLink(ParagraphRawText.substring(StartPointer+1, EndPointer));
					BookLinkList MyBookLinkList = new BookLinkList(StrippedString.length(), StrippedString.length()+LinkTextLen);
					MyBookLinkList.add(BookLink);
					// Link groups are keyed by a counter shared by every link kind, so keys run 0,
					// 1, 2 in order of appearance.
					paragraph.getBookLinkGroupList().put(MyBookLinkCounter, MyBookLinkList);
					MyBookLinkCounter++;
					EndPointer = ParagraphRawText.indexOf('>',StartPointer+11)+1;
				}
				else if (ParagraphRawText.startsWith("a href", StartPointer+1))
				{ // a cross reference or footnote
					EndPointer = ParagraphRawText.indexOf("</a>", StartPointer+1);
					String linkTag = ParagraphRawText.substring(StartPointer+1, EndPointer);

					// Links whose tag holds "class='mr" or "class='fn" are dropped with their
					// visible text by resuming after "</a>"; "wol/dx" links keep their text but
					// record no link.
					if (linkTag.contains("class='mr") || linkTag.contains("class='fn"))
					{
						// remove data
						EndPointer = ParagraphRawText.indexOf("</a>", StartPointer+2)+4;
					}
					else if (linkTag.contains("wol/dx"))
					{
						// new book link
						EndPointer = ParagraphRawText.indexOf('>',StartPointer+11)+1;
						int TextLen = getRealCharCount(ParagraphRawText.substring(StartPointer+8,ParagraphRawText.indexOf("</a",StartPointer+8) - 1));
					}
					else if (linkTag.contains("footnote"))
					{
						// Footnote anchors are skipped up to the next "<span"; if none follows,
						// scanning resumes after the opening tag.
						EndPointer = ParagraphRawText.indexOf("<span", StartPointer+11);
						if (EndPointer == -1)
							EndPointer = ParagraphRawText.indexOf('>',StartPointer+11)+1;
					}
					else
					{
						// unknown link type, add a placeholder link
						EndPointer = ParagraphRawText.indexOf('>',StartPointer+11)+1;
						// Counts visible characters from the end of the opening tag to "</a"; for
						// anchor text "Kap. 3" this gives 6.
						int TextLen = getRealCharCount(ParagraphRawText.substring(EndPointer,ParagraphRawText.indexOf("</a",EndPointer)));
						// Placeholder link over the anchor's visible text, where it starts in the
						// stripped text.
						BookLinkData BookLink = new BookLinkData("...", BookLinkData.LINKDATATYP_DIRECTTEXT);
						BookLinkList MyBookLinkList = new BookLinkList(StrippedString.length(), StrippedString.length()+TextLen);
						MyBookLinkList.add(BookLink);
						paragraph.getBookLinkGroupList().put(MyBookLinkCounter, MyBookLinkList);
						MyBookLinkCounter++;
						System.err.println("warning, crossref not handled '"+linkTag+"'");
					}
				}
				else if (ParagraphRawText.startsWith("span class='jsRespImg", StartPointer+1))
				{ // image
					// Sets the image content type; the search runs from the start of the whole raw
					// text, not from this tag.
					paragraph.ContentTyp = CacheFileRoutines.CONTENTTYPE_IMAGETEXT;
					Integer ImgPosition = Integer.valueOf(-1);
					// Adding 11 skips "data-zoom='" so the position lands on the value, which runs
					// to the next single quote.
					ImgPosition = ParagraphRawText.indexOf("data-zoom=\'", ImgPosition);
					if (ImgPosition != -1)
						ImgPosition = ImgPosition + 11; // dynamic
					else
					{ // try for static
						// The fallback skips the 11 characters of "img-size-lg" and two more
						// before reading the value.
						ImgPosition = ParagraphRawText.indexOf("img-size-lg", ImgPosition);
						if (ImgPosition != -1)
							ImgPosition = ImgPosition + 13;
					}
					if (ImgPosition != -1)
						paragraph.AlternateText = ParagraphRawText.substring(ImgPosition, ParagraphRawText.indexOf('\'',ImgPosition+1));
				}
				else if (ParagraphRawText.startsWith("strong", StartPointer+1))
				{ // texthighlighting strong
					// Counts visible characters between "<strong>" (8 characters) and the '<'
					// before "/strong". For example "<strong>Gott</strong>" gives 4. Bold covers
					// that many characters of StrippedString from its current end. Scanning
					// resumes inside the tag so the text is still copied.
					Integer TextLen = getRealCharCount(ParagraphRawText.substring(StartPointer+8,ParagraphRawText.indexOf("/strong",StartPointer+8) - 1));
					paragraph.addStyle(Typeface.BOLD, StrippedString.length(), StrippedString.length()+TextLen);
					EndPointer = StartPointer+8;
				}
				else if (ParagraphRawText.startsWith("b>", StartPointer+1))
				{ // texthighlighting bold
					// "<b>" is 3 characters; for "<b>Gott</b>" the substring up to the index of
					// "/b>" minus one is "Gott", giving bold over 4 characters.
					Integer TextLen = getRealCharCount(ParagraphRawText.substring(StartPointer+3,ParagraphRawText.indexOf("/b>",StartPointer+3) - 1));
					paragraph.addStyle(Typeface.BOLD, StrippedString.length(), StrippedString.length()+TextLen);
					EndPointer = StartPointer+3;
				}
				else if (ParagraphRawText.startsWith("em>", StartPointer+1))
				{ // texthighlighting italic
					// "<em>" is 4 characters and the end is the index of "/em" minus one, dropping
					// the '<' of the closing tag.
					Integer TextLen = getRealCharCount(ParagraphRawText.substring(StartPointer+4,ParagraphRawText.indexOf("/em",StartPointer+4) - 1));
					paragraph.addStyle(Typeface.ITALIC, StrippedString.length(), StrippedString.length()+TextLen);
					EndPointer = StartPointer+4;
				}
				else if (ParagraphRawText.startsWith("p>", StartPointer+1))
				{ // new line
					// Resuming right after "<p>" keeps the paragraph's own text after the added
					// newline.
					StrippedString = StrippedString + "\n";
					EndPointer = StartPointer+3;
				}
				else if (ParagraphRawText.startsWith("p class=\'sz", StartPointer+1))
				{ // sozial paragraph 
					// Paragraphs with class 'sz' also add a newline but may carry attributes, so
					// scanning resumes after the tag's '>'.
					StrippedString = StrippedString + "\n";
					EndPointer = ParagraphRawText.indexOf(">",StartPointer+11)+1;
				}
				else if (ParagraphRawText.startsWith("li>", StartPointer+1))
				{ // list (- point)
					StrippedString = StrippedString + "\n";
					EndPointer = StartPointer+4;
				}
				else if (ParagraphRawText.startsWith("sup>", StartPointer+1))
				{ // paragraph number
					try
					{
						// The number is the trimmed text between "<sup>" and the next '<';
						// "<sup>12</sup>" gives 12.
						paragraph.ParagraphInternalNumber = Integer.parseInt(ParagraphRawText.substring(StartPointer+5,ParagraphRawText.indexOf('<',StartPointer+6)).trim());
					}
					catch (NumberFormatException e )
					{
						Debug.Print("ParagraphInternalNumber not found: "+ParagraphRawText.substring(StartPointer+5,ParagraphRawText.indexOf('<',StartPointer+6)).trim());
					}
					// Resuming after "<sup>" means the digits are also copied into the visible
					// text.
					EndPointer = StartPointer+5;
				}
				else if (ParagraphRawText.startsWith("span class=\"footnoteref",StartPointer+1))
				{ // paragraph number
					// The number is read after the first ">Abs." anywhere past this tag; the whole
					// span up to the first "</a>" and one following space is skipped.
					Integer CurrentlySupportedPos = ParagraphRawText.indexOf(">Abs.", StartPointer+1);
					EndPointer = ParagraphRawText.indexOf("</a>",StartPointer+21)+4;
					if (ParagraphRawText.charAt(EndPointer) == ' ')
						EndPointer++;
					if (CurrentlySupportedPos != -1)
					{
						try
						{
							// Skips the 5 characters of ">Abs." and trims, so ">Abs. 3<" gives 3.
							paragraph.ParagraphInternalNumber = Integer.parseInt(ParagraphRawText.substring(CurrentlySupportedPos+5,ParagraphRawText.indexOf('<',CurrentlySupportedPos+6)).trim());
						}
						catch (NumberFormatException e )
						{
							System.out.println("ParagraphInternalNumber not found - ignored: "+e.toString());
						}
					}
				}
			}
			else
			{
				// With no '<' left, the rest of the text is appended and the result trimmed.
				StrippedString = StrippedString + ParagraphRawText.substring(EndPointer, ParagraphRawText.length());
				paragraph.Text = StrippedString.trim(); // end reached, no more tags
				// Plain paragraph text that received no number of 1 or more is given number 1.
				if ((paragraph.ContentTyp == CacheFileRoutines.CONTENTTYPE_PARAGRAPHTEXT) && (paragraph.ParagraphInternalNumber <= 0 ))
					paragraph.ParagraphInternalNumber = 1;
				return paragraph;
			}
		}while (true);
	}
	/**
	 * Counts characters outside angle-bracket tags: "a<i>b</i>c" gives 3, an empty string gives 0,
	 * and entities count at their raw length.
	 */
	protected static Integer getRealCharCount(String Text)
	{
		Boolean skip = false;
		Integer counter = 0;
		for (int i = 0; i < Text.length(); i++)
		{
			if (Text.charAt(i) == '<')
			{
				skip = true;
			}
			else if (Text.charAt(i) == '>')
				skip = false;
			else if (skip == false)
			{
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Reads four single-quoted attribute values in a fixed order; each search starts at the
	 * previous value, so bookURL, startChapter, startVerse and endVerse must appear in that order.
	 */
	protected static BookLinkData parseBibleLink(String Text)
	{
		String LinkedBookName = "bible";
		String LinkedSubName = "die Bibel";
		String LinkedChapterName = "-1";
		Integer StartVers = -1;
		Integer EndVers = -1;
		Integer EndPointer = 0;
		Integer StartPointer = 0;

		// Adding 9 skips "bookURL" and the following "='"; the other offsets (14, 12, 10) likewise
		// add 2 to each attribute name's length.
		EndPointer = Text.indexOf("bookURL",StartPointer) + 9;
		StartPointer = EndPointer;
		EndPointer = Text.indexOf("\'",StartPointer);
		LinkedSubName = Text.substring(StartPointer, EndPointer);

		EndPointer = Text.indexOf("startChapter",StartPointer) + 14;
		StartPointer = EndPointer;
		EndPointer = Text.indexOf("\'",StartPointer);
		LinkedChapterName = Text.substring(StartPointer, EndPointer);

		EndPointer = Text.indexOf("startVerse",StartPointer) + 12;
		StartPointer = EndPointer;
		EndPointer = Text.indexOf("\'",StartPointer);
		// For "startVerse='16' endVerse='17'" the verses are 16 and 17.
		StartVers = Integer.parseInt(Text.substring(StartPointer, EndPointer));

		EndPointer = Text.indexOf("endVerse",StartPointer) + 10;
		StartPointer = EndPointer;
		EndPointer = Text.indexOf("\'",StartPointer);
		EndVers = Integer.parseInt(Text.substring(StartPointer, EndPointer));

		// The book name is always "bible"; the subbook comes from bookURL and the chapter is kept
		// as text.
		BookLinkData BookLink = new BookLinkData(LinkedBookName, LinkedSubName, LinkedChapterName, StartVers, EndVers);
		return BookLink;
	}
}
