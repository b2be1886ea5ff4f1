/*
 * Shows the help page in a WebView with zoom turned off, loading the URL kept in the help_url
 * string resource.
 */
package com.valravik.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.valravik.R;

public class HelpActivity extends TnActivity {
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
        WebView wv = (WebView) this.findViewById(R.id.wv_help);
        wv.getSettings().setSupportZoom(false);
        wv.loadUrl(getResources().getString(R.string.help_url));
    }
}
