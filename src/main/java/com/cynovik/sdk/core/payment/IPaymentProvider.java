package com.cynovik.sdk.core.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cynovik.sdk.core.model.LfyCatalogItem;

/**
 * A store that sells guides. Set once through LfyPaymentManager.setPaymentProvider, which calls
 * init with the application context.
 */
public interface IPaymentProvider {
    void init(Context context);

    /**
     * @return the guide's price as the store shows it
     */
    String getPriceDisplay(LfyCatalogItem item);

    /**
     * Starts the purchase; the outcome goes to the delegate.
     */
    void pay(Activity activity, LfyCatalogItem item, IPaymentResultDelegate delegate);

    /**
     * Forwards an activity result that may belong to a purchase flow.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
