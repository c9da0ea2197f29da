/*
 * Keeps the app's settings in two places: the base path as a per-device shared preference, and
 * every other option as an XML file under that base path. getBasePath and setBasePath read and
 * replace the preference. getAppConfigFromFile reads the XML file into an AppConfig, and
 * generateAppConfigFile writes one back. setBasePath also clears the path cached in
 * ReaderWriterRoutines, so a later lookup there does not return the old folder. The config file's
 * path comes from ReaderWriterRoutines, so the base path must be set before the config is read or
 * written. The static configChanged flag is cleared after each write that throws no IOException.
 */
package com.selravel.jwhelper;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import xmlParsing.ReadXML;
import xmlParsing.WriteXML;
import xmlParsing.XML_Const;

/**
 * The base path is kept per device in the shared preferences; every other setting is kept in
 * the app config file under the base path.
 */
public class AppSettingsRoutines {
	/**
	 * Set when a setting changed outside of AppConfig (e.g. the text size by pinch), so
	 * MainActivity writes the config on pause.
	 */
	public static boolean configChanged = false;

	/**
	 * Name of the private preference file that both static methods open.
	 */
	private static final String PREFERENCES_NAME = "app_settings";
	private static final String PREFERENCE_BASEPATH = "basePath";

	/**
	 * Holds the defaults for every key the config file lacks, because getAppConfigFromFile
	 * overwrites only the fields whose tag it finds.
	 */
	public static class AppConfig {
		/**
		 * Base text size of the book style view, stored under the tag textSize.
		 */
		public int bookStyleViewTextSize = 18;
		public boolean bookStyleViewTextSizeRememberLast = false;
		public int userNoteDialog_Land_PosX = 0;
		public int userNoteDialog_Land_PosY = 500;
		public int userNoteDialog_Port_PosX = 0;
		public int userNoteDialog_Port_PosY = 300;
		public boolean cacheFilesCheckNeeded = true;
	}

	/**
	 * @return the base path with a trailing slash, or null while none is set
	 */
	public static String getBasePath(Context context) {
		// Gives null until setBasePath has run on this device.
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(PREFERENCE_BASEPATH, null);
	}

	/**
	 * A storage location gets the app folder appended; a path that already ends with the app
	 * folder is kept as given. The folder is created.
	 * @return true if the base folder exists now
	 */
	public static boolean setBasePath(Context context, String path) {
		// Example with segment S: '/storage/x' becomes '/storage/x/S/', while
		// '/storage/x/other/S/' already ends with '/S/' and is kept as given.
		String appFolder = "/" + ReaderWriterRoutines.APP_PATH_SEGMENT + "/";
		String basePath = path.endsWith(appFolder) ? path : path + appFolder;
		File baseFolder = new File(basePath);
		// The result of mkdirs is ignored, and the exists() check below reports success whether
		// the folder was just made or was already there.
		baseFolder.mkdirs();
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		// The path is stored even when the folder could not be made, so the return value is the
		// only sign of failure. commit writes synchronously, before the cached path is dropped.
		editor.putString(PREFERENCE_BASEPATH, basePath).commit();
		ReaderWriterRoutines.basePath = null; // the cached path must not survive a change
		return baseFolder.exists();
	}

	/**
	 * A missing or unreadable file gives the defaults.
	 */
	public AppConfig getAppConfigFromFile() {
		// Starting from the defaults means tags missing from the file keep their default values.
		AppConfig config = new AppConfig();
		try {
			ReadXML reader = new ReadXML(ReaderWriterRoutines.getFilePath_AppSettings(true));
			reader.startXmlParse(XML_Const.XML_CONTENTDESC_APPCONFIG);
			// Reads child elements until the closing tag of the root element; each child's name
			// picks the field and its text is the value.
			while (reader.nextTag() != XmlPullParser.END_TAG) {
				String name = reader.getName();
				String value = reader.nextText();
				// Unknown tag names match no branch and are skipped, so a file with extra entries
				// still loads.
				if (name.equals("textSize"))
					config.bookStyleViewTextSize = Integer.parseInt(value);
				else if (name.equals("textSizeRememberLast"))
					config.bookStyleViewTextSizeRememberLast = Boolean.parseBoolean(value);
				else if (name.equals("noteDialogLandX"))
					config.userNoteDialog_Land_PosX = Integer.parseInt(value);
				else if (name.equals("noteDialogLandY"))
					config.userNoteDialog_Land_PosY = Integer.parseInt(value);
				else if (name.equals("noteDialogPortX"))
					config.userNoteDialog_Port_PosX = Integer.parseInt(value);
				else if (name.equals("noteDialogPortY"))
					config.userNoteDialog_Port_PosY = Integer.parseInt(value);
				else if (name.equals("cacheFilesCheckNeeded"))
					config.cacheFilesCheckNeeded = Boolean.parseBoolean(value);
			}
			reader.closeParser();
		} catch (IOException e) {
			// An IOException returns whatever was filled in so far, which is all defaults when the
			// file cannot be opened.
			Debug.Print("no app config file, use defaults");
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return config;
	}

	/**
	 * Writes every AppConfig field as one tag, using the same tag names getAppConfigFromFile
	 * reads, so a new field must be added in both methods.
	 */
	public void generateAppConfigFile(AppConfig config) {
		try {
			WriteXML writer = new WriteXML(ReaderWriterRoutines.getFilePath_AppSettings(true), true);
			writer.generateXMLHead(XML_Const.XML_CONTENTDESC_APPCONFIG, "1.0");
			// Values are written by string concatenation to match the reads: 25 becomes '25' for
			// Integer.parseInt and true becomes 'true' for Boolean.parseBoolean.
			writer.append(WriteXML.makeXML("textSize", "" + config.bookStyleViewTextSize));
			writer.append(WriteXML.makeXML("textSizeRememberLast", "" + config.bookStyleViewTextSizeRememberLast));
			writer.append(WriteXML.makeXML("noteDialogLandX", "" + config.userNoteDialog_Land_PosX));
			writer.append(WriteXML.makeXML("noteDialogLandY", "" + config.userNoteDialog_Land_PosY));
			writer.append(WriteXML.makeXML("noteDialogPortX", "" + config.userNoteDialog_Port_PosX));
			writer.append(WriteXML.makeXML("noteDialogPortY", "" + config.userNoteDialog_Port_PosY));
			writer.append(WriteXML.makeXML("cacheFilesCheckNeeded", "" + config.cacheFilesCheckNeeded));
			writer.generateXMLFoot();
			writer.moveTempFile2Main();
			// The flag is cleared only when no IOException was thrown before this line, so a
			// failed write leaves it set.
			configChanged = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
