// Stand-in for the app-exchange ad SDK's settings (config type of ExchangeViewManager.exchangeConfig).
package com.es.common;

public class ExchangeConfig {
	public String landing_image;
}
