/*
 * Plays one tour audio or video URL at a time through a single Android MediaPlayer, holds audio
 * focus while it plays and reports its progress to a MediaPlayerCallback. playMedia, on the main
 * thread, reaches playNext either at once or after a fade-out run by FadeHandler. playNext saves
 * the old position, resets the player and calls prepareAsync. onPrepared then resumes any saved
 * position, starts if asked and focus was granted, and shows or hides the video surface.
 * onCompletion marks the item done, gives up focus and rewinds it. After onActivityDestroy the
 * player is released and null, and the null checks turn later calls into no-ops that return false
 * or 0.
 */
package com.cynovik.guide.tour;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.media.AudioAttributesCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the prepared, completion, size and error listener of its own MediaPlayer, so
 * every player event comes back through the methods below.
 */
public class TourGuideMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "TourGuideMediaPlayer";
    /**
     * Media/music attributes, used both for the API 26+ focus request and, through
     * getLegacyStreamType, for the older stream-based focus request.
     */
    private static final AudioAttributesCompat AUDIO_ATTRIBUTES = new AudioAttributesCompat.Builder()
            .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributesCompat.USAGE_MEDIA)
            .build();

    /**
     * Runs the volume fade steps on the main looper, the same thread playMedia is required to use.
     */
    FadeHandler mHandler = new FadeHandler();
    MediaPlayer mPlayer;
    private Context mContext;
    private MediaPlayerCallback mCallback;
    private boolean mFadeAudios;
    /**
     * URL to last position in milliseconds; it is non-null exactly while mSaveProgress is true, as
     * setSaveProgress keeps it.
     */
    private HashMap<String, Integer> mSavedProgress;
    private boolean mSaveProgress;
    private String mCurrentMedia;
    private Point mVideoSize;
    /**
     * Set only when a transient focus loss or ringing call paused audio that was playing, so that
     * regaining focus resumes only what it interrupted.
     */
    private boolean mPlayerNeedStart;
    private AudioManager mAudioManager;
    private AudioFocusRequest mAudioFocusRequest;
    private boolean mIsVideo;
    /**
     * True from a successful prepareAsync until onPrepared or onError; while set, playMedia, start
     * and getDuration refuse to act.
     */
    private boolean mIsPreparing;
    private boolean mStartWhenReady = true;
    /**
     * Set by onCompletion and cleared by start, seekTo, playNext, onPrepared and onError; the
     * delayed rewind after completion runs only while it is still true.
     */
    private boolean mCompleted = false;

    private AudioManager.OnAudioFocusChangeListener mFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // A transient loss pauses and remembers the pause, a gain resumes, a permanent loss
            // pauses, notifies and releases focus; any other focus change is ignored.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                onCallComing();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                onCallFinished();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                pause();
                if (mCallback != null) {
                    mCallback.onAudioFocusLoss();
                }
                abandonAudioFocus();
            }
        }
    };

    public TourGuideMediaPlayer(Context context) {
        // Only the application context is kept, so the player does not hold on to the caller's
        // context.
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ one AudioFocusRequest is built once and reused, since
            // abandonAudioFocusRequest must receive the same request object that was granted.
            mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(mFocusChangeListener)
                    .setAudioAttributes(AUDIO_ATTRIBUTES.unwrap() != null ? (AudioAttributes) AUDIO_ATTRIBUTES.unwrap() : null)
                    .build();
        }
        mPlayer = new MediaPlayer();
        mPlayer.setLooping(false);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);

    }

    public TourGuideMediaPlayer(Context context, MediaPlayerCallback callback) {
        this(context);
        setMediaCallback(callback);
    }

    /**
     * Media type comes from the file extension alone, so a video URL with a query string after
     * ".mp4" counts as audio.
     */
    public static boolean isVideo(final String mediaUrl) {
        return StringUtils.isNotEmpty(mediaUrl) && (mediaUrl.endsWith(".mp4") || mediaUrl.endsWith(".m4v"));
    }

    private void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
        } else {
            mAudioManager.abandonAudioFocus(mFocusChangeListener);
        }
    }

    /**
     * Returns the AudioManager result code; callers start playback only on
     * AUDIOFOCUS_REQUEST_GRANTED.
     */
    private int requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return mAudioManager.requestAudioFocus(mAudioFocusRequest);
        } else {
            return mAudioManager.requestAudioFocus(mFocusChangeListener, AUDIO_ATTRIBUTES.getLegacyStreamType(),
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    public void setMediaCallback(MediaPlayerCallback callback) {
        mCallback = callback;
    }

    public void setFadeAudios(boolean fadeAudios) {
        mFadeAudios = fadeAudios;
    }

    /**
     * Turning saving off drops every stored position, so turning it back on starts with an empty
     * map.
     */
    public void setSaveProgress(boolean saveProgress) {
        mSaveProgress = saveProgress;
        if (mSaveProgress && mSavedProgress == null) {
            mSavedProgress = new HashMap<>();
        } else if (!mSaveProgress && mSavedProgress != null) {
            mSavedProgress = null;
        }
    }

    public boolean isPrepared() {
        if (!mIsPreparing && mPlayer != null) {
            try {
                // getDuration is called only as a state probe: an IllegalStateException from it
                // means the player is not prepared, and its value is discarded.
                mPlayer.getDuration();
                return mCurrentMedia != null;
            } catch (IllegalStateException e) {
            }
        }
        return false;
    }

    public boolean canPause() {
        try {
            // MediaPlayer.isPlaying can throw in an invalid state, which here counts as not
            // playing.
            return mPlayer != null && mPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public boolean pause() {
        if (canPause()) {
            mPlayer.pause();
            return true;
        }
        return false;
    }

    public boolean start() {
        if (mIsPreparing || mPlayer == null) {
            return false;
        }
        mCompleted = false;
        // Focus is asked for on each start, since onCompletion and a permanent focus loss both
        // give it up.
        int focusRequest = requestAudioFocus();
        if (focusRequest != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return false;
        }
        try {
            mPlayer.start();
            if (mCallback != null) {
                mCallback.onStart(mCurrentMedia);
            }
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            // Reset puts the player back to its idle state, so it needs playMedia with
            // forceRestart before it can play again, because mCurrentMedia still holds the old
            // URL.
            mPlayer.reset();
            return false;
        }
        // Returns the real playing state rather than true, so a start call that is accepted but
        // does not begin playing reports false.
        return mPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        try {
            return (mCurrentMedia != null && mPlayer != null) ? mPlayer.getCurrentPosition() : 0;
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return 0;
        }
    }

    public int getDuration() {
        try {
            return (mCurrentMedia != null && !mIsPreparing && mPlayer != null) ? mPlayer.getDuration() : 0;
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return 0;
        }
    }

    public void seekTo(int pos) {
        if (mCurrentMedia != null && mPlayer != null) {
            try {
                mPlayer.seekTo(pos);
                // Clearing the completed flag also stops a rewind still pending from onCompletion
                // from undoing this seek.
                mCompleted = false;
            } catch (IllegalStateException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                mPlayer.reset();
            }
        }
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    private boolean playNext(final String mediaUrl, boolean startWhenReady) {
        if (mPlayer == null) {
            return false;
        }
        // Keeps the outgoing item's position so that coming back to the same URL later resumes
        // there; if reading the position fails, any older stored value is dropped instead of left
        // stale.
        if (mCurrentMedia != null && mSaveProgress) {
            try {
                mSavedProgress.put(mCurrentMedia, mPlayer.getCurrentPosition());
            } catch (Exception e) {
                mSavedProgress.remove(mCurrentMedia);
            }
        }
        mCompleted = false;
        mPlayer.reset();
        mPlayer.setDisplay(null);
        // The completion listener is detached while the player is reset and reattached only after
        // prepareAsync succeeds.
        mPlayer.setOnCompletionListener(null);
        mIsVideo = false;
        // A null URL acts as stop: the player stays reset and idle, the video surface is hidden,
        // and the call returns false.
        if (mediaUrl == null) {
            if (mCallback != null) {
                mCallback.hideVideoDisplay();
            }
            mCurrentMedia = null;
            mStartWhenReady = false;
            return false;
        }
        try {
            mCurrentMedia = mediaUrl;
            mStartWhenReady = startWhenReady;
            mPlayer.setDataSource(mediaUrl);
            if (isVideo(mediaUrl)) {
                mIsVideo = true;
            }
            mPlayer.prepareAsync();
            // The preparing flag is set only after prepareAsync returns, so a failure to set the
            // data source leaves it unchanged.
            mIsPreparing = true;
            mPlayer.setOnCompletionListener(this);
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mPlayer.reset();
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            mPlayer.reset();
        } catch (IOException e) {
            e.printStackTrace();
            mPlayer.reset();
        }
        // On any failure the player is reset and the current URL is cleared, so a retry with the
        // same URL loads again instead of being taken for already current.
        mCurrentMedia = null;
        return false;
    }

    public boolean playMedia(final String mediaUrl, boolean startWhenReady) {
        return playMedia(mediaUrl, false, startWhenReady);
    }

    public boolean playMedia(final String mediaUrl, boolean forceRestart, boolean startWhenReady) {
        // Fades and state changes share unsynchronised fields with the main-looper handler, so
        // calls from other threads are rejected outright.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalThreadStateException("Only call play media in main thread");
        }

        if (mPlayer == null) {
            return false;
        }
        // The same URL without forceRestart leaves playback alone; it returns true for a loaded
        // URL and false when both are null.
        if (StringUtils.equals(mediaUrl, mCurrentMedia) && !forceRestart) {
            return (mediaUrl != null);
        }

        // While a source is still preparing, a new request is turned down instead of queued.
        if (mIsPreparing) {
            return false;
        }

        if (mFadeAudios) {
            mHandler.removeAllMessages();
            // When something is playing, the switch is deferred until the fade-out ends, and the
            // return value only tells whether a URL was given, not whether it will load; a request
            // made mid-fade restarts the fade from full volume.
            if (canPause()) {
                mHandler.fadeOut(mediaUrl, startWhenReady);
                return (mediaUrl != null);
            }
            // Nothing audible is playing, so the new source loads at once and fades in from
            // silence as soon as it starts.
            boolean result = playNext(mediaUrl, startWhenReady);
            if (result) {
                mHandler.fadeIn(0);
            }
            return result;
        } else {
            return playNext(mediaUrl, startWhenReady);
        }

    }

    public String getCurrentMedia() {
        return mCurrentMedia;
    }

    /**
     * Reports the failed URL to the callback before clearing it, then leaves the player reset and
     * idle.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mIsPreparing = false;
        mCompleted = false;
        mIsVideo = false;
        mHandler.removeAllMessages();
        if (mPlayer != null) {
            mPlayer.reset();
        }
        FirebaseCrashlytics.getInstance().log("prepare error " + what + "  extra: " + extra);
        if (mCallback != null) {
            mCallback.onError(mCurrentMedia);
        }
        mCurrentMedia = null;
        mStartWhenReady = false;
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * The rewind is posted only when a callback is set; without one the player stays at the end
     * until seekTo or a new source.
     */
    public void onCompletion(final MediaPlayer mediaPlayer) {
        mCompleted = true;
        abandonAudioFocus();
        if (mCallback != null) {
            mCallback.onMediaPlayed(mCurrentMedia);
            // Rewinds shortly after completion so a later start() replays from the beginning.
            // removeAllMessages does not cancel this runnable, so it checks for a released player
            // and for a newer source having been loaded since completion.
            mHandler.postDelayed(() -> {
                if (mPlayer != null && mCompleted && !mIsPreparing) {
                    mPlayer.seekTo(0);
                }
            }, 100);
        }
    }

    public void onPrepared(MediaPlayer mp) {
        mIsPreparing = false;
        mCompleted = false;
        if (mStartWhenReady) {
            // Focus is asked for first, but a saved position is applied whether or not it is
            // granted.
            int focusResult = requestAudioFocus();
            if (mPlayer != null) {
                if (mSaveProgress && mSavedProgress.containsKey(mCurrentMedia)) {
                    mPlayer.seekTo(mSavedProgress.get(mCurrentMedia));
                }
                // When focus is refused the item stays prepared and paused, yet onPrepared and the
                // display callbacks still fire.
                if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mPlayer.start();
                    if (mCallback != null) {
                        mCallback.onStart(mCurrentMedia);
                    }
                }
            }
        }
        if (mCallback != null) {
            mCallback.onPrepared(mCurrentMedia);
            if (mIsVideo) {
                mCallback.showVideoDisplay();
            } else {
                mCallback.hideVideoDisplay();
            }
        }
    }

    /**
     * The size is recorded even for audio sources, but it is forwarded only for video, and
     * getVideoSize hides it unless the current source is video.
     */
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        mVideoSize = new Point(width, height);
        if (mIsVideo && mCallback != null) {
            mCallback.onVideoSizeChanged(width, height);
        }
    }

    public Point getVideoSize() {
        return mIsVideo ? mVideoSize : null;
    }

    public boolean isVideo() {
        return mIsVideo;
    }

    /**
     * Pauses only when audio is actually playing, and records whether it did so that
     * onCallFinished knows whether to resume.
     */
    private void onCallComing() {
        if (canPause()) {
            mPlayerNeedStart = true;
            mPlayer.pause();
        } else {
            mPlayerNeedStart = false;
        }
    }

    /**
     * Returns true only when it resumed playback that onCallComing had paused.
     */
    private boolean onCallFinished() {
        if (mPlayerNeedStart) {
            if (mPlayer != null) {
                mPlayer.start();
            }
            mPlayerNeedStart = false;
            return true;
        }
        return false;
    }

    /**
     * Releases focus and the player and stops any fade in progress; the player is null afterwards
     * and is not created again.
     */
    public void onActivityDestroy() {
        abandonAudioFocus();
        mAudioManager = null;
        mHandler.removeAllMessages();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mCompleted = false;
        mCallback = null;
    }

    public void setDisplay(SurfaceHolder holder) throws IllegalArgumentException {
        if (mPlayer != null) {
            mPlayer.setDisplay(holder);
        }
    }

    public void setSurface(Surface surface) {
        if (mPlayer != null) {
            mPlayer.setSurface(surface);
        }
    }

    public interface MediaPlayerCallback {
        void onVideoSizeChanged(int width, int height);

        void onMediaPlayed(final String mediaUrl);

        void onPrepared(final String mediaUrl);

        void onStart(final String mediaUrl);

        void onAudioFocusLoss();

        void onError(final String mediaUrl);

        void hideVideoDisplay();

        void showVideoDisplay();
    }

    /**
     * Forwards telephony call states to the pause and resume logic; mPlayer must be set before any
     * state arrives, and the off-hook state is ignored.
     */
    static class CallListener extends PhoneStateListener {

        TourGuideMediaPlayer mPlayer;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    mPlayer.onCallComing();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    mPlayer.onCallFinished();
            }
        }
    }

    /**
     * Runs a 50-step logarithmic volume ramp, one step every 10 ms, about half a second each way,
     * and switches to the queued source when a fade-out reaches silence.
     */
    class FadeHandler extends Handler {
        private static final int MSG_FADE_OUT_STEP = 100;
        private static final int MSG_FADE_IN_STEP = 101;
        /**
         * The number of ramp steps, not a volume level; setVolume itself takes 0.0 to 1.0.
         */
        private static final int MAX_VOLUME = 50;
        private int mVolume;
        private String mNextMedia;
        /**
         * Shadows the outer field and carries the startWhenReady value given to fadeOut until
         * playNext runs.
         */
        private boolean mStartWhenReady = true;

        FadeHandler() {
            super(Looper.getMainLooper());
        }

        String getNextMedia() {
            return mNextMedia;
        }

        boolean isFadingIn() {
            return hasMessages(MSG_FADE_IN_STEP);
        }

        boolean isFadingOut() {
            return hasMessages(MSG_FADE_OUT_STEP);
        }

        void removeAllMessages() {
            removeMessages(MSG_FADE_IN_STEP);
            removeMessages(MSG_FADE_OUT_STEP);
        }

        /**
         * Starts from step 0, which sets the volume to 0, so the new source begins silent.
         */
        void fadeIn(final long delay) {
            mVolume = 0;
            sendEmptyMessageDelayed(MSG_FADE_IN_STEP, delay);
        }

        /**
         * Starts at step 49, which gives volume 1.0, so the fade-out always begins from full
         * volume.
         */
        void fadeOut(final String mediaUrl, boolean startWhenReady) {
            mVolume = MAX_VOLUME - 1;
            mNextMedia = mediaUrl;
            mStartWhenReady = startWhenReady;
            sendEmptyMessage(MSG_FADE_OUT_STEP);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FADE_IN_STEP:
                    // The volume is 1 - ln(50 - v) / ln(50): v=0 gives 0, v=25 gives 1 -
                    // 3.219/3.912 ≈ 0.18, and v=49 gives 1, so the volume rises slowly at first
                    // and quickly near the end.
                    float log1 = (float) (Math.log(MAX_VOLUME - mVolume) / Math.log(MAX_VOLUME));
                    log1 = 1 - log1;
                    mPlayer.setVolume(log1, log1);
                    // The fade-in stops after step 49, which leaves the volume at full 1.0.
                    if (++mVolume < MAX_VOLUME) {
                        sendEmptyMessageDelayed(MSG_FADE_IN_STEP, 10);
                    }
                    break;
                case MSG_FADE_OUT_STEP:
                    float log2 = (float) (Math.log(MAX_VOLUME - mVolume) / Math.log(MAX_VOLUME));
                    log2 = 1 - log2;
                    mPlayer.setVolume(log2, log2);
                    // When the step counter drops below 0, the step just run has set the volume to
                    // 0, and the queued source loads.
                    if (--mVolume >= 0) {
                        sendEmptyMessageDelayed(MSG_FADE_OUT_STEP, 10);
                    } else {
                        // The new source fades in after 100 ms; a null or failed source leaves the
                        // player silent and idle.
                        if (playNext(mNextMedia, mStartWhenReady)) {
                            fadeIn(100);
                        }
                    }
                    break;
            }
        }
    }
}
