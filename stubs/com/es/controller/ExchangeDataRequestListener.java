// Stand-in for the app-exchange ad SDK's data callback (com.es.controller.ExchangeDataRequestListener).
package com.es.controller;

import com.es.model.ExchangeItem;

import java.util.List;

public interface ExchangeDataRequestListener {
	void dataReceived(int adsReceived, List<ExchangeItem> additionalAdsReceived);
}
