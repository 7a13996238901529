package com.cynovik.museum.navigation;

/**
 * A source of headings that reports to a NavigationCallback until released.
 */
public interface OrientationGetter {
    void release();
}
