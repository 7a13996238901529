/*
 * Shows a team badge image whose drawable level is picked from the team's numeric id, cycling
 * through six levels.
 */
package com.cynovik.guide.game.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.cynovik.guide.R;

public class TeamBadge extends AppCompatImageView {

	public TeamBadge(Context context) {
		this(context, null);
	}

	public TeamBadge(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TeamBadge(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setImageResource(R.drawable.team_badge);
	}

	public void setTeamId(int teamId) {
		// Ids 1 to 6 map to levels 0 to 5, then repeat; for example 7 gives 0 and 8 gives 1.
		int level = (teamId - 1) % 6;
		setImageLevel(level);
	}

	public void setTeamId(String teamId) {
		// A non-numeric id throws NumberFormatException.
		setTeamId(Integer.valueOf(teamId));
	}
}
