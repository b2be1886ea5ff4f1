/*
 * Changes the top bar of a given activity by looking up views through RUtils by resource name.
 * Every method does nothing when its view is missing from the current layout. Visibility and the
 * click listener act on the setting button, while text, icon and margins act on its text view. The
 * layout-param casts require the title to sit in a LinearLayout and the button text in a
 * RelativeLayout. Otherwise a ClassCastException is thrown.
 */
package com.dalranix.core.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TopBarUtils {
	/**
	 * Values accepted by setTextPosition.
	 */
	public static final int POSITION_LEFT = 1;
	public static final int POSITION_CENTER = 2;
	public static final int POSITION_RIGHT = 3;
	public static void hideBtn(Activity context){
		View v = context.findViewById(RUtils.getRID(context, "topbar_btn_setting"));
		if(v != null){
			v.setVisibility(View.GONE);
		}
	}
	public static void showBtn(Activity context){
		View v = context.findViewById(RUtils.getRID(context, "topbar_btn_setting"));
		if(v != null){
			v.setVisibility(View.VISIBLE);
		}
	}
	public static void setText(Activity context,String txt){
		View v = context.findViewById(RUtils.getRID(context, "top_bar_title"));
		if(v != null){
			TextView tv = (TextView)v;
			tv.setText(txt);
		}
	}
	/**
	 * Any other position value leaves the gravity unchanged, though the params are still
	 * reapplied.
	 */
	public static void setTextPosition(Activity context,int position){
		View v = context.findViewById(RUtils.getRID(context, "top_bar_title"));
		if(v != null){
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
			if(POSITION_LEFT == position){
				params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			}else if(POSITION_CENTER == position){
				params.gravity = Gravity.CENTER;
			}else if(POSITION_RIGHT == position){
				params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			}
			// Reassigning the params makes the view apply the new gravity.
			v.setLayoutParams(params);
		}
	}
	public static void setBtnText(Activity context,String txt){
		View v = context.findViewById(RUtils.getRID(context, "topbar_btn_txt"));
		if(v != null){
			TextView tv = (TextView)v;
			tv.setText(txt);
		}
	}
	public static void setBtnIcon(Activity context,Drawable d){
		View v = context.findViewById(RUtils.getRID(context, "topbar_btn_txt"));
		if(v != null){
			TextView tv = (TextView)v;
			// The drawable goes in the top slot, above the text, at its intrinsic size.
			tv.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
		}
	}
	public static void setBtnIconMargin(Activity context,int left,int top,int right,int bottom) {
		View v = context.findViewById(RUtils.getRID(context, "topbar_btn_txt"));
		if(v != null){
			TextView tv = (TextView)v;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
			params.setMargins(left, top, right, bottom);
			tv.setLayoutParams(params);
		}
	}
	public static void setBtnListener(final Activity context,View.OnClickListener listener){
		View v = context.findViewById(RUtils.getRID(context, "topbar_btn_setting"));
		if(v != null){
			v.setOnClickListener(listener);
		}
	}
	public static String getBtnTxt(Activity context){
		View v = context.findViewById(RUtils.getRID(context, "topbar_btn_txt"));
		String txt = null;
		if(v != null){
			TextView tv = (TextView)v;
			txt = tv.getText().toString();
		}
		// Null means the text view is not in the layout.
		return txt;
	}
}
