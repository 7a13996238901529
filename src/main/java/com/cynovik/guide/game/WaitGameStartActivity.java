/*
 * Lobby screen shown before a treasure hunt starts. onCreate resolves the guide from the intent
 * and takes the nickname and email from stored settings or from a NicknameDialog. It then goes
 * through the permissions dispatcher, which calls startGame once location permission is held.
 * Offline guides launch TreasureHuntActivity at once, while online guides attach a
 * WaitGameStartFragment whose callbacks (refreshLog, teamJoined, gameStarted, rejoinGame,
 * joinError) fill the team list and build mStartGameIntent. That intent is launched immediately if
 * this device asked to start the game, or on the next tap of the start button otherwise.
 */
package com.cynovik.guide.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.NetworkErrorDialog;
import com.cynovik.guide.fragment.NicknameDialog;
import com.cynovik.guide.fragment.WaitGameStartFragment;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.util.Log;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.game.Game;
import com.cynovik.sdk.core.model.game.Team;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.apache.commons.lang3.StringUtils;

public class WaitGameStartActivity extends BaseNavUpActivity implements NicknameDialog.NicknameCallback, WaitGameStartFragment.WaitGameStartCallback {
    private static final String TAG = WaitGameStartActivity.class.getSimpleName();
    private static final String PLIST_KEY_TEAM_ID = "id";
    private static final String PLIST_KEY_TEAM_NAME = "name";


    /**
     * Puts the guide id and locale code into the extras that onCreate reads back to find the guide
     * and its locale.
     */
    public static void startSelf(Activity activity, LfyCatalogItem guide, LfyCatalogItem.LocaleResource locale) {
        Intent intent = new Intent(activity, WaitGameStartActivity.class);
        intent.putExtra("com.cynovik.treasurehunt.GAME_ID", guide.getId());
        intent.putExtra("com.cynovik.treasurehunt.GAME_LOCALE", locale.getLocaleCode());
        activity.startActivity(intent);
    }


    @Override
    protected void navUpInternal() {
        finish();
    }

    LfyCatalogItem mGuide;
    String mPlayerId;
    String mTeamId;
    String mNickName;
    String mEmail;
    WaitGameStartFragment mWaitGameFrag;

    LfyCatalogItem.LocaleResource mLocale;

    boolean mPlayingSolo;

    /**
     * Starts true so that an error arriving before the first onResume is deferred rather than
     * shown over a screen that is not yet visible.
     */
    boolean mPaused = true;
    /**
     * Set by networkError while paused; onResume replays it.
     */
    boolean mShowJoinError = false;
    /**
     * Becomes non-null once gameStarted or rejoinGame has built the TreasureHuntActivity intent;
     * from then on the start button launches it instead of sending a start request.
     */
    private Intent mStartGameIntent = null;
    /**
     * True once this device has sent the start request; gameStarted and rejoinGame then launch the
     * game directly instead of waiting for a tap. networkError clears it.
     */
    private boolean mGameStarted = false;
    private TextView mTitleBarHint;
    private TextView mBtnStartGame;

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGuide = LfyMaster.getInstance().getCatalogManager()
                .findGuideById(getIntent().getStringExtra("com.cynovik.treasurehunt.GAME_ID"));
        // An id that matches no guide in the catalog leaves nothing to show, so the screen closes.
        if (mGuide == null) {
            finish();
            return;
        }
        mLocale = mGuide.getLocale(getIntent().getStringExtra("com.cynovik.treasurehunt.GAME_LOCALE"));

        // Online play reads the invitation code and game instance id from the game info throughout
        // this class, so an online guide without it cannot continue.
        if (!mGuide.isOffline() && mGuide.getGameInfo() == null) {
            finish();
            return;
        }

        setContentView(R.layout.wait_game_start);
        setTitle(R.string.get_ready);

        mTitleBarHint = findViewById(R.id.title_bar_hint);

        ListView joinedTeams = findViewById(R.id.joined_teams);
        joinedTeams.setAdapter(mAdapter);

        mBtnStartGame = findViewById(R.id.start_game_instance);
        // The click has two modes: launch a game intent that is already prepared, or ask the
        // server to start the game instance and wait for the fragment's polling to report it.
        mBtnStartGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mStartGameIntent != null) {
                    startActivity(mStartGameIntent);
                    finish();
                }
                else {
                    // UI changes
                    setTitle(R.string.title_starting_game);
                    mTitleBarHint.setText(R.string.hint_starting_game);

                    // request
                    LfyMaster.getInstance().getGameManager()
                            .startGameInstance(mGuide.getGameInfo().gameInstanceId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(d -> {
                                // Polling stays suspended while the start request runs. On failure
                                // polling resumes, the button is re-enabled and networkError resets
                                // mGameStarted.
                                mWaitGameFrag.suspendPulling();
                                mBtnStartGame.setEnabled(false);
                                mBtnStartGame.setText(R.string.title_starting_game);
                                mGameStarted = true;
                            })
                            .subscribe(statusCode -> mWaitGameFrag.resumePulling(), e -> {
                                mWaitGameFrag.resumePulling();
                                mBtnStartGame.setEnabled(true);
                                networkError();
                            });
                }
            }
        });

        // Offline guides have no invitation code, so the stored team name is keyed by the guide id
        // as a string; online guides key both name and email by the invitation code.
        if (mGuide.isOffline()) {
            mTitleBarHint.setVisibility(View.GONE);
            findViewById(R.id.invitation_code_container).setVisibility(View.GONE);
            findViewById(R.id.title_joined_teams).setVisibility(View.GONE);
            mNickName = Settings.getInstance().getTeamNameForCode(String.valueOf(mGuide.getId()));
        }
        else {
            String code = mGuide.getGameInfo().invitationCode;
            TextView invitationCode = findViewById(R.id.invitation_code);
            invitationCode.setText(HtmlCompat.fromHtml(getString(R.string.invitation_code_text, code), 0));
            mNickName = Settings.getInstance().getTeamNameForCode(code);
            mEmail = Settings.getInstance().getTeamEmailForCode(code);
        }

        // Per-code values are kept only if the name is present and, for guides that need login,
        // the email too; otherwise the global nickname and email are loaded instead. The dialog is
        // skipped only when the build flag allows it and both global values are non-blank, even
        // where no email is needed.
        if (StringUtils.isBlank(mNickName) || (shouldAskForEmail() && (StringUtils.isBlank(mEmail)))) {
            mNickName = Settings.getInstance().getNickName();
            mEmail = Settings.getInstance().getEmail();
            if (!BuildConfig.SHOW_NICK_NAME_DIALOG && StringUtils.isNotBlank(mNickName) && StringUtils.isNotBlank(mEmail)) {
                onEnterNickName(null, mNickName, mEmail, false);
            }
            else {
                new NicknameDialog().show(getSupportFragmentManager(), "nickname_dialog");
            }

        }
        else {
            // Stored per-code values are enough, so the dialog is skipped and the flow goes
            // straight to the permission check.
            onEnterNickName(null, mNickName, mEmail, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        // joinError(null) either rejoins with the team saved for this code or, if none is saved,
        // calls networkError, which now shows its dialog because mPaused has just been cleared.
        if (mShowJoinError) {
            joinError(null);
            mShowJoinError = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
        // Drops any earlier pending flag, so only an error that arrives after this pause is
        // replayed on the next resume.
        mShowJoinError = false;
    }

    /**
     * List adapter over mJoinedTeams; the team id doubles as the stable item id.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mJoinedTeams.size();
        }

        @Override
        public Object getItem(int position) {
            return mJoinedTeams.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mJoinedTeams.get(position).first;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(WaitGameStartActivity.this).inflate(R.layout.layout_wait_team_item, parent, false);
            }

            TextView textView = (TextView) convertView;
            textView.setText(mJoinedTeams.get(position).second);
            // team icon colour cycles through six drawable levels
            Drawable icon = textView.getCompoundDrawables()[0];
            // Example: team id 1 gives level 0, id 6 gives level 5 and id 7 wraps back to level 0.
            icon.setLevel((mJoinedTeams.get(position).first - 1) % 6);

            return convertView;
        }
    };

    /**
     * Mirrors the ids in mJoinedTeams for fast membership checks; addLog updates both together so
     * they stay in step.
     */
    private HashSet<Integer> mJoinedTeamIds = new HashSet<>(10);
    private ArrayList<Pair<Integer, String>> mJoinedTeams = new ArrayList<>(10);

    /**
     * Adds without checking for duplicates; refreshLog checks mJoinedTeamIds before calling.
     */
    private void addLog(String teamName, Integer id) {
        mJoinedTeamIds.add(id);
        mJoinedTeams.add(new Pair<>(id, teamName));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Merges the server's team list into the local one and then updates the start button for the
     * organizer flag. Ids are parsed with Integer.decode, so hex or leading-zero forms are
     * accepted and a non-numeric id throws. Example: with ids {1, 2} known and a list of 1, 2, 3,
     * only team 3 is added. Teams missing from the list are never removed.
     */
    @Override
    public void refreshLog(PListArray teams, boolean isOrganizer) {
        int newSize = teams.size();
        // When the count matches the number of known ids, the list is treated as unchanged and not
        // scanned.
        if (newSize != mJoinedTeamIds.size()) {
            for (int i = 0; i < newSize; i++) {
                PListDict teamsDict = (PListDict) teams.get(i);
                Integer key = Integer.decode(teamsDict.getConfiguration(PLIST_KEY_TEAM_ID).getValue());
                String value = teamsDict.getConfiguration(PLIST_KEY_TEAM_NAME).getValue();
                if (!mJoinedTeamIds.contains(key)) {
                    addLog(value, key);
                }
            }
        }

        enableStartButton(isOrganizer);
    }

    /**
     * INVISIBLE rather than GONE hides the button from non-organizers while keeping its place in
     * the layout.
     */
    private void enableStartButton(boolean showBtn) {
        mTitleBarHint.setText(showBtn ? R.string.title_bar_hint_organizer : R.string.title_bar_hint_player);
        mBtnStartGame.setVisibility(showBtn ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Recovers from a join failure using the team saved in settings for this invitation code by
     * gameStarted; the throwable is ignored. With no saved team it falls back to the network error
     * path. Otherwise it rebuilds a one-team map named with the current nickname and rejoins with
     * score 0, an empty status and zero times.
     */
    @Override
    public void joinError(Throwable throwable) {
        Settings.GameInstanceTeam team = Settings.getInstance().getGameInstanceTeam(mGuide.getGameInfo().invitationCode);
        if (team == null) {
            networkError();
            return;
        }

        HashMap<String, Team> joinedTeams = new HashMap<>();
        Team currTeam = new Team(team.teamId, mNickName, team.playingSolo);
        joinedTeams.put(team.teamId, currTeam);
        rejoinGame(joinedTeams, team.teamId, team.playerId,
                0, team.isOrganizer, "", 0, 0);
    }

    /**
     * Clearing mGameStarted stops a later gameStarted or rejoinGame from launching the game
     * without a tap. While paused, the dialog is deferred to onResume.
     */
    private void networkError() {
        mGameStarted = false;
        if (mPaused) {
            mShowJoinError = true;
        }
        else {
            NetworkErrorDialog.newInstance(true).
                    setNoNetworkErrorMessage(R.string.dialog_no_network_general_error_message).
                    show(getSupportFragmentManager(), "error_dialog");
        }
    }

    @Override
    public void gameStarted(String status, PListArray teams, long startTime, int gameDuration) {
        if (status != null && status.equals("ONGOING") && mStartGameIntent == null) {
            Intent intent = new Intent(this, TreasureHuntActivity.class);
            intent.putExtra("com.cynovik.treasurehunt.GAME_ID", mGuide.getId());
            String code = mGuide.getGameInfo().invitationCode;
            intent.putExtra("com.cynovik.treasurehunt.GAME_CODE", code);
            intent.putExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID", mGuide.getGameInfo().gameInstanceId);
            intent.putExtra("com.cynovik.treasurehunt.GAME_LOCALE", mLocale.getLocaleCode());
            intent.putExtra("com.cynovik.treasurehunt.USER_TEAM_ID", mTeamId);
            intent.putExtra("com.cynovik.treasurehunt.USER_PLAYER_ID", mPlayerId);
            intent.putExtra("com.cynovik.treasurehunt.JOINED_TEAMS", Game.getTeams(teams));
            // Organizer status is not passed in here, so it is read from the button visibility
            // last set by enableStartButton from refreshLog.
            boolean isOrganizer = mBtnStartGame.getVisibility() == View.VISIBLE;
            intent.putExtra("com.cynovik.treasurehunt.IS_ORGANIZER", isOrganizer);
            Settings.getInstance().saveGameInstanceTeam(code,
                    new Settings.GameInstanceTeam(mTeamId, mPlayerId, isOrganizer, mPlayingSolo));
            // Logs the previous value, which is null on this path because the branch requires it.
            Log.i(TAG, "gameStarted: " + mStartGameIntent);
            mStartGameIntent = intent;
            // If this device sent the start request, the game opens now; otherwise the button is
            // shown so the player enters with a tap.
            if (mGameStarted) {
                startActivity(intent);
                finish();
            }
            else {
                enableStartButton(true);
            }
        }
        else if (mStartGameIntent != null){
            enableStartButton(true);
        }
    }

    /**
     * NicknameCallback
     */
	@Override
    public String getNickName() {
        // Values below prefill and configure NicknameDialog.
        return mNickName;
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    @Override
    public String getDisclaimer(NicknameDialog dialog) {
        return mLocale.getLoginDisclaimer();
    }

	@Override
    public boolean shouldAskForEmail() {
        return mGuide.needsLogin();
    }

    /**
     * Once a team name is stored for this invitation code, the nickname cannot be changed; offline
     * guides never lock it.
     */
    @Override
    public boolean shouldDisableNickname() {
        return !mGuide.isOffline() && StringUtils.isNotBlank(Settings.getInstance().getTeamNameForCode(mGuide.getGameInfo().invitationCode));
    }

    /**
     * The solo option is offered for online guides only.
     */
    @Override
    public boolean canPlaySolo() {
        return !mGuide.isOffline();
    }

    @Override
    public void onCancel(NicknameDialog dialog) {
        finish();
    }

    @Override
    public void onEnterNickName(final NicknameDialog dialog, String nickName, String email, boolean playingSolo) {
        mNickName = nickName;
        mEmail = email;
        mPlayingSolo = playingSolo;
        if (mGuide.isOffline()) {
            Settings.getInstance().setTeamNameForCode(String.valueOf(mGuide.getId()), mNickName);
        }
        else {
            Settings.getInstance().setTeamNameForCode(mGuide.getGameInfo().invitationCode, mNickName);
            Settings.getInstance().setTeamEmailForCode(mGuide.getGameInfo().invitationCode, mEmail);
        }
        WaitGameStartActivityPermissionsDispatcher.startGameWithPermissionCheck(this);
    }

    /**
     * Records this device's own team and player ids, which the game intents built later carry, and
     * adds the team to the list. A non-numeric team id makes Integer.decode throw.
     */
    @Override
    public void teamJoined(String teamId, String teamName, String playerId) {
        if (mGuide != null && mGuide.getGameInfo() != null) {
            EventUtil.logGameJoined(this, mGuide.getGameInfo().invitationCode,
                    EventUtil.GuideType.OUTDOOR, teamName, true, null);
        }
        mTeamId = teamId;
        mPlayerId = playerId;
        addLog(teamName, Integer.decode(teamId));
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void rejoinGame(PListArray teams, String teamId, String playerId, int userTeamScore, boolean isOrganizer,
                           String gameStatus, long userTeamStartTime, int userTeamGameDuration,
                           long gameInstanceStartTime, int gameInstanceDuration) {
        // The instance start time and duration are accepted but not passed on; only the per-team
        // values reach the intent.
        HashMap<String, Team> rejoinTeams = Game.getTeams(teams);
        rejoinGame(rejoinTeams, teamId, playerId, userTeamScore, isOrganizer, gameStatus, userTeamStartTime, userTeamGameDuration);
    }

    /**
     * Builds the intent for joining a game already in progress, with score, status and per-team
     * timing. Launching follows the same rule as gameStarted: immediately if this device sent the
     * start request, otherwise after a tap. Here the button is shown without changing the hint
     * text.
     */
    private void rejoinGame(HashMap<String, Team> rejoinTeams, String teamId, String playerId, int userTeamScore,
                            boolean isOrganizer, String gameStatus, long userTeamStartTime, int userTeamGameDuration) {
        Intent intent = new Intent(this, TreasureHuntActivity.class);
        intent.putExtra("com.cynovik.treasurehunt.GAME_ID", mGuide.getId());
        intent.putExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID", mGuide.getGameInfo().gameInstanceId);
        intent.putExtra("com.cynovik.treasurehunt.GAME_CODE", mGuide.getGameInfo().invitationCode);
        intent.putExtra("com.cynovik.treasurehunt.GAME_LOCALE", mLocale.getLocaleCode());
        intent.putExtra("com.cynovik.treasurehunt.USER_TEAM_ID", teamId);
        intent.putExtra("com.cynovik.treasurehunt.USER_PLAYER_ID", playerId);
        intent.putExtra("com.cynovik.treasurehunt.JOINED_TEAMS", rejoinTeams);
        intent.putExtra("com.cynovik.treasurehunt.IS_ORGANIZER", isOrganizer);
        intent.putExtra("com.cynovik.treasurehunt.USER_TEAM_SCORE", userTeamScore);
        intent.putExtra("com.cynovik.treasurehunt.GAME_STATUS", gameStatus);
        intent.putExtra("com.cynovik.treasurehunt.USER_TEAM_START_TIME", userTeamStartTime);
        intent.putExtra("com.cynovik.treasurehunt.USER_TEAM_GAME_DURATION", userTeamGameDuration);

        // Result code 1 is set before the screen may finish, as in the offline path of startGame.
        setResult(1);

        Log.i(TAG, "rejoinGame: " + mStartGameIntent);
        mStartGameIntent = intent;

        if (mGameStarted) {
            startActivity(intent);
            finish();
        }
        else {
            mBtnStartGame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the permissions dispatcher once location permission is held. Offline guides launch
     * at once as team "0" with organizer rights and close this screen. Online guides add the
     * fragment that joins the game and polls its state.
     */
    void startGame() {
        if (mGuide.isOffline()) {
            Intent intent = new Intent(this, TreasureHuntActivity.class);
            intent.putExtra("com.cynovik.treasurehunt.GAME_ID", mGuide.getId());
            intent.putExtra("com.cynovik.treasurehunt.GAME_LOCALE", mLocale.getLocaleCode());
            intent.putExtra("com.cynovik.treasurehunt.USER_TEAM_ID", "0");
            intent.putExtra("com.cynovik.treasurehunt.IS_ORGANIZER", true);
            startActivity(intent);
            setResult(1);
            finish();
        }
        else {
            mWaitGameFrag = WaitGameStartFragment.getInstance(mGuide.getId(), mNickName, mEmail, Settings.getInstance().getMetadata(), mPlayingSolo, 0, null);
            // commitAllowingStateLoss lets the fragment be added even when this runs after the
            // activity state was saved, where commit would throw.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mWaitGameFrag).commitAllowingStateLoss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to the dispatcher
        WaitGameStartActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    void onLocationPermissionDenied() {
        showLocationPermissionDialog(false);
    }

    void onLocationPermissionNeverAsk() {
        showLocationPermissionDialog(true);
    }

    /**
     * With neverAsk, the system will no longer show the prompt, so OK opens this app's settings
     * page and closes the screen; otherwise OK requests permission again. Cancel closes the screen
     * in either case.
     */
    void showLocationPermissionDialog(boolean neverAsk) {
        new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.dialog_title_permission_required, null)
                .message(R.string.dialog_message_location_needed, null, null)
                .positiveButton(R.string.ok, null, new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog dialog) {
                        if (neverAsk) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The flag lets the settings screen open in its own task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.fromParts("package", LfyMaster.getInstance().getPackageName(), null));
                            startActivity(intent);
                            finish();
                        }
                        else {
                            WaitGameStartActivityPermissionsDispatcher.startGameWithPermissionCheck(WaitGameStartActivity.this);
                        }
                        return null;
                    }
                })
                .negativeButton(R.string.cancel, null, new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog dialog) {
                        finish();
                        return null;
                    }
                })
                .show();
    }
}
