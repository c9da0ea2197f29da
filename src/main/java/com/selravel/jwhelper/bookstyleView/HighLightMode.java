/*
 * Tracks the current highlight mode as static state shared by every instance, and announces each
 * switch to java.util.Observable observers and to its own change listeners. A requested switch is
 * applied at once when no mode is active. Otherwise it is held as pending while a key or marker
 * touch is in progress, or when the same mode is requested again, and a touch-stop call applies it
 * once neither touch remains. Each applied switch notifies in a fixed order: observers get the
 * will-change event, the stored mode changes, observers get the has-changed event, and then the
 * listeners are called.
 */
package com.selravel.jwhelper.bookstyleView;

import com.selravel.jwhelper.Debug;
import com.selravel.jwhelper.MainActivity;

import java.util.ArrayList;
import java.util.Observable;

/**
 * contains static information about current state of highlight mode
 */
public class HighLightMode extends Observable {
	public static final Integer NOTIFY_MODE_WILL_CHANGE = -50;
	public static final Integer NOTIFY_MODE_HAS_CHANGED = NOTIFY_MODE_WILL_CHANGE + 1;
	public static final Integer HIGHLIGHTMODE_NONE = 0;
	public static final Integer HIGHLIGHTMODE_BASEPROFILE_1 = 1;
	public static final Integer HIGHLIGHTMODE_NOTE_1 = 1000;
	
	public static final Integer HIGHLIGHTMODE_REMOVE = 99;
	
	
	private static Integer HighlightMode = HIGHLIGHTMODE_NONE;
	private static Integer lastMode = HIGHLIGHTMODE_NONE;
	/**
	 * -1 means that no switch is pending; setHighLightMode resets it to -1 after each applied
	 * switch.
	 */
	private static Integer pendingtHighLightMode = -1;
	
	private static boolean keyTouchPresent = false;
	private static boolean markerTouchPresent = false;
	
	protected ArrayList<HighLightModeChangeListener> mHighLightChangeListener = new ArrayList<HighLightMode.HighLightModeChangeListener>();
	
	public HighLightMode() {
	}
	
	public void addOnHighLightModeChangeListener(HighLightModeChangeListener listener) {
		if (!mHighLightChangeListener.contains(listener)) {
			mHighLightChangeListener.add(listener);
		}
	}
	
	public void removeOnHighLightModeChangeListener(HighLightModeChangeListener listener) {
		mHighLightChangeListener.remove(listener);
	}
	
	//entering key mode
	public void keyTouchStart() {
		Debug.Print("keyTouchStart");
		keyTouchPresent = true;
	}
	//leavning key mode
	public void keyTouchStop() {
		Debug.Print("keyTouchStop");
		keyTouchPresent = false;
		if (pendingtHighLightMode != -1 && markerTouchPresent == false) {
			setHighLightMode(pendingtHighLightMode);
		}
	}
	
	public void markerTouchStart() {
		markerTouchPresent = true;
	}
	
	public void markerTouchStop() {
		markerTouchPresent = false;
		if (pendingtHighLightMode != -1 && keyTouchPresent == false) {
			setHighLightMode(pendingtHighLightMode);
		}
	}
	
	/**
	 * 
	 * @param newHighLightMode
	 * @return true if change will be performed
	 */
	public boolean startHighLightMode(int newHighLightMode) {
		boolean changed = true;
		Debug.Print("startHighLightMode " + keyTouchPresent + " " + markerTouchPresent);
		if (HighlightMode == HIGHLIGHTMODE_NONE) {
			setHighLightMode(newHighLightMode);
		}else {
			// Example: with mode 1 active and a key held, startHighLightMode(1000) stores 1000 as
			// pending and returns false; a later keyTouchStop with no marker touch applies 1000,
			// and lastMode becomes 1. Asking for the mode that is already current is also only
			// stored as pending.
			if (keyTouchPresent || markerTouchPresent || HighlightMode == newHighLightMode) {
				Debug.Print("cancel HighlightMode change " + keyTouchPresent + " " + markerTouchPresent);
				pendingtHighLightMode = newHighLightMode;
				changed = false;
			}else {
				setHighLightMode(newHighLightMode);
			}
		}
		return changed;
	}
	
	protected void setHighLightMode(int newHighLightMode) {
		Debug.Print("set HighlightMode to " + newHighLightMode);
		// Observers receive the will-change event while getCurrentMode still returns the old mode;
		// after the switch, getLastMode returns that old mode.
		notifyBeforeChange();
		lastMode = HighlightMode;
		HighlightMode = newHighLightMode;
		pendingtHighLightMode = -1;
		notifyAfterChange();
		notifyModeChangedListener();
	}

	//stop highlight mode
	public void stopHighLightMode() {
		// When no mode is active this still goes through setHighLightMode, so observers and
		// listeners are notified even though the mode stays none.
		startHighLightMode(HIGHLIGHTMODE_NONE);
	}
	
	protected void notifyBeforeChange() {
		setChanged();
		notifyObservers(NOTIFY_MODE_WILL_CHANGE);
	}
	protected void notifyAfterChange() {
		MainActivity.updateHighlightModeViews();
		setChanged();
		notifyObservers(NOTIFY_MODE_HAS_CHANGED);
	}
	
	public Integer getLastMode() {
		return lastMode;
	}
	
	public Integer getNewMode() {
		return HighlightMode;
	}
	
	public Integer getCurrentMode() {
		return HighlightMode;
	}
	
	//returns true if any highlight mode is active
	public static boolean isHighlightMode() {
		return HighlightMode != HIGHLIGHTMODE_NONE;
	}
	
	protected void notifyModeChangedListener() {
		for (int i=0;i<mHighLightChangeListener.size();i++) {
			mHighLightChangeListener.get(i).onHighlightModeChanged(this);
		}
	}
	
	public interface HighLightModeChangeListener {
		void onHighlightModeChanged(HighLightMode highLightMode);
	}
}
