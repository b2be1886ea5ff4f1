/*
 * Wires the ad area in MenuActivity's layout: tapping the ad starts TnMoreAppActivity, and tapping
 * the close button hides the ad container.
 */
package com.valravik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalranix.core.activity.BaseActivityLogic;
import com.valravik.R;

/**
 * The menu's ad for 我的应用: a tap opens TnMoreAppActivity, the close button hides the ad.
 */
public class TnMenuAdLogic extends BaseActivityLogic {

	public TnMenuAdLogic(MenuActivity activity) {
		super(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
		findViewById(R.id.tn_ad_in_menu).setOnClickListener(onClickListener);
		findViewById(R.id.tn_ad_in_menu_close_btn).setOnClickListener(onClickListener);
	}

	@Override
	protected void onViewClicked(View v) {
		// Only these two views get this listener in onCreate, so any id other than the ad is the
		// close button; GONE also frees the container's space in the layout.
		if (v.getId() == R.id.tn_ad_in_menu) {
			startActivity(new Intent(activity, TnMoreAppActivity.class));
		} else {
			findViewById(R.id.tn_ad_container).setVisibility(View.GONE);
		}
	}
}
