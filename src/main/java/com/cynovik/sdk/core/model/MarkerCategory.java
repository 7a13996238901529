/*
 * Describes a marker category parsed from JSON, with a localized title, an optional icon under the
 * map resources and a display mode for map and list. A parent is looked up by id through the
 * global marker manager each time it is needed. The show-on-top and POI flags are set only on
 * categories without a parent, and child categories take their POI status from their ancestors.
 * Equality and hash code depend on the id alone.
 */
package com.cynovik.sdk.core.model;

import android.net.Uri;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.MarkerManager;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.StringUtil;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkerCategory implements Serializable, Comparable, IconCategory<MarkerCategory> {
    private static final long serialVersionUID = -5556079162418392502L;

    public enum DisplayType {
        BOTH, LIST, MAP;

        public boolean showOnMap() {
            return this == BOTH || this == MAP;
        }

        public boolean showOnList() {
            return this == BOTH || this == LIST;
        }
    };

    private int mId;
    private String mUniqueName;
    private String mTitle;
    private String mImage;
    private Uri mImageUri;
    private int mParentId;
    private boolean mShowOnTop;
    private boolean mIsPOI;

    private DisplayType mDisplayType;

    public MarkerCategory(String localeCode, JSONObject jsonObject) throws JSONException {
        mId = jsonObject.getInt("id");
        mUniqueName = jsonObject.optString("unique_name", String.valueOf(mId));
        // getString makes image a required key; a blank value leaves mImageUri null.
        mImage = jsonObject.getString("image");
        if (StringUtils.isNotBlank(mImage)) {
            mImageUri = Uri.fromFile(LfyResource.getMapResourceFor("category/" + mImage));
        }
        final JSONObject titleObject = jsonObject.getJSONObject("title");
        // A single title is used whatever the locale. Otherwise the entry for localeCode is used,
        // or else the entry for whichever key the iterator yields first.
        if (titleObject.length() == 1) {
            @SuppressWarnings("unchecked")
			final Iterator<String> keys = titleObject.keys();
            mTitle = titleObject.getString(keys.next());
        } else {
            if (titleObject.has(localeCode)) {
                mTitle = titleObject.getString(localeCode);
            } else {
                @SuppressWarnings("unchecked")
                final Iterator<String> keys = titleObject.keys();
                mTitle = titleObject.getString(keys.next());
            }
        }
        mParentId = jsonObject.has("parent") ? jsonObject.getInt("parent") : 0;
        // Both flags are always false for child categories, that is, any category whose parent id
        // is not 0.
        mShowOnTop = mParentId == 0 && jsonObject.has("show_on_top") && jsonObject.getBoolean("show_on_top");
        mIsPOI = mParentId == 0 && jsonObject.has("is_poi") && jsonObject.getBoolean("is_poi");

        // valueOf is case-sensitive, so display_type must match a constant exactly, for example
        // "MAP". Any other name is printed and falls back to BOTH.
        String displayTypeName = jsonObject.optString("display_type", DisplayType.BOTH.name());
        try {
            mDisplayType = DisplayType.valueOf(displayTypeName);
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
            mDisplayType = DisplayType.BOTH;
        }
    }

    @Override
    public int getId() {
        return mId;
    }

    public String getUniqueName() {
        return mUniqueName;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public MarkerCategory getParent() {
        return mParentId == 0 ? null : ((MarkerManager) LfyMaster.getInstance().getMarkerManager()).getCategory(mParentId);
    }

    @Override
    public Uri getIconUri() {
        return mImageUri;
    }

    @Override
    public boolean shouldShowOnTop() {
        return mShowOnTop;
    }

    /**
     * Child categories defer to their parent, recursively, so a whole subtree shares the POI flag
     * of its top-level category.
     */
    public boolean isPOI() {
        return mParentId == 0 ? mIsPOI : getParent().isPOI();
    }

    public DisplayType getDisplayType() {
        return mDisplayType;
    }

    @Override
    public int hashCode() {
        return mId;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof MarkerCategory ? mId == ((MarkerCategory) o).mId : false;
    }

    /**
     * Show-on-top categories sort first, and then titles are compared without regard to case.
     * Comparing with an object of any other type returns 1.
     */
    @Override
    public int compareTo(final Object another) {
        if (another instanceof MarkerCategory) {
            if (mShowOnTop == ((MarkerCategory) another).mShowOnTop) {
				return StringUtil.compareIgnoreCase(mTitle, ((MarkerCategory) another).mTitle);
            } else {
                return mShowOnTop ? -1 : 1;
            }
        } else {
            return 1;
        }
    }
}
