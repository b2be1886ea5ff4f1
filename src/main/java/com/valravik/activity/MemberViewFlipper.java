/*
 * Flips through a ring of image views, decoding bitmaps only for the shown child and its two
 * neighbours. Every other child gets a shared gender background, and its own bitmap is recycled.
 * Each child is cast to ImageView and is read as holding an image file path in its tag. recycle
 * releases the loaded bitmaps and removes all children.
 */
package com.valravik.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.factory.AppFactory;

public class MemberViewFlipper extends ViewFlipper {
	private Contact contact;
	/**
	 * Stored after the first lookup. With no contact set, the background shown is the opposite of
	 * the session account's gender.
	 */
	private Boolean isFemale = null;
	private BitmapDrawable women_bg;
	private BitmapDrawable man_bg;

	public MemberViewFlipper(Context context) {
		super(context);
		women_bg = (BitmapDrawable) context.getResources().getDrawable(R.drawable.women_bg);
		man_bg = (BitmapDrawable) context.getResources().getDrawable(R.drawable.man_bg);
	}

	public MemberViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		women_bg = (BitmapDrawable) context.getResources().getDrawable(R.drawable.women_bg);
		man_bg = (BitmapDrawable) context.getResources().getDrawable(R.drawable.man_bg);
	}

	private boolean isFemale() {
		if (isFemale == null) {
			if (contact != null)
				isFemale = contact.isFemale();
			else {
				Account account = AppFactory.getSession();
				isFemale = !account.isFemale();
			}
		}
		return isFemale;
	}

	/**
	 * Example: with 5 children and whichChild 5, the index wraps to 0 and images load for 0, 4 and
	 * 1. With whichChild -1 it wraps to 4 and loads 4, 3 and 0.
	 */
	@Override
	public void setDisplayedChild(int whichChild) {
		System.gc();
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			ImageView iv = (ImageView) getChildAt(i);
			Drawable d = iv.getDrawable();
			// The two shared backgrounds are never recycled, because every child reuses them.
			if (d != null && !isDefaultDrawable(d) && d instanceof BitmapDrawable) {
				Bitmap bm = ((BitmapDrawable) d).getBitmap();
				if (bm != null && !bm.isRecycled()) bm.recycle();
				iv.setImageDrawable(null);
			}
			iv.setImageDrawable(isFemale() ? women_bg : man_bg);
		}

		if (whichChild >= this.getChildCount()) {
			whichChild = 0;
		} else if (whichChild < 0) {
			whichChild = this.getChildCount() - 1;
		}
		setImage(whichChild);
		int left = whichChild == 0 ? count - 1 : whichChild - 1;
		setImage(left);
		int right = whichChild == count - 1 ? 0 : whichChild + 1;
		setImage(right);
		super.setDisplayedChild(whichChild);
	}

	private void setImage(int index) {
		ImageView imageView = (ImageView) this.getChildAt(index);
		// A child without a tag keeps the background.
		if (imageView == null || imageView.getTag() == null) return;
		String filepath = (String) imageView.getTag();
		imageView.setImageDrawable(Drawable.createFromPath(filepath));
	}

	/**
	 * Matches either background by identity or by bitmap equality.
	 */
	private boolean isDefaultDrawable(Drawable draw) {
		boolean result = false;
		if (draw instanceof BitmapDrawable) {
			Bitmap bm = ((BitmapDrawable) draw).getBitmap();
			result = draw == man_bg || draw == women_bg || bm.equals(man_bg.getBitmap()) || bm.equals(women_bg.getBitmap());
		}
		return result;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	/**
	 * Leaves the flipper with no children, so it must be filled again before the next
	 * setDisplayedChild.
	 */
	public void recycle() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			ImageView iv = (ImageView) getChildAt(i);
			Drawable d = iv.getDrawable();
			if (d != null && d != man_bg && d != women_bg && d instanceof BitmapDrawable) {
				Bitmap bm = ((BitmapDrawable) d).getBitmap();
				if (bm != null && !bm.isRecycled()) bm.recycle();
				iv.setImageDrawable(null);
			}
			iv.destroyDrawingCache();
		}
		removeAllViews();
	}
}
