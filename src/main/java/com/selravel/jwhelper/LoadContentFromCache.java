/*
 * Loads book-chooser, chapter-chooser and chapter-content data from the on-device cache as
 * background jobs, each one chosen by an integer action code passed to execute. doInBackground
 * does the file and parse work for that action and records in ActionOnPostExec what the UI thread
 * should do next. onPostExecute then binds adapters to views. For content, it starts a fresh task
 * for a second step that loads user styles and notes, using the cache file taken from the first
 * step's adapter. Book, sub-book and chapter names are set by the execute overloads before the job
 * starts, and results pass through static MainActivity fields or through the first element of the
 * returned list.
 */
package com.selravel.jwhelper;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravel.jwhelper.ChapterData.BookLinkData;
import com.selravel.jwhelper.bookstyleView.BaseBookstyleAdapter;
import com.selravel.jwhelper.bookstyleView.BookStyleView;
import com.selravel.jwhelper.bookstyleView.MainBookstyleViewAdapter;
import com.selravel.jwhelper.datatypes.ContentImageData;
import com.selravel.jwhelper.datatypes.MediaData;
import com.selravel.jwhelper.datatypes.MediaDataList;
import com.example.bibel.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class LoadContentFromCache extends CustomBaseAsyncTask
{

	/**
	 * Action codes dispatched by doInBackground; the TRIGGER_ codes are set by doInBackground as
	 * follow-up actions for onPostExecute. Branches compare Integer objects with ==, so callers
	 * pass these constants themselves rather than equal numbers boxed elsewhere.
	 */
	public static final Integer ACTION_GET_DAILYTEXT = 1000;
	public static final Integer ACTION_GET_AVAILABLE_BOOKS = 1003;
	public static final Integer ACTION_FILL_BOOKCHOOSER = 1004;
	public static final Integer ACTION_FILL_BOOKCHOOSER_SUBGROUP = ACTION_FILL_BOOKCHOOSER + 1;
	public static final Integer ACTION_FILL_CHAPTERCHOOSER = ACTION_FILL_BOOKCHOOSER_SUBGROUP + 1;
	public static final Integer ACTION_GET_WOL_CONTENT = ACTION_FILL_CHAPTERCHOOSER + 1;
	public static final Integer ACTION_FILL_CONTENTMAIN_BOOK_STEP_1 = 2000;
	public static final Integer ACTION_FILL_CONTENTMAIN_BOOK_STEP_2 = ACTION_FILL_CONTENTMAIN_BOOK_STEP_1 + 1;
	public static final Integer ACTION_FILL_CONTENTSEC_STEP_1 = ACTION_FILL_CONTENTMAIN_BOOK_STEP_2 + 1;
	public static final Integer ACTION_FILL_CONTENTSEC_STEP_2 = ACTION_FILL_CONTENTSEC_STEP_1 + 1;
	public static final Integer ACTION_FILL_CONTENTAUTO_STEP_1 = ACTION_FILL_CONTENTSEC_STEP_1 + 1;
	public static final Integer ACTION_FILL_CONTENTAUTO_STEP_2 = ACTION_FILL_CONTENTAUTO_STEP_1 + 1;
	public static final Integer ACTION_FILL_CONTENTIMAGES = 2500;
	public static final Integer ACTION_CLEAR_CONTENTVIEWS = 100;
	public static final Integer ACTION_CONVERT_CACHE_FILES = ACTION_CLEAR_CONTENTVIEWS + 1;
	public static final Integer TRIGGER_ACTION_GET_AVAILABLE_BOOKS = ACTION_CONVERT_CACHE_FILES + 1;
	public static final Integer TRIGGER_REFRESH_BOOKCHOOSER = TRIGGER_ACTION_GET_AVAILABLE_BOOKS + 1;
	public static final Integer TRIGGER_ACTION_RESTART_APP = TRIGGER_REFRESH_BOOKCHOOSER + 1;
	public static final Integer ACTION_TEST = 9997;
	public static final Integer ACTION_CHECK_UPDATES = 9998;
	public static final Integer ACTION_SHOW_ERROR = ACTION_CHECK_UPDATES + 1;
	/**
	 * Follow-up chosen by doInBackground and read by onPostExecute; it stays -1 when a branch sets
	 * nothing, for example the daily-text action or a failed chapter list, and then no
	 * onPostExecute branch matches.
	 */
	private Integer ActionOnPostExec = -1;
	/**
	 * Static, so each new task overwrites the activity used by every instance, including tasks
	 * still running.
	 */
	public static Activity activity;
	/**
	 * Read by doInBackground, so they must be set through the execute overloads before the job
	 * starts; the sub-group action also overwrites SubBook2Load with the active year.
	 */
	protected String Book2Load;
	protected String Chapter2Load;
	protected String SubBook2Load;
	protected String printableCaption; // overwrite book+date tag in publication
	/**
	 * Cache file of the adapter built in step 1; the STEP_2 actions dereference it, so it must be
	 * set before execute, as onPostExecute does for each follow-up task.
	 */
	protected CacheFileRoutines cacheFile;

	public LoadContentFromCache(Activity act)
	{
		activity = act;
	}

	/**
	 * Picks a status text for the action and hands the job to the base class; for main-content
	 * step 1 the main book view's adapter is detached here on the calling thread before loading
	 * starts.
	 */
	public void execute(Integer Action)
	{
		Debug.Print("exec task " + Action);
		boolean BackgroundRunning = true;
		StatusText = "running job... " + hashCode();
		if (Action == ACTION_FILL_CONTENTMAIN_BOOK_STEP_1)
		{
			MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN).setAdapter(null);
			StatusText = "loading chapter " + Chapter2Load;
		}
		else if (Action == ACTION_FILL_CHAPTERCHOOSER)
			StatusText = "loading available chapter...";
		else if (Action == ACTION_FILL_CONTENTIMAGES)
			StatusText = "invisible";
		super.execute(Action, StatusText, BackgroundRunning);
	}

	/**
	 * Stores book and sub-book for the chooser actions, which read these names, then starts the
	 * job.
	 */
	public void execute(Integer Action, String BookName, String SubBookName)
	{
		Book2Load = BookName;
		SubBook2Load = SubBookName;
		execute(Action);
	}

	/**
	 * Takes book, sub-book and chapter from a link, so the content actions know which chapter to
	 * parse.
	 */
	public void execute(Integer Action, BookLinkData BookLink2Load)
	{
		Book2Load = BookLink2Load.LinkedBookName;
		SubBook2Load = BookLink2Load.LinkedSubBookName;
		Chapter2Load = BookLink2Load.LinkedChapterName;
		execute(Action);
	}

	@Override
	protected ArrayList<Object> doInBackground(Integer... params)
	{
		ArrayList<Object> ReturnData = new ArrayList<Object>();
		// No work for the daily-text action; ActionOnPostExec stays -1.
		if (params[0] == ACTION_GET_DAILYTEXT)
		{
		}
		else if (params[0] == ACTION_FILL_BOOKCHOOSER)
		{
			System.out.println("fill bookchooser");
			// A fresh adapter replaces the static one before filling, so groups are never appended
			// to an old list; the list view only receives it in onPostExecute.
			MainActivity.BookChooseAdapter = new bookchooserExpandableListViewAdapter(activity);
			MediaDataList Books;
			try
			{
				// If the book list can't be read or parsed, the job stops early and onPostExecute
				// starts an online loader that fetches it instead.
				Books = CacheFileRoutines.getBookData();
			} catch (XmlPullParserException e2)
			{
				ActionOnPostExec = TRIGGER_ACTION_GET_AVAILABLE_BOOKS;
				Debug.Print("no list of available books found, load from website...");
				return null;
			} catch (IOException e2)
			{
				ActionOnPostExec = TRIGGER_ACTION_GET_AVAILABLE_BOOKS;
				Debug.Print("no list of available books found, load from website...");
				return null;
			}
			for (int i = 0; i < Books.size(); i++)
			{
				Debug.Print("bookname '" + Books.get(i).getInternalNameString() + "'");
				// Groups whose internal name ends with "Broschüren" are left out unless debug mode
				// is on.
				if (!MainActivity.DebugMode && Books.get(i).getInternalNameString().endsWith("Broschüren"))
				{
					continue;
				}
				int BookIndex = MainActivity.BookChooseAdapter.addGroup(Books.get(i));

				// skipping "wachtower" and "awake"
				if (!(Books.get(i).getInternalNameString().startsWith("DerWacht") || Books.get(i).getInternalNameString()
						.startsWith("Erwach")))
				{
					// Other books get their sub-books as items now; the two periodical groups stay
					// empty here and are filled by ACTION_FILL_BOOKCHOOSER_SUBGROUP.
					String Book = Books.get(i).getInternalNameString();
					try
					{
						MediaDataList SubBooks = CacheFileRoutines.getSubBookData(Book);
						for (int k = 0; k < SubBooks.size(); k++)
						{
							MediaData Chapt = SubBooks.get(k);
							Chapt.Book = Book;
							Chapt.SubBook = Chapt.getInternalNameString();
							// mark as available, if chapter index is already cached
							if ((new File(ReaderWriterRoutines.getFilePath_ChapterIndex(Book, Chapt.getInternalNameString(), true)))
									.exists())
							{
								Chapt.setAvailable();
							}
							MainActivity.BookChooseAdapter.addItem(BookIndex, Chapt);
						}
					} catch (XmlPullParserException e)
					{
						// A sub-book list that can't be read is only logged; its group stays
						// without items.
						Debug.Print("subbook " + Book + " not found");
					} catch (IOException e)
					{
						Debug.Print("subbook " + Book + " not found");
					}
				}
			}
			File contentDir = new File(ReaderWriterRoutines.getFilePath_ContentDir(true));
			// get "wt-study" subbooks, too
			if (contentDir.isDirectory())
			{
				for (File bookdir : contentDir.listFiles())
				{
					if (!bookdir.isDirectory() || bookdir.getName().equals("bible"))
					{
						continue; // no folder or "bible"
					}
					if (!bookdir.getName().equals("wt-study"))
					{
						continue; // only "wt-study" subbooks supported
					}
					// ok, this is "wt-study" folder, path is ok now, search for files
					int BookIndex = MainActivity.BookChooseAdapter.addGroup(new MediaData("wt-study", "WT (old)"));

					// Each thumbnail file in the folder becomes one item in the "WT (old)" group.
					for (File inFile : bookdir.listFiles())
					{
						if (inFile.isFile() == true && inFile.getPath().endsWith("thumbnail.jpg") == true)
						{
							String Path = inFile.getPath();
							// The sub-book name is the file name between the last '/' and the last
							// '_', e.g. ".../wt-study/abc_thumbnail.jpg" gives "abc"; a name with
							// no '_' after the last '/' puts the end index before the start and
							// substring throws.
							String SubBook = Path.substring(Path.lastIndexOf('/') + 1, Path.lastIndexOf('_'));
							MediaData Chapt = new MediaData(SubBook, SubBook);
							Chapt.setInternalNameString(SubBook);
							Chapt.Book = "wt-study";
							Chapt.SubBook = SubBook;
							if (Chapt != null)
							{
								// Marked available only if the chapter index for this sub-book
								// already exists in the cache.
								if ((new File(ReaderWriterRoutines.getFilePath_ChapterIndex("wt-study", SubBook, true))).exists())
									Chapt.setAvailable();
								MainActivity.BookChooseAdapter.addItem(BookIndex, Chapt);
							}
						}
					}
				}
			}
			ActionOnPostExec = ACTION_FILL_BOOKCHOOSER;
		}
		else if (params[0] == ACTION_FILL_BOOKCHOOSER_SUBGROUP)
		{
			// The chooser's adapter is bound to the visible list, so it is changed on the UI thread,
			// ahead of onPostExecute, which tells the list.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Only the two periodical books get generated sub-groups and issues; for any
					// other book the Runnable does nothing and ActionOnPostExec stays -1.
					// Book2Load must be non-null here.
					if (Book2Load.equals("DerWachtturm") || Book2Load.equals("Erwachet"))
					{
						int GroupIndex = MainActivity.BookChooseAdapter.getGroupPositionByInternalName(Book2Load);
						if (MainActivity.BookChooseAdapter.getSubGroupCount(GroupIndex) == 0)
						{
							if (GroupIndex != -1)
							{
								// Year sub-groups 2001 through 2014 are created once, when the
								// group has none: 14 entries, as the loop stops before 2015.
								for (int j = 2001; j < 2015; j++)
									MainActivity.BookChooseAdapter.addSubGroup(GroupIndex, new MediaData(j + "", j + ""));
							}
							// Saved chooser states are re-applied after the sub-groups exist; if
							// none is active afterwards, the last sub-group (2014) is made active.
							MainActivity.BookChooseAdapter.setCustomStates((ArrayList) MainActivity.bookChooserStates);
							// check if subgroup selected:
							if (MainActivity.BookChooseAdapter.getActiveSubGroupIndex(GroupIndex) < 0)
								MainActivity.BookChooseAdapter.content.getTopLevel(GroupIndex).setActiveMidLevel(
										MainActivity.BookChooseAdapter.getSubGroupCount(GroupIndex) - 1);

							Debug.Print("fill subgroup " + MainActivity.BookChooseAdapter.getSubGroupCount(GroupIndex));
						}

						Debug.Print("BookIndex " + GroupIndex);
						int activeSubGroup = MainActivity.BookChooseAdapter.getActiveSubGroupIndex(GroupIndex);
						Debug.Print("activeSubGroup " + activeSubGroup);

						// The active year becomes the sub-book whose issues are listed, and it
						// feeds the names built below.
						SubBook2Load = MainActivity.BookChooseAdapter.getActiveSubGroup(GroupIndex).getInternalNameString();

						Debug.Print("fill1 chooser " + SubBook2Load + " " + MainActivity.BookChooseAdapter.getChildrenCount(GroupIndex));

						// subbook already loaded?
						if (GroupIndex != -1 && MainActivity.BookChooseAdapter.getChildrenCount(GroupIndex) == 0)
						{
							// Issues are generated only when getChildrenCount reports none for the
							// group, so a repeated run leaves existing items alone.
							String bookID = "";
							String chapterNrPrefix = "";
							String[] issues = new String[] {};

							// DerWachtturm uses two issue suffixes per month and Erwachet one, so
							// the month loop below builds 24 or 12 items.
							String[] wtIssues = { "01", "15" };
							String[] egIssues = 			 { "01"     };

							if (Book2Load.equals("DerWachtturm"))
							{
								bookID = "w";
								issues = wtIssues;
								chapterNrPrefix = "WT ";
							}
							else if (Book2Load.equals("Erwachet"))
							{
								bookID = "g";
								issues = egIssues;
								chapterNrPrefix = "EW ";
							}
							for (int i = 1; i <= 12; i++)
							{
								for (String issue : issues)
								{
									// Internal name is bookID + year + two-digit month + issue
									// suffix, and the caption inserts dashes; e.g. for
									// DerWachtturm, year Y, month 3 and suffix "15" give "wY0315"
									// and "WT Y-03-15".
									MediaData Chapt = new MediaData(bookID + SubBook2Load + String.format("%02d", i) + issue, chapterNrPrefix
											+ SubBook2Load + "-" + String.format("%02d", i) + "-" + issue);
									Chapt.Book = Book2Load;
									Chapt.SubBook = Chapt.getInternalNameString();
									// check, if already on flash
									if ((new File(ReaderWriterRoutines.getFilePath_ChapterIndex(Book2Load, Chapt.getInternalNameString(), true)))
											.exists())
									{
										Chapt.setAvailable();
									}
									MainActivity.BookChooseAdapter.addItem(GroupIndex, activeSubGroup, Chapt);

									Debug.Print("fill chooser " + GroupIndex + " " + Chapt);
								}
							}
						}
						ActionOnPostExec = TRIGGER_REFRESH_BOOKCHOOSER;
					}
				}
			});
			Debug.Print("fill bookchooser step 2 " + Book2Load);
		}
		else if (params[0] == ACTION_FILL_CHAPTERCHOOSER)
		{
			Debug.Print("fill " + Book2Load + " " + SubBook2Load);
			// With either name missing, nothing is loaded and no chooser update follows.
			if (Book2Load != null && SubBook2Load != null)
			{
				try
				{
					MediaDataList Chapters = CacheFileRoutines.getChapterData(Book2Load, SubBook2Load);
					MainActivity.ChapterChooseAdapter = new chapterChooserAdapter(activity, R.layout.chapterchooser_list_item,
							R.id.ChapterChooserItemText, Chapters);
					MainActivity.ChapterChooseAdapter.Book = Book2Load; // store values to change it later
					MainActivity.ChapterChooseAdapter.SubBook = SubBook2Load;
					ActionOnPostExec = ACTION_FILL_CHAPTERCHOOSER;

				} catch (XmlPullParserException e)
				{
					// On failure only a message is shown; ActionOnPostExec stays -1, so the
					// chooser view is not changed.
					MainActivity.showUiMessage("chapter list could not be loaded!");
					e.printStackTrace();
				} catch (IOException e)
				{
					MainActivity.showUiMessage("chapter list could not be loaded!");
					e.printStackTrace();
				}

			}
		}
		else if (params[0] == ACTION_FILL_CONTENTMAIN_BOOK_STEP_1 || params[0] == ACTION_FILL_CONTENTAUTO_STEP_1)
		{
			try
			{
				// Building the adapter parses the chapter from the cache here, off the UI thread;
				// it is returned as element 0, and params[0] tells onPostExecute whether it goes
				// straight to the main view or through the auto rule.
				MainBookstyleViewAdapter adapter = new MainBookstyleViewAdapter(activity, Book2Load, SubBook2Load, Chapter2Load);
				adapter.setCaptionString(printableCaption);
				ReturnData.add(adapter);
				ActionOnPostExec = params[0];

			} catch (XmlPullParserException e)
			{
				MainActivity.showUiMessage("book could not be loaded!");
				e.printStackTrace();
			}
		}
		else if (params[0] == ACTION_FILL_CONTENTMAIN_BOOK_STEP_2)
		{
			Debug.Print("FILL_CONTENTMAIN_BOOK_STEP_2");
			// Both linked-book loads share one try, so an IOException in the first skips the
			// second; user styles and notes are still loaded after it.
			try
			{
				cacheFile.loadLinkedBooks(); // load linkedBooks in background together with userStyles. This shouldn't be needed for
												// secondview, so step_2 differs here
				cacheFile.loadUserStylesLinkedBooksFromFile();
			} catch (IOException e2)
			{
				e2.printStackTrace();
			}
			cacheFile.loadUserStyles();
			try
			{
				cacheFile.loadUserNotes();
			} catch (IOException e1)
			{
				// A missing notes file is only logged; styles already loaded stay in place.
				Debug.Print("no UserNotesFile found");
			}
			ActionOnPostExec = ACTION_FILL_CONTENTMAIN_BOOK_STEP_2;
		}
		else if (params[0] == ACTION_FILL_CONTENTSEC_STEP_1)
		{
			try
			{
				// Same adapter build as main step 1, but onPostExecute places it in the secondary
				// view.
				MainBookstyleViewAdapter adapter = new MainBookstyleViewAdapter(activity, Book2Load, SubBook2Load, Chapter2Load);
				adapter.setCaptionString(printableCaption);
				ReturnData.add(adapter);
				ActionOnPostExec = ACTION_FILL_CONTENTSEC_STEP_1;

			} catch (XmlPullParserException e)
			{
				MainActivity.showUiMessage("book could not be loaded!");
				e.printStackTrace();
			}
		}
		else if (params[0] == ACTION_FILL_CONTENTSEC_STEP_2)
		{
			Debug.Print("ACTION_FILL_CONTENTSEC_STEP_2");
			// Styles and notes only; a missing notes file is just logged, as in main step 2.
			cacheFile.loadUserStyles();
			try
			{
				cacheFile.loadUserNotes();
			} catch (IOException e)
			{
				Debug.Print("no UserNotesFile found");
			}
			ActionOnPostExec = ACTION_FILL_CONTENTSEC_STEP_2;
		}

		else if (params[0] == ACTION_FILL_CONTENTIMAGES)
		{
			// Passes the action through unchanged; onPostExecute has no branch of its own for it.
			ActionOnPostExec = params[0];
		}
		else if (params[0] == LoadContentFromCache.ACTION_CONVERT_CACHE_FILES)
		{
			// Progress text goes to the base class while the conversion runs.
			super.publishProgress("Converting cache files, please wait... ");
			try
			{
				HelperRoutines.convertXml2GzipXml();
				// The settings flag is cleared only when conversion succeeds; on an IOException it
				// stays set, yet the app is restarted either way.
				AppSettingsRoutines settings = new AppSettingsRoutines();
				AppSettingsRoutines.AppConfig config = settings.getAppConfigFromFile();
				config.cacheFilesCheckNeeded = false; // update complete, no further check needed
				settings.generateAppConfigFile(config);
			} catch (IOException e)
			{
				Debug.printError("Converting cache files failed :-(");
				e.printStackTrace();
			}
			ActionOnPostExec = TRIGGER_ACTION_RESTART_APP;
		}
		else
			ActionOnPostExec = params[0];
		// Unknown actions were echoed into ActionOnPostExec above; the list is empty for every
		// action except the content step-1 builds.
		return ReturnData;
	}

	@Override
	protected void onPostExecute(ArrayList<Object> Data)
	{
		// Base handling runs first; after it, ActionOnPostExec, not the original action, selects
		// the UI work.
		super.onPostExecute(Data);
		{
			if (ActionOnPostExec == ACTION_FILL_BOOKCHOOSER)
			{
				// The view's state is saved before the new adapter is set and restored right
				// after, so the chooser keeps its state across the swap; the context menu is
				// registered again on the same view.
				CustomExpandableListView bookchooserView = (CustomExpandableListView) activity.findViewById(R.id.ListView_BookChooser);
				MainActivity.bookChooseViewState = bookchooserView.onSaveInstanceState();
				bookchooserView.setAdapter(MainActivity.BookChooseAdapter);
				activity.registerForContextMenu(bookchooserView);
				bookchooserView.onRestoreInstanceState(MainActivity.bookChooseViewState);
			}
			else if (ActionOnPostExec == TRIGGER_ACTION_GET_AVAILABLE_BOOKS)
			{
				// Book list missing from the cache: a LoadOnlineContentInCache task is started to
				// fetch it.
				LoadOnlineContentInCache BookLoader = new LoadOnlineContentInCache(activity);
				BookLoader.execute(ACTION_GET_AVAILABLE_BOOKS);
			}
			else if (ActionOnPostExec == TRIGGER_REFRESH_BOOKCHOOSER)
			{
				// update, because subgroup added:
				MainActivity.BookChooseAdapter.notifyDataSetChanged();
			}
			else if (ActionOnPostExec == ACTION_FILL_CHAPTERCHOOSER)
			{
				System.out.println("fill chapterchooser");
				MainActivity.chapterChooser.setVisibility(View.VISIBLE);
				MainActivity.chapterChooser.setAdapter(MainActivity.ChapterChooseAdapter);
			}
			else if (ActionOnPostExec == ACTION_FILL_CONTENTMAIN_BOOK_STEP_1)
			{
				Debug.Print("fill step 1...");
				// Element 0 is the adapter built in doInBackground; the main view gets it paired
				// with the secondary view.
				BaseBookstyleAdapter adapter = (BaseBookstyleAdapter) Data.get(0);
				MainActivity.ContentInvalid = false;
				MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN).setAdapter(adapter,
						MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_SEC));
				Debug.Print("fill step 1 finished, start step 2");
				// Step 2 runs as a new task that receives the adapter's cache file, so styles and
				// notes load after the chapter is already shown.
				LoadContentFromCache bookActivityLoader = new LoadContentFromCache(activity);
				bookActivityLoader.cacheFile = adapter.getCacheFile();
				bookActivityLoader.execute(ACTION_FILL_CONTENTMAIN_BOOK_STEP_2);
			}
			else if (ActionOnPostExec == ACTION_FILL_CONTENTMAIN_BOOK_STEP_2)
			{
				Debug.Print("fill step 2 finished, refresh BookstyleViewAdapter");

				if (MainActivity.listViewMain != null) // check if view is visible (at moment, no check if view is right type).
					MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN).updateAllParagraphViews();

				// Highlight controls are set up from the main adapter's user styles, read after
				// step 2 has run.
				MainActivity.initHighlightModeViews(MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN).getAdapter()
						.getUserStyles());
				Debug.Print("FILL_CONTENTMAIN_BOOK_STEP_2 finished");
			}
			else if (ActionOnPostExec == ACTION_FILL_CONTENTSEC_STEP_1)
			{
				Debug.Print("fill step 1...");
				MainBookstyleViewAdapter adapter = (MainBookstyleViewAdapter) Data.get(0);
				// The secondary view is looked up by id here rather than through getBookStyleView.
				BookStyleView bookStyleView = (BookStyleView) activity.findViewById(R.id.ContentSecBookStyleView);
				bookStyleView.setAdapter(adapter);
				Debug.Print("fill step 1 finished, start step 2");
				LoadContentFromCache MainBook_step_2_loader = new LoadContentFromCache(activity);
				MainBook_step_2_loader.cacheFile = adapter.getCacheFile();
				MainBook_step_2_loader.execute(ACTION_FILL_CONTENTSEC_STEP_2);
			}
			else if (ActionOnPostExec == ACTION_FILL_CONTENTSEC_STEP_2)
			{
				Debug.Print("fill step 2 finished, refresh BookstyleViewAdapter");
				MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_SEC).updateAllParagraphViews();

				// Image loading is posted to the main list view and starts as a new task after the
				// current UI work; listViewMain must be non-null here.
				MainActivity.listViewMain.post(new Runnable()
				{
					@Override
					public void run()
					{
						LoadContentFromCache imagesLoader = new LoadContentFromCache(activity);
						imagesLoader.execute(ACTION_FILL_CONTENTIMAGES);
					}
				});
				Debug.Print("ACTION_FILL_CONTENTSEC_STEP_2 finished");
			}
			else if (ActionOnPostExec == ACTION_FILL_CONTENTAUTO_STEP_1)
			{
				Debug.Print("fill auto step 1...");
				// Auto rule: the new chapter goes to the main view unless that view keeps its
				// current book, otherwise to the secondary view; either way the matching step 2
				// follows with the same cache file.
				BookStyleView bookStyleView = MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN);
				LoadContentFromCache workerContinue = new LoadContentFromCache(activity);
				BaseBookstyleAdapter adapter = (BaseBookstyleAdapter) Data.get(0);
				workerContinue.cacheFile = adapter.getCacheFile();
				if (!bookStyleView.keepCurrentBook()) // main book empty or already other book loaded?
				{
					Debug.Print("auto to main");
					MainActivity.ContentInvalid = false;
					MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN).setAdapter(adapter,
							MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_SEC), false); // in case, no userstyles have
																										// been loaded, than prevent
																										// invalidate here
					workerContinue.execute(ACTION_FILL_CONTENTMAIN_BOOK_STEP_2);
				}
				else
				{
					Debug.Print("auto to sec");
					MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_SEC).setAdapter(adapter, false); // in case, no
																													// userstyles have
																													// been loaded,
																													// than prevent
																													// invalidate here
					workerContinue.execute(ACTION_FILL_CONTENTSEC_STEP_2);
				}
				Debug.Print("fill auto step 1 finished, start step 2");
			}
			else if (ActionOnPostExec == TRIGGER_ACTION_RESTART_APP)
			{
				// Runs after cache conversion, whether it succeeded or not.
				HelperRoutines.restartApp(activity);
			}
		}
	}

	/**
	 * Lays out an image and its caption inside the given layout for the chosen orientation, sizing
	 * the image from the parent's current width and the image ratio. The parent must already be
	 * laid out, since getWidth is 0 before that and every size would be 0. It must hold an
	 * ImageView and a TextView child, matched by exact class, so subclasses are ignored and the
	 * last match wins.
	 */
	public void adjustContentImageDimensions(LinearLayout IMageViewParentLayout, ContentImageData ImageData, int Orientation, int MaxHeight)
	{
		int ParentWidth = IMageViewParentLayout.getWidth();
		Debug.Print("parentWidth " + ParentWidth);
		ImageView MainImageView = null;
		TextView MainImageTextView = null;
		for (int k = 0; k < IMageViewParentLayout.getChildCount(); k++)
		{
			View CurrentView = IMageViewParentLayout.getChildAt(k);

			if (CurrentView.getClass() == ImageView.class)
				MainImageView = (ImageView) CurrentView;
			else if (CurrentView.getClass() == TextView.class)
				MainImageTextView = (TextView) CurrentView;
		}
		if (ImageData != null)
		{
			int ImageViewHeight, ImageViewWidth;
			int ImageTextViewHeight, ImageTextViewWidth;

			IMageViewParentLayout.setOrientation(Orientation);
			if (Orientation == LinearLayout.HORIZONTAL)
			{
				ImageViewWidth = ParentWidth;
				// Horizontal: the caption takes a quarter of the width beside the image, and the
				// image takes the rest only when there is caption text; e.g. parent 800, ratio 1.5
				// and text present give text 200, image 600 wide and 400 high, cut to MaxHeight
				// 300 if that is smaller.
				ImageTextViewWidth = ParentWidth / 4;

				if (ImageData.getText().length() > 0)
					ImageViewWidth -= ImageTextViewWidth;

				ImageViewHeight = (int) (ImageViewWidth / ImageData.getImageRatio());
				if (ImageViewHeight > MaxHeight)
					ImageViewHeight = MaxHeight;
				ImageTextViewHeight = ImageViewHeight;

				MainImageView.setScaleType(ImageView.ScaleType.FIT_END);
				MainImageTextView.setGravity(Gravity.BOTTOM);
			}
			else
			// VERTICAL_ORIENTATION:
			{
				// Vertical: image and caption both span the full width; the image height is not
				// capped by MaxHeight, and the caption wraps its content.
				ImageViewWidth = ParentWidth;
				ImageTextViewWidth = ParentWidth;
				ImageViewHeight = (int) (ImageViewWidth / ImageData.getImageRatio());
				ImageTextViewHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
				MainImageTextView.setGravity(Gravity.TOP);
			}

			if (ImageData.getText().length() > 0)
			{
				MainImageTextView.setLayoutParams(new LinearLayout.LayoutParams(ImageTextViewWidth, ImageTextViewHeight));
				Debug.Print("imageTextView " + ImageTextViewWidth + " " + ImageTextViewHeight);
				String CaptionString = ImageData.getText();
				MainImageTextView.setText(CaptionString);
				MainImageTextView.setPadding(10, 0, 2, 2);
				MainImageTextView.setVisibility(View.VISIBLE);
			}
			else
				// no caption text
			{
				MainImageTextView.setVisibility(View.GONE);
			}

			// The old bitmap is cleared before the new size is applied; the file path is kept as
			// the view's tag.
			MainImageView.setImageBitmap(null);
			MainImageView.setLayoutParams(new LinearLayout.LayoutParams(ImageViewWidth, ImageViewHeight));
			if (ImageData != null)
			{
				MainImageView.setImageBitmap(ImageData.getBitmap());
				MainImageView.setTag(ImageData.getFilePath());
			}
			MainImageView.setVisibility(View.VISIBLE);

			Debug.Print("imagedim " + ImageViewWidth + " " + ImageViewHeight);
			Debug.Print("imageTextView " + MainImageTextView.getWidth() + " " + MainImageTextView.getHeight());
		}
		else
		{
			// Without image data only the image view is hidden; the caption view is left as it
			// was.
			MainImageView.setVisibility(View.GONE);
		}
	}
}
