/*
 * Static routines that handle startup checks and storage through Android dialogs.
 * initStorageLocation sets a base path and restarts MainActivity. checkEnvironment offers
 * WolBibleContentLoader.loadBible when a chapter index file is missing. checkCacheFiles either
 * starts the cache conversion or records in the app config that the check is done.
 * convertXml2GzipXml recursively writes gzip copies of .xml files under the base path, and
 * moveBaseFolder moves the base folder on a DialogAsyncTask whose dialog shows throttled progress.
 */
package com.selravel.jwhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import com.example.bibel.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

public class HelperRoutines {
	

	protected static void initStorageLocation(final Context context){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		final ArrayAdapter<File> adapter = new ArrayAdapter<File>(
				context,
				R.layout.spinner_item_base,
				ReaderWriterRoutines.getStorageLocations());
		// With exactly one candidate location it is saved and the app restarted without asking;
		// with zero or several, the chooser dialog is shown.
		if (adapter.getCount() == 1){
			Debug.Print("only 1 possible path found");
			AppSettingsRoutines.setBasePath(context, adapter.getItem(0).getAbsolutePath()); 
			restartApp(context);
		}else{
			Debug.Print("show dialog choose storage location");
			builder.setTitle(R.string.init_message_chooseStorageLocation); 
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int which) {
						 Debug.Print("choosed path: " + adapter.getItem(which));
						 // The directory is created before the path is saved, and the restart
						 // happens only when setBasePath reports success.
						 adapter.getItem(which).mkdirs();
						if (AppSettingsRoutines.setBasePath(context, adapter.getItem(which).getAbsolutePath())){
							restartApp(context);
						} else{
							MainActivity.showUiMessage("Error, Basepath could not be created");
						}
					 }
					});
			
			
			// The OK button's listener is empty, so pressing it just closes the dialog and leaves
			// the base path unchanged.
			builder.setPositiveButton(R.string.dialogbutton_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			
		}
	}
	
	protected static void restartApp(Context context){
		Intent intent = new Intent(context, MainActivity.class);
		context.startActivity(intent);
	}
	protected static void checkEnvironment(Context context){
		// check folder+bible cache exits...
		
		for (int i = 0; i < BibleStringParser.BibleBookPathNames.size(); i++) {
	        // Book indexes 0 to size-1 are checked as strings; the first missing chapter index
	        // shows the dialog and breaks the loop, so at most one dialog appears.
	        if (!ReaderWriterRoutines.fileExists(ReaderWriterRoutines.getFilePath_ChapterIndex("bible", String.valueOf(i), true))){
	        	Debug.Print("Bible not fully loaded");
	        	
				// Create the builder with required parameters - a Context and message String.
		         AlertDialog.Builder builder = new AlertDialog.Builder(context);
		         builder.setMessage(R.string.dialog_loadbible_text).setPositiveButton(R.string.dialogbutton_yes, new DialogInterface.OnClickListener() {
		        	 public void onClick(DialogInterface dialog, int id) {
		        		 // loadBible runs inside the click handler, and an IOException is reported
		        		 // to the user through showUiMessage.
		        		 try {
							WolBibleContentLoader.loadBible();
						} catch (IOException e) {
							e.printStackTrace();
							MainActivity.showUiMessage("bible could not be loaded!");
						}
		        	 }
		        	 }).setNegativeButton(R.string.dialogbutton_no, new DialogInterface.OnClickListener() {
		        		 public void onClick(DialogInterface dialog, int id) {
		        		 }
		        	 });
		         
		        AlertDialog dialog = builder.create();
		        dialog.show();
	        	break;	        	
	        }
		}
	}
	public static void checkCacheFiles(final Context context){
		final File cacheDir = new File(ReaderWriterRoutines.getFilePath_ContentDir(true));
		// Conversion is offered only when the content directory exists and holds files; otherwise
		// the else branch marks the check as done.
		if (cacheDir.exists() && cacheDir.listFiles().length != 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.error_init_cachefile_must_be_converted).setPositiveButton(R.string.dialogbutton_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The cast requires the context passed in to be an Activity.
					LoadContentFromCache worker = new LoadContentFromCache((Activity) context);
					worker.execute(LoadContentFromCache.ACTION_CONVERT_CACHE_FILES);
				}
			}).setNegativeButton(R.string.dialogbutton_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Declining sends MainActivity an intent with action EXIT_APP instead of
					// converting.
					Intent intent = new Intent(context, MainActivity.class);
					intent.setAction("EXIT_APP");
					context.startActivity(intent);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			
		}else{
			// check is done, save this in appconfig to not run this every time
			AppSettingsRoutines appSettings = new AppSettingsRoutines();
			// The config is read, cacheFilesCheckNeeded is cleared and the config is written back
			// before the restart.
			AppSettingsRoutines.AppConfig appConfig = appSettings.getAppConfigFromFile();
			appConfig.cacheFilesCheckNeeded = false;
			appSettings.generateAppConfigFile(appConfig);
			//reload this activity now
			restartApp(context);
		}
	} 
	
	public static void convertXml2GzipXml() throws IOException {
		File dir = new File(ReaderWriterRoutines.getBasePath());

		processDirectory(dir);
	}

	private static void processDirectory(File path) throws IOException {
		File[] fileList = path.listFiles();
		for (File file : fileList) {
			if (file.isDirectory()) {
				processDirectory(file);
			} else if (file.isFile()) {
				if (file.getName().endsWith(".xml")) {
					// convert to gzip here
					Debug.Print("convert "+ file.getPath());
					try (BufferedReader br = ReaderWriterRoutines.getBufferedReaderOLD(file.getPath());
						BufferedWriter bw = ReaderWriterRoutines.getGzipFileWriterOLD(file.getPath() + ".gz")) {
						// Lines are copied one by one with "\n" appended, so CRLF endings become
						// LF and a last line without a newline gains one.
						while (true) {
							String line = br.readLine();
							if (line == null) break;
							bw.append(line + "\n");
						}
					}
					// The rename runs after both streams are closed. For example, books.xml leaves
					// books.xml.gz and books.xml.bak, and neither name ends in .xml, so a later
					// run skips both.
					ReaderWriterRoutines.renameFile(file.getPath(), file.getPath()+".bak");
				}
			}
		}
	}
	
	public static void moveBaseFolder(final Context context, final File sourceFolder, final File destinationFolder){
		DialogAsyncTask thread = new DialogAsyncTask(context, "copy\n\n"){
			// Set in the background thread and read in onPostExecute to choose the final message.
			boolean success = false;
			@Override
			protected String doInBackground(String... arg0) {
				try {
					ReaderWriterRoutines.moveFileOrFolder(sourceFolder, destinationFolder, new ReaderWriterRoutines.ProgressState() {
						@Override
						public void onProgressUpdate(String progressString) {
							// The progress value is always 0; only the string reaches the dialog.
							Integer progressValue = 0; 
							publishProgress(progressString, progressValue);
						}
					});
					// succesfull    
					if (!AppSettingsRoutines.setBasePath(context, destinationFolder + "/"))
						throw new IOException("new base path could not be saved");
					// The source is renamed to ".bak" only after the move and setBasePath both
					// succeed.
					ReaderWriterRoutines.renameFile(sourceFolder.getPath(), sourceFolder.getPath() + ".bak");
					// Reached only when the move, setBasePath and the rename all finish without an
					// IOException.
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
		   protected void onPostExecute(String result) {
				// The dialog stays non-cancelable until the end of this method; once the user
				// dismisses it, the app restarts whatever the outcome.
				if (success){
					dialog.setMessage("success");
				}else {
					dialog.setMessage("could not be copied");
				}
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						restartApp(context);
					}
				});
				dialog.setCancelable(true);
		    }

		};
		thread.execute("start");
	}
	
	
	/**
	 * Shows a non-cancelable dialog before work starts, and shows each published progress string
	 * after the fixed text. Its own doInBackground does nothing, so callers override it.
	 */
	static class DialogAsyncTask extends AsyncTask<String, String, String> {
		protected Context context;
		AlertDialog dialog;
		
		protected String dialogText = "";
		
		/**
		 * Starting at 0 lets the first progress update always pass the throttle.
		 */
		long lastUpdate = 0;
		public DialogAsyncTask(Context context, String displayText){
			this.context = context;
			this.dialogText = displayText;
		}
		@Override
		protected void onPreExecute(){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if(dialogText != null)
				builder.setMessage(this.dialogText);
			dialog = builder.create();
			dialog.setCancelable(false);

			dialog.show();
		}
		
		
		@Override
		protected String doInBackground(String... sUrl) {
		    return null;
		}
		
		// throttles progress updates to at most one every 500 ms
		protected void publishProgress(String progressString, Integer progressValue){
			long currentTimeStamp = System.currentTimeMillis();
			// Calls at T, T+300 and T+600 ms show T and T+600; the T+300 string is dropped, not
			// queued.
			if (currentTimeStamp > lastUpdate + 500){
				// The String array resolves to AsyncTask's own varargs publishProgress, which
				// delivers the string to onProgressUpdate on the UI thread.
				publishProgress(new String[]{progressString});
				lastUpdate = currentTimeStamp;
			}
		};
		
	    @Override
		protected void onProgressUpdate(String... progressSring) {
	        // Put progress info into the progress dialog
	        if (progressSring.length > 0){
	        	// The message is replaced each time, so the dialog shows the fixed text plus only
	        	// the latest progress string.
	        	dialog.setMessage(dialogText + progressSring[0]);

	        }
	    }
		
		@Override
	    protected void onPostExecute(String s) {
		}
	}
}
