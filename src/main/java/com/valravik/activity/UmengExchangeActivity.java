/*
 * Screen titled with R.string.boutique whose body is the ad SDK's exchange view, added to the
 * rootLayout container with a default ExchangeConfig. The top bar's left button closes the screen
 * and its right button does nothing.
 */
package com.valravik.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.es.common.ExchangeConfig;
import com.es.view.ExchangeViewManager;
import com.valravik.R;
import com.valravik.ui.TopBarView;

/**
 * 精品推荐: hosts the app-exchange ad view of the ad SDK.
 */
public class UmengExchangeActivity extends TnActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tn_umeng_exchange);
		TopBarView.addTopBarLogic(this, new TopBarView.TopBarButtonListener() {
			public void onTopBarRightButtonClicked() {
			}

			public void onTopBarLeftButtonClicked() {
				finish();
			}
		}, new int[] { View.VISIBLE, View.INVISIBLE, View.GONE, View.VISIBLE });
		TopBarView.setCenterText(this, getString(R.string.boutique));
		// The cast requires rootLayout in tn_umeng_exchange to be a RelativeLayout; any other type
		// throws ClassCastException here.
		new ExchangeViewManager(this, new ExchangeConfig()).addView((RelativeLayout) findViewById(R.id.rootLayout));
	}
}
