/*
 * Runs an outdoor treasure hunt screen that moves from a join lobby to a live game map. onCreate
 * picks one of three starts: an offline game, a team id already in the intent, or the lobby, whose
 * fragment callbacks later lead to startOnlineGame. Each successful start ends in onGameReady,
 * which sets mGameReady, closes the lobby and, while the game runs, starts position detection
 * (fused GPS and Kontakt beacons) and server polling. mGameReady and mMap are set independently,
 * so whichever of onGameReady and onMapReady runs second builds the map overlays. Game state
 * changes from the base class, the event bus and the server all end in updateGameUi, which redraws
 * the bar, buttons, clue, pins and scoreboard.
 */
package com.cynovik.guide.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cynovik.guide.TourGuideActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.JoinedTeamsFragment;
import com.cynovik.guide.fragment.NetworkErrorDialog;
import com.cynovik.guide.fragment.TrackableMapFrag;
import com.cynovik.guide.fragment.WaitGameStartFragment;
import com.cynovik.guide.game.view.ChatView;
import com.cynovik.guide.game.view.ScoreBoard;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.guide.map.game.IsolatedTreasurePin;
import com.cynovik.guide.map.game.TeamPositionOverlay;
import com.cynovik.guide.map.tour.FoundTreasurePin;
import com.cynovik.guide.media.PlayerBar;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.LocationUtil;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;
import com.cynovik.guide.util.Utils;
import com.cynovik.guide.view.GamePlayerBar;
import com.cynovik.museum.ScoreboardActivity;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.LocationDetectionMethod;
import com.cynovik.sdk.core.model.WaypointBeacon;
import com.cynovik.sdk.core.model.game.Game;
import com.cynovik.sdk.core.model.game.GameRoute;
import com.cynovik.sdk.core.model.game.Team;
import com.cynovik.sdk.core.model.game.Treasure;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;
import com.cynovik.sdk.location.beacon.BeaconFilter;
import com.cynovik.sdk.location.beacon.kontakt.KontaktManager;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * The outdoor treasure hunt. Opened through startGame it first hosts the lobby
 * (WaitGameStartFragment joins, JoinedTeamsFragment lists the teams) until the game starts; opened
 * with a team (WaitGameStartActivity, a rejoin, an offline game) it goes straight to the game map:
 * treasure and team pins, the clue of the current route, the player bar, the scoreboard, the team
 * chat, the invisibility elixir and, for the organizer, the end of the game. Positions (GPS or beacons) find
 * treasures, which open TreasureFoundActivity; the team's position and score go to the server every
 * POSITION_UPDATE_SECONDS, which answers with the other teams and the game status.
 */
public class TreasureHuntActivity extends GameBaseActivity
        implements WaitGameStartFragment.WaitGameStartCallback, PlayerBar.PlayerBarCallback {
    private static final String TAG = "TreasureHuntActivity";

    /**
     * Intent keys for this screen. startGame fills one set of them, and startOnlineGame writes the
     * team, player, organizer flag, instance and status back into the same intent, so a recreated
     * screen resumes the game instead of the lobby.
     */
    private static final String EXTRA_GAME_ID = "com.cynovik.treasurehunt.GAME_ID";
    private static final String EXTRA_GAME_CODE = "com.cynovik.treasurehunt.GAME_CODE";
    private static final String EXTRA_GAME_INSTANCE_ID = "com.cynovik.treasurehunt.GAME_INSTANCE_ID";
    private static final String EXTRA_GAME_LOCALE = "com.cynovik.treasurehunt.GAME_LOCALE";
    private static final String EXTRA_USER_TEAM_ID = "com.cynovik.treasurehunt.USER_TEAM_ID";
    private static final String EXTRA_USER_PLAYER_ID = "com.cynovik.treasurehunt.USER_PLAYER_ID";
    private static final String EXTRA_JOINED_TEAMS = "com.cynovik.treasurehunt.JOINED_TEAMS";
    private static final String EXTRA_IS_ORGANIZER = "com.cynovik.treasurehunt.IS_ORGANIZER";
    private static final String EXTRA_USER_TEAM_SCORE = "com.cynovik.treasurehunt.USER_TEAM_SCORE";
    private static final String EXTRA_GAME_STATUS = "com.cynovik.treasurehunt.GAME_STATUS";
    private static final String EXTRA_USER_TEAM_START_TIME = "com.cynovik.treasurehunt.USER_TEAM_START_TIME";
    private static final String EXTRA_USER_TEAM_GAME_DURATION = "com.cynovik.treasurehunt.USER_TEAM_GAME_DURATION";
    // what startGame adds for the lobby
    private static final String EXTRA_NICK_NAME = "com.cynovik.treasurehunt.NICK_NAME";
    private static final String EXTRA_EMAIL = "com.cynovik.treasurehunt.EMAIL";
    private static final String EXTRA_PLAYING_SOLO = "com.cynovik.treasurehunt.PLAYING_SOLO";
    private static final String EXTRA_CHOSEN_TEAM_ID = "com.cynovik.treasurehunt.CHOSEN_TEAM_ID";

    /**
     * Fragment tags let onCreate and closeLobby find fragments that the fragment manager restored
     * after recreation, rather than adding duplicates.
     */
    private static final String TAG_WAIT_GAME = "wait_game";
    private static final String TAG_JOINED_TEAMS = "joined_teams";
    private static final String TAG_MAP = "game_map";
    /**
     * These are compared with server status codes. With NOT_STARTED, gameStarted ignores the
     * callback. ONGOING is what an offline game is restored with.
     */
    private static final String STATUS_ONGOING = "ONGOING";
    private static final String STATUS_NOT_STARTED = "NOT_STARTED";
    private static final String OFFLINE_TEAM_ID = "0";

    /**
     * Period of the server poll in startTeamUpdates. The interval's first tick is at zero, so the
     * first request goes out at once and the next ones about every 10 seconds after.
     */
    static final int POSITION_UPDATE_SECONDS = 10;
    /**
     * One shared request to the fused location provider: high-accuracy fixes roughly every 2000
     * ms.
     */
    private static final LocationRequest LOCATION_REQUEST = LocationRequest.create()
            .setInterval(2000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * Resolved from EXTRA_GAME_ID in onCreate. When it is null, onCreate finishes and returns
     * early, so every other method can assume it is non-null.
     */
    private LfyCatalogItem mGuide;
    private String mLocaleCode;
    private Game mGameData;
    private boolean mIsOrganizerFlag;
    /**
     * Set once, in onGameReady. Later lobby callbacks (gameStarted, rejoinGame, joinError) then
     * return at once, so the game cannot start twice. Map setup and the treasure-screen results
     * also wait on it.
     */
    private boolean mGameReady;
    /**
     * Null until the first location fix. teamsRequest uses it to choose between a position update
     * and a plain read of the teams.
     */
    private Coordinate mLastPosition;

    private View mLobbyContainer;
    private View mGameContainer;
    private View mClue;
    private TextView mClueTitle;
    private TextView mClueSubtitle;
    private GamePlayerBar mPlayerBar;
    private TextView mBtnElixir;
    private View mBtnEndGame;
    private ViewGroup mOverlayContainer;
    private ScoreBoard mScoreBoard;
    private ChatView mChatView;

    private TrackableMapFrag mMapFrag;
    /**
     * Set in onMapReady. It may arrive before or after the game is ready.
     */
    private GoogleMap mMap;
    /**
     * Besides holding the pins, its non-null value marks the map as already initialised, which is
     * what initGameMap checks.
     */
    private PopupOverlay<PopupOverlay.PinWithPopup> mTreasureOverlay;
    private TeamPositionOverlay mTeamOverlay;

    /**
     * mBeaconManager and mLocationUpdates are non-null only while detection runs. The start
     * methods check them so detection is not started twice, and stopDetection sets them back to
     * null so it can start again.
     */
    private KontaktManager mBeaconManager;
    /**
     * Holds the event-bus subscriptions and the one-off server requests; all of them are disposed
     * in onDestroy.
     */
    private final CompositeDisposable mSubscriptions = new CompositeDisposable();
    private Disposable mLocationUpdates;
    private Disposable mTeamUpdates;
    /**
     * File name of the current route's clue audio, relative to the guide files. It is null when no
     * clue is shown, and then clueAudioPath returns null too.
     */
    private String mClueAudio;
    private boolean mAudioCompleted;
    /**
     * True between onResume and onPause. loadClueAudio only loads audio while it is set.
     */
    private boolean mInFront;

    /**
     * The intent that opens a game from its detail screen: the lobby joins it with this nickname,
     * email, solo choice and, when chosen beforehand, team and player; an offline game starts at
     * once.
     */
    public static Intent startGame(Activity activity, LfyCatalogItem game, LfyCatalogItem.LocaleResource locale,
                                   String nickName, String email, boolean playingSolo, int teamId, String playerId) {
        Intent intent = new Intent(activity, TreasureHuntActivity.class);
        intent.putExtra(EXTRA_GAME_ID, game.getId());
        intent.putExtra(EXTRA_GAME_LOCALE, locale.getLocaleCode());
        intent.putExtra(EXTRA_NICK_NAME, nickName);
        intent.putExtra(EXTRA_EMAIL, email);
        intent.putExtra(EXTRA_PLAYING_SOLO, playingSolo);
        // Passed as an int; showLobby reads it back with 0 as the default.
        intent.putExtra(EXTRA_CHOSEN_TEAM_ID, teamId);
        intent.putExtra(EXTRA_USER_PLAYER_ID, playerId);
        // Without game info, no invitation code or instance id is passed. getGameCode and
        // startOnlineGame then fall back to the guide's own game info, or to instance 0.
        if (game.getGameInfo() != null) {
            intent.putExtra(EXTRA_GAME_CODE, game.getGameInfo().invitationCode);
            intent.putExtra(EXTRA_GAME_INSTANCE_ID, game.getGameInfo().gameInstanceId);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // An unknown game id finishes the screen before any layout is set, and the return keeps
        // the rest of onCreate from running.
        mGuide = LfyMaster.getInstance().getCatalogManager().findGuideById(intent.getStringExtra(EXTRA_GAME_ID));
        if (mGuide == null) {
            finish();
            return;
        }
        // With no locale extra the guide's default locale is used. The title is set only when the
        // guide has that locale.
        mLocaleCode = intent.getStringExtra(EXTRA_GAME_LOCALE);
        if (mLocaleCode == null) {
            mLocaleCode = mGuide.getDefaultLocale().getLocaleCode();
        }
        LfyCatalogItem.LocaleResource locale = mGuide.getLocale(mLocaleCode);
        if (locale != null) {
            setTitle(locale.getTitle());
        }

        setContentView(R.layout.activity_treasure_hunt);
        mLobbyContainer = findViewById(R.id.lobby_container);
        mGameContainer = findViewById(R.id.game_container);
        mClue = findViewById(R.id.game_clue);
        mClueTitle = findViewById(R.id.game_clue_title);
        mClueSubtitle = findViewById(R.id.game_clue_subtitle);
        mPlayerBar = findViewById(R.id.game_player_bar);
        mBtnElixir = findViewById(R.id.btn_elixir);
        mBtnEndGame = findViewById(R.id.btn_end_game);
        mOverlayContainer = findViewById(R.id.overlay_container);
        findViewById(R.id.btn_scoreboard).setOnClickListener(v -> showScoreboard());
        findViewById(R.id.btn_chat).setOnClickListener(v -> showChat());
        mBtnElixir.setOnClickListener(v -> useElixir());
        mBtnEndGame.setOnClickListener(v -> confirmEndGame());

        // After recreation the fragment manager brings back the map fragment under TAG_MAP, so it
        // is looked up first. commitNow adds a new one synchronously, before getMapAsync is called
        // on it.
        mMapFrag = (TrackableMapFrag) getSupportFragmentManager().findFragmentByTag(TAG_MAP);
        if (mMapFrag == null) {
            mMapFrag = new TrackableMapFrag();
            getSupportFragmentManager().beginTransaction().add(R.id.game_map, mMapFrag, TAG_MAP).commitNow();
        }
        // The map can be ready before or after the game. onMapReady and onGameReady each build the
        // map when the other has already happened.
        mMapFrag.getMapAsync(this::onMapReady);

        // Both event streams are observed on the main thread because their handlers touch views
        // and game state. They are kept in mSubscriptions so onDestroy can end them.
        mSubscriptions.add(EventBus.getInstance()
                .subscribeFor(TreasureFoundActivity.TreasureFoundResultEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTreasureScreenResult));
        mSubscriptions.add(EventBus.getInstance()
                .subscribeFor(TreasureFoundActivity.TreasureStatusEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> updateGameUi()));

        // Offline games ignore any team extras. A team id in the intent, whether given by the
        // caller or written back by startOnlineGame, skips the lobby. Otherwise the lobby opens
        // and adds its fragments only on first creation, since restored fragments come back by
        // themselves.
        if (mGuide.isOffline()) {
            startOfflineGame();
        } else if (intent.hasExtra(EXTRA_USER_TEAM_ID)) {
            startFromIntent(intent);
        } else {
            showLobby(savedInstanceState == null);
        }
    }

    // ---- lobby ----

    private void showLobby(boolean addFragments) {
        // Joining needs the instance id and invitation code from the guide's game info, so without
        // it the screen closes.
        if (mGuide.getGameInfo() == null) {
            finish();
            return;
        }
        mLobbyContainer.setVisibility(View.VISIBLE);
        mGameContainer.setVisibility(View.GONE);
        if (addFragments) {
            Intent intent = getIntent();
            // The wait fragment is added without a container, so it has no view in the layout.
            // JoinedTeamsFragment is the one that fills lobby_container.
            WaitGameStartFragment waitFragment = WaitGameStartFragment.getInstance(mGuide.getId(),
                    intent.getStringExtra(EXTRA_NICK_NAME), intent.getStringExtra(EXTRA_EMAIL),
                    Settings.getInstance().getMetadata(), intent.getBooleanExtra(EXTRA_PLAYING_SOLO, false),
                    intent.getIntExtra(EXTRA_CHOSEN_TEAM_ID, 0), intent.getStringExtra(EXTRA_USER_PLAYER_ID));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.lobby_container, JoinedTeamsFragment.newInstance(
                            mGuide.getGameInfo().gameInstanceId, mGuide.getGameInfo().invitationCode), TAG_JOINED_TEAMS)
                    .add(waitFragment, TAG_WAIT_GAME)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Hides the lobby, shows the game and removes whichever lobby fragments exist. onGameReady
     * calls it on every start, and when no lobby was shown it finds nothing to remove.
     */
    private void closeLobby() {
        mLobbyContainer.setVisibility(View.GONE);
        mGameContainer.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (String tag : new String[]{TAG_WAIT_GAME, TAG_JOINED_TEAMS}) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                transaction.remove(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Remembers the team and player for gameStarted, which reads mTeamId and mPlayerId. The team
     * id must be numeric for Integer.parseInt.
     */
    @Override
    public void teamJoined(String teamId, String teamName, String playerId) {
        mTeamId = teamId;
        mPlayerId = playerId;
        mGuide.gameJoined(Integer.parseInt(teamId), playerId);
        EventUtil.logGameJoined(this, getGameCode(), EventUtil.GuideType.OUTDOOR, teamName, true, null);
    }

    /**
     * The organizer flag is kept for gameStarted. The joined-teams list is refreshed only while
     * that fragment has a view.
     */
    @Override
    public void refreshLog(PListArray joinedTeams, boolean isOrganizer) {
        mIsOrganizerFlag = isOrganizer;
        JoinedTeamsFragment fragment = (JoinedTeamsFragment) getSupportFragmentManager().findFragmentByTag(TAG_JOINED_TEAMS);
        if (fragment != null && fragment.getView() != null) {
            fragment.refreshLog(joinedTeams, isOrganizer);
        }
    }

    /**
     * Ignored once the game is ready or while the server still reports NOT_STARTED. If no team was
     * joined yet, mTeamId is null and startOnlineGame finishes the screen. The score starts at 0.
     */
    @Override
    public void gameStarted(String statusCode, PListArray joinedTeams, long startTime, int duration) {
        if (mGameReady || STATUS_NOT_STARTED.equals(statusCode)) {
            return;
        }
        HashMap<String, Team> teams = Game.getTeams(joinedTeams);
        startOnlineGame(teams, mTeamId, mPlayerId, mIsOrganizerFlag, 0, statusCode, startTime, duration);
    }

    /**
     * A returning player starts with the server's team, player, score and status. Like teamJoined,
     * it needs a numeric team id.
     */
    @Override
    public void rejoinGame(PListArray joinedTeams, String teamId, String playerId, int teamScore, boolean isOrganizer,
                           String gameStatus, long startTime, int gameDuration, long instanceStartTime, int instanceDuration) {
        if (mGameReady) {
            return;
        }
        mGuide.gameJoined(Integer.parseInt(teamId), playerId);
        startOnlineGame(Game.getTeams(joinedTeams), teamId, playerId, isOrganizer, teamScore, gameStatus,
                startTime, gameDuration);
    }

    /**
     * Without the server the team saved for this invitation code is played from the progress kept
     * on the device; a player who never joined gets the network error.
     */
    @Override
    public void joinError(Throwable e) {
        Log.w(TAG, "join error: " + e);
        if (mGameReady) {
            return;
        }
        Settings.GameInstanceTeam team = Settings.getInstance().getGameInstanceTeam(getGameCode());
        if (team == null) {
            NetworkErrorDialog.newInstance(true)
                    .setNoNetworkErrorMessage(R.string.dialog_no_network_general_error_message)
                    .show(getSupportFragmentManager(), "error_dialog");
            return;
        }
        // Only the player's own team is known offline. It is named after the nickname extra, and
        // the empty status makes startOnlineGame try the device's saved progress first.
        HashMap<String, Team> teams = new HashMap<>();
        teams.put(team.teamId, new Team(team.teamId, getIntent().getStringExtra(EXTRA_NICK_NAME), team.playingSolo));
        startOnlineGame(teams, team.teamId, team.playerId, team.isOrganizer, 0, "", 0, 0);
    }

    // ---- starting the game ----

    private void startFromIntent(Intent intent) {
        // A missing teams extra becomes an empty map, and startOnlineGame then adds the player's
        // own team. Missing numbers default to 0 and a missing organizer flag to false.
        @SuppressWarnings("unchecked")
        HashMap<String, Team> teams = (HashMap<String, Team>) intent.getSerializableExtra(EXTRA_JOINED_TEAMS);
        startOnlineGame(teams != null ? teams : new HashMap<>(),
                intent.getStringExtra(EXTRA_USER_TEAM_ID), intent.getStringExtra(EXTRA_USER_PLAYER_ID),
                intent.getBooleanExtra(EXTRA_IS_ORGANIZER, false), intent.getIntExtra(EXTRA_USER_TEAM_SCORE, 0),
                intent.getStringExtra(EXTRA_GAME_STATUS), intent.getLongExtra(EXTRA_USER_TEAM_START_TIME, 0),
                intent.getIntExtra(EXTRA_USER_TEAM_GAME_DURATION, 0));
    }

    /**
     * A blank status (no word from the server) restores the game from the device first.
     */
    private void startOnlineGame(HashMap<String, Team> teams, String teamId, String playerId, boolean isOrganizer,
                                 int score, String status, long startTime, int duration) {
        // Without a team id there is nothing to play.
        if (teamId == null) {
            finish();
            return;
        }
        // The player's own team must be in the map that LfyResource.getGame receives. If the
        // server list lacks it, it is added, named after the nickname extra.
        if (!teams.containsKey(teamId)) {
            teams.put(teamId, new Team(teamId, getIntent().getStringExtra(EXTRA_NICK_NAME),
                    getIntent().getBooleanExtra(EXTRA_PLAYING_SOLO, false)));
        }
        mGameData = LfyResource.getGame(mGuide.getId(), mLocaleCode, teams);
        if (mGameData == null) {
            gameNotAvailable();
            return;
        }
        // The instance id comes from the intent extra first, then the guide's game info, then 0.
        int instanceId = getIntent().getIntExtra(EXTRA_GAME_INSTANCE_ID, mGuide.getGameInfo() != null
                ? mGuide.getGameInfo().gameInstanceId : 0);
        // Saved progress is tried only for a blank status. For example, joinError passes "" and
        // tries the device first, while gameStarted passes the server's status and goes straight
        // to restoreGame. If both restores fail, the game is reported unavailable.
        boolean restored = StringUtils.isBlank(status) && restoreGameFromPref(mGameData, instanceId);
        if (!restored && !restoreGame(mGameData, instanceId, status, teamId, playerId, isOrganizer, score, startTime, duration)) {
            gameNotAvailable();
            return;
        }
        // Saved under the game code, which lets joinError resume this team later when the server
        // cannot be reached.
        Settings.getInstance().saveGameInstanceTeam(getGameCode(),
                new Settings.GameInstanceTeam(mTeamId, mPlayerId, isOrganizer(), mMyTeam.isPlayingSolo()));
        // the screen comes back to the game, not to the lobby, when it is recreated
        getIntent().putExtra(EXTRA_USER_TEAM_ID, mTeamId)
                .putExtra(EXTRA_USER_PLAYER_ID, mPlayerId)
                .putExtra(EXTRA_IS_ORGANIZER, isOrganizer())
                .putExtra(EXTRA_GAME_INSTANCE_ID, instanceId)
                .putExtra(EXTRA_GAME_STATUS, "");
        onGameReady();
    }

    /** An offline game has one team ("0", named after the nickname) and this device organizes it. */
    private void startOfflineGame() {
        // The offline team is stored per game id, so a later launch keeps the same team and name.
        // A new team is named after the nickname, or after the saved team name when the nickname
        // is blank.
        String gameId = mGuide.getId();
        Team team = Settings.getInstance().restoreGameTeam(gameId);
        if (team == null) {
            String name = getIntent().getStringExtra(EXTRA_NICK_NAME);
            if (StringUtils.isBlank(name)) {
                name = Settings.getInstance().getTeamNameForCode(gameId);
            }
            team = new Team(OFFLINE_TEAM_ID, name, false);
            Settings.getInstance().saveGameTeam(gameId, team);
        }
        mGameData = LfyResource.getGame(gameId, mLocaleCode, team);
        if (mGameData == null) {
            gameNotAvailable();
            return;
        }
        // Saved progress is looked up with the numeric game id as the instance id, so the id must
        // parse as an int. If nothing is saved, the game starts fresh as ONGOING, with instance 0,
        // no player id and this device as organizer.
        if (!restoreGameFromPref(mGameData, Integer.parseInt(gameId))
                && !restoreGame(mGameData, 0, STATUS_ONGOING, team.getId(), null, true, 0, 0, 0)) {
            gameNotAvailable();
            return;
        }
        onGameReady();
    }

    /**
     * mGameReady stays false, so nothing of the game is started. The dialog's OK closes the
     * screen.
     */
    private void gameNotAvailable() {
        Log.e(TAG, "game " + mGuide.getId() + " cannot be played");
        new MaterialAlertDialogBuilder(this)
                .setMessage(R.string.dialog_message_game_not_available)
                .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                .show();
    }

    /**
     * mGameReady is set first so that a map arriving later builds its overlays. The player bar
     * callback is registered before updateGameUi feeds the bar.
     */
    private void onGameReady() {
        mGameReady = true;
        closeLobby();
        mPlayerBar.setCallback(this);
        mBtnEndGame.setVisibility(isOrganizer() ? View.VISIBLE : View.GONE);
        updateGameUi();
        if (mMap != null) {
            initGameMap();
        }
        // Detection and polling start only while the game runs; a finished game only shows its
        // final state. Beacon treasures take the request with Bluetooth, with a separate variant
        // from API 31; GPS-only games use the request without Bluetooth.
        if (isGameRunning()) {
            if (hasBeaconTreasures()) {
                if (Build.VERSION.SDK_INT >= 31) {
                    TreasureHuntActivityPermissionsDispatcher.requestLocationPermissionSdk31WithPermissionCheck(this);
                } else {
                    TreasureHuntActivityPermissionsDispatcher.requestLocationPermissionWithPermissionCheck(this);
                }
            } else {
                TreasureHuntActivityPermissionsDispatcher.requestLocationPermissionWithoutBtWithPermissionCheck(this);
            }
            startTeamUpdates();
        }
    }

    // ---- permissions, positions and beacons ----

    void requestLocationPermission() {
        startLocationUpdates();
        startBeacons();
    }

    void requestLocationPermissionSdk31() {
        startLocationUpdates();
        startBeacons();
    }

    /**
     * GPS only, for games with no beacon treasures.
     */
    void requestLocationPermissionWithoutBt() {
        startLocationUpdates();
    }

    /**
     * The two denial outcomes share one dialog; the flag decides what its OK does.
     */
    void onNeverAskGPSNormal() {
        showLocationPermissionDialog(true);
    }

    void onPermissionDeniedNormal() {
        showLocationPermissionDialog(false);
    }

    /**
     * After a permanent denial the system no longer prompts, so OK opens the app's details page in
     * system settings. After a plain denial, OK asks again through the non-SDK-31 request.
     */
    private void showLocationPermissionDialog(boolean neverAsk) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.dialog_title_permission_required)
                .setMessage(R.string.dialog_message_location_needed)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (neverAsk) {
                        startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setData(Uri.fromParts("package", LfyMaster.getInstance().getPackageName(), null)));
                    } else {
                        TreasureHuntActivityPermissionsDispatcher.requestLocationPermissionWithPermissionCheck(this);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are handed to the dispatcher as well as to the superclass.
        TreasureHuntActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void startLocationUpdates() {
        // Starts once, and only while the game runs.
        if (mLocationUpdates != null || !isGameRunning()) {
            return;
        }
        // Fixes are delivered on the main thread because onLocationChanged updates the map and may
        // open a treasure screen.
        mLocationUpdates = LocationUtil.updates(LocationServices.getFusedLocationProviderClient(this), LOCATION_REQUEST)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLocationChanged, e -> Log.e(TAG, "location updates failed", e));
    }

    /**
     * Each fix is stored for the next server update, moves the team's position and updates the
     * accuracy circle when the fix has one. Then, among treasures not found by beacon, the first
     * whose checkPosition accepts the fix goes to onTreasureDetected, and the loop stops there, so
     * one fix handles at most one treasure.
     */
    void onLocationChanged(Location location) {
        Coordinate position = new Coordinate(location.getLatitude(), location.getLongitude());
        mLastPosition = position;
        updateTeamPosition(position);
        if (location.hasAccuracy()) {
            mMapFrag.updateAccuracy(location.getAccuracy());
        }
        for (Treasure treasure : mGameData.getTreasures().values()) {
            if (treasure.getLocationDm() != LocationDetectionMethod.BEACON && treasure.checkPosition(position)) {
                onTreasureDetected(treasure);
                return;
            }
        }
    }

    /**
     * Any treasure whose detection method is not GPS counts. For example, one BEACON treasure
     * among GPS ones returns true and selects the Bluetooth permission request.
     */
    private boolean hasBeaconTreasures() {
        for (Treasure treasure : mGameData.getTreasures().values()) {
            if (treasure.getLocationDm() != LocationDetectionMethod.GPS) {
                return true;
            }
        }
        return false;
    }

    /** Ranges the beacons of the treasures found by beacon; a beacon in range finds its treasure. */
    private void startBeacons() {
        // Collects the beacons of every non-GPS treasure. With none, no manager is created and
        // mBeaconManager stays null.
        if (mBeaconManager != null || !isGameRunning()) {
            return;
        }
        final List<WaypointBeacon> beacons = new ArrayList<>();
        for (Treasure treasure : mGameData.getTreasures().values()) {
            if (treasure.getLocationDm() != LocationDetectionMethod.GPS && treasure.getBeacons() != null) {
                Collections.addAll(beacons, treasure.getBeacons());
            }
        }
        if (beacons.isEmpty()) {
            return;
        }
        // Only the ranging callback is used; the solve time and x/y position are ignored.
        // checkBeacons is posted to the UI thread because it reads game state and may open a
        // screen.
        mBeaconManager = new KontaktManager(this, new BaseBeaconManager.LocationCallback() {
            @Override
            public void setSolveTime(long solveTime) {
            }

            @Override
            public void setLocation(double x, double y) {
            }

            @Override
            public void didRangeBeacons() {
                runOnUiThread(TreasureHuntActivity.this::checkBeacons);
            }
        });
        // All collected beacons are handed to the manager together as one floor.
        mBeaconManager.setFloor(new TourGuideActivity.WaypointBeacons(beacons));
        mBeaconManager.start();
    }

    /**
     * Handles the first non-GPS treasure that has any beacon in range and then stops, so one
     * ranging pass opens at most one treasure.
     */
    private void checkBeacons() {
        if (mGameData == null) {
            return;
        }
        for (Treasure treasure : mGameData.getTreasures().values()) {
            if (treasure.getLocationDm() == LocationDetectionMethod.GPS || treasure.getBeacons() == null) {
                continue;
            }
            for (WaypointBeacon beacon : treasure.getBeacons()) {
                if (BeaconFilter.isBeaconInRange(beacon)) {
                    onTreasureDetected(treasure);
                    return;
                }
            }
        }
    }

    /**
     * Disposes the GPS stream and stops and destroys the beacon manager. Both fields are set back
     * to null so that the start methods can run again.
     */
    private void stopDetection() {
        if (mLocationUpdates != null) {
            mLocationUpdates.dispose();
            mLocationUpdates = null;
        }
        if (mBeaconManager != null) {
            mBeaconManager.stop();
            mBeaconManager.destroy();
            mBeaconManager = null;
        }
    }

    // ---- treasures ----

    /** Only a treasure not found before, while the team plays and no challenge runs, opens. */
    private void onTreasureDetected(Treasure treasure) {
        if (getGameStatus() != GameStatus.PLAYING || isTreasureFound(treasure)) {
            return;
        }
        // The base class's treasureFound decides whether this detection counts. Only then is the
        // treasure recorded as the last open one, before its screen starts, so that the result
        // event and the bar's challenge and content buttons refer to it.
        if (treasureFound(treasure)) {
            setLastOpenTreasure(treasure);
            openTreasure(treasure);
            updateGameUi();
        }
    }

    /**
     * A treasure with no progress yet has a null status. Its total score then falls back to the
     * treasure's own score, and all challenges count as unfinished. For example, 3 challenges with
     * next index 1 gives 2 unfinished. The game status travels as an enum ordinal, so the
     * receiving screen must map it back through the same enum order.
     */
    private void openTreasure(Treasure treasure) {
        GameProgress.TreasureStatus status = getTreasureStatus(treasure.getId());
        int challenges = treasure.getChallenges().length;
        Intent intent = new Intent(this, TreasureFoundActivity.class)
                .putExtra("com.cynovik.treasurehunt.GAME_STATUS", getGameProgressStatus().ordinal())
                .putExtra("com.cynovik.treasurehunt.GAME_ID", getGameId())
                .putExtra("com.cynovik.treasurehunt.GAME_LOCALE", getGameLocale())
                .putExtra("com.cynovik.treasurehunt.TREASURE_SCORE", treasure.getScore())
                .putExtra("com.cynovik.treasurehunt.TREASURE_TOTAL_SCORE", status != null ? status.getTotalScore() : treasure.getScore())
                .putExtra("com.cynovik.treasurehunt.TREASURE_TITLE", treasure.getTitle())
                .putExtra("com.cynovik.treasurehunt.TREASURE_SUBTITLE", treasure.getSubtitle())
                .putExtra("com.cynovik.treasurehunt.TREASURE_CHALLENGE_NUMBER", challenges)
                .putExtra("com.cynovik.treasurehunt.TREASURE_CHALLENGE_UNFINISHED",
                        challenges - (status != null ? status.getNextChallengeIndex() : 0))
                .putExtra("com.cynovik.treasurehunt.TREASURE_IMAGE", treasure.getImage())
                .putExtra("com.cynovik.treasurehunt.TREASURE_AUDIO", treasure.getAudio())
                .putExtra("com.cynovik.treasurehunt.TREASURE_PAGE", treasure.getPageUrl())
                .putExtra("com.cynovik.treasurehunt.TREASURE_AUTO_PLAY_AUDIO", treasure.autoPlayAudio())
                .putExtra("com.cynovik.guide.POINT_JSON", treasure.getJson());
        startActivity(intent);
    }

    /** The treasure screen asks for its challenges (true), or has closed (false). */
    private void onTreasureScreenResult(TreasureFoundActivity.TreasureFoundResultEvent event) {
        // Results are ignored before the game is ready or when no treasure was opened from here.
        if (!mGameReady || getLastOpenTreasure() == null) {
            return;
        }
        if (event.startChallenge) {
            startChallengeForTreasure();
        } else {
            goBackToGame();
        }
    }

    @Override
    protected boolean hasMoreTreasures() {
        return mGameProgress.getFoundTreasures().size() < mGameData.getTreasureCount();
    }

    @Override
    protected void onTreasureChallengeFinished(GameProgress.TreasureStatus status) {
        updateGameUi();
        // The UI is refreshed first, so the bar, clue and pins show the new status in both
        // branches. For an online team that has finished, other teams may still be playing, so it
        // refreshes the teams instead of ending the game.
        if (getGameProgressStatus() == GameProgress.GameStatus.TEAM_FINISHED) {
            if (mGameData.isOffline()) {
                // the only team has found everything: the game is over
                endGame();
            } else {
                refreshTeams(null);
            }
        }
    }

    // ---- map ----

    private void onMapReady(GoogleMap map) {
        // If the game is not ready yet, onGameReady builds the map later.
        mMap = map;
        if (mGameReady) {
            initGameMap();
        }
    }

    private void initGameMap() {
        if (mTreasureOverlay != null) {
            return;
        }
        mTreasureOverlay = new PopupOverlay<>(this, mMap);
        mTeamOverlay = new TeamPositionOverlay(this, mMap, mTeams, mTeamId);
        // Only found-treasure pins reopen their treasure screen. Returning false for other markers
        // keeps the map's default marker handling.
        mMapFrag.setOnMarkerClickListener(marker -> {
            PopupOverlay.PinWithPopup pin = mTreasureOverlay.getPin(marker);
            if (pin instanceof FoundTreasurePin) {
                Treasure treasure = ((FoundTreasurePin) pin).getTreasure();
                setLastOpenTreasure(treasure);
                openTreasure(treasure);
                return true;
            }
            return false;
        });
        updateTreasurePins();
        // The initial bounds span every treasure location, not only those with pins. When there
        // are no pins, no initial bounds are set.
        if (mTreasureOverlay.size() > 0) {
            LatLngBounds.Builder bounds = LatLngBounds.builder();
            for (Treasure treasure : mGameData.getTreasures().values()) {
                bounds.include(Utils.toLatLng(treasure.getLocation()));
            }
            mMapFrag.setInitialLatLngBounds(bounds.build());
        }
    }

    /** Found treasures and the treasures no route leads to are shown; the others wait for their clue. */
    private void updateTreasurePins() {
        if (mTreasureOverlay == null) {
            return;
        }
        // The pins are rebuilt from scratch on each call, so a treasure that has just been found
        // changes from an isolated pin to a found pin.
        mTreasureOverlay.clearOverlays();
        for (Treasure treasure : mGameData.getTreasures().values()) {
            if (isTreasureFound(treasure)) {
                mTreasureOverlay.addOverlay(new FoundTreasurePin(treasure));
            } else if (mGameData.getIsolatedTreasures().contains(treasure)) {
                mTreasureOverlay.addOverlay(new IsolatedTreasurePin(treasure));
            }
        }
    }

    // ---- game UI ----

    private void updateGameUi() {
        // mGameProgress is null until a restore succeeds. Every status, team and reward callback
        // ends here, so this method is the single place where the game UI is redrawn.
        if (mGameProgress == null) {
            return;
        }
        mPlayerBar.updateGameProgress(mGameProgress);
        mPlayerBar.update(false);
        int potions = getInvisiblePotionNumber();
        // The elixir button shows only in online, running games when the reward item can be used,
        // and its label carries the potion count.
        boolean elixir = !mGameData.isOffline() && isGameRunning() && canUseRewardItem(EXT_NAME_ELIXIR_INVISIBLE);
        mBtnElixir.setVisibility(elixir ? View.VISIBLE : View.GONE);
        mBtnElixir.setText(getString(R.string.btn_elixir_invisible, potions));
        // Recomputed here, so the end-game button disappears for the organizer once the game stops
        // running.
        mBtnEndGame.setVisibility(isOrganizer() && isGameRunning() ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_chat).setVisibility(mGameData.isOffline() ? View.GONE : View.VISIBLE);
        updateClue();
        updateTreasurePins();
        // mScoreBoard is non-null only while the in-screen scoreboard overlay is shown.
        if (mScoreBoard != null) {
            mScoreBoard.setGameStatus(getGameProgressStatus());
            mScoreBoard.refreshTeamTotalScore(getScore(), mGameProgress);
            mScoreBoard.refreshTeamScoreBoard(mTeams);
            mScoreBoard.refreshCoupons(mGameProgress.getEarnedCoupons());
        }
    }

    /**
     * The start route's clue until a treasure is found; then the clue of the route from the last
     * found treasure to one not found yet; nothing once the team is done.
     */
    private void updateClue() {
        GameRoute route = null;
        // A clue is shown only while the game runs and the team's progress is GAME_IN_PROGRESS.
        if (isGameRunning() && getGameProgressStatus() == GameProgress.GameStatus.GAME_IN_PROGRESS) {
            List<GameProgress.TreasureStatus> found = new ArrayList<>(mGameProgress.getFoundTreasures());
            if (found.isEmpty()) {
                route = mGameData.getStartRoute();
            } else {
                // The last element of the found list is taken as the latest find. Its first route
                // leading to an unfound treasure wins. For example, if A's routes go to B (found)
                // and C (not found), C's clue is shown. If every target is found, there is no
                // clue.
                Treasure last = (Treasure) found.get(found.size() - 1).getTreasure();
                for (GameRoute r : last.getRoutes()) {
                    if (r.getToTreasure() != null && !isTreasureFound(r.getToTreasure())) {
                        route = r;
                        break;
                    }
                }
            }
        }
        if (route == null) {
            mClue.setVisibility(View.GONE);
            // Clearing the audio name makes clueAudioPath return null, so the player bar has
            // nothing to control.
            mClueAudio = null;
            return;
        }
        mClue.setVisibility(View.VISIBLE);
        mClueTitle.setText(route.getClueTitle());
        mClueSubtitle.setText(route.getClueSubtitle());
        mClueAudio = route.getClueAudio();
        loadClueAudio();
    }

    @Override
    protected void onTeamsUpdated() {
        if (mTeamOverlay != null) {
            // The team overlay exists only after initGameMap.
            mTeamOverlay.refreshTeamPostions();
        }
        updateGameUi();
    }

    @Override
    protected void onRewardItemNumberChanged() {
        updateGameUi();
    }

    @Override
    protected void onGameStatusChanged() {
        updateGameUi();
    }

    @Override
    protected void onGameGoingToFinish() {
        stopDetection();
        stopTeamUpdates();
    }

    @Override
    protected void onGameFinished() {
        stopDetection();
        stopTeamUpdates();
        updateGameUi();
    }

    @Override
    protected String getGameCode() {
        // Prefers the intent extra and falls back to the guide's game info. With neither, it
        // returns null.
        String code = getIntent().getStringExtra(EXTRA_GAME_CODE);
        if (code == null && mGuide.getGameInfo() != null) {
            code = mGuide.getGameInfo().invitationCode;
        }
        return code;
    }

    @Override
    protected String getOpenScoreboardUrl() {
        return LfyMaster.getInstance().getGameManager().getScoreboardUrl(getGameCode(), mTeamId, getGameLocale());
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Dialogs for the legacy showDialog ids. The winner line is added only for online games
        // when a non-blank winner is known.
        if (id == R.id.dialog_waiting_finishing) {
            return new MaterialAlertDialogBuilder(this)
                    .setMessage(R.string.dialog_message_waiting_finishing)
                    .create();
        } else if (id == R.id.dialog_game_finished) {
            CharSequence message = getGameOverMessage(mGameData);
            String winner = getWinner();
            if (!mGameData.isOffline() && StringUtils.isNotBlank(winner)) {
                message = getString(R.string.dialog_message_winner, winner) + "\n" + message;
            }
            return new MaterialAlertDialogBuilder(this)
                    .setTitle(getGameOverTitle(mGameData))
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .setNeutralButton(R.string.btn_scoreboard, (dialog, which) -> showScoreboard())
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void showScoreboard() {
        if (mGameProgress == null) {
            return;
        }
        // Online games that use the online scoreboard open ScoreboardActivity. Otherwise the
        // ScoreBoard view is shown in the overlay, marked as final once progress is no longer
        // GAME_IN_PROGRESS.
        if (mGameData.useOnlineScoreboard() && !mGameData.isOffline()) {
            startActivity(ScoreboardActivity.getIntent(this, getGameCode(), mGameData.getTitle(), getGameLocale(),
                    mGameData.useTimer(), mGameProgress.getGameFinishTime(), mMyTeam));
            return;
        }
        hideOverlay();
        mScoreBoard = new ScoreBoard(this, mGameProgress, mMyTeam,
                getGameProgressStatus() != GameProgress.GameStatus.GAME_IN_PROGRESS);
        mScoreBoard.setOnCloseListener(v -> hideOverlay());
        showOverlay(mScoreBoard);
        // mScoreBoard is set by now, so updateGameUi fills it with the current scores, teams and
        // coupons.
        updateGameUi();
    }

    /** The team chat: the server's chat page for this player. */
    private void showChat() {
        if (mGameProgress == null || mGameData.isOffline()) {
            return;
        }
        hideOverlay();
        // A new ChatView is built on each open. The hideOverlay call just before destroys any
        // previous one.
        mChatView = new ChatView(this);
        mChatView.setOnCloseListener(v -> hideOverlay());
        mChatView.refresh(LfyMaster.getInstance().getGameManager().getChatPageUrl(getGameCode(), mPlayerId, getGameLocale()));
        showOverlay(mChatView);
    }

    /**
     * The callers clear the overlay first, so it holds one view at a time.
     */
    private void showOverlay(View view) {
        mOverlayContainer.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mOverlayContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Nulling mScoreBoard stops updateGameUi from refreshing a board that is no longer shown. The
     * chat view is destroyed, not just removed.
     */
    private void hideOverlay() {
        mOverlayContainer.removeAllViews();
        mOverlayContainer.setVisibility(View.GONE);
        mScoreBoard = null;
        if (mChatView != null) {
            mChatView.destroy();
            mChatView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open scoreboard or chat before it leaves the screen.
        if (mOverlayContainer.getVisibility() == View.VISIBLE) {
            hideOverlay();
            return;
        }
        super.onBackPressed();
    }

    private void useElixir() {
        // The check is repeated because the button's visibility only reflects the last
        // updateGameUi.
        if (canUseRewardItem(EXT_NAME_ELIXIR_INVISIBLE)) {
            hideMyPosition();
        }
    }

    private void confirmEndGame() {
        // Only organizers see the button, and only while the game runs.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.btn_end_game)
                .setMessage(R.string.dialog_message_end_game)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    endGame();
                    // the finish is reported first, so the next answer carries the game's status
                    refreshTeamsNow();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ---- server updates ----

    private void startTeamUpdates() {
        // Offline games have no server; an existing poll is not started again.
        if (mGameData.isOffline() || mTeamUpdates != null) {
            return;
        }
        // concatMapMaybe waits for each request to end before it handles the next tick. A failed
        // request completes empty, so polling goes on. For example, a request that takes 15
        // seconds delays the next one until it returns.
        mTeamUpdates = Observable.interval(0, POSITION_UPDATE_SECONDS, TimeUnit.SECONDS)
                .concatMapMaybe(tick -> teamsRequest().onErrorComplete())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTeamsInfo, e -> Log.e(TAG, "team updates failed", e));
    }

    /**
     * A one-off request outside the poll. It is kept in mSubscriptions so onDestroy can dispose
     * it.
     */
    private void refreshTeamsNow() {
        if (mGameData.isOffline()) {
            return;
        }
        mSubscriptions.add(teamsRequest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTeamsInfo, e -> Log.e(TAG, "team update failed", e)));
    }

    /** The position goes with the update once there is one; before, the teams are only read. */
    private Maybe<PListDict> teamsRequest() {
        // Once a fix exists, each request also reports the team's score and last position.
        LfyMaster.LfyGameManager manager = LfyMaster.getInstance().getGameManager();
        if (mLastPosition != null) {
            return manager.sendPositionUpdate(mGameInstanceId, mTeamId, mPlayerId, getScore(), mLastPosition, 0);
        }
        return manager.getTeamsInfo(mGameInstanceId, mTeamId);
    }

    /**
     * Answers that arrive before progress exists, or while the screen is finishing, are dropped.
     */
    private void onTeamsInfo(PListDict dict) {
        if (mGameProgress != null && !isFinishing()) {
            refreshTeams(dict);
        }
    }

    private void stopTeamUpdates() {
        if (mTeamUpdates != null) {
            mTeamUpdates.dispose();
            mTeamUpdates = null;
        }
    }

    // ---- player bar: the clue's audio ----

    private String clueAudioPath() {
        // Resolves the clue file among the guide's files and returns it only when it exists as a
        // regular file; otherwise it returns null.
        File audio = mClueAudio == null ? null : LfyResource.getGuideFiles(getGameId(), getGameLocale(), mClueAudio);
        return audio != null && audio.isFile() ? audio.getAbsolutePath() : null;
    }

    private boolean isClueAudioLoaded() {
        String path = clueAudioPath();
        // The audio player is shared with other screens, so the bar acts on it only when its
        // current URI equals this clue's path, compared without case.
        return path != null && path.equalsIgnoreCase(AudioPlayer.getInstance(this).getCurrentUri());
    }

    /**
     * Loads the clue's audio without starting it, so the bar's play button can; only while this
     * screen is in front, as the treasure screen shares the player.
     */
    private void loadClueAudio() {
        String path = clueAudioPath();
        if (mInFront && path != null && !isClueAudioLoaded()) {
            mAudioCompleted = false;
            // The completion listener records the end for isCompleted and tells the bar.
            AudioPlayer.getInstance(this).playAudio(path, false, false, (MediaPlayer mp) -> {
                mAudioCompleted = true;
                mPlayerBar.onComplete();
            });
        }
    }

    @Override
    public void start() {
        // Plays only the loaded clue and clears the completed flag so the bar shows playback
        // again.
        if (isClueAudioLoaded()) {
            mAudioCompleted = false;
            AudioPlayer.getInstance(this).start();
        }
    }

    @Override
    public void pause() {
        AudioPlayer.getInstance(this).pause();
    }

    @Override
    public int getDuration() {
        // A player in the wrong state throws IllegalStateException, which is reported as 0.
        // isPrepared relies on this, because it treats any positive duration as prepared.
        try {
            return isClueAudioLoaded() ? AudioPlayer.getInstance(this).getDuration() : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    @Override
    public int getCurrentPosition() {
        try {
            return isClueAudioLoaded() ? AudioPlayer.getInstance(this).getCurrentPosition() : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    @Override
    public void seekTo(int position) {
        AudioPlayer.getInstance(this).seekTo(position);
    }

    @Override
    public boolean isPlaying() {
        // The player's canPause is used as the sign that the clue is playing.
        return isClueAudioLoaded() && AudioPlayer.getInstance(this).canPause();
    }

    @Override
    public boolean isPrepared() {
        return getDuration() > 0;
    }

    @Override
    public boolean isCompleted() {
        return mAudioCompleted;
    }

    /**
     * Full screen and previous/next have no effect on this screen's single clue, so these
     * overrides do nothing.
     */
    @Override
    public boolean isFullscreen() {
        return false;
    }

    @Override
    public void toggleFullscreen() {
    }

    @Override
    public void onPreviousClicked() {
    }

    @Override
    public void onNextClicked() {
    }

    @Override
    public void onChallengeClicked() {
        // Challenges belong to the treasure opened last; with none, the click does nothing.
        if (getLastOpenTreasure() != null) {
            startChallengeForTreasure();
        }
    }

    /** Opens the treasure found last again. */
    @Override
    public void showContent() {
        // The instanceof check also rules out a null last treasure.
        if (getLastOpenTreasure() instanceof Treasure) {
            openTreasure((Treasure) getLastOpenTreasure());
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mInFront is set before updateGameUi so that updateClue's loadClueAudio can load the
        // clue, for example when coming back from the treasure screen.
        mInFront = true;
        if (mGameReady) {
            updateGameUi();
        }
    }

    @Override
    protected void onPause() {
        mInFront = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Disposing the composite ends the event-bus streams and any one-off request. Detection
        // and polling are stopped separately, and the shared audio player is destroyed only when
        // the screen is finishing, not when it is recreated.
        mSubscriptions.dispose();
        if (mChatView != null) {
            mChatView.destroy();
        }
        stopDetection();
        stopTeamUpdates();
        if (isFinishing()) {
            AudioPlayer.destroyPlayer();
        }
        super.onDestroy();
    }
}
