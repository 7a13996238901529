/*
 * Reads the challenge's settings from the launching intent, hosts a challenge fragment built from
 * a class name or falls back to an HTML page, and reports the outcome as one ChallengeResultEvent
 * on the event bus. Fragments call showResult, which keeps the result and stores the next state in
 * the default shared preferences under the game instance id. showResult then either shows the
 * result panel or leaves at once through onClick. The continue button and nav up both go through
 * postResult, whose flag lets at most one event out per screen. The skip menu item depends on the
 * fragment and on whether a result exists.
 */
package com.cynovik.guide.game.challenge;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Log;

import java.io.File;

/**
 * Screen of one challenge of a treasure. It hosts the challenge fragment named by the intent
 * (fragment_class), shows the result below it and posts a ChallengeResultEvent when the player
 * leaves: "continue" goes on to the next challenge of the treasure, close or back ends the run.
 * A challenge may hand a state on to the next challenge of the same game instance (mState).
 */
public class ChallengeBase extends BaseNavUpActivity implements View.OnClickListener {
    private static final String TAG = "ChallengeBase";

    /**
     * The game instance id is appended, e.g. instance 42 gives "last_challenge_state_42", so each
     * game instance keeps its own handed-on state.
     */
    private static final String PREF_KEY_LAST_STATE = "last_challenge_state_";

    /**
     * Implemented by challenge fragments that can give up on their own (the skip menu item).
     */
    public interface SkipCallback {
        boolean skip();
    }

    public static class ChallengeResult {
        public final boolean correct;
        public final boolean hintUsed;
        public final File uploadedImage;
        public final File uploadedVideo;
        public final String description;

        public ChallengeResult(boolean correct, boolean hintUsed, File uploadedImage, File uploadedVideo,
                               String description) {
            this.correct = correct;
            this.hintUsed = hintUsed;
            this.uploadedImage = uploadedImage;
            this.uploadedVideo = uploadedVideo;
            this.description = description;
        }
    }

    /**
     * result is null when the player left without finishing the challenge.
     */
    public static class ChallengeResultEvent {
        public final ChallengeResult result;
        public final boolean continueChallenge;
        public final boolean readOnly;

        public ChallengeResultEvent(ChallengeResult result, boolean continueChallenge, boolean readOnly) {
            this.result = result;
            this.continueChallenge = continueChallenge;
            this.readOnly = readOnly;
        }
    }

    /**
     * Points of this challenge, used by the short showResult overload and by the score line of the
     * result panel.
     */
    int mScore;
    int mTimePenalty;
    int mScorePenalty;
    int mChallengeTemplate;
    int mGameInstanceId;
    String mGameId;
    String mGameLocale;
    String mChallengeType;
    String mChallengeId;
    String mTreasureId;
    /**
     * State handed on by the previous challenge of this game instance (next_challenge_state).
     */
    String mState;
    boolean mDisableBack;

    private boolean mReadonly;
    private boolean mSuccess;
    private int mChallengesLeft;
    private String mParam;

    private ChallengeResult mResult;
    /**
     * Set by the first postResult, so a later exit path (continue, then nav up) posts nothing
     * more.
     */
    private boolean mResultPosted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mReadonly = intent.getBooleanExtra("com.cynovik.guide.game.readonly", false);
        mSuccess = intent.getBooleanExtra("com.cynovik.guide.game.challenge_result", false);
        // Defaults to 1 when the extra is missing, which makes onClick never continue, since it
        // needs more than one challenge left.
        mChallengesLeft = intent.getIntExtra("com.cynovik.guide.game.challenges_left", 1);
        mTreasureId = intent.getStringExtra("com.cynovik.treasurehunt.TREASURE_ID");
        mGameInstanceId = intent.getIntExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID", 0);
        mGameId = intent.getStringExtra("com.cynovik.treasurehunt.GAME_ID");
        mGameLocale = intent.getStringExtra("com.cynovik.treasurehunt.GAME_LOCALE");
        mScore = intent.getIntExtra("com.cynovik.treasurehunt.CHALLENGE_SCORE", 0);
        mScorePenalty = intent.getIntExtra("com.cynovik.treasurehunt.CHALLENGE_SCORE_PENALTY", 0);
        mTimePenalty = intent.getIntExtra("com.cynovik.treasurehunt.CHALLENGE_TIME_PENALTY", 0);
        mChallengeId = intent.getStringExtra("CHALLENGE_ID");
        mChallengeType = intent.getStringExtra("CHALLENGE_TYPE");
        mParam = intent.getStringExtra("CHALLENGE_PARAMETER");
        mChallengeTemplate = intent.getIntExtra("com.cynovik.guide.intent.CHALLENGE_TEMPLATE", 0);
        // Read before the fragment is added below, so the fragment can use the state stored by the
        // previous challenge's showResult.
        mState = getPreferences().getString(PREF_KEY_LAST_STATE + mGameInstanceId, null);

        setContentView(R.layout.activity_challenge);
        findViewById(R.id.btn_challenge_continue).setOnClickListener(this);

        // On recreation the fragment manager restores the existing fragment, so adding one again
        // would stack a second challenge in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, createFragment(intent.getStringExtra("fragment_class")))
                    .commitNow();
        }
    }

    /**
     * A template or a type without a class of its own is an HTML page (challenges/&lt;template|type&gt;.html).
     */
    private Fragment createFragment(String className) {
        // A nonzero template always gives an HTMLChallenge; so does a class that exists but is not
        // a Fragment, without the log line.
        if (mChallengeTemplate == 0 && className != null) {
            try {
                Class<?> cls = Class.forName(className);
                if (Fragment.class.isAssignableFrom(cls)) {
                    return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), className);
                }
            } catch (ClassNotFoundException | Fragment.InstantiationException e) {
                Log.i(TAG, "no challenge class " + className + ", using the HTML page of " + mChallengeType);
            }
        }
        return new HTMLChallenge();
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public String getParam() {
        return mParam;
    }

    public boolean isReadonly() {
        return mReadonly;
    }

    /**
     * The stored outcome of a challenge shown read-only.
     */
    public boolean isSuccess() {
        return mSuccess;
    }

    public void showResult(boolean correct, String messageToUser, File image, File video, String description,
                           boolean hintUsed, boolean showResultUi, String nextState) {
        // Uses the intent's score and keepWindowOpen false, so without a result panel the screen
        // closes right away.
        showResult(correct, mScore, messageToUser, image, video, description, hintUsed, showResultUi, false, nextState);
    }

    /**
     * Records the result (not in read-only mode) and shows it. Without a result panel the screen
     * closes at once unless keepWindowOpen; the page then leaves through go_back or close_challenge.
     */
    public void showResult(boolean correct, int score, String messageToUser, File image, File video,
                           String description, boolean hintUsed, boolean showResultUi, boolean keepWindowOpen,
                           String nextState) {
        // In read-only mode mResult stays null and no state is written, so a replayed challenge
        // changes nothing stored.
        if (!mReadonly) {
            mResult = new ChallengeResult(correct, hintUsed, image, video, description);
            // A null nextState leaves the state stored earlier for this instance in place.
            if (nextState != null) {
                getPreferences().edit().putString(PREF_KEY_LAST_STATE + mGameInstanceId, nextState).apply();
            }
        }
        // Makes onPrepareOptionsMenu run again so the skip item disappears now that mResult is
        // set.
        invalidateOptionsMenu();

        if (showResultUi) {
            ((TextView) findViewById(R.id.challenge_result_message)).setText(messageToUser);
            TextView scoreView = findViewById(R.id.challenge_result_score);
            // With a hint used and a penalty set, e.g. score 10, score penalty 3, time penalty 60,
            // the text gets 7, 3 and 60; otherwise a wrong answer shows 0 earned.
            if (correct && hintUsed && (mScorePenalty != 0 || mTimePenalty != 0)) {
                scoreView.setText(getString(R.string.challenge_score_hint_used, score - mScorePenalty,
                        mScorePenalty, mTimePenalty));
            } else {
                scoreView.setText(getString(R.string.challenge_score_earned, correct ? score : 0));
            }
            findViewById(R.id.challenge_result_panel).setVisibility(View.VISIBLE);
        } else if (!keepWindowOpen) {
            // The view argument is not used, so null is fine here; this posts the result and
            // finishes like the continue button.
            onClick(null);
        }
    }

    /**
     * "Continue" (also the page's go_back): hands the result on and goes to the next challenge if
     * one is left.
     */
    @Override
    public void onClick(View v) {
        // E.g. 3 challenges left and a result recorded gives continue true; 1 left, or no result
        // outside read-only mode, gives false. Read-only screens continue even though their result
        // is null.
        postResult(mChallengesLeft > 1 && (mResult != null || mReadonly));
        finish();
    }

    private void postResult(boolean continueChallenge) {
        if (mResultPosted) {
            return;
        }
        mResultPosted = true;
        EventBus.getInstance().post(new ChallengeResultEvent(mResult, continueChallenge, mReadonly));
    }

    @Override
    protected void navUpInternal() {
        // Leaving upwards never continues, and mResult may still be null, meaning unfinished.
        postResult(false);
        finish();
    }

    @Override
    public void onBackPressed() {
        // While mDisableBack is set the back key is ignored, so neither navUp nor an event is
        // triggered from it.
        if (!mDisableBack) {
            navUp();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_challenge, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem skip = menu.findItem(R.id.action_skip);
        if (skip != null) {
            // Visible just while the screen is writable, no result has been recorded and the
            // hosted fragment implements SkipCallback.
            skip.setVisible(!mReadonly && mResult == null && getChallengeFragment() instanceof SkipCallback);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_skip) {
            Fragment fragment = getChallengeFragment();
            // Returns the fragment's own answer; if it no longer implements SkipCallback the click
            // is reported as not handled.
            return fragment instanceof SkipCallback && ((SkipCallback) fragment).skip();
        }
        return super.onOptionsItemSelected(item);
    }

    private Fragment getChallengeFragment() {
        // The hosted challenge is the fragment that onCreate placed in fragment_container.
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
