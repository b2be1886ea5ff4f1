/*
 * Small view helpers. Dimension strings are converted to pixels through ControlUtil, toasts are
 * posted to the main looper, and a view can be detached from its parent.
 */
package com.dalranix.core.utils;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.valravik.controls.ControlUtil;
import com.valravik.ui.ActivityGlobal;

public class ViewUtils {

	/**
	 * 把"1dip"、"10px"、"12sp"这样的尺寸换算为像素
	 */
	public static float ConvertDimension(Resources resources, String dimension) {
		return ControlUtil.convertDimensionPixel(dimension, resources.getDisplayMetrics());
	}

	/**
	 * 在主线程用应用上下文显示Toast
	 */
	public static void toastString(final String text) {
		// Posting to the main looper lets background threads call this; the toast uses the
		// application context, not an activity.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ActivityGlobal.getContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 从父视图中移除；AdapterView不支持removeView，改用removeViewInLayout
	 */
	public static void RemoveParent(View view) {
		// A view with no parent, or whose parent is not a ViewGroup, is left as it is.
		if (view != null && view.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent instanceof AdapterView) {
				parent.removeViewInLayout(view);
			} else {
				parent.removeView(view);
			}
		}
	}
}
