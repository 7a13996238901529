/*
 * Shows the items returned by a subclass's getItems() in a RecyclerView, either grouped under
 * category headers or, in nearby mode, as one list sorted by distance from the last known
 * location. onResume calls notifyItemsChanged, which either runs initItems directly or goes
 * through IconListFragPermissionsDispatcher to switchToNearByMode and then initNearbyItems. Both
 * builders refill the shared mCategories list and then call mAdapter.refreshIconItems, which turns
 * it into the flat mItems list of headers, items and null blank cells. The caller must then notify
 * the adapter. The options menu switches mNearByMode. Clicking a header icon or title toggles its
 * selected flag and rebuilds the flat list.
 */
package com.cynovik.guide.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.SparseArrayCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.legacy.widget.Space;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.model.IconItem;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.IconCategory;
import com.cynovik.sdk.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply the items and open an item's detail screen. All list state lives in this
 * fragment and its inner adapter.
 */
public abstract class IconListFrag extends Fragment {
    private static final String TAG = "IconListFrag";
    /**
     * Decides only whether onCreateOptionsMenu inflates the menu; when false, mMenuAlphabet and
     * mMenuLocation stay null.
     */
    private final boolean mShowMenus;
    /**
     * The only category shown while mNearByMode is ON
     */
    private final IconCategory mNearbyCategory = new IconCategory() {
        @Override
        public Uri getIconUri() {
            return null;
        }

        @Override
        public String getTitle() {
            return getString(R.string.section_title_nearby);
        }

        @Override
        public int getId() {
            return 0;
        }

        @Override
        public IconCategory getParent() {
            return null;
        }

        @Override
        public boolean shouldShowOnTop() {
            return true;
        }

        @Override
        public int compareTo(Object o) {
            return 1;
        }
    };
    /**
     * ARGB tint put on selected sub-category icons in the header row.
     */
    private static final int TINT_SELECTED_CATEGORY = 0xFF007AFF;
    /**
     * SRC_ATOP keeps the icon's alpha shape and replaces its colors with the tint.
     */
    private static final ColorFilter SELECTED_CATEGORY_COLOR_FILTER = new PorterDuffColorFilter(TINT_SELECTED_CATEGORY, PorterDuff.Mode.SRC_ATOP);
    /**
     * Set in onCreateView from the RecyclerView background and passed to every CategoryViewHolder.
     */
    private boolean mDarkBackground;
    /**
     * Null until the menu is inflated, hence the null checks before toggling.
     */
    private MenuItem mMenuAlphabet;
    private MenuItem mMenuLocation;
    /**
     * Set by the constructor and the menu. notifyItemsChanged reads it to pick which builder runs.
     */
    private boolean mNearByMode;
    /**
     * Created in onCreate, so switchToNearByMode must not run before that.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    public IconListFrag(boolean defaultNearbyMode, boolean showMenus) {
        mNearByMode = defaultNearbyMode;

        mShowMenus = showMenus;
    }

    /**
     * setHasOptionsMenu(true) is needed or onCreateOptionsMenu and onOptionsItemSelected are never
     * called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so changes made while the fragment was paused show
        // up.
        notifyItemsChanged();
    }

    /**
     * The span lookup makes headers take a full row while item and blank cells take one column
     * each.
     */
    private RecyclerView.LayoutManager getGridLayoutManager() {
        GridLayoutManager lm = new GridLayoutManager(getActivity(), mSpanCount, GridLayoutManager.VERTICAL, false);
        lm.setSpanSizeLookup(mAdapter.mSpanSizeLookup);
        return lm;
    }

    /**
     * Staggered mode has no span lookup; full-span rows are set per view holder instead.
     */
    private RecyclerView.LayoutManager getStaggeredLayoutManager() {
        return new StaggeredGridLayoutManager(mSpanCount, StaggeredGridLayoutManager.VERTICAL);
    }

    /**
     * Top-level categories, sorted, each possibly holding sub-categories. In nearby mode it holds
     * only mNearbyCategory.
     */
    private List<ItemCategory> mCategories = new ArrayList<>();
    /**
     * Column count depends on device size
     */
    private int mSpanCount = GuideApp.sIsTablet ? 4 : 3;
    /**
     * Created with the fragment, so it outlives a recreated view.
     */
    private IconListAdapter mAdapter = new IconListAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setBackgroundResource(R.drawable.common_bg);
        recyclerView.setHasFixedSize(true);
        mDarkBackground = Utils.isImageDark(recyclerView.getBackground());

        // The adapter can still be attached to an earlier view, and
        // RecyclerView.Adapter.setHasStableIds throws once observers are registered. The flag is
        // therefore set only the first time.
        if (!mAdapter.hasStableIds()) {
            mAdapter.setHasStableIds(true);
        }
        recyclerView.setAdapter(mAdapter);
        // 5dp
        final int padding = (int) (getResources().getDisplayMetrics().density * 5);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Only icon cells get the gap; headers and blank Space cells sit flush.
                if (parent.getChildViewHolder(view) instanceof ItemViewHolder) {
                    outRect.set(padding, padding, padding, padding);
                }
            }
        });
        if (BuildConfig.USE_GRID_LAYOUT) {
            recyclerView.setLayoutManager(getGridLayoutManager());
        } else {
            recyclerView.setLayoutManager(getStaggeredLayoutManager());
        }

        return recyclerView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mShowMenus) {
            inflater.inflate(R.menu.menu_icon_list_frag, menu);
            mMenuAlphabet = menu.findItem(R.id.menu_alphabet);
            mMenuLocation = menu.findItem(R.id.menu_location);

            // Only the item that switches away from the current mode is enabled.
            mMenuAlphabet.setEnabled(mNearByMode);
            mMenuLocation.setEnabled(!mNearByMode);
        }
    }

    /**
     * Null input gives null, so a category with no direct items gets a null items array.
     */
    private IconItem[] toArray(List<IconItem> items) {
        return items != null ? items.toArray(new IconItem[items.size()]) : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_location:
                // The mode flag and menu state change at once. The list itself is rebuilt later,
                // when the asynchronous location lookup succeeds.
                if (!mNearByMode) {
                    mNearByMode = true;
                    IconListFragPermissionsDispatcher.switchToNearByModeWithPermissionCheck(this);
                    if (mMenuAlphabet != null) {
                        mMenuAlphabet.setEnabled(true);
                        mMenuLocation.setEnabled(false);
                    }
                }
                return true;
            case R.id.menu_alphabet:
                if (mNearByMode) {
                    mNearByMode = false;
                    // The alphabetical rebuild is synchronous, so the adapter can be notified
                    // straight away.
                    initItems();
                    mAdapter.notifyDataSetChanged();
                    if (mMenuAlphabet != null) {
                        mMenuAlphabet.setEnabled(false);
                        mMenuLocation.setEnabled(true);
                    }
                }
                return true;
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    void switchToNearByMode() {
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    initNearbyItems(location);
                    mAdapter.notifyDataSetChanged();
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the result to the dispatcher, which calls switchToNearByMode only when every
        // permission was granted.
        IconListFragPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * First groups items by top-level category, lifting a category to its parent if it has one;
     * only one level is lifted. Then, within each group, it buckets the items by exact category
     * id. A group with one distinct id becomes a single header with all its items. For example,
     * parent P with items in P, C1 and C2 becomes a header P holding P's own items, with C1 and C2
     * as sub-categories.
     */
    private void initItems() {
        mCategories.clear();
        List<? extends IconItem> items = getItems();
        Map<IconCategory, List<IconItem>> categoryListMap = new HashMap<>(items.size());
        for (IconItem item : items) {
            IconCategory c = item.getCategory();
            if (c.getParent() != null) {
                c = c.getParent();
            }
            if (categoryListMap.containsKey(c)) {
                List<IconItem> list = categoryListMap.get(c);
                list.add(item);
            } else {
                List<IconItem> list = new ArrayList<>(10);
                list.add(item);
                categoryListMap.put(c, list);
            }
        }

        for (Map.Entry<IconCategory, List<IconItem>> entry : categoryListMap.entrySet()) {
            final SparseArrayCompat<IconCategory> subCategories = new SparseArrayCompat<>();
            final SparseArrayCompat<List<IconItem>> subItems = new SparseArrayCompat<>();
            for (IconItem item : entry.getValue()) {
                // SparseArrayCompat keyed by category id keeps the first IconCategory object seen
                // for each id.
                List<IconItem> iconItems = subItems.get(item.getCategory().getId());
                if (iconItems == null) {
                    iconItems = new ArrayList<>();
                    subCategories.put(item.getCategory().getId(), item.getCategory());
                    subItems.put(item.getCategory().getId(), iconItems);
                }
                iconItems.add(item);
            }

            // This also covers a group whose items all sit in one child, C1: they are shown under
            // the parent header with no sub-category buttons.
            if (subCategories.size() == 1) {
                mCategories.add(new ItemCategory(entry.getKey(), null, toArray(entry.getValue())));
            } else {
                List<ItemCategory> categories = new ArrayList<>(subCategories.size());
                for (int i = 0, n = subCategories.size(); i < n; i++) {
                    IconCategory category = subCategories.valueAt(i);
                    // The parent's own items stay as the header's direct items rather than
                    // becoming a sub-category.
                    if (category.getId() != entry.getKey().getId()) {
                        ItemCategory itemCategory = new ItemCategory(category, null, toArray(subItems.get(category.getId())));
                        categories.add(itemCategory);
                    }
                }

                mCategories.add(new ItemCategory(entry.getKey(),
                        categories.toArray(new ItemCategory[categories.size()]),
                        toArray(subItems.get(entry.getKey().getId()))));
            }
        }

        // HashMap iteration order is not defined, so the order comes only from
        // IconCategory.compareTo through ItemCategory.compareTo.
        Collections.sort(mCategories);
        // Rebuilds the flat adapter list only; callers still have to call notifyDataSetChanged.
        mAdapter.refreshIconItems();
    }

    @SuppressLint("MissingPermission")
    private void initNearbyItems(final Location currentLocation) {
        mCategories.clear();
        List<? extends IconItem> items = getItems();
        List<IconItem> correctItems = new ArrayList<>(items.size());
        if (currentLocation == null) {
            correctItems.addAll(items);
            Collections.sort(correctItems, (left, right) -> StringUtil.compareIgnoreCase(left.getTitle(), right.getTitle()));
        } else {
            float distance = 20_000f; // in meters
            // PriorityQueue throws for an initial capacity below 1, hence Math.max with 1 for an
            // empty item list. The comparator uses signum so a gap under 1 m still orders the
            // items instead of truncating to 0.
            PriorityQueue<Pair<Float, IconItem>> priorityQueue = new PriorityQueue<>(Math.max(1, items.size()),
                    (left, right) -> (int) Math.signum(left.first - right.first));
            float[] result = new float[1];
            for (IconItem item : items) {
                // Fills result[0] with the distance in meters between the item and the current
                // position.
                Location.distanceBetween(
                        item.getLocation().latitude,
                        item.getLocation().longitude,
                        currentLocation.getLatitude(),
                        currentLocation.getLongitude(), result);

                if (result[0] < distance) {
                    priorityQueue.add(new Pair<>(result[0], item));
                }
            }

            if (priorityQueue.size() == 0) {
                correctItems.addAll(items);
                Collections.sort(correctItems, (left, right) -> StringUtil.compareIgnoreCase(left.getTitle(), right.getTitle()));
            } else {
                // poll to take items nearest first
                while (!priorityQueue.isEmpty()) {
                    // Iterating the queue would not give sorted order; each poll removes the
                    // current smallest distance.
                    correctItems.add(priorityQueue.poll().second);
                }
            }
        }
        // Everything goes under the single nearby header, which starts selected, so all items are
        // visible.
        mCategories.add(new ItemCategory(mNearbyCategory, null, correctItems.toArray(new IconItem[0])));
        mAdapter.refreshIconItems();
    }

    /**
     * Called on resume and by subclasses after their data changes. The nearby path may ask for
     * permission and updates the adapter asynchronously.
     */
    protected void notifyItemsChanged() {
        if (!mNearByMode) {
            initItems();
            mAdapter.notifyDataSetChanged();
        } else {
            IconListFragPermissionsDispatcher.switchToNearByModeWithPermissionCheck(this);
        }
    }

    /**
     * Rebinds every visible row without rebuilding mCategories; the item argument is not read.
     */
    protected void notifyItemChanged(IconItem item) {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Must not return null, because both builders call size() on the result.
     */
    protected abstract List<? extends IconItem> getItems();

    /**
     * Called with the IconItem stored in the tag of a clicked item cell.
     */
    protected abstract void openDetail(IconItem item);

    public abstract void navUp();

    public abstract String getListTitle(Context context);

    /**
     * Shows the flat mItems list built from mCategories. View types are 0 for an ItemCategory
     * header, 1 for an IconItem and 2 for a null blank cell.
     */
    class IconListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Pixel size of icon cells. Zero means it is not loaded yet; it is filled on the first
         * onCreateViewHolder.
         */
        private int sIconSize = 0;
        /**
         * ItemCategory, IconItem or null for a blank cell
         */
        private List<Object> mItems = new ArrayList<>();
        final GridLayoutManager.SpanSizeLookup mSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers fill the whole row; every other cell takes one column.
                return mItems.get(position) instanceof ItemCategory ? mSpanCount : 1;
            }
        };

        /**
         * Each category adds its header. Only a selected one adds its direct items and the items
         * of its selected sub-categories, and only then is its last row padded with nulls to a
         * full row. For example, with 3 columns and 4 items, 4 % 3 = 1, the loop runs for i = 3
         * and 2 and adds 2 blanks, giving 6 cells.
         */
        void refreshIconItems() {
            mItems.clear();
            for (ItemCategory category : mCategories) {
                mItems.add(category);
                if (category.selected) {
                    // calculate empty column count to create a blank item
                    int itemCount = mItems.size();
                    if (category.items != null) {
                        mItems.addAll(Arrays.asList(category.items));
                    }
                    if (category.subCategories != null) {
                        for (ItemCategory subCategory : category.subCategories) {
                            if (subCategory.selected) {
                                mItems.addAll(Arrays.asList(subCategory.items));
                            }
                        }
                    }
                    // Despite the name, this counts the items just added for this category, not
                    // blanks.
                    int blankCount = mItems.size() - itemCount;
                    if (blankCount % mSpanCount == 0) {
                        continue;
                    }
                    // Adds mSpanCount minus (count % mSpanCount) blanks, so the next header starts
                    // on a new row.
                    for (int i = mSpanCount; i > blankCount % mSpanCount; i--) {
                        // add blank item
                        mItems.add(null);
                    }
                }
            }
        }

        private View.OnClickListener mIconItemListener = v -> {
            // The tag is set in onBindViewHolder, so this listener can be shared by every item
            // view.
            IconItem item = (IconItem) v.getTag();
            openDetail(item);
        };

        private View.OnClickListener mCategoryListener = v -> {
            ItemCategory categoryItem = (ItemCategory) v.getTag();
            // Toggling a header's own flag shows or hides its items. Toggling a sub-category's
            // flag adds or removes that sub-category's items under its parent header.
            categoryItem.selected = !categoryItem.selected;
            // Only sub-category icons are tinted here; the top-level icon and title keep their
            // look when toggled.
            if (categoryItem.category.getParent() != null) {
                ((SimpleDraweeView) v).getHierarchy().setActualImageColorFilter(categoryItem.selected ? SELECTED_CATEGORY_COLOR_FILTER : null);
            }

            // A full rebuild and rebind are needed because toggling changes how many cells follow
            // the header.
            refreshIconItems();
            notifyDataSetChanged();
        };

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Read lazily because resources need an attached fragment; the value is then reused
            // for every holder.
            if (sIconSize == 0) {
                sIconSize = getResources().getDimensionPixelSize(R.dimen.icon_item_size);
            }

            final Activity activity = getActivity();
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case 0:
                    View cView = LayoutInflater.from(activity).inflate(R.layout.icon_list_category_title, parent, false);
                    holder = new CategoryViewHolder(mDarkBackground, cView);
                    break;
                case 1:
                    View iView = LayoutInflater.from(activity).inflate(R.layout.icon_item, parent, false);
                    // The listener is attached once per created view; each bind only updates the
                    // tag it reads.
                    iView.setOnClickListener(mIconItemListener);
                    holder = new ItemViewHolder(iView);
                    break;
                default:
                    Space emptyView = new Space(parent.getContext());
                    holder = new SpaceViewHolder(emptyView);
                    break;
            }

            return holder;
        }

        @SuppressWarnings({"unchecked", "SuspiciousSystemArraycopy"})
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CategoryViewHolder) {
                final CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
                SimpleDraweeView icon = categoryHolder.categoryIcon;
                final TextView title = categoryHolder.categoryTitle;

                ItemCategory item = (ItemCategory) mItems.get(position);
                if (item.category.getIconUri() != null) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageURI(item.category.getIconUri());
                } else {
                    icon.setVisibility(View.GONE);
                }

                title.setText(item.category.getTitle());

                // A recycled header still holds sub-category icons from its last bind. The code
                // keeps the first two children, which it relies on being the layout's icon and
                // title, and removes the rest.
                final ViewGroup container = (ViewGroup) holder.itemView;
                int n = container.getChildCount();
                if (n > 2) {
                    for (int i = 2; i < n; i++) {
                        // Each removal shifts the next child down to index 2, so index 2 is
                        // removed n - 2 times.
                        container.removeViewAt(2);
                    }
                }

                title.setTag(item);
                title.setOnClickListener(mCategoryListener);

                icon.setTag(item);
                icon.setOnClickListener(mCategoryListener);

                if (item.subCategories != null) {
                    for (final ItemCategory category : item.subCategories) {
                        // A sub-category without an icon gets no button, so it cannot be toggled
                        // from the header.
                        if (category.category.getIconUri() == null) {
                            continue;
                        }

                        final SimpleDraweeView ic = new SimpleDraweeView(getActivity());
                        ic.setImageURI(category.category.getIconUri());
                        ic.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                        // A selected sub-category uses the fixed tint; an unselected one is tinted
                        // with the title's current text color.
                        ic.getHierarchy().setActualImageColorFilter(category.selected ?
                                SELECTED_CATEGORY_COLOR_FILTER :
                                new PorterDuffColorFilter(title.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP));
                        ic.setTag(category);
                        ic.setOnClickListener(mCategoryListener);
                        // Each sub-category button is 32dp wide and as tall as the header, with a
                        // 1dp gap to its right.
                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int) (32 * getResources().getDisplayMetrics().density), LinearLayout.LayoutParams.MATCH_PARENT);
                        p.rightMargin = (int) (getResources().getDisplayMetrics().density * 1);
                        container.addView(ic, p);
                    }
                }

            } else if (holder instanceof ItemViewHolder) {
                IconItem icon = (IconItem) mItems.get(position);
                holder.itemView.setTag(icon);

                final ItemViewHolder iHolder = (ItemViewHolder) holder;
                // A new hierarchy is set on each bind, so the placeholder matches the current item
                // and also shows when loading fails.
                iHolder.image.setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
                        .setPlaceholderImage(icon.getPlaceHolderResource(), ScalingUtils.ScaleType.CENTER_CROP)
                        .setFailureImage(icon.getPlaceHolderResource(), ScalingUtils.ScaleType.CENTER_CROP)
                        .build());

                if (BuildConfig.USE_GRID_LAYOUT) {
                    // Grid mode asks for a square icon of sIconSize and has the pipeline resize it
                    // to that size.
                    final String iconUrl = icon.getIconUrl(sIconSize, sIconSize);
                    if (StringUtils.isNotBlank(iconUrl)) {
                        ImageRequest request = ImageRequestBuilder
                                .newBuilderWithSource(Uri.parse(iconUrl))
                                .setResizeOptions(new ResizeOptions(sIconSize, sIconSize))
                                .build();
                        // Passing the old controller lets Fresco reuse it when the view is
                        // recycled.
                        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setOldController(iHolder.image.getController())
                                .setImageRequest(request)
                                .build();
                        iHolder.image.setController(controller);
                    } else {
                        // Clears any image left from a previous bind, leaving the placeholder.
                        iHolder.image.setImageURI((String) null);
                    }
                } else {
                    // Full-width items use 16:9. Items with an unknown width or height use 1.
                    // Others use width / height, e.g. 300 x 200 gives 1.5.
                    iHolder.image.setAspectRatio(icon.fullWidth() ? 16f / 9 : icon.getWidth() == 0 || icon.getHeight() == 0 ? 1 : (float) icon.getWidth() / icon.getHeight());
                    ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(icon.fullWidth());

                    final String iconUrl = icon.getIconUrl(0, 0);
                    if (StringUtils.isNotBlank(iconUrl)) {
                        ImageRequest request = ImageRequestBuilder
                                .newBuilderWithSource(Uri.parse(iconUrl))
                                .setResizeOptions(new ResizeOptions(sIconSize, (int) (sIconSize / iHolder.image.getAspectRatio())))
                                .build();
                        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setOldController(iHolder.image.getController())
                                .setImageRequest(request)
                                .build();
                        iHolder.image.setController(controller);
                    } else {
                        iHolder.image.setImageURI((String) null);
                    }
                }

                iHolder.title.setText(icon.getTitle());
                // The indicator shows only for items whose isAvailable() is true.
                iHolder.indicator.setVisibility(icon.isAvailable() ? View.VISIBLE : View.GONE);
            }

        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            Object item = mItems.get(position);
            return item == null ? 2 : mItems.get(position) instanceof ItemCategory ? 0 : 1;
        }

        @Override
        public long getItemId(int position) {
            // Stable ids must differ across cells. A blank gets minus its position, so each blank
            // has its own id.
            Object item = mItems.get(position);
            if (item == null) {
                return -position;
            }
            // Shifting the category id into the upper 32 bits keeps header ids apart from item ids
            // that fit in the low 32 bits. For example, category 5 becomes 5 << 32 = 21474836480.
            return item instanceof ItemCategory ? ((long) ((ItemCategory) item).category.getId() << 32) : ((IconItem) item).getId();
        }
    }

    /**
     * Caches the image, title and indicator views of an item cell.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView image;
        TextView title;
        ImageView indicator;

        public ItemViewHolder(View itemView) {
            super(itemView);
            final SimpleDraweeView imageView = itemView.findViewById(R.id.icon);
            image = imageView;
            // In staggered mode the image and its parent wrap their content, so the aspect ratio
            // set in onBindViewHolder decides the cell height.
            if (!BuildConfig.USE_GRID_LAYOUT) {
                imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                ((ViewGroup) image.getParent()).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            title = itemView.findViewById(R.id.title);
            indicator = itemView.findViewById(R.id.downloaded_indicator);
        }
    }

    /**
     * Caches the icon and title of a header row.
     */
    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView categoryTitle;
        SimpleDraweeView categoryIcon;

        public CategoryViewHolder(final boolean darkBackground, View itemView) {
            super(itemView);
            if (!BuildConfig.USE_GRID_LAYOUT) {
                StaggeredGridLayoutManager.LayoutParams categoryLayout = itemView.getLayoutParams() != null && itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams ?
                        (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams() : new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                categoryLayout.setFullSpan(true);
            }
            categoryIcon = itemView.findViewById(R.id.category_icon);
            categoryTitle = itemView.findViewById(R.id.category_title);
            // When either the fragment or the header background is dark, the header icon gets a
            // color filter of -1.
            if (darkBackground || Utils.isImageDark(itemView.getBackground())) {
                categoryIcon.setColorFilter(-1);
            }
        }
    }

    /**
     * Holds the empty Space views used for null padding cells.
     */
    static class SpaceViewHolder extends RecyclerView.ViewHolder {
        public SpaceViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Defines category of icon item
     * selected - whether items of this category are shown
     */
    static class ItemCategory<CATEGORY extends IconCategory<CATEGORY>, ITEM extends IconItem<CATEGORY>>
            implements Comparable<ItemCategory<CATEGORY, ITEM>> {
        /**
         * Top-level categories start selected, so their items show. Sub-categories start selected
         * only when DEFAULT_SHOW_MARKERS is set.
         */
        ItemCategory(CATEGORY category, ItemCategory[] subCategories, ITEM[] items) {
            this.category = category;
            this.selected = BuildConfig.DEFAULT_SHOW_MARKERS || category.getParent() == null;
            this.subCategories = subCategories;
            this.items = items;
        }

        CATEGORY category;
        boolean selected;
        ItemCategory[] subCategories;
        ITEM[] items;

        @Override
        public int hashCode() {
            return category.getId();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ItemCategory && ((ItemCategory) obj).category.getId() == category.getId();
        }

        /**
         * Ordering comes entirely from the wrapped IconCategory's compareTo.
         */
        @Override
        public int compareTo(ItemCategory<CATEGORY, ITEM> another) {
            return category.compareTo(another.category);
        }
    }
}
