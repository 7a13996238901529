/*
 * Reads a guide's settings from a plist dictionary once, in the constructor, and exposes them
 * through getters. The guide uses either a custom bitmap map, given by URL, pixel size and corner
 * coordinates, or an OSM file. A route string is parsed into coordinates with an optional colour,
 * and coupons are built with the guide's locale. Audio and map paths are stored relative and are
 * resolved against the subclass's getGuideRoot() only when read.
 */
package com.cynovik.sdk.core.model;

import android.graphics.Color;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class Guide {
    private static final String TAG = Guide.class.getSimpleName();

    private static final String PLIST_KEY_SUBTITLE = "subtitle";
    private static final String PLIST_KEY_TITLE = "title";
    private static final String PLIST_KEY_LOCALE_CODE = "language_code";
    private static final String PLIST_KEY_AUDIO = "audio";
    private static final String PLIST_KEY_TOUR_ROUTE = "route";
    private static final String PLIST_KEY_CUSTOM_MAP = "custom_map";
    private static final String PLIST_KEY_OSM_FILE = "osm_file";
    private static final String PLIST_KEY_TOUR_MAP_URL = "map_url";
    private static final String PLIST_KEY_TOUR_MAP_SIZE = "map_resolution";
    private static final String PLIST_KEY_TOUR_MAP_TOPLEFT = "map_top_left_coordinate";
    private static final String PLIST_KEY_TOUR_MAP_BOTTOMRIGHT = "map_bottom_right_coordinate";
    private static final String PLIST_KEY_SHOW_MAP_MARKER = "show_map_marker";
    private static final String PLIST_KEY_PLAY_INTRO_AUDIO_IN_TOUR = "play_intro_audio_in_tour";
    private static final String PLIST_KEY_DISABLE_LOCATION_DETECT = "disable_location_detection";

    private int mTourMapWidth, mTourMapHeight;
    private String mTitle, mSubtitle, mAudio, mLocaleCode;
    private boolean mIsOSM;
    private boolean mShowMapMarker;
    private boolean mPlayIntroAudioInTour;
    private boolean mDisableLocationDetection;

    private final String mTourMapUrl;
    private Coordinate mTourMapTopLeftPosition, mTourMapBottomRightPosition;
    private Coordinate[] mTourPath;
    private int mPathColor = Color.BLUE;

    private String mGameOverTitle;
    private String mGameOverSubtitle;
    private List<Coupon> mCoupons;

    /**
     * Order matters: mLocaleCode is set before initCoupons runs, because each Coupon receives it.
     * mTourMapUrl is final, so each branch of the map choice below must assign it exactly once.
     */
    public Guide(final String guideId, final PListDict plist) {
        mIsOSM = false;
        mTitle =  PListUtils.getStringOrNull(plist, PLIST_KEY_TITLE);
        mSubtitle = PListUtils.getStringOrNull(plist, PLIST_KEY_SUBTITLE);
        mAudio = PListUtils.getStringOrNull(plist, PLIST_KEY_AUDIO);
        mLocaleCode = PListUtils.getStringOrNull(plist, PLIST_KEY_LOCALE_CODE);

        mShowMapMarker = PListUtils.getBooleanWithDefault(plist, PLIST_KEY_SHOW_MAP_MARKER,true);

        mPlayIntroAudioInTour = PListUtils.getBooleanWithDefault(plist, PLIST_KEY_PLAY_INTRO_AUDIO_IN_TOUR, true);

        mDisableLocationDetection = PListUtils.getBooleanWithDefault(plist, PLIST_KEY_DISABLE_LOCATION_DETECT, false);

        // A custom_map dictionary selects a bitmap map. Each of its four keys is used here with no
        // default, so all of them are required.
        if ((plist.getConfigurationObject(PLIST_KEY_CUSTOM_MAP)) != null) {
            final PListDict customMap = (PListDict) plist.getConfigurationObject(PLIST_KEY_CUSTOM_MAP);
            // The URL gets an "/android-" prefix and is resolved under getGuideRoot() later, so
            // "map.png" becomes <root>/android-map.png.
            mTourMapUrl = "/android-" + customMap.getConfiguration(PLIST_KEY_TOUR_MAP_URL).getValue();
            initMapSize(customMap.getConfiguration(PLIST_KEY_TOUR_MAP_SIZE).getValue());
            mTourMapTopLeftPosition = getPoint(customMap.getConfiguration(PLIST_KEY_TOUR_MAP_TOPLEFT).getValue());
            mTourMapBottomRightPosition = getPoint(customMap.getConfiguration(PLIST_KEY_TOUR_MAP_BOTTOMRIGHT).getValue());
        } else {
            // Without custom_map the guide counts as OSM even when osm_file is absent. In that
            // case mTourMapUrl is null, and the map size and corners stay unset (0 and null).
            PListString osmFile = plist.getConfiguration(PLIST_KEY_OSM_FILE);
            mTourMapUrl = osmFile != null ? osmFile.getValue() : null;
            mIsOSM = true;
        }

        // The route holds space-separated "lat,lng" pairs, so "1.0,2.0 3.0,4.0" yields two
        // Coordinates. A missing or blank route leaves mTourPath null.
        PListString route = plist.getConfiguration(PLIST_KEY_TOUR_ROUTE);
        if (null != route && StringUtils.isNotBlank(route.getValue())){
            final String[] coordinates = route.getValue().split(" ");
            final int size = coordinates.length;
            mTourPath = new Coordinate[size];
            for (int i = 0; i < size; i++){
                mTourPath[i] = new Coordinate(coordinates[i]);
            }
            // A route_color that cannot be parsed is printed and ignored, and the default
            // Color.BLUE is kept. The colour is only read when a route exists.
            if (size != 0 && plist.containsKey("route_color")) {
                try {
                    mPathColor = Color.parseColor(PListUtils.getStringOrNull(plist, "route_color"));
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }

        mGameOverTitle = PListUtils.getStringOrNull(plist, "game_over_title");
        mGameOverSubtitle = PListUtils.getStringOrNull(plist, "game_over_subtitle");

        initCoupons(guideId, plist);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle(){
        return mSubtitle;
    }

    /**
     * Returns null when no audio name is set; otherwise it returns a File under getGuideRoot(),
     * without checking that the file exists.
     */
    public File getAudio(){
        return StringUtils.isNotEmpty(mAudio) ? new File(getGuideRoot(), mAudio) : null;
    }

    public String getLocaleCode() {
        return mLocaleCode;
    }

    /**
     * Turns the stored relative map path into an absolute path under getGuideRoot(); a null or
     * empty path gives null.
     */
    public String getTourMapUrl() {
        if(StringUtils.isNotEmpty(mTourMapUrl)) {
            return new File(getGuideRoot(), mTourMapUrl).getAbsolutePath();
        }
        return null;
    }

    public boolean isOSM() {
        return mIsOSM;
    }

    public int getTourMapWidth() {
        return mTourMapWidth;
    }

    public void setTourMapWidth(final int tourMapWidth) {
        this.mTourMapWidth = tourMapWidth;
    }

    public int getTourMapHeight() {
        return mTourMapHeight;
    }

    public void setTourMapHeight(final int tourMapHeight) {
        this.mTourMapHeight = tourMapHeight;
    }

    public Coordinate getTourMapTopLeftPosition() {
        return mTourMapTopLeftPosition;
    }

    public Coordinate getTourMapBottomRightPosition() {
        return mTourMapBottomRightPosition;
    }

    public boolean isShowMapMarker() {
        return mShowMapMarker;
    }

    public boolean isPlayIntroAudioInTour() {
        return mPlayIntroAudioInTour;
    }

    public boolean isDisableLocationDetection() {
        return mDisableLocationDetection;
    }

    /**
     * Removes spaces, then splits on commas, so "1024, 768" gives a width of 1024 and a height of
     * 768. A part that is not an integer throws NumberFormatException.
     */
    private void initMapSize(final String mapSize) {
        String[] sizes = mapSize.replace(" ", "").split(",");
        mTourMapWidth = Integer.parseInt(sizes[0]);
        mTourMapHeight = Integer.parseInt(sizes[1]);
    }

    /**
     * Removes spaces, then builds a Coordinate from the first two comma-separated parts, with
     * altitude 0.0; any further parts are ignored.
     */
    private static Coordinate getPoint(final String pointStr) {
        String[] points = pointStr.replace(" ", "").split(",");
        return new Coordinate(Double.parseDouble(points[0]), Double.parseDouble(points[1]), 0.0);
    }

    public Coordinate[] getTourPath() {
        return mTourPath;
    }

    public int getPathColor() {
        return mPathColor;
    }

    /**
     * The guide's base directory, supplied by each subclass. getAudio and getTourMapUrl resolve
     * their relative paths against it.
     */
    protected abstract File getGuideRoot();

    public String getGameOverTitle() {
        return mGameOverTitle;
    }

    public String getGameOverSubtitle() {
        return mGameOverSubtitle;
    }

    /**
     * Null when the plist has no coupons array, not an empty list.
     */
    public List<Coupon> getCoupons() {
        return mCoupons;
    }

    /**
     * Each array entry is cast to PListDict. Every coupon gets the same guide id and the locale
     * code read earlier in the constructor.
     */
    private void initCoupons(final String guideId, final PListDict plist) {
        final PListArray coupons = (PListArray) plist.getConfigurationObject("coupons");
        if(coupons != null) {
            mCoupons = new ArrayList<>(coupons.size());
            for (final PListObject coupon : coupons) {
                mCoupons.add(new Coupon((PListDict) coupon, guideId, mLocaleCode));
            }
        }
    }
}
