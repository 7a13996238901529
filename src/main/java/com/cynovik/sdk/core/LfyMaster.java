/*
 * LfyMaster is a process-wide singleton that holds SDK configuration and hands out the feature
 * managers. initWithAppKey records the app id and reads package, version, device and storage
 * details from the Context. It then initialises the catalog, announcement, marker, download, game
 * and payment managers and keeps a reference to each. Most getters call checkAppKey first, so
 * initWithAppKey must run before them or they throw MasterNotInitializedException. The nested
 * interfaces define what each manager offers, and the DownloadEvent subclasses are the values that
 * download observables emit.
 */
package com.cynovik.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Environment;

import androidx.core.util.Pair;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.model.BeaconCollection;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.HumanGuidePosition;
import com.cynovik.sdk.core.model.JoinGameResult;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.LoginResult;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.payment.IPaymentProvider;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;
import com.cynovik.sdk.core.util.DeviceUtil;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;

public final class LfyMaster {
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static final LfyMaster ourInstance = new LfyMaster();
    /**
     * Default CMS address, replaceable through setServerPath at any time, including before
     * initialisation; only the getter requires init.
     */
    private String mServerPath = "https://cms.sdk-host.example";
    /**
     * Built lazily by getOkHttpClient unless setHttpClient supplied one first.
     */
    private OkHttpClient mHttpClient;
    private float mDensity;
    /**
     * Parent of the app's external files dir, i.e. the package's Android/data/<package> directory
     * rather than its files subfolder.
     */
    private File mExternalFilesDir;
    private String mPackageName;
    private String mVersionName;
    private String mDeviceId;
    private String mDeviceType;
    private String mDeviceOS;
    private String mAppId;
    private LfyCatalogManager mCatalogManager;
    private LfyAnnouncementManager mAnnouncementManager;
    private LfyMarkerManager mMarkerManager;
    private DownloadTaskManager mDownloadTaskManager;
    private LfyDownloadManager mDownloadManager;
    private LfyGameManager mGameManager;
    private LfyPaymentManager mPaymentManager;
    /**
     * Stays null until setUserId; getUserId then falls back to mDeviceId.
     */
    private String mUserId;
    /**
     * Language part of the default locale, lowercased, e.g. "en" for en_US; setDefaultLocale
     * replaces it without validation.
     */
    private String mLocaleCode = Locale.getDefault().getLanguage().toLowerCase();
    /**
     * Optional; in this class it is read only when createOkHttpClientBuilder fails.
     */
    private LfyErrorHandler mErrorHandler;
    /**
     * These four flags are plain settings with no init check; the class stores them and exposes
     * them for other code to read.
     */
    private boolean mAutoPopupIndoorDetail = false;
    private boolean mDefaultAutoPopupWaypoint = true;
    private boolean mUseDefaultAnnouncement = true;
    private boolean mUseBeaconProximity = false;

    /**
     * Synchronized so concurrent callers cannot both see mAppId as null and run setup twice. A
     * repeat call with the same id returns at once, and a different id throws. A null or empty
     * appId runs the setup but still leaves checkAppKey failing, and a later call can run setup
     * again.
     */
    public synchronized void initWithAppKey(final Context context, final String appId) {
        // StringUtils.equals compares by value and is null-safe, so only a real change of id is
        // rejected.
        if (mAppId != null && !StringUtils.equals(mAppId, appId)) {
            throw new MasterAlreadyInitializedException("App id already set for master");
        }
        if (mAppId != null) return;
        mAppId = appId;

        mPackageName = context.getApplicationInfo().packageName;
        mDensity = context.getResources().getDisplayMetrics().density;
        try {
            // The version name is URL-encoded so it can be placed in request URLs; for example
            // "2.1 beta" becomes "2.1+beta". Either failure falls back to "1.0".
            mVersionName = URLEncoder.encode(context.getPackageManager().getPackageInfo(mPackageName, 16384).versionName, "UTF-8");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            mVersionName = "1.0";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mVersionName = "1.0";
        }
        // Device id and type come from DeviceUtil; refreshDeviceId can recompute the id later.
        mDeviceId = DeviceUtil.getInstance().id(context);
        mDeviceType = DeviceUtil.getInstance().type();
        try {
            // Release strings such as "8.1.0" pass through encoding unchanged, and any reserved
            // characters are escaped.
            mDeviceOS = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mDeviceOS = "android-unknown";
        }

        // getExternalFilesDir(null) may return null when external storage is unavailable. In that
        // case the same Android/data/<package> path is built by hand from the storage root.
        if (context.getExternalFilesDir(null) != null) {
            mExternalFilesDir = context.getExternalFilesDir(null).getParentFile();
        } else {
            /*noinspection deprecation*/
            mExternalFilesDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + mPackageName);
        }

        // Each manager singleton is initialised with the Application. The cast assumes
        // getApplicationContext returns an Application instance and throws ClassCastException
        // otherwise.
        CatalogManager manager = CatalogManager.getInstance();
        manager.initManager((Application) context.getApplicationContext());
        mCatalogManager = manager;
        AnnouncementManager announcementManager = AnnouncementManager.getInstance();
        announcementManager.initManager((Application) context.getApplicationContext());
        mAnnouncementManager = announcementManager;
        MarkerManager markerManager = MarkerManager.getInstance();
        markerManager.initManager((Application) context.getApplicationContext());
        mMarkerManager = markerManager;

        // Unlike the other managers, this one is a new instance on every successful init. It is
        // reachable only through the package-private getter, which has no init check.
        mDownloadTaskManager = new DownloadTaskManager(context);
        DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.initManager(context.getApplicationContext());
        mDownloadManager = downloadManager;

        GameManager gameManager = GameManager.getInstance();
        gameManager.initManager(context.getApplicationContext());
        mGameManager = gameManager;

        // Also a new instance per init, built from the application context so it does not hold an
        // Activity.
        mPaymentManager = new PaymentManager(context.getApplicationContext());
    }

    public String getAppId() {
        return mAppId;
    }

    /**
     * Returns a fresh builder on each call. On API 22 and below it installs an SSL socket factory
     * wired to the platform's default X509 trust manager. Any failure is printed, passed to the
     * error handler if one is set, and the method falls back to a plain builder; newer API levels
     * get the plain builder directly.
     */
    public OkHttpClient.Builder createOkHttpClientBuilder() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Install the platform's default trust manager
            try {
                final TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Initialising with a null KeyStore makes the factory use the system's default
                // trust store.
                trustManagerFactory.init((KeyStore) null);
                X509TrustManager trustManager = null;
                // Uses the first X509TrustManager; if the factory offers none, the exception below
                // lands in the catch block and triggers the fallback.
                for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) tm;
                        break;
                    }
                }
                if (trustManager == null) {
                    throw new IllegalStateException("no default X509TrustManager");
                }
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                // No key managers are passed (null), so no client certificate is offered; only
                // server trust is configured.
                sslContext.init(null, new TrustManager[]{trustManager}, new java.security.SecureRandom());
                // Create an ssl socket factory with the default trust manager
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                // OkHttp's sslSocketFactory overload takes the trust manager alongside the factory
                // so both agree on certificate validation.
                return new OkHttpClient.Builder()
                        .sslSocketFactory(sslSocketFactory, trustManager);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                if (mErrorHandler != null) {
                    mErrorHandler.onError("create ok http client failed", throwable);
                }
            }
        }
        return new OkHttpClient.Builder();
    }

    /**
     * The first call builds the client and later calls return the same instance. A client given to
     * setHttpClient replaces it, including after one was built.
     */
    public OkHttpClient getOkHttpClient() {
        if (mHttpClient == null) {
            mHttpClient = createOkHttpClientBuilder().build();
        }
        return mHttpClient;
    }

    public float getDensity() {
        return mDensity;
    }

    /**
     * Rounds density up and caps it at 4, e.g. 1.5 gives 2, 2.625 gives 3 and 5.0 gives 4.
     */
    public int getPinDensity() {
        return Math.min(4, (int) Math.ceil(getDensity()));
    }

    public String getServerPath() {
        checkAppKey();
        return mServerPath;
    }

    /**
     * @return current application package name
     */
    public String getPackageName() {
        checkAppKey();
        return mPackageName;
    }

    /**
     * @return app version name, encoded for url
     */
    public String getVersionName() {
        checkAppKey();
        return mVersionName;
    }

    public String getDeviceId() {
        checkAppKey();
        return mDeviceId;
    }

    /**
     * Has no init check, so it also works before initWithAppKey; it overwrites whatever id init
     * stored.
     */
    public void refreshDeviceId(Context context) {
        mDeviceId = DeviceUtil.getInstance().id(context);
    }

    public String getDeviceType() {
        checkAppKey();
        return mDeviceType;
    }

    /**
     * @return android os version, encoded for url
     */
    public String getDeviceOS() {
        checkAppKey();
        return mDeviceOS;
    }

    /**
     * @return android extend files directory, same with context.getExternalFilesDir(null).getParentFile()
     */
    public File getExternalFilesDir() {
        checkAppKey();
        return mExternalFilesDir;
    }

    /**
     * in case master has not initialized
     * @param context android context
     * @return master's external files directory
     */
    public File getExternalFilesDir(final Context context) {
        if (mExternalFilesDir == null) {
            mPackageName = context.getApplicationInfo().packageName;
            if (context.getExternalFilesDir(null) != null) {
                mExternalFilesDir = context.getExternalFilesDir(null).getParentFile();
            } else {
                /*noinspection deprecation*/
                mExternalFilesDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + mPackageName);
            }
        }
        return mExternalFilesDir;
    }

    /**
     * Has no init check. Before init, with no user id set, this returns null because mDeviceId is
     * still unset.
     */
    public String getUserId() {
        return mUserId == null ? mDeviceId : mUserId;
    }

    /**
     * override the default cms server address
     *
     * @param serverPath cms server address
     */
    public void setServerPath(final String serverPath) {
        mServerPath = serverPath;
    }

    public void setHttpClient(OkHttpClient httpClient) {
        mHttpClient = httpClient;
    }

    /**
     * Requires init; passing null makes getUserId report the device id again.
     */
    public void setUserId(final String userId) {
        checkAppKey();
        mUserId = userId;
    }

    public void setDefaultLocale(final String localeCode) {
        mLocaleCode = localeCode;
    }

    public String getDefaultLocale() {
        return mLocaleCode;
    }

    /**
     * popup indoor guide immediately instead of showing a popup balloon
     */
    public void setAutoPopupIndoorDetail(boolean autoPopupIndoorDetail) {
        mAutoPopupIndoorDetail = autoPopupIndoorDetail;
    }

    /**
     * same parameter with setAutoPopupIndoorDetail
     */
    public boolean autoPopupIndoorDetail() {
        return mAutoPopupIndoorDetail;
    }

    /**
     * setup how waypoint show in map,
     * true: popup waypoint detail right after user enter detection area
     * false: popup a balloon and let users click on it
     */
    public void setDefaultAutoPopupWaypoint(boolean defaultAutoPopupWaypoint) {
        mDefaultAutoPopupWaypoint = defaultAutoPopupWaypoint;
    }

    /**
     * same parameter with setDefaultAutoPopupWaypoint
     */
    public boolean defaultAutoPopupWaypoint() {
        return mDefaultAutoPopupWaypoint;
    }

    public void setUseDefaultAnnouncement(boolean useDefaultAnnouncement) {
        mUseDefaultAnnouncement = useDefaultAnnouncement;
    }

    public boolean useDefaultAnnouncement() {
        return mUseDefaultAnnouncement;
    }

    public boolean useBeaconProximity() {
        return mUseBeaconProximity;
    }

    public void setUseBeaconProximity(boolean useBeaconProximity) {
        mUseBeaconProximity = useBeaconProximity;
    }

    public LfyCatalogManager getCatalogManager() {
        checkAppKey();
        return mCatalogManager;
    }

    public LfyAnnouncementManager getAnnouncementManager() {
        checkAppKey();
        return mAnnouncementManager;
    }

    public LfyMarkerManager getMarkerManager() {
        checkAppKey();
        return mMarkerManager;
    }

    public LfyGameManager getGameManager() {
        checkAppKey();
        return mGameManager;
    }

    public LfyDownloadManager getDownloadManager() {
        checkAppKey();
        return mDownloadManager;
    }

    /**
     * Package-private and unguarded, so it returns null before initWithAppKey.
     */
    DownloadTaskManager getDownloadTaskManager() {
        return mDownloadTaskManager;
    }

    public LfyPaymentManager getPaymentManager() {
        checkAppKey();
        return mPaymentManager;
    }

    private LfyMaster() {
    }

    public static LfyMaster getInstance() {
        return ourInstance;
    }

    /**
     * isEmpty treats null and "" alike, so either value counts as not initialised.
     */
    private void checkAppKey() {
        if (StringUtils.isEmpty(mAppId)) {
            throw new MasterNotInitializedException("Please set app id first");
        }
    }

    public void setErrorHandler(LfyErrorHandler errorHandler) {
        mErrorHandler = errorHandler;
    }

    public LfyErrorHandler getErrorHandler() {
        return mErrorHandler;
    }

    /**
     * Contract met by the GameManager singleton wired in initWithAppKey. Network calls return Rx
     * Single, Maybe or Observable values, while the URL builders and getCurrentServerTimeMillis
     * return synchronously.
     */
    public interface LfyGameManager {
        Single<String> createGameInstance(LfyCatalogItem appGame, String customId, String name);

        Single<Boolean> startGameInstance(int instanceId);

        Single<Boolean> stopGameInstance(String redirectUrl, int instanceId);

        Single<String> loginOrRegister(String email, String password);

        /**
         * get game login url, open webview to load it
         */
        String getGameLoginUrl(String instanceId, String language, String token);

        /**
         * parse game url result of action: 'login', including token and type
         */
        LoginResult parseGameLoginResultUrl(String resultUrl);

        /**
         * get url for open webview to show scoreboard
         */
        String getScoreboardUrl(String instanceId, String language, String token);

        String getChatPageUrl(String instanceId, String language, String token);

        /**
         * get url for open webview to show a scoreboard share page
         */
        String getScoreboardShareUrl(String instanceId, String language, String token);

        /**
         * Maybe allows a completion without a dictionary as well as a success with one.
         */
        Maybe<PListDict> sendPositionUpdate(int gameId, String userId, String gameToken, int floorId, Coordinate coordinate, long timestamp);

        Single<Boolean> sendTreasureFound(long detectionId, boolean treasureFound, int gameId, String gameToken,
                                          String realTimestamp, int questionId, Coordinate coordinate, String uniqueId,
                                          int verifyMethod, String answer);

        Single<Boolean> sendTeamFinished(long detectionId, String userId, int gameId);

        Maybe<PListDict> getTeamsInfo(int gameId, String gameToken);

        /**
         * Returns a subtype of JoinGameResult, so callers see only the base type.
         */
        Single<? extends JoinGameResult> joinGame(final int gameId, final String userId, final String token, final String countryCode,
                                                    final String userName, final boolean asOrganizer, final int maxTeamMembers,
                                                  String profileImage);

        Single<PListDict> getJoinedTeams(int gameId);

        long getCurrentServerTimeMillis();

        Single<Boolean> sendHumanGuidePosition(final int gameId, final String token, Location location, String walker_set, String iconUrl);

        /**
         * Observable rather than Single, so it can emit repeated arrays of guide positions over
         * time.
         */
        Observable<HumanGuidePosition[]> observeHumanGuidePosition(int gameId);

        Single<Boolean> sendTourFinished(String tourAnswers, String gameToken);

        Single<Boolean> deleteGameUser(String token);

        Single<Boolean> sendChallengeResult(int detectionId, String userId, final String challengeAnswer, int gameId,
                                                       Coordinate coordinate, String answer, boolean skipped,
                                                       File imageToUpload,
                                                       File audioToUpload,
                                                       int points, String comment, int matchId, int appId);

        Single<Boolean> useElixirInvisible(String token, int duration);
    }

    /**
     * Implemented by the MarkerManager singleton. observeUpdates emits manager values so
     * subscribers can re-query getMapMarkers after each update.
     */
    public interface LfyMarkerManager {
        List<MapMarker> getMapMarkers();
        void checkUpdate();

        boolean isDownloading();

        boolean isInitialized();

        Observable<LfyMarkerManager> observeUpdates();
    }

    /**
     * Implemented by the AnnouncementManager singleton; files and readiness are looked up per
     * announcement id.
     */
    public interface LfyAnnouncementManager {
        File getAnnouncementFile(int id);
        void checkUpdate();

        boolean isInitialized(int id);

        Observable<LfyAnnouncementManager> observeUpdates();
    }

    /**
     * Implemented by the CatalogManager singleton. observerUpdateProgress emits pairs of two long
     * values, and the index methods address the list from getCatalogItems.
     */
    public interface LfyCatalogManager {
        List<LfyCatalogItem.Category> getCategories();
        List<LfyCatalogItem> getCatalogItems();
        List<Pair<String, String>> getAppLanguages();
        List<MenuItem> getMenus();
        void checkUpdate();
        boolean isInitialized();
        void setAutoDownload(boolean autoDownload);
        Single<List<LfyCatalogItem>> getUserTours(String token);
        Observable<LfyCatalogManager> observeUpdates();
        Observable<Pair<Long, Long>> observerUpdateProgress();
        Single<? extends RedeemResult> redeemCode(String code);
        LfyCatalogItem findGuideById(String id);
        LfyCatalogItem findGuideByStoreId(String productId);
        LfyCatalogItem getGuideAt(int index);
        int indexOfGuide(LfyCatalogItem item);
        LfyCatalogItem.Category getCategory(int categoryId);
    }

    /**
     * Implemented by the DownloadManager singleton. Items and audio are tracked separately per
     * catalog item and locale, and progress arrives as DownloadEvent subclasses.
     */
    public interface LfyDownloadManager {
        long getCachedGuideSize(LfyCatalogItem item);
        long getAllCachedGuideSize();
        // this is the callback for download progress, it will be called when download start(with file size), ongoing, finished or failed
        Observable<? extends DownloadEvent> downloadItem(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeRes, String itemId, String url);
        // just download the default localized audio for offline use
        Observable<? extends DownloadEvent> downloadAudio(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);
        Observable<? extends DownloadEvent> observeItemDownload(LfyCatalogItem itemId, LfyCatalogItem.LocaleResource locale);
        Observable<? extends DownloadEvent> observeAudioDownload(LfyCatalogItem itemId, LfyCatalogItem.LocaleResource locale);

        // stop item download, with callback event called.
        boolean stopItemDownload(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);
        // stop audio download.
        boolean stopAudioDownload(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);
        boolean isDownloadingItem(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);
        boolean isDownloadingAudio(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);
        void removeCacheForGuide(LfyCatalogItem item);
        void removeAllCachedGuides();

        boolean isItemUpgradeAvailable(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);
        boolean isDownloadedItem(LfyCatalogItem item);
        boolean isDownloadedItem(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);
        boolean isDownloadedAudio(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);

        DownloadEvent getDownloadStatus(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);

        /**
         * Emits manager values so subscribers can re-read cache sizes and download state after
         * changes.
         */
        Observable<LfyDownloadManager> observeCacheStatus();

        int getItemDownloadProgress(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);

        boolean hasCachedAnyGuide();
    }

    /**
     * Implemented by PaymentManager. A provider and store name are set through setPaymentProvider,
     * and onActivityResult must be forwarded from the host Activity for flows that return through
     * it.
     */
    public interface LfyPaymentManager {
        void setPaymentProvider(IPaymentProvider provider, String storeName);

        String getStoreName();

        boolean isGuideBought(LfyCatalogItem item);

        String getPriceDisplay(LfyCatalogItem item);

        void pay(Activity activity, LfyCatalogItem identifier, IPaymentResultDelegate delegate);

        void setCouponId(String couponCode);

        void setDebugMode(boolean debugMode);

        void onActivityResult(int requestCode, int resultCode, Intent data);

        String getReceiptForProduct(LfyCatalogItem item);
    }

    public interface LfyErrorHandler {
        /**
         * caller is a short text naming the failed operation, e.g. "create ok http client failed"
         * in createOkHttpClientBuilder.
         */
        void onError(String caller, Throwable throwable);
    }

    /**
     * Base of every download event; uid tells which download it belongs to. Constructors are
     * package-private, so only this package creates events, and subscribers tell the kinds apart
     * with instanceof.
     */
    public static abstract class DownloadEvent {
        public final String uid;
        DownloadEvent(final String uid) {
            this.uid = uid;
        }
    }

    public static class DownloadEventStart extends DownloadEvent {
        /**
         * Stored as int, so sizes beyond Integer.MAX_VALUE bytes cannot be represented.
         */
        public final int fileSize;
        DownloadEventStart(final String uid, final int fileSize) {
            super(uid);
            this.fileSize = fileSize;
        }
    }

    public static class DownloadEventBaseInfo extends DownloadEvent {
        public final int fileSize;
        public final String filePath;
        DownloadEventBaseInfo(final String uid, final int fileSize, final String filePath) {
            super(uid);
            this.fileSize = fileSize;
            this.filePath = filePath;
        }
    }

    public static class DownloadEventPause extends DownloadEvent {
        DownloadEventPause(final String uid) {
            super(uid);
        }
    }

    public static class DownloadEventProgress extends DownloadEvent {
        /**
         * Float progress value; its scale is set by whoever emits it.
         */
        public final float progress;
        DownloadEventProgress(final String uid, final float progress) {
            super(uid);
            this.progress = progress;
        }
    }

    public static class DownloadEventFinish extends DownloadEvent {
        public final String filePath;
        DownloadEventFinish(final String uid, final String filePath) {
            super(uid);
            this.filePath = filePath;
        }
    }

    public static class DownloadEventError extends DownloadEvent {
        /**
         * Negative codes mark failures: -1 for an unknown cause, -2 for an unzip failure.
         */
        public final static int ERROR_CODE_UNKNOWN = -1;
        public final static int ERROR_CODE_UNZIP = -2;
        public final int errorCode;
        public final Throwable error;
        /**
         * Leaves error null, so subscribers must null-check it before use.
         */
        DownloadEventError(final String uid, final int errorCode) {
            this(uid, errorCode, null);
        }
        DownloadEventError(final String uid, final int errorCode, final Throwable error) {
            super(uid);
            this.errorCode = errorCode;
            this.error = error;
        }
    }

    public static class DownloadEventRemoved extends DownloadEvent {
        DownloadEventRemoved(final String uid) {
            super(uid);
        }
    }

    public static class DownloadEventUnzipping extends DownloadEvent {
        DownloadEventUnzipping(final String uid) {
            super(uid);
        }
    }

    /**
     * Unchecked; thrown by checkAppKey when a guarded getter or setUserId runs before a non-empty
     * app id was set.
     */
    public static class MasterNotInitializedException extends RuntimeException {

        private static final long serialVersionUID = 2801577918523349290L;

        public MasterNotInitializedException(String message) {
            super(message);
        }
    }

    /**
     * Unchecked; thrown by initWithAppKey when called again with a different app id.
     */
    public static class MasterAlreadyInitializedException extends RuntimeException {
        private static final long serialVersionUID = -7016582111518933275L;

        public MasterAlreadyInitializedException(String message) {
            super(message);
        }
    }

    /**
     * Takes beacon input (one floor's BeaconCollection and the full list of beacons) plus the
     * lifecycle calls start, stop and destroy.
     */
    public interface LocationManager {
        void setFloor(BeaconCollection floor);
        void setAllBeacons(List<? extends BeaconCollection.Beacon> beacons);
        void start();
        void stop();
        void destroy();
    }
}
