/*
 * Holds a shared base text size and notifies observers with VALUE_BASE_TEXTSIZE whenever a new
 * size is accepted.
 */
package com.selravel.jwhelper.bookstyleView;

import java.util.Observable;

public class BookStyleConfig extends Observable {
	public static final Integer VALUE_BASE_TEXTSIZE = 100;
	private float baseTextSize = 18;
	private boolean unsavedChanges = false;
	
	public float setBaseTextSize (float newSize, boolean save) {
		// Sizes of 6 or less are ignored (e.g. 5 keeps 18), but the save flag below is still
		// stored.
		if (newSize>6) {
			baseTextSize = newSize;
			setChanged(); // you ahve to set changed!
			notifyObservers(VALUE_BASE_TEXTSIZE);
		}
		unsavedChanges = save;
		return baseTextSize;
	}
	public float getBaseTextSize() {
		return baseTextSize;
	}
	public boolean unsavedData () {
		return unsavedChanges;
	}
}
