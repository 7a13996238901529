/*
 * Builds one route between two treasures from a plist dictionary, taking its id and clue text and
 * audio, and keeps the origin and destination treasures it is given; after construction it is read
 * through getters only.
 */
package com.cynovik.sdk.core.model.game;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.util.PListUtils;

import org.apache.commons.lang3.StringUtils;

public class GameRoute {

	private String mId;
	private String mClueTitle;
	private String mClueSubtitle;
	private String mClueAudio;
	
	private Treasure mFromTreasure;
	private Treasure mToTreasure;

	public GameRoute(Treasure fromTreasure, Treasure toTreasure, Game game, PListDict root){
		this.mFromTreasure = fromTreasure;
		this.mToTreasure = toTreasure;

		this.mId = PListUtils.getStringOrNull(root, "id");
		this.mClueTitle = PListUtils.getStringOrNull(root, "clue_title");
		this.mClueSubtitle = PListUtils.getStringOrNull(root, "clue_subtitle");
		// isBlank also matches null and whitespace, so title and subtitle are never null
		// afterwards; a value of "  " becomes "".
		if (StringUtils.isBlank(mClueTitle))
			mClueTitle = "";

		if (StringUtils.isBlank(mClueSubtitle))
			mClueSubtitle = "";
		
		// Audio works the other way round: a blank value becomes null, so callers check for null
		// rather than for an empty string.
		String clueAudio = PListUtils.getStringOrNull(root, "clue_audio");
		if (StringUtils.isBlank(clueAudio))
			this.mClueAudio = null;
		else
			this.mClueAudio = clueAudio;
	}

	public Treasure getFromTreasure() {
		return mFromTreasure;
	}

	public Treasure getToTreasure() {
		return mToTreasure;
	}

	public String getId() {
		return mId;
	}

	public String getClueTitle() {
		return mClueTitle;
	}

	public String getClueSubtitle() {
		return mClueSubtitle;
	}

	public String getClueAudio() {
		return mClueAudio;
	}
}
