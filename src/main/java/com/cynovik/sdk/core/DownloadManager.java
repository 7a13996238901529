/*
 * Downloads catalog items (tours and outdoor games) and their audio per locale through
 * DownloadTaskManager, and records what is on disk in default shared preferences. A finished item
 * download stores the item's revision under "guide_<id>_<locale>" and its checksum under
 * "checksum_" plus that key; the downloaded, upgrade and size queries all read these entries. Item
 * download events go to a per-uid BehaviorRelay, so late subscribers and getDownloadStatus see the
 * latest event, while cache changes are announced through mCacheStatusRelay. Adding and removing
 * downloads also updates the downloaded-tours file through CatalogManager. initManager must be
 * called before any other method.
 */
package com.cynovik.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

class DownloadManager implements LfyMaster.LfyDownloadManager {
    private static final String TAG = "DownloadManager";

    private static final DownloadManager ourInstance = new DownloadManager();

    static DownloadManager getInstance() {
        return ourInstance;
    }

    private Context mContext;
    private SharedPreferences mSharedPreferences;

    private Relay<LfyMaster.LfyDownloadManager> mCacheStatusRelay = PublishRelay.<LfyMaster.LfyDownloadManager>create().toSerialized();
    /**
     * Keyed by item uid. An entry is replaced on each new download and kept after it finishes, so
     * the last event stays readable.
     */
    private Map<String, BehaviorRelay<LfyMaster.DownloadEvent>> mRelays = new HashMap<>();

    private DownloadManager() {
    }

    void initManager(Context context) {
        mContext = context.getApplicationContext();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    @Override
    public Observable<? extends LfyMaster.DownloadEvent> downloadItem(final LfyCatalogItem item,
                                                               final LfyCatalogItem.LocaleResource localeResource, String storeName, String receipt) {
        // A running download is not restarted; the caller gets the existing relay for it.
        if (isDownloadingItem(item, localeResource)) {
            return observeItemDownload(item, localeResource);
        }
        LfyMaster instance = LfyMaster.getInstance();

        String itemUid = getItemUid(item, localeResource);

        String requestData;
        StringBuilder sb = new StringBuilder();
        // Games without game info may still download only when offline. A nonzero game instance id
        // sends game_instance_id and need_receipt, otherwise game_id; for example, game 42 in "en"
        // with no instance gives "language_code=en&game_id=42".
        if (item.isOutdoorGame()) {
            if (item.getGameInfo() == null && !item.isOffline()) {
                return Observable.error(new Exception("Trying to download a game without download info"));
            }
            sb.append("language_code=").append(localeResource.getLocaleCode());
            if (item.getGameInfo() != null && item.getGameInfo().gameInstanceId != 0) {
                sb.append("&game_instance_id=").append(item.getGameInfo().gameInstanceId);
                sb.append("&need_receipt=").append(item.getGameInfo().needsReceipt ? "true" : "false");
            } else {
                sb.append("&game_id=").append(item.getId());
            }
        } else {
            sb.append("catalog_name=").append(instance.getAppId())
                    .append("&catalog_revision=").append(item.getRevision())
                    .append("&locale=").append(localeResource.getLocaleCode())
                    .append("&tour_id=").append(item.getId());
            if (item.getTestCode() != null) {
                sb.append("&test_code=").append(item.getTestCode());
            }
            if (item.getVoucherCode() != null) {
                sb.append("&voucher_code=").append(item.getVoucherCode());
                // A voucher code replaces the receipt argument, so it is sent as the receipt
                // whenever storeName is not blank.
                receipt = item.getVoucherCode();
            }
        }
        sb.append("&user_id=").append(instance.getUserId()).append("&user_email=").append(instance.getUserId());

        // Both a store name and a receipt are needed to send them; otherwise the request is marked
        // as free_store.
        if (StringUtils.isNotBlank(storeName) && StringUtils.isNotBlank(receipt)) {
            sb.append("&store_name=").append(storeName)
                    .append("&receipt=").append(receipt);
        } else {
            sb.append("&store_name=free_store");
        }
        String couponId = ((PaymentManager) instance.getPaymentManager()).freeCouponId();
        if (couponId != null) {
            sb.append("&coupon=").append(couponId);
        }
        requestData = sb.toString();

        Observable<? extends LfyMaster.DownloadEvent> task
                = null;
        // Games are fetched with a GET whose parameters are in the URL, and tours with a POST to
        // get_product. Both save "<id>_<locale>.zip" under the cache root.
        if (item.isOutdoorGame()) {
            task = getTaskManager().sendRequestWithURL(
                    itemUid,
                    instance.getServerPath() + "/game/phone/download_game/?" + RequestUtil.appendBaseParam(requestData),
                    LfyResource.getCacheRootPath().getAbsolutePath(),
                    item.getId() + "_" + localeResource.getLocaleCode() + ".zip");
        } else {
            task = getTaskManager().postRequestWithURL(
                    itemUid,
                    instance.getServerPath() + "/downloader/get_product/",
                    RequestUtil.appendBaseParam(requestData),
                    LfyResource.getCacheRootPath().getAbsolutePath(),
                    item.getId() + "_" + localeResource.getLocaleCode() + ".zip");
        }
        // Drops the previous relay for this uid so an old finish or error event is not replayed to
        // new observers.
        mRelays.remove(itemUid);

        if (task != null) {
            BehaviorRelay<LfyMaster.DownloadEvent> downloadRelay = BehaviorRelay.<LfyMaster.DownloadEvent>create();
            mRelays.put(itemUid, downloadRelay);
            task
                    .observeOn(Schedulers.io())
                    .doOnNext(downloadEvent -> {
                        if (downloadEvent instanceof LfyMaster.DownloadEventFinish) {
                            String targetPath = ((LfyMaster.DownloadEventFinish) downloadEvent).filePath;
                            try {
                                // The plist named after the original product id is renamed to use
                                // the item id. A failed move, such as a missing source file, is
                                // only printed, and the Finish event still proceeds.
                                FileUtils.moveFile(
                                        new File(targetPath, item.getOriginalProductId() + "_" + localeResource.getLocaleCode() + ".plist"),
                                        new File(targetPath, item.getId() + "_" + localeResource.getLocaleCode() + ".plist")
                                );
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(downloadEvent -> {
                        if (downloadEvent instanceof LfyMaster.DownloadEventFinish) {
                            // Preferences are updated before the relay emits Finish, so observers
                            // reacting to Finish already see the item as downloaded.
                            setItemDownloaded(item, localeResource);
                        }
                        downloadRelay.accept(downloadEvent);
                    });
        }
        // Null when the task manager returned no task.
        return mRelays.get(itemUid);
    }

    @Override
    public boolean isDownloadingItem(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        return getTaskManager().isReceiving(getItemUid(item, localeResource));
    }


    @Override
    public boolean isDownloadedItem(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        // For test items, "downloaded" means no upgrade is pending, which without checksums means
        // a revision has been stored.
        if (item.getTestCode() != null) {
            return !isItemUpgradeAvailable(item, localeResource);
        }

        String itemUid = getItemUid(item, localeResource);
        int revision = mSharedPreferences.getInt(itemUid, Integer.MIN_VALUE);
        String checksum = mSharedPreferences.getString("checksum_" + itemUid, null);

        // A stored checksum alone counts as downloaded; otherwise a stored revision is needed.
        if (checksum != null) {
            return true;
        } else return revision != Integer.MIN_VALUE;
    }

    @Override
    public boolean isItemUpgradeAvailable(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        String itemUid = getItemUid(item, localeResource);
        int revision = mSharedPreferences.getInt(itemUid, Integer.MIN_VALUE);
        String checksum = mSharedPreferences.getString("checksum_" + itemUid, null);
        // When both checksums exist they decide alone, compared ignoring case: stored "ABC"
        // against "abc" means no upgrade.
        if (checksum != null && localeResource.getChecksum() != null) {
            return !StringUtils.equalsIgnoreCase(checksum, localeResource.getChecksum());
        }

        // A test item is current once any revision is stored. Other items need an exact match, so
        // a stored revision 3 against catalog revision 2 or 4 both report an upgrade.
        if (item.getTestCode() != null) {
            return revision == Integer.MIN_VALUE;
        } else {
            return revision != item.getRevision();
        }
    }

    @Override
    public boolean isDownloadedItem(LfyCatalogItem item) {
        boolean result = false;
        // True if at least one locale is downloaded.
        for (LfyCatalogItem.LocaleResource localeResource : item.getLocales().values()) {
            if (isDownloadedItem(item, localeResource)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void removeCacheForGuide(LfyCatalogItem item) {

        removeCacheForGuideInternal(item);

        mCacheStatusRelay.accept(this);
        // Test tours and test games are never written to the downloaded-tours file, so they are
        // not removed from it either.
        if (StringUtils.isBlank(item.getTestCode())
                && (item.getGameInfo() == null || !item.getGameInfo().isTest)) {
            List<LfyCatalogItem> items = new ArrayList<>();
            items.add(item);
            CatalogManager.getInstance().removeToursFromFile(items, LfyResource.getDownloadedToursFile()).subscribe();
        }
    }

    private void removeCacheForGuideInternal(LfyCatalogItem item) {
        for (LfyCatalogItem.LocaleResource localeResource : item.getLocales().values()) {
            // Each locale has its own "<id>_<locale>" folder under the files root; the log records
            // whether deletion succeeded.
            File cacheRoot = new File(LfyResource.getFilesRootPath(), item.getId() + "_" + localeResource.getLocaleCode());
            Log.i(TAG, "removing cache for guide " + item.getId()
                    + " locale: " + localeResource.getLocaleCode()
                    + " result: " + FileUtils.deleteQuietly(cacheRoot));
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        // Both preference entries are cleared for every locale, so the item reads as not
        // downloaded even if a folder could not be deleted.
        for (LfyCatalogItem.LocaleResource localeResource : item.getLocales().values()) {
            String key = getItemUid(item, localeResource);
            editor
                    .remove(key)
                    .remove("checksum_" + key);
        }

        editor.apply();

    }

    @Override
    public boolean hasCachedAnyGuide() {
        List<LfyCatalogItem> catalogItems = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
        if (catalogItems == null) {
            return false;
        }
        for (LfyCatalogItem item : catalogItems) {
            if (isDownloadedItem(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long getAllCachedGuideSize() {
        List<LfyCatalogItem> catalogItems = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
        long result = 0;
        if (catalogItems == null) {
            return 0;
        }
        for (LfyCatalogItem item : catalogItems) {
            result += getCachedGuideSize(item);
        }

        return result;
    }

    @Override
    public long getCachedGuideSize(final LfyCatalogItem item) {
        long resultSize = 0;
        // Skips items with no downloaded locale before checking each locale.
        if (isDownloadedItem(item)) {
            for (LfyCatalogItem.LocaleResource localeResource : item.getLocales().values()) {
                if (isDownloadedItem(item, localeResource)) {
                    long currentGuideSize = LfyResource.getSizeOfGuide(item.getId(), localeResource.getLocaleCode());
                    // A zero or negative size means the preferences claim a download whose files
                    // are gone; it is logged and adds nothing.
                    if (currentGuideSize > 0) {
                        resultSize += currentGuideSize;
                    } else {
                        Log.e(TAG, "a guide: " + item.getId() + " with locale: " + localeResource.getLocaleCode()
                                + " exists in settings but not file");
                    }
                }
            }
        }

        return resultSize;
    }

    @Override
    public void removeAllCachedGuides() {
        List<LfyCatalogItem> catalogItems = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
        if (catalogItems == null) {
            return;
        }
        for (LfyCatalogItem item : catalogItems) {
            removeCacheForGuideInternal(item);
        }

        // Sends one notification for the whole batch instead of one per item.
        mCacheStatusRelay.accept(this);
        CatalogManager.getInstance().removeToursFromFile(catalogItems, LfyResource.getDownloadedToursFile()).subscribe();
    }

    @Override
    public Observable<LfyMaster.LfyDownloadManager> observeCacheStatus() {
        return mCacheStatusRelay;
    }

    private void setItemDownloaded(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        String itemUid = getItemUid(item, localeResource);

        SharedPreferences.Editor editor = mSharedPreferences.edit()
                .putInt(itemUid, item.getRevision());

        // An empty checksum is stored as null, which removes the key, so later checks fall back to
        // comparing revisions.
        editor.putString("checksum_" + itemUid,
                StringUtils.isNotEmpty(localeResource.getChecksum()) ? localeResource.getChecksum() : null);

        editor.apply();

        mCacheStatusRelay.accept(this);

        if (StringUtils.isBlank(item.getTestCode())
                && (item.getGameInfo() == null || !item.getGameInfo().isTest)) {
            List<LfyCatalogItem> items = new ArrayList<>();
            items.add(item);
            CatalogManager.getInstance().addToursToFile(items, LfyResource.getDownloadedToursFile(), false).subscribe();
        }
    }

    @Override
    public Observable<? extends LfyMaster.DownloadEvent> observeItemDownload(LfyCatalogItem item,
                                                                      LfyCatalogItem.LocaleResource localeResource) {
        // Null if this item/locale has not started a download since the process began.
        return mRelays.get(getItemUid(item, localeResource));
    }

    @Override
    public boolean stopItemDownload(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        return getTaskManager().stopDownload(getItemUid(item, localeResource), true);
    }

    @Override
    public int getItemDownloadProgress(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        return getTaskManager().getDownloadProgress(getItemUid(item, localeResource));
    }

    @Override
    public LfyMaster.DownloadEvent getDownloadStatus(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        BehaviorRelay<LfyMaster.DownloadEvent> downloadRelay = mRelays.get(getItemUid(item, localeResource));
        return downloadRelay != null ? downloadRelay.getValue() : null;
    }

    @Override
    public Observable<? extends LfyMaster.DownloadEvent> downloadAudio(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        // Audio uses the task manager's observable directly instead of a relay, and nothing is
        // written to preferences; completion is judged only by the file existing.
        if (isDownloadingAudio(item, localeResource)) {
            return observeAudioDownload(item, localeResource);
        }
        LfyMaster instance = LfyMaster.getInstance();
        File guideAudio = LfyResource.getGuideAudio(item, localeResource);
        return getTaskManager().sendRequestWithURL(getItemAudioUid(item, localeResource), instance.getServerPath()
                + "/downloader/download_audio/?" + RequestUtil.appendBaseParam("id=" + item.getId() + "&language_code=" + localeResource.getLocaleCode()),
                guideAudio.getParent(),
                guideAudio.getName());
    }

    @Override
    public boolean isDownloadingAudio(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        return getTaskManager().isReceiving(getItemAudioUid(item, localeResource));
    }

    @Override
    public boolean isDownloadedAudio(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        File guideAudio = LfyResource.getGuideAudio(item, localeResource);
        // Null, a missing path or a directory all count as not downloaded.
        return guideAudio != null && guideAudio.exists() && guideAudio.isFile();
    }

    @Override
    public Observable<? extends LfyMaster.DownloadEvent> observeAudioDownload(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        return getTaskManager().observeTask(getItemAudioUid(item, localeResource));
    }

    @Override
    public boolean stopAudioDownload(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        return getTaskManager().stopDownload(getItemAudioUid(item, localeResource), true);
    }

    private String getItemUid(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        // The same string serves as the task id and the preference key, so changing it orphans
        // existing download records.
        return "guide_" + item.getId() + "_" + localeResource.getLocaleCode();
    }

    private String getItemAudioUid(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        return "audio_" + item.getId() + "_" + localeResource.getLocaleCode();
    }

    private DownloadTaskManager getTaskManager() {
        return LfyMaster.getInstance().getDownloadTaskManager();
    }
}
