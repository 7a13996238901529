/*
 * Game-mode player bar that shows a play/pause button, the team's score or elapsed time, and a
 * ring with the percentage of treasures found. Button state comes entirely from a
 * PlayerBarCallback given through setCallback. Until one is set, the button is left alone and
 * clicks are ignored. The callback is also registered as a layout change listener on this view.
 * Score and progress are pushed in through updateGameProgress.
 */
package com.cynovik.guide.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import com.cynovik.guide.R;
import com.cynovik.guide.media.PlayerBar;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.GameInterface;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

public class GamePlayerBar extends ConstraintLayout implements PlayerBar
{
	private final ImageView mBtnPausePlay;
	private final TextView mTeamScore;
	private final CircularProgressBar mTeamProgressBar;
	private final TextView mTeamProgressText;
	private PlayerBarCallback mCallback;

	private final float mDensity;

	public GamePlayerBar(Context context)
	{
		this(context, null);
	}

	public GamePlayerBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public GamePlayerBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		mDensity = getResources().getDisplayMetrics().density;

		TypedValue res = new TypedValue();
		getContext().getTheme().resolveAttribute(R.attr.playerBackground, res, true);
		// The theme colour is applied with alpha 204 of 255, so the background is about 80%
		// opaque.
		setBackgroundColor(ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(), res.resourceId), 204));

		LayoutInflater.from(context).inflate(R.layout.layout_game_player_bar, this, true);
		mBtnPausePlay = findViewById(R.id.btn_play_pause);
		mTeamScore = findViewById(R.id.team_score);
		mTeamProgressBar = findViewById(R.id.game_progress);
		mTeamProgressText = findViewById(R.id.game_progress_text);

		mBtnPausePlay.setOnClickListener(v -> {
			doPauseResume();
		});
		// Tapping either the score or the frame opens the scoreboard through the callback.
		mTeamScore.setOnClickListener(view -> { if (mCallback != null) mCallback.showScoreboard(); });
		findViewById(R.id.framelayout).setOnClickListener(view -> { if (mCallback != null) mCallback.showScoreboard(); });
	}

	/**
	 * Image level 1 is set while playing, level 0 when paused. The button is hidden when playback
	 * is stopped and the reported duration is zero or negative.
	 */
	private void updatePausePlay()
	{
		if (mCallback == null) return;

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

	private void doPauseResume()
	{
		if (mCallback == null) return;

		if (mCallback.isPlaying()) {
			mCallback.pause();
		} else {
			mCallback.start();
		}
		// Refreshes right after pause or start so the icon matches the new playback state at once.
		updatePausePlay();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// A callback set before the view was attached only takes effect on the button here.
		updatePausePlay();
	}

	@Override
	public void onComplete()
	{
		updatePausePlay();
	}

	@Override
	public void onError()
	{
		// Errors only refresh the button; the canSeek flag is not used by update.
		update(false);
	}

	@Override
	public void update(boolean canSeek)
	{
		updatePausePlay();
	}

	@Override
	public void updateGameProgress(GameProgress gameProgress)
	{
		GameInterface game = gameProgress.getGame();

		if (!game.useTimer()) {
			mTeamScore.setText(String.valueOf(gameProgress.getTeamScore()));
		} else {
			// In timer mode the score view is sized to its text and its background is removed, so
			// the duration string fits.
			if(mTeamScore.getLayoutParams() != null) mTeamScore.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			ViewCompat.setBackground(mTeamScore, null);
			mTeamScore.setText(gameProgress.getTeamDuration());
		}

		// update progress bar
		int progress = gameProgress.getFoundTreasures().size() * 100 / game.getTreasureCount();
		mTeamProgressText.setText(progress + "%");
		mTeamProgressBar.setProgress(progress);
		if (progress == 100) {
			// At 100% the text is shrunk to 13 (scaled pixels) so "100%" fits inside the ring.
			mTeamProgressText.setTextSize(13);
		}
	}

	@Override
	public void setCallback(PlayerBarCallback callback)
	{
		// Returning early for the same callback keeps it from being added twice as a layout
		// listener. The old one is removed first so it stops getting layout events.
		if (mCallback == callback) return;

		if (mCallback != null) {
			removeOnLayoutChangeListener(mCallback);
		}
		mCallback = callback;
		if (mCallback != null) {
			addOnLayoutChangeListener(mCallback);
		}
	}

	@Override
	public void setContent(Content content, String challengeStatus)
	{
	}

	@Override
	public void setShowOnlyPlayer(boolean onlyPlayer)
	{
	}

	@Override
	public void setShowPreviousNext(PreviousNextButtonState state)
	{

	}

	@Override
	public void setTreasureStatus(String challengeStatus)
	{

	}

	@Override
	public void setVideo(boolean isVideo)
	{

	}

}
