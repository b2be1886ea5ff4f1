/*
 * Wraps the children declared in this layout into a vertical container of rows on the first layout
 * pass that has children, giving each row a background chosen by its position. onLayout builds the
 * container once and hands it to requestOneLayout for a single child or to requestMoreLayout
 * otherwise, then adds it as this layout's own child. The isContainerAdded flag keeps later passes
 * from wrapping again.
 */
package com.dalranix.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalranix.core.utils.RUtils;

import java.util.ArrayList;

public class RoundListLayout extends LinearLayout {
	private Context context;
	/**
	 * True once the children have been moved into the container; it is never reset.
	 */
	private boolean isContainerAdded = false;
	
	public RoundListLayout(Context context) {
		this(context,null);
	}
	
	public RoundListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!isContainerAdded) {
			int count = getChildCount();
			if (count > 0) {
				LinearLayout container = new LinearLayout(context);
				container.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				container.setOrientation(LinearLayout.VERTICAL);
				
				if (count == 1) {
					requestOneLayout(container);
				}else {
					requestMoreLayout(container);
				}
				
				// Set before addView because adding a view requests another layout pass, and with
				// the flag already true that pass skips wrapping, so the container is never
				// wrapped into itself.
				isContainerAdded = true;
				addView(container);
			}
		}
		
		super.onLayout(changed, l, t, r, b);
	}
	
	private void requestMoreLayout(LinearLayout container) {
		// Children are copied first because each one is removed from this layout below; reading
		// getChildAt(i) during that loop would skip views as indices shift.
		ArrayList<View> childes = new ArrayList<View>();
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			childes.add(getChildAt(i));
		}

		for (int i = 0; i < count; i++) {
			int backRid;
			// Position picks the background: first is top, last is bottom, the rest center. With
			// three children the rows get top, center, bottom; with two, only top and bottom.
			if (i == 0) {
				backRid = RUtils.getRDrawableID(context, "mjkf_rll_top_bg_selector");
			}else
			if (count - 1 == i) {
				backRid = RUtils.getRDrawableID(context, "mjkf_rll_bottom_bg_selector");
			}else {
				backRid = RUtils.getRDrawableID(context, "mjkf_rll_center_bg_selector");
			}
			
			LinearLayout ll = new LinearLayout(context);
			ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			ll.setFocusable(true);
			ll.setClickable(true);
			ll.setBackgroundResource(backRid);
			
			View view = childes.get(i);
			if (view.getParent() != null) {
				((ViewGroup)view.getParent()).removeView(view);
			}
			ll.addView(view);
			container.addView(ll);
			
			// Separators go between rows only, so three children yield five views in the
			// container: row, line, row, line, row.
			if (i < count - 1) {
				ImageView fg = new ImageView(context);
				fg.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));					
				fg.setBackgroundResource(RUtils.getRDrawableID(context,"mjkf_rll_fgx"));
				container.addView(fg);
			}
		}
	
	}
	
	private void requestOneLayout(LinearLayout container) {
		View view = getChildAt(0);
		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		ll.setFocusable(true);
		ll.setClickable(true);
		ll.setBackgroundResource(RUtils.getRDrawableID(context, "mjkf_rll_one_bg_selector"));
		
		// The view is detached from this layout first, since a view that still has a parent cannot
		// be added to another.
		if (view.getParent() != null) {
			((ViewGroup)view.getParent()).removeView(view);
		}
		
		ll.addView(view);
		container.addView(ll);
	}
	
	private void parseAttrs(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, null);
			if (a != null) {
				int n = a.getIndexCount();
				for (int i = 0; i < n; i++) {
					a.getIndex(i);
				}
			}
		}
	}
}
