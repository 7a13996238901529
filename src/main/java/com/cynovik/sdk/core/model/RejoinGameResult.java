package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListArray;

/**
 * Join result plus the state needed to resume a game already joined: the joined teams, team score,
 * organizer role, game status, and game and instance timing.
 */
public final class RejoinGameResult extends JoinGameResult {

	/**Joined team list*/
	public final PListArray joinedTeams;

	/**The total score of the current team*/
	public final int teamScore;

	/**True if the current user is the game organizer.*/
	public final boolean isOrganizer;

	/**The current status of the game*/
	public final String gameStatus;

	/**The timestamp of the game start*/
	public final long startTime;

	/**The length of the game*/
	public final int gameDuration;

	/**Timestamp of the joined instance start*/
	public final long instanceStartTime;

	/**The length of the joined instance*/
	public final int instanceDuration;

	public RejoinGameResult(final String teamId,
							final String playerId,
							final String teamName,
							final String statusCode,
							final PListArray joinedTeams,
							final int teamScore,
							final boolean isOrganizer,
							final String gameStatus,
							final long startTime,
							final int gameDuration,
							final long instanceStartTime,
							final int instanceDuration) {
		// Team id, player id, team name and status code are held by the base result.
		super(teamId, playerId, teamName, statusCode);
		this.joinedTeams = joinedTeams;
		this.teamScore = teamScore;
		this.isOrganizer = isOrganizer;
		this.gameStatus = gameStatus;
		this.startTime = startTime;
		this.gameDuration = gameDuration;
		this.instanceStartTime = instanceStartTime;
		this.instanceDuration = instanceDuration;
	}
}
