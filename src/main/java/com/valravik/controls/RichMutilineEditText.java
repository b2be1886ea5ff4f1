package com.valravik.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.valravik.utils.FaceUtil;

/**
 * Multi-line editor that shows "{n.gif}" face tokens as their images; the text keeps the tokens.
 */
public class RichMutilineEditText extends EditText {

	public RichMutilineEditText(Context context) {
		super(context);
	}

	public RichMutilineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Both append and setText pass the text through FaceUtil.format, so text put in either way
	 * shows its faces.
	 */
	@Override
	public void append(CharSequence text, int start, int end) {
		super.append(FaceUtil.format(text), start, end);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(FaceUtil.format(text), type);
	}
}
