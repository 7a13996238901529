/*
 * Shows a found treasure either as a local HTML page in a SimpleWebViewFragment or as a
 * ContentFragment with image, subtitle and score, with optional audio or video played through the
 * shared AudioPlayer and driven by a MediaController. Intent extras carry the game state and file
 * names, which are resolved to files with LfyResource. Challenge progress appears in a native
 * label and, for web pages, is also pushed into the page through JavaScript; TreasureStatusEvent
 * posts on the EventBus refresh both. A TreasureFoundResultEvent of true asks to start the
 * challenges, and onDestroy posts one with false. Full-screen web video is shown as a custom view
 * laid over the fragment container and is closed first on navigating up.
 */
package com.cynovik.guide.game;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.annotation.KeepName;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.FullscreenVideo;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.ContentFragment;
import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.guide.tour.TourGuideMediaPlayer;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.view.MediaController;
import com.cynovik.sdk.core.model.game.ChallengeStation;
import com.cynovik.sdk.core.util.LfyResource;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class TreasureFoundActivity extends BaseNavUpActivity
        implements ContentFragment.ContentFragmentCallback, SimpleWebViewFragment.WebViewCallback {
    /**
     * Null when the treasure has no audio; every use checks for null, so a media-less screen skips
     * all controller work.
     */
    private MediaController mAudioController;
    /**
     * Absolute path of the treasure's audio or video file, used to tell video from audio and to
     * open full-screen playback.
     */
    private String mCurrentMedia;
    private Handler mHandler = new Handler();
    private TextView mChallengeStatus;
    /**
     * Either a SimpleWebViewFragment or a ContentFragment; the instanceof checks throughout pick
     * web-page or native behaviour.
     */
    private Fragment mFragment;
    /**
     * Subscription to TreasureStatusEvent, disposed in onDestroy so events stop reaching a
     * destroyed activity.
     */
    private Disposable mSubscriber;
    /**
     * Non-null only while a web page's full-screen view is shown; navUpInternal and showCustomView
     * both test it.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * System UI flags saved in showCustomView and restored in hideCustomView.
     */
    private int mCustomViewUiVisibility;
    private String mGameLocale;

    /**
     * Steps are taken in order: an open full-screen custom view is closed and nothing else
     * happens. If the label shows the unfinished status, a dialog offers to start the challenges;
     * otherwise the activity navigates up to TreasureHuntActivity, clearing the activities above
     * it.
     */
    @Override
    protected void navUpInternal() {
        if (mCustomView != null) {
            hideCustomView();
            return;
        }
        // The decision reads the label's displayed text, so it depends on initChallengeStatus and
        // updateChallangeStatus having set it; a completed label skips the dialog.
        if (StringUtils.equalsIgnoreCase(mChallengeStatus.getText(), getString(R.string.challenge_status_unfinished))) {
            MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
            dialog.setAutoDismissEnabled$core(true);
            dialog.message(R.string.dialog_message_exit_challenge, null, null);
            // The positive button reuses the unfinished-status string as its label; it posts a
            // start-challenge result and returns null because the listener must return a value.
            dialog.positiveButton(R.string.challenge_status_unfinished, null, materialDialog -> {
                EventBus.getInstance()
                        .post(new TreasureFoundResultEvent(true));
                return null;
            });
            dialog.show();
        } else {
            NavUtils.navigateUpTo(this, new Intent(this, TreasureHuntActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    /**
     * The exit dialog's button action as a named method, for TreasureFoundDialogCallback: asks for
     * the challenges, like the lambda in navUpInternal.
     */
    static void _lambda$navUpInternal$0(MaterialDialog materialDialog) {
        EventBus.getInstance().post(new TreasureFoundResultEvent(true));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.treasure);

        Intent intent = getIntent();
        // The stored ordinal indexes GameStatus.values(); a missing extra falls back to GAME_OVER,
        // and an ordinal outside the enum's range throws.
        GameProgress.GameStatus gameStatus = GameProgress.GameStatus.values()[intent.getIntExtra(
                "com.cynovik.treasurehunt.GAME_STATUS", GameProgress.GameStatus.GAME_OVER.ordinal())];
        String gameId = intent.getStringExtra("com.cynovik.treasurehunt.GAME_ID");
        final String gameLocale = intent.getStringExtra("com.cynovik.treasurehunt.GAME_LOCALE");
        int score = intent.getIntExtra("com.cynovik.treasurehunt.TREASURE_SCORE", 0);
        int totalScore = intent.getIntExtra("com.cynovik.treasurehunt.TREASURE_TOTAL_SCORE", 0);
        String title = intent.getStringExtra("com.cynovik.treasurehunt.TREASURE_TITLE");
        String subtitle = intent.getStringExtra("com.cynovik.treasurehunt.TREASURE_SUBTITLE");
        final int challengeNum = intent.getIntExtra("com.cynovik.treasurehunt.TREASURE_CHALLENGE_NUMBER", 0);
        int challengeUnfinished = intent.getIntExtra("com.cynovik.treasurehunt.TREASURE_CHALLENGE_UNFINISHED", 0);
        String image = intent.getStringExtra("com.cynovik.treasurehunt.TREASURE_IMAGE");
        String audio = intent.getStringExtra("com.cynovik.treasurehunt.TREASURE_AUDIO");
        String pageFileName = intent.getStringExtra("com.cynovik.treasurehunt.TREASURE_PAGE");
        // Playback starts on its own unless the caller passes false.
        boolean autoPlay = intent.getBooleanExtra("com.cynovik.treasurehunt.TREASURE_AUTO_PLAY_AUDIO", true);
        mGameLocale = gameLocale;

        setContentView(R.layout.treasure_found);

        View containerView = findViewById(R.id.challenge_status_container);
        File imageFile = LfyResource.getGuideFiles(gameId, gameLocale, image);
        File audioFile = LfyResource.getGuideFiles(gameId, gameLocale, audio);

        // Bottom padding in dp for the fragment: 120 when audio is present, leaving room for the
        // controller, otherwise 10. At density 2.0 this gives 240 px or 20 px.
        int bottomOffset = 10;
        // Only the returned path is checked here, not whether the file exists on disk.
        boolean containsAudio = audioFile != null && StringUtils.isNotEmpty(audioFile.getAbsolutePath());
        if (StringUtils.isNotEmpty(pageFileName)) {
            File pageFile = LfyResource.getGuideFiles(gameId, gameLocale, pageFileName);
            mFragment = SimpleWebViewFragment.newInstance(title, pageFile, false,
                    (int) (getResources().getDisplayMetrics().density * (containsAudio ? 120 : bottomOffset)));

            // the page may draw its own challenge button, then the native status is hidden
            boolean containsButton = challengeNum == 0;
            // With challengeNum 0 the native status is hidden without reading the page. Otherwise
            // the page is read as UTF-8 and searched for the marker; a read failure keeps
            // containsButton false, so the native status stays.
            if (!containsButton)
                try {
                    String str = FileUtils.readFileToString(pageFile, "UTF-8");
                    containsButton = StringUtils.containsIgnoreCase(str, "templateHandlesChallengeButton");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (containsButton) {
                containerView.setVisibility(View.GONE);
                findViewById(R.id.fragment_container).setPadding(0, 0, 0, 0);
            }
        } else {
            // Without a page the native ContentFragment is used. The status container is removed
            // from the hierarchy entirely, so the label is not found afterwards.
            mFragment = ContentFragment.newInstance(
                    title, subtitle, score,
                    imageFile, R.drawable.treasure_type_bag, audioFile,
                    (int) (getResources().getDisplayMetrics().density * (containsAudio ? 120 : bottomOffset)));
            findViewById(R.id.fragment_container).setPadding(0, 0, 0, 0);
            ((ViewGroup) containerView.getParent()).removeView(containerView);
        }

        // Posted to run after onCreate returns; until then mChallengeStatus is null, which
        // updateChallangeStatus tolerates.
        mHandler.post(() -> initChallengeStatus(gameStatus, challengeNum, challengeUnfinished, totalScore));

        if (containsAudio) {
            mCurrentMedia = audioFile.getAbsolutePath();

            AudioPlayer audioPlayer = AudioPlayer.getInstance(this);
            // The size listener is set only for video and forwards the new dimensions to a
            // ContentFragment so it can size its video view.
            if (TourGuideMediaPlayer.isVideo(mCurrentMedia))
                audioPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
                    if (mFragment instanceof ContentFragment) {
                        ContentFragment audioFragment = (ContentFragment) mFragment;
                        audioFragment.videoSizeChanged(new Point(width, height));
                    }
                });
            // On completion mCompleted is set, so the controller reports a finished state, and an
            // already visible controller is shown again with timeout 0, which keeps it up. The
            // video view is then hidden.
            audioPlayer.playAudio(audioFile.getAbsolutePath(), autoPlay, false, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mCompleted = true;
                    if (mAudioController != null && mAudioController.isShowing()) {
                        mAudioController.show(0);
                    }
                    if (mFragment instanceof ContentFragment) {
                        ((ContentFragment) mFragment).hideVideo();
                    }
                }
            });
            initAudioController();
        }

        // The fragment is added under the tag "content_frag" into the container whose padding was
        // set above.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment,
                "content_frag").commit();

        // Events are handled on the main thread because they touch views. When the build flag is
        // set and no challenges remain, the screen closes through navUp.
        mSubscriber = EventBus.getInstance()
                .subscribeFor(TreasureStatusEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((TreasureStatusEvent event) -> {
                    updateChallangeStatus(event.challengeUnfinished);
                    updateChallengeStatusInTemplate(gameStatus != GameProgress.GameStatus.GAME_IN_PROGRESS,
                            challengeNum, event.challengeUnfinished, event.totalScore);
                    if (BuildConfig.CLOSE_TREASURE_AFTER_CHALLENGE && event.challengeUnfinished == 0) {
                        navUp();
                    }
                });
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mAudioController != null) {
            // Repositioning is deferred by 100 ms rather than done inside this callback.
            mHandler.postDelayed(() -> mAudioController.updatePosition(), 100);
        }
    }

    /**
     * Anchors the controller to the fragment container and routes each control to this activity's
     * wrappers around the AudioPlayer singleton. start clears mCompleted so the controller leaves
     * its finished state. Full-screen playback opens FullscreenVideo at the current position, and
     * isFullscreen always answers false.
     */
    private void initAudioController() {
        mAudioController = new MediaController(this, false);
        mAudioController.setAnchorView(findViewById(R.id.fragment_container));
        mAudioController.setVideo(TourGuideMediaPlayer.isVideo(mCurrentMedia));
        mAudioController.setMediaPlayer(new MediaController.MediaPlayerControl() {
            @Override
            public void start() {
                mCompleted = false;
                startAudio();
            }

            @Override
            public void seekTo(int pos) {
                TreasureFoundActivity.this.seekTo(pos);
            }

            @Override
            public void pause() {
                pauseAudio();
            }

            @Override
            public boolean isPlaying() {
                return TreasureFoundActivity.this.isPlaying();
            }

            @Override
            public boolean isCompleted() {
                return mCompleted;
            }

            @Override
            public int getDuration() {
                return TreasureFoundActivity.this.getDuration();
            }

            @Override
            public int getCurrentPosition() {
                return TreasureFoundActivity.this.getCurrentPosition();
            }

            @Override
            public void toggleFullscreen() {
                FullscreenVideo.startFullscreenVideo(TreasureFoundActivity.this, mCurrentMedia, getCurrentPosition(), true);
            }

            @Override
            public boolean isFullscreen() {
                return false;
            }
        });
    }

    /**
     * Binds the label to mChallengeStatus and sets its text. A game that is no longer in progress
     * shows completed; otherwise, when the treasure has challenges, the text depends on the
     * unfinished count. With challengeNum 0 the label is hidden and gets no click listener.
     */
    private void initChallengeStatus(final GameProgress.GameStatus gameStatus, final int challengeNum,
                                     final int challengeUnfinished, final int totalScore) {
        TextView mLabel;
        mChallengeStatus = mLabel = findViewById(R.id.hint_challenge_status);
        if (gameStatus != GameProgress.GameStatus.GAME_IN_PROGRESS) {
            mLabel.setText(R.string.challenge_completed);
        } else if (challengeNum != 0) {
            updateChallangeStatus(challengeUnfinished);
        }
        // Sends the same state to a web-page template; for a ContentFragment this does nothing.
        updateChallengeStatusInTemplate(gameStatus != GameProgress.GameStatus.GAME_IN_PROGRESS,
                challengeNum, challengeUnfinished, totalScore);
        if (challengeNum != 0) {
            mLabel.setOnClickListener(view -> EventBus.getInstance().post(new TreasureFoundResultEvent(true)));
        } else {
            mLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a JSON object and runs it in the page, e.g. finished false, number 3, unfinished 1,
     * score 40, locale "en" gives
     * {"gameFinished":0,"number":3,"unfinished":1,"pointsEarned":40,"languageCode":"en"}. It is
     * assigned to window.challengeStatus and also passed as a single-quoted string to the page's
     * updateChallengeStatus function.
     */
    private void updateChallengeStatusInTemplate(boolean gameFinished, final int number, final int unfinished, final int score) {
        if (mFragment instanceof SimpleWebViewFragment) {
            String json = String.format("{\"gameFinished\":%s,\"number\":%s,\"unfinished\":%s,\"pointsEarned\":%s,\"languageCode\":\"%s\"}"
                    , gameFinished ? 1 : 0, number, unfinished, score, mGameLocale);
            ((SimpleWebViewFragment) mFragment).executeJs(String.format("window.challengeStatus=%s; updateChallengeStatus('%s')", json, json));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAudioController != null) {
            // Shown after a short delay instead of immediately during onResume.
            showAudioControllerWithDelay(100);
        }
    }

    /**
     * After the delay, shows the controller with timeout 0 so it stays until hidden.
     * IllegalStateException is logged and reported to Crashlytics, IllegalArgumentException only
     * logged. A ContentFragment then shows its video and hides the play button while playing, or
     * shows the play button otherwise.
     */
    private void showAudioControllerWithDelay(long delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAudioController != null) {
                    try {
                        mAudioController.show(0);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                if (mFragment != null && mFragment instanceof ContentFragment) {
                    if (isPlaying()) {
                        ((ContentFragment) mFragment).showVideo();
                        ((ContentFragment) mFragment).hidePlayBtn();
                    } else {
                        ((ContentFragment) mFragment).showPlayBtn();
                    }
                }
            }
        }, delay);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mAudioController != null) {
            // Hidden here and shown again by onResume.
            mAudioController.hide();
        }
    }

    /**
     * Uses the player's canPause as the playing indicator; an IllegalStateException from the
     * player reads as not playing.
     */
    boolean isPlaying() {
        try {
            return AudioPlayer.getInstance(this).canPause();
        } catch (IllegalStateException e) {

        }
        return false;
    }

    @Override
    public void pauseAudio() {
        try {
            AudioPlayer.getInstance(this).pause();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startAudio() {
        try {
            AudioPlayer.getInstance(this).start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // The controller is re-shown after each start so its state refreshes.
        showAudioControllerWithDelay(100);

        if (mFragment instanceof ContentFragment) {
            ((ContentFragment) mFragment).showVideo();
            ((ContentFragment) mFragment).hidePlayBtn();
        }
    }

    /**
     * Returns 0 when the player throws IllegalStateException, as does getCurrentPosition.
     */
    @Override
    public int getDuration() {
        try {
            return AudioPlayer.getInstance(this).getDuration();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        try {
            return AudioPlayer.getInstance(this).getCurrentPosition();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Set by the completion listener, cleared by the controller's start and read through
     * isCompleted.
     */
    private boolean mCompleted = false;

    @Override
    public void seekTo(int pos) {
        try {
            AudioPlayer.getInstance(this).seekTo(pos);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the ContentFragment's texture to the player as the video output.
     */
    @Override
    public void onSurfaceTextureAvailable(final ContentFragment fragment, final SurfaceTexture surface,
                                          final int width, final int height) {
        AudioPlayer.getInstance(this).setSurface(new Surface(surface));
    }

    @Override
    public void onSurfaceTextureSizeChanged(final ContentFragment fragment, final SurfaceTexture surface,
                                            final int width, final int height) {

    }

    /**
     * Clears the player's surface before the texture goes; returning true lets the TextureView
     * release it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(final ContentFragment fragment, final SurfaceTexture surface) {
        AudioPlayer.getInstance(this).setSurface(null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(final ContentFragment fragment, final SurfaceTexture surface) {

    }

    /**
     * Does nothing before initChallengeStatus has bound the label. Zero unfinished shows
     * completed, and any other count, including a negative one, shows unfinished.
     */
    private void updateChallangeStatus(final int unfinished) {
        if (mChallengeStatus == null) {
            return;
        }
        if (unfinished == 0) {
            mChallengeStatus.setText(R.string.challenge_completed);
        } else {
            mChallengeStatus.setText(R.string.challenge_status_unfinished);
        }
    }

    private void stopPlayer() {
        AudioPlayer.getInstance(this).stopPlayer();
    }

    /**
     * Stops the subscription first, then reports a result of false. The player is stopped only
     * when a controller was created, that is, when the treasure had audio; the video size listener
     * is always cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mSubscriber != null) {
            mSubscriber.dispose();
            mSubscriber = null;
        }
        EventBus.getInstance().post(new TreasureFoundResultEvent(false));
        if (mAudioController != null) {
            mAudioController.hide();
            mAudioController = null;
            stopPlayer();
        }
        mFragment = null;
        AudioPlayer.getInstance(this).setOnVideoSizeChangedListener(null);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String uri) {
        if (uri == null) {
            return true;
        }
        Uri parsedUri = Uri.parse(uri);
        if (StringUtils.equalsIgnoreCase(parsedUri.getScheme(), "cynovik")
                && StringUtils.equalsIgnoreCase(parsedUri.getHost(), "challenge_pressed")) {
            mChallengeStatus.performClick();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Gives the page a getPoint() method that returns the POINT_JSON intent extra, or null when
     * absent. The Keep annotations preserve the name that JavaScript calls.
     */
    @Override
    public Object getJavascriptInterface(SimpleWebViewFragment fragment) {
        return new Object() {
            @JavascriptInterface
            @Keep
            @KeepName
            public String getPoint() {
                Intent intent = getIntent();
                return intent.getStringExtra("com.cynovik.guide.POINT_JSON");
            }
        };
    }

    /**
     * Progress for one treasure, posted on the EventBus and consumed in onCreate's subscription.
     */
    public static final class TreasureStatusEvent {
        final String treasureId;
        final int challengeUnfinished;
        final int totalScore;

        TreasureStatusEvent(ChallengeStation treasure, GameProgress.TreasureStatus status) {
            treasureId = treasure.getId();
            // Remaining challenges are the challenge count minus the next index: 5 challenges with
            // next index 2 leaves 3, and index 5 leaves 0, which shows completed.
            challengeUnfinished = treasure.getChallenges().length - status.getNextChallengeIndex();
            totalScore = status.getTotalScore();
        }
    }

    /**
     * Posted with true when the user asks to start the challenges and with false from onDestroy.
     */
    public static final class TreasureFoundResultEvent {
        final boolean startChallenge;

        TreasureFoundResultEvent(boolean startChallenge) {
            this.startChallenge = startChallenge;
        }
    }

    @Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // A second full-screen request while one is shown is refused at once by reporting it
        // hidden.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        View decorView = getWindow().getDecorView();
        if(decorView == null) {
            return;
        }

        // INVISIBLE keeps the container's layout while the custom view covers the screen.
        findViewById(R.id.fragment_container).setVisibility(View.INVISIBLE);
        mCustomView = view;

        mCustomViewCallback = callback;
        addContentView(mCustomView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Saves the current UI flags, then hides the status and navigation bars and locks to the
        // user's landscape orientations.
        mCustomViewUiVisibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
    }

    /**
     * Reverses showCustomView: the container becomes visible again, the view is removed, the saved
     * flags and user orientation are restored, and the web page's callback is told last.
     */
    @Override
    public void hideCustomView() {
        if(mCustomView == null) {
            return;
        }
        findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);

        ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
        mCustomView = null;
        getWindow().getDecorView().setSystemUiVisibility(mCustomViewUiVisibility);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        mCustomViewCallback.onCustomViewHidden();
        mCustomViewCallback = null;
    }
}
