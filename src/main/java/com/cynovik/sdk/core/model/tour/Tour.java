/*
 * Builds a tour from a guide's plist dictionary. The tour dictionary itself becomes waypoint 0,
 * paired with the first start route, and each entry of waypoints follows it, paired with the route
 * whose from_waypoint equals that entry's id. A cursor indexes this array; the goto methods move
 * it and mark the waypoint being left as completed, which also completes that waypoint's hints.
 * The background location and active-all-points flags are fixed at construction.
 */
package com.cynovik.sdk.core.model.tour;

import com.cynovik.plist.util.False;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.model.Guide;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

public class Tour extends Guide {

	private static final String PLIST_KEY_ID = "id";
	private static final String PLIST_KEY_LANGUAGE_CODE = "language_code";
	private static final String PLIST_KEY_WAYPOINTS = "waypoints";
	private static final String PLIST_KEY_START_ROUTES = "start_routes";
	private static final String PLIST_KEY_WAYPOINT_ROUTES = "waypoint_routes";
	private static final String PLIST_KEY_TOUR_TYPE = "tour_type";
	private static final String PLIST_KEY_FROM_WAYPOINT = "from_waypoint";
	private static final String PLIST_KEY_TO_WAYPOINT = "to_waypoint";

	private static final String NAME_BACKGROUND_LOCATION_SERVICE = "background_location_service";

	private static final String PLIST_KEY_TRAVEL_TYPE = "travel_type";

	public static final String TOUR_TYPE_EASTER_EGG = "tour_easter_egg";

	private final String mGuideId;
	private final String mLocaleCode;
	private final WayPoint[] mWayPoints;
	private int mCurrentWayPoint;
	private boolean mBackgroundLocationService = true;

	private String mTourType = "normal";

	private boolean mActiveAllPoints = false;

	public Tour(String guideId, PListDict map) {
		super(guideId, map);
		mGuideId = guideId;
		mLocaleCode = map.getConfiguration(PLIST_KEY_LANGUAGE_CODE).getValue();
		PListString tourType = (PListString) map.getConfiguration(PLIST_KEY_TOUR_TYPE);
		// An absent tour type leaves null in place of the "normal" default; the easter-egg check
		// below treats null as not matching.
		mTourType = tourType == null ? null : tourType.getValue();
		PListArray wayPoints = map.getConfigurationArray(PLIST_KEY_WAYPOINTS);
		PListArray startRoutes = map.getConfigurationArray(PLIST_KEY_START_ROUTES);
		PListArray waypointRoutes = map.getConfigurationArray(PLIST_KEY_WAYPOINT_ROUTES);
		// Routes are keyed by their from_waypoint value; when two routes share a value, the later
		// one replaces the earlier.
		Map<String, PListDict> waypointRoutesMap = new TreeMap<>();
		if (waypointRoutes != null) {
			for (PListObject obj : waypointRoutes) {
				PListDict dict = (PListDict) obj;
				waypointRoutesMap.put(dict.getConfiguration(PLIST_KEY_FROM_WAYPOINT).getValue(), dict);
			}
		}
		this.mCurrentWayPoint = 0;
		// One extra slot holds the start point built from the tour dictionary, e.g. 3 listed
		// waypoints give an array of 4.
		this.mWayPoints = new WayPoint[wayPoints == null ? 1 : wayPoints.size() + 1];
		PListDict startRoute = startRoutes == null || startRoutes.size() == 0 ? null : (PListDict) startRoutes
				.get(0);
		this.mWayPoints[0] = new WayPoint(mGuideId, mLocaleCode, map, startRoute);
		for (int i = 1; i < mWayPoints.length; i++) {
			PListDict wpDict = (PListDict) wayPoints.get(i - 1);
			PListDict wpRouteDict = waypointRoutesMap.get(wpDict.getConfiguration(PLIST_KEY_ID).getValue());
			mWayPoints[i] = new WayPoint(mGuideId, mLocaleCode, wpDict, wpRouteDict);
		}
		// All points are active for easter-egg tours, compared ignoring case, or when
		// waypoint_routes is missing or empty.
		this.mActiveAllPoints = TOUR_TYPE_EASTER_EGG.equalsIgnoreCase(mTourType) ? true
				: (waypointRoutes == null || waypointRoutes.size() == 0) ? true : false;
		
		// Only an explicit False value turns background location off; a missing key or any other
		// value keeps the default of true.
		Object object = map.getConfigurationObject(Tour.NAME_BACKGROUND_LOCATION_SERVICE);
		if (object instanceof False)
			this.mBackgroundLocationService = false;
	}

	@Override
	protected File getGuideRoot() {
		return LfyResource.getGuideFiles(mGuideId, mLocaleCode, "");
	}

	public String getId() {
		return mGuideId;
	}

	public String getLocaleCode() {
		return mLocaleCode;
	}

	public boolean useBackgroundLocationService() {
		return this.mBackgroundLocationService;
	}

	public boolean activeAllPoints() {
		return this.mActiveAllPoints;
	}

	/**
	 * Returns null rather than throwing when the cursor is out of range.
	 */
	public WayPoint getCurrentWayPoint() {
		if (mCurrentWayPoint < 0 || mCurrentWayPoint >= mWayPoints.length)
			return null;
		return mWayPoints[mCurrentWayPoint];
	}

	/**
	 * Returns null at the last waypoint and leaves the cursor unchanged.
	 */
	public WayPoint gotoNextWayPoint() {
		if (mCurrentWayPoint < 0 || mCurrentWayPoint >= mWayPoints.length - 1)
			return null;

		return gotoWayPoint(mCurrentWayPoint + 1);
	}

	/**
	 * Returns null at the start point, so the cursor never moves below 0.
	 */
	public WayPoint gotoPreviousWayPoint() {
		if (mCurrentWayPoint <= 0 || mCurrentWayPoint >= mWayPoints.length)
			return null;

		return gotoWayPoint(mCurrentWayPoint - 1);
	}

	/**
	 * Moving to the current index changes nothing. Otherwise the waypoint being left is marked
	 * completed before the cursor moves, even when moving backwards.
	 */
	public WayPoint gotoWayPoint(int point) {
		if (point < 0 || point >= mWayPoints.length)
			return null;

		if (mCurrentWayPoint == point) {
			return mWayPoints[point];
		}

		mWayPoints[mCurrentWayPoint].setCompleted(true);

		mCurrentWayPoint = point;

		return mWayPoints[point];
	}

	public WayPoint[] getWayPoints() {
		return mWayPoints;
	}

}
