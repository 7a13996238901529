/*
 * Runs the screen of one indoor guide. onCreate reads the guide id and locale from the intent,
 * loads the guide file, lays out the panes and, for a game, restores a stored session or joins an
 * online one. FloorPlanFrag reports floor and region activations through the callback methods,
 * which set mCurrentFloor and mCurrentIndex; IndoorContentFrag reads content, counts and challenge
 * status back through getContent and getChallengeStatus, so no region resolves before a floor has
 * been activated. In a game, finding a region goes through GameBaseActivity's treasure
 * bookkeeping, and each status change reaches the content pane, the floor plan and an EventBus
 * event. The static sActivity lets other screens reach the live instance and its player until it
 * is destroyed.
 */
package com.cynovik.museum;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.NetworkErrorDialog;
import com.cynovik.guide.fragment.WaitGameStartFragment;
import com.cynovik.guide.game.GameBaseActivity;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.guide.tour.TourGuideMediaPlayer;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Log;
import com.cynovik.museum.fragment.DialpadFrag;
import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.museum.fragment.IndoorContentFrag;
import com.cynovik.museum.navigation.BuriNaviOrientation;
import com.cynovik.museum.navigation.NttNavigationCallback;
import com.cynovik.museum.navigation.OrientationGetter;
import com.cynovik.museum.navigation.PhoneOrientation;
import com.cynovik.plist.util.PListArray;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.game.Challenge;
import com.cynovik.sdk.core.model.game.Game;
import com.cynovik.sdk.core.model.game.Team;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * The screen of a downloaded indoor guide: the floor plan (FloorPlanFrag) with the content of the
 * active region or floor below it (IndoorContentFrag, beside it on a landscape tablet) and an
 * optional number pad (DialpadFrag). The content index is the index of a region of the current
 * floor; -1 stands for the floor itself. As an indoor game its regions with challenges are the
 * treasures.
 */
public class IndoorGuideActivity extends GameBaseActivity implements FloorPlanFrag.IndoorGuideCallback,
        IndoorContentFrag.ContentInterface, WaitGameStartFragment.WaitGameStartCallback {
    private static final String TAG = IndoorGuideActivity.class.getSimpleName();

    /**
     * Intent extra keys written by startTour and startGame and read back in onCreate,
     * startGameSession and teamJoined; only the guide id and locale are required, and the rest
     * matter only for games.
     */
    private static final String EXTRA_GUIDE_ID = "com.cynovik.guide.id";
    private static final String EXTRA_LOCALE = "com.cynovik.guide.locale";
    private static final String EXTRA_IS_GAME = "com.cynovik.guide.is_game";
    private static final String EXTRA_NICK_NAME = "com.cynovik.guide.nick_name";
    private static final String EXTRA_EMAIL = "com.cynovik.guide.email";
    private static final String EXTRA_SOLO_PLAY = "com.cynovik.guide.solo_play";
    /**
     * Fragment tags let onCreate and toggleDialpad find fragments the framework restored after a
     * configuration change, so none is added twice.
     */
    private static final String TAG_FLOOR_PLAN = "floor_plan";
    private static final String TAG_DIALPAD = "dialpad";
    private static final String TAG_JOIN = "join_game";
    /**
     * Request code passed to IndoorContentActivity.openContent when the active region opens full
     * screen.
     */
    private static final int REQUEST_CONTENT = 1;

    /** The live guide screen; IndoorContentActivity reads its content through it. */
    private static IndoorGuideActivity sActivity;

    private LfyCatalogItem mItem;
    private IndoorGuide mGuide;
    private TourGuideMediaPlayer mPlayer;
    private FloorPlanFrag mFloorPlanFrag;
    private IndoorContentFrag mContentFrag;
    /**
     * Floor that content indexes refer to; null until FloorPlanFrag reports its first floor, and
     * until then getContent returns null and getContentCount returns 0.
     */
    private IndoorFloor mCurrentFloor;
    /**
     * Reset to -1 on each floor change, so an index never points into the regions of a floor that
     * is no longer shown.
     */
    private int mCurrentIndex = -1;
    /**
     * True while a challenge runs; canActivateRegionOrFloor then refuses floor plan activations
     * until onTreasureChallengeFinished or onGameGoingToFinish clears it.
     */
    private boolean mInChallenge;
    private Disposable mRegionEvents;
    /**
     * Both stay null unless the guide has way finding and the navigation socket opens.
     */
    private NttNavigationCallback mNavigation;
    private OrientationGetter mOrientation;
    boolean mIsGame;

    /**
     * Only the guide's id and locale code travel in the intent; onCreate looks the guide up in the
     * catalog again.
     */
    public static Intent startTour(Activity activity, LfyCatalogItem guide, LfyCatalogItem.LocaleResource locale) {
        return new Intent(activity, IndoorGuideActivity.class)
                .putExtra(EXTRA_GUIDE_ID, guide.getId())
                .putExtra(EXTRA_LOCALE, locale.getLocaleCode());
    }

    public static Intent startGame(Activity activity, LfyCatalogItem guide, LfyCatalogItem.LocaleResource locale,
                                   String nickName, String email, boolean soloPlay) {
        // Builds on startTour's extras, so a game intent also carries the id and locale that
        // onCreate requires.
        return startTour(activity, guide, locale)
                .putExtra(EXTRA_IS_GAME, true)
                .putExtra(EXTRA_NICK_NAME, nickName)
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_SOLO_PLAY, soloPlay);
    }

    public static IndoorGuideActivity getActivity() {
        // Null while no guide screen is alive, and again once the live one is destroyed.
        return sActivity;
    }

    /** The player of the live guide screen, shared by its content and IndoorContentActivity's. */
    public static TourGuideMediaPlayer getPlayer(Fragment fragment) {
        // Null when no guide screen is alive.
        return sActivity != null ? sActivity.mPlayer : null;
    }

    /** Dual-pane mode: a tablet in landscape. */
    public static boolean isHorizontal(Configuration config) {
        // Phones are held in portrait by onCreate, so only a tablet reaches this layout.
        return GuideApp.sIsTablet && config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra(EXTRA_GUIDE_ID);
        String locale = getIntent().getStringExtra(EXTRA_LOCALE);
        // Up navigation may start this screen afresh with no extras: there is nothing to show.
        mItem = id != null ? LfyMaster.getInstance().getCatalogManager().findGuideById(id) : null;
        // A missing catalog entry or locale closes the screen before any other field is set, which
        // is why onCreateOptionsMenu copes with a null mGuide.
        if (mItem == null || locale == null) {
            finish();
            return;
        }
        // A failed read is only logged; the null check below then closes the screen with a
        // message.
        try {
            mGuide = IndoorGuide.fromFile(id, locale, mItem.isOffline());
        } catch (IOException e) {
            Log.e(TAG, "cannot read indoor guide " + id, e);
        }
        // A guide without floors is treated as unreadable, since the floor plan and every floor
        // loop here need at least one floor.
        if (mGuide == null || mGuide.getFloorNumber() == 0) {
            Toast.makeText(this, R.string.message_indoor_guide_unreadable, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mIsGame = getIntent().getBooleanExtra(EXTRA_IS_GAME, false);
        // The technician settings (ConfigActivity) apply from the next floor plan on.
        ConfigActivity.loadData(this);
        // Set before setContentView inflates the content fragment, so getActivity and getPlayer
        // already return this screen while the layout is built.
        sActivity = this;
        mPlayer = new TourGuideMediaPlayer(this);
        // Tablets keep rotating and can switch to the side-by-side layout below.
        if (!GuideApp.sIsTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_indoor_guide);
        // An unknown locale code leaves the title empty rather than failing.
        LfyCatalogItem.LocaleResource localeResource = mItem.getLocale(locale);
        setTitle(localeResource != null ? localeResource.getTitle() : "");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Declared in the layout; every later use checks it for null.
        mContentFrag = (IndoorContentFrag) getSupportFragmentManager().findFragmentById(R.id.indoor_content_frag);
        // The stacked panes become two columns: width 0 with weight 1 for each splits the row in
        // half.
        if (isHorizontal(getResources().getConfiguration())) {
            ((LinearLayout) findViewById(R.id.indoor_panes)).setOrientation(LinearLayout.HORIZONTAL);
            findViewById(R.id.floor_plan_container).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            findViewById(R.id.indoor_content_frag).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }

        // After recreation the fragment manager has already restored the floor plan under its tag;
        // commitNow attaches a new one at once, so the calls below can use it.
        mFloorPlanFrag = (FloorPlanFrag) getSupportFragmentManager().findFragmentByTag(TAG_FLOOR_PLAN);
        if (mFloorPlanFrag == null) {
            mFloorPlanFrag = new FloorPlanFrag();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.floor_plan_container, mFloorPlanFrag, TAG_FLOOR_PLAN)
                    .commitNow();
        }
        mFloorPlanFrag.setUWBTag(Settings.getInstance().getTag());
        // Without way finding no navigation device or orientation source is started.
        if (mGuide.hasWayFinding()) {
            startNavigationDevice();
        }

        // A beacon confirming the current region again counts as finding it in a game.
        mRegionEvents = EventBus.getInstance().subscribeFor(FloorPlanFrag.RegionActivatedEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    // The event's index addresses the current floor; -1 resolves to the floor, not
                    // a region, and findRegion is true only the first time a treasure is recorded,
                    // so a repeated event does not post the status again.
                    Content content = getContent(event.index);
                    if (event.index >= 0 && content instanceof IndoorRegion && findRegion((IndoorRegion) content)) {
                        onRegionStatusChanged((IndoorRegion) content);
                    }
                });

        // Games restore or join a session; tours only log the start.
        if (mIsGame) {
            startGameSession(savedInstanceState);
        } else {
            EventUtil.logTourStarted(this, id, EventUtil.GuideType.INDOOR);
        }
    }

    /**
     * Routes found by way finding are also sent to the navigation device (NttNavigationCallback); its
     * heading comes from the device (BuriNavi, UDP 5200) or, when that port is taken, the phone's compass.
     */
    private void startNavigationDevice() {
        // Without the device socket the screen runs with no navigation output and no orientation
        // source.
        try {
            mNavigation = new NttNavigationCallback(this);
        } catch (SocketException e) {
            Log.e(TAG, "no navigation device", e);
            return;
        }
        mFloorPlanFrag.setNavigationCallback(mNavigation);
        // The device's heading is tried first; a SocketException falls back to the phone's
        // sensors, which feed the same navigation callback.
        try {
            mOrientation = new BuriNaviOrientation(mNavigation);
        } catch (SocketException e) {
            mOrientation = new PhoneOrientation(this, mNavigation);
        }
    }

    /** Offline games play with the local team "0"; online ones join through WaitGameStartFragment. */
    private void startGameSession(Bundle savedInstanceState) {
        String nickName = getIntent().getStringExtra(EXTRA_NICK_NAME);
        boolean solo = getIntent().getBooleanExtra(EXTRA_SOLO_PLAY, false);
        // Offline games keep their team in Settings per guide id, so reopening the guide continues
        // with the same team instead of creating another.
        if (mGuide.isOffline()) {
            Team team = Settings.getInstance().restoreGameTeam(mGuide.getId());
            if (team == null) {
                team = new Team("0", nickName, solo);
                Settings.getInstance().saveGameTeam(mGuide.getId(), team);
            }
            // The local team becomes the guide's only team.
            mGuide.updateTeams(Collections.singletonMap(team.getId(), team));
            // Offline progress is stored under the numeric guide id (GameBaseActivity.restoreGame).
            if (!restoreGameFromPref(mGuide, NumberUtils.toInt(mGuide.getId()))) {
                // Without stored progress a new ONGOING game starts: instance 0, no player id,
                // organizer, and zero score, start time and duration, in the argument order
                // rejoinGame also uses.
                restoreGame(mGuide, 0, "ONGOING", team.getId(), null, true, 0, 0, 0);
            }
            onGameRestored();
            return;
        }
        // Online play needs the catalog's game info for the instance, team and player ids; without
        // it the screen closes.
        LfyCatalogItem.GameInfo info = mItem.getGameInfo();
        if (info == null) {
            finish();
        } else if (restoreGameFromPref(mGuide, info.gameInstanceId)) {
            onGameRestored();
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(WaitGameStartFragment.getInstance(mGuide.getId(), nickName,
                            getIntent().getStringExtra(EXTRA_EMAIL), Settings.getInstance().getMetadata(),
                            solo, info.teamId, info.playerId), TAG_JOIN)
                    .commit();
        }
    }

    /**
     * Refreshes every view showing game state: the pane's progress and the current region's
     * treasure status, the floor plan markers and the menu, whose scoreboard item depends on
     * mMyTeam.
     */
    private void onGameRestored() {
        if (mContentFrag != null) {
            mContentFrag.updateGameProgress(getGameProgress());
            mContentFrag.updateTreasureStatus(getChallengeStatus(mCurrentIndex));
        }
        mFloorPlanFrag.invalidateView();
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each field is checked because onCreate may have finished before creating it.
        if (mRegionEvents != null) {
            mRegionEvents.dispose();
        }
        if (mPlayer != null) {
            mPlayer.onActivityDestroy();
        }
        // The orientation source is released before the navigation it feeds is stopped.
        if (mOrientation != null) {
            mOrientation.release();
        }
        if (mNavigation != null) {
            mNavigation.stopNav();
        }
        // Cleared only if it still points here, since a newer guide screen may already have
        // replaced it.
        if (sActivity == this) {
            sActivity = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated when onCreate finished before loading a guide.
        if (mGuide == null) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.menu_indoor_guide, menu);
        // Floor switching needs two floors or more, the dialpad a region with a number pad, and
        // the scoreboard a game with a known team.
        menu.findItem(R.id.action_switch_floor).setVisible(mGuide.getFloorNumber() > 1);
        menu.findItem(R.id.action_dialpad).setVisible(hasNumberPad());
        menu.findItem(R.id.action_scoreboard).setVisible(mIsGame && mMyTeam != null);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_switch_floor) {
            showSwitchFloorDialog();
        } else if (item.getItemId() == R.id.action_dialpad) {
            toggleDialpad();
        } else if (item.getItemId() == R.id.action_scoreboard) {
            showScoreboard();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Scans every region of every floor and stops at the first number pad.
     */
    private boolean hasNumberPad() {
        for (int i = 0; i < mGuide.getFloorNumber(); i++) {
            for (IndoorRegion region : mGuide.getFloor(i).getRegions()) {
                if (region.getNumberPad() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the fragment exists under its tag is the toggle state; the container is shown or
     * hidden with it, and commitNow keeps both in step immediately.
     */
    private void toggleDialpad() {
        Fragment dialpad = getSupportFragmentManager().findFragmentByTag(TAG_DIALPAD);
        View container = findViewById(R.id.dialpad_container);
        if (dialpad == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.dialpad_container, new DialpadFrag(), TAG_DIALPAD)
                    .commitNow();
            container.setVisibility(View.VISIBLE);
        } else {
            getSupportFragmentManager().beginTransaction().remove(dialpad).commitNow();
            container.setVisibility(View.GONE);
        }
    }

    /** Opens the region whose number pad code this is, switching floors when it is on another one. */
    public void activateNumberPad(String code) {
        // Codes compare with the number pad's string form; the first match, floors in order, wins,
        // and an unknown code changes nothing, dialpad included.
        for (int f = 0; f < mGuide.getFloorNumber(); f++) {
            IndoorFloor floor = mGuide.getFloor(f);
            IndoorRegion[] regions = floor.getRegions();
            for (int i = 0; i < regions.length; i++) {
                if (regions[i].getNumberPad() != null && regions[i].getNumberPad().toString().equals(code)) {
                    toggleDialpad();
                    // The floor is set first so that index i addresses its regions.
                    mFloorPlanFrag.setFloor(floor);
                    mFloorPlanFrag.activateRegionBySlider(i);
                    // A code is read at the exhibit itself, so it counts like a beacon.
                    onRegionActivated(i, true, true);
                    return;
                }
            }
        }
    }

    public void showSwitchFloorDialog() {
        // Untitled floors are listed by their 1-based number; the third floor without a title
        // shows as "3".
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < mGuide.getFloorNumber(); i++) {
            String title = mGuide.getFloor(i).getTitle();
            titles.add(title != null ? title : String.valueOf(i + 1));
        }
        MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.title(R.string.dialog_title_switch_floor, null);
        DialogListExtKt.listItems(dialog, null, titles, null, false, new IndoorGuideDialogCallback(this));
        dialog.show();
    }

    /** The floor picked in showSwitchFloorDialog; FloorPlanFrag switches back to the detected floor later. */
    public void _lambda$showSwitchFloorDialog$3$IndoorGuideActivity(MaterialDialog dialog, Integer index, CharSequence text) {
        // The list position equals the floor index, because showSwitchFloorDialog added the titles
        // in floor order.
        mFloorPlanFrag.setFloor(mGuide.getFloor(index));
    }

    // FloorPlanFrag.IndoorGuideCallback

    @Override
    public IndoorGuide getGuide() {
        return mGuide;
    }

    @Override
    public boolean isGame() {
        return mIsGame;
    }

    @Override
    public void onFloorActivated(IndoorFloor floor) {
        // Every later getContent call now resolves against this floor.
        mCurrentFloor = floor;
        mCurrentIndex = -1;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(floor.getTitle());
        }
    }

    @Override
    public void onRegionActivated(int index, boolean showContent, boolean fromBeacon) {
        // Only a game region goes through the lock check and treasure bookkeeping; the floor and
        // tour regions go straight to the content pane.
        Content content = getContent(index);
        if (index >= 0 && mIsGame && content instanceof IndoorRegion) {
            IndoorRegion region = (IndoorRegion) content;
            // A locked region opens only where it is found (beacon, number pad).
            if (!fromBeacon && region.isLocked() && !region.isCompleted()) {
                Toast.makeText(this, R.string.future_pin_popup_snippet, Toast.LENGTH_LONG).show();
                return;
            }
            // The result is not needed: the pane update below reads the status after this call, so
            // it already shows the region as found.
            findRegion(region);
        }
        mCurrentIndex = index;
        if (mContentFrag != null) {
            mContentFrag.setContentIndex(index, showContent, getChallengeStatus(index));
        }
    }

    @Override
    public boolean canActivateRegionOrFloor() {
        return !mInChallenge;
    }

    // IndoorContentFrag.ContentInterface

    @Override
    public int getContentCount() {
        return mCurrentFloor != null ? mCurrentFloor.getRegions().length : 0;
    }

    /** The region at this index of the current floor; the floor itself for -1 (or any other index). */
    @Override
    public Content getContent(int index) {
        if (mCurrentFloor == null) {
            return null;
        }
        IndoorRegion[] regions = mCurrentFloor.getRegions();
        // An out-of-range index, such as -1 or the region count itself, falls back to the floor,
        // so callers never hit an index error.
        return index >= 0 && index < regions.length ? regions[index] : mCurrentFloor;
    }

    @Override
    public void activateContent(int index) {
        Content content = getContent(index);
        // A locked, unfinished target is not moved to on the floor plan; onRegionActivated, called
        // as not from a beacon, then shows the lock message for a region.
        if (mIsGame && content != null && content.isLocked() && !content.isCompleted()) {
            onRegionActivated(index, false, false);
            return;
        }
        mFloorPlanFrag.activateRegionBySlider(index);
        onRegionActivated(index, false, false);
    }

    @Override
    public boolean showPreviousNextButtons() {
        // Previous and next buttons need at least two regions on the floor.
        return getContentCount() > 1;
    }

    @Override
    public String getLocale() {
        return mGuide.getLocale();
    }

    @Override
    public NewChallengeStatus getChallengeStatus(int index) {
        Content content = getContent(index);
        // The floor, or no floor at all, has no challenge status.
        return content instanceof IndoorRegion ? getChallengeStatus((IndoorRegion) content) : null;
    }

    /** Null outside a game and for regions without challenges. */
    public NewChallengeStatus getChallengeStatus(IndoorRegion region) {
        Challenge[] challenges = region.getChallenges();
        // Progress may be null before a game session has been restored or joined.
        if (!mIsGame || getGameProgress() == null || challenges == null || challenges.length == 0) {
            return null;
        }
        GameProgress.TreasureStatus status = getTreasureStatus(region.getId());
        // Challenges left after the next index; with 3 challenges and next index 1 that is 2. A
        // next index past the end gives a negative count, shown as 0 but still picking the
        // completed label.
        int unfinished = challenges.length - (status != null ? status.getNextChallengeIndex() : 0);
        return new NewChallengeStatus(region,
                getGameProgressStatus() != GameProgress.GameStatus.GAME_IN_PROGRESS,
                status != null ? status.getSolvedChallengeNumber() : 0,
                Math.max(0, unfinished),
                status != null ? status.getTotalScore() : 0,
                getString(unfinished > 0 ? R.string.challenge_status_unfinished : R.string.challenge_completed));
    }

    /** Starts (or replays) the challenges of the region being shown. */
    @Override
    public void onChallengeClicked() {
        Content content = getContent(mCurrentIndex);
        // Ignored outside a game, before progress exists, on the floor itself and on a region
        // without challenges.
        if (!mIsGame || getGameProgress() == null || mCurrentIndex < 0 || !(content instanceof IndoorRegion)
                || ((IndoorRegion) content).getChallenges() == null) {
            return;
        }
        IndoorRegion region = (IndoorRegion) content;
        // Opening a challenge also counts as finding the region, so it is recorded before the
        // challenge starts.
        findRegion(region);
        setLastOpenTreasure(region);
        // Blocks floor plan activations while the challenge runs.
        mInChallenge = true;
        startChallengeForTreasure();
    }

    @Override
    public void showScoreboard() {
        // The scoreboard needs the player's team, so it is ignored before joining.
        if (!mIsGame || mMyTeam == null) {
            return;
        }
        startActivity(ScoreboardActivity.getIntent(this, getGameCode(), String.valueOf(getTitle()), getGameLocale(),
                mGuide.useTimer(), getGameProgress().getGameFinishTime(), mMyTeam)
                .putExtra(BaseNavUpActivity.EXTRA_DISABLE_NAV_UP, true));
    }

    /** In portrait the content of the active region opens full screen. */
    @Override
    public boolean shouldToggle(boolean unselect) {
        // The floor itself never opens full screen.
        if (mCurrentIndex < 0) {
            return false;
        }
        IndoorContentActivity.openContent(this, REQUEST_CONTENT, mCurrentIndex);
        return true;
    }

    /** In a tour a region whose audio was heard to the end counts as visited. */
    @Override
    public void onMediaPlayed(int index) {
        Content content = getContent(index);
        // Games track progress through challenges, so only a tour marks the region completed and
        // redraws its marker.
        if (!mIsGame && index >= 0 && content instanceof IndoorRegion) {
            ((IndoorRegion) content).setCompleted(true);
            mFloorPlanFrag.invalidateView();
        }
    }

    // Game

    /** Records a region with challenges as found; true when it was found just now. */
    private boolean findRegion(IndoorRegion region) {
        // The checks short-circuit, so treasureFound runs only for a game region with challenges
        // not yet found, and its result is returned.
        return mIsGame && getGameProgress() != null && region.getChallenges() != null
                && !isTreasureFound(region) && treasureFound(region);
    }

    private void onRegionStatusChanged(IndoorRegion region) {
        // The status is posted as an event for other screens, then this screen's views are
        // updated.
        NewChallengeStatus status = getChallengeStatus(region);
        EventBus.getInstance().post(new IndoorContentActivity.NewChallengeStatusEvent(status));
        if (mContentFrag != null) {
            // Compares identity: the pane's treasure status changes only while it shows this same
            // region, while progress and floor plan always refresh.
            if (getContent(mCurrentIndex) == region) {
                mContentFrag.updateTreasureStatus(status);
            }
            mContentFrag.updateGameProgress(getGameProgress());
        }
        mFloorPlanFrag.invalidateView();
    }

    @Override
    protected boolean hasMoreTreasures() {
        // More treasures remain while any region with challenges on any floor is still unfound.
        for (int f = 0; f < mGuide.getFloorNumber(); f++) {
            for (IndoorRegion region : mGuide.getFloor(f).getRegions()) {
                if (region.getChallenges() != null && !isTreasureFound(region)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onTreasureChallengeFinished(GameProgress.TreasureStatus status) {
        // Cleared first so the floor plan accepts activations again even when no status came back.
        mInChallenge = false;
        if (status != null) {
            onRegionStatusChanged((IndoorRegion) status.getTreasure());
        }
    }

    @Override
    protected void onGameGoingToFinish() {
        mInChallenge = false;
    }

    @Override
    protected void onGameFinished() {
        // Redraws all game state, as after a restore.
        onGameRestored();
    }

    @Override
    protected void onRewardItemNumberChanged() {
        invalidateOptionsMenu();
    }

    @Override
    protected void onGameStatusChanged() {
        if (mContentFrag != null) {
            mContentFrag.updateGameProgress(getGameProgress());
        }
    }

    @Override
    protected void onTeamsUpdated() {
        onGameStatusChanged();
    }

    @Override
    protected String getGameCode() {
        // Online games use the catalog's invitation code; offline ones fall back to the guide id.
        LfyCatalogItem.GameInfo info = mItem.getGameInfo();
        return info != null ? info.invitationCode : mGuide.getId();
    }

    @Override
    protected String getOpenScoreboardUrl() {
        return LfyMaster.getInstance().getGameManager().getScoreboardUrl(getGameCode(), mTeamId, getGameLocale());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: a non-cancelable wait while the game finishes, and the game-over
        // summary.
        if (id == R.id.dialog_waiting_finishing) {
            return new AlertDialog.Builder(this).setMessage(R.string.dialog_message_waiting_finishing)
                    .setCancelable(false).create();
        } else if (id == R.id.dialog_game_finished) {
            return new AlertDialog.Builder(this).setTitle(getGameOverTitle(mGuide))
                    .setMessage(getGameOverMessage(mGuide)).setPositiveButton(R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    // WaitGameStartFragment.WaitGameStartCallback: joining an online game

    @Override
    public void teamJoined(String teamId, String teamName, String playerId) {
        LfyCatalogItem.GameInfo info = mItem.getGameInfo();
        // Stores the joined team and player on the catalog entry; NumberUtils.toInt gives 0 for a
        // non-numeric team id.
        mItem.gameJoined(NumberUtils.toInt(teamId), playerId);
        mGuide.updateTeams(Collections.singletonMap(teamId,
                new Team(teamId, teamName, getIntent().getBooleanExtra(EXTRA_SOLO_PLAY, false))));
        // A joined player starts as non-organizer with zero score, start time and duration; views
        // refresh only when the restore succeeds.
        if (restoreGame(mGuide, info.gameInstanceId, "ONGOING", teamId, playerId, false, 0, 0, 0)) {
            onGameRestored();
        }
    }

    @Override
    public void rejoinGame(PListArray joinedTeams, String teamId, String playerId, int teamScore, boolean isOrganizer,
                           String gameStatus, long startTime, int gameDuration, long instanceStartTime, int instanceDuration) {
        // The server's team list replaces the guide's teams before restoring with the server's
        // status, score and times.
        mGuide.updateTeams(Game.getTeams(joinedTeams));
        if (restoreGame(mGuide, mItem.getGameInfo().gameInstanceId, gameStatus, teamId, playerId, isOrganizer,
                teamScore, startTime, gameDuration)) {
            onGameRestored();
        }
    }

    @Override
    public void joinError(Throwable e) {
        Log.e(TAG, "join indoor game failed", e);
        // A failed join is logged and reported in a network error dialog.
        NetworkErrorDialog.newInstance(true).show(getSupportFragmentManager(), "network_error_dialog");
    }

    @Override
    public void refreshLog(PListArray joinedTeams, boolean isOrganizer) {
        // Team updates are ignored until this player's team is known; afterwards the guide updates
        // its teams for that id and the progress pane refreshes.
        if (mTeamId != null) {
            mGuide.updateTeams(joinedTeams, mTeamId);
            onTeamsUpdated();
        }
    }

    @Override
    public void gameStarted(String statusCode, PListArray joinedTeams, long startTime, int duration) {
        // A game start refreshes the team list in the same way as a log update.
        refreshLog(joinedTeams, isOrganizer());
    }

    /** Offers to turn Bluetooth on for beacon positioning. */
    public static class BluetoothDialog extends DialogFragment {
        /**
         * The public no-argument constructor lets the framework recreate the dialog.
         */
        public BluetoothDialog() {
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // OK asks the system to enable Bluetooth through the standard request intent; Cancel
            // only closes the dialog.
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.dialog_title_bluetooth_off)
                    .setMessage(R.string.dialog_message_bluetooth_off)
                    .setPositiveButton(R.string.ok, (dialog, which) ->
                            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)))
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        }
    }
}
