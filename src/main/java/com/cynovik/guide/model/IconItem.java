package com.cynovik.guide.model;

import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.IconCategory;

/**
 * One cell of an icon list (IconListFrag): a picture with a title, grouped under its category and
 * placed by its location in the nearby mode.
 *
 * @param <C> the category type the items are grouped by
 */
public interface IconItem<C extends IconCategory<C>> {
    /**
     * Stable id of the cell in the list.
     */
    long getId();

    /**
     * @return the picture URL for the wanted size (0 for the original size), or null for none
     */
    String getIconUrl(int width, int height);

    /**
     * Size of the original picture, 0 when unknown; the list keeps this aspect ratio.
     */
    int getWidth();

    int getHeight();

    /**
     * Drawable shown while the picture loads or when it fails.
     */
    int getPlaceHolderResource();

    String getTitle();

    Coordinate getLocation();

    C getCategory();

    /**
     * Whether the downloaded indicator is shown on the cell.
     */
    boolean isAvailable();

    /**
     * Whether the cell spans the whole row.
     */
    boolean fullWidth();
}
