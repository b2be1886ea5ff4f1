/*
 * A vertical letter index bar. A touch listener maps the finger's height on the bar to one
 * character of abc and reports each newly reached character to the registered OnWordTouchListener.
 * Row height is measured on the first touch. Any action other than down or move resets the bar to
 * its normal image and calls onHideNotify.
 */
package com.valravik.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.valravik.R;

public class ABCScrollBar extends ImageView {
	private OnWordTouchListener listener;
	private int height = 0;
	private int oneHeight = 0;
	private final int count;
	/**
	 * Index characters from top to bottom; its length (28) becomes count and sets the height of
	 * each row.
	 */
	private String abc = "@ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

	public ABCScrollBar(Context context) {
		super(context);
		this.count = (this.abc.length());
		init();
	}

	public ABCScrollBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.count = (this.abc.length());
		init();
	}

	public ABCScrollBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.count = (this.abc.length());
		init();
	}

	private void init() {
		setClickable(true);
		setFocusable(true);
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			int prev = -1;
			Drawable pressed;

			public boolean onTouch(View view, MotionEvent me) {
				boolean flag = true;
				if (me.getAction() == MotionEvent.ACTION_MOVE || me.getAction() == MotionEvent.ACTION_DOWN) {
					// A height of zero means the bar has not been measured yet; getHeight is only
					// meaningful after layout. With a 560 px bar, oneHeight = 560 / 28 = 20.
					if (ABCScrollBar.this.height == 0) {
						this.pressed = ABCScrollBar.this.getResources().getDrawable(
								R.drawable.contact_list_scroll_pressed);
						ABCScrollBar.this.height = view.getHeight();
						ABCScrollBar.this.oneHeight = ABCScrollBar.this.height / ABCScrollBar.this.count;
					}
					ABCScrollBar.this.setImageDrawable(this.pressed);
					// With oneHeight 20, y = 45 gives index 2, which is 'B'.
					int index = (int) (me.getY() / ABCScrollBar.this.oneHeight);
					// Comparing with prev suppresses repeats, so moving within one row reports its
					// character only once.
					if ((index > -1) && (index < ABCScrollBar.this.count) && (index != this.prev)
							&& (ABCScrollBar.this.listener != null)) {
						ABCScrollBar.this.listener.onTouch(ABCScrollBar.this.abc.charAt(index));
						this.prev = index;
					} else {
						flag = false;
					}
				} else {
					// Clearing prev lets the next press report its first row even if it is the
					// same character as before.
					this.prev = -1;
					ABCScrollBar.this.setImageResource(R.drawable.contact_list_scroll_normal);
					if (ABCScrollBar.this.listener != null) {
						ABCScrollBar.this.listener.onHideNotify();
					}
				}
				return flag;
			}
		};
		setOnTouchListener(touchListener);
	}

	public void setOnWordTouchListener(OnWordTouchListener listener) {
		this.listener = listener;
	}

	public interface OnWordTouchListener {
		void onTouch(char abc);

		void onHideNotify();
	}
}
