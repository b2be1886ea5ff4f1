// Stand-in for the app-exchange ad SDK's image loader (com.es.common.ImageLoader): no ad images are
// fetched, so the view keeps the bundled drawable.
package com.es.common;

import android.content.Context;
import android.widget.ImageView;

import com.es.model.ExchangeItem;

import java.util.List;

public class ImageLoader {

	public interface Callback {
		void onSuccess(List<ExchangeItem> items);

		void onFailed(int response);
	}

	public ImageLoader(Context context, ImageView target, String url, Boolean flag) {
	}
}
