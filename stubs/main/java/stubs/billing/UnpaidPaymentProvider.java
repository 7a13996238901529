/*
 * Stand-in for the app store's billing service (the store that sells paid guides). No store is
 * reachable from this host, so every purchase ends unpaid: pay() always reports onPaymentFailed
 * and never onPaymentSucceeded, and a paid guide stays locked.
 */
package stubs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.payment.IPaymentProvider;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class UnpaidPaymentProvider implements IPaymentProvider {

    @Override
    public void init(Context context) {
        // No store connection to open.
    }

    /**
     * The guide's catalogue price in its currency, e.g. price "4.99" and currency "CAD" give
     * "CA$4.99"; a currency that is not an ISO code is written after the number. Empty when the
     * guide has no price.
     */
    @Override
    public String getPriceDisplay(LfyCatalogItem item) {
        String price = item.getPrice();
        String currency = item.getCurrency();
        if (StringUtils.isBlank(price)) {
            return "";
        }
        if (StringUtils.isNotBlank(currency)) {
            try {
                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
                format.setCurrency(Currency.getInstance(currency.trim().toUpperCase(Locale.US)));
                return format.format(new BigDecimal(price.trim()));
            } catch (IllegalArgumentException e) {
                // not an ISO currency code or not a number: shown as written
            }
            return price.trim() + " " + currency.trim();
        }
        return price.trim();
    }

    @Override
    public void pay(Activity activity, LfyCatalogItem item, IPaymentResultDelegate delegate) {
        delegate.onPaymentFailed(item.getStoreProductId(), "The store's billing service is not available");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No purchase flow ever starts an activity.
    }
}
