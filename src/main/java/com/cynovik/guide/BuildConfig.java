package com.cynovik.guide;

/**
 * Build-time switches of this app's brand. Kept by hand: each field is one choice the code reads
 * to turn a feature on or off.
 */
public final class BuildConfig {

    /** Fragment the main screen shows as its menu once catalogue and markers are loaded. */
    public static final Class<?> MENU_CLASS = MainActivity.MenuFrag.class;

    /** Asset copied to the files folder at start and played by the brand intro; null for none. */
    public static final String INTRO_VIDEO = "intro_video.mp4";

    public static final String CONTACT_PHONE = "+15550100";
    public static final String CONTACT_EMAIL = "info@fundycliffsgeopark.example";

    // Maps
    public static final boolean ENABLE_ROUTING = true;
    public static final boolean ENABLE_TRACK = true;
    public static final boolean ENABLE_DIRECTIONS = true;
    public static final boolean SHOW_HYBRID_MAP_DEFAULT = false;
    public static final boolean HIDE_GOOGLE_MAP_IN_CUSTOM_MAP = false;

    // Lists and guide detail
    public static final boolean DEFAULT_NEARBY_SERVICES = false;
    public static final boolean USE_GRID_LAYOUT = false;
    public static final boolean DEFAULT_SHOW_MARKERS = true;
    public static final boolean USE_NEW_GUIDE_DETAIL = false;
    public static final boolean SHOW_APP_REVIEW = true;
    public static final boolean SHOW_FACEBOOK_SHARE = true;

    // Games
    public static final boolean SHOW_RESET_DIALOG_BEFORE_GAME = true;
    public static final boolean SHOW_NICK_NAME_DIALOG = true;
    public static final boolean LOGIN_BEFORE_GAME = true;
    public static final boolean ENABLE_PLAY_SOLO = true;
    public static final boolean CLOSE_TREASURE_AFTER_CHALLENGE = true;

    // Indoor guides
    public static final boolean IMMERSIVE_MODE = true;
    public static final boolean AUTO_SWITCH_BACK_FLOOR = true;
    public static final boolean RESTORE_INDOOR_PROGRESS = true;
    public static final boolean SAVE_INDOOR_AUDIO_PROGRESS = true;
    public static final boolean ENABLE_ZOOM_FLOOR_MAP = true;

    private BuildConfig() {
    }
}
