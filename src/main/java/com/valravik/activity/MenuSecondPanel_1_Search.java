package com.valravik.activity;

import android.os.Bundle;

import com.dalranix.core.activity.BaseActivityLogic;

/**
 * Placeholder: the logic is filled in later.
 */
public class MenuSecondPanel_1_Search extends BaseActivityLogic {

	public MenuSecondPanel_1_Search(MenuActivity activity) {
		super(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
	}
}
