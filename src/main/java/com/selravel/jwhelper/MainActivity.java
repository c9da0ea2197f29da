/*
 * Runs the reader screen: an action bar with a book-chooser button and a chapter spinner, a main
 * and a secondary book-style content view, a row of highlight keys, and a book-chooser panel that
 * slides in and out. Startup goes onCreate, then initStep2, then a one-shot layout listener that
 * calls actionOnLayoutFinished, which sizes action bar views, rebuilds highlight keys and finally
 * sets initSequenceFinished. Content is loaded by LoadContentFromCache and
 * LoadOnlineContentInCache workers, started from the chapter spinner, the book chooser, its
 * long-press dialog and search suggestions routed back through onNewIntent. State lives mostly in
 * static fields, so static helpers reach views through the last created activity, and adapters
 * survive a rotation through AppStateData. manageLoadingView keeps a synchronized job list whose
 * status texts become the options menu's loading title.
 */
package com.selravel.jwhelper;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selravel.jwhelper.ChapterData.BookLinkData;
import com.selravel.jwhelper.ChapterData.UserStyles;
import com.selravel.jwhelper.bookstyleView.BaseBookstyleAdapter;
import com.selravel.jwhelper.bookstyleView.BaseContentImageAdapter;
import com.selravel.jwhelper.bookstyleView.BaseContentImageView;
import com.selravel.jwhelper.bookstyleView.BookStyleView;
import com.selravel.jwhelper.bookstyleView.HighLightMode;
import com.selravel.jwhelper.bookstyleView.UserNoteDialog;
import com.selravel.jwhelper.bookstyleView.bookstyleListView;
import com.selravel.jwhelper.datatypes.MediaData;
import com.selravel.jwhelper.settings.SettingsActivity;
import com.example.bibel.R;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own click listener (profile softkeys, book button), touch listener (highlight keys),
 * item listener (chapter spinner) and default uncaught exception handler for every thread.
 */
public class MainActivity extends Activity implements 
		OnClickListener, OnTouchListener,
		OnItemSelectedListener, UncaughtExceptionHandler{
	public static final String APPDATE = "2014-01-08";
	public static final String APPVERION_NAME = "0.1.6.1";
	public static final Integer APPVERION_CODE = 161;
	
	/**
	 * When true, onCreateOptionsMenu adds two extra menu items.
	 */
	public static final Boolean DebugMode = false;
	
	/**
	 * Set in onCreate to the newest instance; every static helper here resolves views through it,
	 * so none may run before the first onCreate.
	 */
	public static Activity activity;
	private boolean firstInit = true; //true on first start, false if activity is recreated (e.g. after rotation)

	/**
	 * Handler that was installed before this activity; uncaughtException hands each crash on to
	 * it.
	 */
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	/**
	 * Created in onCreate on the UI thread, so runnables posted to it show toasts there; null
	 * until then, in which case showUiMessage does nothing.
	 */
	private static Handler mToastHandler;
	/**
	 * Starts true; only onCreate clears it, and only when a base path exists and no cache check is
	 * pending.
	 */
	public boolean mCancelUserInputBlocked = true;  //if true all touch input is dropped
	
	/**
	 * Written by updateHighlightModeViews; onTouch compares it with the released key's tag to tell
	 * a second tap on the same key from a tap on another key.
	 */
	public static Integer lastHighlightMode = -1; //last highlight mode, used to detect a repeated touch on the same key

	protected static float ContentMainCurrentTextSize = 18;
	protected static float ContentSecondaryCurrentTextSize = 18;
	
	//is set to invalid always when a new chapter is loaded, to prevent old chapter to be loaded automatically
	public static Boolean ContentInvalid = true;
	
    public final static String INTENT_ACTION_SHOW = "com.mex.jwhelper.show";
    public final static String INTENT_DATA_CHAPTER = "com.mex.jwhelper.chapter";
    public final static String INTENT_DATA_BOOKNAME = "com.mex.jwhelper.bookname";
    public final static String INTENT_DATA_SUBBOOKNAME = "com.mex.jwhelper.subbookname";


    /**
     * Compared with equals in getBookStyleView, so any Integer with value 1000 selects the main
     * view and 1001 the secondary one.
     */
    public static final Integer BOOKSTYLE_CONTENT_MAIN = 1000; // id to specify which content should be loaded 
    public static final Integer BOOKSTYLE_CONTENT_SEC = BOOKSTYLE_CONTENT_MAIN + 1; // id to specify which content should be loaded 

    /**
     * Used by the long-press dialog to resolve group and child rows, and by hideBookChooser to
     * snapshot its states; handed to the next instance through AppStateData.
     */
    protected static bookchooserExpandableListViewAdapter BookChooseAdapter = null;
    /**
     * onItemSelected reads chapters from this static adapter, not from the spinner's own adapter.
     */
    protected static chapterChooserAdapter ChapterChooseAdapter = null;
    
    /**
     * Assigned in initStep2; onTouch and onItemSelected rely on it being set.
     */
    public static bookstyleListView listViewMain; //current listview to use 
    
    public static Parcelable bookChooseViewState = null;
    /**
     * Filled by hideBookChooser with the adapter's custom states each time the chooser is hidden.
     */
    protected static Object bookChooserStates;
    /**
     * Null until initStep2 runs, which a missing base path or a pending cache check skips.
     */
    protected static Spinner chapterChooser;

	/**
	 * True while manageLoadingView holds at least one job; onPrepareOptionsMenu shows or hides the
	 * loading group from it.
	 */
	protected static Boolean LoadingViewVisible=false;
	
	/**
	 * False from onCreate until the first layout pass ends in actionOnLayoutFinished; until then
	 * status updates do not invalidate the options menu.
	 */
	protected static Boolean initSequenceFinished = false;

    /**
     * Three outcomes: no base path leaves input blocked and views unwired; a pending cache check
     * starts checkCacheFiles and blocks input; otherwise input is unlocked and initStep2 wires the
     * screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Debug.Print("onCreate");
        super.onCreate(savedInstanceState);
        
        // The previous handler is kept so uncaughtException can hand the crash on after logging.
        // Without that hand-off, the platform's normal crash handling would not run.
        // handleIntent runs onCreate again on a restart, when this activity is the handler already.
        if (Thread.getDefaultUncaughtExceptionHandler() != this)
        	defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the default handler for all threads, so any uncaught exception is logged by
        // this activity first.
        Thread.setDefaultUncaughtExceptionHandler(this);
        // Reset on every create, including the one triggered from handleIntent, so menu
        // invalidation waits for the new layout pass.
        initSequenceFinished = false;
        activity = this;
        // A Handler made without a looper argument binds to the creating thread's looper, here the
        // main thread.
        mToastHandler = new Handler();
        setContentView(R.layout.activity_main);
        
        System.out.println("1 " + initSequenceFinished + " " + ChapterChooseAdapter);

        // Also snapshots the chooser adapter's states when an adapter already exists.
        hideBookChooser(); //otherwise it will be visible for a half sec on start 
        
        //skip initialisation if base path is not set
        boolean skipInitNextStep=false;
        // Nothing else is initialised in this branch; input stays blocked until another part of
        // the app supplies the path.
        if(ReaderWriterRoutines.getBasePath() == null){
        	Debug.Print("no basepath set, wait for input");
        	mCancelUserInputBlocked = true;
        }else{
			AppSettingsRoutines appSettings = new AppSettingsRoutines();
			AppSettingsRoutines.AppConfig appConfig = appSettings.getAppConfigFromFile();
        
        	// While the cache check runs, initStep2 is not called, so the screen stays unwired and
        	// input stays blocked.
        	if(appConfig.cacheFilesCheckNeeded){
        		Debug.Print("appConfig.cacheFilesCheckNeeded " + appConfig.cacheFilesCheckNeeded);
        		skipInitNextStep = true;

        		HelperRoutines.checkCacheFiles(this);
        	}
			
	        if(!skipInitNextStep){
	        	mCancelUserInputBlocked = false; //unlock all input

	        	initStep2(appConfig);
	        }else{
	        	Debug.Print("skip Init");
	        	mCancelUserInputBlocked = true; //block all input
	        }
        }
    }

    //disable all inputs while blocked
    @Override
	public boolean dispatchTouchEvent(MotionEvent pEvent)
	{
		// While blocked, every touch event (down, move and up each count) posts a wait message and
		// is reported as consumed; children never see it.
		boolean retVal;
		
		if(!mCancelUserInputBlocked){
			retVal = super.dispatchTouchEvent(pEvent);
		}else{
			showUiMessage(getResources().getString(R.string.error_wait_until_finished));
			// Equals true in this branch, so the blocked event counts as handled.
			retVal = mCancelUserInputBlocked;
		} 
		
		return retVal;
	}
    
    
    /*
     * second init step, sets up views and restores state after rotation
     */
    private void initStep2(AppSettingsRoutines.AppConfig appConfig){
    	// Needs the loaded app config; wires the softkeys and action bar, restores adapters after
    	// a rotation or opens the book chooser on a fresh start, and defers size-dependent work
    	// until the first layout.
    	Debug.Print("initStep2");
		// The three profile keys stay invisible here; nothing in this class makes them visible
		// again.
		int visibility = View.INVISIBLE;
    	//set Invisible as long as setHighLightKeys not called (may take some time)
    	TempButton = (Button)findViewById(R.id.Softkey_Profil_1);
    	TempButton.setOnClickListener(this); 
    	TempButton.setVisibility(visibility);
    	TempButton = (Button)findViewById(R.id.Softkey_Profil_2);
    	TempButton.setOnClickListener(this); 
    	TempButton.setVisibility(visibility);
    	TempButton = (Button)findViewById(R.id.Softkey_Profil_3);
    	TempButton.setOnClickListener(this); 
    	TempButton.setVisibility(visibility);

		// The action bar shows a custom layout holding the book button and the chapter spinner,
		// with the home icon hidden.
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.actionbar_main_navigation);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowHomeEnabled(false);
        TempButton = (Button)actionBar.getCustomView().findViewById(R.id.Button_Choose_Book);
        TempButton.setOnClickListener(this);
        
        // The spinner in the action bar layout must be a CustomSpinner or this cast throws.
        chapterChooser = (CustomSpinner)actionBar.getCustomView().findViewById(R.id.Spinner_ChapterChooser);

        //do this after screen rotation to prevent twice loading
        AppStateData appStateData=(AppStateData)getLastNonConfigurationInstance();
    	// Non-null only when the previous instance returned an AppStateData from
    	// onRetainNonConfigurationInstance, as on rotation. Its fields are static, so the values
    	// read here are the class-wide ones.
    	if(appStateData != null){
    		Debug.Print("old activity");
    		// Cleared so actionOnLayoutFinished skips the environment check on a recreated
    		// activity.
    		firstInit = false;

        	if(appStateData.bookChooserAdapter != null)
        		appStateData.bookChooserAdapter.activity = this;
    		// The listener is detached first so attaching the retained adapter does not fire
    		// onItemSelected and reload the chapter; it is attached again further down.
    		chapterChooser.setOnItemSelectedListener(null);
    		chapterChooser.setAdapter(appStateData.ChapterChooserAdapter);

    		CustomExpandableListView bookChooser = (CustomExpandableListView)findViewById(R.id.ListView_BookChooser);
    		bookChooser.setAdapter(appStateData.bookChooserAdapter);
    		
    		// Restores the chooser panel's previous visibility, undoing the hide done in onCreate.
    		findViewById(R.id.Ref_Layout_Bookchooser).setVisibility(appStateData.bookChooserVisible);
    	}else{
    		Debug.Print("new activity");
			// On a fresh start the chooser opens and, having no adapter yet, starts loading the
			// book list.
			showBookChooser();
		}
    	
		// Cached statically so onTouch and onItemSelected need no lookup.
		listViewMain = ((BookStyleView)findViewById(R.id.ContentMain_BookStyleView)).getListView();  //for faster access
		// The linked view's inner views carry the same ids as the main view's, so only the main view's state is kept over a turn.
		findViewById(R.id.ContentSecBookStyleView).setSaveFromParentEnabled(false);

    	//set Config
		UserNoteDialog.dialogUserNoteMarginX_Landscape = appConfig.userNoteDialog_Land_PosX;
		// Margins of the user note dialog for each orientation are copied from the app config into
		// static fields.
		UserNoteDialog.dialogUserNoteMarginY_Landscape = appConfig.userNoteDialog_Land_PosY;
		UserNoteDialog.dialogUserNoteMarginX_Portrait = appConfig.userNoteDialog_Port_PosX ;
		UserNoteDialog.dialogUserNoteMarginY_Portrait = appConfig.userNoteDialog_Port_PosY ;
		BookStyleView.mBookStyleConfig.setBaseTextSize(appConfig.bookStyleViewTextSize, false);
		// The spinner stays hidden until an adapter exists, which on a fresh start means until a
		// book's chapters are loaded.
		if(chapterChooser.getAdapter() == null)
			chapterChooser.setVisibility(View.GONE);
		else
			chapterChooser.setVisibility(View.VISIBLE);

    	chapterChooser.setOnItemSelectedListener(this);
    	
    	System.out.println("2");
        
        // The main view is given a wide and a high image view, one per orientation layout.
        BookStyleView mainBookStyleView = (BookStyleView)findViewById(R.id.ContentMain_BookStyleView);

    	//add image views to main book view
    	mainBookStyleView.addContentImageView((BaseContentImageView)findViewById(R.id.ContentImageLandscapeView), BaseContentImageAdapter.RATIO_WIDE);
    	mainBookStyleView.addContentImageView((BaseContentImageView)findViewById(R.id.ContentImagePortraitView), BaseContentImageAdapter.RATIO_HIGH);
    	
    	System.out.println("2.5");
    	 	
    	System.out.println("2.7");

    	System.out.println("4");
        
        // Widths are 0 before layout, so sizing waits for the first global layout of
        // ContentMain_Layout. The listener removes itself, so it runs once per initStep2.
        ViewTreeObserver vto = findViewById(R.id.ContentMain_Layout).getViewTreeObserver(); //ContentMain_Layout fill_parent used
        System.out.println("5" + vto);
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
	        public void onGlobalLayout() {
	        	System.out.println("onGlobalLayout");
	        	// The -1 passed here is not read by actionOnLayoutFinished.
	        	actionOnLayoutFinished(-1);
	        	findViewById(R.id.ContentMain_Layout).getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        }
	    });
    }       
    
    /**
     * In landscape the chapter spinner takes the content column's width and the book button the
     * left column's width; in portrait only the button is resized. When the main view already has
     * an adapter, as after rotation, the highlight keys are rebuilt, list state restored and the
     * linked view re-pointed.
     */
    protected void actionOnLayoutFinished(Integer ViewId) {
        //set highlight mode buttons and actionbar spinner size
        System.out.println("rearrange " + MainActivity.activity);
        
        ActionBar actionBar = MainActivity.activity.getActionBar();
		Spinner chapterChooser = (Spinner)actionBar.getCustomView().findViewById(R.id.Spinner_ChapterChooser);
        Button button = (Button)actionBar.getCustomView().findViewById(R.id.Button_Choose_Book);

    	MainActivity.activity.getWindowManager().getDefaultDisplay().getRotation();

		ViewGroup.LayoutParams params;
        // Works with the measured views, not the screen size, so widths follow the layout's own
        // columns.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
    		//view-width, not full screen width!!
			params = chapterChooser.getLayoutParams();
			params.width = MainActivity.activity.findViewById(R.id.ContentMain_Layout).getWidth();
			System.out.println("width " + params.width + " " + chapterChooser);
			chapterChooser.setLayoutParams(params);
			params = button.getLayoutParams();
			params.width = MainActivity.activity.findViewById(R.id.Land_Left_Layout).getWidth();
			System.out.println("width " + params.width);
			button.setLayoutParams(params);
			button.getBackground().invalidateSelf(); //to apply new background, not strechd
			button.invalidate();

        	Debug.Print("ORIENTATION_LANDSCAPE");
		}
    	else{
    		// Portrait sizes only the book button, to the upper left column; the spinner keeps its
    		// layout width.
    		System.out.println("hochkant " + button);
			params = button.getLayoutParams();
			params.width = MainActivity.activity.findViewById(R.id.Port_LayoutUpperLeft).getWidth();
			button.setLayoutParams(params);
    	}
    	
    	// Local lookup that shadows the static field of the same name.
    	bookstyleListView listViewMain = ((BookStyleView)MainActivity.activity.findViewById(R.id.ContentMain_BookStyleView)).getListView();

    	// User note dialogs are attached to this instance's root layout.
    	listViewMain.setUserNoteDialogParentView((ViewGroup)MainActivity.activity.findViewById(R.id.Main_Root_Layout));

        BaseBookstyleAdapter adapter = listViewMain.getAdapter();
    	// No adapter means nothing was loaded yet, so no keys are built and no state restored.
    	if(adapter != null){
            MainActivity.initHighlightModeViews(adapter.getUserStyles());
            listViewMain.restoreState();

            // A non-null linked view belongs to the destroyed instance; it is replaced with this
            // instance's secondary view.
            if(adapter.getLinkedBookView() != null){
                adapter.setLinkedBookView((BookStyleView)MainActivity.activity.findViewById(R.id.ContentSecBookStyleView));
            }
    	}

		// Only the first start of this instance runs the environment check; rotations skip it.
		if(firstInit){
	   		Debug.Print("firstInit");
	   	
			HelperRoutines.checkEnvironment(this);
		}
         System.out.println("rearrange finished");

        initSequenceFinished = true; //first init of views finished
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	Debug.Print("onNewIntent");
    	    handleIntent(intent);
    }
    
    
    /**
     * Handles ACTION SEARCH
     * For normal opening with launcher with no extra intent the intent action will be null
     *
     */
    private boolean handleIntent(Intent intent) {
    	// A null action, as from the launcher, re-runs onCreate(null), which rebuilds the whole
    	// screen. The returned flag is not read by onNewIntent.
    	Debug.Print("handleIntent android.intent.action.SEARCH " + intent.getAction());
        boolean keepIntent = false;
        if (intent.getAction()==null) {
        	onCreate(null); // start default view  
        	keepIntent = true;
        }else{

	    	// No return follows finish, so the SEARCH check below still runs and simply fails for
	    	// this action.
	    	if(intent.getAction().equals("EXIT_APP")){
	    		finish();
	    	}
	    	// Expects the data URI to read "bookLink" and the extra data key to hold the link
	    	// string, as built by onQueryTextSubmit from a suggestion row.
	    	if(intent.getAction().equals(Intent.ACTION_SEARCH)){
		        Bundle bundle = intent.getExtras();
		    	Debug.Print("ACTION_VIEW "+ intent.getData().toString());
		
				if(intent.getData().toString().equals("bookLink") == true){
					String bookLinkString = (String)bundle.get(SearchManager.EXTRA_DATA_KEY);
					Debug.Print("bookLinkString " + bookLinkString);
			    	// The link string is split into book, subbook and chapter names by
			    	// BookLinkData.
			    	BookLinkData bookLinkData = new BookLinkData(bookLinkString, BookLinkData.LINKDATATYP_BOOKLINK_FROMSTRING);
					
					LoadContentFromCache worker = new LoadContentFromCache(MainActivity.activity);
			        worker.Book2Load = bookLinkData.LinkedBookName;
			        worker.SubBook2Load = bookLinkData.LinkedSubBookName;
			        worker.Chapter2Load = bookLinkData.LinkedChapterName;
					// The subbook name must be numeric: it is parsed to look up the full book
					// name, so a subbook "43" with chapter "3" gives that book's full name
					// followed by " 3"; a non-numeric name throws NumberFormatException.
					worker.printableCaption = BibleStringParser.getFullBiblebookName(Integer.parseInt(bookLinkData.LinkedSubBookName)) + " " + bookLinkData.LinkedChapterName;
			        // Step 1 of the automatic content fill; the worker takes it from there.
			        worker.execute(LoadContentFromCache.ACTION_FILL_CONTENTAUTO_STEP_1);
				}
	    	}
        }

        return keepIntent;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenuInfo menuInfo) {
    	if(view.getId() == R.id.ListView_BookChooser){
    		CustomExpandableListView v = (CustomExpandableListView)view;
    		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)menuInfo;
    		
    		int[] location = new int [2];
    		v.getLocationOnScreen(location);
			
    		// For a group row the packed child is -1, so group 2 child -1 reloads the book list
    		// while group 2 child 0 reloads that one subbook.
    		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        	int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        	int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
        	System.out.println("create options " + type + " " + group + " " + child);
    		final Dialog dialog = new Dialog(activity);
    		// Turn on "Dialog without Title"
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		dialog.setContentView(R.layout.dialog_bookchosser_item_longclick);
    		
    		android.view.WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
    		wmlp.gravity = Gravity.TOP | Gravity.LEFT;
    		// Screen coordinates of the list place the dialog, since gravity is top-left.
    		wmlp.x = location[0];
    		wmlp.y = location[1];
    		wmlp.width =WindowManager.LayoutParams.WRAP_CONTENT;   //to prevent match parent
    		dialog.getWindow().setAttributes(wmlp);
    		
            TextView dialogText = (TextView) dialog.findViewById(R.id.dialogBC_ItemReloadIssue);
            // The second text view in the layout only closes the dialog.
            TextView ButtonClose = (TextView) dialog.findViewById(R.id.dialogUserNoteButtonAdd);
        	ButtonClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
		            dialog.dismiss();
					}
        		});
    		
	        // Child row: reloading downloads that subbook again using the group's and child's
	        // internal names; group and child are captured by the listener.
	        if(child != -1){
	        	dialogText.setTag(BookChooseAdapter.getChild(group, child));

	            dialogText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(v.getId()==R.id.dialogBC_ItemReloadIssue){
							MediaData data = (MediaData) v.getTag();
							System.out.println("reload issue " + data);
							BookChooseAdapter.getGroup(group).getInternalNameString(); 
					    	loadSubbookInCache(
					    			BookChooseAdapter.getGroup(group).getInternalNameString(),
					    			BookChooseAdapter.getChild(group, child).getInternalNameString());
						}
						dialog.dismiss();
					}
        		});
	    	}else{
	        	// Group row: reloading fetches the list of available books again, regardless of
	        	// which group was pressed.
	        	dialogText.setTag(BookChooseAdapter.getGroup(group));

	        	dialogText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(v.getId()==R.id.dialogBC_ItemReloadIssue){
							MediaData data = (MediaData) v.getTag();
							System.out.println("reload group " + data);
							
	        		    	LoadOnlineContentInCache worker = new LoadOnlineContentInCache(MainActivity.activity);
	        		    	worker.execute(LoadContentFromCache.ACTION_GET_AVAILABLE_BOOKS);
						}
						dialog.dismiss();
					}
        		});
	        }
	        
            dialog.show();
    	}
    }

    /**
     * All fields are static, so every instance shares them; the object returned to the system is
     * only a carrier.
     */
    static class AppStateData{
    	public static int userNoteDialogVisiblity;
		public static chapterChooserAdapter ChapterChooserAdapter;
		public static bookchooserExpandableListViewAdapter bookChooserAdapter;
		public static int bookChooserVisible;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        AppStateData appStateData = new AppStateData();
    	// chapterChooser is set up by initStep2, which a first start or a pending cache check skips.
    	appStateData.ChapterChooserAdapter = chapterChooser != null ? (chapterChooserAdapter)chapterChooser.getAdapter() : null;
    	appStateData.bookChooserAdapter = BookChooseAdapter;
    	appStateData.bookChooserVisible = findViewById(R.id.Ref_Layout_Bookchooser).getVisibility();
    	View dialogUserNoteView = findViewById(R.id.Main_Root_Layout);
    	
    	Debug.Print("save STate " + dialogUserNoteView);
        return appStateData;
    }  
    
    /**
     * The loading item's title is the first job's status plus, if non-empty, the second on a new
     * line, for example "Loading A" and "Parsing B" give "Loading A\nParsing B"; later jobs are
     * not shown.
     */
    public boolean onPrepareOptionsMenu (Menu menu){
    	//set status loading view
    	MenuItem item = menu.findItem(R.id.item1);
    	//get first line
    	String Text = manageLoadingView.getJobStatusString(0);
    	String secondLine = manageLoadingView.getJobStatusString(1);
    	//check for second line
    	if(secondLine.length()>0)
    		Text += ("\n" + secondLine);
        item.setTitle(Text);
        
		// The whole loading group is shown only while manageLoadingView has jobs.
		menu.setGroupVisible(R.id.ActionBar_LoadingView, LoadingViewVisible);

        super.onPrepareOptionsMenu(menu);
        return true;
    }
    
    /**
     * Returns the main view for 1000, the secondary for 1001 and null for any other id; needs
     * activity to be set.
     */
    public static BookStyleView getBookStyleView(Integer ViewId){
		if(ViewId.equals(BOOKSTYLE_CONTENT_MAIN)){
	        return (BookStyleView)activity.findViewById(R.id.ContentMain_BookStyleView);
		}else if(ViewId.equals(BOOKSTYLE_CONTENT_SEC)){
	        return (BookStyleView)activity.findViewById(R.id.ContentSecBookStyleView);
		}else
			return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.OptionsMenuItemTest:{
        	System.out.println("test clicked");
        	break;
        	}
        case R.id.OptionsMenuItemClearAll:{
        	System.out.println("nothing done");
        	break;
        	}
        case R.id.OptionsMenuItemReloadBible:{
			// Only deletes the cached bible directory; no load is started here.
			ReaderWriterRoutines.removeDir(ReaderWriterRoutines.getFilePath_BookDir("bible", true));
			
        	break;
        	}
    	case R.id.OptionsMenuItemSettings: {
    		Intent i = new Intent(getBaseContext(), SettingsActivity.class);
    		startActivity(i);
    		break;
    	}
      }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actionbar_main, menu);

        if(DebugMode){
	        menu.add(0, R.id.OptionsMenuItemTest, Menu.NONE, "nothing");
	        menu.add(0, R.id.OptionsMenuItemClearAll, Menu.NONE, "delete wt-study issues");
        }
        menu.add(0, R.id.OptionsMenuItemSettings, Menu.NONE, R.string.menu_settings);
                
    	SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final MenuItem searchItem = menu.findItem(R.id.search);

        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        searchView.setIconifiedByDefault(true);
        
        searchView.setOnQueryTextListener(getOnQueryTextListener(menu));
        
        //put activity into search intent
        searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
        
        // A suggestion click collapses the search item and returns false, so the SearchView still
        // sends its own intent for that suggestion.
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			
			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}
			
			@Override
			public boolean onSuggestionClick(int position) {
				searchItem.collapseActionView();
				return false;
			}
		});
        
        return true;
    }
	/**
	 * The menu is captured so each callback can find the search view again.
	 */
	protected SearchView.OnQueryTextListener getOnQueryTextListener(final Menu menu){
		return new SearchView.OnQueryTextListener() {
            
            @Override
            public boolean onQueryTextChange(String newText) {
            	//type of form: John 3:
            	boolean setCharForeground=false;
            	// Texts of up to 3 characters are ignored and return false.
            	if(newText != null && newText.length() > 3){
            		Debug.Print("Text " + newText);
            		SearchView searchView = (SearchView)menu.findItem(R.id.search).getActionView();
            		searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);

					BibleStringParser bibleStringParser;
					// The parser is reused from the view's tag only when the tag is exactly a
					// BibleStringParser, so its state carries across keystrokes.
					if(searchView.getTag()!= null && searchView.getTag().getClass() == BibleStringParser.class){
						bibleStringParser = (BibleStringParser)searchView.getTag();
						bibleStringParser.replaceRawString(newText);
					}
					else
						bibleStringParser = new BibleStringParser(newText);
					

					// Colouring only happens when the text ends in '.', ' ' or ':', i.e. when a
					// part of a reference looks complete.
					if(newText.endsWith(".") || newText.endsWith(" ") || newText.endsWith(":")){

						// Until the parser reports a book, the book part up to getBookEndIndex is
						// coloured green and the parser is stored for the next keystroke.
						if(bibleStringParser.bookFound() == false){
							int bookEnd = bibleStringParser.getBookEndIndex();
							if(bookEnd>=0){
								Debug.Print("getQuery1" + searchView.getQuery());
								Spannable text = (Spannable) searchView.getQuery(); // the query's own text, so the colour shows
								text.setSpan(new ForegroundColorSpan(Color.GREEN),0,bibleStringParser.getBookEndIndex(),0);
								
								setCharForeground=true;
							}
							searchView.setTag(bibleStringParser);
							
							
						}else{
							// Once a book is found, the chapter part up to getChapterEndIndex is
							// coloured; a negative index means nothing to colour.
							Debug.Print("search chapter");
							int chapterEnd = bibleStringParser.getChapterEndIndex();
							if(chapterEnd>=0){ 
								Spannable text = (Spannable) searchView.getQuery(); // the query's own text, so the colour shows
								text.setSpan(new ForegroundColorSpan(Color.GREEN),0,bibleStringParser.getChapterEndIndex(),0);

								setCharForeground=true;
							}
						}
						// Any text ending in one of the three characters returns true, whether or
						// not a span was set.
						setCharForeground=true;
					}
				}

            	return setCharForeground;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
            	Debug.Print("query submit");
				
				MenuItem searchItem = menu.findItem(R.id.search);
				if(searchItem != null)
					searchItem.collapseActionView();

                SearchView searchView = (SearchView) searchItem.getActionView();

				CursorAdapter cursorAdapter = (CursorAdapter)searchView.getSuggestionsAdapter();
				// return a cursor for the 1st element  
				if(cursorAdapter != null && cursorAdapter.getCount()>0){
					// The first suggestion row stands for the whole query; with no rows the submit
					// does nothing further.
					Cursor cursor = (Cursor) cursorAdapter.getItem(0);
					int index = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
	  				 Debug.Print("suggest gest " + cursor.getString(index));
	
					Intent intent = new Intent(Intent.ACTION_SEARCH);
		    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		// Intent data and extra data are taken from the suggestion's columns, matching
		    		// what handleIntent expects.
		    		String data = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
	
					Uri dataUri = Uri.parse(data);
	
					intent.setData(dataUri);
					intent.putExtra(SearchManager.EXTRA_DATA_KEY, cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
		    		
		    		// The explicit component keeps the intent on this activity, which receives it
		    		// through onNewIntent.
		    		intent.setComponent(MainActivity.activity.getComponentName()); //only allow intent to this component
		    		startActivity(intent);
				}
		        
    			return true;
            }

        };

    }
	/**
	 * The listener is removed while the text is set, so this class's change and submit callbacks
	 * do not run for it, and a fresh listener is attached afterwards.
	 */
	protected void changeQuery(Menu menu, SpannableString text, boolean submit) {
		SearchView searchView = (SearchView)menu.findItem(R.id.search).getActionView();
		searchView.setOnQueryTextListener(null); //disable listener, don't close on change

		Debug.Print("getQuery" + searchView.getQuery());
		searchView.setQuery(text, submit);
		searchView.setOnQueryTextListener(getOnQueryTextListener(menu));
	}

    
	/**
	 * get string from ressource id and show message to ui
	 * @param ressourceId
	 */
	public static void showUiMessage(int ressourceId){
		// Needs activity to be set to resolve the string.
		showUiMessage(activity.getResources().getString(ressourceId));
	}
	
	/**
	 * Posting through the main-thread handler lets any thread call this; the toast length 1 is
	 * Toast.LENGTH_LONG.
	 */
	public static void showUiMessage(final String text){
		if(mToastHandler == null)
			return;
				
		// post a runnable to the handler with 1ms delay, to run in ui thread
		mToastHandler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	Toast toast = Toast.makeText(MainActivity.activity, text, 1);
				toast.show();
		    }
		 }, 1);
	}


    @Override
    public void onResume() {
        super.onResume();
    	Debug.Print("onResume");
        
    }
    @Override
    protected void onPause() {
    	Debug.Print("onPause");
    	BookStyleView listViewMain = ((BookStyleView)findViewById(R.id.ContentMain_BookStyleView));
    	if(listViewMain != null && listViewMain.getAdapter() != null){
	    	Debug.Print("onPause2 " + listViewMain.getAdapter());
	    	
	    	// Only when the main view shows content, since highlighting needs an adapter.
	    	BookStyleView.highLightMode.stopHighLightMode();
    	}

    	//check if Config unsaved, to write to file
    	if(AppSettingsRoutines.configChanged || BookStyleView.mBookStyleConfig.unsavedData()){
	    	Debug.Print("Appconfig changed, write to file...");
			AppSettingsRoutines appSettings = new AppSettingsRoutines();
			// The config is re-read from the file, so only the text size may change here and other
			// settings keep their stored values.
			AppSettingsRoutines.AppConfig appConfig = appSettings.getAppConfigFromFile();
			// The float base size is truncated, so 18.7 is stored as 18.
			if(appConfig.bookStyleViewTextSizeRememberLast)
				appConfig.bookStyleViewTextSize = (int)BookStyleView.mBookStyleConfig.getBaseTextSize();
			appSettings.generateAppConfigFile(appConfig);
    	}

		super.onPause();
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();

        
    }
    
    //write to log and pass exception to default exception handler
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Debug.Print("caught excep");
		Debug.Print(thread.toString() + "\n\n" + ex.getMessage());
		Debug.SaveLog(thread.toString() + "\n\n" + Log.getStackTraceString(ex));
		
		defaultExceptionHandler.uncaughtException(thread, ex);
	}

    /**
     * Hides the chooser, clears the main view when it shows the same subbook so the new download
     * replaces it, then starts the online worker.
     */
    protected static void loadSubbookInCache(String Book, String SubBook){
        hideBookChooser(); //hide as fast as possible, otherwise nothing appears to happen
        
    	//clean up
		BookStyleView view =getBookStyleView(BOOKSTYLE_CONTENT_MAIN);
		
		// TextUtils.equals treats two nulls as equal, so a view with no subbook name also gets
		// cleared when SubBook is null.
		if(TextUtils.equals(view.getCurrentSubBookName(), SubBook)) //clear view if old displayed content will load again
	    	view.setAdapter(null);
		
	  	Debug.Print("load in cache: " + Book + " " + SubBook);
        LoadOnlineContentInCache worker = new LoadOnlineContentInCache(activity);
        worker.Book2Load = Book;
        worker.SubBook2Load = SubBook;

        worker.execute(LoadContentFromCache.ACTION_GET_WOL_CONTENT);
    }
    /**
     * Reads from the cache instead of downloading; the worker fills the chapter spinner for the
     * chosen book and subbook.
     */
    protected static void loadSubbook(String Book, String SubBook){
        hideBookChooser(); //hide as fast as possible, otherwise nothing appears to happen
        
        LoadContentFromCache worker = new LoadContentFromCache(MainActivity.activity);
        worker.Book2Load = Book;
        worker.SubBook2Load = SubBook;
        
        //fill spinner with the chapters of the book
        worker.execute(LoadContentFromCache.ACTION_FILL_CHAPTERCHOOSER);
    }

    /**
     * Fades both content views out over 500 ms, clears them at the end, then fades them in over
     * 400 ms.
     */
    public static void clearContentViews(){
    	System.out.println("clear content views ");
    	final Animation fadeOut = new AlphaAnimation(1,0);
    	fadeOut.setDuration(500);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				
				//check if old view must be fadeout
        		if(ContentInvalid)
        			MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN).setAdapter(null); //clear old data, View only visible after new data load
        		MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_SEC).setAdapter(null); //secondary clear allways
        		
        		Animation fadeIn = new AlphaAnimation(0,1);
        		fadeIn.setDuration(400);
        		
            	startContenViewAnimations(fadeIn);
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
		});
        
    	startContenViewAnimations(fadeOut);
    }

    //start animation for all content views, to have same behavior for all
    public static void startContenViewAnimations(Animation animation){
		// Both views get the same Animation instance, so they run in step and its listener fires
		// once.
		MainActivity.activity.findViewById(R.id.ContentSecBookStyleView).startAnimation(animation);
		MainActivity.activity.findViewById(R.id.ContentMain_Layout).startAnimation(animation);
    }
    /**
     * Slides the panel down from 1000 px above while fading in, both over 200 ms, and starts
     * loading the book list if the list has no adapter.
     */
    public static void showBookChooser(){

       	Debug.Print("show Bookchoose " + BookChooseAdapter);
    	
    	AnimationSet set = new AnimationSet(true);

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(200);
        set.addAnimation(fadeIn);
      
        TranslateAnimation slide = new  TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -1000, Animation.ABSOLUTE, 0.0f);
    	slide.setDuration(200);
    	set.addAnimation(slide);

    	View bookChooseLayout = activity.findViewById(R.id.Ref_Layout_Bookchooser);
    	bookChooseLayout.setAnimation(set);
    	bookChooseLayout.setVisibility(View.VISIBLE);

    	CustomExpandableListView bookChooserLayout = ((CustomExpandableListView)MainActivity.activity.findViewById(R.id.ListView_BookChooser));
        
	    if(bookChooserLayout.getAdapter() == null){
         	// Asks a worker to fill the book chooser from the cache.
         	reloadBookChooser();
         }
    }
    
    public static void reloadBookChooser(){
    	LoadContentFromCache worker = new LoadContentFromCache(MainActivity.activity);
        worker.execute(LoadContentFromCache.ACTION_FILL_BOOKCHOOSER);
    }

    /**
     * The fade starts after 100 ms and lasts 300 ms, so it ends with the 400 ms upward slide.
     * Visibility is set to GONE at once; the attached animation plays the exit.
     */
    public static void hideBookChooser(){
       	AnimationSet set = new AnimationSet(true);
      
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setStartOffset(100);
        fadeOut.setDuration(300);
        set.addAnimation(fadeOut);
        
        TranslateAnimation slide = new  TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -1000.0f);
        slide.setDuration(400);
    	set.addAnimation(slide);
    	
    	
    	View bookChooseLayout = activity.findViewById(R.id.Ref_Layout_Bookchooser);
    	bookChooseLayout.setAnimation(set);
    	bookChooseLayout.setVisibility(View.GONE);
    	
        // Snapshots the chooser adapter's custom states each time it is hidden.
        if(BookChooseAdapter != null){
        	bookChooserStates = BookChooseAdapter.getCustomStates();
        }
    }
    

    /**
     * Scratch reference reused while wiring buttons in initStep2.
     */
    Button TempButton;
	@Override
	public void onClick(View v) {
        
		((BookStyleView)findViewById(R.id.ContentMain_BookStyleView)).getListView();

		if(v.getId() == R.id.Softkey_Profil_1 || v.getId() == R.id.Softkey_Profil_2 || v.getId() == R.id.Softkey_Profil_3){
		}
		else if(v.getId() == R.id.Button_Choose_Book){
			if(findViewById(R.id.Ref_Layout_Bookchooser).getVisibility() == View.VISIBLE)
				hideBookChooser();
			else
				showBookChooser();
		}
	}


	
	@Override
	//catches every "touch", is reused for other views, so must check if the event is for MainVew 
	public boolean onTouch(View v, MotionEvent event) {
		boolean eventHandled=false;
    	BookStyleView currentBookView;

		if(((View)v.getParent()).getId() == R.id.Layout_HighlightKeys){

			if(listViewMain.getAdapter() != null){
		        currentBookView = ((BookStyleView)findViewById(R.id.ContentMain_BookStyleView));
				{
					eventHandled = true;
		    		if(event.getAction()==MotionEvent.ACTION_DOWN){
		    			Debug.Print("main down " + lastHighlightMode + " " + v.getId());
		    			// startHighLightMode and keyTouchStart overwrite lastHighlightMode, so the
		    			// value from before the touch is saved and put back for the tap test on
		    			// release.
		    			int lastMode = lastHighlightMode;  //workaround for keyTouchStart and startHighLightMode setting lastHighlightMode = TouchStart 
		    			BookStyleView.highLightMode.startHighLightMode((Integer)v.getTag());
		    			BookStyleView.highLightMode.keyTouchStart(); //set key timer
		    			lastHighlightMode = lastMode;
		    			
		    			v.setSelected(true);
		    		}else if(event.getAction()==MotionEvent.ACTION_UP){
		    			// Up returns false, while down and every other action on a key return
		    			// true, so the key keeps receiving the gesture.
		    			eventHandled = false;
		    			BookStyleView.highLightMode.keyTouchStop();

		    			Debug.Print("main up " + lastHighlightMode + " " + v.getTag());
		    			Integer clickedMode = (Integer) v.getTag();
		    			//if released in defined time
		    			if ((event.getEventTime() - event.getDownTime()) < 200) {
		    				//confirm touch interpretation 
		    				if(lastHighlightMode.compareTo(clickedMode)!=0){
				    			Debug.Print("main other");
			    				BookStyleView.highLightMode.startHighLightMode((Integer)v.getTag());
		    				}else{
				    			Debug.Print("main touch");
			    				BookStyleView.highLightMode.stopHighLightMode();
		    				}
		    			}else
		    				BookStyleView.highLightMode.stopHighLightMode();
		    			
		    		}
		    		
		    	}
			}
		}
		return eventHandled;
	}
	
	
	/*
	 * refresh all highlight keys
	 */
	public static void updateHighlightModeViews(){
    	// Marks selected only the key whose tag equals the current mode, then records that mode in
    	// lastHighlightMode for onTouch's tap test.
    	Integer highLightMode = BookStyleView.highLightMode.getCurrentMode();

		ViewGroup layout = (ViewGroup)activity.findViewById(R.id.Layout_HighlightKeys);

		// each child of this layout is a highlight key, check which one to turn off
		for (int i = 0; i < layout.getChildCount(); i++) {
		    View child = layout.getChildAt(i);

		    // Children without a tag are skipped; tagged ones must hold Integer tags for the
		    // unboxing cast.
		    if(child.getTag()!= null){
			    
			    int childTag = (int) child.getTag();
			    
			    if (childTag == highLightMode)
			    	child.setSelected(true);
			    else
			    	child.setSelected(false);
		    }
		}
        MainActivity.lastHighlightMode = (BookStyleView.highLightMode.getCurrentMode());
	}
	

	/**
	 * Rebuilds the key row: one 100 dp square key per user style, showing "T" in that style and
	 * tagged with the style id, plus a final "remove" key, so 3 styles give 4 keys.
	 */
	public static void initHighlightModeViews(UserStyles userStyles) {
		Debug.Print("init highlightmode view " + userStyles.size());
		ViewGroup layout = (ViewGroup)activity.findViewById(R.id.Layout_HighlightKeys);
		
		// One LayoutParams object is shared by every key added below.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(convertDpInPx(100), convertDpInPx(100));
		
		layout.removeAllViews();

		Button softKey;
		Debug.Print("userStyles "  + userStyles.size());
		for (int styleIdx = 0; styleIdx < userStyles.size(); styleIdx++) {
			// Inflated without a parent, so the layout's own root params are dropped and the
			// shared params apply at addView.
			softKey = (Button) LayoutInflater.from(activity).inflate(R.layout.softkey_highlight, null);
			softKey.setText(userStyles.getUserStylesValue(styleIdx).applyStyleProperties("T", 0, 1));
			
			softKey.setTextSize(25);
	        softKey.setGravity(Gravity.LEFT);
	        softKey.setGravity(Gravity.TOP);
	        softKey.setPadding(10, 10, 10, 10);

			// The tag carries the style id that onTouch passes to startHighLightMode.
			softKey.setTag(userStyles.getUserStylesId(styleIdx));

			softKey.setOnTouchListener((OnTouchListener)activity);
			
			layout.addView(softKey, params);
		}
		softKey = (Button) LayoutInflater.from(activity).inflate(R.layout.softkey_highlight, null);
		// The remove key's tag is HIGHLIGHTMODE_REMOVE, so a tap starts removal like any other
		// mode.
		softKey.setTag(Integer.valueOf(HighLightMode.HIGHLIGHTMODE_REMOVE));
		softKey.setText("remove");
		softKey.setBackgroundResource(R.drawable.softbutton_bg_selector);
		softKey.setOnTouchListener((OnTouchListener)activity);
		layout.addView(softKey, params);
   	}
		
	/**
	 * Multiplies by the system display density and truncates: 100 dp at density 1.5 gives 150 px,
	 * at 1.33 gives 133 px.
	 */
	static public int convertDpInPx(int dp){ 
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View currentTextView,
			int position, long id) {
		if(ChapterChooseAdapter != null && ChapterChooseAdapter.getItem(position) != null 
				&& !ChapterChooseAdapter.getItem(position).getInternalNameString().equals(listViewMain.getCurrentChapterName())){
			// Marked invalid before the load so the fade started below clears the old chapter.
			ContentInvalid = true;

		    LoadContentFromCache worker = new LoadContentFromCache(this);
			MediaData chapterdata = ChapterChooseAdapter.getItem(position);

			worker.Book2Load=ChapterChooseAdapter.Book;
	        worker.SubBook2Load = ChapterChooseAdapter.SubBook;
	        // Concatenation with "" turns the internal name into a String.
	        worker.Chapter2Load = "" + chapterdata.getInternalNameString();
			
	        worker.execute(LoadContentFromCache.ACTION_FILL_CONTENTMAIN_BOOK_STEP_1);
	        
			clearContentViews();

			
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Tracks running jobs by integer id; duplicate ids are allowed and updated or removed
	 * together.
	 */
	public static class manageLoadingView{
		protected static class JobData{
			Integer JobId;
			/**
			 * Empty until the first status update, so a new job adds an empty line to the menu
			 * title.
			 */
			String currentStatusString = "";
			
			JobData(Integer JobId){
				this.JobId = JobId;
			}
		}
		/**
		 * Each single call is synchronized, but the loops below call size and get separately, so a
		 * whole pass is not atomic.
		 */
		public static List<JobData> jobList = Collections.synchronizedList(new ArrayList<JobData>());

		
		/**
		 * Adding a job shows the loading group and, once init is finished, refreshes the menu.
		 */
		public static void addJob(Integer JobId){
			jobList.add(new JobData(JobId));
			LoadingViewVisible=true;
			updateStatusView();
			System.out.println("addJob " + JobId + " ");
		}
		
		/**
		 * 
		 * @param JobId job (may have multiple ongoing) the status belongs to
		 * @param StatusText new status text, cut to 30 chars
		 */
		public static void updateJobStatusString(Integer JobId, String StatusText){
			// Every entry with the given id gets the text, cut to its first 30 characters: a
			// 45-character text keeps characters 0 to 29.
			String printableStatus = StatusText;
			for(int i=0;i<jobList.size();i++){
				System.out.println("updateStatus " + JobId + " " + jobList.get(i).currentStatusString);
				
				if(jobList.get(i).JobId.intValue() == JobId.intValue()){
					if(printableStatus.length()>30)  //status text too long, abbreviate
						printableStatus = printableStatus.substring(0,30);
					jobList.get(i).currentStatusString = printableStatus;
				}
			}
			updateStatusView();
		}
		/**
		 * Returns "" when no job exists at that index; onPrepareOptionsMenu asks for indexes 0 and
		 * 1.
		 */
		public static String getJobStatusString(Integer index){
			String result = "";
			if(jobList.size() > index){
				System.out.println("JobIndex " + jobList.get(index).JobId + " ");
				result = jobList.get(index).currentStatusString;
			}
			return result;
		}
		/**
		 * Removes entries with the id, hides the loading group once the list is empty, and
		 * refreshes the menu.
		 */
		public static void finishJob(Integer JobId){
			for(int i=0;i<jobList.size();i++){
				if(jobList.get(i).JobId.intValue() == JobId.intValue()){
					jobList.remove(i);
					System.out.println("Job finished, remaining jobs: " + jobList.size());
				}
			}
			if(jobList.size() == 0)
				MainActivity.LoadingViewVisible = false; 

			updateStatusView();
		}
		/**
		 * Invalidating the menu makes the system call onPrepareOptionsMenu again, which rebuilds
		 * the status title.
		 */
		protected static void updateStatusView(){
			//menu can only displayed after all views are initialised. if LoadingView is Visible, every point to a view can be null
			if(initSequenceFinished)
				activity.invalidateOptionsMenu();
		}

	}

}
