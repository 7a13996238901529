/*
 * Keeps the app's map markers and marker categories in memory and refreshes them from the server
 * on demand. checkUpdate is the entry point. It reads the last-download stamp from default shared
 * preferences. It reloads local data and asks the server how many markers changed since that
 * stamp. When the count is positive, or no stamp exists, it downloads and unzips a new marker
 * archive, reloads again, and then emits the manager on the update relay. Two boolean flags stop
 * overlapping checks and downloads. initManager must supply the context before checkUpdate, since
 * the stamp and the download paths both use it.
 */
package com.cynovik.sdk.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.collection.SparseArrayCompat;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MarkerCategory;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

/**
 * Process-wide singleton reached through getInstance; the private constructor leaves all state
 * empty until initManager and checkUpdate run.
 */
public class MarkerManager implements LfyMaster.LfyMarkerManager {

    private static final String TAG = "MarkerManager";
    private static final MarkerManager ourInstance;

    /**
     * Publishes the manager after every completed check. As a PublishRelay it replays nothing, so
     * subscribers only see checks that finish after they subscribe. toSerialized makes concurrent
     * accept calls deliver one at a time.
     */
    private Relay<LfyMaster.LfyMarkerManager> mUpdateRelay = PublishRelay.<LfyMaster.LfyMarkerManager>create().toSerialized();
    /**
     * Set for the whole check cycle, from the start of checkUpdate until the final subscribe
     * callback, and reported by isDownloading.
     */
    private boolean mCheckingUpdate;
    /**
     * Guards downloadMapMarker only; it is set when the download Completable is built and cleared
     * in its doFinally.
     */
    private boolean mDownloadingMarkers;
    private Context mContext;
    /**
     * Null until the first reload completes; after that each reload assigns a list, possibly
     * empty.
     */
    private List<MapMarker> mMarkers;
    private SparseArrayCompat<MarkerCategory> mMarkerCategories;

    static {
        ourInstance = new MarkerManager();
    }

    /**
     * The format is fixed to Locale.US so digits and the zone offset do not depend on the device
     * locale; the text is URL-encoded before it is stored.
     */
    private static final SimpleDateFormat sUpdateStamp = new SimpleDateFormat("yyyyMMdd HH:mm:ss Z", Locale.US);

    /*package*/ static MarkerManager getInstance() {
        return ourInstance;
    }

    private MarkerManager() {
    }

    /**
     * Only the first call stores a context and later calls keep it; holding the application
     * context means no Activity is retained by the singleton.
     */
    public void initManager(Application application) {
        if (mContext == null) {
            mContext = application.getApplicationContext();
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void checkUpdate() {
        // A second call while a check is running returns at once; that caller still learns the
        // result through observeUpdates.
        if (mCheckingUpdate) {
            return;
        }

        mCheckingUpdate = true;

        String timeStamp = getMarkerUpdateTime();
        Single<Integer> checkCountSingle;
        // With a stamp, local files are parsed first, so mMarkers is populated even if the count
        // request then fails.
        if (timeStamp != null) {
            checkCountSingle = reloadMapMarkers().andThen(getNewMapMarkersCount(timeStamp));
        } else {
            // never downloaded before: force a download
            checkCountSingle = Single.just(Integer.MAX_VALUE);
        }
        // Worked cases: with no stamp the count is Integer.MAX_VALUE, so the archive is downloaded
        // and reload is true. With a stamp and a count of 0, reload is true only if mMarkers is
        // still null, which the earlier reload has already ruled out.
        checkCountSingle.flatMap(count -> {
            if (count > 0) {
                return MarkerManager.this.downloadMapMarker().andThen(Single.just(true));
            } else {
                return Single.just(null == mMarkers);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturnItem(null == mMarkers)
                .flatMapCompletable(reload -> {
                    if (reload) {
                        return reloadMapMarkers();
                    }
                    return Completable.complete();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    mCheckingUpdate = false;
                    mUpdateRelay.accept(this);
                });

    }

    /**
     * Returns the encoded text. URLEncoder turns the space into +, each colon into %3A and a
     * leading + on the zone offset into %2B, so the stored value can go straight into the
     * since_timestamp query parameter.
     */
    private String saveMarkerUpdateTime() throws UnsupportedEncodingException {
        String dateStamp = URLEncoder.encode(sUpdateStamp.format(new Date()), "UTF-8");
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("map_marker_timestamp", dateStamp).apply();
        return dateStamp;
    }

    /**
     * Null means no archive has ever been unzipped successfully; checkUpdate and isInitialized
     * both key off this.
     */
    private String getMarkerUpdateTime() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString("map_marker_timestamp", null);
    }

    /**
     * The locale is read when the Completable is built, not when it runs. The two parts fail
     * independently: any exception while parsing categories leaves an empty category map, and any
     * exception while parsing markers, or a null marker plist, leaves an empty list. Running on
     * Schedulers.single() makes overlapping reloads execute one after another.
     */
    private Completable reloadMapMarkers() {
        String lang = LfyMaster.getInstance().getDefaultLocale();
        return Completable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                SparseArrayCompat<MarkerCategory> markerCategories = new SparseArrayCompat<>();
                try {
                    JSONArray array = LfyResource.getMarkerCategories();
                    for (int i = 0; i < array.length(); i++) {
                        MarkerCategory category = new MarkerCategory(lang, array.getJSONObject(i));
                        markerCategories.put(category.getId(), category);
                    }
                } catch (Exception e) {
                    markerCategories = new SparseArrayCompat<>();
                }

                List<MapMarker> markers = new ArrayList<>();
                try {
                    PList mapMarker = LfyResource.getMapMarkerDict();
                    if (null != mapMarker) {
                        // The plist root must be an array of dictionaries; any other shape throws
                        // ClassCastException and falls into the empty-list catch.
                        PListArray markerArray = (PListArray) mapMarker.getRootElement();
                        markers = new ArrayList<>(markerArray.size());
                        for (int i = 0, size = markerArray.size(); i < size; i++) {
                            MapMarker marker = new MapMarker(lang, (PListDict) markerArray.get(i));
                            markers.add(marker);
                        }
                        // The order comes from MapMarker's own compareTo.
                        Collections.sort(markers);
                    }
                } catch (Exception ignored) {
                    markers = new ArrayList<>();
                }

                // Each collection is fully built before it is assigned, so readers never see a
                // half-filled map or list.
                mMarkerCategories = markerCategories;
                mMarkers = markers;

                return null;
            }
        }).subscribeOn(Schedulers.single());
    }

    @Override
    public boolean isInitialized() {
        return getMarkerUpdateTime() != null;
    }

    @Override
    public boolean isDownloading() {
        // Reports the whole check cycle, not just the archive download.
        return mCheckingUpdate;
    }

    @Override
    public Observable<LfyMaster.LfyMarkerManager> observeUpdates() {
        return mUpdateRelay;
    }

    @Override
    public List<MapMarker> getMapMarkers() {
        // Returns the live list reference, which is null before the first reload.
        return mMarkers;
    }

    public MarkerCategory getCategory(int categoryId) {
        // The local copy makes the null check and the lookup use the same map, even if a reload
        // swaps the field in between; unknown ids give null.
        SparseArrayCompat<MarkerCategory> markerCategories = mMarkerCategories;
        return markerCategories != null ? markerCategories.get(categoryId) : null;
    }

    /**
     * The timestamp is inserted already URL-encoded. The body must be a bare integer; otherwise
     * parseInt throws and checkUpdate treats the check as failed.
     */
    private Single<Integer> getNewMapMarkersCount(final String timeStamp) {
        String path = String.format("/store/map_markers_count/%s/?since_timestamp=%s",
                LfyMaster.getInstance().getAppId(), timeStamp);
        return Single.fromCallable(new RequestUtil.SimpleHttpGetCall(path))
                .map(new Function<Response, Integer>() {
                    @Override
                    public Integer apply(Response response) throws Exception {
                        String count = response.body().string();
                        return Integer.parseInt(count);
                    }
                });
    }

    private Completable downloadMapMarker() {
        // The flag is checked when the Completable is built, so a second request made before the
        // first finishes fails at once.
        if (mDownloadingMarkers) {
            return Completable.error(new Exception("Downloading already in progress"));
        }

        mDownloadingMarkers = true;
        String path = String.format("/store/map_markers/%s/?",
                LfyMaster.getInstance().getAppId());

        // The zip is a temporary file in the external cache dir and is deleted in doFinally
        // whatever the outcome; its contents are unzipped into the external files dir.
        final File zipFile = new File(mContext.getExternalCacheDir(), "map_markers.zip");
        return Single.fromCallable(new RequestUtil.SimpleHttpGetCall(path))
                .observeOn(Schedulers.io())
                .doOnSuccess(new Consumer<Response>() {
                    @Override
                    public void accept(Response response) throws Exception {
                        Log.i(TAG, "start downloading map marker zip to " + zipFile.getAbsolutePath());
                        long start, end;
                        start = System.currentTimeMillis();
                        FileUtils.copyInputStreamToFile(response.body().byteStream(), zipFile);
                        end = System.currentTimeMillis();
                        Log.i(TAG, "downloading map marker succeed in " + (end - start));
                        File dir = com.cynovik.sdk.core.util.FileUtils.unzipArchive(zipFile, mContext.getExternalFilesDir(null));
                        Log.i(TAG, "unzip map markers result: " + dir);
                        // The stamp is saved only when unzipping returns a directory, so a failed
                        // unzip keeps the old stamp and the next check asks again from that point.
                        if (dir != null) {
                            saveMarkerUpdateTime();
                        }
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Logs the error and passes it on; onErrorReturnItem in checkUpdate turns
                        // it into a non-fatal result.
                        Log.e(TAG, "download map markers failed", throwable);
                    }
                })
                .toCompletable()
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        org.apache.commons.io.FileUtils.deleteQuietly(zipFile);
                        mDownloadingMarkers = false;
                    }
                });
    }

}
