/*
 * Collects the text spans of one style id as a flat list of start and end positions, and can print
 * them as a space-separated string.
 */
package com.selravel.jwhelper.ChapterData;

import android.text.SpannableStringBuilder;

import java.util.ArrayList;

public class BaseStyle
{
	// pairs of span start and end positions
	ArrayList<Integer> SpanStartEndList = new ArrayList<Integer>();
	protected Integer StyleId = 0;
	protected SpannableStringBuilder NoteText = new SpannableStringBuilder();

	public void addSpan(Integer Start, Integer End)
	{
		// Only ordered pairs are stored, so spans added here sit as start at an even index
		// followed by its end. A null bound throws when it is unboxed.
		if (Start <= End)
		{
			SpanStartEndList.add(Start);
			SpanStartEndList.add(End);
		}
	}
	
	public void setSpanStartEndList(ArrayList<Integer> spanStartEndList) {
		SpanStartEndList = spanStartEndList;
	}

	public ArrayList<Integer> getSpanStartEndList() {
		return SpanStartEndList;
	}
	
	public String getSpanStartEndListAsString() {
		String result = "";
		// Spans (3,7) and (10,12) give "3 7 10 12", and an empty list gives "".
		for (int i = 0; i < SpanStartEndList.size(); i++) {
			result += " " + SpanStartEndList.get(i);
		}
		return result.trim();
	}

	public void setStyleId(int styleId) {
		StyleId = styleId;
	}

	public Integer getStyleId() {
		return StyleId;
	}

}
