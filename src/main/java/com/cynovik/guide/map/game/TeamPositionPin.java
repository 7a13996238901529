package com.cynovik.guide.map.game;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.guide.R;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.game.Team;

/**
 * Pin for the last reported position of another team, titled with the team's name.
 */
public class TeamPositionPin extends PopupOverlay.PinWithPopup {
    private final Team mTeam;

    public TeamPositionPin(Team team) {
        super(new MarkerOptions()
                .position(Utils.toLatLng(team.getPosition()))
                .title(team.getName())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_team))
                .anchor(0.5f, 1.0f));
        mTeam = team;
    }

    public Team getTeam() {
        return mTeam;
    }

    /**
     * This pin shows no popup; the map's own info window shows the team name.
     */
    @Override
    public View getPopupView(Context c, GoogleMap map) {
        return null;
    }
}
