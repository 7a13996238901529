/*
 * Holds a serializable bundle of optional text, audio and image values read from a plist
 * dictionary under the keys text, audio and image, fixed at construction.
 */
package com.cynovik.sdk.core.model.game;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.Serializable;

public class MultiInfo implements Serializable {
    private static final long serialVersionUID = -6629668695706771344L;
    protected final String mText;
    protected final String mAudioUrl;
    protected final String mImageUrl;

    private static final String PLIST_KEY_TEXT = "text";
    private static final String PLIST_KEY_AUDIO = "audio";
    private static final String PLIST_KEY_IMAGE = "image";

    /**
     * Values are stored exactly as getStringOrNull returns them, with no step that turns blanks
     * into null or into an empty string.
     */
    public MultiInfo(PListDict multiInfo) {
        this.mText = PListUtils.getStringOrNull(multiInfo, PLIST_KEY_TEXT);
        this.mAudioUrl = PListUtils.getStringOrNull(multiInfo, PLIST_KEY_AUDIO);
        this.mImageUrl = PListUtils.getStringOrNull(multiInfo, PLIST_KEY_IMAGE);
    }

    public String getText() {
        return mText;
    }

    public String getAudioUrl() {
        return mAudioUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }
}
