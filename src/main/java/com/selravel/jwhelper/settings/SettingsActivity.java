/*
 * Runs the settings screen, whose tabs are chosen from a spinner on large layouts or a list on
 * normal ones. Choosing a tab first runs the pending save action of the last editing tab, then
 * inflates the new tab into the shared content area. The tabs that edit data (user styles, book
 * style) install their own save Runnable and set the static unsavedData flag when changed; onPause
 * runs the pending save as well. The about tab can start an update check and download an APK,
 * whose install is offered only after its package name and signatures match this app.
 */
package com.selravel.jwhelper.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.selravel.jwhelper.AppSettingsRoutines;
import com.selravel.jwhelper.CacheFileRoutines;
import com.selravel.jwhelper.ChapterData.StyleProperties;
import com.selravel.jwhelper.ChapterData.UserStyles;
import com.selravel.jwhelper.Debug;
import com.selravel.jwhelper.HelperRoutines;
import com.selravel.jwhelper.LoadContentFromCache;
import com.selravel.jwhelper.LoadOnlineContentInCache;
import com.selravel.jwhelper.MainActivity;
import com.selravel.jwhelper.ReaderWriterRoutines;
import com.selravel.jwhelper.bookstyleView.BaseBookstyleAdapter;
import com.selravel.jwhelper.bookstyleView.BookStyleView;
import com.example.bibel.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import xmlParsing.WriteXML;

public class SettingsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
	AppSettingsRoutines appSettings;
	TextView textView;
	AppSettingsRoutines.AppConfig appConfig;
	Button tempButton;
	/**
	 * Static, so the flag is shared by all instances; edits set it and the save Runnables reset
	 * it.
	 */
	static public boolean unsavedData = false;
	/**
	 * Replaced by each editing tab; the basic and about tabs do not replace it, so the previous
	 * tab's Runnable stays pending until it runs.
	 */
	Runnable saveDataOnClose = null;
	BroadcastReceiver downloadReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appSettings = new AppSettingsRoutines();
		setContentView(R.layout.activity_settings);
		// Loaded once here; the book style tab edits this same object in memory until its save
		// Runnable writes it.
		appConfig = appSettings.getAppConfigFromFile();
	    // onItemSelected matches tabs by caption text, not position, so these captions must stay
	    // distinct.
	    ArrayList<String> tabs = new ArrayList<String>();
 	    tabs.add((String) getResources().getText(R.string.settings_tabcap_basic));
 	    tabs.add((String) getResources().getText(R.string.settings_tabcap_bookstylesettings));
		tabs.add((String) getResources().getText(R.string.settings_tabcap_userstylings));
		 tabs.add((String) getResources().getText(R.string.settings_tabcap_about));
		Spinner spinner = (Spinner) findViewById(R.id.Settings_Main_Chooser);
		
		// Only the large layout has the spinner; without it the list chooser is used.
		if (null != spinner) {// layout large
	 	
		    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
		    		this, 
				    R.layout.settings_selector_item, 
				    tabs) {
				    @Override
				    public View getView(int position, View convertView, ViewGroup parent) {
				      View view = super.getView(position, convertView, parent);
				      // setBackgroundResource can replace the view's padding with the drawable's,
				      // so the padding is read first and restored afterwards.
				      int bottom = view.getPaddingBottom();
				      int top = view.getPaddingTop();
				      int right = view.getPaddingRight();
				      int left = view.getPaddingLeft();

				      view.setBackgroundResource(R.drawable.settings_selectoritem_selected);
				      view.setPadding(left, top, right, bottom);
				      return view;
				    }

				    @Override
				    public View getDropDownView(int position, View convertView,
				        ViewGroup parent) {
				      // The drop-down rows use the plain item view, without the selected
				      // background applied in getView.
				      return super.getView(position, convertView, parent);
				    }
			    };
		    spinner.setAdapter(dataAdapter);
		    spinner.setOnItemSelectedListener(this);
		} else {// normal sized layout
			   
			final ListView listView = (ListView) findViewById(R.id.Settings_Main_ListChooser);
			 ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					    this, 
					    R.layout.settings_selector_item, 
					    tabs);
			listView.setAdapter(dataAdapter);
			listView.setOnItemClickListener(this);
			
			listView.setSelection(0);
			// List rows exist only after layout, so the first tab is loaded from this callback;
			// the listener removes itself so it fires once.
			listView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {

			    @Override
			    public void onGlobalLayout() {
			    	System.out.println("onGlobalLayout");
			        listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			        listView.setSelection( 0 );
			        Debug.Print("sel " + listView.getChildAt(0));
					// This click goes through onItemClick to onItemSelected, which loads the first
					// tab.
					listView.performItemClick(listView.getChildAt(0), 0, -1);
			    }
			});
		}
	}
	
	/**
	 * Shared between onClick and the download receiver; the receiver queries only the id in
	 * enqueue, so only the latest request is checked.
	 */
	DownloadManager dm;
	long enqueue;

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.SettingsVerViewAvailableVersion) {
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
						intent.getLongExtra(
								DownloadManager.EXTRA_DOWNLOAD_ID, 0);
						DownloadManager.Query query = new DownloadManager.Query();
						query.setFilterById(enqueue);
						// The cursor is closed by try-with-resources even when the signer check
						// returns early.
						try (Cursor c = dm.query(query)) {
							if (c.moveToFirst()) {
								int columnIndex = c
										.getColumnIndex(DownloadManager.COLUMN_STATUS);
								// Only a successful download leads to an install prompt; other
								// states end silently.
								if (DownloadManager.STATUS_SUCCESSFUL == c
										.getInt(columnIndex)) {
	
									String uriString = c
											.getString(c
													.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
									// A file whose package name or signatures differ from this
									// app's is never offered for install.
									if (!hasSameSigner(uriString)) {
										return;
									}
									Intent promptInstall = new Intent(
											Intent.ACTION_VIEW)
											.setDataAndType(
													Uri.fromFile(new File(uriString)),
													"application/vnd.android.package-archive");
									promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(promptInstall);
								}
							}
						}
					}
				}
			};
			// One receiver at a time: a new tap replaces it, and onDestroy releases it.
			if (downloadReceiver != null)
				unregisterReceiver(downloadReceiver);
			// Registering before enqueue means the completion broadcast can reach the receiver.
			downloadReceiver = receiver;
			registerReceiver(receiver, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));

			dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(
					Uri.parse("http://downloads.example:8010/jw_helper/latest_version.apk"));
			enqueue = dm.enqueue(request);
		}
		
	}
	
	/**
	 * Returns true only when the archive can be read, names this app's package, carries at least
	 * one signature, and its signature array equals that of the installed app in content and
	 * order. A missing installed package gives false.
	 */
	private boolean hasSameSigner(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the receiver left by the last update download, if any.
		if (downloadReceiver != null)
			unregisterReceiver(downloadReceiver);
		downloadReceiver = null;
		super.onDestroy();
	}

	@Override 
	protected void onPause() {
		// Leaving the screen saves pending edits the same way a tab change does.
		if (unsavedData && (null != saveDataOnClose)) {
			saveDataOnClose.run();
		}
		super.onPause();
	}
	
	/**
	 * Writes one stylegroup element per user style, named by its id, with one style element per
	 * property. IO and argument errors are printed, and false is returned.
	 */
	protected boolean generateUserStylesFile(UserStyles styles, String FilePath){
		WriteXML myAppConfigFile;
		try {
			myAppConfigFile = new WriteXML(FilePath, true);
			myAppConfigFile.generateXMLHead("userstyles", "1.0");
			Debug.Print("generate styles file " + styles);
			// Each stylegroup uses the style's id both as its element id and as its name
			// attribute.
			for (int styleIdx = 0; styleIdx < styles.size(); styleIdx++) {
				StyleProperties Props = styles.getStyleProperties(styles
						.keyAt(styleIdx));
				Debug.Print("generate styleProperties " + Props);
				myAppConfigFile.append(WriteXML.makeStartTag("stylegroup",
						styles.getUserStylesId(styleIdx),
						"name='" + styles.getUserStylesId(styleIdx) + "'"));
				for (int textIdx = 0; textIdx < Props.size(); textIdx++) {
					myAppConfigFile.append(WriteXML.makeXML("style", Props
							.getStyleId(textIdx), Props.valueAt(textIdx)
							.toString()));
				}
				myAppConfigFile.append(WriteXML.makeEndTag("stylegroup"));
			}
			// The file is written in full with head and foot before moveTempFile2Main is called.
			myAppConfigFile.generateXMLFoot();
			myAppConfigFile.moveTempFile2Main();
			return true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clicks on the list chooser share the spinner's selection handling.
		onItemSelected(parent, view, position, id);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Assumes the row view is a TextView; its caption decides the tab.
		CharSequence clicked = ((TextView)view).getText();
		if (parent.getId() == R.id.Settings_Main_Chooser || parent.getId() == R.id.Settings_Main_ListChooser) {
			// Saves the previous tab's edits before its views are replaced.
			if (unsavedData && (null != saveDataOnClose)) {
				saveDataOnClose.run();
			}
			if (clicked.equals(getResources().getText(R.string.settings_tabcap_basic))) {
				loadTabBasic();
			} else if (clicked.equals(getResources().getText(R.string.settings_tabcap_userstylings))) {
				loadTabUserStylings();
			} else 	if (clicked.equals(getResources().getText(R.string.settings_tabcap_bookstylesettings))) {
				loadTabBookStyleSettings();
			} else if (clicked.equals(getResources().getText(R.string.settings_tabcap_about))) {
				loadTabAbout();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	protected void loadTabBasic(){
		ViewGroup contentLayout = inflateContentView(R.layout.settings_tab_basic);

		final Spinner pathSpinner = (Spinner) contentLayout.findViewById(R.id.Settings_basic_storageloc_spinner);
		ArrayList<File> pathList = ReaderWriterRoutines.getStorageLocations();
		ArrayAdapter<File> dataAdapter = new ArrayAdapter<File>(
				this, R.layout.spinner_item_base,
				pathList);
		pathSpinner.setAdapter(dataAdapter);
		// The current location is selected before the listener is set; a selection callback for
		// that entry then finds equal paths and moves nothing.
		setCurrentPath(pathSpinner);
		pathSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View arg1, int pos, long arg3) {
				// The target is the chosen storage root plus the app's path segment, built the
				// same way setCurrentPath builds it.
				final File destinationPath = new File(adapterView.getItemAtPosition(pos) + "/" + ReaderWriterRoutines.APP_PATH_SEGMENT + "/");
				final File currentPath = new File(ReaderWriterRoutines.getBasePath());
				final Context context = adapterView.getContext();
				Debug.Print("path old " + currentPath + " new " + destinationPath + "/");
				// we need to move cache folder!
				if (!currentPath.equals(destinationPath)) {
					// An existing folder at the target is not overwritten: the user is told and
					// the spinner returns to the current location.
					if (destinationPath.exists()) {
						MainActivity.showUiMessage("There is already a folder JW_Helper at target location " + destinationPath);
						setCurrentPath(pathSpinner); // reset view
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(R.string.settings_basic_dialog_copy_cache_file)
								.setPositiveButton(R.string.dialogbutton_yes, new DialogInterface.OnClickListener() {
									// Existence is tested again on confirm, since the folder may
									// have appeared while the dialog was open.
									public void onClick(DialogInterface dialog, int id) {
										// double check
										if (!destinationPath.exists()) {
											// move cache folder
											HelperRoutines.moveBaseFolder(context, currentPath, destinationPath);
										}
									}
								})
								.setNegativeButton(R.string.dialogbutton_no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Declining the move puts the spinner back on the current
										// location.
										setCurrentPath(pathSpinner);
									}
								});
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			});
	
	}

	/**
	 * Selects the entry whose path plus segment and trailing slashes equals the stored base path
	 * as a string; with no match the selection is left as it is.
	 */
	private void setCurrentPath(Spinner pathSpinner) {
		ArrayAdapter<File> pathList = ((ArrayAdapter<File>) pathSpinner.getAdapter());
		String currentPath = AppSettingsRoutines.getBasePath(this);
		int index = -1;
		for (int i=0; i < pathList.getCount(); i++ ) {
			if (currentPath.equals(pathList.getItem(i).getAbsolutePath() + "/" + ReaderWriterRoutines.APP_PATH_SEGMENT + "/")) {
				Debug.Print("path " + pathList.getItem(i).getAbsolutePath() + "/");
				index = i;	
				break;
			}
		}
		Debug.Print("index " + index + " " + currentPath);
		if (index != -1) {
			pathSpinner.setSelection(index);
		}
	}
	
	protected void loadTabUserStylings(){
		ViewGroup contentLayout = inflateContentView(R.layout.settings_tab_userstylings);
		final ListView listView = (ListView)contentLayout.findViewById(R.id.SettingsUserNoteProfilesLayout);
		Debug.Print("listView " + listView);
		UserStyles userStyles;
		// Styles come from the cache file of the book loaded in the main view; with no adapter or
		// no cache file, the global styles file is read, and with nothing found, default styles
		// are generated.
		if ((MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN).getAdapter() == null) || MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN).getAdapter().getCacheFile() == null) {
			Debug.Print("Load UserStyles from global file");
			userStyles = CacheFileRoutines.readUserStylesFromFile(ReaderWriterRoutines.getFilePath_UserStylesGlobal(true));
		} else {
			Debug.Print("Load UserStyles from current book");
			userStyles = MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN).getAdapter().getCacheFile().getUserStyles();
		}
		if (null == userStyles) {
			Debug.Print("No UserStyles found, generate new" );
			userStyles = CacheFileRoutines.generateDefaultStyles();
		}
		listView.setAdapter(new StyleSettingsAdapter(userStyles));

		// Looked up in the whole activity rather than in contentLayout.
		tempButton = (Button) findViewById(R.id.SettingsUserNote_Btn_ProfileAdd);
		tempButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StyleSettingsAdapter adapter = (StyleSettingsAdapter)listView.getAdapter();
				adapter.addEmptyUserStyle();
			}
		});
		
		//set save action to submit result to file on tab change
		saveDataOnClose = new Runnable() {
			@Override
			public void run() {
				StyleSettingsAdapter adapter = (StyleSettingsAdapter)listView.getAdapter();
				UserStyles styles = adapter.getEditedUserStyles();
				boolean saved = generateUserStylesFile(styles, ReaderWriterRoutines.getFilePath_UserStylesGlobal(true));
				BaseBookstyleAdapter bookAdapter = MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN).getAdapter();
				// The in-memory styles and views are updated even if the file write failed.
				if (bookAdapter != null && bookAdapter.getCacheFile() != null) { //update also UserStyles in RAM if there is loaded a book
					bookAdapter.getCacheFile().setUserStyles(styles);
					MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN).updateAllParagraphViews();
					MainActivity.initHighlightModeViews(styles);
				}
				// A failed write stays unsaved, so the next save tries again.
				unsavedData = !saved;
				if (!saved)
					MainActivity.showUiMessage("user styles could not be saved!");
			}
		};
	  }

	protected void loadTabBookStyleSettings(){
		// The seek bar runs from 0 to 76 and is offset by the minimum: size 18 is progress 14, and
		// progress 14 shows 18.
		final Integer TEXTSIZE_MIN = 4;
		final Integer TEXTSIZE_MAX = 80;
		ViewGroup contentLayout = inflateContentView(R.layout.settings_tab_bookstylesettings);
		CheckedTextView checkBoxItem = (CheckedTextView) contentLayout.findViewById(R.id.SettingsCheckBoxTextSizeMainAuto);
		checkBoxItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((CheckedTextView)view).toggle();
				SeekBar seekBar = (SeekBar) findViewById(R.id.SettingsSeekBarTextSizeMain);
				if (((CheckedTextView)view).isChecked()) {
					seekBar.setEnabled(false);
					appConfig.bookStyleViewTextSizeRememberLast = true;
				} else {
					seekBar.setEnabled(true);
					appConfig.bookStyleViewTextSizeRememberLast = false;
				}
				unsavedData = true;
			}
		});
		SeekBar sizeController = (SeekBar)contentLayout.findViewById(R.id.SettingsSeekBarTextSizeMain);
		sizeController.setMax(TEXTSIZE_MAX-TEXTSIZE_MIN);
		// SeekBar clamps the progress to its range, so a stored size of 90 shows as 80 while
		// appConfig keeps 90.
		sizeController.setProgress(appConfig.bookStyleViewTextSize-TEXTSIZE_MIN);
		if (appConfig.bookStyleViewTextSizeRememberLast) {
			checkBoxItem.setChecked(true);
			sizeController.setEnabled(false);
		}
		textView = (TextView) findViewById(R.id.SettingsTextViewTextSizeMain);
		// The label shows the size from the clamped progress, not the raw config value.
		textView.setText("" + (sizeController.getProgress()+TEXTSIZE_MIN));// update size on display
		sizeController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
	        int progress = 0;
	   
			@Override
			public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
				if (seekBar.getId() == R.id.SettingsSeekBarTextSizeMain) {
					progress = progresValue;		
			        textView = (TextView) findViewById(R.id.SettingsTextViewTextSizeMain);
			        int newTextSize = (progress+TEXTSIZE_MIN);
					textView.setText("" + newTextSize);
					// The size is pushed to the book view live while dragging and kept in the app
					// config, whose file is written only when saveDataOnClose runs.
					BookStyleView.mBookStyleConfig.setBaseTextSize(newTextSize, true);	
					// Each drag step sets unsavedData, so the config is written on tab change or
					// pause.
					appConfig.bookStyleViewTextSize = newTextSize;
					unsavedData = true;
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
	});

		//set save action to submit result to file on tab change
		saveDataOnClose = new Runnable() {
			@Override
			public void run() {
				// Writes the whole app config, including the remember flag set by the checkbox.
				appSettings.generateAppConfigFile(appConfig);
				unsavedData = false;
			}
		};
	  }
	
	protected void loadTabAbout(){
		ViewGroup contentLayout = inflateContentView(R.layout.settings_tab_about);
		textView = (TextView) contentLayout.findViewById(R.id.SettingsTextViewAppVersion);
		textView.setText("Version: " + MainActivity.APPVERION_NAME + " (" + MainActivity.APPDATE + ")");
		
		textView = (TextView) contentLayout.findViewById(R.id.SettingsVerViewAvailableVersion);
		// The version view starts disabled; its clicks go to onClick, which starts the APK
		// download.
		textView.setEnabled(false);
		textView.setOnClickListener(this);
		
		tempButton = (Button) contentLayout.findViewById(R.id.SettingsButtonCheckUpdate);
		tempButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				  // The update check runs in a worker given this activity.
				  LoadOnlineContentInCache worker = new LoadOnlineContentInCache(SettingsActivity.this);
				  worker.execute(LoadContentFromCache.ACTION_CHECK_UPDATES);
			}
		});
	}
	
	/**
	 * Clears the shared content area and inflates the given layout with attachToRoot false, so it
	 * gets the container's layout parameters but is added explicitly. The tab's root is returned
	 * so its views can be looked up.
	 */
	protected ViewGroup inflateContentView(Integer layoutRessource){
		ViewGroup contentLayout = (ViewGroup)findViewById(R.id.Settings_Main_Content);
		contentLayout.removeAllViews();
		ViewGroup content = (ViewGroup) getLayoutInflater().inflate(layoutRessource, contentLayout, false);
		contentLayout.addView(content);
		return content;
	}
}
