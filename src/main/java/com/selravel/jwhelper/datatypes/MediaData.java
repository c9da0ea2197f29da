/*
 * Describes one media entry by URL, internal name, printable name and optional id, book and file.
 * The constructors fill URL and internal name from one or two arguments, and the availability flag
 * can only be switched on.
 */
package com.selravel.jwhelper.datatypes;

import java.io.File;

public class MediaData {
	public String Url = "empty";
	protected String InternalName = "empty";
	public String PrintableName = "empty";
	/**
	 * Null unless a caller assigns it directly; no constructor sets it.
	 */
	public String Id = null;
	public String Book;
	public String SubBook;
	public File MediaFile;
	protected boolean available = false;

	public MediaData() {
	}

	/**
	 * URL and internal name get the same value; PrintableName stays "empty".
	 */
	public MediaData(String InternalName) {
		Url = InternalName;
		this.InternalName = InternalName;
	}

	/**
	 * URL and internal name share the first argument, and the second is the display name.
	 */
	public MediaData(String UrlOrInternalName, String Name) {
		Url = UrlOrInternalName;
		InternalName = UrlOrInternalName;
		PrintableName = Name;
	}

	public MediaData(String Url, String Name, String InternalName) {
		this.Url = Url;
		this.PrintableName = Name;
		this.InternalName = InternalName;
	}

	public void setInternalNameString(String NameString) {
		InternalName = NameString;
	}

	public String getInternalNameString() {
		return InternalName;
	}

	public void setPrintableName(String Name) {
		PrintableName = Name;
	}

	public String getPrintableName() {
		return PrintableName;
	}

	public String getUrl() {
		return Url;
	}

	/**
	 * No method clears the flag again, so an entry stays available once marked.
	 */
	public void setAvailable() {
		available = true;
	}

	public boolean isAvailable() {
		return available;
	}

	@Override
	public String toString() {
		return "Url: " + Url + ", Print: " + PrintableName + ", Id: " + Id
				+ ", InternalName: " + InternalName;
	}
}
