/*
 * Shows a list of downloadable apps fetched from the network, each row with a logo, a name and
 * size title, a description and a download button. On create the activity sets up the top bar and
 * list, then runs a one-shot AsyncTask whose result is handed to BoutiqueAdapter on the UI thread.
 * Row logos come from ImageCacheUtil: getView shows a cached drawable or clears the image, and the
 * cache callback later fills in any visible row whose logo tag still matches the loaded URL.
 * onDestroy releases the cache and clears the list.
 */
package com.valravik.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.dto.Boutique;
import com.valravik.net.NetAccessImpl;
import com.valravik.net.NetResult;
import com.valravik.ui.ActivityGlobal;
import com.valravik.ui.TopBarView;
import com.valravik.ui.TopBarView.TopBarButtonListener;
import com.valravik.utils.ImageCacheUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class BoutiqueActivity extends Activity{
	private BoutiqueAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.boutique);
		
		TopBarView.addTopBarLogic(
				this,topBarListener,new int[] {
						View.VISIBLE, View.INVISIBLE,
						View.GONE, View.VISIBLE });
		
		TopBarView.setCenterText(this, this.getString(R.string.boutique));
		
		ListView list = (ListView)this.findViewById(R.id.boutique_list_view);
		adapter = new BoutiqueAdapter(list);
		list.setAdapter(adapter);
		asyncTask.execute(0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the image cache and empties the adapter's list once the activity is gone.
		adapter.release();
	}

	/**
	 * An AsyncTask instance can run only once, so this field supports the single fetch started in
	 * onCreate; a null or unsuccessful result leaves the list empty.
	 */
	AsyncTask<Integer, Void, NetResult<List<Boutique>>>asyncTask 
			= new AsyncTask<Integer, Void, NetResult<List<Boutique>>>() {
		@Override
		protected NetResult<List<Boutique>> doInBackground(Integer... params) {
			return NetAccessImpl.getBoutique();
		}

		@Override
		protected void onPostExecute(NetResult<List<Boutique>> result) {
			if(result != null && result.isSuccess()) {
				adapter.setBoutiques(result.getResult());
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	private TopBarButtonListener topBarListener = new TopBarButtonListener() {
		@Override
		public void onTopBarRightButtonClicked() {
		}

		@Override
		public void onTopBarLeftButtonClicked() {
			BoutiqueActivity.this.finish();
		}
	};

	/**
	 * Adapts the boutique list to rows, using the list view both to inflate rows and to find
	 * visible rows when a logo finishes loading.
	 */
	class BoutiqueAdapter extends BaseAdapter {
		private List<Boutique>boutiques= new ArrayList<Boutique>();
		private LayoutInflater inflater;
		private ListView listView;
		private ImageCacheUtil imageCacheUtil;
		/**
		 * Loads finish after rows may have been scrolled and recycled, so a logo is applied only
		 * to a shown row whose tag still equals the loaded URL. The soft reference may already be
		 * cleared, in which case get() gives null and the image is blanked.
		 */
		private ImageCacheUtil.CallBack callBack = new ImageCacheUtil.CallBack() {
			@Override
			public void success(String url, SoftReference<Drawable> srd) {
				int count = listView.getChildCount();
				for(int i = 0; i < count; i++) {
					View view = listView.getChildAt(i);
					if(view != null) {
						View appLogo = view.findViewById(R.id.app_logo);
						if(appLogo != null && (appLogo instanceof ImageView) && url.equals(appLogo.getTag())) {
							if(appLogo.isShown()) {
								((ImageView) appLogo).setImageDrawable(srd.get());
							}
						}
					}
				}
			}
			
			@Override
			public void failure(String url) {
				
			}
		};
		
		public BoutiqueAdapter(ListView listView) {
			this.listView = listView;
			inflater = LayoutInflater.from(listView.getContext());
			imageCacheUtil = new ImageCacheUtil<String>(2, callBack);
		}
		
		/**
		 * Replaces the list reference without copying it; callers must call notifyDataSetChanged
		 * afterwards, as onPostExecute does.
		 */
		public void setBoutiques(List<Boutique>boutiques) {
			this.boutiques = boutiques;
		}

		@Override
		public int getCount() {
			return boutiques.size();
		}

		@Override
		public Object getItem(int position) {
			return boutiques.get(position);
		}

		@Override
		public long getItemId(int position) {
			return boutiques.get(position).hashCode();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			BoutiqueItemHolder holder;
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.boutique_item, null);
				holder = new BoutiqueItemHolder();
				holder.logo = (ImageView)convertView.findViewById(R.id.app_logo);
				holder.name = (TextView)convertView.findViewById(R.id.app_name);
				holder.desc = (TextView)convertView.findViewById(R.id.app_desc);
				holder.download = (Button)convertView.findViewById(R.id.app_download);
				convertView.setTag(holder);
			} else {
				holder = (BoutiqueItemHolder)convertView.getTag();
			}
			// rebound on every call so a recycled row downloads its current item
			holder.download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Boutique boutique = (Boutique) getItem(position);
					ActivityGlobal.downLoadNextVersionAPK(boutique.getUrl(), BoutiqueActivity.this);
				}
			});
			
			Boutique boutique = (Boutique) getItem(position);
			// A size of "0" is left out, leaving an empty italic line under the name.
			Spanned title = Html.fromHtml("<h3>" + boutique.getName() + "</h3><i>"
					+ ("0".equals(boutique.getSize()) ? "" : boutique.getSize()) + "</i>");
			holder.name.setText(title);
			holder.desc.setText(boutique.getDesc());
			// The logo URL is stored as the view tag for the cache callback; when nothing is
			// cached the image is cleared so a recycled row does not keep the previous item's
			// logo.
			Drawable drawable = imageCacheUtil.getDrawable(boutique.getLogo(), null);
			holder.logo.setTag(boutique.getLogo());
			if(drawable != null) {
				holder.logo.setImageDrawable(drawable);
			} else {
				holder.logo.setImageDrawable(null);
			}
			
			return convertView;
		}
		
		public void release() {
			imageCacheUtil.release();
			boutiques.clear();
		}
		
	}
	
	/**
	 * Caches a row's child views on the row's tag so recycled rows skip the findViewById lookups.
	 */
	class BoutiqueItemHolder {
		ImageView logo;
		TextView name;
		TextView desc;
		Button download;
	}
}
