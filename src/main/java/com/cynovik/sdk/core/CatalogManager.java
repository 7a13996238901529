/*
 * Keeps the app's guide catalog in memory as a singleton. It builds the item, category, language
 * and menu lists lazily from a catalog JSON dictionary plus tours saved to local files, and
 * rebuilds them after a newer catalog is downloaded or the saved tours change. Nearly every read
 * goes through isInitialized, which runs initGuides, so the first getter call does the loading on
 * whatever thread makes it. checkUpdate compares the server revision with the one stored in
 * default preferences, downloads and unzips the catalog on an IO thread, then reloads and notifies
 * observeUpdates subscribers on the main thread. initManager must run before anything that touches
 * preferences, the game cache or alarms.
 */
package com.cynovik.sdk.core;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.collection.SparseArrayCompat;
import androidx.core.util.Pair;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.MenuItemType;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.util.FileUtils;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.RequestUtil;
import com.cynovik.sdk.core.util.StringUtil;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogManager implements LfyMaster.LfyCatalogManager {
    private static final String TAG = CatalogManager.class.getName();
    /**
     * Created eagerly, but it has no context until initManager supplies one.
     */
    private static CatalogManager sInstance = new CatalogManager();

    private Context mApp;

    /**
     * Both relays are serialized because progress is emitted from an IO thread during a download
     * while update events come from the main thread, and serialization delivers emissions one at a
     * time.
     */
    private Relay<LfyMaster.LfyCatalogManager> mUpdateRelay;
    /**
     * Each pair is (bytes received so far, response content length). OkHttp reports -1 as the
     * length when the server sends none.
     */
    private Relay<Pair<Long, Long>> mUpdateProgressRelay;

    /**
     * Categories keyed by id for getCategory. mCategoryItems holds the same objects in dictionary
     * order for getCategories.
     */
    private SparseArrayCompat<LfyCatalogItem.Category> mCategories;
    private List<LfyCatalogItem.Category> mCategoryItems;
    /**
     * Reserved categories with ids -1 and -2. They are created in initManager and never appear in
     * the dictionary-based collections.
     */
    private LfyCatalogItem.Category mTourCategory;
    private LfyCatalogItem.Category mGameCategory;

    /**
     * mCatalogItems is the full merged list and doubles as the loaded flag: null means not loaded,
     * which makes initGuides try again on the next read. mVisibleItems is the subset shown in the
     * catalog. mOriginalItems is a snapshot taken right after loading, so removeItem can put back
     * the loaded instance.
     */
    private List<LfyCatalogItem> mCatalogItems;
    private List<LfyCatalogItem> mVisibleItems;
    private List<LfyCatalogItem> mOriginalItems;


    /**
     * Pairs of (language_code, alias), sorted by alias.
     */
    private List<Pair<String, String>> mLanguages;
    /**
     * Maps a language code to a map from language code to display name.
     */
    private Map<String, Map<String, String>> mLanguageNames;
    /**
     * Stays null when the dictionary has no menus object.
     */
    private List<MenuItem> mMenus;

    /**
     * Per-game and per-code values stored in the "GAME_CACHE" preferences file.
     */
    private SharedPreferences mGameInfoCache;

    /**
     * Re-entry guards. mCheckingUpdate covers checkUpdate and mDownloadingCatalog covers
     * downloadCatalog.
     */
    private boolean mCheckingUpdate;
    private boolean mDownloadingCatalog;

    /**
     * When true, initGuides starts downloads for items with an upgrade available.
     */
    private boolean mAutoDownload;

    static CatalogManager getInstance() {
        return sInstance;
    }

    private CatalogManager() {
        mUpdateRelay = PublishRelay.<LfyMaster.LfyCatalogManager>create().toSerialized();
        mUpdateProgressRelay = PublishRelay.<Pair<Long, Long>>create().toSerialized();
        mCategories = new SparseArrayCompat<>();
        mCategoryItems = new ArrayList<>();
    }

    /**
     * Only the first call stores the context and builds the reserved categories and game cache.
     * Later calls are ignored, so passing another Application afterwards changes nothing.
     */
    void initManager(Application context) {
        if (mApp == null) {
            mApp = context;
            mTourCategory = new LfyCatalogItem.Category(-1, R.drawable.icon_audio, "");
            mGameCategory = new LfyCatalogItem.Category(-2, R.drawable.icon_trophy, "");
            mGameInfoCache = mApp.getSharedPreferences("GAME_CACHE", Context.MODE_PRIVATE);
        }
    }

    @Override
    public List<LfyCatalogItem> getCatalogItems() {
        // isInitialized loads the catalog on first use, so this call may do file and JSON work on
        // the calling thread.
        if (!isInitialized())
            return null;

        return Collections.unmodifiableList(mVisibleItems);
    }

    @Override
    public List<LfyCatalogItem.Category> getCategories() {
        if (!isInitialized())
            return null;

        return Collections.unmodifiableList(mCategoryItems);
    }

    /**
     * Searches the visible list rather than the full one, so the result is an index usable with
     * getGuideAt, and hidden items give -1. Matching uses equals. This method does not trigger
     * loading.
     */
    @Override
    public int indexOfGuide(LfyCatalogItem guideObject) {
        if (mCatalogItems == null)
            return -1;

        for (int i = 0; i < mVisibleItems.size(); ++i) {
            if (mVisibleItems.get(i).equals(guideObject))
                return i;
        }
        return -1;
    }

    @Override
    public LfyCatalogItem getGuideAt(int index) {
        if (mCatalogItems == null)
            return null;

        if (index < 0 || index >= mVisibleItems.size())
            return null;

        return mVisibleItems.get(index);
    }

    /**
     * Searches the full list, including items hidden from the catalog, and compares ids
     * case-insensitively. StringUtils treats two nulls as equal, so a null id matches an item
     * whose id is null.
     */
    @Override
    public LfyCatalogItem findGuideById(String id) {
        if (mCatalogItems == null)
            return null;

        for (LfyCatalogItem i : mCatalogItems) {
            if (StringUtils.equalsIgnoreCase(i.getId(), id))
                return i;
        }

        return null;
    }

    @Override
    public LfyCatalogItem findGuideByStoreId(String storeProductId) {
        if (mCatalogItems == null)
            return null;

        for (LfyCatalogItem i : mCatalogItems) {
            if (StringUtils.equalsIgnoreCase(i.getStoreProductId(), storeProductId))
                return i;
        }

        return null;
    }

    /**
     * Ids -1 and -2 return the reserved categories, and both are null before initManager runs. Any
     * other id comes from the dictionary map and gives null when absent.
     */
    @Override
    public LfyCatalogItem.Category getCategory(int id) {
        if (id == -1)
            return mTourCategory;
        if (id == -2)
            return mGameCategory;

        return mCategories.get(id);
    }

    @Override
    public List<Pair<String, String>> getAppLanguages() {
        if (!isInitialized())
            return null;

        return Collections.unmodifiableList(mLanguages);
    }

    public Map<String, Map<String, String>> getLanguageNames() {
        if (!isInitialized())
            return null;

        return Collections.unmodifiableMap(mLanguageNames);
    }

    @Override
    public List<MenuItem> getMenus() {
        // Returns null both before loading and when the dictionary had no menus object.
        if (!isInitialized() || mMenus == null)
            return null;

        return Collections.unmodifiableList(mMenus);
    }

    /**
     * Has a side effect: it runs initGuides, which builds the lists if they are not built yet.
     * Returns false when the load found neither a catalog dictionary nor saved redeem tours.
     */
    @Override
    public boolean isInitialized() {
        initGuides();
        return mCatalogItems != null;
    }

    @Override
    public void checkUpdate() {
        initGuides();
        // A check already in flight makes this call a no-op. The flag is cleared in the
        // subscriber, which always runs because errors are turned into false.
        if (mCheckingUpdate) {
            return;
        }

        mCheckingUpdate = true;
        Single<Integer> serverRev;

        // Integer.MAX_VALUE beats any stored revision except itself, including the -1 default, so
        // the flatMap below downloads whenever nothing is loaded.
        if (isInitialized()) {
            //catalog loaded already, so we download new if can
            serverRev = getCatalogRevisionFromServer();
        } else {
            //catalog is not loaded. we definitely need download catalog
            serverRev = Single.just(Integer.MAX_VALUE);
        }

        serverRev
                .flatMap(new Function<Integer, SingleSource<Boolean>>() {
                    @Override
                    public SingleSource<Boolean> apply(Integer integer)
                            throws Exception {

                        // Example: a stored revision of 41 with server revision 42 downloads and
                        // yields true. A server revision of 41 yields false without downloading.
                        if (integer > getCatalogRevision()) {
                            return downloadCatalog().toSingleDefault(true);
                        } else {
                            return Single.just(false);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(throwable -> {
                    // Failures of the revision request, its parsing or the download are reported
                    // here. onErrorReturnItem then maps them to false, so the subscriber still
                    // clears the flag and emits.
                    LfyMaster.LfyErrorHandler errorHandler = LfyMaster.getInstance().getErrorHandler();
                    if (errorHandler != null) {
                        errorHandler.onError("update catalog failed", throwable);
                    }
                })
                .onErrorReturnItem(false)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            // Reloads only after a successful download. Subscribers are notified
                            // either way, so an update event alone does not mean the catalog
                            // changed.
                            reloadGuides();
                        }
                        mCheckingUpdate = false;
                        mUpdateRelay.accept(CatalogManager.this);
                    }
                });
    }

    /**
     * Emits this manager after each update check, after addNewItem, and after tour-file changes
     * that reload. PublishRelay keeps no last value, so late subscribers see only later events.
     */
    @Override
    public Observable<LfyMaster.LfyCatalogManager> observeUpdates() {
        return mUpdateRelay;
    }

    @Override
    public Observable<Pair<Long, Long>> observerUpdateProgress() {
        return mUpdateProgressRelay;
    }

    /**
     * Does nothing when the value is unchanged, so repeated calls don't reschedule the alarm.
     * initGuides reads the flag only while loading, so automatic item downloads start at the next
     * load.
     */
    @Override
    public void setAutoDownload(boolean autoDownload) {
        if (mAutoDownload == autoDownload)
            return;

        mAutoDownload = autoDownload;
        if (mAutoDownload) {
            setupUpdateAlarm();
        } else {
            clearUpdateAlarm();
        }
    }

    @Override
    public Single<? extends RedeemResult> redeemCode(@NonNull String code) {
        return RedeemManager.redeemCode(code);
    }

    /**
     * Builds each returned tour with its voucher_code (null when absent) and persists the list
     * through addRedeemTours, which saves it to the voucher file, reloads the catalog and
     * notifies. The Single emits the list only after that save. An empty data array returns an
     * empty list and leaves the file untouched.
     */
    @Override
    public Single<List<LfyCatalogItem>> getUserTours(String userId) {
        return Single.fromCallable(new RequestUtil.SimpleHttpGetCall("/store/get_user_tours?user_id=" + userId))
                .compose(new RequestUtil.SingleResponseTransformer<>(RequestUtil.sJSONObjectTransformer))
                .flatMap(jsonObject -> {
                    JSONArray array = jsonObject.getJSONArray("data");
                    int count = array.length();
                    if (count == 0) {
                        return Single.just(new ArrayList<>());
                    }

                    final List<LfyCatalogItem> redeemItems = new ArrayList<>(count);
                    for (int i = 0 ; i< count; i++) {
                        jsonObject = array.getJSONObject(i);
                        redeemItems.add(new LfyCatalogItem(jsonObject, jsonObject.optString("voucher_code", null), CatalogManager.this));
                    }
                    return addRedeemTours(redeemItems).toSingleDefault(redeemItems);
                });

    }

    /**
     * Defaults to -1 when no catalog has recorded a revision, so any server revision of 0 or more
     * counts as newer.
     */
    private int getCatalogRevision() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        return prefs.getInt("CatalogRevision", -1);
    }

    /**
     * initGuides writes this from the dictionary's revision field each time it loads a dictionary
     * that has a languages array.
     */
    public void updateCatalogRevision(int revision) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        prefs.edit().putInt("CatalogRevision", revision).apply();
    }

    /**
     * Game-keyed values use a prefix plus the item's id, and code-keyed values use a prefix plus
     * the code. Defaults when unset: no code, receipt needed true, test false, id -1, revision
     * Integer.MAX_VALUE, team id 0 and no player id.
     */
    public String getCodeForGame(LfyCatalogItem game) {
        return mGameInfoCache.getString("code_" + game.getId(), null);
    }

    public boolean getNeedsReceiptForGame(LfyCatalogItem game) {
        return mGameInfoCache.getBoolean("needs_receipt_" + game.getId(), true);
    }

    public boolean getIsTestForGame(LfyCatalogItem game) {
        return mGameInfoCache.getBoolean("game_is_test_" + game.getId(), false);
    }

    public int getIdForCode(String code) {
        return mGameInfoCache.getInt("game_id_" + code, -1);
    }

    public int getRevisionForCode(String code) {
        return mGameInfoCache.getInt("game_revision_" + code, Integer.MAX_VALUE);
    }

    /**
     * Team ids are stored under the game_code_ prefix, the same key setTeamIdForCode writes.
     */
    public int getTeamIdForCode(String code) {
        return mGameInfoCache.getInt("game_code_" + code, 0);
    }

    public String getPlayerIdForCode(String code) {
        return mGameInfoCache.getString("game_player_id_" + code, null);
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so a
     * getter called right after sees the new value.
     */
    public void setCodeForGame(LfyCatalogItem game, String code) {
        mGameInfoCache.edit().putString("code_" + game.getId(), code).apply();
    }

    public void setNeedsReceiptForGame(LfyCatalogItem game, boolean needs) {
        mGameInfoCache.edit().putBoolean("needs_receipt_" + game.getId(), needs).apply();
    }

    public void setIsTestForGame(LfyCatalogItem game, boolean isTest) {
        mGameInfoCache.edit().putBoolean("game_is_test_" + game.getId(), isTest).apply();
    }

    public void setIdForCode(String code, int id) {
        mGameInfoCache.edit().putInt("game_id_" + code, id).apply();
    }

    public void setRevisionForCode(String code, int rev) {
        mGameInfoCache.edit().putInt("game_revision_" + code, rev).apply();
    }

    public void setTeamIdForCode(String code, int teamId) {
        mGameInfoCache.edit().putInt("game_code_" + code, teamId).apply();
    }

    public void setPlayerIdForCode(String code, String playerId) {
        mGameInfoCache.edit().putString("game_player_id_" + code, playerId).apply();
    }

    /**
     * Clearing mCatalogItems forces initGuides to rebuild from the dictionary and files. If the
     * rebuild throws, all three lists are left null, so the next initGuides call starts over
     * instead of keeping a half-built list.
     */
    private void reloadGuides() {
        synchronized (this) {
            mOriginalItems = null;
            mCatalogItems = null;
            mVisibleItems = null;
            try {
                initGuides();
            } catch (Exception e) {
                mOriginalItems = null;
                mCatalogItems = null;
                mVisibleItems = null;
            }
        }
    }

    /**
     * Undoes a change to one item. If an equal item existed when the catalog loaded, that loaded
     * instance is put back in both lists; otherwise the item is dropped from both. Only the
     * in-memory lists change: no file is written and no update is emitted.
     */
    public void removeItem(final LfyCatalogItem item) {
        if (mCatalogItems == null)
            return;

        //check if we have item in list
        int catIndex = mCatalogItems.indexOf(item);
        int visIndex = mVisibleItems.indexOf(item);
        int orgIndex = mOriginalItems.indexOf(item);

        if (orgIndex != -1) {
            if (catIndex != -1)
                mCatalogItems.set(catIndex, mOriginalItems.get(orgIndex));
            if (visIndex != -1)
                mVisibleItems.set(visIndex, mOriginalItems.get(orgIndex));
        } else {
            if (catIndex != -1)
                mCatalogItems.remove(catIndex);
            if (visIndex != -1)
                mVisibleItems.remove(visIndex);
        }
    }

    /**
     * Replaces an equal item in place or appends it, in both the full and visible lists, then
     * notifies. The item enters the visible list whether or not it is shown in the catalog. The
     * title sort is not reapplied, so appended items stay at the end until the next reload. Calls
     * made before the catalog loads are ignored.
     */
    void addNewItem(final LfyCatalogItem item) {
        if (mCatalogItems == null)
            return;
        int catIndex = mCatalogItems.indexOf(item);
        if (catIndex != -1) {
            mCatalogItems.set(catIndex, item);
        } else {
            mCatalogItems.add(item);
        }

        int visIndex = mVisibleItems.indexOf(item);
        if (visIndex != -1) {
            mVisibleItems.set(visIndex, item);
        } else {
            mVisibleItems.add(item);
        }

        mUpdateRelay.accept(CatalogManager.this);
    }


    /**
     * Returns null when the file holds a non-list, an empty list, or a list whose first element is
     * not a catalog item. Only the first element's type is checked.
     */
    ArrayList<LfyCatalogItem> loadToursFromFile(final File file)  {
        Object obj = FileUtils.readObjectFromFile(file);
        //noinspection unchecked will validate types
        if (obj instanceof ArrayList && ((ArrayList) obj).size() > 0 && ((ArrayList) obj).get(0) instanceof LfyCatalogItem) {
            return (ArrayList<LfyCatalogItem>)obj;
        }
        return null;
    }

    /**
     * Reads, merges and writes the file on an IO thread. Calling removeAll then addAll makes each
     * given item replace any equal saved one and move to the end, and a missing or empty file
     * starts a new list. Reload and notification run on the main thread, and only when
     * reloadGuides is true. Nothing happens until the result is subscribed.
     */
    Completable addToursToFile(final List<LfyCatalogItem> items, final File file, final boolean reloadGuides) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                ArrayList<LfyCatalogItem> toursList= loadToursFromFile(file);
                if (toursList == null) {
                    toursList = new ArrayList<>(items.size());
                } else {
                    toursList.removeAll(items);
                }
                toursList.addAll(items);
                FileUtils.SaveObjectToFileTask task = new FileUtils.SaveObjectToFileTask(toursList);
                task.save(file.getAbsolutePath());
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        if (reloadGuides) {
                            reloadGuides();
                            mUpdateRelay.accept(CatalogManager.this);
                        }
                    }
                });
    }

    /**
     * Removes every saved tour equal to one of the given items and rewrites the file on an IO
     * thread, then always reloads and notifies on the main thread.
     */
    Completable removeToursFromFile(final List<LfyCatalogItem> items, final File file) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                ArrayList<LfyCatalogItem> toursList= loadToursFromFile(file);
                // A missing or empty file completes without writing, so the reload below still
                // runs.
                if (toursList == null)
                    return;

                toursList.removeAll(items);
                FileUtils.SaveObjectToFileTask task = new FileUtils.SaveObjectToFileTask(toursList);
                task.save(file.getAbsolutePath());
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        reloadGuides();
                        mUpdateRelay.accept(CatalogManager.this);
                    }
                });
    }

    /**
     * Blocks on disk. initGuides calls this while holding the instance lock.
     */
    @WorkerThread
    ArrayList<LfyCatalogItem> loadRedeemTours() {
        return loadToursFromFile(LfyResource.getVoucherToursFile());
    }

    Completable addRedeemTours(final List<LfyCatalogItem> items) {
        return addToursToFile(items, LfyResource.getVoucherToursFile(), true);
    }

    /**
     * Builds all lists under the instance lock, and a non-null mCatalogItems makes repeat calls
     * return at once. Items are merged in increasing precedence: saved downloaded tours, then
     * dictionary guides, then saved redeem tours. Each later source removes an equal earlier item
     * before adding its own.
     */
    @WorkerThread
    private void initGuides() {
        synchronized (this) {
            if (mCatalogItems != null)
                return;

            mCatalogItems = new ArrayList<>(20);
            mLanguages = new ArrayList<>(20);
            mLanguageNames = new HashMap<>(20);
            mMenus = null;

            JSONObject dic = LfyResource.getCatalogDictionary();

            if (dic != null) {

                JSONArray languages = dic.optJSONArray("languages");

                // The revision, languages, categories, guides and menus are read only when a
                // languages array exists. Without one, the loaded catalog holds only saved redeem
                // tours, possibly none.
                if (languages != null) {

                    updateCatalogRevision(dic.optInt("revision", -1));

                    for (int i = 0; i < languages.length(); ++i) {
                        JSONObject d = languages.optJSONObject(i);

                        mLanguages.add(new Pair<>(
                                d.optString("language_code"),
                                d.optString("alias")));
                    }

                    // String.compareTo is case-sensitive, so an alias starting with a lowercase
                    // letter sorts after every uppercase one: "English" comes before "deutsch".
                    Collections.sort(mLanguages, new Comparator<Pair<String, String>>() {
                        @Override
                        public int compare(Pair<String, String> lhs, Pair<String, String> rhs) {
                            return lhs.second.compareTo(rhs.second);
                        }
                    });


                    JSONArray langNames = dic.optJSONArray("languageNames");

                    if (langNames != null) {
                        for (int i = 0; i < langNames.length(); ++i) {
                            JSONObject d = langNames.optJSONObject(i);

                            Map<String, String> names = new HashMap<>();

                            JSONObject nameArr = d.optJSONObject("name");

                            for (Iterator<String> it = nameArr.keys(); it.hasNext(); ) {
                                String langCode = it.next();
                                names.put(langCode, nameArr.optString(langCode));
                            }

                            // Each inner map is wrapped unmodifiable. A repeated language_code
                            // overwrites the earlier entry.
                            mLanguageNames.put(d.optString("language_code"), Collections.unmodifiableMap(names));
                        }
                    }

                    JSONArray cats = dic.optJSONArray("categories");
                    // These two collections survive a reload, unlike the item lists, so they must
                    // be cleared before refilling.
                    mCategories.clear();
                    mCategoryItems.clear();

                    if (cats != null) {
                        for (int i = 0; i < cats.length(); ++i)
                        {
                            LfyCatalogItem.Category category = new LfyCatalogItem.Category(cats.optJSONObject(i));
                            // An id repeated in the array keeps the last object in the map but
                            // appears twice in mCategoryItems.
                            mCategories.put(category.getId(), category);
                            mCategoryItems.add(category);
                        }
                    }

                    List<LfyCatalogItem> downloadedItems = loadToursFromFile(LfyResource.getDownloadedToursFile());

                    if (downloadedItems != null) {
                        mCatalogItems.addAll(downloadedItems);
                    }

                    JSONArray guides = dic.optJSONArray("data");

                    Date now = Calendar.getInstance().getTime();

                    for (int i = 0; i < guides.length(); ++i) {

                        LfyCatalogItem guide = new LfyCatalogItem(guides.optJSONObject(i), null, this);

                        // A guide skipped here, for having no locales or for being expired, does
                        // not remove an equal tour already added from the downloaded file, so that
                        // saved copy stays in the catalog.
                        if (guide.getLocales().size() == 0) {
                            Log.e(TAG, "get 0 locales for guide: " + guide.getId());
                            continue;
                        }

                        if (guide.getExpirationTime() != null && guide.getExpirationTime().before(now)) {
                            Log.i(TAG, guide.getId() + " has expired");
                            continue;
                        }

                        // Remove-then-add replaces an equal downloaded tour with the dictionary's
                        // version. The sort below then fixes its position.
                        mCatalogItems.remove(guide);
                        mCatalogItems.add(guide);
                    }

                    JSONArray menusJsonArray = null;
                    if (dic.optJSONObject("menus") != null)
                        menusJsonArray = dic.optJSONObject("menus").optJSONArray("menus");
                    if (menusJsonArray != null) {
                        mMenus = new ArrayList<>(20);
                        for (int i = 0; i < menusJsonArray.length(); ++i) {
                            MenuItem item = new MenuItem(menusJsonArray.optJSONObject(i));
                            // Menus with an unknown type are logged and dropped, so mMenus can end
                            // up empty but non-null.
                            if (item.getMenuType() == MenuItemType.UNKNOWN) {
                                Log.w(TAG, "unknown menu type: " + menusJsonArray.optJSONObject(i).optString("menu_type"));
                            } else {
                                mMenus.add(item);
                            }
                        }
                    }
                }
            }

            //we always merge redeemTours from file
            List<LfyCatalogItem> redeemItems = loadRedeemTours();
            // Redeem tours replace equal items from either earlier source. This step runs even
            // without a dictionary, so a device with only redeemed tours still counts as loaded.
            if (redeemItems != null) {
                for (LfyCatalogItem i : redeemItems) {
                    mCatalogItems.remove(i);
                }
                mCatalogItems.addAll(redeemItems);
            }

            //if app has no catalog and no redeemTour
            if ((dic == null) && (redeemItems == null)) {
                // Going back to null keeps the not-loaded state, so the next read retries the
                // whole load.
                mCatalogItems = null;
            }

            // Sorting by default-locale title happens before the snapshot and the visible filter,
            // so both inherit the title order.
            if (mCatalogItems != null) {
                //sort by titles
                Collections.sort(mCatalogItems, (o1, o2) -> StringUtil.compareIgnoreCase(o1.getDefaultLocale().getTitle(), o2.getDefaultLocale().getTitle()));

                //make copy of original items
                mOriginalItems = new ArrayList<>(mCatalogItems);

                // Downloads are requested per locale resource, and resources already downloading
                // are skipped.
                if (mAutoDownload) {
                    LfyMaster.LfyDownloadManager downloadManager = LfyMaster.getInstance().getDownloadManager();
                    for (LfyCatalogItem item : mCatalogItems) {

                        for (LfyCatalogItem.LocaleResource resource : item.getLocales().values()) {
                            if (downloadManager.isItemUpgradeAvailable(item, resource) &&
                                    !downloadManager.isDownloadingItem(item, resource)) {
                                downloadManager.downloadItem(item, resource, null, null);
                            }
                        }
                    }
                }

                // Only items flagged to show in the catalog become visible; hidden ones stay
                // reachable through findGuideById.
                mVisibleItems = new ArrayList<>(mCatalogItems.size());
                for (LfyCatalogItem i : mCatalogItems) {
                    if (i.isShowInCatalog()) {
                        mVisibleItems.add(i);
                    }
                }
            }
        }
    }

    /**
     * Expects the response body to be a bare decimal integer. Any other body throws
     * NumberFormatException, which checkUpdate reports and treats as no update.
     */
    private Single<Integer> getCatalogRevisionFromServer() {
        String urlStr = "/downloader/get_catalog_revision/?app=" +
                LfyMaster.getInstance().getAppId();

        return Single.fromCallable(new RequestUtil.SimpleHttpGetCall(urlStr))
                .map(new Function<okhttp3.Response, Integer>() {
                    @Override
                    public Integer apply(okhttp3.Response response) throws Exception {
                        return Integer.parseInt(response.body().string());
                    }
                });
    }

    private Completable downloadCatalog() {

        // Refuses a second concurrent download with an error, which checkUpdate reports like any
        // other failure.
        if (mDownloadingCatalog) {
            return Completable.error(new Exception("Downloading catalog is readly in progress"));
        }

        // The flag is set when the Completable is built and cleared in doFinally, which runs when
        // it completes, fails or is disposed.
        mDownloadingCatalog = true;

        final LfyMaster master = LfyMaster.getInstance();

        final String urlStr = String.format("/store/get_catalog_for_app/?resolution=ld&app=%s&google_id=%s&fm=zip",
                master.getAppId(), master.getUserId());

        Log.i(TAG, "getting catalog: " + urlStr);

        return Single.fromCallable(new RequestUtil.SimpleHttpGetCall(urlStr))
                .map(new Function<okhttp3.Response, File>() {
                    @Override
                    public File apply(okhttp3.Response response) throws Exception {
                        int readBytes;
                        File outZipFile = File.createTempFile("tmp", "zip", LfyResource.getCacheRootPath());
                        org.apache.commons.io.FileUtils.forceMkdirParent(outZipFile);
                        long progress = 0;

                        ResponseBody responseBody = response.body();
                        long length = responseBody.contentLength();
                        InputStream in = responseBody.byteStream();


                        byte[] buf = new byte[1024];
                        OutputStream out = new FileOutputStream(outZipFile);

                        try {
                            // Progress is emitted after each read of up to 1024 bytes and once
                            // more after the stream ends, so subscribers get a final pair even for
                            // an empty body. Example with full reads and a 2500-byte body:
                            // (1024,2500), (2048,2500), (2500,2500), then (2500,2500) again.
                            while ((readBytes = in.read(buf)) != -1) {
                                out.write(buf, 0, readBytes);
                                progress += readBytes;
                                mUpdateProgressRelay.accept(new Pair<>(progress, length));
                            }
                            mUpdateProgressRelay.accept(new Pair<>(progress, length));
                        } catch (Throwable e) {
                            // the original failure wins over an error from close()
                            try {
                                out.close();
                            } catch (Throwable ignored) {
                            }
                            responseBody.close();
                            throw e;
                        }
                        responseBody.close();
                        out.close();

                        // The temporary zip is deleted whether unpacking succeeds or throws. The
                        // returned directory is discarded by toCompletable; only completion or
                        // failure matters.
                        File outDir = new File (LfyResource.getFilesRootPath(), master.getAppId());

                        try {
                            FileUtils.unzipLocalFileThrow(outZipFile, outDir);
                        } finally {
                            org.apache.commons.io.FileUtils.deleteQuietly(outZipFile);
                        }

                        return outDir;
                    }
                })
                .toCompletable()
                .subscribeOn(Schedulers.io())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Runs on completion, error or disposal, so a failed download does not
                        // block later ones.
                        mDownloadingCatalog = false;
                    }
                });
    }

    private void clearUpdateAlarm() {
        // For cancel to find the scheduled alarm, the PendingIntent must match the one built in
        // setupUpdateAlarm: same request code 0 and same receiver intent. FLAG_IMMUTABLE is added
        // only on API 23 and up.
        @SuppressLint("InlinedApi") int pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        AlarmManager alarmManager = (AlarmManager)mApp.getSystemService(Context.ALARM_SERVICE);
        PendingIntent updateIntent = PendingIntent.getBroadcast(mApp, 0, new Intent(mApp, CatalogUpdateReceiver.class), pendingFlag);
        alarmManager.cancel(updateIntent);
    }

    private void setupUpdateAlarm() {
        Calendar calendar = Calendar.getInstance();

        //randomize update time
        int minute = (int)(System.currentTimeMillis() % 60);

        // minute is the current epoch milliseconds modulo 60, so 0 to 59. When the current hour is
        // 2 and that minute is at or past the current minute, the first trigger is set to hour 1,
        // otherwise to hour 2, and the date stays today. Example: at 02:10 with minute 30 the
        // trigger is 01:30 today; at 14:00 with minute 5 it is 02:05 today.
        if (minute >= calendar.get(Calendar.MINUTE) && calendar.get(Calendar.HOUR_OF_DAY) == 2) {
            calendar.set(Calendar.HOUR_OF_DAY, 1);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 2);
        }
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        @SuppressLint("InlinedApi") int pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        AlarmManager alarmManager = (AlarmManager)mApp.getSystemService(Context.ALARM_SERVICE);
        PendingIntent updateIntent = PendingIntent.getBroadcast(mApp, 0, new Intent(mApp, CatalogUpdateReceiver.class), pendingFlag);
        // Cancelling first leaves a single repeating alarm for this receiver. The inexact daily
        // repeat lets the system batch the wakeup.
        alarmManager.cancel(updateIntent);
        alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                updateIntent
        );
    }
}
