package com.cynovik.sdk.core.model;

import android.net.Uri;

/**
 * A category shown as a header with an icon in the icon lists. Categories order themselves
 * through compareTo.
 */
@SuppressWarnings("rawtypes")
public interface IconCategory<T extends IconCategory<T>> extends Comparable {
    int getId();

    String getTitle();

    /**
     * @return the parent category, or null for a top-level one
     */
    T getParent();

    Uri getIconUri();

    boolean shouldShowOnTop();
}
