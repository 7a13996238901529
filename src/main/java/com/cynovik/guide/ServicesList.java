/*
 * Lists map markers as icon rows for a services screen and refreshes them whenever the marker
 * manager reports an update. onCreate asks for an update check. onResume subscribes to update
 * events on the main thread, and onPause disposes that subscription, so refreshes only reach the
 * list while the fragment is resumed. getItems builds the rows either from a category filter
 * passed in the arguments or from markers whose category is shown on lists and is not a POI, then
 * sorts them. Each row wraps a MapMarker in MarkerItem, which openDetail unwraps to start the
 * detail screen.
 */
package com.cynovik.guide;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.core.app.NavUtils;

import com.cynovik.guide.fragment.IconListFrag;
import com.cynovik.guide.model.IconItem;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MarkerCategory;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.MenuItemType;
import com.cynovik.sdk.core.util.StringUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ServicesList extends IconListFrag {

    private Disposable mListener;

    public ServicesList() {
        super(BuildConfig.DEFAULT_NEARBY_SERVICES, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This only requests a check; its results arrive through observeUpdates, which is
        // subscribed in onResume.
        LfyMaster.getInstance().getMarkerManager().checkUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each update emission calls notifyItemChanged(null) on the main thread. The Disposable is
        // kept so onPause can end the subscription, and a fresh one is made on every resume.
        mListener = LfyMaster.getInstance().getMarkerManager().observeUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(manager -> notifyItemChanged(null));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mListener != null) {
            mListener.dispose();
            mListener = null;
        }
    }

    /**
     * Takes the title of the first menu of type SERVICES in the default locale. It falls back to
     * the menu_services string when there are no menus, no such menu, or the title is blank.
     */
    @Override
    public String getListTitle(final Context context) {
        String res = null;
        List<MenuItem> menus = LfyMaster.getInstance().getCatalogManager().getMenus();
        if (menus != null)
            for (MenuItem menu : menus) {
                if (menu.getMenuType() == MenuItemType.SERVICES) {
                    res = menu.getTitle(LfyMaster.getInstance().getDefaultLocale());
                    break;
                }
            }
        return StringUtils.isBlank(res) ? context.getString(R.string.menu_services) : res;
    }

    @Override
    protected List<? extends IconItem> getItems() {
        List<MarkerItem> items = new ArrayList<>();
        // A null filter means no arguments were given; when arguments exist, they must carry a
        // string array under arg_categories.
        Set<String> categoryFilter = (getArguments() == null) ? null :
                new HashSet<>(Arrays.asList(getArguments().getStringArray("arg_categories")));

        for (MapMarker marker : LfyMaster.getInstance().getMarkerManager().getMapMarkers()) {
            // With a filter, only category membership counts; the display type and the POI flag
            // are not checked.
            if ((categoryFilter != null) && categoryFilter.contains(marker.getCategory().getUniqueName())) { //in filter even if not available
                items.add(new MarkerItem(marker));
            } else {
                // Reached for a kept marker only without a filter, since a filtered marker outside
                // the set fails both branches and is dropped.
                if ((categoryFilter == null) && marker.getCategory().getDisplayType().showOnList() && !marker.getCategory().isPOI()) {
                    items.add(new MarkerItem(marker));
                }
            }
        }

        Collections.sort(items, new Comparator<MarkerItem>() {
            @Override
            public int compare(MarkerItem o1, MarkerItem o2) {
                // Full-width items come first, then titles in case-insensitive order; for example,
                // full "b", plain "a" and full "a" sort to full "a", full "b", plain "a".
                return (o1.fullWidth() == o2.fullWidth()) ? StringUtil.compareIgnoreCase(o1.getTitle(), o2.getTitle()) :
                        (o1.fullWidth() ? -1 : 1);
            }
        });

        return items;
    }

    @Override
    public void navUp() {
        // Clear-top returns to an existing parent instance instead of stacking a new one, and the
        // return carries services=true.
        NavUtils.navigateUpTo(requireActivity(), NavUtils.getParentActivityIntent(requireActivity())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("services", true));
    }

    @Override
    protected void openDetail(final IconItem marker) {
        // The cast holds because getItems only produces MarkerItem rows.
        startActivity(new Intent(getActivity(), MarkerDetailActivity.class)
                .putExtra("com.cynovik.guide.extra.marker", ((MarkerItem) marker).marker));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On a tablet, rotating to landscape leaves this screen for its parent.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && GuideApp.sIsTablet) {
            navUp();
        }
    }

    /**
     * Adapts a MapMarker to IconItem, passing id, thumbnail, size, title, position and category
     * straight through from the marker.
     */
    public static class MarkerItem implements IconItem<MarkerCategory> {
        public final MapMarker marker;

        public MarkerItem(final MapMarker marker) {
            this.marker = marker;
        }

        @Override
        public long getId() {
            return this.marker.getId();
        }

        @Override
        public String getIconUrl(final int newWidth, final int newHeight) {
            return this.marker.getThumbUri(newWidth, newHeight);
        }

        @Override
        public int getWidth() {
            return this.marker.getThumbWidth();
        }

        @Override
        public int getHeight() {
            return this.marker.getThumbHeight();
        }

        @Override
        public boolean fullWidth() {
            return marker.isFullWidth();
        }

        @Override
        public String getTitle() {
            return this.marker.getTitle();
        }

        @Override
        public Coordinate getLocation() {
            return this.marker.getPosition();
        }

        @Override
        public MarkerCategory getCategory() {
            return marker.getCategory();
        }

        @Override
        public int getPlaceHolderResource() {
            return R.drawable.placeholder_marker;
        }

        @Override
        public boolean isAvailable() {
            // Every marker row reports itself unavailable, whatever the marker holds.
            return false;
        }
    }

}
