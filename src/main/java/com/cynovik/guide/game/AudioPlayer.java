/*
 * Keeps one process-wide MediaPlayer that streams a single audio URL at a time and pauses it
 * around incoming calls. playAudio resets the player, sets the source and prepares it
 * asynchronously. The prepared listener then either starts playback or, when auto-start is off,
 * records that a start is pending. Four fields are shared by the public calls and the telephony
 * callbacks: the current URI, whether preparation is running, whether to auto-start, and whether a
 * paused session should resume. An IllegalStateException in start or seekTo, a player error, or a
 * failed playAudio setup resets the player and clears the URI. Call getInstance before use;
 * destroyPlayer releases the player and unregisters the call listener.
 */
package com.cynovik.guide.game;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cynovik.guide.util.Log;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class AudioPlayer {
    private static final String TAG = AudioPlayer.class.getName();

    /**
     * The single shared instance, created lazily by getInstance and cleared by destroyPlayer, so
     * the next getInstance builds a fresh player.
     */
    private static AudioPlayer mInstance;

    /**
     * Read in onPrepared to decide whether to start at once; pausePlayer and resumePlayer flip it
     * while preparation runs, so onPrepared follows the latest request.
     */
    private boolean mAutoStart = true;
    /**
     * Set when playback was interrupted, or when preparation finished without auto-start;
     * resumePlayer reads it to decide whether to start.
     */
    private boolean mPlayerNeedStart = false;
    private String mCurrentUri;
    private Context mContext;
    private boolean mIsPreparing = false;
    private MediaPlayer mPlayer;

    private TelephonyManager mTelephonyManager = null;
    /**
     * Used before Android S through the deprecated listen API; both listeners feed onNewCallState.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            onNewCallState(state);
        }
    };
    /**
     * Null below Android S, where this callback is never registered.
     */
    private TelephonyCallback mCallStateListener = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new CallStateListener() {
        @Override
        public void onCallStateChanged(int state) {
            onNewCallState(state);
        }
    } : null;

    /**
     * Keeps only the application context, so the singleton does not hold an Activity; later
     * callers' contexts are ignored.
     */
    public synchronized static AudioPlayer getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AudioPlayer(context.getApplicationContext());
        }
        return mInstance;
    }

    public synchronized static void destroyPlayer() {
        if (mInstance != null) {
            mInstance.destroyPlayerInternal();
            mInstance = null;
        }
    }

    private AudioPlayer(final Context context) {
        mPlayer = new MediaPlayer();
        mPlayer.setLooping(false);
        // When preparation finishes, playback either starts now or is marked as pending so a later
        // resumePlayer can start it.
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mIsPreparing = false;
                if (mAutoStart) {
                    mp.start();
                } else {
                    mPlayerNeedStart = true;
                }
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener. The reset and cleared URI make a later playAudio of the same URL
        // reload it instead of taking the same-URL shortcut.
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                mCurrentUri = null;
                mIsPreparing = false;
                Log.e(TAG, "Audio Playing failed with code: " + what + " and extra: " + extra);
                if (BaseBeaconManager.sDebugBeacons) {
                    Toast.makeText(context, "Audio Playing failed with code: " + what + " and extra: " + extra, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        addPhoneListener(context.getApplicationContext());
    }

    /**
     * Only ringing and idle are acted on; other states leave playback as it is. Ringing pauses and
     * marks for resume, and the next idle resumes.
     */
    private void onNewCallState(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                pausePlayer();
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                resumePlayer();
                break;
        }
    }

    /**
     * While preparing, the player is not yet playing, so the answer follows mAutoStart: a pending
     * auto-start counts as pausable. Otherwise MediaPlayer is asked, and an invalid-state error
     * counts as not playing.
     */
    public boolean canPause() {
        if (mIsPreparing) {
            return mAutoStart;
        }
        try {
            return mPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public String getCurrentUri() {
        return mCurrentUri;
    }

    /**
     * Refuses when no source is set; on an invalid state it resets the player and forgets the URI,
     * so the next playAudio loads from scratch.
     */
    public boolean start() {
        if (mCurrentUri == null) {
            return false;
        }
        try {
            mPlayer.start();
            return true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mPlayer.reset();
            mCurrentUri = null;
            mIsPreparing = false;
            return false;
        }
    }

    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mPlayer.getDuration();
    }

    public void seekTo(int pos) {
        try {
            mPlayer.seekTo(pos);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mPlayer.reset();
            mCurrentUri = null;
            mIsPreparing = false;
        }
    }

    public void setSurface(Surface surface) {
        if (mPlayer != null) {
            mPlayer.setSurface(surface);
        } else {
            Log.w(TAG, "setSurface called with null player");
        }
    }

    /**
     * Returns false while another preparation is running, for a null URL, or when setup throws.
     * The same URL, ignoring case, only updates auto-start and the completion listener without
     * restarting, so callers can rebind to a track already loaded. A new URL detaches the
     * completion listener during setup and reattaches it only after prepareAsync succeeds.
     */
    public synchronized boolean playAudio(String audioUrl, boolean autoStart, boolean looping,
                                          MediaPlayer.OnCompletionListener completionListener) {
        if (mIsPreparing) {
            return false;
        }
        if (StringUtils.equalsIgnoreCase(audioUrl, mCurrentUri)) {
            mAutoStart = autoStart;
            mPlayer.setOnCompletionListener(completionListener);
            return true;
        }
        // Reset returns the player to idle, which setDataSource requires, and drops whatever was
        // playing.
        mPlayer.reset();

        mCurrentUri = audioUrl;
        mPlayer.setLooping(looping);
        mAutoStart = autoStart;
        mPlayer.setOnCompletionListener(null);
        // The URI field is already null here, so the player stays empty and start refuses.
        if (audioUrl == null) {
            return false;
        }
        try {
            mPlayer.setDataSource(audioUrl);
            mPlayer.prepareAsync();
            // Set only after prepareAsync returns, so a throwing call leaves it false. It is
            // cleared in onPrepared, stopPlayer or when a failure resets the player.
            mIsPreparing = true;
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
            mPlayer.reset();
            mCurrentUri = null;
            return false;
        }
        mPlayer.setOnCompletionListener(completionListener);
        return true;
    }

    /**
     * From Android S the callback is registered only if READ_PHONE_STATE is granted; without it,
     * calls do not pause playback. Older releases use the deprecated listener.
     */
    private void addPhoneListener(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                mTelephonyManager.registerTelephonyCallback(context.getMainExecutor(), mCallStateListener);
            }
        } else {
            //noinspection deprecation
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void removePhoneListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mTelephonyManager.unregisterTelephonyCallback(mCallStateListener);
        }
        //noinspection deprecation
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Used for call interruptions. Besides pausing, it records in mPlayerNeedStart whether
     * resumePlayer should restart. During preparation, turning off auto-start makes onPrepared
     * defer instead of playing. When nothing was playing the flag is cleared, so the idle state
     * after a call starts no audio.
     */
    public boolean pausePlayer() {
        if (canPause()) {
            mPlayerNeedStart = true;
            if (mIsPreparing) {
                mAutoStart = false;
            } else {
                mPlayer.pause();
            }
            return true;
        } else {
            mPlayerNeedStart = false;
            return false;
        }
    }

    /**
     * A plain pause: unlike pausePlayer, it leaves the resume flag and auto-start untouched.
     */
    public boolean pause() {
        if (canPause()) {
            mPlayer.pause();
            return true;
        } else {
            return false;
        }
    }

    public boolean resumePlayer() {
        // One-shot: the flag is cleared when used, so repeated idle states start playback
        // only once.
        if (mPlayerNeedStart) {
            mPlayerNeedStart = false;
            // During preparation, turning auto-start back on lets onPrepared begin playback;
            // otherwise start plays the prepared or paused track.
            if (mIsPreparing) {
                mAutoStart = true;
                return true;
            }
            return start();
        }
        return false;
    }

    /**
     * Returns the player to idle and clears every state flag, so a later playAudio, even of the
     * same URL, loads anew. The telephony listener stays registered.
     */
    public void stopPlayer() {
        mPlayer.reset();
        mPlayer.setOnCompletionListener(null);
        mPlayer.setOnVideoSizeChangedListener(null);
        mCurrentUri = null;
        mIsPreparing = false;
        mPlayerNeedStart = false;
    }

    /**
     * A released MediaPlayer cannot be reused, which is why destroyPlayer also drops the
     * singleton.
     */
    private void destroyPlayerInternal() {
        removePhoneListener();
        mPlayer.release();
        mCurrentUri = null;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mPlayer.setOnCompletionListener(listener);
    }

    public void setOnVideoSizeChangedListener(final MediaPlayer.OnVideoSizeChangedListener listener) {
        mPlayer.setOnVideoSizeChangedListener(listener);
    }

    /**
     * Joins TelephonyCallback with its CallStateListener interface so one anonymous object can be
     * passed to registerTelephonyCallback.
     */
    private static abstract class CallStateListener extends TelephonyCallback
            implements TelephonyCallback.CallStateListener {
        @Override
        abstract public void onCallStateChanged(int state);
    }
}
