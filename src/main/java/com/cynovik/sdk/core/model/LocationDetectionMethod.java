package com.cynovik.sdk.core.model;

/**
 * How a guide finds where the user is.
 */
public enum LocationDetectionMethod {
    GPS,
    BEACON,
    BOTH,
    UWB,
    NONE
}
