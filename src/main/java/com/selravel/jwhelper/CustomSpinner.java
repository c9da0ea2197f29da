/*
 * Subclasses Spinner without changing its behaviour; the two constructors let it be built in code
 * or inflated from a layout with attributes.
 */
package com.selravel.jwhelper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The chapter spinner in the action bar's custom view.
 */
public class CustomSpinner extends Spinner {

	public CustomSpinner(Context context) {
		super(context);
	}

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
