/*
 * Static helpers for the title bar included in each screen's layout. addTopBarLogic sends clicks
 * on the left and right buttons to a listener and sets the visibility of each part. The other
 * methods change the bar's text and size and switch the right button between its enabled and
 * disabled looks. Each method finds its views by id on the given activity at call time and keeps
 * no state, so it must be called after that activity's layout is set.
 */
package com.valravik.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.controls.ControlUtil;

/**
 * 所有窗口公用头部TopBar视图
 */
public class TopBarView
{
	public interface TopBarButtonListener
	{
		void onTopBarLeftButtonClicked();

		void onTopBarRightButtonClicked();
	}
	
	/**
	 * 实现TopBar上按钮逻辑
	 * @param activity 对应所有父类窗口对象
	 * @param listener TopBar上按钮监听事件
	 * @param isShow 各部分可见性[见View.VISIBLE],0->左侧按钮，1->右侧按钮，3->中间文本
	 */
	public static void addTopBarLogic(final Activity activity, final TopBarButtonListener listener, int[] isShow)
	{
		final LinearLayout returnButton = (LinearLayout) activity.findViewById(R.id.top_bar_button_return);
		final LinearLayout searchButton = (LinearLayout) activity.findViewById(R.id.top_bar_button_search);
		OnClickListener listener1 = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// One handler serves both buttons and picks the callback by view id.
				switch (v.getId())
				{
				case R.id.top_bar_button_return:
					onTopBarButtonClicked(returnButton);
					listener.onTopBarLeftButtonClicked();
					break;
				case R.id.top_bar_button_search:
					onTopBarButtonClicked(searchButton);
					listener.onTopBarRightButtonClicked();
					break;
				}
			}
		};
		returnButton.setOnClickListener(listener1);
		searchButton.setOnClickListener(listener1);
		
		// Each array entry is passed straight to setVisibility, so it must be a View visibility
		// constant. A null array leaves everything as laid out, and a shorter array leaves the
		// remaining parts untouched; for example, {View.GONE} hides only the left button.
		if(isShow != null)
		{
			TextView textView = (TextView) activity.findViewById(R.id.top_bar_center_text);
			if(isShow.length > 0)
				returnButton.setVisibility(isShow[0]);
			if(isShow.length > 1)
				searchButton.setVisibility(isShow[1]);
			if(isShow.length > 2) {}
			// The center text is read from index 3, so it needs an array of at least four
			// elements.
			if(isShow.length > 3)
				textView.setVisibility(isShow[3]);
		}
	}
	
	private static void onTopBarButtonClicked(LinearLayout button)
	{
		//不需要实现背景设置的效果
	}

	/** 
	 * 设置TopBar中间文本信息
	 * @param activity 主窗口对象
	 * @param netName 网络名称
	 * @param id 显示在网络名称下方的编号
	 */
	public static void setCenterText(Activity activity, String netName, String id)
	{
		// Clears the center container and rebuilds it as two stacked lines: a white 18sp name
		// above a light grey id. Repeated calls therefore replace the lines rather than add to
		// them.
		LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.top_bar_center);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.removeAllViews();
		TextView netNameTextView = new TextView(activity);
		netNameTextView.setTextColor(Color.WHITE);
		netNameTextView.setTextSize(18);
		netNameTextView.setGravity(Gravity.CENTER);
		netNameTextView.setText(netName);
		linearLayout.addView(netNameTextView);
		TextView idTextView = new TextView(activity);
		idTextView.setTextColor(Color.LTGRAY);
		idTextView.setText(id);
		idTextView.setGravity(Gravity.CENTER);
		linearLayout.addView(idTextView);
	}

	public static void setCenterText(Activity activity, CharSequence text)
	{
		// Casts to MarqueeTextView, so the view with this id must be of that type; the other
		// methods read it as a plain TextView.
		MarqueeTextView textView = (MarqueeTextView) activity.findViewById(R.id.top_bar_center_text);
		textView.setText(text);
	}
	
	public static void setCenterTextSize(Activity activity, float size)
	{
		TextView textView = (TextView) activity.findViewById(R.id.top_bar_center_text);
		textView.setTextSize(size);
	}
	
	public static void setRightText(Activity activity, String text)
	{
		TextView textView = (TextView) activity.findViewById(R.id.top_bar_right_text);
		textView.setText(text);
	}
	
	public static void setLeftText(Activity activity, String text)
	{
		TextView textView = (TextView) activity.findViewById(R.id.top_bar_left_text);
		textView.setText(text);
	}
	
	public static void makeTopBarRightButtonDisable(Activity activity)
	{
		LinearLayout button = (LinearLayout) activity.findViewById(R.id.top_bar_button_search);
		TextView textView = (TextView) activity.findViewById(R.id.top_bar_right_text);
		// Disabling stops clicks and focus and greys the text. Padding is set after the background
		// because setBackgroundResource can replace the view's padding with the drawable's own.
		button.setClickable(false);
		button.setFocusable(false);
		textView.setTextColor(Color.GRAY);
		button.setBackgroundResource(R.drawable.top_button);
		button.setPadding(ControlUtil.convertDimension("15dip"), 0, ControlUtil.convertDimension("15dip"), 0);
	}

	public static void makeTopBarRightButtonEnable(Activity activity)
	{
		LinearLayout button = (LinearLayout) activity.findViewById(R.id.top_bar_button_search);
		TextView textView = (TextView) activity.findViewById(R.id.top_bar_right_text);
		button.setClickable(true);
		button.setFocusable(true);
		textView.setTextColor(Color.WHITE);
		// Mirrors the disable path with a selector background and white text. The 15dip side
		// padding, converted by ControlUtil, is set again for the same reason.
		button.setBackgroundResource(R.xml.top_button_bg_selector);
		button.setPadding(ControlUtil.convertDimension("15dip"), 0, ControlUtil.convertDimension("15dip"), 0);
	}
}
