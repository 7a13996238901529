package com.cynovik.sdk.core.model;

/**
 * Outcome of joining a game: the team and player the server assigned and its status code.
 */
public class JoinGameResult {

    public final String teamId;

    public final String playerId;

    public final String teamName;

    public final String statusCode;

    public JoinGameResult(final String teamId, final String playerId, final String teamName, final String statusCode) {
        this.teamId = teamId;
        this.playerId = playerId;
        this.teamName = teamName;
        this.statusCode = statusCode;
    }
}
