package com.cynovik.guide.media;

import android.view.View;

import com.cynovik.guide.model.GameProgress;
import com.cynovik.sdk.core.model.Content;

/**
 * A bar under a content page that controls its audio or video: TourPlayerBar (play/pause only),
 * IndoorPlayerBar (title, seek bar, times, previous/next, challenge row) and GamePlayerBar
 * (play/pause, team score and progress). The host drives the player through PlayerBarCallback.
 */
public interface PlayerBar {

    /** Playback of the current content ended. */
    void onComplete();

    /** The current content could not be played. */
    void onError();

    /**
     * Refreshes the play state; canSeek turns on the seek bar and its periodic updates.
     */
    void update(boolean canSeek);

    void setVideo(boolean isVideo);

    /**
     * Shows a content (title, audio) and the challenge status string of the place, or null.
     */
    void setContent(Content content, String challengeStatus);

    void updateGameProgress(GameProgress gameProgress);

    void setShowPreviousNext(PreviousNextButtonState buttonState);

    /** A non-null status shows the challenge row with this text. */
    void setTreasureStatus(String status);

    /** Player-only mode: seek bar and buttons, no title. */
    void setShowOnlyPlayer(boolean showOnlyPlayer);

    void setCallback(PlayerBarCallback callback);

    /** Which of the previous/next buttons the bar shows. */
    enum PreviousNextButtonState {
        NONE,
        NEXT,
        PREVIOUS,
        ALL
    }

    /**
     * The player behind the bar and the actions of its buttons. Positions and durations are in
     * milliseconds. The bar also reports its own layout changes, so the host can make room for it.
     */
    interface PlayerBarCallback extends View.OnLayoutChangeListener {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int position);

        boolean isPlaying();

        boolean isPrepared();

        boolean isCompleted();

        boolean isFullscreen();

        void toggleFullscreen();

        void onPreviousClicked();

        void onNextClicked();

        void onChallengeClicked();

        void showScoreboard();

        void showContent();
    }
}
