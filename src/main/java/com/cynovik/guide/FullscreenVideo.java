/*
 * Builds its own VideoView and custom MediaController in code. It starts from the position and
 * play state in the intent, or from the saved state after the screen is recreated. finish is
 * overridden so every way out sets the result first: Back, the controller's fullscreen toggle and
 * stopFullscreenVideo. sShowing tracks the live instance weakly, so stopFullscreenVideo can close
 * it from outside without keeping it alive once it is gone.
 */
package com.cynovik.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cynovik.guide.model.MediaControllerProxy;
import com.cynovik.guide.view.MediaController;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Plays a video over the whole screen from a given position. It always answers its starter
 * (request code 2345) with RESULT_OK and the position it reached ("extra_position", the duration
 * once the video has ended) and whether it was playing ("extra_playing"), so the inline player can
 * carry on from there.
 */
public class FullscreenVideo extends AppCompatActivity {
    public static final int REQUEST_CODE = 2345;
    public static final String EXTRA_POSITION = "extra_position";
    public static final String EXTRA_PLAYING = "extra_playing";
    private static final String EXTRA_URI = "extra_uri";
    private static final String EXTRA_AUTO_PLAY = "extra_auto_play";

    /** The screen on show, so stopFullscreenVideo can close it. */
    private static WeakReference<FullscreenVideo> sShowing = new WeakReference<>(null);

    private VideoView mVideoView;
    private MediaController mController;
    private Uri mUri;
    private boolean mCompleted;

    /**
     * In this form the result goes to the fragment's onActivityResult, and playback always starts.
     */
    public static void startFullscreenVideo(Fragment fragment, Uri uri, int position) {
        fragment.startActivityForResult(getIntent(fragment.requireContext(), uri, position, true), REQUEST_CODE);
    }

    /**
     * path may be a URI with a scheme or a plain file path; toUri turns both into the same kind of
     * Uri.
     */
    public static void startFullscreenVideo(Activity activity, String path, int position, boolean autoPlay) {
        activity.startActivityForResult(getIntent(activity, toUri(path), position, autoPlay), REQUEST_CODE);
    }

    /**
     * Closes the fullscreen player if it is showing this video; its starter still gets the result.
     */
    public static void stopFullscreenVideo(String path) {
        FullscreenVideo showing = sShowing.get();
        if (path != null && showing != null && !showing.isFinishing() && toUri(path).equals(showing.mUri)) {
            showing.finish();
        }
    }

    private static Intent getIntent(Context context, Uri uri, int position, boolean autoPlay) {
        return new Intent(context, FullscreenVideo.class)
                .putExtra(EXTRA_URI, uri)
                .putExtra(EXTRA_POSITION, position)
                .putExtra(EXTRA_AUTO_PLAY, autoPlay);
    }

    private static Uri toUri(String path) {
        Uri uri = Uri.parse(path);
        // A string without a scheme, such as "/sdcard/a.mp4", is taken as a file path and becomes
        // a file URI; an http or content URI is kept as parsed.
        return uri.getScheme() != null ? uri : Uri.fromFile(new File(path));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar and keeps the screen on while this window shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mUri = getIntent().getParcelableExtra(EXTRA_URI);
        // With no URI there is nothing to play; finish still returns position 0 and not playing,
        // because mVideoView is still null.
        if (mUri == null) {
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mVideoView = new VideoView(this);
        root.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);

        mController = new MediaController(this);
        mController.setVideo(true);
        // The controller drives the VideoView; it reads completion from mCompleted, and its
        // fullscreen button closes this screen, which hands the position back.
        mController.setMediaPlayer(new MediaController.VideoViewControl(mVideoView) {
            @Override
            public boolean isCompleted() {
                return mCompleted;
            }

            @Override
            public void toggleFullscreen() {
                finish();
            }

            @Override
            public boolean isFullscreen() {
                return true;
            }
        });
        mVideoView.setMediaController(new MediaControllerProxy(this, mController));
        // Remembered so that finish reports the full duration, and not playing, once the video has
        // ended.
        mVideoView.setOnCompletionListener(mp -> mCompleted = true);
        mVideoView.setVideoURI(mUri);
        // After recreation the saved position and play state are used instead of the intent's, so
        // the video continues where it was.
        int position = savedInstanceState != null ? savedInstanceState.getInt(EXTRA_POSITION)
                : getIntent().getIntExtra(EXTRA_POSITION, 0);
        mVideoView.seekTo(position);
        if (savedInstanceState != null ? savedInstanceState.getBoolean(EXTRA_PLAYING)
                : getIntent().getBooleanExtra(EXTRA_AUTO_PLAY, true)) {
            mVideoView.start();
        }
        // Set last, so an instance that closed early in onCreate is never tracked.
        sShowing = new WeakReference<>(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mVideoView is null when onCreate closed the screen early.
        if (mVideoView != null) {
            outState.putInt(EXTRA_POSITION, mVideoView.getCurrentPosition());
            outState.putBoolean(EXTRA_PLAYING, mVideoView.isPlaying());
        }
    }

    /**
     * Back always closes the player with its result (a task's root activity would otherwise only
     * be moved to the back).
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        // Second and later calls only pass through, so the result set by the first call is kept
        // and playback is not stopped twice.
        if (isFinishing()) {
            super.finish();
            return;
        }
        if (mVideoView != null) {
            // Once the video has ended the duration is reported instead of the current position;
            // for example, a 60000 ms video that ended returns 60000 with playing false.
            int position = mCompleted ? mVideoView.getDuration() : mVideoView.getCurrentPosition();
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_POSITION, position)
                    .putExtra(EXTRA_PLAYING, !mCompleted && mVideoView.isPlaying()));
            // Stopped here, so playback does not go on while the screen closes.
            mVideoView.stopPlayback();
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_POSITION, 0).putExtra(EXTRA_PLAYING, false));
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mController != null) {
            mController.hide();
        }
        // Cleared only if it still points to this instance; a newer player may already have
        // replaced it and must stay reachable for stopFullscreenVideo.
        if (sShowing.get() == this) {
            sShowing.clear();
        }
    }
}
