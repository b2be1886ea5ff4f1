/*
 * Makes two text tabs act as a two-way switch. One shared click handler resets both tabs to the
 * unselected look, marks the clicked tab selected and calls the matching listener method. The text
 * setters look the views up again by id, so they work only after the activity's layout containing
 * both ids has been set.
 */
package com.valravik.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.valravik.R;

/**
 * 聊天关联分组
 */
public class TabSelectorView
{
	/**
	 * 聊天页面关联分组按钮监听事件接口
	 */
	public interface TabSelectorButtonListener
	{
		void onTabOneClicked();

		void onTabTwoClicked();
	}
	
	/** 
	 * 实现聊天页面关联分组逻辑
	 * @param activity 主窗口对象
	 * @param listener 聊天页面关联分组按钮监听事件
	 */
	public static void addTabSelectorLogic(final Activity activity, final TabSelectorButtonListener listener)
	{
		final TextView tab1 = (TextView) activity.findViewById(R.id.tab_selector_view_1);
		final TextView tab2 = (TextView) activity.findViewById(R.id.tab_selector_view_2);
		OnClickListener listener1 = new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// Both tabs get the pressed background and black text first, so only the clicked
				// tab ends with the selected look.
				tab1.setBackgroundResource(R.drawable.message_box_switch_btn_bg_pressed);
				tab2.setBackgroundResource(R.drawable.message_box_switch_btn_bg_pressed);
				tab1.setTextColor(Color.BLACK);
				tab2.setTextColor(Color.BLACK);
				switch (v.getId())
				{
				case R.id.tab_selector_view_1:
					onTabClicked(tab1);
					// Styling runs before the callback, so the new selection is already applied
					// when the listener runs.
					listener.onTabOneClicked();
					break;
				case R.id.tab_selector_view_2:
					onTabClicked(tab2);
					listener.onTabTwoClicked();
					break;
				}
			}
		};
		tab1.setOnClickListener(listener1);
		tab2.setOnClickListener(listener1);
	}
	
	private static void onTabClicked(TextView view)
	{
		// The selected styling uses the normal background with white text, the inverse of the
		// reset applied to both tabs.
		view.setBackgroundResource(R.drawable.message_box_switch_btn_bg);
		view.setTextColor(Color.WHITE);
	}
	
	public static void setTab1Text(Activity activity, String text)
	{
		TextView tab1 = (TextView) activity.findViewById(R.id.tab_selector_view_1);
		tab1.setText(text);
	}
	
	public static void setTab2Text(Activity activity, String text)
	{
		TextView tab2 = (TextView) activity.findViewById(R.id.tab_selector_view_2);
		tab2.setText(text);
	}
}
