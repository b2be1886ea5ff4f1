// Stand-in for the Umeng analytics SDK (com.mobclick.android.MobclickAgent): events are dropped.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

	public static void onEvent(Context context, String eventId, String label) {
	}

	public static void onEvent(Context context, String eventId, String label, int count) {
	}
}
