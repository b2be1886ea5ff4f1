/*
 * Evaluates JavaScript expressions in a hidden WebView and delivers each result asynchronously to
 * callbacks grouped by expression text. InitScript must run first: it creates the WebView, exposes
 * a bridge named EvalUtil and loads a page whose execute function passes the value and key back.
 */
package com.dalranix.core.utils;

import android.webkit.WebView;

import com.valravik.ui.ActivityGlobal;

import java.util.ArrayList;
import java.util.HashMap;

public class EvalUtil {

	private static HashMap<String, ArrayList<Callback>> backs = new HashMap<>();
	private static final Object mLock = new Object();
	public static WebView webView;

	public interface Callback {
		void onGet(String value);
	}

	public static void eval(String exp, Callback callback) {

		synchronized (mLock) {

			webView.clearFormData();
			// Callbacks for the same expression accumulate; the first result answers every one of
			// them and then drops the list.
			ArrayList<Callback> cbs = backs.get(exp);
			if (cbs == null) {
				cbs = new ArrayList<>();
				backs.put(exp, cbs);
			}
			cbs.add(callback);
			// the second argument is a quoted JS string used as the callback key
			String key = exp.replace("\\", "\\\\").replace("'", "\\'");
			webView.loadUrl("javascript:execute(" + exp + ",'" + key + "');");

		}
	}

	public static void InitScript() {
		if (webView == null) {
			webView = new WebView(ActivityGlobal.getContext());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.addJavascriptInterface(new Object() {

				public void back(String value, String exp) {

					synchronized (mLock) {

						ArrayList<Callback> cbs = backs.get(exp);
						if (cbs != null) {
							for (Callback cb : cbs) {
								cb.onGet(value);
							}
						}
						backs.remove(exp);

					}

				}

			}, "EvalUtil");
			webView
					.loadData(
							"<script type=\"text/javascript\">\n function execute(value,exp){\n window.EvalUtil.back(value,exp);\n}\n</script>",
							"text/html", "utf-8");
		}

	}

}
