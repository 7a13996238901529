/*
 * Runs one team's session of a treasure-hunt game and is meant to be extended by concrete game
 * screens. restoreGame loads saved teams and progress and must succeed before the rest is used,
 * since the other methods read the game, team and progress it sets. Found treasures open challenge
 * screens one at a time; their results come back over the EventBus and are recorded in
 * GameProgress. For online games, results and finish events are queued with
 * PersistedRequestsManager. Every progress change is written to the game's SharedPreferences. When
 * the game ends, the winner is computed and a delayed Handler message shows the finished dialog
 * once pending server calls are done.
 */
package com.cynovik.guide.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.game.challenge.ChallengeBase;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.manager.PersistedRequestsManager;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;
import com.cynovik.guide.util.Utils;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.GameInterface;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.game.Challenge;
import com.cynovik.sdk.core.model.game.ChallengeStation;
import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.model.game.Team;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;

import java.io.File;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply the map or indoor UI through the abstract hooks. This class owns the challenge
 * sequencing, the persistence and the game-finish flow.
 */
@SuppressLint("HandlerLeak")
public abstract class GameBaseActivity extends AppCompatActivity {
    private static final String TAG = "GameBaseActivity";

    private static final String PREF_KEY_TEAMS = "PREF_KEY_TEAMS";
    private static final String PREF_KEY_TEAM_ID = "PREF_KEY_TEAM_ID";
    private static final String PREF_KEY_PLAYER_ID = "PREF_KEY_PLAYER_ID";
    private static final String PREF_KEY_GAME_STATUS = "PREF_KEY_GAME_STATUS";
    private static final String PREF_KEY_IS_ORGANIZER = "PREF_KEY_IS_ORGANIZER";

    private static final String STATUS_CODE_FINISHED = "FINISHED";

    public static final String EXT_NAME_ELIXIR_INVISIBLE = "elixir_invisible";

    private static final TypeReference<Map<String, Team>> teamMapType = new TypeReference<Map<String, Team>>(){};

    public enum GameStatus {
        PLAYING,
        CHALLENGING,
        OTHER,
        FINISHED
    }

    /**
     * Holds only in-flight direct server calls. GameProgressObserver removes each call when it
     * ends, so size() counts pending requests, and the finish handler waits for that count to
     * reach zero.
     */
    private CompositeDisposable mServerRequests = new CompositeDisposable();

    private GameInterface mGame;

    protected Map<String, Team> mTeams;

    protected int mGameInstanceId;
    private String mGameId;

    private String mGameLocale;

    protected Team mMyTeam;
    protected String mTeamId;
    protected String mPlayerId;

    private LfyMaster.LfyGameManager mGameManager;

    private boolean mIsOrganizer = false;

    /**
     * Index into the challenges of mLastOpenTreasure for the screen currently shown or being
     * recorded. A value of -1 means no challenge sequence is active, and challengeFinished then
     * records nothing.
     */
    private int mNextChallenge = -1;

    /**
     * Built only by restoreGame. Until then it is null, and most methods below would fail if
     * called.
     */
    protected GameProgress mGameProgress;
    /**
     * The station whose challenges are being played. It is set by setLastOpenTreasure or restored
     * from the saved progress.
     */
    private ChallengeStation mLastOpenTreasure;

    private static final String PLIST_KEY_TEAMS_INFO = "teams_info";
    private static final String PLIST_KEY_STATUS_CODE = "status_code";

    private static final int MESSAGE_FINISH_GAME = 0x03;
    /**
     * Lets the team-finished dialog in refreshTeams appear only once after each teamFinished call.
     */
    private boolean mShowTeamFinishedShare = true;

    /**
     * Screen-level state, separate from GameProgress.GameStatus. It is CHALLENGING while a
     * treasure's challenges are open, PLAYING otherwise, and FINISHED once the finish dialog has
     * been shown.
     */
    private GameStatus mGameStatus = GameStatus.OTHER;
    /**
     * Tracks whether the activity is in the foreground, so coupon screens are only launched then
     * and otherwise queued.
     */
    private boolean mResumed = false;

    /**
     * The event listener is only subscribed in restoreGame after mGameProgress is set, so a
     * non-null progress is used as the sign that there is a subscription to dispose and state to
     * save.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!mServerRequests.isDisposed()) {
            mServerRequests.dispose();
        }

        if (mGameProgress != null) {
            mEventListener.dispose();
            storeProgress();
        }
    }

    /**
     * Writes the progress plus team data into preferences keyed by the instance id.
     * restoreGameFromPref reads back exactly these keys. The status is stored as FINISHED only for
     * GAME_OVER; a team that has merely finished is saved as ongoing.
     */
    private void storeProgress() {
        SharedPreferences prefs = Settings.getGameProcessPref(this, String.valueOf(mGameInstanceId));
        SharedPreferences.Editor editor = prefs.edit();
        mGameProgress.storeProgress(editor);

        editor.putBoolean(PREF_KEY_IS_ORGANIZER, mIsOrganizer);
        editor.putString(PREF_KEY_TEAMS, JSON.toJSONString(mTeams));
        editor.putString(PREF_KEY_GAME_STATUS, mGameProgress.getGameStatus() == GameProgress.GameStatus.GAME_OVER ? STATUS_CODE_FINISHED : "ONGOING");
        editor.putString(PREF_KEY_TEAM_ID, mTeamId);
        editor.putString(PREF_KEY_PLAYER_ID, mPlayerId);
        editor.apply();

    }

    @Override
    protected void attachBaseContext(final Context newBase) {
        super.attachBaseContext(GuideApp.localeManager.setLocale(newBase));
    }

    /**
     * Returns null both when nothing was saved and when the stored JSON cannot be parsed into a
     * map of team id to Team.
     */
    public Map<String, Team> restoreTeams(final int gameInstanceId) {
        SharedPreferences prefs = Settings.getGameProcessPref(GameBaseActivity.this, String.valueOf(gameInstanceId));
        String teamsJson = prefs.getString(PREF_KEY_TEAMS, null);
        Map<String, Team> teams = null;
        if (null != teamsJson) {
            try {
                teams = JSON.parseObject(teamsJson, teamMapType);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return teams;
    }

    /**
     * Fails, returning false, if there are no saved teams or if the saved team id is missing or
     * not among them. A missing organizer flag defaults to true, and a missing status to ongoing.
     */
    protected boolean restoreGameFromPref(final GameInterface game, final int gameInstanceId) {
        Map<String, Team> teams = restoreTeams(gameInstanceId);
        if (null == teams) {
            return false;
        }
        SharedPreferences prefs = Settings.getGameProcessPref(GameBaseActivity.this, String.valueOf(gameInstanceId));
        String teamId = prefs.getString(PREF_KEY_TEAM_ID, null);
        String playerId = prefs.getString(PREF_KEY_PLAYER_ID, null);
        Team mine;
        if (null != teamId && teams.containsKey(teamId)) {
            mine = teams.get(teamId);
        } else {
            return false;
        }
        game.updateTeams(teams);
        return restoreGame(game, gameInstanceId, prefs.getString(PREF_KEY_GAME_STATUS, "ONGOING"), teamId, playerId,
                prefs.getBoolean(PREF_KEY_IS_ORGANIZER, true),
                mine.getEarnedScore(), mine.getStartTime(), mine.getDuration());
    }

    /**
     * Sets the identity fields before any check, so they change even when false is returned. For
     * online games, the passed score, start time and duration overwrite the team's values; offline
     * games keep the team data from the game itself.
     */
    protected boolean restoreGame(final GameInterface game, final int gameInstanceId, final String status,
                                  String teamId, String playerId, boolean isOrganizer,
                                  int earnedScore, long teamStartTime, int teamDuration) {
        mGameManager = LfyMaster.getInstance().getGameManager();

        mTeamId = teamId;
        mPlayerId = playerId;
        mIsOrganizer = isOrganizer;

        // An online game needs a real instance id, and every game needs a team id.
        if ((gameInstanceId == 0 && !game.isOffline()) || mTeamId == null) {
            return false;
        }

        mGameId = game.getId();
        mGameLocale = game.getLocale();
        // Offline games have no server instance, so the game id must be a numeric string and
        // serves as the preferences key. For example, game id "42" gives instance id 42.
        mGameInstanceId = game.isOffline() ? Integer.parseInt(mGameId) : gameInstanceId;

        mGame = game;
        mTeams = game.getTeams();
        mMyTeam = mTeams.get(mTeamId);

        if (!mGame.isOffline()) {
            mMyTeam.setEarnedScore(earnedScore);
            mMyTeam.setStartTime(teamStartTime);
            mMyTeam.setDuration(teamDuration);
        }

        final SharedPreferences sharedPreferences
                = Settings.getGameProcessPref(this, String.valueOf(mGameInstanceId));
        mGameProgress = GameProgress.restoreProgress(mGame, mMyTeam, sharedPreferences);
        mLastOpenTreasure = mGameProgress.getLastOpenedTreasure();

        // finishGame only posts a Handler message. mGameStatus is set to PLAYING on the next line,
        // before that message runs, so the handler finds PLAYING and shows the finished dialog.
        if (StringUtils.equals(status, STATUS_CODE_FINISHED)) {
            finishGame();
        }

        mGameStatus = GameStatus.PLAYING;

        // Each progress event saves state at once. The coupon, status and reward events also
        // notify the subclass.
        mGameProgress.addGameProgressChangeListener(new GameProgress.GameProgressChangeListener() {

            @Override
            public void onTreasureFound(final GameProgress progress) {
                storeProgress();
            }

            @Override
            public void onTreasureOpened(final GameProgress progress) {
                storeProgress();
            }

            @Override
            public void onChallengeFinished(final GameProgress progress) {
                storeProgress();
            }

            @Override
            public void onTreasureFoundSent(final GameProgress progress) {
                storeProgress();
            }

            @Override
            public void onNewCouponEarned(final Coupon newCoupon) {
                storeProgress();
                GameBaseActivity.this.onNewCouponEarned(newCoupon);
            }

            @Override
            public void onGameStatusChanged(final GameProgress progress, final GameProgress.GameStatus oldStatus) {
                GameBaseActivity.this.onGameStatusChanged();
                storeProgress();
            }

            @Override
            public void onRewardItemNumberChanged(final GameProgress progress, final String ext_name) {
                storeProgress();

                GameBaseActivity.this.onRewardItemNumberChanged();
            }

            // Marks the catalog entry for this guide as finished, when one exists, in addition to
            // the team.
            @Override
            public void onGameFinished(GameProgress progress, String winner) {
                mMyTeam.setFinished(true);
                LfyCatalogItem guideItem = LfyMaster.getInstance().getCatalogManager().findGuideById(mGameId);
                if (guideItem != null) {
                    guideItem.gameFinished();
                }
                storeProgress();
            }
        });

        // Challenge screens report results through this bus. Results are handled on the main
        // thread because they change fields read by the UI code.
        EventBus.getInstance()
                .subscribeFor(ChallengeBase.ChallengeResultEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mEventListener);
        return true;
    }

    /**
     * Base observer for direct server calls. It removes itself from mServerRequests on either
     * outcome, so the pending count drops even when a call fails.
     */
    class GameProgressObserver<T> extends DisposableSingleObserver<T> {
        @Override
        public void onSuccess(T t) {
            mServerRequests.remove(this);
        }

        @Override
        public void onError(Throwable e) {
            mServerRequests.remove(this);
        }
    }

    /**
     * Polls the finish state every 2000 ms until the game can be shown as finished. Messages that
     * arrive while the activity is finishing are dropped.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case MESSAGE_FINISH_GAME:
                    // Guards against showing the finished dialog twice when finishGame runs more
                    // than once.
                    if (mGameStatus == GameStatus.FINISHED) {
                        Log.e(TAG, "GAME HAS FINISHED");
                    } else if (mGameStatus != GameStatus.PLAYING) {
                        Log.i(TAG, "Game status is not playing: " + mGameStatus);
                        mHandler.sendEmptyMessageDelayed(MESSAGE_FINISH_GAME, 2000);
                    } else if (!mGame.isOffline() && 0 != mServerRequests.size()) {
                        Log.i(TAG, "Challenge Result is not empty.");
                        showDialog(R.id.dialog_waiting_finishing);
                        mHandler.sendEmptyMessageDelayed(MESSAGE_FINISH_GAME, 2000);
                    } else {
                        removeDialog(R.id.dialog_waiting_finishing);
                        mGameStatus = GameStatus.FINISHED;
                        showDialog(R.id.dialog_game_finished);

                        onGameFinished();
                    }
                    break;
            }
        }
    };

    /**
     * Offline games do nothing here. Online games make the server call wrapped by
     * RequestUtil.retrySingle with a count of 3.
     */
    protected void hideMyPosition() {
        if (mGame.isOffline()) {
            return;
        }
        mServerRequests.add(RequestUtil.retrySingle(mGameManager.useElixirInvisible(mTeamId, mGameInstanceId), 3)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new GameProgressObserver<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        super.onSuccess(aBoolean);

                        // The local potion count is used up only after the server accepts the
                        // request.
                        mGameProgress.useRewardItem(EXT_NAME_ELIXIR_INVISIBLE);
                    }
                }));
    }

    /**
     * For online games this only asks the server to stop the instance and does not finish locally.
     * refreshTeams finishes the game when server data reports FINISHED.
     */
    protected void endGame() {
        if (mGame.isOffline()) {
            finishGame();
            return;
        }
        mServerRequests.add(RequestUtil.retrySingle(mGameManager.stopGameInstance(mTeamId, mGameInstanceId), 3)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new GameProgressObserver<>()));
    }

    /**
     * Picks the winning team or teams and hands the names to GameProgress. In timer games the
     * lowest duration plus time penalty wins, and teams with a zero duration are skipped;
     * otherwise the highest score wins. Ties are joined with ", ". If every team is skipped, the
     * winner string is empty.
     */
    private void finishGame() {
        onGameGoingToFinish();

        StringBuilder winner = new StringBuilder();
        Team bestTeam = null;
        // The first team that is not skipped becomes the starting best; each later team is
        // compared against it.
        for (Team team : mTeams.values()) {
            if (bestTeam == null) {
                if (mGame.useTimer() && team.getDuration() == 0) {
                    continue;
                }
                bestTeam = team;
                winner.setLength(0);
                winner.append(bestTeam.getName());
                continue;
            } else {
                if (mGame.useTimer() && team.getDuration() == 0) {
                    continue;
                }
            }
            int bestScore, curScore;
            if (mGame.useTimer()) {
                bestScore = bestTeam.getDuration() + bestTeam.getTimePenalty();
                curScore = team.getDuration() + team.getTimePenalty();
            } else {
                // a higher score wins, so the operands are swapped compared to the timer case
                bestScore = team.getScore();
                curScore = bestTeam.getScore();
            }
            // A positive diff means the current team beats the best so far. In a timer game, best
            // 600+60 and current 620+0 gives diff 40, so the current team wins. For scores,
            // current 80 against best 75 gives diff 5.
            int diff = bestScore - curScore;
            if (diff > 0) {
                bestTeam = team;
                winner.setLength(0);
                winner.append(bestTeam.getName());
            } else if (diff == 0) {
                // Equal results keep the earlier team and add this one, giving, for example, "Red,
                // Blue".
                winner.append(", ").append(team.getName());
            }
        }
        // The UI part of the finish runs later on the Handler, so it can wait for pending requests
        // and for the PLAYING state.
        mGameProgress.finishGame(winner.toString());
        mHandler.sendEmptyMessage(MESSAGE_FINISH_GAME);
    }

    /**
     * Moves through a treasure's challenges. Read-only reviews just step forward. New results are
     * recorded before the index advances, because challengeFinished reads the index of the
     * challenge just answered.
     */
    private DisposableObserver<ChallengeBase.ChallengeResultEvent> mEventListener = new DisposableObserver<ChallengeBase.ChallengeResultEvent>() {

        @Override
        public void onNext(ChallengeBase.ChallengeResultEvent event) {
            // Reviewing answered challenges: nothing is recorded, and the next one opens read-only
            // too.
            if (event.continueChallenge && event.readOnly) {
                mNextChallenge++;
                startNextChallenge(true);
            } else {
                ChallengeBase.ChallengeResult result = event.result;
                // A read-only event with a result is not recorded again, and the index does not
                // move.
                if (result != null && !event.readOnly) {
                    challengeFinished(result);

                    mNextChallenge++;
                }

                if (event.continueChallenge) {
                    startNextChallenge(false);
                } else if (mGame.isIndoor()) {
                    goBackToGame();
                }
            }
        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onComplete() {

        }
    };

    /**
     * Records the result for the challenge at mNextChallenge, queues it for the server when
     * online, and logs it for analytics. It then switches back to PLAYING once the treasure has no
     * challenges left, and posts the updated treasure status.
     */
    protected void challengeFinished(ChallengeBase.ChallengeResult result) {
        // An index of -1, set by goBackToGame, means no sequence is active, so nothing is
        // recorded.
        if (mNextChallenge >= 0) {
            Challenge[] challenges = mLastOpenTreasure.getChallenges();
            mGameProgress.challengeFinished(mLastOpenTreasure, mNextChallenge, result.correct, result.hintUsed);
            if (!mGame.isOffline()) {
                // Points sent to the server are the challenge score, minus the hint penalty when a
                // hint was used, and 0 if the answer is wrong. For example, score 10 with hint
                // penalty 3 gives 7 when correct with a hint, 10 without a hint, and 0 when wrong.
                int scoreEarned = 0;
                if (result.correct) {
                    scoreEarned = challenges[mNextChallenge].getScore();
                    if (result.hintUsed) {
                        scoreEarned -= challenges[mNextChallenge].getScorePenaltyForHint();
                    }
                }
                PersistedRequestsManager.getInstance()
                        .addRequest(new ChallengeResultRequest(
                                mGameInstanceId,
                                mMyTeam.getId(), mPlayerId,
                                mMyTeam.getEarnedScore(), mMyTeam.getPosition(),
                                challenges[mNextChallenge].getId(), result.correct,
                                result.uploadedImage, result.uploadedVideo,
                                scoreEarned, result.description,
                                result.hintUsed ? challenges[mNextChallenge].getTimePenaltyForHint() : 0,
                                result.hintUsed ? challenges[mNextChallenge].getScorePenaltyForHint() : 0
                        ));
            }

            EventUtil.logChallengeCompleted(
                    this,
                    getGameId(),
                    mGame.isIndoor() ? EventUtil.GuideType.INDOOR : EventUtil.GuideType.OUTDOOR,
                    mGame.isOffline(),
                    String.valueOf(mGameInstanceId),
                    challenges[mNextChallenge].getId(),
                    mTeamId,
                    result.correct
            );
        }

        // This status is read after the result was recorded above, so it already counts this
        // challenge. For example, with 3 challenges, a next index of 3 means all are done.
        GameProgress.TreasureStatus treasureStatus = getTreasureStatus(mLastOpenTreasure.getId());
        if (treasureStatus.getTreasure().getChallenges().length <= treasureStatus.getNextChallengeIndex()
                && mGameStatus == GameStatus.CHALLENGING) {
            mGameStatus = GameStatus.PLAYING;
        }

        EventBus.getInstance().post(new TreasureFoundActivity.TreasureStatusEvent(mLastOpenTreasure, treasureStatus));
    }

    /**
     * Turns an underscore-separated name into a camel-case class name; for example, "photo_quiz"
     * becomes "PhotoQuiz". Each segment needs at least one character, because substring(0, 1) is
     * taken from every piece.
     */
    public static String convertToClassName(String extName) {
        final String[] names = extName.split("_");

        final StringBuilder builder = new StringBuilder();
        for (String name : names) {
            builder
                    .append(name.substring(0, 1).toUpperCase())
                    .append(name.substring(1));
        }

        return builder.toString();
    }

    /**
     * Reopens the challenge flow for the last opened treasure. Unfinished challenges continue
     * where they stopped. When all are answered, or the game is no longer in progress, the
     * challenges are shown read-only from the first.
     */
    protected void startChallengeForTreasure() {
        String treasureId = mLastOpenTreasure.getId();
        GameProgress.TreasureStatus treasureStatus = mGameProgress.getTreasureStatus(treasureId);

        if (treasureStatus != null
                && mGameProgress.getGameStatus() == GameProgress.GameStatus.GAME_IN_PROGRESS) {
            int curChIndex = mNextChallenge = treasureStatus.getNextChallengeIndex();
            Challenge[] challenges = mLastOpenTreasure.getChallenges();
            // Every challenge of this treasure is already answered, so they are replayed from
            // index 0 for review only.
            if (curChIndex == challenges.length) {
                mNextChallenge = 0;
                startNextChallenge(true);
            } else {
                startNextChallenge(false);
            }
        } else {
            final GameProgress.GameStatus gameStatus = mGameProgress.getGameStatus();
            // Reaching here with an in-progress game means the treasure has no recorded status
            // yet.
            if (gameStatus != GameProgress.GameStatus.GAME_IN_PROGRESS) {
                mNextChallenge = 0;
                startNextChallenge(true);
            } else if (mGame.isIndoor()) {
                goBackToGame();
            }
        }
    }

    /**
     * Marks only this team as done. The whole game still ends separately through finishGame.
     * Duration is whole seconds since the team's start on the server clock; for example, start
     * 1,000,000 ms and now 1,125,500 ms give 125.
     */
    protected void teamFinished() {
        mGameProgress.setGameStatus(GameProgress.GameStatus.TEAM_FINISHED);
        mMyTeam.setFinished(true);
        if (mMyTeam.getStartTime() != 0) {
            long now = LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis();
            // The cast to int assumes the elapsed time fits in an int of seconds. Integer division
            // drops the partial second.
            int teamDuration = (int) ((now - mMyTeam.getStartTime()) / 1000);
            mMyTeam.setDuration(teamDuration);
        }
        if (!mGame.isOffline()) {
            PersistedRequestsManager.getInstance().addRequest(new TeamFinishedRequest(mTeamId, mGameInstanceId));
        }
        EventUtil.logGameFinished(
                this,
                mGameId,
                mGame.isIndoor() ? EventUtil.GuideType.INDOOR : EventUtil.GuideType.OUTDOOR,
                mGame.isOffline(),
                String.valueOf(mGameInstanceId),
                mTeamId
        );
        // Re-arms the one-time team-finished dialog that refreshTeams shows.
        mShowTeamFinishedShare = true;
    }

    /**
     * Launches the challenge screen for mNextChallenge, passing all challenge data as Intent
     * extras. Past the last challenge, indoor games return to the game instead, while outdoor
     * games do nothing here.
     */
    private void startNextChallenge(boolean readonly) {
        GameProgress.TreasureStatus treasureStatus = mGameProgress.getTreasureStatus(mLastOpenTreasure.getId());

        Challenge[] challenges = mLastOpenTreasure.getChallenges();
        if (mNextChallenge < challenges.length) {
            Intent chooseChallenge = new Intent(this, ChallengeBase.class);
            // Read-only screens also get the stored correctness for that challenge, which is false
            // when the treasure has no status.
            if (readonly) {
                chooseChallenge.putExtra("com.cynovik.guide.game.readonly", true);
                chooseChallenge.putExtra("com.cynovik.guide.game.challenge_result", treasureStatus != null && treasureStatus.getChallengeResult(mNextChallenge));
            }
            chooseChallenge.putExtra("com.cynovik.treasurehunt.TREASURE_ID", mLastOpenTreasure.getId());
            chooseChallenge.putExtra("CHALLENGE_ID", challenges[mNextChallenge].getId());
            chooseChallenge.putExtra("CHALLENGE_TYPE", challenges[mNextChallenge].getChallengeName());
            chooseChallenge.putExtra("CHALLENGE_PARAMETER", challenges[mNextChallenge].getChallengeParameter());

            // The challenge screen gets the class name built from the challenge name, such as
            // "com.cynovik.guide.game.challenge.PhotoQuiz" for "photo_quiz".
            final String className = "com.cynovik.guide.game.challenge." + convertToClassName(challenges[mNextChallenge].getChallengeName());
            chooseChallenge.putExtra(
                    "fragment_class",
                    className
            );

            // Counts the current challenge too; with 3 challenges at index 1, this passes 2.
            chooseChallenge.putExtra("com.cynovik.guide.game.challenges_left", challenges.length - mNextChallenge);
            chooseChallenge.putExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID", mGameInstanceId);
            chooseChallenge.putExtra("com.cynovik.treasurehunt.GAME_ID", mGameId);
            chooseChallenge.putExtra("com.cynovik.treasurehunt.GAME_LOCALE", mGameLocale);
            chooseChallenge.putExtra("com.cynovik.treasurehunt.CHALLENGE_SCORE", challenges[mNextChallenge].getScore());
            chooseChallenge.putExtra("com.cynovik.treasurehunt.CHALLENGE_SCORE_PENALTY", challenges[mNextChallenge].getScorePenaltyForHint());
            chooseChallenge.putExtra("com.cynovik.treasurehunt.CHALLENGE_TIME_PENALTY", challenges[mNextChallenge].getTimePenaltyForHint());
            chooseChallenge.putExtra("com.cynovik.guide.intent.CHALLENGE_TEMPLATE", challenges[mNextChallenge].getChallengeTemplate());
            Log.d(TAG, "starting next challenge: " + mNextChallenge + ", readonly: " + readonly);
            startActivity(chooseChallenge);
        } else if (mGame.isIndoor()) {
            goBackToGame();
        }
    }

    protected abstract boolean hasMoreTreasures();

    /**
     * Called when a treasure's challenges are done. It resets the challenge index, reports the
     * found treasure once, and finishes the team when no treasures remain. It then checks coupons
     * and returns the screen to PLAYING.
     */
    protected void goBackToGame() {
        if (mLastOpenTreasure == null) {
            return;
        }
        GameProgress.TreasureStatus treasureStatus = mGameProgress.getTreasureStatus(mLastOpenTreasure.getId());
        // Stops later challenge results from being recorded against this treasure until a new
        // sequence sets the index.
        mNextChallenge = -1;
        // The sent flag is set only after this block, so the found request and team-finished check
        // happen once per treasure.
        if (treasureStatus != null && !treasureStatus.isTreasureFoundSent()) {
            Log.d(TAG, "sending found treasure task: " + mLastOpenTreasure.getId());
            // Resets the team's start time to the server time when the treasure is reported.
            mMyTeam.setStartTime(LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis());
            if (!mGame.isOffline()) {
                PersistedRequestsManager.getInstance().addRequest(new TreasureFoundRequest(
                        mGame.isIndoor(), mGameInstanceId, mMyTeam.getId(), mPlayerId,
                        mMyTeam.getEarnedScore(), mMyTeam.getPosition(),
                        mLastOpenTreasure.getId(), mLastOpenTreasure.getScore(), mLastOpenTreasure.getTitle()));
            }

            // This runs before the treasure is marked as sent. The last treasure triggers
            // teamFinished here, while the TEAM_FINISHED status is set.
            if (!hasMoreTreasures()) {
                teamFinished();
            }

            mGameProgress.treasureFoundSentToServer(mLastOpenTreasure);
        }

        checkCoupons();

        mGameStatus = GameStatus.PLAYING;
        onTreasureChallengeFinished(treasureStatus);
    }

    protected abstract void onTreasureChallengeFinished(GameProgress.TreasureStatus status);

    protected abstract void onGameGoingToFinish();

    protected abstract void onGameFinished();

    protected abstract void onRewardItemNumberChanged();

    protected abstract void onGameStatusChanged();

    protected void checkCoupons() {
        if (mGameProgress != null) {
            mGameProgress.checkCoupons();
        }
    }

    /**
     * Coupons earned while the activity is paused wait here. Each onResume shows at most one of
     * them.
     */
    private Queue<Coupon> mNewCoupons = new LinkedList<>();

    /**
     * Shows the coupon right away when in the foreground; otherwise it waits in the queue until
     * onResume.
     */
    void onNewCouponEarned(final Coupon newCoupon) {
        Log.d(TAG, "new coupon earned: " + newCoupon.getId() + ", resumed: " + mResumed);
        mNewCoupons.add(newCoupon);
        if (mResumed) {
            startActivity(new Intent(this, CouponActivity.class).putExtra("extra_coupon", mNewCoupons.poll()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        Log.d(TAG, "onResume, newCoupon size: " + mNewCoupons.size());
        // show a coupon that was earned while the activity was paused
        if (!mNewCoupons.isEmpty()) {
            startActivity(new Intent(this, CouponActivity.class).putExtra("extra_coupon", mNewCoupons.poll()));
        }
    }

    @Override
    protected void onPause() {
        mResumed = false;
        super.onPause();
    }

    protected String getWinner() {
        return mGameProgress.getWinner();
    }

    protected boolean canUseRewardItem(String itemExtName) {
        return mGameProgress != null && mGameProgress.canUseRewardItem(itemExtName);
    }

    protected int getInvisiblePotionNumber() {
        return mGameProgress != null ? mGameProgress.getInvisiblePotionNumber() : 0;
    }

    protected abstract String getGameCode();

    /**
     * Captures everything needed to send one challenge result, so the request can be built and
     * sent later through PersistedRequestsManager. It is built from the team's score and position
     * at construction.
     */
    public static class ChallengeResultRequest implements PersistedRequestsManager.RequestBuilder<Boolean> {
        private static final long serialVersionUID = 5573784796654975781L;

        private final int gameInstanceId;
        private final String teamId;
        private final String playerId;
        private final int teamScore;
        private final Coordinate teamPosition;
        private final String challengeId;
        private final boolean challengeResult;
        private final File uploadedImage;
        private final File uploadedVideo;
        private final int scoreEarned;
        private final String description;
        private final int timePenalty;
        private final int scorePenalty;

        public ChallengeResultRequest(final int gameInstanceId,
                                      final String teamId, final String playerId, final int teamScore, final Coordinate teamPosition,
                                      final String challengeId, final boolean challengeResult,
                                      final File uploadedImage, final File uploadedVideo, final int scoreEarned, final String description,
                                      final int timePenalty, final int scorePenalty
        ) {
            this.gameInstanceId = gameInstanceId;
            this.teamId = teamId;
            this.playerId = playerId;
            this.teamScore = teamScore;
            this.teamPosition = teamPosition;
            this.challengeId = challengeId;
            this.challengeResult = challengeResult;
            this.uploadedImage = uploadedImage;
            this.uploadedVideo = uploadedVideo;
            this.scoreEarned = scoreEarned;
            this.description = description;

            this.timePenalty = timePenalty;
            this.scorePenalty = scorePenalty;
        }

        /**
         * Each call creates a fresh server Single from the captured values, so a retried request
         * sends the same data.
         */
        @Override
        public Single<Boolean> build() {
            return LfyMaster.getInstance().getGameManager().sendChallengeResult(
                    gameInstanceId,
                    teamId, playerId,
                    teamScore, teamPosition,
                    challengeId,
                    challengeResult, uploadedImage, uploadedVideo,
                    scoreEarned, description,
                    timePenalty, scorePenalty
            );
        }
    }

    /**
     * Reports a found treasure. In goBackToGame the treasure's score is passed as scoreEarned and
     * its title as description.
     */
    public static class TreasureFoundRequest implements PersistedRequestsManager.RequestBuilder<Boolean> {
        private static final long serialVersionUID = -6827443669036021673L;

        /**
         * Stamped with the server time when the request is created, so a delayed or retried send
         * still reports when the treasure was found.
         */
        private long treasureFoundTime = LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis();

        private final boolean isIndoor;
        private final int gameInstanceId;
        private final String teamId;
        private final String playerId;
        private final int teamScore;
        private final Coordinate teamPosition;
        private final String treasureId;
        private final int scoreEarned;
        private final String description;

        public TreasureFoundRequest(final boolean isIndoor, final int gameInstanceId,
                                    final String teamId, final String playerId,
                                    final int teamScore, final Coordinate teamPosition, final String treasureId,
                                    final int scoreEarned, final String description) {
            this.isIndoor = isIndoor;
            this.gameInstanceId = gameInstanceId;
            this.teamId = teamId;
            this.playerId = playerId;
            this.teamScore = teamScore;
            this.teamPosition = teamPosition;
            this.treasureId = treasureId;
            this.scoreEarned = scoreEarned;
            this.description = description;
        }

        @Override
        public Single<Boolean> build() {
            return LfyMaster.getInstance().getGameManager().sendTreasureFound(
                    treasureFoundTime, isIndoor, gameInstanceId, teamId, playerId,
                    teamScore, teamPosition, treasureId,
                    scoreEarned, description
            ).map(b -> true);
        }
    }

    /**
     * Reports that this team finished. The finish time is taken when the request is created, not
     * when it is sent.
     */
    public static class TeamFinishedRequest implements PersistedRequestsManager.RequestBuilder<Boolean> {
        private static final long serialVersionUID = -7169393387328926183L;

        private String teamId;
        private int gameInstanceId;
        private long teamFinishedTime = LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis();

        public TeamFinishedRequest(String teamId, int gameInstanceId) {
            this.teamId = teamId;
            this.gameInstanceId = gameInstanceId;
        }

        @Override
        public Single<Boolean> build() {
            return LfyMaster.getInstance().getGameManager().sendTeamFinished(teamFinishedTime, teamId, gameInstanceId);
        }
    }

    protected boolean isOrganizer() {
        return mIsOrganizer;
    }

    /**
     * Stays true after the team finishes; only GAME_OVER counts as not running.
     */
    protected boolean isGameRunning() {
        return mGameProgress.getGameStatus() != GameProgress.GameStatus.GAME_OVER;
    }

    protected GameStatus getGameStatus() {
        return mGameStatus;
    }

    protected GameProgress.GameStatus getGameProgressStatus() {
        return mGameProgress.getGameStatus();
    }

    public GameProgress getGameProgress() {
        return mGameProgress;
    }

    protected String getGameId() {
        return mGameId;
    }

    protected String getGameLocale() {
        return mGameLocale;
    }

    protected GameProgress.TreasureStatus getTreasureStatus(String treasureId) {
        return mGameProgress.getTreasureStatus(treasureId);
    }

    protected int getScore() {
        return mMyTeam != null ? mMyTeam.getScore() : 0;
    }

    protected void updateTeamPosition(Coordinate myLatLng) {
        if (mMyTeam != null) {
            mMyTeam.setPosition(myLatLng);
        }
    }

    /**
     * Also records the opening in GameProgress, which in turn saves state through the listener set
     * in restoreGame.
     */
    protected void setLastOpenTreasure(ChallengeStation station) {
        mLastOpenTreasure = station;
        mGameProgress.treasureOpened(station);
    }

    protected ChallengeStation getLastOpenTreasure() {
        return mLastOpenTreasure;
    }

    /**
     * Accepts a station only the first time it is found and only while the game is in progress;
     * otherwise it returns false and changes nothing. Stations without challenges are recorded but
     * do not switch to CHALLENGING.
     */
    protected boolean treasureFound(ChallengeStation station) {
        if (mGameProgress.getTreasureStatus(station.getId()) == null
                && mGameProgress.getGameStatus() == GameProgress.GameStatus.GAME_IN_PROGRESS) {
            Challenge[] challenges = station.getChallenges();
            if (challenges.length > 0) {
                mGameStatus = GameStatus.CHALLENGING;
            }
            mNextChallenge = 0;

            mGameProgress.treasureFound(station);
            return true;
        }
        return false;
    }

    protected boolean isTreasureFound(ChallengeStation station) {
        return mGameProgress.getTreasureStatus(station.getId()) != null;
    }

    /**
     * Applies the server's team list, refreshes treasures from that data, then lets the subclass
     * redraw.
     */
    private void updateTeams(final PListArray array) {
        mGame.updateTeams(array, mMyTeam.getId());
        mGameProgress.updateTreasuresFromServer();
        onTeamsUpdated();
    }

    protected abstract void onTeamsUpdated();

    /**
     * Handles fresh server data. It updates teams, finishes the game if the server reports
     * FINISHED and the game is not over yet, and may show the team-finished dialog. A null dict
     * skips the update, but the dialog check still runs.
     */
    protected void refreshTeams(final PListDict plistData) {
        if (plistData != null) {
            updateTeams(plistData.getConfigurationArray(PLIST_KEY_TEAMS_INFO));

            if (mGameProgress.getGameStatus() == GameProgress.GameStatus.GAME_OVER) {
                // Already over.
            } else {
                String statusCode = plistData.getConfiguration(PLIST_KEY_STATUS_CODE).getValue();
                if (statusCode.equals(STATUS_CODE_FINISHED)) {
                    finishGame();
                }
            }
        }
        // Shown once per teamFinished call. The share button appears only when the build enables
        // it, and it shares a scoreboard link for this team.
        if (mShowTeamFinishedShare && mGameProgress != null && mGameProgress.getGameStatus() == GameProgress.GameStatus.TEAM_FINISHED) {
            mShowTeamFinishedShare = false;
            final MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this)
                    .setTitle(getGameOverTitle(mGame))
                    .setMessage("", null)
                    .setMessage(getGameOverMessage(mGame))
                    .setPositiveButton(R.string.ok, (dialog1, which) -> dialog1.dismiss());
            if (BuildConfig.SHOW_FACEBOOK_SHARE) {
                dialog.setNegativeButton(R.string.share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, LfyMaster.getInstance().getGameManager()
                                .getScoreboardShareUrl(getGameCode(), mTeamId, getGameLocale()));
                        GameBaseActivity.this.startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                    }
                });
            }
            dialog.show();
        }
    }

    /**
     * Prefers the game's own title and falls back to the generic game-over string when that is
     * blank.
     */
    protected String getGameOverTitle(GameInterface game) {
        String title = game.getGameOverTitle();
        if (StringUtils.isNotBlank(title)) {
            return title;
        }
        return getString(R.string.game_over);
    }

    /**
     * A non-blank subtitle from the game wins and may contain HTML. Otherwise offline or solo play
     * gets a congratulation, and team games get the game-over message.
     */
    protected CharSequence getGameOverMessage(GameInterface game) {
        int messageId;
        String subtitle = game.getGameOverSubtitle();
        if (StringUtils.isNotBlank(subtitle)) {
            // Replaces the scoreboard placeholder in an anchor's href with the subclass's
            // scoreboard URL, keeping the rest of the markup.
            subtitle = subtitle.replace("\"cynovik://scoreboard\">", "\"" + getOpenScoreboardUrl() + "\">");
            return Utils.getTextOrHtml(subtitle);
        }

        if (game.isOffline() || (mMyTeam != null && mMyTeam.isPlayingSolo())) {
            messageId = R.string.congratulations;
        } else {
            messageId = R.string.dialog_message_game_over;
        }
        return getString(messageId);
    }

    protected abstract String getOpenScoreboardUrl();
}
