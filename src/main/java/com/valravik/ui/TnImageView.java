/*
 * ImageView subclass adding no behavior; both constructors only delegate to the matching ImageView
 * constructor.
 */
package com.valravik.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Member photo in lists and grids.
 */
public class TnImageView extends ImageView {

	public TnImageView(Context context) {
		super(context);
	}

	public TnImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
