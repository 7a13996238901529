/*
 * A horizontal audio player bar built as a custom ViewGroup that positions its inflated children
 * by hand in one of two arrangements picked by mOnlyPlayer: a compact player with the seek bar
 * above a row of buttons, or a row with title and progress between a play column and a detail
 * column. Playback state and actions go through the PlayerBarCallback. While audio plays, a
 * Handler message repeatedly reads the position and refreshes the seek bar and time labels, and
 * drags on the bar are sent back as seeks. Changes to content, mode or button state run
 * updatePlayerPosition, which sets child visibilities and the background that onMeasure and
 * onLayout then read.
 */
package com.cynovik.guide.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.cynovik.guide.R;
import com.cynovik.guide.media.PlayerBar;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.sdk.core.model.Content;

import java.util.Formatter;
import java.util.Locale;

public class IndoorPlayerBar extends ViewGroup implements PlayerBar{
    private ImageView mBtnPausePlay;
    private ImageView mBtnPrevious;
    private ImageView mBtnNext;
    /**
     * True selects the compact player arrangement; false selects the title row with side button
     * columns.
     */
    private boolean mOnlyPlayer;
    private float mDensity;
    /**
     * Starts at NONE, so previous and next stay hidden until setShowPreviousNext is called.
     */
    private PlayerBar.PreviousNextButtonState mShowPreviousNext = PlayerBar.PreviousNextButtonState.NONE;
    private ImageView mButtonDetail;
    /**
     * Side length in pixels of each button column, 60 dp scaled by density; at density 2.0 this is
     * 120 px.
     */
    private int mButtonSize;
    private TextView mCurrentTime;
    private TextView mRemainingTime;
    private View mSeperator;
    private TextView mTitleView;
    private SeekBar mProgress;
    /**
     * True while the user holds the seek bar thumb; setProgress and the polling Handler both stop
     * updating while it is set.
     */
    private boolean mDragging;

    private final StringBuilder mFormatBuilder = new StringBuilder();
    /**
     * The Formatter writes into mFormatBuilder, which stringForTime empties before each use so
     * strings do not pile up.
     */
    private final Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    private PlayerBar.PlayerBarCallback mCallback;
    private Content mContent;
    private View mChallengeContainer;
    private TextView mChallengeStatus;

    /**
     * Reads index 0 of the IndoorPlayerBar styleable as the compact-mode flag, and uses false when
     * there are no attributes.
     */
    public IndoorPlayerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_indoor_player_bar, this);
        if (attrs != null) {
            TypedArray a = getResources().obtainAttributes(attrs, R.styleable.IndoorPlayerBar);
            mOnlyPlayer = a.getBoolean(0, false);
            a.recycle();
        } else {
            mOnlyPlayer = false;
        }

        mDensity = getResources().getDisplayMetrics().density;
        mButtonSize = (int) (mDensity * 60);
    }

    /**
     * Looks up the children of the inflated layout and wires their listeners; every other method
     * relies on these fields, so it must run after inflation.
     */
    public void init() {
        mSeperator = findViewById(R.id.separator);
        mButtonDetail = findViewById(R.id.btn_content_detail);
        mButtonDetail.setOnClickListener(v -> {
            if (mCallback!= null) {
                mCallback.showContent();
            }
        });
        mTitleView = findViewById(R.id.content_title);
        mProgress = findViewById(R.id.audio_progress);
        mCurrentTime = findViewById(R.id.audio_current_time);
        mRemainingTime = findViewById(R.id.audio_duration) ;
        mBtnPausePlay = findViewById(R.id.btn_play_pause);
        mBtnPausePlay.setOnClickListener(v -> {
            doPauseResume();
            // Sends a progress tick only when none is pending, so repeated presses do not start a
            // second polling loop.
            if(!mHandler.hasMessages(SHOW_PROGRESS)) {
                mHandler.sendEmptyMessage(SHOW_PROGRESS);
            }
        });
        mBtnPrevious = findViewById(R.id.btn_previous);
        mBtnPrevious.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onPreviousClicked();
            }
        });
        mBtnNext = findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onNextClicked();
            }
        });
        mChallengeContainer = findViewById(R.id.challenge_container);
        mChallengeContainer.setOnClickListener(v -> mCallback.onChallengeClicked());
        mChallengeStatus = findViewById(R.id.hint_challenge_status);

        mProgress.setOnSeekBarChangeListener(mSeekListener);
        // A maximum of 1000 makes the bar value a per-mille fraction of the duration, which
        // setProgress and the seek listener convert back and forth.
        mProgress.setMax(1000);
    }

    /**
     * Runs init before updatePlayerPosition so the child fields exist; with no content yet,
     * updatePlayerPosition only hides previous and next.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
        updatePlayerPosition();
    }

    @Override
    public MarginLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams lp) {
        return new MarginLayoutParams(lp);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shrinks the bar to zero size when no challenge is shown and there is nothing to present:
        // no content at all, or compact mode with content lacking audio.
        if (mChallengeContainer.getVisibility() == GONE
                && (mContent == null || (mOnlyPlayer && mContent.getAudioFile() == null))) {
            setMeasuredDimension(0, 0);
            return;
        }
        // Height is the sum of separator, visible challenge container, progress bar and either the
        // title (row mode) or one button row (compact mode with audio); time labels are measured
        // but add no height because they share the button row.
        int height = 0;
        measureChild(mSeperator, widthMeasureSpec, heightMeasureSpec);
        height += mSeperator.getMeasuredHeight();
        if (mChallengeContainer.getVisibility() == VISIBLE) {
            measureChildWithMargins(mChallengeContainer, widthMeasureSpec, 0, heightMeasureSpec, 0);
            height += mChallengeContainer.getMeasuredHeight();
        }
        if (mProgress.getVisibility() != GONE) {
            measureChild(mProgress, widthMeasureSpec, heightMeasureSpec);
        } else {
            // A GONE progress bar is forced to a 0 by 0 measure so the height sums below add
            // nothing for it.
            mProgress.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
        }
        if (mCurrentTime.getVisibility() != GONE) {
            measureChild(mCurrentTime, widthMeasureSpec, heightMeasureSpec);
        }
        if (mRemainingTime.getVisibility() != GONE) {
            measureChild(mRemainingTime, widthMeasureSpec, heightMeasureSpec);
        }

        if (!mOnlyPlayer) {
            // Passes two button widths as used width so the title leaves room for the play and
            // detail columns.
            measureChildWithMargins(mTitleView, widthMeasureSpec, mButtonSize * 2, heightMeasureSpec, 0);
            height += (mProgress.getMeasuredHeight() + mTitleView.getMeasuredHeight());
        } else if (mContent != null && mContent.getAudioFile() != null){
            // Example at density 2.0 with a 2 px separator and a 40 px progress bar: 2 + 40 + 120
            // gives a height of 162 px.
            height += (mProgress.getMeasuredHeight() + mButtonSize);
        }

        int w = ViewGroup.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = Math.max(height, getSuggestedMinimumHeight());
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are stacked from the top: separator, then the challenge container when visible,
        // then the player area starting at child_top.
        int child_top = 0;
        child_top += mSeperator.getMeasuredHeight();
        mSeperator.layout(0, 0, r - l, child_top);

        if (mChallengeContainer.getVisibility() == View.VISIBLE) {
            int h = mChallengeContainer.getMeasuredHeight();
            mChallengeContainer.layout(0, child_top, r - l, child_top + h);
            child_top += mChallengeContainer.getMeasuredHeight();
        }

        if (mOnlyPlayer) {
            mProgress.layout(0, child_top, r - l, child_top + mProgress.getMeasuredHeight());
            // Centres play horizontally under the progress bar; with width 720 and button 120 it
            // spans 300 to 420.
            mBtnPausePlay.layout((r - l - mButtonSize) / 2, child_top + mProgress.getMeasuredHeight(),
                    (r - l + mButtonSize) / 2, child_top + mProgress.getMeasuredHeight() + mButtonSize);

            if (mCurrentTime.getVisibility() == VISIBLE) {
                // Time labels sit on the button row, pinned to the left margin of the current time
                // and the right margin of the remaining time.
                int position_left = ((MarginLayoutParams) mCurrentTime.getLayoutParams()).leftMargin;
                mCurrentTime.layout(position_left, child_top + mProgress.getMeasuredHeight(),
                        position_left + mCurrentTime.getMeasuredWidth(), child_top + mProgress.getMeasuredHeight() + mCurrentTime.getMeasuredHeight());
            }

            if (mRemainingTime.getVisibility() == VISIBLE) {
                int position_right = (r - l - ((MarginLayoutParams) mRemainingTime.getLayoutParams()).rightMargin);
                mRemainingTime.layout(position_right - mRemainingTime.getMeasuredWidth(), child_top + mProgress.getMeasuredHeight(),
                        position_right, child_top + mProgress.getMeasuredHeight() + mRemainingTime.getMeasuredHeight());
            }

            if (mBtnPrevious.getVisibility() == VISIBLE) {
                // Previous takes the second column from the left and next the second from the
                // right, e.g. 120 to 240 and 480 to 600 at width 720.
                mBtnPrevious.layout(mButtonSize, child_top + mProgress.getMeasuredHeight(), mButtonSize * 2, child_top
                        + mProgress.getMeasuredHeight() + mButtonSize);
            }
            if (mBtnNext.getVisibility() == VISIBLE) {
                mBtnNext.layout(r - l - mButtonSize * 2, child_top + mProgress.getMeasuredHeight(),
                        r - l - mButtonSize, child_top + mProgress.getMeasuredHeight() + mButtonSize);
            }
        } else {
            // Row mode: play fills the left column down to the bottom edge and detail fills the
            // right column.
            mBtnPausePlay.layout(0, child_top, mButtonSize, b - t);
            int pos_left = 0;
            // pos_left is a vertical offset that centres title plus progress in the space below
            // child_top; with height 200, top 2, progress 40 and title 50 it is (200 - 2 - 40 -
            // 50) / 2 = 54, and 0 when there is no spare space.
            if (child_top + mProgress.getMeasuredHeight() + mTitleView.getMeasuredHeight() < (b - t)) {
                pos_left = (b - t - child_top - mProgress.getMeasuredHeight() - mTitleView.getMeasuredHeight()) / 2;
            }

            mTitleView.layout(mButtonSize, child_top + pos_left,
                    r - l - mButtonSize, child_top + pos_left + mTitleView.getMeasuredHeight());
            mProgress.layout(mButtonSize, child_top + pos_left + mTitleView.getMeasuredHeight(),
                    r - l - mButtonSize,
                    child_top + pos_left + mTitleView.getMeasuredHeight() + mProgress.getMeasuredHeight());

            if (mButtonDetail.getVisibility() == VISIBLE){
                mButtonDetail.layout(r - l - mButtonSize, child_top, r - l, b - t);
            }
        }

        // Reports only the new bounds to the callback; the old-bounds arguments are always zero.
        if (changed && mCallback != null) {
            mCallback.onLayoutChange(this, l, t, r , b, 0, 0, 0, 0);
        }
    }

    /**
     * Hides play/pause until the callback reports prepared, then uses image level 1 and the pause
     * description while playing, level 0 and the play description otherwise.
     */
    private void updatePausePlay() {
        if (mCallback == null) {
            return;
        }
        mBtnPausePlay.setVisibility(mCallback.isPrepared() ? View.VISIBLE : View.GONE);

        if (mCallback.isPlaying()) {
            mBtnPausePlay.setImageLevel(1);
            mBtnPausePlay.setContentDescription(getResources().getString(R.string.btn_pause_audio));
        } else {
            mBtnPausePlay.setImageLevel(0);
            mBtnPausePlay.setContentDescription(getResources().getString(R.string.btn_play_audio));
        }
    }

    /**
     * Formats milliseconds as h:mm:ss once there is at least an hour, else mm:ss; 3725000 gives
     * 1:02:05 and 65000 gives 01:05.
     */
    private String stringForTime(final int timeMs) {
        int totalSeconds = timeMs / 1000;

        final int seconds = totalSeconds % 60;
        final int minutes = (totalSeconds / 60) % 60;
        final int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);

        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Returns the playback position in ms, or 0 without touching the views when there is no
     * callback or a drag is active.
     */
    private int setProgress() {
        if (mCallback == null || mDragging) {
            return 0;
        }
        int position = mCallback.getCurrentPosition();
        int duration = mCallback.getDuration();
        if (mProgress != null) {
            // A zero or negative duration leaves bar and labels as they were.
            if (duration > 0) {
                // The long product keeps 1000 * position from overflowing int; position 30000 of
                // duration 120000 gives 250.
                long pos = 1000L * position / duration;
                mProgress.setProgress((int) pos);
                mCurrentTime.setText(stringForTime(position));
                // The second label shows time left, so 30000 of 120000 reads 01:30.
                mRemainingTime.setText(stringForTime(duration - position));
            }
        }
        return position;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mProgress != null) {
            // Restarts or stops polling to match whether the seek bar was enabled before the view
            // left the window.
            update(mProgress.isEnabled());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the pending tick so polling does not continue after the bar leaves the window.
        mHandler.removeMessages(SHOW_PROGRESS);
    }

    private static final int SHOW_PROGRESS = 2;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
                case SHOW_PROGRESS:
                    pos = setProgress();
                    if (!mDragging && mCallback != null && mCallback.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // Times the next tick to the next whole second of playback; at position
                        // 2350 the delay is 650 ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            mDragging = true;
            // By removing these pending progress messages we make sure
            // that a) we won't update the progress while the user adjusts
            // the seekbar and b) once the user is done dragging the thumb
            // we will post one of these messages to the queue again and
            // this ensures that there will be exactly one message queued up.
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        // User drags convert the per-mille value back to ms and seek at once, so playback follows
        // the thumb during the drag; duration 120000 at progress 250 seeks to 30000.
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            long duration = mCallback.getDuration();
            long newposition = (duration * progress) / 1000L;
            mCallback.seekTo((int) newposition);
        }

        // Refreshes from the final position, then clears and sends one tick so exactly one polling
        // message is queued again.
        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            setProgress();
            mHandler.removeMessages(SHOW_PROGRESS);
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    /**
     * Toggles playback through the callback and then refreshes the button icon to the new state.
     */
    private void doPauseResume() {
        if (mCallback == null) {
            return;
        }
        if (mCallback.isPlaying()) {
            mCallback.pause();
        } else {
            mCallback.start();
        }
        updatePausePlay();
    }

    @Override
    public void onComplete() {
        updatePausePlay();
        mProgress.setProgress(0);
        mCurrentTime.setText("00:00");
        mHandler.removeMessages(SHOW_PROGRESS);
    }

    @Override
    public void updateGameProgress(GameProgress gameProgress) {
    }

    @Override
    public void onError() {
        // An error is handled as a non-seekable update: bar disabled, zeroed and polling stopped.
        update(false);
    }

    @Override
    public void update(boolean canSeek) {
        updatePausePlay();
        updatePreviousNext();

        if (canSeek) {
            mProgress.setEnabled(true);
            mHandler.removeMessages(SHOW_PROGRESS);
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        } else {
            mProgress.setEnabled(false);
            mProgress.setProgress(0);
            mCurrentTime.setText("00:00");
            mHandler.removeMessages(SHOW_PROGRESS);
        }
    }

    /**
     * Both buttons are hidden first, so every call starts from hidden and shows them only in
     * compact mode with a prepared callback; NONE leaves both hidden.
     */
    private void updatePreviousNext() {
        mBtnPrevious.setVisibility(GONE);
        mBtnNext.setVisibility(GONE);

        if (!mOnlyPlayer || mCallback == null || !mCallback.isPrepared()) {
            return;
        }

        switch (mShowPreviousNext) {
            case ALL:
                mBtnNext.setVisibility(VISIBLE);
                mBtnPrevious.setVisibility(VISIBLE);
                break;
            case PREVIOUS:
                mBtnPrevious.setVisibility(VISIBLE);
                break;
            case NEXT:
                mBtnNext.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * A null mBtnPrevious means init has not run yet, so nothing is touched; without content only
     * previous and next are refreshed.
     */
    void updatePlayerPosition() {
        if (mBtnPrevious == null) {
            return;
        }
        updatePreviousNext();

        if (mContent == null) {
            return;
        }
        // Play button padding is 10 dp in compact mode and 15 dp in row mode, scaled by density.
        int paddingSize = (int) ((mOnlyPlayer ? 10 : 15) * mDensity);
        mBtnPausePlay.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        // Resolves the theme attribute playerBackground to a colour resource; compact mode applies
        // it with alpha 204 of 255, row mode fully opaque.
        theme.resolveAttribute(R.attr.playerBackground, typedValue, true);
        final int backgroundId = typedValue.resourceId;
        int backgroundColor = ContextCompat.getColor(getContext(), backgroundId);
        if (mOnlyPlayer) {
            setBackgroundColor(ColorUtils.setAlphaComponent(backgroundColor, 204));

            mTitleView.setVisibility(GONE);
            mBtnPausePlay.setVisibility(mCallback.isPrepared() ? VISIBLE : GONE);
            mButtonDetail.setVisibility(GONE);
            // In compact mode progress and both time labels show only when the content has an
            // audio file.
            if (mContent.getAudioFile() != null) {
                mProgress.setVisibility(VISIBLE);
                mCurrentTime.setVisibility(VISIBLE);
                mRemainingTime.setVisibility(VISIBLE);
            } else {
                mProgress.setVisibility(GONE);
                mCurrentTime.setVisibility(GONE);
                mRemainingTime.setVisibility(GONE);
            }
        } else {
            setBackgroundColor(backgroundColor);

            mTitleView.setVisibility(VISIBLE);
            mCurrentTime.setVisibility(GONE);
            mRemainingTime.setVisibility(GONE);
            // In row mode audio shows play and progress, and the detail button appears whenever
            // the content has a page file.
            if (mContent.getAudioFile() != null) {
                mBtnPausePlay.setVisibility(VISIBLE);
                mProgress.setVisibility(VISIBLE);
                mButtonDetail.setVisibility(mContent.getPageFile() != null ? VISIBLE : GONE);
            } else {
                // Without audio, play is INVISIBLE when a page file exists and GONE otherwise, and
                // the progress bar is removed.
                mBtnPausePlay.setVisibility(mContent.getPageFile() != null ? INVISIBLE : GONE);
                mButtonDetail.setVisibility(mContent.getPageFile() != null ? VISIBLE : GONE);
                mProgress.setVisibility(GONE);
            }
        }
    }

    @Override
    public void setShowOnlyPlayer(boolean onlyPlayer) {
        this.mOnlyPlayer = onlyPlayer;
        updatePlayerPosition();
    }

    @Override
    public void setVideo(boolean isVideo) {
        // Do nothing
    }

    @Override
    public void setShowPreviousNext(PlayerBar.PreviousNextButtonState mShowPreviousNext) {
        this.mShowPreviousNext = mShowPreviousNext;
        // Update direction buttons for the content.
        updatePlayerPosition();
    }

    @Override
    public void setTreasureStatus(String status) {
        if (status != null) {
            mChallengeContainer.setVisibility(View.VISIBLE);
            mChallengeStatus.setText(status);
        } else if (mChallengeContainer != null) {
            mChallengeContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void setContent(Content content, String status) {
        setTreasureStatus(status);
        if (mTitleView != null) {
            if (content != null) {
                mTitleView.setText(content.getTitle());
            } else {
                mTitleView.setText("");
            }
        }
        mContent = content;
        updatePlayerPosition();
    }

    @Override
    public void setCallback(PlayerBar.PlayerBarCallback callback) {
        mCallback = callback;
    }
}
