/*
 * Tracks which catalog items the user owns and forwards purchases to a pluggable payment provider.
 * Ownership is a receipt string stored per store product id in the private TourBought preferences.
 * paymentSuccess writes these receipts, isGuideBought and getReceiptForProduct read them, and
 * initProducts refreshes them from the server's product list. setPaymentProvider must run once
 * before pay, onActivityResult or getPriceDisplay. A coupon id is kept separately in default
 * shared preferences.
 */
package com.cynovik.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.util.Pair;

import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.payment.IPaymentProvider;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;

import io.reactivex.internal.functions.ObjectHelper;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentManager implements LfyMaster.LfyPaymentManager {

    private static final String TAG = "PaymentManager";
    private static final String TOUR_BOUGHT_PREF = "TourBought";
    private static final String FREE_TOUR_TRANSACTION = "FREE";
    /**
     * Filled in order with the server path, the user id as google_id, the app id as catalog_name,
     * and the store name.
     */
    private static final String URL_PRODUCTS_AVAILABLE =
            "%s/downloader/products_available/?google_id=%s&catalog_name=%s&store_name=%s";
    /**
     * When on, free items no longer count as bought, and initProducts overrides every price to USD
     * 0.10.
     */
    private boolean mDebugMode = false;
    private IPaymentProvider mPaymentProvider;
    private Context mApp;
    private SharedPreferences mGuideBoughtPref;
    private String mStoreName;

    PaymentManager(Context context) {
        mApp = context.getApplicationContext();
        mGuideBoughtPref = mApp.getSharedPreferences(TOUR_BOUGHT_PREF, Context.MODE_PRIVATE);
    }

    @Override
    public void setPaymentProvider(final IPaymentProvider provider, final String storeName) {
        // Only one provider is allowed per manager; a second call throws before the store name is
        // changed.
        if (mPaymentProvider != null) {
            throw new IllegalStateException("Payment provider has already been initialized");
        }
        mStoreName = storeName;
        mPaymentProvider = provider;
        mPaymentProvider.init(mApp);
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    @Override
    public void setCouponId(String couponId) {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("coupon_id", couponId).apply();
    }

    @Override
    public String getStoreName() {
        return mStoreName;
    }

    @Override
    public String getPriceDisplay(LfyCatalogItem guide) {
        return mPaymentProvider.getPriceDisplay(guide);
    }

    @Override
    public void pay(Activity activity, LfyCatalogItem item, IPaymentResultDelegate delegate) {
        // Fails fast with a named message when setPaymentProvider has not run.
        ObjectHelper.requireNonNull(mPaymentProvider, "require payment provider to pay");
        mPaymentProvider.pay(activity, item, delegate);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ObjectHelper.requireNonNull(mPaymentProvider, "require payment provider for onActivityResult");
        mPaymentProvider.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isGuideBought(LfyCatalogItem guide) {
        // Outside debug mode, free items count as bought. Otherwise a non-blank stored receipt is
        // required, and the FREE marker written by initProducts counts as one.
        if ((!mDebugMode) && guide.isFree()) {
            return true;
        }
        return StringUtils.isNotBlank(getReceiptForProduct(guide));
    }

    @Override
    public String getReceiptForProduct(LfyCatalogItem guide) {
        // Looks up by the item's store product id, the same key that initProducts and
        // paymentSuccess write under; a null item gives null.
        if (guide != null) {
            return getReceiptForProduct(guide.getStoreProductId());
        }
        return null;
    }

    public String getReceiptForProduct(String productId) {
        return mGuideBoughtPref.getString(productId, null);
    }

    /**
     * Overwrites any earlier receipt for the same product id; apply writes to disk asynchronously.
     */
    public void paymentSuccess(String productId, String receipt) {
        mGuideBoughtPref.edit().putString(productId, receipt).apply();
    }


    public String freeCouponId() {
        String couponId = PreferenceManager.getDefaultSharedPreferences(mApp).getString("coupon_id", "");
        // Maps both a missing and an empty stored coupon to null.
        return !StringUtils.isNotEmpty(couponId) ? null : couponId;
    }

    /**
     * Plain holder for one server product; mReceipt is the server's transaction string and may be
     * empty.
     */
    public static class TourProduct {
        public String mCurrency;
        public String mPrice;
        public String mReceipt;

        public TourProduct(String currency, String price, String receipt) {
            mCurrency = currency;
            mPrice = price;
            mReceipt = receipt;
        }

    }

    /**
     * Performs a blocking HTTP call, so it must run off the main thread. It returns null when the
     * request throws, the status is not 2xx, the body is null or unreadable, or any product entry
     * fails. JSON errors in the body itself propagate as JSONException. On success it returns the
     * parsed root together with the products keyed by product id.
     */
    public Pair<JSONObject, HashMap<String, TourProduct>> initProducts() throws JSONException {
        LfyMaster master = LfyMaster.getInstance();
        String url = String.format(URL_PRODUCTS_AVAILABLE,
                master.getServerPath(),
                master.getUserId(),
                master.getAppId(),
                mStoreName);
        OkHttpClient client = master.getOkHttpClient();
        Request.Builder builder = new Request.Builder().get().url(url);

        Response response;
        try {
            response = client.newCall(builder.build()).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Integer division keeps only the status class: 204 gives 2 and passes, while 304 gives 3
        // and returns null.
        if (response.code() / 100 != 2) {
            return null;
        }

        ResponseBody body = response.body();

        if (body != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(body.string());
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // The body is closed whether reading succeeded or not; the parsed string is
                // already in memory.
                body.close();
            }


            // All receipt writes are batched in one editor and applied only after the whole loop
            // succeeds, so a failing entry leaves stored receipts untouched.
            SharedPreferences.Editor editor = mGuideBoughtPref.edit();

            JSONArray products = jsonObject.getJSONArray("products");
            HashMap<String, TourProduct> tourProducts = new HashMap<String, TourProduct>();
            try {
                for (int i = 0, size = products.length(); i < size; i++) {
                    JSONObject object = (JSONObject) products.get(i);
                    String currency, price;
                    currency = object.optString("currency");
                    price = object.optString("price");
                    if (mDebugMode) {
                        currency = "USD";
                        price = "0.10";
                    }
                    String id = object.optString("product_id");
                    // Entries without a product id are skipped rather than failing the batch.
                    if (StringUtils.isEmpty(id)) {
                        continue;
                    }
                    String transaction = object.optString("transaction");
                    boolean isFree = false;
                    // An empty or non-numeric price throws NumberFormatException, which aborts the
                    // whole batch through the outer catch. A price such as 0 or 0.00 stores FREE
                    // as the receipt and marks the matching guide free. In debug mode the forced
                    // 0.10 means nothing is free.
                    if (Float.parseFloat(price) == 0) {
                        editor.putString(id, FREE_TOUR_TRANSACTION);
                        isFree = true;
                    }
                    Log.d(TAG, "adding product: " + id + ", currency: " + currency + ", price: " + price + ", transaction: " + transaction);
                    tourProducts.put(id, new TourProduct(currency, price, transaction));
                    // Items not found in the catalog simply get no free flag.
                    LfyCatalogItem guide = LfyMaster
                            .getInstance()
                            .getCatalogManager()
                            .findGuideByStoreId(id);
                    if (guide != null) {
                        guide.setIsFree(isFree);
                    }
                    // This put comes after the FREE marker, so a real transaction replaces FREE
                    // for the same id within the same editor.
                    if (StringUtils.isNotBlank(transaction)) {
                        editor.putString(id, transaction);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "init product error", e);
                Log.e(TAG, products.toString());
                return null;
            }
            editor.apply();
            return new Pair<>(jsonObject, tourProducts);
        }
        return null;
    }

}
