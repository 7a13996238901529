/*
 * Base model for a point on a tour map, built from a plist dictionary. The constructor reads
 * texts, media paths, radius and coordinates, and init pairs each media path with a file under the
 * guide and language. It then parses optional beacons and reads the detection method only when
 * beacons exist. Arrival checks compare the distance from a position to the stored radius and are
 * gated by that method. Subclasses supply the pin type, which getPinImage falls back to when no
 * custom pin file exists. The completed flag starts false and changes only through setCompleted.
 */
package com.cynovik.sdk.core.model.tour;

import android.location.Location;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.LocationDetectionMethod;
import com.cynovik.sdk.core.model.WaypointBeacon;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class MappedLocation implements Serializable, Content {

	private final static String TAG = MappedLocation.class.getSimpleName();

	private static final long serialVersionUID = -847413731791831437L;

	private final static String PLIST_KEY_ID = "id";

	private final static String PLIST_KEY_TITLE = "title";

	private final static String PLIST_KEY_SUBTITLE = "subtitle";

	private final static String PLIST_KEY_IMAGE = "image";

	private final static String PLIST_KEY_AUDIO = "audio";

	private final static String PLIST_KEY_RADIUS = "radius";

	private final static String PLIST_KEY_LATITUDE = "latitude";

	private final static String PLIST_KEY_LONGITUDE = "longitude";

	private final static String PLIST_KEY_PAGE = "page";

	protected String mGuideId;

	protected String mLocaleCode;

	protected String mId;

	protected String mTitle;

	protected String mSubtitle;

	protected String mImageUrl;

	protected File mLocalImageUrl = null;

	protected String mAudioUrl;

	/**
	 * Defaults to GPS and keeps that value unless the dictionary lists at least one beacon; see
	 * the constructor.
	 */
	private LocationDetectionMethod mLocationDm = LocationDetectionMethod.GPS;
	
	protected File mLocalAudioUrl = null;

	protected String mPageUrl;

	protected File mLocalPageUrl = null;

	protected int mRadius;

	protected Coordinate mPosition;

	private boolean mAutoPlayAudio = true;

	private boolean mAutoPopupContent;

	/**
	 * Zero means no custom pin; any other value points getPinImage at the guide's pins/<id>/
	 * folder first.
	 */
	private int mCustomPinId = 0;

	protected boolean mCompleted;
	
	/**
	 * Stays null unless the dictionary has a non-empty beacons array.
	 */
	private WaypointBeacon[] mBeacons = null;

	public MappedLocation(String guideId, String language, PListDict map) {
		super();
		// Id, radius, latitude and longitude are read without a fallback, unlike the optional keys
		// read through getValueOrDefault; a radius that is not an int or coordinates that are not
		// doubles make parsing throw NumberFormatException.
		String id = map.getConfigurationObject(PLIST_KEY_ID).toString();
		String title = getValueOrDefault((PListString) map.getConfiguration(PLIST_KEY_TITLE), "");
		String subtitle = getValueOrDefault((PListString) map.getConfiguration(PLIST_KEY_SUBTITLE), "");
		String imageUrl = getValueOrDefault((PListString) map.getConfiguration(PLIST_KEY_IMAGE), null);
		String audioUrl = getValueOrDefault((PListString) map.getConfiguration(PLIST_KEY_AUDIO), null);
		String pageUrl = getValueOrDefault((PListString) map.getConfiguration(PLIST_KEY_PAGE), null);
		int radius = Integer.parseInt(map.getConfiguration(PLIST_KEY_RADIUS).getValue());
		double lat = Double.parseDouble(map.getConfiguration(PLIST_KEY_LATITUDE).getValue());
		double lng = Double.parseDouble(map.getConfiguration(PLIST_KEY_LONGITUDE).getValue());
		// Flags are stored as ints where only 1 means true, so 0 or 2 both mean false; auto popup
		// falls back to the SDK-wide default when the key is absent.
		boolean autoPlayAudio = PListUtils.getIntWithDefault(map, "auto_play_audio", 1) == 1;
		boolean autoPopup = PListUtils.getIntWithDefault(map, "auto_popup_content",
				LfyMaster.getInstance().defaultAutoPopupWaypoint() ? 1 : 0) == 1;
		int customPinId = PListUtils.getIntWithDefault(map, "custom_pin_id", 0);

		init(guideId, language, id, title, subtitle, imageUrl, audioUrl, pageUrl, radius, new Coordinate(lat,
				lng), autoPlayAudio, autoPopup, customPinId);
		
		this.initBeacons(map);
		
		// Without beacons the detection method stays GPS, so a location_detection_method key on a
		// beacon-less point is ignored.
		if (mBeacons == null || mBeacons.length == 0) 
			return;
		
		// Matching is case-sensitive and null-safe: only "BOTH" and "BEACON" select those modes,
		// while "beacon", any other text or a missing key gives GPS.
		String tmpString =  PListUtils.getStringOrNull(map, "location_detection_method");
		if (StringUtils.equals(tmpString, "BOTH"))
			mLocationDm = LocationDetectionMethod.BOTH;
		else if (StringUtils.equals(tmpString, "BEACON"))
			mLocationDm = LocationDetectionMethod.BEACON;
		else	
			mLocationDm = LocationDetectionMethod.GPS;
	
	}

	private void init(String guideId, String languageCode, String id, String title, String subtitle,
			String imageUrl, String audioUrl, String pageUrl, int radius, Coordinate coord, boolean autoPlayAudio,
			boolean autoPopup, int customPinId) {
		mGuideId = guideId;
		mLocaleCode = languageCode;
		mId = id;
		mTitle = title;
		mSubtitle = subtitle;
		mImageUrl = imageUrl;
		// Each media path is paired once, here, with a File under this guide and language, so
		// later getters return these stored files.
		mLocalImageUrl = LfyResource.getGuideFiles(guideId, languageCode, imageUrl);
		mAudioUrl = audioUrl;
		mLocalAudioUrl = LfyResource.getGuideFiles(mGuideId, mLocaleCode, mAudioUrl);
		mPageUrl = pageUrl;
		mLocalPageUrl = LfyResource.getGuideFiles(mGuideId, mLocaleCode, mPageUrl);
		mRadius = radius;
		mPosition = coord;
		mAutoPlayAudio = autoPlayAudio;
		mAutoPopupContent = autoPopup;
		mCustomPinId = customPinId;
		mCompleted = false;
	}

	/**
	 * Only GPS and BOTH modes report arrival from a location fix; a BEACON-only point returns
	 * false here whatever the position.
	 */
	public boolean isArrived(Location location) {
		if (mLocationDm == LocationDetectionMethod.GPS || mLocationDm == LocationDetectionMethod.BOTH)
			return isArrived(location.getLatitude(), location.getLongitude());
		else
			return false;
	}

	/**
	 * Location.distanceBetween writes the distance in metres into res[0], and arrival is
	 * inclusive, e.g. a radius of 50 and a distance of 50.0 m counts as arrived.
	 */
	public boolean isArrived(double latitude, double longitude) {
		float[] res = new float[1];
		Location.distanceBetween(latitude, longitude, mPosition.latitude, mPosition.longitude, res);
		return res[0] <= mRadius;
	}

	public String getLocalId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSubtitle() {
		return mSubtitle;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public File getLocalImageUrl() {
		return mLocalImageUrl;
	}

	abstract public LfyResource.PinType getPinType();

	@Override
	public boolean isLocked() {
		// Every mapped location reports itself as locked, whatever its completed state.
		return true;
	}

	public File getPinImage(PinState pinState) {
		int density = LfyMaster.getInstance().getPinDensity();
		File pinFile = null;
		String pinStateFileName = pinState.name().toLowerCase(Locale.US);
		if (mCustomPinId != 0) {
			pinFile = LfyResource.getGuideFiles(this.mGuideId, this.mLocaleCode,
					String.format(Locale.US, "pins/%d/%s@%dx.png", mCustomPinId, pinStateFileName, density));
			if (pinFile.exists())
				return pinFile;
		}
		pinFile = new File(LfyResource.getPinImageFolder(this.getPinType()), pinStateFileName + "@" + density + "x.png");
		return pinFile;
	}

	public String getAudioUrl() {
		return mAudioUrl;
	}

	public File getLocalAudioUrl() {
		return mLocalAudioUrl;
	}

	public File getLocalPageUrl() {
		return mLocalPageUrl;
	}

	public int getRadius() {
		return mRadius;
	}

	public Coordinate getPosition() {
		return mPosition;
	}

	public boolean isCompleted() {
		return mCompleted;
	}

	public void setCompleted(boolean completed) {
		this.mCompleted = completed;
	}

	/**
	 * Falls back to defaultVal only when the key is absent; a present empty string is kept as it
	 * is.
	 */
	protected String getValueOrDefault(PListString value, String defaultVal) {
		if (value != null) {
			return value.getValue();
		}
		return defaultVal;
	}

	@Override
	public File getImageFile() {
		return getLocalImageUrl();
	}

	@Override
	public File getAudioFile() {
		return getLocalAudioUrl();
	}

	@Override
	public File getPageFile() {
		return getLocalPageUrl();
	}

	@Override
	public boolean autoPlayAudio() {
		return mAutoPlayAudio;
	}

	@Override
	public boolean autoPopupContent() {
		return mAutoPopupContent;
	}

	@Override
	public String getJson() {
		// putOpt skips null values, so a missing image or audio path leaves its key out. The
		// subtitle is written under "description", and the page path, beacons and detection method
		// are not written.
		JSONObject obj = new JSONObject();
		try {
			obj.putOpt("id", mId);
			obj.putOpt("title", mTitle);
			obj.putOpt("description", mSubtitle);
			obj.putOpt("image", mImageUrl);
			obj.putOpt("audio", mAudioUrl);
			obj.putOpt("radius", mRadius);
			obj.putOpt("latitude", mPosition.latitude);
			obj.putOpt("longitude", mPosition.longitude);
			obj.putOpt("auto_play_audio", mAutoPlayAudio);
			obj.putOpt("auto_popup_content", mAutoPopupContent);
			obj.putOpt("custom_pin_id", mCustomPinId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
	
	/**
	 * Leaves mBeacons null unless the beacons key holds a non-empty array; each element is cast to
	 * a dictionary, so any other element type throws ClassCastException.
	 */
	private void initBeacons(PListDict map) {
		if (!map.containsKey("beacons")) 
			return;
		
		PListObject tmp = map.getConfigurationObject("beacons");
		if (!(tmp instanceof PListArray))
			return;
		
		PListArray beaconsArray = (PListArray) tmp;
		
		if (beaconsArray == null || beaconsArray.size() == 0)
			return;
		
		mBeacons = new WaypointBeacon[beaconsArray.size()];
		
		for(int i = 0; i< beaconsArray.size(); i++)
			mBeacons[i] = new WaypointBeacon((PListDict) beaconsArray.get(i));
	}
	
	public WaypointBeacon[] getBeacons() {
		return mBeacons;	
	}
	
	public LocationDetectionMethod getLocationDm() {
		return mLocationDm;
	}
	
	/**
	 * Lowercased names of these states form the pin image file names in getPinImage.
	 */
	static public enum PinState {
		DEFAULT, USED, ACTIVE, FUTURE
	}
}
