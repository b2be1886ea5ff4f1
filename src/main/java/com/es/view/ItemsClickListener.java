/*
 * Opens the exchange with the manager's context and config, passing the items given by the image
 * load.
 */
package com.es.view;

import android.view.View;

import com.es.model.ExchangeItem;

import java.util.ArrayList;
import java.util.List;

class ItemsClickListener implements View.OnClickListener {
    final ImageLoadResultHandler owner;
    private final List<ExchangeItem> items;

    ItemsClickListener(ImageLoadResultHandler owner, List<ExchangeItem> list) {
        this.owner = owner;
        this.items = list;
    }

    @Override
    public void onClick(View v) {
        List<ExchangeItem> otherItems = new ArrayList<>();
        if (this.items != null && this.items.size() > 0) {
            otherItems.addAll(this.items);
            // The items are moved, not copied. A first click with 3 items passes 3, and later
            // clicks pass an empty list.
            this.items.clear();
        }
        ExchangeActions.open(this.owner.viewManager.context, this.owner.viewManager.exchangeConfig, otherItems);
    }
}
