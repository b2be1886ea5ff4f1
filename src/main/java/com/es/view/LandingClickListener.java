/*
 * Opens the exchange with a null item list when the landing image is tapped.
 */
package com.es.view;

import android.view.View;

class LandingClickListener implements View.OnClickListener {
    final LandingImageReceiver owner;

    LandingClickListener(LandingImageReceiver owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        ExchangeActions.open(this.owner.viewManager.context, this.owner.viewManager.exchangeConfig, null);
    }
}
