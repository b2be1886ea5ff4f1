/*
 * Connects four bottom-bar buttons from the activity's layout to one shared click handler. Each
 * click first resets all four buttons to the plain background, a white label and zero padding. It
 * then highlights the clicked button and calls the matching BottomBarButtonListener method. An
 * optional int array sets each button's visibility.
 */
package com.valravik.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valravik.R;

public class BottomBarView {
	public static void addBottomBarLogic(final Activity activity, final BottomBarButtonListener listener, int[] isShow) {
		final LinearLayout button1 = (LinearLayout) activity.findViewById(R.id.menu_button_1);
		final LinearLayout button2 = (LinearLayout) activity.findViewById(R.id.menu_button_2);
		final LinearLayout button3 = (LinearLayout) activity.findViewById(R.id.menu_button_3);
		final LinearLayout button4 = (LinearLayout) activity.findViewById(R.id.menu_button_4);

		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting every button before highlighting leaves only the clicked one
				// highlighted. Each button's second child must be a TextView, or the casts below
				// fail.
				button1.setBackgroundResource(R.drawable.bottom_bar_tm_bg);
				button2.setBackgroundResource(R.drawable.bottom_bar_tm_bg);
				button3.setBackgroundResource(R.drawable.bottom_bar_tm_bg);
				button4.setBackgroundResource(R.drawable.bottom_bar_tm_bg);
				((TextView) button1.getChildAt(1)).setTextColor(Color.WHITE);
				((TextView) button2.getChildAt(1)).setTextColor(Color.WHITE);
				((TextView) button3.getChildAt(1)).setTextColor(Color.WHITE);
				((TextView) button4.getChildAt(1)).setTextColor(Color.WHITE);
				button1.setPadding(0, 0, 0, 0);
				button2.setPadding(0, 0, 0, 0);
				button3.setPadding(0, 0, 0, 0);
				button4.setPadding(0, 0, 0, 0);
				// listener is used without a null check, so it must be non-null whenever a button
				// can be clicked.
				switch (v.getId()) {
					case R.id.menu_button_1:
						onBarButtonClicked(button1);
						listener.onBarButtonOneClicked();
						break;
					case R.id.menu_button_2:
						onBarButtonClicked(button2);
						listener.onBarButtonTwoClicked();
						break;
					case R.id.menu_button_3:
						onBarButtonClicked(button3);
						listener.onBarButtonThreeClicked();
						break;
					case R.id.menu_button_4:
						onBarButtonClicked(button4);
						listener.onBarButtonFourClicked();
						break;
					default:
						break;
				}
			}
		};
		button1.setOnClickListener(onClickListener);
		button2.setOnClickListener(onClickListener);
		button3.setOnClickListener(onClickListener);
		button4.setOnClickListener(onClickListener);

		// Entries are View visibility constants, applied in order to buttons 1 to 4. A null or
		// shorter array leaves the remaining buttons unchanged. For example, {View.VISIBLE,
		// View.GONE} hides only button 2.
		if (isShow != null) {
			if (isShow.length > 0) {
				button1.setVisibility(isShow[0]);
			}
			if (isShow.length > 1) {
				button2.setVisibility(isShow[1]);
			}
			if (isShow.length > 2) {
				button3.setVisibility(isShow[2]);
			}
			if (isShow.length > 3) {
				button4.setVisibility(isShow[3]);
			}
		}
	}


	/**
	 * Padding is zeroed again after setBackgroundResource because a background drawable can bring
	 * its own padding.
	 */
	private static void onBarButtonClicked(LinearLayout button_bg) {
		button_bg.setBackgroundResource(R.drawable.tab_bg);
		button_bg.setPadding(0, 0, 0, 0);
		((TextView) button_bg.getChildAt(1)).setTextColor(Color.WHITE);
	}

	public interface BottomBarButtonListener {
		void onBarButtonOneClicked();

		void onBarButtonTwoClicked();

		void onBarButtonThreeClicked();

		void onBarButtonFourClicked();
	}
}
