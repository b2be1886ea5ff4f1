package com.dalranix.core.crop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image that CropImageOnTouchListener moves and scales (setFrame is public for it); reports
 * taps and size changes to its listeners.
 */
public class CropImageView extends ImageView {

	public interface OnTouchUpListener {
		void onTouchUp();
	}

	public interface OnSizeChangedListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	private OnTouchUpListener onTouchUpListener;
	private OnSizeChangedListener onSizeChangedListener;

	public CropImageView(Context context) {
		super(context);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only delegates to super; overriding it is what lets CropImageOnTouchListener, outside the
	 * view, set the image frame directly.
	 */
	@Override
	public boolean setFrame(int l, int t, int r, int b) {
		return super.setFrame(l, t, r, b);
	}

	/**
	 * Called on a tap (up at the down point).
	 */
	public void onTouchUp() {
		// Both listeners are optional; with none set, taps and size changes are dropped.
		if (onTouchUpListener != null) {
			onTouchUpListener.onTouchUp();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Super runs first, so the view has finished its own size handling before the listener
		// sees the new size.
		super.onSizeChanged(w, h, oldw, oldh);
		if (onSizeChangedListener != null) {
			onSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
		}
	}

	public void setOnTouchUpListener(OnTouchUpListener onTouchUpListener) {
		this.onTouchUpListener = onTouchUpListener;
	}

	public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
		this.onSizeChangedListener = onSizeChangedListener;
	}
}
