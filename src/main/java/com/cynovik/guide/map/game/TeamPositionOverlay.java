/*
 * Shows one pin per team that has a position, leaving out the entry whose map key equals the
 * player's own team id.
 */
package com.cynovik.guide.map.game;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.sdk.core.model.game.Team;

import java.util.Map;

public class TeamPositionOverlay extends PopupOverlay<TeamPositionPin> {
	private Map<String, Team> mTeams = null;
    private String mMyTeamId;

    public TeamPositionOverlay(Context context, GoogleMap mapView, Map<String, Team> teams, String myTeamId){
		super(context, mapView);
        mTeams = teams;
        mMyTeamId = myTeamId;
		refreshTeamPostions();
	}
	
	public void refreshTeamPostions() {	
		// Rebuilds from scratch: existing markers are removed first, so calling this again after
		// positions change does not duplicate pins.
		clearOverlays();
		for (String key : mTeams.keySet()) {
			Team team = mTeams.get(key);
            if (team.getPosition() != null && !key.equals(mMyTeamId)) {
                addOverlay(new TeamPositionPin(team));
            }
		}
	}
}
