/*
 * A tour destination that parses the shared location fields, then optional clue texts and clue
 * audio from the route passed in. It builds one hint per entry of its hints array, each pointing
 * back to this waypoint. Completing a waypoint also completes its hints.
 */
package com.cynovik.sdk.core.model.tour;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class WayPoint extends MappedLocation {

	private final static String PLIST_KEY_CLUE_AUDIO = "clue_audio";

	private final static String PLIST_KEY_CLUE_TITLE = "clue_title";

	private final static String PLIST_KEY_CLUE_SUBTITLE = "clue_subtitle";

	private static final String PLIST_KEY_HINTS = "hints";

	private static final long serialVersionUID = 9072846965953464259L;

	private String mClueAudio = null;

	private File mLocalClueAudioUrl = null;

	private WayHints[] mHints = null;

	private String mClueTitle;
	private String mClueSubtitle;

	public WayPoint(String guideId, String languageCode, PListDict map, PListDict route) {
		super(guideId, languageCode, map);
		// Without a route the clue fields stay null, so getClueText returns null.
		if (route != null) {
			mClueAudio = getValueOrDefault((PListString) route.getConfiguration(PLIST_KEY_CLUE_AUDIO), null);
			mLocalClueAudioUrl = LfyResource.getGuideFiles(mGuideId, mLocaleCode, mClueAudio);
			mClueTitle = getValueOrDefault((PListString) route.getConfiguration(PLIST_KEY_CLUE_TITLE), "");
			mClueSubtitle = getValueOrDefault((PListString) route.getConfiguration(PLIST_KEY_CLUE_SUBTITLE), "");
		}
		initHints(guideId, languageCode, map);
	}

	@Override
	public LfyResource.PinType getPinType() {
		return LfyResource.PinType.DESTINATION;
	}

	private void initHints(String guideId, String localeCode, PListDict map) {
		PListArray hints = map.getConfigurationArray(PLIST_KEY_HINTS);
		if (hints == null || hints.size() == 0) {
			// An empty array rather than null lets setCompleted loop over the hints without a null
			// check.
			mHints = new WayHints[0];
			return;
		}
		int size = hints.size();
		mHints = new WayHints[size];
		for (int i = 0; i < size; i++) {
			mHints[i] = new WayHints(guideId, localeCode, (PListDict) hints.get(i), this);
		}
	}

	public String getClueAudio() {
		return mClueAudio;
	}

	public File getLocalClueAudio() {
		return mLocalClueAudioUrl;
	}

	public String getClueTitle() {
		return mClueTitle;
	}

	public String getClueSubtitle() {
		return mClueSubtitle;
	}

	/**
	 * Joins the trimmed title and subtitle with a newline when both are non-empty, e.g. " Go left
	 * " and "by the tree" give "Go left\nby the tree". Otherwise it returns the trimmed title, or
	 * failing that the trimmed subtitle, which may be empty or null.
	 */
	public String getClueText() {
		if (StringUtils.isNotEmpty(mClueTitle) && StringUtils.isNotEmpty(mClueSubtitle)) {
			return mClueTitle.trim() + "\n" + mClueSubtitle.trim();
		}
		if (StringUtils.isNotEmpty(mClueTitle)) {
			return mClueTitle.trim();
		}
		return StringUtils.trim(mClueSubtitle);
	}

	public WayHints[] getHints() {
		return mHints;
	}

	/**
	 * Copies the flag to every hint, so the goto methods in Tour complete a waypoint's hints
	 * together with it.
	 */
	public void setCompleted(boolean completed) {
		super.setCompleted(completed);
		for (WayHints hint : mHints) {
			hint.setCompleted(completed);
		}
	}

	@Override
	public String toString() {
		return "WayPoint(id=" + mId + ", completed=" + mCompleted + ")";
	}
}
