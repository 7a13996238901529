/*
 * Models one treasure on a game map, parsed from a plist dictionary together with its challenges
 * and optional beacons, and carries the guide id and locale code used to find its custom pin
 * images. Routes to other treasures are attached afterwards through addRoute and kept sorted by
 * route id. checkPosition decides whether a coordinate lies inside the treasure's radius,
 * getPinImage picks a pin file for a display state, and getJson exports part of the fields as a
 * JSON string.
 */
package com.cynovik.sdk.core.model.game;

import android.location.Location;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.LocationDetectionMethod;
import com.cynovik.sdk.core.model.WaypointBeacon;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;
import java.util.Collection;
import java.util.Locale;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Treasure implements ChallengeStation {

    public static final String ARCHTYPE_BAG = "treasure_bag";
    public static final String ARCHTYPE_CHEST = "treasure_chest";
    public static final String ARCHTYPE_DIAMOND = "treasure_diamond";
    private static final String PLIST_KEY_PAGE = "page";
    private static final String PLIST_KEY_TREASURE_ID = "id";
    private static final String PLIST_KEY_TREASURE_RADIUS = "radius";
    private static final String PLIST_KEY_TREASURE_SCORE = "score";
    private static final String PLIST_KEY_TREASURE_LATITUDE = "latitude";
    private static final String PLIST_KEY_TREASURE_LONGITUDE = "longitude";
    private static final String PLIST_KEY_TREASURE_TITLE = "title";
    private static final String PLIST_KEY_TREASURE_SUBTITLE = "subtitle";
    private static final String PLIST_KEY_TREASURE_IMAGE = "image";
    private static final String PLIST_KEY_TREASURE_ARCHTYPE = "archtype";
    private static final String PLIST_KEY_TREASURE_AUDIO = "audio";
    private static final String PLIST_KEY_TREASURE_CHALLENGES = "challenges";

    /**
     * Fallbacks for the optional title, subtitle and image keys, passed to
     * getConfigurationWithDefault.
     */
    private static PListString EMPTY_STRING = new PListString();
    private static PListString DEFAULT_TITLE = new PListString("");
    private static PListString DEFAULT_SUBTITLE = new PListString("");

    private String mId;
    private int mRadius;
    private int mScore;
    private Coordinate mLocation;
    private String mTitle;
    private String mSubtitle;
    private String mImageUrl;
    private String mArchtype;
    private boolean mCompleted;
    private String mAudioUrl;
    private boolean mAutoPlayAudio = true;
    private String mPageUrl;
    private int mCustomPinId; // default is 0, 0 means doesn't have any custom pin
    /**
     * Filled by createChallenges during construction; an absent challenges key yields an empty
     * array, not null.
     */
    private Challenge[] mChallenges = null;
    /**
     * Keyed by route id; TreeMap keeps string order, so "10" comes before "9".
     */
    private TreeMap<String, GameRoute> mRoutes;
    /**
     * Stays null when the dictionary has no non-empty beacons array.
     */
    private WaypointBeacon[] mBeacons = null;
    /**
     * Only changed when beacons exist, so a treasure without beacons always uses GPS.
     */
    private LocationDetectionMethod mLocationDm = LocationDetectionMethod.GPS;
    private final String mGuideId;
    private final String mLocaleCode;

    public enum PinState {
        DEFAULT, FOUND,
    }

    public Treasure(String guideId, String localeCode, PListDict dict) {
        mGuideId = guideId;
        mLocaleCode = localeCode;
        // id, radius, score, latitude, longitude and archtype are read with no defaults; radius
        // and score must parse as integers and the coordinates as floats, and a parse failure is
        // not caught here.
        mId = dict.getConfiguration(PLIST_KEY_TREASURE_ID).getValue();
        mRadius = Integer.parseInt(dict.getConfiguration(PLIST_KEY_TREASURE_RADIUS).getValue());
        mScore = Integer.parseInt(dict.getConfiguration(PLIST_KEY_TREASURE_SCORE).getValue());
        mLocation = new Coordinate(
                Float.parseFloat(dict.getConfiguration(PLIST_KEY_TREASURE_LATITUDE).getValue()),
                Float.parseFloat(dict.getConfiguration(PLIST_KEY_TREASURE_LONGITUDE).getValue())
        );
        mTitle = dict.getConfigurationWithDefault(PLIST_KEY_TREASURE_TITLE, DEFAULT_TITLE).getValue();
        mSubtitle = dict.getConfigurationWithDefault(PLIST_KEY_TREASURE_SUBTITLE, DEFAULT_SUBTITLE).getValue();
        String imagePath = dict.getConfigurationWithDefault(PLIST_KEY_TREASURE_IMAGE, EMPTY_STRING).getValue();
        mImageUrl = imagePath;
        mArchtype = dict.getConfiguration(PLIST_KEY_TREASURE_ARCHTYPE).getValue();
        PListString audioUrl = dict.getConfiguration(PLIST_KEY_TREASURE_AUDIO);
        // A missing or empty audio value becomes null, so getAudio returns null when there is
        // nothing to play.
        if (audioUrl == null || audioUrl.getValue().equals(""))
            mAudioUrl = null;
        else
            mAudioUrl = audioUrl.getValue();

        // Auto-play is on only when the value is exactly 1; a missing key defaults to 1, while 0
        // or 2 both turn it off.
        int autoPlayAudio = PListUtils.getIntWithDefault(dict, "auto_play_audio", 1);
        mAutoPlayAudio = (autoPlayAudio == 1);
        mPageUrl = PListUtils.getStringOrNull(dict, PLIST_KEY_PAGE);
        // isEmpty, not isBlank, so an empty page becomes null but a whitespace-only value is kept.
        if (StringUtils.isEmpty(mPageUrl)) {
            mPageUrl = null;
        }

        mCustomPinId = PListUtils.getIntWithDefault(dict, "custom_pin_id", 0);
        mRoutes = new TreeMap<String, GameRoute>();
        createChallenges(dict.getConfigurationArray(PLIST_KEY_TREASURE_CHALLENGES));
        initBeacons(dict);
        // Beacons are read first because the detection method is only read when some exist; any
        // value other than BOTH or BEACON, including a missing one, gives GPS.
        if (mBeacons != null && mBeacons.length != 0) {
            String lmString = PListUtils.getStringOrNull(dict, "location_detection_method");
            if (StringUtils.equals(lmString, "BOTH")) {
                mLocationDm = LocationDetectionMethod.BOTH;
            } else if (StringUtils.equals(lmString, "BEACON")) {
                mLocationDm = LocationDetectionMethod.BEACON;
            } else {
                mLocationDm = LocationDetectionMethod.GPS;
            }
        }

    }

    /**
     * Distance in metres comes from Android's Location.distanceBetween; the radius is inclusive,
     * so with radius 30 a distance of exactly 30.0 counts as inside.
     */
    public boolean checkPosition(Coordinate position) {
        float[] results = new float[1];
        Location.distanceBetween(position.latitude, position.longitude,
                mLocation.latitude, mLocation.longitude, results
        );
        return (results[0] <= mRadius);
    }

    public Coordinate getLocation() {
        return mLocation;
    }

    @Override
    public int getScore() {
        return mScore;
    }

    public String getArchtype() {
        return mArchtype;
    }

    public int getRadius() {
        return mRadius;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getImage() {
        return mImageUrl;
    }

    public String getAudio() {
        return mAudioUrl;
    }

    public boolean autoPlayAudio() {
        return mAutoPlayAudio;
    }

    public String getPageUrl() {
        return mPageUrl;
    }

    public GameRoute getRoute(String routeId) {
        return mRoutes.get(routeId);
    }

    public Collection<GameRoute> getRoutes() {
        return mRoutes.values();
    }

    /**
     * Routes are keyed by their own id, so adding a route with an existing id replaces the earlier
     * one.
     */
    public void addRoute(GameRoute route) {
        mRoutes.put(route.getId(), route);
    }

    @Override
    public Challenge[] getChallenges() {
        return mChallenges;
    }

    public WaypointBeacon[] getBeacons() {
        return mBeacons;
    }

    public LocationDetectionMethod getLocationDm() {
        return mLocationDm;
    }

    private void createChallenges(PListArray plistChallenges) {
        if (plistChallenges == null) {
            mChallenges = new Challenge[0];
            return;
        }
        int challengesCount = plistChallenges.size();
        mChallenges = new Challenge[challengesCount];
        for (int i = 0; i < challengesCount; i++) {
            mChallenges[i] = new Challenge((PListDict) plistChallenges.get(i));
        }
    }

    @Override
    public void setCompleted(boolean completed) {
        mCompleted = completed;
    }

    /**
     * Equality and hash code both use only the id, so two treasures with the same id are equal
     * whatever their other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof Treasure && mId.equals(((Treasure) o).getId()));
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    public File getPinImage(PinState state) {
        int pinDpi = LfyMaster.getInstance().getPinDensity();
        String suffix = "@" + pinDpi + "x";
        String pinName = state.name().toLowerCase(Locale.US);

        if (mCustomPinId != 0) {
            File pinImage = LfyResource.getGuideFiles(mGuideId, mLocaleCode,
                    "pins/" + mCustomPinId + "/" + pinName + suffix + ".png"
            );
            if (pinImage.exists()) {
                return pinImage;
            }
        }

        File pinImagesFolder = LfyResource.getPinImageFolder(LfyResource.PinType.TREASURE);
        return new File(pinImagesFolder, pinName + suffix + ".png");
    }

    /**
     * Only an array value under beacons is used; any other type, or an empty array, leaves
     * mBeacons null, and each element is cast to a dictionary.
     */
    private void initBeacons(PListDict guide) {

        if (guide.containsKey("beacons")) {
            PListObject beaconsFile = guide.getConfigurationObject("beacons");
            if (!(beaconsFile instanceof PListArray))
                return;
            PListArray beaconsList = (PListArray) beaconsFile;
            if (beaconsList != null && beaconsList.size() != 0) {
                mBeacons = new WaypointBeacon[beaconsList.size()];

                for (int i = 0; i < beaconsList.size(); i++) {
                    PListDict beaconObj = (PListDict) beaconsList.get(i);
                    mBeacons[i] = new WaypointBeacon(beaconObj);
                }
            }
        }
    }

    /**
     * putOpt skips null values, so a missing audio url leaves out the audio key; the subtitle is
     * written under description rather than subtitle.
     */
    public String getJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt(PLIST_KEY_TREASURE_ID, mId);
            json.putOpt(PLIST_KEY_TREASURE_RADIUS, mRadius);
            json.putOpt(PLIST_KEY_TREASURE_SCORE, mScore);
            json.putOpt(PLIST_KEY_TREASURE_LATITUDE, mLocation.latitude);
            json.putOpt(PLIST_KEY_TREASURE_LONGITUDE, mLocation.longitude);
            json.putOpt(PLIST_KEY_TREASURE_TITLE, mTitle);
            json.putOpt("description", mSubtitle);
            json.putOpt(PLIST_KEY_TREASURE_IMAGE, mImageUrl);
            json.putOpt(PLIST_KEY_TREASURE_AUDIO, mAudioUrl);
            json.putOpt("auto_play_audio", mAutoPlayAudio);
            json.putOpt("custom_pin_id", mCustomPinId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
