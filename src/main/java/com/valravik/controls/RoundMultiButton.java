package com.valravik.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Segmented tab bar: each child view (from the layout) is one tab. A tap selects that tab and
 * tells the listener its 1-based number. The first tab starts selected.
 */
public class RoundMultiButton extends LinearLayout {

	public interface ButtonClickListener {
		void onClick(int which);
	}

	private ButtonClickListener buttonClickListener;

	public RoundMultiButton(Context context) {
		super(context);
	}

	public RoundMultiButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Listeners are set once, after inflation; children added later get none.
		for (int i = 0; i < getChildCount(); i++) {
			// Copied into a final for each pass so each listener keeps its own number: child 0
			// reports 1, child 2 reports 3.
			final int which = i + 1;
			getChildAt(i).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					select(which);
				}
			});
		}
		if (getChildCount() > 0) {
			// Only the state is set; the listener is not called for this starting selection.
			getChildAt(0).setSelected(true);
		}
	}

	private void select(int which) {
		for (int i = 0; i < getChildCount(); i++) {
			// which is 1-based, hence the - 1.
			getChildAt(i).setSelected(i == which - 1);
		}
		if (buttonClickListener != null) {
			buttonClickListener.onClick(which);
		}
	}

	public void setButtonClickListener(ButtonClickListener buttonClickListener) {
		this.buttonClickListener = buttonClickListener;
	}
}
