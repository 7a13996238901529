/*
 * Describes a coupon that is unlocked either by a number of treasures or by a score, read from a
 * plist dictionary or from streamed JSON. Both constructors read id, title, subtitle and image.
 * They resolve a non-blank image name to a local file through LfyResource for the given game and
 * locale. Both also parse the requirement, stored as a JSON string, to set the type and threshold.
 * Two coupons count as the same when their ids match.
 */
package com.cynovik.sdk.core.model.game;

import android.util.JsonReader;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Coupon implements Serializable {
    private static final long serialVersionUID = -1689297969579075429L;

    private String mId;
    private String mTitle;
    private String mSubtitle;

    private String mImage;
    private File mImageFile;

    private CouponType mType;
    private int mRequirement;

    /**
     * The id is read as a plist integer and stored as text.
     */
    public Coupon(PListDict dict, final String gameId, final String gameLocaleCode) {
        this.mId = String.valueOf(dict.getConfigurationInteger("id").getValue());
        this.mTitle = dict.getConfiguration("title").getValue();
        this.mSubtitle = dict.getConfiguration("subtitle").getValue();
        this.mImage = dict.getConfiguration("image").getValue();
        // A null or blank image name leaves the file null.
        this.mImageFile = StringUtils.isNotBlank(mImage)
                ? LfyResource.getGuideFiles(gameId, gameLocaleCode, mImage)
                : null;

        // A requirement containing "treasure_number" makes a TREASURE coupon with that count, and
        // otherwise a SCORE coupon reads "score". Example: {"treasure_number":3} gives TREASURE
        // and 3, and {"score":500} gives SCORE and 500. Invalid JSON only prints the stack trace
        // and leaves the type null. If the object has neither key, the type is SCORE with a
        // requirement of 0.
        try {
            String requirementJson = dict.getConfiguration("requirement").getValue();
            final JSONObject json = new JSONObject(requirementJson);

            mType = json.has("treasure_number") ? CouponType.TREASURE : CouponType.SCORE;
            mRequirement = mType == CouponType.TREASURE
                    ? json.getInt("treasure_number")
                    : json.getInt("score");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Key names match regardless of case, and unknown keys are skipped. Unlike the plist
     * constructor, a JSONException from the requirement propagates to the caller.
     */
    public Coupon(JsonReader reader, final String gameId, final String gameLocaleCode)
            throws IOException, JSONException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("id".equalsIgnoreCase(name)) {
                this.mId = String.valueOf(reader.nextLong());
            } else if ("title".equalsIgnoreCase(name)) {
                this.mTitle = reader.nextString();
            } else if ("subtitle".equalsIgnoreCase(name)) {
                this.mSubtitle = reader.nextString();
            } else if ("image".equalsIgnoreCase(name)) {
                this.mImage = reader.nextString();
                this.mImageFile = StringUtils.isNotBlank(mImage)
                        ? LfyResource.getGuideFiles(gameId, gameLocaleCode, mImage)
                        : null;
            } else if ("requirement".equalsIgnoreCase(name)) {
                // The requirement must be a JSON-encoded string value, not a nested object,
                // because nextString is used to read it.
                final JSONObject json = new JSONObject(reader.nextString());
                this.mType = json.has("treasure_number") ? CouponType.TREASURE : CouponType.SCORE;
                this.mRequirement = mType == CouponType.TREASURE
                        ? json.getInt("treasure_number")
                        : json.getInt("score");
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public enum CouponType {
        TREASURE, SCORE
    }

    /**
     * Equality depends only on the id, so two coupons with the same id but different titles are
     * equal. hashCode agrees with this by hashing the id alone.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Coupon
                && StringUtils.equals(this.mId, ((Coupon) o).mId);
    }

    @Override
    public int hashCode() {
        return this.mId.hashCode();
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getImage() {
        return mImage;
    }

    public File getImageFile() {
        return mImageFile;
    }

    public CouponType getType() {
        return mType;
    }

    public int getRequirement() {
        return mRequirement;
    }

}
