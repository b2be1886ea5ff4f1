package com.valravik.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The profile avatar: the picture fills the frame, cropped to keep its ratio.
 */
public class ValravikAvatar extends ImageView {

	public ValravikAvatar(Context context) {
		super(context);
		// Set in both constructors so made-in-code and inflated avatars crop alike; it also
		// overrides any scaleType given in XML.
		setScaleType(ScaleType.CENTER_CROP);
	}

	public ValravikAvatar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}
}
