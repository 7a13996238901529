/*
 * Builds a full-screen game scoreboard showing the current team's name, badge, total score and
 * item counts, a table of that team's found treasures and coupons, and a list of all teams. The
 * constructor inflates the layout and fills it from the given GameProgress and Team. After that,
 * the caller pushes changes through updateTreasure, refreshCoupons, refreshTeamScoreBoard,
 * refreshTeamTotalScore and setGameStatus. Treasure rows and coupon rows share one TableLayout,
 * while the all-teams ListView reads mTeamsList through mAdapter. Unless the board is built as
 * finished, two buttons switch between the team table and the team list.
 */
package com.cynovik.guide.game.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynovik.guide.R;
import com.cynovik.guide.game.CouponActivity;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.sdk.core.model.game.Challenge;
import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.model.game.Team;
import com.cynovik.sdk.core.model.game.Treasure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScoreBoard extends RelativeLayout {

	/**
	 * Ids of coupons already shown, so repeated refreshCoupons calls with the same coupon add its
	 * row only once.
	 */
	private Set<String> mAddedCoupons = new HashSet<>();

	/**
	 * Reward item ext names matched in TeamTreasureRow to count extra-treasure and
	 * invisibility-elixir rewards from won challenges.
	 */
	public static final String EXT_NAME_EXTRA_TREASURE = "extra_treasure";
	public static final String EXT_NAME_ELIXIR_INVISIBLE = "elixir_invisible";

	private TextView mSubtitle;
	private TextView mTeamTotalScore;
	private TextView mTeamTotalPotion;
	private TextView mTeamTotalExtraTreasure;

	/**
	 * Subtitle strings indexed by GameStatus ordinal; an ordinal of 3 or more would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int[] SUBTITLE_RES = {
			R.string.game_in_progress,
			R.string.scoreboard_team_finished,
			R.string.game_over
	};

	/**
	 * Per-instance copy, so replacing entry 1 on a finished board leaves the shared static array
	 * unchanged for other ScoreBoard instances.
	 */
	private int[] mSubtitleRes = SUBTITLE_RES.clone();

	private View mMyTeamView = null;
	private View mAllTeamsView = null;
	private View mScoreboardNoTreasure;
	private ImageView mBtnClose = null;

	public ScoreBoard(Context context, GameProgress progress, Team team, boolean finished) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.score_board, this, true);

		// On a finished board, status ordinal 1 shows the congratulations text instead of the
		// team-finished text, here and in later setGameStatus calls.
		if (finished) {
			mSubtitleRes[1] = R.string.congratulations;
		}

		setTypeface(R.id.score_board_title);
		mSubtitle = findViewById(R.id.score_board_subtitle);
		mSubtitle.setText(mSubtitleRes[progress.getGameStatus().ordinal()]);

		((TextView)findViewById(R.id.score_board_team_name)).setText(team.getName());

		((TeamBadge)findViewById(R.id.score_board_team_badge)).setTeamId(team.getId());

		mTeamTotalScore = findViewById(R.id.score_board_team_score);
		mTeamTotalScore.setText(String.valueOf(team.getScore()));

		setTypeface(R.id.score_board_title_team_item);
		setTypeface(R.id.score_board_title_team_score);
		mTeamTotalPotion = findViewById(R.id.score_board_team_item_potion);
		mTeamTotalPotion.setText("0");

		mTeamTotalExtraTreasure = findViewById(R.id.score_board_team_item_extra);
		mTeamTotalExtraTreasure.setText("0");

		mMyTeamView = findViewById(R.id.unused_score_board_scroll_my_team);
		setTypeface(R.id.score_board_main_my_team_title_treasures);
		setTypeface(R.id.score_board_main_my_team_title_score);
		setTypeface(R.id.scoreboard_no_treasure);

		//fill treasures
		mScoreboardNoTreasure = findViewById(R.id.scoreboard_no_treasure);
		// Shown by default and hidden as soon as any treasure or coupon row is added.
		mScoreboardNoTreasure.setVisibility(VISIBLE);

		mTeamTreasures = findViewById(R.id.score_board_main_my_team);

		// Each row is inserted at index 1, so child 0 stays first and the last treasure iterated
		// ends up right below it; for found treasures A then B the order is child 0, B, A.
		for(GameProgress.TreasureStatus treasure : progress.getFoundTreasures()) {
			mScoreboardNoTreasure.setVisibility(GONE);
			mTeamTreasures.setVisibility(VISIBLE);
			mTeamTreasures.addView(new TeamTreasureRow(context, treasure), 1);
		}

		//fill with other team
		ListView teamList = this.findViewById(R.id.score_board_main_all_teams);
		// Java runs field initializers before the constructor body, so mAdapter is already set
		// here; mTeamsList starts empty, so the list shows nothing until refreshTeamScoreBoard.
		teamList.setAdapter(mAdapter);
		mAllTeamsView = teamList;

		initButtons(finished);

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setBackgroundResource(R.drawable.common_bg);
	}

	/**
	 * One team-table row for a single found treasure, showing a type icon and a score equal to the
	 * treasure's own score plus the score of each challenge won.
	 */
	public static class TeamTreasureRow extends TableRow {
		Treasure mTreasure;

		public TeamTreasureRow(Context context, GameProgress.TreasureStatus treasure) {
			super(context);
			View.inflate(context, R.layout.team_treasure_row, this);

			setPadding(0, 5, 0, 5);
			setGravity(Gravity.CENTER_VERTICAL);

			updateTreasure(treasure);
		}

		/**
		 * Maps a treasure archtype to its icon; any other archtype falls back to the coins icon.
		 */
		static Map<String, Integer> treasureIconMap = new HashMap<>();
		static {
			treasureIconMap.put("treasure_bag", R.drawable.treasure_type_bag);
			treasureIconMap.put("treasure_chest", R.drawable.treasure_type_chest);
		}

		/**
		 * Results are read by challenge position, so getChallengeResult(i) must line up with
		 * getChallenges()[i]. Example: a treasure scoring 10 with challenges scoring 5 and 3,
		 * where only the first is won, gives 15.
		 */
		void updateTreasure(GameProgress.TreasureStatus treasureStatus) {
			Treasure treasure = (Treasure) treasureStatus.getTreasure();
			Challenge[] challenges = treasure.getChallenges();
			int totalScore = 0;
			int potionNo = 0;
			int extraTreasureNo = 0;
			totalScore += treasure.getScore();

			int iconRes = R.drawable.treasure_type_coins;
			if (treasureIconMap.containsKey(treasure.getArchtype())) {
				iconRes = treasureIconMap.get(treasure.getArchtype());
			}
			((ImageView)findViewById(R.id.treasure_type_icon)).setImageResource(iconRes);

			TextView txtPotion = findViewById(R.id.treasure_potion);
			TextView txtExtra = findViewById(R.id.treasure_extra);

			int i=0;
			for(Challenge challenge : challenges) {
				if (treasureStatus.getChallengeResult(i)) {
					if (challenge.getRewardItemId() != null) {
						// Only won challenges that have a reward item id are checked, and their
						// getRewardItemExtName must be non-null because equals is called on it.
						if (challenge.getRewardItemExtName().equals(EXT_NAME_ELIXIR_INVISIBLE)) {
							++potionNo;
						} else if (challenge.getRewardItemExtName().equals(EXT_NAME_EXTRA_TREASURE)) {
							++extraTreasureNo;
						}
					}
				}

				if (treasureStatus.getChallengeResult(i)) {
					totalScore += challenge.getScore();

				}
				++i;
			}
			((ImageView)findViewById(R.id.treasure_score_image)).setImageDrawable(new ImageScore(getContext(), totalScore));
			((TextView)findViewById(R.id.treasure_score)).setText(String.valueOf(totalScore));

			txtPotion.setVisibility(GONE);

			txtExtra.setVisibility(GONE);

			// Kept so ScoreBoard.updateTreasure can find this row again by treasure equality.
			mTreasure = treasure;
		}
	}

	/**
	 * mBtnClose is assigned in initButtons during construction, so this works any time after the
	 * constructor.
	 */
	public void setOnCloseListener(View.OnClickListener listener) {
		mBtnClose.setOnClickListener(listener);
	}

	/**
	 * Refreshes the row whose treasure equals the status's treasure; if none matches, inserts a
	 * new row at index 1 and hides the empty-state view.
	 */
	public void updateTreasure(GameProgress.TreasureStatus treasureStatus) {
		//search for the treasure already in list to update
		int n = mTeamTreasures.getChildCount();
		// Starts at 1 to skip child 0, and skips coupon rows, which are plain inflated views.
		for(int i=1; i<n; ++i) {
			if (!(mTeamTreasures.getChildAt(i) instanceof TeamTreasureRow)) {
				continue;
			}
			TeamTreasureRow treasureRow = (TeamTreasureRow)mTeamTreasures.getChildAt(i);
			if (treasureRow.mTreasure.equals(treasureStatus.getTreasure())) {
				treasureRow.updateTreasure(treasureStatus);
				return ;
			}
		}

		//add new
		TeamTreasureRow treasureRow = new TeamTreasureRow(getContext(), treasureStatus);
		mTeamTreasures.addView(treasureRow, 1);
		mScoreboardNoTreasure.setVisibility(GONE);
		mTeamTreasures.setVisibility(VISIBLE);
	}

	/**
	 * On a finished board the switch buttons are hidden and get no listeners, so no switching
	 * between team table and team list is offered.
	 */
	private void initButtons(boolean finished) {
		if (finished) {
			findViewById(R.id.unused_score_board_buttons).setVisibility(GONE);
		} else {
			TextView btnMyTeam = findViewById(R.id.score_board_btn_my_team);
			btnMyTeam.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMyTeamView.setVisibility(VISIBLE);
					// A child count above 1 means at least one treasure or coupon row exists
					// beyond child 0.
					mScoreboardNoTreasure.setVisibility(mTeamTreasures.getChildCount() > 1 ? GONE : VISIBLE);
					mAllTeamsView.setVisibility(GONE);
				}
			});
			TextView btnAllTeams = findViewById(R.id.score_board_btn_all_teams);
			btnAllTeams.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMyTeamView.setVisibility(GONE);
					mScoreboardNoTreasure.setVisibility(GONE);
					mAllTeamsView.setVisibility(VISIBLE);
				}
			});
		}

		// Looked up in both branches so setOnCloseListener works for finished and unfinished
		// boards.
		mBtnClose = findViewById(R.id.score_board_btn_close);
	}

	private void setTypeface(int viewId) {
	}

	private List<Team> mTeamsList = new ArrayList<Team>();

	/**
	 * Replaces the list with a new list of the map's teams, sorted by Team's natural ordering,
	 * then redraws the ListView.
	 */
	public void refreshTeamScoreBoard(Map<String, Team> teams) {
		mTeamsList = new ArrayList<Team>(teams.values());
		Collections.sort(mTeamsList);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds a row for each coupon id not shown before. Rows are appended after all treasure rows,
	 * and tapping one opens CouponActivity with the coupon under the extra_coupon key.
	 */
	public void refreshCoupons(final Collection<Coupon> coupons) {
		for(final Coupon coupon : coupons) {
			if (mAddedCoupons.contains(coupon.getId())) {
				continue;
			}
			mAddedCoupons.add(coupon.getId());

			// Inflated with the table as parent but not attached, so the row gets the table's
			// layout params before addView.
			final View view = LayoutInflater.from(getContext()).inflate(R.layout.scoreboard_coupon_row, mTeamTreasures, false);
			((SimpleDraweeView)view.findViewById(R.id.coupon_image)).setImageURI(Uri.fromFile(coupon.getImageFile()));
			((TextView)view.findViewById(R.id.coupon_title)).setText(coupon.getTitle());

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getContext().startActivity(new Intent(getContext(), CouponActivity.class).putExtra("extra_coupon", coupon));
				}
			});

			mTeamTreasures.addView(view);

            mScoreboardNoTreasure.setVisibility(GONE);
            mTeamTreasures.setVisibility(VISIBLE);
		}
	}

	public void setGameStatus(GameProgress.GameStatus status) {
		mSubtitle.setText(mSubtitleRes[status.ordinal()]);
	}

	/**
	 * Only the total score comes from the argument; the potion and extra-treasure counts are read
	 * from progress.
	 */
	public void refreshTeamTotalScore(int score, GameProgress progress) {
		mTeamTotalScore.setText(String.valueOf(score));
		mTeamTotalPotion.setText(String.valueOf(progress.getInvisiblePotionNumber()));
		mTeamTotalExtraTreasure.setText(String.valueOf(progress.getExtraTreasureNumber()));
	}

	private BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mTeamsList.size();
		}

		@Override
		public Team getItem(int position) {
			return mTeamsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Team ids must be numeric strings, or Long.parseLong throws NumberFormatException;
			// stable ids let the ListView track rows across notifyDataSetChanged.
			return Long.parseLong(getItem(position).getId());
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Team team = getItem(position);
			// Recycled rows are reused, and refresh overwrites all of their fields.
			if (convertView == null) {
				convertView = new TeamScoreRow(parent.getContext());
			}
			((TeamScoreRow)convertView).refresh(team);
			return convertView;
		}
	};

	public static class TeamScoreRow extends LinearLayout {
		private TeamBadge mTeamBadge = null;
		private TextView mTeamName = null;
		private TextView mTeamScore = null;
		private ImageView mIsFinished = null;

		public TeamScoreRow(Context context) {
			super(context);
			inflate(context, R.layout.team_score_row, this);

			setOrientation(HORIZONTAL);
			mTeamBadge = this.findViewById(R.id.team_badge);
			mTeamName = this.findViewById(R.id.team_name);
			mTeamScore = this.findViewById(R.id.team_score);
			mIsFinished = this.findViewById(R.id.team_finished);
			setPadding(0, 5, 0, 5);
			setGravity(Gravity.CENTER_VERTICAL);
		}

		public void refresh(Team team) {
			mTeamBadge.setTeamId(team.getId());
			mTeamName.setText(team.getName());
			mTeamScore.setText(String.valueOf(team.getScore()));
			// INVISIBLE keeps the marker's space in the row whether or not the team finished.
			mIsFinished.setVisibility(team.isFinished() ? VISIBLE : INVISIBLE);
		}
	}

	/**
	 * Team table holding child 0, treasure rows from index 1, and coupon rows appended after them.
	 */
	private TableLayout mTeamTreasures;
}
