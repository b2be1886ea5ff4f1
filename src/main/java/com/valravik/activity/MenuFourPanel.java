/*
 * Static lifecycle hooks route a MenuActivity's fourth panel to one shared EditViewProfileHandler,
 * created in onCreate with the edit_view_profile layout. onCreate must run before any non-empty
 * hook, since each of them dereferences that handler. The first focus sets up the top bar and
 * loads profile data once. Later reloads come from the left top-bar button, and saves come from
 * the right one.
 */
package com.valravik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.valravik.R;

public class MenuFourPanel {
	private static EditViewProfileHandler editViewProfile = null;
	/**
	 * Reset to false in onCreate so that a recreated panel loads its data again on its next focus.
	 */
	private static boolean isLoad = false; 
	public static void onCreate(MenuActivity activity,Bundle savedInstanceState)
	{
		activity.setFourPanelView(R.layout.edit_view_profile);
		editViewProfile = new EditViewProfileHandler(activity,true);
		editViewProfile.onCreate(savedInstanceState);
		isLoad = false;
	}
	
	public static void onStart(MenuActivity activity)
	{
		
		
	}
	public static void onStop(MenuActivity activity)
	{
		
	}
	public static void onResume(MenuActivity activity)
	{
		
	}
	public static void onFocus(MenuActivity activity)
	{
		activity.findViewById(R.id.profile_tips_layout).setVisibility(View.GONE);
		activity.initialTopBarLeftAndRightView();
		// Each of the four flags sets one top-bar element; the third is hidden.
		activity.setTopBarElementsVisibility(new int[]{View.VISIBLE,View.VISIBLE,View.GONE, View.VISIBLE });
		activity.addTopBarCenterText("我的资料");
		activity.addTopBarLeftText("刷新");
		activity.addTopBarRightText("保存");
		if(!isLoad)
		{
			isLoad = true;
			editViewProfile.loadMoreInfo();
		}
	}
	public static void onLoseFocus(MenuActivity activity)
	{
		
		// Leaving the panel replays a back key press to the handler with a null event.
		editViewProfile.onKeyDown(KeyEvent.KEYCODE_BACK, null);
	}
	public static void onDestroy(MenuActivity activity)
	{
		editViewProfile.onDestroy(activity);
		
	}
	
	public static boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The result tells the caller whether the handler consumed the key.
		return editViewProfile.onKeyDown(keyCode, event);
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		editViewProfile.onActivityResult(requestCode, resultCode, data);
	}
	
	public static void onTopBarRightButtonClicked()
	{
		editViewProfile.save();
	}
	public static void onTopBarLeftButtonClicked()
	{
		editViewProfile.loadMoreInfo();
	}
	
	public static void updateUI(Intent intent, int command)
	{
		
	}
	public static void onCropImage(String filename)
	{
		editViewProfile.onCropImage(filename);
	}
	
}
