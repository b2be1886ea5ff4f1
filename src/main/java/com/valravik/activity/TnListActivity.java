package com.valravik.activity;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * List screen base: registers itself for ExitActivity like TnActivity.
 */
public class TnListActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same exit registration as TnActivity, undone in onDestroy so no destroyed list screen
		// stays in the set.
		ExitActivity.activitys.add(this);
	}

	@Override
	protected void onDestroy() {
		ExitActivity.activitys.remove(this);
		super.onDestroy();
	}
}
