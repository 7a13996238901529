/*
 * Hosts the blog fragment that BlogManager shows in a plain FrameLayout, and acts as the blog's
 * callback. Tour links open GuideDetailActivity, the redeem link lays RedeemFragment over the
 * screen, and a redeemed tour opens its guide marked as coming from redeem.
 */
package com.cynovik.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import com.cynovik.guide.fragment.RedeemFragment;
import com.cynovik.guide.manager.BlogManager;
import com.cynovik.sdk.core.model.LfyCatalogItem;

/**
 * Full-screen blog (the app's announcement page, BlogManager). The page's links open a guide or
 * the redeem screen here, and a code redeemed from the page opens its guide.
 */
public class BaseBlogActivity extends BaseNavUpActivity implements BlogManager.BlogCallback,
        RedeemFragment.RedeemCallback {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources of this screen are resolved through the context returned by
        // GuideApp.localeManager.setLocale.
        super.attachBaseContext(GuideApp.localeManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_information);
        FrameLayout content = new FrameLayout(this);
        // The container is built in code and given R.id.fragment_container, so the id passed to
        // showBlog below finds it.
        content.setId(R.id.fragment_container);
        setContentView(content);
        // a restored blog fragment is found by its tag and refreshed
        BlogManager.getInstance().showBlog(getSupportFragmentManager(), R.id.fragment_container, false);
    }

    @Override
    public void openTour(int tourId) {
        // The tour id is sent as a String extra, the form in which a redeemed item's id is also
        // passed.
        startActivity(new Intent(this, GuideDetailActivity.class)
                .putExtra(GuideDetailActivity.EXTRA_GUIDE_ID, String.valueOf(tourId)));
    }

    @Override
    public void openRedeem() {
        // Added over the whole content with a back-stack entry, so Back removes the redeem
        // fragment and shows the blog again.
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new RedeemFragment(), "redeem_dialog")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("redeem_dialog")
                .commit();
    }

    @Override
    public void openRedeemGuide(LfyCatalogItem targetTour) {
        startActivity(new Intent(this, GuideDetailActivity.class)
                .putExtra(GuideDetailActivity.EXTRA_GUIDE_ID, targetTour.getId())
                .putExtra(GuideDetailActivity.EXTRA_FROM_REDEEM, true));
    }

    @Override
    public void onRedeemDetach() {
    }
}
