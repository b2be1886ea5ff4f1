// Stand-in for the app-exchange ad SDK's entry to its exchange screen (com.es.view.ExchangeActions):
// there is no ad list to open.
package com.es.view;

import android.content.Context;

import com.es.common.ExchangeConfig;
import com.es.model.ExchangeItem;

import java.util.List;

public class ExchangeActions {

	public static void open(Context context, ExchangeConfig config, List<ExchangeItem> preloaded) {
	}
}
