package com.cynovik.sdk.core.model;

import java.io.File;

/**
 * Something a guide presents to the user: a tour waypoint, an indoor region or floor. Files are
 * local and null when the content has none.
 */
public interface Content {
    String getTitle();

    String getSubtitle();

    File getImageFile();

    File getAudioFile();

    File getPageFile();

    boolean autoPlayAudio();

    boolean autoPopupContent();

    /**
     * @return the content as JSON for its web page
     */
    String getJson();

    boolean isLocked();

    boolean isCompleted();
}
