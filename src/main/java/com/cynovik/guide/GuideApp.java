package com.cynovik.guide;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.manager.BlogManager;
import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.guide.util.LocaleManager;
import com.cynovik.guide.util.Log;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.DeviceUtil;

import io.branch.referral.Branch;

import org.apache.commons.lang3.StringUtils;

import stubs.billing.UnpaidPaymentProvider;

/**
 * Sets up the SDK, the app's managers and the hosted services (Firebase, Fresco, Branch) before
 * any activity starts, and holds the process-wide state the screens share.
 */
public class GuideApp extends Application {
    private static final String TAG = GuideApp.class.getSimpleName();

    /**
     * Store name sent with receipts and product queries.
     */
    private static final String STORE_NAME = "google_play";

    /**
     * System property that, when not empty, replaces the R.string.cms_server setting.
     */
    private static final String PROPERTY_CMS_SERVER = "cms.server";

    public static final LocaleManager localeManager = new LocaleManager();

    /**
     * Code from a deep link or the splash intent; MainActivity redeems it once and clears it.
     */
    public static String sBranchInvitation;
    /**
     * Guide id from a deep link; MainActivity opens the guide once and clears it.
     */
    public static String sBranchOpenGuideId;
    public static String sDeviceId;
    public static boolean sIsTablet;
    public static boolean sIsDarkNavBar;
    /**
     * Set for the Lauschtour brand builds. Read as a field from Kotlin and through isLauschtour()
     * from Java.
     */
    public static boolean isLauschtour;

    public static boolean isLauschtour() {
        return isLauschtour;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        Fresco.initialize(this);

        sIsTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        sIsDarkNavBar = getResources().getBoolean(R.bool.dark_nav_bar);
        isLauschtour = getPackageName().contains("lauschtour");

        LfyMaster master = LfyMaster.getInstance();
        master.setServerPath(getServerPath());
        master.setErrorHandler((caller, throwable) -> {
            Log.e(TAG, caller, throwable);
            FirebaseCrashlytics.getInstance().recordException(throwable);
        });
        master.initWithAppKey(this, getString(R.string.app_key));
        // A language picked in the app wins over the device language for the content too.
        String language = localeManager.getLanguage(this);
        if (StringUtils.isNotBlank(language)) {
            master.setDefaultLocale(language);
        }
        sDeviceId = master.getDeviceId();
        // The SDK is process-wide and takes a provider only once; a second Application in the same
        // process (as in a JVM that runs several Robolectric tests) keeps the first one.
        if (master.getPaymentManager().getStoreName() == null) {
            master.getPaymentManager().setPaymentProvider(new UnpaidPaymentProvider(), STORE_NAME);
        }

        Settings.getInstance().initManager(this);
        CatalogManager.getInstance().initManager(this);
        MarkerManager.getInstance().initManager();
        BlogManager.getInstance().initManager();

        Branch.getAutoInstance(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        sIsTablet = newConfig.smallestScreenWidthDp >= 600;
    }

    /**
     * The CMS address: the R.string.cms_server setting, unless the cms.server system property
     * names another one.
     */
    private String getServerPath() {
        String server = System.getProperty(PROPERTY_CMS_SERVER);
        return StringUtils.isNotBlank(server) ? server : getString(R.string.cms_server);
    }

    /**
     * Starts over as a new player: forgets game settings, team and progress, the games started
     * since launch, and the install id, so the server sees a new device (which also lifts a lock
     * the server keeps for the old one).
     */
    public static void reset(Context context) {
        Context app = context.getApplicationContext();
        Settings.getInstance().clearAllGameSettings(app);
        CatalogManager.getInstance().clearGameInvitations();
        DeviceUtil.getInstance().reset(app);
        LfyMaster.getInstance().refreshDeviceId(app);
        sDeviceId = LfyMaster.getInstance().getDeviceId();
        Log.i(TAG, "reset, new device id: " + sDeviceId);
    }
}
