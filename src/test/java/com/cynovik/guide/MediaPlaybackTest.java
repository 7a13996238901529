/*
 * Exercises TourGuideMediaPlayer, the IndoorPlayerBar wired to it and the FullscreenVideo screen,
 * with clip lengths and load delays declared to ShadowMediaPlayer instead of real media. setUp
 * registers two clips and builds a player whose callback appends each event as "kind path" to
 * mEvents, which tests compare in order; tearDown destroys the player after each test. Playback
 * time moves only when play idles the main looper, so every position check depends on how much
 * time the test has let pass.
 */
package com.cynovik.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;

import com.cynovik.guide.media.PlayerBar;
import com.cynovik.guide.tour.TourGuideMediaPlayer;
import com.cynovik.guide.view.IndoorPlayerBar;
import com.cynovik.sdk.core.model.Content;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tour media engine, a player bar driving it, and the fullscreen video screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Callback events in arrival order, each a kind word followed by the clip path.
     */
    private final List<String> mEvents = new ArrayList<>();
    private String mIntro;
    private String mHarbour;
    private TourGuideMediaPlayer mPlayer;

    @Before
    public void setUp() {
        // The paths need not exist on disk; ShadowMediaPlayer matches on the data source string.
        mIntro = new File(mContext.getFilesDir(), "1_en/intro.mp3").getAbsolutePath();
        mHarbour = new File(mContext.getFilesDir(), "1_en/harbour.mp3").getAbsolutePath();
        // MediaInfo(3000, 50) declares a 3000 ms clip that takes 50 ms to prepare; the harbour
        // clip is 5000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mIntro), new ShadowMediaPlayer.MediaInfo(3000, 50));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mHarbour), new ShadowMediaPlayer.MediaInfo(5000, 50));
        mPlayer = new TourGuideMediaPlayer(mContext, new TourGuideMediaPlayer.MediaPlayerCallback() {
            public void onVideoSizeChanged(int width, int height) { }
            public void onMediaPlayed(String mediaUrl) { mEvents.add("completed " + mediaUrl); }
            public void onPrepared(String mediaUrl) { mEvents.add("prepared " + mediaUrl); }
            public void onStart(String mediaUrl) { mEvents.add("started " + mediaUrl); }
            public void onAudioFocusLoss() { }
            public void onError(String mediaUrl) { mEvents.add("error " + mediaUrl); }
            public void hideVideoDisplay() { }
            public void showVideoDisplay() { }
        });
    }

    @After
    public void tearDown() {
        // Releases the player so no playback carries over into the next test.
        mPlayer.onActivityDestroy();
    }

    private static void play(long ms) {
        // Advancing the main looper's clock also advances the shadow player's playback.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsReportsAndKeepsPosition() {
        // Saving progress is what lets the intro resume where it was left.
        mPlayer.setSaveProgress(true);
        assertTrue(mPlayer.playMedia(mIntro, true));
        // 100 ms covers the 50 ms preparation; the player reports started before prepared.
        play(100);
        assertEquals(List.of("started " + mIntro, "prepared " + mIntro), mEvents);
        assertTrue(mPlayer.canPause());

        play(1200);
        int reached = mPlayer.getCurrentPosition();
        assertTrue(reached >= 1200);
        // switching saves the intro's position; coming back resumes there
        assertTrue(mPlayer.playMedia(mHarbour, true));
        play(100);
        assertTrue(mPlayer.playMedia(mIntro, true));
        play(100);
        // A restart would sit near 100 ms, so a position at or past the one reached before shows
        // the resume.
        assertTrue(mPlayer.getCurrentPosition() >= reached);

        // 3000 ms more passes the end of the 3000 ms clip, so completion is the last event and
        // pausing is no longer possible.
        play(3000);
        assertEquals("completed " + mIntro, mEvents.get(mEvents.size() - 1));
        assertTrue(mPlayer.isCompleted());
        assertFalse(mPlayer.canPause());
    }

    @Test
    public void unreadableFileIsRefusedAndNextOnePlays() {
        String broken = new File(mContext.getFilesDir(), "1_en/broken.mp3").getAbsolutePath();
        // setDataSource on this path throws IOException, so playMedia returns false and no
        // callback fires.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new java.io.IOException("unreadable"));
        assertFalse(mPlayer.playMedia(broken, true));
        play(100);
        assertTrue(mEvents.isEmpty());
        // asking again loads it again rather than taking it as loaded
        assertFalse(mPlayer.playMedia(broken, true));
        // A good clip still plays after the failures; its start is the first event because the
        // broken file produced none.
        assertTrue(mPlayer.playMedia(mIntro, true));
        play(100);
        assertEquals("started " + mIntro, mEvents.get(0));
    }

    @Test
    public void playerBarShowsContentAndCallsBack() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> clicks = new ArrayList<>();
        IndoorPlayerBar bar = new IndoorPlayerBar(activity, null);
        bar.init();
        // Forwards playback calls to mPlayer and records navigation clicks; isPlaying is answered
        // by canPause.
        bar.setCallback(new PlayerBar.PlayerBarCallback() {
            public void start() { mPlayer.start(); }
            public void pause() { mPlayer.pause(); }
            public int getDuration() { return mPlayer.getDuration(); }
            public int getCurrentPosition() { return mPlayer.getCurrentPosition(); }
            public void seekTo(int position) { mPlayer.seekTo(position); }
            public boolean isPlaying() { return mPlayer.canPause(); }
            public boolean isPrepared() { return mPlayer.isPrepared(); }
            public boolean isCompleted() { return mPlayer.isCompleted(); }
            public boolean isFullscreen() { return false; }
            public void toggleFullscreen() { }
            public void onPreviousClicked() { clicks.add("previous"); }
            public void onNextClicked() { clicks.add("next"); }
            public void onChallengeClicked() { clicks.add("challenge"); }
            public void showScoreboard() { }
            public void showContent() { }
            public void onLayoutChange(android.view.View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) { }
        });
        bar.setContent(content("Old harbour", new File(mHarbour)), "2 challenges left");
        bar.setShowPreviousNext(PlayerBar.PreviousNextButtonState.ALL);
        // The clip is already playing when the bar is shown, and update(true) reads that state.
        mPlayer.playMedia(mHarbour, true);
        play(100);
        activity.setContentView(bar);
        bar.update(true);
        play(2000);
        assertEquals("Old harbour", text(bar, R.id.content_title));
        ImageView playPause = bar.findViewById(R.id.btn_play_pause);
        // Level 1 of the play/pause drawable is the playing state; level 0 is paused.
        assertEquals(1, playPause.getDrawable().getLevel());
        assertEquals(activity.getString(R.string.btn_pause_audio), playPause.getContentDescription());

        playPause.performClick();
        assertFalse(mPlayer.canPause());
        assertEquals(0, playPause.getDrawable().getLevel());

        // player-only mode: times and previous/next
        bar.setShowOnlyPlayer(true);
        // A further second passes while paused, so the shown current time stays at 00:02.
        play(1000);
        assertEquals("00:02", text(bar, R.id.audio_current_time));
        assertEquals("00:02", text(bar, R.id.audio_duration));
        bar.findViewById(R.id.btn_next).performClick();
        bar.findViewById(R.id.btn_previous).performClick();
        bar.findViewById(R.id.challenge_container).performClick();
        // Clicks are recorded in the order performed.
        assertEquals(List.of("next", "previous", "challenge"), clicks);
    }

    @Test
    public void fullscreenVideoReturnsItsPosition() {
        String clip = new File(mContext.getFilesDir(), "1_en/clip.mp4").getAbsolutePath();
        Activity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Starts FullscreenVideo for a result, at 4200 ms and playing, with request code 2345.
        FullscreenVideo.startFullscreenVideo(host, clip, 4200, true);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(2345, started.requestCode);

        // Built from the intent it was started with, so the clip, start position and playing flag
        // come from its extras.
        ActivityController<FullscreenVideo> controller = Robolectric.buildActivity(FullscreenVideo.class, started.intent).setup();
        FullscreenVideo video = controller.get();
        VideoView view = findVideoView(video);
        assertEquals(4200, view.getCurrentPosition());
        assertTrue(view.isPlaying());
        view.seekTo(7300);

        // Back finishes with RESULT_OK, returning the position reached and whether it was playing.
        video.onBackPressed();
        assertTrue(video.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        Intent result = shadowOf(video).getResultIntent();
        assertEquals(7300, result.getIntExtra("extra_position", 0));
        assertTrue(result.getBooleanExtra("extra_playing", false));

        // the player of another screen closes it when its video stops
        FullscreenVideo again = Robolectric.buildActivity(FullscreenVideo.class, started.intent).setup().get();
        // Completion is fired by hand after a 9000 ms duration is set; stopFullscreenVideo(clip)
        // then finishes this screen, which reports 9000 and not playing.
        shadowOf(findVideoView(again)).setDuration(9000);
        shadowOf(findVideoView(again)).getOnCompletionListener().onCompletion(null);
        FullscreenVideo.stopFullscreenVideo(clip);
        assertTrue(again.isFinishing());
        assertEquals(9000, shadowOf(again).getResultIntent().getIntExtra("extra_position", 0));
        assertFalse(shadowOf(again).getResultIntent().getBooleanExtra("extra_playing", true));
    }

    private static VideoView findVideoView(Activity activity) {
        // Assumes the content root's first child is a ViewGroup whose first child is the
        // VideoView; another layout would fail the cast.
        android.view.ViewGroup root = activity.findViewById(android.R.id.content);
        return (VideoView) ((android.view.ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Content content(String title, File audio) {
        // Only the title and audio file vary; the rest are fixed so the bar shows a plain,
        // unlocked, auto-playing item.
        return new Content() {
            public String getTitle() { return title; }
            public String getSubtitle() { return null; }
            public File getImageFile() { return null; }
            public File getAudioFile() { return audio; }
            public File getPageFile() { return null; }
            public boolean autoPlayAudio() { return true; }
            public boolean autoPopupContent() { return false; }
            public String getJson() { return "{}"; }
            public boolean isLocked() { return false; }
            public boolean isCompleted() { return false; }
        };
    }
}
