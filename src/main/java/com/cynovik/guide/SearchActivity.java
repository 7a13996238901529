/*
 * Lets the user search by title over map markers, catalog guides and tour waypoints, and returns
 * the chosen item's type and index to the caller. getSearchIntent records which sources to include
 * as a bit mask and passes waypoints through a static list. initItems wraps every source in
 * SearchItem objects held in mAllItems. Each text edit, search key press or switch between the all
 * and nearby tabs restarts loader 0. The loader filters mAllItems off the main thread, sorts by
 * distance when nearby is chosen, and hands the list to onLoadFinished, which copies it into
 * mItems for the adapter. The last query is saved in shared preferences and restored on the next
 * open.
 */
package com.cynovik.guide;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.tour.MappedLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SearchActivity extends FragmentActivity implements View.OnClickListener, TextView.OnEditorActionListener, LoaderManager.LoaderCallbacks<List<SearchActivity.SearchItem>>, TextWatcher {
    private static final String PREF_SEARCH = "search";
    private static final String RESULT_TYPE = "result_type";
    private static final String RESULT_INDEX = "result_index";
    private static final String EXTRA_SEARCH_FIELDS = "search_fields";
    /**
     * Bits of the EXTRA_SEARCH_FIELDS mask. For example, markers plus waypoints give 1 | 4 = 5.
     */
    private static final int SEARCH_FIELD_MARKER    = 1 << 0;
    private static final int SEARCH_FIELD_CATALOG   = 1 << 1;
    private static final int SEARCH_FIELD_WAYPOINTS = 1 << 2;
    /**
     * Waypoints handed over by getSearchIntent outside the intent. onDestroy clears this, which is
     * why initItems checks it for null.
     */
    private static List<MappedLocation> sLocations;
    private static final String EXTRA_LOCATION = "location";

    enum SearchResultType {
        MARKER,
        GUIDE,
        WAYPOINT
    }

    private EditText mSearch;
    private View mClearSearch;
    private TextView mSearchAll;
    private TextView mSearchNearby;
    private ProgressBar mProgress;
    private ListView mResult;
    private TextView mNoResult;
    /**
     * mAllItems holds every searchable item for the activity's lifetime. mItems is the list the
     * adapter shows, and onLoadFinished and onLoaderReset refill it in place.
     */
    private List<SearchItem> mAllItems;
    private List<SearchItem> mItems;
    private BaseAdapter mAdapter;
    private Location mLocation;
    /**
     * Copy of mLocation that getView reuses to hold each item's position while measuring distance;
     * it is non-null exactly when mLocation is.
     */
    private Location mTmp;

    /**
     * Returns null when no source is enabled, so callers must check the result. Waypoints go into
     * sLocations rather than the intent, so a later call with a list replaces the one still
     * waiting. Example: markers on, guides off and a non-null list give fields 5.
     */
    public static Intent getSearchIntent(Context ctx, Location location, boolean enableMarker, boolean enableGuides, List<MappedLocation> locations) {
        Intent intent = new Intent(ctx, SearchActivity.class);
        if (location != null) {
            intent.putExtra(EXTRA_LOCATION, location);
        }

        int fields = 0;
        if (enableMarker) {
            fields |= SEARCH_FIELD_MARKER;
        }
        if (enableGuides) {
            fields |= SEARCH_FIELD_CATALOG;
        }
        if (locations != null) {
            fields |= SEARCH_FIELD_WAYPOINTS;
            sLocations = locations;
        }

        if (fields == 0) {
            return null;
        }

        intent.putExtra(EXTRA_SEARCH_FIELDS, fields);
        return intent;
    }

    public static SearchResultType getResultType(Intent data) {
        return (SearchResultType) data.getSerializableExtra(RESULT_TYPE);
    }

    /**
     * The index is the item's position within its own source list (catalog items, the waypoint
     * list or map markers), not within the combined results. It is -1 when the extra is absent.
     */
    public static int getResultIndex(Intent data) {
        return data.getIntExtra(RESULT_INDEX, -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocation = getIntent().getParcelableExtra(EXTRA_LOCATION);
        if (mLocation != null) {
            mTmp = new Location(mLocation);
        }
        setContentView(R.layout.search);

        mSearch = findViewById(R.id.search_box);
        mSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearch.setOnEditorActionListener(this);
        mSearch.addTextChangedListener(this);
        // Restores the last saved query. The text watcher is already attached, so non-empty text
        // here creates loader 0 before the tab views and mAllItems are assigned. onCreateLoader
        // therefore allows mSearchNearby to be null.
        mSearch.append(getSharedPreferences(PREF_SEARCH, Context.MODE_PRIVATE).getString(PREF_SEARCH, ""));
        mClearSearch = findViewById(R.id.clear_serach);
        mClearSearch.setOnClickListener(this);
        mSearchAll = findViewById(R.id.search_all);
        // The all tab starts selected, so the first load keeps the unsorted source order.
        mSearchAll.setSelected(true);
        mSearchAll.setOnClickListener(mSearchTypeListener);
        mSearchNearby = findViewById(R.id.search_nearby);
        mSearchNearby.setOnClickListener(mSearchTypeListener);

        mProgress = findViewById(R.id.search_progress);
        mNoResult = findViewById(R.id.search_no_result);
        mResult = findViewById(R.id.search_result);
        initItems();
        // 40 dp converted to pixels and used as the icon resize target; at density 2.0 this is 80.
        final int iconSize = (int) (40 * getResources().getDisplayMetrics().density);
        mAdapter= new BaseAdapter() {
            @Override
            public int getCount() {
                return mItems.size();
            }

            @Override
            public SearchItem getItem(int position) {
                return mItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                final ViewHolder holder;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.search_marker_item, parent, false);
                    holder = new ViewHolder();
                    holder.icon = view.findViewById(R.id.icon);
                    holder.title = view.findViewById(R.id.title);
                    holder.subtitle = view.findViewById(R.id.subtitle);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                SearchItem item = getItem(position);
                // The bound item is stored on the row under its own key, and the click listener
                // reads it back from there.
                view.setTag(R.id.tag_key_search_item, item);
                // Items without an icon get a null request, so nothing is fetched for them.
                // Passing the old controller lets Fresco reuse it across recycled rows.
                ImageRequest iconRequest = item.getIconUri() == null ? null : ImageRequestBuilder.newBuilderWithSource(item.getIconUri())
                        .setResizeOptions(new ResizeOptions(iconSize, iconSize))
                        .build();
                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
                builder.setOldController(holder.icon.getController());
                AbstractDraweeController controller = builder.setImageRequest(iconRequest)
                        .build();
                holder.icon.setController(controller);

                holder.title.setText(item.getTitle());
                final String distance;
                // A distance is appended only when a start location was passed. Above 10 km it is
                // shown in kilometres, otherwise in metres, both with two decimals in the default
                // locale. For example, 12345 m gives " - 12.35 km" and 850.5 m gives " - 850.50
                // m".
                if (mTmp != null) {
                    mTmp.setLatitude(item.getPosition().latitude);
                    mTmp.setLongitude(item.getPosition().longitude);

                    float d = mLocation.distanceTo(mTmp);
                    if (d > 10000) {
                        distance = String.format(" - %.2f km", d / 1000);
                    } else {
                        distance = String.format(" - %.2f m", d);
                    }
                } else {
                    distance = "";
                }
                holder.subtitle.setText(item.getSubtitle() + distance);
                return view;
            }
        };

        mResult.setAdapter(mAdapter);
        mResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The type and index together let the caller find the original object in its own
                // source list.
                SearchItem item = (SearchItem) view.getTag(R.id.tag_key_search_item);
                intent.putExtra(RESULT_TYPE, item.getType());
                intent.putExtra(RESULT_INDEX, item.getIndex());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(final Context newBase) {
        super.attachBaseContext(GuideApp.localeManager.setLocale(newBase));
    }

    private void initItems() {
        mAllItems = new ArrayList<>();
        Intent intent = getIntent();
        int fields = intent.getIntExtra(EXTRA_SEARCH_FIELDS, 0);
        // Sources are appended in the order catalog, waypoints, markers, each with its own
        // zero-based index; this is also the unsorted result order.
        if ((fields & SEARCH_FIELD_CATALOG) != 0) {
            List<LfyCatalogItem> data = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
            for (int i = 0; i < data.size(); i++) {
                mAllItems.add(new SearchItemGuide(i, data.get(i)));
            }
        }
        // sLocations is null when onDestroy has already cleared it, for example when the activity
        // is recreated; waypoints are then left out.
        if ((fields & SEARCH_FIELD_WAYPOINTS) != 0 && sLocations != null) {
            for (int i = 0; i < sLocations.size(); i++) {
                mAllItems.add(new SearchItemWaypoint(i, sLocations.get(i)));
            }
        }
        if ((fields & SEARCH_FIELD_MARKER) != 0) {
            List<MapMarker> markers = LfyMaster.getInstance().getMarkerManager().getMapMarkers();
            for (int i = 0; i < markers.size(); i++) {
                mAllItems.add(new SearchItemMarker(i, markers.get(i)));
            }
        }

        // Until the first load finishes, the list shows every item.
        mItems = new ArrayList<>(mAllItems.size());
        mItems.addAll(mAllItems);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit replaces loader 0, so a result for older text is not delivered.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportLoaderManager().destroyLoader(0);
        // Releases the static waypoint list that getSearchIntent handed over.
        sLocations = null;
    }

    @Override
    public void onClick(View v) {
        if (v == mClearSearch) {
            // Clearing the box fires afterTextChanged, which reloads with an empty query that
            // matches every item.
            mSearch.setText("");
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        getSupportLoaderManager().restartLoader(0, null, this);
        // Returning true consumes the editor action once the search has been restarted.
        return true;
    }

    private void saveQuery(String s) {
        // Called from the loader thread on every load, empty queries included, so clearing the box
        // also clears the saved query. apply writes asynchronously.
        getSharedPreferences(PREF_SEARCH, Context.MODE_PRIVATE).edit().putString(PREF_SEARCH, s).apply();
    }

    @Override
    public Loader<List<SearchActivity.SearchItem>> onCreateLoader(int id, Bundle args) {
        // The query text and the nearby flag are read here on the main thread and captured, so the
        // background load never touches views. mSearchNearby can be null when the text watcher
        // triggers this during onCreate.
        final String q = mSearch.getText().toString();
        final boolean nearby = mSearchNearby != null && mSearchNearby.isSelected();
        return new AsyncTaskLoader<List<SearchItem>>(this) {
            private List<SearchItem> mTmpItems;

            @Override
            public List<SearchItem> loadInBackground() {
                saveQuery(q);
                // Empty queries are saved but not logged.
                if (StringUtils.isNotEmpty(q)) {
                    EventUtil.logSearch(getApplicationContext(), q);
                }
                List<SearchItem> result = new ArrayList<>();
                // match is a case-insensitive substring test on the title, so an empty query keeps
                // every item.
                for (SearchItem item : mAllItems) {
                    if (item.match(q)) {
                        result.add(item);
                    }
                }
                // When nearby is chosen but no location is known, the unsorted order is kept.
                // Otherwise the sort is ascending by distance from mLocation. distanceBetween
                // writes the distance into f[0], so one array serves both items.
                if (nearby && mLocation != null) {
                    Collections.sort(result, new Comparator<SearchItem>() {
                        @Override
                        public int compare(SearchItem lhs, SearchItem rhs) {
                            float f[] = new float[3];
                            Location.distanceBetween(lhs.getPosition().latitude, lhs.getPosition().longitude,
                                    mLocation.getLatitude(), mLocation.getLongitude(), f);
                            float l = f[0];

                            Location.distanceBetween(rhs.getPosition().latitude, rhs.getPosition().longitude,
                                    mLocation.getLatitude(), mLocation.getLongitude(), f);
                            float r = f[0];
                            return Float.compare(l, r);
                        }
                    });
                }
                return result;
            }

            @Override
            public void deliverResult(List<SearchItem> data) {
                // Results arriving after a reset are dropped. Other results are cached, so
                // onStartLoading can deliver them again, and are passed on only while the loader
                // is started.
                if (isReset()) {
                    return;
                }
                mTmpItems = data;

                if (isStarted()) {
                    super.deliverResult(data);
                }
            }

            @Override
            protected void onStartLoading() {
                // On a restart the cached list is delivered at once, and a new load runs only if
                // the content changed or nothing is cached.
                if (mTmpItems != null) {
                    deliverResult(mTmpItems);
                }

                if (takeContentChanged() || mTmpItems == null) {
                    forceLoad();
                }
            }

            @Override
            protected void onStopLoading() {
                // Stopping cancels a running load; onCanceled then drops the cache, so the next
                // start loads again.
                cancelLoad();
            }

            @Override
            public void onCanceled(List<SearchItem> data) {
                mTmpItems = null;
            }

            @Override
            protected void onReset() {
                super.onReset();

                onStopLoading();

                mTmpItems = null;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<SearchItem>> loader, List<SearchItem> data) {
        // mItems is cleared and refilled rather than replaced, because the adapter reads that same
        // list. A null or empty result shows the no-result view instead of the list.
        mProgress.setVisibility(View.GONE);
        mItems.clear();
        if ((data == null) || (data.size() == 0)) {
            mResult.setVisibility(View.GONE);
            mNoResult.setVisibility(View.VISIBLE);
        } else {
            mItems.addAll(data);
            mResult.setVisibility(View.VISIBLE);
            mNoResult.setVisibility(View.INVISIBLE);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<SearchItem>> loader) {
        // A reset shows the progress bar and empties the list until a new result arrives.
        mProgress.setVisibility(View.VISIBLE);
        mResult.setVisibility(View.GONE);
        mNoResult.setVisibility(View.GONE);
        mItems.clear();
        mAdapter.notifyDataSetChanged();
    }

    static class ViewHolder {
        SimpleDraweeView icon;
        TextView title;
        TextView subtitle;
    }

    /**
     * Common view of the three result sources, used by the adapter and the filter. mIndex is the
     * item's position in the source list it came from, and it is what the caller gets back.
     */
    static abstract class SearchItem {
        private final int mIndex;

        SearchItem(int index) {
            mIndex = index;
        }

        abstract SearchResultType getType();
        abstract Coordinate getPosition();
        abstract String getTitle();
        abstract String getSubtitle();
        abstract Uri getIconUri();

        public final int getIndex() {
            return mIndex;
        }

        boolean match(String text) {
            // Both sides are lower-cased with the default locale. For example, "Old Town" matches
            // "town".
            return getTitle().toLowerCase().contains(text.toLowerCase());
        }
    }

    static class SearchItemMarker extends SearchItem {
        private MapMarker mMarker;

        SearchItemMarker(int index, MapMarker marker) {
            super(index);
            mMarker = marker;
        }

        @Override
        SearchResultType getType() {
            return SearchResultType.MARKER;
        }

        @Override
        Coordinate getPosition() {
            return mMarker.getPosition();
        }

        @Override
        String getTitle() {
            return mMarker.getTitle();
        }

        @Override
        String getSubtitle() {
            return mMarker.getSubtitle();
        }

        @Override
        Uri getIconUri() {
            return mMarker.getThumbUri();
        }
    }

    static class SearchItemGuide extends SearchItem {
        private LfyCatalogItem mGuide;
        /**
         * The default locale resource is fetched once, at construction, and supplies the title and
         * subtitle.
         */
        private LfyCatalogItem.LocaleResource mLocale;

        SearchItemGuide(int index, LfyCatalogItem guide) {
            super(index);
            mGuide = guide;
            mLocale = guide.getDefaultLocale();
        }

        @Override
        SearchResultType getType() {
            return SearchResultType.GUIDE;
        }

        @Override
        Coordinate getPosition() {
            return mGuide.getCoordinate();
        }

        @Override
        String getTitle() {
            return mLocale.getTitle();
        }

        @Override
        String getSubtitle() {
            return mLocale.getSubtitle();
        }

        @Override
        Uri getIconUri() {
            return Uri.parse(mGuide.getImageUrl(0, 0));
        }
    }

    static class SearchItemWaypoint extends SearchItem {
        private MappedLocation mLocation;

        SearchItemWaypoint(int index, MappedLocation location) {
            super(index);
            mLocation = location;
        }

        @Override
        SearchResultType getType() {
            return SearchResultType.WAYPOINT;
        }

        @Override
        Coordinate getPosition() {
            return mLocation.getPosition();
        }

        @Override
        String getTitle() {
            return mLocation.getTitle();
        }

        @Override
        String getSubtitle() {
            return mLocation.getSubtitle();
        }

        @Override
        Uri getIconUri() {
            // Waypoints use a local image file; without one the row gets no icon request.
            File url = mLocation.getLocalImageUrl();
            return url == null ? null : Uri.fromFile(url);
        }
    }

    /**
     * Keeps the all and nearby tabs exclusive. Tapping the selected tab does nothing. Tapping the
     * other tab selects it and restarts the search, so the sort choice takes effect. As a field
     * initializer, the listener already exists when onCreate attaches it.
     */
    private View.OnClickListener mSearchTypeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.isSelected()) {
                return;
            }
            mSearchAll.setSelected(false);
            mSearchNearby.setSelected(false);
            view.setSelected(true);
            getSupportLoaderManager().restartLoader(0, null, SearchActivity.this);
        }
    };
}
