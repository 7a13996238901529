package com.cynovik.guide.fragment;

import androidx.fragment.app.Fragment;

import com.cynovik.sdk.core.model.MapMarker;

import java.io.File;

/**
 * The info page of a map marker: its local index page (unpacked with the markers) shown as a web
 * page, without navigation buttons.
 */
public final class MarkerPageFrag {
    private MarkerPageFrag() {
    }

    public static Fragment newInstance(MapMarker marker) {
        return SimpleWebViewFragment.newInstance(marker.getTitle(), new File(marker.getIndexPage()), false, 0);
    }
}
