/*
 * Tracks one team's progress through a treasure-hunt game: found treasures with their
 * per-challenge results, score changes on the Team, reward item counts, earned coupons and the
 * game status. Mutators such as treasureFound, challengeFinished, useRewardItem and finishGame
 * update in-memory state first and then notify each registered GameProgressChangeListener.
 * storeProgress writes this state to a SharedPreferences editor under fixed keys, and
 * restoreProgress rebuilds an instance from the same keys. Nested TreasureStatus keeps one
 * treasure's challenge results as a bitmask and persists it under keys built from the treasure id.
 * challengeFinished and treasureFoundSentToServer act only on treasures already added by
 * treasureFound, updateTreasuresFromServer or a restore.
 */
package com.cynovik.guide.model;

import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.GameInterface;
import com.cynovik.sdk.core.model.game.Challenge;
import com.cynovik.sdk.core.model.game.ChallengeStation;
import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.model.game.Team;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GameProgress
{
    private final static String TAG = GameProgress.class.getName();

    /**
     * Stored as its ordinal and read back through values(), so reordering or inserting constants
     * changes the meaning of progress already saved.
     */
    public enum GameStatus {
        GAME_IN_PROGRESS,
        TEAM_FINISHED,
        GAME_OVER
    }

    /**
     * Reward item names, matched against a challenge's reward ext name and against the argument of
     * canUseRewardItem and useRewardItem.
     */
    public static final String EXT_NAME_ELIXIR_INVISIBLE = "elixir_invisible";
    public static final String EXT_NAME_EXTRA_TREASURE = "extra_treasure";
    /**
     * Preference keys; STORED_PROGRESS_FOUND_TREASURES holds the count and also prefixes the
     * indexed id keys, e.g. "STORED_PROGRESS_FOUND_TREASURES0".
     */
    private static final String STORED_PROGRESS_TEAM_SCORE = "STORED_PROGRESS_TEAM_SCORE";
    private static final String STORED_PROGRESS_TEAM_SCORE_ADJUSTMENT = "STORED_PROGRESS_TEAM_SCORE_ADJUSTMENT";
    private static final String STORED_PROGRESS_TEAM_START_TIME = "STORED_PROGRESS_TEAM_START_TIME";
    private static final String STORED_PROGRESS_TEAM_DURATION = "STORED_PROGRESS_TEAM_DURATION";
    private static final String STORED_PROGRESS_FOUND_TREASURES = "STORED_PROGRESS_FOUND_TREASURES";
    private static final String STORED_PROGRESS_OPENED_TREASURE = "STORED_PROGRESS_OPENED_TREASURE";
    private static final String STORED_PROGRESS_INVISIBLE_POTION = "STORED_PROGRESS_INVISIBLE_POTION";
    private static final String STORED_PROGRESS_EXTRA_TREASURE = "STORED_PROGRESS_EXTRA_TREASURE";
    private static final String STORED_PROGRESS_GAME_STATUS = "STORED_PROGRESS_GAME_STATUS";
    private static final String STORED_PROGRESS_WINNER = "STORED_PROGRESS_WINNER";
    private static final String STORED_PROGRESS_FINISH_TIME = "STORED_PROGRESS_FINISH_TIME";
    private GameInterface mGame;
    private Team mMyTeam;
    private ChallengeStation mLastOpenTreasure;
    private GameStatus mGameStatus = GameStatus.GAME_IN_PROGRESS;
    private String mWinner;
    private int mInvisiblePotionNumber = 0;
    private int mExtraTreasureNumber = 0;
    private long mGameFinishTime;
    /**
     * LinkedHashMap keeps insertion order, so coupons and found treasures are listed and stored in
     * the order they were earned or found; both maps are keyed by id string.
     */
    private Map<String, Coupon> mEarnedCoupons = new LinkedHashMap<>();
    private Map<String, TreasureStatus> mFoundTreasures = new LinkedHashMap<>();
    /**
     * A set, so a listener registered twice is notified once; notification order is unspecified.
     */
    private HashSet<GameProgressChangeListener> mGameProgressChangeListeners = new HashSet<>();
    /**
     * Shared by every instance; getDurationText clears it before each use.
     */
    private static StringBuilder sBuilder = new StringBuilder();

    public GameProgress(GameInterface game, Team team)
    {
        mGame = game;
        mMyTeam = team;
    }

    /**
     * Listeners get the previous status, and only when the status actually changes.
     */
    public void setGameStatus(GameStatus gameStatus) {
        if (mGameStatus != gameStatus) {
            GameStatus old = mGameStatus;
            this.mGameStatus = gameStatus;
            invokeOnGameStatusChanged(old);
        }
    }

    /**
     * Runs once: after GAME_OVER further calls are ignored. A blank winner keeps any earlier
     * mWinner, the finish time comes from the server clock, and only onGameFinished fires, not
     * onGameStatusChanged.
     */
    public void finishGame(String winner) {
        if (mGameStatus != GameStatus.GAME_OVER) {
            mGameStatus = GameStatus.GAME_OVER;
            if (StringUtils.isNotBlank(winner)) {
                mWinner = winner;
            }
            mGameFinishTime = LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis();
            invokeOnGameFinished();
        }
    }

    public GameInterface getGame() {
        return mGame;
    }

    public String getTeamName() {
        return mMyTeam.getName();
    }

    public int getTeamScore() {
        return mMyTeam.getScore();
    }

    /**
     * Formats seconds as "HH:MM:SS" from one hour up, else "MM:SS". Example 3725: 3725/3600 = 1
     * gives "01:", remainder 125/60 = 2 gives "02:", remainder 5 gives "05", result "01:02:05";
     * 125 alone gives "02:05".
     */
    private String getDurationText(int duration) {
        sBuilder.setLength(0);
        if (duration >= 3600) {
            sBuilder.append(String.format(Locale.US, "%02d:", duration / 3600));
            duration = duration % 3600;
        }
        sBuilder.append(String.format(Locale.US, "%02d:", duration / 60));
        duration = duration % 60;
        sBuilder.append(String.format(Locale.US, "%02d", duration));
        return sBuilder.toString();
    }

    /**
     * Returns "" when the timer is off, the game or team is null, or the team has neither a
     * duration nor a start time. A recorded duration wins and gets the time penalty added;
     * otherwise elapsed seconds run from the start time to the game finish time, or to the current
     * server time while unfinished. Example: start 1,000,000 ms, finish 1,090,500 ms gives 90 s,
     * "01:30".
     */
    public String getTeamDuration() {
        String duration = "";
        if (mGame != null && mGame.useTimer() && mMyTeam != null) {
            int totalDuration = mMyTeam.getDuration();
            if (totalDuration != 0) {
                totalDuration += mMyTeam.getTimePenalty();
                duration = getDurationText(totalDuration);
            } else {
                long startTime = mMyTeam.getStartTime();
                if (startTime != 0) {
                    long finishTime = getGameFinishTime();
                    if (finishTime != 0) {
                        totalDuration = (int)((finishTime - startTime) / 1000);
                        duration = getDurationText(totalDuration);
                    } else {
                        long currentTime = LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis();
                        totalDuration = (int)((currentTime - startTime) / 1000);
                        duration = getDurationText(totalDuration);
                    }
                }
            }
        }
        return duration;
    }

    public String getWinner() {
        return mWinner;
    }

    public long getGameFinishTime() {
        return mGameFinishTime;
    }

    public GameStatus getGameStatus() {
        return mGameStatus;
    }

    /**
     * A repeated id is ignored, so the treasure's base score is added only once. The new status
     * has no challenge results and is not yet marked as sent.
     */
    public void treasureFound(ChallengeStation treasure) {
        if (!mFoundTreasures.containsKey(treasure.getId())) {
            treasure.setCompleted(true);
            TreasureStatus status = new TreasureStatus(treasure);
            mFoundTreasures.put(treasure.getId(), status);
            mMyTeam.scoreEarned(treasure.getScore());
            invokeOnTreasureFound();
        }
    }

    /**
     * Adds treasures the team's server list holds but this object lacks, marked as already sent
     * and with no score added and no listener fired. Ids the game doesn't know are skipped.
     */
    public void updateTreasuresFromServer() {
        for (Integer treasureId : mMyTeam.getFoundTreasures()) {
            if (!mFoundTreasures.containsKey(treasureId.toString())) {
                ChallengeStation treasure = mGame.getTreasure(treasureId.toString());
                if (treasure != null) {
                    treasure.setCompleted(true);
                    TreasureStatus status = new TreasureStatus(treasure);
                    status.treasureFoundSentToServer();
                    // setChallengeResult also moves the next index, so after this loop it equals
                    // the challenge count and every challenge counts as attempted and failed.
                    for (int i = 0; i < treasure.getChallenges().length; ++i) {
                        status.setChallengeResult(i, false);
                    }
                    mFoundTreasures.put(treasure.getId(), status);
                }
            }
        }
        // Changes the status directly, so no onGameStatusChanged event fires here.
        if (mGameStatus == GameStatus.GAME_IN_PROGRESS && mMyTeam.isFinished()) {
            mGameStatus = GameStatus.TEAM_FINISHED;
        }
    }

    /**
     * Records the treasure whether or not it was found.
     */
    public void treasureOpened(ChallengeStation treasure) {
        mLastOpenTreasure = treasure;
        invokeOnTreasureOpened();
    }

    public ChallengeStation getLastOpenedTreasure() {
        return mLastOpenTreasure;
    }

    /**
     * Out-of-range indexes are logged and dropped; treasures not in the found map are ignored
     * silently. A pass adds the challenge score minus the hint penalty, e.g. score 10, penalty 3
     * with hint gives 7; a fail clears the bit and adds nothing. Coupons are not re-evaluated
     * here; checkCoupons does that.
     */
    public void challengeFinished(ChallengeStation treasure, int challengeIndex, boolean result, boolean usedHint) {
        if (challengeIndex < 0 || challengeIndex >= treasure.getChallenges().length) {
            FirebaseCrashlytics.getInstance().log("invalid challenge index: " + challengeIndex + ", length: " + treasure.getChallenges().length + ", treasure id: " + treasure.getId());
            return;
        }
        if (mFoundTreasures.containsKey(treasure.getId())) {
            TreasureStatus status = mFoundTreasures.get(treasure.getId());
            status.setChallengeResult(challengeIndex, result);
            if (result) {
                Challenge challenge = treasure.getChallenges()[challengeIndex];
                mMyTeam.scoreEarned(challenge.getScore() + (usedHint? -challenge.getScorePenaltyForHint() : 0));
                // An unsupported reward name throws here, after the result and score are recorded
                // but before listeners hear of the finished challenge.
                addRewardItem(challenge);
            }
            invokeOnChallengeFinished();
        }
    }

    /**
     * Treasures not yet found are ignored.
     */
    public void treasureFoundSentToServer(ChallengeStation treasure) {
        if (mFoundTreasures.containsKey(treasure.getId())) {
            TreasureStatus status = mFoundTreasures.get(treasure.getId());
            status.treasureFoundSentToServer();
            invokeOnTreasureFoundSent();
        }
    }

    public void checkCoupons() {
        checkCoupons(true);
    }

    /**
     * Each coupon not yet earned is checked once per call: TREASURE coupons need the found count,
     * SCORE coupons the team score, to reach the requirement, e.g. requirement 3 with 3 found
     * treasures earns it. Earned coupons are never removed. fireEvent is false during restore so
     * recomputed coupons are not announced again.
     */
    private void checkCoupons(boolean fireEvent) {
        List<Coupon> allCoupons = mGame.getCoupons();
        if (allCoupons != null) {
            for (Coupon coupon : allCoupons) {
                if (!mEarnedCoupons.containsKey(coupon.getId())) {
                    if (coupon.getType() == Coupon.CouponType.TREASURE && mFoundTreasures.size() >= coupon.getRequirement()) {
                        mEarnedCoupons.put(coupon.getId(), coupon);
                        if (fireEvent)
                            invokeOnNewCouponEarned(coupon);
                    } else if (coupon.getType() == Coupon.CouponType.SCORE && mMyTeam.getScore() >= coupon.getRequirement()) {
                        mEarnedCoupons.put(coupon.getId(), coupon);
                        if (fireEvent)
                            invokeOnNewCouponEarned(coupon);
                    }
                }
            }
        }
    }

    /**
     * Unknown names return false; a null name throws NullPointerException from equals.
     */
    public boolean canUseRewardItem(String ext_name) {
        if (ext_name.equals(EXT_NAME_ELIXIR_INVISIBLE)) {
            return mInvisiblePotionNumber > 0;
        } else if (ext_name.equals(EXT_NAME_EXTRA_TREASURE)) {
            return mExtraTreasureNumber > 0;
        }
        return false;
    }

    /**
     * Does nothing when the challenge carries no reward item id; an unknown ext name throws before
     * any count changes.
     */
    private void addRewardItem(Challenge challenge) {
        if (challenge.getRewardItemId() != null) {
            String ext_name = challenge.getRewardItemExtName();
            if (ext_name.equals(EXT_NAME_ELIXIR_INVISIBLE)) {
                mInvisiblePotionNumber++;
            } else if (ext_name.equals(EXT_NAME_EXTRA_TREASURE)) {
                mExtraTreasureNumber++;
            } else {
                throw new RuntimeException("Unsupported reward item " + ext_name);
            }
            invokeOnRewardItemNumberChanged(ext_name);
        }
    }

    /**
     * Consumes one item only when canUseRewardItem allows it, so the counts never drop below zero
     * here; returns whether one was consumed.
     */
    public boolean useRewardItem(String ext_name) {
        boolean result = false;
        if (canUseRewardItem(ext_name)) {
            if (ext_name.equals(EXT_NAME_ELIXIR_INVISIBLE)) {
                mInvisiblePotionNumber--;
            } else if (ext_name.equals(EXT_NAME_EXTRA_TREASURE)) {
                mExtraTreasureNumber--;
            }
            invokeOnRewardItemNumberChanged(ext_name);
            result = true;
        }
        return result;
    }

    public int getInvisiblePotionNumber() {
        return mInvisiblePotionNumber;
    }

    public int getExtraTreasureNumber() {
        return mExtraTreasureNumber;
    }

    /**
     * A live view of the map's values, unlike getEarnedCoupons, which wraps its view as
     * unmodifiable.
     */
    public Collection<TreasureStatus> getFoundTreasures() {
        return mFoundTreasures.values();
    }

    public Collection<Coupon> getEarnedCoupons() {
        return Collections.unmodifiableCollection(mEarnedCoupons.values());
    }

    public TreasureStatus getTreasureStatus(String treasureId) {
        return mFoundTreasures.get(treasureId);
    }

    /**
     * Only fills the editor; the caller applies or commits it. Coupons and listeners are not
     * written: coupons are recomputed on restore.
     */
    public void storeProgress(SharedPreferences.Editor editor) {
        editor.putInt(STORED_PROGRESS_TEAM_SCORE, mMyTeam.getEarnedScore());
        editor.putInt(STORED_PROGRESS_TEAM_SCORE_ADJUSTMENT, mMyTeam.getScoreAdjustment());
        editor.putLong(STORED_PROGRESS_TEAM_START_TIME, mMyTeam.getStartTime());
        editor.putInt(STORED_PROGRESS_TEAM_DURATION, mMyTeam.getDuration());

        editor.putInt(STORED_PROGRESS_FOUND_TREASURES, mFoundTreasures.size());
        int i = 0;
        for (Map.Entry<String, TreasureStatus> entry : mFoundTreasures.entrySet()) {
            // Index keys run from 0 to the count written above, which is the range the restore
            // loop reads.
            editor.putString(STORED_PROGRESS_FOUND_TREASURES + i, entry.getKey());
            entry.getValue().storeProgress(editor);
            ++i;
        }
        // A null string value in a SharedPreferences editor removes the key.
        editor.putString(STORED_PROGRESS_OPENED_TREASURE, mLastOpenTreasure != null ? mLastOpenTreasure.getId() : null);
        editor.putInt(STORED_PROGRESS_INVISIBLE_POTION, mInvisiblePotionNumber);
        editor.putInt(STORED_PROGRESS_EXTRA_TREASURE, mExtraTreasureNumber);
        editor.putInt(STORED_PROGRESS_GAME_STATUS, mGameStatus.ordinal());
        editor.putString(STORED_PROGRESS_WINNER, mWinner);
        editor.putLong(STORED_PROGRESS_FINISH_TIME, mGameFinishTime);
    }

    /**
     * Used only through restoreProgress. Restores found treasures first, since checkCoupons at the
     * end counts them.
     */
    private GameProgress(GameInterface game, Team team, SharedPreferences pref) {
        this(game, team);

        int size = pref.getInt(STORED_PROGRESS_FOUND_TREASURES, 0);
        for (int i = 0; i < size; ++i) {
            String treasureId = pref.getString(STORED_PROGRESS_FOUND_TREASURES + i, null);
            // Ids no longer present in the game are skipped along with their stored status.
            ChallengeStation treasure = mGame.getTreasure(treasureId);
            if (treasure != null) {
                treasure.setCompleted(true);
                mFoundTreasures.put(treasureId, TreasureStatus.restoreProgress(treasure, pref));
            }
        }
        String openedTreasureId = pref.getString(STORED_PROGRESS_OPENED_TREASURE, null);
        mLastOpenTreasure = mGame.getTreasure(openedTreasureId);
        mInvisiblePotionNumber = pref.getInt(STORED_PROGRESS_INVISIBLE_POTION, 0);
        mExtraTreasureNumber = pref.getInt(STORED_PROGRESS_EXTRA_TREASURE, 0);
        // A missing key gives ordinal 0, GAME_IN_PROGRESS; an ordinal outside the enum throws
        // ArrayIndexOutOfBoundsException.
        mGameStatus = GameStatus.values()[pref.getInt(STORED_PROGRESS_GAME_STATUS, 0)];
        mMyTeam.setFinished(mGameStatus != GameStatus.GAME_IN_PROGRESS);
        int teamScore = pref.getInt(STORED_PROGRESS_TEAM_SCORE, 0);
        // Stored team values are applied only when nonzero and the Team still holds zero, so a
        // value already on the Team takes precedence.
        if (teamScore != 0 && mMyTeam.getEarnedScore() == 0) {
            mMyTeam.setEarnedScore(teamScore);
        }
        int teamScoreAdjustment = pref.getInt(STORED_PROGRESS_TEAM_SCORE_ADJUSTMENT, 0);
        if (teamScoreAdjustment != 0 && mMyTeam.getScoreAdjustment() == 0) {
            mMyTeam.setScoreAdjustment(teamScoreAdjustment);
        }
        long teamStartTime = pref.getLong(STORED_PROGRESS_TEAM_START_TIME, 0);
        if (teamStartTime != 0 && mMyTeam.getStartTime() == 0) {
            mMyTeam.setStartTime(teamStartTime);
        }
        int teamDuration = pref.getInt(STORED_PROGRESS_TEAM_DURATION, 0);
        if (teamDuration != 0 && mMyTeam.getDuration() == 0) {
            mMyTeam.setDuration(teamDuration);
        }
        mWinner = pref.getString(STORED_PROGRESS_WINNER, null);
        mGameFinishTime = pref.getLong(STORED_PROGRESS_FINISH_TIME, 0);

        checkCoupons(false);
    }

    /**
     * Null is ignored; adding an already registered listener has no effect.
     */
    public void addGameProgressChangeListener(GameProgressChangeListener listener) {
        if (listener != null) {
            mGameProgressChangeListeners.add(listener);
        }
    }

    public void removeGameProgressChangeListener(GameProgressChangeListener listener) {
        if (listener != null) {
            mGameProgressChangeListeners.remove(listener);
        }
    }

    /**
     * Each invoke method calls every listener synchronously on the caller's thread, after the
     * state change it reports.
     */
    private void invokeOnTreasureFound() {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onTreasureFound(this);
        }
    }

    private void invokeOnTreasureOpened() {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onTreasureOpened(this);
        }
    }

    private void invokeOnChallengeFinished() {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onChallengeFinished(this);
        }
    }

    private void invokeOnTreasureFoundSent() {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onTreasureFoundSent(this);
        }
    }

    private void invokeOnRewardItemNumberChanged(String ext_name) {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onRewardItemNumberChanged(this, ext_name);
        }
    }

    private void invokeOnGameStatusChanged(GameStatus old) {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onGameStatusChanged(this, old);
        }
    }

    private void invokeOnGameFinished() {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onGameFinished(this, mWinner);
        }
    }

    private void invokeOnNewCouponEarned(Coupon coupon) {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onNewCouponEarned(coupon);
        }
    }

    /**
     * Callbacks receive this object so they can read the updated state.
     */
    public interface GameProgressChangeListener {
        void onTreasureFound(GameProgress source);
        void onTreasureOpened(GameProgress source);
        void onChallengeFinished(GameProgress source);
        void onTreasureFoundSent(GameProgress gameProgress);
        void onNewCouponEarned(Coupon coupon);
        void onRewardItemNumberChanged(GameProgress gameProgress, String ext_name);
        void onGameStatusChanged(GameProgress gameProgress, GameStatus old);
        void onGameFinished(GameProgress gameProgress, String winner);
    }

    /**
     * Bit i of mChallengeResult is set when challenge i passed; mNextChallenge is one past the
     * last reported index. Bits come from an int shift, so the mask tells apart indexes 0 to 31
     * only.
     */
    public static class TreasureStatus {
        private ChallengeStation mTreasure;
        private long mChallengeResult;
        private int mNextChallenge;
        private boolean mTreasureFoundSent;
        private static final String STORED_PROGRESS_CHALLENGE_RESULT = "CHALLENGE_RESULT_%s";
        private static final String STORED_PROGRESS_NEXT_CHALLENGE = "LAST_CHALLENGE_%s";
        private static final String STORED_PROGRESS_TREASURE_FOUND_SENT = "TREASURE_FOUND_SENT_%s";

        public TreasureStatus(ChallengeStation treasure) {
            this(treasure, 0, 0, false);
        }

        private TreasureStatus(ChallengeStation treasure, long challengeResult, int lastChallenge, boolean foundResultSent) {
            mTreasure = treasure;
            mChallengeResult= challengeResult;
            mNextChallenge = lastChallenge;
            mTreasureFoundSent = foundResultSent;
        }

        /**
         * Example: index 2 with true makes bits 4, ORs it in and sets the next index to 3;
         * reporting out of order still moves the next index to index + 1.
         */
        void setChallengeResult(int challengeIndex, boolean result) {
            int bits = 1 << challengeIndex;
            if (result) {
                mChallengeResult |= bits;
            } else {
                mChallengeResult &= ~bits;
            }
            mNextChallenge = challengeIndex + 1;
        }

        public boolean getChallengeResult(int challengeIndex) {
            return (mChallengeResult & (1 << challengeIndex)) != 0;
        }

        public int getNextChallengeIndex() {
            return mNextChallenge;
        }

        public ChallengeStation getTreasure() {
            return mTreasure;
        }

        public boolean isTreasureFoundSent() {
            return mTreasureFoundSent;
        }

        /**
         * Base treasure score plus scores of passed challenges below the next index; hint
         * penalties are not subtracted. Example: base 20, challenges 10 and 15, results true and
         * false, next index 2 gives 30.
         */
        public int getTotalScore() {
            int score = mTreasure.getScore();
            for (int i = 0; i < mNextChallenge; ++i) {
                if (getChallengeResult(i)) {
                    score += mTreasure.getChallenges()[i].getScore();
                }
            }
            return score;
        }

        public int getSolvedChallengeNumber() {
            int number = 0;
            for (int i = 0; i < mNextChallenge; ++i) {
                if (getChallengeResult(i)) ++number;
            }
            return number;
        }

        void treasureFoundSentToServer() {
            mTreasureFoundSent = true;
        }

        /**
         * Keys embed the treasure id, so each treasure's values are stored independently of its
         * position in the outer list.
         */
        void storeProgress(SharedPreferences.Editor editor) {
            editor.putLong(getChallengeResultKey(mTreasure.getId()), mChallengeResult);
            editor.putInt(getNextChallengeKey(mTreasure.getId()), mNextChallenge);
            editor.putBoolean(getTreasureFoundSentKey(mTreasure.getId()), mTreasureFoundSent);
        }

        /**
         * A missing sent flag defaults to true, so such a treasure counts as already sent.
         */
        static TreasureStatus restoreProgress(ChallengeStation treasure, SharedPreferences pref) {
            return new TreasureStatus(treasure, pref.getLong(getChallengeResultKey(treasure.getId()), 0),
                    pref.getInt(getNextChallengeKey(treasure.getId()), 0),
                    pref.getBoolean(getTreasureFoundSentKey(treasure.getId()), true));
        }

        /**
         * "%s" is replaced by the id, e.g. "CHALLENGE_RESULT_" followed by it.
         */
        private static String getChallengeResultKey(String treasureId) {
            return String.format(STORED_PROGRESS_CHALLENGE_RESULT, treasureId);
        }

        private static String getNextChallengeKey(String treasureId) {
            return String.format(STORED_PROGRESS_NEXT_CHALLENGE, treasureId);
        }

        private static String getTreasureFoundSentKey(String treasureId) {
            return String.format(STORED_PROGRESS_TREASURE_FOUND_SENT, treasureId);
        }
    }

    public static GameProgress restoreProgress(GameInterface game, Team team, SharedPreferences pref) {
        return new GameProgress(game, team, pref);
    }
}
