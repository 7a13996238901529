/*
 * Holds a sponsor's id and texts, built either from a plist dictionary or from JSON. The image URL
 * is built from the server path and the id, and the stored image path only decides whether that
 * URL is returned.
 */
package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Sponsor implements Serializable {
	private static final long serialVersionUID = 8048371761753113017L;
	private int mId;
	private String mTitle;
	private String mSubtitle;
	private String mImageUrl;
	private String mDescription;

	/**
	 * Plist path: an empty image path becomes null, so getImageUrl returns null for such a
	 * sponsor.
	 */
	public Sponsor(final PListDict sponsor) {
		mId = sponsor.getConfigurationInteger("id").getValue();
		mTitle = PListUtils.getConfigurationWithDefault(sponsor, "title", null);
		mSubtitle = PListUtils.getConfigurationWithDefault(sponsor, "subtitle", null);
		mImageUrl = PListUtils.getConfigurationWithDefault(sponsor, "image_file_path", null);
		mImageUrl = StringUtils.isEmpty(mImageUrl) ? null : mImageUrl;
		mDescription = PListUtils.getConfigurationWithDefault(sponsor, "description", null);
	}

	/**
	 * JSON path: optString returns "" for missing keys, so mImageUrl is never null here and
	 * getImageUrl always builds a URL.
	 */
	public Sponsor(final JSONObject sponsor) {
		mId = sponsor.optInt("id");
		mTitle = sponsor.optString("title");
		mSubtitle = sponsor.optString("subtitle");
		mImageUrl = sponsor.optString("image_file_path");
		mDescription = sponsor.optString("description");
	}

	public int getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSubtitle() {
		return mSubtitle;
	}

	public String getDescription() {
		return mDescription;
	}

	/**
	 * Builds <server>/store/resource/stream/<appId>/sponsor/<id>/ from LfyMaster's values each
	 * time it is called.
	 */
	public String getImageUrl() {
		final LfyMaster master = LfyMaster.getInstance();
		return mImageUrl != null
				? String.format("%s/store/resource/stream/%s/sponsor/%s/", master.getServerPath(), master.getAppId(), mId)
				: null;
	}
}
