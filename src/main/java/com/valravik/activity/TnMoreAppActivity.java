/*
 * Lists apps fetched in the background from NetAccessImpl.getTnApps and lets each row open, update
 * or download its app. The apps list and the progress map are the state the screen shares: the
 * adapter reads both, the fetch replaces apps, and download writes progress as its listener
 * reports. Each change is followed by notifyDataSetChanged so the rows redraw. The label and
 * action of a row's button both come from comparing the installed version number with the app's
 * versionCode.
 */
package com.valravik.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalranix.core.utils.NetUtils;
import com.dalranix.core.utils.PackageManagerUtil;
import com.valravik.R;
import com.valravik.dto.TnApp;
import com.valravik.net.NetAccessImpl;
import com.valravik.net.NetResult;
import com.valravik.ui.TopBarView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的应用: the apps from the server; an installed one opens, a missing or older one downloads with
 * its progress in the row and then installs, one in development only says so.
 */
public class TnMoreAppActivity extends TnActivity {
	/**
	 * Starts empty so the list shows zero rows until the fetch finishes; a successful fetch
	 * replaces it rather than filling it.
	 */
	private List<TnApp> apps = new ArrayList<TnApp>();
	/**
	 * Holds a 0 to 100 percent for each app whose download is running. Having a key at all,
	 * whatever its value, shows the bar and disables the button; download puts and removes with
	 * the same app instance it was given.
	 */
	private Map<TnApp, Integer> progress = new HashMap<TnApp, Integer>();

	private BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			return apps.size();
		}

		public Object getItem(int position) {
			return apps.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(TnMoreAppActivity.this, R.layout.tn_more_app_entity, null);
			}
			final TnApp app = apps.get(position);
			// Looks up a drawable by the text form of iconRes. getIdentifier returns 0 when
			// nothing matches, and the row then falls back to R.drawable.icon.
			int icon = getResources().getIdentifier(String.valueOf(app.iconRes), "drawable", getPackageName());
			((ImageView) convertView.findViewById(R.id.icon)).setImageResource(icon != 0 ? icon : R.drawable.icon);
			((TextView) convertView.findViewById(R.id.name)).setText(app.name);
			((TextView) convertView.findViewById(R.id.intro)).setText(app.intro);
			ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.seek_bar);
			// A row whose app is absent from progress hides its bar and resets it to 0, because a
			// recycled view may still carry another app's bar state.
			bar.setVisibility(progress.containsKey(app) ? View.VISIBLE : View.GONE);
			bar.setProgress(progress.containsKey(app) ? progress.get(app) : 0);
			Button button = (Button) convertView.findViewById(R.id.in_app_btn);
			// The code reads this number as the installed version and a negative value as not
			// installed. With versionCode 5: 5 or 7 shows open, 3 shows update, -1 shows download.
			final int installed = PackageManagerUtil.contains(getPackageManager(), app.packageName);
			// Disabled for an app in development and during its own download, which also stops the
			// same app from being downloaded twice at once.
			button.setEnabled(!app.dev && !progress.containsKey(app));
			button.setText(app.dev ? R.string.mjkf_deving : installed >= app.versionCode ? R.string.mjkf_recommend_soft_open
					: installed >= 0 ? R.string.mjkf_recommend_soft_update : R.string.mjkf_recommend_soft_download);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Same test as the label: an up-to-date install launches, and anything else,
					// update included, downloads.
					if (installed >= app.versionCode) {
						startActivity(getPackageManager().getLaunchIntentForPackage(app.packageName));
					} else {
						download(app);
					}
				}
			});
			return convertView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tn_app_more);
		TopBarView.addTopBarLogic(this, new TopBarView.TopBarButtonListener() {
			public void onTopBarRightButtonClicked() {
			}

			public void onTopBarLeftButtonClicked() {
				finish();
			}
		}, new int[] { View.VISIBLE, View.INVISIBLE, View.GONE, View.VISIBLE });
		TopBarView.setCenterText(this, "我的应用");
		((ListView) findViewById(R.id.tn_app_list)).setAdapter(adapter);
		// The fetch runs off the main thread; onPostExecute runs on it, so apps can be swapped and
		// the adapter notified there.
		new AsyncTask<Void, Void, NetResult<List<TnApp>>>() {
			@Override
			protected NetResult<List<TnApp>> doInBackground(Void... params) {
				return NetAccessImpl.getTnApps();
			}

			@Override
			protected void onPostExecute(NetResult<List<TnApp>> result) {
				findViewById(R.id.loading).setVisibility(View.GONE);
				// A success that carries a null list counts as a failure and shows the error text
				// for its code.
				if (result.isSuccess() && result.getResult() != null) {
					apps = result.getResult();
					adapter.notifyDataSetChanged();
				} else {
					showToast(NetResult.getErrString(TnMoreAppActivity.this, result.getCode()));
				}
			}
		}.execute();
	}

	private void download(final TnApp app) {
		// Putting 0 before the download starts makes the row show its bar and disable its button
		// at once.
		progress.put(app, 0);
		adapter.notifyDataSetChanged();
		NetUtils.downloadApk(app.apk, this, new NetUtils.DownLoadListener() {
			public void onSuccess(File apkFile) {
				progress.remove(app);
				adapter.notifyDataSetChanged();
				// Hands the downloaded file to the system installer through ACTION_VIEW with the
				// APK MIME type.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				startActivity(intent);
			}

			public void onCancel() {
				progress.remove(app);
				adapter.notifyDataSetChanged();
			}

			public void onProgress(long allSize, long readSize) {
				// The percent is computed in long before the cast, so readSize*100 cannot overflow
				// an int: 3,000,000 of 12,000,000 bytes gives 25. A total of 0 or less shows 0
				// instead of dividing by zero.
				progress.put(app, allSize > 0 ? (int) (readSize * 100 / allSize) : 0);
				adapter.notifyDataSetChanged();
			}
		});
	}
}
