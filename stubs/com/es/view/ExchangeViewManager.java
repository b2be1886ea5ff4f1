// Stand-in for the app-exchange ad SDK's view manager (com.es.view.ExchangeViewManager): no ads are
// served, so addView puts only the landing handle into the container.
package com.es.view;

import android.content.Context;
import android.view.ViewGroup;

import com.es.common.ExchangeConfig;
import com.es.model.ExchangeItem;

import java.util.ArrayList;

public class ExchangeViewManager {
	final Context context;
	final ExchangeConfig exchangeConfig;

	public ExchangeViewManager(Context context, ExchangeConfig exchangeConfig) {
		this.context = context;
		this.exchangeConfig = exchangeConfig;
	}

	public void addView(ViewGroup container) {
		new LandingImageReceiver(this, container).dataReceived(0, new ArrayList<ExchangeItem>());
	}
}
