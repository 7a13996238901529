/*
 * A playback control overlay with a play/pause button, an optional fullscreen button, a seek bar
 * and two time labels, all driving a MediaPlayerControl. Inflated from XML, it binds its own child
 * views in onFinishInflate; built in code, it lives in a PopupWindow, gets its layout from
 * setAnchorView and is placed over the bottom of the anchor by updatePosition. show() refreshes
 * the progress and buttons, then starts two handler messages: SHOW_PROGRESS repeats about once a
 * second while playing and showing, and FADE_OUT hides the overlay after the timeout. While the
 * seek bar is dragged, mDragging stops those updates until the touch ends. setMediaPlayer must be
 * called before show or any button click.
 */
package com.cynovik.guide.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.gridlayout.widget.GridLayout;

import com.cynovik.guide.R;
import com.cynovik.guide.util.Log;

import java.util.Formatter;
import java.util.Locale;

public class MediaController extends FrameLayout
{
    private MediaPlayerControl mPlayer;
    private Context mContext;
    private PopupWindow mWindow;
    private View mAnchor;
    /**
     * The view that holds the controls: this view itself when inflated from XML, or the inflated
     * layout once setAnchorView runs; it stays null before that in the code-built path.
     */
    private View mRoot;
    /**
     * Its range is 0..1000, so the bar shows per-mille of the duration, not milliseconds.
     */
    private ProgressBar mProgress;
    private TextView mEndTime, mCurrentTime;
    private boolean mShowing;
    private boolean mDragging;
    private static final int sDefaultTimeout = 3000;
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private boolean mIsVideo;
    StringBuilder mFormatBuilder;
    Formatter mFormatter;
    /**
     * The timeout last given to show, reused when a touch or click shows the overlay again.
     */
    private int mTimeout = 0;
    ImageView mPauseButton, mFullscreenButton;

    /**
     * Setting mRoot here is what lets onFinishInflate bind the XML children; this path creates no
     * popup window.
     */
    public MediaController(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mRoot = this;
        mContext = context;
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        if (mRoot != null)
            initControllerView(mRoot);
    }

    /**
     * Code-built controllers show inside a popup window, so it is set up right away;
     * useFastForward has no effect on this.
     */
    public MediaController(Context context, boolean useFastForward)
    {
        super(context);  
        mContext = context;
        initFloatingWindow();
    }
    
    public MediaController(Context context)
    {
        super(context);  
        mContext = context;
        initFloatingWindow();
    }
    
    /**
     * The popup holds this view, takes the parent's width and wraps its content's height; focus
     * goes to the children first so the pause button can hold it.
     */
    private void initFloatingWindow()
    {
        mWindow = new PopupWindow(this, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        mWindow.setAnimationStyle(R.style.AnimationPopupWindow);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        requestFocus();
    }
    
    public void setMediaPlayer(MediaPlayerControl player)
    {
        mPlayer = player;
    }
    
    /**
     * Removes any earlier layout before adding the new one, so calling this twice leaves one set
     * of controls; the anchor is kept for later positioning.
     */
    public void setAnchorView(View view)
    {
        mAnchor = view;

        LayoutParams frameParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        removeAllViews();
        View v = makeControllerView();
        addView(v, frameParams);
    }

    protected View makeControllerView()
    {
        // Inflated with attachToRoot false so that the layout params come from addView in
        // setAnchorView; mRoot is reassigned so updatePausePlay and setVideo see the new root.
        mRoot = ((LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.media_controller, this, false);
        initControllerView(mRoot);
        return mRoot;
    }
    
    private void initControllerView(View v)
    {
        // Every lookup is optional, and a layout that lacks a view just leaves that field null.
        mPauseButton = v.findViewById(R.id.btn_left_button);
        if (mPauseButton != null) {
            mPauseButton.requestFocus();
            mPauseButton.setOnClickListener(mButtonListener);
        }
        mFullscreenButton = v.findViewById(R.id.btn_right_button);
        if (mFullscreenButton != null) {
            mFullscreenButton.setOnClickListener(mButtonListener);
            // Applies the video mode remembered from an earlier setVideo call, which could not
            // change buttons that did not exist yet.
            setVideo(mIsVideo);
        }

        mProgress = v.findViewById(R.id.mediacontroller_progress);
        if (mProgress != null) {
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = (SeekBar) mProgress;
                seeker.setOnSeekBarChangeListener(mSeekListener);
            }
            mProgress.setMax(1000);
        }
        
        mEndTime = v.findViewById(R.id.time);
        mCurrentTime = v.findViewById(R.id.time_current);
        // One builder and formatter are reused by every stringForTime call.
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    }


    private void updateFullscreen() {
        if (mFullscreenButton != null) {
            // Level 1 picks the fullscreen state of the button's level-list drawable and 0 the
            // normal one.
            mFullscreenButton.setImageLevel(mPlayer.isFullscreen() ? 1 : 0);
        }
    }
    private void updatePausePlay()
    {
        if (mRoot == null || mPauseButton == null)
            return;
        Log.d("MediaController", "isPlaying: "+mPlayer.isPlaying());
        if (mPlayer.isPlaying())
            mPauseButton.setImageLevel(1);
        else
            mPauseButton.setImageLevel(0);
    }

    /**
     * Flips the player's state and then redraws the button from the player's new isPlaying value.
     */
    private void doPauseResume()
    {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        updatePausePlay();
    }

    /**
     * Places the popup so that its bottom edge lines up with the anchor's bottom; for an anchor at
     * y=200 that is 600 high, with a controller measured at 80, the popup goes to y=720.
     */
    public void updatePosition()
    {
        if (mAnchor == null) {
            return;
        }
        int[] coords = new int[2];
        mAnchor.getLocationOnScreen(coords);

        // measure the controller to fit within the anchor's bounds
        mRoot.measure(MeasureSpec.makeMeasureSpec(mAnchor.getWidth(),
                MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(
                mAnchor.getHeight(), MeasureSpec.AT_MOST));
        // A popup that is already showing is moved in place; if that throws, it is dismissed and
        // the code falls through to show it again.
        if (mWindow.isShowing()) {
            try {
                mWindow.update(coords[0], coords[1] + mAnchor.getHeight() - mRoot.getMeasuredHeight(), mAnchor.getWidth(),
                        mRoot.getMeasuredHeight());
                return;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    mWindow.dismiss();
                } catch (Exception e1) {
                }
            }
        }
        try {
            mWindow.showAtLocation(mAnchor, Gravity.TOP | Gravity.LEFT, coords[0], coords[1] + mAnchor.getHeight() - mRoot.getMeasuredHeight());
            mWindow.update(mAnchor.getWidth(), mRoot.getMeasuredHeight());
        } catch (IllegalStateException | NullPointerException e) {
            e.printStackTrace();
            if (mWindow != null) {
                try {
                    mWindow.dismiss();
                } catch (IllegalStateException e1) {
                }
            }
        }
    }

    public void show()
    {
        show(sDefaultTimeout);
    }
        
    /**
     * A timeout of 0 means the overlay stays until hide is called.
     */
    public void show(int timeout)
    {
        mShowing = true;
        mTimeout = timeout;
        setProgress();
        updatePosition();
        updatePausePlay();
        updateFullscreen();
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
        
        Message msg = mHandler.obtainMessage(FADE_OUT);
        // Cancels any pending fade so that each call restarts the countdown from now.
        mHandler.removeMessages(FADE_OUT);
        if (timeout != 0) {
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }
    
    public boolean isShowing()
    {
        return mShowing;
    }
    
    /**
     * A FADE_OUT still queued after this finds mShowing false and does nothing.
     */
    public void hide()
    {
        if (mShowing) {
            try {
                mHandler.removeMessages(SHOW_PROGRESS);
                // The popup is dismissed only in the anchored path, since the XML path has no
                // window.
                if (mAnchor != null) {
                    mWindow.dismiss();
                }
            } catch (IllegalArgumentException ex) {
                Log.i("MediaController","already removed");
            }
            mShowing = false;
        }
    }
    
    /**
     * Example: 3,725,000 ms gives 3725 s, so 1 hour, 2 minutes and 5 seconds, shown as "1:02:05";
     * 65,000 ms has no hours and shows "01:05".
     */
    private String stringForTime(int timeMs)
    {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        // The Formatter appends to this builder, so it is emptied first or the results would pile
        // up.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Returns the position in ms used by the handler to time the next tick, or 0 when there is no
     * player or a drag is going on.
     */
    private int setProgress()
    {
        if (mPlayer == null || mDragging) {
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // A finished clip shows a full bar and matching times, even if the player reports a
        // slightly earlier position.
        if (mPlayer.isCompleted())
            position = duration;
        if (mProgress != null) {
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                mProgress.setProgress( (int) pos);
            }
        }

        // The labels update even when the duration is 0, while the bar keeps its last value.
        if (mEndTime != null) {
            mEndTime.setText(stringForTime(duration));
        }

        if (mCurrentTime != null)
            mCurrentTime.setText(stringForTime(position));
        
        return position;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Any touch on the overlay shows it again and restarts the hide countdown with the last
        // timeout, and the event is consumed.
        show(mTimeout);
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev)
    {
        show(mTimeout);
        // Returns false so the trackball event keeps going to other handlers.
        return false;
    }

    private View.OnClickListener mButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == mPauseButton)
            {
                doPauseResume();
                show(mTimeout);
            } else {
                if (mPlayer != null)
                {
                    mPlayer.toggleFullscreen();
                    mPlayer.pause();
                    updatePausePlay();
                }
            }
        }
    };

    @Override
    public void setEnabled(boolean enabled) 
    {
        // The seek bar is enabled or disabled along with the controller so it cannot be dragged
        // while disabled.
        if (mProgress != null) {
            mProgress.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    public void setVideo(boolean isVideo)
    {
        if (mPauseButton != null && mFullscreenButton != null) {
            if (isVideo) {
                mFullscreenButton.setVisibility(VISIBLE);
                // In a GridLayout root, the pause button shares the row with the fullscreen button
                // for video, and it spans both columns and is centred for audio.
                if (mRoot instanceof androidx.gridlayout.widget.GridLayout) {
                    ((androidx.gridlayout.widget.GridLayout.LayoutParams) mPauseButton.getLayoutParams()).columnSpec
                            = androidx.gridlayout.widget.GridLayout.spec(0, 1);
                    mPauseButton.requestLayout();
                }
            } else {
                mFullscreenButton.setVisibility(GONE);
                if (mRoot instanceof androidx.gridlayout.widget.GridLayout) {
                    ((androidx.gridlayout.widget.GridLayout.LayoutParams) mPauseButton.getLayoutParams()).columnSpec
                            = androidx.gridlayout.widget.GridLayout.spec(0, 2, GridLayout.CENTER);
                    mPauseButton.requestLayout();
                }
            }
        }

        // Stored so that initControllerView can apply it again to views inflated later.
        mIsVideo = isVideo;
    }

    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            int pos;
            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                // The next tick is set to the next whole second of the position: at 12,300 ms the
                // delay is 700 ms, so the update lands at 13,000. The loop stops while dragging,
                // when hidden or when paused.
                case SHOW_PROGRESS:
                    pos = setProgress();
                    if (!mDragging && mShowing && mPlayer.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onStartTrackingTouch(SeekBar bar)
        {
            // show(0) overwrites mTimeout, so it is saved and restored, and the timeout after the
            // drag is still the earlier one.
            int timeout = mTimeout;
            show(0); // show without auto-hide while dragging
            mTimeout = timeout;

            mDragging = true;
            // Stops the progress loop so that timed updates do not move the thumb under the
            // finger.
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser)
        {
            // Changes made by setProgress on the bar also call this, and without the check they
            // would seek the player.
            if (!fromuser) {
                return;
            }

            // Maps the 0..1000 bar back to milliseconds: duration 240,000 at progress 500 gives
            // 120,000.
            long newposition = ((long) mPlayer.getDuration() * progress) / 1000L;
            mPlayer.seekTo( (int) newposition);
            if (mCurrentTime != null)
                mCurrentTime.setText(stringForTime( (int) newposition));
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar)
        {
            // Cleared first because setProgress returns early while mDragging is set.
            mDragging = false;
            setProgress();
            show(mTimeout);

            // resume periodic progress updates
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    /**
     * Passes the playback calls to a VideoView and leaves the two fullscreen methods to
     * subclasses.
     */
    public static abstract class VideoViewControl implements MediaPlayerControl {
        private VideoView mVideoView;

        public VideoViewControl(VideoView view) {
            mVideoView = view;
        }

        @Override
        public void start()
        {
            mVideoView.start();
        }

        @Override
        public void pause()
        {
            mVideoView.pause();
        }

        @Override
        public int getDuration() {
            return mVideoView.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return mVideoView.getCurrentPosition();
        }

        @Override
        public void seekTo(int pos) {
            mVideoView.seekTo(pos);
        }

        @Override
        public boolean isCompleted() {
            // Counts as completed only when the position equals the duration exactly.
            return getDuration() == getCurrentPosition();
        }

        @Override
        public boolean isPlaying() {
            return mVideoView.isPlaying();
        }
    }

    /**
     * The playback operations the controller uses; positions and durations are in milliseconds.
     */
    public interface MediaPlayerControl
    {
        void    start();
        void    pause();
        int     getDuration();
        int     getCurrentPosition();
        void    seekTo(int pos);
        boolean isPlaying();
        void    toggleFullscreen();
        boolean isFullscreen();
        boolean isCompleted();
    }
}
