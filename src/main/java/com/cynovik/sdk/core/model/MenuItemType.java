package com.cynovik.sdk.core.model;

/**
 * What a main menu entry opens; UNKNOWN for a type this version does not know.
 */
public enum MenuItemType {
    LOGOUT,
    SCOREBOARD,
    DELETE_CONTENT,
    SERVICES,
    URL,
    BLOG,
    MAP,
    GUIDES,
    REDEEM,
    RATE_APP,
    UNKNOWN
}
