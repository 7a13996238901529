package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListArray;
import com.cynovik.sdk.core.model.game.ChallengeStation;
import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.model.game.Team;

import java.util.List;
import java.util.Map;

/**
 * A game being played, outdoor or indoor: its stations, its teams and how it ends.
 */
public interface GameInterface {
    String getId();

    String getLocale();

    boolean isIndoor();

    boolean isOffline();

    boolean useTimer();

    /**
     * @return teams by id
     */
    Map<String, Team> getTeams();

    /**
     * @return the station with this id, or null
     */
    ChallengeStation getTreasure(String id);

    int getTreasureCount();

    /**
     * Adds the teams, replacing those with the same id.
     */
    void updateTeams(Map<String, Team> teams);

    /**
     * Updates teams from the server's team list; myTeamId is the player's own team.
     */
    void updateTeams(PListArray teams, String myTeamId);

    /**
     * @return the coupons the game offers, or null
     */
    List<Coupon> getCoupons();

    String getGameOverTitle();

    String getGameOverSubtitle();
}
