/*
 * An Rx consumer that, on each catalog manager it receives, removes any existing language button
 * from the layout and has the fragment build a new one, so repeated deliveries never stack
 * duplicate buttons. The received manager itself is not read; initLanguageButton fetches the
 * languages again.
 */
package com.cynovik.guide.fragment;

import android.content.Context;
import android.widget.FrameLayout;

import com.cynovik.guide.R;
import com.cynovik.sdk.core.LfyMaster;

import io.reactivex.functions.Consumer;

/**
 * Rebuilds the language button of a {@link BrandIntroFrag} when a catalog manager is received.
 */
class LanguageButtonConsumer implements Consumer<LfyMaster.LfyCatalogManager> {
    final BrandIntroFrag fragment;

    final FrameLayout layout;
    final Context context;

    LanguageButtonConsumer(final BrandIntroFrag fragment, final FrameLayout layout, final Context context) {
        this.fragment = fragment;
        this.layout = layout;
        this.context = context;
    }

    @Override
    public void accept(final LfyMaster.LfyCatalogManager lfyCatalogManager) throws Exception {
        // If the language count has dropped below two, the old button is removed and no new one is
        // added.
        if (layout.findViewById(R.id.menu_language) != null) {
            layout.removeView(layout.findViewById(R.id.menu_language));
        }
        fragment.initLanguageButton(context, layout);
    }
}
