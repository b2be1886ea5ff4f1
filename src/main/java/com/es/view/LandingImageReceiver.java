/*
 * Adds a clickable landing image to the container once exchange data arrives. A tap goes to
 * LandingClickListener, which opens the exchange.
 */
package com.es.view;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.es.model.ExchangeItem;
import com.es.common.ImageLoader;
import com.es.common.StringUtils;
import com.es.controller.ExchangeDataRequestListener;
import com.es.view.resources.ExchangeDrawables;

import java.util.List;

class LandingImageReceiver implements ExchangeDataRequestListener {
    final ExchangeViewManager viewManager;
    private final ViewGroup container;

    LandingImageReceiver(ExchangeViewManager manager, ViewGroup group) {
        this.viewManager = manager;
        this.container = group;
    }

    @Override
    public void dataReceived(int adsReceived, List<ExchangeItem> additionalAdsReceived) {
        ImageView imageView = new ImageView(this.viewManager.context);
        imageView.setImageResource(ExchangeDrawables.getHandlerRc(this.viewManager.context));
        imageView.setOnClickListener(new LandingClickListener(this));
        // -2 is WRAP_CONTENT, and rule 12 is ALIGN_PARENT_BOTTOM, so the image keeps its own size
        // at the container's bottom edge.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(12);
        this.container.addView(imageView, params);
        // The bundled drawable set above stays in place unless a landing_image value is
        // configured. In that case, it and the view go to a new ImageLoader, which is not kept.
        if (!StringUtils.isEmpty(this.viewManager.exchangeConfig.landing_image)) {
            new ImageLoader(this.viewManager.context, imageView, this.viewManager.exchangeConfig.landing_image, Boolean.valueOf(true));
        }
    }
}
