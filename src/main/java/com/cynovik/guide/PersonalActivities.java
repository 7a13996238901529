/*
 * List fragment that merges every catalog guide with the POI map markers into one icon list, and
 * opens a guide or marker detail screen for a tapped entry. While resumed, it listens on the main
 * thread for catalog updates and cache-status changes to refresh the list, and it drops those
 * subscriptions on pause. Its title comes from the catalog's guides menu when there is one. On a
 * tablet turned to landscape it navigates up to the parent activity with the activities section
 * requested.
 */
package com.cynovik.guide;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import androidx.core.app.NavUtils;

import com.cynovik.guide.fragment.IconListFrag;
import com.cynovik.guide.model.IconItem;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.MenuItemType;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PersonalActivities extends IconListFrag {
    private static final String TAG = PersonalActivities.class.getSimpleName();
    private Disposable mListener;

    public PersonalActivities() {
        super(false, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new CompositeDisposable is made on each resume and disposed in onPause, so updates
        // reach the list only while the fragment is in the foreground. A catalog update refreshes
        // all items, while a cache-status change calls notifyItemChanged with null.
        mListener = new CompositeDisposable(LfyMaster.getInstance().getCatalogManager().observeUpdates()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(c -> notifyItemsChanged()),
                LfyMaster.getInstance().getDownloadManager().observeCacheStatus()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(cs -> notifyItemChanged(null)));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mListener != null) {
            mListener.dispose();
            mListener = null;
        }
    }

    @Override
    public String getListTitle(Context context) {
        List<MenuItem> menus = LfyMaster.getInstance().getCatalogManager().getMenus();

        String title = null;
        // The first GUIDES menu wins. With no menus, no such menu or a blank title, the string
        // resource from MainActivity.getActivityMenuText is used instead.
        if (menus != null) {
            for (MenuItem menu : menus) {
                if (menu.getMenuType() == MenuItemType.GUIDES) {
                    title = menu.getTitle(LfyMaster.getInstance().getDefaultLocale());
                    break;
                }
            }
        }
        return StringUtils.isBlank(title) ? context.getString(MainActivity.getActivityMenuText()) : title;
    }

    @Override
    public void navUp() {
        NavUtils.navigateUpTo(requireActivity(),
                NavUtils.getParentActivityIntent(requireActivity())
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("activities", true));
    }

    @Override
    protected List<IconItem> getItems() {
        List<LfyCatalogItem> cis = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
        // Returns an empty list when there are no catalog items, and then POI markers are not
        // listed either. Otherwise guides come first in catalog order, followed by POI markers in
        // marker-manager order.
        if (cis == null || cis.size() == 0) {
            return new ArrayList<>();
        }
        List<IconItem> items = new ArrayList<>(cis.size());
        for (LfyCatalogItem ci : cis) {
            items.add(new GuideItem(ci));
        }

        List<MapMarker> markers = LfyMaster.getInstance().getMarkerManager().getMapMarkers();
        if (markers != null) {
            for (MapMarker marker : markers) {
                if (marker.getCategory().isPOI()) {
                    items.add(new ServicesList.MarkerItem(marker));
                }
            }
        }
        return items;
    }

    @Override
    public void openDetail(IconItem mItem) {
        // Any item that is not a GuideItem is cast to ServicesList.MarkerItem, the only other type
        // getItems adds.
        if (mItem instanceof GuideItem) {
            startActivity(new Intent(getActivity(), GuideDetailActivity.class)
                    .putExtra("com.cynovik.guide.id", ((GuideItem) mItem).mGuide.getId()));
        } else {
            startActivity(new Intent(getActivity(), MarkerDetailActivity.class)
                    .putExtra("com.cynovik.guide.extra.marker", ((ServicesList.MarkerItem) mItem).marker));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On a tablet rotated to landscape the fragment leaves through navUp; MarkerDetailActivity
        // uses the same condition to return to its parent.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && GuideApp.sIsTablet) {
            navUp();
        }
    }

    /**
     * Adapts a catalog guide to the icon list, taking image, size, title, location and category
     * from the catalog item and availability from the download manager.
     */
    static final class GuideItem implements IconItem<LfyCatalogItem.Category> {
        private LfyCatalogItem mGuide;

        GuideItem(LfyCatalogItem guide) {
            mGuide = guide;
        }

        @Override
        public long getId() {
            // The catalog id is a string and must hold a decimal number, since Long.parseLong
            // throws NumberFormatException otherwise.
            return Long.parseLong(mGuide.getId());
        }

        @Override
        public String getIconUrl(int width, int height) {
            return mGuide.getImageUrl(width, height);
        }

        @Override
        public int getWidth() {
            return mGuide.getImageWidth();
        }

        @Override
        public int getHeight() {
            return mGuide.getImageHeight();
        }

        @Override
        public int getPlaceHolderResource() {
            // Games and tours get different placeholder drawables.
            return mGuide.isGame() ? R.drawable.placeholder_game : R.drawable.placeholder_tour;
        }

        @Override
        public String getTitle() {
            return mGuide.getDefaultLocale().getTitle();
        }

        @Override
        public Coordinate getLocation() {
            return mGuide.getCoordinate();
        }

        @Override
        public LfyCatalogItem.Category getCategory() {
            LfyCatalogItem.Category category =
                    LfyMaster.getInstance().getCatalogManager().getCategory(mGuide.getCategory());
            // fall back to the games (-2) or tours (-1) category
            return category == null ?
                    LfyMaster.getInstance().getCatalogManager().getCategory(mGuide.isGame() ?
                            -2 : -1) : category;
        }

        @Override
        public boolean isAvailable() {
            return LfyMaster.getInstance().getDownloadManager().isDownloadedItem(mGuide);
        }

        @Override
        public boolean fullWidth() {
            return false;
        }
    }
}
