/*
 * Single-line TextView that always reports itself focused, so focus-dependent TextView behaviour
 * acts as if it had focus.
 */
package com.valravik.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EditItemTextView extends TextView {

	public EditItemTextView(Context context) {
		this(context, null);
	}

	public EditItemTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EditItemTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSingleLine(true);
	}
	
	
	@Override
	public boolean isFocused() {
		return true;
	}
	
	
}
