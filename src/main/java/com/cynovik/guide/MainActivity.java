/*
 * Hosts the guide's main screen: a menu list and, on tablets in landscape, a right-hand panel for
 * the map, the activity or services lists, web pages or announcements. Panel mode is read from the
 * root layout's orientation, which setOrientation sets at creation and on configuration changes.
 * Each show method fills the panel with a fragment or, in single-panel mode, starts a separate
 * activity. Those methods also store a marker extra in the activity intent, which onResume uses to
 * restore the panel and onConfigurationChanged uses to reopen it as an activity in portrait. A
 * catalog update subscription replaces the download screen with the menu once content is ready.
 */
package com.cynovik.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.cynovik.guide.fragment.BrandIntroFrag;
import com.cynovik.guide.fragment.DownloadFrag;
import com.cynovik.guide.fragment.GoogleServiceErrorDialog;
import com.cynovik.guide.fragment.GuideMapFrag;
import com.cynovik.guide.fragment.NetworkErrorDialog;
import com.cynovik.guide.fragment.RedeemFragment;
import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.guide.fragment.TrackableMapFrag;
import com.cynovik.guide.manager.BlogManager;
import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.guide.util.MenuUrlUtil;
import com.cynovik.guide.view.RootLayout;
import com.cynovik.museum.BlogActivity;
import com.cynovik.museum.view.AdminClickListener;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.MenuItemType;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the redeem, map and tracking callbacks so the fragments it hosts can open guides and
 * markers and change the track button.
 */
public class MainActivity extends FragmentActivity
        implements RedeemFragment.RedeemCallback,
        GuideMapFrag.GuideMapCallback,
        TrackableMapFrag.TrackableMapListener {

    private static final String TAG = MainActivity.class.getName();
    /**
     * Request code given to the Google Play services error dialog; onActivityResult finishes the
     * activity when this request returns anything but RESULT_OK.
     */
    static final int REQUEST_CODE_GOOGLE_PLAY = 12;
    /**
     * Request code for SearchActivity, started from the info button while the map panel is shown;
     * the result moves the map to a marker or guide.
     */
    static final int REQUEST_CODE_SEARCH = 172;

    /**
     * Fragment tags. The activity finds panel fragments by these tags to learn which one is
     * showing, so each show method must add its fragment under the matching tag.
     */
    public static final String FRAG_MENUS = "menus_frag",
            FRAG_MAP = "map_frag",
            FRAG_ACTIVITIES = "activities_frag",
            FRAG_SERVICES = "services_frag",
            FRAG_WEBVIEW = "webview_frag",
            FRAG_BRAND_INTRO = "brand_intro_frag",
            FRAG_ANNOUNCEMENT = "announcement_frag";

    /**
     * Intent extras that record which panel is shown. Each show method sets one of them by
     * replacing the activity intent, and onResume checks them in the order map, activities,
     * services, blog.
     */
    public static final String EXTRA_MAP = "map",
            EXTRA_ACTIVITIES = "activities",
            EXTRA_SERVICES = "services",
            EXTRA_BLOG = "blog",
            EXTRA_NOTIFICATION = "notification";

    /**
     * Catalog update subscription created by observeDownloading and disposed in onDestroy.
     */
    private Disposable mListener;

    /**
     * Handler bound to the looper of the thread that constructs the activity; onResume uses it to
     * defer panel restoration.
     */
    private Handler mHandler = new Handler();

    private RootLayout mRootView;
    private TextView mMenuTitle;
    /**
     * True between onResume and onPause; onConfigurationChanged starts a replacement activity only
     * while this is set.
     */
    private boolean mResumed;

    /**
     * Toolbar buttons whose icons and visibility the show methods change per panel. The info
     * button also acts as the search button while the map panel is showing.
     */
    private ImageView mBtnInfo, mBtnTrack;

    /**
     * Locks phones to portrait, so on phones isHorizontal never returns true and the single-panel
     * layout is always used.
     */
    public static void checkOrientation(Activity activity) {
        if (!GuideApp.sIsTablet) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Dual-panel mode is used only on tablets in landscape. For example, a phone in landscape
     * still returns false because sIsTablet is false.
     */
    public static boolean isHorizontal(Configuration config) {
        return GuideApp.sIsTablet && config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Switches the root layout between one and two panels and shows the title bar only for the
     * horizontal (dual) layout. It also resets the info and track buttons, so code that shows the
     * map has to set them again afterwards.
     */
    private void setOrientation(int orientation) {
        mRootView.setOrientation(orientation);
        mMenuTitle.setVisibility(orientation == LinearLayout.HORIZONTAL ? View.VISIBLE : View.GONE);
        mBtnInfo.setImageResource(R.drawable.icon_info_small);
        mBtnTrack.setVisibility(View.GONE);
    }

    /**
     * Sets up the views and buttons and chooses the initial layout. On a fresh start it then adds
     * the first fragments (menu or download screen, plus the right panel) and starts content
     * updates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkOrientation(this);
        setContentView(R.layout.activity_main);

        mRootView = findViewById(R.id.scene_root);
        mMenuTitle = findViewById(R.id.menu_title);

        String activationCode = "demoguide";

        // hide company banner for the "ram" build
        if (StringUtils.equalsIgnoreCase(activationCode, "ram")) {
            findViewById(R.id.company_banner).setVisibility(View.GONE);
        }

        // The banner click goes through AdminClickListener, and only its onClickConfirmed opens
        // the redeem dialog, passing a null code.
        findViewById(R.id.company_banner).setOnClickListener(new AdminClickListener() {
            @Override
            protected void onClickConfirmed(View v) {
                redeemCode(null);
            }
        });

        mBtnInfo = findViewById(R.id.btn_info);

        if (StringUtils.equalsIgnoreCase(activationCode, "friend") ||
                StringUtils.equalsIgnoreCase(activationCode, "sagamuseum")) {
            mBtnInfo.setVisibility(View.GONE);
        } else {
            // Opening and closing the asset only checks that about_company.html exists; if it is
            // missing the open throws and the info button is hidden.
            try {
                getResources().getAssets().open("about_company.html").close();
            } catch (IOException e) {
                mBtnInfo.setVisibility(View.GONE);
            }
        }

        // The info button starts a search while the map fragment is present, passing the map's
        // current location, and opens the About screen otherwise. The search result comes back to
        // onActivityResult under REQUEST_CODE_SEARCH.
        mBtnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The literal tag here is the same string as FRAG_MAP.
                GuideMapFrag fragment = (GuideMapFrag) getSupportFragmentManager().findFragmentByTag("map_frag");
                if (fragment != null) {
                    // search
                    startActivityForResult(SearchActivity.getSearchIntent(
                            MainActivity.this,
                            fragment.getMap().getMyLocation(),
                            true, true, null),
                            REQUEST_CODE_SEARCH);
                } else {
                    startActivity(new Intent(MainActivity.this, AboutActivity.class)
                            .putExtra("extra_parent_activity_class", MainActivity.class.getName()));
                }
            }
        });

        mBtnTrack = findViewById(R.id.btn_track_me);
        // Forwards the track button to the map fragment's locate-me handling; nothing happens when
        // no map panel is shown.
        mBtnTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackableMapFrag fragment = (GuideMapFrag) getSupportFragmentManager().findFragmentByTag("map_frag");
                if (fragment != null) {
                    fragment.onLocateMeClick();
                }
            }
        });

        // Must run before isDualPanel is used below, because isDualPanel reads the orientation
        // this call sets on the root layout.
        setOrientation(
                isHorizontal(getResources().getConfiguration())? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        LfyMaster.LfyCatalogManager catalogManager = LfyMaster.getInstance().getCatalogManager();
        LfyMaster.LfyMarkerManager markerManager = LfyMaster.getInstance().getMarkerManager();
        // Content counts as ready only when both the catalog and the markers are initialized;
        // otherwise the download screen is shown first.
        boolean isInitialized = catalogManager.isInitialized() && markerManager.isInitialized();

        // Subscribes before checkUpdate is called below, so the subscriber is in place when the
        // update is requested.
        observeDownloading();

        // After recreation the fragment manager restores the existing fragments, so they are added
        // only on a fresh start; the Play services check also runs only then.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment;

            if (isInitialized) {
                try {
                    // The menu fragment class comes from BuildConfig and is created by reflection.
                    // If that fails, the stack trace is printed and the transaction is committed
                    // without a menu fragment.
                    fragment = (Fragment) BuildConfig.MENU_CLASS.newInstance();
                    transaction.add(R.id.main_content, fragment, FRAG_MENUS);
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                // The download screen is tagged "download"; onBackPressed and observeDownloading
                // look it up by that tag.
                transaction.add(R.id.main_content, new DownloadFrag(), "download");
            }
            // In dual panel the right side gets the announcement fragment, which itself holds the
            // brand intro and the blog. In single panel it gets only the brand intro.
            if (isDualPanel()) {
                transaction.add(R.id.right_panel, new AnnouncementFrag(), FRAG_ANNOUNCEMENT);
            } else {
                transaction.add(R.id.right_panel, BrandIntroFrag.newInstance(isDualPanel()), FRAG_BRAND_INTRO);
            }
            transaction.commit();

            // check google play
            checkGoogleService();
        }

        // start downloading
        catalogManager.checkUpdate();
        // The catalog is always checked for updates. Markers and the blog are checked here only
        // when content is already present; otherwise observeDownloading starts them once the
        // catalog reports it is initialized.
        if (isInitialized) {
            markerManager.checkUpdate();
            BlogManager.getInstance().checkUpdate();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles rotation in place. Going to landscape on a tablet switches to dual panel and shows
     * announcements. Going to portrait switches back to one panel and reopens the panel fragment
     * that was showing as its own activity. Each branch returns early when the layout already
     * matches.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        FragmentManager fragManager = getSupportFragmentManager();

        if (isHorizontal(newConfig)) {
            if (isDualPanel()) return;
            setOrientation(LinearLayout.HORIZONTAL);
            // Uses commitAllowingStateLoss so the replacement does not throw if the activity's
            // state has already been saved.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.right_panel, new AnnouncementFrag(), FRAG_ANNOUNCEMENT)
                    .commitAllowingStateLoss();
        } else {
            if (!isDualPanel()) return;
            setOrientation(LinearLayout.VERTICAL);
            // The panel fragment is looked up before the replace below, which removes it from the
            // right panel.
            Intent intent = null;
            if (fragManager.findFragmentByTag(FRAG_ACTIVITIES) != null) {
                intent = IconListActivity.getIntent(this, PersonalActivities.class, null, null);
            } else if (fragManager.findFragmentByTag(FRAG_SERVICES) != null) {
                intent = IconListActivity.getIntent(this, ServicesList.class, null, null);
            } else if (fragManager.findFragmentByTag(FRAG_MAP) != null) {
                intent = new Intent(this, MapActivity.class);
            }
            // isDualPanel is already false at this point, so the brand intro is created in its
            // single-panel form.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.right_panel, BrandIntroFrag.newInstance(isDualPanel()), FRAG_BRAND_INTRO)
                    .commitAllowingStateLoss();
            // Started only while the activity is resumed, so a configuration change while it is in
            // the background does not launch a new screen.
            if (mResumed && intent != null) {
                startActivity(intent);
            }
        }
    }

    /**
     * Ignores a blank value and the current locale, compared case-insensitively, so "EN" is
     * ignored when "en" is set. Otherwise it stores the locale in both the SDK and the app's
     * locale manager and recreates the activity, whose attachBaseContext then applies it.
     */
    public void setNewLocale(String newLocale) {
        String oldLocale = LfyMaster.getInstance().getDefaultLocale();

        if (!StringUtils.isBlank(newLocale) && !StringUtils.equalsIgnoreCase(newLocale, oldLocale)) {
            LfyMaster.getInstance().setDefaultLocale(newLocale);
            GuideApp.localeManager.setNewLocale(this, newLocale);

            recreate();
        }
    }

    /**
     * In dual panel, restoration is posted to the handler so it runs after onResume returns. It
     * reads the extras that the show methods stored in the intent, and only the first matching
     * extra is used.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;

        if (isDualPanel()) {
            mHandler.post(() -> {
                Intent intent = getIntent();

                // restore fragments
                if (intent.hasExtra(EXTRA_MAP)) {
                    showMap();
                } else if (intent.hasExtra(EXTRA_ACTIVITIES)) {
                    showActivities();
                } else if (intent.hasExtra(EXTRA_SERVICES)) {
                    showServices();
                } else if (intent.hasExtra(EXTRA_BLOG)) {
                    showBlog();
                }
            });
        }

        // process branch invitation
        if (StringUtils.isNotBlank(GuideApp.sBranchOpenGuideId) &&
            LfyMaster.getInstance().getCatalogManager().findGuideById(GuideApp.sBranchOpenGuideId) != null) {
            // A pending guide id takes priority over a pending invitation and is cleared once the
            // guide opens, so it is acted on once. If the id is not in the catalog it stays set,
            // and the invitation branch below is tried instead.
            openRedeemGuide(LfyMaster.getInstance().getCatalogManager().findGuideById(GuideApp.sBranchOpenGuideId));
            GuideApp.sBranchOpenGuideId = null;
        } else if (StringUtils.isNotBlank(GuideApp.sBranchInvitation)) {
            // The invitation code is cleared after the redeem dialog opens, so a later resume does
            // not show it again.
            redeemCode(GuideApp.sBranchInvitation);
            GuideApp.sBranchInvitation = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the next onResume restores from the newest extras, not
        // from those the activity was started with.
        setIntent(intent);
    }

    @Override
    protected void attachBaseContext(final Context newBase) {
        // Wraps the base context with the app's locale so resources load in the chosen language;
        // setNewLocale relies on this after recreate.
        super.attachBaseContext(GuideApp.localeManager.setLocale(newBase));
    }

    /**
     * Results for request codes other than the two handled here are passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // if user cancelled Google Play installation, then finish all
        if (requestCode == REQUEST_CODE_GOOGLE_PLAY && resultCode != Activity.RESULT_OK) {
            finish();
            return;
        }

        if (requestCode == REQUEST_CODE_SEARCH) {
            GuideMapFrag fragment = (GuideMapFrag) getSupportFragmentManager().findFragmentByTag(FRAG_MAP);
            // The result is ignored when the map panel is gone, the search was cancelled or no
            // data came back.
            if (fragment != null && resultCode == RESULT_OK && data != null) {
                // The result holds a type and an index into the SDK's marker list or catalog item
                // list.
                SearchActivity.SearchResultType type = SearchActivity.getResultType(data);
                int index = SearchActivity.getResultIndex(data);

                switch (type) {
                    case MARKER:
                        fragment.animateToMarker((MapMarker) LfyMaster.getInstance().getMarkerManager().getMapMarkers().get(index), BuildConfig.ENABLE_ROUTING);
                        break;

                    case GUIDE: {
                        List<LfyCatalogItem> infos = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
                        // A guide index outside the current catalog list is ignored, and so is a
                        // null list.
                        if (infos != null && index >= 0 && index < infos.size()) {
                            fragment.highlightGuide(infos.get(index), BuildConfig.ENABLE_ROUTING, true);
                        }
                        break;
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the catalog update callbacks so they no longer run against this destroyed
        // activity.
        if (mListener != null) {
            mListener.dispose();
            mListener = null;
        }
    }

    /**
     * While the download screen is showing, Back sends the task to the background instead of
     * finishing the activity. In dual panel, Back first steps back through the history of a shown
     * web view.
     */
    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.findFragmentByTag("download") != null) {
            moveTaskToBack(true);
        } else {
            if (isDualPanel()) {
                SimpleWebViewFragment fragment = (SimpleWebViewFragment) getSupportFragmentManager().findFragmentByTag(FRAG_WEBVIEW);
                if (fragment != null && fragment.canGoBack()) {
                    fragment.goBack();
                    return;
                }
            }
            super.onBackPressed();
        }
    }

    /**
     * Returns true only when Play services are available. An unresolvable error ends the activity
     * with a toast. A resolvable one shows a dialog that cannot be cancelled and is tied to
     * REQUEST_CODE_GOOGLE_PLAY, so declining it ends the activity through onActivityResult.
     */
    private boolean checkGoogleService() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int result = apiAvailability.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (!apiAvailability.isUserResolvableError(result)) {
                Toast.makeText(this, "Google Service Not Available", Toast.LENGTH_SHORT).show();
                finish();
                return false;
            } else {
                final DialogFragment dialogFragment = GoogleServiceErrorDialog.getInstance(result, REQUEST_CODE_GOOGLE_PLAY);
                dialogFragment.setCancelable(false);
                // show can throw IllegalStateException once state has been saved; the exception is
                // caught and the dialog is then not shown.
                try {
                    dialogFragment.show(getSupportFragmentManager(), "google_play_dialog");
                } catch (IllegalStateException e) {
                }
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Handles each catalog update on the main thread. An update that leaves the catalog
     * uninitialized shows one network error dialog; the tag check prevents duplicates. Otherwise,
     * if the download screen is still showing, it is replaced by the menu and marker downloading
     * starts. Every initialized update also requests a blog update.
     */
    private void observeDownloading() {
        final LfyMaster.LfyCatalogManager manager = LfyMaster.getInstance().getCatalogManager();
        mListener = manager.observeUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<LfyMaster.LfyCatalogManager>() {
                    @Override
                    public void accept(LfyMaster.LfyCatalogManager catalogManager) throws Exception {
                        if (!manager.isInitialized()) {
                            FragmentManager fm = getSupportFragmentManager();
                            if (fm.findFragmentByTag("error_dialog") == null) {
                                fm.beginTransaction().add(NetworkErrorDialog.newInstance(true), "error_dialog")
                                        .commitAllowingStateLoss();
                            }
                            return;
                        } else if (getSupportFragmentManager().findFragmentByTag("download") != null) {
                            try {
                                Fragment fragment = (Fragment) BuildConfig.MENU_CLASS.newInstance();

                                getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.main_content, fragment, FRAG_MENUS)
                                        .commitAllowingStateLoss();
                            } catch (java.lang.InstantiationException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }

                            // start also downloading map markers
                            LfyMaster.getInstance().getMarkerManager().checkUpdate();
                        }

                        // start downloading blog
                        BlogManager.getInstance().checkUpdate();
                    }
                });
    }

    @Override
    public void onRedeemDetach() {
    }

    /**
     * Opens guide details marked as coming from redeem; onResume also uses it for a pending guide
     * id.
     */
    @Override
    public void openRedeemGuide(LfyCatalogItem item) {
        startActivity(new Intent(MainActivity.this, GuideDetailActivity.class)
                .putExtra("com.cynovik.guide.id", item.getId())
                .putExtra("from_redeem", true));
    }

    /**
     * Derived from the root layout's orientation, so it is only meaningful after setOrientation
     * has run in onCreate.
     */
    public boolean isDualPanel() {
        return mRootView.getOrientation() == LinearLayout.HORIZONTAL;
    }

    /**
     * In single panel, opens the blog screen only when a blog is available. In dual panel, records
     * the blog extra and makes sure the announcement fragment, which hosts the blog, is in the
     * right panel.
     */
    void showBlog() {
        if (!isDualPanel()) {
            if (BlogManager.getInstance().isBlogAvailable()) {
                startActivity(new Intent(this, BlogActivity.class));
            }
        } else {
            setIntent(new Intent(this, MainActivity.class)
                    .putExtra(EXTRA_BLOG, true));

            mMenuTitle.setText(R.string.menu_information);
            mBtnInfo.setImageResource(R.drawable.icon_info_small);
            mBtnTrack.setVisibility(View.GONE);

            FragmentManager manager = getSupportFragmentManager();
            // Checked by tag so a repeated blog tap does not rebuild the announcement fragment.
            if (manager.findFragmentByTag(FRAG_ANNOUNCEMENT) == null) {
                manager.beginTransaction()
                        .replace(R.id.right_panel, new AnnouncementFrag(), FRAG_ANNOUNCEMENT)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Does nothing until the catalog is initialized. In dual panel the info button becomes a
     * search button, and the track button appears when tracking is enabled. The map fragment is
     * added only if none is present, so repeated taps keep the existing map.
     */
    void showMap() {
        if (CatalogManager.getInstance().isCatalogInitialized()) {

            setIntent(new Intent(this, MainActivity.class)
                    .putExtra(EXTRA_MAP, true));

            mMenuTitle.setText(R.string.map);

            if (!isDualPanel()) {
                startActivity(new Intent(this, MapActivity.class));
            } else {
                mBtnInfo.setImageResource(GuideApp.sIsDarkNavBar ? R.drawable.btn_search_white : R.drawable.btn_search);
                if (BuildConfig.ENABLE_TRACK) {
                    mBtnTrack.setVisibility(View.VISIBLE);
                    mBtnTrack.setImageResource(GuideApp.sIsDarkNavBar ? R.drawable.track_me_white : R.drawable.track_me);
                }
                if (getSupportFragmentManager().findFragmentByTag(FRAG_MAP) == null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    TrackableMapFrag fragment = new GuideMapFrag();
                    // Registers this activity so onTrackStarted and onTrackStopped can switch the
                    // track button icon.
                    fragment.setTrackableListener(this);
                    transaction.replace(R.id.right_panel, fragment, FRAG_MAP);
                    transaction.commit();
                }
            }
        }
    }

    /**
     * Called by the map fragment; opens guide details marked as coming from the map.
     */
    @Override
    public void openGuide(LfyCatalogItem info, final GuideMapFrag mapFrag) {
        startActivity(new Intent(MainActivity.this, GuideDetailActivity.class)
                .putExtra("com.cynovik.guide.id", info.getId())
                .putExtra("from_map", true));
    }

    @Override
    public void openMarker(MapMarker marker, GuideMapFrag mapFrag) {
        startActivity(new Intent(MainActivity.this, MarkerDetailActivity.class)
                .putExtra("com.cynovik.guide.extra.marker", marker)
                .putExtra("from_map", true));
    }

    /**
     * Adds the redeem fragment over the whole content view with a back stack entry, so Back closes
     * it.
     */
    @Override
    public void redeemCode(String code) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        fragmentManager
                .beginTransaction()
                .add(android.R.id.content, RedeemFragment.newInstance(code), "redeem_dialog")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("redeem_dialog")
                .commit();
    }

    /**
     * Chooses the activities menu title from the catalog's mix of items. Only tours gives tour or
     * tours, and only games gives treasure hunt or hunts, singular when there is exactly one item.
     * A mixed list, an empty list (where neither flag is set) and a null list all give the generic
     * label. Example: two non-game items give menu_tours.
     */
    static int getActivityMenuText() {
        List<LfyCatalogItem> items = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
        if (items == null) {
            return R.string.menu_activities;
        } else {
            boolean hasTour = false, hasGame = false;
            for (LfyCatalogItem item : items) {
                if (item.isGame()) {
                    hasGame = true;
                } else {
                    hasTour = true;
                }
            }
            if (hasTour && !hasGame) {
                return items.size() == 1 ? R.string.menu_tour : R.string.menu_tours;
            } else if (hasGame && !hasTour) {
                return items.size() == 1 ? R.string.menu_treasure_hunt : R.string.menu_treasure_hunts;
            } else {
                return R.string.menu_activities;
            }
        }
    }

    /**
     * Requires an initialized catalog. Single panel starts the list as its own activity; dual
     * panel adds the list fragment only if it is not already in the right panel.
     */
    void showActivities() {
        if (CatalogManager.getInstance().isCatalogInitialized()) {

            setIntent(new Intent(this, MainActivity.class)
                    .putExtra(EXTRA_ACTIVITIES, true));

            mMenuTitle.setText(getActivityMenuText());
            mBtnInfo.setImageResource(R.drawable.icon_info_small);
            mBtnTrack.setVisibility(View.GONE);

            if (!isDualPanel()) {
                startActivity(IconListActivity.getIntent(this, PersonalActivities.class, null, null));
            } else if (getSupportFragmentManager().findFragmentByTag(FRAG_ACTIVITIES) == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                PersonalActivities fragment = new PersonalActivities();
                transaction.replace(R.id.right_panel, fragment, FRAG_ACTIVITIES);
                transaction.commit();
            }
        }
    }

    /**
     * Depends on the SDK's marker list being non-null rather than on the catalog; otherwise it
     * works like showActivities, using the services list.
     */
    void showServices() {
        if (LfyMaster.getInstance().getMarkerManager().getMapMarkers() != null) {
            setIntent(new Intent(this, MainActivity.class)
                    .putExtra(EXTRA_SERVICES, true));

            mMenuTitle.setText(R.string.menu_services);
            mBtnInfo.setImageResource(R.drawable.icon_info_small);
            mBtnTrack.setVisibility(View.GONE);

            if (!isDualPanel()) {
                startActivity(IconListActivity.getIntent(this, ServicesList.class, null, null));
            } else if (getSupportFragmentManager().findFragmentByTag(FRAG_SERVICES) == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                ServicesList fragment = new ServicesList();
                transaction.replace(R.id.right_panel, fragment, FRAG_SERVICES);
                transaction.commit();
            }
        }
    }

    /**
     * Acts only in dual panel; in single panel the public methods below start WebViewActivity
     * instead. Adding the fragment under FRAG_WEBVIEW lets onBackPressed find it for history
     * navigation.
     */
    private void showWebView(String title, SimpleWebViewFragment fragment) {
        if (isDualPanel()) {
            mMenuTitle.setText(title);
            mBtnInfo.setImageResource(R.drawable.icon_info_small);
            mBtnTrack.setVisibility(View.GONE);

            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction().replace(R.id.right_panel, fragment, FRAG_WEBVIEW).commit();
        }
    }

    /**
     * enableButtons is passed on to whichever web view is used.
     */
    public void showWebViewWithUrl(String title, String url, boolean enableButtons) {
        if (isDualPanel()) {
            showWebView(title, SimpleWebViewFragment.newInstance(url, enableButtons, 0));
        } else {
            startActivity(WebViewActivity.createWithTitleAndUrl(this, title, url, enableButtons, false));
        }
    }

    public void showWebViewWithData(String title, String data) {
        if (isDualPanel()) {
            showWebView(title, SimpleWebViewFragment.newInstanceWithData(data, false));
        } else {
            startActivity(WebViewActivity.createWithTitleAndData(this, title, data, false, false));
        }
    }

    /**
     * The track button icons follow the navigation bar style, with white variants when the bar is
     * dark.
     */
    @Override
    public void onTrackStarted() {
        if (mBtnTrack != null) {
            mBtnTrack.setImageResource(GuideApp.sIsDarkNavBar ? R.drawable.track_me_active_white : R.drawable.track_me_active);
        }
    }

    @Override
    public void onTrackStopped() {
        if (mBtnTrack != null) {
            mBtnTrack.setImageResource(GuideApp.sIsDarkNavBar ? R.drawable.track_me_white : R.drawable.track_me);
        }
    }

    /**
     * Opens the dialer with the configured number. If no app handles ACTION_DIAL, the exception is
     * printed and nothing else happens.
     */
    void callContactPhone() {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL)
                    .setData(Uri.parse("tel:" + BuildConfig.CONTACT_PHONE)));
        } catch (android.content.ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without location permission the email is still offered, just without a location line.
     */
    void onLocationPermissionDenied() {
        contactByEmailInternal(null);
    }

    void onLocationPermissionNeverAskAgain() {
        contactByEmailInternal(null);
    }

    /**
     * Reads the last known GPS and network fixes without checking permission here, so it should
     * only be called once location permission is granted. TourGuideActivity.isBetterLocation picks
     * which of the two fixes to include.
     */
    @SuppressLint("MissingPermission")
    void contactEmail() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location location2 = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        contactByEmailInternal(TourGuideActivity.isBetterLocation(location, location2) ? location : location2);
    }

    /**
     * Builds a mailto URI with the app name as the subject and, when a location is given, a maps
     * link in the body; both parts are URI-encoded. Locale.US keeps the decimal separator a dot,
     * so a latitude of 48.1 becomes 48.100000 with six decimals. A chooser lets the user pick the
     * mail app.
     */
    final void contactByEmailInternal(final Location bestLocation) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String body = "";
        if (bestLocation != null) {
            body = "\n\nMy location, " + String.format(Locale.US, "https://maps.google.com/maps?q=%3.6f,%3.6f",
                    bestLocation.getLatitude(), bestLocation.getLongitude());
        }
        intent.setData(Uri.parse(String.format("mailto:%s?subject=%s&body=%s",
                BuildConfig.CONTACT_EMAIL, Uri.encode(getResources().getString(R.string.app_name)), Uri.encode(body))));
        startActivity(Intent.createChooser(intent, "Send Email"));
    }

    /**
     * Right-panel fragment for dual mode that stacks the brand intro and the blog in a scrolling
     * column. The blog part is refreshed on every resume and on each announcement update.
     */
    public static class AnnouncementFrag extends Fragment {
        private Disposable mListener;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The views are built in code. The inner column carries the fragment_container id so
            // child fragments can be added into it.
            ScrollView scrollView = new ScrollView(getActivity());
            scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            LinearLayout ll = new LinearLayout(getActivity());
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setId(R.id.fragment_container);

            scrollView.addView(ll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            return scrollView;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            // Child fragments are added only on first creation, since after recreation the child
            // fragment manager restores them. The brand intro and the blog are added in one
            // transaction, so they are committed together.
            if (savedInstanceState == null) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.add(R.id.fragment_container, BrandIntroFrag.newInstance(true), FRAG_BRAND_INTRO);
                BlogManager.getInstance().showBlog(getChildFragmentManager(), ft, R.id.fragment_container, false);
                ft.commit();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only results with this request code are forwarded, and only to the brand intro
            // child; all other results are dropped.
            if (requestCode == 2345) {
                Fragment fragment = getChildFragmentManager().findFragmentByTag(FRAG_BRAND_INTRO);
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Refreshes the blog at once, then again on each announcement update delivered on the
            // main thread, until onPause disposes the subscription.
            BlogManager.getInstance().showBlog(getChildFragmentManager(), R.id.fragment_container, false);
            mListener = LfyMaster.getInstance().getAnnouncementManager().observeUpdates()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<LfyMaster.LfyAnnouncementManager>() {
                        @Override
                        public void accept(LfyMaster.LfyAnnouncementManager manager) throws Exception {
                            BlogManager.getInstance().showBlog(getChildFragmentManager(), R.id.fragment_container, false);
                        }
                    });
        }

        @Override
        public void onPause() {
            super.onPause();
            if (mListener != null) {
                mListener.dispose();
                mListener = null;
            }
        }
    }

    /**
     * Menu list fragment. It loads menu items from the catalog and shows them in a ListView whose
     * row heights are fitted to the list's height. Taps go to MainActivity's show methods or to
     * MenuUrlUtil, depending on the item type.
     */
    public static class MenuFrag extends Fragment implements AdapterView.OnItemClickListener {
        /**
         * Screen density, used to turn dp values such as 64 and 84 into pixels when sizing rows.
         */
        private float mDensity;

        protected List<MenuItem> mMenus;
        private Disposable mListener;
        private Disposable mObserver;

        /**
         * Spinner drawn beside the services row while markers download; it is created with each
         * view and stopped when the view is destroyed.
         */
        private CircularProgressDrawable mDrawable;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // This catalog subscription lasts until onDestroy and reloads the menu list on every
            // catalog update. mListener, in contrast, only refreshes rows while the fragment is
            // resumed.
            mMenus = getMenus();
            mDensity = getResources().getDisplayMetrics().density;
            mObserver = LfyMaster.getInstance().getCatalogManager().observeUpdates()
                    .subscribe(catalogManager -> {
                        mMenus = getMenus();
                        mAdapter.notifyDataSetChanged();
                    });
        }
        /**
         * Source of menu items; subclasses can override it to supply a different list.
         */
        protected List<MenuItem> getMenus() {
            return LfyMaster.getInstance().getCatalogManager().getMenus();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mObserver != null) {
                mObserver.dispose();
                mObserver = null;
            }
        }

        @Nullable
        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The spinner's bounds are half the icon size and its radius is 15 dp, so it fits
            // beside the title text.
            mDrawable = new CircularProgressDrawable(inflater.getContext());
            int size = getResources().getDimensionPixelSize(R.dimen.dimen_menu_icon_size);
            mDrawable.setBounds(0, 0, size/2, size/2);
            mDrawable.setColorSchemeColors(ResourcesCompat.getColor(getResources(), R.color.color_downloading_services, null));
            mDrawable.setCenterRadius(15f * getResources().getDisplayMetrics().density);

            View v = inflater.inflate(R.layout.fragment_menu, container, false);

            ListView lv = v.findViewById(R.id.menu_list);
            // In dual panel, single choice keeps the tapped row checked while its content shows in
            // the right panel; otherwise no row is checked.
            lv.setChoiceMode(isHorizontal(getResources().getConfiguration()) ?
                    ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
            lv.setAdapter(mAdapter);

            lv.setOnItemClickListener(this);
            return v;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (mDrawable != null) {
                mDrawable.stop();
                mDrawable = null;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Refreshes once on resume, then on every catalog, marker or announcement update on
            // the main thread. Marker updates also switch the spinner on the services row.
            mAdapter.notifyDataSetChanged();

            mListener = Observable.merge(
                    LfyMaster.getInstance().getCatalogManager().observeUpdates(),
                    LfyMaster.getInstance().getMarkerManager().observeUpdates(),
                    LfyMaster.getInstance().getAnnouncementManager().observeUpdates()
            ).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(catalogManager -> {
                        mAdapter.notifyDataSetChanged();
                    });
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
         * Keeps the choice mode in step with rotation, returning early if the view has not been
         * created yet.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);

            View view = getView();
            if (view == null) {
                return;
            }

            ListView lv = view.findViewById(R.id.menu_list);
            if (lv != null) {
                lv.setChoiceMode(isHorizontal(newConfig) ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MenuItem menu = mMenus.get(position);
            String menuTitle = menu.getTitle(LfyMaster.getInstance().getDefaultLocale());
            FragmentManager fragmentManager;

            // Every case either returns or breaks, and nothing follows the switch, so both end the
            // handling; the default case does nothing.
            switch (menu.getMenuType()) {
                default:
                    break;

                case MAP:
                    ((MainActivity) requireActivity()).showMap();
                    return;

                // Blog items open the announcement's local file as a file URI in the web view, but
                // only once the announcement for that blog id is initialized; until then the tap
                // is ignored.
                case BLOG:
                    // if the blog would be processed, then show web view
                    if (LfyMaster.getInstance().getAnnouncementManager().isInitialized(menu.getBlogId())) {
                        ((MainActivity) requireActivity()).showWebViewWithUrl(menuTitle,
                                Uri.fromFile(LfyMaster.getInstance().getAnnouncementManager().getAnnouncementFile(menu.getBlogId())).toString(),
                                false);
                    }
                    return;

                case SCOREBOARD:
                    MenuUrlUtil.INSTANCE.openScoreboard(requireContext(), true, menuTitle);
                    return;

                // When POIs exist, the activities list is shown. Otherwise a catalog with exactly
                // one guide opens that guide directly, and any other count shows the list.
                case GUIDES:
                    if (MarkerManager.getInstance().hasPOIs()) {
                        ((MainActivity) requireActivity()).showActivities();
                        return;
                    }

                    List<LfyCatalogItem> catalogItems = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
                    if (catalogItems != null && catalogItems.size() == 1) {
                        startActivity(new Intent(getActivity(), GuideDetailActivity.class)
                                .putExtra("com.cynovik.guide.id", catalogItems.get(0).getId())
                                .putExtra("from_redeem", true));
                    } else {
                        ((MainActivity) requireActivity()).showActivities();
                    }
                    break;

                case SERVICES:
                    ((MainActivity) requireActivity()).showServices();
                    break;

                // Uses the fragment's own manager and adds a redeem fragment with no code passed
                // in, plus a back stack entry so Back closes it.
                case REDEEM:
                    fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().add(android.R.id.content, new RedeemFragment(), "redeem_dialog")
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null)
                            .commit();
                    break;

                case RATE_APP:
                    MenuUrlUtil.INSTANCE.rateApp(requireContext());
                    break;

                // MenuUrlUtil gets the first chance to handle the URL; if it returns false, the
                // page opens in a web view with buttons enabled.
                case URL:
                    if (!MenuUrlUtil.INSTANCE.handleUrl(requireContext(), menu.getUrl(), menuTitle)) {
                        ((MainActivity) requireActivity()).showWebViewWithUrl(menuTitle, menu.getUrl(), true);
                    }
                    return;

                case DELETE_CONTENT:
                    MenuUrlUtil.INSTANCE.showDeleteContent(requireContext());
                    return;

                case LOGOUT:
                    MenuUrlUtil.INSTANCE.loginOrOut(requireContext());
                    return;
            }
        }

        // BaseAdapter
        protected BaseAdapter mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // A null menu list is shown as an empty list.
                return mMenus != null ? mMenus.size() : 0;
            }

            @Override
            public Object getItem(int position) {
                // Items are identified only by position; getView reads mMenus directly.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The inflater uses a context wrapped with the chosen locale, so row layouts load
                // in that language.
                LayoutInflater inflater = LayoutInflater.from(GuideApp.localeManager.setLocale(parent.getContext()));
                return MenuFrag.this.getView(inflater, position, convertView, parent);
            }
        };

        /**
         * Sizes each row so that all items share the list's measured height, clamped to between 64
         * and 84 dp. Example at density 2 with a 600 px list and 5 items: 120 px is raised to 128,
         * the icon is min(150, 128 - 24) = 104 px, the vertical padding is (128 - 104) / 2 = 12 px
         * and the title's left padding is 104 + 30 = 134 px.
         */
        protected View getView(final LayoutInflater inflater, int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and their padding is set again below in both branches.
            FrameLayout flContent = (FrameLayout) convertView;

            if (flContent == null) {
                flContent = (FrameLayout) inflater.inflate(R.layout.frag_menu_item, parent, false);
            }

            SimpleDraweeView sdvIcon = flContent.findViewById(R.id.icon);
            TextView textView = flContent.findViewById(R.id.title);

            // Before the list has been measured its height is 0, so rows get only the left padding
            // and keep their layout sizes.
            int height = parent.getMeasuredHeight();
            int total = mAdapter.getCount();
            if (height != 0 && total != 0) {
                int itemHeight = height / mAdapter.getCount();

                if (itemHeight < 64 * mDensity) {
                    itemHeight = (int) (64 * mDensity);
                } else if (itemHeight > 84 * mDensity) {
                    itemHeight = (int) (84 * mDensity);
                }

                int iconSize = (int) Math.min(75 * mDensity, itemHeight - 12 * mDensity);
                ViewGroup.LayoutParams params = sdvIcon.getLayoutParams();
                sdvIcon.getLayoutParams().height = iconSize;
                params.width = iconSize;

                int padding = (itemHeight - iconSize) / 2;
                flContent.setPadding(
                        (int) (15 * mDensity),
                        padding, 0, padding);

                textView.setPadding((int) (iconSize + 15 * mDensity), textView.getPaddingTop(),
                        textView.getPaddingRight(), textView.getPaddingBottom());
            } else {
                // size is not measured yet
                flContent.setPadding((int) (15 * mDensity), 0, 0, 0);
            }

            MenuItem menu = (MenuItem) mMenus.get(position);
            flContent.setId(menu.getId());
            sdvIcon.setImageURI(menu.getIcon() != null ? menu.getIcon() :
                    Uri.parse("res://" + LfyMaster.getInstance().getPackageName() + "/" + R.drawable.ic_luncher));
            @ColorInt int iconTint = ContextCompat.getColor(requireContext(), R.color.menu_icon_tint);
            // A fully transparent tint color means no tint is applied.
            if (Color.alpha(iconTint) != 0) {
                sdvIcon.setColorFilter(iconTint);
            }
            textView.setText(menu.getTitle(LfyMaster.getInstance().getDefaultLocale()));

            // The spinner appears on the services row only while marker data is downloading. Every
            // other row has its compound drawables cleared, so a recycled view does not keep the
            // spinner.
            if (menu.getMenuType() == MenuItemType.SERVICES && MarkerManager.getInstance().isDownloading()) {
                mDrawable.start();
                textView.setCompoundDrawables(null, null, mDrawable, null);
            } else {
                textView.setCompoundDrawables(null, null, null, null);
            }

            return flContent;
        }
    }
}
