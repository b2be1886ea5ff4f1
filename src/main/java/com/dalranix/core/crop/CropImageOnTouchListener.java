/*
 * Moves and resizes a CropImageView directly through layout() and setFrame() in response to touch.
 * One finger drags the view; when a crop size is given, moves that would bring an edge inside the
 * centred crop frame are dropped on that axis. Two fingers, once setIsZoom(true) has been called,
 * grow or shrink the view by a fixed fraction per pinch step. The mode and anchor fields carry
 * state between events of one gesture. A release at the exact press point calls onTouchUp().
 */
package com.dalranix.core.crop;

import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

public class CropImageOnTouchListener implements View.OnTouchListener {

	private CropImageView iv;

	// UI Definition
	private int screenW;
	private int screenH;

	/**
	 * Crop frame size in pixels. The one-argument constructor passes -1, which turns off drag
	 * clamping.
	 */
	private int crop_width;
	private int crop_height;

	// Touch Definition
	private int xPoint;
	private int yPoint;
	/**
	 * start_x/start_y are the finger's offset inside the view, and stop_x/stop_y are the last
	 * accepted raw position. The view's left edge is stop_x - start_x.
	 */
	private int start_x, start_y, stop_x, stop_y;
	private float beforeLenght;// 两触点距离
	private float afterLenght;// 两触点距离

	// Mode Definition
	private int mode = 0 ;
	static final int DRAG = 1;// 拖动
	static final int ZOOM = 2;// 缩放
	static final int BIGGER = 3;
	static final int SMALLER = 4;
	static final int NONE = 0;
	private boolean isZoom = false; // 是否允许缩放
	/**
	 * Each pinch step moves every edge outward or inward by 4% of the current size.
	 */
	private float scale = 0.04f;// 缩放的倍数;

	/*
	 * Constructor
	 */
	public CropImageOnTouchListener(CropImageView iv) {
		this(iv, -1, -1);
	}

	public CropImageOnTouchListener(CropImageView iv, int crop_width,
			int crop_height) {
		this.iv = iv;
		iv.setPadding(0, 0, 0, 0);
		DisplayMetrics dm = iv.getResources().getDisplayMetrics();
		screenW = dm.widthPixels;
		screenH = dm.heightPixels - 50;
		this.crop_height = crop_height;
		this.crop_width = crop_width;
	}

	public void setIsZoom(boolean isZoom) {
		this.isZoom = isZoom;
	}

	/**
	 * Distance between the first two pointers; this needs at least two pointers down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Keeps the centre fixed: a 600-pixel width with temp 0.04 moves each side by 24, giving 648
	 * for BIGGER.
	 */
	private void setScale(float temp, int flag) {
		if (flag == BIGGER) {
			iv.setFrame(iv.getLeft() - (int) (iv.getWidth() * temp), iv
					.getTop()
					- (int) (iv.getHeight() * temp), iv.getRight()
					+ (int) (iv.getWidth() * temp), iv.getBottom()
					+ (int) (iv.getHeight() * temp));
		} else if (flag == SMALLER) {
			iv.setFrame(iv.getLeft() + (int) (iv.getWidth() * temp), iv.getTop()
					+ (int) (iv.getHeight() * temp), iv.getRight()
					- (int) (iv.getWidth() * temp), iv.getBottom()
					- (int) (iv.getHeight() * temp));
		}
	}

	private void setPosition(int left, int top, int right, int bottom) {
		iv.layout(left, top, right, bottom);
	}

	/*
	 * Event Definition
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking strips the pointer index so the POINTER_DOWN and POINTER_UP cases match for any
		// finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			// Single finger
			mode = DRAG;
			xPoint = (int) event.getRawX();
			yPoint = (int) event.getRawY();
			stop_x = (int) event.getRawX();
			stop_y = (int) event.getRawY();
			start_x = (int) event.getX();
			start_y = stop_y - iv.getTop();
			if (event.getPointerCount() == 2) {
				beforeLenght = spacing(event);
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// Double or more finger
			if (spacing(event) > 10f) {
				mode = ZOOM;
				beforeLenght = spacing(event);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// A step is applied only when the last position is under 88 pixels horizontally
				// and 85 vertically from the view's current place. Larger jumps are ignored, and
				// stop_x/stop_y are not updated.
				if ((Math.abs(stop_x - start_x - iv.getLeft()) < 88)
						&& (Math.abs(stop_y - start_y - iv.getTop()) < 85)) {
					// 设定拖动范围
					int left = stop_x - start_x;
					int top = stop_y - start_y;
					int right = stop_x + iv.getWidth() - start_x;
					int bottom = stop_y - start_y + iv.getHeight();

					if (crop_width > 0) {
						// 设定裁剪区域
						int pWidth = ((View) iv.getParent()).getWidth();
						int pHeight = ((View) iv.getParent()).getHeight();
						// The frame is centred in the parent. With a parent width of 1080 and a
						// crop width of 600 it spans 240 to 840, so a left edge above 240 or a
						// right edge below 840 keeps the old horizontal bounds.
						if (left > (pWidth - crop_width) / 2) {
							left = iv.getLeft();
							right = iv.getRight();
						}
						if (right < crop_width + (pWidth - crop_width) / 2) {
							left = iv.getLeft();
							right = iv.getRight();
						}
						if (top > (pHeight - crop_height) / 2) {
							top = iv.getTop();
							bottom = iv.getBottom();
						}
						if (bottom < crop_height + (pHeight - crop_height) / 2) {
							top = iv.getTop();
							bottom = iv.getBottom();
						}
					}
					setPosition(left, top, right, bottom);
					// The new position is recorded after layout, so the next move lays out from
					// this point.
					stop_x = (int) event.getRawX();
					stop_y = (int) event.getRawY();
				}

			} else if (mode == ZOOM && isZoom) {
				if (spacing(event) > 10f) {
					afterLenght = spacing(event);
					float gapLenght = afterLenght - beforeLenght;
					// Zooming steps only when the distance has changed by more than 5 pixels.
					// beforeLenght is then reset, so each step is measured from the last applied
					// one.
					if (gapLenght != 0 && Math.abs(gapLenght) > 5f) {
						if (gapLenght > 0) {
							setScale(scale, BIGGER);
						} else {
							setScale(scale, SMALLER);
						}
						beforeLenght = afterLenght;
					}
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			// An up event at exactly the press position counts as a tap.
			if (xPoint == (int) event.getRawX()
					&& yPoint == (int) event.getRawY()) {
				iv.onTouchUp();
			}
			// falls through: reset mode
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the drag or zoom until a new ACTION_DOWN.
			mode = NONE;
			break;
		}
		// Returning true consumes every event, so later MOVE and UP events keep arriving.
		return true;
	}

}
