/*
 * A PlayerBar that shows one centred play/pause button on a partly transparent, themed background.
 * Playback state and actions come from a PlayerBarCallback given through setCallback. The button
 * is refreshed when it is clicked, when the view is attached, and on completion, error and update
 * calls. The callback is also registered as a layout-change listener on this view, and it is
 * swapped when a new one is set.
 */
package com.cynovik.guide.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.ImageViewCompat;

import com.cynovik.guide.R;
import com.cynovik.guide.media.PlayerBar;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.sdk.core.model.Content;

public class TourPlayerBar extends FrameLayout implements PlayerBar {

    private final ImageView mBtnPausePlay;
    private PlayerBarCallback mCallback;
    private final float mDensity;

    public TourPlayerBar(Context context) {
        this(context, null);
    }

    public TourPlayerBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TourPlayerBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDensity = getResources().getDisplayMetrics().density;
        // The tint list lets the button color follow its pressed and enabled states.
        ColorStateList colorStateList = ResourcesCompat.getColorStateList(getResources(), R.color.color_button_tint, context.getTheme());

        mBtnPausePlay = new AppCompatImageView(context);
        mBtnPausePlay.setImageResource(R.drawable.button_play_pause);
        ImageViewCompat.setImageTintList(mBtnPausePlay, colorStateList);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addView(mBtnPausePlay, params);

        mBtnPausePlay.setOnClickListener((View v) -> doPauseResume());

        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.playerBackground, typedValue, true);
        // The theme attribute is read as a resource id, so it must point to a color resource; an
        // alpha of 204 out of 255 gives about 80% opacity.
        setBackgroundColor(ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(), typedValue.resourceId), 204));
    }

    /**
     * The button has three states: pause icon while playing, hidden when the duration is 0 or less
     * (nothing to play), and play icon otherwise; the content description follows the icon for
     * accessibility.
     */
    private void updatePausePlay() {
        if (mCallback == null)
            return;
        if (mCallback.isPlaying()) {
            mBtnPausePlay.setVisibility(View.VISIBLE);
            mBtnPausePlay.setImageLevel(1);
            mBtnPausePlay.setContentDescription(getResources().getString(R.string.btn_pause_audio));
        } else if (mCallback.getDuration() <= 0) {
            mBtnPausePlay.setVisibility(View.GONE);
        } else {
            mBtnPausePlay.setVisibility(View.VISIBLE);
            mBtnPausePlay.setImageLevel(0);
            mBtnPausePlay.setContentDescription(getResources().getString(R.string.btn_play_audio));
        }
    }

    /**
     * Does nothing until a callback is set; otherwise it flips playback and redraws the button
     * from the new state.
     */
    private void doPauseResume() {
        if (mCallback == null)
            return;
        if (mCallback.isPlaying()) {
            mCallback.pause();
        } else {
            mCallback.start();
        }
        updatePausePlay();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshes the button on attach because playback may have changed while the view was
        // detached.
        updatePausePlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onComplete() {
        updatePausePlay();
    }

    @Override
    public void onError() {
        // Goes through update, which only redraws the button; canSeek has no effect there.
        update(false);
    }

    @Override
    public void update(boolean canSeek) {
        updatePausePlay();
    }

    @Override
    public void setVideo(boolean isVideo) {
    }

    @Override
    public void setContent(Content content, String game) {
        setTreasureStatus(game);
    }

    @Override
    public void updateGameProgress(GameProgress gameProgress) {

    }

    @Override
    public void setShowPreviousNext(PreviousNextButtonState buttonState) {

    }

    @Override
    public void setTreasureStatus(String status) {

    }

    @Override
    public void setShowOnlyPlayer(boolean showOnlyPlayer) {

    }

    @Override
    public void setCallback(PlayerBarCallback callback) {
        // Setting the same callback again is ignored, so it is never added twice as a layout
        // listener.
        if (mCallback == callback)
            return;

        // The old callback is removed so it no longer gets this view's layout changes.
        if (mCallback != null)
            this.removeOnLayoutChangeListener(mCallback);

        mCallback = callback;

        if (callback != null)
            this.addOnLayoutChangeListener(mCallback);
    }
}
