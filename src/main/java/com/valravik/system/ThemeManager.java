package com.valravik.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.valravik.factory.AppFactory;
import com.valravik.ui.ActivityGlobal;

public class ThemeManager {

	private static final String TAG = "TAG_THEME_MANAGER";
	private static final String WHICH = "TAG_THEME_MANAGER_WHICH";

	static Context context;
	static Selector selector;

	static {
		initialize();
	}
	public static void initialize() {

		SharedPreferences prefs = AppFactory.getTNSharedPreferences(TAG);
		String which = prefs.getString(WHICH, null);
		context = ActivityGlobal.getContext();
		try {
			if (which != null) {
				context = context.createPackageContext(which, Context.CONTEXT_IGNORE_SECURITY);
			}
		} catch (PackageManager.NameNotFoundException x) {
			System.out.println("PackageManager.NameNotFoundException");
		}

		selector = new Selector(context);
	}

	public static void setThemeTo(String packageName) {	
		SharedPreferences prefs = AppFactory.getTNSharedPreferences(TAG);
		prefs.edit().putString(WHICH, packageName).commit();
		initialize();
	}

	static class Selector extends View {
		public Selector(Context context) {
			super(context);
		}

		public StateListDrawable setState( Drawable base, Drawable focus, Drawable click) {
			StateListDrawable drawable = new StateListDrawable();
			if (click != null) {
				drawable.addState(View.PRESSED_ENABLED_STATE_SET, click);
			}
			if (focus != null) {
				drawable.addState(View.ENABLED_FOCUSED_STATE_SET, focus);
				drawable.addState(View.FOCUSED_STATE_SET, focus);
			}
			if (base != null) {
				drawable.addState(View.ENABLED_STATE_SET, base);
				drawable.addState(View.EMPTY_STATE_SET, base);
			}
			return drawable;
		}
	}

	public static Drawable getDrawable(int p) {
		return context.getResources().getDrawable(p);
	}

	public static Drawable createSelector( int base, int focus, int pressed) {
		Drawable base_d = null;
		Drawable focus_d = null;
		Drawable pressed_d = null;

		if (base != 0)
			base_d = getDrawable(base);
		if (focus != 0) {
			focus_d = getDrawable(focus);
		}
		if (pressed != 0) {
			pressed_d = getDrawable(pressed);
		}
		return selector.setState(base_d, focus_d, pressed_d);
	}

}
