package com.valravik.activity;

import android.os.Bundle;

import com.dalranix.core.activity.BaseActivityLogic;

/**
 * Placeholder: the logic is filled in later.
 */
public class TnMenuAdLogic extends BaseActivityLogic {

	public TnMenuAdLogic(MenuActivity activity) {
		super(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
	}
}
