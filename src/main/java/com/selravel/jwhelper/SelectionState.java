package com.selravel.jwhelper;

/**
 * Contains the current "active" paragraph highlighting selection
 *
 */
public class SelectionState {
	/**
	 * Each index is -1 while nothing of that kind is selected.
	 */
	public int activeParagraph = -1;
	public int activeLinkList = -1;
	public int activeLinkItem = -1;
	public int activeUserNote = -1;

	SelectionState() {
	}
}
