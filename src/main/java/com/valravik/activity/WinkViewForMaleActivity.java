/*
 * Handles winks exactly as WinkViewForFemaleActivity does, but inflates the male layout through
 * getLayoutId.
 */
package com.valravik.activity;

import com.valravik.R;

/**
 * 男用户收到的招呼，处理方式和女用户相同
 */
public class WinkViewForMaleActivity extends WinkViewForFemaleActivity {
	@Override
	protected int getLayoutId() {
		return R.layout.wink_view_for_male;
	}
}
