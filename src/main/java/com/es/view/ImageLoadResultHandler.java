/*
 * Receives the result from ImageLoader. On success, the image view becomes visible and clicks get
 * an ItemsClickListener over the returned items; onFailed ignores failures.
 */
package com.es.view;

import android.widget.ImageView;

import com.es.model.ExchangeItem;
import com.es.common.ImageLoader;

import java.util.List;

class ImageLoadResultHandler implements ImageLoader.Callback {
    final ExchangeViewManager viewManager;
    private final ImageView imageView;

    ImageLoadResultHandler(ExchangeViewManager manager, ImageView view) {
        this.viewManager = manager;
        this.imageView = view;
    }

    @Override
    public void onSuccess(List<ExchangeItem> items) {
        if (items != null && items.size() > 0) {
            // 0 is View.VISIBLE. The click listener below is attached even when the list is empty.
            this.imageView.setVisibility(0);
        }
        this.imageView.setOnClickListener(new ItemsClickListener(this, items));
    }

    @Override
    public void onFailed(int response) {
    }
}
