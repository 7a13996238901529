/*
 * Joins a catalog game instance when attached, then polls the server for the joined-teams list
 * until the game leaves the not-started state. The hosting activity must implement
 * WaitGameStartCallback and receives the join outcome, each team-list refresh and the start
 * notice. A plain join reports teamJoined and starts polling. A rejoin marks the game finished and
 * hands the full saved state to rejoinGame. Polling stops on pause and destroy and restarts on
 * resume, but only after the join observer has been disposed, so no poll runs before the join
 * answer.
 */
package com.cynovik.guide.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cynovik.guide.game.Settings;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.JoinGameResult;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.RejoinGameResult;
import com.cynovik.sdk.core.util.PListUtils;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

@SuppressLint("HandlerLeak")
public class WaitGameStartFragment extends Fragment {
	private static final String PLIST_KEY_JOINED_TEAMS = "joined_teams";
	private static final String PLIST_KEY_IS_ORGANIZER = "is_organizer";
	private static final String TAG = "WaitGameStartFragment";
	private static final String ARG_GAME_ID = "arg_game_id";
	private static final String ARG_NICK_NAME = "arg_nick_name";
	private static final String ARG_EMAIL = "arg_email";
	private static final String ARG_METADATA = "arg_metadata";
	private static final String ARG_PLAYING_SOLO = "arg_playing_solo";
	private static final String ARG_TEAM_ID = "arg_team_id";
	private static final String ARG_PLAYER_ID = "arg_player_id";

	/**
	 * Set in onAttach from the catalog item's game info; the join request and every poll use it.
	 */
	int mGameInstanceId;
	/**
	 * The attaching context, cast in onAttach, so a host that does not implement the interface
	 * throws ClassCastException; cleared on detach, which the poll consumer checks for.
	 */
	WaitGameStartCallback mCallback;
	private LfyCatalogItem mGame;
	/**
	 * Non-null while a poll subscription is live; null tells resumePulling that it may start a new
	 * one.
	 */
	private Disposable mPullJoinedTeams;

	/**
	 * Stores every argument in the Bundle so the values survive the fragment being recreated.
	 */
	public static WaitGameStartFragment getInstance(String gameId, String nickName, String email, String metadata, boolean isPlayingSolo, int teamId, String playerId) {
		WaitGameStartFragment f = new WaitGameStartFragment();
		Bundle args = new Bundle();
		args.putString(ARG_GAME_ID, gameId);
		args.putString(ARG_NICK_NAME, nickName);
		args.putString(ARG_EMAIL, email);
		args.putString(ARG_METADATA, metadata);
		args.putBoolean(ARG_PLAYING_SOLO, isPlayingSolo);
		args.putInt(ARG_TEAM_ID, teamId);
		args.putString(ARG_PLAYER_ID, playerId);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		mGame = LfyMaster.getInstance().getCatalogManager().findGuideById(getArguments().getString(ARG_GAME_ID));

		// A missing or null string argument falls back to the value saved in Settings.
		String nickName = getArguments().getString(ARG_NICK_NAME, Settings.getInstance().getNickName());
		String email = getArguments().getString(ARG_EMAIL, Settings.getInstance().getEmail());
		String metadata = getArguments().getString(ARG_METADATA, Settings.getInstance().getMetadata());
		boolean playingSolo = getArguments().getBoolean(ARG_PLAYING_SOLO, false);
		int teamId = getArguments().getInt(ARG_TEAM_ID, 0);
		String playerId = getArguments().getString(ARG_PLAYER_ID);

		// An unknown game id closes the activity before joining, leaving mCallback unset and
		// mGameInstanceId at 0.
		if (mGame == null) {
			getActivity().finish();
			return;
		}
		mGameInstanceId = mGame.getGameInfo().gameInstanceId;

		// The result is delivered on the main thread to mJoinGameSubscriber, whose disposed state
		// later gates polling.
		LfyMaster.getInstance().getGameManager().joinGame(mGameInstanceId, nickName, email, Settings.getInstance().getUserId(), metadata, playingSolo, teamId, playerId)
			   .observeOn(AndroidSchedulers.mainThread())
			   .subscribe(mJoinGameSubscriber);

		mCallback = (WaitGameStartCallback)context;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Drops a join answer still in flight so it cannot reach a detached fragment.
		mJoinGameSubscriber.dispose();

		mCallback = null;
	}

	/**
	 * Single-use observer for the join call: once disposed it receives nothing more.
	 */
	private final DisposableSingleObserver<JoinGameResult> mJoinGameSubscriber = new DisposableSingleObserver<JoinGameResult>() {
		@Override
		public void onSuccess(final JoinGameResult result) {
			// A rejoin skips polling because rejoinGame already carries the game status and
			// timing.
			if (result instanceof RejoinGameResult) {
				mGame.gameFinished();
				mCallback.rejoinGame(((RejoinGameResult)result).joinedTeams,
						result.teamId,
						result.playerId,
						((RejoinGameResult)result).teamScore,
						((RejoinGameResult)result).isOrganizer,
						((RejoinGameResult)result).gameStatus,
						((RejoinGameResult)result).startTime,
						((RejoinGameResult)result).gameDuration,
						((RejoinGameResult)result).instanceStartTime,
						((RejoinGameResult)result).instanceDuration);
				dispose();
			} else {
				mCallback.teamJoined(result.teamId, result.teamName, result.playerId);
				// Disposing first is required: resumePulling starts a poll only when this observer
				// reports isDisposed.
				dispose();

				resumePulling();
			}
		}

		@Override
		public void onError(Throwable e) {
			// The observer is not disposed here, so no poll is started.
			mCallback.joinError(e);
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Stops network polling while the fragment is not visible.
		suspendPulling();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Does nothing until the join has succeeded and disposed its observer, or while a poll is
		// already running.
		resumePulling();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		suspendPulling();
	}

	public void suspendPulling() {
		// Safe to call repeatedly; the second call finds the handle null.
		if (mPullJoinedTeams != null) {
			mPullJoinedTeams.dispose();
			mPullJoinedTeams = null;
		}
	}

	public void resumePulling() {
		if (mPullJoinedTeams == null && mJoinGameSubscriber.isDisposed()) {
			// Repeats the joined-teams request, passing 10 to repeatSingle; the request runs on
			// the io scheduler and each answer reaches mConsumeTeamInfo on the main thread.
			mPullJoinedTeams = RequestUtil.repeatSingle(LfyMaster.getInstance().getGameManager().getJoinedTeams(mGameInstanceId), 10)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(mConsumeTeamInfo, new Consumer<Throwable>() {
						@Override
						public void accept(Throwable e) {
							// The poll has ended; clearing the handle lets resumePulling start a new one.
							mPullJoinedTeams = null;
						}
					});
		}
	}

	private Consumer<PListDict> mConsumeTeamInfo = new Consumer<PListDict>() {
		@Override
		public void accept(PListDict jsonResult) throws Exception {
			// While the game has not started, only the team list and organizer flag are refreshed;
			// the organizer flag is true only for the exact string "True".
			if (jsonResult.getConfiguration("status_code").getValue().equals("NOT_STARTED")) {
				if (mCallback != null) {
					mCallback.refreshLog(
							jsonResult.getConfigurationArray(PLIST_KEY_JOINED_TEAMS),
							jsonResult.getConfiguration(PLIST_KEY_IS_ORGANIZER).getValue().equals("True"));
				}
			} else if (mCallback != null && !getActivity().isFinishing()) {
				PListArray teams = jsonResult.getConfigurationArray(PLIST_KEY_JOINED_TEAMS);
				mCallback.refreshLog(
						teams,
						jsonResult.getConfiguration(PLIST_KEY_IS_ORGANIZER).getValue().equals("True"));

				// Stays 0 when the key is missing or holds a non-numeric value such as "abc".
				long instanceStartTime = 0;
				if (jsonResult.containsKey("instance_start_time")) {
					try {
						instanceStartTime = Long.parseLong(jsonResult.getConfiguration("instance_start_time").getValue());
					} catch (NumberFormatException ex) {
						// invalid data
					}
				}

				// The duration defaults to 0 when "instance_duration" is absent; the raw status
				// code is passed on so the host can tell which state was reached.
				mCallback.gameStarted(jsonResult.getConfiguration("status_code").getValue(),
						teams, instanceStartTime, PListUtils.getIntWithDefault(jsonResult, "instance_duration", 0));
			}
		}
	};

	/**
	 * Implemented by the hosting activity; every call arrives on the main thread.
	 */
	public interface WaitGameStartCallback {

		void teamJoined(String teamId, String teamName, String playerId);
		void rejoinGame(PListArray joinedTeams, String teamId, String playerId, int teamScore, boolean isOrganizer,
				        String gameStatus, long startTime, int gameDuration, long instanceStartTime, int instanceDuration);
		void joinError(Throwable e);
		void refreshLog(PListArray joined_teams, boolean is_organizer);
		void gameStarted(String statusCode, PListArray joined_teams, long startTime, int duration);

	}
}
